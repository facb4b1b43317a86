package it.brasabex.mobipos.workers.cards.payed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import cloudstub.CloudServer;
import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.CustomDialog;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.FileManagerController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.controllers.SyncController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.evalue.PFidelityType;
import it.brasabex.mobipos.interfaces.cards.IListCards;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.cards.payment.GiftCard;
import it.brasabex.mobipos.models.cards.payment.PayedCardBasic;
import it.brasabex.mobipos.models.filters.FilterPayCard;
import it.brasabex.mobipos.models.users.Cassiere;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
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
 * sent again.
 */
@RunWith(RobolectricTestRunner.class)
public class ListGiftPrepagateWorkerTest {

    private CloudServer cloud;
    private Activity activity;
    private DBHandler db;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start(0, Paths.get("stubs/cloud/seed.json"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = DBHandler.getInstance(activity);
        ActivationObject ao = new ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 1, 0, "2099-12-31", "2026-01-01", "demo", 0, 0,
                cloud.getEndpoint(), 0, 0, 0, 0, 0, 0, 0, "", 0, 0, "demo", "", 0, 0, 0);
        db.newActivation(ao, false);
        File zip = new File(FileManagerController.getInstance(activity).getSyncZip(FileManagerController.SyncData.FIRST_TIME));
        zip.getParentFile().mkdirs();
        try (InputStream in = new URL(cloud.getEndpoint() + MobiAPIController.WREMOTE_SYNC_DATA_FILE + "1/1/1/full/first-data.zip").openStream()) {
            Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        assertEquals(0, SyncController.syncByFile(ao, activity, FileManagerController.SyncData.FIRST_TIME, null, ""));
        MobiPOSApplication.resetAo(activity);
    }

    @After
    public void tearDown() {
        cloud.stop();
        SQLiteDatabase sql = db.getWritableDatabase();
        try (Cursor c = sql.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null)) {
            while (c.moveToNext()) {
                sql.delete(c.getString(0), null, null);
            }
        }
        MobiPOSApplication.resetAo(activity);
    }

    private <T> T await(AtomicReference<T> result) throws InterruptedException {
        while (result.get() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return result.get();
    }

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
        GiftCard card = new GiftCard(0, 1, db.getFidelityProfileById(2, 0), "", "ANNA", "BIANCHI", "anna@example.it", true, 25, 0, "", "", "", 0);
        AtomicReference<Integer> code = new AtomicReference<>();
        new NewOrEditCardWorker(activity, card, (c, m) -> code.set(c)).execute();
        assertEquals(200, (int) await(code));
        return card;
    }

    private int lock(GiftCard card, CheckLockCardWorker.StatoType stato) throws InterruptedException {
        AtomicReference<Integer> code = new AtomicReference<>();
        new CheckLockCardWorker(activity, card, (pd, c, m) -> code.set(c), stato).execute();
        return await(code);
    }

    /** The lock request of another till of the shop, as it sends it. */
    private void otherTill(GiftCard card, int stato) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Token", MobiAPIController.getToken(cloud.getEndpoint()));
        HttpRequestMaker.getInstance().makeJPostRequest(cloud.getEndpoint() + MobiAPIController.WPAYCARD_CHECK_VEN_URL, new JSONObject().put("authCode", "demo")
                .put("idGiftPrepagata", card.getId()).put("idPuntoVendita", 1).put("idPuntoCassa", 2).put("stato", stato), headers);
    }

    @Test(timeout = 60000)
    public void listedCardBalanceLessPaymentsNotSent() throws Exception {
        GiftCard card = newCard();

        // 5.00 paid with the card in a sale not sent yet, 3.00 in one already sent
        SQLiteDatabase sql = db.getWritableDatabase();
        sql.execSQL("INSERT INTO tb_venban (_id, sync) VALUES (?, ?)", new Object[]{1, 0});
        sql.execSQL("INSERT INTO tb_venban (_id, sync) VALUES (?, ?)", new Object[]{2, 1});
        ArrayList<PayedCardBasic> used = new ArrayList<>();
        card.setSaldoInConto(5);
        used.add(card);
        db.insertVenbanPaymentCard(used, 1);
        card.setSaldoInConto(3);
        db.insertVenbanPaymentCard(used, 2);

        ArrayList<PayedCardBasic> cards = list();
        assertEquals(1, cards.size());
        assertEquals(card.getNumCard(), cards.get(0).getNumCard());
        assertEquals(20.0, cards.get(0).getSaldo(), 0.001);
    }

    @Test(timeout = 60000)
    public void cardInUseElsewhereNotLockedHereUntilFreed() throws Exception {
        GiftCard card = newCard();
        otherTill(card, 1);
        assertEquals(406, lock(card, CheckLockCardWorker.StatoType.BLOCCA));
        otherTill(card, 0);
        assertEquals(0, lock(card, CheckLockCardWorker.StatoType.BLOCCA));
        assertEquals(0, lock(card, CheckLockCardWorker.StatoType.BLOCCA));
    }

    @Test(timeout = 60000)
    public void walletSentAgain() throws Exception {
        GiftCard card = newCard();
        new ReinviaWalletPayCardWorker(activity, card).execute();
        while (!(ShadowDialog.getLatestDialog() instanceof CustomDialog)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.txtCustomMessage);
        assertEquals(activity.getString(R.string.operationSuccess), message.getText().toString());
    }
}
