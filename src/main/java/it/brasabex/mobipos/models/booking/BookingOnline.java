package it.brasabex.mobipos.models.booking;


public class BookingOnline implements java.io.Serializable {

    private long id;
    private String idTavoli;
    private String note;
    private double acconto;
    private int arrayStatoByCurrentStato;
    private String prenotazione;
    private String dataInizio;
    private boolean dataFine;
    private String oraInizio;
    private String oraFine;
    private String sorgente;
    private String statoExt;
    private String cellulare;
    private String coperti;
    private String color;
    private int idCliente;
    private int idTavoliJs;
    private String statoExtVal;

    public long getId() {
        return id;
    }

    public String getIdTavoli() {
        return idTavoli;
    }

    public String getNote() {
        return note;
    }

    public double getAcconto() {
        return acconto;
    }

    public int getArrayStatoByCurrentStato() {
        return arrayStatoByCurrentStato;
    }

    public String getPrenotazione() {
        return prenotazione;
    }

    public String getDataInizio() {
        return dataInizio;
    }

    public boolean getDataFine() {
        return dataFine;
    }

    public String getOraInizio() {
        return oraInizio;
    }

    public String getOraFine() {
        return oraFine;
    }

    public String getSorgente() {
        return sorgente;
    }

    public String getStatoExt() {
        return statoExt;
    }

    public String getCellulare() {
        return cellulare;
    }

    public String getCoperti() {
        return coperti;
    }

    public String getColor() {
        return color;
    }

    public int getIdCliente() {
        return idCliente;
    }

    public int getIdTavoliJs() {
        return idTavoliJs;
    }

    public String getStatoExtVal() {
        return statoExtVal;
    }
}
