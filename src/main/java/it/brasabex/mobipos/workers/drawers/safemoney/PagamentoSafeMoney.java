/*
 * Runs a cash payment on a SafeMoney drawer and passes the final outcome to a
 * CassettoController.PagamentoListner. The device is asked to collect a total while the progress
 * dialog follows the inserted amount live. onPreExecute wires the dialog's buttons to stopPayment
 * and completeOperation on the same client that doInBackground is blocked in, so those buttons act
 * on the payment in progress. Device callbacks arrive off the UI thread and are posted back with
 * runOnUiThread. If the task has been cancelled, neither the dialog setup nor the listener calls
 * happen.
 */
package it.brasabex.mobipos.workers.drawers.safemoney;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.ditronsafemoney.interfaces.UpdateAmountInsert;
import it.brasabex.ditronsafemoney.protocol.SafeMoney;
import it.brasabex.ditronsafemoney.protocol.SafeMoneyRes;
import it.brasabex.ditronsafemoney.response.DPaymentResponse;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.CassettoController;
import it.brasabex.mobipos.dialogs.drawer.ProgressCustomDialogCassetto;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.drawer.SafeMoneyLogger;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.configurazione.drawer.SafeMoneyConfiguration;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.Precision;

import java.util.Arrays;

public class PagamentoSafeMoney extends AsyncTask<Void, Void, SafeMoneyRes<DPaymentResponse>> {

    private final Context mContext;
    private final SafeMoney cashRegister;
    private final PuntoCassa pc;
    private final Cassiere cassiere;
    private final double totale;
    private final CassettoController.PagamentoListner interfacciaCassetto;
    /**
     * When true, a second button lets the cashier accept whatever has been inserted so far instead
     * of waiting for the full total.
     */
    private final boolean completeOperazione;
    private final ProgressCustomDialogCassetto progressDialogCassetto;

    public PagamentoSafeMoney(Context mContext, Cassiere cassiere, SafeMoneyConfiguration smc, double totale, CassettoController.PagamentoListner interfacciaCassetto, ProgressCustomDialogCassetto pdc, boolean completeOperazione) {
        this.mContext = mContext;
        this.totale = totale;
        this.completeOperazione = completeOperazione;
        this.interfacciaCassetto = interfacciaCassetto;
        this.progressDialogCassetto = pdc;
        this.cassiere = cassiere;
        // The point of sale is read from the application at construction. Its description is later
        // joined with the cashier's name to form the payment label.
        this.pc = MobiPOSApplication.getPc(mContext);
        this.cashRegister = new SafeMoney(smc.getIp(), smc.getUserName(), smc.getPassword());
    }

    @Override
    protected void onPreExecute() {
        if (!this.isCancelled()) {
            progressDialogCassetto.setTitle("Attende inserimento contanti");
            // Both buttons are disabled first, so a second tap cannot send another stop request
            // while the device finishes.
            progressDialogCassetto.setBtOperation1("Annulla Operazione", v -> {
                progressDialogCassetto.setBtOperation1Enable(false);
                progressDialogCassetto.setBtOperation2Enable(false);
                SafeMoneyLogger.getInstance(mContext).writeLog("Operazione Pagamento - Pagamento annullato");
                cashRegister.stopPayment();
            });

            if (completeOperazione) {
                progressDialogCassetto.setBtOperation2("Accetta importo inserito", v -> {
                    progressDialogCassetto.setBtOperation2Enable(false);
                    SafeMoneyLogger.getInstance(mContext).writeLog("Operazione Pagamento - Completa Operazione");
                    // Accepting with nothing inserted is treated as a cancel: the click is
                    // redirected to the cancel button, which calls stopPayment. Any positive
                    // amount asks the device to complete with what it has.
                    if (progressDialogCassetto.getTotalAmountInserted() > 0)
                        cashRegister.completeOperation();
                    else
                        progressDialogCassetto.performClickButton1();
                });
            }

            progressDialogCassetto.show();
            // The cancel button stays disabled after the dialog opens until the device signals
            // startOperation, so a stop request cannot be sent before the payment has begun on the
            // device.
            progressDialogCassetto.setBtOperation1Enable(false);
        }
    }


