package it.brasabex.mobipos.models.estore.deliverect;

import java.util.ArrayList;

public class OrdineBodyDeliverect implements java.io.Serializable {

    private ArrayList<OrdineBodyVarianteDeliverect> varianti;
    private double qty;
    private double price;
    private long idSezione;
    private String descrizioneProdotto;
    private String remark;
    private int productType;
    private double totale;
    private long idProdotto;

    public ArrayList<OrdineBodyVarianteDeliverect> getVarianti() {
        return varianti;
    }

    public void setVarianti(ArrayList<OrdineBodyVarianteDeliverect> varianti) {
        this.varianti = varianti;
    }

    public double getQty() {
        return qty;
    }

    public double getPrice() {
        return price;
    }

    public long getIdSezione() {
        return idSezione;
    }

    public String getDescrizioneProdotto() {
        return descrizioneProdotto;
    }

    public String getRemark() {
        return remark;
    }

    public int getProductType() {
        return productType;
    }

    public double getTotale() {
        return totale;
    }

    public long getIdProdotto() {
        return idProdotto;
    }
}
