package it.brasabex.mobipos.models.rapportofinanziario;


public class ItemRFVenditaExtra implements java.io.Serializable {

    private double valoreEuro;
    private int idExtra;
    private int pezziVenduti;
    private String descrizione;

    public ItemRFVenditaExtra(double valoreEuro, int idExtra, int pezziVenduti, String descrizione) {
        this.valoreEuro = valoreEuro;
        this.idExtra = idExtra;
        this.pezziVenduti = pezziVenduti;
        this.descrizione = descrizione;
    }

    public double getValoreEuro() {
        return valoreEuro;
    }

    public int getIdExtra() {
        return idExtra;
    }

    public int getPezziVenduti() {
        return pezziVenduti;
    }

    /** The same, cut to the given width for a printed line. */
    public String getDescrizione(int lunghezza) {
        return it.brasabex.utilslibrary.Utils.substring(getDescrizione(), lunghezza);
    }

    public String getDescrizione() {
        return descrizione;
    }

    /**
     * This extra's share of the pieces sold, in percent of the given total.
     */
    public double getPezziVendutiPerc(double totPezzi) {
        return totPezzi == 0 ? 0 : pezziVenduti * 100 / totPezzi;
    }

    /**
     * This extra's share of the takings, in percent of the given total.
     */
    public double getValoreVendutiPerc(double totEuro) {
        return totEuro == 0 ? 0 : valoreEuro * 100 / totEuro;
    }
}
