/*
 * Uploads a cash tally to the point-of-sale web service as one JSON POST and, when the upload is
 * accepted, hands the same figures to PrintDisintaWorker for printing. doInBackground builds the
 * body from the activation data, the cashier, the counted denominations and the totals, then posts
 * it with an X-Token header. On acceptance it marks the given cash movements as synced in the
 * local database. It returns the HTTP code, or -3 when no internet is available, and onPostExecute
 * branches on that value. When printing follows, the IOperation callback is passed on, so the
 * print worker makes the final completeOperation call instead of this task.
 */
package it.brasabex.mobipos.workers.distinta;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.gui.distinta.TagliView;
import it.brasabex.mobipos.interfaces.IOperation;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.Utils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendDistintaCassaWorker extends AsyncTask<Void, Integer, Integer> {
    private final Context mContext;
    private final Cassiere cassiere;
    private final ArrayList<TagliView> tagli;
    private final double paga1;
    private final double paga2;
    private final double paga3;
    private final double paga4;
    private final double totalePrelievi;
    private final double totaleVersamenti;
    private final double totaleFondoCassa;
    private final JSONArray jsonArray;
    private final String type;
    private final boolean hasTwins;
    private final JSONArray jArrayMovimentiCassa;
    private CustomProgressDialog pd;
    private final IOperation iOperation;
    /**
     * Fetched once in the constructor and used on the background thread to mark movements as
     * synced.
     */
    private final DBHandler dbHandler;

    public SendDistintaCassaWorker(Context mContext, Cassiere cassiere, String type, ArrayList<TagliView> tagli,
                                   double paga1, double paga2, double paga3, double paga4, double totalePrelievi,
                                   double totaleVersamenti, double totaleFondoCassa, JSONArray pagamentiPersonalizzati,
                                   boolean hasTwins, JSONArray jArrayMovimentiCassa, IOperation iOperation) {
        this.mContext = mContext;
        this.cassiere = cassiere;
        this.dbHandler = DBHandler.getInstance(mContext);
        this.tagli = tagli;
        this.type = type;
        this.paga1 = paga1;
        this.paga2 = paga2;
        this.paga3 = paga3;
        this.paga4 = paga4;
        this.totalePrelievi = totalePrelievi;
        this.totaleVersamenti = totaleVersamenti;
        this.totaleFondoCassa = totaleFondoCassa;
        this.jsonArray = pagamentiPersonalizzati;
        this.hasTwins = hasTwins;
        this.jArrayMovimentiCassa = jArrayMovimentiCassa;
        this.iOperation = iOperation;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingSendDistinta);
        pd.show();
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            // No request is attempted offline; -3 is a local marker that onPostExecute maps to a
            // connectivity warning.
            if (Utils.internetAvailability()) {
                ActivationObject ao = MobiPOSApplication.getAo(mContext);

                JSONObject j = new JSONObject();
                j.put("authCode", ao.getDbName());
                j.put("id_punto_vendita", String.valueOf(ao.getIdPuntoVendita()));
                j.put("id_punto_cassa", String.valueOf(ao.getIdPuntoCassa()));
                j.put("id_cassiere", String.valueOf(cassiere.getId()));

                // Each denomination becomes its own top-level key, its tag, with the piece count
                // as a string; for example, tag "50" with 3 pieces gives "50":"3". JSONObject.put
                // replaces existing keys, so a repeated tag keeps only its last count. A tag equal
                // to a key written later is overwritten by that key.
                for (TagliView t : tagli) {
                    j.put(t.getTag(), String.valueOf(t.getPezzi()));
                }

                // Amounts are sent as Java double text, so 12.5 becomes "12.5" and 10 becomes
                // "10.0".
                j.put("paga1", String.valueOf(paga1));
                j.put("paga2", String.valueOf(paga2));
                j.put("paga3", String.valueOf(paga3));
                j.put("paga4", String.valueOf(paga4));

                j.put("type", type);

                j.put("versamenti", String.valueOf(totaleVersamenti));
                j.put("prelievi", String.valueOf(totalePrelievi));
                j.put("fondo_cassa", String.valueOf(totaleFondoCassa));
                j.put("pagamentiPersonalizzati", jsonArray);
                if (hasTwins) {
                    j.put("twins", "1");
                } else {
                    j.put("twins", "0");
                }

                Map<String, String> headers = new HashMap<>();
                headers.put("X-Token", MobiAPIController.getToken(ao.getWSEndpoint()));

                // Only the status code of the reply is used; the response body is ignored.
                int httpCode = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/sync/transfer/distintaCassa", j, headers).getHttpCode();
                // A code of 0 counts as success here and in onPostExecute, the same as 200. Only
                // then are the movements marked synced, and a null array skips that step.
                if (httpCode == HttpURLConnection.HTTP_OK || httpCode == 0) {
                    if (jArrayMovimentiCassa != null)
                        dbHandler.updateMovCassaJustSyncDistinta(jArrayMovimentiCassa);
                }
                return httpCode;
            } else {
                return -3;
            }
        } catch (Exception e) {
            // Any exception from building the JSON, getting the token, posting or updating the
            // database is reported as 500 and ends in the generic error branch.
            return HttpURLConnection.HTTP_INTERNAL_ERROR;
        }
    }

    @Override
    protected void onPostExecute(Integer response) {
        if (pd.isShowing()) {
            pd.dismiss();
        }
        // response is never null here, because every path of doInBackground returns a boxed int.
        if (response == -3) {
            MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.connectivity_check);
        } else if (response == HttpURLConnection.HTTP_OK || response == 0) {
            PuntoCassa pc = MobiPOSApplication.getPc(mContext);
            // An ECR model id of 0 means no printer is set, so the task completes at once with the
            // plain success text.
            if (pc.getIdModelloEcr() != 0) {
                // The printer model and address are read from the point-of-sale record at this
                // moment, not when this task was built.
                PrintDisintaWorker print = new PrintDisintaWorker(mContext, new ModelPrinter(ModelloEcr.getModelloByID(pc.getIdModelloEcr()), pc.getIpAddress()), cassiere, tagli,
                        jsonArray, paga1, paga2, paga3, paga4, totalePrelievi, totaleVersamenti, totaleFondoCassa, iOperation);
                print.execute();
            } else {
                iOperation.completeOperation(0, mContext.getString(R.string.sendDistintaComplete));
            }
        } else {
            // Every other code, including 500 from a caught exception, completes with -1 and the
            // generic error text.
            iOperation.completeOperation(-1,mContext.getString(R.string.generic_error));
        }
    }
}
