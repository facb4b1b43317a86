/*
 * The caller supplies the dialog, and onPreExecute gives it a stop button. doInBackground sends
 * one deposit command and waits for the reply on its own connection. The stop button sends
 * OP_CANCEL on a second connection from the executor. onPostExecute logs the reply, closes the
 * dialog and makes exactly one listener call chosen by the reply code.
 */
package it.brasabex.mobipos.workers.drawers.logy;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.cashlogy.CashlogyModels;
import it.brasabex.cashlogy.CashlogyProtocol;
import it.brasabex.cashlogy.CashlogyReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.drawer.ProgressCustomDialogCassetto;
import it.brasabex.mobipos.interfaces.drawer.IDrawerInventory;
import it.brasabex.mobipos.loggers.drawer.CashlogyLogger;
import it.brasabex.mobipos.models.configurazione.drawer.CashLogyConfiguration;
import it.brasabex.mobipos.models.users.Cassiere;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Puts money into the CashLogy drawer without a sale (versamento): the drawer takes cash up to
 * importoMassimo until the cashier stops the operation; what the drawer keeps reaches the
 * InventoryDrawerOperation listener.
 */
public class CashLogyVersamento extends AsyncTask<Void, Void, CashlogyReplyPacketData> {

    private final Context mContext;
    private final CashLogyConfiguration configuration;
    private final Cassiere cassiere;
    private final double importoMassimo;
    private final IDrawerInventory.InventoryDrawerOperation inventoryDrawerOperation;
    private final ProgressCustomDialogCassetto pdc;
    /**
     * Runs the stop command off the UI thread, so the button handler itself does no network work.
     */
    private final ExecutorService executor;

    public CashLogyVersamento(Context mContext, CashLogyConfiguration configuration, Cassiere cassiere, double importoMassimo, IDrawerInventory.InventoryDrawerOperation inventoryDrawerOperation, ProgressCustomDialogCassetto pdc) {
        this.mContext = mContext;
        this.configuration = configuration;
        this.cassiere = cassiere;
        this.importoMassimo = importoMassimo;
        this.inventoryDrawerOperation = inventoryDrawerOperation;
        this.pdc = pdc;
        this.executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
    }

    /**
     * Each call creates a new protocol object for the configured address and port, so the deposit
     * and the stop never share one.
     */
    private CashlogyProtocol protocol() {
        return new CashlogyProtocol(CashlogyLogger.getInstance(mContext), configuration.getIp(), configuration.getPorta());
    }

    @Override
    protected void onPreExecute() {
        pdc.setTitle(R.string.insertBankCoin);
        pdc.setMessage(R.string.insertMoneyAndCloseOperation);
        pdc.setBtOperation1(R.string.drawerStopOperation, view -> {
            // Disabled at the first tap so the cancel goes out once; it is re-enabled only if
            // sending the cancel fails.
            pdc.setBtOperation1Enable(false);
            CashlogyLogger.getInstance(mContext).writeLog("Operazione Versamento - Fermato (" + (cassiere != null ? cassiere.getNominativo() : "") + ")");
            // The stop goes on its own connection: the deposit one waits for the reply.
            executor.submit(() -> {
                CashlogyProtocol stop = protocol();
                try {
                    // If the cancel fails, the button is re-enabled on the UI thread so the
                    // cashier can retry, which requires mContext to be an Activity. The stop
                    // connection is closed either way.
                    stop.writeCommand(CashlogyProtocol.OP_CANCEL);
                } catch (Exception e) {
                    e.printStackTrace();
                    ((Activity) mContext).runOnUiThread(() -> pdc.setBtOperation1Enable(true));
                } finally {
                    stop.disconnect();
                }
            });
        });
        pdc.show();
    }

    @Override
    protected CashlogyReplyPacketData doInBackground(Void... voids) {
        ArrayList<CashlogyModels.Payment> payments = new ArrayList<>();
        // The deposit is a single CASH payment whose amount is importoMassimo.
        payments.add(new CashlogyModels.Payment(CashlogyModels.PaymentsType.CASH, importoMassimo));
        CashlogyProtocol protocol = protocol();
        try {
            // Blocks until the drawer replies; the connection is closed in finally after success
            // and failure alike.
            return protocol.writeCommand(CashlogyModels.buildCommand(CashlogyModels.OP_DEPOSIT, payments));
        } catch (Exception e) {
            CashlogyLogger.getInstance(mContext).writeLog("Operazione Versamento - EXCEPTION : " + e.getMessage());
            return null;
        } finally {
            protocol.disconnect();
        }
    }

    @Override
    protected void onPostExecute(CashlogyReplyPacketData reply) {
        CashlogyLogger.getInstance(mContext).writeLog("Operazione Versamento - RESULT : " + reply);
        if (pdc.isShowing())
            pdc.dismiss();
        // Null follows any exception in the deposit, whose message is already logged.
        if (reply == null) {
            inventoryDrawerOperation.ErrorComunication(mContext.getString(R.string.errorReadResponse), false, null);
            return;
        }
        switch (reply.getCode()) {
            case 0:
            case 1: {
                // inserted | given back | not given back, in cents: the drawer keeps the rest
                String[] fields = reply.getFields();
                // Fields are in cents: 1500 inserted and 200 given back leave 13.00 as versato. A
                // value of zero or less is reported as a cancel.
                double versato = (Long.parseLong(fields[0]) - Long.parseLong(fields[1])) / 100d;
                if (versato > 0)
                    inventoryDrawerOperation.CompleteComunicatoin(versato);
                else
                    inventoryDrawerOperation.CancelComunication(mContext.getString(R.string.operationCancel));
                break;
            }
            // Code 4 is shown as drawerBusy; any other code goes to the generic error with the
            // code and the reply data.
            case 4:
                inventoryDrawerOperation.ErrorComunication(mContext.getString(R.string.drawerBusy), false, null);
                break;
            default:
                inventoryDrawerOperation.ErrorComunication(mContext.getString(R.string.erroGenericDrawerStr, reply.getCode() + " " + reply.getData()), false, null);
        }
    }
}
