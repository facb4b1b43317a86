/*
 * Sends an order ticket (comanda) for a table's bill to kitchen monitors and ticket printers, or
 * reprints it. A running ticket number is read from shared preferences, incremented, used for
 * every device in the run and saved back only when the run reaches its end. A zone pass serves the
 * zone's devices first and records their ids. A general pass then serves the devices linked to the
 * table, room and bill and receives those ids. Monitors are skipped on reprint, each later step
 * runs only while no failure has been collected, and the result goes back through
 * ItemStampaComanda.completeOperation.
 */
package it.brasabex.mobipos.workers.risto;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.KitchenMonitorsController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.TipoOrdineCloud;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.CloudOrdini;
import it.brasabex.mobipos.models.ItemStampaComanda;
import it.brasabex.mobipos.models.StpComanda;
import it.brasabex.mobipos.models.kitchenmonitors.KitchenMonitor;
import it.brasabex.mobipos.models.printers.ComandaResponse;
import it.brasabex.mobipos.models.printers.ComandaResponseItem;
import it.brasabex.mobipos.printers.escpos.TermicPrinter;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;
import java.util.Arrays;

public class TrasmettiComandaWorker extends AsyncTask<Void, Void, ComandaResponse> {
    private final Context mContext;
    private final ItemStampaComanda itemStampaComanda;
    private final DBHandler dbHandler;
    private CustomProgressDialog pd;

    public TrasmettiComandaWorker(Context c, ItemStampaComanda itemStampaComanda) {
        this.mContext = c;
        this.itemStampaComanda = itemStampaComanda;
        this.dbHandler = DBHandler.getInstance(mContext);
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        // This first message covers the database lookups. onProgressUpdate switches it to the
        // print or reprint text once a dispatch phase begins.
        pd.setMessage(R.string.loadingCheckComanda);
        pd.show();
    }

    @Override
    protected void onProgressUpdate(Void... voids) {
        super.onProgressUpdate(voids);

        if (itemStampaComanda.isReprint()) {
            pd.setMessage(R.string.loadingReprintComanda);
        } else {
            pd.setMessage(R.string.loadingPrintComanda);
        }
    }

