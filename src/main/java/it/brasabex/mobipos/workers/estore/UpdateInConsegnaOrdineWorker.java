/*
 * Sets the status of one cloud order on the web service and, if the call succeeds, stores the same
 * status in the local database. The platform name and status code sent are chosen from the order's
 * type. Every outcome is only written to the cashier log: no result reaches the caller, and
 * doInBackground always returns null.
 */
package it.brasabex.mobipos.workers.estore;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.evalue.TipoOrdineCloud;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.CloudOrdini;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.Utils;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The ids varargs of execute are not read: the order id comes from the CloudOrdini passed to the
 * constructor.
 */
public class UpdateInConsegnaOrdineWorker extends AsyncTask<Integer, Void, Void> {
    private final CloudOrdini cloudOrdini;
    private final Context mContext;
    private final Cassiere cassiere;
    private final DBHandler dbHandler;

    public UpdateInConsegnaOrdineWorker(CloudOrdini cloudOrdini, Context mContext, DBHandler dbHandler, Cassiere cassiere) {
        this.cloudOrdini = cloudOrdini;
        this.mContext = mContext;
        this.cassiere = cassiere;
        this.dbHandler = dbHandler;
    }

    @Override
    protected Void doInBackground(Integer... ids) {
        try {
            ActivationObject ao = MobiPOSApplication.getAo(mContext);
            String path;
            TipoOrdineCloud tipoOrdineCloud;
            int status;
            // A null cloudOrdini takes the same branch as having no internet and is logged as "no
            // internet connection".
            if (Utils.internetAvailability() && cloudOrdini != null) {
                // Each type maps to a platform string and a status code. For example,
                // MENU_DIGITALE sends "menuDigitale" with 60, and any type other than DELIVERECT
                // or MENU_DIGITALE falls to "mobipos" with 30.
                switch (cloudOrdini.getOrdineTipo()) {
                    case DELIVERECT:
                        path = "deliverect";
                        status = 90;
                        tipoOrdineCloud = TipoOrdineCloud.DELIVERECT;
                        break;
                    case MENU_DIGITALE:
                        path = "menuDigitale";
                        status = 60;
                        tipoOrdineCloud = TipoOrdineCloud.MENU_DIGITALE;
                        break;
                    default:
                        path = "mobipos";
                        status = 30;
                        tipoOrdineCloud = TipoOrdineCloud.DELIVERY_MOBIPOS;
                }

                JSONObject params = new JSONObject();

                String token = MobiAPIController.getToken(ao.getWSEndpoint());
                Map<String, String> header = new HashMap<>();
                header.put("X-Token", token);

                params.put("authCode", ao.getDbName());
                // Unlike the order list request, this body uses capitalised keys and sends the
                // store and cash point ids as strings.
                params.put("IdPuntoVendita", String.valueOf(ao.getIdPuntoVendita()));
                params.put("IdPuntoCassa", String.valueOf(ao.getIdPuntoCassa()));
                JSONArray array = new JSONArray();
                // The single id is wrapped in an array because the request takes a list of Ids.
                // The same array is reused for the local update, so both sides change exactly the
                // same ids.
                array.put(cloudOrdini.getIdOrdine());

                params.put("Platform", path);
                params.put("Ids", array);
                // The status is sent as a string but stored locally as the int.
                params.put("Status", String.valueOf(status));
                params.put("customerId", ao.getClId());

                HttpResponse response = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/estore/orders/status/change", params, header);
                // Local rows change only after a 200 response. Any other code leaves them as they
                // were and is only logged as a generic error.
                if (response.getHttpCode() == HttpURLConnection.HTTP_OK) {
                    dbHandler.updateStatusOrders(array, status, tipoOrdineCloud);
                    MainLogger.getInstance(mContext).writeLog(cassiere, "UPDATE REMOTE STATUS ORDINE " + tipoOrdineCloud + " - STATO AGGIORNATO IN CONSEGNA");
                } else {
                    MainLogger.getInstance(mContext).writeLog(cassiere, "UPDATE REMOTE STATUS ORDINE  " + tipoOrdineCloud + " - GENERIC ERROR");
                }
            } else {
                MainLogger.getInstance(mContext).writeLog(cassiere, "UPDATE REMOTE STATUS ORDINE - NO INTERNET CONNECTION");
            }
        } catch (Exception e) {
            // Any exception is logged with its message and full stack trace. Nothing is reported
            // to the caller.
            MainLogger.getInstance(mContext).writeLog(cassiere, "UPDATE REMOTE STATUS ORDINE  - ERRORE " + e.getMessage() + "|" + Arrays.toString(e.getStackTrace()));
        }

        return null;
    }
}
