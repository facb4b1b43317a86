/*
 * Runs the SafeMoney client against a local SafeMoneyStandIn, started on a free port with the user
 * and password the client has to present. Deposits (versamento) and payments both block until the
 * device finishes. Each one therefore gets an UpdateAmountInsert whose startOperation inserts the
 * test's pieces and then runs an end action, such as stopping the deposit or the payment, from
 * inside that call. Results come back as SafeMoneyRes, with the HTTP code in getResChiamata and
 * the parsed body in getResponse.
 */
package it.brasabex.ditronsafemoney.protocol;

import static org.junit.Assert.assertEquals;

import it.brasabex.ditronsafemoney.interfaces.UpdateAmountInsert;
import it.brasabex.ditronsafemoney.response.DInventoryResponse;
import it.brasabex.ditronsafemoney.response.DPaymentResponse;
import it.brasabex.ditronsafemoney.response.DStatusResponse;
import it.brasabex.stubs.drawers.SafeMoneyStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafeMoneyTest {
    private final SafeMoneyStandIn device = new SafeMoneyStandIn("cassa", "pwd");
    private String address;

    @Before
    public void setUp() throws Exception {
        address = "127.0.0.1:" + device.start(0);
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /**
     * Inserts the pieces when the device starts, then runs the given end request.
     */
    private UpdateAmountInsert inserting(Runnable end, int... pieces) {
        return new UpdateAmountInsert() {
            @Override
            public void startOperation() {
                for (int p : pieces)
                    device.insert(p);
                end.run();
            }

            @Override
            public void updateStatusAmount(double totale) {
            }

            @Override
            public void completeOperation() {
            }
        };
    }

    @Test(timeout = 60000)
    public void depositThenPaymentGivesChange() throws Exception {
        SafeMoney safeMoney = new SafeMoney(address, "cassa", "pwd");
        // The deposit loads 5, 2 and 0.50, stopVersamento ends it, and its inventory total is
        // 7.50.
        SafeMoneyRes<DInventoryResponse> deposit = safeMoney.versamento(inserting(safeMoney::stopVersamento, 500, 200, 50));
        assertEquals(7.50, deposit.getResponse().getTotal(), 0.001);

        // A 20 against 12.50 needs 7.50 change, exactly the deposit, so nothing is left
        // undispensed and the box keeps only the 2000 note.
        SafeMoneyRes<DPaymentResponse> paid = safeMoney.payment(12.50, "Cassa 1 | Mario", inserting(() -> { }, 2000));
        assertEquals(200, paid.getResChiamata());
        assertEquals("COMPLETED", paid.getResponse().getTransactionStatus());
        assertEquals(20.00, paid.getResponse().getPaid(), 0.001);
        assertEquals(0, paid.getResponse().getNotDispensed(), 0.001);
        assertEquals(2000, device.getBox().total());
    }

    @Test(timeout = 60000)
    public void cancelledPaymentAndRefusedCalls() throws Exception {
        SafeMoney safeMoney = new SafeMoney(address, "cassa", "pwd");
        // stopPayment right after a 10 is inserted aborts the payment, and the box stays at 0.
        SafeMoneyRes<DPaymentResponse> aborted = safeMoney.payment(12.50, "Cassa 1", inserting(safeMoney::stopPayment, 1000));
        assertEquals("ABORTED", aborted.getResponse().getTransactionStatus());
        assertEquals(0, device.getBox().total());

        // a 5 note for 3.00 in an empty drawer: the change is reported as not dispensed
        SafeMoneyRes<DPaymentResponse> shortChange = safeMoney.payment(3.00, "Cassa 1", inserting(() -> { }, 500));
        assertEquals(2.00, shortChange.getResponse().getNotDispensed(), 0.001);

        // With a wrong password even the status call answers 401.
        SafeMoneyRes<DStatusResponse> denied = new SafeMoney(address, "cassa", "wrong").appStatus();
        assertEquals(401, denied.getResChiamata());
    }
}
