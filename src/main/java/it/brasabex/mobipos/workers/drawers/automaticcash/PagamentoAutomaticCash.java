/*
 * Drives one AutomatiCash payment as an AsyncTask. onPreExecute wires the cancel button and shows
 * the shared drawer dialog, doInBackground blocks in the library's pagamento call while its
 * IPayment callbacks update the dialog, and onPostExecute maps the final response to one listener
 * call. The operation id from StartPagamento is kept in a field so that a cancel, sent from an
 * executor thread, can name the running payment. The drawer address comes from the drawer
 * configuration of till 0 in the database.
 */
package it.brasabex.mobipos.workers.drawers.automaticcash;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.automaticcash.protocol.AutomaticCash;
import it.brasabex.automaticcash.protocol.interfaces.IPayment;
import it.brasabex.automaticcash.protocol.models.ACTraduce;
import it.brasabex.automaticcash.protocol.models.DettaglioPagamento;
import it.brasabex.automaticcash.protocol.models.evalue.StatoPagamento;
import it.brasabex.automaticcash.protocol.models.response.ACBasicResponse;
import it.brasabex.automaticcash.protocol.models.response.polling.AcResPagamentoPoll;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.CassettoController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.drawer.ProgressCustomDialogCassetto;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.drawer.AutomaticCashLogger;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.Precision;

import java.math.BigDecimal;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs one cash payment of totale on the AutomatiCash (VNE) drawer, named after the cashier, with
 * a cancel button. The listener gets a completion, a cancellation or an error. The drawer has no
 * command that ends a payment short of the amount, so completeOperazione adds no button here.
 */
public class PagamentoAutomaticCash extends AsyncTask<Void, Void, ACBasicResponse> {

    private final Context mContext;
    private final double totale;
    private final Cassiere cassiere;
    private final CassettoController.PagamentoListner interfacciaCassetto;
    private final ProgressCustomDialogCassetto progressDialogCassetto;
    /**
     * One client per payment, built from the IP in the drawer configuration of till 0.
     */
    private final AutomaticCash cash;
    /**
     * Cancel requests run here because the doInBackground thread stays inside pagamento until the
     * payment ends.
     */
    private final ExecutorService executor;
    /**
     * Empty until the drawer reports that the payment started. Cancel stays disabled until then,
     * so the cancel request is sent with the id from StartPagamento.
     */
    private String idOperazione = "";

    public PagamentoAutomaticCash(Context mContext, double totale, Cassiere cassiere, CassettoController.PagamentoListner interfacciaCassetto, ProgressCustomDialogCassetto progressDialogCassetto, boolean completeOperazione) {
        this.mContext = mContext;
        this.totale = totale;
        this.cassiere = cassiere;
        this.interfacciaCassetto = interfacciaCassetto;
        this.progressDialogCassetto = progressDialogCassetto;
        this.cash = new AutomaticCash(DBHandler.getInstance(mContext).getPuntoCassa(0).getDrawerConfiguration().getIp());
        this.executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
    }

    @Override
    protected void onPreExecute() {
        // A task that was already cancelled still shows the dialog, but no cancel handler is set.
        if (!isCancelled()) {
            progressDialogCassetto.setTitle(R.string.insertPaymentDrawer);
            progressDialogCassetto.setBtOperation1(R.string.annullaOp, view -> {
                // Both buttons are disabled at once, so a second tap cannot send another cancel.
                progressDialogCassetto.setBtOperation1Enable(false);
                progressDialogCassetto.setBtOperation2Enable(false);
                AutomaticCashLogger.getInstance(mContext).writeLog(cassiere, "AutomaticCash - Pagamento - Annullato");
                // Code 1 gives back what was inserted; the running payment then ends as not
                // completed.
                executor.submit(() -> {
                    try {
                        cash.annullaPagamento(cassiere.getNominativo(), idOperazione, 1);
                    } catch (Exception e) {
                        // If the cancel request fails, the button is enabled again on the UI
                        // thread so the cashier can retry. The payment itself keeps running.
                        e.printStackTrace();
                        ((Activity) mContext).runOnUiThread(() -> progressDialogCassetto.setBtOperation1Enable(true));
                    }
                });
            });
        }
        progressDialogCassetto.show();
        // Cancel stays off until StartPagamento supplies the operation id.
        progressDialogCassetto.setBtOperation1Enable(false);
    }

    @Override
    protected ACBasicResponse doInBackground(Void... voids) {
        try {
            // Blocks until the library returns a response for this payment. The two callbacks run
            // meanwhile and reach the dialog only through runOnUiThread.
            return cash.pagamento(totale, cassiere.getNominativo(), new IPayment() {
                @Override
                public void StartPagamento(String id) {
                    // The id is stored before the button is enabled, so a cancel tap sends this
                    // id.
                    idOperazione = id;
                    ((Activity) mContext).runOnUiThread(() -> {
                        progressDialogCassetto.setBtOperation1Enable(true);
                    });
                }

                @Override
                public void UpdatePagamento(double importoInserito) {
                    ((Activity) mContext).runOnUiThread(() -> {
                        // Each update shows the running amount inserted by the customer.
                        progressDialogCassetto.updateTotaleMonete(importoInserito);
                    });
                }
            });
        } catch (Exception e) {
            AutomaticCashLogger.getInstance(mContext).writeLog(cassiere, "AutomaticCash - Pagamento - EXCEPTION : " + e.getMessage());
        }
        // Any exception leaves null, which onPostExecute reports as an unreadable response.
        return null;
    }

    @Override
    protected void onPostExecute(ACBasicResponse response) {
        AutomaticCashLogger.getInstance(mContext).writeLog(cassiere, "AutomaticCash - Pagamento : " + response);
        // A cancelled task tells the listener nothing; the log line above is still written.
        if (isCancelled())
            return;
        if (response == null) {
            interfacciaCassetto.ErrorPagamento(mContext.getString(R.string.errorReadResponse), DialogType.ERROR, false);
        } else if (response instanceof AcResPagamentoPoll) {
            DettaglioPagamento dettaglio = ((AcResPagamentoPoll) response).getDettaglioPagamento();
            // A payment that ended as not completed, or with nothing inserted, is a cancellation
            // for the listener.
            if (dettaglio.getStato() == StatoPagamento.NOTCOMPLED || dettaglio.getImportoIserito() <= 0) {
                // The inserted cash went back to the customer.
                interfacciaCassetto.CancelPagamento();
            } else {
                // The change the drawer could not give back is passed on to be printed.
                double nonErogato = Precision.round(dettaglio.getImportoIserito() - totale - dettaglio.getResto(), 2, BigDecimal.ROUND_HALF_UP);
                // Example: with totale 7.50, 10.00 inserted and 2.00 given back, nonErogato is
                // 0.50. With the full 2.50 given back it is 0, and Math.max keeps a negative
                // result from reaching the listener.
                interfacciaCassetto.CompletePagamento(dettaglio.getImportoIserito(), Math.max(0, nonErogato));
            }
        } else if (response.getReq_status() == 2) {
            interfacciaCassetto.ErrorPagamento(mContext.getString(R.string.errorStartTransaction, ACTraduce.traudceMess(response.getMess())), DialogType.ERROR, false);
        } else {
            // The library cancelled the payment after a failure while polling.
            interfacciaCassetto.ErrorPagamento(mContext.getString(R.string.errorCommunicationDrawer), DialogType.ERROR, false);
        }
    }
}
