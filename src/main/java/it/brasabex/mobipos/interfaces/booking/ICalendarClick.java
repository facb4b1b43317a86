package it.brasabex.mobipos.interfaces.booking;

import it.brasabex.mobipos.models.booking.BookingCreate;
import it.brasabex.mobipos.models.tavoli.Tavolo;

/**
 * Clicks on the bookings planner: a free slot of a table (a booking to create there) or a table's
 * row header.
 */
public interface ICalendarClick {
    void OnBookingClick(BookingCreate bc);

    void OnRowTavoloClick(Tavolo tavolo);
}
