package it.brasabex.mobipos.dialogs.estore.menudigitale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cloudstub.CloudServer;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.adapters.estore.menudigitale.OrdiniMenuDigitaleAdapter;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.estore.menudigitale.OrdineMenuDigitale;
import it.brasabex.mobipos.models.users.Cassiere;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The digital menu's orders at the till: the list shows the order that the cloud stand-in holds,
 * and its cancellation is read back from the cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdiniDialogTest {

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
        // the state that the first sync leaves: the tables of the cloud's seed
        JsonObject tables = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("tables");
        for (Map.Entry<String, com.google.gson.JsonElement> t : tables.entrySet())
            db.importSyncFile(t.getKey() + ".json", t.getValue().toString());
        db.newPuntoVendita(new Gson().fromJson(tables.getAsJsonArray("shop").get(0), PuntoVendita.class));
        MobiPOSApplication.resetAo(activity);
        MobiPOSApplication.resetPc(activity);
        MobiPOSApplication.resetPv(activity);
    }

    @After
    public void tearDown() throws Exception {
        cloud.stop();
        SQLiteDatabase sql = db.getWritableDatabase();
        try (Cursor c = sql.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null)) {
            while (c.moveToNext())
                sql.delete(c.getString(0), null, null);
        }
        MobiPOSApplication.resetAo(activity);
        MobiPOSApplication.resetPc(activity);
        MobiPOSApplication.resetPv(activity);
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test(timeout = 60000)
    public void cloudOrderListedAndCancelled() throws Exception {
        OrdiniDialog dialog = new OrdiniDialog(activity, new Cassiere(new JSONObject()), false, MobiPOSApplication.getPc(activity));
        dialog.show();
        RecyclerView list = dialog.findViewById(R.id.recyclerView);
        OrdiniMenuDigitaleAdapter adapter = (OrdiniMenuDigitaleAdapter) list.getAdapter();
        waitFor(() -> adapter.getItemCount() == 1 && list.getChildCount() == 1);
        assertEquals(7, adapter.getItem(0).getNumero());

        list.getChildAt(0).performClick();

        dialog.findViewById(R.id.annulla).performClick();
        dialog.findViewById(R.id.aggiornaButton).performClick();
        waitFor(() -> adapter.getItemCount() == 1 && adapter.getItem(0).getStato() == OrdineMenuDigitale.statoAnnullatoPuntoVendita);
    }
}
