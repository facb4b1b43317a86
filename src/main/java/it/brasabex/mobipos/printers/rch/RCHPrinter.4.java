package it.brasabex.mobipos.printers.rch;

import android.content.Context;
import it.brasabex.library.printerlibrary.rch.RCHProtocol;
import it.brasabex.library.printerlibrary.rch.RCHReplyPackedData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.EliminaCodeController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.eliminacode.EliminaCode;
import it.brasabex.mobipos.models.eliminacode.PreparazioneCode;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanExtraPrint;
import it.brasabex.mobipos.models.vendite.VenbanPayment;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds RCH XML documents, a <Service> wrapping one <cmd> per printed line on a 48-column layout,
 * and sends them through rchProtocol. Every method returns the printer reply, or a fixed failure
 * reply if any step throws.
 */
public class RCHPrinter {

    private final Context mContext;
    private final RCHProtocol rchProtocol;
    private final DBHandler dbHandler;
    private final PuntoVendita pv;
    private final PuntoCassa pc;
    private final ActivationObject ao;


    /**
     * Prints a non-fiscal copy of a saved sale: its rows, tips, deposits, total and payments, with
     * tobacco amounts taken out of both the total and one payment line.
     */
    public RCHReplyPackedData stampaCopiaScontrino(Venban precontoModel, Cassiere opererator) {
        try {
            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "<Service>");

            //INIZIO STAMPA
            double importoTabacchi = dbHandler.getTotaleTabacchiPagamento(precontoModel);
            TreeNode rows = dbHandler.getVenbanRowsBy(precontoModel.getId(), 0L, false);
            xml.append("<cmd>=o</cmd>");
            // A sale date that does not parse throws here and ends in the failure reply, so
            // nothing is printed.
            Date _date = DateController.getInternationalPattern().parse(precontoModel.getData());
            xml.append("<cmd>=\"/(" + Utils.centerString("COPIA SCONTRINO", 48) + ")</cmd>");
            // The ticket-number block is printed only when the sale has a non-zero number and the
            // cash point enables it.
            if (precontoModel.getNumeroTicket() != 0 && pc.getStampaNumeroTicket()) {
                xml.append("<cmd>=\"/( )</cmd>");
                xml.append("<cmd>=\"/(TICKET NUMERO : " + precontoModel.getNumeroTicket() + ")</cmd>");
                xml.append("<cmd>=\"/( )</cmd>");
            }
            xml.append("<cmd>=\"/(" + Utils.centerString("RIF. NUM. " + precontoModel.getNumero() + " DEL " + DateController.getInstance(mContext).getCurrentPattern().format(_date), 48) + ")</cmd>");
            xml.append("<cmd>=\"/(------------------------------------------------)</cmd>");
            // A null value here throws and yields the failure reply; blank text skips the line.
            if (!precontoModel.getScontrinoParlante().trim().isEmpty()) {
                xml.append("<cmd>=\"/(C.F. " + precontoModel.getScontrinoParlante().trim().toUpperCase(Locale.getDefault()) + ")</cmd>\n");
            }
            xml.append("<cmd>=\"/(" + String.format("%48s", "EURO") + ")</cmd>");
            Iterator treeRows = MobiposController.raggruppaMovimenti(rows, pv.isRaggruppaVarianti(), dbHandler.getLastListinoByVenban(precontoModel.getId())).toTreeList().iterator();
            while (treeRows.hasNext()) {
                TreeNode p = (TreeNode) treeRows.next();
                VenbanRow row = (VenbanRow) p.getValue();
                // PVP rows never print and are not checked for exclusion.
                if (row.getTipo().equalsIgnoreCase("PVP"))
                    continue;
                long productId = MobiposController.getIdProductByRowOnList(p);
                boolean canPrint = !dbHandler.getEscludiByProductId(productId, 0);
                if (canPrint) {
                    if (row.getTipo().equalsIgnoreCase("SC")
                            || row.getTipo().equalsIgnoreCase("SCF")) {
                        // Left column is 36 wide and the amount column 12, filling the 48-column
                        // line.
                        xml.append("<cmd>=\"/(" + String.format("%-36s", row.getDescrizioneProdottoEcr()) + String.format("%12s", Utils.decimalFormat(row.getTotale())) + ")</cmd>");
                    } else {
                        // A quantity other than 1 adds a centred "qty X price" line above the
                        // description.
                        if (row.getQty() != 1)
                            xml.append("<cmd>=\"/(" + Utils.centerString(((row.getQtyToPrint() + " X " + Utils.decimalFormat(row.getPrezzo()))), 48) + ")</cmd>");
                        xml.append("<cmd>=\"/(" + String.format("%-36s", row.getDescrizioneProdottoEcr()) + String.format("%12s", Utils.decimalFormat(row.getTotale())) + ")</cmd>");
                        // The discount amount covers the whole quantity. Example: qty 2, price
                        // 10.00, discounted 8.00 prints -4.00.
                        if (row.getPrezzo() != row.getPrezzoScontato())
                            xml.append("<cmd>=\"/(" + String.format("%-36s", "SCONTO " + Utils.decimalFormat(row.getSconto()) + " %") + String.format("%12s", "-" + Utils.decimalFormat(row.getQty() * (row.getPrezzo() - row.getPrezzoScontato()))) + ")</cmd>");
                    }
                }
            }
            List<VenbanExtraPrint> extraPrintList = dbHandler.getExtraManceByVenbanId(precontoModel.getId());
            for (VenbanExtraPrint vep : extraPrintList) {
                xml.append("<cmd>=\"/(" + String.format("%-36s", mContext.getString(R.string.mancia)) + String.format("%12s", Utils.decimalFormat(vep.getTotale())) + ")</cmd>");
            }
            extraPrintList = dbHandler.getExtraAccontoByVenbanId(precontoModel.getId());
            for (VenbanExtraPrint vep : extraPrintList) {
                xml.append("<cmd>=\"/(" + String.format("%-36s", mContext.getString(R.string.acconto)) + String.format("%12s", Utils.decimalFormat(vep.getTotale())) + ")</cmd>");
            }
            xml.append("<cmd>=\"/(------------------------------------------------)</cmd>");
            // Tobacco is left out of the total. Example: total 25.00 with 5.00 tobacco prints
            // 20.00.
            xml.append("<cmd>=\"/(" + String.format("%-36s", "TOT. EURO") + String.format("%12s", Utils.decimalFormat(precontoModel.getTotale() - importoTabacchi)) + ")*2</cmd>");
            // Set once tobacco has been subtracted from a payment line, so it is subtracted at
            // most once across all payments. Only a payment strictly greater than the tobacco
            // amount takes the subtraction. Example: tobacco 5.00, cash 3.00 and cards 20.00 print
            // cash 3.00 and cards 15.00. With no tobacco, every payment prints unchanged.
            boolean input_aggiunti = false;
            // Cash is checked first, so the flag is still false here and needs no test.
            if (precontoModel.getPaga1() > 0) {
                if (precontoModel.getPaga1() > importoTabacchi && importoTabacchi != 0) {
                    input_aggiunti = true;
                    xml.append("<cmd>=\"/(" + String.format("%-36s", "CONTANTI") + String.format("%12s", Utils.decimalFormat(precontoModel.getPaga1() - importoTabacchi)) + ")</cmd>");
                } else
                    xml.append("<cmd>=\"/(" + String.format("%-36s", "CONTANTI") + String.format("%12s", Utils.decimalFormat(precontoModel.getPaga1())) + ")</cmd>");
            }
            if (precontoModel.getPaga2() > 0) {
                if (precontoModel.getPaga2() > importoTabacchi && importoTabacchi != 0 && !input_aggiunti) {
                    input_aggiunti = true;
                    xml.append("<cmd>=\"/(" + String.format("%-36s", "CARTE") + String.format("%12s", Utils.decimalFormat(precontoModel.getPaga2() - importoTabacchi)) + ")</cmd>");
                } else
                    xml.append("<cmd>=\"/(" + String.format("%-36s", "CARTE") + String.format("%12s", Utils.decimalFormat(precontoModel.getPaga2())) + ")</cmd>");
            }
            if (precontoModel.getPaga3() > 0) {
                if (precontoModel.getPaga3() > importoTabacchi && importoTabacchi != 0 && !input_aggiunti) {
                    input_aggiunti = true;
                    xml.append("<cmd>=\"/(" + String.format("%-36s", "ASSEGNI") + String.format("%12s", Utils.decimalFormat(precontoModel.getPaga3() - importoTabacchi)) + ")</cmd>");
                } else
                    xml.append("<cmd>=\"/(" + String.format("%-36s", "ASSEGNI") + String.format("%12s", Utils.decimalFormat(precontoModel.getPaga3())) + ")</cmd>");
            }
            if (precontoModel.getPaga4() > 0) {
                if (precontoModel.getPaga4() > importoTabacchi && importoTabacchi != 0 && !input_aggiunti) {
                    input_aggiunti = true;
                    xml.append("<cmd>=\"/(" + String.format("%-36s", "CREDITO") + String.format("%12s", Utils.decimalFormat(precontoModel.getPaga4() - importoTabacchi)) + ")</cmd>");
                } else
                    xml.append("<cmd>=\"/(" + String.format("%-36s", "CREDITO") + String.format("%12s", Utils.decimalFormat(precontoModel.getPaga4())) + ")</cmd>");
            }
            //STAMPA I PAGAMENTI PERSONALIZZATI
            if (precontoModel.getPagamentiPersonalizzati() != null) {
                // Custom payments take part in the same single subtraction and are rounded half-up
                // to 2 decimals.
                for (VenbanPayment row : precontoModel.getPagamentiPersonalizzati()) {
                    if (row.getImportoStampa() > importoTabacchi && importoTabacchi != 0 && !input_aggiunti) {
                        input_aggiunti = true;
                        xml.append("<cmd>=\"/(" + String.format("%-36s", row.getFormaPagamento()) + String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(row.getImportoStampa(), importoTabacchi), 2, BigDecimal.ROUND_HALF_UP))) + ")</cmd>");
                    } else
                        xml.append("<cmd>=\"/(" + String.format("%-36s", row.getFormaPagamento()) + String.format("%12s", Utils.decimalFormat(Precision.round(row.getImportoStampa(), 2, BigDecimal.ROUND_HALF_UP))) + ")</cmd>");
                }
            }

            if (pc.getStampaBarcodeDocumentoCommerciale()) {
                // Barcode payload is the store id padded to 3 digits, the cash point to 4 and the
                // sale id to 9. Example: 12, 3 and 4567 give "0120003000004567". Longer values are
                // not truncated.
                xml.append("<cmd>=\"/$8/(" + String.format("%3s", ao.getIdPuntoVendita()).replace(' ', '0')
                        + String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')
                        + StringUtils.leftPad(String.valueOf(precontoModel.getId()), 9, "0") + ")</cmd>");
            }
            xml.append("<cmd>=\"/(#PV-PC-CASSIERE)</cmd>");
            // Footer ids are padded to 4, 4 and 8 digits. Example: store 12, cash point 3, cashier
            // 45 give "0012-0003-00000045".
            xml.append("<cmd>=\"/(#" + String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0') + "-"
                    + String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0') + "-"
                    + String.format("%8s", opererator.getId()).replace(' ', '0') + ")</cmd>");
            xml.append("<cmd>=\"/(" + Utils.centerString("GRAZIE E ARRIVEDERCI", 48) + ")</cmd>");
            xml.append("<cmd>=o</cmd>");
            xml.append("</Service>");
            return rchProtocol.sendCommandToPrinter(xml.toString());
        } catch (Exception e) {
            e.printStackTrace();
            MainLogger.getInstance(mContext).writeLog("STAMPA PRECONTO RCH EXCEPTION " + e.getMessage());
            // Every exception ends here with -2 in the fourth field. The same log text is used by
            // all three methods.
            return new RCHReplyPackedData(0, 0, 0, -2, 0);
        }
    }

    /**
     * Prints a courtesy receipt: quantities and descriptions only, with no prices or payments.
     */
    public RCHReplyPackedData stampaScontrinoCortesia(Venban precontoModel, Cassiere opererator) {
        try {
            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "<Service>");

            //INIZIO STAMPA
            TreeNode rows = dbHandler.getVenbanRowsBy(precontoModel.getId());
            xml.append("<cmd>=o</cmd>");
            Date _date = DateController.getInternationalPattern().parse(precontoModel.getData());
            xml.append("<cmd>=\"/(" + Utils.centerString("SCONTRINO CORTESIA", 48) + ")</cmd>");
            xml.append("<cmd>=\"/(" + Utils.centerString("RIF. NUM. " + precontoModel.getNumero() + " DEL " + DateController.getInstance(mContext).getCurrentPattern().format(_date), 48) + ")</cmd>");
            xml.append("<cmd>=\"/(------------------------------------------------)</cmd>");
            Iterator treeRows = MobiposController.raggruppaMovimenti(rows, pv.isRaggruppaVarianti(), 2).toTreeList().iterator();
            while (treeRows.hasNext()) {
                TreeNode p = (TreeNode) treeRows.next();
                VenbanRow row = (VenbanRow) p.getValue();
                if (row.getTipo().equalsIgnoreCase("PVP"))
                    continue;
                long productId = MobiposController.getIdProductByRowOnList(p);
                // RE rows, rows priced zero or less and excluded products are left off the
                // courtesy receipt.
                if (!row.getTipo().equalsIgnoreCase("RE") && row.getPrezzo() > 0 && !dbHandler.getEscludiByProductId(productId, 0)) {
                    xml.append("<cmd>=\"/(" + String.format("%-3s", row.getQtyToPrint()) + " X "
                            + String.format("%-48s", row.getDescrizioneProdottoEcr()) + ")</cmd>");
                }
            }
            xml.append("<cmd>=\"/(------------------------------------------------)</cmd>");
            if (pc.getStampaBarcodeDocumentoCommerciale()) {
                xml.append("<cmd>=\"/$8/(" + String.format("%3s", ao.getIdPuntoVendita()).replace(' ', '0')
                        + String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')
                        + StringUtils.leftPad(String.valueOf(precontoModel.getId()), 9, "0") + ")</cmd>");
            }
            xml.append("<cmd>=\"/(PV-PC-CASSIERE)</cmd>");
            xml.append("<cmd>=\"/(" + String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0') + "-"
                    + String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0') + "-"
                    + String.format("%8s", opererator.getId()).replace(' ', '0') + ")</cmd>");
            xml.append("<cmd>=\"/(" + Utils.centerString("GRAZIE E ARRIVEDERCI", 48) + ")</cmd>");
            xml.append("<cmd>=o</cmd>");
            xml.append("</Service>");
            return rchProtocol.sendCommandToPrinter(xml.toString());
        } catch (Exception e) {
            e.printStackTrace();
            MainLogger.getInstance(mContext).writeLog("STAMPA PRECONTO RCH EXCEPTION " + e.getMessage());
            return new RCHReplyPackedData(0, 0, 0, -2, 0);
        }
    }

    /**
     * Prints a queue ticket with the preparation numbers assigned to the given codes.
     */
    public RCHReplyPackedData printTallonCode(ArrayList<EliminaCode> listaCode) {
        try {
            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "<Service>");

            //INIZIO STAMPA
            xml.append("<cmd>=o</cmd>");
            // The body prints only when the preparation codes update succeeds. Otherwise the
            // printer still receives a short document with a single blank line.
            if (EliminaCodeController.getInstace(mContext).updatePreparazioneCode(listaCode)) {
                xml.append("<cmd>=\"/( )</cmd>");
                // Stored text equal to "null", ignoring case, is treated the same as an empty
                // header.
                if (pc.getHeaderEliminaCode() != null && !pc.getHeaderEliminaCode().isEmpty() && !pc.getHeaderEliminaCode().equalsIgnoreCase("null")) {
                    // Each line of the configured header is centred on its own.
                    for (String h : pc.getHeaderEliminaCode().split("\\n")) {
                        xml.append("<cmd>=\"/(" + Utils.centerString(h, 48) + ")</cmd>");
                    }
                }
                // With one code, one preparation code and a single preparation point, only the
                // bare number is printed. Otherwise one "description : number" line is printed per
                // preparation code.
                if (listaCode.size() == 1 && listaCode.get(0).getPreparazioneCodes().size() == 1 && dbHandler.haveOnlyOnePuntoPreparazione()) {
                    xml.append("<cmd>=\"/(" + Utils.centerString(String.valueOf(listaCode.get(0).getPreparazioneCodes().get(0).getNumerazione()), 48) + ")</cmd>");
                } else {
                    for (EliminaCode ec : listaCode) {
                        for (PreparazioneCode p : ec.getPreparazioneCodes()) {
                            // The description is cut to 35 characters, which leaves room on the
                            // line for " : " and the number.
                            xml.append("<cmd>=\"/(" + Utils.substring(p.getDescrizione().trim(), 35) + " : " + p.getNumerazione() + ")</cmd>");
                        }
                    }
                }
                if (pc.getTestoEliminaCode() != null && !pc.getTestoEliminaCode().isEmpty() && !pc.getTestoEliminaCode().equalsIgnoreCase("null")) {
                    xml.append("<cmd>=\"/( )</cmd>");
                    for (String s : pc.getTestoEliminaCode().split("\\n")) {
                        xml.append("<cmd>=\"/(" + Utils.centerString(s, 48) + ")</cmd>");
                    }
                }
                // Together with the blank line after the block, these feed the paper before the
                // closing command.
                xml.append("<cmd>=\"/( )</cmd>");
                xml.append("<cmd>=\"/( )</cmd>");
            }
            xml.append("<cmd>=\"/( )</cmd>");
            xml.append("<cmd>=o</cmd>");
            xml.append("</Service>");
            return rchProtocol.sendCommandToPrinter(xml.toString());
        } catch (Exception e) {
            e.printStackTrace();
            MainLogger.getInstance(mContext).writeLog("STAMPA PRECONTO RCH EXCEPTION " + e.getMessage());
            return new RCHReplyPackedData(0, 0, 0, -2, 0);
        }
    }
}
