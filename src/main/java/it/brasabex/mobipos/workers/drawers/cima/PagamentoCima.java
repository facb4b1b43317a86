/*
 * Drives one payment on the CIMA drawer. onPreExecute wires the cancel button and the optional
 * complete button and shows the shared drawer dialog. doInBackground blocks in the library's
 * pagamento call while its two callbacks enable the buttons and update the inserted total, and
 * onPostExecute turns the final response into one listener call. Cancel and complete requests go
 * to a separate executor because the background thread stays inside pagamento. The annullato flag
 * is set by the cancel button and cleared if the request fails; when set, the ending counts as a
 * cancellation whatever cash was counted.
 */
package it.brasabex.mobipos.workers.drawers.cima;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.cimalibrary.evalue.OperationStatusEnum;
import it.brasabex.cimalibrary.model.CurrencyAmount;
import it.brasabex.cimalibrary.model.response.DefaultResponse;
import it.brasabex.cimalibrary.model.response.PaymentOperationStatus;
import it.brasabex.cimalibrary.protocol.ApiResponse;
import it.brasabex.cimalibrary.protocol.CimaDrawer;
import it.brasabex.cimalibrary.protocol.DefinationProtocol;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.CassettoController;
import it.brasabex.mobipos.dialogs.drawer.ProgressCustomDialogCassetto;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.drawer.CimaLogger;
import it.brasabex.mobipos.models.configurazione.drawer.CimaConfiguration;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs one cash payment of totale on the CIMA drawer, with cancel and optional complete buttons.
 * The dialog shows the cash inserted so far; the listener gets a completion, a cancellation or an
 * error.
 */
public class PagamentoCima extends AsyncTask<Void, Void, ApiResponse<DefaultResponse>> {

    private final Context mContext;
    private final Cassiere cassiere;
    private final double totale;
    private final CassettoController.PagamentoListner interfacciaCassetto;
    private final ProgressCustomDialogCassetto progressDialogCassetto;
    /**
     * Whether the complete button is offered. It is also part of every later decision to enable
     * that button.
     */
    private final boolean completeOperazione;
    /**
     * A client tied to this cashier's id and the configured app id, at the drawer's IP.
     */
    private final CimaDrawer cashRegister;
    private final ExecutorService executor;
    /**
     * Set on the UI thread when cancel is tapped, and reset there if the request throws.
     * onPostExecute reads it to treat the result as a cancellation.
     */
    private boolean annullato;

    public PagamentoCima(Context mContext, Cassiere cassiere, CimaConfiguration configuration, double totale, CassettoController.PagamentoListner interfacciaCassetto, ProgressCustomDialogCassetto progressDialogCassetto, boolean completeOperazione) {
        this.mContext = mContext;
        this.cassiere = cassiere;
        this.totale = totale;
        this.interfacciaCassetto = interfacciaCassetto;
        this.progressDialogCassetto = progressDialogCassetto;
        this.completeOperazione = completeOperazione;
        this.cashRegister = new CimaDrawer(mContext, configuration.getIp(), String.valueOf(cassiere.getId()), configuration.getAppId());
        this.executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
    }

