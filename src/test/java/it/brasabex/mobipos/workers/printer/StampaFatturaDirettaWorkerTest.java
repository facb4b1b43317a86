package it.brasabex.mobipos.workers.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cloudstub.CloudServer;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.FileManagerController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.controllers.SyncController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.ItemInvoicePrintable;
import it.brasabex.mobipos.models.anagrafica.RiferimentoAmministrativo;
import it.brasabex.mobipos.models.ftpa.FtPaData;
import it.brasabex.mobipos.models.ftpa.RiferimentoContratto;
import it.brasabex.mobipos.models.model.ModelloFattura;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanFidelity;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.stubs.printers.EscPosPrinterStandIn;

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
 * An invoice made from a sale is printed for its customer on the till's invoice printer (the
 * ESC/POS stand-in at 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
public class StampaFatturaDirettaWorkerTest {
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
        MobiPOSApplication.resetPc(activity);
    }

    @Test(timeout = 60000)
    public void invoiceOfASaleReachesTheInvoicePrinter() throws Exception {
        printer = new EscPosPrinterStandIn();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = DBHandler.getInstance(activity);
        cloud = CloudServer.start(0, Paths.get("stubs/cloud/seed.json"));
        db.newActivation(new ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 0, 0, "2099-12-31", "2026-01-01", "demo", 0, 0,
                cloud.getEndpoint(), 0, 0, 0, 0, 0, 0, 0, "", 0, 0, "demo", "", 0, 0, 0), false);
        MobiPOSApplication.resetAo(activity);
        File zip = new File(FileManagerController.getInstance(activity).getSyncZip(FileManagerController.SyncData.FIRST_TIME));
        zip.getParentFile().mkdirs();
        try (InputStream in = new URL(cloud.getEndpoint() + MobiAPIController.WREMOTE_SYNC_DATA_FILE + "1/1/1/full/first-data.zip").openStream()) {
            Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        assertEquals(0, SyncController.syncByFile(MobiPOSApplication.getAo(activity), activity, FileManagerController.SyncData.FIRST_TIME, null, ""));
        // the till's invoice printer: the ESC/POS stand-in
        JsonObject tables = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("tables");
        JsonArray casse = tables.getAsJsonArray("casse");
        casse.get(0).getAsJsonObject().addProperty("id_modello_fattura", ModelloFattura.TERMICA80.getId());
        db.importSyncFile("casse.json", casse.toString());
        db.importSyncFile("clienti.json", "[{\"id\": 4, \"descrizione\": \"Verdi Srl\", \"ragione_sociale\": \"Verdi Srl\", \"piva\": \"01234567891\"}]");
        db.importSyncFile("pagamenti.json", "[{\"id\": 1, \"descrizione\": \"Rimessa diretta\", \"codice\": \"MP01\"}]");
        MobiPOSApplication.resetPv(activity);

        String data = "2026-12-17 09:15:00";
        long id = db.newVenban(new Venban(0L, 1, 1, 7, 1, 12.2, 0, 0, 0, 0, 0, 1, data, data, data, 1, 12.2, 4, 1, 1, "SC", "", 12.2, 0, 0, 0, 0, 0, 0, 0, 1,
                "", 0, 0, "", 0, 0, new ArrayList<>(), 0, 0L, false, 0L, "", "", new VenbanFidelity(0, "", 0, 0), 0L, 0, 0));
        db.newVenbanRowAndUpdateRef(new VenbanRow(0, id, "VE", 1, 2, 0, 1, 0, 1, "", "", data, data, 0, 1, 12.2, 12.2, 12.2,
                "Tagliere di salumi", "TAGLIERE", 0, 0, 0, 0, 0, "", 0, "", 0, 0, 0, 0, false, 0));
        ItemInvoicePrintable fattura = new ItemInvoicePrintable(db.getClienteById(4), "17/12/2026", 5, 1, db.getPagamentoFTPAById(1), "A", false, false, false, "",
                new FtPaData(new RiferimentoAmministrativo("", "", false), new RiferimentoContratto("", "", "", "", "", "")), false);

        new StampaFatturaDirettaWorker(activity, MobiPOSApplication.resetPc(activity), new Cassiere(new JSONObject().put("nominativo", "Mario Rossi")),
                fattura, db.getVenbanByIdVenban(id), false).execute();
        while (!new String(printer.received(), StandardCharsets.ISO_8859_1).contains("Grazie")) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        String ticket = new String(printer.received(), StandardCharsets.ISO_8859_1);
        assertTrue(ticket, ticket.contains("VERDI SRL") && ticket.contains("Fattura n. 5/A del") && ticket.contains("Rimessa diretta") && ticket.contains("2,20"));
    }
}
