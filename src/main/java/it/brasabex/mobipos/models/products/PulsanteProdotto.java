package it.brasabex.mobipos.models.products;


public class PulsanteProdotto implements java.io.Serializable {

    private int tipoPersonalizzazione;
    private int rigaVuota;

    /**
     * tipoPersonalizzazione: 1 or -1 a card with the product's image, 0 or 2 a plain button;
     * rigaVuota 1 ends the row of buttons after this one.
     */
    public PulsanteProdotto(int tipoPersonalizzazione, int rigaVuota) {
        this.tipoPersonalizzazione = tipoPersonalizzazione;
        this.rigaVuota = rigaVuota;
    }

    public int getTipoPersonalizzazione() {
        return tipoPersonalizzazione;
    }

    public int getRigaVuota() {
        return rigaVuota;
    }
}
