package it.brasabex.mobipos.printers.epson;

import android.content.Context;

import com.google.common.base.Splitter;
import it.brasabex.library.printerlibrary.epson.EpsonFP81IIProtocol;
import it.brasabex.library.printerlibrary.epson.EpsonFP81IIReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.AliquotaIva;
import it.brasabex.mobipos.models.Intestazione;
import it.brasabex.mobipos.models.ItemInvoicePrintable;
import it.brasabex.mobipos.models.ItemResocontoIva;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.ftpa.Fattura;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class EpsonFP81IIPrinter {

    private final EpsonFP81IIProtocol epsonProtocol;
    private final ActivationObject ao;

    private final PuntoVendita pv;
    private final PuntoCassa pc;
    private final Context mContext;
    private final DBHandler dbHandler;

    /**
     * Replaces the five XML special characters so that free text can sit inside a double-quoted
     * attribute without ending it. A null input gives null back.
     */
    private static String escapeXml(String value) {
        if (value == null) return null;
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Builds one SOAP envelope that holds a single printerNonFiscal document laid out for 46 print
     * columns, then sends it in one call. Any exception while building or sending is logged, and
     * the method then returns a failed reply instead of throwing.
     */
    public EpsonFP81IIReplyPacketData stampaFatturaRiepilogativa(ItemInvoicePrintable fattura, JSONArray ids, Cassiere cassiere) {
        try {
            StringBuilder str = new StringBuilder();
            Intestazione intestazione = dbHandler.getIntestazione(pc.getId(), 1);
            str.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            str.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            str.append("<s:Body>");
            str.append("<printerNonFiscal>");
            str.append("<beginNonFiscal operator=\"1\" />");
            // The header rows and their trailing blank line appear only when a header exists for
            // this till. Rows that are blank after trimming are left out.
            if (intestazione != null) {
                if (!intestazione.getRow1().trim().isEmpty())
                    str.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(escapeXml(Utils.centerString(intestazione.getRow1(), 46))).append("\" />");
                if (!intestazione.getRow2().trim().isEmpty())
                    str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(escapeXml(Utils.centerString(intestazione.getRow2(), 46))).append("\" />");
                if (!intestazione.getRow3().trim().isEmpty())
                    str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(escapeXml(Utils.centerString(intestazione.getRow3(), 46))).append("\" />");
                if (!intestazione.getRow4().trim().isEmpty())
                    str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(escapeXml(Utils.centerString(intestazione.getRow4(), 46))).append("\" />");
                if (!intestazione.getRow5().trim().isEmpty())
                    str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(escapeXml(Utils.centerString(intestazione.getRow5(), 46))).append("\" />");
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("").append("\" />");
            }
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("Spett.le").append("\" />");
            // The customer name is upper-cased with the device locale and wrapped into
            // 46-character lines.
            for (String s : Utils.SplitStringIntoArrayFixedLength(fattura.getClienteFattura().getDescrizione().toUpperCase(Locale.getDefault()), 46)) {
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(escapeXml(s)).append("\" />");
            }
            for (String s : fattura.getClienteFattura().getIndirizzoInfoToPrintArray(46))
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(escapeXml(s)).append("\" />");
            if (!fattura.getClienteFattura().getCf().trim().isEmpty())
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"CF: ").append(escapeXml(fattura.getClienteFattura().getCf())).append("\" />");
            if (!fattura.getClienteFattura().getPiva().trim().isEmpty())
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"PIVA: ").append(escapeXml(fattura.getClienteFattura().getPiva())).append("\" />");
            if (!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoAmministrativo().getRiferimento())) {
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(escapeXml(mContext.getString(R.string.rifAmministrativo))).append("\" />");
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(escapeXml(fattura.getFtPaData().getRiferimentoAmministrativo().getRiferimento())).append("\" />");
            }
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("").append("\" />");
            // Credit note is checked before proforma, so an invoice flagged as both prints as a
            // credit note.
            if (fattura.isNotaCredito()) {
                str.append("<printNormal operator=\"1\" font=\"2\" data=\"").append("NOTA DI CREDITO").append(" NUM. ").append(escapeXml(String.valueOf(fattura.getNumeroFattura()))).append("/").append(escapeXml(String.valueOf(fattura.getSerieFattura()))).append(" DEL ").append(escapeXml(String.valueOf(fattura.getDataFattura()))).append("\" />");
            } else if (fattura.isProforma()) {
                str.append("<printNormal operator=\"1\" font=\"2\" data=\"").append("PROFORMA").append(" NUM. ").append(escapeXml(String.valueOf(fattura.getNumeroFattura()))).append("/").append(escapeXml(String.valueOf(fattura.getSerieFattura()))).append(" DEL ").append(escapeXml(String.valueOf(fattura.getDataFattura()))).append("\" />");
            } else {
                str.append("<printNormal operator=\"1\" font=\"2\" data=\"").append("FATTURA").append(" NUM. ").append(escapeXml(String.valueOf(fattura.getNumeroFattura()))).append("/").append(escapeXml(String.valueOf(fattura.getSerieFattura()))).append(" DEL ").append(escapeXml(String.valueOf(fattura.getDataFattura()))).append("\" />");
            }
            if (!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoContratto().getTipoContratto())) {
                // The position found in Fattura.TYPE_CONTRATTO is used as an index into the
                // tipoContratto resource array, so both must list the types in the same order.
                int pos = Utils.findItem(Fattura.TYPE_CONTRATTO, item -> item.equalsIgnoreCase(fattura.getFtPaData().getRiferimentoContratto().getTipoContratto()));
                String result = mContext.getResources().getStringArray(R.array.tipoContratto)[pos];
                if (!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoContratto().getDataContratto())) {
                    result += mContext.getString(R.string.del) + DateController.getInstance(mContext).toCurrentPatternData(fattura.getFtPaData().getRiferimentoContratto().getDataContratto());
                }
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(escapeXml(result)).append("\" />");
            }
            if (!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoContratto().getIdentificativoContratto())) {
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("Indentificativo : ").append(escapeXml(fattura.getFtPaData().getRiferimentoContratto().getIdentificativoContratto())).append("\" />");
            }
            if (!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoContratto().getCodiceCommessaConvenzione())) {
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("Commessa/Convenzione : ").append(escapeXml(fattura.getFtPaData().getRiferimentoContratto().getCodiceCommessaConvenzione())).append("\" />");
            }
            if (!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoContratto().getCup())) {
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("CUP : ").append(escapeXml(fattura.getFtPaData().getRiferimentoContratto().getCup())).append("\" />");
            }
            if (!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoContratto().getCig())) {
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("CIG : ").append(escapeXml(fattura.getFtPaData().getRiferimentoContratto().getCig())).append("\" />");
            }
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("").append("\" />");
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\" />");
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("DESCRIZIONE                   Q.TA       TOTAL").append("\" />");
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\" />");
            HashMap<Object, ItemResocontoIva> riepilogoIva = new HashMap<>();
            // Each sale id adds one block. A blank line separates blocks but is not printed before
            // the first one.
            for (int i = 0; i < ids.length(); i++) {
                if (i != 0)
                    str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("").append("\" />");
                Venban venban = dbHandler.getVenbanByIdVenban(ids.getLong(i));
                // Each sale gets a header line of 12 + 23 + 11 = 46 columns. Its amount is the
                // sale total minus what getTotaleTabacchiPagamento returns for that sale.
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(escapeXml(String.format("%-12s", DateController.getInstance(mContext).toCurrentPatternData(venban.getData())))).append(escapeXml(String.format("%-23s", "Sc. num. " + venban.getNumero()))).append(String.format("%11s", Utils.decimalFormat(venban.getTotale() - dbHandler.getTotaleTabacchiPagamento(venban))));
                str.append("\" />");
                for (TreeNode tree : MobiposController.raggruppaMovimenti(dbHandler.getVenbanRowsBy(venban.getId()), pv.isRaggruppaVarianti(), dbHandler.getLastListinoByVenban(venban.getId())).toTreeList()) {
                    VenbanRow row = (VenbanRow) tree.getValue();
                    // PVP rows, RE rows and products for which getEscludiByProductId(id, 0) is
                    // true are skipped. Skipped rows are neither printed nor counted in the VAT
                    // summary.
                    if (row.getTipo().equalsIgnoreCase("PVP")) continue;
                    long idProdotto = MobiposController.getIdProductByRowOnList(tree);
                    if (row.getTipo().equalsIgnoreCase("RE") || dbHandler.getEscludiByProductId(idProdotto, 0))
                        continue;
                    // Row layout is 30 for the description, 6 for the quantity and 10 for the
                    // total, giving 46. The description is cut to 30 so the columns stay aligned.
                    str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(escapeXml(String.format("%-30s", Utils.substring(row.getDescrizioneProdotto(), 30)))).append(escapeXml(String.format("%-6s", row.getQtyToPrint()))).append(String.format("%10s", Precision.round(row.getTotale(), 2, BigDecimal.ROUND_HALF_UP))).append("\" />");
                    // The summary is keyed by VAT id, and the first row of each id creates the
                    // entry. A row whose rate is not found is still printed above but adds nothing
                    // to the summary or to the totals.
                    if (!riepilogoIva.containsKey(row.getIdIva())) {
                        AliquotaIva aliquota = dbHandler.getAliquotaIvaById(row.getIdIva());
                        if (aliquota != null) {
                            // The taxable amount is taken out of the gross row total: total /
                            // (rate + 100) * 100. For example, 122.00 at 22 gives 100.00 taxable
                            // and 22.00 VAT. Sums are kept at 6 decimals so that many rows do not
                            // pile up rounding error; they are formatted only when printed.
                            double imponibile = Precision.round(row.getTotale() / (aliquota.getAliquota() + 100.0) * 100.0, 6, BigDecimal.ROUND_HALF_UP);
                            double iva = Precision.round(row.getTotale() - imponibile, 6, BigDecimal.ROUND_HALF_UP);
                            riepilogoIva.put(row.getIdIva(), new ItemResocontoIva(imponibile, iva, aliquota.getDescrizione()));
                        }
                    } else {
                        ItemResocontoIva iva = riepilogoIva.get(row.getIdIva());
                        AliquotaIva aliquota = dbHandler.getAliquotaIvaById(row.getIdIva());
                        if (aliquota != null) {
                            double imponibile = Precision.round(row.getTotale() / (aliquota.getAliquota() + 100.0) * 100.0, 6, BigDecimal.ROUND_HALF_UP);
                            double iv = Precision.round(row.getTotale() - imponibile, 6, BigDecimal.ROUND_HALF_UP);
                            iva.setImponibile(iva.getImponibile() + imponibile);
                            iva.setIva(iva.getIva() + iv);
                            riepilogoIva.put(row.getIdIva(), iva);
                        }
                    }
                }
            }
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\" />");
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("DESCRIZIONE              IMPONIBILE        IVA").append("\" />");
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\" />");
            double totaleImponibile = 0, iva = 0;
            // HashMap iteration order is not fixed, so VAT lines may come out in any order from
            // one print to the next.
            for (Map.Entry<Object, ItemResocontoIva> entry : riepilogoIva.entrySet()) {
                ItemResocontoIva item = entry.getValue();
                totaleImponibile += item.getImponibile();
                iva += item.getIva();
                // Summary layout is 25 + 10 + 11 = 46, matching the column heading above it.
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(escapeXml(String.format("%-25s", Utils.substring(item.getDescrizioneIva(), 25)))).append(String.format("%10s", Utils.decimalFormat(item.getImponibile()))).append(String.format("%11s", Utils.decimalFormat(item.getIva())));
                str.append("\" />");
            }
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\" />");
            if (fattura.isSplitPayment()) {
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("IVA VERSATA DAL COMMITTENTE AI", 46));
                str.append("\" />");
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("SENSI ART. 17-ter DPR 633~72", 46));
                str.append("\" />");
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\" />");
            }
            // These totals are rebuilt from the summed rows, not read from the invoice. The
            // invoice total is taxable plus VAT. Under split payment the amount due is the taxable
            // part only, and the VAT is shown as reversed.
            str.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(String.format("%46s", "TOTAL IMPONIBILE: " + String.format("%10s", Utils.decimalFormat(totaleImponibile)))).append("\" />");
            str.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(String.format("%46s", "TOTAL IVA: " + String.format("%10s", Utils.decimalFormat(iva)))).append("\" />");
            str.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(String.format("%46s", "TOTAL FATTURA EURO: " + String.format("%10s", Utils.decimalFormat(iva + totaleImponibile)))).append("\" />");
            if (fattura.isSplitPayment()) {
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\" />");
                str.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(String.format("%46s", "STORNO IVA SPLIT PAYMENT: " + String.format("%10s", Utils.decimalFormat(iva)))).append("\" />");
                str.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(String.format("%46s", "TOTAL A PAGARE: " + String.format("%10s", Utils.decimalFormat(totaleImponibile)))).append("\" />");
            }
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\" />");
            if (fattura.getPagamentoFTPA() != null) {
                str.append("<printNormal operatore=\"1\" font=\"1\" data=\"").append("PAGAMENTO : ").append(escapeXml(String.format("%34s", Utils.substring(fattura.getPagamentoFTPA().getDescrizione(), 34)))).append("\" />");
            }
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("").append("\" />");
            if (fattura.getNote() != null && !fattura.getNote().isEmpty()) {
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("Note fattura", 46)).append("\" />");
                // Notes are trimmed and split on line feeds. Carriage returns become spaces so
                // CRLF text leaves no stray control character. Each line is then cut into pieces
                // of 46 characters.
                String[] rows = fattura.getNote().trim().split("\n");
                for (String res : rows) {
                    for (String el : Splitter.fixedLength(46).split(res.replace("\r", " "))) {
                        str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(escapeXml(el)).append("\" />");
                    }
                }
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\" />");
            }
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("PV-PC-CASSIERE").append("\"/>");
            // Ids are left-padded with zeros to 4, 4 and 8 places. For example, sale point 12,
            // till 3 and cashier 45 give 0012-0003-00000045. Longer values are not cut.
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0')).append("-").append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')).append("-").append(String.format("%8s", cassiere.getId()).replace(' ', '0')).append("\" />");
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("").append("\" />");
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("GRAZIE E ARRIVEDERCI", 46)).append("\" />");
            // endNonFiscal must come before the closing printerNonFiscal and envelope tags so the
            // document is closed on the printer.
            str.append("<endNonFiscal operator=\"1\" />");
            str.append("</printerNonFiscal>");
            str.append("</s:Body>");
            str.append("</s:Envelope>");
            return epsonProtocol.sendCommandToPrinter(str.toString());
        } catch (Exception ex) {
            MainLogger.getInstance(mContext).writeLog("ERROR - STAMPA FATTURA RIEPILOGATIVA EPSON FP81 - " + ex.getMessage() + " - " + Arrays.toString(ex.getStackTrace()));
        }
        // Reached only when an exception was caught, and it always reports failure with the code
        // PRINTER_ERROR.
        return new EpsonFP81IIReplyPacketData(false, "PRINTER_ERROR", -1, "", 0);
    }

}