    @Override
    protected ComandaResponse doInBackground(Void... voids) {
        try {
            ArrayList<ComandaResponseItem> outputs = new ArrayList<>();
            ComandaResponse ret = new ComandaResponse(0, outputs);

            // The counter defaults to 0 when nothing is stored, so the first ticket gets 1. The
            // same n goes to every monitor and printer in this run.
            long n = (Long) Utils.LoadPreferences("ContatoreComande", mContext, "long", 0L);
            n++;

            final ArrayList<Integer> idKitchenMonitor = new ArrayList<>();
            final ArrayList<Long> idComande = new ArrayList<>();

            // The zone pass runs only for tables with a non-zero zone id. The cash point's
            // avanza-turno setting is passed both to the zone lookups and to each send.
            if (itemStampaComanda.getTavolo().getIdZona() != 0) {
                //Kitchen Monitors Zona
                ArrayList<KitchenMonitor> kitchenAreaZona = dbHandler.getKitchenMonitorsByIdZona(itemStampaComanda.getIdTavolo(), itemStampaComanda.getIdSala(), itemStampaComanda.getConto(), itemStampaComanda.getTavolo().getIdZona(), itemStampaComanda.getPc().isAvanzaTurnoComanda());

                //Stampanti zona
                ArrayList<StpComanda> stpComandeZona = dbHandler.getStpComandeByIdZona(itemStampaComanda.getIdTavolo(), itemStampaComanda.getIdSala(), itemStampaComanda.getConto(), itemStampaComanda.getTavolo().getIdZona(), itemStampaComanda.getPc().isAvanzaTurnoComanda());

                // Kitchen monitors are not sent to on a reprint. publishProgress is called only
                // when there is something to dispatch.
                if (!itemStampaComanda.isReprint() && !kitchenAreaZona.isEmpty()) {
                    publishProgress();

                    //KITCHEN MONITORS PRINT
                    for (KitchenMonitor k : kitchenAreaZona) {
                        idKitchenMonitor.add(k.getId());
                        KitchenMonitorsController kmController = new KitchenMonitorsController(k, mContext);
                        boolean success = kmController.sendComanda(itemStampaComanda.getCassiere(), itemStampaComanda.getTavolo(), itemStampaComanda.getSala(), itemStampaComanda.getConto(), n, itemStampaComanda.getPc().isAvanzaTurnoComanda(), itemStampaComanda.getPreparazioneCode(), null);

                        if (!success) {
                            ComandaResponseItem out = new ComandaResponseItem(-22, ComandaResponseItem.getErrorMessageFromErrorCode(mContext, -22), k.getDescrizione());
                            outputs.add(out);
                        }
                    }
                }

                // Zone printers run only if no zone monitor failed. Each printer's id is recorded
                // before it prints, so it is kept even if that printer then fails.
                if (outputs.isEmpty() && !stpComandeZona.isEmpty()) {
                    publishProgress();

                    //STAMPANTI PRINT
                    CloudOrdini cloudOrdini = dbHandler.getCloudOrdini(itemStampaComanda.getIdTavolo(), itemStampaComanda.getConto());

                    for (StpComanda stpComanda : stpComandeZona) {
                        idComande.add((long) stpComanda.getId());

                        ArrayList codes = null;
                        // Preparation codes are fetched per printer only when canPrintCode holds;
                        // otherwise codes stays null.
                        if (canPrintCode(itemStampaComanda, cloudOrdini)) {
                            codes = dbHandler.getPreprazioneCodeByBancoAndComanda(itemStampaComanda.getConto(), stpComanda.getId(), itemStampaComanda.getPreparazioneCode());
                        }

                        TermicPrinter termicPrinter = new TermicPrinter(mContext, stpComanda);

                        TermicReplyPacketData data = termicPrinter.stampaComanda(itemStampaComanda.getCassiere(), itemStampaComanda.getTavolo(), itemStampaComanda.getSala(), itemStampaComanda.getConto(), itemStampaComanda.getNumeroTicket(), n, itemStampaComanda.getPc().isAvanzaTurnoComanda(), cloudOrdini, codes, itemStampaComanda.isReprint(), null);
                        if (!data.noErrorOnPrint()) {
                            ComandaResponseItem out = new ComandaResponseItem(data.getStatus(), data.getErrorMessage(), stpComanda.getDescrizione());
                            outputs.add(out);
                        }
                    }
                }
            }


            // The general devices come from the ids linked to this table, room and bill. The
            // printer lookup also takes the cash desk id.
            ArrayList<KitchenMonitor> video = dbHandler.getKitchenMonitorsByIDs(dbHandler.getIdKitchenMonitors(itemStampaComanda.getIdTavolo(), itemStampaComanda.getIdSala(), itemStampaComanda.getConto()));
            ArrayList<StpComanda> stpComande = dbHandler.getStpComande(dbHandler.getIdSTPComande(itemStampaComanda.getIdTavolo(), itemStampaComanda.getIdSala(), itemStampaComanda.getConto()), itemStampaComanda.getIdCassa());

            // Status -4 applies when there are no general devices and no zone device was recorded.
            // Returning here skips saving the counter, so the next run gets the same number.
            if (stpComande.isEmpty() && video.isEmpty() && idKitchenMonitor.isEmpty() && idComande.isEmpty()) {
                return new ComandaResponse(-4, outputs);
            }

            // General monitors also need a failure-free run so far, so any zone failure skips
            // them.
            if (!itemStampaComanda.isReprint() && outputs.isEmpty() && !video.isEmpty()) {
                publishProgress();

                //KITCHEN MONITORS PRINT
                for (KitchenMonitor k : video) {
                    KitchenMonitorsController kmController = new KitchenMonitorsController(k, mContext);
                    boolean success = kmController.sendComanda(itemStampaComanda.getCassiere(), itemStampaComanda.getTavolo(), itemStampaComanda.getSala(), itemStampaComanda.getConto(), n, itemStampaComanda.getPc().isAvanzaTurnoComanda(), itemStampaComanda.getPreparazioneCode(), idKitchenMonitor);

                    if (!success) {
                        ComandaResponseItem out = new ComandaResponseItem(-22, ComandaResponseItem.getErrorMessageFromErrorCode(mContext, -22), k.getDescrizione());
                        outputs.add(out);
                    }
                }
            }

            // General printers receive the zone printer ids recorded above, and the same cloud
            // order and code rules as in the zone pass.
            if (outputs.isEmpty() && !stpComande.isEmpty()) {
                publishProgress();

                //STAMPANTI PRINT
                CloudOrdini cloudOrdini = dbHandler.getCloudOrdini(itemStampaComanda.getIdTavolo(), itemStampaComanda.getConto());

                for (StpComanda stpComanda : stpComande) {

                    ArrayList codes = null;
                    if (canPrintCode(itemStampaComanda, cloudOrdini)) {
                        codes = dbHandler.getPreprazioneCodeByBancoAndComanda(itemStampaComanda.getConto(), stpComanda.getId(), itemStampaComanda.getPreparazioneCode());
                    }

                    TermicPrinter termicPrinter = new TermicPrinter(mContext, stpComanda);

                    TermicReplyPacketData data = termicPrinter.stampaComanda(itemStampaComanda.getCassiere(), itemStampaComanda.getTavolo(), itemStampaComanda.getSala(), itemStampaComanda.getConto(), itemStampaComanda.getNumeroTicket(), n, itemStampaComanda.getPc().isAvanzaTurnoComanda(), cloudOrdini, codes, itemStampaComanda.isReprint(), idComande);
                    if (!data.noErrorOnPrint()) {
                        ComandaResponseItem out = new ComandaResponseItem(data.getStatus(), data.getErrorMessage(), stpComanda.getDescrizione());
                        outputs.add(out);
                    }
                }
            }

            // The counter is saved even when some devices failed. An exception before this line
            // leaves the stored value unchanged.
            Utils.SavePreference("ContatoreComande", n, mContext);
            // The status stays 0, and partial failures reach the caller only as response items.
            ret.setResponseItems(outputs);

            return ret;
        } catch (Exception e) {
            // For reprints the log text gets an RE prefix.
            MainLogger.getInstance(mContext).writeLog("ERROR - " + (itemStampaComanda.isReprint() ? "RE" : "") + "PRINT COMANDA WORKER - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
        }

        return new ComandaResponse(-2, new ArrayList<ComandaResponseItem>());
    }

    /**
     * Returns true only when the table and room are both present with id 0, and the order is one
     * of three kinds: there is no cloud order, a digital-menu order with source 20 and a payment
     * type other than 1, or a kiosk order. For example, table 0, room 0 and a null cloudOrdini
     * give true, while a table id of 5 gives false whatever the order.
     */
    private boolean canPrintCode(ItemStampaComanda itemStampaComanda, CloudOrdini cloudOrdini) {
        return itemStampaComanda.getTavolo() != null && itemStampaComanda.getTavolo().getId() == 0 && itemStampaComanda.getSala() != null && itemStampaComanda.getSala().getId() == 0 && (cloudOrdini == null || (cloudOrdini.getOrdineTipo().equals(TipoOrdineCloud.MENU_DIGITALE) && cloudOrdini.getSource() == 20 && cloudOrdini.getTipoPagamento() != 1) || cloudOrdini.getOrdineTipo().equals(TipoOrdineCloud.KIOSK));
    }

    @Override
    protected void onPostExecute(ComandaResponse ret) {

        // completeOperation gets the response whatever its status, including -2 and -4.
        if (pd.isShowing())
            pd.dismiss();

        itemStampaComanda.completeOperation(ret);
    }

}
