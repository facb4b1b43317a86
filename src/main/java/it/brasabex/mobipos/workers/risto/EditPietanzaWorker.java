/*
 * Reports a changed order line to kitchen monitors and thermal printers, then updates the
 * movement, all off the UI thread behind a progress dialog. When printing is on, the table's zone
 * destinations are handled first if its zone id is not 0, then the general monitors and printers.
 * The general pass receives the ids collected in the zone pass. Printers run only while no error
 * item has been recorded, so a monitor failure blocks tickets. Discount rows are cleared, the
 * movement is updated and the order counter is saved, and the result goes to the ItemStampaComanda
 * callback on the UI thread.
 */
package it.brasabex.mobipos.workers.risto;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
import it.brasabex.mobipos.controllers.KitchenMonitorsController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.models.ItemStampaComanda;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.StpComanda;
import it.brasabex.mobipos.models.kitchenmonitors.KitchenMonitor;
import it.brasabex.mobipos.models.printers.ComandaResponse;
import it.brasabex.mobipos.models.printers.ComandaResponseItem;
import it.brasabex.mobipos.printers.escpos.TermicPrinter;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

public class EditPietanzaWorker extends AsyncTask<Void, Boolean, ComandaResponse> {

    private final Context mContext;
    private final DBHandler dbHandler;
    private CustomProgressDialog pd;
    private final MovimentoRisto movimentoRisto;
    /**
     * When false, no monitor or printer is contacted; only the discount cleanup, the movement
     * update and the counter save run.
     */
    private final boolean print;
    /**
     * Quantity printed on the edit ticket; only a value above 0 advances the order counter.
     */
    private final double qty;
    private final ItemStampaComanda itemStampaComanda;

    public EditPietanzaWorker(Context mContext, MovimentoRisto movimentoRisto, boolean print, double qty, ItemStampaComanda itemStampaComanda) {
        this.mContext = mContext;
        this.itemStampaComanda = itemStampaComanda;
        dbHandler = DBHandler.getInstance(mContext);
        this.movimentoRisto = movimentoRisto;
        this.qty = qty;
        this.print = print;
    }

    @Override
    protected void onPreExecute() {
        // Created on the UI thread before the background work starts and closed in onPostExecute.
        pd = new CustomProgressDialog(mContext);
        pd.setTitle("Attendere");
        pd.setMessage("Operazione in corso...");
        pd.show();
    }

