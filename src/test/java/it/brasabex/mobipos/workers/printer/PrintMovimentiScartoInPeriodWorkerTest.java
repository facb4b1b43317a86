package it.brasabex.mobipos.workers.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import cloudstub.CloudServer;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.FileManagerController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.controllers.SyncController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.filters.FilterItemMovimentiScarto;
import it.brasabex.mobipos.models.magazzino.Scarto;
import it.brasabex.mobipos.models.magazzino.ScartoCausale;
import it.brasabex.mobipos.models.magazzino.ScartoRiga;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloScarto;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.stubs.printers.EscPosPrinterStandIn;
import it.brasabex.utilslibrary.DateController;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Waste recorded at the till is listed by reason and day, printed for the period on the ESC/POS
 * printer stand-in, and deleted with its rows.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintMovimentiScartoInPeriodWorkerTest {
    private CloudServer cloud;
    private EscPosPrinterStandIn printer;
    private Activity activity;
    private DBHandler db;

    @After
    public void tearDown() throws Exception {
        cloud.stop();
        printer.close();
        SQLiteDatabase sql = db.getWritableDatabase();
        try (Cursor c = sql.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null)) {
            while (c.moveToNext())
                sql.delete(c.getString(0), null, null);
        }
        MobiPOSApplication.resetAo(activity);
    }

    private Scarto scarto(int idCausale, String prodotto, double qty) {
        Scarto scarto = new Scarto(0L, 1, DateController.internToday(), 0, "Mario Rossi", new ScartoCausale(idCausale, ""));
        ArrayList<ScartoRiga> righe = new ArrayList<>();
        righe.add(new ScartoRiga(0L, 1, prodotto, "PZ", 1, qty, qty * 1.2, "VE"));
        scarto.setRigheScarto(righe);
        return scarto;
    }

    @Test(timeout = 60000)
    public void wasteOfThePeriodListedPrintedAndDeleted() throws Exception {
        cloud = CloudServer.start(0, Paths.get("stubs/cloud/seed.json"));
        printer = new EscPosPrinterStandIn();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = DBHandler.getInstance(activity);
        db.newActivation(new ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 1, 0, "2099-12-31", "2026-01-01", "demo", 0, 1,
                cloud.getEndpoint(), 0, 0, 0, 0, 0, 0, 0, "", 0, 0, "demo", "", 0, 0, 0), false);
        MobiPOSApplication.resetAo(activity);
        File zip = new File(FileManagerController.getInstance(activity).getSyncZip(FileManagerController.SyncData.FIRST_TIME));
        zip.getParentFile().mkdirs();
        try (InputStream in = new URL(cloud.getEndpoint() + MobiAPIController.WREMOTE_SYNC_DATA_FILE + "1/1/1/full/first-data.zip").openStream()) {
            Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        assertEquals(0, SyncController.syncByFile(MobiPOSApplication.getAo(activity), activity, FileManagerController.SyncData.FIRST_TIME, null, ""));
        MobiPOSApplication.resetPv(activity);
        MobiPOSApplication.resetPc(activity);

        assertTrue(db.newScarto(scarto(1, "Cornetto vuoto", 3)));
        assertTrue(db.newScarto(scarto(2, "Bicchiere birra", 1)));
        String oggi = DateController.internTodayDate();
        FilterItemMovimentiScarto filtro = new FilterItemMovimentiScarto(oggi, oggi, 1, 0);
        ArrayList<Scarto> scarti = db.getElencoMovimentiScarto(0, filtro, true).valueAt(0);
        assertEquals(1, scarti.size());
        assertEquals("Prodotto scaduto", scarti.get(0).getScartoCausale().getDescrizione());
        assertEquals(3, scarti.get(0).getQtyTotale(), 0.001);
        assertEquals(2, db.getElencoMovimentiScarto(10, new FilterItemMovimentiScarto(oggi, oggi), false).keyAt(0));

        new PrintMovimentiScartoInPeriodWorker(activity, scarti, new ModelPrinter(ModelloScarto.TERMICA80, "127.0.0.1"), filtro,
                new Cassiere(new JSONObject().put("nominativo", "Mario Rossi"))).execute();
        while (!new String(printer.received(), StandardCharsets.ISO_8859_1).contains("Cornetto vuoto")) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(!new String(printer.received(), StandardCharsets.ISO_8859_1).contains("Bicchiere birra"));

        assertTrue(db.deleteMovimentoScarto(scarti.get(0)));
        assertEquals(null, db.getMovimentoScartoById(scarti.get(0).getId()));
    }
}
