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
import it.brasabex.mobipos.models.ftpa.Fattura;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanExtraPrint;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Prints invoices on an RCH printer by building an XML document of <cmd> lines and handing it to
 * RCHProtocol. Every text line is laid out for a 48-column paper width.
 */
public class RCHPrinter {

    private final Context mContext;
    private final DBHandler dbHandler;

    private final RCHProtocol rchProtocol;

    private final ActivationObject ao;
    private final PuntoVendita pv;
    private final PuntoCassa pc;

    /**
     * Sends one full document per copy. The reply from sendCommandToPrinter is not kept, so on
     * success the caller gets the default-constructed RCHReplyPackedData. Any exception returns
     * the -2 reply instead. Copies sent before the failure have already gone to the printer.
     */
    public RCHReplyPackedData stampaFattura(ItemInvoicePrintable item, Venban venban, Cassiere cassiere) {
        RCHReplyPackedData rdp = new RCHReplyPackedData();
        try {
            // The grouped row tree is built once and reused for every copy. The VAT map and totals
            // are rebuilt inside the loop, so each copy starts from zero.
            TreeNode tree = MobiposController.raggruppaMovimenti(dbHandler.getVenbanRowsBy(venban.getId()), pv.isRaggruppaVarianti(), dbHandler.getLastListinoByVenban(venban.getId()));
            // Copies are numbered from 1. A copy count of zero or less sends nothing and still
            // returns the default reply.
            for (int i = 1; i <= item.getNumeroCopieFattura(); i++) {
                StringBuilder sb = new StringBuilder();
                sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                sb.append("<Service>");
                //Stampa Fattura
                sb.append("<cmd>=o</cmd>");
                // A null header skips all five header rows. Each row getter must be non-null
                // because it is trimmed. Only row 1 carries the *2 suffix.
                Intestazione in = dbHandler.getIntestazione(pc.getId(), 1);
                if (in != null) {
                    if (!in.getRow1().trim().isEmpty())
                        sb.append("<cmd>=\"/(").append(Utils.centerString(in.getRow1().trim(), 48)).append(")*2</cmd>");
                    if (!in.getRow2().trim().isEmpty())
                        sb.append("<cmd>=\"/(").append(Utils.centerString(in.getRow2().trim(), 48)).append(")</cmd>");
                    if (!in.getRow3().trim().isEmpty())
                        sb.append("<cmd>=\"/(").append(Utils.centerString(in.getRow3().trim(), 48)).append(")</cmd>");
                    if (!in.getRow4().trim().isEmpty())
                        sb.append("<cmd>=\"/(").append(Utils.centerString(in.getRow4().trim(), 48)).append(")</cmd>");
                    if (!in.getRow5().trim().isEmpty())
                        sb.append("<cmd>=\"/(").append(Utils.centerString(in.getRow5().trim(), 48)).append(")</cmd>");
                }

                sb.append("<cmd>=\"/(Spett.le)</cmd>");
                // Long customer names are cut into 48-character chunks, one printer line each.
                for (String c : Utils.SplitStringIntoArrayFixedLength(item.getClienteFattura().getDescrizione(), 48))
                    sb.append("<cmd>=\"/(").append(c).append(")</cmd>");
                for (String c : item.getClienteFattura().getIndirizzoInfoToPrintArray(48))
                    sb.append("<cmd>=\"/(").append(c).append(")</cmd>");
                // The emptiness test uses the trimmed value, but the untrimmed value is printed.
                if (!item.getClienteFattura().getCf().trim().isEmpty())
                    sb.append("<cmd>=\"/(CF: ").append(item.getClienteFattura().getCf()).append(")</cmd>");
                if (!item.getClienteFattura().getPiva().trim().isEmpty())
                    sb.append("<cmd>=\"/(PIVA: ").append(item.getClienteFattura().getPiva()).append(")</cmd>");

                if (!StringUtils.isEmpty(item.getFtPaData().getRiferimentoAmministrativo().getRiferimento())) {
                    sb.append("<cmd>=\"/(").append(mContext.getString(R.string.rifAmministrativo)).append(")</cmd>");
                    sb.append("<cmd>=\"/(").append(item.getFtPaData().getRiferimentoAmministrativo().getRiferimento()).append(")</cmd>");
                }

                //Linee bianche per separare destinatario fattura al riferimento della fattura
                sb.append("<cmd>=\"/( )</cmd>");
                sb.append("<cmd>=\"/( )</cmd>");

                if (item.isNotaCredito())
                    sb.append("<cmd>=\"/(NOTA DI CREDITO NUM. ").append(item.getNumeroFattura()).append("/").append(item.getSerieFattura()).append(" DEL ").append(item.getDataFattura()).append(")</cmd>");
                else if (item.isProforma()) {
                    sb.append("<cmd>=\"/(PROFORMA NUM. ").append(item.getNumeroFattura()).append("/").append(item.getSerieFattura()).append(" DEL ").append(item.getDataFattura()).append(")</cmd>");
                } else {
                    sb.append("<cmd>=\"/(FATTURA NUM. ").append(item.getNumeroFattura()).append("/").append(item.getSerieFattura()).append(" DEL ").append(item.getDataFattura()).append(")</cmd>");
                }
                if (!StringUtils.isEmpty(item.getFtPaData().getRiferimentoContratto().getTipoContratto())) {
                    // The position found in Fattura.TYPE_CONTRATTO indexes R.array.tipoContratto
                    // directly, so both must list contract types in the same order. A bad index
                    // throws and ends in the -2 reply.
                    int v = Utils.findItem(Fattura.TYPE_CONTRATTO, tipo -> tipo.equalsIgnoreCase(item.getFtPaData().getRiferimentoContratto().getTipoContratto()));
                    String ref = mContext.getResources().getStringArray(R.array.tipoContratto)[v];
                    if (!StringUtils.isEmpty(item.getFtPaData().getRiferimentoContratto().getDataContratto()))
                        ref += mContext.getString(R.string.del) + DateController.getInstance(mContext).toCurrentPatternData(item.getFtPaData().getRiferimentoContratto().getDataContratto());
                    sb.append("<cmd>=\"/(").append(ref).append(")</cmd>");
                }
                if (!StringUtils.isEmpty(item.getFtPaData().getRiferimentoContratto().getIdentificativoContratto())) {
                    sb.append("<cmd>=\"/(Indentificativo : ").append(item.getFtPaData().getRiferimentoContratto().getIdentificativoContratto()).append(")</cmd>");
                }
                if (!StringUtils.isEmpty(item.getFtPaData().getRiferimentoContratto().getCodiceCommessaConvenzione())) {
                    sb.append("<cmd>=\"/(Commessa/Convenzione : ").append(item.getFtPaData().getRiferimentoContratto().getCodiceCommessaConvenzione()).append(")</cmd>");
                }
                if (!StringUtils.isEmpty(item.getFtPaData().getRiferimentoContratto().getCup())) {
                    sb.append("<cmd>=\"/(CUP : ").append(item.getFtPaData().getRiferimentoContratto().getCup()).append(")</cmd>");
                }
                if (!StringUtils.isEmpty(item.getFtPaData().getRiferimentoContratto().getCig())) {
                    sb.append("<cmd>=\"/(CIG : ").append(item.getFtPaData().getRiferimentoContratto().getCig()).append(")</cmd>");
                }
                sb.append("<cmd>=\"/(------------------------------------------------)</cmd>");
                sb.append("<cmd>=\"/(  Q.TA DESCRIZIONE                     TOTAL  CI)</cmd>");
                sb.append("<cmd>=\"/(------------------------------------------------)</cmd>");
                HashMap<Integer, ItemResocontoIva> resocontoIvaMap = new HashMap<>();
                // Only invoices that are not direct get a line referring back to the receipt
                // number and date.
                if (!item.isDiretta())
                    sb.append("<cmd>=\"/(").append(String.format("%-48s", "Rif. Sc. num. " + venban.getNumero() + " del " + DateController.getInstance(mContext).toCurrentPatternData(venban.getData()))).append(")</cmd>");
                for (TreeNode i2 : (ArrayList<TreeNode>) tree.toTreeList()) {
                    VenbanRow r = (VenbanRow) i2.getValue();
                    // PVP rows are skipped entirely. RE rows and products excluded by
                    // getEscludiByProductId are left out of both the listing and the VAT summary.
                    if (!r.getTipo().equalsIgnoreCase("PVP")) {
                        long prodId = MobiposController.getIdProductByRowOnList(i2);
                        double totValue;
                        if (!r.getTipo().equalsIgnoreCase("RE") && !dbHandler.getEscludiByProductId(prodId, 0)) {
                            totValue = r.getTotale();
                            // Discount rows print no quantity. The amount is in an 8-wide field
                            // after an extra space.
                            if (r.getTipo().equalsIgnoreCase("SC") || r.getTipo().equalsIgnoreCase("SCC") || r.getTipo().equalsIgnoreCase("SCF")) {

                                sb.append("<cmd>=\"/(").append(String.format("%6s", " ")).append(" ").append(String.format("%-28s", r.getDescrizioneProdottoEcr())).append(" ").append(String.format("%8s", Utils.decimalFormat(totValue))).append(String.format("%4s", r.getIdIva())).append("</cmd>");
                            } else {
                                // Columns are 6 qty + 1 space + 28 description + 9 amount + 4 VAT
                                // id = 48. The description is truncated to 28 so the line cannot
                                // overflow.
                                sb.append("<cmd>=\"/(").append(String.format("%6s", r.getQtyToPrint())).append(" ").append(String.format("%-28s", Utils.substring(r.getDescrizioneProdottoEcr(), 28))).append(String.format("%9s", Utils.decimalFormat(totValue))).append(String.format("%4s", r.getIdIva())).append(")</cmd>");
                                // The exact double comparison prints a discount line whenever list
                                // and discounted price differ. For example, qty 2, price 5.00 and
                                // discounted 4.00 print "-2.00".
                                if (r.getPrezzo() != r.getPrezzoScontato()) {
                                    sb.append("<cmd>=\"/(").append(String.format("%6s", " ")).append(" ").append(String.format("%8s", "-" + Utils.decimalFormat(r.getQty() * (r.getPrezzo() - r.getPrezzoScontato())))).append(String.format("%4s", " ")).append("</cmd>");
                                }
                            }

                            // The summary is keyed by VAT id. A row whose rate is not found is
                            // still printed but adds nothing to the summary or totals.
                            if (!resocontoIvaMap.containsKey(r.getIdIva())) {
                                AliquotaIva objIva = dbHandler.getAliquotaIvaById(r.getIdIva());

                                if (objIva != null) {
                                    double imp;
                                    double iva;
                                    // Splits a VAT-inclusive amount: 12.20 at 22% gives 12.20 /
                                    // 122 * 100 = 10.00 taxable and 2.20 VAT. Per-row values keep
                                    // 6 decimals, and rounding to 2 happens only when printing.
                                    imp = (totValue / (objIva.getAliquota() + 100)) * 100;
                                    imp = Precision.round(imp, 6, 4);
                                    iva = totValue - imp;
                                    iva = Precision.round(iva, 6, 4);
                                    resocontoIvaMap.put(r.getIdIva(), new ItemResocontoIva(imp, iva, objIva.getDescrizione()));
                                }
                            } else {
                                // The entry is updated in place. The put re-stores the same
                                // object.
                                ItemResocontoIva resIva = resocontoIvaMap.get(r.getIdIva());
                                AliquotaIva objIva = dbHandler.getAliquotaIvaById(r.getIdIva());

                                if (objIva != null) {
                                    double imp;
                                    double iva;
                                    imp = (totValue / (objIva.getAliquota() + 100)) * 100;
                                    imp = Precision.round(imp, 6, 4);
                                    iva = totValue - imp;
                                    iva = Precision.round(iva, 6, 4);
                                    resIva.setImponibile(resIva.getImponibile() + imp);
                                    resIva.setIva(resIva.getIva() + iva);

                                    resocontoIvaMap.put(r.getIdIva(), resIva);
                                }
                            }
                        }
                    }
                }
                // Tips print as quantity 1 and feed the VAT summary with the same split as sale
                // rows.
                ArrayList<VenbanExtraPrint> mance = dbHandler.getExtraManceByVenbanId(venban.getId());
                for (VenbanExtraPrint e : mance) {
                    AliquotaIva objIva = dbHandler.getAliquotaIvaById(e.getIdIva());
                    sb.append("<cmd>=\"/(").append(String.format("%6s", 1)).append(" ").append(String.format("%-28s", Utils.substring(mContext.getString(R.string.mancia), 28))).append(String.format("%9s", Utils.decimalFormat(e.getTotale()))).append(String.format("%4s", e.getIdIva())).append(")</cmd>");

                    // Without a found rate, the tip is printed but adds nothing to the summary.
                    if (objIva == null || !resocontoIvaMap.containsKey(objIva.getId())) {
                        if (objIva != null) {
                            double imp;
                            double iva;
                            imp = (e.getTotale() / (objIva.getAliquota() + 100)) * 100;
                            imp = Precision.round(imp, 6, 4);
                            iva = e.getTotale() - imp;
                            iva = Precision.round(iva, 6, 4);
                            resocontoIvaMap.put(e.getIdIva(), new ItemResocontoIva(imp, iva, objIva.getDescrizione()));
                        }
                    } else {
                        ItemResocontoIva resIva = resocontoIvaMap.get(e.getIdIva());
                        if (objIva != null) {
                            double imp;
                            double iva;
                            imp = (e.getTotale() / (objIva.getAliquota() + 100)) * 100;
                            imp = Precision.round(imp, 6, 4);
                            iva = e.getTotale() - imp;
                            iva = Precision.round(iva, 6, 4);
                            resIva.setImponibile(resIva.getImponibile() + imp);
                            resIva.setIva(resIva.getIva() + iva);

                            resocontoIvaMap.put(e.getIdIva(), resIva);
                        }
                    }
                }

                // Deposits are only printed. They never enter the VAT summary, so they do not
                // change the totals below.
                ArrayList<VenbanExtraPrint> acconti = dbHandler.getExtraAccontoByVenbanId(venban.getId());
                for (VenbanExtraPrint e : acconti) {
                    sb.append("<cmd>=\"/(").append(String.format("%6s", " ")).append(" ").append(String.format("%-28s", mContext.getString(R.string.acconto))).append(" ").append(String.format("%8s", Utils.decimalFormat(e.getTotale()))).append(String.format("%4s", e.getIdIva())).append("</cmd>");
                }

                sb.append("<cmd>=\"/(------------------------------------------------)</cmd>");
                sb.append("<cmd>=\"/( CI  DESCRIZIONE             IMPONIBILE      IVA)</cmd>");
                sb.append("<cmd>=\"/(------------------------------------------------)</cmd>");

                double totImp = 0;
                double totIvaFull = 0;
                // Summary lines follow HashMap iteration order, not VAT id order.
                for (Map.Entry<Integer, ItemResocontoIva> entry : resocontoIvaMap.entrySet()) {
                    ItemResocontoIva resIva = entry.getValue();
                    totImp += resIva.getImponibile();
                    totIvaFull += resIva.getIva();

                    // Columns are 3 id + 2 spaces + 24 description + 10 taxable + 9 VAT = 48.
                    sb.append("<cmd>=\"/(").append(String.format("%3s", entry.getKey())).append("  ").append(String.format("%-24s", Utils.substring(resIva.getDescrizioneIva(), 24))).append(String.format("%10s", Utils.decimalFormat(resIva.getImponibile()))).append(String.format("%9s", Utils.decimalFormat(Precision.round(resIva.getIva(), 2, 4)))).append(")</cmd>");
                }

                sb.append("<cmd>=\"/(------------------------------------------------)</cmd>");

                if (item.isSplitPayment()) {
                    sb.append("<cmd>=\"/("+Utils.centerString("IVA VERSATA DAL COMMITTENTE AI", 48)+")</cmd>");
                    sb.append("<cmd>=\"/("+Utils.centerString("SENSI ART. 17-ter DPR 633~72", 48)+")</cmd>");
                    sb.append("<cmd>=\"/(------------------------------------------------)</cmd>");
                }

                // Totals come only from the VAT summary. Rows left out of it above are not
                // counted.
                sb.append("<cmd>=\"/(").append(String.format("%48s", "TOTAL IMPONIBILE: " + String.format("%10s", Utils.decimalFormat(totImp)))).append(")</cmd>");
                // VAT is shown rounded to 2 decimals. The invoice total below adds the unrounded
                // sums.
                sb.append("<cmd>=\"/(").append(String.format("%48s", "TOTAL IVA: " + String.format("%10s", Utils.decimalFormat(Precision.round(totIvaFull, 2, 4))))).append(")</cmd>");
                // The *2 suffix goes on the invoice total only without split payment. With split
                // payment it moves to the amount-to-pay line.
                sb.append("<cmd>=\"/(").append(String.format("%48s", "TOTAL FATTURA EURO: " + String.format("%10s", Utils.decimalFormat(totImp + totIvaFull)))).append(")").append(item.isSplitPayment() ? "" : "*2").append("</cmd>");

                if (item.isSplitPayment()) {
                    sb.append("<cmd>=\"/(------------------------------------------------)</cmd>");
                    // Under split payment the VAT is shown as reversed, and the amount to pay
                    // equals the taxable total alone.
                    sb.append("<cmd>=\"/(").append(String.format("%48s", "STORNO IVA SPLIT PAYMENT: " + String.format("%10s", Utils.decimalFormat(totIvaFull)))).append(")</cmd>");
                    sb.append("<cmd>=\"/(").append(String.format("%48s", "TOTAL A PAGARE: " + String.format("%10s", Utils.decimalFormat(totImp)))+")*2").append("</cmd>");
                }

                sb.append("<cmd>=\"/(------------------------------------------------)</cmd>");

                //PAGAMENTO
                if (item.getPagamentoFTPA() != null) {
                    // A 12-character label plus a 36-wide right-aligned description fills 48
                    // columns. Longer descriptions are cut.
                    sb.append("<cmd>=\"/(PAGAMENTO : ").append(String.format("%36s", Utils.substring(item.getPagamentoFTPA().getDescrizione(), 36))).append(")</cmd>");
                }

                //Riga bianca per separare pagamento dalle note fattura
                sb.append("<cmd>=\"/( )</cmd>");

                //NOTE FATTURA
                if (item.getNote() != null && !item.getNote().isEmpty()) {
                    sb.append("<cmd>=\"/(").append(Utils.centerString("Note fattura", 48)).append(")</cmd>");
                    // Notes are trimmed, split on line feeds, have carriage returns turned into
                    // spaces, and are then cut into 48-character printer lines.
                    for (String s1 : item.getNote().trim().split("\n")) {
                        for (String s2 : Splitter.fixedLength(48).split(s1.replace("\r", " "))) {
                            sb.append("<cmd>=\"/(").append(s2).append(")</cmd>");
                        }
                    }
                    sb.append("<cmd>=\"/(------------------------------------------------)</cmd>");
                }

                sb.append("<cmd>=\"/(------------------------------------------------)</cmd>");

                // The footer depends on the till's proforma setting, not on item.isProforma().
                if (pc.getFatturaProforma()) {
                    sb.append("<cmd>=\"/(").append(Utils.centerString("SEGUE FATTURA ELETTRONICA", 48)).append(")</cmd>");
                } else {
                    sb.append("<cmd>=\"/(").append(Utils.centerString("COPIA CARTACEA FATT. ELETTRONICA", 48)).append(")</cmd>");
                    sb.append("<cmd>=\"/(").append(Utils.centerString("GENERATA IN FORMATO XML (FPR12)", 48)).append(")</cmd>");
                    sb.append("<cmd>=\"/(").append(Utils.centerString("SECONDO DISP. D.L. 127 5-8-2015", 48)).append(")</cmd>");
                    sb.append("<cmd>=\"/(").append(Utils.centerString("E SUCCESSIVE MODIFICAZIONI", 48)).append(")</cmd>");
                    sb.append("<cmd>=\"/(------------------------------------------------)</cmd>");
                    sb.append("<cmd>=\"/(").append(Utils.centerString("COPIA CARTACEA", 48)).append(")</cmd>");
                    sb.append("<cmd>=\"/(").append(Utils.centerString("SENZA VALIDITA' FISCALE", 48)).append(")</cmd>");
                }

                sb.append("<cmd>=\"/(------------------------------------------------)</cmd>");

                //PV-PC-CASSIERE
                sb.append("<cmd>=\"/( )</cmd>"); //Riga bianca
                sb.append("<cmd>=\"/(PV-PC-CASSIERE)</cmd>");
                // Ids are left-padded with zeros: store 3, till 12 and cashier 42 print as
                // 0003-0012-00000042. Longer ids are not cut.
                sb.append("<cmd>=\"/(").append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0')).append("-").append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')).append("-").append(String.format("%8s", cassiere.getId()).replace(' ', '0')).append(")</cmd>");
                sb.append("<cmd>=\"/( )</cmd>"); //Riga bianca
                sb.append("<cmd>=\"/(").append(Utils.centerString("GRAZIE E ARRIVEDERCI", 48)).append(")</cmd>");

                //Stampa Fattura
                sb.append("<cmd>=o</cmd>");

                sb.append("</Service>");

                // One send per copy. An exception on a later copy does not undo earlier ones.
                rchProtocol.sendCommandToPrinter(sb.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            MainLogger.getInstance(mContext).writeLog("STAMPA FATTURA RCH EXCEPTION " + e.getMessage());
            // The fourth field, -2, is the only thing marking the failure for the caller.
            rdp = new RCHReplyPackedData(0, 0, 0, -2, 0);
        }
        return rdp;
    }
}
