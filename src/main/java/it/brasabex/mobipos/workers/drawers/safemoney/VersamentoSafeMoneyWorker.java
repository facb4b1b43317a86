/*
 * Runs a deposit on a SafeMoney drawer and hands the counted total to an
 * IDrawerInventory.InventoryDrawerOperation listener. The cashier inserts notes and coins and ends
 * the insertion from the progress dialog. A dialog passed by the caller is reused, otherwise one
 * is created; in both cases onPreExecute sets its text and shows it, and onPostExecute dismisses
 * it. The "Fine operazione" button is installed only once the device signals startOperation, and
 * it calls stopVersamento on the same client that doInBackground is blocked in.
 */
package it.brasabex.mobipos.workers.drawers.safemoney;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.ditronsafemoney.interfaces.UpdateAmountInsert;
import it.brasabex.ditronsafemoney.protocol.SafeMoney;
import it.brasabex.ditronsafemoney.protocol.SafeMoneyRes;
import it.brasabex.ditronsafemoney.response.DInventoryResponse;
import it.brasabex.mobipos.dialogs.drawer.ProgressCustomDialogCassetto;
import it.brasabex.mobipos.interfaces.drawer.IDrawerInventory;
import it.brasabex.mobipos.loggers.drawer.SafeMoneyLogger;
import it.brasabex.mobipos.models.configurazione.drawer.SafeMoneyConfiguration;

public class VersamentoSafeMoneyWorker extends AsyncTask<Void, Void, SafeMoneyRes<DInventoryResponse>> {

    private ProgressCustomDialogCassetto pdc;
    private final Context mContext;
    private final SafeMoney cashRegister;
    private final IDrawerInventory.InventoryDrawerOperation inventoryDrawerTrasnferValigia;

    /**
     * Convenience form that passes a null dialog, so onPreExecute creates a new one.
     */
    public VersamentoSafeMoneyWorker(Context mContext, SafeMoneyConfiguration smc, IDrawerInventory.InventoryDrawerOperation inventoryDrawerTrasnferValigia) {
        this(mContext, smc, inventoryDrawerTrasnferValigia, null);
    }

    public VersamentoSafeMoneyWorker(Context mContext, SafeMoneyConfiguration smc, IDrawerInventory.InventoryDrawerOperation inventoryDrawerTrasnferValigia, ProgressCustomDialogCassetto pdc) {
        this.mContext = mContext;
        this.inventoryDrawerTrasnferValigia = inventoryDrawerTrasnferValigia;
        this.pdc = pdc;
        this.cashRegister = new SafeMoney(smc.getIp(), smc.getUserName(), smc.getPassword());
    }

    @Override
    protected void onPreExecute() {
        if (pdc == null)
            pdc = new ProgressCustomDialogCassetto(mContext);

        pdc.setMessage("Invio richiesta...");
        pdc.setTitle("Inserimento monete/banconote");
        pdc.show();
    }

    @Override
    protected void onPostExecute(SafeMoneyRes<DInventoryResponse> result) {
        if (pdc != null && pdc.isShowing())
            pdc.dismiss();
        if (result != null) {
            switch (result.getResChiamata()) {
                case 200:
                    // On HTTP 200 with device result 0 the listener receives the total reported by
                    // the device. Every failure path calls ErrorComunication with false and null,
                    // and only the message changes.
                    if (result.getResponse().getResult() == 0) {
                        inventoryDrawerTrasnferValigia.CompleteComunicatoin(result.getResponse().getTotal());
                    } else {
                        inventoryDrawerTrasnferValigia.ErrorComunication("Verificare safemoney codice errore ( " + result.getResponse().getResult() + " ) - " + result.getResponse().getResDesc(), false, null);
                    }
                    break;
                case 401:
                    inventoryDrawerTrasnferValigia.ErrorComunication("Autenticazione fallita", false, null);
                    break;
                case 403:
                    inventoryDrawerTrasnferValigia.ErrorComunication("Verificare i parametri delle richiesta", false, null);
                    break;
                default:
                    inventoryDrawerTrasnferValigia.ErrorComunication("Errore connessione risposta http (" + result.getResChiamata() + ")", false, null);
                    break;
            }
            SafeMoneyLogger.getInstance(mContext).writeLog("Operazione Versamento - HTTP : " + result.getResChiamata() + " - RES " + result.getResponse().getResDesc());
        } else {
            // A null result comes from an exception raised in doInBackground.
            inventoryDrawerTrasnferValigia.ErrorComunication("Errore nel recupero della risposta", false, null);
            SafeMoneyLogger.getInstance(mContext).writeLog("Operazione Versamento - RESULT : null ");
        }
    }

    @Override
    protected SafeMoneyRes<DInventoryResponse> doInBackground(Void... voids) {
        try {
            // Blocks until the deposit ends. Callbacks arrive off the UI thread and are posted
            // with runOnUiThread, so mContext must be an Activity.
            return cashRegister.versamento(new UpdateAmountInsert() {
                @Override
                public void startOperation() {
                    ((Activity) mContext).runOnUiThread(() -> {
                        // The button is set up here rather than in onPreExecute, so the cashier
                        // can end the insertion only after the device has started accepting cash.
                        pdc.setBtOperation1("Fine operazione", v -> cashRegister.stopVersamento());
                        pdc.setMessage("Inserire le banconote e monete.\nAppena effettuata l'operazione di inserimento cliccare su 'Fine perazione'");
                    });
                }

                @Override
                public void updateStatusAmount(double totale) {

                }

                @Override
                public void completeOperation() {
                    ((Activity) mContext).runOnUiThread(() -> {
                        pdc.setBtOperation1Enable(false);
                        pdc.setMessage("Operazione completata");
                    });
                }
            });
        } catch (Exception e) {
            // Exceptions are printed and the method falls through to return null. The client is
            // disconnected in every case.
            e.printStackTrace();
        } finally {
            cashRegister.disconnect();
        }
        return null;
    }
}
