package it.brasabex.mobipos.models.rapportofinanziario;


public class ItemRFCategorie implements java.io.Serializable {

    private int idCat;
    private int idSottoCat;
    private double totale;
    private String pezzi;

    public int getIdCat() {
        return idCat;
    }

    public int getIdSottoCat() {
        return idSottoCat;
    }

    public double getTotale() {
        return totale;
    }

    public String getPezzi() {
        return pezzi;
    }
}
