/*
 * Taxable amount, tax and description for one VAT line of a summary.
 */
package it.brasabex.mobipos.models;


public class ItemResocontoIva implements java.io.Serializable {

    private double imponibile;
    private double iva;
    private String descrizioneIva;

    /**
     * Leaves both amounts at 0.0 and the description null; only the amounts have setters.
     */
    public ItemResocontoIva() {
    }

    public ItemResocontoIva(double imponibile, double iva, String descrizioneIva) {
        this.imponibile = imponibile;
        this.iva = iva;
        this.descrizioneIva = descrizioneIva;
    }

    /** The same, cut to the given width for a printed line. */
    public String getDescrizioneIva(int lunghezza) {
        // Trimming is done by Utils.substring on the full description, so null or over-long input
        // follows that method's rules.
        return it.brasabex.utilslibrary.Utils.substring(getDescrizioneIva(), lunghezza);
    }

    public String getDescrizioneIva() {
        return descrizioneIva;
    }

    public double getImponibile() {
        return imponibile;
    }

    public void setImponibile(double imponibile) {
        this.imponibile = imponibile;
    }

    public double getIva() {
        return iva;
    }

    public void setIva(double iva) {
        this.iva = iva;
    }
}