    @Override
    protected ComandaResponse doInBackground(Void... voids) {
        ArrayList<ComandaResponseItem> responseItems = new ArrayList<>();
        // Starts as success (0) around the shared error list; later steps replace it with -4 or
        // -2, or only reset the same list.
        ComandaResponse comandaResponse = new ComandaResponse(0, responseItems);
        //CONTATORE COMANDE GESTIONE DEL PROGRESSIVO DI COMANDA
        long contComande = (long) Utils.LoadPreferences("ContatoreComande", mContext, "long", (long) 0);
        // The counter read from preferences (0 when absent) advances only for a positive quantity:
        // stored 41 with qty 2 puts 42 on every ticket and saves 42, while qty 0 prints and saves
        // 41 unchanged.
        if(qty > 0)
            contComande = contComande + 1; // INCREMENTO DEL CONTATORE DI COMANDA
        try {
            if(print) {
                ArrayList<KitchenMonitor> kitchenMonitors = dbHandler.getKitchenMonitors();
                // General printers are looked up by the order's till, while general monitors are
                // read without a filter.
                ArrayList<StpComanda> stpComanda = dbHandler.getStpComande(itemStampaComanda.getIdCassa());
                ArrayList<Long> catPrt = new ArrayList<>();
                // For an "ME" movement the routing checks use the product ids of the movements
                // that getMovimentBy returns for this id, not the movement's own product; for
                // other types this list stays empty and unused.
                if (movimentoRisto.getTipo().equalsIgnoreCase("ME")) {
                    for (MovimentoRisto m : dbHandler.getMovimentBy(movimentoRisto.getId()).toValueList()) {
                        catPrt.add(m.getIdProdotto());
                    }
                }
                // Ids of the zone monitors and zone printers chosen in the zone pass; they are
                // filled only there and handed to the general pass.
                ArrayList<Integer> monitorIdSend = new ArrayList<>();
                ArrayList<Long> prtCatIdSend = new ArrayList<>();
                // With zone id 0 the zone pass is skipped and the general pass receives both id
                // lists empty.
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
                            // Each monitor that does not accept the edit adds an error item with
                            // code -22, labelled with its description, and the loop goes on with
                            // the remaining monitors.
                            boolean sent = kmc.editPietanza(itemStampaComanda.getCassiere(), itemStampaComanda.getTavolo(), itemStampaComanda.getSala(), movimentoRisto.getnConto(), movimentoRisto, null,  itemStampaComanda.getTavolo().getIdZona());
                            if (!sent)
                                responseItems.add(new ComandaResponseItem(-22, ComandaResponseItem.getErrorMessageFromErrorCode(mContext, -22), k.getDescrizione()));
                        }
                    }
                    // Zone printers are skipped entirely once any monitor failed, so one monitor
                    // error prevents every zone ticket.
                    if (responseItems.isEmpty()) {
                        for (int i = 0; i < stpComandaByZone.size(); i++) {
                            boolean canPrintProduct;
                            StpComanda stp = stpComandaByZone.get(i);
                            if (!movimentoRisto.getTipo().equalsIgnoreCase("ME"))
                                canPrintProduct = dbHandler.canPrintProduct(movimentoRisto.getIdProdotto(), stp.getId(), null, itemStampaComanda.getTavolo().getIdZona());
                            else
                                canPrintProduct = dbHandler.canPrintProduct(catPrt, stp.getId(), null, itemStampaComanda.getTavolo().getIdZona());

                            if (canPrintProduct) {
                                // The printer id is recorded before printing, so it stays in the
                                // list even if the print then reports an error.
                                prtCatIdSend.add(stp.getId());
                                TermicPrinter comandaFusta = new TermicPrinter(mContext, stp);
                                TermicReplyPacketData response = comandaFusta.stampaEditPietanza(itemStampaComanda.getCassiere(), itemStampaComanda.getTavolo(), itemStampaComanda.getSala(), movimentoRisto.getnConto(), movimentoRisto.getId(), contComande, qty, null,  itemStampaComanda.getTavolo().getIdZona());
                                // A failed print is kept with the status and message from the
                                // printer reply, labelled with the printer description.
                                if (!response.noErrorOnPrint()) {
                                    responseItems.add(new ComandaResponseItem(response.getStatus(), response.getErrorMessage(), stp.getDescrizione()));
                                }
                            }
                        }
                    }
                }
                // With no general printers and no general monitors the result is -4, keeping any
                // zone errors already collected; the discount cleanup and movement update below
                // still run.
                if (stpComanda.isEmpty() && kitchenMonitors.isEmpty()) {
                    comandaResponse = new ComandaResponse(-4, responseItems);
                } else {
                    // The general pass passes the zone monitor ids to the check and to the send
                    // call, where the zone pass passed null.
                    for (KitchenMonitor k : kitchenMonitors) {
                        boolean canSendKitchen;
                        if (!movimentoRisto.getTipo().equalsIgnoreCase("ME"))
                            canSendKitchen = dbHandler.canSenKitchen(movimentoRisto.getIdProdotto(), k.getId(), monitorIdSend, itemStampaComanda.getTavolo().getIdZona());
                        else
                            canSendKitchen = dbHandler.canSenKitchen(catPrt, k.getId(), monitorIdSend, itemStampaComanda.getTavolo().getIdZona());
                        if (canSendKitchen) {
                            KitchenMonitorsController kmc = new KitchenMonitorsController(k, mContext);
                            boolean sent = kmc.editPietanza(itemStampaComanda.getCassiere(), itemStampaComanda.getTavolo(), itemStampaComanda.getSala(), movimentoRisto.getnConto(), movimentoRisto, monitorIdSend, itemStampaComanda.getTavolo().getIdZona());
                            if (!sent)
                                responseItems.add(new ComandaResponseItem(-22, ComandaResponseItem.getErrorMessageFromErrorCode(mContext, -22), k.getDescrizione()));
                        }
                    }
                    // An error from any zone monitor, zone printer or general monitor leaves this
                    // list non-empty and skips every general printer.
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
                                TermicReplyPacketData response = comandaFusta.stampaEditPietanza(itemStampaComanda.getCassiere(), itemStampaComanda.getTavolo(), itemStampaComanda.getSala(), movimentoRisto.getnConto(), movimentoRisto.getId(), contComande, qty, prtCatIdSend, itemStampaComanda.getTavolo().getIdZona());
                                if (!response.noErrorOnPrint()) {
                                    responseItems.add(new ComandaResponseItem(response.getStatus(), response.getErrorMessage(), stp.getDescrizione()));
                                }
                            }
                        }
                    }
                    // The code stays 0 even when items were recorded, so callers must look at the
                    // item list to find failures.
                    comandaResponse.setResponseItems(responseItems);
                }
            }
            // Runs whether printing was off, succeeded, failed or ended with -4.
            if(dbHandler.containsRowScontoRisto(movimentoRisto.getIdTavolo(), movimentoRisto.getIdSala(), movimentoRisto.getnConto(), movimentoRisto.getId())) {
                dbHandler.deleteScontiRisto(movimentoRisto); // eliminazione di eventuali sconti legati al movimento
            }
            // The second argument is true only when the movement's riferimento is 0.
            dbHandler.updateMovimentoRistoById(movimentoRisto, movimentoRisto.getRiferimento() == 0); // aggiornamento del movimento corrente
        } catch (Exception ex) {
            // An exception is reported as an error (-2), as the other order workers do; the
            // counter is still saved.
            ex.printStackTrace();
            comandaResponse = new ComandaResponse(-2, responseItems);
        }
        //SALVATAGGIO DEL LAST CONTATORE COMANDE RILEVATO DA PREFERENCES
        Utils.SavePreference("ContatoreComande", contComande, mContext);
        // Every path, including 0 and -4 results, passes the save above, so the next worker reads
        // the counter computed here.
        return comandaResponse;
    }

    @Override
    protected void onPostExecute(ComandaResponse comandaResponse) {
        // Dismissed only if still showing; the handler then receives the response on the UI
        // thread.
        if(pd.isShowing())
            pd.dismiss();

        itemStampaComanda.completeOperation(comandaResponse);
    }
}
