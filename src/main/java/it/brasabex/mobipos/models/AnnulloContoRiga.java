/*
 * Holds one immutable row of an AnnulloConto: the parent id, the product id, a quantity, three
 * price values, a discount and a sale-type string. Every field is final and set once by the
 * constructor. AnnulloConto.toJsonObject reads them through the getters.
 */
package it.brasabex.mobipos.models;

public class AnnulloContoRiga {
    private final long idAnnulloConto;
    private final long idProdotto;
    private final double qty;
    private final double prezzoSingolo;
    private final double prezzoScontato;
    private final double sconto;
    /**
     * Stored as given; nothing here computes it from qty, the prices or sconto, so the caller must
     * keep these values consistent.
     */
    private final double prezzoTotale;
    private final String tipoVendita;

    public AnnulloContoRiga(long idAnnulloConto, long idProdotto, double qty, double prezzoSingolo, double prezzoScontato, double sconto, double prezzoTotale, String tipoVendita) {
        this.idAnnulloConto = idAnnulloConto;
        this.idProdotto = idProdotto;
        this.qty = qty;
        this.prezzoSingolo = prezzoSingolo;
        this.prezzoScontato = prezzoScontato;
        this.sconto = sconto;
        this.prezzoTotale = prezzoTotale;
        this.tipoVendita = tipoVendita;
    }

    public long getIdAnnulloConto() {
        return idAnnulloConto;
    }

    public long getIdProdotto() {
        return idProdotto;
    }

    public double getQty() {
        return qty;
    }

    public double getPrezzoSingolo() {
        return prezzoSingolo;
    }

    public double getPrezzoScontato() {
        return prezzoScontato;
    }

    public double getSconto() {
        return sconto;
    }

    public double getPrezzoTotale() {
        return prezzoTotale;
    }

    public String getTipoVendita() {
        return tipoVendita;
    }
}
