/*
 * Seeds one database with two tills, where the second is copied from the first in the seed file
 * and marked as the recovery node. Shared rooms are turned on for the shop and in the preferences,
 * and table 8 gets an open bill row. SaleService is then started in the same app, and the till
 * asks it for the room's tables through SaleController.sincronizzaTavoliEMovimentiSocket. It asks
 * once freely, then again with table 8's bill locked, both with and without the lock. tearDown
 * destroys the service and resets the DBHandler singleton.
 */
package it.brasabex.mobipos.services.sale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.SaleController;
import it.brasabex.mobipos.controllers.SyncControllerTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.StatoComunicazioneSale;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.utils.Parameters;

/**
 * Shared rooms: a till takes a room's tables from the recovery node through the node's sale
 * service on 127.0.0.1, which hands them over only while none of the room's bills is held there
 * (unless asked without the lock).
 */
@RunWith(RobolectricTestRunner.class)
public class SaleServiceTest {

    private ServiceController<SaleService> service;

    @After
    public void tearDown() throws Exception {
        if (service != null)
            service.destroy();
        SyncControllerTest.resetDBHandler();
    }

    /**
     * Asks until the status code is nonzero, retrying up to 50 times 100 ms apart, because 0 is
     * taken to mean no answer yet. It returns the first nonzero code, or 0 after about 5 seconds.
     * Only one till is asked, so only the first value of the map is read.
     */
    private static int ask(Activity activity, PuntoCassa pc, boolean withOutLock) throws Exception {
        for (int i = 0; i < 50; i++) {
            HashMap<PuntoCassa, StatoComunicazioneSale> status = SaleController.sincronizzaTavoliEMovimentiSocket(activity, withOutLock, pc, 1);
            int code = status.values().iterator().next().getStatusCode();
            if (code != 0)
                return code;
            Thread.sleep(100);
        }
        return 0;
    }

    @Test(timeout = 60000)
    public void roomIsTakenFromTheRecoveryNodeUnlessOneOfItsBillsIsHeld() throws Exception {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DBHandler db = DBHandler.getInstance(activity);
        // The seed file is read by a path relative to the working directory, and only its "casse"
        // array is used.
        JsonArray casse = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), "UTF-8"))
                .getAsJsonObject().getAsJsonObject("tables").getAsJsonArray("casse");
        // deepCopy keeps the changes below off the first till's entry, which stays in the array.
        JsonObject nodo = casse.get(0).getAsJsonObject().deepCopy();
        nodo.addProperty("id", 2);
        nodo.addProperty("descrizione", "Cassa 2");
        nodo.addProperty("nodo_recovery_condivisione_sale", 1);
        casse.add(nodo);
        // The array is imported with both tills, so the recovery node is known to this database.
        db.importSyncFile("casse.json", casse.toString());
        db.newActivation(new ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 1, 0, "2099-12-31", "2026-01-01", "demo", 0, 0,
                "http://127.0.0.1:1", 0, 0, 0, 0, 0, 0, 0, "", 0, 0, "demo", "", 0, 0, 0), false);
        db.newPuntoVendita(new Gson().fromJson("{\"id\":1,\"descrizione\":\"Bar Centrale\",\"modulo\":0,\"condividiSale\":true}", PuntoVendita.class));
        // The cached activation, shop and till are reset so they are reloaded with the
        // shared-rooms settings just stored.
        MobiPOSApplication.resetAo(activity);
        MobiPOSApplication.resetPv(activity);
        MobiPOSApplication.resetPc(activity);
        // commit writes the preference at once, so it is in place before the service starts.
        activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean(Parameters.ACTIVE_CONDIVIDI_SALE, true).commit();
        db.newTavolo(new Tavolo(8, "Tavolo 8", 0, 0, 1, 1, 0, 0, 0, 0, 0));
        db.updateStatoTavolo(1, 8, 1);
        // A bill row, so the room holds a bill that the node can hand over.
        db.newMovimentoRisto(new MovimentoRisto(10, 1, 0, 1, 4, 0, 0, 0, 8, 1, "P", "Pizza", "Pizza", "", "", 0, 1, 5, 5, 5,
                "", "", "", 1, 1, 0, 0, 0, 0, "", 0, "", 0, 0, 0, false, 0));

        // the node's service (here the same app, reached at 127.0.0.1 like any till)
        service = Robolectric.buildService(SaleService.class).create();
        // This till is id 1, while the recovery node is the copied till with id 2.
        PuntoCassa questa = db.getPuntoCassa(1);

        // 200 means the room was handed over, and the movements of table 8 are then present.
        assertEquals(200, ask(activity, questa, false));
        assertTrue(db.containsMovements(8, 1, 1));

        Tavolo tavolo = db.getTavoloById(8);
        tavolo.setLockedCurrentConto(true);
        // The lock must be saved, not only set on the object, so the service reading the database
        // sees table 8's bill as held.
        db.updateLockedTavolo(tavolo);
        // A held bill makes the service refuse with 406, while asking without the lock still gets
        // 200 and leaves the movements in place.
        assertEquals(406, ask(activity, questa, false));
        assertEquals(200, ask(activity, questa, true));
        assertTrue(db.containsMovements(8, 1, 1));
    }
}
