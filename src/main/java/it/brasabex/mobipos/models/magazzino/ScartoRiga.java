package it.brasabex.mobipos.models.magazzino;


public class ScartoRiga implements java.io.Serializable {

    private int id;
    private int idProdotto;
    private boolean uom;
    private int idUom;
    private double qty;
    private double totale;
    private String tipo;

    public int getId() {
        return id;
    }

    public int getIdProdotto() {
        return idProdotto;
    }

    public boolean getUom() {
        return uom;
    }

    public int getIdUom() {
        return idUom;
    }

    public double getQty() {
        return qty;
    }

    public double getTotale() {
        return totale;
    }

    public String getTipo() {
        return tipo;
    }
}
