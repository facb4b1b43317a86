/*
 * Prints nothing itself: it posts one warehouse movement as JSON to the web service on a
 * background thread, under a progress dialog. onPreExecute prepares the dialog, doInBackground
 * checks connectivity, fetches a token, builds the body and posts it, returning either the HTTP
 * code or the internal codes -3 and -6. onPostExecute turns that code into a success message or a
 * warning with a retry option. The progress dialog can be handed over by
 * StampaMovimentoMagazzinoWorker, so printing and saving run under one dialog that is dismissed
 * only here.
 */
package it.brasabex.mobipos.workers.magazzino;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.magazzino.MovimentoMagazzino;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SalvaMovimentoMagazzinoWorker extends AsyncTask<Void, Void, Integer> {

    /**
     * Not final because it is either supplied by the caller, still showing, or left null and
     * created in onPreExecute.
     */
    private CustomProgressDialog pd;
    private final Context mContext;
    private final PuntoCassa pc;
    private final Cassiere cassiere;
    private final DBHandler dbHandler;
    private final PuntoVendita pv;
    private final MovimentoMagazzino movimentoMagazzino;
    private final View.OnClickListener completeSucessHandler;

    public SalvaMovimentoMagazzinoWorker(Context mContext, PuntoCassa pc, PuntoVendita pv, Cassiere cassiere, MovimentoMagazzino movimentoMagazzino, CustomProgressDialog pd, View.OnClickListener completeSucessHandler) {
        this.mContext = mContext;
        this.pc = pc;
        this.cassiere = cassiere;
        this.dbHandler = DBHandler.getInstance(mContext);
        this.pv = pv;
        this.pd = pd;
        this.completeSucessHandler = completeSucessHandler;
        this.movimentoMagazzino = movimentoMagazzino;
    }

    @Override
    protected void onPreExecute() {
        // Reusing a caller's dialog avoids stacking a second one; the isShowing check keeps show
        // from being called on a dialog that is already visible.
        if (pd == null) {
            pd = new CustomProgressDialog(mContext);
        }
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingsSendToCloud);
        if (!pd.isShowing()) {
            pd.show();
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            //Se non si ha una connessione a internet il documento non può essere mandato
            if (!Utils.checkConnectivity(mContext)) {
                // onPostExecute maps -3 to the connectivity message.
                return -3;
            }
            JSONObject json = new JSONObject();
            ActivationObject ao = MobiPOSApplication.getAo(mContext);
            // The token comes from the same endpoint the post goes to; a null token returns -6,
            // shown as the generic error.
            String token = MobiAPIController.getToken(ao.getWSEndpoint());
            if (token == null) {
                return -6;
            }

            Map<String, String> headers = new HashMap<>();
            // The token goes in the X-Token header, while the database name travels in the body as
            // authCode.
            headers.put("X-Token", token);
            json.put("authCode", ao.getDbName());
            json.put("idPuntoVendita", pv.getId());
            json.put("idCausaleMagazzino", movimentoMagazzino.getCausaleMagazzino().getId());
            json.put("dataRegistrazione", movimentoMagazzino.getDataRegistrazione());
            json.put("tipoDocumento", movimentoMagazzino.getTipoDocumento());
            json.put("dataDocumento", movimentoMagazzino.getDataDocumento());
            json.put("numeroDocumento", movimentoMagazzino.getNumeroDocumento());
            json.put("serieDocumento", movimentoMagazzino.getSerieDocumento());
            json.put("euser", movimentoMagazzino.getEuser());
            json.put("note", movimentoMagazzino.getNote());
            json.put("prodotti", movimentoMagazzino.getJsonProdotti());

            // The URL is the activation endpoint plus a fixed path, so every movement for this
            // installation goes to the same service.
            HttpResponse result = HttpRequestMaker.getInstance().makeJPostRequest(
                    ao.getWSEndpoint() + "/ws/punto-cassa-api.php/magazzino/new",
                    json, headers);

            // Each attempt logs the HTTP code and the raw response body before the code is
            // returned.
            MainLogger.getInstance(mContext).writeLog(cassiere, "INVIO MOVIMENTI MAGAZINO CLOUD : " + result.getHttpCode() + " | " + result.getResponse());
            // The code is passed through unchanged; only onPostExecute decides what counts as
            // success.
            return result.getHttpCode();
        } catch (Exception ex) {
            // Any exception here, from JSON building, the network call or a null model value, is
            // logged and ends in the -6 below.
            ex.printStackTrace();
            MainLogger.getInstance(mContext).writeLog(cassiere, "INVIO MOVIMENTI MAGAZINO CLOUD EXCEPTION " + ex.getMessage() + " | " + Arrays.toString(ex.getStackTrace()));
        }
        return -6;
    }

    @Override
    protected void onPostExecute(Integer result) {
        String errorMessage = "";
        // -3, 403, 404, 500 and -6 have their own messages, and any other code outside 2xx gets the
        // generic one. A 2xx code leaves the message empty and takes the success path.
        switch (result) {
            case -3:
                errorMessage = mContext.getString(R.string.connectivity_check);
                break;
            case 404:
                errorMessage = mContext.getString(R.string.notFoundCousaleMag);
                break;

            case 403:
                errorMessage = mContext.getString(R.string.noAuth);
                break;
            case 500:
                errorMessage = mContext.getString(R.string.errorSendMovMag);
                break;
            case -6:
                errorMessage = mContext.getString(R.string.generic_error);
                break;
            default:
                // For example 201 leaves the message empty and succeeds, while 302 or 401 get the
                // generic error.
                if (result < 200 || result >= 300) {
                    errorMessage = mContext.getString(R.string.generic_error);
                }
                break;
        }
        // Dismissed before either dialog is shown, which also closes a dialog inherited from the
        // print step.
        pd.dismiss();
        if (errorMessage.isEmpty()) {
            MessageController.generateMessage(mContext, DialogType.SUCCESS, R.string.sendMovMagComplete, completeSucessHandler);
        } else {
            ConfirmDialog confirmDialog = new ConfirmDialog(mContext, mContext.getString(R.string.warning), errorMessage + "\n" + mContext.getResources().getString(R.string.howProceed));
            // A new worker is built because an AsyncTask instance can be executed only once; it
            // gets a null dialog so it creates its own, since this one was just dismissed.
            confirmDialog.setPositiveButton(R.string.retry, view -> new SalvaMovimentoMagazzinoWorker(mContext, pc, pv, cassiere, movimentoMagazzino, null, completeSucessHandler).execute());
            // Cancel only closes the dialog, leaving the movement unsent.
            confirmDialog.setNegativeButton(R.string.cancel, null);
            confirmDialog.show();
        }
    }
}
