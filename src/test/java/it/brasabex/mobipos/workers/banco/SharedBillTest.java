/*
 * Plays both tills in one process: BillSharedService, built by Robolectric, holds the bills, and
 * SharedNetworkCreateRequestWorker asks it to move bill 1 onto bill 2. The test writes the till,
 * cashiers, two bills, activation, point of sale and one sale line straight into DBHandler, giving
 * the till a free sharing port. It then waits up to about 10 s for either callback and checks that
 * the line has left bill 1 and sits under bill 2.
 */
package it.brasabex.mobipos.workers.banco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.SyncControllerTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.interfaces.banco.IContoPuntoVenditaCom;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.ContiPuntoVendita;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.services.BillSharedService;

/**
 * Bill sharing: a till asks the till holding a counter bill for it (SharedNetworkCreateRequestWorker
 * against BillSharedService) and the bill's lines move onto its own bill.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedBillTest {

    @After
    public void tearDown() throws Exception {
        // There is no setUp; this resets what the test wrote into the database through
        // SyncControllerTest's helper.
        SyncControllerTest.resetDBHandler();
    }

    @Test
    public void aCounterBillMovesToTheTillThatAsksForIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DBHandler db = DBHandler.getInstance(activity);
        int port;
        // A ServerSocket on port 0 gets a free port and is closed at once, so that port is free
        // for the sharing service.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        JSONObject tables = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")))).getJSONObject("tables");
        // Only the seed's first till row is imported, with porta_condivisione_conti set to that
        // free port.
        db.importSyncFile("casse.json", new JSONArray().put(tables.getJSONArray("casse").getJSONObject(0).put("porta_condivisione_conti", port)).toString());
        db.importSyncFile("cassieri.json", tables.getJSONArray("cassieri").toString());
        // Two bills, ids 1 and 2, both with id_cassiere 0; the worker below gets them by id.
        db.importSyncFile("conti.json", "[{\"id\":1,\"id_cassiere\":0,\"descrizione\":\"Conto 1\"},{\"id\":2,\"id_cassiere\":0,\"descrizione\":\"Conto 2\"}]");
        // The activation is built by Gson from JSON holding only _cl_id, id_punto_vendita and
        // id_punto_cassa, each 1; all other fields keep their defaults.
        db.newActivation(new Gson().fromJson("{\"_cl_id\":1,\"id_punto_vendita\":1,\"id_punto_cassa\":1}", ActivationObject.class), false);
        db.newPuntoVendita(new PuntoVendita(1, "Bar Centrale", 0));
        // Both resets come after the rows are written, so the cached till and point of sale are
        // read from them.
        MobiPOSApplication.resetPc(activity);
        MobiPOSApplication.resetPv(activity);
        // The only sale line, described Caffe, that the last two assertions expect to find under
        // bill 2 and no longer under bill 1.
        db.newMovimentoRisto(new MovimentoRisto(10, 1, 0, 1, 4, 0, 0, 0, 0, 0, "P", "Caffe", "Caffe", "", "", 0, 2, 1.2, 1.2, 2.4,
                "", "", "", 1, 1, 0, 0, 0, 0, "", 0, "", 0, 0, 0, false, 0));

        // Only create() is called, so the service runs while the worker talks to it; it is
        // destroyed once the wait ends.
        ServiceController<BillSharedService> service = Robolectric.buildService(BillSharedService.class).create();
        ContiPuntoVendita[] ricevuto = new ContiPuntoVendita[1];
        String[] errore = new String[1];
        // Gives the service time to start before the request is sent.
        Thread.sleep(300);
        new SharedNetworkCreateRequestWorker(activity, db.getFirstCassiere(), db.getContoById(1), db.getContoById(2), 1, new IContoPuntoVenditaCom() {
            @Override
            public void successCom(ContiPuntoVendita conto) {
                ricevuto[0] = conto;
            }

            @Override
            public void errorComm(int code, String message) {
                errore[0] = message;
            }
        }).execute();
        // At most 100 rounds of 50 ms looper time plus 50 ms sleep, about 10 s, ending early when
        // either callback fires; the @Test has no timeout, so this bound is what ends a stuck run.
        for (int i = 0; i < 100 && ricevuto[0] == null && errore[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        service.destroy();

        // Checked first so a failed request shows its message instead of failing on the null
        // ricevuto below.
        assertEquals(null, errore[0]);
        assertEquals(1, ricevuto[0].getId());
        assertTrue(db.getMovimentBy(0, 0, 1).isEmpty());
        // The moved line is the first child of bill 2.
        assertEquals("Caffe", db.getMovimentBy(0, 0, 2).getChildren().get(0).getValue().getDescrizioneProdotto());
    }
}
