package it.brasabex.mobipos.models.configurazione.drawer;


public class ItemDenominationStampa implements java.io.Serializable {

    private double value;
    private double pezzi;
    private String tipo;

    /**
     * tipo names the drawer unit the pieces are in ("device1" banknotes, "device2" coins).
     */
    public ItemDenominationStampa(double value, double pezzi, String tipo) {
        this.value = value;
        this.pezzi = pezzi;
        this.tipo = tipo;
    }

    public double getValue() {
        return value;
    }

    public int getPezzi() {
        return (int) pezzi;
    }

    public String getTipo() {
        return tipo;
    }
}
