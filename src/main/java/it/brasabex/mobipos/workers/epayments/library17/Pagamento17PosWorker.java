/*
 * Sends a payment of a given amount to the POS terminal on a background thread and reports the
 * outcome to a PagamentoListner. If a fiscal printer model is set and terminal receipts are
 * printed, doInBackground first checks the printer status for two listed models. When that check
 * fails, it returns an error response instead of paying. onPostExecute maps the response status
 * and error code to at most one of CompletePagamento, CancelPagamento or ErrorPagamento. The
 * caller supplies and shows the progress dialog; this task only dismisses it.
 */
package it.brasabex.mobipos.workers.epayments.library17;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.eletronicpayment.protocol17.PagamentoElettronic17;
import it.brasabex.eletronicpayment.protocol17.evalue.ErrorCode;
import it.brasabex.eletronicpayment.protocol17.evalue.OperationCode;
import it.brasabex.eletronicpayment.protocol17.evalue.TranctionStatus;
import it.brasabex.eletronicpayment.protocol17.models.EletronicConfiguration;
import it.brasabex.eletronicpayment.protocol17.models.EletronicResponse;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocolException;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.PosController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.configurazione.pos.EPay17;
import it.brasabex.mobipos.models.epayment.PaymentPosResult;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.utilslibrary.Precision;

import java.math.BigDecimal;

public class Pagamento17PosWorker extends AsyncTask<Void, Void, EletronicResponse> {

    private final Context mContext;
    /**
     * May be null. The caller has to show it, since onPreExecute does nothing.
     */
    private final CustomProgressDialog customCustomProgressDialog;
    private final PagamentoElettronic17 pagamentoPos;
    private final PuntoCassa pc;
    private final PosController.PagamentoListner pagamentoListner;
    /**
     * Payment amount. It is sent to the terminal and passed back to the listener on success.
     */
    private final double value;

