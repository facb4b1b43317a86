package it.brasabex.mobipos.models.products;


public class PulsanteProdotto implements java.io.Serializable {

    private String tipoPersonalizzazione;
    private int rigaVuota;

    public String getTipoPersonalizzazione() {
        return tipoPersonalizzazione;
    }

    public int getRigaVuota() {
        return rigaVuota;
    }
}
