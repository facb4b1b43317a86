/*
 * Prints one cloud order on the cash point's thermal printer off the UI thread, then updates the
 * local database and reports the outcome to the user. The constructor derives the order type from
 * the order's class, and that type drives the printer layout, the database updates and the log
 * text. doInBackground always returns a TermicReplyPacketData and never null, so onPostExecute can
 * read it directly. onPostExecute closes the progress dialog, logs the result for the cashier and
 * shows a success or error message.
 */
package it.brasabex.mobipos.workers.estore;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.TipoOrdineCloud;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.StpComanda;
import it.brasabex.mobipos.models.estore.AbstractOrdine;
import it.brasabex.mobipos.models.estore.deliverect.OrdineDeliverect;
import it.brasabex.mobipos.models.estore.menudigitale.OrdineMenuDigitale;
import it.brasabex.mobipos.models.estore.mobipos.OrdineEstore;
import it.brasabex.mobipos.models.estore.mobipos.OrdineNoteEstore;
import it.brasabex.mobipos.models.model.ModelloEstore;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.printers.escpos.TermicPrinter;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import org.json.JSONArray;

public class PrintOrderWorker extends AsyncTask<Void, Void, TermicReplyPacketData> {

    private final PuntoCassa pc;
    private final DBHandler dbHandler;
    private final AbstractOrdine ordine;
    private final int numeroCopie;
    private final Context mContext;
    private final Cassiere cassiere;
    private final TipoOrdineCloud tipoOrdineCloud;
    private CustomProgressDialog pd;
    private final View.OnClickListener dialogInterface;

    public PrintOrderWorker(Context context, int numeroCopie, Cassiere cassiere, PuntoCassa pc, AbstractOrdine ordine, View.OnClickListener dialogInterface) {
        mContext = context;
        dbHandler = DBHandler.getInstance(mContext);
        this.cassiere = cassiere;
        this.pc = pc;
        this.ordine = ordine;
        this.dialogInterface = dialogInterface;
        this.numeroCopie = numeroCopie;
        // Nested ternary: OrdineMenuDigitale gives MENU_DIGITALE, OrdineEstore gives
        // DELIVERY_MOBIPOS, and any other AbstractOrdine subtype gives DELIVERECT.
        this.tipoOrdineCloud = ordine instanceof OrdineMenuDigitale ? TipoOrdineCloud.MENU_DIGITALE : ordine instanceof OrdineEstore ? TipoOrdineCloud.DELIVERY_MOBIPOS : TipoOrdineCloud.DELIVERECT;
    }

    @Override
    public void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingPrintOrdine);
        pd.show();
    }

    @Override
    public TermicReplyPacketData doInBackground(Void... voids) {
        try {
            String stringErrorPrint = mContext.getString(R.string.printerErrorConnection);
            // This default result, code -3 with the printer-connection message, is returned
            // unchanged when there is no connectivity, and the printer is never contacted.
            TermicReplyPacketData resultPrint = new TermicReplyPacketData(-3, stringErrorPrint);

            if (Utils.checkConnectivity(mContext)) {
                // A print template is built on the fly from the cash point's estore model id and
                // printer address, with id 0L and the label "Estore".
                ModelloEstore modelloEstore = ModelloEstore.getModelloByID(pc.getIdModelloEstore());
                String addressPrinter = pc.getIpModelloEstore();
                StpComanda stp = new StpComanda(0L, "Estore", modelloEstore, addressPrinter);
                TermicPrinter tp = new TermicPrinter(mContext, stp);

                // Order notes are read from the local database by order id and passed to the
                // printer with the order.
                OrdineNoteEstore note = dbHandler.getOrdineNoteEstoreByIdOrdine(ordine.getId());

                // numeroCopie is passed to the printer, which prints that many copies of the
                // order.
                resultPrint = tp.printOrdine(ordine, numeroCopie, tipoOrdineCloud, note);

                // Short-circuit order matters. The order is marked printed (1) only after a
                // successful print, and it is deleted locally only if that update returned true
                // and the order is MENU_DIGITALE. Other types keep their local row, marked
                // printed.
                if (resultPrint.isSuccess() && dbHandler.updatePrintedOrdine(ordine.getId(), 1, tipoOrdineCloud) && tipoOrdineCloud == TipoOrdineCloud.MENU_DIGITALE) {
                    dbHandler.deleteOrders(new JSONArray().put(ordine.getId()), tipoOrdineCloud);
                }
            }
            return resultPrint;
        } catch (Exception e) {
            // Any exception becomes a -2 result with the exception message, so onPostExecute still
            // receives a value.
            String stringErrorPrint = mContext.getString(R.string.errorExceptionMsg, e.getMessage());
            return new TermicReplyPacketData(-2, stringErrorPrint);
        }
    }

    @Override
    public void onPostExecute(TermicReplyPacketData successed) {
        // The progress dialog is closed before the result dialog opens.
        if (pd.isShowing()) {
            pd.dismiss();
        }

        // Only the log line uses this date. The Estore and MenuDigitale models read getDataOrdine,
        // and the remaining type reads getCreated.
        String dateOrdine;
        if (ordine instanceof OrdineEstore) {
            dateOrdine = DateController.toItalianPatternData(((OrdineEstore) ordine).getDataOrdine());
        } else if (ordine instanceof OrdineMenuDigitale) {
            dateOrdine = DateController.toItalianPatternData(((OrdineMenuDigitale) ordine).getDataOrdine());
        } else {
            dateOrdine = DateController.toItalianPatternData(((OrdineDeliverect) ordine).getCreated());
        }

        if (successed.isSuccess()) {
            MainLogger.getInstance(mContext).writeLog(cassiere, "STAMPATO ORDINE " + tipoOrdineCloud.toString() + " num #" + ordine.getDisplayId() + " del " + dateOrdine + " SU STAMPANTE TERMICA");
            // Only the success dialog gets the caller's click listener, so the caller can react
            // once it is closed. The error dialog below has no listener.
            MessageController.generateMessage(mContext, DialogType.SUCCESS, mContext.getString(R.string.printOrdineSuccess, ordine.getDisplayId()), dialogInterface);
        } else {
            MainLogger.getInstance(mContext).writeLog(cassiere, "ERRORE STAMPA ORDINE " + tipoOrdineCloud.toString() + " num #" + ordine.getDisplayId() + " del " + dateOrdine + " SU STAMPANTE TERMICA");
            MessageController.generateMessage(mContext, DialogType.ERROR, successed.getErrorMessage());
        }
    }
}
