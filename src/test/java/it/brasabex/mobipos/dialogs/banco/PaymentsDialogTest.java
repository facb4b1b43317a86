package it.brasabex.mobipos.dialogs.banco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static it.brasabex.mobipos.dialogs.drawer.DrawerInventoryDialogTest.tillWithDrawer;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cloudstub.CloudServer;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.activities.TavoloActivity;
import it.brasabex.mobipos.controllers.FileManagerController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.controllers.SyncController;
import it.brasabex.mobipos.controllers.SyncControllerTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.stubs.printers.SF20StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * A bill paid at the counter through the payments dialog, behind activation and the first sync,
 * with the till's SF20 fiscal printer (stand-in on 127.0.0.1:9101); the X report and the daily closure
 * from the cash register functions.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentsDialogTest {

    private CloudServer cloud;
    private SF20StandIn sf20;
    private DBHandler db;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start(0, Paths.get("stubs/cloud/seed.json"));
        Context context = RuntimeEnvironment.getApplication();
        db = DBHandler.getInstance(context);
        db.newActivation(new ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 1, 0, "2099-12-31",
                "2026-01-01", "demo", 0, 0, cloud.getEndpoint(), 0, 0, 0, 0, 0, 0, 0, "", 0, 0, "demo", "", 0, 0, 0), false);
        MobiPOSApplication.resetAo(context);
        File zip = new File(FileManagerController.getInstance(context).getSyncZip(FileManagerController.SyncData.FIRST_TIME));
        zip.getParentFile().mkdirs();
        try (InputStream in = new URL(cloud.getEndpoint() + MobiAPIController.WREMOTE_SYNC_DATA_FILE + "1/1/1/full/first-data.zip").openStream()) {
            Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        assertEquals(0, SyncController.syncByFile(MobiPOSApplication.getAo(context), context, FileManagerController.SyncData.FIRST_TIME, null, ""));
        JsonObject cassa = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("tables").getAsJsonArray("casse").get(0).getAsJsonObject();
        cassa.addProperty("id_modello_ecr", 13);
        JsonArray casse = new JsonArray();
        casse.add(cassa);
        db.importSyncFile("casse.json", casse.toString());
        MobiPOSApplication.resetPv(context);
        MobiPOSApplication.resetPc(context);
        sf20 = new SF20StandIn();
        // The double-tap guard keeps its last tap across tests, while the clock starts again.
        java.lang.reflect.Field lastClick = it.brasabex.mobipos.controllers.CheckClick.class.getDeclaredField("lastClick");
        lastClick.setAccessible(true);
        java.util.Arrays.fill((long[]) lastClick.get(null), 0);
    }

    @After
    public void tearDown() throws Exception {
        sf20.close();
        cloud.stop();
        MobiPOSApplication.resetAo(RuntimeEnvironment.getApplication());
        SyncControllerTest.resetDBHandler();
    }

    private TavoloActivity counterWith(int... products) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, TavoloActivity.class);
        intent.putExtra("SRZ_OBJ_TAVOLO", new Tavolo(0, "Banco", 0, 0, 0, 1, 0, 0, 0, 0, 0));
        intent.putExtra("SRZ_OBJ_CASSIERE", db.getFirstCassiere());
        TavoloActivity activity = Robolectric.buildActivity(TavoloActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : products) {
            activity.doOneClick(db.getProductById(id, 0, 1));
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test(timeout = 120000)
    public void cashWithChangePrintsTheReceiptAndSavesTheSale() throws Exception {
        TavoloActivity activity = counterWith(1);
        activity.findViewById(R.id.subtotal).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.p_5).performClick();
        while (!sf20.commands().contains("Q/2/")) idle(50);
        idle(500);

        assertTrue(sf20.commands().toString(), sf20.commands().containsAll(java.util.List.of("3/S/CAFFE//1.0/1.2/1//", "5/1/5.0////")));
        org.json.JSONArray queued = db.getVenbanToTransmitt(MobiPOSApplication.getAo(activity));
        assertEquals(1, queued.length());
        assertEquals(1.2, queued.getJSONObject(0).getDouble("paga1"), 0.001);
        assertEquals(1, queued.getJSONObject(0).getInt("fiscale_stampato"));
    }

    private String message(int id) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(id) != null)
                return ((android.widget.TextView) dialog.findViewById(id)).getText().toString();
            Thread.sleep(50);
        }
        return null;
    }

    @Test(timeout = 120000)
    public void cashShortOfTheTotalOrNoPrinterShowTheAppsMessage() throws Exception {
        TavoloActivity activity = counterWith(1);
        activity.findViewById(R.id.caulculatorBanco).findViewById(R.id.one).performClick();
        activity.findViewById(R.id.scontrinoContanti).performClick();
        assertEquals(activity.getString(R.string.totalDigit), message(R.id.txtCustomMessage));
        ShadowDialog.getLatestDialog().findViewById(R.id.btCustomOk).performClick();

        sf20.close();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        activity.findViewById(R.id.subtotal).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.p_5).performClick();
        assertEquals(activity.getString(R.string.checkConnectionFiscal), message(R.id.txtMessagePrinterError));
    }

    /** The cash count that the closures ask for first: three coins of the first kind. */
    private void countCash() throws InterruptedException {
        android.app.Dialog distinta = ShadowDialog.getLatestDialog();
        android.view.ViewGroup tagli = distinta.findViewById(R.id.gridTagliContanti);
        tagli.layout(0, 0, 800, 400);
        while (tagli.getChildCount() == 0) idle(50);
        ((android.widget.TextView) distinta.findViewById(R.id.totaleOnFly)).setText("3");
        tagli.getChildAt(0).performClick();
        distinta.findViewById(R.id.confirm).performClick();
        message(R.id.txtCustomMessage);
        ShadowDialog.getLatestDialog().findViewById(R.id.btCustomOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test(timeout = 120000)
    public void xReportAndDailyClosureFromTheCashRegisterFunctions() throws Exception {
        TavoloActivity activity = counterWith();
        shadowOf(activity).clickMenuItem(R.id.action_funzioni_fiscale);
        idle(200);
        android.app.Dialog functions = ShadowDialog.getLatestDialog();
        functions.findViewById(R.id.btnChiusuraNonFiscale).performClick();
        countCash();
        while (!sf20.commands().contains("x/1///")) idle(50);
        assertTrue(sf20.commands().toString(), !sf20.commands().contains("Z/"));
        idle(2000);
        functions.findViewById(R.id.btnChiusuraFiscale).performClick();
        message(R.id.txtConfirmSubtitle);
        ShadowDialog.getLatestDialog().findViewById(R.id.btConfirmPositive).performClick();
        countCash();
        while (!sf20.commands().contains("Z/")) idle(50);
    }

    @Test(timeout = 120000)
    public void aShareOfTheSplitBillIsPaidInCash() throws Exception {
        TavoloActivity activity = counterWith(1, 1);
        activity.findViewById(R.id.dividiConto).performClick();
        idle(500);
        android.app.Dialog conto = ShadowDialog.getLatestDialog();
        conto.findViewById(R.id.btnScontrino).performClick();
        idle(500);
        android.app.Dialog romana = ShadowDialog.getLatestDialog();
        android.view.ViewGroup q = romana.findViewById(R.id.llQuote);
        android.view.View chk = q.getChildAt(0).findViewById(R.id.chkBox);
        chk.performClick();
        romana.findViewById(R.id.btPaga).performClick();
        idle(500);
        ShadowDialog.getLatestDialog().findViewById(R.id.p_5).performClick();
        while (!sf20.commands().contains("Q/2/")) idle(50);
        assertTrue(sf20.commands().toString(), sf20.commands().contains("5/1/5.0////"));
    }

    @Test(timeout = 120000)
    public void cashThroughTheCimaDrawerGivesTheChangeAndPrintsTheReceipt() throws Exception {
        it.brasabex.stubs.drawers.CimaStandIn cima = new it.brasabex.stubs.drawers.CimaStandIn("1", "app");
        try {
            tillWithDrawer(4, "127.0.0.1:" + cima.start(0), "", "app", "id_modello_ecr", 13);
            for (int cents : new int[]{200, 100, 50, 20, 10})
                cima.getBox().insert(cents, 1);
            TavoloActivity activity = counterWith(1);
            activity.findViewById(R.id.subtotal).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowDialog.getLatestDialog().findViewById(R.id.button_contanti).performClick();
            idle(1500);
            cima.insert(500);
            while (!sf20.commands().contains("Q/2/")) idle(50);
            idle(1000);

            // the customer's 5 euro note stays in the drawer, 3.80 of change goes out
            assertEquals(500, cima.getBox().total());
            assertTrue(sf20.commands().toString(), sf20.commands().contains("5/1/5.0////"));
            assertEquals(1, db.getVenbanToTransmitt(MobiPOSApplication.getAo(activity)).length());
        } finally {
            cima.stop();
        }
    }
}
