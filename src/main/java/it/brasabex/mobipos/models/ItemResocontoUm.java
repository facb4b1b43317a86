package it.brasabex.mobipos.models;

/**
 * Quantita' e totale venduti per una unita' di misura, nei resoconti di magazzino e di scarto.
 */
public class ItemResocontoUm {

    private final double qty;
    private final double totale;

    public ItemResocontoUm(double qty, double totale) {
        this.qty = qty;
        this.totale = totale;
    }

    public double getQty() {
        return qty;
    }

    public double getTotale() {
        return totale;
    }
}
