/*
 * Runs one PagAmico card payment on a background task and reports the outcome to a
 * PosController.PagamentoListner. onPreExecute must run first: it creates the PagAmico client that
 * doInBackground uses, and it wires the progress dialog's cancel button to send annulloPagamento
 * on a separate executor. doInBackground can first check an Axon fiscal printer, then asks the
 * terminal to collect the amount. onPostExecute dismisses the dialog and picks CompletePagamento
 * or ErrorPagamento from the result's runtime type, using the terminal receipt as the message when
 * there is one.
 */
package it.brasabex.mobipos.workers.epayments.pagamico;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocolException;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.PosController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.loggers.drawer.PagaAmicoLogger;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.configurazione.drawer.PagamicoConfiguration;
import it.brasabex.mobipos.models.epayment.PaymentPosResult;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.pagaamicolibrary.interfaces.IUpdateState;
import it.brasabex.pagaamicolibrary.model.PagAmicoResultAbstract;
import it.brasabex.pagaamicolibrary.model.PagAmicoResultAnnullo;
import it.brasabex.pagaamicolibrary.model.PagAmicoResultIncassoPos;
import it.brasabex.pagaamicolibrary.protocol.PagAmico;
import it.brasabex.utilslibrary.Precision;

import java.math.BigDecimal;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("FieldCanBeLocal")
@SuppressLint("StaticFieldLeak")
public class PagamentoPagAmicoPosWorker extends AsyncTask<Void, Void, PagAmicoResultAbstract> {
    private final Context mContext;
    private final PuntoCassa pc;
    private final PagamicoConfiguration configuration;
    /**
     * Amount in currency units as received; it is rounded only for the terminal request, and the
     * unrounded figure is what CompletePagamento receives.
     */
    private final double value;
    private final CustomProgressDialog customProgressDialog;
    private final PosController.PagamentoListner pagamentoListner;
    /**
     * Not final because it is built in onPreExecute, on the UI thread. It is then shared by
     * doInBackground and the cancel task.
     */
    private PagAmico pagAmico;
    /**
     * Cached pool used only by the cancel button, so the cancel request gets its own thread while
     * the task's thread is busy in doInBackground.
     */
    private final ExecutorService executor;

    public PagamentoPagAmicoPosWorker(Context context, PuntoCassa pc, double value, CustomProgressDialog customProgressDialog, PosController.PagamentoListner pagamentoListner) {
        this.mContext = context;
        this.value = value;
        this.customProgressDialog = customProgressDialog;
        this.pagamentoListner = pagamentoListner;
        this.pc = pc;
        // Precondition: the punto cassa's drawer configuration must be a PagamicoConfiguration,
        // otherwise this cast throws a ClassCastException while the worker is being built.
        this.configuration = (PagamicoConfiguration) pc.getDrawerConfiguration();
        executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
    }

    @Override
    protected void onPreExecute() {
        pagAmico = new PagAmico(configuration.getIp(),PagaAmicoLogger.getInstance(mContext));

        customProgressDialog.setActionButton(mContext.getResources().getString(R.string.cancel), view -> {
            // Disabled before submitting, so repeated taps cannot queue several cancel requests.
            customProgressDialog.disableActionButton();
            executor.submit(() -> {
                try {
                    PagaAmicoLogger.getInstance(mContext).writeLog(null, "Operazione Pagamento - Pagamento annullato");
                    pagAmico.annulloPagamento();
                } catch (Exception e) {
                    // A failed cancel is only logged. The payment's real outcome still arrives
                    // through doInBackground's result.
                    PagaAmicoLogger.getInstance(mContext).writeLog(null, "Operazione Pagamento - Pagamento annullato | EXCPETION " + e.getMessage());
                }
            });
        });
    }

