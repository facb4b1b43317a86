package it.brasabex.mobipos.printers.rch;

import android.content.Context;

import com.google.common.base.Splitter;
import it.brasabex.library.printerlibrary.rch.RCHProtocol;
import it.brasabex.library.printerlibrary.rch.RCHReplyPackedData;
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
import it.brasabex.mobipos.models.configurazione.drawer.PagamicoConfiguration;
import it.brasabex.mobipos.models.ftpa.Fattura;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

/**
 * Holds the context, printer protocol, database and the sale point, till and activation data used
 * to fill in the printouts.
 */
public class RCHPrinter {

    private final Context mContext;
    private final RCHProtocol rchProtocol;
    private final DBHandler dbHandler;
    private final PuntoCassa pc;
    private final ActivationObject ao;
    private final PuntoVendita pv;

    /**
     * Builds one XML Service document of printer commands for a summary invoice covering several
     * receipts and sends it in a single call. It returns the printer reply, or an error reply if
     * anything throws.
     */
    public RCHReplyPackedData stampaFatturaRiepilogativa(ItemInvoicePrintable itemInvoicePrintable, JSONArray listVenban, Cassiere cassiere) {
        RCHReplyPackedData rchReplyPackedData;
        try {
            StringBuilder command = new StringBuilder();
            command.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            command.append("<Service>");
            command.append("<cmd>=o</cmd>");
            //STAMPO INTESTAZIONE
            Intestazione intestazione = dbHandler.getIntestazione(pc.getId(), 1);
            if (intestazione != null) {
                if (!intestazione.getRow1().trim().isEmpty())
                    command.append("<cmd>=\"/(")
                            .append(Utils.centerString(intestazione.getRow1().trim(), 48))
                            .append(")")
                            .append("*2")
                            .append("</cmd>");
                if (!intestazione.getRow2().trim().isEmpty())
                    command.append("<cmd>=\"/(")
                            .append(Utils.centerString(intestazione.getRow2().trim(), 48))
                            .append(")")
                            .append("</cmd>");
                if (!intestazione.getRow3().trim().isEmpty())
                    command.append("<cmd>=\"/(")
                            .append(Utils.centerString(intestazione.getRow3().trim(), 48))
                            .append(")")
                            .append("</cmd>");
                if (!intestazione.getRow4().trim().isEmpty())
                    command.append("<cmd>=\"/(")
                            .append(Utils.centerString(intestazione.getRow4().trim(), 48))
                            .append(")")
                            .append("</cmd>");
                if (!intestazione.getRow5().trim().isEmpty())
                    command.append("<cmd>=\"/(")
                            .append(Utils.centerString(intestazione.getRow5().trim(), 48))
                            .append(")")
                            .append("</cmd>");
            }

            command.append("<cmd>=\"/(Spett.le)</cmd>");

            // The customer name is cut into 48-character pieces so that each piece fits one
            // printer line.
            for (String line : Utils.SplitStringIntoArrayFixedLength(itemInvoicePrintable.getClienteFattura().getDescrizione(), 48)) {
                command.append("<cmd>=\"/(")
                        .append(line)
                        .append(")")
                        .append("</cmd>");
            }

            for (String line : itemInvoicePrintable.getClienteFattura().getIndirizzoInfoToPrintArray(48)) {
                command.append("<cmd>=\"/(")
                        .append(line)
                        .append(")")
                        .append("</cmd>");
            }

            // CF and PIVA lines appear only when the trimmed value is non-empty.
            if (!itemInvoicePrintable.getClienteFattura().getCf().trim().isEmpty()) {
                command.append("<cmd>=\"/(")
                        .append("CF: ")
                        .append(itemInvoicePrintable.getClienteFattura().getCf())
                        .append(")")
                        .append("</cmd>");
            }

            if (!itemInvoicePrintable.getClienteFattura().getPiva().trim().isEmpty()) {
                command.append("<cmd>=\"/(")
                        .append("PIVA: ")
                        .append(itemInvoicePrintable.getClienteFattura().getPiva())
                        .append(")")
                        .append("</cmd>");
            }

            // The administrative reference prints as a label line followed by the value on its own
            // line.
            if (!StringUtils.isEmpty(itemInvoicePrintable.getFtPaData().getRiferimentoAmministrativo().getRiferimento())) {
                command.append("<cmd>=\"/(")
                        .append(mContext.getString(R.string.rifAmministrativo))
                        .append(")")
                        .append("</cmd>");

                command.append("<cmd>=\"/(")
                        .append(itemInvoicePrintable.getFtPaData().getRiferimentoAmministrativo().getRiferimento())
                        .append(")")
                        .append("</cmd>");
            }

            command.append("<cmd>=\"/( )</cmd>");
            command.append("<cmd>=\"/( )</cmd>");

            // Credit note is tested before proforma, so an item flagged as both prints as a credit
            // note.
            if (itemInvoicePrintable.isNotaCredito()) {
                command.append("<cmd>=\"/(")
                        .append("NOTA DI CREDITO NUM. ")
                        .append(itemInvoicePrintable.getNumeroFattura())
                        .append("/")
                        .append(itemInvoicePrintable.getSerieFattura())
                        .append(" del ")
                        .append(itemInvoicePrintable.getDataFattura())
                        .append(")")
                        .append("</cmd>");
            } else if (itemInvoicePrintable.isProforma()) {
                command.append("<cmd>=\"/(")
                        .append("PROFORMA NUM. ")
                        .append(itemInvoicePrintable.getNumeroFattura())
                        .append("/")
                        .append(itemInvoicePrintable.getSerieFattura())
                        .append(" del ")
                        .append(itemInvoicePrintable.getDataFattura())
                        .append(")")
                        .append("</cmd>");
            } else {
                command.append("<cmd>=\"/(")
                        .append("FATTURA NUM. ")
                        .append(itemInvoicePrintable.getNumeroFattura())
                        .append("/")
                        .append(itemInvoicePrintable.getSerieFattura())
                        .append(" del ")
                        .append(itemInvoicePrintable.getDataFattura())
                        .append(")")
                        .append("</cmd>");
            }

            if (!StringUtils.isEmpty(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getTipoContratto())) {

                // The contract type is matched case-insensitively against Fattura.TYPE_CONTRATTO,
                // and the same index is read from R.array.tipoContratto. The two lists must stay
                // in the same order.
                int index = Utils.findItem(Fattura.TYPE_CONTRATTO, item -> item.equalsIgnoreCase(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getTipoContratto()));
                String[] tipo_contratto = mContext.getResources().getStringArray(R.array.tipoContratto);
                String descrizione = tipo_contratto[index];

                // The contract date is appended only when present, formatted with the device's
                // current date pattern.
                if (!StringUtils.isEmpty(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getDataContratto())) {
                    descrizione += mContext.getString(R.string.del) +
                            DateController.getInstance(mContext).toCurrentPatternData(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getDataContratto());
                }

                command.append("<cmd>=\"/(")
                        .append(descrizione)
                        .append(")")
                        .append("</cmd>");
            }

            if (!StringUtils.isEmpty(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getIdentificativoContratto())) {
                command.append("<cmd>=\"/(")
                        .append("Indentificativo : ")
                        .append(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getIdentificativoContratto())
                        .append(")")
                        .append("</cmd>");
            }

            if (!StringUtils.isEmpty(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getCodiceCommessaConvenzione())) {
                command.append("<cmd>=\"/(")
                        .append("Commessa/Convenzione : ")
                        .append(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getCodiceCommessaConvenzione())
                        .append(")")
                        .append("</cmd>");
            }

            if (!StringUtils.isEmpty(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getCup())) {
                command.append("<cmd>=\"/(")
                        .append("CUP : ")
                        .append(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getCup())
                        .append(")")
                        .append("</cmd>");
            }

            if (!StringUtils.isEmpty(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getCig())) {
                command.append("<cmd>=\"/(")
                        .append("CIG : ")
                        .append(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getCig())
                        .append(")")
                        .append("</cmd>");
            }

            command.append("<cmd>=\"/( )</cmd>");

            command.append("<cmd>=\"/(------------------------------------------------)</cmd>");
            command.append("<cmd>=\"/(DESCRIZIONE                     Q.TA       TOTAL)</cmd>");
            command.append("<cmd>=\"/(------------------------------------------------)</cmd>");
            HashMap<Long, ItemResocontoIva> listaResoconto = new HashMap<>();
            // listVenban holds receipt ids read as longs. A blank line separates receipts, but
            // none is printed before the first.
            for (int i = 0; i < listVenban.length(); i++) {
                Venban venban;
                if (i != 0)
                    command.append("<cmd>=\"/( )</cmd>");
                venban = dbHandler.getVenbanByIdVenban(listVenban.getLong(i));
                command.append("<cmd>=\"/(")
                        .append(String.format("%-48s", "Rif. Sc. num. " + venban.getNumero() + " del " + DateController.getInstance(mContext).toCurrentPatternData(venban.getData())))
                        .append(")").append("</cmd>");
                // The rows are grouped using the point of sale's variant-grouping setting and the
                // last price list of that receipt.
                TreeNode treeNode = MobiposController.raggruppaMovimenti(dbHandler.getVenbanRowsBy(venban.getId()), pv.isRaggruppaVarianti(), dbHandler.getLastListinoByVenban(venban.getId()));
                for (TreeNode node : treeNode.toTreeList()) {
                    VenbanRow riga = (VenbanRow) node.getValue();
                    // PVP rows are skipped entirely, both from the printout and from the totals.
                    if (riga.getTipo().equalsIgnoreCase("PVP"))
                        continue;
                    long prod_id = MobiposController.getIdProductByRowOnList(node);
                    // RE rows and products flagged as excluded are neither printed nor counted in
                    // the VAT summary.
                    if (!riga.getTipo().equalsIgnoreCase("RE") && !dbHandler.getEscludiByProductId(prod_id, 0)) {
                        // The columns are 32 + 6 + 10 = 48 wide, matching the
                        // DESCRIZIONE/Q.TA/TOTAL header above.
                        command
                                .append("<cmd>=\"/(")
                                .append(String.format("%-32s", riga.getDescrizioneProdottoEcr(33)))
                                .append(String.format("%-6s", riga.getQtyToPrint()))
                                .append(String.format("%10s", Precision.round(riga.getTotale(), 2, 4)))
                                .append(")</cmd>");

                        //INSERISCO RIGA CORRENTE NELL'ARRAY DEL RESOCONTO
                        if (!listaResoconto.containsKey(riga.getIdIva())) {
                            AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById(riga.getIdIva());
                            if (aliquotaIva != null) {
                                // The gross row total is split back into net and VAT from the
                                // rate. For example, a total of 122 at rate 22 gives 122 / 122 *
                                // 100 = 100 net and 22 VAT. Both are rounded to six places, so
                                // that many rows can be summed before the summary formats them.
                                double imponibile = Precision.round((riga.getTotale() / (aliquotaIva.getAliquota() + 100d)) * 100d, 6, 4);
                                double iva = Precision.round(riga.getTotale() - imponibile, 6, 4);
                                listaResoconto.put(riga.getIdIva(), new ItemResocontoIva(imponibile, iva, aliquotaIva.getDescrizione()));
                            }
                        } else {
                            ItemResocontoIva resoconto = listaResoconto.get(riga.getIdIva());
                            AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById(riga.getIdIva());
                            if (aliquotaIva != null) {
                                double imponibile = Precision.round((riga.getTotale() / (aliquotaIva.getAliquota() + 100d)) * 100d, 6, 4);
                                double iva = Precision.round(riga.getTotale() - imponibile, 6, 4);
                                resoconto.setImponibile(resoconto.getImponibile() + imponibile);
                                resoconto.setIva(resoconto.getIva() + iva);
                                listaResoconto.put(riga.getIdIva(), resoconto);
                            }
                        }
                    }
                }
            }

            //STAMPO IL RESOCONTO IVA
            command.append("<cmd>=\"/(------------------------------------------------)</cmd>");
            command.append("<cmd>=\"/(DESCRIZIONE                IMPONIBILE        IVA)</cmd>");
            command.append("<cmd>=\"/(------------------------------------------------)</cmd>");

            // The invoice totals come only from the VAT summary, not from the printed row totals.
            double totale_imponibile = 0.00d;
            double totale_iva = 0.00d;

            for (Map.Entry<Long, ItemResocontoIva> iteratore : listaResoconto.entrySet()) {
                ItemResocontoIva value = iteratore.getValue();
                totale_imponibile += value.getImponibile();
                totale_iva += value.getIva();
                // The columns are 27 + 10 + 11 = 48 wide, matching the IMPONIBILE/IVA header. The
                // map is a HashMap, so the order of the VAT lines is not fixed.
                command.append("<cmd>=\"/(")
                        .append(String.format("%-27s", Utils.substring(value.getDescrizioneIva(), 27)))
                        .append(String.format("%10s", Utils.decimalFormat(value.getImponibile())))
                        .append(String.format("%11s", Utils.decimalFormat(value.getIva())))
                        .append(")</cmd>");
            }
            command.append("<cmd>=\"/(------------------------------------------------)</cmd>");

            if (itemInvoicePrintable.isSplitPayment()) {
                command.append("<cmd>=\"/(")
                        .append(Utils.centerString("IVA VERSATA DAL COMMITTENTE AI", 48))
                        .append(")</cmd>");

                command.append("<cmd>=\"/(")
                        .append(Utils.centerString("SENSI ART. 17-ter DPR 633~72", 48))
                        .append(")</cmd>");

                command.append("<cmd>=\"/(------------------------------------------------)</cmd>");
            }

            // %48s right-aligns the label plus its 10-wide amount against the 48-character line.
            command.append("<cmd>=\"/(")
                    .append(String.format("%48s", "TOTAL IMPONIBILE: " + String.format("%10s", Utils.decimalFormat(totale_imponibile))))
                    .append(")</cmd>");
            command.append("<cmd>=\"/(")
                    .append(String.format("%48s", "TOTAL IVA: " + String.format("%10s", Utils.decimalFormat(totale_iva))))
                    .append(")</cmd>");
            // The closing "*2" is the same suffix used on the first header row. It is placed here
            // only when this is the last total printed.
            command.append("<cmd>=\"/(")
                    .append(String.format("%48s", "TOTAL FATTURA EURO: " + String.format("%10s", Utils.decimalFormat((totale_imponibile + totale_iva)))))
                    .append(itemInvoicePrintable.isSplitPayment() ? ")" : ")*2")
                    .append("</cmd>");

            // With split payment the VAT is shown as reversed, and the amount due is the net total
            // only. The "*2" suffix moves to this line, so only one total line carries it.
            if (itemInvoicePrintable.isSplitPayment()) {

                command.append("<cmd>=\"/(------------------------------------------------)</cmd>");
                command.append("<cmd>=\"/(")
                        .append(String.format("%48s", "STORNO IVA SPLIT PAYMENT: " + String.format("%10s", Utils.decimalFormat(totale_iva))))
                        .append(")</cmd>");
                command.append("<cmd>=\"/(")
                        .append(String.format("%48s", "TOTAL A PAGARE: " + String.format("%10s", Utils.decimalFormat(totale_imponibile))))
                        .append(")*2</cmd>");
            }

            command.append("<cmd>=\"/(------------------------------------------------)</cmd>");

            // The payment description is cut to 36 characters to fit next to the 12-wide label.
            if (itemInvoicePrintable.getPagamentoFTPA() != null) {
                command.append("<cmd>=\"/(")
                        .append(String.format("%12s", "PAGAMENTO : "))
                        .append(String.format("%36s", Utils.substring(itemInvoicePrintable.getPagamentoFTPA().getDescrizione(), 36)))
                        .append(")</cmd>");
            }
            command.append("<cmd>=\"/( )</cmd>");

            if (itemInvoicePrintable.getNote() != null && !itemInvoicePrintable.getNote().isEmpty()) {
                command.append("<cmd>=\"/(")
                        .append(Utils.centerString("Note fattura", 48))
                        .append(")</cmd>");

                // Notes are split on newlines, carriage returns become spaces, and each line is
                // cut into 48-character chunks.
                for (String linea : itemInvoicePrintable.getNote().trim().split("\n")) {
                    Iterable<String> split = Splitter.fixedLength(48).split(linea.replace("\r", " "));
                    for (String riga : split) {
                        command.append("<cmd>=\"/(")
                                .append(riga)
                                .append(")</cmd>");
                    }
                }

                command.append("<cmd>=\"/(------------------------------------------------)</cmd>");

            }

            command.append("<cmd>=\"/( )</cmd>");
            command.append("<cmd>=\"/(------------------------------------------------)</cmd>");

            // A proforma prints only the notice that an electronic invoice will follow. Other
            // documents print the paper-copy notice instead.
            if (itemInvoicePrintable.isProforma()) {
                command.append("<cmd>=\"/(")
                        .append(Utils.centerString("SEGUE FATTURA ELETTRONICA", 48))
                        .append(")</cmd>");
            } else {
                command.append("<cmd>=\"/(")
                        .append(Utils.centerString("COPIA CARTACEA FATT. ELETTRONICA", 48))
                        .append(")</cmd>");

                command.append("<cmd>=\"/(")
                        .append(Utils.centerString("GENERATA IN FORMATO XML (FPR12)", 48))
                        .append(")</cmd>");

                command.append("<cmd>=\"/(")
                        .append(Utils.centerString("SECONDO DISP. D.L. 127 5-8-2015", 48))
                        .append(")</cmd>");

                command.append("<cmd>=\"/(")
                        .append(Utils.centerString("E SUCCESSIVE MODIFICAZIONI", 48))
                        .append(")</cmd>");

                command.append("<cmd>=\"/(------------------------------------------------)</cmd>");

                command.append("<cmd>=\"/(")
                        .append(Utils.centerString("COPIA CARTACEA", 48))
                        .append(")</cmd>");

                command.append("<cmd>=\"/(")
                        .append(Utils.centerString("SENZA VALIDITA' FISCALE", 48))
                        .append(")</cmd>");
            }

            command.append("<cmd>=\"/(------------------------------------------------)</cmd>");
            command.append("<cmd>=\"/( )</cmd>");
            command.append("<cmd>=\"/(PV-PC-CASSIERE)</cmd>");
            // The ids are left-padded with zeros to 4, 4 and 8 digits. For example, 3, 12 and 45
            // print as 0003-0012-00000045. Longer ids are not cut.
            command.append("<cmd>=\"/(")
                    .append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0'))
                    .append("-")
                    .append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0'))
                    .append("-")
                    .append(String.format("%8s", cassiere.getId()).replace(' ', '0'))
                    .append(")</cmd>");
            command.append("<cmd>=\"/( )</cmd>");

            command.append("<cmd>=\"/(")
                    .append(Utils.centerString("GRAZIE E ARRIVEDERCI", 48))
                    .append(")</cmd>");

            command.append("<cmd>=o</cmd>");
            command.append("</Service>");

            rchReplyPackedData = rchProtocol.sendCommandToPrinter(command.toString());

            // The POS receipt prints only after the invoice has been sent, and whatever the
            // printer replied. It needs either the electronic payments module with a POS
            // configuration, or a Pagamico drawer flagged as a bank POS, and in both cases a
            // non-null list of paid electronic payments.
            if (((ao.isModuloPagamentiElettronici() &&
                    pc.getAbstractPosConfiguration() != null) || (pc.getDrawerConfiguration() != null &&
                    pc.getDrawerConfiguration() instanceof PagamicoConfiguration &&
                    ((PagamicoConfiguration) pc.getDrawerConfiguration()).isPosBancario())) &&
                    itemInvoicePrintable.getElectronicPaymentsPaid() != null) {
                printRicevutaPos(itemInvoicePrintable.getElectronicPaymentsPaid());
            }
        } catch (Exception e) {
            // Any exception is logged and turned into a reply with -2 in the fourth field, so
            // callers never see the exception. This includes a failed receipt lookup, a JSON read
            // or the POS receipt. If the failure comes from printRicevutaPos, the invoice has
            // already printed, but its printer reply is replaced by this error reply.
            MainLogger.getInstance(mContext).writeLog("ERROR - RISTAMPA FATTURA RIEPILOGATIVA RCH - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            rchReplyPackedData = new RCHReplyPackedData(0, 0, 0, -2, 0);
        }
        return rchReplyPackedData;
    }
}
