package it.brasabex.mobipos.models.rapportofinanziario;


public class ItemRFVenditaMance implements java.io.Serializable {

    private double totale;
    private String battute;

    public double getTotale() {
        return totale;
    }

    public String getBattute() {
        return battute;
    }
}
