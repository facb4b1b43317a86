package it.brasabex.library.printerlibrary.axon;

import it.brasabex.library.printerlibrary.interfaces.ReplyPacketData;

/**
 * La risposta della cassa Axon: lo stato (0 riuscito, positivo lo stato della cassa, -5500..
 * gli errori rilevati dall'app) e il testo ricevuto, i cui campi sono separati da "/".
 */
public class AxonMicrelecReplyPacketData implements ReplyPacketData {

	/* lo stato con cui la cassa segnala il periodo di inattivita': va fatta la chiusura fiscale */
	public static final int INACTIVE_PERIOD = 95;

	private int status;
	private final String receivedString;

	public AxonMicrelecReplyPacketData(int status, String receivedString) {
		this.status = status;
		this.receivedString = receivedString;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getReceivedString() {
		return receivedString;
	}

	@Override
	public boolean isSuccess() {
		return status == 0;
	}

	@Override
	public String getErrorMessage() {
		return getErrors(status);
	}

	public static boolean isInactivePeriod(int status) {
		return status == INACTIVE_PERIOD;
	}

	public static String getErrors(int status) {
		switch (status) {
		case 0:
			return "Nessun errore";
		case -55002:
			return "Errore di comunicazione con la cassa";
		case -55003:
			return "Cassa non raggiungibile";
		case -55005:
			return "La cassa ha rifiutato il comando";
		case -550019:
			return "Carta esaurita";
		case -550021:
			return "Nessun prodotto da stampare";
		case 20:
		case 21:
		case 94:
			return "Documento aperto sulla cassa";
		case INACTIVE_PERIOD:
			return "Periodo di inattivita': eseguire la chiusura fiscale";
		default:
			return "Errore della cassa (stato " + status + ")";
		}
	}
}
