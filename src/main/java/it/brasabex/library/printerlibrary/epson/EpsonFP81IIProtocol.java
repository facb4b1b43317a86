package it.brasabex.library.printerlibrary.epson;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.library.printerlibrary.interfaces.LoggerDefault;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * La Epson FP81II riceve i comandi come buste SOAP in POST su /cgi-bin/fpmate.cgi e risponde con
 * un elemento response (success, code, status) e le informazioni aggiuntive in addInfo.
 */
public class EpsonFP81IIProtocol {

	private static final String DIRECT_IO_MATRICOLA = "3217";
	private static final String DIRECT_IO_RT_MODE = "1138";
	private static final String DIRECT_IO_RT_FILE_TO_SEND = "1139";
	private static final String DIRECT_IO_PERIODO_INATTIVO = "1140";
	private static final String DIRECT_IO_ARROTONDAMENTO = "4231";

	private final String endpoint;
	private final LoggerDefault logger;

	public EpsonFP81IIProtocol(String ip, LoggerDefault logger) {
		this.endpoint = "http://" + ip + "/cgi-bin/fpmate.cgi?devid=local_printer&timeout=10000";
		this.logger = logger;
	}

	/**
	 * Una stampante che non risponde da' esito false, codice LAN_ERROR e stato 0; una risposta
	 * senza elemento response da' FP_NO_ANSWER.
	 */
	public EpsonFP81IIReplyPacketData sendCommandToPrinter(String xml) {
		Document document = send(xml);
		if (document == null)
			return new EpsonFP81IIReplyPacketData(false, "LAN_ERROR", 0, "", 0);
		Element response = (Element) document.getElementsByTagName("response").item(0);
		if (response == null)
			return new EpsonFP81IIReplyPacketData(false, "FP_NO_ANSWER", 0, "", 0);
		String numero = text(document, "fiscalReceiptNumber");
		return new EpsonFP81IIReplyPacketData(Boolean.parseBoolean(response.getAttribute("success")),
				response.getAttribute("code"),
				Integer.parseInt(response.getAttribute("status")),
				text(document, "printerStatus"),
				numero.isEmpty() ? 0 : Integer.parseInt(numero));
	}

	private Document send(String xml) {
		try {
			logger.writeLog("EPSON FP81II - SEND " + xml);
			HttpResponse httpResponse = HttpRequestMaker.getInstance().makeXMLRequest(endpoint, xml, null);
			logger.writeLog("EPSON FP81II - RECEIVED " + httpResponse.getHttpCode() + " " + httpResponse.getResponse());
			if (httpResponse.getHttpCode() != 200)
				return null;
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(httpResponse.getResponse())));
		} catch (Exception e) {
			logger.writeLog("EPSON FP81II - ERROR " + e.getMessage());
			return null;
		}
	}

	private static String text(Document document, String tag) {
		NodeList nodes = document.getElementsByTagName(tag);
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
	}

	private static String printerCommand(String command) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><printerCommand>"
				+ command + "</printerCommand></s:Body></s:Envelope>";
	}

	/**
	 * Invia un comando directIO e restituisce i dati della risposta, vuoti se la stampante non
	 * risponde.
	 */
	private String directIO(String command) {
		Document document = send(printerCommand("<directIO command=\"" + command + "\" data=\"01\" />"));
		return document == null ? "" : text(document, "responseData");
	}

	private int directIOInt(String command) {
		try {
			return Integer.parseInt(directIO(command));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String getMatricola() {
		return directIO(DIRECT_IO_MATRICOLA);
	}

	public String rtMode() {
		return directIO(DIRECT_IO_RT_MODE);
	}

	public int getNumberRtFileToSend() {
		return directIOInt(DIRECT_IO_RT_FILE_TO_SEND);
	}

	/**
	 * 1 se la stampante e' in periodo di inattivita' e chiede la chiusura fiscale.
	 */
	public int periodoInattivo() {
		return directIOInt(DIRECT_IO_PERIODO_INATTIVO);
	}

	public boolean arrotondamentoAttivo() {
		return directIOInt(DIRECT_IO_ARROTONDAMENTO) == 1;
	}

	/**
	 * Il numero dell'ultima chiusura fiscale, letto dallo stato della stampante; 0 se non risponde.
	 */
	public int getZReport() {
		Document document = send(printerCommand("<queryPrinterStatus operator=\"1\" />"));
		String zRep = document == null ? "" : text(document, "zRepNumber");
		return zRep.isEmpty() ? 0 : Integer.parseInt(zRep);
	}
}
