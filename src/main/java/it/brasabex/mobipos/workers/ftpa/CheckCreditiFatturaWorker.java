/*
 * Checks, off the UI thread, how many invoicing credits the configured sales point has on the web
 * service, and shows a progress dialog while it waits. onPreExecute opens the dialog.
 * doInBackground gets a token, posts the activation data and stores the active credit count in a
 * field, then returns the HTTP status or -3 when there is no connectivity. onPostExecute closes
 * the dialog and turns that status into a message for the IOperation callback. The sendInvoce flag
 * swaps the texts for ones about an archived invoice, and most errors then share one prefix
 * message.
 */
package it.brasabex.mobipos.workers.ftpa;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.interfaces.IOperation;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.utilslibrary.Utils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CheckCreditiFatturaWorker extends AsyncTask<Void, Integer, Integer> {
    private final Context mContext;
    private final ActivationObject ao;
    private final IOperation iOperation;

    private CustomProgressDialog pd;
    /**
     * When true, every message describes the outcome of an archived invoice instead of a plain
     * credit check.
     */
    private final boolean sendInvoce;
    /**
     * Written in doInBackground and read in onPostExecute; it stays 0 when the response lacks any
     * of the nested fields.
     */
    private int creditiDisponibili = 0;


    /**
     * Plain credit check: delegates with sendInvoce set to false.
     */
    public CheckCreditiFatturaWorker(Context context, ActivationObject ao, IOperation iOperation) {
        this(context, ao, false, iOperation);
    }

    public CheckCreditiFatturaWorker(Context context, ActivationObject ao, boolean sendInvoce, IOperation iOperation) {
        this.mContext = context;
        this.sendInvoce = sendInvoce;
        this.ao = ao;
        this.iOperation = iOperation;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.checkCreditiLoading);
        pd.show();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try
        {
            // -3 is a local code that onPostExecute maps to a connectivity message.
            if (!Utils.checkConnectivity(mContext))
                return -3;

            String token = MobiAPIController.getToken(ao.getWSEndpoint());
            // A missing token is reported as 500, which reaches the default branch and its
            // internal-error message.
            if(token == null)
                return 500;

            Map<String, String> headers = new HashMap<>();
            headers.put("X-Token", token);

            JSONObject post = new JSONObject();
            post.put("authCode", ao.getDbName());
            post.put("idPuntoVendita", ao.getIdPuntoVendita());
            post.put("provider", ao.getTipoModuloFatt());

            HttpResponse response = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/ftService/credits", post, headers);
            if(response.getHttpCode() == HttpURLConnection.HTTP_OK)
            {
                // The count sits two levels deep, for example
                // {"crediti":{"crediti":{"disponibiliAttivo":5}}} gives 5; if a level is missing
                // the status is still 200 and the count stays 0.
                if(response.getJsonObject().has("crediti"))
                {
                    JSONObject tmp = response.getJsonObject().getJSONObject("crediti");
                    if(tmp != null && tmp.has("crediti"))
                    {
                        JSONObject credits = tmp.getJSONObject("crediti");
                        if(credits != null)
                        {
                            creditiDisponibili = credits.has("disponibiliAttivo") ? credits.getInt("disponibiliAttivo") : 0;
                        }
                    }
                }
            }
            // The status is returned even when it is not 200, because onPostExecute chooses its
            // message from it.
            return response.getHttpCode();
        }
        catch (Exception e)
        {
            // Any exception, such as a field of the wrong JSON type, becomes 500 and ends in the
            // default branch.
            return 500;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (pd.isShowing())
            pd.dismiss();

        // With sendInvoce set, this one text is the message for every failure except lost
        // connectivity.
        String prefIv = "";

        if(sendInvoce)
        {
            prefIv = mContext.getString(R.string.fatturaArchiviataErrorCheckCrediti);
        }

        switch (result)
        {
            case HttpURLConnection.HTTP_OK:
                String msg = "";
                if(sendInvoce)
                {
                    // Zero credits still counts as success; only the message differs.
                    if(creditiDisponibili == 0)
                    {
                        msg = mContext.getString(R.string.fatturaArchiviataNoCrediti);
                    }
                    else
                    {
                        msg = mContext.getString(R.string.fatturaArchiviata);
                    }
                }
                // Success passes the credit count and failures pass -1, so a caller can tell zero
                // credits apart from an error.
                iOperation.completeOperation(creditiDisponibili, msg);
                break;
            case HttpURLConnection.HTTP_FORBIDDEN:
                iOperation.completeOperation(-1, !sendInvoce ? mContext.getString(R.string.checkCreditiErrorAuth) : prefIv);
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                iOperation.completeOperation(-1, !sendInvoce ? mContext.getString(R.string.checkCreditiErrorPV) : prefIv);
                break;
            case HttpURLConnection.HTTP_PRECON_FAILED:
                iOperation.completeOperation(-1, !sendInvoce ? mContext.getString(R.string.checkCreditiErrorAPI) : prefIv);
                break;
            case -3:
                // Connectivity failure has its own invoice text instead of prefIv.
                iOperation.completeOperation(-1, !sendInvoce ? mContext.getString(R.string.connectivity_check) : mContext.getString(R.string.fatturaArchiviataErrorConnection));
                break;
            default:
                iOperation.completeOperation(-1, !sendInvoce ? mContext.getString(R.string.checkCreditiErrorInternal) : prefIv);
                break;

        }
    }
}
