/*
 * Fetches one customer's receipts from the remote web service off the UI thread and hands the
 * result to a list-loading callback. onPreExecute shows a progress dialog. doInBackground checks
 * connectivity, obtains a token, posts the database name and customer id, and parses the
 * "receipts" array into listaRicevute, returning a status code. onPostExecute closes the dialog
 * and turns that code into either completeOperation or errorResponse. The list is filled on the
 * worker thread and read only after doInBackground has returned.
 */
package it.brasabex.mobipos.workers.venbans;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.interfaces.IListLoading;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.ItemListExpadable;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetRicevuteByCliente extends AsyncTask<Void, Void, Integer> {

    private final Context mContext;
    private final Cliente cliente;
    private final IListLoading<ItemListExpadable<Venban, VenbanRow>> iListLoading;
    private final ArrayList<ItemListExpadable<Venban, VenbanRow>> listaRicevute;
    /**
     * Created in onPreExecute and dismissed in onPostExecute, so it is non-null whenever the
     * result is delivered.
     */
    private CustomProgressDialog pd;

    public GetRicevuteByCliente(Context context, Cliente cliente, IListLoading<ItemListExpadable<Venban, VenbanRow>> iListLoading) {
        this.mContext = context;
        this.cliente = cliente;
        this.iListLoading = iListLoading;
        this.listaRicevute = new ArrayList<>();
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.listLoadingScontrini);
        pd.show();
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        // The final value is always set by one of the branches below: 504 when there is no
        // internet, 403 when no token is obtained, 400 for any exception (including JSON errors),
        // otherwise the server's HTTP code.
        int response = 200;
        try {
            if(Utils.internetAvailability()){
                ActivationObject ao = MobiPOSApplication.getAo(mContext);
                String token = MobiAPIController.getToken(ao.getWSEndpoint());
                if(token != null){
                    Map<String, String> headers = new HashMap<>();
                    headers.put("X-Token", token);
                    JSONObject params = new JSONObject();
                    params.put("authCode", ao.getDbName());
                    params.put("idCliente", cliente.getId());
                    HttpResponse result = HttpRequestMaker
                            .getInstance()
                            .makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/asporto/list", params, headers);
                    // A server reply of 400, 403 or 504 reaches the same specific messages as the
                    // local failures; any other non-200 code falls to the errorServer message.
                    response = result.getHttpCode();
                    if(response == 200){
                        JSONArray jReceipts = result.getJsonObject().getJSONArray("receipts");
                        // The list stays empty unless the call returned 200, so the success
                        // callback receives only parsed receipts.
                        listaRicevute.addAll(MobiposController.getVenbanCliente(jReceipts));
                    }
                }else
                    response = 403;
            }else
                response = 504;
        }catch (Exception e){
            response = 400;
            e.printStackTrace();
        }
        return response;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        pd.dismiss();
        // The integer is the code from doInBackground. For example, a server answering 500 shows
        // errorServer, and a missing token (403) shows errorAuth.
        switch (integer){
            case 200:
                iListLoading.completeOperation(listaRicevute, false);
                break;
            case 400:
                iListLoading.errorResponse(integer, mContext.getString(R.string.errorException));
                break;
            case 403:
                iListLoading.errorResponse(integer, mContext.getString(R.string.errorAuth));
                break;
            case 504:
                iListLoading.errorResponse(integer, mContext.getString(R.string.connectivity_check));
                break;
            default:
                iListLoading.errorResponse(integer, mContext.getString(R.string.errorServer));
        }
    }
}
