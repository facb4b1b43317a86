/*
 * Runs AutomaticCash against an AutomatiCashStandIn device on the loopback address, one per test:
 * setUp starts the device and uses the port that start returns, and tearDown stops it. Each test
 * scripts the customer through the IPayment callback, which inserts the pieces when the drawer
 * starts the payment. The tests then check the amounts of a refill, a payment with change and the
 * drawer state. They also check what a second operator gets while a payment is still open.
 */
package it.brasabex.automaticcash.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.brasabex.automaticcash.protocol.interfaces.IPayment;
import it.brasabex.automaticcash.protocol.models.ACTraduce;
import it.brasabex.automaticcash.protocol.models.evalue.StatoPagamento;
import it.brasabex.automaticcash.protocol.models.response.ACBasicResponse;
import it.brasabex.automaticcash.protocol.models.response.AcResPagamentoStart;
import it.brasabex.automaticcash.protocol.models.response.AcResStato;
import it.brasabex.automaticcash.protocol.models.response.polling.AcResPagamentoPoll;
import it.brasabex.automaticcash.protocol.models.response.polling.AcResVersamentoPoll;
import it.brasabex.stubs.drawers.AutomatiCashStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutomaticCashTest {
    private final AutomatiCashStandIn device = new AutomatiCashStandIn();
    private AutomaticCash cash;

    @Before
    public void setUp() throws Exception {
        cash = new AutomaticCash("127.0.0.1:" + device.start(0));
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /**
     * The customer inserts the given pieces as soon as the drawer takes the payment.
     */
    private IPayment customerInserts(int... pieces) {
        return new IPayment() {
            @Override
            public void StartPagamento(String id) {
                for (int p : pieces)
                    device.insert(p);
            }

            @Override
            public void UpdatePagamento(double importoInserito) {
            }
        };
    }

    @Test(timeout = 60000)
    public void refillPaymentAndState() throws Exception {
        // The refill inserts 500, 200 and 50 cents, 7.50 in all, and then stops itself from inside
        // the callback. fermaVersamento throws a checked exception, which the lambda has to wrap.
        ACBasicResponse refill = cash.versamento("Mario", 1, () -> {
            device.insert(500);
            device.insert(200);
            device.insert(50);
            try {
                cash.fermaVersamento("Mario");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals(7.50, ((AcResVersamentoPoll) refill).getAmountVersato(), 0.001);

        // A 20.00 note against 12.50 gives 20.00 - 12.50 = 7.50 of change, the same amount the
        // refill just loaded.
        AcResPagamentoPoll paid = (AcResPagamentoPoll) cash.pagamento(12.50, "Mario", customerInserts(2000));
        assertEquals(StatoPagamento.COMPLETED, paid.getDettaglioPagamento().getStato());
        assertEquals(7.50, paid.getDettaglioPagamento().getResto(), 0.001);

        // The expected 20.00 is the 7.50 refill plus the 20.00 note minus the 7.50 of change, all
        // of it in the recycler and none in the hopper.
        AcResStato stato = cash.statoCassetto("Mario");
        assertEquals(20.00, stato.getRicilatore().getTotalDispensabile(), 0.001);
        assertEquals(0, stato.getHopper().getTotalDispensabile(), 0.001);
    }

    @Test(timeout = 60000)
    public void paymentWithoutChangeIsCancelledAndBusyDrawerRefuses() throws Exception {
        // No refill runs before this payment, so the drawer has no change for a 5.00 note against
        // 3.00. The payment is expected not to complete, the whole 5.00 goes back, and the box
        // ends at 0.
        AcResPagamentoPoll notPaid = (AcResPagamentoPoll) cash.pagamento(3.00, "Mario", customerInserts(500));
        assertEquals(StatoPagamento.NOTCOMPLED, notPaid.getDettaglioPagamento().getStato());
        assertEquals(5.00, notPaid.getDettaglioPagamento().getResto(), 0.001);
        assertEquals(0, device.getBox().total());

        // This payment of 4.00 inserts nothing, so it stays open on its own thread. The 300 ms
        // sleep gives it time to take the drawer before Luigi asks.
        Thread running = new Thread(() -> {
            try {
                cash.pagamento(4.00, "Mario", customerInserts());
            } catch (Exception ignored) {
            }
        });
        running.start();
        Thread.sleep(300);
        ACBasicResponse busy = cash.pagamento(1.00, "Luigi", customerInserts());
        assertTrue(busy instanceof AcResPagamentoStart);
        assertEquals(ACParam.NACK, busy.getReq_status());
        assertEquals("Cassetto occupato in un'altra operazione", ACTraduce.traudceMess(busy.getMess()));
        // The 500 gives the open payment the money it waits for, so its thread can end before join
        // waits on it.
        device.insert(500);
        running.join();
    }
}
