package it.brasabex.mobipos.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.SyncControllerTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import it.brasabex.stubs.licence.LicenceServer;

/**
 * The start without an activation: SplashScreen opens the activation screen, and the licence
 * manager (its stand-in always refuses) turns an activation attempt down; with the activation that
 * test code writes, it opens the login, declared as a device wants it. Conscrypt off: its client
 * sockets are reset by the JDK HTTPS server of the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ActivationActivityTest {

    private static LicenceServer licenceServer;

    @BeforeClass
    public static void startLicenceServer() throws Exception {
        licenceServer = LicenceServer.start(443);
    }

    @AfterClass
    public static void stopLicenceServer() {
        licenceServer.stop();
    }

    @Test
    public void cleanStartOpensActivation() throws Exception {
        SyncControllerTest.resetDBHandler();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActivationActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void activatedStartOpensTheLogin() throws Exception {
        SyncControllerTest.resetDBHandler();
        Application app = RuntimeEnvironment.getApplication();
        DBHandler.getInstance(app).newActivation(new Gson().fromJson("{\"_cl_id\":1,\"id_punto_vendita\":1,\"id_punto_cassa\":1}", ActivationObject.class), false);
        // as on a device, an activity that the manifest does not declare can't be started
        shadowOf(app).checkActivities(true);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        DBHandler.getInstance(app).deleteActivation();
        MobiPOSApplication.resetAo(app);
    }

    @Test
    public void activationAttemptIsRefused() throws Exception {
        ActivationActivity activity = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText("negozio");
        ((EditText) activity.findViewById(R.id.password)).setText("segreta");
        activity.findViewById(R.id.signin).performClick();

        TextView message = null;
        for (int i = 0; i < 200 && message == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing())
                message = dialog.findViewById(R.id.txtCustomMessage);
            if (message == null)
                Thread.sleep(50);
        }
        assertNotNull("nessun messaggio mostrato", message);
        assertEquals(activity.getString(R.string.activation_str39), message.getText().toString());
    }
}
