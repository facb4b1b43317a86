/*
 * One operator row of a report sales section: a name, a per-cover figure kept as ready text, and
 * an amount. The name also has a width-limited form for printed lines.
 */
package it.brasabex.mobipos.models.rapportofinanziario;


public class ItemRFVenditaCameriere implements java.io.Serializable {

    private String nominativo;
    /**
     * Stored as a String, so the figure arrives already formatted and is never computed from
     * valoreEuro here.
     */
    private String pzCoperto;
    private double valoreEuro;

    public ItemRFVenditaCameriere(String nominativo, String pzCoperto, double valoreEuro) {
        this.nominativo = nominativo;
        this.pzCoperto = pzCoperto;
        this.valoreEuro = valoreEuro;
    }

    /** The same, cut to the given width for a printed line. */
    public String getNominativo(int lunghezza) {
        return it.brasabex.utilslibrary.Utils.substring(getNominativo(), lunghezza);
    }

    public String getNominativo() {
        return nominativo;
    }

    public String getPzCoperto() {
        return pzCoperto;
    }

    public double getValoreEuro() {
        return valoreEuro;
    }
}
