/*
 * Downloads the list of warehouse movement reasons (causali) from the web service into a list the
 * caller supplies, showing a progress dialog while it runs. doInBackground gets a token, posts the
 * auth code and, on HTTP 200, appends one CausaleMagazzino per array element to that same list,
 * which getCausali also returns. onPostExecute closes the dialog and passes the raw status to the
 * IOperation callback with an empty message, so the caller must read the code itself.
 */
package it.brasabex.mobipos.workers.magazzino;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.interfaces.IOperation;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.magazzino.CausaleMagazzino;
import it.brasabex.utilslibrary.Utils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CausaliMagazzinoWorker extends AsyncTask<Void, Integer, Integer> {
    private final Context context;
    private final ActivationObject ao;
    /**
     * Supplied by the caller and only appended to, never cleared, so running twice with the same
     * list duplicates its entries.
     */
    private final ArrayList<CausaleMagazzino> causali;

    private CustomProgressDialog pd;
    private final IOperation iOperation;

    public ArrayList<CausaleMagazzino> getCausali() {
        return causali;
    }

    public CausaliMagazzinoWorker(Context context, ActivationObject ao, ArrayList<CausaleMagazzino> causali, IOperation iOperation) {
        this.context = context;
        this.iOperation = iOperation;
        this.ao = ao;
        this.causali = causali;
    }

    @Override
    public void onPreExecute() {
        pd = new CustomProgressDialog(context);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loading);
        pd.show();
    }

    @Override
    public Integer doInBackground(Void... params) {
        try
        {
            if(Utils.checkConnectivity(context))
            {
                JSONObject post = new JSONObject();

                String token = MobiAPIController.getToken(ao.getWSEndpoint());
                // 504 stands for both a missing token and no connectivity, so the caller cannot
                // tell the two apart.
                if(token == null)
                    return 504;

                post.put("authCode", ao.getDbName());

                Map<String, String> headers = new HashMap<>();
                headers.put("X-Token", token);

                HttpResponse response = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/magazzino/causali/get", post, headers);
                if(response.getHttpCode() == HttpURLConnection.HTTP_OK)
                {
                    // Each element needs "id" as a long, "descrizione" and "tipo_movimento" as an
                    // int; a missing key throws and yields 500, and entries already added stay in
                    // the list.
                    for(int i = 0; i < response.getJsonObject().getJSONArray("causali").length(); i++)
                        causali.add(new CausaleMagazzino(response.getJsonObject().getJSONArray("causali").getJSONObject(i).getLong("id"),
                                response.getJsonObject().getJSONArray("causali").getJSONObject(i).getString("descrizione"),
                                response.getJsonObject().getJSONArray("causali").getJSONObject(i).getInt("tipo_movimento")));
                }
                // Statuses other than 200 are returned unchanged, with nothing added to the list.
                return response.getHttpCode();
            }
            else
                return 504;
        }
        catch (Exception e)
        {
            return 500;
        }
    }

    @Override
    public void onPostExecute(Integer result) {
        if (pd.isShowing())
            pd.dismiss();

        // result is the HTTP status, or the local 504 or 500, with no message attached.
        iOperation.completeOperation(result, "");
    }
}
