package it.brasabex.mobipos.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import it.brasabex.library.printerlibrary.epson.EpsonFP81IIReplyPacketData;
import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
import it.brasabex.library.printerlibrary.rch.RCHReplyPackedData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.venbans.MovimentiVenbansAdapter;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.ItemFiscaleStampa;
import it.brasabex.mobipos.models.ItemInvoicePrintable;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.filters.FilterItemMovimentiCassa;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.printers.escpos.TermicPrinter;
import it.brasabex.mobipos.utils.TreeNode;

public class MovimentiVenbanActivity extends AppCompatActivity {

    private ModelPrinter printerEcr, printerFattura;
    private MovimentiVenbansAdapter myCustomAdapter;
    private Button stampaFattura;
    private PuntoVendita pv;
    private Cassiere cassiere;
    private PuntoCassa pc;
    private FilterItemMovimentiCassa filterItemMovimentiCassa;
    private DBHandler dbHandler;

    /**
     * Prints through an RCH printer and applies the outcome to the selected document. Operation 2
     * saves the invoice, and operations 4 and 5 mark the document as printed.
     */
    private class StampaRch extends AsyncTask<Void, Void, RCHReplyPackedData> {

        private CustomProgressDialog pd;
        private final Context mContext;
        private final int operation;
        private final boolean isFiscalReprint;
        private final ItemInvoicePrintable itemInvoicePrintable;

