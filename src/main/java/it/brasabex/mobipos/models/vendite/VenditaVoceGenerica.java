package it.brasabex.mobipos.models.vendite;


public class VenditaVoceGenerica implements java.io.Serializable {

    private int id;
    private double qta;
    private double aliquotaIva;
    private String voceGenerica;

    public int getId() {
        return id;
    }

    public double getQta() {
        return qta;
    }

    public double getAliquotaIva() {
        return aliquotaIva;
    }

    public String getVoceGenerica() {
        return voceGenerica;
    }
}
