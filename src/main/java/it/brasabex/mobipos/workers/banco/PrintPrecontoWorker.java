/*
 * Prints a pre-bill in the background on the printer type set in the given model, after filling
 * the print item from the database with its room, payment prelievo total, rows and deletion codes,
 * while a progress dialog is shown. onPreExecute shows the dialog, doInBackground prepares and
 * prints, and onPostExecute closes the dialog and hands the reply to the callback. When the till's
 * pre-bill function is 1 or the floppy flag is set, onPostExecute also runs the fiscal prelievo.
 * It may then start an order transmission first, and in that case the callback is called only from
 * the transmission's own callback. The till, sale point and activation fields are set in
 * doInBackground and read afterwards by onPostExecute and closePrecontoComanda.
 */
package it.brasabex.mobipos.workers.banco;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
import it.brasabex.library.printerlibrary.interfaces.ReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.FiscalController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.interfaces.banco.IGenericResponse;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.ItemPrecontoStampa;
import it.brasabex.mobipos.models.ItemStampaComanda;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.StpComanda;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloPreconto;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.printers.epson.EpsonFP81IIPrinter;
import it.brasabex.mobipos.printers.escpos.TermicPrinter;
import it.brasabex.mobipos.printers.rch.RCHPrinter;
import it.brasabex.mobipos.workers.risto.TrasmettiComandaWorker;

import java.util.Arrays;

public class PrintPrecontoWorker extends AsyncTask<Void, Void, ReplyPacketData> {
    private final Context mContext;
    private final ModelPrinter modelloPreconto;
    private final ItemPrecontoStampa itemPrecontoStampa;
    private final IGenericResponse iGenericResponse;
    /**
     * When true, the follow-up steps after printing run whatever the till's pre-bill function is,
     * and printing can be skipped for a cashier set to close without printing.
     */
    private final boolean floppy;
    private final DBHandler dbHandler;
    private CustomProgressDialog pd;
    /**
     * Set in doInBackground from the application, then reused on the UI thread by onPostExecute
     * and closePrecontoComanda.
     */
    private ActivationObject ao;
    private PuntoCassa pc;
    private PuntoVendita pv;

    public PrintPrecontoWorker(Context context, ModelPrinter mp, ItemPrecontoStampa itemPrecontoStampa,
                               IGenericResponse iGenericResponse) {
        // Delegates with floppy false, so only the till's pre-bill function decides the follow-up
        // steps.
        this(context, mp, itemPrecontoStampa, iGenericResponse, false);
    }

    public PrintPrecontoWorker(Context context, ModelPrinter mp, ItemPrecontoStampa itemPrecontoStampa,
                               IGenericResponse iGenericResponse, boolean floppy) {
        this.mContext = context;
        this.modelloPreconto = mp;
        this.itemPrecontoStampa = itemPrecontoStampa;
        this.iGenericResponse = iGenericResponse;
        this.floppy = floppy;
        this.dbHandler = DBHandler.getInstance(mContext);
    }

