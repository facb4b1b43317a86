/*
 * A per-day line of pay card figures in the financial report. Issued receipts and collected
 * receipts are kept as separate count and total pairs, fixed at construction.
 */
package it.brasabex.mobipos.models.rapportofinanziario;


public class ItemRFPayCardGiorni implements java.io.Serializable {

    private String descrizione;
    private int numScontriniEmessi;
    /**
     * Totals are floats while counts are ints.
     */
    private float totaleEmessi;
    private int numScontriniRiscossi;
    private float totaleRiscossi;

    /**
     * Each count is followed by its total: issued count, issued total, collected count, collected
     * total.
     */
    public ItemRFPayCardGiorni(String descrizione, int numScontriniEmessi, float totaleEmessi, int numScontriniRiscossi, float totaleRiscossi) {
        this.descrizione = descrizione;
        this.numScontriniEmessi = numScontriniEmessi;
        this.totaleEmessi = totaleEmessi;
        this.numScontriniRiscossi = numScontriniRiscossi;
        this.totaleRiscossi = totaleRiscossi;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public int getNumScontriniEmessi() {
        return numScontriniEmessi;
    }

    public float getTotaleEmessi() {
        return totaleEmessi;
    }

    public int getNumScontriniRiscossi() {
        return numScontriniRiscossi;
    }

    public float getTotaleRiscossi() {
        return totaleRiscossi;
    }
}
