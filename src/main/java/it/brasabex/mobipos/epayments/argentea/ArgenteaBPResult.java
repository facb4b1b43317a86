package it.brasabex.mobipos.epayments.argentea;

/**
 * Esito di un'operazione Argentea sui buoni pasto: risultato ("OK"/"KO"), messaggio e dati
 * dell'operazione (un ArgenteaBPAck dopo una dematerializzazione riuscita).
 */
public class ArgenteaBPResult {
    private final String result;
    private final String message;
    private final Object data;

    public ArgenteaBPResult(String result, String message, Object data) {
        this.result = result;
        this.message = message;
        this.data = data;
    }

    public String getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
