package it.brasabex.mobipos.models.rapportofinanziario;


public class ItemRFProdotti implements java.io.Serializable {

    private double totale;
    private String pezzi;

    public double getTotale() {
        return totale;
    }

    public String getPezzi() {
        return pezzi;
    }
}
