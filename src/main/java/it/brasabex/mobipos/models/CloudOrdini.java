package it.brasabex.mobipos.models;

import it.brasabex.mobipos.evalue.TipoOrdineCloud;

public class CloudOrdini implements java.io.Serializable {

    private int idOrdine;
    private boolean dataMonitorProduzione;
    private TipoOrdineCloud ordineTipo;
    private int source;
    private double tipoPagamento;
    private double numero;
    private String nominativoOrdine;
    private String note;
    private String puntiUsati;
    private int formaPagamentoMobiposByOrdine;

    public int getIdOrdine() {
        return idOrdine;
    }

    public boolean getDataMonitorProduzione() {
        return dataMonitorProduzione;
    }

    public TipoOrdineCloud getOrdineTipo() {
        return ordineTipo;
    }

    public int getSource() {
        return source;
    }

    public double getTipoPagamento() {
        return tipoPagamento;
    }

    public double getNumero() {
        return numero;
    }

    public String getNominativoOrdine() {
        return nominativoOrdine;
    }

    public String getNote() {
        return note;
    }

    public String getPuntiUsati() {
        return puntiUsati;
    }

    public int getFormaPagamentoMobiposByOrdine() {
        return formaPagamentoMobiposByOrdine;
    }

    public boolean hasOrdineMenuDigitale() {
        return ordineTipo == TipoOrdineCloud.MENU_DIGITALE;
    }

    /** An order of the shop's own delivery or of a delivery channel. */
    public boolean hasOrdineDelivery() {
        return ordineTipo == TipoOrdineCloud.DELIVERY_MOBIPOS || ordineTipo == TipoOrdineCloud.DELIVERECT;
    }
}
