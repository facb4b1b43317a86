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
}
