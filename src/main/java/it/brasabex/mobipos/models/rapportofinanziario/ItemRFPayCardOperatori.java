/*
 * Bundles one operator's pay-card figures for the financial report, kept as two separate pairs:
 * receipts issued with their amount, and receipts collected with theirs. All five values are fixed
 * by the constructor and read back through getters.
 */
package it.brasabex.mobipos.models.rapportofinanziario;


public class ItemRFPayCardOperatori implements java.io.Serializable {

    private String nominativo;
    /**
     * The issued pair and the collected pair are independent, and nothing here ties one count to
     * the other.
     */
    private int numScontriniEmessi;
    private float totaleEmessi;
    private int numScontriniRiscossi;
    private float totaleRiscossi;

    public ItemRFPayCardOperatori(String nominativo, int numScontriniEmessi, float totaleEmessi, int numScontriniRiscossi, float totaleRiscossi) {
        this.nominativo = nominativo;
        this.numScontriniEmessi = numScontriniEmessi;
        this.totaleEmessi = totaleEmessi;
        this.numScontriniRiscossi = numScontriniRiscossi;
        this.totaleRiscossi = totaleRiscossi;
    }

    public String getNominativo() {
        return nominativo;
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
