/*
 * Fetches a cloud order identified by a scanned barcode and inserts it into the banco, then
 * reports the outcome through ICommunication. For KIOSK orders the barcode is turned into a kiosk
 * endpoint request and the order is fetched from the kiosk. For any other type it is sent as a
 * numeric order id to the web-service endpoint with a token. doInBackground reduces every path to
 * an HTTP status code. jResponse carries the order body to onPostExecute, which picks the banco
 * insert method from the order type.
 */
package it.brasabex.mobipos.workers.banco.barcodelistner;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.controllers.MobiKioskController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.TipoOrdineCloud;
import it.brasabex.mobipos.interfaces.ICommunication;
import it.brasabex.mobipos.interfaces.banco.IBanco;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.kiosk.KioskEndpointRequest;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MobiBarcodeOrderWorker extends AsyncTask<Void, Integer, Integer> {
    private final Context mContext;
    private final String barcode;
    private final IBanco banco;
    private final ICommunication iCommunication;
    private final TipoOrdineCloud tipoOrdineCloud;
    private final DBHandler dbHandler;
    private CustomProgressDialog pd;
    /**
     * Holds the order body; read only when the status is 200, which every path returns only after
     * setting it.
     */
    private JSONObject jResponse;

    public MobiBarcodeOrderWorker(IBanco banco, String barcode, ICommunication iCommunication, TipoOrdineCloud tipoOrdineCloud) {
        this.mContext = banco.getMContext();
        this.barcode = barcode;
        this.banco = banco;
        this.iCommunication = iCommunication;
        this.tipoOrdineCloud = tipoOrdineCloud;
        this.dbHandler = DBHandler.getInstance(mContext);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingRecoveryOrdine);
        pd.show();
    }

    @Override
    public Integer doInBackground(Void... voids) {
        try {
            MobiKioskController kioskController;
            if (tipoOrdineCloud == TipoOrdineCloud.KIOSK) {
                kioskController = new MobiKioskController();
                // A null request means the barcode gave no kiosk target and is reported as 502.
                KioskEndpointRequest kioskEndpointRequest = kioskController.getKioskEndpointRequestFromJsonBarcode(barcode);
                if (kioskEndpointRequest != null) {
                    jResponse = kioskController.getJOrderFromKiosk(kioskEndpointRequest, dbHandler.getActivation());
                    if (jResponse != null) {
                        // Success depends on the StatusCode field inside the kiosk reply, not on a
                        // transport code; a missing field throws and ends as 500.
                        if (jResponse.getInt("StatusCode") == 200) {
                            return HttpURLConnection.HTTP_OK;
                        } else {
                            return HttpURLConnection.HTTP_INTERNAL_ERROR;
                        }
                    } else {
                        return HttpURLConnection.HTTP_INTERNAL_ERROR;
                    }
                } else {
                    return HttpURLConnection.HTTP_BAD_GATEWAY;
                }
            } else {
                ActivationObject ao = MobiPOSApplication.getAo(mContext);
                // A token is fetched on each run from the activation's endpoint; without one no
                // request is sent.
                String token = MobiAPIController.getToken(ao.getWSEndpoint());
                JSONObject jRequest = new JSONObject();
                if (token != null) {
                    Map<String, String> details = new HashMap<>();
                    details.put("X-Token", token);
                    jRequest.put("authCode", ao.getDbName());
                    jRequest.put("platform", "30");
                    // A non-numeric barcode throws NumberFormatException here and is reported as
                    // 500.
                    jRequest.put("idOrdine", Integer.parseInt(barcode));
                    HttpResponse response = HttpRequestMaker.getInstance()
                            .makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/estore/orders/byid", jRequest, details);
                    // Codes other than 200 are returned unchanged so the caller receives the
                    // server's status.
                    if (response.getHttpCode() == HttpURLConnection.HTTP_OK) {
                        jResponse = response.getJsonObject();
                    }
                    return response.getHttpCode();
                } else {
                    return HttpURLConnection.HTTP_INTERNAL_ERROR;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            MainLogger.getInstance(mContext).writeLog("Recupero ordine " +
                    (tipoOrdineCloud == TipoOrdineCloud.KIOSK ? "Kiosk" : "Self-Order") +
                    " - eccezione " + e.getMessage());
            // All failures, including JSON and parsing errors, collapse to 500 after logging.
            return HttpURLConnection.HTTP_INTERNAL_ERROR;
        }
    }

    @Override
    public void onPostExecute(Integer response) {
        // pd is not null-checked because onPreExecute always creates it before this runs.
        if (pd.isShowing()) {
            pd.dismiss();
        }
        if (response == HttpURLConnection.HTTP_OK) {
            try {
                // Only MENU_DIGITALE orders use the self-order insert; KIOSK and every other type
                // use the kiosk insert.
                switch (tipoOrdineCloud) {
                    case MENU_DIGITALE:
                        banco.insertSelfOrderMenuDigitale(jResponse);
                        break;
                    default:
                        banco.insertOrderKyosk(jResponse);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                iCommunication.ErrorCommunication(HttpURLConnection.HTTP_INTERNAL_ERROR);
                return;
            }
            iCommunication.SuccessCommunication();
        } else {
            iCommunication.ErrorCommunication(response);
        }
    }
}
