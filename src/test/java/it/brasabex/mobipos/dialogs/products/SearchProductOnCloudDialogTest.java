/*
 * Checks SearchProductOnCloudDialog against the server set up by TavoloActivityTest, using one
 * dialog for two searches. The first search, for "ca", must fill the list with two products and
 * pick none. The second, for "birra", must find one result, so the dialog takes it and closes
 * without a tap.
 */
package it.brasabex.mobipos.dialogs.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.TavoloActivityTest;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoVendita;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Product search in the cloud's archive (for stock movements): a search with several results lists
 * them for a pick, one with a single result takes it at once.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchProductOnCloudDialogTest {

    private final TavoloActivityTest start = new TavoloActivityTest();
    private Activity activity;
    private DBHandler db;
    private ActivationObject ao;

    @Before
    public void setUp() throws Exception {
        start.setUp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = DBHandler.getInstance(activity);
        // The dialog is given the activation object the application already holds after setup.
        ao = MobiPOSApplication.getAo(activity);
    }

    @After
    public void tearDown() throws Exception {
        start.tearDown();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test(timeout = 60000)
    public void productsListedForAPickOrTakenWhenOne() throws Exception {
        // The sale point is built from JSON with only its id set, to 1.
        SearchProductOnCloudDialog dialog = new SearchProductOnCloudDialog(activity, new Gson().fromJson("{\"id\": 1}", PuntoVendita.class), ao);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = dialog.findViewById(R.id.listviewSearch);
        ((EditText) dialog.findViewById(R.id.productToSearch)).setText("ca");
        dialog.findViewById(R.id.btSearch).performClick();
        // The adapter is set only once the answer has arrived, so wait for it before counting
        // rows.
        await(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // Two results leave the choice to the user, so no product is taken yet.
        assertNull(dialog.getProdottoMovimentoMagazzino());

        ((EditText) dialog.findViewById(R.id.productToSearch)).setText("birra");
        dialog.findViewById(R.id.btSearch).performClick();
        // A single result closes the dialog, so its closing is the sign that the product has been
        // taken.
        await(() -> !dialog.isShowing());
        assertEquals("BIR", dialog.getProdottoMovimentoMagazzino().getCodice());
    }
}
