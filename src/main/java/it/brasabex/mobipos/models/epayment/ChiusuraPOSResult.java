package it.brasabex.mobipos.models.epayment;


public class ChiusuraPOSResult implements java.io.Serializable {

    private String receipt;
    private String resultOfTransaction;

    public String getReceipt() {
        return receipt;
    }

    public String getResultOfTransaction() {
        return resultOfTransaction;
    }
}
