/*
 * Drives VariantiIngredientiAdapter through its onClick handler without drawing any list. Each
 * test builds a list of extras and an adapter over a row price, then passes in plain views whose
 * id names the button and whose tag names the extra. The assertions read each extra's check type
 * and the adapter's running total of variants.
 */
package it.brasabex.mobipos.adapters.extra;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.extra.Variante;
import it.brasabex.mobipos.models.extra.VariantiIngredienti;
import it.brasabex.mobipos.models.extra.VariantiIngredienti.CheckType;
import it.brasabex.mobipos.models.products.menu.ItemCfFrazVar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * The variants of a sale row: what the chosen extras add to or take from the row's price, and the
 * keys that would bring the row below zero refused.
 */
@RunWith(RobolectricTestRunner.class)
public class VariantiIngredientiAdapterTest {

    /**
     * Builds an extra from a Variante at the given price, with its third argument left at 0. The
     * negativa flag decides whether removing the extra takes its price off the row.
     */
    private static VariantiIngredienti extra(String descrizione, double importo, boolean negativa, int tipo) {
        return new VariantiIngredienti(new Variante(descrizione, importo, 0), negativa, tipo);
    }

    /**
     * Builds the View that onClick reads. The id picks the plus or minus key, and the tag carries
     * the extra's position in the list.
     */
    private static View key(Activity activity, int id, int position) {
        View v = new View(activity);
        v.setId(id);
        v.setTag(position);
        return v;
    }

    @Test
    public void addedExtrasAddTheirPriceAndRemovedOnesTakeItOnlyWhenNegative() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ArrayList<VariantiIngredienti> list = new ArrayList<>();
        list.add(extra("Mozzarella", 1.50, true, 1));
        list.add(extra("Cipolla", 0.50, false, 2));
        list.add(extra("Prosciutto", 2.00, true, 3));
        VariantiIngredientiAdapter adapter = new VariantiIngredientiAdapter(activity, list, null, null, v -> { }, null, 8.00);

        adapter.onClick(key(activity, R.id.btPositive, 0));
        adapter.onClick(key(activity, R.id.btNegative, 1));
        // Mozzarella added counts +1.50. Cipolla removed counts 0 because its negativa flag is
        // false. Prosciutto removed counts -2.00. The total is -0.50, which leaves the 8.00 row at
        // 7.50.
        adapter.onClick(key(activity, R.id.btNegative, 2));

        assertEquals(CheckType.NEGATIVE, list.get(1).getCheckType());
        assertEquals(1.50 - 2.00, adapter.getTotaleVariantiSelected(), 0.001);
    }

    @Test
    public void aHalfPortionScalesTheExtraAndTheRowCannotGoBelowZero() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ArrayList<VariantiIngredienti> list = new ArrayList<>();
        list.add(extra("Speck", 2.50, true, 3));
        list.add(extra("Funghi", 3.00, true, 3));
        VariantiIngredientiAdapter adapter = new VariantiIngredientiAdapter(activity, list, null, null, v -> { },
                new ItemCfFrazVar(1, 1, 3, 0), 1.00);

        adapter.onClick(key(activity, R.id.btPositive, 0));
        // With this ItemCfFrazVar the 2.50 extra counts as 2.50 / 3 = 0.833, which the 0.001
        // tolerance matches to 0.83.
        assertEquals(0.83, adapter.getTotaleVariantiSelected(), 0.001);

        adapter.onClick(key(activity, R.id.btNegative, 1));
        assertEquals(CheckType.NEGATIVE, list.get(1).getCheckType());
        // Removing Funghi takes off 3.00 / 3 = 1.00, so the variants total -0.17 and the 1.00 row
        // stays at 0.83.
        assertEquals(0.83 - 1.00, adapter.getTotaleVariantiSelected(), 0.001);

        // Switching Speck to removed would make the total -0.83 - 1.00 = -1.83, pushing the 1.00
        // row below zero. The key is refused and Speck keeps POSITIVE.
        adapter.onClick(key(activity, R.id.btNegative, 0));
        assertEquals(CheckType.POSITIVE, list.get(0).getCheckType());
    }
}
