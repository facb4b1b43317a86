/*
 * Sets up a shop with rooms shared among tills. A copy of the first till becomes till 2, marked as
 * the recovery node for the shared rooms, and both the shop flag and the shared-rooms preference
 * are turned on. CreaModificaAsportoWorker runs twice with the same order. On the first run no
 * SaleService is listening: the joined status text is not empty and the day has no orders. Then
 * SaleService is created, the test waits for its port to accept connections, and a second run
 * yields an empty status text with one stored order. run turns the worker's callback into a
 * returned status map.
 */
package it.brasabex.mobipos.workers.risto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.SaleController;
import it.brasabex.mobipos.controllers.SyncControllerTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.interfaces.IClickCondSaleHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.StatoComunicazioneSale;
import it.brasabex.mobipos.models.filters.FilterAsporto;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.mobipos.services.sale.SaleService;
import it.brasabex.mobipos.utils.Parameters;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Take-aways with the rooms shared among the tills: an order is saved only after the other till
 * (its sale service on 127.0.0.1) has handed over its take-aways; while it does not answer the
 * order is not saved and the till is named.
 */
@RunWith(RobolectricTestRunner.class)
public class AsportoCondivisoTest {

    /**
     * Kept so that tearDown can destroy the service; it stays null when the test stops before
     * creating it.
     */
    private ServiceController<SaleService> service;

    @After
    public void tearDown() throws Exception {
        if (service != null)
            service.destroy();
        SyncControllerTest.resetDBHandler();
    }

    /**
     * The one-slot array lets the anonymous handler store the map, since a captured local must be
     * effectively final. The loop idles the main looper until completeOperation fills the slot.
     * errorOperation turns a reported error into an AssertionError.
     */
    private static HashMap<PuntoCassa, StatoComunicazioneSale> run(java.util.function.Consumer<IClickCondSaleHandler> worker) throws InterruptedException {
        Object[] status = {null};
        worker.accept(new IClickCondSaleHandler() {
            @Override
            public void completeOperation(HashMap<PuntoCassa, StatoComunicazioneSale> s) {
                status[0] = s;
            }

            @Override
            public void errorOperation(String message) {
                throw new AssertionError(message);
            }
        });
        while (status[0] == null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // The cast is unchecked because the slot is typed Object.
        @SuppressWarnings("unchecked")
        HashMap<PuntoCassa, StatoComunicazioneSale> result = (HashMap<PuntoCassa, StatoComunicazioneSale>) status[0];
        return result;
    }

    @Test(timeout = 60000)
    public void orderIsSavedOnlyOnceTheOtherTillAnswers() throws Exception {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DBHandler db = DBHandler.getInstance(activity);
        JsonArray casse = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), "UTF-8"))
                .getAsJsonObject().getAsJsonObject("tables").getAsJsonArray("casse");
        // deepCopy keeps the changes to id and description off the first till's JSON. The copy
        // becomes till 2 and is marked as the recovery node.
        JsonObject nodo = casse.get(0).getAsJsonObject().deepCopy();
        nodo.addProperty("id", 2);
        nodo.addProperty("descrizione", "Cassa 2");
        nodo.addProperty("nodo_recovery_condivisione_sale", 1);
        casse.add(nodo);
        db.importSyncFile("casse.json", casse.toString());
        db.newActivation(new ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 1, 0, "2099-12-31", "2026-01-01", "demo", 0, 0,
                "http://127.0.0.1:1", 0, 0, 0, 0, 0, 0, 0, "", 0, 0, "demo", "", 0, 0, 0), false);
        db.newPuntoVendita(new Gson().fromJson("{\"id\":1,\"descrizione\":\"Bar Centrale\",\"modulo\":0,\"condividiSale\":true}", PuntoVendita.class));
        // These resets run after the activation and shop inserts and before the workers start.
        MobiPOSApplication.resetAo(activity);
        MobiPOSApplication.resetPv(activity);
        MobiPOSApplication.resetPc(activity);
        // commit() writes synchronously, so the preference is set before the first worker runs.
        activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean(Parameters.ACTIVE_CONDIVIDI_SALE, true).commit();
        FilterAsporto giorno = new FilterAsporto("2026-12-18", "2026-12-18", "", "", 0, 3, 0);

        Asporto rossi = new Asporto("Rossi", 1, "2026-12-18 20:00:00", "", "", "", 0, 0, 0, 0);
        HashMap<PuntoCassa, StatoComunicazioneSale> status = run(h -> new CreaModificaAsportoWorker(activity, rossi, h).execute());
        // With nothing listening, the joined status text names at least one till, and the day's
        // calendar stays empty.
        assertFalse(SaleController.concactStatusComSale(activity, status).isEmpty());
        assertEquals(0, db.getAsporto(giorno).size());

        // the other till's service (here the same app, reached at 127.0.0.1 like any till)
        service = Robolectric.buildService(SaleService.class).create();
        // Probes the service port up to 50 times, 100 ms apart, about 5 s in all. If the port
        // never opens, the loop ends anyway and the assertions below fail.
        for (int i = 0; i < 50; i++) {
            try (Socket ignored = new Socket("127.0.0.1", Parameters.SERVICE_CONDIVISIONE_SALE)) {
                break;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        status = run(h -> new CreaModificaAsportoWorker(activity, rossi, h).execute());
        // An empty joined status text means no till was reported as failing, and only now is the
        // order stored.
        assertEquals("", SaleController.concactStatusComSale(activity, status));
        assertEquals(1, db.getAsporto(giorno).size());
    }
}
