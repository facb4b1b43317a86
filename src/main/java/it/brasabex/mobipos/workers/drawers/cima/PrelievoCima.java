/*
 * Splits the withdrawal across AsyncTask's threads: onPreExecute shows a progress dialog on the UI
 * thread, doInBackground sends the amount through the CimaDrawer built in the constructor, and
 * onPostExecute closes the dialog, logs the reply and picks the completeOperation message. Each
 * branch of onPostExecute makes exactly one completeOperation call. The background step turns an
 * exception into a null reply, so the UI step reports failures too.
 */
package it.brasabex.mobipos.workers.drawers.cima;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.cimalibrary.denomination.CimaDenomination;
import it.brasabex.cimalibrary.evalue.OperationStatusEnum;
import it.brasabex.cimalibrary.model.response.DefaultResponse;
import it.brasabex.cimalibrary.model.response.WithdrawalOperationStatus;
import it.brasabex.cimalibrary.protocol.ApiResponse;
import it.brasabex.cimalibrary.protocol.CimaDrawer;
import it.brasabex.cimalibrary.protocol.DefinationProtocol;
import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.TypeOperationStampaDrawer;
import it.brasabex.mobipos.interfaces.IOperation;
import it.brasabex.mobipos.loggers.drawer.CimaLogger;
import it.brasabex.mobipos.models.configurazione.drawer.CimaConfiguration;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.workers.drawers.StampaInfoDrawerWorker;
import it.brasabex.utilslibrary.Utils;

import java.math.BigDecimal;

/**
 * Dispenses totPrelievo from the CIMA drawer and reports through IOperation, like the other
 * withdrawals: code 0 always, an empty message on a full dispense, else what went wrong. An
 * amount not dispensed is also printed as a RESTO slip.
 */
public class PrelievoCima extends AsyncTask<Void, Void, ApiResponse<DefaultResponse>> {
    private final Context mContext;
    private final Cassiere cassiere;
    private final double totPrelievo;
    private final IOperation iOperation;
    private final CimaDrawer cashRegister;
    private CustomProgressDialog pd;

    public PrelievoCima(Context mContext, CimaConfiguration configuration, Cassiere cassiere, double totPrelievo, IOperation iOperation) {
        this.mContext = mContext;
        this.cassiere = cassiere;
        this.totPrelievo = totPrelievo;
        this.iOperation = iOperation;
        // The drawer client is built on the calling thread with the cashier id as a string, so
        // cassiere and configuration must not be null here.
        this.cashRegister = new CimaDrawer(mContext, configuration.getIp(), String.valueOf(cassiere.getId()), configuration.getAppId());
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.dispensingCoinBanknote);
        pd.setMessage(mContext.getString(R.string.dispensingTotal, Utils.decimalFormat(totPrelievo), DigitUtils.currencySymbol()));
        pd.show();
    }

    @Override
    protected ApiResponse<DefaultResponse> doInBackground(Void... voids) {
        try {
            // The requested amount is logged before the call, so the log keeps it even when
            // prelievo throws.
            CimaLogger.getInstance(mContext).writeLog(cassiere, "PRELIEVO - IMPORTO : " + totPrelievo);
            return cashRegister.prelievo(totPrelievo);
        } catch (Exception e) {
            CimaLogger.getInstance(mContext).writeLog(cassiere, "PRELIEVO - EXCEPTION : " + e.getMessage());
        }
        // Reached only after an exception, already logged above; null makes onPostExecute report
        // errorReadResponse.
        return null;
    }

    @Override
    protected void onPostExecute(ApiResponse<DefaultResponse> r) {
        if (pd != null && pd.isShowing())
            pd.dismiss();
        CimaLogger.getInstance(mContext).writeLog(cassiere, "PRELIEVO - RESULT : " + r);
        if (r == null) {
            iOperation.completeOperation(0, mContext.getString(R.string.errorReadResponse));
        } else if (DefinationProtocol.CodeReponse.getCode(r.getStatusCode()) != DefinationProtocol.CodeReponse.SUCCES
                || !(r.getData() instanceof WithdrawalOperationStatus)) {
            // Taken when the status code is not SUCCES or the data is not a
            // WithdrawalOperationStatus, including null data; the drawer's exception text, when
            // present, is appended on a new line.
            iOperation.completeOperation(0, mContext.getString(R.string.errorOnCompleteOperation)
                    + (r.getData() != null && r.getData().getException() != null ? "\n" + r.getData().getException() : ""));
        } else {
            WithdrawalOperationStatus status = (WithdrawalOperationStatus) r.getData();
            // Sums value times quantity over the dispensed denominations in BigDecimal: two of 20
            // and one of 5 give erogato 45. An empty list leaves it at zero.
            BigDecimal erogato = BigDecimal.ZERO;
            for (CimaDenomination d : status.getDispenseCounting())
                erogato = erogato.add(d.getValue().multiply(BigDecimal.valueOf(d.getQuantita())));
            double nonErogato = Utils.substract(totPrelievo, erogato.doubleValue());
            // A positive nonErogato is checked before FAULTED, so even a faulted dispense with a
            // shortfall gets the shortfall message and a RESTO slip for the missing amount.
            if (nonErogato > 0) {
                iOperation.completeOperation(0, mContext.getString(R.string.importoNotErogato, Utils.decimalFormat(nonErogato), DigitUtils.currencySymbol()));
                new StampaInfoDrawerWorker(mContext, nonErogato, 0, TypeOperationStampaDrawer.RESTO).execute();
            } else if (status.getStatus() == OperationStatusEnum.FAULTED) {
                iOperation.completeOperation(0, mContext.getString(R.string.errorOnCompleteOperation));
            } else {
                iOperation.completeOperation(0, "");
            }
        }
    }
}
