/*
 * Takes a cash payment of a fixed total on a CashMatic machine as an AsyncTask. The constructor
 * reads till point 0 and its drawer configuration. onPreExecute builds the CashMatic client and
 * wires the dialog's cancel button and, when completeOperazione is set, a complete button.
 * doInBackground first checks the fiscal printer for the two Axon models, then blocks in pagamento
 * while callbacks update the dialog; onPostExecute turns the stored printer error or the result
 * into one call on the PagamentoListner. The button handlers run their machine calls on a cached
 * executor alongside the blocked pagamento, and report failures on the UI thread through btHander.
 */
package it.brasabex.mobipos.workers.drawers.cashmatic;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;

import it.brasabex.cashmaticalibray.interfaces.UpdateAmountInsert;
import it.brasabex.cashmaticalibray.protocol.CashMatic;
import it.brasabex.cashmaticalibray.protocol.ResultTransaction;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocolException;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.CassettoController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.drawer.ProgressCustomDialogCassetto;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.TypeOperationStampaDrawer;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.loggers.drawer.CMProtocolLogger;
import it.brasabex.mobipos.loggers.drawer.CashMaticLogger;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.configurazione.drawer.AbstractDrawerConfiguration;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.workers.drawers.StampaInfoDrawerWorker;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.math.BigDecimal;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.transform.TransformerException;

import org.apache.commons.lang3.StringUtils;

public class PagamentoCashMatic extends AsyncTask<Void, Void, ResultTransaction> {

    private final Context mContext;
    private final double totale;
    private final Handler btHander;
    private final CassettoController.PagamentoListner interfacciaCassetto;
    private final ProgressCustomDialogCassetto progressDialogCassetto;
    private final ExecutorService executor;
    private final PuntoCassa pc;
    private final AbstractDrawerConfiguration configuration;
    /**
     * Not final because it is created in onPreExecute, and only when the task is not cancelled;
     * doInBackground and both button handlers share this one connection.
     */
    private CashMatic cashRegister;
    /**
     * When true, a second dialog button lets the operator close the payment with only part of the
     * total inserted.
     */
    private final boolean completeOperazione;
    /**
     * Starts empty and is set only by the printer check in doInBackground. When it is non-empty,
     * onPostExecute reports it ahead of any payment result, before the isCancelled check.
     */
    private String errorStampante;

    public PagamentoCashMatic(Context mContext, double totale, CassettoController.PagamentoListner interfacciaCassetto, ProgressCustomDialogCassetto progressDialogCassetto) {
        // Defaults to no complete button.
        this(mContext,totale,interfacciaCassetto,progressDialogCassetto,false);
    }

    public PagamentoCashMatic(Context mContext, double totale, CassettoController.PagamentoListner interfacciaCassetto, ProgressCustomDialogCassetto progressDialogCassetto,boolean completeOperazione) {
        this.mContext = mContext;
        this.totale = totale;
        // The no-argument Handler binds to the constructing thread's Looper, so the task must be
        // built on the UI thread for the posted dialog code to run there.
        btHander = new Handler();
        this.interfacciaCassetto = interfacciaCassetto;
        this.progressDialogCassetto = progressDialogCassetto;
        this.executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
        // Till point 0 supplies the printer model and IP used by the printer check, and its drawer
        // configuration supplies the IP and password for the CashMatic client.
        pc = DBHandler.getInstance(mContext).getPuntoCassa(0);
        configuration = pc.getDrawerConfiguration();
        this.completeOperazione = completeOperazione;
        this.errorStampante = "";
    }

