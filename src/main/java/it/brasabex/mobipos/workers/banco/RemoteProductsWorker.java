/*
 * Runs a remote product operation against the web service in the background, with a progress
 * dialog shown, then applies it to the local database and reports back through ICommunication.
 * Only operation "D" is handled: it posts the auth code, sale point id and product id with an
 * X-Token header, and deletes the product locally only on HTTP 200. doInBackground returns the
 * HTTP code, -3 when there is no internet, or 500 for an unknown operation or any exception.
 * onPostExecute treats 200 as success and passes any other value to ErrorCommunication.
 */
package it.brasabex.mobipos.workers.banco;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.interfaces.ICommunication;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.utilslibrary.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RemoteProductsWorker extends AsyncTask<Void, Integer, Integer> {
    private final Context mContext;
    /**
     * Operation code, where "D" is the only value acted on.
     */
    private final String Operation;
    private final Prodotto prodotto;
    private final DBHandler dbHandler;
    private final ICommunication iCommunication;
    private CustomProgressDialog pd;

    public RemoteProductsWorker(Context context, String operation, Prodotto prodotto, ICommunication ICommunication) {
        this.mContext = context;
        Operation = operation;
        this.prodotto = prodotto;
        dbHandler = DBHandler.getInstance(context);
        this.iCommunication = ICommunication;
    }

    @Override
    public void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingOperation);
        pd.show();
    }

    @Override
    public Integer doInBackground(Void... voids) {
        try {
            // Returns -3 without contacting the server when no connection is available.
            if (Utils.internetAvailability()) {
                ActivationObject ao = MobiPOSApplication.getAo(mContext);
                JSONObject json = new JSONObject();
                json.put("authCode", ao.getDbName());
                json.put("IdPuntoVendita", String.valueOf(ao.getIdPuntoVendita()));
                Map<String, String> header = new HashMap<>();
                header.put("X-Token", MobiAPIController.getToken(ao.getWSEndpoint()));
                switch (Operation) {
                    case "D"://delete
                        json.put("IdProdotto", String.valueOf(prodotto.getId()));
                        HttpResponse httpResponse = HttpRequestMaker.getInstance()
                                .makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/prodotto/delete", json, header);
                        // The local product is deleted only after the server returns 200, so a
                        // failed remote delete leaves it in place.
                        if (httpResponse.getHttpCode() == 200) {
                            dbHandler.deleteProdotto(prodotto);
                        }
                        return httpResponse.getHttpCode();
                }
                // An unhandled operation code is reported as 500, the same as a server failure.
                return 500;
            } else return -3;
        } catch (Exception ex) {
            // Any exception, including one from building the JSON or getting the token, is
            // reported as 500.
            return 500;
        }
    }

    @Override
    public void onPostExecute(Integer result) {
        if (pd.isShowing())
            pd.dismiss();
        // Only exactly 200 counts as success, so codes like 201, -3 and 500 all go to
        // ErrorCommunication.
        if (result == 200)
            iCommunication.SuccessCommunication();
        else
            iCommunication.ErrorCommunication(result);
    }
}
