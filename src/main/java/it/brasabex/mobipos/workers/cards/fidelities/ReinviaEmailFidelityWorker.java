package it.brasabex.mobipos.workers.cards.fidelities;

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
import it.brasabex.mobipos.models.cards.fidelity.Fidelity;
import it.brasabex.utilslibrary.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ReinviaEmailFidelityWorker extends AsyncTask<Void, Void, HttpResponse> {
    private final Context mContext;
    private final Fidelity fidelity;
    private CustomProgressDialog customDialogProgress;

    public ReinviaEmailFidelityWorker(Context mContext, Fidelity fidelity) {
        this.mContext = mContext;
        this.fidelity = fidelity;
    }

    @Override
    protected void onPreExecute() {
        //Definizione del dialog di attesa
        customDialogProgress = new CustomProgressDialog(mContext);
        customDialogProgress.setTitle(R.string.waiting);
        customDialogProgress.setMessage(R.string.loadingOperation);
        customDialogProgress.show();
    }


    @Override
    protected void onPostExecute(HttpResponse result) {
        // Guarded because the dialog is created only in onPreExecute.
        if (customDialogProgress != null)
            customDialogProgress.dismiss();

        if (result == null) {
            MessageController.generateMessage(mContext, DialogType.ERROR, R.string.errorReadResponse);
        } else {
            // 401 and 403 share the no-authorization message.
            switch (result.getHttpCode()) {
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
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.fidelityNotFounded);
                    break;
                // -3 is the code doInBackground builds itself, so a failed request shows the same
                // need-connection message as being offline.
                case -3:
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.needConnection);
                    break;
                default:
                    // Any other status shows the generic message with the response's own message
                    // text filled in.
                    MessageController.generateMessage(mContext, DialogType.ERROR, mContext.getString(R.string.errorGenericMsg, result.getMessage()));
                    break;
            }
        }
    }

    @Override
    protected HttpResponse doInBackground(Void... arg0) {
        try {
            if (Utils.checkConnectivity(mContext)) {
                // Endpoint and auth code come from the application's ActivationObject, and the
                // token is fetched for that endpoint.
                ActivationObject ao = MobiPOSApplication.getAo(mContext);
                JSONObject bodyObj = new JSONObject();
                String token = MobiAPIController.getToken(ao.getWSEndpoint());
                Map<String, String> requestHeaders = new HashMap<>();
                requestHeaders.put("X-Token", token);
                bodyObj.put("authCode", ao.getDbName());
                bodyObj.put("idFidelity", fidelity.getId());

                return HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/fidelity/reprint", bodyObj, requestHeaders);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when offline or after an exception, so onPostExecute always gets a response
        // object from this method.
        return new HttpResponse(-3, "");
    }
}