    public Pagamento17PosWorker(Context mContext, PuntoCassa pc, CustomProgressDialog customCustomProgressDialog, double value, PosController.PagamentoListner pagamentoListner) {
        this.mContext = mContext;
        this.value = value;
        this.customCustomProgressDialog = customCustomProgressDialog;
        this.pc = pc;
        this.pagamentoListner = pagamentoListner;
        // The cast requires the cash point's POS configuration to be an EPay17. Any other type
        // throws here in the constructor, on the calling thread.
        EPay17 ePay = (EPay17) pc.getAbstractPosConfiguration();
        EletronicConfiguration eletronicConfiguration =
                new EletronicConfiguration(ePay.getIpModelloPos(), ePay.getPortaModelloPos(), ePay.getIdDev(), ePay.getIdCassa());
        eletronicConfiguration.setTimeoutComando(65);
        pagamentoPos = new PagamentoElettronic17(eletronicConfiguration, MainLogger.getInstance(mContext));
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(EletronicResponse eletronicResponse) {
        super.onPostExecute(eletronicResponse);
        if (customCustomProgressDialog != null) {
            customCustomProgressDialog.dismiss();
        }
        // A null response comes only from an exception in doInBackground, including one from the
        // payment call itself.
        if (eletronicResponse == null) {
            pagamentoListner.ErrorPagamento(this.mContext.getString(R.string.errorReadResponse), "", false);
        } else {
            switch (eletronicResponse.getStatus()) {
                case COMPLETE:
                    // The success result carries the terminal receipt and the amount that was
                    // sent.
                    pagamentoListner.CompletePagamento(value, new PaymentPosResult("OK", "OK", eletronicResponse.getRicevutaPOS(), 0, value));
                    break;
                case COMPLETWERR:
                    // The error code picks the listener call. ANNULLATA is a cancellation, NEGATA
                    // is an error with the last argument true, and ERR_GENERIC is an error whose
                    // message embeds the reply text. Other codes pass the library's transaction
                    // error text.
                    switch (eletronicResponse.getErrorCode()) {
                        case ANNULLATA:
                            pagamentoListner.CancelPagamento(null);
                            break;
                        case NEGATA:
                            pagamentoListner.ErrorPagamento(this.mContext.getString(R.string.operationReject), "\n" + eletronicResponse.getRipostaTxt(), true);
                            break;
                        case ERR_GENERIC:
                            // Failed printer checks from doInBackground arrive here, because they
                            // are built with ERR_GENERIC and carry the printer error as the reply
                            // text.
                            pagamentoListner.ErrorPagamento(this.mContext.getString(R.string.errorGenericMsg, eletronicResponse.getRipostaTxt()), "\n" + eletronicResponse.getRipostaTxt(), false);
                            break;
                        default:
                            pagamentoListner.ErrorPagamento(eletronicResponse.getErrTransazione(), eletronicResponse.getRipostaTxt(), false);
                    }
                    break;
            }
        }
    }

    @Override
    protected EletronicResponse doInBackground(Void... voids) {
        try {
            // The printer check runs only when a fiscal printer model id is set and terminal
            // receipts are printed. Otherwise the payment goes straight to the terminal.
            if (pc.getIdModelloEcr() != 0 && pc.isStampaRicevutaPos()) {
                SF20Printer instance = null;
                ModelloEcr modelloEcr = ModelloEcr.getModelloByID(pc.getIdModelloEcr());
                try {
                    // Only these two models are checked. Any other configured model skips the
                    // check and still goes on to the payment.
                    if (modelloEcr.equals(ModelloEcr.AXONSF20) || modelloEcr.equals(ModelloEcr.AXONDCRFISCAL)) {
                        instance = new SF20Printer(mContext, modelloEcr, pc.getIpAddress());
                        instance.instanceAxon();
                        instance.getInstance().checkPrinterStatus();
                    }
                } catch (AxonMicrelecProtocolException e) {
                    MainLogger.getInstance(mContext).writeLog("PAGAMENTO POS ERRORE : VERIFICARE STATO STAMPANTE FISCALE");
                    // A printer protocol error becomes a COMPLETWERR/ERR_GENERIC response with the
                    // printer status errors in both text fields, so no payment is attempted.
                    return new EletronicResponse(TranctionStatus.COMPLETWERR, OperationCode.PAGAMENTO, ErrorCode.ERR_GENERIC, AxonMicrelecReplyPacketData.getErrors(e.getAxonMicrelecReplyPacketData().getStatus()), AxonMicrelecReplyPacketData.getErrors(e.getAxonMicrelecReplyPacketData().getStatus()), "", "", "");
                } catch (Exception e) {
                    MainLogger.getInstance(mContext).writeLog("PAGAMENTO POS ERRORE : VERIFICARE STATO STAMPANTE FISCALE");
                    // Any other failure during the check returns the same kind of response with
                    // the fiscal connection message.
                    return new EletronicResponse(TranctionStatus.COMPLETWERR, OperationCode.PAGAMENTO, ErrorCode.ERR_GENERIC, mContext.getString(R.string.checkConnectionFiscal), mContext.getString(R.string.checkConnectionFiscal), "", "", "");
                } finally {
                    // The finally block closes the printer connection before the payment is sent,
                    // whether the check passed or returned early.
                    if (instance != null)
                        instance.getInstance().disconnect();
                }
                // The amount is rounded half up to two places and formatted with two decimals in
                // the default locale, so 10.5 becomes 10.50 with that locale's decimal separator.
                return pagamentoPos.pagamento(String.format("%.2f", Precision.round(value, 2, BigDecimal.ROUND_HALF_UP)), pc.isStampaRicevutaPos());
            } else {
                return pagamentoPos.pagamento(String.format("%.2f", Precision.round(value, 2, BigDecimal.ROUND_HALF_UP)), pc.isStampaRicevutaPos());
            }
        } catch (Exception Ex) {
            // An exception from the payment call is only printed, and null is returned so
            // onPostExecute reports a read error.
            Ex.printStackTrace();
            return null;
        }
    }
}
