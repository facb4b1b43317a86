/*
 * Loads the product lines of one warehouse movement from the web service and adds them to the
 * given MovimentoMagazzino in place. doInBackground reads the activation data from the
 * application, gets a token and posts the movement's online id. On HTTP 200 it appends one
 * ProdottoMovimentoMagazzino per "details" element and updates the movement's money flag.
 * onPostExecute turns the status into a message and calls the handler, and the caller then reads
 * the movement object it passed in.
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
import it.brasabex.mobipos.interfaces.IOperation;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.magazzino.MovimentoMagazzino;
import it.brasabex.mobipos.models.magazzino.ProdottoMovimentoMagazzino;
import it.brasabex.utilslibrary.Utils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DettaglioMovimentoMagazzinoWorker extends AsyncTask<Void, Void, Integer> {
    private final Context mContext;
    private final IOperation completeSucessHandler;
    private final DBHandler dbHandler;
    private final MovimentoMagazzino movimentoMagazzino;

    private CustomProgressDialog pd;

    public DettaglioMovimentoMagazzinoWorker(Context mContext, MovimentoMagazzino movimentoMagazzino, IOperation completeSucessHandler)
    {
        this.mContext = mContext;
        dbHandler = DBHandler.getInstance(mContext);
        this.completeSucessHandler = completeSucessHandler;
        this.movimentoMagazzino = movimentoMagazzino;
    }

    @Override
    protected void onPreExecute() {
        // Builds the dialog only once and shows it only when it is not already visible.
        if (pd == null) {
            pd = new CustomProgressDialog(mContext);
        }
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingsSendToCloud);
        if (!pd.isShowing())
            pd.show();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try
        {
            if(Utils.checkConnectivity(mContext))
            {
                JSONObject post = new JSONObject();
                ActivationObject ao = MobiPOSApplication.getAo(mContext);

                String token = MobiAPIController.getToken(ao.getWSEndpoint());
                // -6 is a local code that onPostExecute maps to the generic error message.
                if(token == null)
                    return -6;

                post.put("authCode", ao.getDbName());

                Map<String, String> headers = new HashMap<>();
                headers.put("X-Token", token);

                post.put("idMovimentoMagazzino", movimentoMagazzino.getIdOnline());

                HttpResponse response = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/magazzino/byId", post, headers);
                if(response.getHttpCode() == HttpURLConnection.HTTP_OK)
                {
                    // Lines are added to the movement's existing product list, not swapped in, so
                    // running the worker twice on one object duplicates them.
                    JSONArray details = response.getJsonObject().getJSONArray("details");
                    for(int i = 0; i < details.length(); i++)
                    {
                        JSONObject detail = details.getJSONObject(i);
                        // "a_peso" is optional and defaults to 0; every other key is required, and
                        // a missing one throws and ends as -6.
                        movimentoMagazzino.getProdotti().add(new ProdottoMovimentoMagazzino(detail.getLong("idProdotto"), detail.getString("codice"), detail.getString("descrizione"), detail.getString("uom"),
                                0, detail.getDouble("qta"), detail.getDouble("prezzo"), detail.getDouble("prezzo_totale"), detail.has("a_peso") ? detail.getInt("a_peso"): 0));
                        // The flag is a running OR: with prices 0, 2.5 and 0 it turns true at the
                        // second line and stays true.
                        movimentoMagazzino.setHaveProductMoney(movimentoMagazzino.isHaveProductMoney() || (detail.getDouble("prezzo") > 0));
                    }
                }
                return response.getHttpCode();
            }
            else
                return -3;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any exception, including a JSON parse error, ends as -6, and lines appended before
            // the failure stay on the movement.
            return -6;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        String errorMsg = "";
        switch (result)
        {
            case HttpURLConnection.HTTP_OK:
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                errorMsg = mContext.getString(R.string.notFoundMovimentoMag);
                break;
            case HttpURLConnection.HTTP_FORBIDDEN:
                errorMsg = mContext.getString(R.string.noAuth);
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                errorMsg = mContext.getString(R.string.errorReadDetailMovMag);
                break;
            case -3:
                errorMsg = mContext.getString(R.string.connectivity_check);
                break;
            case -6:
                errorMsg = mContext.getString(R.string.generic_error);
                break;
            default:
                errorMsg = mContext.getString(R.string.generic_error);
                break;
        }
        pd.dismiss();
        // The handler gets 1 when a message was set and 0 otherwise. Codes not listed in the
        // switch set the generic message, so they report 1.
        completeSucessHandler.completeOperation(!errorMsg.isEmpty() ? 1 : 0, errorMsg);
    }
}
