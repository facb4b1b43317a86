package it.brasabex.mobipos.models.filters;

import it.brasabex.utilslibrary.DateController;

/**
 * What the bookings planner shows: one room, one day (international pattern), a state (the
 * position of the state filter: 0 open, 1 closed, NO_SHOW's ordinal) and a text on the customer.
 */
public class FilterBooking {
    private int idSala;
    private int stato;
    private String data;
    private String clienteFilter;

    /**
     * Today's open bookings of the room, for any customer.
     */
    public FilterBooking(int idSala) {
        this.idSala = idSala;
        this.stato = 0;
        this.data = DateController.internTodayDate();
        this.clienteFilter = "";
    }

    public int getIdSala() {
        return idSala;
    }

    public void setIdSala(int idSala) {
        this.idSala = idSala;
    }

    public int getStato() {
        return stato;
    }

    public void setStato(int stato) {
        this.stato = stato;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getClienteFilter() {
        return clienteFilter;
    }

    public void setClienteFilter(String clienteFilter) {
        this.clienteFilter = clienteFilter;
    }
}
