/*
 * Immutable reference to the sale that a refund points back to, identified by operation type,
 * document number, date and printer serial number.
 */
package it.brasabex.library.printerlibrary.olivetti.models;

/**
 * Il documento di vendita a cui si riferisce un reso.
 */
public class RefundFiscalDocument {

	private final int opType;
	private final int documentNumber;
	/**
	 * Stored as a string without parsing, so no date format is checked here.
	 */
	private final String documentDate;
	private final String serialNumber;

	public RefundFiscalDocument(int opType, int documentNumber, String documentDate, String serialNumber) {
		this.opType = opType;
		this.documentNumber = documentNumber;
		this.documentDate = documentDate;
		this.serialNumber = serialNumber;
	}

	public int getOpType() {
		return opType;
	}

	public int getDocumentNumber() {
		return documentNumber;
	}

	public String getDocumentDate() {
		return documentDate;
	}

	public String getSerialNumber() {
		return serialNumber;
	}
}
