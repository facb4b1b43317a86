/*
 * Runs one cash payment on a Glory cash machine as an AsyncTask. onPreExecute shows the progress
 * dialog and wires its cancel button to a cancel-change request sent on a worker thread.
 * doInBackground checks the fiscal printer when an Axon model is configured, then opens a session,
 * checks status, occupies the machine, takes inventory, asks for change on the total, releases and
 * closes. The kind of response returned (status, occupy or change) picks the listener callback in
 * onPostExecute, while a printer failure reaches it through errorStampante. When
 * MobiPOSApplication.gloryOnStart is set, no step talks to the machine and the listener hears that
 * the drawer is not ready.
 */
package it.brasabex.mobipos.workers.drawers.glory;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import it.brasabex.gloryandroidmodule.GloryCashRegister;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryCancelChangeRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryChangeRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryCloseSessionRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryInventoryRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryOccupyRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryOpenSessionRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryReleaseRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryStatusRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryCancelChangeResponse;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryChangeResponse;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryOccupyResponse;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryResponse;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryStatusResponse;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocolException;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.CassettoController;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.drawer.ProgressCustomDialogCassetto;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.TypeOperationStampaDrawer;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.loggers.drawer.GloryLogger;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.configurazione.drawer.AbstractDrawerConfiguration;
import it.brasabex.mobipos.models.configurazione.drawer.GloryConfiguration;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.workers.drawers.StampaInfoDrawerWorker;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.transform.TransformerException;

import org.apache.commons.lang3.StringUtils;

public class PagamentoGlory extends AsyncTask<Void, Void, GloryResponse> {

    private final Context mContext;
    private final ProgressCustomDialogCassetto progressDialogCassetto;
    private final double totale;
    private final ExecutorService executor;
    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that builds this task; the cancel-failure dialog relies on that being the UI thread.
     */
    private final Handler btHander;
    private final CassettoController.PagamentoListner interfacciaCassetto;
    /**
     * Held as the abstract type; doInBackground casts it back to GloryConfiguration to read the
     * username.
     */
    private final AbstractDrawerConfiguration configuration;

    /**
     * Set only in onPreExecute, and only when a progress dialog is given and the task is not
     * cancelled; doInBackground uses it without a null check, so any exception there ends in its
     * catch block and a null result.
     */
    private GloryCashRegister cashRegister;
    /**
     * Empty means the printer check passed or did not run; doInBackground sets it and
     * onPostExecute checks it before looking at the response.
     */
    private String errorStampante;

    public PagamentoGlory(Context context, GloryConfiguration configuration, double totale, CassettoController.PagamentoListner interfacciaCassetto, ProgressCustomDialogCassetto progressDialogCassetto) {
        this.mContext = context;
        this.totale = totale;
        this.btHander = new Handler();
        this.interfacciaCassetto = interfacciaCassetto;
        this.progressDialogCassetto = progressDialogCassetto;
        // A cached pool lets each cancel press run its network request off the UI thread without
        // waiting for an earlier one.
        this.executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
        this.configuration = configuration;
        this.errorStampante = "";
    }

