package it.brasabex.mobipos.models.estore;


public class OrdineValoreNutrizionale implements java.io.Serializable {

    private String descrizione;
    private String uom;
    private double totale;
    private int decimali;

    public String getDescrizione() {
        return descrizione;
    }

    public String getUom() {
        return uom;
    }

    public double getTotale() {
        return totale;
    }

    public int getDecimali() {
        return decimali;
    }
}
