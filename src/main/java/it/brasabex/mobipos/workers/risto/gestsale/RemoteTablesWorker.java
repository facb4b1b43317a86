/*
 * Deletes, edits or creates a table on the remote web service, chosen by the operation code "D",
 * "E" or "N". The same change is applied to the local database when the reply allows it. Each
 * request carries the authCode, the fields its endpoint needs and an X-Token header. The server's
 * HTTP code is returned as is, -3 means no internet, and 500 means an unknown code or an
 * exception. onPostExecute reports success only for 200.
 */
package it.brasabex.mobipos.workers.risto.gestsale;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.interfaces.ICommunication;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.utilslibrary.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RemoteTablesWorker extends AsyncTask<Void, Integer, Integer> {
    private final Context mContext;
    private final ICommunication iCommunication;
    private final ActivationObject ao;
    private final DBHandler dbHandler;
    private final Tavolo tavolo;
    private final String Operation;
    private CustomProgressDialog pd;

    public RemoteTablesWorker(Context mContext, String Operation, Tavolo tavolo, ActivationObject ao, ICommunication iCommunication) {
        this.mContext = mContext;
        this.dbHandler = DBHandler.getInstance(mContext);
        this.Operation = Operation;
        this.ao = ao;
        this.iCommunication = iCommunication;
        this.tavolo = tavolo;
    }

    @Override
    public void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingOperation);
        pd.show();
    }

    @Override
    public Integer doInBackground(Void... params) {
        try {
            if (Utils.internetAvailability()) {
                JSONObject object = new JSONObject();
                object.put("authCode", ao.getDbName());

                Map<String, String> headers = new HashMap<>();
                // The header map is built once and shared by whichever operation runs.
                headers.put("X-Token", MobiAPIController.getToken(ao.getWSEndpoint()));

                HttpResponse r;
                switch (Operation) {
                    case "D":
                        object.put("idTavolo", String.valueOf(tavolo.getId()));

                        r = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/tavolo/delete", object, headers);
                        // The local row changes only when the reply is 200 with a JSON body. The HTTP code
                        // is returned separately and alone decides success in onPostExecute.
                        if (r.getHttpCode() == 200 && r.getJsonObject() != null)
                            dbHandler.deleteTavolo(tavolo.getId());
                        return r.getHttpCode();
                    case "E":
                        object.put("descrizione", tavolo.getDescrizione());
                        // Edit sends the new description with the table id, and on success
                        // updateTavolo receives the Tavolo as passed in.
                        object.put("idTavolo", String.valueOf(tavolo.getId()));

                        r = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/tavolo/edit", object, headers);
                        if (r.getHttpCode() == 200 && r.getJsonObject() != null)
                            dbHandler.updateTavolo(tavolo);

                        return r.getHttpCode();
                    case "N":
                        object.put("descrizione", tavolo.getDescrizione());
                        // A new table is tied to its room through idSala.
                        object.put("idSala", String.valueOf(tavolo.getIdSala()));

                        r = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/tavolo/new", object, headers);
                        JSONObject o = r.getJsonObject();
                        // Local insertion here depends only on a JSON body being present. The
                        // server supplies the id and sort order under IdTavolo and Ordinamento,
                        // and both are set on the Tavolo before newTavolo stores it.
                        if (o != null) {
                            tavolo.setId(o.getInt("IdTavolo"));
                            tavolo.setOrdinamento(o.getInt("Ordinamento"));
                            dbHandler.newTavolo(tavolo);
                        }

                        return r.getHttpCode();
                    default:
                        // Unrecognized operation codes send nothing.
                        return 500;
                }
            } else {
                return -3;
            }
        } catch (Exception e) {
            // Exceptions, such as a reply without the IdTavolo key, become 500 without logging. If
            // the exception comes after the request, the local row is not written.
            return 500;
        }
    }

    @Override
    public void onPostExecute(Integer result) {
        if (pd.isShowing())
            pd.dismiss();

        if (result == 200)
            iCommunication.SuccessCommunication();
        else
            iCommunication.ErrorCommunication(result);
    }
}