    @Override
    protected SafeMoneyRes<DPaymentResponse> doInBackground(Void... voids) {
        try {
            // Blocks until the device ends the payment. mContext must be an Activity, because each
            // callback casts it to post UI updates. The label has the form "<point-of-sale
            // description> | <cashier name>".
            return cashRegister.payment(totale, pc.getDescrizione() + " | " + cassiere.getNominativo(), new UpdateAmountInsert() {

                @Override
                public void startOperation() {
                    ((Activity) mContext).runOnUiThread(() -> {
                        progressDialogCassetto.setBtOperation1Enable(true);
                    });
                }

                @Override
                public void updateStatusAmount(double totale) {
                    ((Activity) mContext).runOnUiThread(() -> {
                        // Shows the running amount reported by the device, not the requested total
                        // held in the field of the same name.
                        progressDialogCassetto.updateTotaleMonete(totale);
                    });
                }

                @Override
                public void completeOperation() {
                    ((Activity) mContext).runOnUiThread(() -> {
                        progressDialogCassetto.setBtOperation1Enable(false);
                        progressDialogCassetto.setBtOperation2Enable(false);
                    });
                }
            });
        } catch (Exception e) {
            // The exception message and stack trace go to the SafeMoney log, and the null return
            // is reported to the listener as a failure to read the response.
            SafeMoneyLogger.getInstance(mContext).writeLog("Operazione Pagamento - EXCEPTION : " + e.getMessage() + " | " + Arrays.toString(e.getStackTrace()));
            return null;
        } finally {
            cashRegister.disconnect();
        }
    }

    @Override
    protected void onPostExecute(SafeMoneyRes<DPaymentResponse> result) {
        if (!this.isCancelled()) {
            if (result != null) {
                switch (result.getResChiamata()) {
                    case 200:
                        if (result.getResponse().getResult() == 0) {

                            // With device result 0 the transaction can still have been aborted,
                            // for example after the cancel button, and the listener then gets
                            // CancelPagamento. Otherwise it receives the paid amount passed
                            // through Precision.round with arguments 2 and 4, together with the
                            // amount not dispensed.
                            if (result.getResponse().getTransactionStatus().equals("ABORTED")) {
                                interfacciaCassetto.CancelPagamento();
                            } else {
                                interfacciaCassetto.CompletePagamento(Precision.round(result.getResponse().getPaid(), 2, 4), result.getResponse().getNotDispensed());
                            }

                        } else {
                            interfacciaCassetto.ErrorPagamento("Verificare safemoney codice errore ( " + result.getResponse().getResult() + " ) - " + result.getResponse().getResDesc(), DialogType.ERROR, false);
                        }
                        break;
                    case 401:
                        interfacciaCassetto.ErrorPagamento("Autenticazione fallita", DialogType.ERROR, false);
                        break;
                    case 403:
                        interfacciaCassetto.ErrorPagamento("Verificare i parametri delle richiesta", DialogType.ERROR, false);
                        break;
                    default:
                        interfacciaCassetto.ErrorPagamento("Errore connessione risposta http (" + result.getResChiamata() + ")", DialogType.ERROR, false);
                        break;
                }
                SafeMoneyLogger.getInstance(mContext).writeLog("Operazione Pagamento - HTTP : " + result.getResChiamata() + " - RES " + result.getResponse().getResDesc());
            } else {
                interfacciaCassetto.ErrorPagamento("Errore nel recupero della risposta\nVerifica lo stato del cassetto", DialogType.ERROR, false);
                SafeMoneyLogger.getInstance(mContext).writeLog("Operazione Pagamento - RESULT : null ");
            }
        }
    }
}
