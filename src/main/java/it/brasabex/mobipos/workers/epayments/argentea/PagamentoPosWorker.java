/*
 * Runs one POS payment through the Argentea Pagamento library in the background and reports the
 * outcome to a PosController listener. doInBackground may check the Axon fiscal printer first. It
 * then sends the amount in cents with a pipe-joined label of the getPv description, the PuntoCassa
 * description and the device id, and parses the semicolon-separated reply into a PaymentPosResult.
 * onPostExecute maps its first field to the complete, cancel or error callback. The progress
 * dialog is dismissed only inside doInBackground, on each of its return paths.
 */
package it.brasabex.mobipos.workers.epayments.argentea;

import android.content.Context;
import android.os.AsyncTask;

import com.arg.pagamento.Pagamento;

import it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocolException;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.PosController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.epayment.PaymentPosResult;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.utilslibrary.Utils;

import org.apache.commons.lang3.StringUtils;

public class PagamentoPosWorker extends AsyncTask<Void, Void, PaymentPosResult> {
    private final CustomProgressDialog progress;
    private final double value;
    private final PuntoCassa pc;
    private final PosController.PagamentoListner pagamentoListner;
    private final Context mContext;

    public PagamentoPosWorker(Context mContext, PuntoCassa pc, CustomProgressDialog progressDialog, double value, PosController.PagamentoListner pagamentoListner) {
        this.mContext = mContext;
        this.value = value;
        this.progress = progressDialog;
        this.pagamentoListner = pagamentoListner;
        this.pc = pc;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(PaymentPosResult paymentPosResult) {
        super.onPostExecute(paymentPosResult);
        // OK completes, KO_CANCELLED cancels, and anything else, KO included, is an error; this
        // method leaves the progress dialog alone.
        if (paymentPosResult != null) {
            switch (paymentPosResult.getResultPayment()) {
                case "OK":
                    this.pagamentoListner.CompletePagamento(this.value, paymentPosResult);
                    break;
                case "KO_CANCELLED":
                    this.pagamentoListner.CancelPagamento(null);
                    break;
                default:
                    this.pagamentoListner.ErrorPagamento(paymentPosResult.getMessage(), paymentPosResult.getRicevuta(), false);
                    break;
            }
        } else {
            this.pagamentoListner.ErrorPagamento(mContext.getString(R.string.errorReadResponse), "", true);
        }
    }

    @Override
    protected PaymentPosResult doInBackground(Void... voids) {
        String[] flags = new String[1];
        try {
            // The printer is checked only when an ECR model is set and POS receipts are printed,
            // and only the two Axon models are contacted; any failure returns KO with amount 0.0
            // before paying.
            if (pc.getIdModelloEcr() != 0 && pc.isStampaRicevutaPos()) {
                //INSTANZIO STAMPANTE
                ModelloEcr modelloEcr = ModelloEcr.getModelloByID(pc.getIdModelloEcr());
                SF20Printer SF20Printer = null;
                try {
                    if (modelloEcr.equals(ModelloEcr.AXONSF20) || modelloEcr.equals(ModelloEcr.AXONDCRFISCAL)) {
                        SF20Printer = new SF20Printer(this.mContext, modelloEcr, pc.getIpAddress());
                        SF20Printer.instanceAxon();
                        SF20Printer.getInstance().checkPrinterStatus();
                    }
                } catch (AxonMicrelecProtocolException ee) {
                    MainLogger.getInstance(mContext).writeLog("PAGAMENTO POS ERRORE : VERIFICARE STATO STAMPANTE FISCALE");
                    if (this.progress != null)
                        this.progress.dismiss();
                    return new PaymentPosResult("KO", AxonMicrelecReplyPacketData.getErrors(ee.getAxonMicrelecReplyPacketData().getStatus()), "", 0, 0.0);
                } catch (Exception ew) {
                    MainLogger.getInstance(mContext).writeLog("PAGAMENTO POS ERRORE : VERIFICARE STATO STAMPANTE FISCALE");
                    if (this.progress != null)
                        this.progress.dismiss();
                    return new PaymentPosResult("KO", "Verificare lo stato della stampante fiscale riprovare", "", 0, 0.0);
                } finally {
                    // Disconnects whether or not the status check passed, so the printer is held
                    // only for the check.
                    if (SF20Printer != null) {
                        SF20Printer.getInstance().disconnect();
                    }
                }
            }
            // Math.round on 100 × value gives cents and absorbs binary error: 0.29 * 100 is
            // 28.999999999999996, which rounds to 29 where truncation would give 28.
            Pagamento.pagamentoPlus(Math.round(100 * this.value), new String[]{MobiPOSApplication.getPv(mContext).getDescrizione() + "|" + pc.getDescrizione() + "|" + Utils.getDeviceId(mContext)}, flags, mContext);
            MainLogger.getInstance(this.mContext).writeLog("RESULT ARGENTEA PAGAMENTO POS : "+flags[0]);
            // The reply needs at least six fields, because indexes 2 to 5 are read; fewer fields
            // or a null flags[0] throw into the outer catch.
            String[] response = flags[0].split(";");
            if (this.progress != null)
                this.progress.dismiss();
            // KO in field 3 is an error with field 4 as message; otherwise field 2 decides
            // cancelled (KO) versus OK and field 3 becomes the message, with an empty field 5
            // replaced by a newline.
            if (response[3].equalsIgnoreCase("KO")) {
                return new PaymentPosResult(response[3], response[4], !StringUtils.isEmpty(response[5]) ? response[5] : "\n", 0, this.value);
            } else {
                return new PaymentPosResult(response[2].equalsIgnoreCase("KO") ? "KO_CANCELLED" : "OK", response[3], !StringUtils.isEmpty(response[5]) ? response[5] : "\n", 0, this.value);
            }
        } catch (Exception e) {
            // Dismissed here as well because onPostExecute never dismisses the dialog.
            if (this.progress != null)
                this.progress.dismiss();
            return new PaymentPosResult("KO", this.mContext.getString(R.string.errorConfigurationReSync), "\n", 0, 0.0);
        }
    }
}
