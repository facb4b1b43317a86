/*
 * Holds a fidelity card's share of a sale: card number and id, points earned and points used; only
 * the used points can change after construction.
 */
package it.brasabex.mobipos.models.vendite;


public class VenbanFidelity implements java.io.Serializable {

    private int puntiUsati;
    private int idFidelity;
    private double puntiPresi;
    private String numCard;

    public VenbanFidelity() {
    }

    public VenbanFidelity(long idFidelity, String numCard, double puntiPresi, int puntiUsati) {
        // The long id is cast to int, so an id beyond the int range wraps around.
        this.idFidelity = (int) idFidelity;
        this.numCard = numCard;
        this.puntiPresi = puntiPresi;
        this.puntiUsati = puntiUsati;
    }

    public String getNumCard() {
        return numCard;
    }

    public void setPuntiUsati(int puntiUsati) {
        this.puntiUsati = puntiUsati;
    }

    public int getPuntiUsati() {
        return puntiUsati;
    }

    public int getIdFidelity() {
        return idFidelity;
    }

    public int getPuntiPresi() {
        // Earned points are kept as a double but returned truncated toward zero: 12.9 gives 12.
        return (int) puntiPresi;
    }
}
