/*
 * Drives the cash statement dialog end to end against a local cloud stub seeded from
 * `stubs/cloud/seed.json`. The test writes the till, cashiers, activation and point of sale into
 * the database, adds a float of 100 for today and counts one denomination. It then confirms and
 * polls until today's movement query comes back empty, which is the sign that the upload finished.
 * `tearDown` stops the stub and resets the handler.
 */
package it.brasabex.mobipos.dialogs.distinta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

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
import java.time.Duration;

import cloudstub.CloudServer;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.SyncControllerTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.MovimentiCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.utilslibrary.DateController;

/**
 * The cash statement: the cashier counts the cash by denomination, the statement goes to the
 * cloud with the day's cash movements, which are then counted as done.
 */
@RunWith(RobolectricTestRunner.class)
public class DistintaCassaDialogTest {

    /**
     * Started inside the test, because the seed path and the endpoint are needed there, and
     * stopped in `tearDown`.
     */
    private CloudServer cloud;

    @After
    public void tearDown() throws Exception {
        cloud.stop();
        // `tearDown` runs this handler reset after the stub server stops.
        SyncControllerTest.resetDBHandler();
    }

    @Test
    public void theCountedCashGoesToTheCloudWithTheDaysMovements() throws Exception {
        // The endpoint the stub reports is written into the activation below, so no fixed port is
        // needed.
        cloud = CloudServer.start(0, Paths.get("stubs/cloud/seed.json"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DBHandler db = DBHandler.getInstance(activity);
        // The seed file the stub serves also supplies the local rows: only the first till of
        // `casse`, and every cashier.
        JSONObject tables = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")))).getJSONObject("tables");
        db.importSyncFile("casse.json", new JSONArray().put(tables.getJSONArray("casse").getJSONObject(0)).toString());
        db.importSyncFile("cassieri.json", tables.getJSONArray("cassieri").toString());
        // Gson maps the activation JSON onto `ActivationObject`, with `WSEndpoint` pointing at the
        // stub. The test passes `false` as the second argument to `newActivation`.
        db.newActivation(new Gson().fromJson("{\"_cl_id\":1,\"id_punto_vendita\":1,\"id_punto_cassa\":1,\"db_name\":\"demo\",\"WSEndpoint\":\"" + cloud.getEndpoint() + "\"}", ActivationObject.class), false);
        db.newPuntoVendita(new PuntoVendita(1, "Bar Centrale", 0));
        // The three resets come after the activation, till and point of sale have been written.
        // Called earlier, they would run before those rows exist.
        MobiPOSApplication.resetAo(activity);
        MobiPOSApplication.resetPc(activity);
        MobiPOSApplication.resetPv(activity);
        String oggi = DateController.internTodayDate();
        // Today's only movement: a float (`TIPO_FONDOCASSA`) of 100 at 08:00. This is the movement
        // the statement must take along and that has to disappear from the query afterwards.
        db.newMovimentoCassa(new MovimentiCassa("Fondo cassa", oggi, "08:00", MovimentiCassa.TIPO_FONDOCASSA, 1, 100), false);

        // The third argument, "RF", is passed as it stands.
        DistintaCassaDialog dialog = new DistintaCassaDialog(activity, db.getFirstCassiere(), "RF");
        dialog.show();
        GridLayout tagli = dialog.findViewById(R.id.gridTagliContanti);
        // The grid gets an explicit 800×400 size before the wait below.
        tagli.layout(0, 0, 800, 400);
        // Denomination buttons appear only after the main looper runs. The loop idles 50 ms of
        // looper time plus 20 ms of real sleep, up to 50 rounds, until the grid has a child.
        for (int i = 0; i < 50 && tagli.getChildCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        ((TextView) dialog.findViewById(R.id.totaleOnFly)).setText("3");
        // With "3" in the running field, tapping the first denomination applies that count. The
        // test later checks the result through `p_t1` being above zero.
        tagli.getChildAt(0).performClick();
        dialog.findViewById(R.id.confirm).performClick();
        // Up to 100 rounds, waiting until no movement for today is returned. An empty list is the
        // sign that the statement reached the stub and the float is counted as done.
        for (int i = 0; i < 100 && !db.getMovimentiCassaByDate(oggi, oggi, 0, true, true).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }

        // The shown amount may use a decimal comma, so it is swapped for a dot, which
        // `Double.parseDouble` requires.
        assertTrue(Double.parseDouble(((TextView) dialog.findViewById(R.id.p_t1)).getText().toString().replace(",", ".")) > 0);
        assertEquals(0, db.getMovimentiCassaByDate(oggi, oggi, 0, true, true).size());
    }
}