    @Override
    public void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.ma_str12);
        pd.show();
    }

    @Override
    public ReplyPacketData doInBackground(Void... voids) {
        try {
            // Default reply with code 0 and empty text, returned as is when printing is skipped or
            // the model matches no case below.
            ReplyPacketData replyPacketData = new TermicReplyPacketData(0, "");
            pc = MobiPOSApplication.getPc(mContext);
            pv = MobiPOSApplication.getPv(mContext);
            ao = MobiPOSApplication.getAo(mContext);
            Sala sala = null;
            // A room is set only with the restaurant module on, and otherwise stays null. A table
            // with a positive room id gets its room from the database, and any other case gets a
            // placeholder room named with the banco string and all-zero numbers.
            if (ao.isModuloRistorazione()) {
                if (itemPrecontoStampa.getTavolo() != null && itemPrecontoStampa.getTavolo().getIdSala() > 0)
                    sala = dbHandler.getSalaById(itemPrecontoStampa.getTavolo().getIdSala());
                else
                    sala = new Sala(mContext.getString(R.string.banco), 0, 0, 0, 0);
            }
            itemPrecontoStampa.setSala(sala);
            // The prelievo total is looked up by sale id when a sale object is present, and
            // otherwise by the table's id, room id and bill number.
            itemPrecontoStampa.setTotaleWithPaymentPrelievo(itemPrecontoStampa.getVenban() != null ?
                    dbHandler.getTotalePagamentoPrelievo(itemPrecontoStampa.getVenban().getId()) :
                    dbHandler.getTotalePagamentoPrelievo(itemPrecontoStampa.getTavolo().getId(),
                            itemPrecontoStampa.getTavolo().getIdSala(), itemPrecontoStampa.getTavolo().getnConto()));

            // Rows are loaded from the sale only when the caller did not supply them.
            if (itemPrecontoStampa.getVenbanRows() == null)
                itemPrecontoStampa.setVenbanRows(dbHandler.getVenbanRowsBy(itemPrecontoStampa.getVenban().getId(),
                        0, false));

            // Changes the caller's sale object in place, so a total of 20.00 with a prelievo total
            // of 5.00 is printed as 25.00.
            if (itemPrecontoStampa.getVenban() != null) {
                itemPrecontoStampa.getVenban().setTotale(
                        itemPrecontoStampa.getVenban().getTotale() + itemPrecontoStampa.getTotaleWithPaymentPrelievo()
                );
            }
            // Deletion codes are gathered only for a table with id 0 whose room also has id 0, and
            // only under the same condition that later triggers the fiscal prelievo.
            if ((pc.getFunzionePreconto() == 1 || floppy) && itemPrecontoStampa.getTavolo() != null
                    && itemPrecontoStampa.getTavolo().getId() == 0 && itemPrecontoStampa.getSala() != null
                    && itemPrecontoStampa.getSala().getId() == 0)
                itemPrecontoStampa.getEliminaCodes().addAll(dbHandler.getEliminaCodeWithPunti(itemPrecontoStampa.getVenbanRows()));

            // Printing is skipped only when floppy is true and the operator is a Cassiere whose
            // chiudiSenzaStampare is 1. With floppy false, or with any other operator, it always
            // prints.
            if (!floppy || !(itemPrecontoStampa.getOperatore() instanceof Cassiere) ||
                    ((Cassiere) itemPrecontoStampa.getOperatore()).getChiudiSenzaStampare() != 1) {
                // The model's value is cast to ModelloPreconto, and a value with no case here
                // leaves the default reply.
                switch ((ModelloPreconto) modelloPreconto.getModello()) {
                    case EPSONFP81:
                        replyPacketData = EpsonFP81IIPrinter.getInstance(modelloPreconto.getIp(), mContext).
                                stampaPreconto(itemPrecontoStampa);
                        break;
                    case KOZENPRINTER:
                    case TERMICA80:
                        // The thermal path builds a new printer each time with the PRECONTO layout
                        // read from the database, while the Epson and RCH paths fetch an instance
                        // by the model's IP address.
                        replyPacketData = new TermicPrinter(mContext, dbHandler.getLayoutStampanteByTipo(StpComanda.TypeComanda.PRECONTO)).
                                stampaPreconto(itemPrecontoStampa);
                        break;
                    case RCHPRINTF:
                        replyPacketData = RCHPrinter.getInstance(modelloPreconto.getIp(), mContext).
                                stampaPreconto(itemPrecontoStampa);
                        break;
                    case AXONSF20:
                    case AXONSERVICE:
                    case AXONDCRFISCAL:
                        replyPacketData = new SF20Printer(mContext, modelloPreconto).stampaPreconto(itemPrecontoStampa);
                        break;
                }
            }
            return replyPacketData;
        } catch (Exception ex) {
            // Any failure while preparing or printing is logged with its message and stack trace,
            // and null is returned, so the callback then receives null.
            MainLogger.getInstance(mContext).writeLog("ERROR - PRINT PRECONTO EPSON FP81II - " +
                    ex.getMessage() + " " + Arrays.toString(ex.getStackTrace()));
            return null;
        }
    }

    @Override
    public void onPostExecute(ReplyPacketData result) {
        if (pd.isShowing()) pd.dismiss();
        // Same condition as in doInBackground, so deletion codes and the fiscal prelievo follow
        // the same switch.
        if (pc.getFunzionePreconto() == 1 || floppy) {
            if (itemPrecontoStampa.getTotaleWithPaymentPrelievo() > 0)
                FiscalController.prelievoFiscal(mContext, pc.getModelloEcr(), itemPrecontoStampa);
            // When a transmission was started, its callback delivers the result, and returning
            // here keeps the callback from being called twice.
            if (closePrecontoComanda(result))
                return;
        }
        if (iGenericResponse != null) iGenericResponse.result(result);
    }

    /**
     * Returns true only after starting an order transmission, which happens for a Cassiere on a
     * table with id 0 and room id 0 that still has rows to send, with the till's order printing
     * method on.
     */
    private boolean closePrecontoComanda(ReplyPacketData result) {
        if (pc.getMetodoStampaComanda() && itemPrecontoStampa.getOperatore() instanceof Cassiere
                && itemPrecontoStampa.getTavolo() != null
                && itemPrecontoStampa.getTavolo().getId() == 0
                && itemPrecontoStampa.getTavolo().getIdSala() == 0 &&
                (dbHandler.checkMovimentiRistoToTrasmit(itemPrecontoStampa.getTavolo()) ||
                        dbHandler.checkMovimentiRistoToTrasmitAtKitchen(itemPrecontoStampa.getTavolo()))) {
            new TrasmettiComandaWorker(mContext,
                    new ItemStampaComanda(pc, pv, itemPrecontoStampa.getTavolo(), itemPrecontoStampa.getSala(), (Cassiere)
                            itemPrecontoStampa.getOperatore(), ao, itemPrecontoStampa.getNumeroTicket(),
                            false, itemPrecontoStampa.getEliminaCodes(), response -> {
                        // The transmission's own response is ignored, and the original print reply
                        // is what reaches the caller.
                        if (iGenericResponse != null) iGenericResponse.result(result);
                    })).execute();
            return true;
        }
        return false;
    }
}
