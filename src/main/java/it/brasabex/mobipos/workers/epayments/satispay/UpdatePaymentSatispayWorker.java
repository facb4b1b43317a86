/*
 * Applies one Satispay payment action to one or more payment ids through the backend and reports a
 * single combined result to an IOperation. A progress dialog shown in onPreExecute covers the
 * background work and is dismissed in onPostExecute. For each id, doInBackground sends the update
 * request, then reads the payment back to check that it reached the status the action implies. A
 * mismatch is marked as 409 and followed by a cancel-or-refund request. onPostExecute turns the
 * chosen response's HTTP code into a localized message for the IOperation, or shows an error
 * dialog when the background step returned null.
 */
package it.brasabex.mobipos.workers.epayments.satispay;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.epayments.satispay.SatisPayController;
import it.brasabex.mobipos.epayments.satispay.SatispayItem;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.IOperation;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UpdatePaymentSatispayWorker extends AsyncTask<Void, Void, HttpResponse> {

    private CustomProgressDialog customDialogProgress;

    private final IOperation iOperation;
    private final Context mContext;
    private final SatisPayController.PaymentAction paymentAction;
    /**
     * Ids to update, in order; its size also picks the singular or plural success text.
     */
    private final ArrayList<String> list;

    public UpdatePaymentSatispayWorker(Context c, ArrayList<String> ids, SatisPayController.PaymentAction paymentAction, IOperation iOperation) {
        this.mContext = c;
        this.list = ids;
        this.paymentAction = paymentAction;
        this.iOperation = iOperation;
    }

    /**
     * Wraps the single id in a new list so doInBackground treats both constructors the same way.
     */
    public UpdatePaymentSatispayWorker(Context c, String id, SatisPayController.PaymentAction paymentAction, IOperation iOperation) {
        this.mContext = c;
        this.list = new ArrayList<>();
        list.add(id);
        this.paymentAction = paymentAction;
        this.iOperation = iOperation;
    }

    @Override
    protected void onPreExecute() {
        customDialogProgress = new CustomProgressDialog(mContext);
        customDialogProgress.setTitle(R.string.waiting);
        customDialogProgress.setMessage(R.string.loadingUpdateSatispay);
        customDialogProgress.show();
    }

    @Override
    protected void onPostExecute(HttpResponse httpResponse) {
        if (this.customDialogProgress != null)
            this.customDialogProgress.dismiss();

        // Null means an exception or an empty id list; in that case only an error dialog is shown
        // and the IOperation is not called.
        if (httpResponse == null) {
            MessageController.generateMessage(mContext, DialogType.ERROR, R.string.errorLoadResponse);
        } else {
            switch (httpResponse.getHttpCode()) {
                case 200:
                    // With several ids, 200 means every id succeeded, because any failure would
                    // have been returned instead of the last response.
                    this.iOperation.completeOperation(httpResponse.getHttpCode(), mContext.getString((list.size() > 1) ? R.string.paymentsUpdateSuccess : R.string.paymentUpdateSuccess));
                    break;
                case 409:
                    // This also covers the 409 set locally when the read-back status did not match
                    // the action.
                    this.iOperation.completeOperation(httpResponse.getHttpCode(), mContext.getString(R.string.paymentsUpdateError));
                    break;
                case 400:
                    this.iOperation.completeOperation(httpResponse.getHttpCode(), mContext.getString(R.string.errorRequest));
                    break;
                case 403:
                case 401:
                    this.iOperation.completeOperation(httpResponse.getHttpCode(), mContext.getString(R.string.noAuth));
                    break;
                default:
                    // Other codes put the response's own message into the text rather than the
                    // number.
                    this.iOperation.completeOperation(httpResponse.getHttpCode(), mContext.getString(R.string.errorGenericMsg, httpResponse.getMessage()));
                    break;
            }
        }

    }

    @Override
    protected HttpResponse doInBackground(Void... voids) {

        try {
            ActivationObject ao = MobiPOSApplication.getAo(mContext);
            HttpResponse response = null;
            HttpResponse failed = null;

            // Ids are processed in order and a failure does not stop the loop. The first failed
            // response is returned if any id failed, otherwise the last one. An empty list returns
            // null, which is shown as a load error.
            Iterator<String> iterator = list.iterator();
            while (iterator.hasNext()) {
                String id = iterator.next();

                Map<String, String> headers = new HashMap<>();
                // A fresh token is taken before every request, including the read-back and the
                // compensating update.
                headers.put("X-Token", MobiAPIController.getToken(ao.getWSEndpoint()));

                response = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/satispay/payment/update", SatisPayController.bodyRequestUpdatePayment(ao.getDbName(), ao.getIdPuntoVendita(), id, paymentAction), headers);
                // Only a successful update is read back; a failed update stays as this id's
                // response.
                if (response.getHttpCode() == 200) {
                    headers = new HashMap<>();
                    headers.put("X-Token", MobiAPIController.getToken(ao.getWSEndpoint()));
                    response = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/satispay/payment/get", SatisPayController.bodyRequestPayment(ao.getDbName(), ao.getIdPuntoVendita(), id), headers);
                    if (response.getHttpCode() == 200) {
                        SatispayItem satispayItem = new SatispayItem(response.getJsonObject().getJSONObject("payment"));
                        // ACCEPT expects ACCEPTED and any other action expects CANCELED; for
                        // example, ACCEPT on a payment the server still reports as PENDING fails
                        // the check below.
                        SatispayItem.PaymentStatus status = paymentAction.equals(SatisPayController.PaymentAction.ACCEPT) ? SatispayItem.PaymentStatus.ACCEPTED : SatispayItem.PaymentStatus.CANCELED;
                        // CANCEL_OR_REFUND skips the check because it is itself the fallback sent
                        // below.
                        if (!paymentAction.equals(SatisPayController.PaymentAction.CANCEL_OR_REFUND) && !satispayItem.getStatus().equals(status)) {
                            // The code is overwritten only on the local response object, so the
                            // server's 200 counts as a failure for this id.
                            response.setHttpCode(409);
                            headers = new HashMap<>();
                            headers.put("X-Token", MobiAPIController.getToken(ao.getWSEndpoint()));
                            MainLogger.getInstance(mContext).writeLog("Errore aggiornamento Pagamento satispay ID : " + id + " | STATO " + satispayItem.getStatus());
                            // Sends the compensating cancel-or-refund; its response is discarded
                            // and does not change the result.
                            HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/satispay/payment/update", SatisPayController.bodyRequestUpdatePayment(ao.getDbName(), ao.getIdPuntoVendita(), id, SatisPayController.PaymentAction.CANCEL_OR_REFUND), headers);
                        }
                    }
                }
                // A later success never replaces an earlier failure.
                if (failed == null && response.getHttpCode() != 200)
                    failed = response;
            }
            return (failed != null) ? failed : response;

        } catch (Exception ex) {
            MainLogger.getInstance(mContext).writeLog("Errore aggiornamento Pagamento satispay " + ex.getMessage() + " | " + Arrays.toString(ex.getStackTrace()));
            ex.printStackTrace();
            return null;
        }
    }
}
