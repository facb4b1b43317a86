/*
 * Drives RCHProtocol against an RCHPrintFStandIn printer. A three-command receipt must succeed and
 * be counted, and the inactivity figures set on the printer must be read back. A rejected command
 * and an address with nothing listening must both give error values.
 */
package it.brasabex.library.printerlibrary.rch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.brasabex.stubs.printers.RCHPrintFStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RCHProtocolTest {

	private static final String RECEIPT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Service>"
			+ "<cmd>=R1/$100/(ACQUA)</cmd><cmd>=T1/$50</cmd><cmd>=T2</cmd></Service>";

	@Test
	public void receiptIsPrintedAndNumbered() throws Exception {
		try (RCHPrintFStandIn printer = new RCHPrintFStandIn()) {
			RCHProtocol protocol = new RCHProtocol(printer.address(), message -> { });
			RCHReplyPackedData reply = protocol.sendCommandToPrinter(RECEIPT);

			assertTrue(reply.isSuccess());
			assertEquals(0, reply.getPaperEnd());
			assertEquals(RECEIPT, printer.received().get(0));
			// One printed receipt is expected to leave the protocol's counter at 1.
			assertEquals(1, protocol.getNumero());
		}
	}

	@Test
	public void inactivePeriodAndPendingFilesAreRead() throws Exception {
		try (RCHPrintFStandIn printer = new RCHPrintFStandIn()) {
			// The two values set here are the ones the status is then expected to report.
			printer.setInactivity(1, 3);
			RchHidleStatus status = new RCHProtocol(printer.address(), message -> { }).getStatoInattivo();

			assertEquals(1, status.getNoWorkingPeriod());
			assertEquals(3, status.getNumeroFilePendenti());
		}
	}

	@Test
	public void rejectedCommandAndSilentPrinterAreErrors() throws Exception {
		RCHReplyPackedData rejected;
		String address;
		try (RCHPrintFStandIn printer = new RCHPrintFStandIn()) {
			address = printer.address();
			rejected = new RCHProtocol(address, message -> { }).sendCommandToPrinter("<Service><cmd>X</cmd></Service>");
		}
		assertFalse(rejected.isSuccess());
		assertEquals(1, rejected.getErrorCode());

		// The printer closed with the try block, so both calls go to an address that no longer
		// answers: the send yields error code -1 and the inactivity period falls back to 0.
		RCHProtocol silent = new RCHProtocol(address, message -> { });
		assertEquals(-1, silent.sendCommandToPrinter(RECEIPT).getErrorCode());
		assertEquals(0, silent.getStatoInattivo().getNoWorkingPeriod());
	}
}