        @Override
        public void onPostExecute(RCHReplyPackedData response) {
            if (pd != null && pd.isShowing())
                pd.dismiss();

            // Only the first problem is reported, checked in this order: no reply, error code,
            // busy, paper end, cover open.
            if (response == null) {
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.generic_error);
            } else if (response.getErrorCode() != 0) {
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.errorPrint);
            } else if (response.getBusy() != 0) {
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.ma_str29);
            } else if (response.getPaperEnd() != 0) {
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.ma_str28);
            } else if (response.getCoverOpen() != 0) {
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.ma_str27);
            }
            if (operation == 2) {
                salvaFattura(itemInvoicePrintable);
            }

            // Marks the document as fiscally printed only for operations 4 and 5, and only when a
            // reply exists with error, busy, paper-end and cover-open all at zero.
            if (response != null && (operation == 5 || operation == 4) && response.getCoverOpen() == 0 && response.getErrorCode() == 0 && response.getBusy() == 0 && response.getPaperEnd() == 0) {
                // The document is the adapter's selection at the time the reply arrives, not when
                // the print started.
                Venban venban = myCustomAdapter.getSelect();
                venban.setFiscaleStampato(true);
                // A fiscal reprint rewrites the document with its existing number and date;
                // otherwise the stored row is just updated by id.
                if (isFiscalReprint) {
                    riscriviVenban(venban, operation, venban.getNumero(), venban.getData());
                } else {
                    dbHandler.updateVenbanById(venban);
                }

                // un preconto stampato diventa scontrino
                if (venban.getTipoMovimento().equalsIgnoreCase("PR")) {
                    venban.setTipoMovimento("SC");
                    // The paga10 amount is added to paga1, then cleared. For example, paga1 5 and
                    // paga10 10 become paga1 15 and paga10 0.
                    venban.setPaga1(venban.getPaga10() + venban.getPaga1());
                    venban.setPaga10(0d);
                    dbHandler.updateVenbanPRById(venban);
                }
                // Reloads the list so the new printed state and movement type are shown.
                new LoadMovimentiWorker(mContext, true, filterItemMovimentiCassa).execute();
            }
        }


    }

    /**
     * Prints on an Epson TM-T70II thermal printer. Operation 1 prints a courtesy receipt, 2 an
     * invoice, and 0 and 4 a receipt or fiscal receipt.
     */
    private class StampaEpsonTMT70II extends AsyncTask<Void, Void, TermicReplyPacketData> {
        private CustomProgressDialog pd;
        private final Context mContext;
        private final int operation;
        private final ItemInvoicePrintable itemInvoicePrintable;

        public StampaEpsonTMT70II(Context mContext, int operation, ItemInvoicePrintable itemInvoicePrintable) {
            this.mContext = mContext;
            this.operation = operation;
            this.itemInvoicePrintable = itemInvoicePrintable;
        }

        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(MovimentiVenbanActivity.this.getResources().getString(R.string.waiting));
            pd.setMessage(MovimentiVenbanActivity.this.getResources().getString(R.string.loadingPrint));
            pd.show();
        }

        @Override
        protected TermicReplyPacketData doInBackground(Void... params) {
            // This default reply is returned when the operation matches no case below, for example
            // 3 or 5.
            TermicReplyPacketData termicReplyPacketData = new TermicReplyPacketData(0, "");
            Venban venban = myCustomAdapter.getSelect();
            switch (operation) {
                case 1:
                    TermicPrinter termicPrinter = new TermicPrinter(mContext, printerEcr);
                    termicReplyPacketData = termicPrinter.stampaScontrinoCortesia(venban, cassiere);
                    break;
                case 2:
                    TermicPrinter termicPrinter1 = new TermicPrinter(mContext, printerFattura);
                    termicReplyPacketData = termicPrinter1.stampaFattura(itemInvoicePrintable, venban, cassiere);
                    break;
                case 0:
                // Operations 0 and 4 both print the selected document from its rows read from the
                // database.
                case 4:
                    TermicPrinter termicPrinterR = new TermicPrinter(mContext, printerEcr);
                    TreeNode<VenbanRow> venbanRowTreeNode = dbHandler.getVenbanRowsBy(venban.getId(), 0L, false);
                    // Chooses between a plain receipt and a fiscal receipt on the thermal printer.
                    if (launchTallonTermica()) {
                        termicReplyPacketData = termicPrinterR.stampaRicevuta(venbanRowTreeNode, venban, cassiere,
                                dbHandler.getFidelityFromFidelityId(venban.getVenbanFidelity().getIdFidelity(), false), null);
                    } else {
                        Tavolo tavolo = null;
                        Sala sala = null;
                        // A table is loaded only when no room id is set. A room is loaded whenever
                        // its id is positive.
                        if (venban.getIdTavolo() > 0 && venban.getIdSala() == 0) {
                            tavolo = dbHandler.getTavoloById(venban.getIdTavolo());
                        }

                        if (venban.getIdSala() > 0) {
                            sala = dbHandler.getSalaById(venban.getIdSala());
                        }
                        termicReplyPacketData = termicPrinterR.stampaScontrinoFiscale(new ItemFiscaleStampa(dbHandler.getCassiereSync(venban.getIdCassiere(), null, false), pc, pv, venban, tavolo, sala, venbanRowTreeNode, venban.getScontrinoParlante(),
                                dbHandler.getFidelityFromFidelityId(venban.getVenbanFidelity().getIdFidelity(), false),
                                venban.getPaga1(), venban.getPaga2(), venban.getPaga3(), venban.getPaga4(), venban.getPagaResoMerce(), 0, null, null, null, "", null));
                    }
                    break;
            }
            return termicReplyPacketData;
        }


        @Override
        protected void onPostExecute(TermicReplyPacketData response) {
            //TERMINA STAMPA
            if (pd.isShowing()) pd.dismiss();

            if (response.isSuccess()) {
                if (operation == 2) {
                    salvaFattura(itemInvoicePrintable);
                }
                // Only operation 4 converts a PR into SC and reloads the list. Other operations
                // change no stored data here.
                if (operation == 4) {
                    Venban venban = myCustomAdapter.getSelect();

                    // un preconto stampato diventa scontrino
                    if (venban.getTipoMovimento().equalsIgnoreCase("PR")) {
                        venban.setTipoMovimento("SC");
                        // Here paga1 takes the paga10 value, replacing what it held, and paga10 is
                        // cleared.
                        venban.setPaga1(venban.getPaga10());
                        venban.setPaga10(0d);
                        dbHandler.updateVenbanPRById(venban);
                    }
                    new LoadMovimentiWorker(mContext, true, filterItemMovimentiCassa).execute();
                }

            } else {
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, response.getErrorMessage());
            }
        }
    }

    /**
     * Shows a progress dialog while printing on an Epson FP-81 II.
     */
    private class StampaEpsonFP81II extends AsyncTask<Void, Void, EpsonFP81IIReplyPacketData> {
        private CustomProgressDialog pd;
        private final Context mContext;
        private final int operation;
        private final boolean isFiscalReprint;
        private final ItemInvoicePrintable itemInvoicePrintable;

        public StampaEpsonFP81II(Context mContext, int operation, ItemInvoicePrintable itemInvoicePrintable, boolean isFiscalReprint) {
            this.mContext = mContext;
            this.operation = operation;
            this.isFiscalReprint = isFiscalReprint;
            this.itemInvoicePrintable = itemInvoicePrintable;
        }

        @Override
        public void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(MovimentiVenbanActivity.this.getResources().getString(R.string.waiting));
            pd.setMessage(MovimentiVenbanActivity.this.getResources().getString(R.string.loadingPrint));
            pd.show();
        }

    }
}
