package it.brasabex.mobipos.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.brasabex.cimalibrary.protocol.CimaDrawer;
import it.brasabex.stubs.drawers.CimaStandIn;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Which CIMA operations the workers may launch, from the drawer states the service reads.
 */
@RunWith(RobolectricTestRunner.class)
public class CimaControllerTest {
    private final CimaStandIn device = new CimaStandIn("0", "app");
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final CimaController controller = new CimaController();

    @After
    public void tearDown() {
        executor.shutdownNow();
        device.stop();
    }

    @Test(timeout = 60000)
    public void statesOfTheDrawerDecideResetAndRefill() throws Exception {
        CimaDrawer drawer = new CimaDrawer(null, "127.0.0.1:" + device.start(0), "0", "app");
        controller.aggiornaStato(drawer.statoPagamento());
        assertEquals(CimaController.GlobalStatus.IDLE, controller.getGlobalStatus());
        assertTrue(controller.launchReset() && controller.launchRefill());

        // a payment running: neither a reset nor a refill may start
        CountDownLatch started = new CountDownLatch(1);
        executor.submit(() -> drawer.pagamento(3.00, started::countDown, status -> { }));
        started.await();
        controller.aggiornaStato(drawer.statoPagamento());
        assertEquals(CimaController.GlobalStatus.BUSY, controller.getGlobalStatus());
        assertFalse(controller.launchReset() || controller.launchRefill());

        // the empty drawer can't change a 5 note: the payment faults, a reset may clear it
        device.insert(500);
        do {
            Thread.sleep(100);
            controller.aggiornaStato(drawer.statoPagamento());
        } while (controller.getGlobalStatus() == CimaController.GlobalStatus.BUSY);
        assertEquals(CimaController.GlobalStatus.ERROR, controller.getGlobalStatus());
        assertTrue(controller.launchReset());
        assertFalse(controller.launchRefill());

        // no answer at all: the drawer is offline
        controller.aggiornaStato(null);
        assertEquals(CimaController.GlobalStatus.OFFLINE, controller.getGlobalStatus());
        assertFalse(controller.launchReset() || controller.launchRefill());
    }
}
