package it.brasabex.mobipos.models.booking;

import java.io.Serializable;

import it.brasabex.mobipos.models.filters.FilterBooking;

/**
 * Where a new booking starts: its room, table (0 none), day (international pattern) and hour
 * (HH:mm, empty for the dialog to choose).
 */
public class BookingCreate implements Serializable {
    private final int idSala;
    private final int idTavolo;
    private final String dataInizio;
    private final String oraInizio;

    /**
     * A booking on the planner's room and day, at no table and no hour yet.
     */
    public BookingCreate(FilterBooking filter) {
        this(filter.getIdSala(), 0, filter.getData(), "");
    }

    public BookingCreate(int idSala, int idTavolo, String dataInizio, String oraInizio) {
        this.idSala = idSala;
        this.idTavolo = idTavolo;
        this.dataInizio = dataInizio;
        this.oraInizio = oraInizio;
    }

    public int getIdSala() {
        return idSala;
    }

    public int getIdTavolo() {
        return idTavolo;
    }

    public String getDataInizio() {
        return dataInizio;
    }

    public String getOraInizio() {
        return oraInizio;
    }
}
