package it.brasabex.mobipos.workers.magazzino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import cloudstub.CloudServer;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.interfaces.ILoadMovimentiMag;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.filters.FilterItemMovimentiScarto;
import it.brasabex.mobipos.models.magazzino.CausaleMagazzino;
import it.brasabex.mobipos.models.magazzino.MovimentoMagazzino;
import it.brasabex.mobipos.models.magazzino.ProdottoMovimentoMagazzino;
import it.brasabex.mobipos.models.model.ModelloScarto;
import it.brasabex.stubs.printers.EscPosPrinterStandIn;
import it.brasabex.mobipos.models.users.Cassiere;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.FileManagerController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.controllers.SyncController;
import it.brasabex.mobipos.dialogs.magazzino.ControlloEsistenzaDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Stock movements: one sent to the cloud stand-in, listed back, deleted, printed with its
 * products; an unknown reason refused; the stock of a product found on the till, read back from
 * the cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class MovimentiMagazzinoWorkerTest {

    private CloudServer cloud;
    private Activity activity;
    private DBHandler db;
    private final Cassiere cassiere = new Cassiere(new JSONObject());

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start(0, Paths.get("stubs/cloud/seed.json"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = DBHandler.getInstance(activity);
        db.newActivation(new ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 1, 0, "2099-12-31", "2026-01-01", "demo", 0, 0,
                cloud.getEndpoint(), 0, 0, 0, 0, 0, 0, 0, "", 0, 0, "demo", "", 0, 0, 0), false);
        MobiPOSApplication.resetAo(activity);
    }

    @After
    public void tearDown() {
        cloud.stop();
        SQLiteDatabase sql = db.getWritableDatabase();
        try (Cursor c = sql.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null)) {
            while (c.moveToNext()) {
                sql.delete(c.getString(0), null, null);
            }
        }
        MobiPOSApplication.resetAo(activity);
    }

    private void finish(AsyncTask<Void, ?, ?> worker) throws InterruptedException {
        worker.execute();
        while (worker.getStatus() != AsyncTask.Status.FINISHED) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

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
        prodotti.add(new ProdottoMovimentoMagazzino(1, "CAF", "Caffè", "PZ", 1, 10, 0.5, 5, 0));
        return new MovimentoMagazzino("2026-12-17", new CausaleMagazzino(idCausale, "Carico da fornitore", 1), 1, "2026-12-17", "A", "", 7, prodotti, "Mario");
    }

    @Test(timeout = 60000)
    public void movementSentListedAndDeleted() throws Exception {
        PuntoVendita pv = new PuntoVendita(1, "Bar Centrale", 0);
        finish(new SalvaMovimentoMagazzinoWorker(activity, null, pv, cassiere, movimento(1), null, null));
        ArrayList<MovimentoMagazzino> movimenti = load();
        assertEquals(1, movimenti.size());
        assertEquals(7, movimenti.get(0).getNumeroDocumento());

        finish(new EliminaMovimentoMagazzinoWorker(activity, movimenti.get(0).getIdOnline(), (code, message) -> { }));
        assertEquals(0, load().size());

        finish(new SalvaMovimentoMagazzinoWorker(activity, null, pv, cassiere, movimento(99), null, null));
        assertEquals(0, load().size());
    }

    @Test(timeout = 60000)
    public void stockCheckShowsTheLoadedQuantity() throws Exception {
        File zip = new File(FileManagerController.getInstance(activity).getSyncZip(FileManagerController.SyncData.FIRST_TIME));
        zip.getParentFile().mkdirs();
        try (InputStream in = new URL(cloud.getEndpoint() + MobiAPIController.WREMOTE_SYNC_DATA_FILE + "1/1/1/full/first-data.zip").openStream()) {
            Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        assertEquals(0, SyncController.syncByFile(MobiPOSApplication.getAo(activity), activity, FileManagerController.SyncData.FIRST_TIME, null, ""));
        MobiPOSApplication.resetPv(activity);
        finish(new SalvaMovimentoMagazzinoWorker(activity, null, MobiPOSApplication.getPv(activity), cassiere, movimento(1), null, null));

        ControlloEsistenzaDialog dialog = new ControlloEsistenzaDialog(activity, cassiere);
        dialog.show();
        EditText search = dialog.findViewById(R.id.mysearch);
        search.setText("CAF");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ListView list = dialog.findViewById(R.id.listEsistenza);
        while (list.getAdapter() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        TextView esistenza = list.getAdapter().getView(0, null, list).findViewById(R.id.esistenza);
        assertEquals("10.0", esistenza.getText().toString());
    }

    @Test(timeout = 60000)
    public void movementPrintedWithItsProducts() throws Exception {
        File zip = new File(FileManagerController.getInstance(activity).getSyncZip(FileManagerController.SyncData.FIRST_TIME));
        zip.getParentFile().mkdirs();
        try (InputStream in = new URL(cloud.getEndpoint() + MobiAPIController.WREMOTE_SYNC_DATA_FILE + "1/1/1/full/first-data.zip").openStream()) {
            Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        assertEquals(0, SyncController.syncByFile(MobiPOSApplication.getAo(activity), activity, FileManagerController.SyncData.FIRST_TIME, null, ""));
        // the till's waste and stock printer: the ESC/POS stand-in
        JsonArray casse = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("tables").getAsJsonArray("casse");
        casse.get(0).getAsJsonObject().addProperty("id_modello_scarto", ModelloScarto.TERMICA80.getId());
        db.importSyncFile("casse.json", casse.toString());
        PuntoVendita pv = MobiPOSApplication.resetPv(activity);
        finish(new SalvaMovimentoMagazzinoWorker(activity, null, pv, cassiere, movimento(1), null, null));
        MovimentoMagazzino movimento = load().get(0);
        finish(new DettaglioMovimentoMagazzinoWorker(activity, movimento, (code, message) -> { }));

        try (EscPosPrinterStandIn printer = new EscPosPrinterStandIn()) {
            finish(new StampaMovimentoMagazzinoWorker(activity, MobiPOSApplication.resetPc(activity), pv, cassiere, movimento, true));
            while (!new String(printer.received(), StandardCharsets.ISO_8859_1).contains("CAF"))
                Thread.sleep(20);
            assertTrue(new String(printer.received(), StandardCharsets.ISO_8859_1).contains("Carico da fornitore"));
        }
    }
}
