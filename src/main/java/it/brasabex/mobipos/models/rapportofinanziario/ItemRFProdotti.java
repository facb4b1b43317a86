package it.brasabex.mobipos.models.rapportofinanziario;


public class ItemRFProdotti implements java.io.Serializable {

    private int idCat;
    private int idSottoCat;
    private String codice;
    private String descrizione;
    private double pezzi;
    private double totale;

    public ItemRFProdotti(int idCat, int idSottoCat, String codice, String descrizione, double pezzi, double totale) {
        this.idCat = idCat;
        this.idSottoCat = idSottoCat;
        this.codice = codice;
        this.descrizione = descrizione;
        this.pezzi = pezzi;
        this.totale = totale;
    }

    public int getIdCat() {
        return idCat;
    }

    public int getIdSottoCat() {
        return idSottoCat;
    }

    public String getCodice() {
        return codice;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public double getPezzi() {
        return pezzi;
    }

    public double getTotale() {
        return totale;
    }
}
