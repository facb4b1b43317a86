/*
 * Runs CashlogyProtocol against a CashlogyStandIn device on the loopback address, started fresh
 * for each test on the port that start returns. charge sends a payment command with a card part
 * and a cash part on the single-thread executor. The test thread can then insert money while
 * writeCommand blocks for the reply. tearDown stops the executor before it stops the device.
 */
package it.brasabex.cashlogy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import it.brasabex.cashlogy.CashlogyModels.Payment;
import it.brasabex.cashlogy.CashlogyModels.PaymentsType;
import it.brasabex.stubs.drawers.CashlogyStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CashlogyProtocolTest {
    private final CashlogyStandIn device = new CashlogyStandIn();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private int port;

    @Before
    public void setUp() throws Exception {
        port = device.start(0);
    }

    @After
    public void tearDown() {
        executor.shutdownNow();
        device.stop();
    }

    /**
     * Each call opens its own CashlogyProtocol connection to the port. The card part is listed
     * before the cash part.
     */
    private Future<CashlogyReplyPacketData> charge(double cash, double card) {
        ArrayList<Payment> payments = new ArrayList<>(List.of(new Payment(PaymentsType.CARD, card), new Payment(PaymentsType.CASH, cash)));
        return executor.submit(() -> new CashlogyProtocol(data -> { }, "127.0.0.1", port).writeCommand(CashlogyModels.buildCommand(CashlogyProtocol.OP_PAYMENT, payments)));
    }

    @Test(timeout = 60000)
    public void cashPartIsCollectedWithChange() throws Exception {
        // the operator loaded 5, 2 and 0.50
        device.getBox().insert(500, 1);
        device.getBox().insert(200, 1);
        device.getBox().insert(50, 1);
        // 12.50 in cash and 5.00 on card. Inserting a 20.00 note should give code 0, 2000 inserted
        // and 750 of change. The box then holds the 7.50 it was loaded with, plus 2000, minus 750,
        // which is 2000.
        Future<CashlogyReplyPacketData> reply = charge(12.50, 5.00);
        Thread.sleep(300);
        device.insert(2000);
        assertEquals(0, reply.get().getCode());
        assertArrayEquals(new String[]{"2000", "750", "0"}, reply.get().getFields());
        assertEquals(2000, device.getBox().total());
    }

    @Test(timeout = 60000)
    public void busyAndCancelledPayment() throws Exception {
        // The 3.00 cash payment stays open with only 100 inserted. A second connection's payment
        // is expected to get code 4. That connection's cancel is expected to get code 0. The first
        // reply is then expected to carry code 1 with 100 in its second field, and the box to end
        // empty.
        Future<CashlogyReplyPacketData> reply = charge(3.00, 0);
        Thread.sleep(300);
        device.insert(100);
        CashlogyProtocol other = new CashlogyProtocol(data -> { }, "127.0.0.1", port);
        assertEquals(4, other.writeCommand(CashlogyModels.buildCommand(CashlogyProtocol.OP_PAYMENT, new ArrayList<>(List.of(new Payment(PaymentsType.CASH, 1))))).getCode());
        assertEquals(0, other.writeCommand(CashlogyProtocol.OP_CANCEL).getCode());
        assertEquals(1, reply.get().getCode());
        assertEquals("100", reply.get().getFields()[1]);
        assertEquals(0, device.getBox().total());
    }
}
