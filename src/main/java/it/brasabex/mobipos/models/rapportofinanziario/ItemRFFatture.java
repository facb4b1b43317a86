/*
 * Both values are set once in the constructor and read only through the two getters; nothing here
 * sums or checks them.
 */
package it.brasabex.mobipos.models.rapportofinanziario;

/**
 * Invoices of the report: count and amount.
 */
public class ItemRFFatture implements java.io.Serializable {

    private int numero;
    private double totaleEuro;

    public ItemRFFatture(int numero, double totaleEuro) {
        this.numero = numero;
        this.totaleEuro = totaleEuro;
    }

    public int getNumero() {
        return numero;
    }

    public double getTotaleEuro() {
        return totaleEuro;
    }
}
