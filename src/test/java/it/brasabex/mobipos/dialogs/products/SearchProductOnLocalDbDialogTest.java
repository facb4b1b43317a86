/*
 * Checks SearchProductOnLocalDbDialog on the products synced by TavoloActivityTest's setup. It
 * opens listing all five, a search for "birra" leaves one, and choosing that one closes the dialog
 * with the product priced in price list 1. Between steps the test polls the main looper, as the
 * rows arrive from work that ends there.
 */
package it.brasabex.mobipos.dialogs.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.TavoloActivityTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.users.Cassiere;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Product search in the till's archive: the dialog opens on the synced products, a search narrows
 * them, and the product chosen comes back priced in the price list given.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchProductOnLocalDbDialogTest {

    private final TavoloActivityTest start = new TavoloActivityTest();
    private Activity activity;
    private DBHandler db;

    @Before
    public void setUp() throws Exception {
        start.setUp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = DBHandler.getInstance(activity);
    }

    @After
    public void tearDown() throws Exception {
        start.tearDown();
    }

    /**
     * Polls the main looper every 20 ms until the condition holds; only the test's 60-second
     * timeout ends a wait that never succeeds.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test(timeout = 60000)
    public void productSearchedAndChosenComesBackPriced() throws Exception {
        SearchProductOnLocalDbDialog dialog = new SearchProductOnLocalDbDialog(activity, new Cassiere(new JSONObject().put("id", 1)), db.getListinoById(1));
        dialog.show();
        RecyclerView list = dialog.findViewById(R.id.listviewSearch);
        // Moving the looper clock 300 ms ahead lets delayed tasks run before the first count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        await(() -> list.getAdapter().getItemCount() == 5);

        ((EditText) dialog.findViewById(R.id.productToSearch)).setText("birra");
        dialog.findViewById(R.id.btSearch).performClick();
        await(() -> list.getAdapter().getItemCount() == 1);
        // the rows are in; the list is told of them when the search task ends on the main thread
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // Measure and layout create the child row views that getChildAt reads; 1000 by 1000 px
        // fits the single row.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals("Birra media", ((TextView) list.getChildAt(0).findViewById(R.id.txtDescrizioneProdotto)).getText().toString());
        // A tap on the row's ll1 marks it chosen and searchSeleziona confirms, which closes the
        // dialog.
        list.getChildAt(0).findViewById(R.id.ll1).performClick();
        dialog.findViewById(R.id.searchSeleziona).performClick();

        assertFalse(dialog.isShowing());
        assertEquals("BIR", dialog.getProdottoSelezionato().getCodice());
        // 4.5 is BIR's price in list 1, the list given to the dialog.
        assertEquals(4.5, dialog.getProdottoSelezionato().getPrice(), 0.001);
    }
}
