/*
 * Imports the seed's first till and its cashiers as a sync would, writes an activation naming shop
 * 1 and till 1 plus a shop row, and then opens the settings dialog for the first cashier. The
 * dialog's shop, till and operator fields must show the shop's name, the till's description from
 * the seed and that cashier's name. The two null arguments leave the dialog's other inputs unset.
 */
package it.brasabex.mobipos.dialogs.admin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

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

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.SyncControllerTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoVendita;

/**
 * The settings dialog shows the till as the activation and the sync left it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest {

    @After
    public void tearDown() throws Exception {
        SyncControllerTest.resetDBHandler();
    }

    @Test
    public void settingsShowTheTillTheShopAndTheOperator() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DBHandler db = DBHandler.getInstance(activity);
        JSONObject tables = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")))).getJSONObject("tables");
        // Only the first till is imported, wrapped in a new one-element array, so it is the only
        // till the dialog can show.
        db.importSyncFile("casse.json", new JSONArray().put(tables.getJSONArray("casse").getJSONObject(0)).toString());
        db.importSyncFile("cassieri.json", tables.getJSONArray("cassieri").toString());
        // id_punto_vendita and id_punto_cassa point at the shop row written next and at the seed
        // till.
        db.newActivation(new Gson().fromJson("{\"_cl_id\":1,\"id_punto_vendita\":1,\"id_punto_cassa\":1}", ActivationObject.class), false);
        db.newPuntoVendita(new PuntoVendita(1, "Bar Centrale", 0));
        MobiPOSApplication.resetAo(activity);
        MobiPOSApplication.resetPc(activity);
        MobiPOSApplication.resetPv(activity);

        SettingsDialog dialog = new SettingsDialog(activity, null, db.getFirstCassiere(), null);
        dialog.show();

        assertEquals("Bar Centrale", ((TextView) dialog.findViewById(R.id.pv)).getText().toString());
        // The seed's first till is described as Cassa 1.
        assertEquals("Cassa 1", ((TextView) dialog.findViewById(R.id.pc)).getText().toString());
        assertEquals(db.getFirstCassiere().getNominativo(), ((TextView) dialog.findViewById(R.id.operatore)).getText().toString());
    }
}
