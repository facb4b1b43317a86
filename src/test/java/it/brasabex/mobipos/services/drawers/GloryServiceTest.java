package it.brasabex.mobipos.services.drawers;

import static it.brasabex.mobipos.dialogs.drawer.DrawerInventoryDialogTest.idle;
import static it.brasabex.mobipos.dialogs.drawer.DrawerInventoryDialogTest.refill;
import static it.brasabex.mobipos.dialogs.drawer.DrawerInventoryDialogTest.tillWithDrawer;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.net.Socket;

import it.brasabex.gloryandroidmodule.GloryCashRegister;
import it.brasabex.gloryandroidmodule.ShadowInsecureSocketFactory;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.activities.TavoloActivity;
import it.brasabex.mobipos.activities.TavoloActivityTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.stubs.drawers.GloryStandIn;
import it.brasabex.utilslibrary.Utils;

/**
 * The Glory drawer service that login starts, behind activation and the first sync: a cash
 * payment from the payment screen ends on the drawer's events that the service receives (the
 * change fixed), so the sale is saved with the cash the customer put in; the drawer is then free
 * for a refill. An event connection that the drawer resets leaves the service listening for the next.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInsecureSocketFactory.class)
public class GloryServiceTest {
    private final TavoloActivityTest start = new TavoloActivityTest();
    private final GloryStandIn device = new GloryStandIn("cassa", "pwd");
    private ServiceController<GloryService> service;
    private int eventPort;

    @Before
    public void setUp() throws Exception {
        start.setUp();
    }

    @After
    public void tearDown() throws Exception {
        if (service != null)
            service.destroy();
        device.stop();
        GloryCashRegister.resetIstance();
        start.tearDown();
    }

    /** Starts the service for a till whose Glory drawer holds 3.80 in coins. */
    private DBHandler startService() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            eventPort = free.getLocalPort();
        }
        DBHandler db = tillWithDrawer(2, "127.0.0.1:" + device.start(), "cassa", "pwd", "cassetto_automatico_porta", eventPort, "glory_heartbeat", 600);
        for (int cents : new int[]{200, 100, 50, 20, 10})
            device.getBox().insert(cents, 1);
        service = Robolectric.buildService(GloryService.class).create();
        idle(1000);
        return db;
    }

    /** Pays the 1.20 product in cash with a 5 euro note: the sales then queued for the cloud. */
    private JSONArray payWithAFiveEuroNote(DBHandler db) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, TavoloActivity.class);
        intent.putExtra("SRZ_OBJ_TAVOLO", new Tavolo(0, "Banco", 0, 0, 0, 1, 0, 0, 0, 0, 0));
        intent.putExtra("SRZ_OBJ_CASSIERE", db.getFirstCassiere());
        TavoloActivity activity = Robolectric.buildActivity(TavoloActivity.class, intent).setup().get();
        // the screen loads its keys, categories and products first
        it.brasabex.mobipos.activities.TavoloActivityTest.awaitWorkers();
        activity.doOneClick(db.getProductById(1, 0, 1));
        activity.findViewById(R.id.subtotal).performClick();
        idle(200);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_contanti).performClick();
        idle(2000);
        device.insert(500);
        JSONArray queued = db.getVenbanToTransmitt(MobiPOSApplication.getAo(activity));
        for (int i = 0; i < 300 && queued.length() == 0; i++) {
            idle(50);
            queued = db.getVenbanToTransmitt(MobiPOSApplication.getAo(activity));
        }
        return queued;
    }

    @Test(timeout = 120000)
    public void aCashPaymentEndsOnTheDrawersEventsAndLeavesTheDrawerFree() throws Exception {
        DBHandler db = startService();
        JSONArray queued = payWithAFiveEuroNote(db);

        // the customer's 5 euro note stays in the drawer, 3.80 of change goes out
        assertEquals(500, device.getBox().total());
        assertEquals(1, queued.length());
        assertEquals(1.2, queued.getJSONObject(0).getDouble("paga1"), 0.001);

        // the payment releases the drawer and closes its session once the sale is saved
        for (int i = 0; i < 100 && !(device.received.contains("ReleaseOperation")
                && device.received.lastIndexOf("CloseOperation") > device.received.lastIndexOf("ReleaseOperation")); i++)
            idle(50);
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.versamentoDrawerComplete, Utils.decimalFormat(12.0)), refill(db, device::insert));
        assertEquals(1700, device.getBox().total());
    }

    @Test(timeout = 120000)
    public void anEventConnectionCutOffByTheDrawerDoesNotDeafenTheService() throws Exception {
        DBHandler db = startService();
        // the drawer connects, the service asks its status, then the connection is reset
        try (Socket cut = new Socket("127.0.0.1", eventPort)) {
            for (int i = 0; i < 200 && !device.received.contains("GetStatus"); i++)
                idle(50);
            cut.setSoLinger(true, 0);
        }
        // the drawer's events of the next payment, on a new connection, still end it
        assertEquals(1, payWithAFiveEuroNote(db).length());
    }
}
