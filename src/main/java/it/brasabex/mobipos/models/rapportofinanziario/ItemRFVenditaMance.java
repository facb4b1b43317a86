/*
 * One row of a report section: a description, a count kept as text, and a total. All three are set
 * once and only read afterwards.
 */
package it.brasabex.mobipos.models.rapportofinanziario;


public class ItemRFVenditaMance implements java.io.Serializable {

    private String descrizione;
    /**
     * A String, not a number, so it is shown as given and cannot be summed without being parsed.
     */
    private String battute;
    private double totale;

    public ItemRFVenditaMance(String descrizione, String battute, double totale) {
        this.descrizione = descrizione;
        this.battute = battute;
        this.totale = totale;
    }

    /** The same, cut to the given width for a printed line. */
    public String getDescrizione(int lunghezza) {
        return it.brasabex.utilslibrary.Utils.substring(getDescrizione(), lunghezza);
    }

    public String getDescrizione() {
        return descrizione;
    }

    public String getBattute() {
        return battute;
    }

    public double getTotale() {
        return totale;
    }
}
