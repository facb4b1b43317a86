/*
 * Immutable request to print the electronic journal; type and the from and to bounds are stored as
 * given, with the bounds kept as unparsed strings.
 */
package it.brasabex.library.printerlibrary.olivetti.models;

/**
 * La stampa del giornale elettronico tra due date.
 */
public class EJPrintRequest {

	private final int type;
	private final String from;
	private final String to;

	public EJPrintRequest(int type, String from, String to) {
		this.type = type;
		this.from = from;
		this.to = to;
	}

	public int getType() {
		return type;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}
}
