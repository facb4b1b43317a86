package it.brasabex.mobipos.dialogs.drawer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import it.brasabex.cimalibrary.protocol.CimaDrawer;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.CimaController;
import it.brasabex.mobipos.controllers.SyncControllerTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.stubs.drawers.CimaStandIn;

/**
 * The reset of the drawer features dialog clears a CIMA drawer left faulted by a payment it could
 * not change.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerFeaturesDialogTest {
    private final CimaStandIn device = new CimaStandIn("1", "app");
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @After
    public void tearDown() throws Exception {
        executor.shutdownNow();
        device.stop();
        SyncControllerTest.resetDBHandler();
    }

    @Test(timeout = 60000)
    public void resetClearsTheFaultedCimaDrawer() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DBHandler db = DBHandler.getInstance(activity);
        String address = "127.0.0.1:" + device.start(0);
        JSONObject tables = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")))).getJSONObject("tables");
        db.importSyncFile("casse.json", new JSONArray().put(tables.getJSONArray("casse").getJSONObject(0)
                .put("id_modello_cassetto", 4).put("ip_modello_cassetto", address).put("password_cassetto", "app")).toString());
        db.importSyncFile("cassieri.json", tables.getJSONArray("cassieri").toString());
        db.newActivation(new Gson().fromJson("{\"_cl_id\":1,\"id_punto_vendita\":1,\"id_punto_cassa\":1}", ActivationObject.class), false);
        MobiPOSApplication.resetPc(activity);
        CimaDrawer drawer = new CimaDrawer(null, address, "1", "app");
        CountDownLatch started = new CountDownLatch(1);
        executor.submit(() -> drawer.pagamento(3.00, started::countDown, status -> { }));
        started.await();
        device.insert(500);
        CimaController controller = MobiPOSApplication.cimaController;
        do {
            Thread.sleep(100);
            controller.aggiornaStato(drawer.statoPagamento());
        } while (controller.getGlobalStatus() == CimaController.GlobalStatus.BUSY);
        assertEquals(CimaController.GlobalStatus.ERROR, controller.getGlobalStatus());

        DrawerFeaturesDialog dialog = new DrawerFeaturesDialog(activity, db.getFirstCassiere());
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.btnReset).performClick();
        for (int i = 0; i < 100 && controller.getGlobalStatus() != CimaController.GlobalStatus.IDLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            controller.aggiornaStato(drawer.statoPagamento());
        }
        assertEquals(CimaController.GlobalStatus.IDLE, controller.getGlobalStatus());
    }
}
