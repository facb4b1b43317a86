package it.brasabex.mobipos.workers.rpfinanziario;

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
import it.brasabex.mobipos.models.FilterRapportoFinanziario;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanFidelity;
import it.brasabex.stubs.printers.EscPosPrinterStandIn;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The financial report of a day, computed from the sales stored at the till, is printed on the
 * ESC/POS printer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintRapportoFinanziarioWorkerTest {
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

    private static Venban venban(String data, double totale, String tipoMovimento) {
        return new Venban(0L, 1, 1, 1, 1, totale, 0, 0, 0, 0, 0, 1, data, data, data, 2, totale, 0, 1, 1, tipoMovimento, "", totale, 0, 0, 0, 0, 0, 0, 1, 1,
                "", 0, 0, "", 0, 0, new ArrayList<>(), 0, 0L, false, 0L, "", "", new VenbanFidelity(0, "", 0, 0), 0L, 0, 0);
    }

    @Test(timeout = 60000)
    public void reportOfTheDayIsPrinted() throws Exception {
        cloud = CloudServer.start(0, Paths.get("stubs/cloud/seed.json"));
        printer = new EscPosPrinterStandIn();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = DBHandler.getInstance(activity);
        db.newActivation(new ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 0, 0, "2099-12-31", "2026-01-01", "demo", 0, 0,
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

        db.newVenban(venban("2026-03-02 09:15:00", 10, "SC"));
        db.newVenban(venban("2026-03-02 11:40:00", 5.5, "SC"));
        db.newVenban(venban("2026-03-03 10:00:00", 100, "SC"));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        FilterRapportoFinanziario filter = new FilterRapportoFinanziario(0, 0, 0, day.parse("2026-03-02"), 0, day.parse("2026-03-02"), 0);

        new PrintRapportoFinanziarioWorker(activity, new Cassiere(new JSONObject().put("nominativo", "Mario Rossi")),
                new ModelPrinter(ModelloEcr.TERMICA80, "127.0.0.1"), db.getRapportoFinanziario(filter, 0), filter).execute();
        while (!new String(printer.received(), StandardCharsets.ISO_8859_1).contains("15,50")) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(!new String(printer.received(), StandardCharsets.ISO_8859_1).contains("115,50"));
    }
}
