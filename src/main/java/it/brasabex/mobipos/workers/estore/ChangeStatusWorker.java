/*
 * Sends a new status for one cloud order to the backend and, on success, stores the same status in
 * the local database. doInBackground builds the request from the activation data and tags
 * Deliverect and menuDigitale orders with a platform name. It returns the HTTP code, or -3 without
 * internet, or -2 on any exception. onPostExecute builds a readable order label from the concrete
 * order type, logs the change for the cashier, and shows a success, warning or error dialog chosen
 * from that code. tipoOrdine is set during doInBackground and read afterwards for the database
 * update and the log lines.
 */
package it.brasabex.mobipos.workers.estore;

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
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.TipoOrdineCloud;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.estore.AbstractOrdine;
import it.brasabex.mobipos.models.estore.deliverect.OrdineDeliverect;
import it.brasabex.mobipos.models.estore.menudigitale.OrdineMenuDigitale;
import it.brasabex.mobipos.models.estore.mobipos.OrdineEstore;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeStatusWorker extends AsyncTask<Void, Integer, Integer> {

    private CustomProgressDialog pd;
    private final DBHandler dbHandler;

    private final Context mContext;
    /**
     * Numeric status sent to the server and written locally; each order class turns it into its
     * own display literal.
     */
    private final int Status;
    private final Cassiere cassiere;
    private final AbstractOrdine ordine;
    private final View.OnClickListener dismissListener;
    /**
     * Starts as DELIVERY_MOBIPOS and is switched only for Deliverect and menuDigitale orders, so
     * any other order is stored and logged under the default; an exception before the switch also
     * leaves the default.
     */
    private TipoOrdineCloud tipoOrdine;

    public ChangeStatusWorker(Context c, AbstractOrdine ordine, int status, Cassiere cassiere, View.OnClickListener dismissListener) {
        this.mContext = c;
        this.cassiere = cassiere;
        this.dbHandler = DBHandler.getInstance(c);
        this.ordine = ordine;
        Status = status;
        this.dismissListener = dismissListener;
        this.tipoOrdine = TipoOrdineCloud.DELIVERY_MOBIPOS;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingOperation);
        pd.show();
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            // No request is attempted offline; -3 selects the connectivity warning.
            if (Utils.internetAvailability()) {
                ActivationObject ao = MobiPOSApplication.getAo(mContext);
                String token = MobiAPIController.getToken(ao.getWSEndpoint());

                JSONObject postData = new JSONObject();
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Token", token);

                postData.put("authCode", ao.getDbName());
                postData.put("IdPuntoVendita", String.valueOf(ao.getIdPuntoVendita()));
                postData.put("customerId", ao.getClId());
                // A one-element array, because both the endpoint and the local update take a list
                // of ids.
                JSONArray ids = new JSONArray().put(ordine.getId());
                postData.put("Ids", ids);
                postData.put("Status", String.valueOf(Status));
                // Estore orders send no Platform field.
                if (ordine instanceof OrdineDeliverect) {
                    postData.put("Platform", "deliverect");
                    tipoOrdine = TipoOrdineCloud.DELIVERECT;
                }
                if (ordine instanceof OrdineMenuDigitale) {
                    postData.put("Platform", "menuDigitale");
                    tipoOrdine = TipoOrdineCloud.MENU_DIGITALE;
                }

                HttpResponse postResponse = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/estore/orders/status/change", postData, headers);
                if (postResponse.getHttpCode() == 200) {
                    // The local database changes only after the server confirms, so a failed call
                    // leaves local state untouched.
                    dbHandler.updateStatusOrders(ids, Status, tipoOrdine);
                }
                return postResponse.getHttpCode();
            } else return -3;
        } catch (Exception ex) {
            // -2 has no case of its own and falls to the generic error dialog.
            return -2;
        }
    }

    @Override
    public void onPostExecute(Integer result) {
        // pd was created in onPreExecute, which always runs before this method.
        if (pd.isShowing()) pd.dismiss();

        String nomeOrdine = "";
        String statoOrdine = "";

        // The label feeds only the log lines; its date and status literal come from the concrete
        // order class.
        if (ordine instanceof OrdineEstore) {
            nomeOrdine = "ESTORE num #" + ordine.getId() + " del " + DateController.toItalianPatternData( ((OrdineEstore) ordine).getDataOrdine());
            statoOrdine = OrdineEstore.getStatusLiteral(mContext, Status);
        } else if (ordine instanceof OrdineMenuDigitale) {
            nomeOrdine = "SELF ORDER num #" + ordine.getId() + " del "+ DateController.toItalianPatternData( ((OrdineMenuDigitale) ordine).getDataOrdine());
            statoOrdine = OrdineMenuDigitale.getDescrizioneStato(mContext, Status);
        } else {
            nomeOrdine = "DELIVERECT num " + ordine.getDisplayId() + " del "+ DateController.toItalianPatternData( ((OrdineDeliverect) ordine).getCreated());
            statoOrdine = OrdineDeliverect.getLiteralOrderStatus(mContext, Status);
        }

        switch (result) {
            case 200:
                MainLogger.getInstance(mContext).writeLog(cassiere, " CAMBIO STATO ORDINE " + nomeOrdine + " : " + statoOrdine);

                // Status 50 on an estore order gets the cancellation text; every other success,
                // including 50 on other order types, gets the generic change text.
                if(Status == 50 && ordine instanceof OrdineEstore)
                    MessageController.generateMessage(mContext, DialogType.SUCCESS, R.string.ordineCancelledSuccess, dismissListener);
                else
                    MessageController.generateMessage(mContext, DialogType.SUCCESS, R.string.changeStatoOrdineSuccess, dismissListener);
                break;
            case -3:
                MainLogger.getInstance(mContext).writeLog(cassiere, "ERRORE CAMBIO STATO ORDINE " + tipoOrdine +" - " + nomeOrdine + " : ERRORE DI CONNESSIONE");
                MessageController.generateMessage(mContext, DialogType.WARNING, R.string.connectivity_check);
                break;
            // 505 and 506 are server answers for orders that cannot be cancelled, and their log
            // lines use the order id rather than the full label.
            case 505:
                MainLogger.getInstance(mContext).writeLog(cassiere, "ERRORE CAMBIO STATO ORDINE  " + tipoOrdine +" - num #" + ordine.getId() + "  : ORDINE NON CANCELLABILE -> RIDER PONYU");
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.waiting, R.string.cantDeleteOrderPNU);
                break;
            case 506:
                MainLogger.getInstance(mContext).writeLog(cassiere, "ERRORE CAMBIO STATO ORDINE " + tipoOrdine +" - num #" + ordine.getId() + "  : ORDINE NON CANCELLABILE -> SCONTRINATO");
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.waiting, R.string.cantDeleteOrderYetComplete);
                break;
            default:
                MainLogger.getInstance(mContext).writeLog(cassiere, "ERRORE CAMBIO STATO ORDINE " + tipoOrdine +" - "+nomeOrdine + " : ERRORE GENERICO");
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.generic_error);
                break;
        }
    }
}
