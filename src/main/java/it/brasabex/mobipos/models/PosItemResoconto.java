/*
 * Immutable record of a payment label, a total, a paid flag and a PaymentPosResult, all set in the
 * constructor.
 */
package it.brasabex.mobipos.models;

import it.brasabex.mobipos.models.epayment.PaymentPosResult;

public class PosItemResoconto {

    private final String pagamento;
    private final double totale;
    //Indica se il conto è stato pagato utilizzando questa scheda
    private final boolean isPaid;
    private final PaymentPosResult paymentPosResult;

    public PosItemResoconto(String pagamento, double totale, boolean isPaid, PaymentPosResult paymentPosResult) {
        this.pagamento = pagamento;
        this.totale = totale;
        this.isPaid = isPaid;
        this.paymentPosResult = paymentPosResult;
    }

    public String getPagamento() {
        return pagamento;
    }

    public double getTotale() {
        return totale;
    }

    public boolean isPaid() {
        return isPaid;
    }

    /**
     * Returns the PaymentPosResult passed to the constructor as it is, which may be null since it
     * is never checked.
     */
    public PaymentPosResult getArgenteaPaymentResult() {
        return paymentPosResult;
    }
}
