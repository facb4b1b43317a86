package it.brasabex.mobipos.models;


public class ManualRefund implements java.io.Serializable {

    private String chiusuraFiscale;
    private String tipoReso;
    private String matricola;
    private int numeroDocumento;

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
