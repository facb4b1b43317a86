/*
 * Prepares the app with TavoloActivityTest's setUp and tearDown, points a till's drawer settings
 * at a CimaStandIn object on a local port, then creates CimaService. The test polls the global
 * status kept in MobiPOSApplication.cimaController, expecting IDLE while the device answers and
 * OFFLINE after it stops. The device is stopped during the test and again in tearDown.
 */
package it.brasabex.mobipos.services.drawers;

import static org.junit.Assert.assertEquals;



import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;


import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.activities.TavoloActivityTest;
import it.brasabex.mobipos.dialogs.drawer.DrawerInventoryDialogTest;
import it.brasabex.mobipos.controllers.CimaController;
import it.brasabex.stubs.drawers.CimaStandIn;

/**
 * The CIMA drawer service that login starts keeps the drawer's state for the workers: idle while
 * the drawer answers, offline once it is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class CimaServiceTest {
    private final CimaStandIn device = new CimaStandIn("0", "app");
    private ServiceController<CimaService> service;

    /**
     * TavoloActivityTest is used here only as a fixture for its setUp and tearDown.
     */
    private final TavoloActivityTest start = new TavoloActivityTest();

    @Before
    public void setUp() throws Exception {
        start.setUp();
    }

    @After
    public void tearDown() throws Exception {
        // service stays null if the test fails before the service is created.
        if (service != null)
            service.destroy();
        device.stop();
        start.tearDown();
    }

    /**
     * Polls up to 200 times, 50 ms apart (about 10 seconds), then returns the status found even if
     * it differs, so assertEquals reports the actual value.
     */
    private CimaController.GlobalStatus waitFor(CimaController.GlobalStatus status) throws InterruptedException {
        for (int i = 0; i < 200 && MobiPOSApplication.cimaController.getGlobalStatus() != status; i++)
            Thread.sleep(50);
        return MobiPOSApplication.cimaController.getGlobalStatus();
    }

    @Test(timeout = 60000)
    public void serviceFollowsTheDrawer() throws Exception {
        // start returns the port the device listens on, and that port goes into the drawer address
        // stored for the till.
        DrawerInventoryDialogTest.tillWithDrawer(4, "127.0.0.1:" + device.start(0), "", "app");
        // The controller is refreshed with the new drawer settings before the service is created,
        // so the service sees them from the start.
        MobiPOSApplication.cimaController.aggiornaStato(null);

        service = Robolectric.buildService(CimaService.class).create();
        assertEquals(CimaController.GlobalStatus.IDLE, waitFor(CimaController.GlobalStatus.IDLE));
        // Stopping the device is the only change between the two waits, so the move to OFFLINE
        // comes from losing it.
        device.stop();
        assertEquals(CimaController.GlobalStatus.OFFLINE, waitFor(CimaController.GlobalStatus.OFFLINE));
    }
}
