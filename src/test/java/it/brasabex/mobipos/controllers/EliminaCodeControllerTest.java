package it.brasabex.mobipos.controllers;

import static org.junit.Assert.assertEquals;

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
import it.brasabex.mobipos.models.eliminacode.PreparazioneCode;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.stubs.eliminacode.QueueDisplayStandIn;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The queue display at the counter: the sale screen shows the kitchen queue's number and those
 * waiting, as the display on 127.0.0.1 counts them, and its next key calls the next number there.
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
    public void theCounterShowsTheQueueAndCallsItsNextNumber() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DBHandler db = DBHandler.getInstance(context);
        try (QueueDisplayStandIn display = new QueueDisplayStandIn()) {
            JsonArray casse = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), "UTF-8"))
                    .getAsJsonObject().getAsJsonObject("tables").getAsJsonArray("casse");
            casse.get(0).getAsJsonObject().addProperty("elimina_code", 1);
            db.importSyncFile("casse.json", casse.toString());
            db.importSyncFile("elimina_code.json", "[{\"id\":1,\"descrizione\":\"Ritiro\",\"ip\":\"127.0.0.1\",\"port\":" + display.port()
                    + ",\"preparazioni\":[{\"id\":7,\"descrizione\":\"Cucina\"}]}]");
            MobiPOSApplication.resetPc(context);
            // two sales hand out the kitchen's next numbers, as the receipt printers do
            ArrayList<PreparazioneCode> punti = db.getPreparazioneCode();
            for (int i = 0; i < 2; i++)
                EliminaCodeController.getInstace(context).updatePreparazioneCode(punti.get(0).getEliminaCode());

            Intent intent = new Intent(context, TavoloActivity.class);
            intent.putExtra("SRZ_OBJ_TAVOLO", new Tavolo(0, "Banco", 0, 0, 0, 1, 0, 0, 0, 0, 0));
            intent.putExtra("SRZ_OBJ_CASSIERE", db.getFirstCassiere());
            TavoloActivity activity = Robolectric.buildActivity(TavoloActivity.class, intent).setup().get();
            GestioneSaleActivityTest.idleFor(1500);

            TextView numero = activity.findViewById(R.id.txtNumeroCoda);
            assertEquals(activity.getString(R.string.numeroCoda, 0, 2), numero.getText().toString());

            activity.findViewById(R.id.btnNextCoda).performClick();
            GestioneSaleActivityTest.idleFor(1000);
            assertEquals(activity.getString(R.string.numeroCoda, 1, 1), numero.getText().toString());
            assertEquals(1, display.current(7));
        }
    }
}
