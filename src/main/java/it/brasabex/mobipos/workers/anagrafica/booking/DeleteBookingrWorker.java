/*
 * Deletes one booking, cloud first. doInBackground posts the booking id and the cashier to the
 * delete endpoint, and only a 200 answer also removes the local row, so a failed call leaves the
 * till's copy untouched. On success onPostExecute logs the deletion and calls completeOperation at
 * once. For any other code it shows an error dialog, and completeOperation runs only when that
 * dialog is dismissed. The codes are -3 for no internet, -2 for no token or an exception, and
 * otherwise the HTTP code.
 */
package it.brasabex.mobipos.workers.anagrafica.booking;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.IOperation;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.booking.BookingOnline;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Deletes a booking on the cloud and, once deleted there, its copy on the till.
 */
public class DeleteBookingrWorker extends AsyncTask<Void, Void, Integer> {
    private final Context mContext;
    private final Cassiere cassiere;
    private final BookingOnline booking;
    private final IOperation iOperation;
    private CustomProgressDialog pd;

    public DeleteBookingrWorker(Context context, Cassiere cassiere, BookingOnline booking, IOperation iOperation) {
        this.mContext = context;
        this.cassiere = cassiere;
        this.booking = booking;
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
        try {
            if (!Utils.internetAvailability())
                return -3;
            ActivationObject ao = MobiPOSApplication.getAo(mContext);
            String token = MobiAPIController.getToken(ao.getWSEndpoint());
            // Unlike -3, the -2 for a missing token has no case of its own, so it gets the generic
            // message.
            if (token == null)
                return -2;
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Token", token);
            JSONObject postData = new JSONObject();
            postData.put("authCode", ao.getDbName());
            postData.put("bookingId", booking.getId());
            // The user is sent as text: for cashier 7 it is "7 - " followed by the cashier's
            // nominativo.
            postData.put("user", cassiere.getId() + " - " + cassiere.getNominativo());
            HttpResponse resp = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + MobiAPIController.WBOOKING_DELETE, postData, headers);
            // The local delete runs on the background thread, after the cloud has confirmed. If it
            // throws, the result becomes -2 even though the cloud has already deleted the booking.
            if (resp.getHttpCode() == 200)
                DBHandler.getInstance(mContext).deleteBookingById(booking.getId());
            return resp.getHttpCode();
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        }
    }

    @Override
    protected void onPostExecute(Integer response) {
        // pd is never null here, because AsyncTask always runs onPreExecute before onPostExecute.
        if (this.pd.isShowing())
            this.pd.dismiss();
        if (response == 200) {
            // The log entry is written only for a cloud 200, on the UI thread.
            MainLogger.getInstance(mContext).writeLog(cassiere, "ELIMINATA PRENOTAZIONE ID : " + booking.getId());
            iOperation.completeOperation(response, "");
            return;
        }
        String message;
        switch (response) {
            case 404:
                message = mContext.getString(R.string.notFoundBooking);
                break;
            case 403:
                message = mContext.getString(R.string.noAuth);
                break;
            case -3:
                message = mContext.getString(R.string.connectivity_check);
                break;
            default:
                message = mContext.getString(R.string.generic_error);
                break;
        }
        // The listener is called from the dialog's click, so the caller resumes only after the
        // operator closes the error. message is assigned exactly once in each branch, which lets
        // the lambda capture it.
        MessageController.generateMessage(mContext, DialogType.ERROR, mContext.getString(R.string.warning), message, v -> iOperation.completeOperation(response, message));
    }
}
