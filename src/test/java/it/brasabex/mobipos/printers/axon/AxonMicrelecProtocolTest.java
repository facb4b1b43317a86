/*
 * Runs the shared AxonMicrelecProtocol against an SF20StandIn object. setUp opens the device
 * object first and then re-inits the protocol to reach it. tearDown disconnects the protocol
 * before closing the device object. The tests cover a status read with a non-fiscal print, errors
 * reported by the device, a connection to a local address with nothing behind it, and a reply that
 * arrives late. sf20 records both the printed lines and the raw commands, so the test can check
 * the text sent as well as the protocol's view of it.
 */
package it.brasabex.mobipos.printers.axon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocolException;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocolUtilities;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.stubs.printers.SF20StandIn;

@RunWith(RobolectricTestRunner.class)
public class AxonMicrelecProtocolTest {

    private SF20StandIn sf20;
    private AxonMicrelecProtocol protocol;

    @Before
    public void setUp() throws IOException {
        sf20 = new SF20StandIn();
        // getInstance returns one shared object, so init in every setUp is what resets it between
        // tests.
        protocol = AxonMicrelecProtocol.getInstance();
        protocol.init("127.0.0.1", true, false, RuntimeEnvironment.getApplication(), 48);
    }

    @After
    public void tearDown() throws IOException {
        protocol.disconnect();
        sf20.close();
    }

    @Test
    public void readsTheDeviceAndPrintsNonFiscalLines() throws Exception {
        // The status check and the print come before the getters, so the serial, the Z-report
        // number and the G100 flag checked below come from this exchange with sf20.
        protocol.checkPrinterStatus();
        protocol.printNonFiscalLine("RIGA", new WritePrinterParams(true));
        assertEquals("8AMTN99001234", protocol.getSerialNumber());
        assertEquals(42, protocol.getZReportNumber());
        assertFalse(protocol.getIsG100());
        assertEquals("[RIGA]", sf20.lines().toString());
        // The command list is passed as the failure message, so a mismatch shows every command
        // actually sent.
        assertTrue(sf20.commands().toString(), sf20.commands().contains("j/1000S/RIGA/"));
    }

    @Test
    public void errorsFromThePrinterAndTheNetwork() throws Exception {
        // The next status reply carries the inactive-period state. The exception thrown for it
        // carries the reply packet, which is checked below.
        sf20.setState(AxonMicrelecReplyPacketData.INACTIVE_PERIOD);
        try {
            protocol.checkPrinterStatus();
            fail();
        } catch (AxonMicrelecProtocolException e) {
            assertTrue(AxonMicrelecReplyPacketData.isInactivePeriod(e.getAxonMicrelecReplyPacketData().getStatus()));
        }
        // The next command is refused with reply code 109. The packet's status is checked as it
        // comes back, and the code itself is read back from the received string.
        sf20.refuseWith(109);
        try {
            protocol.writeCommand("X/");
            fail();
        } catch (AxonMicrelecProtocolException e) {
            assertEquals(-55005, e.getAxonMicrelecReplyPacketData().getStatus());
            assertEquals(109, AxonMicrelecProtocolUtilities.getReplyCode(e.getAxonMicrelecReplyPacketData().getReceivedString()));
        }
        // Re-inits the protocol to a local address where sf20 is not listening. The failure then
        // surfaces as an IOException, not as an AxonMicrelecProtocolException.
        protocol.init("127.0.0.2", true, false, RuntimeEnvironment.getApplication(), 48);
        try {
            protocol.writeCommand("X/");
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void aReplyThatComesTooLateIsNotTakenForTheNextCommand() throws Exception {
        protocol.checkPrinterStatus();
        // The status check first opens the connection. The raised socket timeout then lets the
        // held reply time out instead of blocking the test.
        protocol.increaseSoTimeout(200);
        // While held, sf20 keeps back its reply to "a/", so the write fails with an IOException.
        // After release, the late "a/" reply must not be taken as the answer to "i/", which is why
        // the reply must start with "0/i/".
        sf20.hold(true);
        try {
            protocol.writeCommand("a/");
            fail();
        } catch (IOException expected) {
        }
        sf20.hold(false);
        assertTrue(protocol.writeCommand("i/").getReceivedString().startsWith("0/i/"));
    }
}
