/*
 * Prints the current course (turno) of a table's bill on kitchen monitors and ticket printers,
 * then optionally advances the table to its next course. The work runs in two passes. When the
 * table belongs to a zone, the zone's monitors and printers are served first and their ids are
 * recorded. Then all kitchen monitors and the printers of the cash desk are served, with the
 * recorded ids passed along. Failures are gathered per device as ComandaResponseItem entries, and
 * the resulting ComandaResponse goes back through ItemStampaTurno.completeOperation.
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
import it.brasabex.mobipos.models.ItemStampaTurno;
import it.brasabex.mobipos.models.StpComanda;
import it.brasabex.mobipos.models.kitchenmonitors.KitchenMonitor;
import it.brasabex.mobipos.models.printers.ComandaResponse;
import it.brasabex.mobipos.models.printers.ComandaResponseItem;
import it.brasabex.mobipos.printers.escpos.TermicPrinter;

import java.util.ArrayList;
import java.util.Arrays;

public class StampaTurnoWorker extends AsyncTask<Void, Void, ComandaResponse> {
    private final Context mContext;
    private final DBHandler dbHandler;
    private final ItemStampaTurno itemStampaTurno;

    private CustomProgressDialog pd;

    public StampaTurnoWorker(Context c, ItemStampaTurno itemStampaTurno) {
        this.mContext = c;
        this.dbHandler = DBHandler.getInstance(mContext);
        this.itemStampaTurno = itemStampaTurno;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);

        // When advancing, the dialog names the turno's description. Otherwise a turno id of 0
        // takes its label from the cash point's getDescrizioneTurnoImmediato.
        if (itemStampaTurno.isAvanzaTurno()) {
            pd.setMessage(mContext.getResources().getString(R.string.loadingPrintTurno, itemStampaTurno.getTurno().getDescrizione()));
        } else {
            pd.setMessage(mContext.getResources().getString(R.string.loadingPrintTurno, itemStampaTurno.getTurno().getId() == 0 ? itemStampaTurno.getPc().getDescrizioneTurnoImmediato() : itemStampaTurno.getTurno().getDescrizione()));
        }

        pd.show();
    }

    @Override
    protected ComandaResponse doInBackground(Void... voids) {

        try {
            ArrayList<ComandaResponseItem> outputs = new ArrayList<>();
            // ret starts with status 0 around the outputs list. Per-device failures are added to
            // that list, and only the no-devices case below replaces ret.
            ComandaResponse ret = new ComandaResponse(0, outputs);

            // These hold the ids of the devices served in the zone pass. The general pass hands
            // them to sendTurno and stampaTurno, while the zone pass passes null in their place.
            ArrayList<Integer> idKitchenMonitor = new ArrayList<>();
            ArrayList<Long> idComande = new ArrayList<>();

            // A zone id of 0 skips the zone pass, so both id lists stay empty.
            if (itemStampaTurno.getTavolo().getIdZona() != 0) {
                //Kitchen Monitors Zona
                ArrayList<KitchenMonitor> avideoZona = dbHandler.getKitchenMonitorsByIdZona(itemStampaTurno.getTavolo().getId(), itemStampaTurno.getSala().getId(), itemStampaTurno.getConto(), itemStampaTurno.getTavolo().getIdZona(), false, itemStampaTurno.getTurno().getId());

                //Stampanti zona
                ArrayList<StpComanda> stpComandeZona = dbHandler.getStpComandeByIdZona(itemStampaTurno.getTavolo().getId(), itemStampaTurno.getSala().getId(), itemStampaTurno.getConto(), itemStampaTurno.getTavolo().getIdZona(), false, itemStampaTurno.getTurno().getId());


                //KITCHEN MONITORS PRINT
                for (KitchenMonitor k : avideoZona) {
                    idKitchenMonitor.add(k.getId());

                    KitchenMonitorsController kmController = new KitchenMonitorsController(k, mContext);
                    boolean success = kmController.sendTurno(itemStampaTurno.getCassiere(), itemStampaTurno.getTavolo(), itemStampaTurno.getSala(), itemStampaTurno.getConto(), itemStampaTurno.getTurno().getId(), null, itemStampaTurno.getTavolo().getIdZona());

                    // A failed monitor is recorded with code -22 and the monitor's description,
                    // and the loop goes on to the next monitor.
                    if (!success) {
                        ComandaResponseItem out = new ComandaResponseItem(-22, ComandaResponseItem.getErrorMessageFromErrorCode(mContext, -22), k.getDescrizione());
                        outputs.add(out);
                    }
                }

                // If any zone monitor failed, the zone printers are skipped entirely and their ids
                // are not recorded.
                if (outputs.isEmpty()) {
                    //STAMPANTI PRINT
                    for (StpComanda stpComanda : stpComandeZona) {
                        idComande.add((long) stpComanda.getId());

                        TermicPrinter termicPrinter = new TermicPrinter(mContext, stpComanda);

                        TermicReplyPacketData data = termicPrinter.stampaTurno(itemStampaTurno.getCassiere(), itemStampaTurno.getTavolo(), itemStampaTurno.getSala(), itemStampaTurno.getConto(), itemStampaTurno.getTurno().getId(), null, itemStampaTurno.getTavolo().getIdZona());
                        // A printer error keeps the status and message returned by the printer
                        // itself.
                        if (!data.noErrorOnPrint()) {
                            ComandaResponseItem out = new ComandaResponseItem(data.getStatus(), data.getErrorMessage(), stpComanda.getDescrizione());
                            outputs.add(out);
                        }
                    }
                }
            }


            // The general pass reads every kitchen monitor, plus the printers tied to this cash
            // desk id.
            ArrayList<KitchenMonitor> video = dbHandler.getKitchenMonitors();
            ArrayList<StpComanda> stpComande = dbHandler.getStpComande(itemStampaTurno.getIdCassa());

            // Status -4 applies when neither list has a device. The loops below then do nothing,
            // but the turno advance still happens.
            if (video.isEmpty() && stpComande.isEmpty()) {
                ret = new ComandaResponse(-4, outputs);
            }

            //KITCHEN MONITORS PRINT
            for (KitchenMonitor k : video) {
                KitchenMonitorsController kmController = new KitchenMonitorsController(k, mContext);
                boolean success = kmController.sendTurno(itemStampaTurno.getCassiere(), itemStampaTurno.getTavolo(), itemStampaTurno.getSala(), itemStampaTurno.getConto(), itemStampaTurno.getTurno().getId(), idKitchenMonitor, itemStampaTurno.getTavolo().getIdZona());

                if (!success) {
                    ComandaResponseItem out = new ComandaResponseItem(-22, ComandaResponseItem.getErrorMessageFromErrorCode(mContext, -22), k.getDescrizione());
                    outputs.add(out);
                }
            }

            // Any failure so far, from the zone monitors, the zone printers or the general
            // monitors, skips all general printers. The general monitors above run regardless of
            // earlier failures.
            if (outputs.isEmpty()) {
                //STAMPANTI PRINT
                for (StpComanda stpComanda : stpComande) {
                    TermicPrinter termicPrinter = new TermicPrinter(mContext, stpComanda);

                    TermicReplyPacketData data = termicPrinter.stampaTurno(itemStampaTurno.getCassiere(), itemStampaTurno.getTavolo(), itemStampaTurno.getSala(), itemStampaTurno.getConto(), itemStampaTurno.getTurno().getId(), idComande, itemStampaTurno.getTavolo().getIdZona());
                    if (!data.noErrorOnPrint()) {
                        ComandaResponseItem out = new ComandaResponseItem(data.getStatus(), data.getErrorMessage(), stpComanda.getDescrizione());
                        outputs.add(out);
                    }
                }
            }

            // The turno is advanced even when some devices failed. Only an exception thrown before
            // this step prevents it.
            if (itemStampaTurno.isAvanzaTurno()) {
                dbHandler.updateAvanzaTurnoByTavoloAndNConto(itemStampaTurno.getTavolo(), itemStampaTurno.getTurno().getId());
            }

            return ret;
        } catch (Exception e) {
            // The error is logged, and the -2 response with an empty list below is returned
            // instead of ret.
            MainLogger.getInstance(mContext).writeLog("ERROR - PRINT TURNO WORKER - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
        }

        return new ComandaResponse(-2, new ArrayList<>());
    }

    @Override
    protected void onPostExecute(ComandaResponse ret) {
        // completeOperation receives the response after the dialog is dismissed, whatever its
        // status.
        if (pd.isShowing())
            pd.dismiss();

        itemStampaTurno.completeOperation(ret);
    }

}
