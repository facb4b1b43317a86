package it.brasabex.mobipos.models.waage;

/**
 * Esito di un comando alla bilancia Waage: il messaggio (COMPLETED, EXCEPTION o l'errore
 * riconosciuto) e, quando c'è, la stringa ricevuta dalla bilancia.
 */
public class WaageResponse {
    private final String message;
    private final String receivedString;

    public WaageResponse(String message) {
        this(message, null);
    }

    public WaageResponse(String message, String receivedString) {
        this.message = message;
        this.receivedString = receivedString;
    }

    public String getMessage() {
        return message;
    }

    public String getReceivedString() {
        return receivedString;
    }
}
