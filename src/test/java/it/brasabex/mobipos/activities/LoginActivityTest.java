/*
 * Seeds the database with the first till and the cashiers of the cloud seed, plus an activation
 * and a sale point, then types a PIN on the login screen and reads what follows. setUp writes all
 * of this before the login screen is set up, so the screen finds it at creation. login then runs
 * the main looper until another activity starts or the PIN field is emptied.
 */
package it.brasabex.mobipos.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.SyncControllerTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoVendita;

/**
 * Behind the activation, with the data of the first sync: the PIN pad logs a cashier in and
 * opens the sale screen; a PIN nobody has is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        // Built without setup, so only its Context is used: the screen's creation code does not
        // run yet, and the database can be filled first.
        activity = Robolectric.buildActivity(LoginActivity.class).get();
        DBHandler db = DBHandler.getInstance(activity);
        JSONObject tables = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")))).getJSONObject("tables");
        // Only the first till row of the seed is imported, wrapped in a one-element array.
        db.importSyncFile("casse.json", new JSONArray().put(tables.getJSONArray("casse").getJSONObject(0)).toString());
        db.importSyncFile("cassieri.json", tables.getJSONArray("cassieri").toString());
        db.newActivation(new Gson().fromJson("{\"_cl_id\":1,\"id_punto_vendita\":1,\"id_punto_cassa\":1}", ActivationObject.class), false);
        // Sale point 1 matches the id_punto_vendita of the activation above.
        db.newPuntoVendita(new PuntoVendita(1, "Bar Centrale", 0));
        // A second activity, now set up, so its creation reads the rows written above.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
    }

    @After
    public void tearDown() throws Exception {
        SyncControllerTest.resetDBHandler();
    }

    /**
     * Ten rounds of draining the main looper with 50 ms pauses, about half a second, give
     * background work time to post its results, which the next round then runs.
     */
    private void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Returns the started intent, or null when the field was emptied first; at most 100 rounds of
     * idle, about 50 seconds.
     */
    private Intent login(String pin) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.password)).setText(pin);
        activity.findViewById(R.id.signin).performClick();
        EditText password = activity.findViewById(R.id.password);
        Intent next = null;
        // the worker either opens the next screen or, refusing the PIN, empties the field
        for (int i = 0; i < 100 && next == null && !password.getText().toString().isEmpty(); i++) {
            idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void pinOfASyncedCashierOpensTheSaleScreen() throws Exception {
        Intent next = login("1234");
        assertEquals(TavoloActivity.class.getName(), next.getComponent().getClassName());
        // 1234 is taken to be the PIN of the first synced cashier, who must travel to the sale
        // screen in the SRZ_OBJ_CASSIERE extra.
        assertEquals(DBHandler.getInstance(activity).getFirstCassiere().getId(), ((it.brasabex.mobipos.models.users.Cassiere) next.getSerializableExtra("SRZ_OBJ_CASSIERE")).getId());
    }

    @Test
    public void unknownPinIsRefused() throws Exception {
        assertNull(login("9999"));
        // A refused PIN leaves no next screen and an empty field.
        assertEquals("", ((EditText) activity.findViewById(R.id.password)).getText().toString());
    }
}
