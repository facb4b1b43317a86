/*
 * One time-slot line of the financial report: its description, the receipts issued and their
 * total.
 */
package it.brasabex.mobipos.models.rapportofinanziario;


public class ItemRFFasciaOraria implements java.io.Serializable {

    private String descrizione;
    private int numScontrini;
    /**
     * The total is a float, unlike the double totals of other report lines, so it carries fewer
     * significant digits.
     */
    private float totale;

    public ItemRFFasciaOraria(String descrizione, int numScontrini, float totale) {
        this.descrizione = descrizione;
        this.numScontrini = numScontrini;
        this.totale = totale;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public int getNumScontrini() {
        return numScontrini;
    }

    public float getTotale() {
        return totale;
    }
}
