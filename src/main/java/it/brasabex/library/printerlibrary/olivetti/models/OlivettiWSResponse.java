package it.brasabex.library.printerlibrary.olivetti.models;

/**
 * La risposta del web service Olivetti: il codice, la sua descrizione e il testo ricevuto.
 */
public class OlivettiWSResponse {

	private final int status;
	private final String details;
	private final String rawResponse;

	public OlivettiWSResponse(int status, String details, String rawResponse) {
		this.status = status;
		this.details = details;
		this.rawResponse = rawResponse;
	}
}
