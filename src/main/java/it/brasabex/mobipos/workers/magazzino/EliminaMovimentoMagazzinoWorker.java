/*
 * Asks the web service to delete a warehouse movement by its id and reports the outcome in a
 * message dialog. doInBackground gets the activation data and a token and posts the id. It returns
 * the HTTP status, -3 when there is no connectivity, or -6 for a missing token or an exception.
 * onPostExecute turns that code into a message and shows a success or error dialog. The IOperation
 * callback is handed to that dialog as its listener, with 0 for success and -1 for failure.
 */
package it.brasabex.mobipos.workers.magazzino;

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
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.utilslibrary.Utils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EliminaMovimentoMagazzinoWorker extends AsyncTask<Void, Void, Integer> {
    private final Context mContext;
    private final IOperation completeSucessHandler;
    private final DBHandler dbHandler;
    /**
     * Sent as idMovimentoMagazzino; only the response status is used, never its body.
     */
    private final long idMov;

    private CustomProgressDialog pd;

    public EliminaMovimentoMagazzinoWorker(Context mContext, long idMov, IOperation completeSucessHandler)
    {
        this.mContext = mContext;
        dbHandler = DBHandler.getInstance(mContext);
        this.completeSucessHandler = completeSucessHandler;
        this.idMov = idMov;
    }

    @Override
    protected void onPreExecute() {
        // Builds the dialog only once and shows it only when it is not already visible.
        if (pd == null) {
            pd = new CustomProgressDialog(mContext);
        }
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingsSendToCloud);
        if (!pd.isShowing())
            pd.show();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try
        {
            if(Utils.checkConnectivity(mContext))
            {
                JSONObject post = new JSONObject();
                ActivationObject ao = MobiPOSApplication.getAo(mContext);

                String token = MobiAPIController.getToken(ao.getWSEndpoint());
                // -6 is a local code that onPostExecute maps to the generic error message.
                if(token == null)
                    return -6;

                Map<String, String> headers = new HashMap<>();
                headers.put("X-Token", token);

                post.put("authCode", ao.getDbName());
                post.put("idMovimentoMagazzino", idMov);

                HttpResponse response = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/magazzino/delete", post, headers);
                // Only the status code is used: 200 means the movement was deleted, and any other
                // code is treated as an error.
                return response.getHttpCode();
            }
            else
                return -3;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return -6;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        String errorMsg = "";
        switch (result)
        {
            case HttpURLConnection.HTTP_OK:
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                errorMsg = mContext.getString(R.string.notFoundCousaleMag);
                break;
            case HttpURLConnection.HTTP_FORBIDDEN:
                errorMsg = mContext.getString(R.string.noAuth);
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                errorMsg = mContext.getString(R.string.errorDeleteMovMag);
                break;
            case -3:
                errorMsg = mContext.getString(R.string.connectivity_check);
                break;
            case -6:
                errorMsg = mContext.getString(R.string.generic_error);
                break;
            default:
                errorMsg = mContext.getString(R.string.generic_error);
                break;
        }
        pd.dismiss();
        // Only a non-empty message counts as failure. A status missing from the switch gets the
        // generic error message and takes the error branch.
        if(errorMsg.isEmpty())
        {
            // The handler is not called here directly but given to the dialog as its listener, and
            // the success branch passes 0.
            MessageController.generateMessage(mContext, DialogType.SUCCESS, R.string.deleteMovMagComplete, v -> completeSucessHandler.completeOperation(0, ""));
        }
        else
            MessageController.generateMessage(mContext, DialogType.ERROR, errorMsg, v -> completeSucessHandler.completeOperation(-1, ""));
    }

}
