/*
 * Queries a SafeMoney cash drawer for its status off the UI thread and shows the outcome to the
 * user as a dialog message. The constructor builds the SafeMoney client from the configuration's
 * address and credentials. doInBackground makes a single appStatus call and disconnects
 * afterwards. onPostExecute closes the progress dialog, maps the HTTP code and the device result
 * to a message, and logs the exchange. A null result stands for any exception raised during the
 * call.
 */
package it.brasabex.mobipos.workers.drawers.safemoney;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.ditronsafemoney.protocol.SafeMoney;
import it.brasabex.ditronsafemoney.protocol.SafeMoneyRes;
import it.brasabex.ditronsafemoney.response.DStatusResponse;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.drawer.SafeMoneyLogger;
import it.brasabex.mobipos.models.configurazione.drawer.SafeMoneyConfiguration;

public class GetStatusSafeMoneyWorker extends AsyncTask<Void, Void, SafeMoneyRes<DStatusResponse>> {

    /**
     * Not final because a caller may pass null, in which case onPreExecute creates and shows its
     * own dialog. A dialog supplied by the caller is not shown here, but it is still dismissed on
     * completion if it is showing.
     */
    private CustomProgressDialog pdc;
    private final Context mContext;
    private final SafeMoney cashRegister;

    public GetStatusSafeMoneyWorker(Context mContext, SafeMoneyConfiguration smc, CustomProgressDialog pdc) {
        this.mContext = mContext;
        this.pdc = pdc;
        this.cashRegister = new SafeMoney(smc.getIp(), smc.getUserName(), smc.getPassword());
    }

    @Override
    protected void onPreExecute() {
        if (pdc == null) {
            pdc = new CustomProgressDialog(mContext);
            pdc.setMessage("Invio richiesta...");
            pdc.setTitle("Operazione in corso");
            pdc.show();
        }
    }

    @Override
    protected void onPostExecute(SafeMoneyRes<DStatusResponse> result) {
        if (pdc != null && pdc.isShowing())
            pdc.dismiss();
        if (result != null) {
            // HTTP 200 alone is not success, because the device's own result must also be 0. For
            // example, HTTP 200 with result 5 shows a warning that quotes code 5 and its
            // description. 401 and 403 get fixed messages, and every other status falls to the
            // default error.
            switch (result.getResChiamata()) {
                case 200:
                    if (result.getResponse().getResult() == 0) {
                        MessageController.generateMessage(mContext, DialogType.SUCCESS, "Operazione completata");
                    } else {
                        MessageController.generateMessage(mContext, DialogType.WARNING, "Verificare safemoney codice errore ( " + result.getResponse().getResult() + " ) - " + result.getResponse().getResDesc());
                    }
                    break;
                case 401:
                    MessageController.generateMessage(mContext, DialogType.ERROR, "Autenticazione fallita");
                    break;
                case 403:
                    MessageController.generateMessage(mContext, DialogType.ERROR, "Verificare i parametri delle richiesta");
                    break;
                default:
                    MessageController.generateMessage(mContext, DialogType.ERROR, "Errore connessione risposta http (" + result.getResChiamata());
                    break;
            }
            SafeMoneyLogger.getInstance(mContext).writeLog("Get Status - HTTP : " + result.getResChiamata() + " - RES " + result.getResponse().getResDesc());
        } else {
            MessageController.generateMessage(mContext, DialogType.ERROR, "Errore di connessione con il cassetto");
            SafeMoneyLogger.getInstance(mContext).writeLog("Get Status - RESULT : null ");
        }
    }

    @Override
    protected SafeMoneyRes<DStatusResponse> doInBackground(Void... voids) {
        // Exceptions are printed and swallowed, so the method falls through to return null, which
        // onPostExecute reports as a connection error. The finally block disconnects both after
        // the status has been fetched and after the call has failed.
        try {
            return cashRegister.appStatus();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cashRegister.disconnect();
        }
        return null;
    }
}
