package it.brasabex.mobipos.models;


public class ManualRefund implements java.io.Serializable {

    /** What a refund refers to: a commercial document, none, a card payment, empty containers. */
    public enum TIPO_RESO {
        DOCUMENTO_COMMERCIALE, ND, POS, VUOTI
    }

    private String chiusuraFiscale;
    private String tipoReso;
    private String matricola;
    private int numeroDocumento;
    private java.util.Date dataDocumento;

    public ManualRefund(String matricola, int chiusuraFiscale, int numeroDocumento, java.util.Date dataDocumento, String tipoReso) {
        this.matricola = matricola;
        this.chiusuraFiscale = String.valueOf(chiusuraFiscale);
        this.numeroDocumento = numeroDocumento;
        this.dataDocumento = dataDocumento;
        this.tipoReso = tipoReso;
    }

    public String getChiusuraFiscale() {
        return chiusuraFiscale;
    }

    public String getTipoReso() {
        return tipoReso;
    }

    public String getMatricola() {
        return matricola;
    }

    public int getNumeroDocumento() {
        return numeroDocumento;
    }
}
