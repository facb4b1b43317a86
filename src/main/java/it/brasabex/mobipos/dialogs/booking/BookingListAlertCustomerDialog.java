/*
 * Shows a customer's bookings in a given status inside the shared list dialog. The title is chosen
 * from the status and the customer's name. The list starts empty. When the page loads, a worker
 * runs for this customer and status: its results are appended to the adapter, and on error a
 * warning is shown whose button closes the dialog.
 */
package it.brasabex.mobipos.dialogs.booking;

import android.content.Context;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.BookingAlertCustomerAdapter;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.ListBasicDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.StatoBooking;
import it.brasabex.mobipos.interfaces.IListLoading;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.booking.BookingOnline;
import it.brasabex.mobipos.workers.anagrafica.booking.CheckAlertBookingByCustomerWorker;

import java.util.ArrayList;

public class BookingListAlertCustomerDialog extends ListBasicDialog {
    private final Cliente cliente;
    private final StatoBooking statoBooking;

    public BookingListAlertCustomerDialog (Context mContext, Cliente cliente, StatoBooking statoBooking){
        // The title is built by a static helper because nothing from this instance can be used
        // before the super call; the adapter starts with an empty list that loadPage fills.
        super(mContext, getTitle(mContext, statoBooking, cliente.getDescrizione()), new BookingAlertCustomerAdapter(mContext, new ArrayList<>()));

        this.cliente = cliente;
        this.statoBooking = statoBooking;
    }

    /**
     * Only CHIUSE, ANNULLATE and NO_SHOW have a title string; any other status falls through to an
     * empty title.
     */
    private static String getTitle(Context context, StatoBooking statoBooking, String nomeCliente){
        switch (statoBooking){
            case CHIUSE:
                return context.getString(R.string.bookingChiuseCustomer, nomeCliente);
            case ANNULLATE:
                return context.getString(R.string.bookingAnnulateCustomer, nomeCliente);
            case NO_SHOW:
                return context.getString(R.string.bookingNoShowCustomer, nomeCliente);
        }
        return "";
    }

    @Override
    protected void loadPage() {
        // The base page setup runs before the worker starts, so the adapter is in place when
        // completeOperation adds the results.
        super.loadPage();

        new CheckAlertBookingByCustomerWorker(getContext(), this.cliente, this.statoBooking, new IListLoading<BookingOnline>() {
            @Override
            public void completeOperation(ArrayList<BookingOnline> bookingOnlines, boolean updated) {
                ((BookingAlertCustomerAdapter)adapter).addItems(bookingOnlines);
            }

            @Override public void errorResponse(int code, String msg) {
                // Confirming the warning dismisses this whole dialog, so the user never sees a
                // half-loaded list.
                MessageController.generateMessage(getContext(), DialogType.WARNING, msg, view -> BookingListAlertCustomerDialog.this.dismiss());
            }
        }).execute();
    }

}
