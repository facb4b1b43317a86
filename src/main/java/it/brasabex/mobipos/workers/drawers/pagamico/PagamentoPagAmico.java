/*
 * Drives a cash payment of a fixed total on a PagAmico device as an AsyncTask and reports through
 * CassettoController.PagamentoListner. onPreExecute opens the connection and shows the drawer
 * dialog with a cancel button that starts disabled. doInBackground blocks in pagamento, whose
 * callbacks re-enable cancel and pass inserted amounts to the dialog on the UI thread. Cancel
 * sends annulloPagamento from a separate executor, so it runs neither on the UI thread nor on the
 * task thread held inside pagamento. onPostExecute maps the result to ErrorPagamento,
 * CompletePagamento or CancelPagamento, and shows any device error list one second before that
 * report.
 */
package it.brasabex.mobipos.workers.drawers.pagamico;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.CassettoController;
import it.brasabex.mobipos.dialogs.drawer.ProgressCustomDialogCassetto;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.drawer.PagaAmicoLogger;
import it.brasabex.mobipos.models.configurazione.drawer.PagamicoConfiguration;
import it.brasabex.pagaamicolibrary.interfaces.UpdateAmountInsert;
import it.brasabex.pagaamicolibrary.model.PagAmicoResultAbstract;
import it.brasabex.pagaamicolibrary.model.PagAmicoResultIncasso;
import it.brasabex.pagaamicolibrary.protocol.PagAmico;
import it.brasabex.pagaamicolibrary.protocol.TraduceError;
import it.brasabex.utilslibrary.Precision;

import java.math.BigDecimal;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PagamentoPagAmico extends AsyncTask<Void, Void, PagAmicoResultAbstract> {
    private final Context mContext;
    private final PagamicoConfiguration configuration;
    private final double totale;
    private final CassettoController.PagamentoListner interfacciaCassetto;
    private final ProgressCustomDialogCassetto progressDialogCassetto;
    private final ExecutorService executor;
    /**
     * Assigned in onPreExecute, and the same instance is used by doInBackground and by the cancel
     * button.
     */
    private PagAmico cashRegister;

    public PagamentoPagAmico(Context mContext, PagamicoConfiguration configuration, double totale, CassettoController.PagamentoListner interfacciaCassetto, ProgressCustomDialogCassetto progressDialogCassetto) {
        this.mContext = mContext;
        this.totale = totale;
        this.interfacciaCassetto = interfacciaCassetto;
        this.progressDialogCassetto = progressDialogCassetto;
        // The cached pool gives each cancel request a thread; the button disables itself before
        // submitting, which limits repeated requests.
        this.executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
        this.configuration = configuration;
    }

    @Override
    protected void onPreExecute() {
        // A task cancelled before it starts skips all setup, including the connection and the
        // dialog.
        if (!this.isCancelled()) {
            progressDialogCassetto.setTitle(R.string.insertPaymentDrawer);
            cashRegister = new PagAmico(configuration.getIp(), PagaAmicoLogger.getInstance(mContext));

            progressDialogCassetto.setBtOperation1(mContext.getString(R.string.annullaOp), v -> {
                // Disabled at once so a second press cannot queue another cancel.
                progressDialogCassetto.setBtOperation1Enable(false);
                executor.submit(() -> {
                    try {
                        PagaAmicoLogger.getInstance(mContext).writeLog(null, "Operazione Pagamento - Pagamento annullato");
                        cashRegister.annulloPagamento();
                    } catch (Exception e) {
                        PagaAmicoLogger.getInstance(mContext).writeLog(null, "Operazione Pagamento - Pagamento annullato | " + e.getMessage());
                    }
                });
            });
            progressDialogCassetto.show();
            // Cancel stays disabled until the device calls startOperation.
            progressDialogCassetto.setBtOperation1Enable(false);
        }
    }

    @Override
    protected PagAmicoResultAbstract doInBackground(Void... voids) {
        try {
            // mContext must be an Activity, because both callbacks cast it in order to post to the
            // UI thread.
            return cashRegister.pagamento(totale, new UpdateAmountInsert() {
                @Override
                public void startOperation() {
                    ((Activity) mContext).runOnUiThread(() -> progressDialogCassetto.setBtOperation1Enable(true));
                }

                @Override
                public void updateStatusAmount(double amount) {
                    ((Activity) mContext).runOnUiThread(() -> {
                        progressDialogCassetto.updateTotaleMonete(amount);
                        // The second button is enabled only for a partial insertion: with a total
                        // of 10.00, 4.50 inserted enables it, while 0 or 10.00 disables it.
                        progressDialogCassetto.setBtOperation2Enable(progressDialogCassetto.getTotalAmountInserted() > 0 && progressDialogCassetto.getTotalAmountInserted() < totale);
                    });
                }
            });
        } catch (Exception e) {
            // Any failure drops the connection and falls through to return null, which
            // onPostExecute reports as an unreadable response.
            cashRegister.disconnect();
        }
        return null;
    }

    @Override
    protected void onPostExecute(PagAmicoResultAbstract para) {
        if (!this.isCancelled()) {
            if (para != null) {
                String error = "";
                try {
                    // If translation throws, a generic read-error text replaces the result, so
                    // error is non-empty and the delayed path is taken.
                    error = TraduceError.traduceErrorList(para.getErrorList() + "0");
                } catch (Exception e) {
                    e.printStackTrace();
                    error = mContext.getString(R.string.errorReadListOfError);
                }
                // Wrapped in a Runnable so the same report can run at once or after the error
                // popup.
                Runnable report = () -> {
                    // A nonzero result is a machine error. A zero result splits on the concrete
                    // type: PagAmicoResultIncasso completes the sale, and any other type counts as
                    // a cancelled payment.
                    if (para.getResult() != 0) {
                        interfacciaCassetto.ErrorPagamento(mContext.getString(R.string.errorMachineDrawer, TraduceError.errorCodeParser(para.getErrorCode())), DialogType.ERROR, false);
                        PagaAmicoLogger.getInstance(mContext).writeLog(null, "Operazione Pagamento - RESULT : Errore macchina : " + TraduceError.errorCodeParser(para.getErrorCode()));
                    } else {
                        PagaAmicoLogger.getInstance(mContext).writeLog(null, "Operazione Pagamento - RESULT : OK");
                        if (para instanceof PagAmicoResultIncasso) {
                            // The collected amount is rounded half-up to 2 decimals, so 12.345
                            // becomes 12.35; the amount not dispensed is passed unchanged.
                            interfacciaCassetto.CompletePagamento(Precision.round(((PagAmicoResultIncasso) para).getAmountIncassato(), 2, BigDecimal.ROUND_HALF_UP), ((PagAmicoResultIncasso) para).getAmountNotErogato());
                        } else {
                            interfacciaCassetto.CancelPagamento();
                            // Uses the configuration constructor, so the clear runs with no dialog
                            // or message.
                            new LaunchClearDisplayWorker(mContext, configuration).execute();
                        }
                    }
                };
                if (!error.isEmpty()) {
                    interfacciaCassetto.ShowPopUpMessage(error, null);
                    // The popup appears first, and the outcome follows one second later on the
                    // main looper.
                    new Handler(Looper.getMainLooper()).postDelayed(report, 1000);
                } else {
                    report.run();
                }
            } else {
                PagaAmicoLogger.getInstance(mContext).writeLog(null, "Operazione Pagamento - RESULT : NULL ");
                interfacciaCassetto.ErrorPagamento(mContext.getString(R.string.errorReadResponse), DialogType.ERROR, false);
            }
        }
    }
}
