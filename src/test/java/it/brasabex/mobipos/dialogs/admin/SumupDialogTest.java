/*
 * Runs the SumUp dialog against a local SumupServer. setUp activates the till and imports the
 * seed's first till with a sumup_config value, so that the till has a SumUp account. The test
 * pairs a reader for that same merchant and key through SumupController before opening the dialog.
 * The dialog's grid must list that reader by name as paired, and confirming the unpair must empty
 * the grid. tearDown closes the server and removes the activation.
 */
package it.brasabex.mobipos.dialogs.admin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.util.Base64;
import android.widget.GridLayout;
import android.widget.TextView;

import it.brasabex.eletronicpayment.sumup.controllers.SumupController;
import it.brasabex.eletronicpayment.sumup.models.SumupConfiguration;
import it.brasabex.eletronicpayment.sumup.models.SumupDevice;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.stubs.epayments.SumupServer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The SumUp readers of the till's SumUp account, listed and unpaired from the settings dialog,
 * against the SumUp stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SumupDialogTest {
    private SumupServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Created first, so the server is up before any SumUp call is made.
        server = new SumupServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DBHandler db = DBHandler.getInstance(activity);
        db.newActivation(new ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 0, 0, "2099-12-31", "2099-12-31",
                "demo", 0, 0, "http://127.0.0.1:1", 0, 0, 0, 1, 1, 0, 0, "2099-12-31", 0, 0, "demo", "2099-12-31", 0, 0, 0), false);
        // the till as the sync writes it, with its SumUp account (merchant MC1)
        JsonObject till = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("tables").getAsJsonArray("casse").get(0).getAsJsonObject();
        // Stored Base64-encoded without line breaks. The text holds the same merchant code and key
        // that SumupConfiguration is built with below.
        till.addProperty("sumup_config", Base64.encodeToString("1MC1|chiave".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        JsonArray rows = new JsonArray();
        rows.add(till);
        db.importSyncFile("casse.json", rows.toString());
        MobiPOSApplication.resetAo(activity);
        MobiPOSApplication.resetPc(activity);
    }

    @After
    public void tearDown() {
        server.close();
        // leave the next test a till that is not activated, as a clean start
        DBHandler.getInstance(activity).deleteActivation();
        MobiPOSApplication.resetAo(activity);
        MobiPOSApplication.resetPc(activity);
    }

    /**
     * Idles the main looper and sleeps 50 ms between checks. It has no limit, so the 60 s test
     * timeout is what stops a hang.
     */
    private void waitUntil(BooleanSupplier condition) throws InterruptedException {
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test(timeout = 60000)
    public void pairedReaderIsListedAndUnpaired() throws Exception {
        SumupDevice reader = new SumupDevice();
        reader.setName("Banco");
        reader.setPairingCode("ABC123");
        // Pairs directly through the controller before the dialog opens, so the reader is already
        // on the server when the dialog asks for the list. The text callback is ignored.
        new SumupController(new SumupConfiguration("MC1", "chiave"), testo -> { }).pairDevice(reader);

        SumupDialog dialog = new SumupDialog(activity);
        dialog.show();
        GridLayout grid = dialog.findViewById(R.id.gridDispositiviSumup);
        // The grid is filled once the device list arrives, so the test waits for exactly one
        // child.
        waitUntil(() -> grid.getChildCount() == 1);
        assertEquals("Banco", ((TextView) grid.getChildAt(0).findViewById(R.id.titolo)).getText().toString());
        assertEquals("Associato", ((TextView) grid.getChildAt(0).findViewById(R.id.status)).getText().toString());

        // The unpair button asks for confirmation first. The latest dialog is that confirmation,
        // and after its positive button the test waits until the grid is empty.
        grid.getChildAt(0).findViewById(R.id.unpairDevice).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btConfirmPositive).performClick();
        waitUntil(() -> grid.getChildCount() == 0);
    }
}
