package it.brasabex.mobipos.models;


public class PresentationDisplayRow implements java.io.Serializable {

    private String descrizione;
    private String qtyToPrint;
    private double prezzoScontato;
    private double totale;
    private double prezzo;
    private double sconto;
    private int qty;
    private double totaleScontato;
    private String tipo;

    public String getDescrizione() {
        return descrizione;
    }

    public String getQtyToPrint() {
        return qtyToPrint;
    }

    public double getPrezzoScontato() {
        return prezzoScontato;
    }

    public double getTotale() {
        return totale;
    }

    public double getPrezzo() {
        return prezzo;
    }

    public double getSconto() {
        return sconto;
    }

    public int getQty() {
        return qty;
    }

    public double getTotaleScontato() {
        return totaleScontato;
    }

    public String getTipo() {
        return tipo;
    }
}