    @Override
    protected void onPreExecute() {
        // While the startup flag is set, nothing is prepared here and onPostExecute reports the
        // drawer as not ready.
        if (!MobiPOSApplication.gloryOnStart) {
            if (progressDialogCassetto != null) {
                if (!isCancelled()) {
                    progressDialogCassetto.setTitle(R.string.insertPaymentDrawer);
                    cashRegister = GloryCashRegister.getIstance(configuration.getIp());
                    // Pressing cancel disables the button first so a second press cannot queue
                    // another cancel request while this one is pending.
                    progressDialogCassetto.setBtOperation1(mContext.getResources().getString(R.string.annullaOp), v -> {
                        progressDialogCassetto.setBtOperation1Enable(false);
                        executor.submit(() -> {
                            try {
                                GloryCancelChangeRequest gloryCancelChangeRequest = new GloryCancelChangeRequest(Utils.getDeviceId(mContext));
                                GloryLogger.getInstance(mContext).writeLog(null, "GLORY REQUEST : " + gloryCancelChangeRequest.getBodySoap());
                                GloryCancelChangeResponse gloryCancelChangeResponse = (GloryCancelChangeResponse) cashRegister.sendData(gloryCancelChangeRequest);
                                if (gloryCancelChangeResponse != null) {
                                    GloryLogger.getInstance(mContext).writeLog(null, "GLORY RESPONSE : " + gloryCancelChangeResponse.getFullResponse());
                                } else {
                                    GloryLogger.getInstance(mContext).writeLog(null, "GLORY RESPONSE : null");
                                }
                                // A null reply and any non-zero result are both treated as a
                                // failed cancel; result 0 is the only success.
                                if (gloryCancelChangeResponse == null || gloryCancelChangeResponse.getResult() != 0) {
                                    btHander.post(() -> {
                                        progressDialogCassetto.setFindError(true);
                                        ConfirmDialog dialog = new ConfirmDialog(mContext, R.string.warning, R.string.drawerInErrorCancelOp);
                                        // Confirming gives up on the payment; if the dialog has
                                        // recorded inserted money, a hardware-error receipt for
                                        // that amount is printed first.
                                        dialog.setPositiveButton(R.string.annullaOp, pos -> {
                                            if (progressDialogCassetto.getTotalAmountInserted() > 0)
                                                new StampaInfoDrawerWorker(mContext, progressDialogCassetto.getTotalAmountInserted(), progressDialogCassetto.getNumtransaction(), TypeOperationStampaDrawer.ERRHARDWARE).execute();
                                            interfacciaCassetto.CancelPagamento();
                                        });
                                        // Declining re-enables the cancel button so the user can
                                        // try the cancel again.
                                        dialog.setNegativeButton(R.string.no, nav -> progressDialogCassetto.setBtOperation1Enable(true));
                                        dialog.show();
                                    });
                                }
                            } catch (TransformerException ignored) {
                            }
                        });
                    });
                }
                progressDialogCassetto.show();
                // Cancel stays disabled until doInBackground has sent the occupy request and
                // re-enables it on the UI thread.
                progressDialogCassetto.setBtOperation1Enable(false);
            }
        }
    }

    /**
     * Returns null for a printer failure, an exception or the startup flag; otherwise returns the
     * last response that decides the outcome: the status response when the machine cannot take the
     * change, the occupy response when occupying fails, or the change response.
     */
    @Override
    protected GloryResponse doInBackground(Void... voids) {
        if (!MobiPOSApplication.gloryOnStart) {
            SF20Printer s = null;
            PuntoCassa pc = MobiPOSApplication.getPc(mContext);
            // Verify the fiscal printer is reachable before starting the payment
            if (pc.getIdModelloEcr() != 0) {
                ModelloEcr modelloEcr = ModelloEcr.getModelloByID(pc.getIdModelloEcr());
                try {
                    // Only these two Axon models are checked; any other model, or an id of 0, goes
                    // straight to the drawer exchange.
                    if (modelloEcr.equals(ModelloEcr.AXONSF20) || modelloEcr.equals(ModelloEcr.AXONDCRFISCAL)) {
                        s = new SF20Printer(mContext, modelloEcr, pc.getIpAddress());
                        Thread.sleep(300L);
                        s.instanceAxon();
                        s.getInstance().checkPrinterStatus();
                    }
                } catch (AxonMicrelecProtocolException e) {
                    // The error text is rebuilt from the status in the printer's reply packet and
                    // stored so onPostExecute can show it.
                    MainLogger.getInstance(mContext).writeLog("PAGAMENTO CASSETTO ERRORE : VERIFICARE STATO STAMPANTE FISCALE : " + AxonMicrelecReplyPacketData.getErrors(e.getAxonMicrelecReplyPacketData().getStatus()));
                    errorStampante = AxonMicrelecReplyPacketData.getErrors(e.getAxonMicrelecReplyPacketData().getStatus());
                    return null;
                } catch (Exception e) {
                    MainLogger.getInstance(mContext).writeLog("PAGAMENTO CASSETTO ERRORE : VERIFICARE STATO STAMPANTE FISCALE : NULL");
                    errorStampante = mContext.getString(R.string.checkConnectionFiscal);
                    return null;
                } finally {
                    if (s != null)
                        s.getInstance().disconnect();
                }
            }
            try {
                // Opens the session before any other request; every path below closes it again
                // before returning.
                cashRegister.sendData(new GloryOpenSessionRequest(Utils.getDeviceId(mContext), ((GloryConfiguration) configuration).getUsername(), configuration.getPassword()));
                GloryChangeRequest changeRequest = new GloryChangeRequest(Utils.getDeviceId(mContext), totale);
                GloryResponse response = cashRegister.sendData(new GloryStatusRequest(Utils.getDeviceId(mContext)));
                // The status response judges whether the machine can serve this change request; if
                // not, that status response itself is returned for onPostExecute to interpret.
                if (((GloryStatusResponse) response).isAvaibleForOperation(changeRequest)) {
                    response = (GloryOccupyResponse) cashRegister.sendData(new GloryOccupyRequest(Utils.getDeviceId(mContext)));
                    ((Activity) mContext).runOnUiThread(() -> progressDialogCassetto.setBtOperation1Enable(true));
                    // Results 0 and 4 both let the payment continue; any other non-null result
                    // closes the session and returns the occupy response as the outcome.
                    if (response != null && response.getResult() != 0 && response.getResult() != 4) {
                        cashRegister.sendData(new GloryCloseSessionRequest(Utils.getDeviceId(mContext)));
                        return response;
                    }
                    // An inventory request is sent after occupying and before the change request;
                    // its response is not read.
                    cashRegister.sendData(new GloryInventoryRequest(Utils.getDeviceId(mContext), 0));
                    GloryLogger.getInstance(mContext).writeLog(null, "GLORY REQUEST : " + changeRequest.getBodySoap());
                    // Resets the dialog's last change amount and error flag so onPostExecute only
                    // sees values recorded during this change request.
                    progressDialogCassetto.setLastResto(0);
                    progressDialogCassetto.setFindError(false);
                    response = (GloryChangeResponse) cashRegister.sendData(changeRequest);
                    // Release and close are sent whatever the change result was: sendData answers
                    // a failed exchange with null and does not throw.
                    cashRegister.sendData(new GloryReleaseRequest(Utils.getDeviceId(mContext)));
                    cashRegister.sendData(new GloryCloseSessionRequest(Utils.getDeviceId(mContext)));
                    // The change response, not the release or close responses, is what
                    // onPostExecute receives.
                    return response;
                } else {
                    cashRegister.sendData(new GloryCloseSessionRequest(Utils.getDeviceId(mContext)));
                    return response;
                }
            } catch (Exception e) {
                MainLogger.getInstance(mContext).writeLog("PAGAMENTO CASSETTO ERRORE : " + e);
                return null;
            }
        }
        return null;
    }

