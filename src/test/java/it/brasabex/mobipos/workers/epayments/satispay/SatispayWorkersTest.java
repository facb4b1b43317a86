/*
 * Drives the Satispay workers against a CloudServer started for each test on the seed data. Its
 * endpoint is written into a fresh activation so the workers call it. Payments are opened by
 * posting directly to the create route. The list, update and status workers then report through
 * callbacks that the tests collect in AtomicReferences while idling the main looper. tearDown
 * stops the server and deletes the activation, so every test starts from an activation of its own.
 */
package it.brasabex.mobipos.workers.epayments.satispay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import cloudstub.CloudServer;

import com.google.gson.JsonParser;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.controllers.PosController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.epayments.satispay.SatisPayController;
import it.brasabex.mobipos.epayments.satispay.SatispayItem;
import it.brasabex.mobipos.interfaces.satispay.IListSatisPay;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.epayment.PaymentPosResult;

import java.nio.file.Files;
import java.nio.file.Paths;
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

/**
 * Satispay payments through the till's workers against the cloud stand-in, where every payment
 * stays unpaid (PENDING) until it is cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class SatispayWorkersTest {
    private CloudServer cloud;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The server reads stubs/cloud/seed.json, and getEndpoint gives the base URL used both in
        // the activation and in direct requests.
        cloud = CloudServer.start(0, Paths.get("stubs/cloud/seed.json"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DBHandler.getInstance(activity).newActivation(new ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 0, 0, "2099-12-31", "2099-12-31",
                "demo", 0, 0, cloud.getEndpoint(), 0, 0, 0, 1, 1, 0, 0, "2099-12-31", 0, 0, "demo", "2099-12-31", 0, 0, 0), false);
        // resetAo makes the app read the activation just saved, including the server's endpoint.
        MobiPOSApplication.resetAo(activity);
    }

    @After
    public void tearDown() {
        cloud.stop();
        // leave the next test a till that is not activated, as a clean start
        DBHandler.getInstance(activity).deleteActivation();
        // Both cached objects are reset after the activation is deleted, so the next test does not
        // reuse them.
        MobiPOSApplication.resetAo(activity);
        MobiPOSApplication.resetPc(activity);
    }

    /** A payment the customer's app opened: it waits, unpaid, for the till. */
    private String paymentOpened(double euro) throws Exception {
        // The body is built by the same controller method the app uses; the returned value is the
        // id of the created payment.
        JSONObject body = SatisPayController.bodyCreatePayment("demo", 1, euro);
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Token", MobiAPIController.getToken(cloud.getEndpoint()));
        return HttpRequestMaker.getInstance().makeJPostRequest(cloud.getEndpoint() + "/ws/punto-cassa-api.php/satispay/payment/create", body, headers)
                .getJsonObject().getJSONObject("payment").getString("id");
    }

    /**
     * Same polling as the other tests: idle the looper and sleep until the callback stores a
     * value; a null value would keep it waiting until the timeout.
     */
    private <T> T waitFor(AtomicReference<T> result) throws InterruptedException {
        while (result.get() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return result.get();
    }

    /**
     * Returns the item list on success and the error message on failure, so callers compare the
     * result with a string or cast it to the list.
     */
    private Object list() throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        new ListPaymentSatispayWorker(activity, new IListSatisPay() {
            @Override
            public void completeOperation(ArrayList<SatispayItem> items, boolean hasMore) {
                result.set(items);
            }

            @Override
            public void errorResponse(int code, String message) {
                result.set(message);
            }
        }).execute();
        return waitFor(result);
    }

    @Test(timeout = 60000)
    public void pendingPaymentsAreListedAndOneIsCancelled() throws Exception {
        // With no payment yet, the worker answers through errorResponse with the nopaymentSaitspay
        // message.
        assertEquals(activity.getString(R.string.nopaymentSaitspay), list());
        String id = paymentOpened(12.5);
        @SuppressWarnings("unchecked")
        ArrayList<SatispayItem> items = (ArrayList<SatispayItem>) list();
        assertEquals(1, items.size());
        // A delta of 0 requires exactly 12.5.
        assertEquals(12.5, items.get(0).getTotale(), 0);
        assertEquals(SatispayItem.PaymentStatus.PENDING, items.get(0).getStatus());

        AtomicReference<String> update = new AtomicReference<>();
        // CANCEL on the pending payment is answered 200 with the paymentUpdateSuccess text.
        new UpdatePaymentSatispayWorker(activity, id, SatisPayController.PaymentAction.CANCEL, (code, message) -> update.set(code + ":" + message)).execute();
        assertEquals("200:" + activity.getString(R.string.paymentUpdateSuccess), waitFor(update));
    }

    @Test(timeout = 60000)
    public void anAcceptTheServiceDoesNotConfirmIsReportedAndReverted() throws Exception {
        String id = paymentOpened(8);
        AtomicReference<String> update = new AtomicReference<>();
        new UpdatePaymentSatispayWorker(activity, id, SatisPayController.PaymentAction.ACCEPT, (code, message) -> update.set(code + ":" + message)).execute();
        // ACCEPT on a payment that is still pending is answered 409 with paymentsUpdateError.
        assertEquals("409:" + activity.getString(R.string.paymentsUpdateError), waitFor(update));
        @SuppressWarnings("unchecked")
        ArrayList<SatispayItem> items = (ArrayList<SatispayItem>) list();
        // After the refused accept, the same payment is listed as CANCELED.
        assertEquals(SatispayItem.PaymentStatus.CANCELED, items.get(0).getStatus());
    }

    @Test(timeout = 60000)
    public void aPaymentThatExpiresUnpaidIsReportedExpired() throws Exception {
        String seed = new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), "UTF-8");
        // Loads the seed's till rows into the local database before the status worker runs.
        DBHandler.getInstance(activity).importSyncFile("casse.json", JsonParser.parseString(seed).getAsJsonObject().getAsJsonObject("tables").get("casse").toString());
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Token", MobiAPIController.getToken(cloud.getEndpoint()));
        // the service marks a payment that the customer never answered as expired, still PENDING
        String id = HttpRequestMaker.getInstance().makeJPostRequest(cloud.getEndpoint() + "/ws/punto-cassa-api.php/satispay/payment/create",
                SatisPayController.bodyCreatePayment("demo", 1, 9).put("expired", true), headers).getJsonObject().getJSONObject("payment").getString("id");

        AtomicReference<String> outcome = new AtomicReference<>();
        // The amount 9 matches the payment created above. Any of the three callbacks ends the
        // wait, and the test expects the satispayExpired text from either the error or the cancel
        // callback.
        new PaymentSatispayStatusWorker(activity, id, true, 9, new PosController.PagamentoListner() {
            @Override
            public void CompletePagamento(double paymentValue, PaymentPosResult result) {
                outcome.set("paid");
            }

            @Override
            public void ErrorPagamento(String text, String requestId, boolean annullamento) {
                outcome.set(text);
            }

            @Override
            public void CancelPagamento(String text) {
                outcome.set(text);
            }
        }).execute();
        assertEquals(activity.getString(R.string.satispayExpired), waitFor(outcome));
    }
}
