/*
 * Fetches the point of sale's sales from the cloud API in the background and reports them through
 * IListLoading. doInBackground returns an HTTP-style status: 504 without internet, 403 without a
 * token, 400 on any exception, otherwise the server's own code. On 200 it fills movimenti, which
 * onPostExecute hands over after closing the dialog. With a table, its table and room ids go to
 * the server, and each returned sale is also checked against both.
 */
package it.brasabex.mobipos.workers.venbans;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.interfaces.IListLoading;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.ItemListExpadable;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Loads the sales of the point of sale that the cloud holds (all its tills), or only those of a
 * table when one is given. Status codes as in GetRicevuteByCliente.
 */
public class GetMovimentiOnlineWorker extends AsyncTask<Void, Void, Integer> {

    private final Context mContext;
    private final ActivationObject ao;
    private final Tavolo tavolo;
    private final IListLoading<ItemListExpadable<Venban, VenbanRow>> iListLoading;
    /**
     * Filled on the background thread and read only in onPostExecute, which AsyncTask runs after
     * doInBackground has returned.
     */
    private final ArrayList<ItemListExpadable<Venban, VenbanRow>> movimenti = new ArrayList<>();
    private CustomProgressDialog pd;

    public GetMovimentiOnlineWorker(Context context, ActivationObject ao, Tavolo tavolo, IListLoading<ItemListExpadable<Venban, VenbanRow>> iListLoading) {
        this.mContext = context;
        this.ao = ao;
        this.tavolo = tavolo;
        this.iListLoading = iListLoading;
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
        int response;
        try {
            if (!Utils.internetAvailability())
                return 504;
            // A token is fetched for each run; when it is null no request is sent.
            String token = MobiAPIController.getToken(ao.getWSEndpoint());
            if (token == null)
                return 403;
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Token", token);
            JSONObject params = new JSONObject();
            params.put("authCode", ao.getDbName());
            params.put("idPuntoVendita", String.valueOf(ao.getIdPuntoVendita()));
            if (tavolo != null) {
                params.put("idTavolo", tavolo.getId());
                params.put("idSala", tavolo.getIdSala());
            }
            HttpResponse result = HttpRequestMaker.getInstance()
                    .makeJPostRequest(ao.getWSEndpoint() + MobiAPIController.WPROGRESS_MOVEMENTSV2_URL, params, headers);
            // A server reply of 400, 403 or 504 gets the same message as the local cases, and any
            // other code other than 200 shows errorServer.
            response = result.getHttpCode();
            if (response == 200) {
                for (ItemListExpadable<Venban, VenbanRow> m : MobiposController.getVenbanCliente(result.getJsonObject().getJSONArray("venbans"))) {
                    // With a table only that table's sales are kept.
                    if (tavolo == null || (m.getMainItem().getIdTavolo() == tavolo.getId() && m.getMainItem().getIdSala() == tavolo.getIdSala()))
                        movimenti.add(m);
                }
            }
        } catch (Exception e) {
            // This also catches a 200 reply whose body fails to parse; any sales already added are
            // then not delivered.
            response = 400;
            e.printStackTrace();
        }
        return response;
    }

    @Override
    protected void onPostExecute(Integer code) {
        // Dismissed first so the dialog is closed before the listener acts on the result.
        pd.dismiss();
        switch (code) {
            case 200 -> iListLoading.completeOperation(movimenti, true);
            case 400 -> iListLoading.errorResponse(code, mContext.getString(R.string.errorException));
            case 403 -> iListLoading.errorResponse(code, mContext.getString(R.string.errorAuth));
            case 504 -> iListLoading.errorResponse(code, mContext.getString(R.string.connectivity_check));
            default -> iListLoading.errorResponse(code, mContext.getString(R.string.errorServer));
        }
    }
}
