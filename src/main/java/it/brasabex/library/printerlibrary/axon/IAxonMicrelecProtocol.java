/*
 * Command replies come back as AxonMicrelecReplyPacketData, where status 0 is success and other
 * values are turned into messages by getErrors, such as 95 for the inactive period that asks for a
 * fiscal closure. Most calls may throw AxonMicrelecProtocolException, IOException or
 * InterruptedException.
 */
package it.brasabex.library.printerlibrary.axon;

import it.brasabex.library.network.Implement.IDownloadProgress;
import it.brasabex.library.printerlibrary.WritePrinterParams;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * I comandi verso una cassa Axon/Micrelec, qualunque sia il collegamento (rete, seriale o
 * servizio).
 */
public interface IAxonMicrelecProtocol {

	void connect() throws AxonMicrelecProtocolException, IOException, InterruptedException;

	void disconnect();

	boolean getIsG100();

	boolean canDoDigital();

	/**
	 * Its serial number stays null and zClosure stays 0 until they are set; version is 0 on a
	 * non-G100.
	 */
	InfoDeviceAxon getInfoDeviceAxon();

	void increaseRetryParametersIfBusy(int percRetry);

	void increaseSoTimeout(int timeout);

	/**
	 * The reply text's fields are split by "/"; AxonMicrelecProtocolUtilities.getReplyCode reads
	 * the first, so "109/..." gives 109, or -1 when it is missing.
	 */
	AxonMicrelecReplyPacketData writeCommand(String command) throws AxonMicrelecProtocolException, IOException, InterruptedException;

	void writeCommandWithoutResponse(String command) throws AxonMicrelecProtocolException, IOException, InterruptedException;

	void writeDoubleQ6() throws AxonMicrelecProtocolException, IOException, InterruptedException;

	/**
	 * Status 20, 21 or 94 is reported by getErrors as a document left open on the register.
	 */
	AxonMicrelecReplyPacketData checkPrinterStatus() throws AxonMicrelecProtocolException, IOException, InterruptedException;

	AxonMicrelecReplyPacketData checkPrinterStatus(boolean retryIfBusy) throws AxonMicrelecProtocolException, IOException, InterruptedException;

	void startQueuing() throws AxonMicrelecProtocolException, IOException, InterruptedException;

	void stopQueing() throws AxonMicrelecProtocolException, IOException, InterruptedException;

	AxonMicrelecReplyPacketData getStatusQueing() throws AxonMicrelecProtocolException, IOException, InterruptedException;

	void printChiusuraFiscale() throws AxonMicrelecProtocolException, IOException, InterruptedException;

	void printNonFiscalLine(String message, WritePrinterParams params) throws AxonMicrelecProtocolException, IOException, InterruptedException;

	/**
	 * Unlike the WritePrinterParams overload, this one has no reverse or alignment setting.
	 */
	void printNonFiscalLine(String message, boolean bold, boolean doubleHeight, boolean doubleWidth, boolean underline) throws AxonMicrelecProtocolException, IOException, InterruptedException;

	void printNonFiscalMultiLine(String message, WritePrinterParams params) throws AxonMicrelecProtocolException, IOException, InterruptedException;

	void printNonFiscalBreakLine() throws AxonMicrelecProtocolException, IOException, InterruptedException;

	void printNonFiscalEmptyLine() throws AxonMicrelecProtocolException, IOException, InterruptedException;

	void printNonFiscalEmptyLine(int lines) throws AxonMicrelecProtocolException, IOException, InterruptedException;

	String getSerialNumber() throws AxonMicrelecProtocolException, IOException, InterruptedException;

	int getZReportNumber() throws AxonMicrelecProtocolException, IOException, InterruptedException;

	/**
	 * progress gets downloadStart with the length, downloadProgress with percentages and
	 * writeExcption for errors, as IDownloadProgress declares.
	 */
	File downloadPDFSontrino(String printerIpOrComPort, Date date, int numReceipt, int tipoReport, String recevierMail, IDownloadProgress progress)
			throws IOException, AxonMicrelecProtocolException, InterruptedException;
}
