package it.brasabex.mobipos.models.vendite;


public class VenbanFidelity implements java.io.Serializable {

    private int puntiUsati;
    private int idFidelity;
    private double puntiPresi;

    public void setPuntiUsati(int puntiUsati) {
        this.puntiUsati = puntiUsati;
    }

    public int getPuntiUsati() {
        return puntiUsati;
    }

    public int getIdFidelity() {
        return idFidelity;
    }

    public double getPuntiPresi() {
        return puntiPresi;
    }
}
