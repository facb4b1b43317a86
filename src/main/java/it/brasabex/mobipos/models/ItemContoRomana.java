package it.brasabex.mobipos.models;

import it.brasabex.mobipos.models.vendite.VenditaVoceGenerica;

/**
 * One share of a bill split "alla romana": its amount, the generic item it is sold as and whether
 * it is selected for payment.
 */
public class ItemContoRomana {

    private double totale;
    private VenditaVoceGenerica venditaVoceGenerica;
    private boolean selected;

    public ItemContoRomana(double totale, VenditaVoceGenerica venditaVoceGenerica) {
        this.totale = totale;
        this.venditaVoceGenerica = venditaVoceGenerica;
    }

    public double getTotale() {
        return totale;
    }

    public void setTotale(double totale) {
        this.totale = totale;
    }

    public VenditaVoceGenerica getVenditaVoceGenerica() {
        return venditaVoceGenerica;
    }

    public void setVenditaVoceGenerica(VenditaVoceGenerica venditaVoceGenerica) {
        this.venditaVoceGenerica = venditaVoceGenerica;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
