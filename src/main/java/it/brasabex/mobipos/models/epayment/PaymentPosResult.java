/*
 * Carries the outcome of one POS payment: result code, message, receipt text, number of tickets
 * and amount, plus a Satispay payment id. The five-argument constructor delegates with an empty
 * id, and since the id has no setter it stays fixed after construction. The amount is stored raw
 * by the constructor and setTotale and is rounded only when read.
 */
package it.brasabex.mobipos.models.epayment;

import it.brasabex.utilslibrary.Precision;

public class PaymentPosResult {
    private String idPaymentSatispay;
    private String resultPayment;
    private String message;
    private String ricevuta;
    private int numOfTicket;
    private double totale;

    public PaymentPosResult(String resultPayment, String message, String ricevuta, int numOfTicket, double totale) {
        this("", resultPayment, message, ricevuta, numOfTicket, totale);
    }

    public PaymentPosResult(String idPaymentSatispay, String resultPayment, String message, String ricevuta, int numOfTicket, double totale) {
        this.idPaymentSatispay = idPaymentSatispay;
        this.resultPayment = resultPayment;
        this.message = message;
        this.ricevuta = ricevuta;
        this.numOfTicket = numOfTicket;
        this.totale = totale;
    }

    public String getResultPayment() {
        return resultPayment;
    }

    /**
     * Writes the same field as setResultPayment; the two setters are interchangeable.
     */
    public void setResult(String resultPayment) {
        this.resultPayment = resultPayment;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setResultPayment(String resultPayment) {
        this.resultPayment = resultPayment;
    }

    public String getRicevuta() {
        return ricevuta;
    }

    public void setRicevuta(String ricevuta) {
        this.ricevuta = ricevuta;
    }

    public int getNumOfTicket() {
        return numOfTicket;
    }

    public void setNumOfTicket(int numOfTicket) {
        this.numOfTicket = numOfTicket;
    }

    /**
     * Rounds to two decimals on every read; for example a stored 7.125 is returned as 7.13.
     */
    public double getTotale() {
        // 4 = round half up
        return Precision.round(totale, 2, 4);
    }

    public void setTotale(double totale) {
        this.totale = totale;
    }

    public String getIdPaymentSatispay() {
        return idPaymentSatispay;
    }
}
