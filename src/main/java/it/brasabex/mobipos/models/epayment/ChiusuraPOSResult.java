package it.brasabex.mobipos.models.epayment;


public class ChiusuraPOSResult implements java.io.Serializable {

    private String receipt;
    private String resultOfTransaction;
    private String message;

    /**
     * Esito della chiusura di un terminale: risultato ("OK"/"KO"), messaggio e scontrino del POS.
     */
    public ChiusuraPOSResult(String resultOfTransaction, String message, String receipt) {
        this.resultOfTransaction = resultOfTransaction;
        this.message = message;
        this.receipt = receipt;
    }

    public String getReceipt() {
        return receipt;
    }

    public String getResultOfTransaction() {
        return resultOfTransaction;
    }
}
