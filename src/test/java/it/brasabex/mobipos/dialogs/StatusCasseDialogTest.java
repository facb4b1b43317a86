/*
 * Builds a shop with two tills by copying the seed's first till as till 2, activates till 1
 * against a loopback address where a connection should fail, and reports a connected Wi-Fi
 * network. Turning on the room-sharing switch must set the app's active-sale flag and the
 * forced-online flag of till 1, and must then show a message dialog. Till 2 is not reached, so the
 * message must name it and must not name till 1, the till doing the sharing.
 */
package it.brasabex.mobipos.dialogs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Files;
import java.nio.file.Paths;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.SyncControllerTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoVendita;

/**
 * Room sharing switched on at a till: it is recorded as sharing by hand and the shop's other tills
 * are told, the one not reached is named.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusCasseDialogTest {

    @After
    public void tearDown() throws Exception {
        SyncControllerTest.resetDBHandler();
    }

    @Test
    public void tillJoiningTheSharingTellsTheOtherTills() throws Exception {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DBHandler db = DBHandler.getInstance(activity);
        // Reads the same seed file the cloud server uses, so the till rows have the shape a sync
        // writes.
        JsonArray casse = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), "UTF-8"))
                .getAsJsonObject().getAsJsonObject("tables").getAsJsonArray("casse");
        // deepCopy leaves the seed row intact. Only id and description change, which gives a
        // second till of the same shop.
        JsonObject altra = casse.get(0).getAsJsonObject().deepCopy();
        altra.addProperty("id", 2);
        altra.addProperty("descrizione", "Cassa 2");
        casse.add(altra);
        db.importSyncFile("casse.json", casse.toString());
        db.newActivation(new ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 1, 0, "2099-12-31", "2026-01-01", "demo", 0, 0,
                "http://127.0.0.1:1", 0, 0, 0, 0, 0, 0, 0, "", 0, 0, "demo", "", 0, 0, 0), false);
        db.newPuntoVendita(new PuntoVendita(1, "Bar Centrale", 0));
        // The three resets are called only after the activation, shop and till rows have been
        // written.
        MobiPOSApplication.resetAo(activity);
        MobiPOSApplication.resetPv(activity);
        MobiPOSApplication.resetPc(activity);
        // Without this, Robolectric reports no active network; a connected Wi-Fi network is set so
        // that code checking connectivity finds one.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        StatusCasseDialog dialog = new StatusCasseDialog(activity, db.getPuntoCassa(1));
        dialog.show();
        ((Switch) dialog.findViewById(R.id.swCondividiSale)).setChecked(true);

        TextView message = null;
        // Up to 200 rounds of idle plus a 50 ms sleep, about 10 s, waiting for a showing dialog
        // other than this one that has the custom message view.
        for (int i = 0; i < 200 && message == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != dialog && latest != null && latest.isShowing())
                message = latest.findViewById(R.id.txtCustomMessage);
            if (message == null)
                Thread.sleep(50);
        }
        assertTrue(MobiPOSApplication.getActiveSale(activity));
        assertTrue(db.checkIsForcedOnline(1));
        assertNotNull("nessun messaggio mostrato", message);
        // The message text doubles as the failure description, so a failing run shows what was
        // actually said.
        assertTrue(message.getText().toString(), message.getText().toString().contains("Cassa 2"));
        assertFalse(message.getText().toString().contains("Cassa 1"));
    }
}
