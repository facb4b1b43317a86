package it.brasabex.mobipos.models.printers;

import android.content.Context;

import it.brasabex.mobipos.R;

/**
 * Immutable outcome of one comanda print attempt: every field is final and set only by the
 * constructor.
 */
public class ComandaResponseItem {
    private final int errorCode;
    private final String message;
    private final String printerDescription;

    public ComandaResponseItem(int errorCode, String message, String printerDescription) {
        this.errorCode = errorCode;
        this.message = message;
        this.printerDescription = printerDescription;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public String getPrinterDescription() {
        return printerDescription;
    }

    @Override
    public String toString() {
        return "{Stampante : " + printerDescription + " | Messaggio(code) :" + message + "(" + errorCode + ")}";
    }

    /**
     * Restituisce il messaggio di errore in base al codice di errore
     *
     * @param c         {@link Context}
     * @param errorCode il codice di errore
     *                  Codici gestiti:
     *                  -22 cucina
     *                  -14 p_09
     *                  -4 niente da stampare
     *                  -3 stampante
     *                  altri: errore generico
     * @return una stringa con l'errore
     */
    public static String getErrorMessageFromErrorCode(Context c, int errorCode) {
        // Any code not listed here falls to the generic error text, including 0 and positive
        // values. A non-error code therefore still yields an error message.
        switch (errorCode) {
            case -22:
                return c.getString(R.string.checkErrorKitchen);
            case -4:
                return c.getString(R.string.comandaNothingToPrint);
            case -3:
                return c.getString(R.string.checkErrorPrinter);
            case -14:
                return c.getString(R.string.p_09);
            default:
                return c.getString(R.string.generic_error);
        }
    }
}
