package it.brasabex.gloryandroidmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryCancelChangeRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryChangeRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryOccupyRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryOpenSessionRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryStatusRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryResponse;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryStatusResponse;
import it.brasabex.stubs.drawers.GloryStandIn;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInsecureSocketFactory.class)
public class GloryCashRegisterTest {
    private final GloryStandIn device = new GloryStandIn("cassa", "pwd");
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private GloryCashRegister cashRegister;

    @Before
    public void setUp() throws Exception {
        GloryCashRegister.resetIstance();
        cashRegister = GloryCashRegister.getIstance("127.0.0.1:" + device.start());
    }

    @After
    public void tearDown() {
        executor.shutdownNow();
        device.stop();
        GloryCashRegister.resetIstance();
    }

    @Test(timeout = 60000)
    public void changeCollectsThePaymentAndGivesChange() throws Exception {
        // the operator loaded 5, 2 and 0.50
        device.getBox().insert(500, 1);
        device.getBox().insert(200, 1);
        device.getBox().insert(50, 1);
        assertEquals(GloryCashRegister.RS_SUCCESS, cashRegister.sendData(new GloryOpenSessionRequest("POS1", "cassa", "pwd")).getResult());
        GloryChangeRequest change = new GloryChangeRequest("POS1", 12.50);
        // The status response decides whether the register can take this change request, and with
        // 7.50 loaded it can.
        assertTrue(((GloryStatusResponse) cashRegister.sendData(new GloryStatusRequest("POS1"))).isAvaibleForOperation(change));
        assertEquals(GloryCashRegister.RS_SUCCESS, cashRegister.sendData(new GloryOccupyRequest("POS1")).getResult());
        Future<GloryResponse> paid = executor.submit(() -> cashRegister.sendData(change));
        // The pause gives the change request time to reach the device, so the note arrives while
        // the request waits for cash.
        Thread.sleep(500);
        device.insert(2000);
        // 20 against 12.50 gives back exactly the 7.50 loaded, leaving only the 2000 note in the
        // box.
        assertEquals(GloryCashRegister.RS_SUCCESS, paid.get().getResult());
        assertEquals(2000, device.getBox().total());
    }

    @Test(timeout = 60000)
    public void refusedLoginCancelledChangeAndShortChange() throws Exception {
        // The wrong password "x" yields RS_USER_AUTHENTICATION_FAILURE, and the next call opens
        // the session with the right one.
        assertEquals(GloryCashRegister.RS_USER_AUTHENTICATION_FAILURE, cashRegister.sendData(new GloryOpenSessionRequest("POS1", "cassa", "x")).getResult());
        cashRegister.sendData(new GloryOpenSessionRequest("POS1", "cassa", "pwd"));

        Future<GloryResponse> cancelled = executor.submit(() -> cashRegister.sendData(new GloryChangeRequest("POS1", 12.50)));
        Thread.sleep(500);
        GloryStatusResponse busy = (GloryStatusResponse) cashRegister.sendData(new GloryStatusRequest("POS1"));
        // While the change waits for money, status reports CODE_WAITING_INSERTION_CASH.
        assertEquals(GloryCashRegister.CODE_WAITING_INSERTION_CASH, busy.getCode());
        device.insert(1000);
        // Cancelling after a 10 went in succeeds, the pending change ends with RS_CANCEL, and the
        // box total is back to 0.
        assertEquals(GloryCashRegister.RS_SUCCESS, cashRegister.sendData(new GloryCancelChangeRequest("POS1")).getResult());
        assertEquals(GloryCashRegister.RS_CANCEL, cancelled.get().getResult());
        assertEquals(0, device.getBox().total());

        Future<GloryResponse> shortChange = executor.submit(() -> cashRegister.sendData(new GloryChangeRequest("POS1", 3.00)));
        Thread.sleep(500);
        device.insert(500);
        // An empty box cannot give 2.00 back for 5 against 3.00, so the change ends with
        // RS_CHANGE_SHORTAGE.
        assertEquals(GloryCashRegister.RS_CHANGE_SHORTAGE, shortChange.get().getResult());
    }
}
