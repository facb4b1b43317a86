package it.brasabex.library.printerlibrary.escpos;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.stubs.printers.EscPosPrinterStandIn;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TermicProtocolIPTest {

	@Test
	public void printsTheSlipWithItsAttributesAndCut() throws Exception {
		try (EscPosPrinterStandIn printer = new EscPosPrinterStandIn()) {
			TermicProtocolIP termic = new TermicProtocolIP("127.0.0.1", 42);
			assertTrue(termic.connection());
			termic.writeText("CONTO", new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
			termic.writeDividerLine();
			termic.cutPaper();
			termic.disableConnection();

			String text = printer.receivedText(1);
			assertTrue(text.startsWith("\u001b@"));
			assertTrue(text.contains("\u001ba\u0001\u001bE\u0001"));
			assertTrue(text.contains("CONTO\n"));
			assertTrue(text.contains(new String(new char[42]).replace('\0', '-') + "\n"));
			assertTrue(text.endsWith("\u001dVB\u0000"));
		}
	}

	@Test
	public void printerSwitchedOffRefusesTheConnection() {
		TermicProtocolIP termic = new TermicProtocolIP("127.0.0.1", 42);
		assertFalse(termic.connection());
		assertThrows(IOException.class, () -> termic.writeText("CONTO"));
	}

	@Test
	public void nothingToPrintIsNoPrintError() {
		assertTrue(new TermicReplyPacketData(-4, "").noErrorOnPrint());
		assertFalse(new TermicReplyPacketData(-3, "").noErrorOnPrint());
		assertFalse(new TermicReplyPacketData(-4, "").isSuccess());
	}
}
