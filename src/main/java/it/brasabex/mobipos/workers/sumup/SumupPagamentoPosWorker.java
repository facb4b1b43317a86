/*
 * Starts a Sumup card payment in EUR on a given device, keyed by clientId. It then polls the
 * transaction status once a second until the status leaves PENDING or the retries run out.
 * onPostExecute maps the final status string to a PagamentoListner callback: complete, cancel or
 * error. The caller supplies the progress dialog and may pass null, so this task has no
 * onPreExecute and only dismisses the dialog at the end.
 */
package it.brasabex.mobipos.workers.sumup;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.eletronicpayment.sumup.controllers.SumupController;
import it.brasabex.eletronicpayment.sumup.models.SumupCheckout;
import it.brasabex.eletronicpayment.sumup.models.SumupConfiguration;
import it.brasabex.eletronicpayment.sumup.models.SumupDevice;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.controllers.PosController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.epayment.PaymentPosResult;
import it.brasabex.utilslibrary.Utils;

public class SumupPagamentoPosWorker extends AsyncTask<Void, HttpResponse, HttpResponse> {
    private final Context mContext;
    private final SumupDevice sumupDevice;
    private final CustomProgressDialog customProgressDialog;
    private final PosController.PagamentoListner pagamentoListner;
    private final SumupConfiguration sumupConfiguration;
    private final double value;
    /**
     * The same id is used to create the checkout and to poll its status.
     */
    private final String clientId;

    public SumupPagamentoPosWorker(Context mContext, SumupDevice sumupDevice, SumupConfiguration sumupConfiguration, PosController.PagamentoListner pagamentoListner, CustomProgressDialog customProgressDialog, double value, String clientId) {
        this.mContext = mContext;
        this.sumupDevice = sumupDevice;
        this.customProgressDialog = customProgressDialog;
        this.pagamentoListner = pagamentoListner;
        this.sumupConfiguration = sumupConfiguration;
        this.value = value;
        this.clientId = clientId;
    }

    @Override
    protected HttpResponse doInBackground(Void... voids) {
        try {
            if (Utils.internetAvailability()) {
                MainLogger.getInstance(mContext).writeLog("SumupPagamentoPosWorker >> Try to checkout into device " + sumupDevice.getId() + " amount " + value);
                SumupController sumupController = new SumupController(sumupConfiguration, MainLogger.getInstance(mContext));
                HttpResponse response = sumupController.checkout(sumupDevice, new SumupCheckout(clientId, value, "EUR", ""));

                // Only 201 means the checkout was created. Every other code skips polling and goes
                // to the error branch below.
                if (response.getHttpCode() == 201) {
                    String status = "PENDING";
                    // The loop runs while retry >= 0, so retry 300 down to 0 gives at most 301
                    // polls, each followed by a one-second sleep, which is about five minutes.
                    int retry = 300;
                    MainLogger.getInstance(mContext).writeLog("SumupPagamentoPosWorker >> Checkout created. Waiting for payment...");
                    while (status.equalsIgnoreCase("PENDING") && retry >= 0) {
                        MainLogger.getInstance(mContext).writeLog("SumupPagamentoPosWorker >> Checkout Status " + status + " | Retry " + retry + " / 300");
                        response = sumupController.getTransactionStatus(clientId);
                        // A poll that does not return 200 leaves status unchanged, so polling
                        // continues, but it still uses up one retry.
                        if (response.getHttpCode() == 200) {
                            status = response.getJsonObject().getString("status");
                        }
                        retry--;
                        // The sleep also runs after the poll that ends the loop, which adds one
                        // second before returning.
                        Thread.sleep(1000);
                    }

                    // The code is that of the last poll. If the final poll failed, the non-200
                    // code sends onPostExecute to its error branch. If time ran out, status is
                    // still PENDING and falls to the default case.
                    return new HttpResponse(response.getHttpCode(), status, response.getMessage());
                } else {
                    // When the failed checkout has a JSON body with an errors object, its text
                    // replaces the message. The response is returned with its original code. With
                    // no JSON body a local 408 is returned instead.
                    if (response.getJsonObject() != null) {
                        if (response.getJsonObject().has("errors")) {
                            response.setMessage(response.getJsonObject().getJSONObject("errors").toString());
                            MainLogger.getInstance(mContext).writeLog("SumupPagamentoPosWorker >>Error " + response.getMessage());
                        }
                        return response;
                    } else
                        return new HttpResponse(408, "Verificare la connessione del dispositivo!");
                }
            } else {
                MainLogger.getInstance(mContext).writeLog("SumupPagamentoPosWorker >> No internet connection!");
                return new HttpResponse(408, "Verificare la connessione ad internet e riprovare!");
            }
        } catch (Exception err) {
            MainLogger.getInstance(mContext).writeLog("SumupPagamentoPosWorker >> Exception " + err.getMessage());
            return new HttpResponse(500, "Exception " + err.getMessage());
        }
    }

    @Override
    protected void onPostExecute(HttpResponse httpResponse) {
        // The dialog belongs to the caller and is only dismissed when one was supplied.
        if (customProgressDialog != null)
            customProgressDialog.dismiss();

        // Both 200 and 201 are accepted here, and the status string is read from the response
        // field.
        if (httpResponse.getHttpCode() == 200 || httpResponse.getHttpCode() == 201) {
            if (httpResponse.getResponse() != null) {
                switch (httpResponse.getResponse()) {
                    case "SUCCESSFUL":
                        MainLogger.getInstance(mContext).writeLog("SumupPagamentoPosWorker >> Payment OK");
                        pagamentoListner.CompletePagamento(value, new PaymentPosResult("OK", "OK", "", 0, value));
                        break;
                    case "CANCELLED":
                        MainLogger.getInstance(mContext).writeLog("SumupPagamentoPosWorker >> Payment Cancelled");
                        pagamentoListner.CancelPagamento("Pagamento Cancellato!");
                        break;
                    case "FAILED":
                        MainLogger.getInstance(mContext).writeLog("SumupPagamentoPosWorker >> Payment Failed or cancelled");
                        // FAILED is the only error path that passes null and true. The other error
                        // calls pass an empty string and false.
                        pagamentoListner.ErrorPagamento("Operazione annullata o negata!", null, true);
                        break;

                    // Covers a checkout still PENDING after the retries and any status not listed
                    // above.
                    default:
                        MainLogger.getInstance(mContext).writeLog("SumupPagamentoPosWorker >> Error " + httpResponse.getMessage());
                        pagamentoListner.ErrorPagamento(httpResponse.getMessage(), "", false);
                        break;
                }
            } else {
                MainLogger.getInstance(mContext).writeLog("SumupPagamentoPosWorker >> Error " + httpResponse.getMessage());
                pagamentoListner.ErrorPagamento(httpResponse.getMessage(), "", false);
            }
        } else {
            MainLogger.getInstance(mContext).writeLog("SumupPagamentoPosWorker >> Error " + httpResponse.getMessage());
            pagamentoListner.ErrorPagamento(httpResponse.getMessage(), "", false);
        }
    }
}
