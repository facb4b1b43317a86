package it.brasabex.mobipos.workers.drawers.glory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import it.brasabex.gloryandroidmodule.GloryCashRegister;
import it.brasabex.gloryandroidmodule.ShadowInsecureSocketFactory;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.SyncControllerTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.dialogs.drawer.ProgressCustomDialogCassetto;
import it.brasabex.mobipos.interfaces.drawer.IDrawerInventory;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.configurazione.drawer.ItemDenominationStampa;
import it.brasabex.stubs.drawers.GloryStandIn;

/**
 * Money put into the Glory drawer with no sale: the cash-in runs until the cashier stops it, and
 * the drawer keeps what was inserted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInsecureSocketFactory.class)
public class GloryInsertCoinStartWorkerTest {
    /**
     * Its username and password match the ones written into the till row below.
     */
    private final GloryStandIn device = new GloryStandIn("cassa", "pwd");

    @After
    public void tearDown() throws Exception {
        // The device is stopped first. The GloryCashRegister singleton is then reset so no later
        // test reuses a connection to a port that no longer listens, and the DBHandler is reset
        // after that.
        device.stop();
        GloryCashRegister.resetIstance();
        SyncControllerTest.resetDBHandler();
    }

    @Test(timeout = 60000)
    public void insertedCashStaysInTheDrawer() throws Exception {
        // Resets the register before the test as well, in case an earlier test class left an
        // instance behind.
        GloryCashRegister.resetIstance();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DBHandler db = DBHandler.getInstance(activity);
        // Takes the seed's first till and overrides its drawer fields: device.start() returns the
        // port it listens on, which goes into ip_modello_cassetto.
        JSONObject cassa = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")))).getJSONObject("tables").getJSONArray("casse").getJSONObject(0)
                .put("id_modello_cassetto", 2).put("ip_modello_cassetto", "127.0.0.1:" + device.start()).put("username_cassetto", "cassa").put("password_cassetto", "pwd");
        // Imports only that one till row, then an activation for sale point 1 and till 1. resetPc
        // makes the app read the till configuration that was just imported.
        db.importSyncFile("casse.json", new JSONArray().put(cassa).toString());
        db.newActivation(new Gson().fromJson("{\"_cl_id\":1,\"id_punto_vendita\":1,\"id_punto_cassa\":1}", ActivationObject.class), false);
        MobiPOSApplication.resetPc(activity);

        AtomicReference<String> esito = new AtomicReference<>();
        // Each outcome writes a different string, so a cancel or an error fails the final
        // assertion with a readable value.
        new GloryInsertCoinStartWorker(activity, new IDrawerInventory.InventoryDrawerOperation() {
            public void CancelComunication(String message) { esito.set("annullato"); }
            public void CompleteComunicatoin(double total) { esito.set("versati " + total); }
            public void UpdateFondoCassa(ArrayList<ItemDenominationStampa> fondoCassa) { }
            public void ErrorComunication(String error, boolean showWaringMessage, CustomProgressDialog customProgressDialog) { esito.set("errore " + error); }
        }, true).execute();
        shadowOf(Looper.getMainLooper()).idle();
        // The cast expects the progress dialog to be the latest one shown after the first idle.
        ProgressCustomDialogCassetto dialog = (ProgressCustomDialogCassetto) ShadowDialog.getLatestDialog();
        // Gives the worker's thread time to start the cash-in before money is inserted.
        Thread.sleep(500);
        // The amounts are in cents: 500 + 200 = 700 on the device, which the callback reports as
        // 7.0.
        device.insert(500);
        device.insert(200);
        // Button 1 ends the cash-in and leads to CompleteComunicatoin with the total.
        dialog.performClickButton1();
        while (esito.get() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertEquals("versati 7.0", esito.get());
        assertEquals(700, device.getBox().total());
    }
}
