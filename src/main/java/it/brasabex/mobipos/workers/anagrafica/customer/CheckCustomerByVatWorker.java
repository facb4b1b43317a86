/*
 * Looks up a customer on the server by VAT number in the background while a progress dialog is
 * shown. onPreExecute creates the dialog and onPostExecute dismisses it, so the pd field relies on
 * the AsyncTask calling them in that order. doInBackground gets a token and posts the VAT, auth
 * code and till id. It always returns an HttpResponse, building a fake one with code 400 or 408
 * when no request is made. onPostExecute either shows an error dialog or passes the reply's "data"
 * object to the ILoadJson callback. The strings given to execute are ignored; the VAT comes from
 * the constructor.
 */
package it.brasabex.mobipos.workers.anagrafica.customer;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.ILoadJson;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.utilslibrary.Utils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CheckCustomerByVatWorker extends AsyncTask<String, Void, HttpResponse> {

    private final Context mContext;
    private final ILoadJson iLoadJson;
    private final String vatToSearch;
    private CustomProgressDialog pd;

    public CheckCustomerByVatWorker(Context context, String vat, ILoadJson iLoadJson) {
        this.mContext = context;
        this.vatToSearch = vat;
        this.iLoadJson = iLoadJson;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingPivaSearch);
        pd.show();
    }

    @Override
    protected HttpResponse doInBackground(String... strings) {
        try {
            // Without connectivity no request is sent and a synthetic 408 response is returned,
            // which onPostExecute reports as an error.
            if (Utils.internetAvailability()) {
                ActivationObject ao = MobiPOSApplication.getAo(mContext);
                String token = MobiAPIController.getToken(ao.getWSEndpoint());
                // A missing token produces a synthetic 400, so the user sees the same not-found
                // dialog as for a server-side failure.
                if (token == null)
                    return new HttpResponse(400, "");
                else {
                    Map<String, String> map = new HashMap<>();
                    map.put("X-Token", token);
                    JSONObject postObject = new JSONObject();
                    // The VAT is URL-encoded (for example, a space becomes "+") before it goes
                    // into the JSON body.
                    postObject.put("vat", URLEncoder.encode(vatToSearch));
                    postObject.put("authCode", ao.getDbName());
                    postObject.put("idPuntoCassa", ao.getIdPuntoCassa());
                    HttpRequestMaker queryBuilder = HttpRequestMaker.getInstance();
                    HttpResponse httpResponse;
                    httpResponse = queryBuilder.makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/customers/byvat", postObject, map);
                    return httpResponse;
                }
            }
            return new HttpResponse(408, "");
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        return new HttpResponse(400, "");
    }

    @Override
    protected void onPostExecute(HttpResponse result) {
        if (pd.isShowing())
            pd.dismiss();
        try {
            // Code 0 takes the success branch just like 200; every other code is logged with its
            // message and shown as a VAT-not-found warning.
            if (result.getHttpCode() != 0 && result.getHttpCode() != 200) {
                MainLogger.getInstance(mContext).writeLog("ERRORE CHECK IVA | CODE : " + result.getHttpCode() + " - MSG : " + result.getMessage());

                MessageController.generateMessage(mContext,
                        DialogType.ERROR,
                        R.string.warning,
                        R.string.PIvaNotFoundVies);
            } else {
                // If the body is not JSON or has no "data" key, the exception is caught below and
                // a generic exception dialog replaces the callback.
                JSONObject obj = result.getJsonObject();
                iLoadJson.loadComplete(obj.getJSONObject("data"));
            }
        } catch (Exception ignore) {
            MessageController.generateMessage(mContext,
                    DialogType.ERROR,
                    R.string.warning,
                    R.string.errorException);
        }
    }
}
