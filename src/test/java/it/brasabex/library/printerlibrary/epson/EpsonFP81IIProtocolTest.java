/*
 * Drives EpsonFP81IIProtocol against an EpsonFP81IIStandIn printer at printer.address(), which
 * try-with-resources closes after each use. A receipt must succeed and be numbered, and a report
 * sets up the state that the query methods then read. A rejected command and an address where
 * nothing answers must both come back as error packets.
 */
package it.brasabex.library.printerlibrary.epson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.brasabex.stubs.printers.EpsonFP81IIStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EpsonFP81IIProtocolTest {

	private static final String RECEIPT = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><printerFiscalReceipt>"
			+ "<beginFiscalReceipt operator=\"1\" />"
			+ "<printRecItem operator=\"1\" description=\"ACQUA\" quantity=\"1\" unitPrice=\"1,00\" department=\"1\" />"
			+ "<printRecTotal operator=\"1\" payment=\"1,00\" paymentType=\"0\" index=\"0\" />"
			+ "<endFiscalReceipt operator=\"1\" />"
			+ "</printerFiscalReceipt></s:Body></s:Envelope>";

	@Test
	public void fiscalReceiptIsPrintedAndNumbered() throws Exception {
		try (EpsonFP81IIStandIn printer = new EpsonFP81IIStandIn()) {
			// The second constructor argument is a callback that discards every message it gets.
			EpsonFP81IIReplyPacketData reply = new EpsonFP81IIProtocol(printer.address(), message -> { }).sendCommandToPrinter(RECEIPT);

			assertTrue(reply.isSuccess());
			assertEquals(2, reply.getStatus());
			assertEquals(1, reply.getNumeroOperazione());
			// The printer is expected to receive the XML unchanged, as its first recorded request.
			assertEquals(RECEIPT, printer.received().get(0));
		}
	}

	@Test
	public void queriesReadThePrinterState() throws Exception {
		try (EpsonFP81IIStandIn printer = new EpsonFP81IIStandIn()) {
			EpsonFP81IIProtocol protocol = new EpsonFP81IIProtocol(printer.address(), message -> { });
			printer.setDirectIO("1140", "1");
			// Turns the receipt into a Z report by renaming the root element and replacing the
			// end-of-receipt command with printZReport; getZReport is then expected to return 1.
			protocol.sendCommandToPrinter(RECEIPT.replace("printerFiscalReceipt", "printerFiscalReport").replace("<endFiscalReceipt", "<printZReport"));

			assertEquals("99MEY000123", protocol.getMatricola());
			assertEquals(1, protocol.periodoInattivo());
			assertFalse(protocol.arrotondamentoAttivo());
			assertEquals(1, protocol.getZReport());
		}
	}

	@Test
	public void rejectedCommandAndSilentPrinterAreErrors() throws Exception {
		EpsonFP81IIReplyPacketData rejected;
		String address;
		try (EpsonFP81IIStandIn printer = new EpsonFP81IIStandIn()) {
			address = printer.address();
			rejected = new EpsonFP81IIProtocol(address, message -> { }).sendCommandToPrinter("<s:Envelope xmlns:s=\"x\"><s:Body><unknown/></s:Body></s:Envelope>");
		}
		assertFalse(rejected.isSuccess());
		assertEquals("PRINTER_ERROR", rejected.getCode());

		// The try block has already closed the printer, so this request finds nothing at the
		// address and must report LAN_ERROR with status 0.
		EpsonFP81IIReplyPacketData silent = new EpsonFP81IIProtocol(address, message -> { }).sendCommandToPrinter(RECEIPT);
		assertFalse(silent.isSuccess());
		assertEquals("LAN_ERROR", silent.getCode());
		assertEquals(0, silent.getStatus());
	}
}
