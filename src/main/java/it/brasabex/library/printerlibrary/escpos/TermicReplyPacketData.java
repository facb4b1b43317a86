package it.brasabex.library.printerlibrary.escpos;

import it.brasabex.library.printerlibrary.interfaces.ReplyPacketData;

/**
 * L'esito di una stampa su stampante termica: 0 riuscita, -2 eccezione, -3 stampante non
 * raggiungibile, -4 niente da stampare.
 */
public class TermicReplyPacketData implements ReplyPacketData {

	private final int status;
	private final String errorMessage;

	public TermicReplyPacketData(int status, String errorMessage) {
		this.status = status;
		this.errorMessage = errorMessage;
	}

	public int getStatus() {
		return status;
	}

	@Override
	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public boolean isSuccess() {
		return status == 0;
	}

	/**
	 * Niente da stampare (-4) non e' un errore di stampa.
	 */
	public boolean noErrorOnPrint() {
		return status == 0 || status == -4;
	}
}
