/*
 * Runs one download of button pictures as an AsyncTask. onPreExecute shows a progress dialog on
 * the UI thread, doInBackground fetches the JSON array for this customer and sales point and
 * writes each entry as a file, and onPostExecute closes the dialog and reports the outcome. The
 * result is the number of entries written, or -1 for a non-200 answer or any exception.
 */
package it.brasabex.mobipos.workers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.FileManagerController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;

/**
 * Downloads the pictures of the product buttons from the cloud (an array of {codice, content in
 * base64}) into the image folder as codice.jpg, where the sale screen reads them; the count of
 * images saved, -1 when the cloud did not answer.
 */
public class ButtonImagesSyncWorker extends AsyncTask<Void, Void, Integer> {

    private final Context context;
    private CustomProgressDialog pd;

    public ButtonImagesSyncWorker(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(context);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loading);
        pd.show();
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            ActivationObject ao = MobiPOSApplication.getAo(context);
            HashMap<String, String> headers = new HashMap<>();
            // The token is requested for the same endpoint the GET goes to, and travels in the
            // X-Token header.
            headers.put("X-Token", MobiAPIController.getToken(ao.getWSEndpoint()));
            HttpResponse response = HttpRequestMaker.getInstance().makeGetRequest(ao.getWSEndpoint() + MobiAPIController.WBUTTON_IMAGES_URL
                    + "?customerId=" + ao.getClId() + "&idPuntoVendita=" + ao.getIdPuntoVendita(), headers);
            if (response.getHttpCode() != 200)
                return -1;
            JSONArray images = new JSONArray(response.getResponse());
            // The file name is this folder followed directly by codice and .jpg, with no separator
            // added here. A codice seen twice overwrites the earlier file, since Files.write
            // replaces an existing file by default.
            String dir = FileManagerController.getInstance(context).getImgDir();
            for (int i = 0; i < images.length(); i++) {
                JSONObject image = images.getJSONObject(i);
                // An entry missing codice or content, or holding bad base64, throws and ends the
                // loop. The result is then -1, though the files written before it stay on disk.
                Files.write(new File(dir + image.getString("codice") + ".jpg").toPath(), Base64.decode(image.getString("content"), Base64.DEFAULT));
            }
            MainLogger.getInstance(context).writeLog("IMMAGINI PULSANTI SINCRONIZZATE : " + images.length());
            return images.length();
        } catch (Exception e) {
            MainLogger.getInstance(context).writeLog("ECCEZIONE SINCRONIZZAZIONE IMMAGINI : " + e.getMessage());
            return -1;
        }
    }

    @Override
    protected void onPostExecute(Integer count) {
        if (pd != null && pd.isShowing())
            pd.dismiss();
        // Zero counts as success: an empty array from the cloud still shows the success message,
        // with a count of 0.
        if (count >= 0)
            MessageController.generateMessage(context, false, DialogType.SUCCESS, context.getString(R.string.imagesSynced, count), null);
        else
            MessageController.generateMessage(context, false, DialogType.ERROR, R.string.imagesNotSynced);
    }
}
