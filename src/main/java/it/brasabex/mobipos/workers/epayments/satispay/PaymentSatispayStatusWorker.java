/*
 * Polls the backend for the state of one Satispay payment and reports the outcome to a
 * PosController.PagamentoListner. doInBackground waits ten seconds before every request to the
 * payment get endpoint. When retrying, it keeps polling until the payment leaves PENDING or
 * expires, then hands the last response, or null on any exception, to onPostExecute. On the UI
 * thread, onPostExecute clears the QR code on the customer display and writes the total back to
 * it. It then maps the HTTP code and payment status to a complete, cancel or error call on the
 * listener.
 */
package it.brasabex.mobipos.workers.epayments.satispay;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.DisplayController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.controllers.PosController;
import it.brasabex.mobipos.epayments.satispay.SatisPayController;
import it.brasabex.mobipos.epayments.satispay.SatispayItem;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.ItemMonitorFiscale;
import it.brasabex.mobipos.models.epayment.PaymentPosResult;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.utilslibrary.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PaymentSatispayStatusWorker extends AsyncTask<Void, Void, HttpResponse> {

    private final Context mContext;
    private final String idPayement;
    private final PosController.PagamentoListner pagamentoListner;
    /**
     * When false the status is read once; when true, polling continues while the payment is
     * PENDING and not expired.
     */
    private final boolean retry;
    /**
     * Counts the extra polls made after a PENDING answer; it is read only by the log line in
     * doInBackground.
     */
    private int retryCount;
    /**
     * Used only for the customer display; the amount passed to the listener comes from the
     * server's payment object.
     */
    private final double totaleEuro;

    public PaymentSatispayStatusWorker(Context c, String idPayement, boolean retry, double totale, PosController.PagamentoListner pagamentoListner) {
        this.mContext = c;
        this.idPayement = idPayement;
        this.retry = retry;
        this.retryCount = 0;
        this.totaleEuro = totale;
        this.pagamentoListner = pagamentoListner;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(HttpResponse httpResponse) {
        // A null response comes from any exception in doInBackground.
        if (httpResponse == null) {
            this.pagamentoListner.ErrorPagamento(mContext.getString(R.string.errorReadResponse), "", false);
        } else {
            // Any non-null response replaces the QR code with the total, whatever the outcome; a
            // null response leaves the display as it was.
            DisplayController.getInstance().writeBitmapQrCode(null);
            writeOnAxonDispaly();
            switch (httpResponse.getHttpCode()) {
                case 200:
                    try {
                        JSONObject jsonObject = httpResponse.getJsonObject();
                        // A missing payment object or an unparsable body throws and ends in the
                        // catch below as a generic error.
                        SatispayItem satispayItem = new SatispayItem(jsonObject.getJSONObject("payment"));
                        if (!satispayItem.isExpired()) {

                            // With retry on, polling stops only on a non-PENDING status, an expiry
                            // or a non-200 answer, so PENDING reaches the default branch only when
                            // retry is false; every status other than ACCEPTED is reported as a
                            // cancellation.
                            switch (satispayItem.getStatus()) {
                                case ACCEPTED:
                                    // Both the completed amount and the PaymentPosResult use the
                                    // total and id reported by the server.
                                    this.pagamentoListner.CompletePagamento(satispayItem.getTotale(),
                                            new PaymentPosResult(satispayItem.getId(), "", "", "", 1, satispayItem.getTotale()));
                                    break;
                                default:
                                    this.pagamentoListner.CancelPagamento(mContext.getString(R.string.satispayCanceled));
                                    break;
                            }
                        } else {
                            this.pagamentoListner.ErrorPagamento(mContext.getString(R.string.satispayExpired), "", false);
                        }
                    } catch (Exception ex) {
                        pagamentoListner.ErrorPagamento(mContext.getString(R.string.generic_error), "", false);
                    }
                    break;
                // 400 and 409 are reported as request errors, 401 and 403 as authorization errors,
                // and any other code is shown by its number.
                case 409:
                case 400:
                    this.pagamentoListner.ErrorPagamento(mContext.getString(R.string.errorRequest), "", false);
                    break;
                case 403:
                case 401:
                    this.pagamentoListner.ErrorPagamento(mContext.getString(R.string.errorAuth), "", false);
                    break;
                default:
                    this.pagamentoListner.ErrorPagamento(mContext.getString(R.string.errorGenericMsg, String.valueOf(httpResponse.getHttpCode())), "", false);
                    break;
            }
        }
    }

    @Override
    protected HttpResponse doInBackground(Void... voids) {
        try {
            // The loop always runs once, and it repeats only while retry is true and the payment
            // stays PENDING and not expired.
            boolean goOn = true;
            HttpResponse response = null;
            ActivationObject ao = MobiPOSApplication.getAo(mContext);
            Map<String, String> headers = new HashMap<>();
            // The token is fetched once and reused for every poll of this run.
            headers.put("X-Token", MobiAPIController.getToken(ao.getWSEndpoint()));

            while (goOn) {
                // The wait comes before each request, including the first, so even a single check
                // takes at least ten seconds.
                Thread.sleep(10000);
                response = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/satispay/payment/get", SatisPayController.bodyRequestPayment(ao.getDbName(), ao.getIdPuntoVendita(), this.idPayement), headers);

                // Cleared before the status check, so a non-200 answer or any non-PENDING status
                // ends the loop with that response.
                goOn = false;

                if (response.getHttpCode() == 200) {
                    SatispayItem satispayItem = new SatispayItem(response.getJsonObject().getJSONObject("payment"));
                    if (satispayItem.getStatus() == SatispayItem.PaymentStatus.PENDING && !satispayItem.isExpired() && this.retry) {
                        goOn = true;
                        this.retryCount++;
                    }
                }
                // Each poll is logged with the raw body, and the retry count is appended only when
                // retrying.
                MainLogger.getInstance(mContext).writeLog("Lettura stato pagamento Satispay | " + response.getJsonObject() + (this.retry ? "| retryCount " + this.retryCount : ""));
            }

            return response;

        } catch (Exception ex) {
            // Any exception, including an interrupted sleep or a parse error, is logged and turned
            // into null for onPostExecute.
            MainLogger.getInstance(mContext).writeLog("Errore aggiornamento Pagamento satispay " + ex.getMessage() + " | " + Arrays.toString(ex.getStackTrace()));
            ex.printStackTrace();
            return null;
        }
    }

    private void writeOnAxonDispaly() {
        final ModelPrinter ecr = MobiPOSApplication.getPc(mContext).getModelloEcr();
        String stringFormat = DigitUtils.currencyName().toUpperCase() + " ";
        // The amount is right-aligned in the space left after the currency prefix; with a
        // three-letter name the prefix is 4 characters, so a display size of 20 gives a width of
        // 16, and the floor of 1 keeps the format width positive on narrow displays.
        int digitCount = Math.max(ecr.displaySize() - stringFormat.length(), 1);
        DisplayController.getInstance().writeOnQueues(new ItemMonitorFiscale(ecr, mContext.getString(R.string.totalUpper),
                stringFormat + String.format("%" + digitCount + "s", Utils.decimalFormat(this.totaleEuro))));
    }
}
