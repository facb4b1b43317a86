package it.brasabex.cashmaticalibray.protocol;

/**
 * End of a CashMatic payment: the result byte (-16, 0xF0, done), the amount inserted, the change
 * given, the change the drawer could not give and the module error (-84 coins, -85 notes).
 */
public class ResultTransaction {
    private final int result;
    private final double amount;
    private final double amountDispense;
    private final double amountNotDispense;
    private final int error;

    public ResultTransaction(int result, double amount, double amountDispense, double amountNotDispense, int error) {
        this.result = result;
        this.amount = amount;
        this.amountDispense = amountDispense;
        this.amountNotDispense = amountNotDispense;
        this.error = error;
    }

    public int getResult() {
        return result;
    }

    public double getAmount() {
        return amount;
    }

    public double getAmountDispense() {
        return amountDispense;
    }

    public double getAmountNotDispense() {
        return amountNotDispense;
    }

    public int getError() {
        return error;
    }

    /**
     * Italian text of a result byte.
     */
    public static String traduceMessage(int result) {
        switch (result) {
            case CashMatic.RS_OK:
                return "Operazione completata";
            case CashMatic.RS_BUSY:
                return "Cassetto occupato in un'altra operazione";
            case CashMatic.RS_AUTH:
                return "Autenticazione non valida";
            case CashMatic.RS_NO_OPERATION:
                return "Nessuna operazione in corso";
            case CashMatic.RS_CANCELLED:
                return "Operazione annullata";
            default:
                return "Errore del cassetto (" + result + ")";
        }
    }
}
