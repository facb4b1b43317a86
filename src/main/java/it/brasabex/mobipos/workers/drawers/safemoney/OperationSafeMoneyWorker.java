/*
 * Sends one of three power commands (reboot, power off, reset) to a SafeMoney drawer in the
 * background and hands a single numeric outcome to an IOperation callback. The worker always shows
 * its own progress dialog before the call and dismisses it afterwards. It disconnects the client
 * whether or not the call succeeded, and it logs the command name together with the HTTP status
 * and the response description.
 */
package it.brasabex.mobipos.workers.drawers.safemoney;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.ditronsafemoney.protocol.SafeMoney;
import it.brasabex.ditronsafemoney.protocol.SafeMoneyRes;
import it.brasabex.ditronsafemoney.response.DitronResponse;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.interfaces.IOperation;
import it.brasabex.mobipos.loggers.drawer.SafeMoneyLogger;
import it.brasabex.mobipos.models.configurazione.drawer.SafeMoneyConfiguration;

public class OperationSafeMoneyWorker extends AsyncTask<Void, Void, SafeMoneyRes<DitronResponse>> {

    /**
     * Selects which SafeMoney method doInBackground calls; each constant maps to exactly one call.
     */
    public enum OperationSafeMoney {
        REBOOT,
        POWEROFF,
        RESET;
    }

    private CustomProgressDialog pdc;
    private final Context mContext;
    private final SafeMoney cashRegister;
    private final IOperation iGenericOp;
    private final OperationSafeMoneyWorker.OperationSafeMoney operationSafeMoney;

    public OperationSafeMoneyWorker(Context mContext, SafeMoneyConfiguration smc, OperationSafeMoneyWorker.OperationSafeMoney operationSafeMoney, IOperation iGenericOp) {
        this.mContext = mContext;
        this.iGenericOp = iGenericOp;
        this.operationSafeMoney = operationSafeMoney;
        this.cashRegister = new SafeMoney(smc.getIp(), smc.getUserName(), smc.getPassword());
    }

    @Override
    protected void onPreExecute() {
        pdc = new CustomProgressDialog(mContext);
        pdc.setMessage("Invio richiesta...");
        pdc.setTitle("Operazione in corso");
        pdc.show();
    }

    @Override
    protected void onPostExecute(SafeMoneyRes<DitronResponse> result) {
        if (pdc != null && pdc.isShowing())
            pdc.dismiss();
        if (result != null) {

            // Callers get one int that can be either an HTTP status or a device result code. HTTP
            // 500 yields 500, HTTP 200 with device result 0 yields 200, HTTP 200 with device
            // result 7 yields 7, and a null result yields -1. The message argument is always
            // empty.
            if (result.getResChiamata() != 200) {
                iGenericOp.completeOperation(result.getResChiamata(), "");
            } else {
                if (result.getResponse().getResult() == 0) {
                    iGenericOp.completeOperation(200, "");
                } else {
                    iGenericOp.completeOperation(result.getResponse().getResult(), "");
                }
            }
            SafeMoneyLogger.getInstance(mContext).writeLog("Operazione " + operationSafeMoney.name() + " - HTTP : " + result.getResChiamata() + " - RES " + result.getResponse().getResDesc());
        } else {
            iGenericOp.completeOperation(-1, "");
            SafeMoneyLogger.getInstance(mContext).writeLog("Operazione - " + operationSafeMoney.name() + " - RESULT : null ");
        }
    }

    @Override
    protected SafeMoneyRes<DitronResponse> doInBackground(Void... voids) {
        try {
            // Any exception from the chosen command is printed and turns into a null return, which
            // onPostExecute reports as -1.
            switch (operationSafeMoney) {
                case REBOOT:
                    return cashRegister.reboot();
                case RESET:
                    return cashRegister.reset();
                case POWEROFF:
                    return cashRegister.powerOff();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cashRegister.disconnect();
        }
        return null;
    }
}
