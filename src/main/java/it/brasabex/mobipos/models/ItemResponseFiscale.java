/*
 * A plain mutable holder: the constructor takes the printer's numbers as given and turns only the
 * printed flag from an int into a boolean. The errorEliminaCode flag is never set there, so it
 * starts false until its setter runs.
 */
package it.brasabex.mobipos.models;

import org.json.JSONArray;

/**
 * What a fiscal printer worker reports back once the receipt is printed: the printer's serial
 * number, the Z closure and the operation number of the receipt, the change, the refunded total,
 * and the remote sale rows refunded on it.
 */
public class ItemResponseFiscale {

    private String matricola;
    private int zReport;
    private int numeroOperazione;
    /**
     * Has no setter, so the change is fixed once the object is built.
     */
    private double resto;
    private double totaleReso;
    private boolean stampato;
    private boolean errorEliminaCode;
    /**
     * Kept as the very JSONArray passed in, with no copy, and null if the caller passes null.
     */
    private JSONArray refundArray;

    public ItemResponseFiscale(String matricola, int zReport, int numeroOperazione, double resto, double totaleReso, int stampato, JSONArray refundArray) {
        this.matricola = matricola;
        this.zReport = zReport;
        this.numeroOperazione = numeroOperazione;
        this.resto = resto;
        this.totaleReso = totaleReso;
        // Any non-zero value counts as printed: 1 and -1 both give true, and only 0 gives false.
        this.stampato = stampato != 0;
        this.refundArray = refundArray;
    }

    public String getMatricola() {
        return matricola;
    }

    public void setMatricola(String matricola) {
        this.matricola = matricola;
    }

    public int getzReport() {
        return zReport;
    }

    public void setzReport(int zReport) {
        this.zReport = zReport;
    }

    public int getNumeroOperazione() {
        return numeroOperazione;
    }

    public void setNumeroOperazione(int numeroOperazione) {
        this.numeroOperazione = numeroOperazione;
    }

    public double getResto() {
        return resto;
    }

    public double getTotaleReso() {
        return totaleReso;
    }

    public void setTotaleReso(double totaleReso) {
        this.totaleReso = totaleReso;
    }

    public boolean getStampato() {
        return stampato;
    }

    public void setStampato(boolean stampato) {
        this.stampato = stampato;
    }

    /**
     * Uses the have prefix instead of get or is, so JavaBeans-style tools that look for getters
     * will not pick this flag up.
     */
    public boolean haveErrorEliminaCode() {
        return errorEliminaCode;
    }

    public void setErrorEliminaCode(boolean errorEliminaCode) {
        this.errorEliminaCode = errorEliminaCode;
    }

    public JSONArray getRefundArray() {
        return refundArray;
    }

    public void setRefundArray(JSONArray refundArray) {
        this.refundArray = refundArray;
    }
}
