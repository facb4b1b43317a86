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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

import it.brasabex.mobipos.controllers.SyncControllerTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.stubs.printers.EscPosPrinterStandIn;

/**
 * A table moved: the kitchen printer of its dishes gets the slip naming where it was and where it
 * went.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintSpostaTavoloWorkerTest {

    @After
    public void tearDown() throws Exception {
        SyncControllerTest.resetDBHandler();
    }

    @Test(timeout = 60000)
    public void kitchenPrinterGetsTheMovedTableSlip() throws Exception {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DBHandler db = DBHandler.getInstance(activity);
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), "UTF-8"))
                .getAsJsonObject().getAsJsonObject("tables");
        JsonArray casse = seed.getAsJsonArray("casse");
        casse.get(0).getAsJsonObject().addProperty("stampa_tallon_sposta_tavolo", 1);
        db.importSyncFile("casse.json", casse.toString());
        db.importSyncFile("sale.json", seed.getAsJsonArray("sale").toString());
        db.importSyncFile("tavoli.json", seed.getAsJsonArray("tavoli").toString());
        db.importSyncFile("stp_comande.json", "[{\"id\":1,\"id_punto_cassa\":1,\"modello\":2,\"descrizione\":\"Cucina\",\"ip_address\":\"127.0.0.1\"}]");
        db.importSyncFile("stp_prodotti.json", "[{\"id\":1,\"id_prodotto\":10,\"id_stp\":1}]");
        db.newMovimentoRisto(new MovimentoRisto(10, 1, 0, 1, 4, 0, 0, 0, 2, 1, "P", "Pizza", "Pizza", "", "", 0, 1, 5, 5, 5,
                "", "", "", 1, 1, 0, 0, 0, 0, "", 0, "", 0, 0, 0, false, 0));

        try (EscPosPrinterStandIn printer = new EscPosPrinterStandIn()) {
            AsyncTask<Void, Void, Void> worker = new PrintSpostaTavoloWorker(activity, new Cassiere(new JSONObject().put("id", 1).put("nominativo", "Anna")),
                    db.getPuntoCassa(1), db.getTavoloById(2), db.getTavoloById(1), 1).execute();
            while (worker.getStatus() != AsyncTask.Status.FINISHED) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            String slip = printer.receivedText(1);
            assertTrue(slip, slip.contains("T1") && slip.contains("T2") && slip.contains("Sala principale") && slip.contains("Anna"));
        }
    }
}
