/*
 * Loads the remote cloud orders for the current store from the web service off the UI thread and
 * hands them to an IListOrdini callback as order models plus a total row count. doInBackground
 * builds a JSON POST body from the activation data and the filter and authenticates it with a
 * token header. onPostExecute runs on the UI thread, turns a 200 response into order objects, and
 * turns every other outcome into errorResponse. A progress dialog is shown in onPreExecute and
 * dismissed at the end of onPostExecute, after the callback has run.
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
import it.brasabex.mobipos.interfaces.ordini.IListOrdini;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.estore.AbstractOrdine;
import it.brasabex.mobipos.models.estore.deliverect.OrdineDeliverect;
import it.brasabex.mobipos.models.estore.menudigitale.OrdineMenuDigitale;
import it.brasabex.mobipos.models.estore.mobipos.OrdineEstore;
import it.brasabex.mobipos.models.filters.ordini.FilterItemOrdiniAbstract;
import it.brasabex.mobipos.models.filters.ordini.FilterItemOrdiniEstore;
import it.brasabex.mobipos.models.filters.ordini.FilterItemOrdiniMenuDigitale;
import it.brasabex.utilslibrary.Utils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * T is the model type the callback receives, while the list is built as AbstractOrdine and cast to
 * ArrayList<T>, so the filter subtype must match T: FilterItemOrdiniEstore gives OrdineEstore,
 * FilterItemOrdiniMenuDigitale gives OrdineMenuDigitale, and any other filter gives
 * OrdineDeliverect.
 */
public class ListOrdiniWorker<T extends AbstractOrdine> extends AsyncTask<Void, Void, HttpResponse> {

    private final FilterItemOrdiniAbstract filterItem;
    private final IListOrdini<T> iOperation;
    private final Context mContext;
    private final DBHandler dbHandler;
    /**
     * Not final because onPreExecute assigns a new dialog here.
     */
    private CustomProgressDialog customDialogProgress;

    public ListOrdiniWorker(Context context, CustomProgressDialog customDialogProgress, FilterItemOrdiniAbstract fioa, IListOrdini<T> ordini) {
        mContext = context;
        filterItem = fioa;
        iOperation = ordini;
        dbHandler = DBHandler.getInstance(mContext);
        this.customDialogProgress = customDialogProgress;
    }

    /**
     * The dialog stays null here, but onPreExecute creates one anyway, so a dialog is shown in
     * either case.
     */
    public ListOrdiniWorker(Context context, FilterItemOrdiniAbstract fioa, IListOrdini<T> ordini) {
        this(context, null, fioa, ordini);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground and replaces any dialog passed to the
        // constructor. The dialog is dismissed at the end of onPostExecute.
        customDialogProgress = new CustomProgressDialog(mContext);
        customDialogProgress.setTitle(R.string.listOrdine);
        customDialogProgress.setMessage(R.string.loading);
        customDialogProgress.show();
    }

