/*
 * Holds the five status numbers read from an RCH printer reply and turns them into a success flag
 * and an Italian message. RCHProtocol builds it from the reply tags, or with errorCode -1 when no
 * reply came.
 */
package it.brasabex.library.printerlibrary.rch;

import it.brasabex.library.printerlibrary.interfaces.ReplyPacketData;

/**
 * Lo stato che la RCH restituisce a ogni documento: errore della stampante, fine carta, coperchio
 * aperto, codice d'errore del comando (-1 stampante non raggiungibile, -2 eccezione) e occupata.
 */
public class RCHReplyPackedData implements ReplyPacketData {

	private final int printerError;
	private final int paperEnd;
	private final int coverOpen;
	private final int errorCode;
	private final int busy;

	/**
	 * All zeros, which reads as success with an empty message.
	 */
	public RCHReplyPackedData() {
		this(0, 0, 0, 0, 0);
	}

	public RCHReplyPackedData(int printerError, int paperEnd, int coverOpen, int errorCode, int busy) {
		this.printerError = printerError;
		this.paperEnd = paperEnd;
		this.coverOpen = coverOpen;
		this.errorCode = errorCode;
		this.busy = busy;
	}

	public int getPaperEnd() {
		return paperEnd;
	}

	public int getCoverOpen() {
		return coverOpen;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getBusy() {
		return busy;
	}

	@Override
	public boolean isSuccess() {
		// Paper end, open cover and busy play no part here; only errorCode and printerError decide
		// the result.
		return errorCode == 0 && printerError == 0;
	}

	@Override
	public String getErrorMessage() {
		switch (errorCode) {
		case 0:
			// With errorCode 0 the printer error still shows: for example, printerError 5 gives
			// "Errore stampante 5".
			return printerError == 0 ? "" : "Errore stampante " + printerError;
		case -1:
			return "Stampante non raggiungibile";
		case -2:
			return "Eccezione durante la stampa";
		default:
			return "Errore comando " + errorCode;
		}
	}
}
