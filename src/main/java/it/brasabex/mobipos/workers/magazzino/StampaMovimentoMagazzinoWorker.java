/*
 * Prints one warehouse movement on the printer configured as the cash point's scrap printer and,
 * unless only printing was asked for, goes on to save it through SalvaMovimentoMagazzinoWorker.
 * doInBackground picks the printer class from the model and returns its reply. onPostExecute
 * either reports the print result, or chains the save while handing over its still-open progress
 * dialog. A failed print offers saving anyway or reprinting, each of which starts a fresh worker.
 */
package it.brasabex.mobipos.workers.magazzino;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
import it.brasabex.library.printerlibrary.interfaces.ReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.magazzino.MovimentoMagazzino;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloScarto;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.printers.epson.EpsonFP81IIPrinter;
import it.brasabex.mobipos.printers.escpos.TermicPrinter;
import it.brasabex.mobipos.printers.rch.RCHPrinter;

public class StampaMovimentoMagazzinoWorker extends AsyncTask<Void, Void, ReplyPacketData> {

    private final Context mContext;
    private final PuntoCassa pc;
    private final View.OnClickListener completeSucessHandler;
    private final PuntoVendita pv;
    private final Cassiere cassiere;
    private final ModelPrinter modelloScarto;
    private CustomProgressDialog pd;
    private final MovimentoMagazzino movimentoMagazzino;
    private final boolean onlyPrint;

    /**
     * Print-only form: no success handler, and onlyPrint chooses whether the save step follows.
     */
    public StampaMovimentoMagazzinoWorker(Context mContext, PuntoCassa pc, PuntoVendita pv, Cassiere cassiere, MovimentoMagazzino movimentoMagazzino, boolean onlyPrint) {
        this(mContext, pc, pv, cassiere, movimentoMagazzino, null, onlyPrint);
    }

    /**
     * Print-then-save form, used again by the reprint button.
     */
    public StampaMovimentoMagazzinoWorker(Context mContext, PuntoCassa pc, PuntoVendita pv, Cassiere cassiere, MovimentoMagazzino movimentoMagazzino, View.OnClickListener completeSucessHandler) {
        this(mContext, pc, pv, cassiere, movimentoMagazzino, completeSucessHandler, false);
    }

    public StampaMovimentoMagazzinoWorker(Context mContext, PuntoCassa pc, PuntoVendita pv, Cassiere cassiere, MovimentoMagazzino movimentoMagazzino, View.OnClickListener completeSucessHandler, boolean onlyPrint) {
        this.mContext = mContext;
        this.pc = pc;
        this.completeSucessHandler = completeSucessHandler;
        this.pv = pv;
        this.cassiere = cassiere;
        this.movimentoMagazzino = movimentoMagazzino;
        this.onlyPrint = onlyPrint;
        // The printer model is read once at construction, so pc must be non-null and later changes
        // to the cash point's printer are not seen by this worker.
        this.modelloScarto = pc.getModelloScarto();
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingPrint);
        pd.show();
    }

    @Override
    protected ReplyPacketData doInBackground(Void... params) {
        ReplyPacketData reply;
        // The model must be a ModelloScarto for the cast to succeed. Epson and RCH printers come
        // from getInstance keyed by IP, while thermal and SF20 printers are created anew for each
        // print.
        switch ((ModelloScarto) modelloScarto.getModello()) {
            case EPSONFP81:
                EpsonFP81IIPrinter epsonPrinter = EpsonFP81IIPrinter.getInstance(modelloScarto.getIp(), mContext);
                reply = epsonPrinter.printMovimentoMagazzino(movimentoMagazzino, cassiere);
                break;
            case RCHPRINTF:
                RCHPrinter rchPrinter = RCHPrinter.getInstance(modelloScarto.getIp(), mContext);
                reply = rchPrinter.printMovimentoMagazzino(movimentoMagazzino, cassiere);
                break;
            case TERMICA80:
            case KOZENPRINTER:
                TermicPrinter termicPrinter = new TermicPrinter(mContext, modelloScarto);
                reply = termicPrinter.printMovimentoMagazzino(movimentoMagazzino, cassiere);
                break;
            case AXONSF20:
            case AXONDCRFISCAL:
            case AXONSERVICE:
                SF20Printer sf20Printer = new SF20Printer(mContext, modelloScarto);
                reply = sf20Printer.printMovimentoMagazzino(movimentoMagazzino, cassiere);
                break;
            default:
                // An unlisted model contacts no printer; the reply built from 0 and an empty
                // string is judged by its isSuccess like any real reply.
                reply = new TermicReplyPacketData(0, "");
        }
        return reply;
    }

    @Override
    protected void onPostExecute(ReplyPacketData reply) {

        String warning = "";
        // An empty warning stands for success. A null reply gets the generic error, and a failed
        // one gets the printer's own message.
        if (reply == null) {
            warning = mContext.getString(R.string.generic_error);
        } else if (!reply.isSuccess()) {
            warning = reply.getErrorMessage();
        }
        // Print-only mode ends here: no save is attempted, and the dialog is closed before the
        // result message.
        if (onlyPrint) {
            pd.dismiss();
            if (warning.isEmpty()) {
                MessageController.generateMessage(mContext, DialogType.SUCCESS, R.string.printComplet);
            } else {
                MessageController.generateMessage(mContext, DialogType.WARNING, warning);
            }
            return;
        }
        if (warning.isEmpty()) {
            // The dialog is not dismissed here. It is passed on still showing, and
            // SalvaMovimentoMagazzinoWorker retitles it and dismisses it when the save finishes.
            new SalvaMovimentoMagazzinoWorker(mContext, pc, pv, cassiere, movimentoMagazzino, pd, completeSucessHandler).execute();
        } else {
            pd.dismiss();
            ConfirmDialog confirmDialog = new ConfirmDialog(mContext, mContext.getString(R.string.warning),
                    warning + "\n" + mContext.getResources().getString(R.string.howProceed));
            // Saving after a failed print passes a null dialog, because this one was already
            // dismissed.
            confirmDialog.setPositiveButton(R.string.saveAlways, view ->
                    new SalvaMovimentoMagazzinoWorker(mContext, pc, pv, cassiere, movimentoMagazzino, null, completeSucessHandler).execute()
            );
            // The reprint uses the print-then-save constructor, which matches this path since
            // onlyPrint is already false here.
            confirmDialog.setNegativeButton(R.string.reprint, view ->
                    new StampaMovimentoMagazzinoWorker(mContext, pc, pv, cassiere, movimentoMagazzino, completeSucessHandler).execute()
            );
            confirmDialog.activeCloseButton();
            confirmDialog.show();
        }
    }
}
