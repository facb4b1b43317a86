/*
 * Pairs a paid flag with the PaymentPosResult of an electronic payment; both can be changed after
 * construction, and the one-argument constructor leaves the result null until setPaymentPosResult
 * is called.
 */
package it.brasabex.mobipos.models.epayment;


public class ElectronicPaymentItem implements java.io.Serializable {

    private boolean payed;
    private PaymentPosResult paymentPosResult;

    public ElectronicPaymentItem(boolean payed) {
        this.payed = payed;
    }

    public ElectronicPaymentItem(boolean payed, PaymentPosResult paymentPosResult) {
        this.payed = payed;
        this.paymentPosResult = paymentPosResult;
    }

    public boolean isPayed() {
        return payed;
    }

    public void setPayed(boolean payed) {
        this.payed = payed;
    }

    public void setPaymentPosResult(PaymentPosResult paymentPosResult) {
        this.paymentPosResult = paymentPosResult;
    }

    public PaymentPosResult getPaymentPosResult() {
        return paymentPosResult;
    }
}
