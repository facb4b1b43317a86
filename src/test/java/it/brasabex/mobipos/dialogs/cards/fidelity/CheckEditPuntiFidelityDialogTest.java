/*
 * Robolectric tests for the fidelity points dialog, run against the web-service endpoint that
 * setUp prepares. The test creates a card remotely and keeps it locally under the same id, then
 * inserts two sales rows: one not yet synced and one synced. It opens the dialog and waits for the
 * available points to show only the unsynced part. It then edits the taken and used points and
 * checks the result both in the local database and on the endpoint. Because the dialog's work is
 * asynchronous, each check goes through the await polling loop.
 */
package it.brasabex.mobipos.dialogs.cards.fidelity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.activities.TavoloActivityTest;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.cards.fidelity.Fidelity;
import it.brasabex.mobipos.models.users.Cassiere;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A card's points as the till shows them: the cloud's points plus those of the sales not yet sent;
 * a cashier who may edit points sets them, and the cloud stand-in and the till keep the new ones.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckEditPuntiFidelityDialogTest {

    /**
     * Used only for its setUp and tearDown, which wrap every test here, so the endpoint and
     * database calls below run inside that class's prepared state.
     */
    private final TavoloActivityTest start = new TavoloActivityTest();
    private Activity activity;
    private DBHandler db;

    @Before
    public void setUp() throws Exception {
        start.setUp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = DBHandler.getInstance(activity);
        MobiPOSApplication.resetPc(activity);
    }

    @After
    public void tearDown() throws Exception {
        start.tearDown();
    }

    /**
     * Sends a blocking JSON POST to the activation's endpoint plus path. It adds an X-Token header
     * for that endpoint and returns the parsed reply. It writes authCode into the caller's body
     * object, so the caller's JSON is changed.
     */
    private JSONObject post(String path, JSONObject body) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Token", MobiAPIController.getToken(MobiPOSApplication.getAo(activity).getWSEndpoint()));
        return HttpRequestMaker.getInstance().makeJPostRequest(MobiPOSApplication.getAo(activity).getWSEndpoint() + path, body.put("authCode", "demo"), headers).getJsonObject();
    }

    /**
     * Polls until the condition holds. Each pass drains the queued main-looper tasks, then sleeps
     * 20 ms so background threads can progress. There is no limit of its own: a condition that
     * never becomes true ends only through the 60 s test timeout.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test(timeout = 60000)
    public void pointsShownWithUnsentSalesAndEdited() throws Exception {
        // The id the endpoint returns becomes the local card id, so local sales rows and remote
        // queries refer to the same card.
        int id = post(MobiAPIController.WNEW_FIDELITY_CARD_URL, new JSONObject().put("name", "LUCA").put("surname", "VERDI").put("profile", 1)).getInt("remoteid");
        Fidelity card = new Fidelity(id, "LUCA", "VERDI", "M", "", "", "", "", "", "", "", "", "", "FID1", "", "", 1, 1, 0, 0, 1, 1, 1);
        db.newFidelityCard(card);
        // 12 points taken in a sale not sent yet, 30 in one already sent (the cloud counts those)
        db.getWritableDatabase().execSQL("INSERT INTO tb_venban (_id, id_fidelity, punti_presi, data, sync) VALUES (1, ?, 12, '2026-01-10 10:00:00', 0)", new Object[]{id});
        // With the synced 30-point row left out of the local sum, the expected 12 comes only from
        // the unsynced row above.
        db.getWritableDatabase().execSQL("INSERT INTO tb_venban (_id, id_fidelity, punti_presi, data, sync) VALUES (2, ?, 30, '2026-01-09 10:00:00', 1)", new Object[]{id});

        // The cashier JSON grants editPuntiFidelity; the card's profile is read back from the
        // local database.
        CheckEditPuntiFidelityDialog dialog = new CheckEditPuntiFidelityDialog(activity, new Cassiere(new JSONObject().put("id", 1).put("editPuntiFidelity", true)),
                card, db.getFidelityProfileById(1, 0));
        dialog.show();
        // Runs 300 ms of main-looper time, so the work the dialog posts on show has run before its
        // views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TextView disponibili = dialog.findViewById(R.id.puntidisponibili);
        await(() -> "12".equals(disponibili.getText().toString()));

        dialog.findViewById(R.id.editUpdateFidelity).performClick();
        EditText presi = dialog.findViewById(R.id.puntipresi);
        presi.setText("50");
        ((EditText) dialog.findViewById(R.id.puntiusati)).setText("10");
        presi.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        dialog.findViewById(R.id.apply_fidelity_dialog).performClick();
        // Apply stores its result asynchronously, so the test polls the database rather than
        // reading it at once.
        await(() -> db.getFidelityFromFidelityId(id, false).getPuntiPresi() == 50);

        // Available points are taken minus used: 50 - 10 = 40.
        assertEquals(40, db.getFidelityFromFidelityId(id, false).getPuntiDisponibli());
        // Confirms the edit also reached the endpoint, not only the local card.
        assertEquals(10, post(MobiAPIController.WFIDELITY_CHECK_URL, new JSONObject().put("idFidelity", id)).getJSONObject("punti").getInt("puntiUsati"));
    }
}
