/*
 * Holds the data for printing an invoice: client, date, number, copy count, PagamentoFTPA, series,
 * FtPaData, note and the proforma, splitPayment, diretta and notaCredito flags. Everything is
 * fixed at construction except numeroFattura, which setNumeroFattura can replace, and the
 * electronic payment map, which is supplied separately through its setter.
 */
package it.brasabex.mobipos.models;

import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentStructure;
import it.brasabex.mobipos.models.ftpa.FtPaData;

import java.util.HashMap;

public class ItemInvoicePrintable {
    private final Cliente clienteFattura;
    private final String dataFattura;
    /**
     * The only non-final field set by the constructor, so the number can be assigned after the
     * object is built.
     */
    private long numeroFattura;
    private final int numeroCopieFattura;
    private final PagamentoFTPA pagamentoFTPA;
    private final String serieFattura;
    private final FtPaData ftPaData;
    private final boolean proforma;
    private final String note;
    private final boolean splitPayment;
    private final boolean diretta;
    private final boolean notaCredito;

    //Payment elettronici
    private HashMap<String, ElectronicPaymentStructure> electronicPaymentsPaid;

    /**
     * Parameter order differs from field order: ftData comes after note and is stored as ftPaData,
     * and isNotaCredito feeds notaCredito.
     */
    public ItemInvoicePrintable(Cliente clienteFattura, String dataFattura, long numeroFattura, int numeroCopieFattura, PagamentoFTPA pagamentoFTPA, String serieFattura, boolean proforma, boolean splitPayment, boolean diretta, String note, FtPaData ftData, boolean isNotaCredito) {
        this.clienteFattura = clienteFattura;
        this.dataFattura = dataFattura;
        this.numeroFattura = numeroFattura;
        this.numeroCopieFattura = numeroCopieFattura;
        this.pagamentoFTPA = pagamentoFTPA;
        this.serieFattura = serieFattura;
        this.ftPaData = ftData;
        this.proforma = proforma;
        this.note = note;
        this.splitPayment = splitPayment;
        this.diretta = diretta;
        this.notaCredito = isNotaCredito;
    }

    public boolean isNotaCredito() {
        return notaCredito;
    }

    public boolean isProforma() {
        return proforma;
    }

    public String getSerieFattura() {
        return serieFattura;
    }

    public Cliente getClienteFattura() {
        return clienteFattura;
    }

    public String getDataFattura() {
        return dataFattura;
    }

    public long getNumeroFattura() {
        return numeroFattura;
    }

    public int getNumeroCopieFattura() {
        return numeroCopieFattura;
    }

    public PagamentoFTPA getPagamentoFTPA() {
        return pagamentoFTPA;
    }

    public FtPaData getFtPaData() {
        return ftPaData;
    }

    public boolean isSplitPayment() {
        return splitPayment;
    }

    public String getNote() {
        return note;
    }

    /**
     * Replaces the number given at construction; getNumeroFattura returns the latest value.
     */
    public void setNumeroFattura(long numeroFattura) {
        this.numeroFattura = numeroFattura;
    }

    public boolean isDiretta() {
        return diretta;
    }

    public HashMap<String, ElectronicPaymentStructure> getElectronicPaymentsPaid() {
        return electronicPaymentsPaid;
    }

    public void setElectronicPaymentsPaid(HashMap<String, ElectronicPaymentStructure> electronicPaymentsPaid) {
        this.electronicPaymentsPaid = electronicPaymentsPaid;
    }
}
