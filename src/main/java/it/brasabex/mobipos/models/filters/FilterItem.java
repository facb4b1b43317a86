/*
 * Mutable holder for one customer's item-list criteria: a date range, whether invoiced venbans are
 * included, and a payment type and movement type, each chosen from two int constants. Every field
 * has a plain getter and setter and nothing is validated, so any int, including values outside the
 * constants, can be stored.
 */
package it.brasabex.mobipos.models.filters;

import it.brasabex.mobipos.models.anagrafica.Cliente;

public class FilterItem {
    /**
     * Intended values for tipoPagamento: 0 limits the list to one payment type, and 1 includes all
     * of them.
     */
    public static final int TIPO_PAGAMENTO_SEGUE_FATTURA = 0;
    public static final int TIPO_PAGAMENTO_TUTTI = 1;

    /**
     * Intended values for tipoMovimento, with 0 for one movement kind and 1 for all; the setters
     * do not enforce either pair.
     */
    public static final int TIPO_MOVIMENTO_SC_PARLANTE = 0;
    public static final int TIPO_MOVIMENTO_TUTTI = 1;

    private Cliente cliente;
    /**
     * dal and al are kept as unparsed strings, so their format and order are left entirely to
     * callers.
     */
    private String dal;
    private String al;
    private boolean includeInvoicedVenbans;
    private int tipoPagamento;
    private int tipoMovimento;

    public FilterItem(Cliente cliente, String dal, String al, boolean includeInvoicedVenbans, int tipoPagamento, int tipoMovimento) {
        this.cliente = cliente;
        this.dal = dal;
        this.al = al;
        this.includeInvoicedVenbans = includeInvoicedVenbans;
        this.tipoPagamento = tipoPagamento;
        this.tipoMovimento = tipoMovimento;
    }

    public int getTipoPagamento() {
        return tipoPagamento;
    }

    public void setTipoPagamento(int tipoPagamento) {
        this.tipoPagamento = tipoPagamento;
    }

    public int getTipoMovimento() {
        return tipoMovimento;
    }

    public void setTipoMovimento(int tipoMovimento) {
        this.tipoMovimento = tipoMovimento;
    }

    public Cliente getCliente() {
        return cliente;
    }

    public void setCliente(Cliente cliente) {
        this.cliente = cliente;
    }

    public String getDal() {
        return dal;
    }

    public void setDal(String dal) {
        this.dal = dal;
    }

    public String getAl() {
        return al;
    }

    public void setAl(String al) {
        this.al = al;
    }

    public boolean isIncludeInvoicedVenbans() {
        return includeInvoicedVenbans;
    }

    public void setIncludeInvoicedVenbans(boolean includeInvoicedVenbans) {
        this.includeInvoicedVenbans = includeInvoicedVenbans;
    }

}
