package it.brasabex.mobipos.models;


public class Sala implements java.io.Serializable {

    private int id;
    private String descrizione;
    private boolean copertoObbligatorio;
    private int idListino;
    private double coperto;
    private String dataBackUp;
    private int idPuntoVendita;
    private boolean servizioAutomatico;
    private double servizioPerc;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public boolean getCopertoObbligatorio() {
        return copertoObbligatorio;
    }

    public int getIdListino() {
        return idListino;
    }

    public double getCoperto() {
        return coperto;
    }

    public String getDataBackUp() {
        return dataBackUp;
    }

    public void setIdPuntoVendita(int idPuntoVendita) {
        this.idPuntoVendita = idPuntoVendita;
    }

    public boolean isServizioAutomatico() {
        return servizioAutomatico;
    }

    public double getServizioPerc() {
        return servizioPerc;
    }
}
