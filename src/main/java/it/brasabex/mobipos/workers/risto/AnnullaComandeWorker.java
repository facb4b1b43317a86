/*
 * Cancels every bill that has movements on one table, one bill at a time. It picks the bills
 * either from the cashier or from the whole point of sale. For each bill it builds an AnnulloConto
 * from the movements, prints the cancellation through printConto if asked, and then clears the
 * bill with deleteConto. Error items from all bills are gathered into one ComandaResponse with
 * code 0. Duplicates are removed before the response goes to itemStampaComanda on the UI thread.
 */
package it.brasabex.mobipos.workers.risto;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.KitchenMonitorsController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.AnnulloConto;
import it.brasabex.mobipos.models.AnnulloContoRiga;
import it.brasabex.mobipos.models.ContiPuntoVendita;
import it.brasabex.mobipos.models.ItemStampaComanda;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.StpComanda;
import it.brasabex.mobipos.models.kitchenmonitors.KitchenMonitor;
import it.brasabex.mobipos.models.printers.ComandaResponse;
import it.brasabex.mobipos.models.printers.ComandaResponseItem;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.printers.escpos.TermicPrinter;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.DateController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AnnullaComandeWorker extends AsyncTask<Void, Void, ComandaResponse> {

    private CustomProgressDialog pd = null;
    private final Context mContext;
    private final DBHandler dbHandler;
    private final Tavolo tavolo;
    private final ItemStampaComanda itemStampaComanda;
    private final boolean isPrint;
    private final Cassiere cassiere;

    /**
     * cassiere is used both to choose the bills when operator management is on and as the cashier
     * id saved on each cancellation.
     */
    public AnnullaComandeWorker(Context context, Tavolo tavolo, Cassiere cassiere, boolean isPrint, ItemStampaComanda itemStampaComanda){
        mContext = context;
        dbHandler = DBHandler.getInstance(mContext);
        this.itemStampaComanda = itemStampaComanda;
        this.tavolo = tavolo;
        this.isPrint = isPrint;
        this.cassiere = cassiere;
    }

    @Override
    protected void onPreExecute() {
        // pd is created here and is used unchecked in onPostExecute, so the worker has to be
        // started through execute for these callbacks to run in order.
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.deleteingContiLoading);
        pd.show();
    }

    @Override
    protected ComandaResponse doInBackground(Void... voids) {
        try {
            ArrayList<ComandaResponseItem> comandaResponseList = new ArrayList<>();
            ComandaResponse last = new ComandaResponse(0, comandaResponseList);

            ArrayList<ContiPuntoVendita> contiByCasiere;
            // With operator management on, only the bills of this cashier are cancelled. Otherwise
            // every bill of the point of sale is checked against the table.
            if (itemStampaComanda.getPv().getGestioneOperatori())
                contiByCasiere = dbHandler.getContiByCassiere(cassiere.getId());
            else
                contiByCasiere = dbHandler.getContiByPuntoVendita();

            for (ContiPuntoVendita cpv : contiByCasiere) {
                // Movements are read for this table, room and bill. A bill with none is skipped
                // entirely, so it is neither printed nor cleared.
                TreeNode<MovimentoRisto> mrs = dbHandler.getMovimentBy(tavolo.getId(),tavolo.getIdSala(), cpv.getId());
                if (!mrs.isEmpty()) {
                    ArrayList<AnnulloContoRiga> righe = new ArrayList<>();
                    for (MovimentoRisto mr : mrs.toValueList()) {
                        righe.add(new AnnulloContoRiga(0L, mr.getIdProdotto(), mr.getQty(), mr.getPrezzo(), mr.getPrezzoScontato(), mr.getSconto(), mr.getTotale(), mr.getTipo()));
                    }
                    // A new cancellation is built for each bill with today's date and the bill's
                    // own lines, so every bill gets its own record.
                    AnnulloConto annulloConto = new AnnulloConto(itemStampaComanda.getPv().getId(), itemStampaComanda.getIdCassa(), cassiere.getId(), DateController.internToday(), cpv.getId(), 0, righe, 1);
                    // Printing errors add to the single list. The response code stays 0 whatever
                    // fails, so callers can only tell a failure from the items.
                    if (isPrint)
                        last.getResponseItems().addAll(printConto(annulloConto));
                    // Clearing runs after printing for the same bill and ignores print errors, so
                    // a bill is cleared even if no device got its cancellation.
                    deleteConto(annulloConto);
                }
            }
            // A device that fails for several bills is reported once. The items have no equals of
            // their own, so they are told apart by their device, message and code.
            Set<String> seen = new HashSet<>();
            // removeIf keeps the first item for each toString text and drops later copies, because
            // HashSet.add returns false on a repeat. For example, one printer failing on three
            // bills leaves one item.
            last.getResponseItems().removeIf(item -> !seen.add(item.toString()));
            return last;
        } catch (Exception e){
            MainLogger.getInstance(mContext).writeLog("ERROR - PRINT COMANDA WORKER - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            // Any exception stops the loop. Bills already handled stay cleared, and the result is
            // code -2 with no items.
            return new ComandaResponse(-2, new ArrayList<>());
        }
    }

    /**
     * Unlike the single-bill worker, the split-bill data is removed by bill number here, and the
     * table is changed after each bill.
     */
    private void deleteConto(AnnulloConto annulloConto){
        dbHandler.updateContoStampato(annulloConto.getNumeroConto(), false);
        dbHandler.svuotaContoTavolo(tavolo.getId(), annulloConto.getNumeroConto());
        dbHandler.deleteOrdiniCloud(tavolo.getId(), annulloConto.getNumeroConto());
        dbHandler.newAnnulloConto(annulloConto);
        dbHandler.deleteAllMovimentiRistoBySalaAndTavolo(tavolo.getId(), tavolo.getIdSala(), annulloConto.getNumeroConto());
        dbHandler.deleteOnCompleteContoRomana(tavolo, annulloConto.getNumeroConto());
        // Recomputes the table's order reference after each bill is removed. Because tavolo is
        // shared across the loop, later bills see the updated reference.
        tavolo.setRiferimentoComanda(MobiposController.checkUniqIDTavolo(mContext, tavolo, annulloConto.getNumeroConto()));
    }

    /**
     * Does the same two passes as the single-bill worker: first by zone, then by the devices
     * linked to this bill number. It returns its own error list, and ids is fresh on each call.
     */
    private ArrayList<ComandaResponseItem> printConto(AnnulloConto annulloConto){
        ArrayList<ComandaResponseItem> responseItems = new ArrayList<>();
        ArrayList<Long> ids = new ArrayList<>();
        // The zone pass runs only for a table with a non-zero zone. Its printers get null, and
        // their ids are gathered for the second pass.
        if (itemStampaComanda.getTavolo().getIdZona() != 0) {
            ArrayList<KitchenMonitor> kms = dbHandler.getKitchenMonitorsByIdZona(itemStampaComanda.getIdTavolo(), itemStampaComanda.getIdSala(), itemStampaComanda.getConto(), itemStampaComanda.getTavolo().getIdZona(), false);
            ArrayList<StpComanda> stampanti = dbHandler.getStpComandeByIdZona(itemStampaComanda.getIdTavolo(), itemStampaComanda.getIdSala(), itemStampaComanda.getConto(), itemStampaComanda.getTavolo().getIdZona(), false);
            for (KitchenMonitor k : kms) {
                if (!new KitchenMonitorsController(k, mContext).annulloComanda(itemStampaComanda.getCassiere(), itemStampaComanda.getTavolo(), itemStampaComanda.getSala(), annulloConto.getNumeroConto()))
                    responseItems.add(new ComandaResponseItem(-22, ComandaResponseItem.getErrorMessageFromErrorCode(mContext, -22), k.getDescrizione()));
            }
            if (responseItems.isEmpty()) {
                for (StpComanda s : stampanti) {
                    ids.add(Long.valueOf(s.getId()));
                    TermicReplyPacketData trpd = new TermicPrinter(mContext, s).stampaAnnulloComanda(itemStampaComanda.getCassiere(), itemStampaComanda.getTavolo(), itemStampaComanda.getSala(), annulloConto.getNumeroConto(), null);
                    if (!trpd.noErrorOnPrint())
                        responseItems.add(new ComandaResponseItem(trpd.getStatus(), trpd.getErrorMessage(), s.getDescrizione()));
                }
            }
        }
        /*
            ricerca delle stampanti dove inviare la comanda in base ai prodotti.
            Ogni prodotto è collegato alla stampante di riferimento e di conseguenza anche le zone
        */
        ArrayList<KitchenMonitor> kitchenMonitors = dbHandler.getKitchenMonitorsByIDs(dbHandler.getIdKitchenMonitorsAnnulla(itemStampaComanda.getIdTavolo(), itemStampaComanda.getIdSala(), annulloConto.getNumeroConto()));
        ArrayList<StpComanda> comande = dbHandler.getStpComande(dbHandler.getIdSTPComandeAnnulla(itemStampaComanda.getIdTavolo(), itemStampaComanda.getIdSala(), annulloConto.getNumeroConto()), itemStampaComanda.getIdCassa());
        // When neither list has a device, both loops are skipped and an empty list comes back. No
        // -4 code is set here.
        if (!(comande.isEmpty() && kitchenMonitors.isEmpty())) {
            for (KitchenMonitor k : kitchenMonitors) {
                if (!new KitchenMonitorsController(k, mContext).annulloComanda(itemStampaComanda.getCassiere(), itemStampaComanda.getTavolo(), itemStampaComanda.getSala(), annulloConto.getNumeroConto()))
                    responseItems.add(new ComandaResponseItem(-22, ComandaResponseItem.getErrorMessageFromErrorCode(mContext, -22), k.getDescrizione()));
            }
            // Errors from the zone pass stay in the same list, so any earlier failure stops these
            // printers too.
            if (responseItems.isEmpty()) {
                for (StpComanda s : comande) {
                    // Gets the zone printer ids from this call, which is empty if the zone pass
                    // did not run.
                    TermicReplyPacketData trpd = new TermicPrinter(mContext, s).stampaAnnulloComanda(itemStampaComanda.getCassiere(), itemStampaComanda.getTavolo(), itemStampaComanda.getSala(), annulloConto.getNumeroConto(), ids);
                    if (!trpd.noErrorOnPrint())
                        responseItems.add(new ComandaResponseItem(trpd.getStatus(), trpd.getErrorMessage(), s.getDescrizione()));
                }
            }
        }
        return responseItems;
    }

    @Override
    protected void onPostExecute(ComandaResponse code) {
        if (pd.isShowing())
            pd.dismiss();
        // Runs on the UI thread after the dialog is closed, with either the combined response or
        // the -2 response.
        itemStampaComanda.completeOperation(code);
    }
}
