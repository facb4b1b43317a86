/*
 * One operator row of a report sales section: a name, a receipt count and an amount, all fixed at
 * construction. The name also has a width-limited form for print.
 */
package it.brasabex.mobipos.models.rapportofinanziario;


public class ItemRFVenditaCassiere implements java.io.Serializable {

    private String nominativo;
    private int numeroScontrini;
    private double valoreEuro;

    public ItemRFVenditaCassiere(String nominativo, int numeroScontrini, double valoreEuro) {
        this.nominativo = nominativo;
        this.numeroScontrini = numeroScontrini;
        this.valoreEuro = valoreEuro;
    }

    /** The same, cut to the given width for a printed line. */
    public String getNominativo(int lunghezza) {
        // Delegates to the plain getter, so both forms always start from the same stored name.
        return it.brasabex.utilslibrary.Utils.substring(getNominativo(), lunghezza);
    }

    public String getNominativo() {
        return nominativo;
    }

    public int getNumeroScontrini() {
        return numeroScontrini;
    }

    public double getValoreEuro() {
        return valoreEuro;
    }
}
