/*
 * Immutable description of the sale document to void: opType, number, date and serial number
 * identify it, and a free description is stored alongside.
 */
package it.brasabex.library.printerlibrary.olivetti.models;

/**
 * Il documento di vendita da annullare.
 */
public class VoidFiscalDocument {

	private final int opType;
	private final int documentNumber;
	/**
	 * Kept as a plain string with no format check, so its form is whatever the caller passes.
	 */
	private final String documentDate;
	private final String serialNumber;
	private final String description;

	public VoidFiscalDocument(int opType, int documentNumber, String documentDate, String serialNumber, String description) {
		this.opType = opType;
		this.documentNumber = documentNumber;
		this.documentDate = documentDate;
		this.serialNumber = serialNumber;
		this.description = description;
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

	public String getDescription() {
		return description;
	}
}
