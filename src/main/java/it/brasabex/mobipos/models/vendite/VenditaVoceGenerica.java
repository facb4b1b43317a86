/*
 * Holds a generic sale item with an id, a quantity, a VAT rate and its text, none of which change
 * after construction.
 */
package it.brasabex.mobipos.models.vendite;


public class VenditaVoceGenerica implements java.io.Serializable {

    private int id;
    private double qta;
    private it.brasabex.mobipos.models.AliquotaIva aliquotaIva;
    private String voceGenerica;

    public VenditaVoceGenerica(int id, double qta, it.brasabex.mobipos.models.AliquotaIva aliquotaIva, String voceGenerica) {
        this.id = id;
        this.qta = qta;
        this.aliquotaIva = aliquotaIva;
        this.voceGenerica = voceGenerica;
    }

    public int getId() {
        return id;
    }

    public double getQta() {
        return qta;
    }

    public it.brasabex.mobipos.models.AliquotaIva getAliquotaIva() {
        return aliquotaIva;
    }

    public String getVoceGenerica() {
        return voceGenerica;
    }

    /**
     * Only the item's text is returned, so wherever the object is turned into a string it appears
     * by its text alone.
     */
    @Override
    public String toString() {
        return voceGenerica;
    }
}
