package it.brasabex.mobipos.dialogs.estore.mobipos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import cloudstub.CloudServer;
import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.users.Cassiere;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * E-store product availability: from the e-store menu the cashier marks a product out of stock for
 * the e-store and back, against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuEstoreDialogTest {

    private CloudServer cloud;
    private Activity activity;
    private DBHandler db;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start(0, Paths.get("stubs/cloud/seed.json"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = DBHandler.getInstance(activity);
        db.newActivation(new ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 1, 0, "2099-12-31", "2026-01-01", "demo", 0, 0,
                cloud.getEndpoint(), 0, 0, 0, 0, 0, 0, 0, "", 0, 0, "demo", "", 0, 0, 0), false);
        MobiPOSApplication.resetAo(activity);
    }

    @After
    public void tearDown() {
        cloud.stop();
        SQLiteDatabase sql = db.getWritableDatabase();
        try (Cursor c = sql.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null)) {
            while (c.moveToNext()) {
                sql.delete(c.getString(0), null, null);
            }
        }
        MobiPOSApplication.resetAo(activity);
    }

    private int cloudFlag(String codice) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Token", MobiAPIController.getToken(cloud.getEndpoint()));
        JSONArray products = HttpRequestMaker.getInstance().makeJPostRequest(cloud.getEndpoint() + "/ws/punto-cassa-api.php/estore/products/get",
                new JSONObject().put("authCode", "demo").put("Where", codice), headers).getJsonObject().getJSONArray("products");
        return products.getJSONObject(0).getInt("outofstock_delivery");
    }

    private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long press on the first row, then "yes" in the confirmation; waits for the row to change. */
    private String toggleFirstRow(ListView list) throws Exception {
        String before = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.stato)).getText().toString();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btConfirmPositive).performClick();
        waitFor(() -> !((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.stato)).getText().toString().equals(before));
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.stato)).getText().toString();
    }

    @Test(timeout = 60000)
    public void productMarkedOutOfStockForTheEstoreAndBack() throws Exception {
        MenuEstoreDialog menu = new MenuEstoreDialog(activity, new Cassiere(new JSONObject().put("estoreProductsAvailability", true)), MobiPOSApplication.getAo(activity));
        menu.show();
        menu.findViewById(R.id.llProducts).performClick();
        Dialog dialog = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AvailabilityProductsDialog).findFirst().get();
        ListView list = dialog.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        String codice = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.codiceProdotto)).getText().toString();

        assertEquals(activity.getString(R.string.notDisponibile), toggleFirstRow(list));
        assertEquals(1, cloudFlag(codice));

        assertEquals(activity.getString(R.string.disponibile), toggleFirstRow(list));
        assertEquals(0, cloudFlag(codice));
    }
}
