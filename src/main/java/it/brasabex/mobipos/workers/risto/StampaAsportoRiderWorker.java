/*
 * Prints the take-away orders selected by a filter for delivery riders, on the preconto printer
 * set for the current cash point, as an AsyncTask. onPreExecute shows a progress dialog.
 * doInBackground may first synchronise shared take-away data over a socket, then loads the
 * filtered orders and hands them to the printer class that matches the printer model.
 * onPostExecute closes the dialog and shows a warning if printing failed.
 */
package it.brasabex.mobipos.workers.risto;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
import it.brasabex.library.printerlibrary.interfaces.ReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.SaleController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.StpComanda;
import it.brasabex.mobipos.models.filters.FilterAsporto;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloPreconto;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.printers.epson.EpsonFP81IIPrinter;
import it.brasabex.mobipos.printers.escpos.TermicPrinter;
import it.brasabex.mobipos.printers.rch.RCHPrinter;

import java.util.ArrayList;
import java.util.Arrays;

public class StampaAsportoRiderWorker extends AsyncTask<Void, Integer, ReplyPacketData> {
    private final Context mContext;
    private final DBHandler dbHandler;
    private final Cassiere cassiere;
    private final FilterAsporto filterAsporto;
    /**
     * Created in onPreExecute, which runs before the other callbacks, so onProgressUpdate and
     * onPostExecute can use it.
     */
    private CustomProgressDialog pd;

    public StampaAsportoRiderWorker(Context ctx, Cassiere cassiere, FilterAsporto filterAsporto) {
        this.mContext = ctx;
        this.dbHandler = DBHandler.getInstance(ctx);
        this.cassiere = cassiere;
        this.filterAsporto = filterAsporto;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingPrint);
        pd.show();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        // Code 2 is published while shared rooms are being synchronised and code 1 once printing
        // starts; any other value leaves the message as it is.
        switch (values[0]) {
            case 1:
                pd.setMessage(R.string.loadingPrint);
                break;
            case 2:
                pd.setMessage(R.string.loadingMovCasse);
                break;
        }
    }

    @Override
    protected ReplyPacketData doInBackground(Void... voids) {
        try {
            PuntoCassa pc = MobiPOSApplication.getPc(mContext);

            // The sync runs before the orders are read on the next steps, so the query sees the
            // state after synchronisation.
            if (MobiPOSApplication.getPv(mContext).isActiveCondividiSale(mContext)) {
                this.publishProgress(2);
                SaleController.sincronizzaAsportiEMovimentiSocket(mContext, false, pc, filterAsporto);
            }

            this.publishProgress(1);

            ModelPrinter modelPrinter = pc.getModelloPreconto();

            ArrayList<Asporto> asporti = dbHandler.getAsporto(filterAsporto);

            // The model is cast to ModelloPreconto. The Axon models share SF20Printer, Epson and
            // RCH use a per-IP instance, and KOZENPRINTER and TERMICA80 use the ESC/POS
            // TermicPrinter.
            switch ((ModelloPreconto) modelPrinter.getModello()) {
                case AXONSF20:
                case AXONSERVICE:
                case AXONDCRFISCAL:
                    return new SF20Printer(mContext, modelPrinter).printAsportoForRider(asporti, cassiere, filterAsporto);
                case EPSONFP81:
                    return EpsonFP81IIPrinter.getInstance(modelPrinter.getIp(), mContext).printAsportoForRider(asporti, cassiere, filterAsporto);
                case RCHPRINTF:
                    return RCHPrinter.getInstance(modelPrinter.getIp(), mContext).printAsportoForRider(asporti, cassiere, filterAsporto);
                case KOZENPRINTER:
                case TERMICA80:
                    // The thermal printer needs the layout stored for the PRECONTO comanda type,
                    // read from the database on each run.
                    StpComanda cmd = dbHandler.getLayoutStampanteByTipo(StpComanda.TypeComanda.PRECONTO);
                    return new TermicPrinter(mContext, cmd).printAsportoForRider(asporti, cassiere, filterAsporto);
            }
        } catch (Exception e) {
            // Any exception, including one from the sync step, is logged with its stack trace and
            // turned into a status -2 reply that carries the exception message.
            MainLogger.getInstance(mContext).writeLog("ERROR - PRINT COMANDA WORKER - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            return new TermicReplyPacketData(-2, mContext.getString(R.string.errorExceptionMsg, e.getMessage()));
        }

        // Reached when the model matches none of the cases, giving status -4 with the no-printers
        // text.
        return new TermicReplyPacketData(-4, mContext.getString(R.string.noPrinters));
    }

    @Override
    protected void onPostExecute(ReplyPacketData replyPacketData) {
        // The dialog is dismissed only if it is still showing. A warning dialog with the reply's
        // error message then appears for any reply whose isSuccess is false.
        if (pd.isShowing())
            pd.dismiss();

        if (!replyPacketData.isSuccess()) {
            MessageController.generateMessage(mContext, DialogType.WARNING, replyPacketData.getErrorMessage());
        }
    }
}
