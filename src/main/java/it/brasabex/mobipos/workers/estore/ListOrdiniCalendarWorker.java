/*
 * Fetches the calendar list of remote orders for the current point of sale with two POSTs, one
 * after the other, to the same endpoint. The first uses platform 10 and is parsed into
 * OrdineEstore objects, the second uses platform 20 and is parsed into OrdineDeliverect objects.
 * Both reuse one body and header. The lists are filled on the background thread and handed to
 * completeOperation in onPostExecute only when the returned response is 200. Any other code goes
 * to errorResponse.
 */
package it.brasabex.mobipos.workers.estore;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.interfaces.ordini.IListCalendarOrdini;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.estore.deliverect.OrdineDeliverect;
import it.brasabex.mobipos.models.estore.mobipos.OrdineEstore;
import it.brasabex.mobipos.models.filters.ordini.FilterItemOrdiniCalendar;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListOrdiniCalendarWorker extends AsyncTask<Void, Void, HttpResponse> {

    private CustomProgressDialog customDialogProgress;
    private final IListCalendarOrdini iOperation;
    private final DBHandler dbHandler;
    private final FilterItemOrdiniCalendar filterItem;
    /**
     * Both lists are null until the first request returns 200, and then they are created together.
     * Only doInBackground writes them, and onPostExecute reads them after it ends.
     */
    private ArrayList<OrdineEstore> dataEstore;
    private ArrayList<OrdineDeliverect> dataDeliverct;
    private final Context mContext;

    public ListOrdiniCalendarWorker(Context context, FilterItemOrdiniCalendar filter, IListCalendarOrdini iOperation) {
        this.mContext = context;
        this.filterItem = filter;
        this.iOperation = iOperation;
        this.dbHandler = DBHandler.getInstance(context);
    }

    @Override
    protected void onPreExecute() {
        customDialogProgress = new CustomProgressDialog(mContext);
        customDialogProgress.setTitle(R.string.listOrdine);
        customDialogProgress.setMessage(R.string.loading);
        customDialogProgress.show();
    }

    @Override
    protected void onPostExecute(HttpResponse response) {
        if (response == null) {
            iOperation.errorResponse(-1, mContext.getString(R.string.errorLoadResponse));
        } else {
            switch (response.getHttpCode()) {
                case 200:
                    iOperation.completeOperation(dataEstore, dataDeliverct);
                    break;
                case 403:
                case 401:
                    iOperation.errorResponse(response.getHttpCode(), mContext.getString(R.string.noAuth));
                    break;
                case 400:
                    iOperation.errorResponse(response.getHttpCode(), mContext.getString(R.string.errorRequest));
                    break;
                default:
                    iOperation.errorResponse(response.getHttpCode(), mContext.getString(R.string.errorGenericMsg, response.getMessage()));
                    break;
            }
        }
        if (customDialogProgress != null)
            customDialogProgress.dismiss();
    }

    @Override
    protected HttpResponse doInBackground(Void... params) {
        try {
            if (Utils.internetAvailability()) {
                ActivationObject ao = MobiPOSApplication.getAo(mContext);
                String token = MobiAPIController.getToken(ao.getWSEndpoint());
                HttpResponse hr;
                JSONObject body = new JSONObject();
                if (token != null) {
                    Map<String, String> header = new HashMap<>();
                    header.put("X-Token", token);
                    body.put("authCode",ao.getDbName());
                    // The body is shared by both requests, so these keys are sent unchanged the
                    // second time.
                    body.put("idPuntoVendita",ao.getIdPuntoVendita());
                    body.put("toPrint", 0);
                    body.put("platform", 10);
                    // The filter JSON is built separately for each platform code.
                    body.put("filter", this.filterItem.getJSonObj(10));
                    hr = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/estore/orders/get",body, header);
                    // A first response other than 200 is returned at once, so the second request
                    // is never sent and both lists stay null.
                    if (hr.getHttpCode() == 200) {
                        dataEstore = new ArrayList<>();
                        dataDeliverct = new ArrayList<>();
                        JSONArray arr = hr.getJsonObject().getJSONArray("orders");
                        for (int i = 0; i < arr.length(); i++)
                            dataEstore.add(new OrdineEstore(arr.getJSONObject(i)));
                    } else
                        return hr;
                    // Putting the same keys again overwrites platform and filter in the shared
                    // body.
                    body.put("platform", 20);
                    body.put("filter", this.filterItem.getJSonObj(20));
                    hr = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/estore/orders/get",body, header);
                    // If this response is not 200, the Deliverect list stays empty, and this
                    // failing response is what gets returned.
                    if (hr.getHttpCode() == 200) {
                        JSONArray arr = hr.getJsonObject().getJSONArray("orders");
                        for (int i = 0; i < arr.length(); i++)
                            dataDeliverct.add(new OrdineDeliverect(this.mContext, arr.getJSONObject(i)));
                    }
                } else
                    return new HttpResponse(408, "Token errato!");
                // The result is the second response. A 200 first call followed by a failing second
                // one therefore goes to errorResponse, and the parsed e-store orders are not
                // delivered.
                return hr;
            } else
                return new HttpResponse(408, mContext.getString(R.string.connectivity_check));
        } catch (Exception e) {
            e.printStackTrace();
            MainLogger.getInstance(mContext).writeLog("Errore durante il caricamento degli ordini remoti | " + e.getMessage());
            // Null, including a parse failure after a 200, leads onPostExecute to report code -1.
            return null;
        }
    }
}