    @Override
    protected void onPostExecute(PagAmicoResultAbstract response) {
        super.onPostExecute(response);
        if (customProgressDialog != null)
            customProgressDialog.dismiss();

        // Stays empty unless the terminal returned a receipt. It is passed as the detail text in
        // every branch.
        String message = "";
        // Null is what doInBackground returns after catching an exception, so it is shown as an
        // unreadable response.
        if (response == null) {
            pagamentoListner.ErrorPagamento(mContext.getString(R.string.errorReadResponse), message, false);
        } else if (response instanceof PagAmicoResultIncassoPos) {
            if (!((PagAmicoResultIncassoPos) response).getRicevuta().isEmpty()){
                message = ((PagAmicoResultIncassoPos) response).getRicevuta();
            }
            // Only result code 0 counts as paid. Any other code, for example 5, is treated as a
            // rejection.
            if(response.getResult() == 0){
                pagamentoListner.CompletePagamento(value, new PaymentPosResult("OK", "OK", message, 0, value));
            } else {
                // A rejection with no receipt text falls back to the generic transactionReject
                // string, so the listener never gets an empty detail.
                message = StringUtils.isEmpty(message) ? mContext.getString(R.string.transactionReject) : message;
                pagamentoListner.ErrorPagamento(mContext.getString(R.string.errorInOperation), message, false);
            }
        } else if (response instanceof PagAmicoResultAnnullo) {
            if (!((PagAmicoResultAnnullo) response).getRicevuta().isEmpty()){
                message = ((PagAmicoResultAnnullo) response).getRicevuta();
            }
            // A cancelled operation is still reported through ErrorPagamento, with the
            // cancellation receipt attached when present.
            pagamentoListner.ErrorPagamento(mContext.getString(R.string.operationCancel), message, false);
        } else if (response instanceof PagamicoErrorAxon) {
            // The fiscal printer check failed before the terminal was contacted, so there is no
            // receipt and the message stays empty.
            pagamentoListner.ErrorPagamento(mContext.getString(R.string.checkConnectionFiscal), message, false);
        } else {
            pagamentoListner.ErrorPagamento(mContext.getString(R.string.errorReadResponse), message, false);
        }
    }

    @Override
    protected PagAmicoResultAbstract doInBackground(Void... voids) {
        try {
            //controllo stampante fiscale
            if(pc.getIdModelloEcr() != 0 && configuration.getRicevutePos() > 0){

                // The printer check runs only when an ECR model is configured and getRicevutePos
                // is above zero. Otherwise the payment goes straight to the terminal.
                ModelloEcr moddel = ModelloEcr.getModelloByID(pc.getIdModelloEcr());
                SF20Printer sf20Printer = null;
                try {

                    // Only the two Axon models are checked; any other model leaves sf20Printer
                    // null and passes through. If the lookup returned null, equals would throw,
                    // and the generic catch below would also turn that into PagamicoErrorAxon.
                    if (moddel.equals(ModelloEcr.AXONSF20) || moddel.equals(ModelloEcr.AXONDCRFISCAL)) {
                        sf20Printer = new SF20Printer(mContext, moddel, pc.getIpAddress());
                        sf20Printer.instanceAxon();
                        sf20Printer.getInstance().checkPrinterStatus();
                    }

                } catch (AxonMicrelecProtocolException ignored1) {
                    // Either catch branch aborts the payment with the PagamicoErrorAxon marker, so
                    // onPostExecute can show the printer-connection message instead of a payment
                    // error.
                    MainLogger.getInstance(mContext).writeLog("PAGAMENTO POS ERRORE : VERIFICARE STATO STAMPANTE FISCALE");
                    return new PagamicoErrorAxon();
                } catch (Exception ignored) {
                    MainLogger.getInstance(mContext).writeLog("PAGAMENTO POS ERRORE : VERIFICARE STATO STAMPANTE FISCALE");
                    return new PagamicoErrorAxon();
                } finally {
                    // The printer is disconnected on success and on both error returns, before the
                    // terminal is contacted.
                    if (sf20Printer != null) sf20Printer.getInstance().disconnect();
                }
            }

            // The amount goes through Precision.round with scale 2 and ROUND_HALF_UP before
            // reaching the terminal, so 12.345 would be sent as 12.35.
            return pagAmico.pagamentoPos(Precision.round(value,2, BigDecimal.ROUND_HALF_UP), new IUpdateState() {
                @Override
                public void UpdateStateOperation() {

                }

                // Callbacks may arrive on a non-UI thread, so the dialog is updated through
                // runOnUiThread. This requires mContext to be an Activity.
                @Override
                public void StartOperation() {
                    ((Activity)mContext).runOnUiThread(() -> customProgressDialog.setMessage(R.string.loadingPaymentPos));
                }

                // Once the terminal reports the operation stopping, the cancel button is disabled,
                // so no further annulment can be sent.
                @Override
                public void StoppedOperation() {
                    ((Activity)mContext).runOnUiThread(() -> {
                        customProgressDialog.setMessage(R.string.loadingCancelOperation);
                        customProgressDialog.disableActionButton();
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // The terminal connection is closed on any failure. The null return makes
            // onPostExecute show errorReadResponse.
            pagAmico.disconnect();
            return null;
        }
    }

    /**
     * Marker result whose only meaning is its type: an empty JSON object, result 0 and an empty
     * receipt. Its result 0 is never read as success, because onPostExecute checks instanceof
     * PagAmicoResultIncassoPos first and this class is not one.
     */
    private static class PagamicoErrorAxon extends PagAmicoResultAbstract {

        public PagamicoErrorAxon() throws JSONException {
            super(new JSONObject(), 0, "");
        }
    }


}
