package it.brasabex.mobipos.models.rapportofinanziario;

/**
 * A count and an amount of the report (covers, tips, deposits, service).
 */
public class ItemRFTotali implements java.io.Serializable {

    private int totaleNumero;
    private double totaleEuro;

    public ItemRFTotali(int totaleNumero, double totaleEuro) {
        this.totaleNumero = totaleNumero;
        this.totaleEuro = totaleEuro;
    }

    public int getTotaleNumero() {
        return totaleNumero;
    }

    public double getTotaleEuro() {
        return totaleEuro;
    }
}
