package it.brasabex.mobipos.models.products;


public class Barcode implements java.io.Serializable {

    /**
     * What a code read is: a product code, a scale label, a cash and carry or GS1-128 code, a
     * kiosk order, or a pre-bill row printed by the app.
     */
    public enum TipoBarcode {
        Standard, Bilancia, CashCarry, GS128, MobiKiosk, RowByPreconto
    }

    private String barcode;
    private TipoBarcode tipoBarcode;
    private java.util.ArrayList<Integer> keyCodes = new java.util.ArrayList<>();
    private double qty;

    public Barcode(String barcode) {
        this.barcode = barcode;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public TipoBarcode getTipoBarcode() {
        return tipoBarcode;
    }

    public void setTipoBarcode(TipoBarcode tipoBarcode) {
        this.tipoBarcode = tipoBarcode;
    }

    /**
     * A label printed by a scale, with the weight or price in the code.
     */
    public boolean isTipoCodiceBilancia() {
        return tipoBarcode == TipoBarcode.Bilancia;
    }

    public java.util.ArrayList<Integer> getKeyCodes() {
        return keyCodes;
    }

    /**
     * The characters read so far, spaces included.
     */
    public String getBarcodeNoTrim() {
        return barcode == null ? "" : barcode;
    }

    public double getQty() {
        return qty;
    }
}
