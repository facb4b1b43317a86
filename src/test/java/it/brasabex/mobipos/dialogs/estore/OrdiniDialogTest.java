package it.brasabex.mobipos.dialogs.estore;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cloudstub.CloudServer;
import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.users.Cassiere;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The e-store's orders: the list shows the order that the cloud stand-in holds, the cashier moves
 * it to "in preparazione", and the new state is read back from the cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdiniDialogTest {

    private CloudServer cloud;
    private AppCompatActivity activity;
    private DBHandler db;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start(0, Paths.get("stubs/cloud/seed.json"));
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        db = DBHandler.getInstance(activity);
        db.newActivation(new ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 1, 0, "2099-12-31", "2026-01-01", "demo", 0, 0,
                cloud.getEndpoint(), 0, 0, 0, 0, 0, 0, 0, "", 0, 0, "demo", "", 0, 0, 0), false);
        JsonObject tables = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("tables");
        db.importSyncFile("casse.json", tables.getAsJsonArray("casse").toString());
        db.newPuntoVendita(new Gson().fromJson(tables.getAsJsonArray("shop").get(0), PuntoVendita.class));
        MobiPOSApplication.resetAo(activity);
        MobiPOSApplication.resetPc(activity);
        MobiPOSApplication.resetPv(activity);
    }

    @After
    public void tearDown() {
        cloud.stop();
        db.deleteActivation();
        MobiPOSApplication.resetAo(activity);
        MobiPOSApplication.resetPc(activity);
        MobiPOSApplication.resetPv(activity);
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private int cloudStato() throws Exception {
        return HttpRequestMaker.getInstance().makeJPostRequest(cloud.getEndpoint() + "/ws/punto-cassa-api.php/estore/orders/byid",
                new JSONObject().put("authCode", "demo").put("idOrdine", 1).put("platform", 10),
                Collections.singletonMap("X-Token", MobiAPIController.getToken(cloud.getEndpoint()))).getJsonObject().getJSONObject("order").getInt("stato");
    }

    @Test(timeout = 60000)
    public void estoreOrderListedAndMovedToPreparation() throws Exception {
        OrdiniDialog dialog = OrdiniDialog.display(activity.getSupportFragmentManager(), new Cassiere(new JSONObject()), null, false);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = dialog.getView().findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);

        list.getChildAt(0).performClick();
        dialog.getView().findViewById(R.id.cambiaStato).performClick();
        AlertDialog stati = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(stati).clickOnItem(0);
        waitFor(() -> {
            try {
                return cloudStato() == 20;
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(dialog.isShowing());
    }
}
