/*
 * Holds the device-independent part of a fiscal printer protocol and leaves writeCommand,
 * printNonFiscalLine and the full PDF download to subclasses. The serial number and Z-report
 * number are read with short slash-separated commands sent through writeCommand. Each read is
 * tried up to ten times and the result is cached in infoDevice, so later calls skip the printer.
 * The busy-retry fields and rowSize are only read or scaled here, so subclasses must set them and
 * infoDevice before these methods are used.
 */
package it.brasabex.library.printerlibrary.axon;

import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.library.printerlibrary.interfaces.LoggerDefault;
import it.brasabex.utilslibrary.Utils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

public abstract class AxonMicrelecProtocol implements IAxonMicrelecProtocol {

	/* numero massimo di retry nel caso la stampante sia occupata e quindi in stato busy */
	protected int MAX_RETRY_IF_BUSY;

	/* il tempo di sleep in caso di stampante in busy prima di fare un nuovo tentativo */
	protected int RETRY_TIME;

	/* la dimensione (caratteri) di stampa riga non fiscale */
	protected int rowSize;

	/**
	 * Cached device data; it stays null until a subclass sets it, and the G100 check treats null
	 * as false.
	 */
	protected InfoDeviceAxon infoDevice = null;

	protected LoggerDefault logger;

	/* il flag che indica se e' abilitato l'accodamento o meno */
	protected boolean gestioneAccodamento;

	/* il flag che indica se la seriale e' lenta o meno */
	protected boolean slowMode;

	public AxonMicrelecProtocol() {
	}

	@Override
	public boolean getIsG100() {
		return infoDevice != null ? infoDevice.isG100() : false;
	}

	/**
	 * Incremento in percentuale i parametri MAX_RETRY_IF_BUSY e RETRY_TIME se la percentuale passata come parametro e' maggiore di 15.
	 * 
	 * @param percRetry la percentuale di cui incrementare i parametri
	 */
	@Override
	public void increaseRetryParametersIfBusy(int percRetry) {
		if (percRetry > 15) {
			BigDecimal perc = new BigDecimal(percRetry);
			BigDecimal oneHundred = new BigDecimal(100);
			// The quotient keeps scale zero and rounds up, so any percentage from 16 to 100 gives
			// 1 and doubles both values, while 150 gives 1.5, rounded to 2, which triples them.
			int multiplier = perc.divide(oneHundred, RoundingMode.UP).intValue();
			MAX_RETRY_IF_BUSY = MAX_RETRY_IF_BUSY + multiplier * MAX_RETRY_IF_BUSY;
			RETRY_TIME = RETRY_TIME + multiplier * RETRY_TIME;
		}
	}

	@Override
	public void printNonFiscalMultiLine(String messaggio, WritePrinterParams params)
			throws AxonMicrelecProtocolException, IOException, InterruptedException {
		// Text is trimmed and split on word boundaries; double-width characters take two columns,
		// so a rowSize of 42 yields chunks of at most 21.
		for (String message : Utils.splitRowBySizeAndWord(messaggio.trim(), params.isDoubleWidth() ? rowSize / 2 : rowSize))
			printNonFiscalLine(message, params);
	}

	public File downloadPDFSontrino(String printerIpOrComPort, Date date, int numReceipt, int tipoReport, String recevierMail)
			throws IOException, AxonMicrelecProtocolException, InterruptedException {
		// Delegates to the six-argument overload with a null final argument.
		return this.downloadPDFSontrino(printerIpOrComPort, date, numReceipt, tipoReport, recevierMail, null);
	}

	@Override
	public String getSerialNumber() throws AxonMicrelecProtocolException, IOException, InterruptedException {
		// A non-empty cached serial number avoids querying the printer.
		if (infoDevice != null && infoDevice.getSerialNumber() != null && !infoDevice.getSerialNumber().isEmpty())
			return infoDevice.getSerialNumber();

		String serno = "";
		int retry = 0;
		AxonMicrelecReplyPacketData replyPacketData = null;
		do {
			replyPacketData = writeCommand("a/");
			if (replyPacketData.getStatus() == 0) {
				String data[] = replyPacketData.getReceivedString().split("/");
				// The reply needs at least seven slash-separated fields; field 3 holds the number
				// and field 5 the type code, whose prefix replaces "8A".
				if (data.length > 6)
					serno = data[3].replace("8A", this.serialNumberPrefixByType(data[5]));
			}
		} while (serno.isEmpty() && ++retry < 10);
		// After ten empty attempts the call fails with status -55005.
		if (serno.isEmpty())
			throw new AxonMicrelecProtocolException(new AxonMicrelecReplyPacketData(-55005, ""));
		infoDevice.setSerialNumber(serno);
		return serno;
	}

	private String serialNumberPrefixByType(String type) {
		// Unknown type codes fall through to the same prefix as TN.
		switch (type) {
		case "PD":
			return "8AMPD";
		case "CA":
			return "8AMCA";
		case "VR":
			return "8AEVR";
		case "GE":
			return "8AIGE";
		case "AO":
			return "8AIAO";
		case "CN":
			return "8AICN";
		case "GO":
			return "8AIGO";
		case "TS":
			return "8AITS";
		case "TN":
		default:
			return "8AMTN";
		}
	}

	@Override
	public int getZReportNumber() throws AxonMicrelecProtocolException, IOException, InterruptedException {
		// A non-zero cached value is returned at once; zero means it has not been read yet.
		if (infoDevice.getzClosure() != 0)
			return infoDevice.getzClosure();

		AxonMicrelecReplyPacketData replyPacketData = null;
		int zClosure = 0;

		int retry = 0;
		do {
			try {
				replyPacketData = writeCommand("i/");
				// In a do-while, continue jumps to the loop test, so a bad status still uses up
				// one of the ten attempts.
				if (replyPacketData.getStatus() != 0)
					continue;
				zClosure = Integer.parseInt(replyPacketData.getReceivedString().split("/")[5]);
			} catch (AxonMicrelecProtocolException mke) {
				// A protocol exception does not end the loop; the reply it carries is checked, and
				// otherwise the loop retries.
				replyPacketData = mke.getAxonMicrelecReplyPacketData();
				if (!AxonMicrelecReplyPacketData.isInactivePeriod(replyPacketData.getStatus()) || replyPacketData.getStatus() != 0)
					continue;
				zClosure = Integer.parseInt(replyPacketData.getReceivedString().split("/")[5]);
			}
			// One is added to field 5 of the reply, so a field of 41 is returned and cached as 42.
			zClosure++;
		} while (zClosure == 0 && ++retry < 10);
		if (zClosure == 0)
			throw new AxonMicrelecProtocolException(new AxonMicrelecReplyPacketData(-55005, ""));
		infoDevice.setzClosure(zClosure);
		return zClosure;
	}

	@Override
	public boolean canDoDigital() {
		return this.getIsG100();
	}

	@Override
	public InfoDeviceAxon getInfoDeviceAxon() {
		return infoDevice;
	}

}
