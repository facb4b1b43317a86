package it.brasabex.mobipos.dialogs.estore.deliverect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import cloudstub.CloudServer;
import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.users.Cassiere;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The shop on the other delivery platforms: the menu shows it open as the cloud stand-in holds it,
 * the cashier closes it, and the closed state is read back from the cloud; a product is marked out
 * of stock on those platforms and back.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuEstoreOtherChannelsDialogTest {

    private CloudServer cloud;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start(0, Paths.get("stubs/cloud/seed.json"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DBHandler.getInstance(activity).newActivation(new ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 1, 0, "2099-12-31", "2026-01-01", "demo", 0, 0,
                cloud.getEndpoint(), 0, 0, 0, 0, 0, 0, 0, "", 0, 0, "demo", "", 0, 0, 0), false);
        MobiPOSApplication.resetAo(activity);
    }

    @After
    public void tearDown() {
        cloud.stop();
        DBHandler.getInstance(activity).deleteActivation();
        MobiPOSApplication.resetAo(activity);
    }

    private void waitForText(TextView view, String text) throws InterruptedException {
        while (!view.getText().toString().equals(text)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test(timeout = 60000)
    public void shopClosedOnTheOtherPlatforms() throws Exception {
        String[] stati = activity.getResources().getStringArray(R.array.statoPV);
        Cassiere cassiere = new Cassiere(new JSONObject().put("deliverectShopAvailability", true));
        MenuEstoreOtherChannelsDialog menu = new MenuEstoreOtherChannelsDialog(activity, cassiere, MobiPOSApplication.getAo(activity));
        menu.show();
        TextView stato = menu.findViewById(R.id.textStatusPuntoVendita);
        waitForText(stato, stati[1]);

        menu.findViewById(R.id.llShop).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btConfirmPositive).performClick();
        waitForText(stato, stati[0]);

        // a new menu reads the state again from the cloud
        menu.dismiss();
        MenuEstoreOtherChannelsDialog again = new MenuEstoreOtherChannelsDialog(activity, cassiere, MobiPOSApplication.getAo(activity));
        again.show();
        waitForText(again.findViewById(R.id.textStatusPuntoVendita), stati[0]);
    }

    private boolean cloudOutOfStock(String codice) throws Exception {
        JSONObject p = HttpRequestMaker.getInstance().makeJPostRequest(cloud.getEndpoint() + "/ws/punto-cassa-api.php/estore/otherChannels/products/get",
                new JSONObject().put("authCode", "demo").put("Where", codice), Collections.singletonMap("X-Token", MobiAPIController.getToken(cloud.getEndpoint())))
                .getJsonObject().getJSONArray("products").getJSONObject(0);
        return p.has("outOfStock") && p.getJSONObject("outOfStock").getBoolean("isOutOfStock");
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test(timeout = 60000)
    public void productOutOfStockOnTheOtherPlatformsAndBack() throws Exception {
        Cassiere cassiere = new Cassiere(new JSONObject().put("deliverectShopAvailability", true).put("deliverectProductsAvailability", true));
        MenuEstoreOtherChannelsDialog menu = new MenuEstoreOtherChannelsDialog(activity, cassiere, MobiPOSApplication.getAo(activity));
        menu.show();
        waitFor(() -> menu.findViewById(R.id.llProducts).isEnabled());
        menu.findViewById(R.id.llProducts).performClick();
        Dialog dialog = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AvailabilityProductsOtherChannelsDialog).findFirst().get();
        ListView list = dialog.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        String codice = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.codiceProdotto)).getText().toString();

        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.unlimited).performClick();
        waitFor(() -> {
            try {
                return cloudOutOfStock(codice);
            } catch (Exception e) {
                return false;
            }
        });

        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btConfirmPositive).performClick();
        waitFor(() -> {
            try {
                return !cloudOutOfStock(codice);
            } catch (Exception e) {
                return false;
            }
        });
    }
}
