/*
 * Drives PagAmico, a cash drawer client, against a local device on PagAmicoStandIn.PORT that keeps
 * a box of coins and notes counted in cents. Payments wait for the device's result, so the coins a
 * customer inserts go in from a thread that the startOperation callback starts. Progress amounts
 * are collected in a list. The tests cover a refill, change, exact cents, a cancel, a short payout
 * and a busy drawer, plus the framing of replies read from a stream.
 */
package it.brasabex.pagaamicolibrary.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.brasabex.pagaamicolibrary.interfaces.UpdateAmountInsert;
import it.brasabex.pagaamicolibrary.model.PagAmicoResultAbstract;
import it.brasabex.pagaamicolibrary.model.PagAmicoResultAnnullo;
import it.brasabex.pagaamicolibrary.model.PagAmicoResultIncasso;
import it.brasabex.pagaamicolibrary.model.PagAmicoResultPrelievo;
import it.brasabex.stubs.drawers.PagAmicoStandIn;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PagAmicoTest {
    private final PagAmicoStandIn device = new PagAmicoStandIn();
    private final List<Double> progress = new ArrayList<>();
    private PagAmico pagAmico;

    @Before
    public void setUp() throws Exception {
        device.start(PagAmicoStandIn.PORT);
        // The message listener does nothing; results are checked through the returned objects.
        pagAmico = new PagAmico("127.0.0.1", message -> { });
    }

    @After
    public void tearDown() {
        pagAmico.disconnect();
        device.stop();
    }

    /**
     * Runs the given customer action on its own thread once the device takes the payment.
     */
    private UpdateAmountInsert customer(ThrowingRunnable action) {
        return new UpdateAmountInsert() {
            @Override
            public void startOperation() {
                // A new thread lets startOperation return at once while pagamento waits; an
                // exception there ends only that thread, so the test fails through its assertions
                // instead.
                new Thread(() -> {
                    try {
                        action.run();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }).start();
            }

            @Override
            public void updateStatusAmount(double amount) {
                progress.add(amount);
            }
        };
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void refillThenPaymentGivesChange() throws Exception {
        pagAmico.versamentoMonete();
        // the command has no reply: the operator inserts once the drawer shows the refill
        Thread.sleep(300);
        device.insert(500);
        device.insert(200);
        device.insert(50);
        PagAmicoResultAbstract refill = pagAmico.completaInserimento();
        assertEquals(0, refill.getResult());
        // 500 + 200 + 50 cents: the box holds 750.
        assertEquals(750, device.getBox().total());

        PagAmicoResultIncasso paid = (PagAmicoResultIncasso) pagAmico.pagamento(12.50, customer(() -> {
            device.insert(1000);
            device.insert(1000);
        }));
        assertEquals(0, paid.getResult());
        // Two notes of 1000 cents give 20.00 taken for 12.50, so 7.50 of change is due, and
        // nothing is left unpaid.
        assertEquals(20.00, paid.getAmountIncassato(), 0.001);
        assertEquals(0, paid.getAmountNotErogato(), 0.001);
        // A single progress report of 10.00 after the first note; the second note completes the
        // payment.
        assertEquals(List.of(10.00), progress);
        // 750 + 2000 − 750 of change leaves 2000 in the box.
        assertEquals(2000, device.getBox().total());
    }

    @Test
    public void centsOfAPaymentAndAPayoutAreNotCutShort() throws Exception {
        // 4.35 * 100 is 434.99999999999994 in floating point
        PagAmicoResultIncasso paid = (PagAmicoResultIncasso) pagAmico.pagamento(4.35, customer(() -> {
            // 200 + 200 + 20 + 10 + 5 = 435 cents, exactly the amount due.
            for (int cents : new int[]{200, 200, 20, 10, 5})
                device.insert(cents);
        }));
        assertEquals(4.35, paid.getAmountIncassato(), 0.001);
        assertEquals(0, paid.getAmountNotErogato(), 0.001);

        PagAmicoResultPrelievo payout = (PagAmicoResultPrelievo) pagAmico.prelievo("01", 4.35);
        assertEquals(0, payout.getAmountNoErogato(), 0.001);
        // Paying 4.35 out of 435 cents empties the box; a payout of 434 would leave 1 cent.
        assertEquals(0, device.getBox().total());
    }

    @Test
    public void cancelPayoutShortAndBusyDrawer() throws Exception {
        PagAmicoResultAbstract cancelled = pagAmico.pagamento(12.50, customer(() -> {
            device.insert(1000);
            // Cancelling after 1000 cents are in; the box still ends empty.
            pagAmico.annulloPagamento();
        }));
        assertTrue(cancelled instanceof PagAmicoResultAnnullo);
        assertEquals(0, device.getBox().total());

        PagAmicoResultPrelievo payout = (PagAmicoResultPrelievo) pagAmico.prelievo("01", 5.00);
        // The box is empty, so the whole 5.00 is reported as not paid out.
        assertEquals(5.00, payout.getAmountNoErogato(), 0.001);

        // a refill is running: the drawer refuses the payment
        pagAmico.versamentoBanconote();
        PagAmicoResultAbstract busy = pagAmico.pagamento(1.00, customer(() -> { }));
        // -1 marks the refused command, and TraduceError turns its error code into the message.
        assertEquals(-1, busy.getResult());
        assertEquals("Comando non eseguibile", TraduceError.errorCodeParser(busy.getErrorCode()));
    }

    @Test
    public void aReplyInTwoSegmentsIsReadWholeAndTheNextStaysForTheNextRead() throws Exception {
        String situazione = "{\"response\":\"ST\",\"errorCode\":\"\",\"bankNotesInStock\":7.50}";
        String pulisci = "{\"response\":\"CL\",\"errorCode\":\"\"}";
        // the first reply arrives in two segments, the second packet right after it in the last one
        BufferedInputStream socket = new BufferedInputStream(new SequenceInputStream(
                new ByteArrayInputStream(situazione.substring(0, 20).getBytes(StandardCharsets.UTF_8)),
                new ByteArrayInputStream((situazione.substring(20) + pulisci).getBytes(StandardCharsets.UTF_8))));
        // readReplyPacket is handed the stream directly, so only the framing is tested here.
        PagAmicoProtocol protocol = new PagAmicoProtocol("127.0.0.1", message -> { });
        assertEquals(situazione, protocol.readReplyPacket(socket));
        // The second read returns the second packet, so the first read took no bytes past its own
        // end.
        assertEquals(pulisci, protocol.readReplyPacket(socket));
    }
}
