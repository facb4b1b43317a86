/*
 * Pairs a price list with the price a product has in it; both values are fixed at construction and
 * only read.
 */
package it.brasabex.mobipos.models;


public class PriceListino implements java.io.Serializable {

    private double prezzo;
    private Listino listino;

    public PriceListino(Listino listino, double prezzo) {
        this.listino = listino;
        this.prezzo = prezzo;
    }

    public double getPrezzo() {
        return prezzo;
    }

    public Listino getListino() {
        return listino;
    }
}
