package it.brasabex.mobipos.dialogs.asporto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.SyncControllerTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.stubs.printers.EscPosPrinterStandIn;
import it.brasabex.utilslibrary.DateController;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The riders' list of the day's home deliveries prints on the till's thermal preconto printer,
 * without the orders picked up.
 */
@RunWith(RobolectricTestRunner.class)
public class StampaAsportoRiderDialogTest {

    @After
    public void tearDown() throws Exception {
        SyncControllerTest.resetDBHandler();
    }

    @Test(timeout = 60000)
    public void todaysDeliveriesArePrintedForTheRiders() throws Exception {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DBHandler db = DBHandler.getInstance(activity);
        String seed = new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), "UTF-8");
        JsonArray casse = JsonParser.parseString(seed).getAsJsonObject().getAsJsonObject("tables").getAsJsonArray("casse");
        ((JsonObject) casse.get(0)).addProperty("id_modello_preconto", 8);
        db.importSyncFile("casse.json", casse.toString());
        db.importSyncFile("stp_comande.json", "[{\"id\":1,\"id_punto_cassa\":1,\"descrizione\":\"Cassa\",\"modello\":2,\"ip_address\":\"127.0.0.1\",\"tipo\":1}]");
        db.newPuntoVendita(new PuntoVendita(1, "Bar Centrale", 1));
        db.newActivation(new ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 1, 0, "2099-12-31", "2026-01-01", "demo", 0, 0,
                "http://127.0.0.1:1", 0, 0, 0, 0, 0, 0, 0, "", 0, 0, "demo", "", 0, 0, 0), false);
        // These resets run after the imports so that the getPc calls below return the till just
        // written.
        MobiPOSApplication.resetAo(activity);
        MobiPOSApplication.resetPc(activity);
        MobiPOSApplication.resetPv(activity);
        String oggi = DateController.internTodayDate();
        // Only this order has an address and a rider. The other one stands for a pick-up and must
        // stay off the list.
        db.newUpdateAsporto(new Asporto("Rossi", 1, oggi + " 20:00:00", "", "Via Roma 1", "Luca", 1, 0, 0, 0), MobiPOSApplication.getPc(activity));
        db.newUpdateAsporto(new Asporto("Bianchi", 2, oggi + " 20:30:00", "", "", "", 0, 0, 0, 0), MobiPOSApplication.getPc(activity));

        // The printer object lives only around the print, and try-with-resources closes it even
        // when an assertion fails.
        try (EscPosPrinterStandIn printer = new EscPosPrinterStandIn()) {
            StampaAsportoRiderDialog dialog = new StampaAsportoRiderDialog(activity, new Cassiere(new JSONObject().put("id", 1).put("nominativo", "Anna")));
            dialog.show();
            dialog.findViewById(R.id.btStampa).performClick();
            // The received text must hold the rider's name and "#1", and nothing of the picked-up
            // order.
            String stampa = printer.receivedText(1);
            assertTrue(stampa.contains("Luca"));
            assertTrue(stampa.contains("#1"));
            assertFalse(stampa.contains("Bianchi"));
        }
    }
}
