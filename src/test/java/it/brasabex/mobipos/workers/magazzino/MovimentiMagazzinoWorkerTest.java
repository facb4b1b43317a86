/*
 * Tests stock movements through their workers against the cloud, inside the fixture from
 * TavoloActivityTest. Movements are saved with SalvaMovimentoMagazzinoWorker and read back through
 * the loader worker for a fixed date range, then deleted or printed to an EscPosPrinterStandIn.
 * One test also opens the sale screen and checks the stock shown for the product. Every worker is
 * run through finish, which pumps the main looper until the AsyncTask reports FINISHED.
 */
package it.brasabex.mobipos.workers.magazzino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.activities.TavoloActivity;
import it.brasabex.mobipos.activities.TavoloActivityTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.interfaces.ILoadMovimentiMag;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.filters.FilterItemMovimentiScarto;
import it.brasabex.mobipos.models.magazzino.CausaleMagazzino;
import it.brasabex.mobipos.models.magazzino.MovimentoMagazzino;
import it.brasabex.mobipos.models.magazzino.ProdottoMovimentoMagazzino;
import it.brasabex.mobipos.models.model.ModelloScarto;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.stubs.printers.EscPosPrinterStandIn;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Stock movements: one sent to the cloud stand-in, listed back, deleted, printed with its
 * products; an unknown reason refused; the stock of a product, checked from the sale screen's
 * menu, read back from the cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class MovimentiMagazzinoWorkerTest {

    private final TavoloActivityTest start = new TavoloActivityTest();
    private Activity activity;
    /**
     * A cashier built from an empty JSON object, shared by every save and print.
     */
    private final Cassiere cassiere = new Cassiere(new JSONObject());

    @Before
    public void setUp() throws Exception {
        start.setUp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        start.tearDown();
    }

    /**
     * An AsyncTask is marked FINISHED only after its result has been delivered on the main thread,
     * so the looper must be idled for the loop to end. A task whose callback throws would raise
     * that error from idle() instead.
     */
    private void finish(AsyncTask<Void, ?, ?> worker) throws InterruptedException {
        worker.execute();
        while (worker.getStatus() != AsyncTask.Status.FINISHED) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * The range from 2026-12-10 to 2026-12-17 covers the 2026-12-17 date of every movement built
     * below. errorLoad throws inside idle() on the test thread, so a load error fails the test.
     */
    private ArrayList<MovimentoMagazzino> load() throws InterruptedException {
        AtomicReference<ArrayList<MovimentoMagazzino>> loaded = new AtomicReference<>();
        finish(new MovimentiMagazzinoLoaderWorker(activity, new FilterItemMovimentiScarto("2026-12-10", "2026-12-17"), new ILoadMovimentiMag() {
            @Override
            public void completeLoad(ArrayList<MovimentoMagazzino> movimenti, int index) {
                loaded.set(movimenti);
            }

            @Override
            public void errorLoad(String msg) {
                throw new AssertionError(msg);
            }
        }));
        return loaded.get();
    }

    private MovimentoMagazzino movimento(long idCausale) {
        ArrayList<ProdottoMovimentoMagazzino> prodotti = new ArrayList<>();
        // One product, code "CAF". The stock check later expects 10.0 for it, the 10 passed here.
        prodotti.add(new ProdottoMovimentoMagazzino(1, "CAF", "Caffè", "PZ", 1, 10, 0.5, 5, 0));
        // Only the reason id changes between callers; the document number 7 is what the list check
        // reads back.
        return new MovimentoMagazzino("2026-12-17", new CausaleMagazzino(idCausale, "Carico da fornitore", 1), 1, "2026-12-17", "A", "", 7, prodotti, "Mario");
    }

    @Test(timeout = 60000)
    public void movementSentListedAndDeleted() throws Exception {
        PuntoVendita pv = new PuntoVendita(1, "Bar Centrale", 0);
        // Saved with reason 1; reading it back must give one movement with document number 7.
        finish(new SalvaMovimentoMagazzinoWorker(activity, null, pv, cassiere, movimento(1), null, null));
        ArrayList<MovimentoMagazzino> movimenti = load();
        assertEquals(1, movimenti.size());
        assertEquals(7, movimenti.get(0).getNumeroDocumento());

        // Deletion goes by the online id the cloud gave the movement; the callback is ignored and
        // the list check decides.
        finish(new EliminaMovimentoMagazzinoWorker(activity, movimenti.get(0).getIdOnline(), (code, message) -> { }));
        assertEquals(0, load().size());

        // Reason 99 is not accepted, so the save leaves the list empty.
        finish(new SalvaMovimentoMagazzinoWorker(activity, null, pv, cassiere, movimento(99), null, null));
        assertEquals(0, load().size());
    }

    @Test(timeout = 60000)
    public void stockCheckFromTheSaleScreenShowsTheLoadedQuantity() throws Exception {
        // The movement is saved for the application's own sale point, whose stock the sale screen
        // reads.
        finish(new SalvaMovimentoMagazzinoWorker(activity, null, MobiPOSApplication.getPv(activity), cassiere, movimento(1), null, null));
        MobiPOSApplication.getAo(activity).setModuloMagazzino(true);
        Intent intent = new Intent(activity, TavoloActivity.class);
        // Opens TavoloActivity on a table named "Banco", with the first cashier from the database.
        intent.putExtra("SRZ_OBJ_TAVOLO", new Tavolo(0, "Banco", 0, 0, 0, 1, 0, 0, 0, 0, 0));
        intent.putExtra("SRZ_OBJ_CASSIERE", DBHandler.getInstance(activity).getFirstCassiere());
        TavoloActivity banco = Robolectric.buildActivity(TavoloActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((NavigationView) banco.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_controllo_esistenza, 0);

        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText search = dialog.findViewById(R.id.mysearch);
        search.setText("CAF");
        // The Enter key starts the search for the typed code.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ListView list = dialog.findViewById(R.id.listEsistenza);
        // The list has no adapter until the search answer arrives.
        while (list.getAdapter() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        TextView esistenza = list.getAdapter().getView(0, null, list).findViewById(R.id.esistenza);
        // The first row shows the 10 loaded by the movement, formatted as "10.0".
        assertEquals("10.0", esistenza.getText().toString());
    }

    @Test(timeout = 60000)
    public void movementPrintedWithItsProducts() throws Exception {
        // the till's waste and stock printer: the ESC/POS stand-in
        DBHandler.getInstance(activity).getWritableDatabase().execSQL("UPDATE tb_punti_cassa SET id_modello_gestione_scarto = ?", new Object[]{ModelloScarto.TERMICA80.getId()});
        PuntoVendita pv = MobiPOSApplication.resetPv(activity);
        finish(new SalvaMovimentoMagazzinoWorker(activity, null, pv, cassiere, movimento(1), null, null));
        MovimentoMagazzino movimento = load().get(0);
        // The detail worker runs on the same movement object that is printed next.
        finish(new DettaglioMovimentoMagazzinoWorker(activity, movimento, (code, message) -> { }));

        // The printer is opened just before the print worker and closed by try-with-resources.
        try (EscPosPrinterStandIn printer = new EscPosPrinterStandIn()) {
            finish(new StampaMovimentoMagazzinoWorker(activity, MobiPOSApplication.resetPc(activity), pv, cassiere, movimento, true));
            // Waits for the product code in the printed bytes, then checks that the reason's
            // description was printed too.
            while (!new String(printer.received(), StandardCharsets.ISO_8859_1).contains("CAF"))
                Thread.sleep(20);
            assertTrue(new String(printer.received(), StandardCharsets.ISO_8859_1).contains("Carico da fornitore"));
        }
    }
}
