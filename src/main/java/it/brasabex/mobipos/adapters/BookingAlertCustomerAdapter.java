/*
 * Specializes the single-text adapter. Each booking is formatted through a string resource with
 * the start date in the current date pattern, the start hour, the covers and the note, and the
 * result is trimmed of surrounding whitespace.
 */
package it.brasabex.mobipos.adapters;

import android.content.Context;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.booking.BookingOnline;
import it.brasabex.utilslibrary.DateController;

import java.util.ArrayList;

/**
 * A customer's bookings, one a row: day, hour, covers and note.
 */
public class BookingAlertCustomerAdapter extends AdapterBasicString<BookingOnline> {
    private final ArrayList<BookingOnline> bookings;

    public BookingAlertCustomerAdapter(Context context, ArrayList<BookingOnline> bookings) {
        super(context, bookings, b -> context.getString(R.string.bookingAlertRow, DateController.getInstance(context).toCurrentPatternData(b.getDataInizio()),
                b.getOraInizio(), b.getCoperti(), b.getNote()).trim());
        // This is the same list instance handed to the base adapter, so addItems appends to the
        // rows it shows.
        this.bookings = bookings;
    }

    public void addItems(ArrayList<BookingOnline> items) {
        bookings.addAll(items);
        notifyDataSetChanged();
    }
}
