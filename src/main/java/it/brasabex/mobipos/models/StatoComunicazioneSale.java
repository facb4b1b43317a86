package it.brasabex.mobipos.models;

/**
 * What another till answered to a shared-rooms request: its status code (200 done, 409 not
 * written, 500 or none reached) and message.
 */
public class StatoComunicazioneSale implements java.io.Serializable {

    private final int statusCode;
    private final String message;

    public StatoComunicazioneSale(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }
}
