package it.brasabex.mobipos.dialogs.drawer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;

import it.brasabex.gloryandroidmodule.GloryCashRegister;
import it.brasabex.gloryandroidmodule.ShadowInsecureSocketFactory;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.SyncControllerTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.evalue.ValigiaType;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.stubs.drawers.CimaStandIn;
import it.brasabex.stubs.drawers.GloryStandIn;
import org.robolectric.shadows.ShadowDialog;

/**
 * The cash operations of a till with a Glory drawer: a withdrawal typed in the dialog is paid out
 * by the drawer; a refill on a CIMA drawer keeps what the operator puts in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInsecureSocketFactory.class)
public class DrawerInventoryDialogTest {
    private final GloryStandIn device = new GloryStandIn("cassa", "pwd");

    @After
    public void tearDown() throws Exception {
        device.stop();
        GloryCashRegister.resetIstance();
        SyncControllerTest.resetDBHandler();
    }

    @Test(timeout = 60000)
    public void withdrawalFromTheDialogLeavesTheDrawer() throws Exception {
        GloryCashRegister.resetIstance();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DBHandler db = DBHandler.getInstance(activity);
        JSONObject tables = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")))).getJSONObject("tables");
        db.importSyncFile("casse.json", new JSONArray().put(tables.getJSONArray("casse").getJSONObject(0)
                .put("id_modello_cassetto", 2).put("ip_modello_cassetto", "127.0.0.1:" + device.start()).put("username_cassetto", "cassa").put("password_cassetto", "pwd")).toString());
        db.importSyncFile("cassieri.json", tables.getJSONArray("cassieri").toString());
        db.newActivation(new Gson().fromJson("{\"_cl_id\":1,\"id_punto_vendita\":1,\"id_punto_cassa\":1}", ActivationObject.class), false);
        MobiPOSApplication.resetPc(activity);
        device.getBox().insert(1000, 1);
        device.getBox().insert(500, 1);

        DrawerInventoryDialog dialog = DrawerInventoryDialog.instance(db.getFirstCassiere(), ValigiaType.NESSUNA);
        dialog.show(activity.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog.getDialog().findViewById(R.id.etImporto)).setText("5");
        dialog.getDialog().findViewById(R.id.btPrelievo).performClick();
        for (int i = 0; i < 200 && device.getBox().total() == 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertEquals(1000, device.getBox().total());
    }

    @Test(timeout = 60000)
    public void refillFromTheDialogStaysInTheCimaDrawer() throws Exception {
        CimaStandIn cima = new CimaStandIn("1", "app");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DBHandler db = DBHandler.getInstance(activity);
        JSONObject tables = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")))).getJSONObject("tables");
        db.importSyncFile("casse.json", new JSONArray().put(tables.getJSONArray("casse").getJSONObject(0)
                .put("id_modello_cassetto", 4).put("ip_modello_cassetto", "127.0.0.1:" + cima.start(0)).put("password_cassetto", "app")).toString());
        db.importSyncFile("cassieri.json", tables.getJSONArray("cassieri").toString());
        db.newActivation(new Gson().fromJson("{\"_cl_id\":1,\"id_punto_vendita\":1,\"id_punto_cassa\":1}", ActivationObject.class), false);
        MobiPOSApplication.resetPc(activity);
        try {
            DrawerInventoryDialog dialog = DrawerInventoryDialog.instance(db.getFirstCassiere(), ValigiaType.NESSUNA);
            dialog.show(activity.getSupportFragmentManager());
            shadowOf(Looper.getMainLooper()).idle();
            dialog.getDialog().findViewById(R.id.btVersamento).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ProgressCustomDialogCassetto progress = (ProgressCustomDialogCassetto) ShadowDialog.getLatestDialog();
            for (int i = 0; i < 100 && progress.findViewById(R.id.btOperation1).getVisibility() != android.view.View.VISIBLE; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            cima.insert(1000);
            cima.insert(200);
            progress.performClickButton1();
            for (int i = 0; i < 100 && progress.isShowing(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertEquals(1200, cima.getBox().total());
            assertEquals(false, progress.isShowing());
        } finally {
            cima.stop();
        }
    }
}
