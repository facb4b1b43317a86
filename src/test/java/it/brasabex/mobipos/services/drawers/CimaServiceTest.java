package it.brasabex.mobipos.services.drawers;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Files;
import java.nio.file.Paths;

import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.CimaController;
import it.brasabex.mobipos.controllers.SyncControllerTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.stubs.drawers.CimaStandIn;

/**
 * The CIMA drawer service that login starts keeps the drawer's state for the workers: idle while
 * the drawer answers, offline once it is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class CimaServiceTest {
    private final CimaStandIn device = new CimaStandIn("0", "app");
    private ServiceController<CimaService> service;

    @After
    public void tearDown() throws Exception {
        if (service != null)
            service.destroy();
        device.stop();
        SyncControllerTest.resetDBHandler();
    }

    private CimaController.GlobalStatus waitFor(CimaController.GlobalStatus status) throws InterruptedException {
        for (int i = 0; i < 200 && MobiPOSApplication.cimaController.getGlobalStatus() != status; i++)
            Thread.sleep(50);
        return MobiPOSApplication.cimaController.getGlobalStatus();
    }

    @Test(timeout = 60000)
    public void serviceFollowsTheDrawer() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DBHandler db = DBHandler.getInstance(activity);
        JSONObject tables = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")))).getJSONObject("tables");
        db.importSyncFile("casse.json", new JSONArray().put(tables.getJSONArray("casse").getJSONObject(0)
                .put("id_modello_cassetto", 4).put("ip_modello_cassetto", "127.0.0.1:" + device.start(0)).put("password_cassetto", "app")).toString());
        db.newActivation(new Gson().fromJson("{\"_cl_id\":1,\"id_punto_vendita\":1,\"id_punto_cassa\":1}", ActivationObject.class), false);
        MobiPOSApplication.resetPc(activity);
        MobiPOSApplication.cimaController.aggiornaStato(null);

        service = Robolectric.buildService(CimaService.class).create();
        assertEquals(CimaController.GlobalStatus.IDLE, waitFor(CimaController.GlobalStatus.IDLE));
        device.stop();
        assertEquals(CimaController.GlobalStatus.OFFLINE, waitFor(CimaController.GlobalStatus.OFFLINE));
    }
}
