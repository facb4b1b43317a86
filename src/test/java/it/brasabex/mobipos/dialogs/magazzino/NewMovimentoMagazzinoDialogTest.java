/*
 * Drives the stock-movements screen from start to end under Robolectric. It borrows the setup and
 * teardown of TavoloActivityTest so the database and server side are ready. The test opens the
 * new-movement dialog, adds one product through the search box and the quantity dialog, and edits
 * that product's quantity from the dialog's list. It then saves, confirms the result dialog,
 * reopens the saved movement's detail and reads the row text. Each wait polls the main looper,
 * because the views fill only after queued work runs.
 */
package it.brasabex.mobipos.dialogs.magazzino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.guielementlibrary.SpinnerView;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MovimentiMagazzinoActivity;
import it.brasabex.mobipos.activities.TavoloActivityTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomDialog;
import it.brasabex.utilslibrary.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A new stock movement made from the stock screen (reason from the cloud, a product found by code
 * with its quantity, then edited) is sent to the cloud stand-in and listed back with the edited
 * quantity.
 */
@RunWith(RobolectricTestRunner.class)
public class NewMovimentoMagazzinoDialogTest {
    private final TavoloActivityTest start = new TavoloActivityTest();

    /**
     * Runs queued main-looper work and sleeps 20 ms between checks until the condition holds. It
     * has no limit of its own, so a condition that never comes true ends only through the test's
     * 60-second timeout.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Before
    public void setUp() throws Exception {
        start.setUp();
    }

    @After
    public void tearDown() throws Exception {
        start.tearDown();
    }

    @Test(timeout = 60000)
    public void movementMadeInTheDialogIsSentAndListed() throws Exception {
        // The screen gets its cashier from the first one in the database, passed as the intent
        // extra it reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MovimentiMagazzinoActivity.class)
                .putExtra("SRZ_OBJ_CASSIERE", DBHandler.getInstance(RuntimeEnvironment.getApplication()).getFirstCassiere());
        MovimentiMagazzinoActivity activity = Robolectric.buildActivity(MovimentiMagazzinoActivity.class, intent).setup().get();
        RecyclerView movimenti = activity.findViewById(R.id.listView);

        activity.findViewById(R.id.fabNew).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        SpinnerView causali = dialog.findViewById(R.id.spinnerCausale);
        // The product search can only be used once the reason spinner is filled, so wait until it
        // has at least one entry.
        idleUntil(() -> causali.getCount() > 0);
        EditText search = dialog.findViewById(R.id.searchProdotto);
        search.setText("CAF");
        // Enter on the search box looks the code up; the dialog this opens, taken next as the
        // latest dialog, asks for the product's quantity.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Dialog prodotto = ShadowDialog.getLatestDialog();
        ((EditText) prodotto.findViewById(R.id.txtQtyProdotto)).setText("4");
        prodotto.findViewById(R.id.apply).performClick();
        // Runs the queued work that adds the product line to the dialog's list before its count is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = dialog.findViewById(R.id.listProdotti);
        assertEquals(1, list.getAdapter().getItemCount());
        // the product tapped in the list is edited: 6 instead of 4
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        prodotto = ShadowDialog.getLatestDialog();
        ((EditText) prodotto.findViewById(R.id.txtQtyProdotto)).setText("6");
        prodotto.findViewById(R.id.apply).performClick();

        dialog.findViewById(R.id.apply).performClick();
        // Saving ends with a CustomDialog, whose OK button must be pressed before the movement is
        // listed on the screen.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.btCustomOk).performClick();
        idleUntil(() -> movimenti.getAdapter().getItemCount() == 1);
        movimenti.findViewHolderForAdapterPosition(0).itemView.performClick();
        activity.findViewById(R.id.dettaglioScarto).performClick();
        // The detail opens as a second NewMovimentoMagazzinoDialog, so the check against dialog
        // keeps the first one from ending the wait.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof NewMovimentoMagazzinoDialog && ShadowDialog.getLatestDialog() != dialog);
        RecyclerView dettaglio = ShadowDialog.getLatestDialog().findViewById(R.id.listProdotti);
        // Without measure and layout the RecyclerView binds no rows and
        // findViewHolderForAdapterPosition gives null; 800 by 400 px leaves room for the first
        // row.
        dettaglio.measure(0, 0);
        dettaglio.layout(0, 0, 800, 400);
        String riga = ((TextView) dettaglio.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txtRowBasicString)).getText().toString();
        // The row must begin with the code and hold the edited quantity, 6 as Utils.decimalFormat
        // writes it, between spaces, so the first entry's 4 would fail; the row text is the
        // failure message.
        assertTrue(riga, riga.startsWith("CAF") && riga.contains(" " + Utils.decimalFormat(6) + " "));
    }
}
