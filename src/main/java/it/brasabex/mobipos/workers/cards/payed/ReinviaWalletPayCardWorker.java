/*
 * Asks the web service to redo the reprint operation for a prepaid card and shows the outcome.
 * doInBackground checks connectivity, gets a token, and posts the card id and balance with the
 * account's database name as JSON to the gift-prepagate/reprint endpoint. No connection and any
 * exception are both turned into a synthetic HttpResponse with code -3. onPostExecute closes the
 * progress dialog and maps the HTTP code to a message.
 */
package it.brasabex.mobipos.workers.cards.payed;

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
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.cards.payment.PayedCardBasic;
import it.brasabex.utilslibrary.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ReinviaWalletPayCardWorker extends AsyncTask<Void, Void, HttpResponse> {

    private CustomProgressDialog customDialogProgress;
    private final Context mContext;
    private final PayedCardBasic payedCardBasic;

    public ReinviaWalletPayCardWorker(Context mContext, PayedCardBasic payedCardBasic) {
        this.mContext = mContext;
        this.payedCardBasic = payedCardBasic;
    }

    @Override
    protected void onPreExecute() {
        customDialogProgress = new CustomProgressDialog(mContext);
        customDialogProgress.setTitle(R.string.waiting);
        customDialogProgress.setMessage(R.string.loadingOperation);
        customDialogProgress.show();
    }

    @Override
    protected void onPostExecute(HttpResponse httpResponse) {
        // Dismissed without an isShowing check. The null test only covers onPreExecute not having
        // created the dialog.
        if (customDialogProgress != null) {
            customDialogProgress.dismiss();
        }
        // doInBackground itself never returns null, so this branch covers a null coming back from
        // makeJPostRequest.
        if (httpResponse == null) {
            MessageController.generateMessage(mContext, DialogType.ERROR, R.string.errorReadResponse);
            return;
        }
        switch (httpResponse.getHttpCode()) {
            // -3 is the code doInBackground builds for both offline and exception cases, so both
            // show the same needs-connection message.
            case -3:
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.needConnection);
                break;
            case 200:
                MessageController.generateMessage(mContext, DialogType.SUCCESS, R.string.operationSuccess);
                break;
            case 400:
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.errorRequest);
                break;
            case 401:
            case 403:
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.noAuth);
                break;
            case 404:
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.noWalletFound);
                break;
            default:
                // Any code without a case, for example 500, shows the generic error text with the
                // response message inserted.
                MessageController.generateMessage(mContext, DialogType.ERROR, mContext.getString(R.string.errorGenericMsg, httpResponse.getMessage()));
        }
    }

    @Override
    protected HttpResponse doInBackground(Void... params) {
        try {
            if (Utils.checkConnectivity(mContext)) {
                ActivationObject ao = MobiPOSApplication.getAo(mContext);
                HttpRequestMaker jrm = HttpRequestMaker.getInstance();
                JSONObject jsonData = new JSONObject();
                // The token is fetched synchronously for each request, from the same endpoint the
                // post goes to, and is sent in the X-Token header.
                String token = MobiAPIController.getToken(ao.getWSEndpoint());
                Map<String, String> header = new HashMap<>();
                header.put("X-Token", token);
                jsonData.put("authCode", ao.getDbName());
                // The body carries the card id and current balance taken from payedCardBasic at
                // the moment the task runs.
                jsonData.put("idGiftPrepagata", payedCardBasic.getId());
                jsonData.put("saldo", payedCardBasic.getSaldo());
                return jrm.makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/gift-prepagate/reprint", jsonData, header);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when there is no connectivity or when any step above threw, for example a failed
        // token fetch. Either way the user sees the connection message rather than the real cause.
        return new HttpResponse(-3, "");
    }
}
