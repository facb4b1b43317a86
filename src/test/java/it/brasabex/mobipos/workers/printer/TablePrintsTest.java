/*
 * Seeds tills, rooms and tables from the shared seed file and adds a kitchen order printer at the
 * local host linked to product 10. It also stores one order line for product 10. Each test runs
 * one print worker, waits until its AsyncTask status is FINISHED, and then reads the text received
 * by the printer opened in that test. The database handler is reset after every test, so each
 * setUp starts from a fresh instance.
 */
package it.brasabex.mobipos.workers.printer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

import it.brasabex.mobipos.controllers.SyncControllerTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.workers.risto.gestsale.StampaResocontoTavoloWorker;
import it.brasabex.stubs.printers.EscPosPrinterStandIn;

/**
 * A table's prints on the ESC/POS stand-in: the slip of a moved table on the kitchen printer of
 * its dishes, and the summary of a table's bill from the rooms map.
 */
@RunWith(RobolectricTestRunner.class)
public class TablePrintsTest {

    @After
    public void tearDown() throws Exception {
        SyncControllerTest.resetDBHandler();
    }

    private Activity activity;
    private DBHandler db;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        db = DBHandler.getInstance(activity);
        // The seed path is relative to the working directory, and only its "tables" object is
        // used.
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), "UTF-8"))
                .getAsJsonObject().getAsJsonObject("tables");
        JsonArray casse = seed.getAsJsonArray("casse");
        // Sets the move-slip field to 1 on the first till before the tills are imported, so the
        // imported till carries it.
        casse.get(0).getAsJsonObject().addProperty("stampa_tallon_sposta_tavolo", 1);
        db.importSyncFile("casse.json", casse.toString());
        db.importSyncFile("sale.json", seed.getAsJsonArray("sale").toString());
        db.importSyncFile("tavoli.json", seed.getAsJsonArray("tavoli").toString());
        // Printer 1 belongs to till 1 and uses the local host. stp_prodotti maps only product 10
        // to it.
        db.importSyncFile("stp_comande.json", "[{\"id\":1,\"id_punto_cassa\":1,\"modello\":2,\"descrizione\":\"Cucina\",\"ip_address\":\"127.0.0.1\"}]");
        db.importSyncFile("stp_prodotti.json", "[{\"id\":1,\"id_prodotto\":10,\"id_stp\":1}]");
        // This line of product 10, described "Pizza", is the one the summary test expects to see
        // printed.
        db.newMovimentoRisto(new MovimentoRisto(10, 1, 0, 1, 4, 0, 0, 0, 2, 1, "P", "Pizza", "Pizza", "", "", 0, 1, 5, 5, 5,
                "2026-12-24 20:00:00", "", "", 1, 1, 0, 0, 0, 0, "", 0, "", 0, 0, 0, false, 0));
    }

    /**
     * Polls until the task reports FINISHED. Idling the main looper lets the steps the task posts
     * there run; without it the status would not change and the loop would end only at the
     * timeout.
     */
    private static void waitFor(AsyncTask<?, ?, ?> worker) throws InterruptedException {
        while (worker.getStatus() != AsyncTask.Status.FINISHED) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test(timeout = 60000)
    public void kitchenPrinterGetsTheMovedTableSlip() throws Exception {
        // The try-with-resources block closes the printer even when an assertion fails.
        try (EscPosPrinterStandIn printer = new EscPosPrinterStandIn()) {
            // Tables 2 and 1 are passed to the worker, and the slip must name both T1 and T2, the
            // room and the cashier.
            AsyncTask<Void, Void, Void> worker = new PrintSpostaTavoloWorker(activity, new Cassiere(new JSONObject().put("id", 1).put("nominativo", "Anna")),
                    db.getPuntoCassa(1), db.getTavoloById(2), db.getTavoloById(1), 1).execute();
            waitFor(worker);
            String slip = printer.receivedText(1);
            assertTrue(slip, slip.contains("T1") && slip.contains("T2") && slip.contains("Sala principale") && slip.contains("Anna"));
        }
    }

    @Test(timeout = 60000)
    public void tableSummaryIsPrintedWithItsLines() throws Exception {
        try (EscPosPrinterStandIn printer = new EscPosPrinterStandIn()) {
            // The summary goes to an ECR TERMICA80 model at the local host for table 2 of room 1,
            // the same place as the stored order line.
            waitFor(new StampaResocontoTavoloWorker(activity, new Cassiere(new JSONObject().put("id", 1).put("nominativo", "Anna")),
                    new ModelPrinter(ModelloEcr.TERMICA80, "127.0.0.1"), db.getTavoloById(2), db.getSalaById(1), 1).execute());
            String summary = printer.receivedText(1);
            assertTrue(summary, summary.contains("T2") && summary.contains("Sala principale") && summary.contains("Pizza") && summary.contains("Anna"));
        }
    }
}
