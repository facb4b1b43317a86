package it.brasabex.mobipos.models;


public class ManualRefund implements java.io.Serializable {

    /** What a refund refers to: a commercial document, none, a card payment, empty containers. */
    public enum TIPO_RESO {
        DOCUMENTO_COMMERCIALE, ND, POS, VUOTI
    }

    private int chiusuraFiscale;
    private String tipoReso;
    private String matricola;
    private int numeroDocumento;
    private java.util.Date dataDocumento;

    public ManualRefund(String matricola, int chiusuraFiscale, int numeroDocumento, java.util.Date dataDocumento, String tipoReso) {
        this.matricola = matricola;
        this.chiusuraFiscale = chiusuraFiscale;
        this.numeroDocumento = numeroDocumento;
        this.dataDocumento = dataDocumento;
        this.tipoReso = tipoReso;
    }

    public int getChiusuraFiscale() {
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

    /**
     * The date of the refunded document in the international pattern (yyyy-MM-dd) that the rows
     * keep; each printer's driver turns it into its own (RCHDate, SF20Date ...).
     */
    public String getDataDocumento(String modello) {
        return dataDocumento == null ? "" : new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(dataDocumento);
    }
}
