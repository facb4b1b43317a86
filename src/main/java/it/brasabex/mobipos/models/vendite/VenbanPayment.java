/*
 * Holds one payment of a sale as plain state, read and written through getters and setters with no
 * checks. Two amounts are kept, the paid amount and the amount to print, and they begin equal.
 * After construction only the sale id, both amounts, the quantity and the minimum denomination can
 * change.
 */
package it.brasabex.mobipos.models.vendite;

import java.io.Serializable;

/**
 * One payment of a sale (tb_venban_payments): form of payment, amount, ECR code, primary form,
 * uncollected flag, quantity, minimum denomination and payment type.
 */
public class VenbanPayment implements Serializable {
    private long id;
    private long idVenban;
    private String formaPagamento;
    private double importo;
    /**
     * Amount shown on the printed receipt; it can differ from importo once either one is set.
     */
    private double importoStampa;
    private int codiceEcr;
    private String formaPagamentoPrimaria;
    private int corrispettivoNonRiscosso;
    private int qty;
    private double taglioMinimo;
    private int tipoPagamento;

    public VenbanPayment(long id, long idVenban, String formaPagamento, double importo, int codiceEcr, String formaPagamentoPrimaria,
                         int corrispettivoNonRiscosso, int qty, double taglioMinimo, int tipoPagamento) {
        this.id = id;
        this.idVenban = idVenban;
        this.formaPagamento = formaPagamento;
        this.importo = importo;
        // The print amount starts as a copy of the paid amount, and setImporto later leaves it
        // alone, so a caller that changes one and wants both to match must set the other too.
        // Example: constructed with 10.00, then setImporto(8.00), getImportoStampa still returns
        // 10.00.
        this.importoStampa = importo;
        this.codiceEcr = codiceEcr;
        this.formaPagamentoPrimaria = formaPagamentoPrimaria;
        this.corrispettivoNonRiscosso = corrispettivoNonRiscosso;
        this.qty = qty;
        this.taglioMinimo = taglioMinimo;
        this.tipoPagamento = tipoPagamento;
    }

    public long getId() {
        return id;
    }

    public long getIdVenban() {
        return idVenban;
    }

    /**
     * Unlike id, the owning sale id can be reassigned.
     */
    public void setIdVenban(long idVenban) {
        this.idVenban = idVenban;
    }

    public String getFormaPagamento() {
        return formaPagamento;
    }

    public double getImporto() {
        return importo;
    }

    public void setImporto(double importo) {
        this.importo = importo;
    }

    public double getImportoStampa() {
        return importoStampa;
    }

    public void setImportoStampa(double importoStampa) {
        this.importoStampa = importoStampa;
    }

    public int getCodiceEcr() {
        return codiceEcr;
    }

    public String getFormaPagamentoPrimaria() {
        return formaPagamentoPrimaria;
    }

    public int getCorrispettivoNonRiscosso() {
        return corrispettivoNonRiscosso;
    }

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public double getTaglioMinimo() {
        return taglioMinimo;
    }

    public int getTipoPagamento() {
        return tipoPagamento;
    }

    public void setTaglioMinimo(double taglioMinimo) {
        this.taglioMinimo = taglioMinimo;
    }
}
