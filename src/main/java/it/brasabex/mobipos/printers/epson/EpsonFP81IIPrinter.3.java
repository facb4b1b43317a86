package it.brasabex.mobipos.printers.epson;

import android.content.Context;

import com.google.common.base.Splitter;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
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
import it.brasabex.mobipos.models.vendite.VenbanExtraPrint;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the XML command stream for an Epson printer that prints an invoice as a non-fiscal
 * document. Every text line is padded or cut to 46 characters, the width used throughout.
 */
public class EpsonFP81IIPrinter {

    private final ActivationObject ao;

    private final PuntoVendita pv;

    private final PuntoCassa pc;

    private final Context mContext;

    private final DBHandler dbHandler;

    /**
     * Stampa Fattura
     * Opzione copiaCliente
     * 0 - Stampa Fattura normale
     * 1 - Stampa copia extra
     *
     * @param f            Dati fattura
     * @param venban       Dati Scontrino
     * @param global       Cassiere
     * @param copiaCliente Indica se la copia in stampa deve essere cliente o fiscale
     */
    public StringBuilder getBodyStampaFattura(final ItemInvoicePrintable f, final Venban venban, final Cassiere global, final int copiaCliente) {
        final StringBuilder sb = new StringBuilder();
        sb.append("<printerNonFiscal><beginNonFiscal operator=\"1\" /><displayText operator=\"1\" data=\"Stampa in corso...\"/>");
        final TreeNode venbanRows = dbHandler.getVenbanRowsBy(venban.getId());
        final Intestazione intestazione = dbHandler.getIntestazione(pc.getId(), 1);
        if (intestazione != null) {
            // Blank header rows are skipped. The spacer line after the header is printed only when
            // a header exists at all.
            if (!intestazione.getRow1().trim().isEmpty())
                sb.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(Utils.centerString(intestazione.getRow1(), 46)).append("\" />");
            if (!intestazione.getRow2().trim().isEmpty())
                sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString(intestazione.getRow2(), 46)).append("\" />");
            if (!intestazione.getRow3().trim().isEmpty())
                sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString(intestazione.getRow3(), 46)).append("\" />");
            if (!intestazione.getRow4().trim().isEmpty())
                sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString(intestazione.getRow4(), 46)).append("\" />");
            if (!intestazione.getRow5().trim().isEmpty())
                sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString(intestazione.getRow5(), 46)).append("\" />");
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
        }
        // Only the value 1 adds the "COPIA CLIENTE" heading. Any other value prints the plain
        // invoice.
        if (copiaCliente == 1) {
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"\" /><printNormal operator=\"1\" font=\"2\" data=\"");
            sb.append(Utils.centerString("COPIA CLIENTE", 46)).append("\" /><printNormal operator=\"1\" font=\"1\" data=\"\" />");
        }

        sb.append("<printNormal operator=\"1\" font=\"1\" data=\"Spett.le\" />");
        // The customer name is upper-cased and wrapped into 46-character rows so that no printed
        // line overflows.
        for (String row : Utils.SplitStringIntoArrayFixedLength(f.getClienteFattura().getDescrizione().toUpperCase(Locale.getDefault()), 46))
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(row).append("\" />");
        for (String row : f.getClienteFattura().getIndirizzoInfoToPrintArray(46))
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(row).append("\" />");
        if (!f.getClienteFattura().getCf().trim().isEmpty())
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"CF: ").append(f.getClienteFattura().getCf()).append("\" />");
        if (!f.getClienteFattura().getPiva().trim().isEmpty())
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"PIVA: ").append(f.getClienteFattura().getPiva()).append("\" />");

        if (!StringUtils.isEmpty(f.getFtPaData().getRiferimentoAmministrativo().getRiferimento())) {
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(mContext.getString(R.string.rifAmministrativo)).append("\" />")
                    .append("<printNormal operator=\"1\" font=\"1\" data=\"");
            sb.append(f.getFtPaData().getRiferimentoAmministrativo().getRiferimento()).append("\" />");
        }

        sb.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
        // The credit-note check comes first, so a document flagged as both credit note and
        // proforma prints as a credit note.
        if (f.isNotaCredito()) {
            sb.append("<printNormal operator=\"1\" font=\"2\" data=\"NOTA DI CREDITO NUM. ")
                    .append(f.getNumeroFattura())
                    .append("/")
                    .append(f.getSerieFattura())
                    .append(" DEL ")
                    .append(f.getDataFattura())
                    .append("\" />");
        } else if (f.isProforma()) {
            sb.append("<printNormal operator=\"1\" font=\"2\" data=\"PROFORMA NUM. ")
                    .append(f.getNumeroFattura())
                    .append("/")
                    .append(f.getSerieFattura())
                    .append(" DEL ")
                    .append(f.getDataFattura())
                    .append("\" />");

        } else {
            sb.append("<printNormal operator=\"1\" font=\"2\" data=\"FATTURA NUM. ")
                    .append(f.getNumeroFattura())
                    .append("/")
                    .append(f.getSerieFattura())
                    .append(" DEL ")
                    .append(f.getDataFattura())
                    .append("\" />");
        }

        if (!StringUtils.isEmpty(f.getFtPaData().getRiferimentoContratto().getTipoContratto())) {
            // The index found in Fattura.TYPE_CONTRATTO is used to pick the label from
            // R.array.tipoContratto. Both arrays must keep the same order and length.
            int i = Utils.findItem(Fattura.TYPE_CONTRATTO, (String item) -> item.equalsIgnoreCase(f.getFtPaData().getRiferimentoContratto().getTipoContratto()));
           final String contratto;
            if (StringUtils.isEmpty(f.getFtPaData().getRiferimentoContratto().getDataContratto())) {
                contratto = mContext.getResources().getStringArray(R.array.tipoContratto)[i];
            } else {
                contratto = mContext.getResources().getStringArray(R.array.tipoContratto)[i] + mContext.getString(R.string.del) + DateController.getInstance(mContext).toCurrentPatternData(f.getFtPaData().getRiferimentoContratto().getDataContratto());
            }
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(contratto).append("\" />");
        }
        if (!StringUtils.isEmpty(f.getFtPaData().getRiferimentoContratto().getIdentificativoContratto())) {
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append("Indentificativo : ").append(f.getFtPaData().getRiferimentoContratto().getIdentificativoContratto())
                    .append("\" />");
        }
        if (!StringUtils.isEmpty(f.getFtPaData().getRiferimentoContratto().getCodiceCommessaConvenzione())) {
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append("Commessa/Convenzione : ").append(f.getFtPaData().getRiferimentoContratto().getCodiceCommessaConvenzione())
                    .append("\" />");
        }
        if (!StringUtils.isEmpty(f.getFtPaData().getRiferimentoContratto().getCup())) {
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append("CUP : ").append(f.getFtPaData().getRiferimentoContratto().getCup())
                    .append("\" />");
        }
        if (!StringUtils.isEmpty(f.getFtPaData().getRiferimentoContratto().getCig())) {
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append("CIG : ").append(f.getFtPaData().getRiferimentoContratto().getCig())
                    .append("\" />");
        }
        // The header widths match the row format below: 6 for quantity, 1 space, 26 for
        // description, 9 for total and 4 for the VAT id, 46 in all.
        sb.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />")
                .append("<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />")
                .append("<printNormal operator=\"1\" font=\"1\" data=\"")
                .append("  Q.TA DESCRIZIONE                   TOTAL  CI")
                .append("\" />")
                .append("<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />");

        // Keyed by VAT id. This map collects the taxable base and the tax from product rows, tips
        // and deposits, and it alone feeds the summary and the three totals.
        final HashMap<Integer, ItemResocontoIva> resoContoIva = new HashMap<>();
        //---- Stampa riga del venbanTot ----//
        if (!f.isDiretta()) {
            // Reference line for the originating receipt: 12 + 23 + 11 = 46 columns. The amount
            // shown is the receipt total minus its tobacco payments.
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-12s", DateController.getInstance(mContext).toCurrentPatternData(venban.getData())))
                    .append(String.format("%-23s", "Sc. num. " + venban.getNumero()))
                    .append(String.format("%11s", Utils.decimalFormat(((venban.getTotale()) - dbHandler.getTotaleTabacchiPagamento(venban)))))
                    .append("\" />");
            //----------------------------------------------------//
        }

        //---- Stampa Righe scontrino ----//
        for (final TreeNode rowTN : MobiposController.raggruppaMovimenti(venbanRows, pv.isRaggruppaVarianti(), dbHandler.getLastListinoByVenban(venban.getId())).toTreeList()) {
            final VenbanRow r = (VenbanRow) rowTN.getValue();
            // PVP rows are neither printed nor counted in the VAT summary.
            if (r.getTipo().equalsIgnoreCase("PVP"))
                continue;
            final long idProduct = MobiposController.getIdProductByRowOnList(rowTN);
            // RE rows and products flagged by getEscludiByProductId are left out of both the
            // printed lines and the VAT summary.
            if (!r.getTipo().equalsIgnoreCase("RE") && !dbHandler.getEscludiByProductId(idProduct, 0)) {
                // Discount rows print without a quantity. The extra space and the 8-wide total
                // keep the line at 46 columns. These rows still feed the VAT summary below.
                if (r.getTipo().equalsIgnoreCase("SC") || r.getTipo().equalsIgnoreCase("SCF") || r.getTipo().equalsIgnoreCase("SCC")) {
                    sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%6s", " "))
                            .append(" ")
                            .append(String.format("%-26s", Utils.substring(r.getDescrizioneProdottoEcr(), 26)))
                            .append(" ")
                            .append(String.format("%8s", Utils.decimalFormat(r.getTotale())))
                            .append(String.format("%4s", r.getIdIva()))
                            .append("\" />");
                } else {
                    // The description sits inside an XML attribute, so "&" is escaped as "&amp;"
                    // before the text is cut to 26 characters.
                    sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%6s", r.getQtyToPrint()))
                            .append(" ")
                            .append(String.format("%-26s", Utils.substring(Utils.replaceChar(r.getDescrizioneProdottoEcr(), "&", "&amp;"), 26)))
                            .append(String.format("%9s", Utils.decimalFormat(r.getTotale())))
                            .append(String.format("%4s", r.getIdIva()))
                            .append("\" />");
                    // The prices are compared exactly, so any difference prints the discount line.
                    // For example, qty 2 at 5.00 discounted to 4.50 prints "-1.00".
                    if (r.getPrezzo() != r.getPrezzoScontato()) {
                        sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                                .append(String.format("%6s", " "))
                                .append(" ")
                                .append(String.format("%8s", "-" + Utils.decimalFormat((r.getQty() * (r.getPrezzo() - r.getPrezzoScontato())))))
                                .append(String.format("%4s", " "))
                                .append("\" />");
                    }
                }
                // The first row for a VAT id creates the entry and later rows add to it. If the
                // rate is not found, the row is still printed but adds nothing to the summary, so
                // the summary can differ from the printed rows.
                if (!resoContoIva.containsKey(r.getIdIva())) {
                    final AliquotaIva ai = dbHandler.getAliquotaIvaById(r.getIdIva());
                    if (ai != null) {
                        // This splits a VAT-inclusive total into base and tax. For example, 122.00
                        // at 22% gives 122 / 122 * 100 = 100.00 base and 22.00 tax. Each row is
                        // rounded before it is summed, so the totals are sums of rounded parts.
                        double imponibile = Precision.round(((r.getTotale() / (ai.getAliquota() + 100)) * 100), 6, 4);
                        double iva = Precision.round((r.getTotale() - imponibile), 6, 4);
                        resoContoIva.put(r.getIdIva(), new ItemResocontoIva(imponibile, iva, ai.getDescrizione()));

                    }
                } else {
                    ItemResocontoIva ri = resoContoIva.get(r.getIdIva());
                    final AliquotaIva ai = dbHandler.getAliquotaIvaById(r.getIdIva());
                    if (ai != null) {
                        double imponibile = Precision.round(((r.getTotale() / (ai.getAliquota() + 100)) * 100), 6, 4);
                        double iva = Precision.round((r.getTotale() - imponibile), 6, 4);
                        ri.setImponibile(ri.getImponibile() + imponibile);
                        ri.setIva(ri.getIva() + iva);
                        resoContoIva.put(r.getIdIva(), ri);
                    }
                }
            }
        }
        //-------------------------------//

        //----------------------------------------------------//
        //-------        Eventuale manche                    -//
        //----------------------------------------------------//

        final List<VenbanExtraPrint> manceVenbani = dbHandler.getExtraManceByVenbanId(venban.getId());
        // Tips always print with quantity 1 and the localized "mancia" label, whether or not their
        // VAT rate exists.
        for (VenbanExtraPrint vep : manceVenbani) {
            final AliquotaIva ai = dbHandler.getAliquotaIvaById(vep.getIdIva());
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%6s", 1))
                    .append(" ")
                    .append(String.format("%-26s", Utils.substring((Utils.replaceChar(mContext.getString(R.string.mancia), "&", "&amp;")), 26)))
                    .append(String.format("%9s", Utils.decimalFormat(vep.getTotale())))
                    .append(String.format("%4s", vep.getIdIva()))
                    .append("\" />");
            // If the rate is not found, control reaches the else branch. There, nothing is added
            // because ai is null, so the tip prints but stays out of the summary.
            if (ai != null && !resoContoIva.containsKey(ai.getId())) {
                if (ai != null) {
                    double imponibile = Precision.round(((vep.getTotale() / (ai.getAliquota() + 100)) * 100), 6, 4);
                    double iva = Precision.round((vep.getTotale() - imponibile), 6, 4);
                    resoContoIva.put(vep.getIdIva(), new ItemResocontoIva(imponibile, iva, ai.getDescrizione()));

                }
            } else {
                ItemResocontoIva ri = resoContoIva.get(vep.getIdIva());
                if (ai != null) {
                    double imponibile = Precision.round(((vep.getTotale() / (ai.getAliquota() + 100)) * 100), 6, 4);
                    double iva = Precision.round((vep.getTotale() - imponibile), 6, 4);
                    ri.setImponibile(ri.getImponibile() + imponibile);
                    ri.setIva(ri.getIva() + iva);
                    resoContoIva.put(vep.getIdIva(), ri);
                }
            }
        }
        //----------------------------------------------------//
        //----------------------------------------------------//


        //----------------------------------------------------//
        //-------        Eventuale acconto transazione       -//
        //----------------------------------------------------//

        final List<VenbanExtraPrint> accontiVenbani = dbHandler.getExtraAccontoByVenbanId(venban.getId());
        for (VenbanExtraPrint vep : accontiVenbani) {
            final AliquotaIva ai = dbHandler.getAliquotaIvaById(vep.getIdIva());
            // Unlike tips, a deposit whose VAT rate is not found is not printed at all.
            if (ai != null) {
                sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                        .append(String.format("%6s", " "))
                        .append(" ")
                        .append(String.format("%-26s", Utils.substring(mContext.getString(R.string.acconto), 26)))
                        .append(" ")
                        .append(String.format("%8s", Utils.decimalFormat(vep.getTotale())))
                        .append(String.format("%4s", ai.getId()))
                        .append("\" />");
                if (!resoContoIva.containsKey(ai.getId())) {
                    double imponibile = Precision.round(((vep.getTotale() / (ai.getAliquota() + 100)) * 100), 6, 4);
                    double iva = Precision.round((vep.getTotale() - imponibile), 6, 4);
                    resoContoIva.put(vep.getIdIva(), new ItemResocontoIva(imponibile, iva, ai.getDescrizione()));
                } else {
                    ItemResocontoIva ri = resoContoIva.get(vep.getIdIva());
                    // The guard keeps a missing entry from stopping the print. In that case the
                    // deposit is printed but not summed.
                    if (ri != null) {
                        double imponibile = Precision.round(((vep.getTotale() / (ai.getAliquota() + 100)) * 100), 6, 4);
                        double iva = Precision.round((vep.getTotale() - imponibile), 6, 4);
                        ri.setImponibile(ri.getImponibile() + imponibile);
                        ri.setIva(ri.getIva() + iva);
                        resoContoIva.put(vep.getIdIva(), ri);
                    }
                }
            }
        }
        //----------------------------------------------------//
        //----------------------------------------------------//


        sb.append("<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />")
                .append("<printNormal operator=\"1\" font=\"1\" data=\"")
                .append(" CI  DESCRIZIONE           IMPONIBILE      IVA")
                .append("\" />")
                .append("<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />");
        // The totals come from the VAT summary, not from the receipt total. Anything left out of
        // the map above is missing from them.
        double totImp = 0;
        double totIva = 0;

        // HashMap iteration order is not specified, so the VAT rows are not guaranteed to print in
        // id order.
        for (HashMap.Entry<Integer, ItemResocontoIva> ivaItemMap : resoContoIva.entrySet()) {
            ItemResocontoIva ivaItem = ivaItemMap.getValue();
            totImp += ivaItem.getImponibile();
            totIva += ivaItem.getIva();
            // The row is laid out as 3 + 2 + 22 + 10 + 9 columns, which makes 46.
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%3s", ivaItemMap.getKey()))
                    .append("  ")
                    .append(String.format("%-22s", Utils.substring(ivaItem.getDescrizioneIva(), 24)))
                    .append(String.format("%10s", Utils.decimalFormat(ivaItem.getImponibile())))
                    .append(String.format("%9s", Utils.decimalFormat(ivaItem.getIva())))
                    .append("\" />");
        }

        sb.append("<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />");

        //Split payment
        if (f.isSplitPayment()) {
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("IVA VERSATA DAL COMMITTENTE AI", 46)).append("\" />");
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("SENSI ART. 17-ter DPR 633~72", 46)).append("\" />");
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />");
        }

        // Each total label and its 10-wide amount are right-aligned within 46 columns.
        sb.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                .append(String.format("%46s", "TOTAL IMPONIBILE: " + String.format("%10s", Utils.decimalFormat(totImp))))
                .append("\" />");

        sb.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                .append(String.format("%46s", "TOTAL IVA: " + String.format("%10s", Utils.decimalFormat(totIva))))
                .append("\" />");

        // The invoice total is the base plus the tax. For example, 100.00 + 22.00 = 122.00.
        sb.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                .append(String.format("%46s", "TOTAL FATTURA EURO: " + String.format("%10s", Utils.decimalFormat(totImp + totIva))))
                .append("\" />");

        //Split payment
        if (f.isSplitPayment()) {
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />");
            sb.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                    .append(String.format("%46s", "STORNO IVA SPLIT PAYMENT: " + String.format("%10s", Utils.decimalFormat(totIva))))
                    .append("\" />");
            sb.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                    .append(String.format("%46s", "TOTAL A PAGARE: " + String.format("%10s", Utils.decimalFormat(totImp))))
                    .append("\" />");
        }


        sb.append("<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />");
        if (f.getPagamentoFTPA() != null) {
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"PAGAMENTO : \" />")
                    .append("<printNormal operatore=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-46s", Utils.substring(f.getPagamentoFTPA().getDescrizione(), 46)))
                    .append("\" />");
        }

        sb.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
        //---------------------------------------------------------//
        //-------       Stampa eventuali note                    --//
        //---------------------------------------------------------//
        if (f.getNote() != null && !f.getNote().isEmpty()) {
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("Note fattura", 46)).append("\" />");
            // Notes are split on newlines, and any carriage returns are turned into spaces. Each
            // line is then cut into 46-character chunks by Guava's Splitter.fixedLength, so the
            // last chunk of a line may be shorter.
            for (String str : f.getNote().trim().split("\n")) {
                for (String row : Splitter.fixedLength(46)
                        .split(str.replace("\r", " ")))
                    sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(row).append("\" />");
            }
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />");
        }
        //---------------------------------------------------------//

        sb.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />")
                .append("<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />");
        // The point-of-sale setting chooses the footer: either the notice that an electronic
        // invoice follows, or the notice that this paper copy has no fiscal validity.
        if (pc.getFatturaProforma()) {
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("SEGUE FATTURA ELETTRONICA", 46)).append("\" />");
        } else {
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("COPIA CARTACEA FATT .ELETTRONICA", 46)).append("\" />");
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("GENERATA IN FORMATO XML  (FPR12)", 46)).append("\" />");
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("SECONDO DISP. D.L.127 5~8~2015", 46)).append("\" />");
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("E SUCCESSIVE MODIFICAZIONI", 46)).append("\" />");
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />");
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("COPIA CARTACEA", 46)).append("\" />");
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("SENZA VALIDITA' FISCALE", 46)).append("\" />");
        }

        sb.append("<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" /><printNormal operator=\"1\" font=\"1\" data=\"\" /><printNormal operator=\"1\" font=\"1\" data=\"\" />");

        // The ids are zero-padded to fixed widths, for example store 7, till 2 and cashier 15 give
        // "0007-0002-00000015". An id longer than its width prints in full without padding.
        sb.append("<printNormal operator=\"1\" font=\"1\" data=\"PV-PC-CASSIERE\" />")
                .append("<printNormal operator=\"1\" font=\"1\" data=\"")
                .append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0'))
                .append("-")
                .append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0'))
                .append("-")
                .append(String.format("%8s", global.getId()).replace(' ', '0'))
                .append("\" />")
                .append("<printNormal operator=\"1\" font=\"1\" data=\"").append("").append("\" />");

        sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("GRAZIE E ARRIVEDERCI", 46)).append("\" />");
        sb.append("<endNonFiscal operator=\"1\" /></printerNonFiscal>");
        // The builder holds the whole document, from beginNonFiscal to endNonFiscal, ready to send
        // as one block.
        return sb;
    }
}
