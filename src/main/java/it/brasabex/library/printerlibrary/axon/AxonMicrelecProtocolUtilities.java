package it.brasabex.library.printerlibrary.axon;

/**
 * Letture comuni delle risposte della cassa Axon.
 */
public class AxonMicrelecProtocolUtilities {

	private AxonMicrelecProtocolUtilities() {
	}

	/**
	 * Il codice di risposta e' il primo campo del testo ricevuto, per esempio "109/..." da' 109;
	 * -1 se manca o non e' un numero.
	 */
	public static int getReplyCode(String receivedString) {
		if (receivedString == null)
			return -1;
		try {
			return Integer.parseInt(receivedString.split("/")[0].trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
