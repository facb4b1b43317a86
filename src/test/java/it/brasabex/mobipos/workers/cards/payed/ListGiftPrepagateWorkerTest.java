/*
 * Exercises the gift-card workers against the cloud through the fixture that TavoloActivityTest's
 * setUp and tearDown build around each test. Each test first creates a card with
 * NewOrEditCardWorker. It then lists cards, locks a card, sends its wallet again, or loads it at
 * the counter. Workers report through callbacks that Robolectric runs only when the main looper is
 * idled, so every wait in this class pumps the looper in a loop until a result appears. The
 * balance tests depend on rows written straight into tb_venban and on SyncService sending a sale
 * to the cloud.
 */
package it.brasabex.mobipos.workers.cards.payed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.CustomDialog;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.activities.TavoloActivityTest;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.evalue.PFidelityType;
import it.brasabex.mobipos.dialogs.cards.paycard.ShowOperationCardDialog;
import it.brasabex.mobipos.interfaces.cards.IListCards;
import it.brasabex.mobipos.models.cards.payment.GiftCard;
import it.brasabex.mobipos.models.cards.payment.PayedCardBasic;
import it.brasabex.mobipos.models.filters.FilterPayCard;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanFidelity;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.services.SyncService;
import it.brasabex.utilslibrary.DateController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Gift cards against the cloud stand-in: the list reads the cards it holds, a card's balance lowered
 * by the payments made with it in the sales this till has not sent yet, and only by those; a card
 * in use at another till can't be locked for a sale here until that till frees it; its wallet is
 * sent again. A card loaded at the counter goes on the bill; the sales sent to the cloud add their
 * card loads to it.
 */
@RunWith(RobolectricTestRunner.class)
public class ListGiftPrepagateWorkerTest {

    /**
     * A TavoloActivityTest instance, used only so its setUp and tearDown wrap each test here.
     */
    private final TavoloActivityTest start = new TavoloActivityTest();
    private Activity activity;
    private DBHandler db;

    @Before
    public void setUp() throws Exception {
        start.setUp();
        // A bare Activity gives the workers a context and a window for their dialogs, and
        // DBHandler.getInstance gives the handler the workers themselves read.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = DBHandler.getInstance(activity);
    }

    @After
    public void tearDown() throws Exception {
        start.tearDown();
    }

