/*
 * Stand-in for the RCH Print!F fiscal printer: takes the Service documents posted to
 * /service.cgi, keeps them, runs their cmd lines (a "=" command is accepted, the "=T" payments
 * close the document's receipt and number it, "<</?" queries are answered from its state) and
 * answers with the Request status; a line that is neither gives error code 1.
 */
package it.brasabex.stubs.printers;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RCHPrintFStandIn extends HttpPrinterStandIn {

	private static final Pattern CMD = Pattern.compile("<cmd>(.*?)</cmd>", Pattern.DOTALL);

	private int numero;
	private int noWorkingPeriod;
	private int pendingFiles;

	public RCHPrintFStandIn() throws IOException {
		super(0, "/service.cgi");
	}

	/** Sets the inactive-period flag and the count of RT files not yet sent. */
	public void setInactivity(int noWorkingPeriod, int pendingFiles) {
		this.noWorkingPeriod = noWorkingPeriod;
		this.pendingFiles = pendingFiles;
	}

	@Override
	protected synchronized String answer(String body) {
		int errorCode = 0;
		boolean receiptClosed = false;
		String answer = null;
		Matcher matcher = CMD.matcher(body);
		while (matcher.find() && errorCode == 0) {
			String cmd = matcher.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").trim();
			if (cmd.startsWith("<</?")) {
				switch (cmd.substring(4)) {
				case "s":
					break;
				case "m":
					answer = "72MU0012345";
					break;
				case "d":
					answer = String.valueOf(numero);
					break;
				case "R":
					answer = "RT";
					break;
				case "i":
					answer = noWorkingPeriod + "/" + pendingFiles;
					break;
				default:
					errorCode = 1;
				}
			} else if (cmd.startsWith("=")) {
				receiptClosed |= cmd.startsWith("=T");
			} else {
				errorCode = 1;
			}
		}
		if (receiptClosed && errorCode == 0)
			numero++;
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Service><Request>"
				+ "<errorCode>" + errorCode + "</errorCode><printerError>0</printerError>"
				+ "<paperEnd>0</paperEnd><coverOpen>0</coverOpen><busy>0</busy></Request>"
				+ (answer != null ? "<answer>" + answer + "</answer>" : "")
				+ "</Service>";
	}
}
