/*
 * Sends the cancellation of an order line to kitchen monitors and thermal printers off the UI
 * thread, then hands the result to the ItemStampaComanda callback. Routing follows the edit worker
 * above: a zone pass for a non-zero table zone, then a general pass that receives the zone monitor
 * and printer ids. Printers are skipped as soon as any error item exists. It makes no database
 * change of its own and keeps no order counter, and with printing off it returns success at once.
 */
package it.brasabex.mobipos.workers.risto;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.KitchenMonitorsController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ItemStampaComanda;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.StpComanda;
import it.brasabex.mobipos.models.kitchenmonitors.KitchenMonitor;
import it.brasabex.mobipos.models.printers.ComandaResponse;
import it.brasabex.mobipos.models.printers.ComandaResponseItem;
import it.brasabex.mobipos.printers.escpos.TermicPrinter;

import java.util.ArrayList;
import java.util.Arrays;

public class EliminaProdottoWorker extends AsyncTask<Void, Void, ComandaResponse> {

    private final Context mContext;
    /**
     * When false, doInBackground skips all routing and returns code 0 with an empty item list.
     */
    private final boolean print;
    private final DBHandler dbHandler;
    private CustomProgressDialog pd;
    private final MovimentoRisto movimentoRisto;
    private final ItemStampaComanda itemStampaComanda;

