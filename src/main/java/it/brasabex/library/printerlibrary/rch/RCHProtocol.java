package it.brasabex.library.printerlibrary.rch;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.library.printerlibrary.interfaces.LoggerDefault;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * La RCH Print!F riceve i documenti Service (una cmd per comando) in POST su /service.cgi e
 * risponde con lo stato in Request e, per le interrogazioni, il dato in answer.
 */
public class RCHProtocol {

	private static final String QUERY_STATUS = "<</?s";
	private static final String QUERY_MATRICOLA = "<</?m";
	private static final String QUERY_NUMERO = "<</?d";
	private static final String QUERY_RT = "<</?R";
	private static final String QUERY_INATTIVO = "<</?i";

	private final String endpoint;
	private final LoggerDefault logger;

	public RCHProtocol(String ip, LoggerDefault logger) {
		this.endpoint = "http://" + ip + "/service.cgi";
		this.logger = logger;
	}

	private Document send(String xml) {
		try {
			logger.writeLog("RCH - SEND " + xml);
			HttpResponse httpResponse = HttpRequestMaker.getInstance().makeXMLRequest(endpoint, xml, null);
			logger.writeLog("RCH - RECEIVED " + httpResponse.getHttpCode() + " " + httpResponse.getResponse());
			if (httpResponse.getHttpCode() != 200)
				return null;
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(httpResponse.getResponse())));
		} catch (Exception e) {
			logger.writeLog("RCH - ERROR " + e.getMessage());
			return null;
		}
	}

	private static int number(Document document, String tag) {
		NodeList nodes = document.getElementsByTagName(tag);
		return nodes.getLength() > 0 ? Integer.parseInt(nodes.item(0).getTextContent().trim()) : 0;
	}

	/**
	 * Una stampante che non risponde da' il codice d'errore -1.
	 */
	public RCHReplyPackedData sendCommandToPrinter(String xml) {
		Document document = send(xml);
		if (document == null)
			return new RCHReplyPackedData(0, 0, 0, -1, 0);
		return new RCHReplyPackedData(number(document, "printerError"), number(document, "paperEnd"),
				number(document, "coverOpen"), number(document, "errorCode"), number(document, "busy"));
	}

	private static String service(String command) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Service><cmd>" + command.replace("<", "&lt;") + "</cmd></Service>";
	}

	/**
	 * Il dato di un'interrogazione, null se la stampante non risponde.
	 */
	private String query(String command) {
		Document document = send(service(command));
		if (document == null)
			return null;
		NodeList nodes = document.getElementsByTagName("answer");
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
	}

	public RCHReplyPackedData getStatus() {
		return sendCommandToPrinter(service(QUERY_STATUS));
	}

	public String getMatricola() {
		String matricola = query(QUERY_MATRICOLA);
		return matricola == null ? "" : matricola;
	}

	/**
	 * Il numero dell'ultimo documento commerciale, 0 se non letto.
	 */
	public int getNumero() {
		String numero = query(QUERY_NUMERO);
		return numero == null || numero.isEmpty() ? 0 : Integer.parseInt(numero);
	}

	/**
	 * Il tipo di stampante (MF o RT), null se non letto.
	 */
	public String rtStatus() {
		return query(QUERY_RT);
	}

	/**
	 * La risposta e' "periodo inattivo/file pendenti", per esempio "1/3"; senza risposta 0/0.
	 */
	public RchHidleStatus getStatoInattivo() {
		String answer = query(QUERY_INATTIVO);
		if (answer == null || !answer.contains("/"))
			return new RchHidleStatus(0, 0);
		String[] fields = answer.split("/");
		return new RchHidleStatus(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]));
	}
}
