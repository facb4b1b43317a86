/*
 * Reassigns one booking to a single table. doInBackground calls SpostaTavoloBooking with the
 * cashier, the table and the booking id. On a 200, it replaces the booking's table ids with that
 * table and saves the booking locally only if the till already holds it. onPostExecute calls
 * completeOperation at once on success, or after an error dialog is closed. A null response
 * becomes -2.
 */
package it.brasabex.mobipos.workers.anagrafica.booking;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.IOperation;
import it.brasabex.mobipos.models.booking.BookingOnline;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;

/**
 * Moves a booking onto one table: on the cloud, then in the till's copy of the booking.
 */
public class MoveBookingWorker extends AsyncTask<Void, Void, Integer> {
    private final Context mContext;
    private final Cassiere cassiere;
    private final BookingOnline booking;
    private final Tavolo tavolo;
    private final IOperation iOperation;
    private CustomProgressDialog pd;

    public MoveBookingWorker(Context context, Cassiere cassiere, BookingOnline booking, Tavolo tavolo, IOperation iOperation) {
        this.mContext = context;
        this.cassiere = cassiere;
        this.booking = booking;
        this.tavolo = tavolo;
        this.iOperation = iOperation;
    }

    @Override
    protected void onPreExecute() {
        this.pd = new CustomProgressDialog(mContext);
        this.pd.setTitle(R.string.waiting);
        this.pd.setMessage(R.string.loading);
        this.pd.show();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        HttpResponse resp = MobiAPIController.SpostaTavoloBooking(mContext, cassiere, tavolo, booking.getId());
        if (resp == null)
            return -2;
        if (resp.getHttpCode() == 200) {
            // The booking passed in is changed in place, so the caller sees the new table even
            // when the booking is not stored locally. Clearing first drops every earlier table:
            // tables 3 and 4 become just table 5.
            booking.getIdTavoli().clear();
            booking.getIdTavoli().add((long) tavolo.getId());
            DBHandler dbHandler = DBHandler.getInstance(mContext);
            // newOrEditBooking runs only for a booking already in the local database, so a move
            // never creates a local copy.
            if (dbHandler.getBooking(booking.getId()) != null)
                dbHandler.newOrEditBooking(booking);
        }
        return resp.getHttpCode();
    }

    @Override
    protected void onPostExecute(Integer response) {
        if (this.pd.isShowing())
            this.pd.dismiss();
        if (response == 200)
            iOperation.completeOperation(response, "");
        else {
            // Only 404 has its own message; -2 and every other code show the generic error.
            String message = mContext.getString(response == 404 ? R.string.notFoundBooking : R.string.generic_error);
            MessageController.generateMessage(mContext, DialogType.ERROR, mContext.getString(R.string.warning), message, v -> iOperation.completeOperation(response, message));
        }
    }
}