    /**
     * Checks the startup flag first, then the printer error, then the response, so a printer
     * failure wins over any drawer result; nothing at all happens if the task was cancelled.
     */
    @Override
    protected void onPostExecute(GloryResponse gloryResponse) {
        if (MobiPOSApplication.gloryOnStart) {
            interfacciaCassetto.CassettoNonPronto();
        } else if (!StringUtils.isEmpty(errorStampante)) {
            interfacciaCassetto.ErrorPagamento(errorStampante, DialogType.ERROR, true);
        } else {
            if (!isCancelled()) {
                if (gloryResponse != null) {
                    GloryLogger.getInstance(mContext).writeLog(null, "GLORY RESPONSE : " + gloryResponse.getFullResponse());
                    if (gloryResponse instanceof GloryOccupyResponse) {
                        GloryOccupyResponse gloryOccupyResponse = (GloryOccupyResponse) gloryResponse;
                        // Only results other than 0 and 4 arrive here, since doInBackground
                        // continues the payment on those two.
                        switch (gloryOccupyResponse.getResult()) {
                            // Results 1 and 9 both cancel the payment silently.
                            case 1:
                                interfacciaCassetto.CancelPagamento();
                                break;
                            case 9:
                                interfacciaCassetto.CancelPagamento();
                                break;
                            case 2:
                                interfacciaCassetto.ErrorPagamento(mContext.getString(R.string.drawerCancelInsertMoney), DialogType.WARNING, false);
                                break;
                            // For a busy machine the dialog is flagged in error and the callback
                            // gets no dialog type but passes true.
                            case 3:
                            case 17:
                                if (progressDialogCassetto != null)
                                    progressDialogCassetto.setFindError(true);
                                interfacciaCassetto.ErrorPagamento(mContext.getString(R.string.drawerBusy), null, true);
                                break;
                            case 20:
                            case 21:
                            case 22:
                                interfacciaCassetto.ErrorPagamento(mContext.getString(R.string.draweSessionError), DialogType.ERROR, false);
                                break;
                            // Unlisted codes show a generic message with the number and the text
                            // from GloryCashRegister.traduceResponse.
                            default:
                                interfacciaCassetto.ErrorPagamento(mContext.getResources().getString(R.string.erroGenericDrawer, gloryOccupyResponse.getResult()) + "\n" + GloryCashRegister.traduceResponse(gloryOccupyResponse.getResult()), DialogType.ERROR, false);
                                break;
                        }
                    } else if (gloryResponse instanceof GloryChangeResponse) {
                        GloryChangeResponse gloryChangeResponse = (GloryChangeResponse) gloryResponse;
                        GloryLogger.getInstance(mContext).writeLog(null, "GLORY RESPONSE : " + gloryChangeResponse.getFullResponse());
                        // Result 10 completes the payment; result 0 only logs the inserted amount
                        // and calls no listener.
                        switch (gloryChangeResponse.getResult()) {
                            case 0:
                                Log.i("TOTAL AMOUNT INSERTED", Utils.decimalFormat(progressDialogCassetto.getTotalAmountInserted()));
                                break;
                            case 1:
                                interfacciaCassetto.CancelPagamento();
                                break;
                            case 9:
                                interfacciaCassetto.CancelPagamento();
                                break;
                            case 2:
                                interfacciaCassetto.ErrorPagamento(mContext.getString(R.string.drawerCancelInsertMoney), DialogType.WARNING, false);
                                break;
                            case 3:
                            case 17:
                                if (progressDialogCassetto != null)
                                    progressDialogCassetto.setFindError(true);
                                interfacciaCassetto.ErrorPagamento(mContext.getString(R.string.drawerBusy), null, true);
                                break;
                            case 10:
                                // The amount inserted is rounded to two decimals and passed with 0
                                // as the second value.
                                interfacciaCassetto.CompletePagamento(Precision.round(progressDialogCassetto.getTotalAmountInserted(), 2, 4), 0);
                                Log.i("TOTAL AMOUNT INSERTED", Utils.decimalFormat(progressDialogCassetto.getTotalAmountInserted()));
                                break;
                            case 20:
                            case 21:
                            case 22:
                                interfacciaCassetto.ErrorPagamento(mContext.getString(R.string.draweSessionError), DialogType.ERROR, false);
                                break;
                            // On an unlisted error, if the dialog recorded change during this
                            // request, a receipt for that change is printed before the error is
                            // shown.
                            default:
                                if (progressDialogCassetto != null) {
                                    if (progressDialogCassetto.getLastResto() > 0)
                                        new StampaInfoDrawerWorker(mContext, progressDialogCassetto.getLastResto(), progressDialogCassetto.getNumtransaction(), TypeOperationStampaDrawer.RESTO).execute();
                                }
                                interfacciaCassetto.ErrorPagamento(mContext.getResources().getString(R.string.erroGenericDrawer, gloryChangeResponse.getResult()) + "\n" + GloryCashRegister.traduceResponse(gloryChangeResponse.getResult()), DialogType.ERROR, false);
                                break;
                        }
                    } else if (gloryResponse instanceof GloryStatusResponse) {
                        if (gloryResponse.getResult() == 0) {
                            GloryStatusResponse response = (GloryStatusResponse) gloryResponse;
                            switch (response.getCode()) {
                                // Codes 3, 4 and 17 are all reported as a busy drawer.
                                case 3:
                                case 4:
                                case 17:
                                    interfacciaCassetto.ErrorPagamento(mContext.getString(R.string.drawerBusy), null, true);
                                    break;
                                // Code 7 asks the user to remove coins.
                                case 7:
                                    interfacciaCassetto.RimuovereMonete();
                                    break;
                                // Any other status code closes the progress dialog and asks the
                                // listener to reset the drawer.
                                default:
                                    GloryLogger.getInstance(mContext).writeLog(null, "GLORY RESPONSE : " + response.getFullResponse());
                                    if (progressDialogCassetto != null)
                                        progressDialogCassetto.dismiss();
                                    interfacciaCassetto.ResetCassetto(true);
                                    break;
                            }
                        } else {
                            GloryStatusResponse response = (GloryStatusResponse) gloryResponse;
                            GloryLogger.getInstance(mContext).writeLog(null, "GLORY RESPONSE : " + response.getFullResponse());
                            interfacciaCassetto.ResetCassetto(true);
                        }
                    } else {
                        interfacciaCassetto.ErrorPagamento(mContext.getString(R.string.errorReadResponse), DialogType.ERROR, false);
                    }
                } else {
                    interfacciaCassetto.ErrorPagamento(mContext.getString(R.string.errorReadResponse), DialogType.ERROR, false);
                }
            }
        }
    }
}
