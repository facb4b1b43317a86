/*
 * One product line of the financial report: category and subcategory ids, code, description,
 * pieces sold and amount, all set once by the constructor. The code and the description also have
 * a width-limited form for printed lines, and each of these is built from its plain getter.
 */
package it.brasabex.mobipos.models.rapportofinanziario;


public class ItemRFProdotti implements java.io.Serializable {

    private int idCat;
    private int idSottoCat;
    private String codice;
    private String descrizione;
    /**
     * A double, so fractional quantities such as 1.5 fit alongside whole counts.
     */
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

    /** The same, cut to the given width for a printed line. */
    public String getCodice(int lunghezza) {
        // Reads through getCodice() rather than the field, so a subclass overriding the plain
        // getter also changes the printed form.
        return it.brasabex.utilslibrary.Utils.substring(getCodice(), lunghezza);
    }

    public String getCodice() {
        return codice;
    }

    /** The same, cut to the given width for a printed line. */
    public String getDescrizione(int lunghezza) {
        return it.brasabex.utilslibrary.Utils.substring(getDescrizione(), lunghezza);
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
