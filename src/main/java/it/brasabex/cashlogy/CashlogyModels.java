package it.brasabex.cashlogy;

import java.util.ArrayList;

/**
 * What the till tells the CashLogy drawer about a sale: its payments by kind. The drawer collects
 * the CASH part and gives the change.
 */
public class CashlogyModels {

    /**
     * A refill with no sale: the drawer keeps the cash put in, up to the CASH amount, until it is
     * stopped (CashlogyProtocol.OP_CANCEL); the reply is that of a payment with no change.
     */
    public static final String OP_DEPOSIT = "DEPO";

    public enum PaymentsType {
        CASH, CARD, CHECK, NOTCOLLECTED, OTHER
    }

    public static class Payment {
        private final PaymentsType type;
        private final double amount;

        public Payment(PaymentsType type, double amount) {
            this.type = type;
            this.amount = amount;
        }

        public PaymentsType getType() {
            return type;
        }

        public double getAmount() {
            return amount;
        }

        /**
         * "TYPE:cents", e.g. CASH:1250.
         */
        @Override
        public String toString() {
            return type + ":" + Math.round(amount * 100);
        }
    }

    /**
     * A command with the payments of a sale: "CHRG|CASH:1250;CARD:500".
     */
    public static String buildCommand(String operation, ArrayList<Payment> payments) {
        StringBuilder sb = new StringBuilder(operation).append('|');
        for (int i = 0; i < payments.size(); i++)
            sb.append(i > 0 ? ";" : "").append(payments.get(i));
        return sb.toString();
    }
}
