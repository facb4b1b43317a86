package it.brasabex.mobipos.models;

import java.util.Date;

public class FilterRapportoFinanziario implements java.io.Serializable {

    private boolean edit;
    private Date dataInizio;
    private Date dataFine;
    private int idCameriere;
    private int idSala;
    private int typeOfRapporto;
    private String oraInizio;
    private String oraFine;
    private int idCassiere;
    private int soloOperatore;

    /**
     * soloOperatore 1 limits the report to the sales of the cashier who asks for it (one not
     * allowed to see the others'), 0 leaves every cashier in.
     */
    public FilterRapportoFinanziario(int typeOfRapporto, int idSala, int idCameriere, Date dataInizio, int soloOperatore, Date dataFine, int idCassiere) {
        this.typeOfRapporto = typeOfRapporto;
        this.idSala = idSala;
        this.idCameriere = idCameriere;
        this.dataInizio = dataInizio;
        this.soloOperatore = soloOperatore;
        this.dataFine = dataFine;
        this.idCassiere = idCassiere;
    }

    public int getSoloOperatore() {
        return soloOperatore;
    }

    public boolean isEdit() {
        return edit;
    }

    public Date getDataInizio() {
        return dataInizio;
    }

    public void setDataInizio(Date dataInizio) {
        this.dataInizio = dataInizio;
    }

    public Date getDataFine() {
        return dataFine;
    }

    public void setDataFine(Date dataFine) {
        this.dataFine = dataFine;
    }

    public int getIdCameriere() {
        return idCameriere;
    }

    public int getIdSala() {
        return idSala;
    }

    public int getTypeOfRapporto() {
        return typeOfRapporto;
    }

    public String getOraInizio() {
        return oraInizio;
    }

    public String getOraFine() {
        return oraFine;
    }

    public int getIdCassiere() {
        return idCassiere;
    }

    /**
     * True when the report is limited to a time of day (oraInizio to oraFine) set in the filter.
     */
    public boolean dateIsEdit() {
        return oraInizio != null && oraFine != null;
    }

    /**
     * Sets the room, cashier and time of day of the filter dialog; the filter counts as edited
     * when any of them is set.
     */
    public void setFiltri(int idSala, int idCassiere, String oraInizio, String oraFine) {
        this.idSala = idSala;
        this.idCassiere = idCassiere;
        this.oraInizio = oraInizio;
        this.oraFine = oraFine;
        this.edit = idSala != 0 || idCassiere != 0 || dateIsEdit();
    }

    /** The period's start as the report prints it: the date, then the start hour when one is set. */
    public String getTmpInizio(java.text.SimpleDateFormat format) {
        return format.format(dataInizio) + (oraInizio != null && !oraInizio.isEmpty() ? " " + oraInizio : "");
    }

    public String getTmpFine(java.text.SimpleDateFormat format) {
        return format.format(dataFine) + (oraFine != null && !oraFine.isEmpty() ? " " + oraFine : "");
    }

    /** The room the report is filtered on, or every room when none is chosen. */
    public String getNomeSala(android.content.Context context, it.brasabex.mobipos.database.DBHandler dbHandler) {
        it.brasabex.mobipos.models.Sala sala = idSala != 0 ? dbHandler.getSalaById(idSala) : null;
        return sala != null ? sala.getDescrizione() : "Tutte";
    }
}
