/*
 * Fetches the warehouse movements that match a date filter for the current sales point and builds
 * MovimentoMagazzino objects from the JSON. doInBackground posts the filter, with lastid sent as
 * "latestRow", then fills a list owned by the worker and reads the server's total row count.
 * onPostExecute hands both to ILoadMovimentiMag.completeLoad on HTTP 200, and otherwise calls
 * errorLoad with a message. A missing token, lost connectivity and any exception all come back as
 * -3, which shows the connectivity message.
 */
package it.brasabex.mobipos.workers.magazzino;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.interfaces.ILoadMovimentiMag;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.filters.FilterItemMovimentiScarto;
import it.brasabex.mobipos.models.magazzino.MovimentoMagazzino;
import it.brasabex.utilslibrary.Utils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MovimentiMagazzinoLoaderWorker extends AsyncTask<Void, Integer, Integer> {
    private final Context mContext;
    private final DBHandler dbHandler;
    /**
     * A new list for each worker, so each run hands over only what its own request returned.
     */
    private final ArrayList<MovimentoMagazzino> movimentoMagazzino;
    private final FilterItemMovimentiScarto filterItemMovimentiScarto;

    private CustomProgressDialog pd;

    /**
     * Reset to 0 and set only on a 200 response; it stays 0 when "totalRows" is absent.
     */
    private int totalRow;
    private final ILoadMovimentiMag iLoadMovimentiMag;
    /**
     * -1 when the three-argument constructor is used; sent unchanged as "latestRow".
     */
    private final int lastid;

    public MovimentiMagazzinoLoaderWorker(Context mContext, FilterItemMovimentiScarto filterItemMovimentiScarto, ILoadMovimentiMag iLoadMovimentiMag)
    {
        this(mContext, filterItemMovimentiScarto, iLoadMovimentiMag, -1);
    }

    public MovimentiMagazzinoLoaderWorker(Context mContext, FilterItemMovimentiScarto filterItemMovimentiScarto, ILoadMovimentiMag iLoadMovimentiMag, int lastid)
    {
        this.mContext = mContext;
        dbHandler = DBHandler.getInstance(mContext);
        this.lastid = lastid;
        this.filterItemMovimentiScarto = filterItemMovimentiScarto;
        this.iLoadMovimentiMag = iLoadMovimentiMag;
        movimentoMagazzino = new ArrayList<>();
    }

    @Override
    public void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(mContext.getResources().getString(R.string.waiting));
        pd.setMessage(mContext.getResources().getString(R.string.loading));
        pd.show();
    }

    @Override
    public Integer doInBackground(Void... params) {
        try
        {
            if(Utils.checkConnectivity(mContext))
            {
                JSONObject post = new JSONObject();
                ActivationObject ao = MobiPOSApplication.getAo(mContext);

                String token = MobiAPIController.getToken(ao.getWSEndpoint());
                // A missing token returns -3, the same code as no connectivity, so the user sees
                // the connectivity message.
                if(token == null)
                    return -3;

                Map<String, String> headers = new HashMap<>();
                headers.put("X-Token", token);

                post.put("authCode", ao.getDbName());

                JSONObject filter = new JSONObject();
                filter.put("fromDate", filterItemMovimentiScarto.getDal());
                filter.put("toDate", filterItemMovimentiScarto.getAl());
                filter.put("idPuntoVendita", ao.getIdPuntoVendita());
                filter.put("latestRow", lastid);
                post.put("filter", filter);

                HttpResponse response = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/magazzino/get", post, headers);
                if(response.getHttpCode() == HttpURLConnection.HTTP_OK)
                {
                    JSONArray check = response.getJsonObject().getJSONArray("movimenti");

                    // Each element is parsed by the MovimentoMagazzino constructor; if one fails,
                    // the run ends as -3 and the partly filled list is never delivered.
                    for(int i = 0; i < check.length(); i++)
                        movimentoMagazzino.add(new MovimentoMagazzino(check.getJSONObject(i)));

                    totalRow = 0;
                    if(response.getJsonObject().has("totalRows"))
                        totalRow = response.getJsonObject().getInt("totalRows");
                }

                return response.getHttpCode();
            }
            else
                return -3;

        }
        catch (Exception e)
        {
            // After logging, execution falls through to the final -3.
            e.printStackTrace();
        }
        return -3;
    }

    @Override
    public void onPostExecute(Integer result) {
        if (pd.isShowing())
            pd.dismiss();

        String errorMsg = "";
        switch (result)
        {
            case HttpURLConnection.HTTP_FORBIDDEN:
                errorMsg = mContext.getString(R.string.noAuth);
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                errorMsg = mContext.getString(R.string.notFoundMovMag);
                break;
            // Success returns early, so errorLoad is not called as well.
            case HttpURLConnection.HTTP_OK:
                iLoadMovimentiMag.completeLoad(movimentoMagazzino, totalRow);
                return;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                errorMsg = mContext.getString(R.string.errorReadMovimenti);
                break;
            case -3:
                errorMsg = mContext.getString(R.string.connectivity_check);
                break;
            case -6:
                errorMsg = mContext.getString(R.string.generic_error);
                break;
            // Any other status, such as 400, reaches errorLoad with an empty message.
            default:
                break;
        }
        iLoadMovimentiMag.errorLoad(errorMsg);
    }
}
