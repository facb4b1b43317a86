/*
 * A category or subcategory line of the financial report, with its description, pieces and total.
 */
package it.brasabex.mobipos.models.rapportofinanziario;


public class ItemRFCategorie implements java.io.Serializable {

    private int idCat;
    private int idSottoCat;
    private String descrizione;
    private double pezzi;
    private double totale;

    public ItemRFCategorie(int idCat, int idSottoCat, String descrizione, double pezzi, double totale) {
        this.idCat = idCat;
        this.idSottoCat = idSottoCat;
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

    public String getDescrizione() {
        return descrizione;
    }

    /**
     * Truncated through Utils.substring to fit the given width of a printed line.
     */
    public String getDescrizione(int lunghezza) {
        return it.brasabex.utilslibrary.Utils.substring(descrizione, lunghezza);
    }

    /**
     * Returns the same truncated text: a single description field serves both the category and the
     * subcategory.
     */
    public String getDescrizioneSottoCat(int lunghezza) {
        return getDescrizione(lunghezza);
    }

    public double getPezzi() {
        return pezzi;
    }

    public double getTotale() {
        return totale;
    }
}
