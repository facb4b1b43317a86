package it.brasabex.mobipos.models.rapportofinanziario;


public class ItemRFVenditaCameriere implements java.io.Serializable {

    private double valoreEuro;
    private String pzCoperto;

    public double getValoreEuro() {
        return valoreEuro;
    }

    public String getPzCoperto() {
        return pzCoperto;
    }
}
