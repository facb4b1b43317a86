/*
 * Starts PuntiPreparazioneService and talks to it over a plain socket on
 * Parameters.SERVICE_PUNTI_PREPARAZIONE_LISTENER. Each request is one JSON line with a Header
 * (Token and TypeOfRequest) and an optional Body, and each reply is one JSON line read back. The
 * first test stores an activation directly. The second uses TavoloActivityTest's setup and then
 * takes the container onto a table through TavoloActivity and ContenitoriDialog. Both tests
 * destroy the service in finally, and the DBHandler singleton is reset after each test.
 */
package it.brasabex.mobipos.services.puntipreparazione;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;

import org.robolectric.RuntimeEnvironment;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.activities.TavoloActivity;
import it.brasabex.mobipos.activities.TavoloActivityTest;
import it.brasabex.mobipos.controllers.SyncControllerTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.ContenitoriDialog;
import it.brasabex.mobipos.dialogs.kiosk.AvailabilityProductsDialogTest;
import it.brasabex.mobipos.evalue.StatoPreparazioneType;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.users.TastoFunzione;
import it.brasabex.mobipos.utils.Parameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * A preparation point talks to the till's service: it gets a token with the shop's code, writes a
 * container ready, and reads it back; a container read is locked for the other points. A ready
 * container taken onto a table's bill with the Contenitori key puts its rows there once.
 */
@RunWith(RobolectricTestRunner.class)
public class PuntiPreparazioneServiceTest {

    @After
    public void tearDown() throws Exception {
        SyncControllerTest.resetDBHandler();
    }

    /**
     * Each request opens a new connection. A refused connection is retried 100 ms apart, up to 51
     * retries (52 attempts in all), because the service's listener may not be open yet right after
     * create. Any other exception passes straight to the test.
     */
    private static JSONObject send(int type, String token, JSONObject body) throws Exception {
        for (int attempt = 0; ; attempt++) {
            try (Socket socket = new Socket("127.0.0.1", Parameters.SERVICE_PUNTI_PREPARAZIONE_LISTENER)) {
                JSONObject request = new JSONObject().put("Header", new JSONObject().put("Token", token).put("TypeOfRequest", type));
                if (body != null)
                    request.put("Body", body);
                // The auto-flushing PrintWriter sends the request line before the reply is read.
                new PrintWriter(socket.getOutputStream(), true).println(request);
                return new JSONObject(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
            } catch (java.net.ConnectException e) {
                if (attempt > 50)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    @Test(timeout = 60000)
    public void containerWrittenByAPointIsReadyAndLockedWhenRead() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DBHandler db = DBHandler.getInstance(app);
        // The activation stored here carries the code "demo" that the token request below succeeds
        // with.
        db.newActivation(new ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 1, 0, "2099-12-31", "2026-01-01", "demo", 0, 0,
                "http://127.0.0.1:1", 0, 0, 0, 0, 0, 0, 0, "", 0, 1, "demo", "", 0, 0, 0), false);
        // Resets the application's cached activation so it is reloaded from the database, not kept
        // from an earlier state.
        MobiPOSApplication.resetAo(app);
        ServiceController<PuntiPreparazioneService> service = Robolectric.buildService(PuntiPreparazioneService.class).create();
        try {
            // A wrong code gets status 401 and no token.
            assertEquals(401, send(TypeRequest.TOKEN.getCode(), "", new JSONObject().put("AuthCode", "wrong")).getInt("StatusCode"));
            String token = send(TypeRequest.TOKEN.getCode(), "", new JSONObject().put("AuthCode", "demo")).getJSONObject("Body").getString("Token");

            JSONArray corpo = new JSONArray().put(new JSONObject().put("Tipo", "ME").put("IdProdotto", 7));
            // SENDANDUNLOCK writes container C001. The state is sent as the ordinal of PRONTO, and
            // the database must report that same state afterwards.
            JSONObject written = send(TypeRequest.SENDANDUNLOCK.getCode(), token, new JSONObject().put("Barcode", "C001")
                    .put("Descrizione", "Vassoio 1").put("Stato", StatoPreparazioneType.PRONTO.ordinal()).put("Corpo", corpo));
            assertEquals(200, written.getInt("StatusCode"));
            assertEquals(StatoPreparazioneType.PRONTO, db.getStatoContenitore("C001"));

            // The first GETANDLOCK returns the container's body and locks it. A second read gets
            // 409, even with the same token.
            JSONObject read = send(TypeRequest.GETANDLOCK.getCode(), token, new JSONObject().put("Barcode", "C001"));
            assertEquals(7, read.getJSONObject("Body").getJSONArray("Corpo").getJSONObject(0).getInt("IdProdotto"));
            assertEquals(409, send(TypeRequest.GETANDLOCK.getCode(), token, new JSONObject().put("Barcode", "C001")).getInt("StatusCode"));
        } finally {
            service.destroy();
        }
    }

    @Test(timeout = 120000)
    public void aReadyContainerTakenOntoATablesBillAddsItsRowsOnce() throws Exception {
        TavoloActivityTest start = new TavoloActivityTest();
        // This setup provides the table and product 2 used below, and the token request succeeds
        // with the same "demo" code.
        start.setUp();
        DBHandler db = DBHandler.getInstance(RuntimeEnvironment.getApplication());
        ServiceController<PuntiPreparazioneService> service = Robolectric.buildService(PuntiPreparazioneService.class).create();
        try {
            String token = send(TypeRequest.TOKEN.getCode(), "", new JSONObject().put("AuthCode", "demo")).getJSONObject("Body").getString("Token");
            JSONArray cappuccino = new JSONArray().put(new JSONObject().put("Tipo", "ME").put("IdProdotto", 2));
            send(TypeRequest.SENDANDUNLOCK.getCode(), token, new JSONObject().put("Barcode", "C002").put("Descrizione", "Vassoio 2")
                    .put("Stato", StatoPreparazioneType.PRONTO.ordinal()).put("Corpo", cappuccino));

            TavoloActivity activity = TavoloActivityTest.openTable(db.getTavoloById(1));
            // Running the CONTENITORI key operation is what shows the ContenitoriDialog found
            // next.
            activity.doTastoFuzioneOperation(TastoFunzione.Operazione.CONTENITORI);
            Dialog contenitori = AvailabilityProductsDialogTest.shown(ContenitoriDialog.class);
            ((CheckBox) ((ViewGroup) contenitori.findViewById(R.id.llContenitori)).getChildAt(0)).setChecked(true);
            // Only the first container in the list is checked, and it is confirmed.
            contenitori.findViewById(R.id.btnConfermaContenitori).performClick();
            // Runs the work posted by the confirm click before the database is read.
            shadowOf(Looper.getMainLooper()).idle();

            // A single row on the bill, priced as product 2, and the container's state moved from
            // PRONTO to VENDITA.
            assertEquals(1, db.getMovimentBy(1, 1, 1).toValueList().size());
            assertEquals(db.getProductById(2, 0, 1).getPrice(), db.getTotaleTavolo(1, 1, 1), 0.001);
            assertEquals(StatoPreparazioneType.VENDITA, db.getStatoContenitore("C002"));
        } finally {
            // The service is destroyed before the fixture's tearDown, so the listener is closed
            // before the rest of the setup is undone.
            service.destroy();
            start.tearDown();
        }
    }
}
