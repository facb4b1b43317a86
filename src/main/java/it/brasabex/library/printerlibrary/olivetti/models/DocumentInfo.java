package it.brasabex.library.printerlibrary.olivetti.models;

/**
 * Il numero di chiusura e di documento dell'ultimo documento della stampante Olivetti.
 */
public class DocumentInfo {

	private final int zClosure;
	private final int documentNumber;

	public DocumentInfo(int zClosure, int documentNumber) {
		this.zClosure = zClosure;
		this.documentNumber = documentNumber;
	}
}
