package it.brasabex.mobipos.dialogs.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;

import cloudstub.CloudServer;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoVendita;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Product search in the cloud's archive (for stock movements): a search with several results lists
 * them for a pick, one with a single result takes it at once.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchProductOnCloudDialogTest {

    private CloudServer cloud;
    private Activity activity;
    private DBHandler db;
    private ActivationObject ao;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start(0, Paths.get("stubs/cloud/seed.json"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = DBHandler.getInstance(activity);
        ao = new ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 1, 0, "2099-12-31", "2026-01-01", "demo", 0, 0,
                cloud.getEndpoint(), 0, 0, 0, 0, 0, 0, 0, "", 0, 0, "demo", "", 0, 0, 0);
        db.newActivation(ao, false);
        MobiPOSApplication.resetAo(activity);
        ao = MobiPOSApplication.getAo(activity);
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

    private void await(BooleanSupplier done) throws InterruptedException {
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test(timeout = 60000)
    public void productsListedForAPickOrTakenWhenOne() throws Exception {
        SearchProductOnCloudDialog dialog = new SearchProductOnCloudDialog(activity, new Gson().fromJson("{\"id\": 1}", PuntoVendita.class), ao);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = dialog.findViewById(R.id.listviewSearch);
        ((EditText) dialog.findViewById(R.id.productToSearch)).setText("ca");
        dialog.findViewById(R.id.btSearch).performClick();
        await(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertNull(dialog.getProdottoMovimentoMagazzino());

        ((EditText) dialog.findViewById(R.id.productToSearch)).setText("birra");
        dialog.findViewById(R.id.btSearch).performClick();
        await(() -> !dialog.isShowing());
        assertEquals("BIR", dialog.getProdottoMovimentoMagazzino().getCodice());
    }
}
