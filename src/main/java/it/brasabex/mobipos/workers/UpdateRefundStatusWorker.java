/*
 * Posts refund rows to the cloud once, with no dialog. doInBackground checks connectivity, builds
 * a body holding the database name as authCode, the sales point, the till and the rows, and
 * returns the response. onPostExecute only writes the rows and the HTTP code to the log.
 */
package it.brasabex.mobipos.workers;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.utilslibrary.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tells the cloud that the sale rows of other tills, refunded on the receipt just printed, are
 * now refunded. Runs in the background with no dialog; the outcome is only logged.
 */
public class UpdateRefundStatusWorker extends AsyncTask<Void, Void, HttpResponse> {

    private final Context mContext;
    private final JSONArray refundArray;

    public UpdateRefundStatusWorker(Context mContext, JSONArray refundArray) {
        this.mContext = mContext;
        this.refundArray = refundArray;
    }

    @Override
    protected HttpResponse doInBackground(Void... voids) {
        try {
            if (Utils.checkConnectivity(mContext)) {
                ActivationObject ao = MobiPOSApplication.getAo(mContext);
                Map<String, String> authHeaderParams = new HashMap<>();
                authHeaderParams.put("X-Token", MobiAPIController.getToken(ao.getWSEndpoint()));

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("authCode", ao.getDbName());
                jsonObject.put("idPuntoVendita", ao.getIdPuntoVendita());
                jsonObject.put("idPuntoCassa", ao.getIdPuntoCassa());
                // The array is put as is, so the rows are sent exactly as the caller built them.
                jsonObject.put("rows", refundArray);
                return HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + MobiAPIController.WSET_REFUND_URL, jsonObject, authHeaderParams);
            }
        } catch (Exception ex) {
            MainLogger.getInstance(mContext).writeLog("UPDATE REFUND - Exception " + ex.getMessage());
        }
        // Reached when there is no connectivity or the request threw. The -3 then appears in the
        // log in place of an HTTP code, with an empty body.
        return new HttpResponse(-3, "");
    }

    @Override
    protected void onPostExecute(HttpResponse response) {
        // The array is written to the log as its whole JSON text.
        MainLogger.getInstance(mContext).writeLog("UPDATE REFUND " + refundArray + " - " + response.getHttpCode());
    }
}