    @Override
    protected void onPostExecute(HttpResponse result) {
        // A null result means doInBackground caught an exception. It is reported with the code -1
        // because there is no HTTP code.
        if (result == null) {
            iOperation.errorResponse(-1, mContext.getString(R.string.errorLoadResponse));
        } else {
            switch (result.getHttpCode()) {
                case HttpURLConnection.HTTP_OK:
                    try {
                        // totalRows is optional. If the response has only "orders", total stays 0
                        // and the callback still gets the parsed list.
                        int total = 0;
                        if (result.getJsonObject().has("totalRows")) {
                            total = result.getJsonObject().getInt("totalRows");
                        }
                        // getJSONArray throws JSONException when "orders" is missing. The catch
                        // below reports that case with the 200 code and the exception text.
                        JSONArray jsonArrayOrdini = result.getJsonObject().getJSONArray("orders");
                        ArrayList<AbstractOrdine> ordini = new ArrayList<>();
                        // The filter subtype, not the response, decides which model parses each
                        // JSON element. Only the OrdineDeliverect constructor also needs the
                        // Context.
                        if (filterItem instanceof FilterItemOrdiniEstore) {
                            for (int i = 0; i < jsonArrayOrdini.length(); i++) {
                                ordini.add(new OrdineEstore(jsonArrayOrdini.getJSONObject(i)));
                            }
                        } else if (filterItem instanceof FilterItemOrdiniMenuDigitale) {
                            for (int i = 0; i < jsonArrayOrdini.length(); i++) {
                                ordini.add(new OrdineMenuDigitale(jsonArrayOrdini.getJSONObject(i)));
                            }
                        } else {
                            for (int i = 0; i < jsonArrayOrdini.length(); i++) {
                                ordini.add(new OrdineDeliverect(mContext, jsonArrayOrdini.getJSONObject(i)));
                            }
                        }
                        iOperation.completeOperation((ArrayList<T>) ordini, total);
                    } catch (JSONException e) {
                        MainLogger.getInstance(mContext).writeLog("Errore nel recupero risposta : " + e.getMessage());
                        iOperation.errorResponse(result.getHttpCode(), mContext.getString(R.string.errorExceptionMsg, e.getMessage()));
                    }
                    break;
                // 403 and 401 give the same noAuth text, so the caller can tell them apart only by
                // the code.
                case HttpURLConnection.HTTP_FORBIDDEN:
                    iOperation.errorResponse(result.getHttpCode(), mContext.getString(R.string.noAuth));
                    break;
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    iOperation.errorResponse(result.getHttpCode(), mContext.getString(R.string.errorRequest));
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    iOperation.errorResponse(result.getHttpCode(), mContext.getString(R.string.noAuth));
                    break;
                // Covers the 408 and 500 responses that doInBackground makes for "offline" and "no
                // token". Their message text is not passed on: the callback gets the code with the
                // generic message.
                default:
                    iOperation.errorResponse(result.getHttpCode(), mContext.getString(R.string.errorGenericMsg));
                    break;
            }
        }

        // Runs after whichever callback fired, so the dialog closes on success and on every error
        // path.
        if (customDialogProgress != null) {
            customDialogProgress.dismiss();
        }
    }

    @Override
    protected HttpResponse doInBackground(Void... voids) {
        try {
            // When offline, no request is made and a 408 response with the connectivity message is
            // returned instead.
            if (Utils.internetAvailability()) {
                ActivationObject ao = MobiPOSApplication.getAo(mContext);
                // A token is fetched for every run from the activation endpoint. It is sent as the
                // X-Token header.
                String token = MobiAPIController.getToken(ao.getWSEndpoint());
                JSONObject jsonParams = new JSONObject();
                if (token != null) {
                    Map<String, String> header = new HashMap<>();
                    header.put("X-Token", token);
                    jsonParams.put("authCode", ao.getDbName());
                    jsonParams.put("idPuntoVendita", ao.getIdPuntoVendita());
                    // toPrint is always sent as 0 by this worker.
                    jsonParams.put("toPrint", 0);
                    // The platform value is derived from the filter subtype by the static helper.
                    // getJSonObj supplies the filter criteria.
                    jsonParams.put("platform", FilterItemOrdiniAbstract.getPlatformApi(filterItem));
                    jsonParams.put("filter", filterItem.getJSonObj());

                    return HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/estore/orders/get", jsonParams, header);
                } else {
                    // With no token, a 500 response is made locally, so onPostExecute reports the
                    // generic error.
                    return new HttpResponse(500, "Internal Server Error");
                }
            } else {
                return new HttpResponse(HttpURLConnection.HTTP_CLIENT_TIMEOUT, mContext.getString(R.string.connectivity_check));
            }
        } catch (Exception e) {
            e.printStackTrace();
            MainLogger.getInstance(mContext).writeLog("Errore durante il caricamento degli ordini remoti | " + e.getMessage());
        }

        return null;
    }
}
