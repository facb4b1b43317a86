/*
 * Prints a financial report, selected by a filter and a cashier, on the configured printer in the
 * background, then shows the outcome in a dialog. doInBackground chooses a printer implementation
 * from the printer model and returns its ReplyPacketData. onPostExecute dismisses the progress
 * dialog and shows a dialog: one error text when there is no reply, the printer's own error when
 * the reply is unsuccessful, or a success message.
 */
package it.brasabex.mobipos.workers.rpfinanziario;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.printerlibrary.interfaces.ReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.FilterRapportoFinanziario;
import it.brasabex.mobipos.models.ItemCompleteRapportoFinanziario;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.printers.epson.EpsonFP81IIPrinter;
import it.brasabex.mobipos.printers.escpos.TermicPrinter;
import it.brasabex.mobipos.printers.rch.RCHPrinter;

public class PrintRapportoFinanziarioWorker extends AsyncTask<Void, Boolean, ReplyPacketData> {
    private final Context mContext;
    private final ModelPrinter printer;
    private final ItemCompleteRapportoFinanziario itemRapporto;
    private final FilterRapportoFinanziario filterRapportoFinanziario;

    private final Cassiere cassiere;
    private CustomProgressDialog pd;

    public PrintRapportoFinanziarioWorker(Context mContext, Cassiere cassiere, ModelPrinter printer, ItemCompleteRapportoFinanziario itemRapporto, FilterRapportoFinanziario filterRapportoFinanziario) {
        this.mContext = mContext;
        this.cassiere = cassiere;
        this.printer = printer;
        this.itemRapporto = itemRapporto;
        this.filterRapportoFinanziario = filterRapportoFinanziario;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingPrint);
        pd.show();
    }

    @Override
    protected ReplyPacketData doInBackground(Void... voids) {
        try {
            // The model is cast to ModelloEcr. A failed cast or a null model throws inside the
            // try, is caught, and ends as a null result.
            switch ((ModelloEcr) printer.getModello()) {
                case EPSONFP81:
                    // The Epson and RCH printers come from getInstance keyed by the printer IP,
                    // while the thermal and Axon printers are built fresh on every run.
                    return EpsonFP81IIPrinter.getInstance(printer.getIp(), mContext).stampaRapportoFinanziario(cassiere, filterRapportoFinanziario, itemRapporto);

                case RCHPRINTF:
                    return RCHPrinter.getInstance(printer.getIp(), mContext).stampaRapportoFinanziario(cassiere, filterRapportoFinanziario, itemRapporto);

                // The three thermal models share TermicPrinter, and the three Axon models below
                // share SF20Printer.
                case TERMICA57:
                case TERMICA80:
                case KOZENPRINTER:
                    return new TermicPrinter(mContext, printer).stampaRapportoFinanziario(cassiere, filterRapportoFinanziario, itemRapporto);


                case AXONSF20:
                case AXONDCRFISCAL:
                case AXONSERVICE:
                    return new SF20Printer(mContext, printer).stampaRapportoFinanziario(cassiere, filterRapportoFinanziario, itemRapporto);
            }
        } catch (Exception err) {
            err.printStackTrace();
        }

        // Reached after an exception or for any model not listed in the switch. onPostExecute
        // shows both cases as the same load error.
        return null;
    }

    @Override
    protected void onPostExecute(ReplyPacketData result) {
        if (pd.isShowing())
            pd.dismiss();

        if (result == null) {
            MessageController.generateMessage(mContext, DialogType.ERROR, R.string.errorLoadResponse);
            return;
        }

        // A reply that exists but is not successful shows the printer's own error message, not a
        // fixed string.
        if (!result.isSuccess()) {
            MessageController.generateMessage(mContext, DialogType.ERROR, result.getErrorMessage());
            return;
        }

        MessageController.generateMessage(mContext, DialogType.SUCCESS, R.string.printComplet);
    }
}
