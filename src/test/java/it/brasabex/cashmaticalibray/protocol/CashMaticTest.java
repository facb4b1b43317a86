package it.brasabex.cashmaticalibray.protocol;

import static org.junit.Assert.assertEquals;

import it.brasabex.cashmaticalibray.interfaces.UpdateAmountInsert;
import it.brasabex.stubs.drawers.CashMaticStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CashMaticTest {
    private final CashMaticStandIn device = new CashMaticStandIn("app-1");
    private String address;

    @Before
    public void setUp() throws Exception {
        // start(0) lets the system pick a free port, and the returned port forms the host:port
        // address every client in this class connects to.
        address = "127.0.0.1:" + device.start(0);
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /**
     * Builds the callback pagamento needs: atStart runs when the operation starts, and amount
     * updates are ignored.
     */
    private UpdateAmountInsert customer(Runnable atStart) {
        return new UpdateAmountInsert() {
            @Override
            public void startOperarition() {
                atStart.run();
            }

            @Override
            public void updateStatusAmount(double currentAmountInserted) {
            }
        };
    }

    @Test(timeout = 60000)
    public void paymentGivesChangeFromTheDrawer() throws Exception {
        // the operator loaded 5, 2 and 0.50 in the drawer
        device.getBox().insert(500, 1);
        device.getBox().insert(200, 1);
        device.getBox().insert(50, 1);
        CashMatic cashMatic = new CashMatic(address, "app-1", message -> { });
        // Paying 12.50 with a 20 note (2000) needs 7.50 back, exactly the 5 + 2 + 0.50 loaded
        // above.
        ResultTransaction result = cashMatic.pagamento(12.50, 1, customer(() -> device.insert(2000)));
        assertEquals(CashMatic.RS_OK, result.getResult());
        assertEquals(20.00, result.getAmount(), 0.001);
        assertEquals(7.50, result.getAmountDispense(), 0.001);
        // The change leaves the drawer (500 + 200 + 50 out) and the 2000 note comes in, so only
        // the note is left.
        assertEquals(2000, device.getBox().total());
    }

    @Test(timeout = 60000)
    public void cancelShortChangeAndRefusedLogin() throws Exception {
        CashMatic cashMatic = new CashMatic(address, "app-1", message -> { });
        ResultTransaction cancelled = cashMatic.pagamento(12.50, 1, customer(() -> {
            device.insert(1000);
            try {
                // Cancelling from inside the start callback, right after a 10 is inserted, ends
                // the running payment, and RS_OK shows the cancel was taken while the payment was
                // live.
                assertEquals(CashMatic.RS_OK, cashMatic.deletePagamento());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }));
        // cancelled: everything inserted came back
        assertEquals(cancelled.getAmount(), cancelled.getAmountDispense(), 0.001);
        // With no payment running, a second cancel gets RS_NO_OPERATION.
        assertEquals(CashMatic.RS_NO_OPERATION, cashMatic.deletePagamento());

        // Nothing was loaded for change, so 5 inserted against 3.00 leaves 2.00 the drawer cannot
        // give back, reported as not dispensed.
        ResultTransaction shortChange = cashMatic.pagamento(3.00, 2, customer(() -> device.insert(500)));
        assertEquals(2.00, shortChange.getAmountNotDispense(), 0.001);

        CashMatic intruder = new CashMatic(address, "other", message -> { });
        assertEquals(CashMatic.RS_AUTH, intruder.deletePagamento());
        assertEquals("Autenticazione non valida", ResultTransaction.traduceMessage(CashMatic.RS_AUTH));
    }
}
