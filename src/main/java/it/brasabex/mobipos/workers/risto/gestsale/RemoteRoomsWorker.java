/*
 * Creates, edits or deletes a room on the remote web service. The change is mirrored in the local
 * database only when the server replies 200 with a JSON body. The operation code "N", "E" or "D"
 * chooses the endpoint; all three send the same base fields, and edit and delete also send the
 * room id. The result is 200 on success, the server's HTTP code on a non-200 reply, -3 without
 * internet and 500 otherwise. onPostExecute passes any non-200 value to ErrorCommunication.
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
import it.brasabex.mobipos.models.Sala;
import it.brasabex.utilslibrary.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RemoteRoomsWorker extends AsyncTask<Void, Integer, Integer> {
    private final Context mContext;
    private final ICommunication iCommunication;
    private final ActivationObject ao;
    private final DBHandler dbHandler;
    private final Sala sala;
    /**
     * Matched by a string switch, whose handled values are "N", "E" and "D".
     */
    private final String Operation;
    private CustomProgressDialog pd;

    public RemoteRoomsWorker(Context mContext, String operation, Sala sala, ActivationObject ao, ICommunication iCommunication) {
        this.mContext = mContext;
        this.iCommunication = iCommunication;
        this.dbHandler = DBHandler.getInstance(mContext);
        this.ao = ao;
        this.Operation = operation;
        this.sala = sala;
    }

    @Override
    public void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingOperation);
        pd.show();
    }

    @Override
    public Integer doInBackground(Void... integers) {
        try {
            if (Utils.internetAvailability()) {
                String token = MobiAPIController.getToken(ao.getWSEndpoint());
                // Without a token nothing is sent and the result is 500.
                if (token != null) {
                    JSONObject object = new JSONObject();
                    object.put("authCode", ao.getDbName());
                    // Numeric fields go into the request as strings through String.valueOf.
                    object.put("idPuntoVendita", String.valueOf(ao.getIdPuntoVendita()));
                    object.put("descrizione", sala.getDescrizione());
                    object.put("idListino", String.valueOf(sala.getIdListino()));
                    object.put("coperto", String.valueOf(sala.getCoperto()));

                    Map<String, String> headers = new HashMap<>();
                    headers.put("X-Token", MobiAPIController.getToken(ao.getWSEndpoint()));

                    switch (Operation) {
                        case "N":
                            // Set before the request, so the Sala object carries the sales point
                            // id even when the call then fails.
                            sala.setIdPuntoVendita(ao.getIdPuntoVendita());
                            HttpResponse r = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/sala/new", object, headers);
                            if (r.getHttpCode() == 200) {
                                JSONObject o = r.getJsonObject();
                                if (o != null) {
                                    // The new room's id comes from the idSala key of the reply and
                                    // is assigned before newSala stores the room locally.
                                    sala.setId(o.getInt("idSala"));
                                    dbHandler.newSala(sala);
                                    return 200;
                                }
                                // A 200 reply without a JSON body counts as a failure and leaves
                                // the local database untouched.
                                return 500;
                            }
                            return r.getHttpCode();
                        case "E":
                            // Edit and delete identify the room by its current id, so the Sala
                            // passed in must already carry the server's id.
                            object.put("idSala", String.valueOf(sala.getId()));

                            r = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/sala/edit", object, headers);
                            if (r.getHttpCode() == 200) {
                                JSONObject o = r.getJsonObject();
                                if (o != null) {
                                    dbHandler.updateSala(sala);
                                    return 200;
                                }
                                return 500;
                            }
                            return r.getHttpCode();
                        case "D":
                            object.put("idSala", String.valueOf(sala.getId()));

                            r = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/sala/delete", object, headers);
                            if (r.getHttpCode() == 200) {
                                JSONObject o = r.getJsonObject();
                                if (o != null) {
                                    dbHandler.deleteSala(sala.getId());
                                    return 200;
                                }
                                return 500;
                            }

                            return r.getHttpCode();
                    }

                    // Any other operation code sends nothing and yields 500.
                    return 500;
                }

                return 500;
            }
        } catch (Exception e) {
            // Exceptions end as 500 without logging; this includes a reply with no idSala key,
            // since getInt throws JSONException.
            return 500;
        }
        // Reached only when internetAvailability reports no connection.
        return -3;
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
