/*
 * Runs one Satispay payment through the Argentea Pagamento library on a background thread and
 * reports the outcome to a PosController listener. doInBackground may first check the Axon fiscal
 * printer. It then converts the amount to cents and starts the payment, and when the first reply
 * is "OX" it asks once more for the final result. Every outcome, thrown exceptions included,
 * becomes a PaymentPosResult whose first field is "OK", "KO_CANCELLED" or an error code, which
 * onPostExecute maps to the listener's complete, cancel or error callback on the UI thread.
 */
package it.brasabex.mobipos.workers.epayments.argentea;

import android.content.Context;
import android.os.AsyncTask;

import com.arg.pagamento.Pagamento;

import it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocolException;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.PosController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.epayments.argentea.ArgenteaAmoneySatisPay;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.epayment.PaymentPosResult;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.printers.axon.SF20Printer;

import org.apache.commons.lang3.StringUtils;

public class PagamentoADVWorker extends AsyncTask<Void, Void, PaymentPosResult> {
    private final CustomProgressDialog progress;
    private final double value;
    private final PuntoCassa pc;
    private final PosController.PagamentoListner pagamentoListner;
    private final Context mContext;

    public PagamentoADVWorker(Context mContext, PuntoCassa pc, CustomProgressDialog progressDialog, double value, PosController.PagamentoListner pagamentoListner) {
        this.mContext = mContext;
        this.pc = pc;
        this.value = value;
        this.progress = progressDialog;
        this.pagamentoListner = pagamentoListner;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(PaymentPosResult paymentPosResult) {
        super.onPostExecute(paymentPosResult);
        if (this.progress != null)
            this.progress.dismiss();

        // Only the exact strings "OK" and "KO_CANCELLED" are told apart; "KO" and any other code
        // fall to the error callback with false as last argument, while a null result passes true.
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
        // One-element arrays serve as out-parameters; transactionID is filled by PagamentoADV and
        // later overwritten by PagamentoADVGetResult, so it holds only the latest reply.
        String[] logicalID = new String[]{""};
        String[] customerID = new String[]{""};
        String[] additionalData = new String[]{""};
        String[] transactionID = new String[1];
        try {
            // The printer check runs only when the till has an ECR model and prints POS receipts;
            // a failure returns KO with amount 0.0 before any payment starts.
            if (pc.getIdModelloEcr() != 0 && pc.isStampaRicevutaPos()) {
                //INSTANZIO STAMPANTE
                ModelloEcr modelloEcr = ModelloEcr.getModelloByID(pc.getIdModelloEcr());
                SF20Printer SF20Printer = null;
                try {
                    // Only the two Axon models are contacted; other models pass through, and a
                    // null model throws here and lands in the generic printer-error catch.
                    if (modelloEcr.equals(ModelloEcr.AXONSF20) || modelloEcr.equals(ModelloEcr.AXONDCRFISCAL)) {
                        SF20Printer = new SF20Printer(this.mContext, modelloEcr, pc.getIpAddress());
                        SF20Printer.instanceAxon();
                        SF20Printer.getInstance().checkPrinterStatus();
                    }
                } catch (AxonMicrelecProtocolException ee) {
                    MainLogger.getInstance(mContext).writeLog("PAGAMENTO POS ERRORE : VERIFICARE STATO STAMPANTE FISCALE");
                    return new PaymentPosResult("KO", AxonMicrelecReplyPacketData.getErrors(ee.getAxonMicrelecReplyPacketData().getStatus()), "", 0, 0.0);
                } catch (Exception ew) {
                    MainLogger.getInstance(mContext).writeLog("PAGAMENTO POS ERRORE : VERIFICARE STATO STAMPANTE FISCALE");
                    return new PaymentPosResult("KO", "Verificare lo stato della stampante fiscale riprovare", "", 0, 0.0);
                } finally {
                    if (SF20Printer != null) {
                        SF20Printer.getInstance().disconnect();
                    }
                }
            }
            // Formats with two decimals in the default locale and strips the separator to get
            // cents: 12.5 becomes "12.50" or "12,50", then 1250; a string that will not parse
            // throws into the outer catch.
            long importo = Long.parseLong(String.format("%.2f", this.value).replace(",", "").replace(".", ""));
            Pagamento.PagamentoADV(ArgenteaAmoneySatisPay.PAGAMENTO_SATISPAY, importo, customerID, additionalData, logicalID, transactionID);
            // The reply is dash-separated and fields 0, 1, 2 and 4 are read below; a shorter reply
            // or an empty slot throws into the outer catch.
            String[] response = transactionID[0].split("-");
            MainLogger.getInstance(this.mContext).writeLog("RESULT ARGENTEA PAGAMENTO POS : "+transactionID[0]);
            if (this.progress != null)
                this.progress.dismiss();
            if (response[0].equalsIgnoreCase("KO")) {
                //ERRORE
                return new PaymentPosResult(response[0], response[1], response[4], 0, this.value);
            } else {
                // OX carries a transaction id in field 2; after a 200 ms pause a second call
                // fetches the final result for that id, parsed with the same layout.
                if (response[0].equalsIgnoreCase("OX")) {
                    String transactionId = response[2];
                    Thread.sleep(200);
                    Pagamento.PagamentoADVGetResult(ArgenteaAmoneySatisPay.PAGAMENTO_SATISPAY, importo, new String[]{""}, new String[]{""}, transactionId, transactionID);
                    String[] resultString = transactionID[0].split("-");
                    if (resultString[0].equalsIgnoreCase("KO")) {
                        return new PaymentPosResult(resultString[0], resultString[1], !StringUtils.isEmpty(resultString[4]) ? resultString[4] : "\n", 0, this.value);
                    }
                    // When the follow-up is not KO, field 1 decides: KO means cancelled, anything
                    // else OK; an empty field 4 becomes a newline.
                    return new PaymentPosResult(resultString[1].equalsIgnoreCase("KO") ? "KO_CANCELLED" : "OK", resultString[1], !StringUtils.isEmpty(resultString[4]) ? resultString[4] : "\n", 0, this.value);
                } else {
                    // A first reply other than KO or OX is final, with field 2 deciding cancelled
                    // versus OK.
                    return new PaymentPosResult(response[2].equalsIgnoreCase("KO") ? "KO_CANCELLED" : "OK", response[1], !StringUtils.isEmpty(response[4]) ? response[4] : "\n", 0, this.value);
                }
            }
        } catch (Exception e) {
            // Parse, index and library failures all end here with amount 0.0.
            return new PaymentPosResult("KO", this.mContext.getString(R.string.errorConfigurationReSync), "\n", 0, 0.0);
        }
    }
}