    @Override
    protected void onPreExecute() {
        if (!isCancelled()) {
            progressDialogCassetto.setTitle(R.string.insertPaymentDrawer);
            progressDialogCassetto.setBtOperation1(R.string.annullaOp, view -> {
                progressDialogCassetto.setBtOperation1Enable(false);
                progressDialogCassetto.setBtOperation2Enable(false);
                CimaLogger.getInstance(mContext).writeLog(cassiere, "Operazione Pagamento - Pagamento annullato");
                annullato = true;
                // The request runs off the UI thread. The payment's end still arrives through the
                // pending pagamento call in doInBackground.
                executor.submit(() -> {
                    try {
                        cashRegister.cancellaPamento();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ((Activity) mContext).runOnUiThread(() -> {
                            // Clearing the flag after a failed cancel keeps a later completion
                            // from being taken for a cancellation, and the re-enabled button lets
                            // the cashier retry.
                            annullato = false;
                            progressDialogCassetto.setBtOperation1Enable(true);
                        });
                    }
                });
            });
            if (completeOperazione) {
                progressDialogCassetto.setBtOperation2(R.string.completeOperation, view -> {
                    progressDialogCassetto.setBtOperation2Enable(false);
                    CimaLogger.getInstance(mContext).writeLog(cassiere, "Operazione Pagamento - Completa Operazione");
                    // With nothing inserted there is nothing to complete: the cancel runs instead.
                    if (progressDialogCassetto.getTotalAmountInserted() <= 0) {
                        // The tap goes through the cancel button, so it uses that button's
                        // handler, flag and request.
                        progressDialogCassetto.performClickButton1();
                        return;
                    }
                    executor.submit(() -> {
                        try {
                            // The button is not enabled again if this call fails. It stays off
                            // until the next status update turns it back on.
                            cashRegister.completaPagamento();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                });
            }
        }
        progressDialogCassetto.show();
        // Both buttons wait until the drawer accepts the payment.
        progressDialogCassetto.setBtOperation1Enable(false);
        progressDialogCassetto.setBtOperation2Enable(false);
    }

    @Override
    protected ApiResponse<DefaultResponse> doInBackground(Void... voids) {
        try {
            CimaLogger.getInstance(mContext).writeLog(cassiere, "Operazione Pagamento - Importo : " + totale);
            // The first callback enables cancel, and complete when it is offered. The second runs
            // on every status update.
            return cashRegister.pagamento(totale,
                    () -> ((Activity) mContext).runOnUiThread(() -> {
                        progressDialogCassetto.setBtOperation1Enable(true);
                        progressDialogCassetto.setBtOperation2Enable(completeOperazione);
                    }),
                    status -> {
                        // The sum is computed on the background thread and then shown on the UI
                        // thread.
                        double inserito = somma(status.getDepositTotal());
                        ((Activity) mContext).runOnUiThread(() -> {
                            progressDialogCassetto.updateTotaleMonete(inserito);
                            // Complete is offered only when some cash is inserted but less than
                            // the total. For example, 3.00 of 10.00 enables it; 0 or 10.00 and
                            // above disables it.
                            progressDialogCassetto.setBtOperation2Enable(completeOperazione && inserito > 0 && inserito < totale);
                        });
                    });
        } catch (Exception e) {
            CimaLogger.getInstance(mContext).writeLog(cassiere, "Operazione Pagamento - EXCEPTION : " + e.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(ApiResponse<DefaultResponse> r) {
        CimaLogger.getInstance(mContext).writeLog(cassiere, "Operazione Pagamento - RESULT : " + r);
        // A cancelled task tells the listener nothing; the log line above is still written.
        if (isCancelled())
            return;
        if (r == null) {
            interfacciaCassetto.ErrorPagamento(mContext.getString(R.string.errorReadResponse), DialogType.ERROR, false);
            return;
        }
        // The status code is mapped to a CodeReponse constant, and only SUCCES carries a payment
        // status to read.
        switch (DefinationProtocol.CodeReponse.getCode(r.getStatusCode())) {
            case SUCCES: {
                if (!(r.getData() instanceof PaymentOperationStatus)) {
                    interfacciaCassetto.ErrorPagamento(mContext.getString(R.string.errorReadResponse), DialogType.ERROR, false);
                    break;
                }
                PaymentOperationStatus status = (PaymentOperationStatus) r.getData();
                double inserito = somma(status.getDepositTotal());
                double erogato = somma(status.getDispenseTotal());
                // A faulted machine is reported as an error even if cash was taken. The drawer's
                // own error description goes into the text.
                if (status.getStatus() == OperationStatusEnum.FAULTED) {
                    interfacciaCassetto.ErrorPagamento(mContext.getString(R.string.errorMachineDrawer, status.getErrorDescription().getValue()), DialogType.ERROR, false);
                } else if (annullato || Utils.substract(inserito, erogato) <= 0) {
                    // The drawer gave back all that was inserted: nothing is paid.
                    interfacciaCassetto.CancelPagamento();
                } else {
                    // The cash inserted goes to the listener, with the change the drawer could
                    // not give back, to be printed.
                    double nonErogato = Precision.round(inserito - totale - erogato, 2, BigDecimal.ROUND_HALF_UP);
                    // Example: with totale 8.00, 10.00 inserted and 1.50 given back, nonErogato is
                    // 0.50 still owed. If 5.00 is inserted and 5.00 given back, the branch above
                    // cancels instead. The inserted amount is rounded to cents before it is passed
                    // on.
                    interfacciaCassetto.CompletePagamento(Precision.round(inserito, 2, BigDecimal.ROUND_HALF_UP), Math.max(0, nonErogato));
                }
                break;
            }
            case AUTH_REQUIRED:
                interfacciaCassetto.ErrorPagamento(mContext.getString(R.string.errorAuth), DialogType.ERROR, false);
                break;
            default:
                // Other codes show the exception text from the data, or the bare status code when
                // there is no data.
                interfacciaCassetto.ErrorPagamento(mContext.getString(R.string.erroGenericDrawerStr, r.getData() != null ? r.getData().getException() : String.valueOf(r.getStatusCode())), DialogType.ERROR, false);
        }
    }

    /**
     * Adds the values as BigDecimal, so no binary rounding builds up across the items, and gives 0
     * for a null list. For example, 2.00 and 0.50 give 2.5.
     */
    private static double somma(List<CurrencyAmount> amounts) {
        BigDecimal tot = BigDecimal.ZERO;
        if (amounts != null)
            for (CurrencyAmount a : amounts)
                tot = tot.add(a.getValue());
        return tot.doubleValue();
    }
}