    public EliminaProdottoWorker(Context mContext, MovimentoRisto movimentoRisto, boolean print, ItemStampaComanda itemStampaComanda) {
        this.mContext = mContext;
        this.print = print;
        dbHandler = DBHandler.getInstance(mContext);
        this.movimentoRisto = movimentoRisto;
        this.itemStampaComanda = itemStampaComanda;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.deletePientazaLoading);
        pd.show();
    }

    @Override
    protected ComandaResponse doInBackground(Void... voids) {
        try {
            ArrayList<ComandaResponseItem> responseItems = new ArrayList<>();
            ComandaResponse comandaResponse = new ComandaResponse(0, responseItems);
            if(print) {
                ArrayList<KitchenMonitor> kitchenMonitors = dbHandler.getKitchenMonitors();
                ArrayList<StpComanda> stpComanda = dbHandler.getStpComande(itemStampaComanda.getIdCassa());
                // Filled only for an "ME" movement, with the product ids of the movements
                // getMovimentBy returns for its id; the checks then use these ids in place of the
                // movement's own product.
                ArrayList<Long> catPrt = new ArrayList<>();
                if (movimentoRisto.getTipo().equalsIgnoreCase("ME")) {
                    for (MovimentoRisto m : dbHandler.getMovimentBy(movimentoRisto.getId()).toValueList()) {
                        catPrt.add(m.getIdProdotto());
                    }
                }
                // Collected only in the zone pass and passed to every general check and send; they
                // stay empty when the table's zone id is 0.
                ArrayList<Integer> monitorIdSend = new ArrayList<>();
                ArrayList<Long> prtCatIdSend = new ArrayList<>();
                if (itemStampaComanda.getTavolo().getIdZona() != 0) {
                    ArrayList<KitchenMonitor> kitchenMonitorsByZone = dbHandler.getKitchenMonitorsByIdZona(itemStampaComanda.getIdTavolo(), itemStampaComanda.getIdSala(), movimentoRisto.getnConto(), itemStampaComanda.getTavolo().getIdZona(), false);
                    ArrayList<StpComanda> stpComandaByZone = dbHandler.getStpComandeByIdZona(itemStampaComanda.getIdTavolo(), itemStampaComanda.getIdSala(), movimentoRisto.getnConto(), itemStampaComanda.getTavolo().getIdZona(), false);
                    for (KitchenMonitor k : kitchenMonitorsByZone) {
                        boolean canSendKitchen;
                        if (!movimentoRisto.getTipo().equalsIgnoreCase("ME"))
                            canSendKitchen = dbHandler.canSenKitchen(movimentoRisto.getIdProdotto(), k.getId(), null, itemStampaComanda.getTavolo().getIdZona());
                        else
                            canSendKitchen = dbHandler.canSenKitchen(catPrt, k.getId(), null, itemStampaComanda.getTavolo().getIdZona());
                        if (canSendKitchen) {
                            monitorIdSend.add(k.getId());
                            KitchenMonitorsController kmc = new KitchenMonitorsController(k, mContext);
                            // A monitor that does not accept the cancellation adds an error item
                            // with code -22 and its description; the other monitors are still
                            // tried.
                            boolean sent = kmc.annulloPietanza(itemStampaComanda.getCassiere(), itemStampaComanda.getTavolo(), itemStampaComanda.getSala(), movimentoRisto.getnConto(), movimentoRisto,null, itemStampaComanda.getTavolo().getIdZona());
                            if (!sent)
                                responseItems.add(new ComandaResponseItem(-22, ComandaResponseItem.getErrorMessageFromErrorCode(mContext, -22), k.getDescrizione()));
                        }
                    }
                    // Any zone monitor failure skips all zone printers.
                    if (responseItems.isEmpty()) {
                        for (int i = 0; i < stpComandaByZone.size(); i++) {
                            boolean canPrintProduct;
                            StpComanda stp = stpComandaByZone.get(i);
                            if (!movimentoRisto.getTipo().equalsIgnoreCase("ME"))
                                canPrintProduct = dbHandler.canPrintProduct(movimentoRisto.getIdProdotto(), stp.getId(), null, itemStampaComanda.getTavolo().getIdZona());
                            else
                                canPrintProduct = dbHandler.canPrintProduct(catPrt, stp.getId(), null, itemStampaComanda.getTavolo().getIdZona());
                            if (canPrintProduct) {
                                // Added before printing, so a printer that then fails is still in
                                // the list given to the general pass.
                                prtCatIdSend.add(stp.getId());
                                TermicPrinter comandaFusta = new TermicPrinter(mContext, stp);
                                // The cancellation ticket gets the bill, movement id and zone;
                                // null here marks the zone pass, where the general pass gives the
                                // zone printer ids.
                                TermicReplyPacketData response = comandaFusta.stampaAnnulloPietanza(itemStampaComanda.getCassiere(), itemStampaComanda.getTavolo(), itemStampaComanda.getSala(), movimentoRisto.getnConto(), movimentoRisto.getId(), null, itemStampaComanda.getTavolo().getIdZona());
                                if (!response.noErrorOnPrint()) {
                                    responseItems.add(new ComandaResponseItem(response.getStatus(), response.getErrorMessage(), stp.getDescrizione()));
                                }
                            }
                        }
                    }
                }
                // Returns at once with -4 and any zone errors, so no general monitor or printer is
                // contacted.
                if (stpComanda.isEmpty() && kitchenMonitors.isEmpty()) {
                    return new ComandaResponse(-4, responseItems);
                } else {
                    // General monitors get the zone monitor ids as the extra argument of both the
                    // check and the send call.
                    for (KitchenMonitor k : kitchenMonitors) {
                        boolean canSendKitchen;
                        if (!movimentoRisto.getTipo().equalsIgnoreCase("ME"))
                            canSendKitchen = dbHandler.canSenKitchen(movimentoRisto.getIdProdotto(), k.getId(), monitorIdSend, itemStampaComanda.getTavolo().getIdZona());
                        else
                            canSendKitchen = dbHandler.canSenKitchen(catPrt, k.getId(), monitorIdSend, itemStampaComanda.getTavolo().getIdZona());
                        if (canSendKitchen) {
                            KitchenMonitorsController kmc = new KitchenMonitorsController(k, mContext);
                            boolean sent = kmc.annulloPietanza(itemStampaComanda.getCassiere(), itemStampaComanda.getTavolo(), itemStampaComanda.getSala(), movimentoRisto.getnConto(), movimentoRisto, monitorIdSend, itemStampaComanda.getTavolo().getIdZona());
                            if (!sent)
                                responseItems.add(new ComandaResponseItem(-22, ComandaResponseItem.getErrorMessageFromErrorCode(mContext, -22), k.getDescrizione()));
                        }
                    }
                    // Errors from the zone pass or general monitors leave this list non-empty and
                    // block every general printer.
                    if (responseItems.isEmpty()) {
                        for (int i = 0; i < stpComanda.size(); i++) {
                            boolean canPrintProduct;
                            StpComanda stp = stpComanda.get(i);
                            if (!movimentoRisto.getTipo().equalsIgnoreCase("ME"))
                                canPrintProduct = dbHandler.canPrintProduct(movimentoRisto.getIdProdotto(), stp.getId(), prtCatIdSend, itemStampaComanda.getTavolo().getIdZona());
                            else
                                canPrintProduct = dbHandler.canPrintProduct(catPrt, stp.getId(), prtCatIdSend, itemStampaComanda.getTavolo().getIdZona());
                            if (canPrintProduct) {
                                TermicPrinter comandaFusta = new TermicPrinter(mContext, stp);
                                TermicReplyPacketData response = comandaFusta.stampaAnnulloPietanza(itemStampaComanda.getCassiere(), itemStampaComanda.getTavolo(), itemStampaComanda.getSala(), movimentoRisto.getnConto(), movimentoRisto.getId(), prtCatIdSend, itemStampaComanda.getTavolo().getIdZona());
                                if (!response.noErrorOnPrint()) {
                                    responseItems.add(new ComandaResponseItem(response.getStatus(), response.getErrorMessage(), stp.getDescrizione()));
                                }
                            }
                        }
                    }
                    // The code stays 0 even with items recorded; failures are read from the item
                    // list.
                    comandaResponse.setResponseItems(responseItems);
                }
            }

            return comandaResponse;
        } catch(Exception ex) {
            // The message and stack trace are logged, and the -2 result carries a fresh empty
            // list, so error items gathered before the exception are dropped.
            MainLogger.getInstance(mContext).writeLog("ERROR - PRINT COMANDA WORKER - " + ex.getMessage() + " - " + Arrays.toString(ex.getStackTrace()));
            return new ComandaResponse(-2, new ArrayList<>());
        }
    }

    @Override
    protected void onPostExecute(ComandaResponse comandaResponse) {
        // Closes the dialog if still open, then passes the result to the handler on the UI thread.
        if(pd.isShowing())
            pd.dismiss();

        itemStampaComanda.completeOperation(comandaResponse);
    }
}
