package it.brasabex.mobipos.models;


public class PriceListino implements java.io.Serializable {

    private double prezzo;
    private String listino;

    public double getPrezzo() {
        return prezzo;
    }

    public String getListino() {
        return listino;
    }
}
