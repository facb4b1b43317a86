/*
 * Seeds two discount rows through the sync import, opens the discount dialog on a real activity
 * and taps the second row of its list. The dialog must then close and report that row's
 * description and percentage. The list's adapter is not attached right after show(), so the test
 * pumps the UI thread until it is, then forces a layout so that the rows exist as child views.
 */
package it.brasabex.mobipos.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.SyncControllerTest;
import it.brasabex.mobipos.database.DBHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The shop's discount buttons: the cashier picks one and the sale screen gets its discount.
 */
@RunWith(RobolectricTestRunner.class)
public class PulsantiScontiDialogTest {

    @After
    public void tearDown() throws Exception {
        // Runs after each test in this class, so the discount rows imported here are not left for
        // the next one.
        SyncControllerTest.resetDBHandler();
    }

    @Test(timeout = 30000)
    public void theDiscountButtonPickedIsHandedBack() throws Exception {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DBHandler.getInstance(activity).importSyncFile("negozi_sconti.json", "[{\"id\":1,\"descrizione\":\"Dipendenti\",\"sconto\":20,\"tipo_sconto\":1},"
                + "{\"id\":2,\"descrizione\":\"Amici\",\"sconto\":10,\"tipo_sconto\":0}]");

        PulsantiScontiDialog dialog = new PulsantiScontiDialog(activity);
        dialog.show();
        RecyclerView lista = dialog.findViewById(R.id.listaSconti);
        // Runs pending and delayed UI tasks and sleeps 20 ms per round until the adapter appears.
        // There is no limit here, so the 30 s timeout is what stops a hang.
        while (lista.getAdapter() == null) {
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
            Thread.sleep(20);
        }
        // A RecyclerView that has never been measured and laid out has no child views, and
        // getChildAt(1) would be null; 600x800 leaves room for both rows.
        lista.measure(0, 0);
        lista.layout(0, 0, 600, 800);
        shadowOf(Looper.getMainLooper()).idle();
        // Child 1 is the second row, which the assertions below expect to be the one with
        // description Amici and discount 10.
        lista.getChildAt(1).performClick();

        assertFalse(dialog.isShowing());
        assertEquals("Amici", dialog.getSelectdPulsanteSconto().getDescrizione());
        assertEquals(10, dialog.getSelectdPulsanteSconto().getSconto(), 0.001);
    }
}
