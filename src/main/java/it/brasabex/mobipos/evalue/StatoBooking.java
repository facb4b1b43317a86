package it.brasabex.mobipos.evalue;

/**
 * The state of a booking made on the till, as the bookings filter and the cloud count it (the
 * ordinal): still open, closed with its bill, cancelled, or the customer did not come.
 */
public enum StatoBooking {
    ATTIVE, CHIUSE, ANNULLATE, NO_SHOW
}
