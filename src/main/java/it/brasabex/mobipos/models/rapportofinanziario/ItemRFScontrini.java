/*
 * Holds five report totals, all set in one constructor call and each read through its own getter.
 * No total is derived from another here.
 */
package it.brasabex.mobipos.models.rapportofinanziario;

/**
 * Receipts of the report: takings, count, pieces, and the discounts given on them.
 */
public class ItemRFScontrini implements java.io.Serializable {

    private double totaleEuroScontrini;
    private int totaleNumeroScontrini;
    /**
     * A double, so fractional quantities add up without being rounded to whole units.
     */
    private double totalePezzi;
    /**
     * The discount amount and its movement count sit apart from the receipt totals; this class
     * does not settle whether the receipt amount already has discounts taken off.
     */
    private double totaleEuroSconti;
    private int totaleMovimentiSconti;

    public ItemRFScontrini(double totaleEuroScontrini, int totaleNumeroScontrini, double totalePezzi, double totaleEuroSconti, int totaleMovimentiSconti) {
        this.totaleEuroScontrini = totaleEuroScontrini;
        this.totaleNumeroScontrini = totaleNumeroScontrini;
        this.totalePezzi = totalePezzi;
        this.totaleEuroSconti = totaleEuroSconti;
        this.totaleMovimentiSconti = totaleMovimentiSconti;
    }

    public double getTotaleEuroScontrini() {
        return totaleEuroScontrini;
    }

    public int getTotaleNumeroScontrini() {
        return totaleNumeroScontrini;
    }

    public double getTotalePezzi() {
        return totalePezzi;
    }

    public double getTotaleEuroSconti() {
        return totaleEuroSconti;
    }

    public int getTotaleMovimentiSconti() {
        return totaleMovimentiSconti;
    }
}
