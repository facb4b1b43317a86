/*
 * Starts a CloudServer on a free port from the seed file, activates the till against its endpoint
 * and creates a pending Satispay payment directly through the HTTP API. The dialog, opened for
 * 12.5, must list exactly that payment. Tapping it must lead to the payment's status becoming
 * CANCELED on the server, while the dialog stays open with no selected item. The server and
 * activity are kept in fields so that tearDown can stop the one and remove the activation through
 * the other.
 */
package it.brasabex.mobipos.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import cloudstub.CloudServer;
import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Satispay by the list of the customers' payments: the pending payment is listed; the service
 * stand-in never accepts, so tapping it leaves the bill unpaid and the payment is refunded.
 */
@RunWith(RobolectricTestRunner.class)
public class SatispayListDialogTest {
    private CloudServer cloud;
    private Activity activity;

    @After
    public void tearDown() {
        cloud.stop();
        // Removes the activation written by the test, then calls resetAo, as the test itself does
        // right after activating.
        DBHandler.getInstance(activity).deleteActivation();
        MobiPOSApplication.resetAo(activity);
    }

    /**
     * Between checks it advances the main looper by 100 ms of fake time and sleeps 20 ms of real
     * time, so both scheduled UI tasks and other threads make progress. It has no limit of its own
     * and relies on the 60 s test timeout.
     */
    private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * Posts the body to the server's satispay payment endpoint named by path, with the token
     * MobiAPIController gives for this endpoint, and returns the response's payment object. The
     * test uses only the create and get paths.
     */
    private JSONObject payment(String path, JSONObject body) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Token", MobiAPIController.getToken(cloud.getEndpoint()));
        return HttpRequestMaker.getInstance().makeJPostRequest(cloud.getEndpoint() + "/ws/punto-cassa-api.php/satispay/payment/" + path, body, headers)
                .getJsonObject().getJSONObject("payment");
    }

    @Test(timeout = 60000)
    public void pendingPaymentListedButNotAccepted() throws Exception {
        cloud = CloudServer.start(0, Paths.get("stubs/cloud/seed.json"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DBHandler.getInstance(activity).newActivation(new ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 1, 0, "2099-12-31", "2026-01-01", "demo", 0, 0,
                cloud.getEndpoint(), 0, 0, 0, 0, 0, 0, 0, "", 0, 0, "demo", "", 0, 0, 0), false);
        MobiPOSApplication.resetAo(activity);
        // An amount_unit of 1250 counts cents, which matches the 12.5 given to the dialog below.
        String id = payment("create", new JSONObject().put("amount_unit", 1250)).getString("id");

        SatispayListDialog dialog = new SatispayListDialog(activity, 12.5);
        dialog.show();
        ListView list = dialog.findViewById(R.id.listPayments);
        waitFor(() -> list.getAdapter() != null);
        // Exactly one row: the payment created above.
        assertEquals(1, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        // Polls the server rather than the dialog. Any exception returns false, so a failed
        // request only means another round.
        waitFor(() -> {
            try {
                return "CANCELED".equals(payment("get", new JSONObject().put("id", id)).getString("status"));
            } catch (Exception e) {
                return false;
            }
        });
        // One last idle lets the dialog finish its work after the cancellation before the test
        // checks that no item was kept and the dialog is still showing.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog.getSatisPayItem());
        assertTrue(dialog.isShowing());
    }
}
