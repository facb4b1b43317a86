package it.brasabex.library.printerlibrary.epson;

import it.brasabex.library.printerlibrary.interfaces.ReplyPacketData;

/**
 * La risposta della Epson FP81II: l'esito, il codice d'errore (per esempio LAN_ERROR), lo stato
 * della stampante (2 pronta), lo stato esteso e il numero del documento fiscale.
 */
public class EpsonFP81IIReplyPacketData implements ReplyPacketData {

	private final boolean success;
	private final String code;
	private final int status;
	private final String printerStatus;
	private final int numeroOperazione;

	public EpsonFP81IIReplyPacketData(boolean success, String code, int status, String printerStatus, int numeroOperazione) {
		this.success = success;
		this.code = code;
		this.status = status;
		this.printerStatus = printerStatus;
		this.numeroOperazione = numeroOperazione;
	}

	@Override
	public boolean isSuccess() {
		return success;
	}

	public String getCode() {
		return code;
	}

	public int getStatus() {
		return status;
	}

	public int getNumeroOperazione() {
		return numeroOperazione;
	}

	@Override
	public String getErrorMessage() {
		return code + (printerStatus.isEmpty() ? "" : " (" + printerStatus + ")");
	}
}
