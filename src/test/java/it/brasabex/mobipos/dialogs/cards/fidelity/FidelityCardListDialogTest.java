/*
 * Robolectric tests for the fidelity list dialog and the movements, yearly and e-mail resend
 * features. setUp creates the card FID777 remotely and stores it locally under the returned id, so
 * every test starts with one known card. Dialog and worker results arrive asynchronously. The
 * tests wait for them by polling the main looper, either through await or, in resend, through the
 * latest shown dialog. Sales reach the remote side through the sync transfer URL, and the
 * movements and yearly dialogs read them back from there.
 */
package it.brasabex.mobipos.dialogs.cards.fidelity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.activities.TavoloActivityTest;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomDialog;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.cards.fidelity.Fidelity;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.workers.cards.fidelities.ReinviaEmailFidelityWorker;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The sale screen's fidelity list: a card searched by name is listed, its number read applies it
 * after the cloud stand-in's points check; the card's movements and year come from the sales the
 * tills sent to the cloud; its e-mail is sent again.
 */
@RunWith(RobolectricTestRunner.class)
public class FidelityCardListDialogTest {

    private final TavoloActivityTest start = new TavoloActivityTest();
    private Activity activity;
    private DBHandler db;
    private ActivationObject ao;
    private Fidelity card;

    @Before
    public void setUp() throws Exception {
        start.setUp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = DBHandler.getInstance(activity);
        // Kept for the movements dialog, which takes the activation as an argument.
        ao = MobiPOSApplication.getAo(activity);
        // a card of the points profile, made on the cloud by another till and kept here
        JSONObject made = post(MobiAPIController.WNEW_FIDELITY_CARD_URL, new JSONObject().put("name", "LUCA").put("surname", "VERDI").put("profile", 1).put("fidelity", "FID777"));
        card = new Fidelity(made.getInt("remoteid"), "LUCA", "VERDI", "M", "", "", "", "", "", "", "", "", "", "FID777", "", "", 1, 1, 0, 0, 1, 1, 1);
        db.newFidelityCard(card);
    }

    @After
    public void tearDown() throws Exception {
        start.tearDown();
    }

