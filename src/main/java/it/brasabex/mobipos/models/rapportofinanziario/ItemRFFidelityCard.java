/*
 * One loyalty-card line of the financial report: the card code, the holder's name, the pieces
 * bought and the total spent.
 */
package it.brasabex.mobipos.models.rapportofinanziario;


public class ItemRFFidelityCard implements java.io.Serializable {

    private String fidelityCard;
    private String nominativo;
    private double pezzi;
    /**
     * The total is a float while the pieces are a double.
     */
    private float totale;

    public ItemRFFidelityCard(String fidelityCard, String nominativo, double pezzi, float totale) {
        this.fidelityCard = fidelityCard;
        this.nominativo = nominativo;
        this.pezzi = pezzi;
        this.totale = totale;
    }

    public String getFidelityCard() {
        return fidelityCard;
    }

    public String getNominativo() {
        return nominativo;
    }

    public double getPezzi() {
        return pezzi;
    }

    public float getTotale() {
        return totale;
    }
}