    /**
     * Polls until the callback has stored a non-null value: idle() runs the tasks posted to the
     * paused main looper, and the 20 ms sleep lets the workers' background threads move on. If the
     * callback never fires, or stores null, the loop only ends at the test timeout.
     */
    private <T> T await(AtomicReference<T> result) throws InterruptedException {
        while (result.get() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return result.get();
    }

    /**
     * Runs ListGiftPrepagateWorker with a GIFT_CARD filter and a cashier with id 1, and returns
     * the list it delivers. An error response is turned into an empty list, so a failing call
     * shows up as a failed size assertion rather than a hang.
     */
    private ArrayList<PayedCardBasic> list() throws Exception {
        AtomicReference<ArrayList<PayedCardBasic>> cards = new AtomicReference<>();
        new ListGiftPrepagateWorker(activity, new FilterPayCard(PFidelityType.GIFT_CARD), new Cassiere(new JSONObject().put("id", 1)), new IListCards() {
            @Override
            public void completeOperation(ArrayList<PayedCardBasic> list, int totalRow) {
                cards.set(list);
            }

            @Override
            public void errorResponse(int code, String message) {
                cards.set(new ArrayList<>());
            }
        }).execute();
        return await(cards);
    }

    private GiftCard newCard() throws Exception {
        // The expected balances below (20 after 5 spent, 30 after 5 loaded) both start from the 25
        // passed here.
        GiftCard card = new GiftCard(0, 1, db.getFidelityProfileById(2, 0), "", "ANNA", "BIANCHI", "anna@example.it", true, 25, 0, "", "", "", 0);
        AtomicReference<Integer> code = new AtomicReference<>();
        new NewOrEditCardWorker(activity, card, (c, m) -> code.set(c)).execute();
        // Requires 200 from the worker, so every test starts from a card the cloud accepted.
        assertEquals(200, (int) await(code));
        return card;
    }

    /**
     * Returns the code CheckLockCardWorker reports for the requested state; the pd and message
     * arguments are ignored.
     */
    private int lock(GiftCard card, CheckLockCardWorker.StatoType stato) throws InterruptedException {
        AtomicReference<Integer> code = new AtomicReference<>();
        new CheckLockCardWorker(activity, card, (pd, c, m) -> code.set(c), stato).execute();
        return await(code);
    }

    /** The lock request of another till of the shop, as it sends it. */
    private void otherTill(GiftCard card, int stato) throws Exception {
        // The same X-Token header the app builds for its endpoint, so the cloud accepts the
        // request.
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Token", MobiAPIController.getToken(MobiPOSApplication.getAo(activity).getWSEndpoint()));
        // Posts straight to the lock route with idPuntoCassa 2, so the cloud sees the card held or
        // freed by a till other than the one the workers use.
        HttpRequestMaker.getInstance().makeJPostRequest(MobiPOSApplication.getAo(activity).getWSEndpoint() + MobiAPIController.WPAYCARD_CHECK_VEN_URL, new JSONObject().put("authCode", "demo")
                .put("idGiftPrepagata", card.getId()).put("idPuntoVendita", 1).put("idPuntoCassa", 2).put("stato", stato), headers);
    }

    /**
     * Expects 25 − 5 = 20: only the 5.00 in sale 1 (sync 0) is subtracted, and the 3.00 in sale 2
     * (sync 1) is ignored.
     */
    @Test(timeout = 60000)
    public void listedCardBalanceLessPaymentsNotSent() throws Exception {
        GiftCard card = newCard();

        // 5.00 paid with the card in a sale not sent yet, 3.00 in one already sent
        SQLiteDatabase sql = db.getWritableDatabase();
        // Bare sale headers: only the id and the sync flag matter to this test.
        sql.execSQL("INSERT INTO tb_venban (_id, sync) VALUES (?, ?)", new Object[]{1, 0});
        sql.execSQL("INSERT INTO tb_venban (_id, sync) VALUES (?, ?)", new Object[]{2, 1});
        ArrayList<PayedCardBasic> used = new ArrayList<>();
        // The same card object is reused, so its in-account amount is set again before each
        // insert, which ties it to the sale id given as the second argument.
        card.setSaldoInConto(5);
        used.add(card);
        db.insertVenbanPaymentCard(used, 1);
        card.setSaldoInConto(3);
        db.insertVenbanPaymentCard(used, 2);

        // Exactly one card is expected, so the list must hold only the card created above.
        ArrayList<PayedCardBasic> cards = list();
        assertEquals(1, cards.size());
        assertEquals(card.getNumCard(), cards.get(0).getNumCard());
        assertEquals(20.0, cards.get(0).getSaldo(), 0.001);
    }

    @Test(timeout = 120000)
    public void salesSentSettleTheCardOnTheCloud() throws Exception {
        GiftCard card = newCard();
        // a sale loading 5.00 on the card its line names
        String data = DateController.internToday();
        // The id returned for the new sale is used both as the line's reference and to poll its
        // sync flag.
        long ricarica = db.newVenban(new Venban(0L, 1, 1, 2, 1, 5, 0, 0, 0, 0, 0, 1, data, data, data, 1, 5, 0, 1, 1, "SC", "", 5, 0, 0, 0, 0, 0, 0, 0, 1,
                "", 41, 0, "", 0, 0, new ArrayList<>(), 0, 0L, false, 0L, "", "", new VenbanFidelity(0, "", 0, 0), 0L, 0, 0));
        // A line of type "GC" for 5.00 whose description "GIFT CARD <number>" names the card the
        // sale loads.
        db.newVenbanRowAndUpdateRef(new VenbanRow(0, ricarica, "GC", -1, 3, 0, 1, 0, 1, "", "", data, data, 0, 1, 5, 5, 5, "GIFT CARD " + card.getNumCard(),
                card.getDescScontrino(), 0, 0, 0, 0, 0, "", 0, "", 0, 0, 0, 0, false, 0));
        // Only create() is called on the service; the loop then waits until the sale is marked as
        // synced.
        org.robolectric.android.controller.ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create();
        try {
            while (!db.getVenbanByIdVenban(ricarica).getSync()) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } finally {
            // Destroyed in finally, so the service stops even when the wait fails or times out.
            service.destroy();
        }

        // 25 at creation plus the 5.00 load sent with the sale gives 30.
        assertEquals(30.0, list().get(0).getSaldo(), 0.001);
    }

    @Test(timeout = 120000)
    public void aCardLoadedAtTheCounterGoesOnTheBill() throws Exception {
        GiftCard card = newCard();
        // Turns the fidelity module on in the activation object before the counter opens.
        MobiPOSApplication.getAo(activity).setModuloFidelity(true);
        it.brasabex.mobipos.activities.TavoloActivity banco = it.brasabex.mobipos.dialogs.kiosk.AvailabilityProductsDialogTest.openCounter();
        shadowOf(banco).clickMenuItem(R.id.action_gift_card);
        ShowOperationCardDialog dialog = it.brasabex.mobipos.dialogs.kiosk.AvailabilityProductsDialogTest.shown(ShowOperationCardDialog.class);
        ((TextView) dialog.findViewById(R.id.txtNumeroCard)).setText(card.getNumCard());
        dialog.findViewById(R.id.btnCercaGift).performClick();
        // The add button becomes visible only after the search for the typed card number has
        // answered.
        it.brasabex.mobipos.dialogs.kiosk.AvailabilityProductsDialogTest.waitFor(() -> dialog.findViewById(R.id.btnAggiungiCard).getVisibility() == android.view.View.VISIBLE);
        ((TextView) dialog.findViewById(R.id.txtImportoCard)).setText("10");
        dialog.findViewById(R.id.btnAggiungiCard).performClick();
        // Runs what the add click posted before the database is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The first movement on table 0 must be a gift-card line, and the table total must equal
        // the 10 typed in.
        assertEquals("GC", db.getMovimentBy(0, 0, 1).toValueList().get(0).getTipo());
        assertEquals(10.0, db.getTotaleTavolo(0, 0, 1), 0.001);
    }

    @Test(timeout = 60000)
    public void cardInUseElsewhereNotLockedHereUntilFreed() throws Exception {
        GiftCard card = newCard();
        // Another till holds the card, so the lock from this till gets 406.
        otherTill(card, 1);
        assertEquals(406, lock(card, CheckLockCardWorker.StatoType.BLOCCA));
        otherTill(card, 0);
        // After the other till frees the card the lock succeeds with 0, and locking it a second
        // time from this same till also gives 0.
        assertEquals(0, lock(card, CheckLockCardWorker.StatoType.BLOCCA));
        assertEquals(0, lock(card, CheckLockCardWorker.StatoType.BLOCCA));
    }

    @Test(timeout = 60000)
    public void walletSentAgain() throws Exception {
        GiftCard card = newCard();
        new ReinviaWalletPayCardWorker(activity, card).execute();
        // Waits until the latest dialog is a CustomDialog, which is the one holding the worker's
        // outcome message.
        while (!(ShadowDialog.getLatestDialog() instanceof CustomDialog)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.txtCustomMessage);
        assertEquals(activity.getString(R.string.operationSuccess), message.getText().toString());
    }
}
