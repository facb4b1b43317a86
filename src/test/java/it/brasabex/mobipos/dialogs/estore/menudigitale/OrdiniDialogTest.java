/*
 * Robolectric tests of the digital menu's orders on the counter's sale screen, on the
 * TavoloActivityTest fixture with the digital menu module switched on before openCounter builds
 * the screen. One test opens the orders dialog from the side menu and waits for the single order
 * that the cloud returns. It then cancels that order and refreshes, so the cancelled state is read
 * back. The other test reads an order number through the self-order import function and checks the
 * bill that results.
 */
package it.brasabex.mobipos.dialogs.estore.menudigitale;

import static it.brasabex.mobipos.dialogs.kiosk.AvailabilityProductsDialogTest.menu;
import static it.brasabex.mobipos.dialogs.kiosk.AvailabilityProductsDialogTest.openCounter;
import static it.brasabex.mobipos.dialogs.kiosk.AvailabilityProductsDialogTest.shown;
import static it.brasabex.mobipos.dialogs.kiosk.AvailabilityProductsDialogTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.activities.TavoloActivity;
import it.brasabex.mobipos.activities.TavoloActivityTest;
import it.brasabex.mobipos.adapters.estore.menudigitale.OrdiniMenuDigitaleAdapter;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.MobiOrdineBarcodeDialog;
import it.brasabex.mobipos.models.estore.menudigitale.OrdineMenuDigitale;
import it.brasabex.mobipos.models.users.TastoFunzione;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The digital menu's orders at the till, behind activation and the first sync with the digital
 * menu module: the sale screen's list shows the order that the cloud stand-in holds, and its
 * cancellation is read back from the cloud; an order read at the counter by its number lands on
 * the bill.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdiniDialogTest {

    private final TavoloActivityTest start = new TavoloActivityTest();
    private TavoloActivity activity;

    @Before
    public void setUp() throws Exception {
        start.setUp();
        // The flag is set before openCounter, so the screen is created with the module already on.
        MobiPOSApplication.getAo(RuntimeEnvironment.getApplication()).setModuloMobiMenu(true);
        activity = openCounter();
    }

    @After
    public void tearDown() throws Exception {
        start.tearDown();
    }

    @Test(timeout = 120000)
    public void cloudOrderListedAndCancelled() throws Exception {
        menu(activity, R.id.nav_ordini_ristomenu);
        OrdiniDialog dialog = shown(OrdiniDialog.class);
        RecyclerView list = dialog.findViewById(R.id.recyclerView);
        OrdiniMenuDigitaleAdapter adapter = (OrdiniMenuDigitaleAdapter) list.getAdapter();
        // The wait needs both the adapter count and a laid-out child, because the click below uses
        // list.getChildAt(0).
        waitFor(() -> adapter.getItemCount() == 1 && list.getChildCount() == 1);
        assertEquals(7, adapter.getItem(0).getNumero());

        // The order is selected first, then annulla is tapped on it.
        list.getChildAt(0).performClick();

        dialog.findViewById(R.id.annulla).performClick();
        // The refresh reloads the list, so the state checked below is the one the cloud returns,
        // not only the local change.
        dialog.findViewById(R.id.aggiornaButton).performClick();
        // The count stays 1: a cancelled order is still listed, with the state
        // statoAnnullatoPuntoVendita.
        waitFor(() -> adapter.getItemCount() == 1 && adapter.getItem(0).getStato() == OrdineMenuDigitale.statoAnnullatoPuntoVendita);
    }

    @Test(timeout = 120000)
    public void anOrderReadAtTheCounterIsOnTheBill() throws Exception {
        activity.doTastoFuzioneOperation(TastoFunzione.Operazione.IMPORT_SELFORDER);
        Dialog read = shown(MobiOrdineBarcodeDialog.class);
        ((EditText) read.findViewById(R.id.txtBarcodeOrdine)).setText("2");
        read.findViewById(R.id.btnConfermaOrdine).performClick();
        DBHandler db = DBHandler.getInstance(activity);
        // Two movements are expected on the bill that getMovimentBy(0, 0, 1) reads; the double
        // total is compared with a tolerance of 0.001.
        waitFor(() -> db.getMovimentBy(0, 0, 1).toValueList().size() == 2);
        assertEquals(9.50, db.getTotaleTavolo(0, 0, 1), 0.001);
    }
}
