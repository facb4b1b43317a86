/*
 * Holds two values, set once at construction and returned unchanged: the count is an int and the
 * amount a double.
 */
package it.brasabex.mobipos.models.rapportofinanziario;

/**
 * Refunds of the report: movements and amount.
 */
public class ItemRFResi implements java.io.Serializable {

    private int totaleMovimenti;
    private double totaleEuro;

    public ItemRFResi(int totaleMovimenti, double totaleEuro) {
        this.totaleMovimenti = totaleMovimenti;
        this.totaleEuro = totaleEuro;
    }

    public int getTotaleMovimenti() {
        return totaleMovimenti;
    }

    public double getTotaleEuro() {
        return totaleEuro;
    }
}
