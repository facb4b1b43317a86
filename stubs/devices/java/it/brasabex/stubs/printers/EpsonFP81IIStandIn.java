/*
 * Stand-in for the Epson FP81II fiscal printer: takes the SOAP commands posted to
 * /cgi-bin/fpmate.cgi, keeps them, numbers the fiscal receipts and Z reports it is sent, answers
 * directIO queries from its settings and rejects what is not a well-formed printer command.
 */
package it.brasabex.stubs.printers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EpsonFP81IIStandIn extends HttpPrinterStandIn {

	private final Map<String, String> directIO = new HashMap<>();
	private int fiscalReceiptNumber;
	private int zRepNumber;

	public EpsonFP81IIStandIn() throws IOException {
		super(0, "/cgi-bin/fpmate.cgi");
		directIO.put("3217", "99MEY000123");
		directIO.put("1138", "RT");
		directIO.put("1139", "0");
		directIO.put("1140", "0");
		directIO.put("4231", "0");
		directIO.put("1137", "");
	}

	/** Sets what the printer answers to a directIO command. */
	public void setDirectIO(String command, String data) {
		directIO.put(command, data);
	}

	/**
	 * Nothing is printed here, unlike on the real printer: every command that parses and whose
	 * first tag starts with "printer" gets success, status 2 and printerStatus 20010, unless it is
	 * a directIO code missing from the table.
	 */
	@Override
	protected synchronized String answer(String body) {
		Element command;
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
			command = first((Element) document.getElementsByTagName("s:Body").item(0));
		} catch (Exception e) {
			return reply(false, "PARSER_ERROR", 0, "");
		}
		if (command == null || !command.getTagName().startsWith("printer"))
			return reply(false, "PRINTER_ERROR", 0, "");
		String responseData = "";
		if (command.getElementsByTagName("endFiscalReceipt").getLength() > 0)
			fiscalReceiptNumber++;
		if (command.getElementsByTagName("printZReport").getLength() > 0) {
			zRepNumber++;
			fiscalReceiptNumber = 0;
		}
		if (command.getElementsByTagName("directIO").getLength() > 0) {
			String code = ((Element) command.getElementsByTagName("directIO").item(0)).getAttribute("command");
			if (!directIO.containsKey(code))
				return reply(false, "PRINTER_ERROR", 0, "");
			responseData = directIO.get(code);
		}
		return reply(true, "", 2, responseData);
	}

	private static Element first(Element parent) {
		for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		return null;
	}

	private String reply(boolean success, String code, int status, String responseData) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ "<response success=\"" + success + "\" code=\"" + code + "\" status=\"" + status + "\"><addInfo>"
				+ "<printerStatus>" + (success ? "20010" : "20110") + "</printerStatus>"
				+ "<fiscalReceiptNumber>" + fiscalReceiptNumber + "</fiscalReceiptNumber>"
				+ "<zRepNumber>" + zRepNumber + "</zRepNumber>"
				+ "<responseData>" + responseData + "</responseData>"
				+ "</addInfo></response></soapenv:Body></soapenv:Envelope>";
	}
}
