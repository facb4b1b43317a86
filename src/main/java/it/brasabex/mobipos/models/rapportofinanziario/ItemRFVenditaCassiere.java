package it.brasabex.mobipos.models.rapportofinanziario;


public class ItemRFVenditaCassiere implements java.io.Serializable {

    private double valoreEuro;
    private int numeroScontrini;

    public double getValoreEuro() {
        return valoreEuro;
    }

    public int getNumeroScontrini() {
        return numeroScontrini;
    }
}
