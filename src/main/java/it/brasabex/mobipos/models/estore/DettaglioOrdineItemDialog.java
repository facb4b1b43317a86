package it.brasabex.mobipos.models.estore;

/**
 * One line of an online order's detail as the detail dialogs show it: its type
 * (P product, MR/ME menu rows, V added, I removed, C comment), text, quantity and amounts.
 */
public class DettaglioOrdineItemDialog {
    private final String tipo;
    private final String descrizione;
    private final double qty;
    private final double singlePrice;
    private final double totale;
    private final String remark;
    private final int productType;

    public DettaglioOrdineItemDialog(String tipo, String descrizione, double qty, double singlePrice, double totale, String remark) {
        this(tipo, descrizione, qty, singlePrice, totale, remark, 1);
    }

    public DettaglioOrdineItemDialog(String tipo, String descrizione, double qty, double singlePrice, double totale, String remark, int productType) {
        this.tipo = tipo;
        this.descrizione = descrizione;
        this.qty = qty;
        this.singlePrice = singlePrice;
        this.totale = totale;
        this.remark = remark;
        this.productType = productType;
    }

    public String getTipo() {
        return tipo;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public double getQty() {
        return qty;
    }

    /** The quantity as printed: whole quantities without decimals (2 shows as "2"). */
    public String getQtyToPrint() {
        return qty == Math.rint(qty) ? String.valueOf((long) qty) : String.valueOf(qty);
    }

    public double getSinglePrice() {
        return singlePrice;
    }

    public double getTotale() {
        return totale;
    }

    public String getRemark() {
        return remark;
    }

    public int getProductType() {
        return productType;
    }
}
