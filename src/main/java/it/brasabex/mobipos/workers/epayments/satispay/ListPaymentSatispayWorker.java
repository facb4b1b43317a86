/*
 * Fetches one page of Satispay payments from the backend while a progress dialog is shown, and
 * delivers them to an IListSatisPay callback. doInBackground posts a status filter, a page size of
 * 20 and the lastLoaded cursor to satispay/payment/all. onPostExecute parses the data array, keeps
 * entries that lack a "flow" key, and calls completeOperation with the list and the has_more flag,
 * or errorResponse. The dialog is created in onPreExecute and dismissed at the end of
 * onPostExecute on every path.
 */
package it.brasabex.mobipos.workers.epayments.satispay;

import android.annotation.SuppressLint;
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
import it.brasabex.mobipos.epayments.satispay.SatisPayController;
import it.brasabex.mobipos.epayments.satispay.SatispayItem;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.satispay.IListSatisPay;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("FieldCanBeLocal")
@SuppressLint("StaticFieldLeak")
public class ListPaymentSatispayWorker extends AsyncTask<Void, Void, HttpResponse> {
    private final Context mContext;
    private final IListSatisPay iOperation;
    private CustomProgressDialog customDialogProgress;
    private final DBHandler dbHandler;
    private final SatispayItem.PaymentStatus statusFilter;
    /**
     * Paging cursor sent with the request. The one-argument constructor passes an empty string
     * together with PENDING.
     */
    private final String lastLoaded;

    public ListPaymentSatispayWorker(Context mContext, IListSatisPay iOperation) {
        // Default listing: pending payments, with an empty cursor.
        this(mContext, SatispayItem.PaymentStatus.PENDING, "", iOperation);
    }

    public ListPaymentSatispayWorker(Context mContext, SatispayItem.PaymentStatus status, String lastLoaded, IListSatisPay iOperation) {
        this.mContext = mContext;
        this.statusFilter = status;
        this.lastLoaded = lastLoaded;
        this.iOperation = iOperation;
        this.dbHandler = DBHandler.getInstance(mContext);
    }

    @Override
    protected void onPreExecute() {
        // Created here, on the UI thread, and dismissed only at the end of onPostExecute.
        customDialogProgress = new CustomProgressDialog(mContext);
        customDialogProgress.setTitle(R.string.listPaymentSatispay);
        customDialogProgress.setMessage(R.string.loadingOperation);
        customDialogProgress.show();
    }

    @Override
    protected void onPostExecute(HttpResponse response) {
        if (response == null) {
            // A null response, from a failed request, shows a message dialog. iOperation is not
            // called on this path.
            MessageController.generateMessage(mContext, DialogType.ERROR, R.string.errorReadResponse);
        } else {
            switch (response.getHttpCode()) {
                case 200: {
                    ArrayList<SatispayItem> satispayItemArrayList = new ArrayList<>();
                    try {
                        JSONObject paymentsObj = response.getJsonObject().getJSONObject("payments");

                        JSONArray paymentsArray = paymentsObj.getJSONArray("data");
                        for (int i = 0; i < paymentsArray.length(); i++) {
                            // Entries that have a "flow" key are dropped. A page can therefore
                            // yield fewer than 20 items, or none even when the server returned
                            // some.
                            if (!paymentsArray.getJSONObject(i).has("flow")) {
                                satispayItemArrayList.add(new SatispayItem(paymentsArray.getJSONObject(i)));
                            }
                        }

                        // An empty filtered list is reported through errorResponse, carrying HTTP
                        // code 200 and the no-payments text.
                        if(satispayItemArrayList.isEmpty())
                            iOperation.errorResponse(response.getHttpCode(), mContext.getResources().getString(R.string.nopaymentSaitspay));
                        else
                            iOperation.completeOperation(satispayItemArrayList, paymentsObj.getBoolean("has_more"));
                    } catch (JSONException | ParseException e) {
                        MainLogger.getInstance(mContext).writeLog("Errore nel recupero risposta SATISPAY : " + e.getMessage());
                        iOperation.errorResponse(response.getHttpCode(), mContext.getString(R.string.errorExceptionMsg, e.getMessage()));
                    }

                    break;
                }
                // 403 and 401 both map to the noAuth message.
                case 403: {
                    iOperation.errorResponse(response.getHttpCode(),mContext.getString(R.string.noAuth));
                    break;
                }

                case 400: {
                    iOperation.errorResponse(response.getHttpCode(),mContext.getString(R.string.errorRequest));
                    break;
                }

                case 401: {
                    iOperation.errorResponse(response.getHttpCode(),mContext.getString(R.string.noAuth));
                    break;
                }

                default: {
                    // Unlike the other branches, the default text uses the response message rather
                    // than the code.
                    iOperation.errorResponse(response.getHttpCode(),mContext.getString(R.string.errorGenericMsg, response.getMessage()));
                    break;
                }
            }
        }

        // Dismissed after the callback has run, whatever branch was taken.
        if(customDialogProgress != null) customDialogProgress.dismiss();
    }

    @Override
    protected HttpResponse doInBackground(Void... voids) {
        try {
            ActivationObject ao = MobiPOSApplication.getAo(mContext);
            // A fresh token is fetched for each request and sent in the X-Token header.
            String token = MobiAPIController.getToken(ao.getWSEndpoint());
            //request

            Map<String, String> headers = new HashMap<>();
            headers.put("X-Token", token);

            // Requests 20 payments per page, filtered by statusFilter and starting after
            // lastLoaded.
            return HttpRequestMaker.getInstance().makeJPostRequest(
                    ao.getWSEndpoint() + "/ws/punto-cassa-api.php/satispay/payment/all",
                    SatisPayController.bodyRequestList(ao.getDbName(), ao.getIdPuntoVendita(),20, lastLoaded, statusFilter),headers);
        } catch (Exception e) {
            // Any failure, including getting the token, returns null. onPostExecute then shows
            // errorReadResponse.
            e.printStackTrace();
            return null;
        }
    }
}
