package it.brasabex.mobipos.models.configurazione.drawer;


public class ItemDenominationStampa implements java.io.Serializable {

    private double value;
    private double pezzi;
    private String tipo;

    public double getValue() {
        return value;
    }

    public double getPezzi() {
        return pezzi;
    }

    public String getTipo() {
        return tipo;
    }
}
