/*
 * Loads a customer's bookings in one state for a listener. doInBackground returns a status code
 * and fills the bookings list. onPostExecute maps that code to either completeOperation with the
 * list or errorResponse with a message. The codes are -3 for no internet, 403 for no token, 500
 * for an exception, and otherwise the HTTP code of the call. The list is filled on the background
 * thread and read only afterwards, in onPostExecute.
 */
package it.brasabex.mobipos.workers.anagrafica.booking;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.StatoBooking;
import it.brasabex.mobipos.interfaces.IListLoading;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.booking.BookingOnline;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the cloud for a customer's bookings in one state (closed, cancelled, no show) and hands
 * them on; on an error the listener gets its code and message.
 */
public class CheckAlertBookingByCustomerWorker extends AsyncTask<Void, Void, Integer> {
    private final Context mContext;
    private final Cliente cliente;
    private final StatoBooking statoBooking;
    private final IListLoading<BookingOnline> iListLoading;
    /**
     * Filled only on a 200 answer that has a JSON body; it stays empty otherwise.
     */
    private final ArrayList<BookingOnline> bookings = new ArrayList<>();
    private CustomProgressDialog pd;

    public CheckAlertBookingByCustomerWorker(Context context, Cliente cliente, StatoBooking statoBooking, IListLoading<BookingOnline> iListLoading) {
        this.mContext = context;
        this.cliente = cliente;
        this.statoBooking = statoBooking;
        this.iListLoading = iListLoading;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingBooking);
        pd.show();
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            if (!Utils.internetAvailability())
                return -3;
            ActivationObject ao = MobiPOSApplication.getAo(mContext);
            String token = MobiAPIController.getToken(ao.getWSEndpoint());
            if (token == null)
                return 403;
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Token", token);
            JSONObject body = new JSONObject();
            body.put("authCode", ao.getDbName());
            body.put("idPuntoVendita", ao.getIdPuntoVendita());
            body.put("idCliente", cliente.getId());
            // The state travels as the enum's ordinal. Reordering StatoBooking's constants changes
            // both the value sent and the filter below.
            body.put("stato", statoBooking.ordinal());
            HttpResponse r = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + MobiAPIController.WBOOKING_BY_CUSTOMER, body, headers);
            // A 200 without a JSON object leaves the list empty and still reports 200, so the
            // listener receives an empty list.
            if (r.getHttpCode() == 200 && r.getJsonObject() != null) {
                JSONArray list = r.getJsonObject().getJSONArray("bookings");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject booking = list.getJSONObject(i);
                    // Rows whose stato differs from the requested ordinal are dropped. optInt
                    // gives 0 for a missing stato, so such a row is kept only when the requested
                    // state's ordinal is 0.
                    if (booking.optInt("stato") == statoBooking.ordinal())
                        bookings.add(new BookingOnline(booking));
                }
            }
            return r.getHttpCode();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception becomes 500 and the generic message, including a 200 body that lacks a
            // bookings array.
            return 500;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (pd.isShowing())
            pd.dismiss();
        switch (result) {
            case 200:
                iListLoading.completeOperation(bookings, true);
                break;
            case -3:
                iListLoading.errorResponse(result, mContext.getString(R.string.connectivity_check));
                break;
            case 403:
                iListLoading.errorResponse(result, mContext.getString(R.string.noAuth));
                break;
            // Every other code, such as 404 or 500, gets the generic message.
            default:
                iListLoading.errorResponse(result, mContext.getString(R.string.generic_error));
        }
    }
}
