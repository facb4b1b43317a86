/*
 * Cancels every order on one table's bill, then records the cancellation and clears the bill's
 * data. Before any cleanup, the table's current movements are copied as lines onto the given
 * AnnulloConto. When printing is on, kitchen monitors and thermal printers are told of the
 * cancellation in two passes: one by the table's zone, one by the devices linked to the bill. Each
 * device that fails becomes an error item. The database cleanup runs whatever the print outcome,
 * and the resulting ComandaResponse is passed to itemStampaComanda on the UI thread.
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
import it.brasabex.mobipos.models.AnnulloConto;
import it.brasabex.mobipos.models.AnnulloContoRiga;
import it.brasabex.mobipos.models.ItemStampaComanda;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.StpComanda;
import it.brasabex.mobipos.models.kitchenmonitors.KitchenMonitor;
import it.brasabex.mobipos.models.printers.ComandaResponse;
import it.brasabex.mobipos.models.printers.ComandaResponseItem;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.printers.escpos.TermicPrinter;

import java.util.ArrayList;
import java.util.Arrays;

public class AnnullaComandaWorker extends AsyncTask<Void, Void, ComandaResponse> {

    private CustomProgressDialog pd = null;
    private final Context mContext;
    private final boolean isPrint;
    private final DBHandler dbHandler;
    private final AnnulloConto annulloConto;
    private final Tavolo tavolo;
    private final ItemStampaComanda itemStampaComanda;

    /**
     * The annulloConto passed in is changed later, since its line list gets the table's movements
     * added to it. DBHandler is the shared instance from getInstance.
     */
    public AnnullaComandaWorker(Context context, Tavolo tavolo, AnnulloConto annulloConto, boolean isPrint, ItemStampaComanda itemStampaComanda){
        mContext = context;
        this.isPrint = isPrint;
        dbHandler = DBHandler.getInstance(mContext);
        this.itemStampaComanda = itemStampaComanda;
        this.annulloConto = annulloConto;
        this.tavolo = tavolo;
    }

    @Override
    protected void onPreExecute() {
        // The dialog is only created here, so pd stays null until onPreExecute has run, and
        // onPostExecute depends on that having happened.
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingPrintComandaAnnulla);
        pd.show();
    }

    @Override
    protected ComandaResponse doInBackground(Void... voids) {
        try {
            ArrayList<AnnulloContoRiga> annulloRighe = new ArrayList<>();
            // Movements are read before deleteAllMovimentiRistoBySalaAndTavolo removes them, so
            // the saved cancellation keeps the lines. Each line gets id 0L and copies quantity,
            // prices, discount, total and type from its movement.
            for (MovimentoRisto movimentoRisto : dbHandler.getMovimentBy(tavolo).toValueList()) {
                annulloRighe.add(new AnnulloContoRiga(0L, movimentoRisto.getIdProdotto(), movimentoRisto.getQty(),
                        movimentoRisto.getPrezzo(), movimentoRisto.getPrezzoScontato(), movimentoRisto.getSconto(),
                        movimentoRisto.getTotale(), movimentoRisto.getTipo()));
            }
            // The lines are added to the existing list and do not replace it, so lines already on
            // annulloConto stay, and running the worker twice with the same object adds them
            // twice.
            annulloConto.getAnnulloContoRighe().addAll(annulloRighe);
            ArrayList<ComandaResponseItem> responseItems = new ArrayList<>();
            ComandaResponse stampeDaEseguire = new ComandaResponse(0, responseItems);
            // With isPrint false no device is contacted and the result stays code 0 with no items.
            if (isPrint){
                ArrayList<Long> ids = new ArrayList<>();
                // The zone pass runs only when the table has a zone, meaning getIdZona is not 0.
                if (itemStampaComanda.getTavolo().getIdZona() != 0) {
                    ArrayList<KitchenMonitor> kms = dbHandler.getKitchenMonitorsByIdZona(itemStampaComanda.getIdTavolo(), itemStampaComanda.getIdSala(), itemStampaComanda.getConto(), itemStampaComanda.getTavolo().getIdZona(), false);
                    ArrayList<StpComanda> stampanti = dbHandler.getStpComandeByIdZona(itemStampaComanda.getIdTavolo(), itemStampaComanda.getIdSala(), itemStampaComanda.getConto(), itemStampaComanda.getTavolo().getIdZona(), false);
                    for (KitchenMonitor k : kms) {
                        // Each monitor that rejects the cancellation adds one item with code -22
                        // and the monitor's description.
                        if (!new KitchenMonitorsController(k, mContext).annulloComanda(itemStampaComanda.getCassiere(), itemStampaComanda.getTavolo(), itemStampaComanda.getSala(), annulloConto.getNumeroConto()))
                            responseItems.add(new ComandaResponseItem(-22, ComandaResponseItem.getErrorMessageFromErrorCode(mContext, -22), k.getDescrizione()));
                    }
                    // Printers are tried only if no monitor failed. Each printer's id goes into
                    // ids before its print is sent, whether or not the print then succeeds.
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
                // The device pass by bill runs whether or not the zone pass ran, with ids read for
                // this table, room and bill number.
                ArrayList<StpComanda> comande = dbHandler.getStpComande(dbHandler.getIdSTPComandeAnnulla(itemStampaComanda.getIdTavolo(), itemStampaComanda.getIdSala(), annulloConto.getNumeroConto()), itemStampaComanda.getIdCassa());
                // Code -4 means neither pass found any device for the bill. Its item list is the
                // same one used for the result, so later errors still show up in it.
                if (comande.isEmpty() && kitchenMonitors.isEmpty()) {
                    stampeDaEseguire = new ComandaResponse(-4, responseItems);
                }
                for (KitchenMonitor k : kitchenMonitors) {
                    if (!new KitchenMonitorsController(k, mContext).annulloComanda(itemStampaComanda.getCassiere(), itemStampaComanda.getTavolo(), itemStampaComanda.getSala(), annulloConto.getNumeroConto()))
                        responseItems.add(new ComandaResponseItem(-22, ComandaResponseItem.getErrorMessageFromErrorCode(mContext, -22), k.getDescrizione()));
                }
                // responseItems is shared by both passes, so a monitor failure in the zone pass
                // also stops every printer in this pass. For example, one failed zone monitor
                // means no printer is contacted at all.
                if (responseItems.isEmpty()) {
                    for (StpComanda s : comande) {
                        // Gets the zone printer ids gathered above. The list is empty if no zone
                        // pass ran, while the zone pass itself passed null.
                        TermicReplyPacketData trpd = new TermicPrinter(mContext, s).stampaAnnulloComanda(itemStampaComanda.getCassiere(), itemStampaComanda.getTavolo(), itemStampaComanda.getSala(), annulloConto.getNumeroConto(), ids);
                        if (!trpd.noErrorOnPrint())
                            responseItems.add(new ComandaResponseItem(trpd.getStatus(), trpd.getErrorMessage(), s.getDescrizione()));
                    }
                }
            }
            // The cleanup starts only after all printing is done and does not check responseItems,
            // so a bill whose cancellation failed to print is still cleared.
            dbHandler.deleteOnCompleteContoRomana(tavolo);
            dbHandler.updateContoStampato(annulloConto.getNumeroConto(), false);
            dbHandler.svuotaContoTavolo(tavolo.getId(), annulloConto.getNumeroConto());
            dbHandler.deleteOrdiniCloud(tavolo.getId(), annulloConto.getNumeroConto());
            // Saves the cancellation together with the lines copied at the start.
            dbHandler.newAnnulloConto(annulloConto);
            dbHandler.deleteAllMovimentiRistoBySalaAndTavolo(tavolo.getId(), tavolo.getIdSala(), annulloConto.getNumeroConto());
            return stampeDaEseguire;
        } catch (Exception e){
            // Any exception is logged with its stack trace and gives code -2 with no items, and
            // the steps after the failing one are skipped.
            MainLogger.getInstance(mContext).writeLog("ERROR - PRINT COMANDA WORKER - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            return new ComandaResponse(-2, new ArrayList<>());
        }
    }

    @Override
    protected void onPostExecute(ComandaResponse code) {
        if (pd.isShowing())
            pd.dismiss();
        // Runs on the UI thread after the dialog is closed, passing on whichever response was
        // produced: 0, -4 or -2.
        itemStampaComanda.completeOperation(code);
    }
}
