/*
 * Sets up a till that prints through the EpsonFP81IIStandIn and a queue display from
 * QueueDisplayStandIn, both on 127.0.0.1. It then rings up a kitchen dish at the counter and pays
 * cash. The test reads the printed receipt and the queue label on the sale screen, then presses
 * the next key and checks both the label and the number the display now calls. Both devices are
 * closed by try-with-resources.
 */
package it.brasabex.mobipos.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.GestioneSaleActivityTest;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.activities.TavoloActivity;
import it.brasabex.mobipos.activities.TavoloActivityTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.stubs.eliminacode.QueueDisplayStandIn;
import it.brasabex.stubs.printers.EpsonFP81IIStandIn;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The queue display at the counter: a receipt for a dish the kitchen prepares prints the kitchen
 * queue's next number, handed out by the display on 127.0.0.1; the sale screen then shows the
 * queue's number and those waiting, and its next key calls the next number there.
 */
@RunWith(RobolectricTestRunner.class)
public class EliminaCodeControllerTest {

    private final TavoloActivityTest start = new TavoloActivityTest();

    @Before
    public void setUp() throws Exception {
        start.setUp();
    }

    @After
    public void tearDown() throws Exception {
        start.tearDown();
    }

    @Test(timeout = 120000)
    public void aReceiptTakesTheQueuesNextNumberAndTheCounterCallsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DBHandler db = DBHandler.getInstance(context);
        try (QueueDisplayStandIn display = new QueueDisplayStandIn(); EpsonFP81IIStandIn epson = new EpsonFP81IIStandIn()) {
            JsonArray casse = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), "UTF-8"))
                    .getAsJsonObject().getAsJsonObject("tables").getAsJsonArray("casse");
            // The first till from seed.json gets the queue display turned on, ECR model 12 and the
            // printer's address before it is imported.
            casse.get(0).getAsJsonObject().addProperty("elimina_code", 1);
            casse.get(0).getAsJsonObject().addProperty("id_modello_ecr", 12);
            casse.get(0).getAsJsonObject().addProperty("ip_address", epson.address());
            db.importSyncFile("casse.json", casse.toString());
            // Product 1 is prepared by Cucina (preparation 7) and product 2 by Bar (8), both
            // behind the display named Ritiro.
            db.importSyncFile("elimina_code.json", "[{\"id\":1,\"descrizione\":\"Ritiro\",\"ip\":\"127.0.0.1\",\"port\":" + display.port()
                    + ",\"preparazioni\":[{\"id\":7,\"descrizione\":\"Cucina\",\"prodotti\":[1]},{\"id\":8,\"descrizione\":\"Bar\",\"prodotti\":[2]}]}]");
            // Runs after both imports and before the activity starts.
            MobiPOSApplication.resetPc(context);

            Intent intent = new Intent(context, TavoloActivity.class);
            intent.putExtra("SRZ_OBJ_TAVOLO", new Tavolo(0, "Banco", 0, 0, 0, 1, 0, 0, 0, 0, 0));
            intent.putExtra("SRZ_OBJ_CASSIERE", db.getFirstCassiere());
            TavoloActivity activity = Robolectric.buildActivity(TavoloActivity.class, intent).setup().get();
            GestioneSaleActivityTest.idleFor(1000);
            activity.doOneClick(db.getProductById(1, 0, 1));
            GestioneSaleActivityTest.idleFor(1000);
            activity.findViewById(R.id.scontrinoContanti).performClick();
            // The sale's rows are gone once the cash receipt is done. There is no limit on this
            // loop apart from the test timeout.
            while (!db.getMovimentBy(0, 0, 1).isEmpty())
                GestioneSaleActivityTest.idleFor(100);
            GestioneSaleActivityTest.idleFor(1500);

            String receipt = String.join("\n", epson.received());
            assertTrue(receipt, receipt.contains("Cucina : 1"));
            TextView numero = activity.findViewById(R.id.txtNumeroCoda);
            // The label reads numeroCoda filled with 0 and 1: no number called yet and one
            // waiting.
            assertEquals(activity.getString(R.string.numeroCoda, 0, 1), numero.getText().toString());

            activity.findViewById(R.id.btnNextCoda).performClick();
            GestioneSaleActivityTest.idleFor(1000);
            // After the next key the label shows number 1 called and none waiting.
            assertEquals(activity.getString(R.string.numeroCoda, 1, 0), numero.getText().toString());
            // The display now calls number 1 for preparation 7, the Cucina queue of the product
            // that was sold.
            assertEquals(1, display.current(7));
        }
    }
}