    /**
     * Blocking JSON POST to the activation's endpoint with an X-Token header. It writes authCode
     * into the passed body before sending.
     */
    private JSONObject post(String path, JSONObject body) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Token", MobiAPIController.getToken(MobiPOSApplication.getAo(activity).getWSEndpoint()));
        return HttpRequestMaker.getInstance().makeJPostRequest(MobiPOSApplication.getAo(activity).getWSEndpoint() + path, body.put("authCode", "demo"), headers).getJsonObject();
    }

    /**
     * Drains the main looper and sleeps 20 ms until the condition holds; only the test timeout
     * bounds it.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test(timeout = 60000)
    public void cardFoundByNameAndAppliedByNumber() throws Exception {
        FidelityCardListDialog dialog = new FidelityCardListDialog(activity, new Cassiere(new JSONObject().put("id", 1)), 1);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        EditText search = dialog.findViewById(R.id.fidelitySearch);
        ListView list = dialog.findViewById(R.id.list);

        search.setText("verdi");
        dialog.findViewById(R.id.searchButton).performClick();
        // A non-null adapter means the search results have been posted to the list.
        await(() -> list.getAdapter() != null);
        // The stored surname is VERDI, so the lowercase query must match without regard to case
        // and find exactly this one card.
        assertEquals(1, list.getAdapter().getCount());

        search.setText("FID777");
        dialog.findViewById(R.id.searchButton).performClick();
        // A number query does not list the card; it sets the sale object once the points check
        // returns.
        await(() -> dialog.getFidelitySaleObject() != null);
        assertEquals("FID777", dialog.getFidelitySaleObject().getFidelity().getNumCard());
    }

    @Test(timeout = 60000)
    public void movementsAndYearFromTheSalesTheCloudHolds() throws Exception {
        // The sale is dated in the current year, so the yearly table, which the test expects to
        // include it, counts it.
        String anno = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        JSONObject sale = new JSONObject().put("id", 7).put("id_fidelity", card.getId()).put("data", anno + "-03-10 12:30:00").put("numero", 12)
                .put("totale", 18.5).put("totale_pezzi", 3).put("id_punto_cassa", 1).put("id_cassiere", 1).put("id_sala", 0).put("id_tavolo", 0)
                .put("punti_presi", 18).put("punti_usati", 0);
        // The sale reaches the remote side only through this transfer; the card's sales are never
        // written to the local database here.
        post(MobiAPIController.WSYNC_TRANSFER_VENBANS_URL, new JSONObject().put("idPuntoVendita", 1).put("venban", new JSONArray().put(sale)));

        FidelityCardMovementsDialog movements = new FidelityCardMovementsDialog(activity, card, ao);
        movements.show();
        RecyclerView rows = movements.findViewById(R.id.listview);
        await(() -> rows.getAdapter() != null);
        assertEquals(1, rows.getAdapter().getItemCount());
        // A RecyclerView creates no child views until it is measured and laid out, so without
        // these two calls getChildAt(0) would return null.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        assertNotNull(rows.getChildAt(0));
        // The sale's id_punto_cassa 1 appears as "Cassa 1", and its time 12:30:00 appears as
        // "12:30".
        assertEquals("Cassa 1", ((TextView) rows.getChildAt(0).findViewById(R.id.pc)).getText().toString());
        assertEquals("12:30", ((TextView) rows.getChildAt(0).findViewById(R.id.ora)).getText().toString());

        FidelityCardYearlyDialog yearly = new FidelityCardYearlyDialog(activity, card);
        yearly.show();
        TableLayout tabella = yearly.findViewById(R.id.tabella);
        // The table is expected to hold 13 rows, with March's at index 3.
        await(() -> tabella.getChildCount() == 13);
        TableRow marzo = (TableRow) tabella.getChildAt(3);
        // Column 1 holds 1 for the single March sale, and column 3 holds 18, its punti_presi.
        assertEquals("1", ((TextView) marzo.getChildAt(1)).getText().toString());
        assertEquals("18", ((TextView) marzo.getChildAt(3)).getText().toString());
    }

    /**
     * Runs the resend worker and waits for a showing CustomDialog, then returns that dialog's
     * message text.
     */
    private String resend(Fidelity fidelity) throws InterruptedException {
        new ReinviaEmailFidelityWorker(activity, fidelity).execute();
        // A dialog left from an earlier call is dismissed and so fails isShowing, which makes a
        // second call wait for its own new message.
        while (!(ShadowDialog.getLatestDialog() instanceof CustomDialog) || !ShadowDialog.getLatestDialog().isShowing()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Dialog message = ShadowDialog.getLatestDialog();
        message.dismiss();
        return ((TextView) message.findViewById(R.id.txtCustomMessage)).getText().toString();
    }

    @Test(timeout = 60000)
    public void emailSentAgainForAKnownCardOnly() throws Exception {
        assertEquals(activity.getString(R.string.operationSuccess), resend(card));
        Fidelity unknown = new Fidelity(999, "X", "Y", "M", "", "", "", "", "", "", "", "", "", "FID999", "", "", 1, 1, 0, 0, 1, 1, 1);
        // Card 999 was never created remotely, so the resend reports it as not found.
        assertEquals(activity.getString(R.string.fidelityNotFounded), resend(unknown));
    }

    @Test(timeout = 60000)
    public void anEditedCardIsListedAgainNotApplied() throws Exception {
        FidelityCardListDialog dialog = new FidelityCardListDialog(activity, new Cassiere(new JSONObject().put("id", 1)), 1);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        ListView list = dialog.findViewById(R.id.list);
        ((EditText) dialog.findViewById(R.id.fidelitySearch)).setText("verdi");
        dialog.findViewById(R.id.searchButton).performClick();
        await(() -> list.getAdapter() != null);
        // Selects the first listed card before the edit button, so the edit applies to that card.
        list.performItemClick(null, 0, 0);
        dialog.findViewById(R.id.edit_fidelity_card).performClick();
        TavoloActivityTest.awaitWorkers();
        // Keeps the current adapter so the test can detect when the list is rebuilt after the edit
        // closes.
        Object listed = list.getAdapter();
        // Closes the edit dialog; get() throws if no EditFidelityCardDialog is showing.
        ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof EditFidelityCardDialog).findFirst().get().dismiss();
        await(() -> list.getAdapter() != listed);
        // Waits for workers started by the reload before checking the end state.
        TavoloActivityTest.awaitWorkers();

        assertNull(dialog.getFidelitySaleObject());
        assertTrue(dialog.isShowing());
    }
}
