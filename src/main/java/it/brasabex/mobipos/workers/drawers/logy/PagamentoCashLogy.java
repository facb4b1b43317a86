/*
 * Runs one CashLogy sale as an AsyncTask in three steps. onPreExecute sets up and shows the
 * progress dialog with a cancel button. doInBackground completes the payment list and sends a
 * single payment command on a fresh protocol connection. onPostExecute turns the reply code into
 * the listener's complete, cancel or error call. The cancel button sends OP_CANCEL on a second
 * connection through the executor, so it can reach the drawer while the background thread still
 * waits for the payment reply.
 */
package it.brasabex.mobipos.workers.drawers.logy;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.cashlogy.CashlogyModels;
import it.brasabex.cashlogy.CashlogyProtocol;
import it.brasabex.cashlogy.CashlogyReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.CassettoController;
import it.brasabex.mobipos.dialogs.drawer.ProgressCustomDialogCassetto;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.drawer.CashlogyLogger;
import it.brasabex.mobipos.models.configurazione.drawer.CashLogyConfiguration;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Charges a sale on the CashLogy drawer: the drawer is told the sale's payments (the cash part is
 * importo, the other kinds come from the listener, what no payment covers of totaleScontrino is
 * sent as not collected), collects the cash and gives the change. The reply comes when the
 * customer has paid or the cashier cancels.
 */
public class PagamentoCashLogy extends AsyncTask<Void, Void, CashlogyReplyPacketData> {

    private final Context mContext;
    private final CashLogyConfiguration configuration;
    private final double totaleScontrino;
    private final double importo;
    private final CassettoController.PagamentoListner interfacciaCassetto;
    private final Cassiere cassiere;
    private final ArrayList<CashlogyModels.Payment> payments;
    private final ProgressCustomDialogCassetto progressDialogCassetto;
    private final ExecutorService executor;

    public PagamentoCashLogy(Context mContext, CashLogyConfiguration configuration, double totaleScontrino, double importo, CassettoController.PagamentoListner interfacciaCassetto, Cassiere cassiere, ArrayList<CashlogyModels.Payment> payments, ProgressCustomDialogCassetto progressDialogCassetto) {
        this.mContext = mContext;
        this.configuration = configuration;
        this.totaleScontrino = totaleScontrino;
        this.importo = importo;
        this.interfacciaCassetto = interfacciaCassetto;
        this.cassiere = cassiere;
        // Copied so the CASH and NOTCOLLECTED entries added in doInBackground never reach the
        // caller's list.
        this.payments = new ArrayList<>(payments);
        this.progressDialogCassetto = progressDialogCassetto;
        // Runs the cancel commands; a cached pool reuses an idle thread or starts a new one for
        // each press.
        this.executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
    }

    /**
     * Builds a new protocol object from the current IP and port on every call, so the payment and
     * each cancel get their own connection.
     */
    private CashlogyProtocol protocol() {
        return new CashlogyProtocol(CashlogyLogger.getInstance(mContext), configuration.getIp(), configuration.getPorta());
    }

    @Override
    protected void onPreExecute() {
        if (!isCancelled()) {
            progressDialogCassetto.setTitle(R.string.insertPaymentDrawer);
            progressDialogCassetto.setBtOperation1(R.string.annullaOp, view -> {
                // Disabled at once so repeated presses send no further cancels; it is enabled
                // again only when sending the cancel throws.
                progressDialogCassetto.setBtOperation1Enable(false);
                CashlogyLogger.getInstance(mContext).writeLog("Operazione Pagamento - Pagamento annullato (" + (cassiere != null ? cassiere.getNominativo() : "") + ")");
                // The cancel goes on its own connection: the payment one waits for the reply.
                executor.submit(() -> {
                    CashlogyProtocol cancel = protocol();
                    try {
                        cancel.writeCommand(CashlogyProtocol.OP_CANCEL);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ((Activity) mContext).runOnUiThread(() -> progressDialogCassetto.setBtOperation1Enable(true));
                    } finally {
                        cancel.disconnect();
                    }
                });
            });
        }
        progressDialogCassetto.show();
    }

    @Override
    protected CashlogyReplyPacketData doInBackground(Void... voids) {
        // For example, with a total of 50, one card payment of 20 and an importo of 25, there is
        // no CASH entry. So cash 25 goes first, coperto becomes 45 and 5 is appended as
        // NOTCOLLECTED. If a CASH entry is already present, importo is not added at all.
        double coperto = 0;
        boolean cash = false;
        for (CashlogyModels.Payment p : payments) {
            coperto += p.getAmount();
            cash |= p.getType() == CashlogyModels.PaymentsType.CASH;
        }
        if (!cash) {
            payments.add(0, new CashlogyModels.Payment(CashlogyModels.PaymentsType.CASH, importo));
            coperto += importo;
        }
        // Only a remainder above zero is sent; when the payments cover the total or exceed it, no
        // NOTCOLLECTED entry is added.
        if (Utils.substract(totaleScontrino, coperto) > 0)
            payments.add(new CashlogyModels.Payment(CashlogyModels.PaymentsType.NOTCOLLECTED, Utils.substract(totaleScontrino, coperto)));
        CashlogyProtocol protocol = protocol();
        try {
            return protocol.writeCommand(CashlogyModels.buildCommand(CashlogyProtocol.OP_PAYMENT, payments));
        } catch (Exception e) {
            CashlogyLogger.getInstance(mContext).writeLog("Operazione Pagamento - EXCEPTION : " + e.getMessage());
            // A null reply is reported by onPostExecute as a read error.
            return null;
        } finally {
            // Runs on success and on exception, so the payment connection is closed either way.
            protocol.disconnect();
        }
    }

    @Override
    protected void onPostExecute(CashlogyReplyPacketData reply) {
        CashlogyLogger.getInstance(mContext).writeLog("Operazione Pagamento - RESULT : " + reply);
        // The reply is logged before this check, so even a cancelled task leaves its result in the
        // log.
        if (isCancelled())
            return;
        if (reply == null) {
            interfacciaCassetto.ErrorPagamento(mContext.getString(R.string.errorReadResponse), DialogType.ERROR, false);
            return;
        }
        switch (reply.getCode()) {
            case 0: {
                // inserted | change given | change not given, in cents
                String[] fields = reply.getFields();
                // Amounts come in cents, so "2550" becomes 25.5; the change given in fields[1] is
                // not read.
                double inserito = Long.parseLong(fields[0]) / 100d;
                double nonErogato = Long.parseLong(fields[2]) / 100d;
                progressDialogCassetto.updateTotaleMonete(inserito);
                interfacciaCassetto.CompletePagamento(inserito, nonErogato);
                break;
            }
            // Code 1 means the sale was cancelled on the drawer, and 4 means it was busy; any
            // other code shows the code with its data.
            case 1:
                interfacciaCassetto.CancelPagamento();
                break;
            case 4:
                interfacciaCassetto.ErrorPagamento(mContext.getString(R.string.drawerBusy), DialogType.ERROR, false);
                break;
            default:
                interfacciaCassetto.ErrorPagamento(mContext.getString(R.string.erroGenericDrawerStr, reply.getCode() + " " + reply.getData()), DialogType.ERROR, false);
        }
    }
}
