/*
 * All three values are set once in the constructor and read only through getters.
 */
package it.brasabex.mobipos.models.rapportofinanziario;

/**
 * Voided receipts of the report: count, amount and pieces.
 */
public class ItemRFAnnulli implements java.io.Serializable {

    private int numero;
    private double totale;
    /**
     * A double, so fractional counts such as 1.5 are kept.
     */
    private double totalePezzi;

    public ItemRFAnnulli(int numero, double totale, double totalePezzi) {
        this.numero = numero;
        this.totale = totale;
        this.totalePezzi = totalePezzi;
    }

    public int getNumero() {
        return numero;
    }

    public double getTotale() {
        return totale;
    }

    public double getTotalePezzi() {
        return totalePezzi;
    }
}
