package it.brasabex.eletronicpayment.ftpa.ultroneo.models;

/**
 * Outcome of sending or cancelling an invoice: 200 when the server took it, else 404 or 500 with
 * the reason as message.
 */
public class GYBInvoiceResponse {
    private final boolean completed;
    private final int code;
    private final String message;

    public GYBInvoiceResponse(boolean completed, int code, String message) {
        this.completed = completed;
        this.code = code;
        this.message = message;
    }

    public boolean isCompleted() {
        return completed;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
