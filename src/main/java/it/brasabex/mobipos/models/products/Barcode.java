package it.brasabex.mobipos.models.products;


public class Barcode implements java.io.Serializable {

    private String barcode;
    private String tipoBarcode;
    private boolean tipoCodiceBilancia;
    private java.util.ArrayList<Integer> keyCodes = new java.util.ArrayList<>();
    private double barcodeNoTrim;
    private String qty;

    public Barcode(String barcode) {
        this.barcode = barcode;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getTipoBarcode() {
        return tipoBarcode;
    }

    public boolean isTipoCodiceBilancia() {
        return tipoCodiceBilancia;
    }

    public java.util.ArrayList<Integer> getKeyCodes() {
        return keyCodes;
    }

    public double getBarcodeNoTrim() {
        return barcodeNoTrim;
    }

    public String getQty() {
        return qty;
    }
}
