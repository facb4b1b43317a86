package it.brasabex.mobipos.models.rapportofinanziario;


public class ItemRFProdotti implements java.io.Serializable {

    private String codice;
    private String descrizione;
    private double pezzi;
    private double totale;

    public ItemRFProdotti(String codice, String descrizione, double pezzi, double totale) {
        this.codice = codice;
        this.descrizione = descrizione;
        this.pezzi = pezzi;
        this.totale = totale;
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
