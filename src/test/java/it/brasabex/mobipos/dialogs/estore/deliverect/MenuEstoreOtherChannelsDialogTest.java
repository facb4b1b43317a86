package it.brasabex.mobipos.dialogs.estore.deliverect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import cloudstub.CloudServer;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.users.Cassiere;

import java.nio.file.Paths;
import java.time.Duration;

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
 * the cashier closes it, and the closed state is read back from the cloud.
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
}
