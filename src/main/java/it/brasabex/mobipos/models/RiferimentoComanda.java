package it.brasabex.mobipos.models;

import it.brasabex.mobipos.evalue.ServizioTipo;
import it.brasabex.mobipos.evalue.SorgenteTipo;

import java.io.Serializable;

/**
 * What an order ticket refers to: the transaction id, where the order came from, the service kind
 * and the free reference (table name, order number) printed on it.
 */
public class RiferimentoComanda implements Serializable {
    private String transactionId;
    private SorgenteTipo sorgenteTipo;
    private ServizioTipo servizioTipo;
    private String riferimento;

    public RiferimentoComanda(String transactionId, SorgenteTipo sorgenteTipo, ServizioTipo servizioTipo, String riferimento) {
        this.transactionId = transactionId;
        this.sorgenteTipo = sorgenteTipo;
        this.servizioTipo = servizioTipo;
        this.riferimento = riferimento;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public SorgenteTipo getSorgenteTipo() {
        return sorgenteTipo;
    }

    public ServizioTipo getServizioTipo() {
        return servizioTipo;
    }

    public String getRiferimento() {
        return riferimento;
    }
}
