/*
 * Opens EditRowDialog on a row of 5 pieces at 10 with a total of 50, for a cashier built with
 * scontoRigo true. It types a quantity of 3 and a discount of 15 and confirms. It then checks that
 * the same row object was repriced in place and that the dialog reports how far the quantity
 * moved.
 */
package it.brasabex.mobipos.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.Listino;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.users.Cassiere;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Editing a sale row: the typed quantity, price and discount become the row's discounted price
 * and total, and the dialog tells the screen how much the quantity moved.
 */
@RunWith(RobolectricTestRunner.class)
public class EditRowDialogTest {

    @Test
    public void aConfirmedEditRepricesTheRowAndGivesTheQuantityChange() throws Exception {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DBHandler.getInstance(activity).newPuntoVendita(new PuntoVendita(1, "Negozio", 0));
        Cassiere cassiere = new Cassiere(new JSONObject().put("id", 1).put("nominativo", "Anna").put("scontoRigo", true));
        // Quantity 5, price 10, discounted price 10 and total 50 are the row's values before the
        // edit.
        MovimentoRisto row = new MovimentoRisto(5, 1, 1, 1, 1, 0, 0, 0, 0, 0, "P", "PIZZA", "PIZZA", "", "",
                0, 5, 10, 10, 50, "", "", "", 0, 1, 0, 0, 0L, 0L, "", 0, "", 0, 0L, 0, false, 0);
        EditRowDialog dialog = new EditRowDialog(activity, cassiere, new Listino(1, "Base", 0, 0, 0, 0, 1, 2, 1), row);
        dialog.show();

        ((EditText) dialog.findViewById(R.id.ed_QtyProdotto)).setText("3");
        ((EditText) dialog.findViewById(R.id.ed_ScontoProdotto)).setText("15");
        dialog.findViewById(R.id.editSeleziona).performClick();
        ShadowLooper.idleMainLooper();

        // The dialog returns the very row it was given, not a copy, so the assertions below read
        // the edited row.
        assertSame(row, dialog.getNewSelectedVenbanRow());
        // 10 less 15% is 8.50, and 3 × 8.50 = 25.50.
        assertEquals(8.50, row.getPrezzoScontato(), 0.001);
        assertEquals(25.50, row.getTotale(), 0.001);
        // The new quantity 3 minus the old 5 gives -2.
        assertEquals(-2, dialog.getQtyEdited(), 0.001);
    }
}
