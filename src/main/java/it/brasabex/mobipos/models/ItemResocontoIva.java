package it.brasabex.mobipos.models;


public class ItemResocontoIva implements java.io.Serializable {

    private double imponibile;
    private double iva;

    public double getImponibile() {
        return imponibile;
    }

    public void setImponibile(double imponibile) {
        this.imponibile = imponibile;
    }

    public double getIva() {
        return iva;
    }

    public void setIva(double iva) {
        this.iva = iva;
    }
}
