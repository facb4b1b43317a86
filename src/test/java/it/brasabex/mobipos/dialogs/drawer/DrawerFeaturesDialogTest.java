package it.brasabex.mobipos.dialogs.drawer;

import static it.brasabex.mobipos.dialogs.drawer.DrawerInventoryDialogTest.idle;
import static it.brasabex.mobipos.dialogs.drawer.DrawerInventoryDialogTest.message;
import static it.brasabex.mobipos.dialogs.drawer.DrawerInventoryDialogTest.tillWithDrawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import it.brasabex.cimalibrary.protocol.CimaDrawer;
import it.brasabex.gloryandroidmodule.GloryCashRegister;
import it.brasabex.gloryandroidmodule.ShadowInsecureSocketFactory;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.activities.TavoloActivityTest;
import it.brasabex.mobipos.controllers.CimaController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.stubs.drawers.AutomatiCashStandIn;
import it.brasabex.stubs.drawers.CimaStandIn;
import it.brasabex.stubs.drawers.GloryStandIn;
import it.brasabex.stubs.drawers.SafeMoneyStandIn;

/**
 * The drawer features dialog behind activation and the first sync: on opening it reads the
 * drawer's status (Glory's modules, AutomatiCash's recycler and hopper, CIMA's bags; SafeMoney's on
 * its button); its unlock
 * and bag buttons reach each drawer kind; AutomatiCash restarts on the reset and powers off on the reload; the reset clears a CIMA drawer left faulted by a
 * payment it could not change.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInsecureSocketFactory.class)
public class DrawerFeaturesDialogTest {
    /**
     * Only its `setUp` and `tearDown` are used, to bracket each test here.
     */
    private final TavoloActivityTest start = new TavoloActivityTest();
    /**
     * Runs the blocking CIMA payment in the faulted-drawer test off the test thread. `tearDown`
     * interrupts it with `shutdownNow`.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Runnable stop = () -> { };

    @Before
    public void setUp() throws Exception {
        start.setUp();
    }

    @After
    public void tearDown() throws Exception {
        // The executor goes first, so the pending payment stops before its device closes. The
        // Glory singleton is reset before the borrowed teardown runs.
        executor.shutdownNow();
        stop.run();
        GloryCashRegister.resetIstance();
        start.tearDown();
    }

    private DrawerFeaturesDialog open(DBHandler db) throws InterruptedException {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DrawerFeaturesDialog dialog = new DrawerFeaturesDialog(activity, db.getFirstCassiere());
        dialog.show();
        idle(1500);
        return dialog;
    }

    /** Taps the button of the confirmation shown last. */
    private static void confirm(int button) throws InterruptedException {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle(1500);
    }

    @Test(timeout = 60000)
    public void cimaShowsItsBagAndEmptiesTheBagAndTheCassette() throws Exception {
        CimaStandIn device = new CimaStandIn("1", "app");
        stop = device::stop;
        DrawerFeaturesDialog dialog = open(tillWithDrawer(4, "127.0.0.1:" + device.start(0), "", "app"));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btLockBag).getVisibility());

        // `insert(1000, 2)` adds two 1000-cent pieces, 2000 in all. Emptying must bring the total
        // back to 0.
        device.getBox().insert(1000, 2);
        dialog.findViewById(R.id.btLockBag).performClick();
        confirm(R.id.btConfirmPositive);
        assertEquals(0, device.getBox().total());

        // Refilled the same way so the cassette button is checked on its own, starting from 2000
        // again.
        device.getBox().insert(1000, 2);
        dialog.findViewById(R.id.btLockCash).performClick();
        confirm(R.id.btConfirmPositive);
        assertEquals(0, device.getBox().total());
    }

    @Test(timeout = 60000)
    public void gloryShowsItsModulesAndUnlocksTheBanknotes() throws Exception {
        GloryStandIn device = new GloryStandIn("cassa", "pwd");
        stop = device::stop;
        DrawerFeaturesDialog dialog = open(tillWithDrawer(2, "127.0.0.1:" + device.start(), "cassa", "pwd"));
        assertEquals(dialog.getContext().getString(R.string.drawerBanknote, "STATE_INITIALIZE"), ((TextView) dialog.findViewById(R.id.chkStatusDevid1)).getText().toString());

        dialog.findViewById(R.id.btLockCash).performClick();
        confirm(R.id.btConfirmPositive);
        assertTrue(device.received.toString(), device.received.contains("UnLockUnitOperation"));
    }

    @Test(timeout = 60000)
    public void automatiCashShowsItsModulesUnlocksThePrimaryDoorRestartsAndPowersOff() throws Exception {
        AutomatiCashStandIn device = new AutomatiCashStandIn();
        stop = device::stop;
        // Model 6 with no user or password.
        DrawerFeaturesDialog dialog = open(tillWithDrawer(6, "127.0.0.1:" + device.start(0), "", ""));
        assertEquals(dialog.getContext().getString(R.string.recycleOk), ((TextView) dialog.findViewById(R.id.chkStatusDevid1)).getText().toString());
        assertEquals(dialog.getContext().getString(R.string.hopperOk), ((TextView) dialog.findViewById(R.id.chkStatusDevid2)).getText().toString());

        dialog.findViewById(R.id.btLockCash).performClick();
        confirm(R.id.btConfirmPositive);
        // The check looks for a request that carries both `tipo` 55 and `port` 1.
        assertTrue(device.received.toString(), device.received.stream().anyMatch(r -> r.contains("\"tipo\":55") && r.contains("\"port\":1")));

        String done = dialog.getContext().getString(R.string.operationSuccess);
        dialog.findViewById(R.id.btnReset).performClick();
        // The reset and the reload must each show `operationSuccess` before the request check.
        assertEquals(done, message());
        dialog.findViewById(R.id.btnReloadFcc).performClick();
        assertEquals(done, message());
        // The test requires one request with `restart` 1 and one with `restart` 0. It does not
        // check which button sent which.
        assertTrue(device.received.toString(), device.received.stream().anyMatch(r -> r.contains("\"tipo\":81") && r.contains("\"restart\":1")));
        assertTrue(device.received.toString(), device.received.stream().anyMatch(r -> r.contains("\"tipo\":81") && r.contains("\"restart\":0")));
    }

    @Test(timeout = 60000)
    public void safeMoneyAnswersItsStatusAndItsReset() throws Exception {
        SafeMoneyStandIn device = new SafeMoneyStandIn("cassa", "pwd");
        stop = device::stop;
        DrawerFeaturesDialog dialog = open(tillWithDrawer(8, "127.0.0.1:" + device.start(0), "cassa", "pwd"));
        // The status check's message is compared with a fixed text. The reset's message is
        // compared with the app resource.
        dialog.findViewById(R.id.btCheckStatus).performClick();
        assertEquals("Operazione completata", message());
        dialog.findViewById(R.id.btnReset).performClick();
        assertEquals(dialog.getContext().getString(R.string.operationSuccess), message());
    }

    @Test(timeout = 60000)
    public void resetClearsTheFaultedCimaDrawer() throws Exception {
        CimaStandIn device = new CimaStandIn("1", "app");
        stop = device::stop;
        String address = "127.0.0.1:" + device.start(0);
        DBHandler db = tillWithDrawer(4, address, "", "app");
        CimaDrawer drawer = new CimaDrawer(null, address, "1", "app");
        CountDownLatch started = new CountDownLatch(1);
        // `pagamento` blocks while the payment runs, so it goes to the executor. Its first
        // callback releases the latch, so the coin is inserted only after the payment has started.
        executor.submit(() -> drawer.pagamento(3.00, started::countDown, status -> { }));
        started.await();
        // 500 cents against a 3.00 payment leaves 200 to give back.
        device.insert(500);
        CimaController controller = MobiPOSApplication.cimaController;
        do {
            Thread.sleep(100);
            controller.aggiornaStato(drawer.statoPagamento());
        } while (controller.getGlobalStatus() == CimaController.GlobalStatus.BUSY);
        assertEquals(CimaController.GlobalStatus.ERROR, controller.getGlobalStatus());

        DrawerFeaturesDialog dialog = open(db);
        dialog.findViewById(R.id.btnReset).performClick();
        // After the reset, up to 100 rounds of 50 ms, the state is refreshed until the controller
        // reports IDLE.
        for (int i = 0; i < 100 && controller.getGlobalStatus() != CimaController.GlobalStatus.IDLE; i++) {
            idle(50);
            controller.aggiornaStato(drawer.statoPagamento());
        }
        assertEquals(CimaController.GlobalStatus.IDLE, controller.getGlobalStatus());
    }
}
