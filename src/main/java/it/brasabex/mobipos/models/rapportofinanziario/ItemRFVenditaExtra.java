package it.brasabex.mobipos.models.rapportofinanziario;


public class ItemRFVenditaExtra implements java.io.Serializable {

    private double valoreEuro;
    private int idExtra;
    private int pezziVenduti;

    public double getValoreEuro() {
        return valoreEuro;
    }

    public int getIdExtra() {
        return idExtra;
    }

    public int getPezziVenduti() {
        return pezziVenduti;
    }
}
