package it.brasabex.mobipos.activities;

import android.content.Context;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;
import it.brasabex.library.printerlibrary.epson.EpsonFP81IIReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.venbans.MovimentiVenbansAdapter;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.loggers.MainLogger;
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
import it.brasabex.mobipos.printers.epson.EpsonFP81IIPrinter;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class MovimentiVenbanActivity extends AppCompatActivity {
    private PuntoVendita pv;
    private ActivationObject ao;
    private DBHandler dbHandler;
    private MovimentiVenbansAdapter myCustomAdapter;
    private PuntoCassa pc;
    private Cassiere cassiere;
    private ModelPrinter printerEcr;
    private ModelPrinter printerFattura;

    // Builds the XML body for the selected sale (copy, courtesy receipt, invoice, fiscal receipt
    // or refund) and sends it to the Epson FP81II printer.
    private class StampaEpsonFP81II extends AsyncTask<Void, Void, EpsonFP81IIReplyPacketData> {
        private final Context mContext;
        private final int operation;
        private final ItemInvoicePrintable itemInvoicePrintable;

        /**
         * The operation codes are 0 copy, 1 courtesy receipt, 2 invoice, 4 fiscal receipt and 5
         * refund. Any other value sends an envelope with an empty body.
         */
        StampaEpsonFP81II(Context mContext, int operation, ItemInvoicePrintable itemInvoicePrintable) {
            this.mContext = mContext;
            this.operation = operation;
            this.itemInvoicePrintable = itemInvoicePrintable;
        }

        @Override
        public EpsonFP81IIReplyPacketData doInBackground(Void... voids) {
            try {
                // The selection is read when the task runs, not when it was created.
                Venban selected = myCustomAdapter.getSelect();
                // Only the invoice (operation 2) goes to the invoice printer. Every other
                // operation goes to printerEcr.
                EpsonFP81IIPrinter epsonPrinter = EpsonFP81IIPrinter.getInstance((operation == 2) ?
                        printerFattura.getIp() : printerEcr.getIp(), mContext);
                TreeNode rows = dbHandler.getVenbanRowsBy(selected.getId(), 0L, false);
                StringBuilder xmlToSend = new StringBuilder();
                // The envelope and body opened here stay open through the switch and are closed
                // after it, just before sending.
                xmlToSend.append('<').append('?').append("xml version=\"1.0\" encoding=\"utf-8\"").append('?').append('>');
                xmlToSend.append('<').append("s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"").append('>');
                xmlToSend.append('<').append("s:Body").append('>');
                // This is subtracted once from the printed total and from the first payment line
                // large enough to absorb it. For example, total 50.00 with 5.00 gives "TOT. EURO
                // 45.00". A card payment of 30.00 is then printed as 25.00.
                double sconti = dbHandler.getTotaleTabacchiPagamento(selected);
                Listino listino = dbHandler.getLastListinoByVenban(selected.getId());
                // The discount total is taken off only one payment line: the first one that
                // exceeds it while it is non-zero. Once a line has absorbed it, isPart stops the
                // later lines from subtracting it again. Payment order therefore decides which
                // line shows the reduced amount.
                boolean isPart = false;
                switch (operation) {
                    case 2:
                        xmlToSend.append(epsonPrinter.getBodyStampaFattura(itemInvoicePrintable, selected, cassiere, 1));
                        break;
                    case 0:
                        xmlToSend.append('<').append("printerNonFiscal").append('>');
                        xmlToSend.append("<beginNonFiscal operator=\"1\" />");
                        // The sale date is stored in the international pattern and reprinted in
                        // the device's current pattern. A parse failure aborts the whole print.
                        Date date = (Date) DateController.getInternationalPattern().parse(selected.getData());
                        // Headers are centred on 46 columns. Item lines use 34 columns for the
                        // description plus 12 for the amount, while the dashed rule is 48 wide.
                        xmlToSend.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(Utils.centerString("COPIA SCONTRINO", 46)).append("\" />");
                        xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("RIF. NUM. " + selected.getNumero() + " DEL " + (DateController.getInstance(mContext).getCurrentPattern()).format(date), 46)).append("\" />");
                        xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
                        if (!selected.getScontrinoParlante().trim().isEmpty())
                            xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(selected.getScontrinoParlante().trim().toUpperCase(Locale.getDefault())).append("\" />");
                        for (TreeNode tree : MobiposController.raggruppaMovimenti(rows, pv.isRaggruppaVarianti(), listino).toTreeList()) {
                            VenbanRow r = (VenbanRow) tree.getValue();
                            final long productId = MobiposController.getIdProductByRowOnList(tree);
                            // Rows whose product is excluded are left off the copy entirely.
                            if (!dbHandler.getEscludiByProductId(productId, 0)) {
                                if (r.getTipo().equalsIgnoreCase("RE")) {
                                    xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("RESO", 46)).append("\" />");
                                    // Descriptions go inside an XML attribute, so "&" must become
                                    // "&amp;" or the printer rejects the body.
                                    xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", Utils.replaceChar(r.getDescrizioneProdottoEcr(34), "&", "&amp;"))).append(String.format("%12s", Utils.decimalFormat(r.getTotale()))).append("\" />");
                                } else if (!r.getTipo().equalsIgnoreCase("SC") && !r.getTipo().equalsIgnoreCase("SCF")) {
                                    if (r.getTipo().equalsIgnoreCase("MR")) {
                                        // Manual rows use 33 columns plus a space before the
                                        // 12-column amount, keeping the same 46-column width.
                                        xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                                                .append(String.format("%-33s", Utils.replaceChar(r.getDescrizioneProdottoEcr(33), "&", "&amp;"))).append(" ")
                                                .append(String.format("%12s", Utils.decimalFormat(Precision.round(r.getQty() * r.getPrezzo(), 2, 4)))).append("\" />");
                                    } else {
                                        // A quantity of exactly 1 prints a single line. Any other
                                        // quantity first prints a centred "qty X price" line, then
                                        // the line total.
                                        if (r.getQty() == 1.0) {
                                            xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", Utils.replaceChar(r.getDescrizioneProdottoEcr(34), "&", "&amp;"))).append(String.format("%12s", Utils.decimalFormat(Precision.round(r.getQty() * r.getPrezzo(), 2, 4)))).append("\" />");
                                        } else {
                                            xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString(r.getQtyToPrint() + " X " + Utils.decimalFormat(r.getPrezzo()), 48)).append("\" />");
                                            xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", Utils.replaceChar(r.getDescrizioneProdottoEcr(34), "&", "&amp;"))).append(String.format("%12s", Utils.decimalFormat(Precision.round(r.getQty() * r.getPrezzo(), 2, 4)))).append("\" />");
                                        }
                                        // A discount line appears whenever the list price differs
                                        // from the discounted one. For example, price 10.00,
                                        // discounted 8.50 and quantity 3 give -4.50.
                                        if (r.getPrezzo() != r.getPrezzoScontato()) {
                                            double qty = r.getQty();
                                            xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", "SCONTO " + Utils.decimalFormat(r.getSconto()) + " %"))
                                                    .append(String.format("%12s", "-" + Utils.decimalFormat(Precision.round(Utils.substract(r.getPrezzo(), r.getPrezzoScontato()) * qty, 2, 4)))).append("\" />");
                                        }
                                    }
                                } else {
                                    xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", r.getDescrizioneProdottoEcr(34))).append(String.format("%12s", Utils.decimalFormat(r.getTotale()))).append("\" />");
                                }
                            }
                        }
                        for (VenbanExtraPrint vep : dbHandler.getExtraManceByVenbanId(selected.getId()))
                            xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", Utils.replaceChar(Utils.substring(mContext.getString(R.string.mancia), 34), "&", "&amp;"))).append(String.format("%12s", Utils.decimalFormat(Precision.round(vep.getTotale(), 2, 4)))).append("\" />");
                        for (VenbanExtraPrint vep : dbHandler.getExtraAccontoByVenbanId(selected.getId()))
                            xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", mContext.getString(R.string.acconto))).append(String.format("%12s", Utils.decimalFormat(vep.getTotale()))).append("\" />");
                        xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
                        // The total printed is the sale total minus the discount total, rounded to
                        // 2 decimals.
                        xmlToSend.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(String.format("%-34s", "TOT. EURO")).append(String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(selected.getTotale(), sconti), 2, 4)))).append("\" />");
                        // Card is the first payment checked on the copy, so it always takes the
                        // discount when it exceeds it. For example, paga2 30 and sconti 5 print
                        // CARTE 25.00.
                        if (selected.getPaga2() > 0) { // CARTE
                            if (selected.getPaga2() > sconti && sconti != 0) {
                                xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", "CARTE")).append(String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(selected.getPaga2(), sconti), 2, 4)))).append("\" />");
                                isPart = true;
                            } else
                                xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", "CARTE")).append(String.format("%12s", Utils.decimalFormat(selected.getPaga2()))).append("\" />");
                        }
                        if (selected.getPaga3() > 0) { // ASSEGNI
                            if (selected.getPaga3() > sconti && sconti != 0 && !isPart) {
                                xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", "ASSEGNI")).append(String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(selected.getPaga3(), sconti), 2, 4)))).append("\" />");
                                isPart = true;
                            } else
                                xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", "ASSEGNI")).append(String.format("%12s", Utils.decimalFormat(selected.getPaga3()))).append("\" />");
                        }
                        if (selected.getPaga4() > 0) { // CREDITO
                            String descrizioneCredito = "CREDITO";
                            if (selected.isSegueFattura())
                                descrizioneCredito = "NON RISCOSSO SEGUE FATTURA";
                            if (selected.getPaga4() > sconti && sconti != 0 && !isPart) {
                                xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", descrizioneCredito)).append(String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(selected.getPaga4(), sconti), 2, 4)))).append("\" />");
                                isPart = true;
                            } else
                                xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", descrizioneCredito)).append(String.format("%12s", Utils.decimalFormat(selected.getPaga4()))).append("\" />");
                        }
                        if (selected.getPagamentiPersonalizzati() != null) { // PAGAMENTI PERSONALIZZATI
                            for (VenbanPayment vp : selected.getPagamentiPersonalizzati()) {
                                if (vp.getImporto() > sconti && sconti != 0 && !isPart) {
                                    xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", vp.getFormaPagamento())).append(String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(vp.getImporto(), sconti), 2, 4)))).append("\" />");
                                    isPart = true;
                                    continue;
                                }
                                xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", vp.getFormaPagamento())).append(String.format("%12s", Utils.decimalFormat(vp.getImporto()))).append("\" />");
                            }
                        }
                        // Cash comes last, so it takes the discount only if no earlier payment
                        // did.
                        if (selected.getPaga1() > 0) { // CONTANTI
                            if (selected.getPaga1() > sconti && sconti != 0 && !isPart)
                                xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", "CONTANTI")).append(String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(selected.getPaga1(), sconti), 2, 4)))).append("\" />");
                            else
                                xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", "CONTANTI")).append(String.format("%12s", Utils.decimalFormat(selected.getPaga1()))).append("\" />");
                        }
                        // Scontrino non pagato, stampo un contanti a zero
                        if (selected.getTotale() == 0)
                            xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", "CONTANTI")).append(String.format("%12s", Utils.decimalFormat(0.0))).append("\" />");
                        xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
                        xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"PV-PC-CASSIERE\" />");
                        // Each id is left-padded with zeros: 4, 4 and 8 digits. For example, 3, 12
                        // and 45 print "0003-0012-00000045". Longer values are not truncated.
                        xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0')).append('-').append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')).append('-').append(String.format("%8s", cassiere.getId()).replace(' ', '0')).append("\" />");
                        // The ticket number is printed only when it is non-zero.
                        if (selected.getNumeroTicket() != 0) {
                            xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
                            xmlToSend.append("<printNormal operator=\"1\" font=\"2\" data=\"* TICKET NUMERO: ").append(selected.getNumeroTicket()).append(" *\" />");
                        }
                        if (pc.getStampaBarcodeDocumentoCommerciale()) { // Codice a barre documento commerciale
                            // "{A" selects CODE128 code set A. It is followed by a 3-digit and a
                            // 4-digit zero-padded id and the sale id padded to 9 digits. For
                            // example, 3, 12 and 789 give "{A0030012000000789".
                            xmlToSend.append("<printBarCode operator=\"1\" position=\"80\" width=\"2\" height=\"66\" hRIPosition=\"1\" hRIFont=\"B\" codeType=\"CODE128\" code=\"{A")
                                    .append(String.format("%3s", ao.getIdPuntoVendita()).replace(' ', '0'))
                                    .append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0'))
                                    .append(StringUtils.leftPad(String.valueOf(selected.getId()), 9, "0"))
                                    .append("\" />");
                        }
                        xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
                        xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("GRAZIE E ARRIVEDERCI", 46)).append("\" />");
                        xmlToSend.append("<endNonFiscal operator=\"1\" />");
                        xmlToSend.append('<').append("/printerNonFiscal").append('>');
                        break;
                    case 4:
                        String mode = epsonPrinter.GetRTMode();
                        xmlToSend.append('<').append("printerFiscalReceipt").append('>');
                        xmlToSend.append("<displayText operator=\"1\" data=\"Stampa scontrino in corso...\" />");
                        xmlToSend.append("<beginFiscalReceipt operator=\"1\" />");
                        // The CF-PIVA message is printed only when the trimmed text is non-empty.
                        // getScontrinoParlante must not be null, because it is trimmed unguarded.
                        if (!selected.getScontrinoParlante().trim().isEmpty())
                            xmlToSend.append("<printRecMessage operator=\"1\" messageType=\"4\" message=\"CF-PIVA: ").append(selected.getScontrinoParlante().trim().toUpperCase(Locale.getDefault())).append("\"/>");
                        double totaleVendite = 0, totaleScarichi = 0;
                        double resiFatturati = 0;
                        for (TreeNode tree : MobiposController.raggruppaMovimenti(rows, pv.isRaggruppaVarianti(), listino).toTreeList()) {
                            VenbanRow r = (VenbanRow) tree.getValue();
                            final long productId = MobiposController.getIdProductByRowOnList(tree);
                            AliquotaIva a = dbHandler.getAliquotaIvaById(r.getIdIva());
                            if (!dbHandler.getEscludiByProductId(productId, 0)) {
                                if (r.getTipo().equalsIgnoreCase("RE")) {
                                    // In RT mode, refund rows are not printed as refund items.
                                    // Their absolute totals are summed and paid at the end as a
                                    // single "RESO MERCE" total line.
                                    if (mode.equalsIgnoreCase("RT")) {
                                        resiFatturati += Math.abs(r.getTotale());
                                        continue;
                                    }
                                    xmlToSend.append("<printRecRefund operator=\"1\" description=\"").append(Utils.replaceChar(r.getDescrizioneProdottoEcr(), "&", "&amp;")).append("\" quantity=\"").append(Math.abs(r.getQty())).append("\" unitPrice=\"").append(Math.abs(r.getPrezzo())).append("\" department=\"").append(r.getReparto()).append("\" justification=\"1\" />");
                                } else if (r.getTipo().equalsIgnoreCase("SC") || r.getTipo().equalsIgnoreCase("SCF") || (r.getTotale() < 0 && (r.isRowVendita() || r.getTipo().equalsIgnoreCase("PC") || r.getTipo().equalsIgnoreCase("GC")))) {
                                    xmlToSend.append("<printRecSubtotalAdjustment operator=\"1\" adjustmentType=\"2\" description=\"").append(r.getDescrizioneProdottoEcr()).append("\" amount=\"").append(Math.abs(r.getTotale())).append("\" justification=\"1\" />");
                                } else {
                                    // Classification 0 adds to the goods total and classification
                                    // 1 to the services total. Discount rows are excluded from
                                    // both. These two totals only drive the credit split further
                                    // down.
                                    if (a.getClassificazione() == 0 && !r.isDiscountRow(true))
                                        totaleVendite += r.getTotale();
                                    if (a.getClassificazione() == 1 && !r.isDiscountRow(true))
                                        totaleScarichi += r.getTotale();
                                    // Manual rows are sent as one unit priced at the row total.
                                    // Other rows use the fiscal quantity and the unit price
                                    // rounded to the price list's decimals.
                                    if (r.getTipo().equalsIgnoreCase("MR"))
                                        xmlToSend.append("<printRecItem operator=\"1\" description=\"").append(Utils.replaceChar(r.getDescrizioneProdottoEcr(), "&", "&amp;")).append("\" quantity=\"1\" unitPrice=\"").append(r.getTotale()).append("\" department=\"").append(r.getReparto()).append("\" justification=\"1\" />");
                                    else
                                        xmlToSend.append("<printRecItem operator=\"1\" description=\"").append(Utils.replaceChar(r.getDescrizioneProdottoEcr(), "&", "&amp;")).append("\" quantity=\"").append(r.getQtyFixFiscal()).append("\" unitPrice=\"").append(r.getRowPrezzoFixFiscal(listino.getDecimali())).append("\" department=\"").append(r.getReparto()).append("\" justification=\"1\" />");
                                    // Any non-zero discount percentage adds an item adjustment
                                    // right after its item.
                                    if (r.getSconto() != 0)
                                        xmlToSend.append("<printRecItemAdjustment operator=\"1\" adjustmentType=\"0\" description=\"SCONTO ").append(Utils.decimalFormat(r.getSconto())).append(" %\" amount=\"").append(Utils.formattaSconto(r.getTotaleSconto())).append("\" department=\"").append(r.getReparto()).append("\" justification=\"1\" />");
                                }
                            }
                        }
                        // Tips are fiscal items in the department of their own VAT rate.
                        for (VenbanExtraPrint vep : dbHandler.getExtraManceByVenbanId(selected.getId())) {
                            AliquotaIva a = dbHandler.getAliquotaIvaById(vep.getIdIva());
                            xmlToSend.append("<printRecItem operator=\"1\" description=\"").append(Utils.replaceChar(mContext.getString(R.string.mancia), "&", "&amp;")).append("\" quantity=\"").append(1).append("\" unitPrice=\"").append(vep.getTotale()).append("\" department=\"").append(a.getReparto()).append("\" justification=\"1\" />");
                        }
                        // Deposits reduce the receipt as subtotal adjustments of their absolute
                        // amount.
                        for (VenbanExtraPrint vep : dbHandler.getExtraAccontoByVenbanId(selected.getId()))
                            xmlToSend.append("<printRecSubtotalAdjustment operator=\"1\" adjustmentType=\"2\" description=\"").append(mContext.getString(R.string.acconto)).append("\" amount=\"").append(Math.abs(vep.getTotale())).append("\" justification=\"1\" />");

                        // For "PR" movements, paga10 is printed as cash before every other
                        // payment. It does not set isPart.
                        if (selected.getTipoMovimento().equalsIgnoreCase("PR") && selected.getPaga10() != 0) {
                            if (selected.getPaga10() > sconti && sconti != 0)
                                xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("CONTANTI").append("\" payment=\"").append(Utils.substract(selected.getPaga10(), sconti)).append("\" Type=\"0\" index=\"0\" justification=\"1\" />");
                            else
                                xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("CONTANTI").append("\" payment=\"").append(selected.getPaga10()).append("\" Type=\"0\" index=\"0\" justification=\"1\" />");
                        }
                        if (selected.getPaga2() != 0) { // CARTE

                            if (selected.getPaga2() > sconti && sconti != 0) {
                                xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("CARTE").append("\" payment=\"").append(Utils.substract(selected.getPaga2(), sconti)).append("\" Type=\"2\" index=\"1\" justification=\"1\" />");
                                isPart = true;
                            } else
                                xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("CARTE").append("\" payment=\"").append(selected.getPaga2()).append("\" Type=\"2\" index=\"1\" justification=\"1\" />");
                        }
                        // With XML 7.0 and no following invoice, the credit is split across goods
                        // first (index 01) and then services (index 02). Each step reduces paga4
                        // on the selected sale object. For example, with paga4 100, goods 60 and
                        // services 50: the goods line is 60, leaving paga4 at 40. Services are
                        // then capped at the remaining 40, and paga4 ends at 0.
                        if (selected.getPaga4() != 0) { // CREDITO

                            if (selected.getPaga4() > sconti && sconti != 0 && !isPart) {
                                if (pc.isXml70()) {
                                    // A credit that is followed by an invoice is sent as
                                    // uncollected, Type 5 index 03, and is not split.
                                    if (selected.isSegueFattura())
                                        xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("NON RISCOSSO SEGUE FATTURA").append("\" amount=\"").append(Precision.round(Utils.substract(selected.getPaga4(), sconti), 2, 4)).append("\" Type=\"5\" index=\"03\" justification=\"1\" />");
                                    else {
                                        if (totaleVendite > 0) {
                                            if (totaleVendite > selected.getPaga4()) {
                                                xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("CREDITO BENI").append("\" amount=\"").append(Precision.round(Utils.substract(selected.getPaga4(), sconti), 2, 4)).append("\" Type=\"5\" index=\"01\" justification=\"1\" />");
                                                selected.setPaga4(0);
                                            } else {
                                                xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("CREDITO BENI").append("\" amount=\"").append(Precision.round(Utils.substract(totaleVendite, sconti), 2, 4)).append("\" Type=\"5\" index=\"01\" justification=\"1\" />");
                                                selected.setPaga4(selected.getPaga4() - totaleVendite);
                                            }

                                        }
                                        if (totaleScarichi > 0 && selected.getPaga4() > 0) {
                                            if (totaleScarichi > selected.getPaga4()) {
                                                xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("CREDITO SERVIZI").append("\" amount=\"").append(Precision.round(Utils.substract(selected.getPaga4(), sconti), 2, 4)).append("\" Type=\"5\" index=\"02\" justification=\"1\" />");
                                                selected.setPaga4(0);
                                            } else {
                                                xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("CREDITO SERVIZI").append("\" amount=\"").append(Precision.round(Utils.substract(totaleScarichi, sconti), 2, 4)).append("\" Type=\"5\" index=\"02\" justification=\"1\" />");
                                                selected.setPaga4(selected.getPaga4() - totaleScarichi);
                                            }
                                        }
                                    }
                                } else
                                    xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("CREDITO").append("\" amount=\"").append(Precision.round(Utils.substract(selected.getPaga4(), sconti), 2, 4)).append("\" Type=\"").append(pc.isXml70() ? 5 : 2).append("\" index=\"0\" justification=\"1\" />");
                                isPart = true;
                            } else {
                                if (pc.isXml70())
                                    if (selected.isSegueFattura())
                                        xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("NON RISCOSSO SEGUE FATTURA").append("\" amount=\"").append(Precision.round(selected.getPaga4(), 2, 4)).append("\" Type=\"5\" index=\"03\" justification=\"1\" />");
                                    else {
                                        if (totaleVendite > 0) {
                                            if (totaleVendite > selected.getPaga4()) {
                                                xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("CREDITO BENI").append("\" amount=\"").append(Precision.round(selected.getPaga4(), 2, 4)).append("\" Type=\"5\" index=\"01\" justification=\"1\" />");
                                                selected.setPaga4(0);
                                            } else {
                                                xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("CREDITO BENI").append("\" amount=\"").append(Precision.round(totaleVendite, 2, 4)).append("\" Type=\"5\" index=\"01\" justification=\"1\" />");
                                                selected.setPaga4(selected.getPaga4() - totaleVendite);
                                            }

                                        }
                                        if (totaleScarichi > 0 && selected.getPaga4() > 0) {
                                            if (totaleScarichi > selected.getPaga4()) {
                                                xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("CREDITO SERVIZI").append("\" amount=\"").append(Precision.round(selected.getPaga4(), 2, 4)).append("\" Type=\"5\" index=\"02\" justification=\"1\" />");
                                                selected.setPaga4(0);
                                            } else {
                                                xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("CREDITO SERVIZI").append("\" amount=\"").append(Precision.round(totaleScarichi, 2, 4)).append("\" Type=\"5\" index=\"02\" justification=\"1\" />");
                                                selected.setPaga4(selected.getPaga4() - totaleScarichi);
                                            }
                                        }
                                    }
                                else
                                    xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("CREDITO").append("\" amount=\"").append(selected.getPaga4()).append("\" Type=\"").append(pc.isXml70() ? 5 : 2).append("\" index=\"0\" justification=\"1\" />");
                            }
                        }
                        if (selected.getPaga3() != 0) { // ASSEGNI

                            if (selected.getPaga3() > sconti && sconti != 0 && !isPart) {
                                xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("ASSEGNI").append("\" payment=\"").append(Utils.substract(selected.getPaga3(), sconti)).append("\" Type=\"1\" index=\"0\" justification=\"1\" />");
                                isPart = true;
                            } else
                                xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("ASSEGNI").append("\" payment=\"").append(selected.getPaga3()).append("\" Type=\"1\" index=\"0\" justification=\"1\" />");
                        }
                        if (selected.getPagamentiPersonalizzati() != null) { // PAGAMENTI PERSONALIZZATI
                            for (VenbanPayment vp : selected.getPagamentiPersonalizzati()) {
                                int type;
                                int index = 0;
                                // Maps the ECR code to the printer's payment Type and index. Code
                                // 3 keeps index 0. Any unlisted code is sent as the Type itself
                                // with index 1.
                                switch (vp.getCodiceEcr()) {
                                    case 1:
                                        type = 0;
                                        index = 2;
                                        break;
                                    case 2:
                                        type = 1;
                                        index = 1;
                                        break;
                                    case 3:
                                        type = pc.isXml70() ? 5 : 2;
                                        break;
                                    case 4:
                                        type = 2;
                                        index = 1;
                                        break;
                                    default:
                                        type = vp.getCodiceEcr();
                                        index = 1;
                                }

                                // With XML 7.0, payment type 3 is printed as Type 4. The amount is
                                // the unit cut (taglioMinimo) and the index is the piece count.
                                if (vp.getImportoStampa() > sconti && sconti != 0 && !isPart) {
                                    if (vp.getTipoPagamento() == 3 && pc.isXml70())
                                        xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append(vp.getFormaPagamento()).append("\" amount=\"").append(Precision.round(Utils.substract(vp.getTaglioMinimo(), sconti), 2, 4)).append("\" Type=\"4\" index=\"").append(vp.getQty()).append("\" justification=\"1\" />");
                                    else
                                        xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append(vp.getFormaPagamento()).append("\" amount=\"").append(Precision.round(Utils.substract(vp.getImportoStampa(), sconti), 2, 4)).append("\" Type=\"").append(type).append("\" index=\"").append(index).append("\" justification=\"1\" />");
                                    isPart = true;
                                } else if (vp.getTipoPagamento() == 3 && pc.isXml70()) {
                                    // The cut times the count, rounded to 2 decimals, must equal
                                    // the amount. Otherwise the payment is rewritten in place as
                                    // one piece of the whole amount. For example, 3 × 5.29 = 15.87
                                    // is kept, but an amount of 16.00 becomes 1 × 16.00.
                                    if (Precision.round(vp.getTaglioMinimo() * vp.getQty(), 2, 4) != vp.getImporto()) {
                                        vp.setTaglioMinimo(vp.getImporto());
                                        vp.setQty(1);
                                    }
                                    xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append(vp.getFormaPagamento()).append("\" amount=\"").append(vp.getTaglioMinimo()).append("\" Type=\"4\" index=\"").append(vp.getQty()).append("\" justification=\"1\" />");
                                } else
                                    xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append(vp.getFormaPagamento()).append("\" amount=\"").append(vp.getImportoStampa()).append("\" Type=\"").append(type).append("\" index=\"").append(index).append("\" justification=\"1\" />");
                            }
                        }
                        if (selected.getPaga1() != 0) { // CONTANTI

                            if (selected.getPaga1() > sconti && sconti != 0 && !isPart) {
                                xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("CONTANTI").append("\" payment=\"").append(Utils.substract(selected.getPaga1(), sconti)).append("\" Type=\"0\" index=\"0\" justification=\"1\" />");
                                isPart = true;
                            } else
                                xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("CONTANTI").append("\" payment=\"").append(selected.getPaga1()).append("\" Type=\"0\" index=\"0\" justification=\"1\" />");
                        }
                        // When there is a discount, the "RESO MERCE" line is printed only if it
                        // exceeds the discount and no earlier payment absorbed it. In that case it
                        // is printed reduced by the discount. Without a discount, the full refund
                        // amount is printed.
                        if (resiFatturati > 0) {
                            if (sconti > 0) {
                                if (resiFatturati > sconti && sconti != 0 && !isPart)
                                    xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("RESO MERCE").append("\" payment=\"").append(Utils.substract(resiFatturati, sconti)).append("\" Type=\"0\" index=\"1\" justification=\"1\" />");
                            } else
                                xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("RESO MERCE").append("\" payment=\"").append(resiFatturati).append("\" Type=\"0\" index=\"1\" justification=\"1\" />");
                        }
                        // Scontrino non pagato, stampo un contanti a zero
                        if (selected.getTotale() == 0)
                            xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("CONTANTI").append("\" payment=\"0\" Type=\"0\" index=\"0\" justification=\"1\" />");

                        xmlToSend.append("<printRecMessage  operator=\"1\" messageType=\"").append(3).append("\" index=\"2\" font=\"1\" message=\"PV-PC-CASSIERE\" />");
                        xmlToSend.append("<printRecMessage  operator=\"1\" messageType=\"").append(3).append("\" index=\"3\" font=\"1\" message=\"").append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0')).append('-').append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')).append('-').append(String.format("%8s", cassiere.getId()).replace(' ', '0')).append("\" />");
                        if (selected.getNumeroTicket() != 0)
                            xmlToSend.append("<printRecMessage  operator=\"1\" messageType=\"").append(3).append("\" index=\"4\" font=\"1\" message=\"* TICKET NUMERO : ").append(selected.getNumeroTicket()).append(" *\" />");
                        // The fiscal receipt barcode takes the next venban id from the database,
                        // not the selected sale's id as on the copy and courtesy receipts.
                        if (pc.getStampaBarcodeDocumentoCommerciale()) { // Codice a barre documento commerciale
                            xmlToSend.append("<printBarCode operator=\"1\" position=\"80\" width=\"2\" height=\"66\" hRIPosition=\"1\" hRIFont=\"B\" codeType=\"CODE128\" code=\"{A")
                                    .append(String.format("%3s", String.valueOf(ao.getIdPuntoVendita())).replace(' ', '0'))
                                    .append(String.format("%4s", String.valueOf(ao.getIdPuntoCassa())).replace(' ', '0'))
                                    .append(StringUtils.leftPad(String.valueOf(dbHandler.getNextVenbanId()), 9, "0"))
                                    .append("\" />");

                        }
                        xmlToSend.append("<endFiscalReceipt operator=\"1\" />");
                        xmlToSend.append('<').append("/printerFiscalReceipt").append('>');
                        break;
                    case 1:
                        xmlToSend.append('<').append("printerNonFiscal").append('>');
                        xmlToSend.append("<beginNonFiscal operator=\"1\" />");
                        date = (Date) DateController.getInternationalPattern().parse(selected.getData());
                        xmlToSend.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(Utils.centerString("SCONTRINO CORTESIA", 46)).append("\" />");
                        xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("RIF. NUM. " + selected.getNumero() + " DEL " + (DateController.getInstance(mContext).getCurrentPattern()).format(date), 48)).append("\"/>");
                        xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
                        // The courtesy receipt groups rows using the price list's decimal count.
                        // Refund rows and rows with a negative price are never printed.
                        for (TreeNode tree : MobiposController.raggruppaMovimenti(rows, pv.isRaggruppaVarianti(), listino.getDecimali()).toTreeList()) {
                            VenbanRow r = (VenbanRow) tree.getValue();
                            final long productId = MobiposController.getIdProductByRowOnList(tree);
                            if (!r.getTipo().equalsIgnoreCase("RE")) {
                                if (r.getPrezzo() >= 0) {
                                    // Manual rows are marked with "* " and show their total. Other
                                    // rows show only the quantity and description, with no price.
                                    // The exclusion check applies only to these other rows.
                                    if (r.getTipo().equalsIgnoreCase("MR")) {
                                        xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                                                .append(String.format("%-33s", "* " + Utils.replaceChar(r.getDescrizioneProdottoEcr(), "&", "&amp;"))).append(" ")
                                                .append(String.format("%12s", Utils.decimalFormat(r.getTotale()))).append("\" />");
                                    } else if (!dbHandler.getEscludiByProductId(productId, 0)) {
                                        xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-5s", r.getQtyToPrint())).append(" X ").append(String.format("%-46s", Utils.replaceChar(r.getDescrizioneProdottoEcr(46), "&", "&amp;"))).append("\" />");
                                    }
                                }
                            }
                        }
                        xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
                        xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
                        xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"PV-PC-CASSIERE\" />");
                        xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0')).append('-').append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')).append('-').append(String.format("%8s", cassiere.getId()).replace(' ', '0')).append("\" />");
                        xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
                        xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("GRAZIE E ARRIVEDERCI", 46)).append("\" />");
                        // On the courtesy receipt the barcode comes after the farewell line,
                        // unlike the copy.
                        if (pc.getStampaBarcodeDocumentoCommerciale()) { // Codice a barre documento non fiscale
                            xmlToSend.append("<printBarCode operator=\"1\" position=\"80\" width=\"2\" height=\"66\" hRIPosition=\"1\" hRIFont=\"B\" codeType=\"CODE128\" code=\"{A")
                                    .append(String.format("%3s", ao.getIdPuntoVendita()).replace(' ', '0'))
                                    .append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0'))
                                    .append(StringUtils.leftPad(String.valueOf(selected.getId()), 9, "0"))
                                    .append("\" />");
                        }
                        xmlToSend.append("<endNonFiscal operator=\"1\" />");
                        xmlToSend.append('<').append("/printerNonFiscal").append('>');
                        break;
                    case 5:
                        Map<Long, ArrayList<VenbanRow>> items = new HashMap<>();
                        double fiscalRefund = 0;
                        // Only "RE" rows contribute to the refund total and the grouping.
                        for (VenbanRow r : rows.toValueList()) {
                            if (r.getTipo().equalsIgnoreCase("RE")) {
                                fiscalRefund += Math.abs(r.getTotale());
                                ArrayList<VenbanRow> rList = items.containsKey(r.getRemoteVenbanId()) ? items.get(r.getRemoteVenbanId()) : new ArrayList<>();
                                rList.add(r);
                                items.put(r.getRemoteVenbanId(), rList);
                            }
                        }
                        // With no refund rows nothing is sent inside this case. Only the bare
                        // envelope opened at the top then reaches the printer after the switch.
                        if (fiscalRefund > 0 && !items.isEmpty()) {
                            JSONArray ids = new JSONArray();
                            for (Map.Entry<Long, ArrayList<VenbanRow>> entry : items.entrySet()) {
                                long tempId = 0;
                                int rowId = 1;
                                for (VenbanRow vr : entry.getValue()) {
                                    // Refund rows are grouped by the id of the sale they come
                                    // from, and each group gets its own fiscal receipt. tempId
                                    // starts at 0, so for a non-zero key the receipt header and
                                    // refund message are written only on the group's first row. A
                                    // key of 0 matches the second clause on every row, so the
                                    // builder is restarted on every row of that group.
                                    if (tempId != entry.getKey() || (entry.getKey() == 0)) {
                                        xmlToSend = new StringBuilder();
                                        xmlToSend.append('<').append('?').append("xml version=\"1.0\" encoding=\"utf-8\"").append('?').append('>');
                                        xmlToSend.append('<').append("s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"").append('>');
                                        xmlToSend.append('<').append("s:Body").append('>');
                                        xmlToSend.append('<').append("printerFiscalReceipt").append('>');
                                        // With XML 7.0, a refund whose matricola is neither the
                                        // commercial-document marker nor 11 characters long is
                                        // printed with zeroed closure and number fields. The type
                                        // tag is ND, POS or VR. A matricola matching none of the
                                        // three types gets no refund message at all.
                                        if (!vr.getMatricolaReso().equalsIgnoreCase(ManualRefund.TIPO_RESO.DOCUMENTO_COMMERCIALE.toString()) && vr.getMatricolaReso().trim().length() != 11 && pc.isXml70()) {
                                            if (vr.getMatricolaReso().equalsIgnoreCase(ManualRefund.TIPO_RESO.ND.toString()))
                                                xmlToSend.append("<printRecMessage  operator=\"1\" messageType=\"4\" message=\"REFUND 0000 0000 ").append(DateController.SF20Date(vr.getDateReso())).append(" ND \" font=\"1\" index=\"1\" />");
                                            if (vr.getMatricolaReso().equalsIgnoreCase(ManualRefund.TIPO_RESO.POS.toString()))
                                                xmlToSend.append("<printRecMessage  operator=\"1\" messageType=\"4\" message=\"REFUND 0000 0000 ").append(DateController.SF20Date(vr.getDateReso())).append(" POS \" font=\"1\" index=\"1\" />");
                                            if (vr.getMatricolaReso().equalsIgnoreCase(ManualRefund.TIPO_RESO.VUOTI.toString()))
                                                xmlToSend.append("<printRecMessage  operator=\"1\" messageType=\"4\" message=\"REFUND 0000 0000 ").append(DateController.SF20Date(vr.getDateReso())).append(" VR \" font=\"1\" index=\"1\" />");
                                        } else {
                                            // The closure and the document number are each
                                            // zero-padded to 4 digits. For example, closure 12 and
                                            // number 7 give "REFUND 0012 0007 <date> <matricola>".
                                            // When the selected sale already has its fiscal
                                            // receipt printed, the fixed matricola on the next
                                            // line replaces the row's own.
                                            String info = "<printRecMessage  operator=\"1\" messageType=\"4\" message=\"REFUND " + (StringUtils.leftPad(String.valueOf(vr.getzClosureReso()), 4, "0")) + " " + (StringUtils.leftPad(String.valueOf(vr.getNumeroReso()), 4, "0")) + " " + DateController.SF20Date(vr.getDateReso()) + " " + vr.getMatricolaReso() + "\" font=\"1\" index=\"1\" />";
                                            if (selected.getFiscaleStampato())
                                                info = "<printRecMessage  operator=\"1\" messageType=\"4\" message=\"REFUND " + (StringUtils.leftPad(String.valueOf(vr.getzClosureReso()), 4, "0")) + " " + (StringUtils.leftPad(String.valueOf(vr.getNumeroReso()), 4, "0")) + " " + DateController.SF20Date(vr.getDateReso()) + " 99MEX999999 \" font=\"1\" index=\"1\" />";
                                            xmlToSend.append(info);
                                        }
                                    }
                                    AliquotaIva a = dbHandler.getAliquotaIvaById(vr.getIdIva());
                                    // The refund description is cut to 30 characters. The
                                    // department comes from the row's VAT rate, and quantity and
                                    // price are sent as absolute values.
                                    xmlToSend.append("<printRecRefund  operator=\"1\" description=\"").append(vr.getDescrizioneProdottoEcr(30)).append("\" quantity=\"").append(Math.abs(vr.getQty())).append("\" unitPrice=\"").append(Math.abs(vr.getPrezzo())).append("\" department=\"").append(a.getReparto()).append("\" justification=\"1\" />");
                                    tempId = entry.getKey();
                                    // tempId has just been set to the key, so the first clause is
                                    // always false. The receipt is closed and sent only after the
                                    // group's last row, when rowId equals the group size.
                                    if (tempId != entry.getKey() || (tempId == entry.getKey() && rowId == entry.getValue().size())) {
                                        xmlToSend.append("<printRecTotal operator=\"1\" />");
                                        xmlToSend.append("<endFiscalReceipt operator=\"1\" />");
                                        xmlToSend.append('<').append("/printerFiscalReceipt").append('>');
                                        xmlToSend.append("</s:Body>");
                                        xmlToSend.append("</s:Envelope>");
                                        epsonPrinter.sendBody(xmlToSend.toString());
                                    }
                                    // Rows that carry a remote row id are collected into ids. All
                                    // other rows are marked as refunded through dbHandler.
                                    if (vr.getRemoteVenbanRowId() != 0)
                                        ids.put(vr.getRemoteVenbanRowId());
                                    else
                                        dbHandler.setRefundVenbanRows(vr);
                                    rowId++;
                                }
                            }
                        }
                        break;
                }
                xmlToSend.append("</s:Body>").append("</s:Envelope>");
                EpsonFP81IIReplyPacketData reply = epsonPrinter.sendBody(xmlToSend.toString());
                // Only a successful fiscal receipt with a positive operation number updates the
                // selected sale. It takes the printer's number and is flagged as fiscally printed.
                if (reply.isSuccess()) {
                    if (operation == 4 && reply.getNumeroOperazione() > 0) {
                        selected.setNumero(reply.getNumeroOperazione());
                        selected.setFiscaleStampato(true);
                    }
                }
                return reply;
            } catch (Exception e) {
                MainLogger.getInstance(MovimentiVenbanActivity.this).writeLog("ERROR - PRINT EPSON FP81II - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            }
            return null;
        }
    }
}
