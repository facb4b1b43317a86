package it.brasabex.mobipos.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import it.brasabex.library.printerlibrary.rch.RCHReplyPackedData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.venbans.MovimentiVenbansAdapter;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.AliquotaIva;
import it.brasabex.mobipos.models.ItemInvoicePrintable;
import it.brasabex.mobipos.models.Listino;
import it.brasabex.mobipos.models.ManualRefund;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanExtraPrint;
import it.brasabex.mobipos.models.vendite.VenbanPayment;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.printers.rch.RCHPrinter;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MovimentiVenbanActivity extends AppCompatActivity {
    private DBHandler dbHandler;
    private Cassiere cassiere;
    private ActivationObject ao;
    private PuntoCassa pc;
    private PuntoVendita pv;
    private ModelPrinter printerEcr;
    private ModelPrinter printerFattura;
    private Button stampaFattura;
    private MovimentiVenbansAdapter myCustomAdapter;

    // Builds the RCH printer command XML for the selected sale and sends it to the printer.
    private class StampaRch extends AsyncTask<Void, Void, RCHReplyPackedData> {
        private final Context mContext;
        private final int operation;
        private final ItemInvoicePrintable itemInvoicePrintable;

        StampaRch(Context mContext, int operation, ItemInvoicePrintable itemInvoicePrintable) {
            this.mContext = mContext;
            this.operation = operation;
            this.itemInvoicePrintable = itemInvoicePrintable;
        }

        @Override
        public RCHReplyPackedData doInBackground(Void... params) {
            try {
                // The sale comes from the adapter's current selection. If nothing is selected, the
                // first dereference throws, which is caught below, and the method returns null.
                Venban selected = myCustomAdapter.getSelect();
                RCHReplyPackedData result;
                // Rows, tobacco total and price list are loaded for every operation, including the
                // invoice case that does not use them. A missing price list therefore fails cases
                // 0, 1 and 4 when raggruppaMovimenti reads its decimals.
                TreeNode rows = dbHandler.getVenbanRowsBy(selected.getId());
                // totaleTabacchi is taken off only one payment line: the first one that is larger
                // than it. The segueFaturaPagamenti flags record that this has happened. For
                // example, a total of 50 with tobacco 10, paid 50 in cash, prints TOT. EURO 40 and
                // CONTANTI 40.
                double totaleTabacchi = dbHandler.getTotaleTabacchiPagamento(selected);
                Listino listino = dbHandler.getLastListinoByVenban(selected.getId());

                // The operation codes handled are 0, 1, 2, 4 and 5. Any other value, 3 included,
                // falls out of the switch and the method returns null. Any exception thrown inside
                // the try block also ends in null, so callers must treat null as a failed or
                // skipped print.
                switch (operation) {
                    case 0: // Copia Scontrino
                        StringBuilder xmlRistampa;
                        xmlRistampa = new StringBuilder();
                        xmlRistampa.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                        xmlRistampa.append("<Service>");
                        xmlRistampa.append("<cmd>=o</cmd>");
                        // The stored sale date is in the international pattern and is reprinted in
                        // the device's current pattern. A malformed date throws ParseException and
                        // aborts the whole print.
                        Date dataVenban2 = DateController.getInternationalPattern().parse(selected.getData());
                        // Printed lines are 48 columns wide. Item lines use a 36-column
                        // left-aligned description plus a 12-column right-aligned amount, which
                        // adds up to 48.
                        xmlRistampa.append("<cmd>=\"/(").append(Utils.centerString("COPIA SCONTRINO", 48)).append(")</cmd>");
                        // A ticket number of 0 means there is no ticket, so the ticket block is
                        // left out.
                        if (selected.getNumeroTicket() != 0) {
                            xmlRistampa.append("<cmd>=\"/( )</cmd>");
                            xmlRistampa.append("<cmd>=\"/(TICKET NUMERO : ").append(selected.getNumeroTicket()).append(")</cmd>");
                            xmlRistampa.append("<cmd>=\"/( )</cmd>");
                        }
                        xmlRistampa.append("<cmd>=\"/(").append(Utils.centerString("RIF. NUM. " + selected.getNumero() + " DEL " + DateController.getInstance(mContext).getCurrentPattern().format(dataVenban2), 48)).append(")</cmd>");
                        xmlRistampa.append("<cmd>=\"/(------------------------------------------------)</cmd>");

                        //ADD CF TO RECEIPT COPY
                        if (!selected.getScontrinoParlante().trim().isEmpty()) {
                            xmlRistampa.append("<cmd>=\"/(C.F. ").append(selected.getScontrinoParlante().trim().toUpperCase(Locale.getDefault())).append(")</cmd>\n");
                        }

                        xmlRistampa.append("<cmd>=\"/(").append(String.format("%48s", "EURO")).append(")</cmd>");
                        TreeNode rootRistampa = MobiposController.raggruppaMovimenti(rows, pv.isRaggruppaVarianti(), listino.getDecimali());
                        for (Object item : rootRistampa.toTreeList()) {
                            TreeNode node = (TreeNode) item;
                            VenbanRow row = (VenbanRow) node.getValue();
                            long id = MobiposController.getIdProductByRowOnList(node);
                            // Rows whose product the handler reports as excluded are left off the
                            // copy entirely.
                            if (!(dbHandler.getEscludiByProductId(id, 0))) {
                                // SC and SCF rows print as a single description and amount line,
                                // with no quantity line and no separate discount line.
                                if (row.getTipo().equalsIgnoreCase("SC") || row.getTipo().equalsIgnoreCase("SCF")) {
                                    xmlRistampa.append("<cmd>=\"/(")
                                            .append(String.format("%-36s", row.getDescrizioneProdottoEcr()))
                                            .append(String.format("%12s", Utils.decimalFormat(Precision.round(row.getQty() * row.getPrezzo(), 2, BigDecimal.ROUND_HALF_UP))))
                                            .append(")</cmd>");
                                } else {
                                    // The quantity line appears only when qty is not exactly 1.
                                    // For example, qty 3 at price 2.50 prints "3 X 2.50" and then
                                    // the item line with 7.50.
                                    if (row.getQty() != 1) {
                                        xmlRistampa.append("<cmd>=\"/(").append(row.getQtyToPrint()).append(" X ")
                                                .append(Utils.decimalFormat(row.getPrezzo()))
                                                .append(")</cmd>");
                                    }
                                    xmlRistampa
                                            .append("<cmd>=\"/(")
                                            .append(String.format("%-36s", row.getDescrizioneProdottoEcr()))
                                            .append(String.format("%12s", Utils.decimalFormat(Precision.round(row.getQty() * row.getPrezzo(), 2, BigDecimal.ROUND_HALF_UP))))
                                            .append(")</cmd>");
                                    // The price and the discounted price are compared as exact
                                    // doubles. The discount amount is qty times (price minus
                                    // discounted price), rounded half-up to 2 decimals. For
                                    // example, qty 2 at 10.00 discounted to 8.00 prints -4.00.
                                    if (row.getPrezzo() != row.getPrezzoScontato()) {
                                        xmlRistampa.append("<cmd>=\"/(")
                                                .append(String.format("%-36s", "SCONTO " + Utils.decimalFormat(row.getSconto()) + " %"))
                                                .append(String.format("%12s", "-" + Utils.decimalFormat(Precision.round(row.getQty() * Utils.substract(row.getPrezzo(), row.getPrezzoScontato()), 2, BigDecimal.ROUND_HALF_UP))))
                                                .append(")</cmd>");
                                    }
                                }
                            }
                        }

                        // Tip amounts are rounded half-up to 2 decimals before printing. Advance
                        // amounts below are printed as stored.
                        for (VenbanExtraPrint vmance : dbHandler.getExtraManceByVenbanId(selected.getId())) {
                            xmlRistampa
                                    .append("<cmd>=\"/(")
                                    .append(String.format("%-36s", mContext.getString(R.string.mancia)))
                                    .append(String.format("%12s", Utils.decimalFormat(Precision.round(vmance.getTotale(), 2, BigDecimal.ROUND_HALF_UP))))
                                    .append(")</cmd>");
                        }

                        for (VenbanExtraPrint vacconto : dbHandler.getExtraAccontoByVenbanId(selected.getId())) {
                            xmlRistampa
                                    .append("<cmd>=\"/(")
                                    .append(String.format("%-36s", mContext.getString(R.string.acconto)))
                                    .append(String.format("%12s", Utils.decimalFormat(vacconto.getTotale())))
                                    .append(")</cmd>");
                        }

                        xmlRistampa.append("<cmd>=\"/(------------------------------------------------)</cmd>");

                        // The printed total leaves out tobacco, matching the payment lines below,
                        // where tobacco is taken off one payment.
                        xmlRistampa.append("<cmd>=\"/(")
                                .append(String.format("%-36s", "TOT. EURO"))
                                .append(String.format("%12s", Utils.decimalFormat(Utils.substract(selected.getTotale(), totaleTabacchi))))
                                .append(")*2</cmd>");

                        boolean segueFaturaPagamenti = false;
                        // Cash is checked first, so it is the first candidate for the tobacco
                        // deduction. That is why this branch does not test the flag.
                        if (selected.getPaga1() > 0) {
                            if (selected.getPaga1() > totaleTabacchi && totaleTabacchi != 0) {
                                xmlRistampa.append("<cmd>=\"/(")
                                        .append(String.format("%-36s", "CONTANTI"))
                                        .append(String.format("%12s", Utils.decimalFormat(Utils.substract(selected.getPaga1(), totaleTabacchi))))
                                        .append(")</cmd>");
                                segueFaturaPagamenti = true;
                            } else {
                                xmlRistampa.append("<cmd>=\"/(")
                                        .append(String.format("%-36s", "CONTANTI"))
                                        .append(String.format("%12s", Utils.decimalFormat(selected.getPaga1())))
                                        .append(")</cmd>");
                            }
                        }

                        if (selected.getPaga2() > 0) {
                            // This payment is reduced only when no earlier payment line already
                            // took the tobacco amount.
                            if (selected.getPaga2() > totaleTabacchi && totaleTabacchi != 0 && !segueFaturaPagamenti) {
                                xmlRistampa.append("<cmd>=\"/(")
                                        .append(String.format("%-36s", "CARTE"))
                                        .append(String.format("%12s", Utils.decimalFormat(Utils.substract(selected.getPaga2(), totaleTabacchi))))
                                        .append(")</cmd>");
                                segueFaturaPagamenti = true;
                            } else {
                                xmlRistampa.append("<cmd>=\"/(")
                                        .append(String.format("%-36s", "CARTE"))
                                        .append(String.format("%12s", Utils.decimalFormat(selected.getPaga2())))
                                        .append(")</cmd>");
                            }
                        }

                        if (selected.getPaga3() > 0) {
                            if (selected.getPaga3() > totaleTabacchi && totaleTabacchi != 0 && !segueFaturaPagamenti) {
                                xmlRistampa.append("<cmd>=\"/(")
                                        .append(String.format("%-36s", "ASSEGNI"))
                                        .append(String.format("%12s", Utils.decimalFormat(Utils.substract(selected.getPaga3(), totaleTabacchi))))
                                        .append(")</cmd>");
                                segueFaturaPagamenti = true;
                            } else {
                                xmlRistampa
                                        .append("<cmd>=\"/(")
                                        .append(String.format("%-36s", "ASSEGNI"))
                                        .append(String.format("%12s", Utils.decimalFormat(selected.getPaga3())))
                                        .append(")</cmd>");
                            }
                        }
                        if (selected.getPaga4() > 0) {
                            String buffer = "CREDITO";
                            // The credit label is replaced only when the register uses XML 7.0 and
                            // the sale is flagged as followed by an invoice. Otherwise it stays
                            // "CREDITO".
                            if (pc.isXml70()) {
                                if (selected.isSegueFattura()) {
                                    buffer = " NON RISCOSSO SEGUE FATTURA";
                                }
                            }
                            if (selected.getPaga4() > totaleTabacchi && totaleTabacchi != 0 && !segueFaturaPagamenti) {
                                xmlRistampa
                                        .append("<cmd>=\"/(")
                                        .append(String.format("%-36s", buffer))
                                        .append(String.format("%12s", Utils.decimalFormat(Utils.substract(selected.getPaga4(), totaleTabacchi))))
                                        .append(")</cmd>");
                                segueFaturaPagamenti = true;
                            } else {
                                xmlRistampa
                                        .append("<cmd>=\"/(")
                                        .append(String.format("%-36s", buffer))
                                        .append(String.format("%12s", Utils.decimalFormat(selected.getPaga4())))
                                        .append(")</cmd>");
                            }
                        }
                        // Custom payments are printed in list order. A null list is skipped, and
                        // amounts are rounded half-up to 2 decimals.
                        if (selected.getPagamentiPersonalizzati() != null) {
                            for (VenbanPayment pag : selected.getPagamentiPersonalizzati()) {
                                if (pag.getImporto() > totaleTabacchi && totaleTabacchi != 0 && !segueFaturaPagamenti) {
                                    xmlRistampa
                                            .append("<cmd>=\"/(")
                                            .append(String.format("%-36s", pag.getFormaPagamento()))
                                            .append(String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(pag.getImporto(), totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP))))
                                            .append(")</cmd>");
                                    segueFaturaPagamenti = true;
                                } else {
                                    xmlRistampa
                                            .append("<cmd>=\"/(")
                                            .append(String.format("%-36s", pag.getFormaPagamento()))
                                            .append(String.format("%12s", Utils.decimalFormat(Precision.round(pag.getImporto(), 2, BigDecimal.ROUND_HALF_UP))))
                                            .append(")</cmd>");
                                }
                            }
                        }

                        //INSERIMENTO BARCODE CASSA
                        if (pc.getStampaBarcodeDocumentoCommerciale()) {
                            // The barcode content is zero-padded to 3 digits of store id, 4 digits
                            // of register id and 9 digits of sale id. For example, ids 5, 12 and
                            // 345 give 005 0012 000000345. String.format does not truncate, so
                            // longer ids lengthen the code.
                            xmlRistampa.append("<cmd>=\"/$8/(")
                                    .append(String.format("%3s", ao.getIdPuntoVendita()).replace(' ', '0'))
                                    .append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0'))
                                    .append(StringUtils.leftPad(String.valueOf(selected.getId()), 9, "0"))
                                    .append(")</cmd>");
                        }

                        xmlRistampa.append("<cmd>=\"/(#PV-PC-CASSIERE)</cmd>");
                        // The footer is store-register-cashier, zero-padded to 4-4-8 digits, for
                        // example 0005-0012-00000007. Only the receipt copy prefixes both lines
                        // with '#'.
                        xmlRistampa.append("<cmd>=\"/(#")
                                .append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0')).append("-")
                                .append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')).append("-")
                                .append(String.format("%8s", cassiere.getId()).replace(' ', '0'))
                                .append(")</cmd>");

                        xmlRistampa.append("<cmd>=\"/(").append(Utils.centerString("GRAZIE E ARRIVEDERCI", 48)).append(")</cmd>");
                        // The copy is opened and closed with the same =o command.
                        xmlRistampa.append("<cmd>=o</cmd>");
                        xmlRistampa.append("</Service>");
                        result = RCHPrinter.getInstance(printerEcr.getIp(), mContext).sendBody(xmlRistampa.toString());
                        return result;
                    case 1: // Stampa Scontrino Cortesia
                        StringBuilder xmlGiappone;
                        xmlGiappone = new StringBuilder();
                        xmlGiappone.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                        xmlGiappone.append("<Service>");
                        xmlGiappone.append("<cmd>=o</cmd>");
                        Date dataVenban1 = DateController.getInternationalPattern().parse(selected.getData());
                        xmlGiappone.append("<cmd>=\"/(").append(Utils.centerString("SCONTRINO CORTESIA", 48)).append(")</cmd>");
                        xmlGiappone.append("<cmd>=\"/(").append(Utils.centerString("RIF. NUM. " + selected.getNumero() + " DEL " + DateController.getInstance(mContext).getCurrentPattern().format(dataVenban1), 48)).append(")</cmd>");
                        xmlGiappone.append("<cmd>=\"/(------------------------------------------------)</cmd>");

                        // The courtesy receipt prints quantities and descriptions only, with no
                        // prices or totals.
                        TreeNode rootGiappone = MobiposController.raggruppaMovimenti(rows, pv.isRaggruppaVarianti(), listino.getDecimali());
                        for (Object item : rootGiappone.toTreeList()) {
                            TreeNode node = (TreeNode) item;
                            VenbanRow row = (VenbanRow) node.getValue();
                            // Rows with a negative price and RE rows are left off the courtesy
                            // receipt. The exclusion check then runs only for the remaining rows.
                            if (row.getPrezzo() >= 0 && !row.getTipo().equalsIgnoreCase("RE")) {
                                long id = MobiposController.getIdProductByRowOnList(node);
                                if (!(dbHandler.getEscludiByProductId(id, 0))) {
                                    xmlGiappone.append("<cmd>=\"/(")
                                            .append(String.format("%-9s", row.getQtyToPrint())).append(" X ")
                                            .append(String.format("%-36s", row.getDescrizioneProdottoEcr()))
                                            .append(")</cmd>");
                                }
                            }
                        }
                        xmlGiappone.append("<cmd>=\"/(------------------------------------------------)</cmd>");

                        //INSERIMENTO BARCODE CASSA
                        if (pc.getStampaBarcodeDocumentoCommerciale()) {
                            xmlGiappone.append("<cmd>=\"/$8/(")
                                    .append(String.format("%3s", ao.getIdPuntoVendita()).replace(' ', '0'))
                                    .append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0'))
                                    .append(StringUtils.leftPad(String.valueOf(selected.getId()), 9, "0"))
                                    .append(")</cmd>");
                            // Only the courtesy receipt adds a blank line after the barcode.
                            xmlGiappone.append("<cmd>=\"/( )</cmd>");
                        }

                        xmlGiappone.append("<cmd>=\"/(PV-PC-CASSIERE)</cmd>");
                        xmlGiappone.append("<cmd>=\"/(")
                                .append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0')).append("-")
                                .append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')).append("-")
                                .append(String.format("%8s", cassiere.getId()).replace(' ', '0'))
                                .append(")</cmd>");

                        xmlGiappone.append("<cmd>=\"/(").append(Utils.centerString("GRAZIE E ARRIVEDERCI", 48)).append(")</cmd>");
                        xmlGiappone.append("<cmd>=o</cmd>");
                        xmlGiappone.append("</Service>");
                        result = RCHPrinter.getInstance(printerEcr.getIp(), mContext).sendBody(xmlGiappone.toString());
                        return result;
                    case 2: // Stampa Fattura
                        // The invoice is built by RCHPrinter on the invoice printer's address, not
                        // on the receipt printer's.
                        return RCHPrinter.getInstance(printerFattura.getIp(), mContext).stampaFattura(itemInvoicePrintable, selected, cassiere);
                    case 4: // Stampa Scontrino fiscale
                        StringBuilder xmlRch;
                        xmlRch = new StringBuilder();
                        xmlRch.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                        xmlRch.append("<Service>");
                        // The customer code must be sent before =K and =C1, so it goes at the very
                        // start of the fiscal document.
                        if (!selected.getScontrinoParlante().trim().isEmpty()) {
                            xmlRch.append("<cmd>=\"/?C/(").append(selected.getScontrinoParlante().trim().toUpperCase(Locale.getDefault())).append(")</cmd>\n");
                        }
                        xmlRch.append("<cmd>=K</cmd>");
                        xmlRch.append("<cmd>=C1</cmd>");
                        String typeRch = "MF";
                        // The printer type defaults to "MF" and is replaced by whatever RTStatus
                        // reports. A null reply keeps "MF". The type only changes how RE rows are
                        // sent.
                        String statusRch = RCHPrinter.getInstance(printerEcr.getIp(), mContext).RTStatus();
                        if (statusRch != null) {
                            typeRch = statusRch;
                        }
                        boolean segueFaturaPagamenti4 = false;
                        double totaleFatturaManuale = 0.0;
                        double totaleFatturaManuale4 = 0.0;
                        // On an RT printer, RE rows are not itemised. Their absolute totals are
                        // added up here and tendered later with T9.
                        double reso = 0.0;
                        TreeNode root = MobiposController.raggruppaMovimenti(rows, pv.isRaggruppaVarianti(), listino.getDecimali());
                        for (Object item : root.toTreeList()) {
                            TreeNode node = (TreeNode) item;
                            VenbanRow row = (VenbanRow) node.getValue();
                            long id = MobiposController.getIdProductByRowOnList(node);

                            AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById(row.getIdIva());
                            if (!(dbHandler.getEscludiByProductId(id, 0))) {
                                // SC and SCF rows, plus negative-total sale, GC or PC rows, are
                                // sent as =S followed by =V- with the absolute total. They are
                                // never sent as department lines.
                                if ((row.getTipo().equalsIgnoreCase("SC") || row.getTipo().equalsIgnoreCase("SCF")) ||
                                        ((row.getTotale() < 0 && (row.isRowVendita() || row.getTipo().equalsIgnoreCase("GC") || row.getTipo().equalsIgnoreCase("PC"))))) {
                                    xmlRch.append("<cmd>=S</cmd>");
                                    xmlRch.append("<cmd>=V-/$").append(Utils.formattaScontrino(Math.abs(row.getTotale()))).append("</cmd>\n");
                                } else if (row.getTipo().equalsIgnoreCase("RE")) {
                                    if (typeRch.equalsIgnoreCase("RT")) {
                                        reso += Math.abs(row.getTotale());
                                    } else {
                                        // On a non-RT printer, each RE row is sent as a department
                                        // line, then =r, then the same line again. Price and
                                        // quantity are made positive.
                                        xmlRch.append("<cmd>=R").append(row.getReparto())
                                                .append("/$").append(Utils.formattaScontrino(Math.abs(row.getPrezzo())))
                                                .append("/(").append(row.getDescrizioneProdottoEcr())
                                                .append(")*")
                                                .append(Math.abs(row.getQty())).append("</cmd>\n");
                                        xmlRch.append("<cmd>=r</cmd>"); //STORNO RESO CASSA
                                        xmlRch.append("<cmd>=R").append(row.getReparto())
                                                .append("/$").append(Utils.formattaScontrino(Math.abs(row.getPrezzo())))
                                                .append("/(").append(row.getDescrizioneProdottoEcr())
                                                .append(")*")
                                                .append(Math.abs(row.getQty())).append("</cmd>\n");
                                    }
                                } else if (row.getTotale() != 0){
                                    // Non-discount rows whose VAT classification is 1 or 0 are
                                    // totalled separately. On XML 7.0 these totals split paga4
                                    // into the [2 and [1 tenders below. Other classifications feed
                                    // neither total.
                                    if (aliquotaIva.getClassificazione() == 1 && !row.isDiscountRow(true)) {
                                        totaleFatturaManuale += row.getTotale();
                                    }
                                    if (aliquotaIva.getClassificazione() == 0 && !row.isDiscountRow(true)) {
                                        totaleFatturaManuale4 += row.getTotale();
                                    }
                                    xmlRch.append("<cmd>=R").append(row.getReparto())
                                            .append("/$").append(Utils.formattaScontrino(row.getPrezzo()))
                                            .append("/(").append(row.getDescrizioneProdottoEcr())
                                            .append(")*")
                                            .append(row.getQty()).append("</cmd>\n");
                                    if (row.getSconto() != 0) {
                                        // The row's discount is sent as a percentage. Zero means
                                        // no discount command.
                                        xmlRch.append("<cmd>=%-/*").append(row.getSconto()).append("</cmd>\n");
                                    }
                                }
                            }
                        }

                        for (VenbanExtraPrint vmance : dbHandler.getExtraManceByVenbanId(selected.getId())) {
                            AliquotaIva aiva = dbHandler.getAliquotaIvaById(vmance.getIdIva());
                            // Each tip is sent as one unit in the department of the tip's own VAT
                            // rate.
                            xmlRch.append("<cmd>=R").append(aiva.getReparto())
                                    .append("/$").append(Utils.formattaScontrino(vmance.getTotale()))
                                    .append("/(").append(mContext.getString(R.string.mancia))
                                    .append(")*")
                                    .append(1).append("</cmd>\n");
                        }

                        for (VenbanExtraPrint vacconto : dbHandler.getExtraAccontoByVenbanId(selected.getId())) {
                            // Advances are sent like value discounts, as =S then =V- with the
                            // absolute amount.
                            xmlRch.append("<cmd>=S</cmd>");
                            xmlRch.append("<cmd>=V-/$").append(Utils.formattaScontrino(Math.abs(vacconto.getTotale()))).append("</cmd>\n");
                        }

                        // For PR sales, paga10 is tendered as T1 and paga2 is not sent. This
                        // branch never sets the tobacco flag, so a later payment can also have
                        // tobacco taken off.
                        if (selected.getTipoMovimento().equalsIgnoreCase("PR")) {
                            if (selected.getPaga10() != 0) {
                                if (totaleTabacchi != 0 && selected.getPaga10() > totaleTabacchi) {
                                    xmlRch.append("<cmd>=T1/$").append(Utils.formattaScontrino(Precision.round(Utils.substract(selected.getPaga10(), totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP))).append("</cmd>\n");
                                } else {
                                    xmlRch.append("<cmd>=T1/$").append(Utils.formattaScontrino(Precision.round(selected.getPaga10(), 2, BigDecimal.ROUND_HALF_UP))).append("</cmd>\n");
                                }
                            }
                        } else {
                            if (selected.getPaga2() != 0) {
                                if (selected.getPaga2() > totaleTabacchi && totaleTabacchi != 0) {
                                    xmlRch.append("<cmd>=T4/$").append(Utils.formattaScontrino(Precision.round(Utils.substract(selected.getPaga2(), totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP))).append("</cmd>\n");
                                    segueFaturaPagamenti4 = true;
                                } else {
                                    xmlRch.append("<cmd>=T4/$").append(Utils.formattaScontrino(Precision.round(selected.getPaga2(), 2, BigDecimal.ROUND_HALF_UP))).append("</cmd>\n");
                                }
                            }
                        }

                        // Tender order in the fiscal document is: paga10 or paga2, then paga3,
                        // paga4, custom payments, and finally cash (paga1).
                        if (selected.getPaga3() != 0) {
                            if (selected.getPaga3() > totaleTabacchi && totaleTabacchi != 0 && !segueFaturaPagamenti4) {
                                xmlRch.append("<cmd>=T3/$").append(Utils.formattaScontrino(Precision.round(Utils.substract(selected.getPaga3(), totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP))).append("</cmd>\n");
                                segueFaturaPagamenti4 = true;
                            } else {
                                xmlRch.append("<cmd>=T3/$").append(Utils.formattaScontrino(Precision.round(selected.getPaga3(), 2, BigDecimal.ROUND_HALF_UP))).append("</cmd>\n");
                            }
                        }
                        if (selected.getPaga4() != 0) {
                            // Here paga4 only needs to be positive, not larger than the tobacco
                            // amount, to take the tobacco deduction.
                            if (selected.getPaga4() > 0 && totaleTabacchi != 0 && !segueFaturaPagamenti4) {
                                if (pc.isXml70()) {
                                    if (selected.isSegueFattura()) {
                                        // On XML 7.0, a sale followed by an invoice sends all of
                                        // paga4 as a single T6 tender marked [3.
                                        xmlRch.append("<cmd>=T6/$").append(Utils.formattaScontrino(Utils.substract(selected.getPaga4(), totaleTabacchi))).append("[3</cmd>\n");
                                    }else {
                                        // Without a following invoice, paga4 is split: first up to
                                        // the classification-0 total as T2 [1, then the rest up to
                                        // the classification-1 total as T5 [2. For example, totals
                                        // 30 and 20 with paga4 40 send T2 30, then T5 10. If both
                                        // totals are zero, no tender is sent for paga4.
                                        if (totaleFatturaManuale4 > 0) {
                                            if (totaleFatturaManuale4 > selected.getPaga4()) {
                                                xmlRch.append("<cmd>=T2/$").append(Utils.formattaScontrino(Utils.substract(selected.getPaga4(), totaleTabacchi))).append("[1</cmd>\n");
                                                // setPaga4 changes the selected sale object held by
                                                // the adapter. After this print, the in-memory paga4
                                                // no longer matches what the sale was paid with.
                                                selected.setPaga4(0);
                                            } else {
                                                xmlRch.append("<cmd>=T2/$").append(Utils.formattaScontrino(Precision.round(Utils.substract(totaleFatturaManuale4, totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP))).append("[1</cmd>\n");
                                                selected.setPaga4(selected.getPaga4() - totaleFatturaManuale4);
                                            }
                                        }
                                        if (totaleFatturaManuale > 0 && selected.getPaga4() > 0) {
                                            if (totaleFatturaManuale > selected.getPaga4()) {
                                                xmlRch.append("<cmd>=T5/$").append(Utils.formattaScontrino(Utils.substract(selected.getPaga4(), totaleTabacchi))).append("[2</cmd>\n");
                                                selected.setPaga4(0);
                                            } else {
                                                xmlRch.append("<cmd>=T5/$").append(Utils.formattaScontrino(Precision.round(Utils.substract(totaleFatturaManuale, totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP))).append("[2</cmd>\n");
                                                selected.setPaga4(selected.getPaga4() - totaleFatturaManuale);
                                            }
                                        }
                                    }
                                } else {
                                    // On registers without XML 7.0, paga4 is always sent as a
                                    // single T2 tender.
                                    xmlRch.append("<cmd>=T2/$").append(Utils.formattaScontrino(Utils.substract(selected.getPaga4(), totaleTabacchi))).append("</cmd>\n");
                                }
                                segueFaturaPagamenti4 = true;
                            } else {
                                if (pc.isXml70()) {
                                    if (selected.isSegueFattura()) {
                                        xmlRch.append("<cmd>=T6/$").append(Utils.formattaScontrino(selected.getPaga4())).append("[3</cmd>\n");
                                    }else {
                                        if (totaleFatturaManuale4 > 0) {
                                            if (totaleFatturaManuale4 > selected.getPaga4()) {
                                                xmlRch.append("<cmd>=T2/$").append(Utils.formattaScontrino(selected.getPaga4())).append("[1</cmd>\n");
                                                selected.setPaga4(0);
                                            } else {
                                                xmlRch.append("<cmd>=T2/$").append(Utils.formattaScontrino(Precision.round(totaleFatturaManuale4, 2, BigDecimal.ROUND_HALF_UP))).append("[1</cmd>\n");
                                                selected.setPaga4(selected.getPaga4() - totaleFatturaManuale4);
                                            }
                                        }
                                        if (totaleFatturaManuale > 0 && selected.getPaga4() > 0) {
                                            if (totaleFatturaManuale > selected.getPaga4()) {
                                                xmlRch.append("<cmd>=T5/$").append(Utils.formattaScontrino(selected.getPaga4())).append("[2</cmd>\n");
                                                selected.setPaga4(0);
                                            } else {
                                                xmlRch.append("<cmd>=T5/$").append(Utils.formattaScontrino(Precision.round(totaleFatturaManuale, 2, BigDecimal.ROUND_HALF_UP))).append("[2</cmd>\n");
                                                selected.setPaga4(selected.getPaga4() - totaleFatturaManuale);
                                            }
                                        }
                                    }
                                } else {
                                    xmlRch.append("<cmd>=T2/$").append(Utils.formattaScontrino(selected.getPaga4())).append("</cmd>\n");
                                }
                            }
                        }

                        if (selected.getPagamentiPersonalizzati() != null) {
                            for (VenbanPayment vp : selected.getPagamentiPersonalizzati()) {
                                // For custom payments, the printed amount (importoStampa) is used,
                                // not importo. Only the first qualifying payment has tobacco taken
                                // off.
                                if (vp.getImportoStampa() > 0 && totaleTabacchi != 0 && !segueFaturaPagamenti4) {
                                    // On XML 7.0, payment type 3 also sends its quantity after /&.
                                    if (vp.getTipoPagamento() == 3 && pc.isXml70()) {
                                        xmlRch.append("<cmd>=T").append(vp.getCodiceEcr())
                                                .append("/$").append(Utils.formattaScontrino(Utils.substract(vp.getImportoStampa(), totaleTabacchi)))
                                                .append("/&").append(vp.getQty())
                                                .append("</cmd>\n");
                                    } else {
                                        xmlRch.append("<cmd>=T").append(vp.getCodiceEcr())
                                                .append("/$").append(Utils.formattaScontrino(Utils.substract(vp.getImportoStampa(), totaleTabacchi)))
                                                .append("</cmd>\n");
                                    }
                                    segueFaturaPagamenti4 = true;
                                } else {
                                    if (vp.getTipoPagamento() == 3 && pc.isXml70()) {
                                        xmlRch.append("<cmd>=T").append(vp.getCodiceEcr())
                                                .append("/$").append(Utils.formattaScontrino(vp.getImportoStampa()))
                                                .append("/&").append(vp.getQty())
                                                .append("</cmd>\n");
                                    } else {
                                        xmlRch.append("<cmd>=T").append(vp.getCodiceEcr())
                                                .append("/$").append(Utils.formattaScontrino(vp.getImportoStampa()))
                                                .append("</cmd>\n");
                                    }
                                }
                            }
                        }
                        // Cash is tendered last. Any amount the printer does not need to close the
                        // receipt is left to cash.
                        if (selected.getPaga1() != 0) {
                            if (selected.getPaga1() > totaleTabacchi && totaleTabacchi != 0 && !segueFaturaPagamenti4) {
                                xmlRch.append("<cmd>=T1/$").append(Utils.formattaScontrino(Precision.round(Utils.substract(selected.getPaga1(), totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP))).append("</cmd>\n");
                            } else {
                                xmlRch.append("<cmd>=T1/$").append(Utils.formattaScontrino(Precision.round(selected.getPaga1(), 2, BigDecimal.ROUND_HALF_UP))).append("</cmd>\n");
                            }
                        }

                        // The refund total collected from RE rows on an RT printer is tendered
                        // with T9, rounded half-up to 2 decimals.
                        if (reso > 0) {
                            xmlRch.append("<cmd>=T9/$").append(Utils.formattaScontrino(Precision.round(reso, 2, BigDecimal.ROUND_HALF_UP))).append("</cmd>\n");
                        }
                        if (reso > 0) {
                            if (totaleTabacchi > 0) {
                                if (reso > totaleTabacchi && totaleTabacchi != 0 && !segueFaturaPagamenti4) {
                                    xmlRch.append("<cmd>=T9/$").append(Utils.formattaScontrino(Utils.substract(reso, totaleTabacchi))).append("</cmd>\n");
                                }
                            } else {
                                xmlRch.append("<cmd>=T9/$").append(Utils.formattaScontrino(Precision.round(reso, 2, BigDecimal.ROUND_HALF_UP))).append("</cmd>\n");
                            }
                        }
                        // A sale with a zero total still gets an explicit zero cash tender.
                        if (selected.getTotale() == 0) {
                            xmlRch.append("<cmd>=T1/$").append(Utils.formattaScontrino(Precision.round(0, 2, BigDecimal.ROUND_HALF_UP))).append("</cmd>\n");
                        }

                        //INSERIMENTO BARCODE CASSA
                        if (pc.getStampaBarcodeDocumentoCommerciale()) {
                            // Unlike the copy and the courtesy receipt, the fiscal barcode carries
                            // the handler's next sale id, not the selected sale's id.
                            xmlRch.append("<cmd>=\"/$8/(")
                                    .append(String.format("%3s", ao.getIdPuntoVendita()).replace(' ', '0'))
                                    .append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0'))
                                    .append(StringUtils.leftPad(String.valueOf(dbHandler.getNextVenbanId()), 9, "0"))
                                    .append(")</cmd>");
                        }

                        xmlRch.append("<cmd>=\"/(PV-PC-CASSIERE)</cmd>");
                        xmlRch.append("<cmd>=\"/(")
                                .append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0')).append("-")
                                .append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')).append("-")
                                .append(String.format("%8s", cassiere.getId()).replace(' ', '0'))
                                .append(")</cmd>");

                        xmlRch.append("<cmd>=\"/( )</cmd>");

                        //STAMPA TICKET SE PRESENTE
                        if (selected.getNumeroTicket() != 0) {
                            xmlRch.append("<cmd>=\"/( )</cmd>");
                            xmlRch.append("<cmd>=\"/(* TICKET NUMERO : ").append(selected.getNumeroTicket()).append(" *)</cmd>");
                            xmlRch.append("<cmd>=\"/( )</cmd>");
                        }

                        xmlRch.append("<cmd>=c</cmd>");
                        xmlRch.append("</Service>");
                        result = RCHPrinter.getInstance(printerEcr.getIp(), mContext).sendBody(xmlRch.toString());
                        // The operation number is read back after sending. Only a non-zero value
                        // overwrites the sale number and marks the fiscal receipt as printed. This
                        // flag also changes the refund reference built in case 5.
                        int num = RCHPrinter.getInstance(printerEcr.getIp(), mContext).getNumeroOperazione();
                        Log.e("ULTIMO NUMERO", " " + selected.getNumero() + " NUMERO OPERAZIONE " + num);
                        if (num != 0) {
                            selected.setNumero(num);
                            selected.setFiscaleStampato(true);
                        }
                        return result;
                    case 5: // Stampa Nota di Credito
                        StringBuilder xmlNotaCredito;
                        xmlNotaCredito = new StringBuilder();
                        xmlNotaCredito.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                        xmlNotaCredito.append("<Service>");
                        // RE rows are grouped by the sale id they refer to. Each group becomes its
                        // own refund document and its own send.
                        HashMap<Long, ArrayList<VenbanRow>> hashRows = new HashMap<>();
                        for (VenbanRow row : (ArrayList<VenbanRow>) rows.toValueList()) {
                            if (row.getTipo().equalsIgnoreCase("RE")) {
                                Math.abs(row.getTotale());
                                ArrayList<VenbanRow> value;
                                if (hashRows.containsKey(row.getIdVenban())) {
                                    value = hashRows.get(row.getIdVenban());
                                } else {
                                    value = new ArrayList<>();
                                }
                                value.add(row);
                                hashRows.put(row.getIdVenban(), value);
                            }
                        }

                        // result stays null when the sale has no RE rows. Otherwise it holds the
                        // reply to the last document sent.
                        result = null;
                        for (Map.Entry<Long, ArrayList<VenbanRow>> set : hashRows.entrySet()) {
                            // id is reset to 0 for each group, so the first row of a group opens a
                            // new document. For a group keyed 0, every row opens a new document.
                            long id = 0L;
                            int i = 1;
                            for (VenbanRow row : set.getValue()) {
                                if ((id != set.getKey()) || set.getKey() == 0) {
                                    xmlNotaCredito = new StringBuilder();
                                    xmlNotaCredito.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                                    xmlNotaCredito.append("<Service>");
                                    // On XML 7.0, a reference that is not DOCUMENTO_COMMERCIALE
                                    // and is not 11 characters long is treated as a manual refund
                                    // type. ND sends /!3, POS sends /!1 and VUOTI sends /!2. Any
                                    // other value writes no refund header.
                                    if (!(row.getMatricolaReso().equalsIgnoreCase(ManualRefund.TIPO_RESO.DOCUMENTO_COMMERCIALE.toString())) &&
                                            row.getMatricolaReso().trim().length() != 11 && pc.isXml70()) {
                                        if (row.getMatricolaReso().equalsIgnoreCase(ManualRefund.TIPO_RESO.ND.toString())) {
                                            xmlNotaCredito.append("<cmd>=r/&")
                                                    .append(DateController.RCHDate(row.getDateReso()))
                                                    .append("/!3</cmd>");
                                        }
                                        if (row.getMatricolaReso().equalsIgnoreCase(ManualRefund.TIPO_RESO.POS.toString())) {
                                            xmlNotaCredito.append("<cmd>=r/&")
                                                    .append(DateController.RCHDate(row.getDateReso()))
                                                    .append("/!1</cmd>");
                                        }
                                        if (row.getMatricolaReso().equalsIgnoreCase(ManualRefund.TIPO_RESO.VUOTI.toString())) {
                                            xmlNotaCredito.append("<cmd>=r/&")
                                                    .append(DateController.RCHDate(row.getDateReso()))
                                                    .append("/!2</cmd>");
                                        }
                                    } else {
                                        // The full reference is the refund date, the Z closure
                                        // after /[, the document number after /] and the serial in
                                        // parentheses.
                                        String command = "<cmd>=r/&" + DateController.RCHDate(row.getDateReso()) + "/[" + row.getzClosureReso() + "/]" + row.getNumeroReso() + "/(" + row.getMatricolaReso() + ")</cmd>";
                                        // Once this sale's fiscal receipt is marked printed, the
                                        // serial is replaced by a fixed literal.
                                        if (selected.getFiscaleStampato()) {
                                            command = "<cmd>=r/&" + DateController.RCHDate(row.getDateReso()) + "/[" + row.getzClosureReso() + "/]" + row.getNumeroReso() + "/(99MEX999999)</cmd>";
                                        }
                                        xmlNotaCredito.append(command);
                                    }

                                }
                                // Each refunded row is sent as a department line with the absolute
                                // row total.
                                xmlNotaCredito.append("<cmd>=R/$");
                                xmlNotaCredito.append(Utils.formattaScontrino(Math.abs(row.getTotale())));
                                xmlNotaCredito.append("/(");
                                xmlNotaCredito.append(row.getDescrizioneProdottoEcr());
                                xmlNotaCredito.append(")/");
                                xmlNotaCredito.append("</cmd>");
                                id = set.getKey();
                                // id was just set to the key, so only the second part can be true.
                                // The document is closed with T1 and =c and sent after the last
                                // row of the group.
                                if ((id != set.getKey()) || (id == set.getKey() && i == set.getValue().size())) {
                                    xmlNotaCredito.append("<cmd>=T1</cmd>");
                                    xmlNotaCredito.append("<cmd>=c</cmd>");
                                    xmlNotaCredito.append("</Service>");
                                    result = RCHPrinter.getInstance(printerEcr.getIp(), mContext).sendBody(xmlNotaCredito.toString());
                                }
                                i++;
                            }

                        }

                        return result;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

    }
}
