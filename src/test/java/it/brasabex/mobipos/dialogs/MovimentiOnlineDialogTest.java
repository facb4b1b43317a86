/*
 * Starts a local CloudServer from the seed file and stores two sales, for tables 3 and 4. It posts
 * them to the venban transfer endpoint the way the sync does, then opens MovimentiOnlineDialog for
 * table 3 and expects one row. The activation carries the server's endpoint, which is used for
 * both the token and the post. tearDown stops the server and empties every database table.
 */
package it.brasabex.mobipos.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import cloudstub.CloudServer;
import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanFidelity;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The online movements of a table: the sales this till sent to the cloud stand-in are read back,
 * only those of the table asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class MovimentiOnlineDialogTest {
    private CloudServer cloud;
    private DBHandler db;

    /**
     * Each sale differs only in its number and table id; the amounts and date are the same for
     * both.
     */
    private static Venban venban(int numero, int idTavolo) {
        String data = "2026-12-17 09:15:00";
        return new Venban(0L, 1, 1, numero, 1, 10, 0, 0, 0, 0, 0, 1, data, data, data, 1, 10, 0, 1, 1, "SC", "", 10, 0, 0, idTavolo, 1, 0, 0, 0, 1,
                "", 0, 0, "", 0, 0, new ArrayList<>(), 0, 0L, false, 0L, "", "", new VenbanFidelity(0, "", 0, 0), 0L, 0, 0);
    }

    @After
    public void tearDown() {
        cloud.stop();
        SQLiteDatabase sql = db.getWritableDatabase();
        try (Cursor c = sql.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null)) {
            while (c.moveToNext())
                sql.delete(c.getString(0), null, null);
        }
    }

    @Test(timeout = 60000)
    public void tableShowsOnlyItsSalesFromTheCloud() throws Exception {
        // The server starts on port 0 with the seed data; its endpoint is read back through
        // getEndpoint for the activation.
        cloud = CloudServer.start(0, Paths.get("stubs/cloud/seed.json"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = DBHandler.getInstance(activity);
        ActivationObject ao = new ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 1, 0, "2099-12-31", "2026-01-01", "demo", 0, 0,
                cloud.getEndpoint(), 0, 0, 0, 0, 0, 0, 0, "", 0, 0, "demo", "", 0, 0, 0);
        db.newVenban(venban(1, 3));
        db.newVenban(venban(2, 4));
        // sent as the sync service sends them
        Map<String, String> headers = new HashMap<>();
        // The token is taken for the same endpoint the post goes to.
        headers.put("X-Token", MobiAPIController.getToken(ao.getWSEndpoint()));
        // Posts, with the activation's auth code and sales point 1, the sales that
        // getVenbanToTransmitt returns for this activation.
        HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + MobiAPIController.WSYNC_TRANSFER_VENBANS_URL,
                new JSONObject().put("authCode", "demo").put("idPuntoVendita", 1).put("venban", db.getVenbanToTransmitt(ao)), headers);

        MovimentiOnlineDialog dialog = new MovimentiOnlineDialog(activity, ao, new Tavolo(3, "T3", 0, 0, 1, 1, 0, 0, 0, 0, 0));
        dialog.show();
        RecyclerView list = dialog.findViewById(R.id.list);
        // Idles the main looper until the dialog's load sets an adapter; only the 60 s test
        // timeout bounds this loop.
        while (list.getAdapter() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Two sales were posted, but only the one with table id 3 belongs to T3.
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
