/*
 * Runs one ticket payment through Pagamento.paymentBPE in the background and reports the outcome
 * to a PosController listener. doInBackground may check the Axon fiscal printer first. It then
 * sends the amount in cents with a pipe-joined label of the getPv id, the PuntoCassa id and the
 * device id, and turns the entry list in the reply into a count and a total carried by the
 * PaymentPosResult. onPostExecute dismisses the progress dialog and maps the result's first field
 * to the complete, cancel or error callback.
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
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.epayment.PaymentPosResult;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.utilslibrary.Utils;

import org.apache.commons.lang3.StringUtils;

public class PagamentoTicketWorker extends AsyncTask<Void, Void, PaymentPosResult> {
    private final CustomProgressDialog progress;
    private final double value;
    private final DBHandler dbHandler;
    private final PuntoCassa pc;
    private final PosController.PagamentoListner pagamentoListner;
    private final Context mContext;

    public PagamentoTicketWorker(Context mContext, PuntoCassa pc, CustomProgressDialog progressDialog, double value, PosController.PagamentoListner pagamentoListner) {
        this.mContext = mContext;
        this.value = value;
        this.progress = progressDialog;
        this.pagamentoListner = pagamentoListner;
        this.dbHandler = DBHandler.getInstance(mContext);
        this.pc = pc;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(PaymentPosResult paymentPosResult) {
        super.onPostExecute(paymentPosResult);
        if (this.progress != null)
            this.progress.dismiss();
        // Codes other than OK and KO_CANCELLED, KO included, go to the error callback; the
        // listener's complete call receives the requested value, while the result carries the
        // computed total.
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
            // The printer check applies only with an ECR model and POS receipts enabled, and only
            // the two Axon models are contacted; a failure returns KO with amount 0.0.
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
                    if (SF20Printer != null) {
                        SF20Printer.getInstance().disconnect();
                    }
                }
            }
            // Same cents conversion as the ADV worker: 7.2 formats as "7.20" or "7,20" and becomes
            // 720.
            long importo = Long.parseLong(String.format("%.2f", this.value).replace(",", "").replace(".", ""));
            Pagamento.paymentBPE(importo, new String[]{MobiPOSApplication.getPv(mContext).getId() + "|" + pc.getId() + "|" + Utils.getDeviceId(mContext)}, flags);
            MainLogger.getInstance(this.mContext).writeLog("RESULT ARGENTEA TICKET POS : "+flags[0]);
            //0-1error-2entries
            String[] response = flags[0].split(";");
            // On KO, field 1 is the message and the receipt field is left empty.
            if (response[0].equalsIgnoreCase("KO")) {
                return new PaymentPosResult(response[0], response[1], "", 0, this.value);
            } else {
                // Field 2 is a pipe list: a pair count, then a quantity and a unit value in cents
                // for each pair. For "2|3|520|1|700" the loop visits i = 1 and 3, giving 4 entries
                // and a total of 3 × 5.20 + 1 × 7.00 = 22.6.
                String[] entries = response[2].split("\\|");
                int nEntries = 0;
                double total = 0.0;
                try {
                    int mulitplier = Integer.parseInt(entries[0]);
                    for (int i = 1; i < mulitplier * 2; i += 2) {
                        nEntries += Integer.parseInt(entries[i]);
                        total += (Double.parseDouble(entries[i + 1]) / 100) * Integer.parseInt(entries[i]);
                    }
                } catch (Exception ee) {
                    //non faccio niente
                }
                // KO already returned above, so this yields OK; field 5 must exist and supplies
                // the receipt text, with an empty one becoming a newline.
                return new PaymentPosResult(response[0].equalsIgnoreCase("KO") ? "KO_CANCELLED" : "OK", response[1], StringUtils.isEmpty(response[5]) ? "\n" : response[5], nEntries, total);
            }
        } catch (Exception ex) {
            // Unlike the printer failures, this result carries the requested value rather than
            // 0.0.
            return new PaymentPosResult("KO", this.mContext.getString(R.string.errorConfigurationReSync), "\n", 0, this.value);
        }
    }
}
