/*
 * One VAT rate line of the financial report: the rate description, receipt count, gross total, tax
 * and taxable amounts, all fixed at construction.
 */
package it.brasabex.mobipos.models.rapportofinanziario;


public class ItemRFAliquoteIva implements java.io.Serializable {

    private double totale;
    private String descrizioneAliquota;
    private int numScontrini;
    private double totaleIva;
    private double totaleImponibile;

    /**
     * The values are stored as passed; nothing here checks that the tax plus the taxable amount
     * equals the total.
     */
    public ItemRFAliquoteIva(double totale, String descrizioneAliquota, int numScontrini, double totaleIva, double totaleImponibile) {
        this.totale = totale;
        this.descrizioneAliquota = descrizioneAliquota;
        this.numScontrini = numScontrini;
        this.totaleIva = totaleIva;
        this.totaleImponibile = totaleImponibile;
    }

    public double getTotale() {
        return totale;
    }

    public String getDescrizioneAliquota() {
        return descrizioneAliquota;
    }

    public int getNumScontrini() {
        return numScontrini;
    }

    public double getTotaleIva() {
        return totaleIva;
    }

    public double getTotaleImponibile() {
        return totaleImponibile;
    }
}