    @Override
    protected void onPreExecute() {
        if (!isCancelled()) {
            progressDialogCassetto.setTitle(R.string.insertPaymentDrawer);
            // Created on the UI thread together with the protocol logger; every later machine call
            // goes through this instance.
            cashRegister = new CashMatic(configuration.getIp(),configuration.getPassword(), CMProtocolLogger.getInstance(mContext));
            progressDialogCassetto.setBtOperation1(R.string.annullaOp, view -> {
                // Pressing cancel disables the complete button but leaves cancel enabled, so it
                // can be pressed again while deletePagamento is pending.
                progressDialogCassetto.setBtOperation2Enable(false);
                progressDialogCassetto.setBtOperation1Enable(true);
                executor.submit(() -> {
                    try {
                        CashMaticLogger.getInstance(mContext).writeLog(null, "Operazione Pagamento - Pagamento annullato");
                        int response = cashRegister.deletePagamento();
                        // Any reply other than -16 is treated as a failed cancel and brings up the
                        // confirm dialog; on -16 nothing more is done here.
                        if (response != -16) {
                            btHander.post(() -> {
                                CashMaticLogger.getInstance(mContext).writeLog(null, "Operazione Pagamento - Errore annullamento pagamento");
                                progressDialogCassetto.setFindError(true);
                                ConfirmDialog dialog = new ConfirmDialog(mContext, R.string.warning, R.string.drawerInErrorCancelOp);
                                dialog.setPositiveButton(R.string.annullaOp, (View view1) -> {
                                    /*
                                        E' stato inserito qualcosa cmq ---> STAMPA
                                     */
                                    if (progressDialogCassetto.getTotalAmountInserted() > 0) {
                                        // An inserted amount is printed on an ERRHARDWARE receipt
                                        // before CancelPagamento is called; when nothing was
                                        // inserted, only CancelPagamento runs.
                                        new StampaInfoDrawerWorker(mContext, progressDialogCassetto.getTotalAmountInserted(), progressDialogCassetto.getNumtransaction(), TypeOperationStampaDrawer.ERRHARDWARE).execute();
                                    }
                                    interfacciaCassetto.CancelPagamento();
                                });
                                // Declining re-enables both buttons so cancel or complete can be
                                // tried again.
                                dialog.setNegativeButton(R.string.no, view12 -> {
                                    progressDialogCassetto.setBtOperation2Enable(true);
                                    progressDialogCassetto.setBtOperation1Enable(true);
                                });
                                dialog.show();
                            });
                            return;
                        }
                    } catch (TransformerException e) {
                        // Both catch arms go to showErroreOperazione with printing allowed, so a
                        // cancel that throws ends in the same dialog as a rejected cancel.
                        showErroreOperazione("annullamento", e, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showErroreOperazione("annullamento", e, true);
                    }
                });
            });
            if (completeOperazione) {
                progressDialogCassetto.setBtOperation2(R.string.completeOperation, view -> {
                    progressDialogCassetto.setBtOperation2Enable(false);
                    progressDialogCassetto.setBtOperation1Enable(true);
                    executor.submit(() -> {
                        try {
                            CashMaticLogger.getInstance(mContext).writeLog(null, "Operazione Pagamento - Completa Operazione");
                            // With nothing inserted there is nothing to complete, so the press
                            // becomes a click on the cancel button and runs the cancel flow
                            // instead.
                            if (progressDialogCassetto.getTotalAmountInserted() <= 0) {
                                btHander.post(() -> progressDialogCassetto.performClickButton1());
                                return;
                            }

                            // Only the element at index 4 of the finishPagamento reply is checked,
                            // against the same -16 that the cancel reply and the final result are
                            // compared with.
                            byte response = this.cashRegister.finishPagamento().get(4);
                            if (response != -16) {
                                btHander.post(() -> {
                                    CashMaticLogger.getInstance(mContext).writeLog(null, "Operazione Pagamento - Errore Completamento pagamento");
                                    progressDialogCassetto.setFindError(true);
                                    ConfirmDialog dialog = new ConfirmDialog(mContext, R.string.warning, R.string.drawerInErrorCancelOp);
                                    // Unlike the cancel path, confirming here cancels without
                                    // printing a receipt, even if money was inserted.
                                    dialog.setPositiveButton(R.string.annullaOp, view1 -> interfacciaCassetto.CancelPagamento());
                                    dialog.setNegativeButton(R.string.no, view12 -> {
                                        progressDialogCassetto.setBtOperation2Enable(true);
                                        progressDialogCassetto.setBtOperation1Enable(true);
                                    });
                                    dialog.show();
                                });
                                return;
                            }
                        } catch (TransformerException e) {
                            // Completion errors pass stampa as false, so confirming the dialog
                            // prints no receipt.
                            showErroreOperazione("completamento", e, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                            showErroreOperazione("completamento", e, false);
                        }
                    });
                });
            }
        }
        // Both buttons start disabled until pagamento's startOperarition callback enables them.
        progressDialogCassetto.show();
        progressDialogCassetto.setBtOperation1Enable(false);
        progressDialogCassetto.setBtOperation2Enable(false);
    }

    /**
     * Shared failure path for the two button handlers. It logs on the calling worker thread, then
     * builds the confirm dialog on the UI thread. stampa decides whether confirming prints an
     * ERRHARDWARE receipt for an inserted amount before CancelPagamento; declining re-enables both
     * buttons.
     */
    private void showErroreOperazione(String operazione, Exception e, boolean stampa) {
        CashMaticLogger.getInstance(mContext).writeLog(null, "Operazione Pagamento - Errore " + operazione + " pagamento : " + e.getMessage());
        btHander.post(() -> {
            progressDialogCassetto.setFindError(true);
            ConfirmDialog dialog = new ConfirmDialog(mContext, R.string.warning, R.string.drawerInErrorCancelOp);
            dialog.setPositiveButton(R.string.annullaOp, (View view1) -> {
                if (stampa && progressDialogCassetto.getTotalAmountInserted() > 0) {
                    new StampaInfoDrawerWorker(mContext, progressDialogCassetto.getTotalAmountInserted(), progressDialogCassetto.getNumtransaction(), TypeOperationStampaDrawer.ERRHARDWARE).execute();
                }
                interfacciaCassetto.CancelPagamento();
            });
            dialog.setNegativeButton(R.string.no, view12 -> {
                progressDialogCassetto.setBtOperation2Enable(true);
                progressDialogCassetto.setBtOperation1Enable(true);
            });
            dialog.show();
        });
    }

    @Override
    protected ResultTransaction doInBackground(Void... voids) {
        //controllo stato stampante
        if (pc.getIdModelloEcr() != 0) {
            ModelloEcr me = ModelloEcr.getModelloByID(pc.getIdModelloEcr());
            SF20Printer printer = null;
            //CONTROLLO STATO STAMPANTE
            try {
                // Only the two Axon models are checked; any other model leaves printer null and
                // falls through to the payment.
                if (me.equals(ModelloEcr.AXONSF20) || me.equals(ModelloEcr.AXONDCRFISCAL)) {
                    printer = new SF20Printer(mContext, me, pc.getIpAddress());
                    Thread.sleep(300);
                    printer.instanceAxon();
                    printer.getInstance().checkPrinterStatus();
                }
            } catch (AxonMicrelecProtocolException e) {
                // A protocol error stores the printer status text in errorStampante and returns
                // null without contacting the cash machine; onPostExecute then reports that text
                // instead of a payment error.
                MainLogger.getInstance(mContext).writeLog("PAGAMENTO CASSETTO ERRORE : VERIFICARE STATO STAMPANTE FISCALE : " + AxonMicrelecReplyPacketData.getErrors(e.getAxonMicrelecReplyPacketData().getStatus()));
                errorStampante = AxonMicrelecReplyPacketData.getErrors(e.getAxonMicrelecReplyPacketData().getStatus());
                return null;
            } catch (Exception e) {
                // Any other exception stores the generic check-connection message and also skips
                // the payment.
                MainLogger.getInstance(mContext).writeLog("PAGAMENTO CASSETTO ERRORE : VERIFICARE STATO STAMPANTE FISCALE : NULL ");
                errorStampante = mContext.getString(R.string.checkConnectionFiscal);
                return null;
            } finally {
                // Once a printer was created, its connection is closed on every path, including
                // the early returns.
                if (printer != null)
                    printer.getInstance().disconnect();
            }
        }

        try {
            // Blocks until the machine finishes, passing the total and the dialog's transaction
            // number. Each callback hops to the UI thread through runOnUiThread, so mContext must
            // be an Activity, or the cast throws ClassCastException.
            return cashRegister.pagamento(totale, progressDialogCassetto.getNumtransaction(), new UpdateAmountInsert() {
                @Override
                public void startOperarition() {
                    ((Activity) mContext).runOnUiThread(() -> {
                        progressDialogCassetto.setBtOperation1Enable(true);
                        // The complete button becomes usable here only when the task was built
                        // with completeOperazione.
                        progressDialogCassetto.setBtOperation2Enable(completeOperazione);
                    });
                }

                @Override
                public void updateStatusAmount(double currentAmountInserted) {
                    ((Activity) mContext).runOnUiThread(() -> {
                        progressDialogCassetto.updateTotaleMonete(currentAmountInserted);
                        // Complete is offered only for a partial payment: with totale 20.00, 5.00
                        // inserted enables it, while 0 or 20.00 inserted disables it.
                        progressDialogCassetto.setBtOperation2Enable(progressDialogCassetto.getTotalAmountInserted() > 0 && progressDialogCassetto.getTotalAmountInserted() < totale);
                    });
                }
            });
        } catch (Exception ex) {
            // After a failed payment the connection is dropped and resynced, and a failure in that
            // step is only logged; the task still returns null, which is reported as an unreadable
            // response.
            CashMaticLogger.getInstance(mContext).writeLog("Operazione Pagamento - EXCEPTION : " + ex.getMessage() + " ->  DISCONECT AND RESYNC");
            try {
                cashRegister.disconnect();
                cashRegister.sync();
            } catch (Exception exx) {
                exx.printStackTrace();
                CashMaticLogger.getInstance(mContext).writeLog("Operazione Pagamento(RESYNC) - EXCEPTION : " + exx.getMessage());
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(ResultTransaction resultTransaction) {
        // A printer error is reported ahead of everything else, with the listener's third argument
        // true; every other ErrorPagamento call in this method passes false.
        if(!StringUtils.isEmpty(errorStampante)){
            interfacciaCassetto.ErrorPagamento(errorStampante, DialogType.ERROR, true);
            return;
        }
        if (!isCancelled()) {
            if (resultTransaction != null) {
                if (resultTransaction.getResult() == -16) {
                    CashMaticLogger.getInstance(mContext).writeLog(null, "Operazione Pagamento - RESULT : OK");
                    // The amount minus the amount dispensed decides the outcome. Amount 10.00 with
                    // 10.00 dispensed gives 0 and is reported as a cancel. Amount 12.50 with 2.50
                    // dispensed gives 10.00 and completes, passing 12.50 rounded half-up to 2
                    // decimals together with the amount not dispensed.
                    if ((Utils.substract(resultTransaction.getAmount(), resultTransaction.getAmountDispense())) <= 0) {
                        interfacciaCassetto.CancelPagamento();
                    } else
                        interfacciaCassetto.CompletePagamento(Precision.round(resultTransaction.getAmount(), 2, BigDecimal.ROUND_HALF_UP), resultTransaction.getAmountNotDispense());
                } else if (resultTransaction.getError() == -85 || resultTransaction.getError() == -84) {
                    // An error of -85 selects the banknote-drawer text and -84 the coin-drawer
                    // text; the log line uses the same mapping with the test written the other way
                    // round.
                    interfacciaCassetto.ErrorPagamento(mContext.getString(R.string.errorMachineDrawer, resultTransaction.getError() == -85 ? "Cassetto banconote in errore!" : "Cassetto monete in errore"), DialogType.ERROR, false);
                    CashMaticLogger.getInstance(mContext).writeLog(null, "Operazione Pagamento - RESULT : Errore macchina : " + (resultTransaction.getError() != -85 ? "Cassetto monete in errore" : "Cassetto banconote in errore!"));
                } else {
                    CashMaticLogger.getInstance(mContext).writeLog(null, "Operazione Pagamento - RESULT : ERRORE ");
                    // Any other result code is turned into text by
                    // ResultTransaction.traduceMessage.
                    interfacciaCassetto.ErrorPagamento(ResultTransaction.traduceMessage(resultTransaction.getResult()), DialogType.ERROR, false);
                }
            } else {
                CashMaticLogger.getInstance(mContext).writeLog(null, "Operazione Pagamento - RESULT : NULL ");
                interfacciaCassetto.ErrorPagamento(mContext.getString(R.string.errorReadResponse), DialogType.ERROR, false);
            }
        }
    }
}
