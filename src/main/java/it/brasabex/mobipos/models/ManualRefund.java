package it.brasabex.mobipos.models;


public class ManualRefund implements java.io.Serializable {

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
