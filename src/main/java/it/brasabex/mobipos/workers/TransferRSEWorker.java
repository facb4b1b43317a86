/*
 * Uploads one support report per run. The worker is built with the customer, sales point and till
 * ids. doInBackground asks RSEController for a new report file, embeds its bytes in a JSON body
 * and posts it with the token header. onPostExecute closes the dialog and shows a success or error
 * message. The result is true only for an HTTP 200; a missing file, any other code or an exception
 * all give false.
 */
package it.brasabex.mobipos.workers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.controllers.RSEController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.MainLogger;

/**
 * Sends the support report (RSE: a zip of the database copy and the logs) to the cloud, the file
 * in base64, and tells whether it arrived.
 */
public class TransferRSEWorker extends AsyncTask<Void, Void, Boolean> {

    private final Context context;
    /**
     * Sent as strings in the JSON body, not as numbers.
     */
    private final int clId, idPuntoVendita, idPuntoCassa;
    private CustomProgressDialog pd;

    public TransferRSEWorker(Context context, int clId, int idPuntoVendita, int idPuntoCassa) {
        this.context = context;
        this.clId = clId;
        this.idPuntoVendita = idPuntoVendita;
        this.idPuntoCassa = idPuntoCassa;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(context);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loading);
        pd.show();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            // The current time is passed to getRseFile. A null path means no report was produced,
            // and nothing is sent.
            String path = new RSEController(context).getRseFile(System.currentTimeMillis());
            if (path == null)
                return false;
            File file = new File(path);
            String wsEndpoint = MobiPOSApplication.getAo(context).getWSEndpoint();
            JSONObject request = new JSONObject();
            request.put("customerId", String.valueOf(clId));
            request.put("idPuntoVendita", String.valueOf(idPuntoVendita));
            request.put("idPuntoCassa", String.valueOf(idPuntoCassa));
            request.put("fileName", file.getName());
            // The whole file is read into memory and encoded as one string. NO_WRAP keeps the
            // base64 free of line breaks inside the JSON value. n bytes grow to about 4n/3
            // characters, so a 3 MB report is sent as about 4 MB.
            request.put("content", Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP));
            HashMap<String, String> headers = new HashMap<>();
            headers.put("X-Token", MobiAPIController.getToken(wsEndpoint));
            HttpResponse response = HttpRequestMaker.getInstance().makeJPostRequest(wsEndpoint + MobiAPIController.WRSE_UPLOAD_URL, request, headers);
            // The code is logged before it is checked, so failed uploads also leave their HTTP
            // code in the log.
            MainLogger.getInstance(context).writeLog("INVIO RSE " + file.getName() + " : " + response.getHttpCode());
            return response.getHttpCode() == 200;
        } catch (Exception e) {
            MainLogger.getInstance(context).writeLog("ECCEZIONE INVIO RSE : " + e.getMessage());
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean sent) {
        if (pd != null && pd.isShowing())
            pd.dismiss();
        // sent is never null here, because doInBackground returns only true or false.
        MessageController.generateMessage(context, false, sent ? DialogType.SUCCESS : DialogType.ERROR, sent ? R.string.rseSent : R.string.rseNotSent);
    }
}
