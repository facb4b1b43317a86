/*
 * Prints one sale as a fiscal receipt through EpsonFP81IIPrinter, as an AsyncTask. onPreExecute
 * shows a progress dialog. doInBackground builds and sends SOAP XML bodies plus the follow-up
 * prints. onPostExecute turns the printer's answer into a success callback or an error dialog on
 * the UI thread. doInBackground first walks the sale's rows to total discounts, refunds,
 * totaleBeni and totaleServizi, then, unless every row has type RE, writes one receipt body in a
 * fixed order: items, extras, discount and payment totals, numbered messages, footer, barcode.
 * Refund rows follow as separate refund receipts grouped by source sale, then POS receipts, a
 * coupon, pay-card slips and nutritional values. Results go into itemResponseFiscale, and credit,
 * cash and coupon data are written back into itemFiscaleStampa and its sale.
 */
package it.brasabex.mobipos.workers.banco.fiscal;

import android.content.Context;
import android.os.AsyncTask;

import com.google.common.base.Splitter;

import it.brasabex.library.printerlibrary.epson.EpsonFP81IIReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.CouponsController;
import it.brasabex.mobipos.controllers.EliminaCodeController;
import it.brasabex.mobipos.controllers.FiscalController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.PrinterErrorDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.AliquotaIva;
import it.brasabex.mobipos.models.Intestazione;
import it.brasabex.mobipos.models.ItemFiscaleStampa;
import it.brasabex.mobipos.models.ItemResponseFiscale;
import it.brasabex.mobipos.models.Listino;
import it.brasabex.mobipos.models.ManualRefund;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.cards.payment.PayedCardBasic;
import it.brasabex.mobipos.models.configurazione.drawer.PagamicoConfiguration;
import it.brasabex.mobipos.models.coupons.CouponRegolaGenerazione;
import it.brasabex.mobipos.models.eliminacode.EliminaCode;
import it.brasabex.mobipos.models.eliminacode.PreparazioneCode;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentItem;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentStructure;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.VenbanExtraPrint;
import it.brasabex.mobipos.models.vendite.VenbanGenerazioneCoupon;
import it.brasabex.mobipos.models.vendite.VenbanPayment;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.printers.epson.EpsonFP81IIPrinter;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

/**
 * An instance is meant for a single execute, as with any AsyncTask. The constructor fixes the
 * final fields, while pd, pc and pv are filled in during the task and read again by onPostExecute.
 */
public class StampaScontrinoEpsonFP81II extends AsyncTask<Void, Void, EpsonFP81IIReplyPacketData> {

    private final Context mContext;
    private final ItemFiscaleStampa itemFiscaleStampa;
    /**
     * Holds what the caller receives through SuccessOperation: Z report, matricola, refund total,
     * operation number, refunded remote row ids and the printed flag. doInBackground fills it and
     * onPostExecute passes it on.
     */
    private final ItemResponseFiscale itemResponseFiscale;
    private final FiscalController.IBaseFiscale iBaseFiscale;
    private final Cassiere cassiere;
    /**
     * Supplies the IP used to get the EpsonFP81IIPrinter instance in doInBackground.
     */
    private final ModelPrinter modelloEcr;
    private final DBHandler dbHandler;
    /**
     * Created in onPreExecute and dismissed in onPostExecute; the null and isShowing checks there
     * guard the dismiss.
     */
    private CustomProgressDialog pd;
    /**
     * Assigned at the start of doInBackground, so pc is null until then. onPostExecute and the
     * PrinterErrorDialog it builds read pc afterwards.
     */
    private PuntoCassa pc;
    private PuntoVendita pv;

    /**
     * The cashier is taken from itemFiscaleStampa, so that argument must be non-null. The response
     * starts with empty text, zeros and an empty JSONArray, which doInBackground fills.
     */
    public StampaScontrinoEpsonFP81II(Context mContext, ModelPrinter modelPrinter,
                                      ItemFiscaleStampa itemFiscaleStampa, FiscalController.IBaseFiscale iBaseFiscale) {
        this.mContext = mContext;
        this.modelloEcr = modelPrinter;
        this.cassiere = itemFiscaleStampa.getCassiere();
        this.itemFiscaleStampa = itemFiscaleStampa;
        this.iBaseFiscale = iBaseFiscale;
        itemResponseFiscale = new ItemResponseFiscale("", 0, 0, 0, 0, 0, new JSONArray());
        dbHandler = DBHandler.getInstance(mContext);
    }

    /**
     * Escapes the five XML special characters for use in an attribute value, so "A&B" becomes
     * "A&amp;B". null returns null, which StringBuilder.append writes as "null".
     */
    private static String escapeXmlAttribute(String value) {
        if (value == null)
            return null;
        // The capacity is only a starting size; the builder grows as needed, since each escaped
        // character adds extra characters (a double quote becomes six characters).
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Runs on the UI thread before doInBackground, so the progress dialog is already visible while
     * the printer is contacted.
     */
    @Override
    public void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.ma_str31);
        pd.show();
    }

    /**
     * Returns the printer's answer to the last body sent: the sale receipt, or the last refund
     * receipt when refunds follow. If nothing was sent, it returns the placeholder built below, or
     * null when an exception came before any send.
     */
    @Override
    public EpsonFP81IIReplyPacketData doInBackground(Void... voids) {
        // Kept apart from response so the catch block returns only an answer the printer really
        // gave, and null when the failure came before the first sendBody.
        EpsonFP81IIReplyPacketData sentResponse = null;
        try {
            ActivationObject ao = MobiPOSApplication.getAo(mContext);
            pc = MobiPOSApplication.getPc(mContext);
            pv = MobiPOSApplication.getPv(mContext);

            // Every send and follow-up print in this method goes through this one printer object,
            // obtained for the configured IP.
            EpsonFP81IIPrinter printer = EpsonFP81IIPrinter.getInstance(modelloEcr.getIp(), mContext);
            // Refund rows waiting to be printed, grouped by the sale they came from. Each key
            // becomes one refund receipt after the sale receipt.
            HashMap<Long, ArrayList<VenbanRow>> mappaResi = new HashMap<>();
            TreeNode<VenbanRow> venbanRows = dbHandler.getVenbanRowsBy(itemFiscaleStampa.getVenban().getId());

            // Placeholder returned when no body is sent at all. For example, every row is an RE
            // row whose product is excluded, so no sale receipt and no refund receipt is built.
            EpsonFP81IIReplyPacketData response = new EpsonFP81IIReplyPacketData(false, "", 0, "", 0);

            // Stays null unless the nutritional values module is on; the last step prints these
            // rows only when the list is non-empty.
            ArrayList<VenbanRow> vociNutrizionali = null;
            if (MobiPOSApplication.getAo(mContext).isModuloValoriNutrizionali()) {
                vociNutrizionali = MobiposController.venbanRowsValoriNutrizionali(
                        dbHandler, venbanRows.toValueList());
            }

            // onlyResi stays true only when every row has type RE, including a sale with no rows
            // at all, and it decides whether the sale receipt is built. All the totals below are
            // derived in this one pass over the rows.
            boolean onlyResi = true;
            double totaleSconti = 0;
            double totaleIvaEscluso = 0;
            double totaleBeni = 0;
            double totaleServizi = 0;

            for (VenbanRow row : venbanRows.toValueList()) {
                // PP and GF rows count as discounts by absolute value, so a row of -5.00 adds 5.00
                // to totaleSconti.
                if (row.getTipo().equalsIgnoreCase("PP") || row.getTipo().equalsIgnoreCase("GF")) {
                    totaleSconti += Math.abs(row.getTotale());
                }

                AliquotaIva iva = dbHandler.getAliquotaIvaById(row.getIdIva());
                // An RE row whose product is not excluded adds to the refund total and is queued
                // in mappaResi for a refund receipt. An excluded one goes into totaleIvaEscluso
                // instead, which is later printed as a CONTANTI line.
                if (row.getTipo().equalsIgnoreCase("RE")) {
                    if (!dbHandler.getEscludiByProductId(row.getIdProdotto(), 0)) {
                        itemResponseFiscale.setTotaleReso(itemResponseFiscale.getTotaleReso() + Math.abs(row.getTotale()));
                        // Rows with a remote sale id are grouped under that id, the others under
                        // their local idVenban. Two rows from the same remote sale end up in one
                        // list and print on the same refund receipt.
                        if (row.getRemoteVenbanId() != 0) {
                            ArrayList<VenbanRow> venbanRowArrayList = null;
                            if (mappaResi.containsKey(row.getRemoteVenbanId())) {
                                venbanRowArrayList = mappaResi.get(row.getRemoteVenbanId());
                            }
                            if (venbanRowArrayList == null)
                                venbanRowArrayList = new ArrayList<>();
                            venbanRowArrayList.add(row);
                            mappaResi.put(row.getRemoteVenbanId(), venbanRowArrayList);
                        } else {
                            ArrayList<VenbanRow> venbanRowArrayList = null;
                            if (mappaResi.containsKey(row.getIdVenban())) {
                                venbanRowArrayList = mappaResi.get(row.getIdVenban());
                            }
                            if (venbanRowArrayList == null)
                                venbanRowArrayList = new ArrayList<>();
                            venbanRowArrayList.add(row);
                            mappaResi.put(row.getIdVenban(), venbanRowArrayList);
                        }
                    } else {
                        totaleIvaEscluso += Math.abs(row.getTotale());
                    }
                } else {
                    // Any row not of type RE, discount rows included, means there is a sale
                    // receipt to print.
                    onlyResi = false;
                }

                // Only with pc.isXml70() and an AliquotaIva found: non-discount rows add their
                // signed total to totaleServizi (classificazione 1) or totaleBeni (classificazione
                // 0). Other classifications count in neither. These totals later split the credit
                // lines.
                if (pc.isXml70() && iva != null) {
                    if (!row.isDiscountRow(true) && iva.getClassificazione() == 1) {
                        totaleServizi += row.getTotale();
                    }
                    if (!row.isDiscountRow(true) && iva.getClassificazione() == 0) {
                        totaleBeni += row.getTotale();
                    }
                }
            }

            // Read from the printer before anything is sent, refund-only sales included; both
            // values go back to the caller in itemResponseFiscale.
            itemResponseFiscale.setzReport(printer.GetZReport());
            itemResponseFiscale.setMatricola(printer.GetMatricola());
            // Stays null for refund-only sales; the refund section below creates its own builders.
            StringBuilder builder = null;

            if (!onlyResi) {

                // Header record for this PuntoCassa, looked up with the fixed type 2. When its pie
                // part is non-empty, the body inhibits the paper cut and the pie is printed by a
                // separate call after a successful send.
                Intestazione intestazione = dbHandler.getIntestazione(pc.getId(), 2);

                builder = new StringBuilder();
                // The body is one SOAP envelope holding a printerFiscalReceipt. The printer runs
                // the commands in the order they are appended, so moving a block moves where it
                // appears on the receipt.
                builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                builder.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
                builder.append("<s:Body>");

                builder.append("<printerFiscalReceipt>");
                builder.append("<beginFiscalReceipt operator=\"1\" />");
                builder.append("<displayText operator=\"1\" data=\"Stampa scontrino in corso...\" />");

                // A value longer than 8 characters prints as a message line. A value of exactly 8
                // characters goes to directIO 1135 further down instead. A shorter value prints
                // neither.
                if (itemFiscaleStampa.getCfScontrinoParlante().length() > 8) {
                    builder.append("<printRecMessage operator=\"1\" messageType=\"")
                            .append("4")
                            .append("\" message=\"CF-PIVA: ")
                            .append(escapeXmlAttribute(itemFiscaleStampa.getCfScontrinoParlante()))
                            .append("\"/>");
                }

                // Without a generic item, each grouped sale row becomes a receipt line. With one,
                // the whole sale total is printed under that single description.
                if (itemFiscaleStampa.getVenditaVoceGenerica() == null) {
                    Listino listino = dbHandler.getLastListinoByVenban(itemFiscaleStampa.getVenban().getId());
                    // Rows are grouped using the PuntoVendita option for variants and the price
                    // list's decimals. A null listino here throws, and the task ends in the catch
                    // with nothing sent.
                    TreeNode<VenbanRow> raggruppaMovimenti = MobiposController.raggruppaMovimenti(venbanRows, pv.isRaggruppaVarianti(), listino.getDecimali());
                    for (TreeNode row : raggruppaMovimenti.toTreeList()) {
                        VenbanRow venbanRow = (VenbanRow) row.getValue();
                        // PP, GF, PVP and RE rows are not printed as lines here. Discounts appear
                        // as the SCONTO A PAGARE total, and RE rows as separate refund receipts.
                        if (!venbanRow.getTipo().equalsIgnoreCase("PP")
                                && !venbanRow.getTipo().equalsIgnoreCase("GF")
                                && !venbanRow.getTipo().equalsIgnoreCase("PVP")
                                && !venbanRow.getTipo().equalsIgnoreCase("RE")) {
                            // Discount rows, and sale rows with a negative total, become subtotal
                            // adjustments with the amount made positive; a -2.50 row prints amount
                            // 2.50.
                            if (venbanRow.isDiscountRow(false) || (venbanRow.getTotale() < 0 && venbanRow.isRowVendita())) {
                                builder.append("<printRecSubtotalAdjustment operator=\"1\" adjustmentType=\"")
                                        .append("2")
                                        .append("\" description=\"")
                                        .append(escapeXmlAttribute(venbanRow.getDescrizioneProdottoEcr()))
                                        .append("\" amount=\"")
                                        .append(Math.abs(venbanRow.getTotale()))
                                        .append("\" justification=\"1\" />");
                            } else {
                                // Through continue, excluded products skip the item line and also
                                // their extra description and percent-discount lines.
                                long idProdotto = MobiposController.getIdProductByRowOnList(row);
                                if (dbHandler.getEscludiByProductId(idProdotto, 0))
                                    continue;
                                builder.append("<printRecItem operator=\"1\" description=\"")
                                        .append(Utils.replaceChar(venbanRow.getDescrizioneProdottoEcr(), "&", "&amp;"))
                                        .append("\" quantity=\"")
                                        .append(venbanRow.getQtyFixFiscal())
                                        .append("\" unitPrice=\"")
                                        .append(venbanRow.getRowPrezzoFixFiscal(listino.getDecimali()))
                                        .append("\" department=\"")
                                        .append(venbanRow.getReparto())
                                        .append("\" justification=\"1\" />");
                                // An extra description, when present, is printed right under its
                                // item line.
                                String descrizioneAggiuntiva = dbHandler.getDescrizioneScontrinoAggiuntivaBy(venbanRow);
                                if (descrizioneAggiuntiva != null && !StringUtils.isEmpty(descrizioneAggiuntiva)) {
                                    builder.append("<printRecMessage operator=\"1\" messageType=\"")
                                            .append("4")
                                            .append("\" font=\"1\" message=\"")
                                            .append(escapeXmlAttribute(descrizioneAggiuntiva))
                                            .append("\" />");
                                }
                                // A non-zero discount adds an item adjustment after the item. The
                                // amount comes from getTotaleSconto, formatted by
                                // Utils.formattaSconto, in the item's department.
                                if (venbanRow.getSconto() != 0) {
                                    builder.append("<printRecItemAdjustment operator=\"1\" adjustmentType=\"0\" description=\"")
                                            .append("SCONTO % ")
                                            .append("\" amount=\"")
                                            .append(Utils.formattaSconto(venbanRow.getTotaleSconto()))
                                            .append("\" department=\"")
                                            .append(venbanRow.getReparto())
                                            .append("\" justification=\"1\" />");
                                }
                            }
                        }
                    }
                } else {
                    // With quantity 1, the whole sale total is the unit price.
                    if (itemFiscaleStampa.getVenditaVoceGenerica().getQta() == 1) {
                        builder.append("<printRecItem operator=\"1\" description=\"")
                                .append(Utils.replaceChar(itemFiscaleStampa.getVenditaVoceGenerica().getVoceGenerica(), "&", "&amp;"))
                                .append("\" quantity=\"")
                                .append(itemFiscaleStampa.getVenditaVoceGenerica().getQta())
                                .append("\" unitPrice=\"")
                                .append(itemFiscaleStampa.getVenban().getTotale())
                                .append("\" department=\"")
                                .append(itemFiscaleStampa.getVenditaVoceGenerica().getAliquotaIva().getReparto())
                                .append("\" justification=\"1\" />");
                    } else {
                        // For larger quantities, the unit price is the total divided by the
                        // quantity, rounded half up to 2 decimals. resto is the gap between unit
                        // price times quantity and the real total.
                        double importoPerQta = Precision.round(itemFiscaleStampa.getVenban().getTotale() / itemFiscaleStampa.getVenditaVoceGenerica().getQta(), 2, BigDecimal.ROUND_HALF_UP);
                        double resto = Utils.substract((importoPerQta * itemFiscaleStampa.getVenditaVoceGenerica().getQta()), itemFiscaleStampa.getVenban().getTotale());
                        // An exact split needs one line; otherwise the last unit absorbs the
                        // rounding. Example: total 10.00, quantity 3 gives unit 3.33 and 3.33 x 3
                        // = 9.99, so resto is -0.01. That prints 2 units at 3.33 and 1 unit at
                        // 3.33 - (-0.01) = 3.34, which sums to 10.00.
                        if (resto == 0) {
                            builder.append("<printRecItem operator=\"1\" description=\"")
                                    .append(Utils.replaceChar(itemFiscaleStampa.getVenditaVoceGenerica().getVoceGenerica(), "&", "&amp;"))
                                    .append("\" quantity=\"")
                                    .append(itemFiscaleStampa.getVenditaVoceGenerica().getQta())
                                    .append("\" unitPrice=\"")
                                    .append(importoPerQta)
                                    .append("\" department=\"")
                                    .append(itemFiscaleStampa.getVenditaVoceGenerica().getAliquotaIva().getReparto())
                                    .append("\" justification=\"1\" />");
                        } else {
                            builder.append("<printRecItem operator=\"1\" description=\"")
                                    .append(Utils.replaceChar(itemFiscaleStampa.getVenditaVoceGenerica().getVoceGenerica(), "&", "&amp;"))
                                    .append("\" quantity=\"")
                                    .append(itemFiscaleStampa.getVenditaVoceGenerica().getQta() - 1)
                                    .append("\" unitPrice=\"")
                                    .append(importoPerQta)
                                    .append("\" department=\"")
                                    .append(itemFiscaleStampa.getVenditaVoceGenerica().getAliquotaIva().getReparto())
                                    .append("\" justification=\"1\" />");

                            builder.append("<printRecItem operator=\"1\" description=\"")
                                    .append(Utils.replaceChar(itemFiscaleStampa.getVenditaVoceGenerica().getVoceGenerica(), "&", "&amp;"))
                                    .append("\" quantity=\"")
                                    .append(1)
                                    .append("\" unitPrice=\"")
                                    .append(Utils.substract(importoPerQta, resto))
                                    .append("\" department=\"")
                                    .append(itemFiscaleStampa.getVenditaVoceGenerica().getAliquotaIva().getReparto())
                                    .append("\" justification=\"1\" />");
                        }
                    }
                }

                // Each MANCE extra prints as its own one-unit item, in the department of the
                // AliquotaIva stored on the extra.
                for (VenbanExtraPrint vep : itemFiscaleStampa.getExtraPrints(VenbanExtraPrint.TypeExtra.MANCE)) {
                    AliquotaIva iva = dbHandler.getAliquotaIvaById(vep.getIdIva());
                    builder.append("<printRecItem operator=\"1\" description=\"")
                            .append(Utils.replaceChar(vep.getDescrizione(), "&", "&amp;"))
                            .append("\" quantity=\"")
                            .append(1)
                            .append("\" unitPrice=\"")
                            .append(vep.getTotale())
                            .append("\" department=\"")
                            .append(iva.getReparto())
                            .append("\" justification=\"1\" />");
                }

                // ACCONTO extras lower the subtotal, with the amount made positive as for the
                // discount rows above.
                for (VenbanExtraPrint vep : itemFiscaleStampa.getExtraPrints(VenbanExtraPrint.TypeExtra.ACCONTO)) {
                    builder.append("<printRecSubtotalAdjustment operator=\"1\" adjustmentType=\"")
                            .append("2")
                            .append("\" description=\"")
                            .append(escapeXmlAttribute(vep.getDescrizione()))
                            .append("\" amount=\"")
                            .append(Math.abs(vep.getTotale()))
                            .append("\" justification=\"1\" />");
                }

                // For exactly 8 characters, the data is 01, then the value padded with spaces to
                // 16 characters, then 0000; an 8-character code therefore gets 8 trailing spaces.
                if (itemFiscaleStampa.getCfScontrinoParlante().length() == 8)
                    builder.append("<directIO command=\"1135\" data=\"01")
                            .append(StringUtils.rightPad(itemFiscaleStampa.getCfScontrinoParlante().trim(), 16, " "))
                            .append("0000\" />");

                // Starts false for each receipt. It must be declared before any total line, since
                // each of them may read or set it.
                boolean scontoCoveredWithTabacchi = false;
                // sconto residuo dopo l'abbattimento sui beni, da applicare ai servizi
                double scontoResiduo = totaleSconti;
                // The discount comes off totaleBeni first, and whatever is left comes off
                // totaleServizi; neither goes below zero. Example: discount 15, totaleBeni 10,
                // totaleServizi 20 gives totaleBeni 0, scontoResiduo 5, totaleServizi 15. With no
                // totaleBeni, the whole discount falls on totaleServizi. These reduced totals are
                // used only by the isXml70 credit split.
                if (totaleSconti > 0 && totaleBeni > 0) {
                    double importoSconto = Utils.substract(totaleBeni, totaleSconti);
                    if (importoSconto >= 0) {
                        totaleBeni -= totaleSconti;
                        scontoResiduo = 0;
                    } else {
                        scontoResiduo = totaleSconti - totaleBeni;
                        totaleBeni = 0;
                    }
                }
                if (scontoResiduo > 0 && totaleServizi > 0) {
                    double importoSconto = Utils.substract(totaleServizi, scontoResiduo);
                    if (importoSconto >= 0) {
                        totaleServizi -= scontoResiduo;
                    } else {
                        totaleServizi = 0;
                    }
                }

                // totaleTabacchi is taken off at most one later payment line, the first one larger
                // than it, which then sets scontoCoveredWithTabacchi. The card, credit, cheque,
                // custom, cash, VAT-excluded and refund lines check that flag. The discount line
                // sets it without checking it.
                double totaleTabacchi = dbHandler.getTotaleTabacchiPagamento(itemFiscaleStampa.getVenban());

                // Same command, tested on the trimmed value when the untrimmed one is not exactly 8.
                if (itemFiscaleStampa.getCfScontrinoParlante().trim().length() == 8 && itemFiscaleStampa.getCfScontrinoParlante().length() != 8)
                    builder.append("<directIO command=\"1135\" data=\"01")
                            .append(StringUtils.rightPad(itemFiscaleStampa.getCfScontrinoParlante().trim(), 16, " "))
                            .append("0000\" />");

                /*
                 * Nel caso ci sia una pubblicità nei customizzabili non deve stampare tutto l'RT ma la parte
                 * a seguire mentre comanda la pubblicità nella prima parte, questo comando
                 * (1137 - 010 Inibisce taglia carta)
                 *
                 * il comando inserisce 011 e abilita la stampa dopo il messaggio pubblicitario
                 */

                if (intestazione != null && !intestazione.isPieEmpty()) {
                    builder.append("<directIO command=\"1137\" data=\"010\" comment=\"Inibisce taglia carta\"  />");
                }

                // A discount above a non-zero totaleTabacchi prints with it taken off: discount 8
                // and totaleTabacchi 3 print 5. A discount at or below totaleTabacchi prints in
                // full and leaves the flag unset.
                if (totaleSconti > 0) {
                    double resto = totaleSconti;
                    if (totaleSconti > totaleTabacchi && totaleTabacchi != 0) {
                        resto = Utils.substract(totaleSconti, totaleTabacchi);
                        scontoCoveredWithTabacchi = true;
                    }
                    builder.append("<printRecTotal operator=\"1\" description=\"")
                            .append("SCONTO A PAGARE")
                            .append("\" amount=\"")
                            .append(resto)
                            .append("\" Type=\"")
                            .append("6")
                            .append("\" index=\"")
                            .append("00")
                            .append("\" justification=\"1\" />");
                }

                /*CARTE RITIRATE*/
                if (itemFiscaleStampa.getCarte() != 0) {
                    String descrizionePagamento = "CARTE";
                    // With non-zero tobacco smaller than the card amount and not yet taken off,
                    // card 50 and tobacco 20 print 30 and set the flag.
                    if (itemFiscaleStampa.getCarte() > totaleTabacchi && totaleTabacchi != 0 && !scontoCoveredWithTabacchi) {
                        double resto = Utils.substract(itemFiscaleStampa.getCarte(), totaleTabacchi);
                        scontoCoveredWithTabacchi = true;
                        builder.append("<printRecTotal operator=\"1\" ")
                                .append("description=\"")
                                .append(descrizionePagamento)
                                .append("\" ")
                                .append("amount=\"")
                                .append(resto)
                                .append("\" Type=\"")
                                .append("2")
                                .append("\" ")
                                .append("index=\"")
                                .append(1)
                                .append("\" justification=\"1\" />");
                    } else {
                        builder.append("<printRecTotal operator=\"1\" ")
                                .append("description=\"")
                                .append(descrizionePagamento)
                                .append("\" ")
                                .append("amount=\"")
                                .append(itemFiscaleStampa.getCarte())
                                .append("\" Type=\"")
                                .append("2")
                                .append("\" ")
                                .append("index=\"")
                                .append(1)
                                .append("\" justification=\"1\" />");
                    }
                }

                /*da riscuotere credito*/
                if (itemFiscaleStampa.getCredito() != 0) {
                    // Credit follows the same totaleTabacchi rule as the card line. With isXml70
                    // it becomes either one NON RISCOSSO SEGUE FATTURA line, when the sale's
                    // isSegueFattura is set, or separate CREDITO BENI and CREDITO SERVIZI lines.
                    if (itemFiscaleStampa.getCredito() > totaleTabacchi
                            && totaleTabacchi != 0
                            && !scontoCoveredWithTabacchi) {
                        double resto = Utils.substract(itemFiscaleStampa.getCredito(), totaleTabacchi);
                        scontoCoveredWithTabacchi = true;
                        if (pc.isXml70()) {
                            if (itemFiscaleStampa.getVenban().isSegueFattura()) {
                                builder.append("<printRecTotal operator=\"1\" ")
                                        .append("description=\"")
                                        .append("NON RISCOSSO SEGUE FATTURA")
                                        .append("\" amount=\"")
                                        .append(Precision.round(resto, 2, BigDecimal.ROUND_HALF_UP))
                                        .append("\" Type=\"")
                                        .append("5")
                                        .append("\" index=\"03\" justification=\"1\" />");
                            } else {
                                // Goods take credit first and services take what is left.
                                // itemFiscaleStampa's credit is lowered after each line, so the
                                // caller sees the reduced value. Example: credit 30,
                                // totaleTabacchi 5, totaleBeni 10, totaleServizi 20. The goods
                                // line prints 10 - 5 = 5 and credit becomes 20. Services 20 is not
                                // above 20, so that line prints 20 and credit becomes 0, giving 25
                                // in all.
                                if (totaleBeni > 0) {

                                    // When totaleBeni exceeds the credit, the whole credit less
                                    // totaleTabacchi (resto) goes on the goods line. Credit
                                    // becomes 0, so no services line follows.
                                    if(totaleBeni > itemFiscaleStampa.getCredito()) {
                                        builder.append("<printRecTotal operator=\"1\" ")
                                                .append("description=\"")
                                                .append("CREDITO BENI")
                                                .append("\" amount=\"")
                                                .append(Precision.round(resto, 2, BigDecimal.ROUND_HALF_UP))
                                                .append("\" Type=\"")
                                                .append("5")
                                                .append("\" index=\"01\" justification=\"1\" />");
                                        itemFiscaleStampa.setCredito(0);
                                    } else {
                                        builder.append("<printRecTotal operator=\"1\" ")
                                                .append("description=\"")
                                                .append("CREDITO BENI")
                                                .append("\" amount=\"")
                                                .append(Precision.round(Utils.substract(totaleBeni, totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP))
                                                .append("\" Type=\"")
                                                .append("5")
                                                .append("\" index=\"01\" justification=\"1\" />");
                                        itemFiscaleStampa.setCredito(Utils.substract(itemFiscaleStampa.getCredito(),totaleBeni));
                                    }
                                }
                                // Runs only while credit remains. totaleTabacchi is subtracted
                                // here only when totaleBeni was 0, since otherwise the goods line
                                // already took it off.
                                if (totaleServizi > 0 && itemFiscaleStampa.getCredito() > 0) {
                                    if(totaleServizi > itemFiscaleStampa.getCredito()) {
                                        builder.append("<printRecTotal operator=\"1\" ")
                                                .append("description=\"")
                                                .append("CREDITO SERVIZI")
                                                .append("\" amount=\"")
                                                .append(Precision.round(Utils.substract(itemFiscaleStampa.getCredito(), totaleBeni > 0 ? 0 : totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP))
                                                .append("\" Type=\"")
                                                .append("5")
                                                .append("\" index=\"02\" justification=\"1\" />");
                                        itemFiscaleStampa.setCredito(0);
                                    } else {
                                        builder.append("<printRecTotal operator=\"1\" ")
                                                .append("description=\"")
                                                .append("CREDITO SERVIZI")
                                                .append("\" amount=\"")
                                                .append(Precision.round(Utils.substract(totaleServizi, totaleBeni > 0 ? 0 : totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP))
                                                .append("\" Type=\"")
                                                .append("5")
                                                .append("\" index=\"02\" justification=\"1\" />");
                                        itemFiscaleStampa.setCredito(Utils.substract(itemFiscaleStampa.getCredito(),totaleServizi));
                                    }
                                }
                            }
                        } else {
                            // Without isXml70, the credit less totaleTabacchi prints as one
                            // CREDITO line.
                            builder.append("<printRecTotal operator=\"1\" ")
                                    .append("description=\"")
                                    .append("CREDITO")
                                    .append("\" amount=\"")
                                    .append(Precision.round(resto, 2, BigDecimal.ROUND_HALF_UP))
                                    .append("\" Type=\"")
                                    .append(pc.isXml70() ? 5 : 2)
                                    .append("\" index=\"0\" justification=\"1\" />");
                        }
                    } else {
                        // Same split, with no totaleTabacchi taken off. Example: credit 30,
                        // totaleBeni 10, totaleServizi 25. The goods line prints 10 and credit
                        // becomes 20. Services 25 is above 20, so that line prints 20 and credit
                        // becomes 0.
                        if (pc.isXml70()) {
                            if (itemFiscaleStampa.getVenban().isSegueFattura()) {
                                builder.append("<printRecTotal operator=\"1\" ")
                                        .append("description=\"NON RISCOSSO SEGUE FATTURA")
                                        .append("\" amount=\"")
                                        .append(Precision.round(itemFiscaleStampa.getCredito(), 2, BigDecimal.ROUND_HALF_UP))
                                        .append("\" Type=\"")
                                        .append("5")
                                        .append("\" index=\"03\" justification=\"1\" />");
                            } else {

                                if (totaleBeni > 0) {
                                    if(totaleBeni > itemFiscaleStampa.getCredito()) {
                                        builder.append("<printRecTotal operator=\"1\" ")
                                                .append("description=\"CREDITO BENI")
                                                .append("\" amount=\"")
                                                .append(Precision.round(itemFiscaleStampa.getCredito(), 2, BigDecimal.ROUND_HALF_UP))
                                                .append("\" Type=\"")
                                                .append("5")
                                                .append("\" index=\"01\" justification=\"1\" />");
                                        itemFiscaleStampa.setCredito(0);
                                    } else {
                                        builder.append("<printRecTotal operator=\"1\" ")
                                                .append("description=\"CREDITO BENI")
                                                .append("\" amount=\"")
                                                .append(Precision.round(totaleBeni, 2, BigDecimal.ROUND_HALF_UP))
                                                .append("\" Type=\"")
                                                .append("5")
                                                .append("\" index=\"01\" justification=\"1\" />");
                                        itemFiscaleStampa.setCredito(Utils.substract(itemFiscaleStampa.getCredito(), totaleBeni));
                                    }

                                }
                                if (totaleServizi > 0 && itemFiscaleStampa.getCredito() > 0) {
                                    if(totaleServizi > itemFiscaleStampa.getCredito()) {
                                        builder.append("<printRecTotal operator=\"1\" ")
                                                .append("description=\"CREDITO SERVIZI")
                                                .append("\" amount=\"")
                                                .append(Precision.round(itemFiscaleStampa.getCredito(), 2, BigDecimal.ROUND_HALF_UP))
                                                .append("\" Type=\"")
                                                .append("5")
                                                .append("\" index=\"02\" justification=\"1\" />");
                                        itemFiscaleStampa.setCredito(0);
                                    } else {
                                        builder.append("<printRecTotal operator=\"1\" ")
                                                .append("description=\"CREDITO SERVIZI")
                                                .append("\" amount=\"")
                                                .append(Precision.round(totaleServizi, 2, BigDecimal.ROUND_HALF_UP))
                                                .append("\" Type=\"")
                                                .append("5")
                                                .append("\" index=\"02\" justification=\"1\" />");
                                        itemFiscaleStampa.setCredito(Utils.substract(itemFiscaleStampa.getCredito(), totaleServizi));
                                    }
                                }
                            }
                        } else {
                            // Without isXml70, the full credit prints as one CREDITO line.
                            builder.append("<printRecTotal operator=\"1\" ")
                                    .append("description=\"")
                                    .append("CREDITO")
                                    .append("\" amount=\"")
                                    .append(itemFiscaleStampa.getCredito())
                                    .append("\" Type=\"")
                                    .append(pc.isXml70() ? 5 : 2)
                                    .append("\" index=\"0\" justification=\"1\" />");
                        }

                    }
                }

                /* riscuote assegni */
                if (itemFiscaleStampa.getAssegni() != 0) {
                    String descrizionePagamento = "ASSEGNI";
                    if (itemFiscaleStampa.getAssegni() > totaleTabacchi
                            && totaleTabacchi != 0
                            && !scontoCoveredWithTabacchi) {
                        double resto = Utils.substract(itemFiscaleStampa.getAssegni(), totaleTabacchi);
                        scontoCoveredWithTabacchi = true;
                        builder.append("<printRecTotal operator=\"1\" ")
                                .append("description=\"")
                                .append(descrizionePagamento)
                                .append("\" ")
                                .append("payment=\"")
                                .append(resto)
                                .append("\" Type=\"")
                                .append("1")
                                .append("\" ")
                                .append("index=\"")
                                .append(0)
                                .append("\" justification=\"1\" />");
                    } else {
                        builder.append("<printRecTotal operator=\"1\" ")
                                .append("description=\"")
                                .append(descrizionePagamento)
                                .append("\" ")
                                .append("payment=\"")
                                .append(itemFiscaleStampa.getAssegni())
                                .append("\" Type=\"")
                                .append("1")
                                .append("\" ")
                                .append("index=\"")
                                .append(0)
                                .append("\" justification=\"1\" />");
                    }
                }
                /* gestione pagamenti personalizzati e altri */
                List<VenbanPayment> venbanPayments = itemFiscaleStampa.getVenban().getPagamentiPersonalizzati();
                // Both variables live outside the loop. The switch sets xml70Type again for every
                // payment, but index keeps the last value set by code 1 or 3; payments with codes
                // 1 then 4 both print index 2.
                int index = 1;
                int xml70Type = 2;
                for (VenbanPayment vp : venbanPayments) {
                    String descrizionePagamento = vp.getFormaPagamento();
                    // Maps the payment's ECR code to the Type attribute and, for codes 1 and 3, to
                    // the index. Code 3 gives Type 5 with isXml70 and 2 without. Any code outside
                    // 1 to 4 is passed through as the Type.
                    switch (vp.getCodiceEcr()) {
                        case 1:
                            xml70Type = 0;
                            index = 2;
                            break;
                        case 2:
                            xml70Type = 1;
                            break;
                        case 3:
                            if (pc.isXml70())
                                xml70Type = 5;
                            else
                                xml70Type = 2;
                            index = 0;
                            break;
                        case 4:
                            xml70Type = 2;
                            break;
                        default:
                            xml70Type = vp.getCodiceEcr();
                            break;
                    }

                    // Same totaleTabacchi rule as the card line, applied to getImportoStampa.
                    if (vp.getImportoStampa() > totaleTabacchi
                            && totaleTabacchi != 0
                            && !scontoCoveredWithTabacchi) {
                        double resto = Utils.substract(vp.getImportoStampa(), totaleTabacchi);
                        scontoCoveredWithTabacchi = true;
                        // For a payment with tipoPagamento 3 under isXml70, Type becomes 4, the
                        // index is the payment's quantity, and the amount is its taglioMinimo
                        // instead of getImportoStampa, less totaleTabacchi in this branch.
                        if (vp.getTipoPagamento() == 3 && pc.isXml70()) {
                            xml70Type = 4;
                            builder.append("<printRecTotal operator=\"1\" ")
                                    .append("description=\"")
                                    .append(descrizionePagamento)
                                    .append("\" ")
                                    .append("amount=\"")
                                    .append(Precision.round(Utils.substract(vp.getTaglioMinimo(), totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP))
                                    .append("\" Type=\"")
                                    .append(xml70Type)
                                    .append("\" ")
                                    .append("index=\"")
                                    .append(vp.getQty())
                                    .append("\" justification=\"1\" />");
                        } else {
                            builder.append("<printRecTotal operator=\"1\" ")
                                    .append("description=\"")
                                    .append(descrizionePagamento)
                                    .append("\" ")
                                    .append("amount=\"")
                                    .append(Precision.round(resto, 2, BigDecimal.ROUND_HALF_UP))
                                    .append("\" Type=\"")
                                    .append(xml70Type)
                                    .append("\" ")
                                    .append("index=\"")
                                    .append(index)
                                    .append("\" justification=\"1\" />");
                        }
                    } else {
                        if (vp.getTipoPagamento() == 3 && pc.isXml70()) {
                            xml70Type = 4;
                            builder.append("<printRecTotal operator=\"1\" ")
                                    .append("description=\"")
                                    .append(descrizionePagamento)
                                    .append("\" ")
                                    .append("amount=\"")
                                    .append(vp.getTaglioMinimo())
                                    .append("\" Type=\"")
                                    .append(xml70Type)
                                    .append("\" ")
                                    .append("index=\"")
                                    .append(vp.getQty())
                                    .append("\" justification=\"1\" />");
                        } else {
                            builder.append("<printRecTotal operator=\"1\" ")
                                    .append("description=\"")
                                    .append(descrizionePagamento)
                                    .append("\" ")
                                    .append("amount=\"")
                                    .append(vp.getImportoStampa())
                                    .append("\" Type=\"")
                                    .append(xml70Type)
                                    .append("\" ")
                                    .append("index=\"")
                                    .append(index)
                                    .append("\" justification=\"1\" />");
                        }
                    }
                }

                /*RIEVA CONTANTI*/
                if (itemFiscaleStampa.getContanti() != 0) {
                    // For sale payment types 1 and 11, getResto is added to the cash amount and
                    // stored back on itemFiscaleStampa; cash 20 with resto 5 prints 25. Running
                    // this code twice on the same object would add resto twice.
                    if (itemFiscaleStampa.getVenban().getTipoPagamento() == 1
                            || itemFiscaleStampa.getVenban().getTipoPagamento() == 11) {
                        itemFiscaleStampa.setContanti(itemFiscaleStampa.getContanti() + itemFiscaleStampa.getResto());
                    }
                    String descrizionePagamento = "CONTANTI";
                    // Same totaleTabacchi rule as the card line; otherwise the full cash amount
                    // prints.
                    if (itemFiscaleStampa.getContanti() > totaleTabacchi
                            && totaleTabacchi != 0
                            && !scontoCoveredWithTabacchi) {
                        double resto = Utils.substract(itemFiscaleStampa.getContanti(), totaleTabacchi);
                        scontoCoveredWithTabacchi = true;
                        builder.append("<printRecTotal operator=\"1\" ")
                                .append("description=\"")
                                .append(descrizionePagamento)
                                .append("\" ")
                                .append("amount=\"")
                                .append(resto)
                                .append("\" Type=\"")
                                .append("0")
                                .append("\" ")
                                .append("index=\"")
                                .append(0)
                                .append("\" justification=\"1\" />");
                    } else {
                        builder.append("<printRecTotal operator=\"1\" ")
                                .append("description=\"")
                                .append(descrizionePagamento)
                                .append("\" ")
                                .append("amount=\"")
                                .append(itemFiscaleStampa.getContanti())
                                .append("\" Type=\"")
                                .append("0")
                                .append("\" ")
                                .append("index=\"")
                                .append(0)
                                .append("\" justification=\"1\" />");
                    }
                }
                // A sale with zero total and zero getTotaleWithPaymentPrelievo still gets a
                // CONTANTI line of 0, so the receipt always carries a payment line.
                if (itemFiscaleStampa.getVenban().getTotale() == 0 && itemFiscaleStampa.getTotaleWithPaymentPrelievo() == 0) {
                    String descrizionePagamento = "CONTANTI";
                    builder.append("<printRecTotal operator=\"1\" ")
                            .append("description=\"")
                            .append(descrizionePagamento)
                            .append("\" ")
                            .append("amount=\"")
                            .append(0)
                            .append("\" Type=\"")
                            .append("0")
                            .append("\" ")
                            .append("index=\"")
                            .append(0)
                            .append("\" justification=\"1\" />");
                }
                // Refund rows of excluded products print as one CONTANTI line under the same
                // totaleTabacchi rule. Afterwards a negative paga1 on the sale is reset to 0.
                if (totaleIvaEscluso > 0) {
                    double resto = totaleIvaEscluso;
                    String descrizionePagamento = "CONTANTI";
                    if (totaleIvaEscluso > totaleTabacchi
                            && totaleTabacchi != 0
                            && !scontoCoveredWithTabacchi) {
                        resto = Utils.substract(totaleIvaEscluso, totaleTabacchi);
                        scontoCoveredWithTabacchi = true;
                        builder.append("<printRecTotal operator=\"1\" ")
                                .append("description=\"")
                                .append(descrizionePagamento)
                                .append("\" ")
                                .append("amount=\"")
                                .append(resto)
                                .append("\" Type=\"")
                                .append("0")
                                .append("\" ")
                                .append("index=\"")
                                .append(0)
                                .append("\" justification=\"1\" />");
                    } else {
                        builder.append("<printRecTotal operator=\"1\" ")
                                .append("description=\"")
                                .append(descrizionePagamento)
                                .append("\" ")
                                .append("amount=\"")
                                .append(totaleIvaEscluso)
                                .append("\" Type=\"")
                                .append("0")
                                .append("\" ")
                                .append("index=\"")
                                .append(0)
                                .append("\" justification=\"1\" />");
                    }
                    if (itemFiscaleStampa.getVenban().getPaga1() < 0) {
                        itemFiscaleStampa.getVenban().setPaga1(0);
                    }
                }
                // With totaleTabacchi above 0, RESO MERCE prints only when the refund exceeds it
                // and no earlier line took it off, as refund minus totaleTabacchi. Refund 10 with
                // totaleTabacchi 4 prints 6, while refund 3 prints nothing. This line never sets
                // the flag.
                if (itemResponseFiscale.getTotaleReso() > 0) {
                    String descrizionePagamento = "RESO MERCE";
                    if (totaleTabacchi > 0) {
                        if (itemResponseFiscale.getTotaleReso() > totaleTabacchi
                                && !scontoCoveredWithTabacchi) {
                            double resto = Utils.substract(itemResponseFiscale.getTotaleReso(), totaleTabacchi);
                            builder.append("<printRecTotal operator=\"1\" ")
                                    .append("description=\"")
                                    .append(descrizionePagamento)
                                    .append("\" ")
                                    .append("amount=\"")
                                    .append(resto)
                                    .append("\" Type=\"")
                                    .append("0")
                                    .append("\" ")
                                    .append("index=\"")
                                    .append(1)
                                    .append("\" justification=\"1\" />");
                        }
                    } else {
                        builder.append("<printRecTotal operator=\"1\" ")
                                .append("description=\"")
                                .append(descrizionePagamento)
                                .append("\" ")
                                .append("amount=\"")
                                .append(itemResponseFiscale.getTotaleReso())
                                .append("\" Type=\"")
                                .append("0")
                                .append("\" ")
                                .append("index=\"")
                                .append(1)
                                .append("\" justification=\"1\" />");
                    }
                }

                // startIndex numbers the messageType 3 lines that follow, and each line increments
                // it, so the order of the blocks below fixes their numbering. A KIOSK order with a
                // note and a name uses 1, 2 and 3, and the ticket line then gets 4.
                int startIndex = 1;
                if (itemFiscaleStampa.getCloudOrdini() != null) {
                    // Only KIOSK, DELIVERY_MOBIPOS and MENU_DIGITALE orders add lines; any other
                    // order type prints nothing here.
                    switch (itemFiscaleStampa.getCloudOrdini().getOrdineTipo()) {
                        case KIOSK:

                            if (!StringUtils.isEmpty(itemFiscaleStampa.getCloudOrdini().getNote())) {
                                builder.append("<printRecMessage operator=\"1\" messageType=\"")
                                        .append(3)
                                        .append("\" index=\"")
                                        .append(startIndex++)
                                        .append("\" font=\"1\" message=\"")
                                        .append(escapeXmlAttribute(itemFiscaleStampa.getCloudOrdini().getNote()))
                                        .append("\" />");
                            }

                            if (!StringUtils.isEmpty(itemFiscaleStampa.getCloudOrdini().getNominativoOrdine())) {
                                builder.append("<printRecMessage operator=\"1\" messageType=\"")
                                        .append(3)
                                        .append("\" index=\"")
                                        .append(startIndex++)
                                        .append("\" font=\"1\" message=\"")
                                        .append("Riferimento :")
                                        .append("\" />");

                                builder.append("<printRecMessage operator=\"1\" messageType=\"")
                                        .append(3)
                                        .append("\" index=\"")
                                        .append(startIndex++)
                                        .append("\" font=\"1\" message=\"")
                                        .append(escapeXmlAttribute(itemFiscaleStampa.getCloudOrdini().getNominativoOrdine()))
                                        .append("\" />");
                            }

                            if (!StringUtils.isEmpty(itemFiscaleStampa.getCloudOrdini().getStrConsegna(mContext))) {
                                builder.append("<printRecMessage operator=\"1\" messageType=\"")
                                        .append(3)
                                        .append("\" index=\"")
                                        .append(startIndex++)
                                        .append("\" font=\"1\" message=\"")
                                        .append("Servizio :")
                                        .append("\" />");

                                builder.append("<printRecMessage operator=\"1\" messageType=\"")
                                        .append(3)
                                        .append("\" index=\"")
                                        .append(startIndex++)
                                        .append("\" font=\"1\" message=\"")
                                        .append(escapeXmlAttribute(itemFiscaleStampa.getCloudOrdini().getStrConsegna(mContext)))
                                        .append("\" />");
                            }
                            break;
                        case DELIVERY_MOBIPOS:
                            if (itemFiscaleStampa.getCloudOrdini().getNumero() > 0) {
                                builder.append("<printRecMessage operator=\"1\" messageType=\"")
                                        .append(3)
                                        .append("\" index=\"")
                                        .append(startIndex++)
                                        .append("\" font=\"1\" message=\"")
                                        .append("Numero Ordine Delivery :")
                                        .append("\" />");

                                builder.append("<printRecMessage operator=\"1\" messageType=\"")
                                        .append(3)
                                        .append("\" index=\"")
                                        .append(startIndex++)
                                        .append("\" font=\"1\" message=\"")
                                        .append("#")
                                        .append(itemFiscaleStampa.getCloudOrdini().getNumero())
                                        .append("\" />");
                            }

                            if (!StringUtils.isEmpty(itemFiscaleStampa.getCloudOrdini().getStrConsegna(mContext))) {
                                builder.append("<printRecMessage operator=\"1\" messageType=\"")
                                        .append(3)
                                        .append("\" index=\"")
                                        .append(startIndex++)
                                        .append("\" font=\"1\" message=\"")
                                        .append("Servizio :")
                                        .append("\" />");

                                builder.append("<printRecMessage operator=\"1\" messageType=\"")
                                        .append(3)
                                        .append("\" index=\"")
                                        .append(startIndex++)
                                        .append("\" font=\"1\" message=\"")
                                        .append(escapeXmlAttribute(itemFiscaleStampa.getCloudOrdini().getStrConsegna(mContext)))
                                        .append("\" />");
                            }

                            if (!StringUtils.isEmpty(itemFiscaleStampa.getCloudOrdini().getNominativoOrdine())) {
                                builder.append("<printRecMessage operator=\"1\" messageType=\"")
                                        .append(3)
                                        .append("\" index=\"")
                                        .append(startIndex++)
                                        .append("\" font=\"1\" message=\"")
                                        .append("Cliente :")
                                        .append("\" />");

                                builder.append("<printRecMessage operator=\"1\" messageType=\"")
                                        .append(3)
                                        .append("\" index=\"")
                                        .append(startIndex++)
                                        .append("\" font=\"1\" message=\"")
                                        .append(escapeXmlAttribute(itemFiscaleStampa.getCloudOrdini().getNominativoOrdine()))
                                        .append("\" />");
                            }

                            if (itemFiscaleStampa.getCloudOrdini().getDataMonitorProduzione()) {
                                builder.append("<printRecMessage operator=\"1\" messageType=\"")
                                        .append(3)
                                        .append("\" index=\"")
                                        .append(startIndex++)
                                        .append("\" font=\"1\" message=\"")
                                        .append("Data e ora cosegna :")
                                        .append("\" />");

                                builder.append("<printRecMessage operator=\"1\" messageType=\"")
                                        .append(3)
                                        .append("\" index=\"")
                                        .append(startIndex++)
                                        .append("\" font=\"1\" message=\"")
                                        .append(escapeXmlAttribute(itemFiscaleStampa.getCloudOrdini().getDataMonitorProduzioneToFormat(DateController.getInstance(mContext).getCurrentPatternNoSec())))
                                        .append("\" />");
                            }

                            break;
                        case MENU_DIGITALE:
                            // MENU_DIGITALE orders add lines only when their source is 20.
                            if (itemFiscaleStampa.getCloudOrdini().getSource() == 20) {
                                builder.append("<printRecMessage operator=\"1\" messageType=\"")
                                        .append(3)
                                        .append("\" index=\"")
                                        .append(startIndex++)
                                        .append("\" font=\"1\" message=\"")
                                        .append("SELF-ORDER Numero : ")
                                        .append(itemFiscaleStampa.getCloudOrdini().getNumero())
                                        .append("\" />");

                                if (!StringUtils.isEmpty(itemFiscaleStampa.getCloudOrdini().getNominativoOrdine())) {
                                    builder.append("<printRecMessage operator=\"1\" messageType=\"")
                                            .append(3)
                                            .append("\" index=\"")
                                            .append(startIndex++)
                                            .append("\" font=\"1\" message=\"")
                                            .append("Riferimento :")
                                            .append("\" />");

                                    builder.append("<printRecMessage operator=\"1\" messageType=\"")
                                            .append(3)
                                            .append("\" index=\"")
                                            .append(startIndex++)
                                            .append("\" font=\"1\" message=\"")
                                            .append(escapeXmlAttribute(itemFiscaleStampa.getCloudOrdini().getNominativoOrdine()))
                                            .append("\" />");
                                }

                                if (!StringUtils.isEmpty(itemFiscaleStampa.getCloudOrdini().getNote())) {
                                    builder.append("<printRecMessage operator=\"1\" messageType=\"")
                                            .append(3)
                                            .append("\" index=\"")
                                            .append(startIndex++)
                                            .append("\" font=\"1\" message=\"")
                                            .append("Note :")
                                            .append("\" />");
                                    builder.append("<printRecMessage operator=\"1\" messageType=\"")
                                            .append(3)
                                            .append("\" index=\"")
                                            .append(startIndex++)
                                            .append("\" font=\"1\" message=\"")
                                            .append(escapeXmlAttribute(itemFiscaleStampa.getCloudOrdini().getNote()))
                                            .append("\" />");
                                }
                            }
                            break;
                    }
                }

                // The ticket number uses font 2, as do the blank lines framing the queue block
                // below.
                if (itemFiscaleStampa.printTicket()) {
                    builder.append("<printRecMessage operator=\"1\" messageType=\"")
                            .append(3)
                            .append("\" index=\"")
                            .append(startIndex++)
                            .append("\" font=\"2\" message=\"")
                            .append("* TICKET NUMERO: ")
                            .append(itemFiscaleStampa.getVenban().getNumeroTicket())
                            .append(" *")
                            .append("\" />");
                }

                // updatePreparazioneCode runs as part of this condition, whenever the list is
                // non-null. The block prints only if that call returns true. Blank font-2 lines
                // open and close it.
                if (itemFiscaleStampa.getEliminaCodes() != null && EliminaCodeController.getInstace(mContext).updatePreparazioneCode(itemFiscaleStampa.getEliminaCodes())) {
                    builder.append("<printRecMessage operator=\"1\" messageType=\"")
                            .append(3)
                            .append("\" index=\"")
                            .append(startIndex++)
                            .append("\" font=\"2\" message=\"")
                            .append("\" />");
                    // Header text from pc is split on newlines, with EURO and TOTALE shortened to
                    // EUR and TOTAL. Each line passes through Utils.fixString and is centred in 46
                    // characters. A null value, an empty value, or the text null prints no header.
                    if (pc.getHeaderEliminaCode() != null && !pc.getHeaderEliminaCode().isEmpty() && !pc.getHeaderEliminaCode().equalsIgnoreCase("null")) {
                        String[] lines = pc.getHeaderEliminaCode().split("\\n");
                        for (String line : lines) {
                            String formattedLine = Utils.centerString(Utils.fixString(line.replace("EURO", "EUR").replace("TOTALE", "TOTAL")), 46);
                            builder.append("<printRecMessage operator=\"1\" messageType=\"")
                                    .append(3)
                                    .append("\" index=\"")
                                    .append(startIndex++)
                                    .append("\" font=\"1\" message=\"")
                                    .append(formattedLine)
                                    .append("\" />");
                        }
                    }

                    // With a single queue, a single code and only one preparation point in the
                    // database, just the number is printed, centred. Otherwise each code prints
                    // its description (Utils.substring with 35) and its number.
                    if (itemFiscaleStampa.getEliminaCodes().size() == 1 && itemFiscaleStampa.getEliminaCodes().get(0).getPreparazioneCodes().size() == 1 && dbHandler.haveOnlyOnePuntoPreparazione()) {

                        builder.append("<printRecMessage operator=\"1\" messageType=\"")
                                .append(3)
                                .append("\" index=\"")
                                .append(startIndex++)
                                .append("\" font=\"1\" message=\"")
                                .append(Utils.centerString(String.valueOf(itemFiscaleStampa.getEliminaCodes().get(0).getPreparazioneCodes().get(0).getNumerazione()), 46))
                                .append("\" />");

                    } else {

                        for (EliminaCode eliminaCode : itemFiscaleStampa.getEliminaCodes()) {
                            // Inside this loop pc is the PreparazioneCode, which hides the
                            // PuntoCassa field; the field is back in scope right after the loop.
                            for (PreparazioneCode pc : eliminaCode.getPreparazioneCodes()) {
                                builder.append("<printRecMessage operator=\"1\" messageType=\"")
                                        .append(3)
                                        .append("\" index=\"")
                                        .append(startIndex++)
                                        .append("\" font=\"1\" message=\"")
                                        .append(escapeXmlAttribute(Utils.substring(pc.getDescrizione().trim(), 35)))
                                        .append(" : ")
                                        .append(pc.getNumerazione())
                                        .append("\" />");
                            }
                        }

                    }

                    // Closing text from pc prints after a blank font-2 line. Each line is trimmed,
                    // then gets the same replacements and centring as the header.
                    if ((pc.getTestoEliminaCode() != null && !pc.getTestoEliminaCode().isEmpty() && !pc.getTestoEliminaCode().equalsIgnoreCase("null"))) {
                        builder.append("<printRecMessage operator=\"1\" messageType=\"")
                                .append(3)
                                .append("\" index=\"")
                                .append(startIndex++)
                                .append("\" font=\"2\" message=\"")
                                .append("")
                                .append("\" />");
                        String[] lines = pc.getTestoEliminaCode().split("\\n");
                        for (String line : lines) {
                            String formattedLine = Utils.centerString(Utils.fixString(line.trim().replace("EURO", "EUR").replace("TOTALE", "TOTAL")), 46);
                            builder.append("<printRecMessage operator=\"1\" messageType=\"")
                                    .append(3)
                                    .append("\" index=\"")
                                    .append(startIndex++)
                                    .append("\" font=\"1\" message=\"")
                                    .append(formattedLine)
                                    .append("\" />");
                        }
                    }

                    builder.append("<printRecMessage operator=\"1\" messageType=\"")
                            .append(3)
                            .append("\" index=\"")
                            .append(startIndex++)
                            .append("\" font=\"2\" message=\"")
                            .append("\" />");

                }

                // The static helper receives startIndex in a one-element array so it can advance
                // the numbering. The value is read back so later lines continue from it.
                if (pc.getStampaSituazionePunti() && itemFiscaleStampa.getFidelity() != null) {
                    int[] indexHolder = {startIndex};
                    builder.append(EpsonFP81IIPrinter.stampaSituazionePunti(3, itemFiscaleStampa.getVenban(), itemFiscaleStampa.getCloudOrdini(), itemFiscaleStampa.getFidelity(), indexHolder));
                    startIndex = indexHolder[0];
                }

                // Only an Asporto table with an id above 0 and idSala 0 prints this block, with
                // the customer loaded from its idClienteAsporto.
                if (itemFiscaleStampa.getTavolo() != null && itemFiscaleStampa.getTavolo() instanceof Asporto && itemFiscaleStampa.getTavolo().getId() > 0 && itemFiscaleStampa.getTavolo().getIdSala() == 0) {
                    int[] indexHolder = {startIndex};
                    builder.append(EpsonFP81IIPrinter.stampaAsportoTavolo(mContext, (Asporto) itemFiscaleStampa.getTavolo(), dbHandler.getClienteById(((Asporto) itemFiscaleStampa.getTavolo()).getIdClienteAsporto()), indexHolder, 3));
                    startIndex = indexHolder[0];
                }

                // Notes are split on newlines, carriage returns are turned into spaces, and
                // Guava's Splitter cuts each line into 46-character pieces; a 100-character line
                // prints as 46, 46 and 8.
                if (!itemFiscaleStampa.getNote().isEmpty()) {
                    builder.append("<printRecMessage operator=\"1\" messageType=\"")
                            .append(3)
                            .append("\" index=\"")
                            .append(startIndex++)
                            .append("\" font=\"1\" message=\"")
                            .append(Utils.centerString("Note scontrino", 46))
                            .append("\" />");
                    for (String line : itemFiscaleStampa.getNote().trim().split("\n")) {
                        for (String wrapLine : Splitter.fixedLength(46).split(line.replace("\r", " "))) {
                            builder.append("<printRecMessage operator=\"1\" messageType=\"")
                                    .append(3)
                                    .append("\" index=\"")
                                    .append(startIndex++)
                                    .append("\" font=\"1\" message=\"")
                                    .append(escapeXmlAttribute(wrapLine))
                                    .append("\" />");
                        }
                    }
                }
                // With isModuloRistorazione and both table and room set, the footer adds the table
                // and room. Otherwise it shows only the three ids. String.format plus replace pads
                // each id with zeros, so 7 becomes 0007 and cashier 15 becomes 00000015. Longer
                // ids are not cut.
                if (ao.isModuloRistorazione()
                        && itemFiscaleStampa.getTavolo() != null
                        && itemFiscaleStampa.getSala() != null) {

                    builder.append("<printRecMessage  operator=\"1\" messageType=\"")
                            .append(3)
                            .append("\" index=\"")
                            .append(startIndex++)
                            .append("\" font=\"1\" message=\"")
                            .append("PV-PC-CASSIERE-TAVOLO-SALA")
                            .append("\" />");
                    // The table description passes through Utils.substring with 14, and the whole
                    // line through Utils.substring with 42.
                    builder.append("<printRecMessage  operator=\"1\" messageType=\"")
                            .append(3)
                            .append("\" index=\"")
                            .append(startIndex++)
                            .append("\" font=\"1\" message=\"")
                            .append(Utils.substring(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0')
                                            + "-" + String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')
                                            + "-" + String.format("%8s", cassiere.getId()).replace(' ', '0')
                                            + "-" + Utils.substring(itemFiscaleStampa.getTavolo().getDescrizione(), 14)
                                            + "-" + (itemFiscaleStampa.getSala().getDescrizione())
                                    , 42)
                            )
                            .append("\" />");

                    // With getContoRomana and more than one cover, the per-person amount is the
                    // sale total divided by getNumOfCoperti (50.00 over 4 gives 12.5 before
                    // Utils.decimalFormat). Requiring more than one cover rules out dividing by
                    // zero. No numbered line follows, so startIndex is not incremented.
                    if (pc.getContoRomana() && itemFiscaleStampa.getNumOfCoperti() > 1) {
                        builder.append("<printRecMessage operator=\"1\" messageType=\"")
                                .append(3)
                                .append("\" index=\"")
                                .append(startIndex)
                                .append("\" font=\"1\" message=\"")
                                .append("Tot. a persona : ")
                                .append(Utils.decimalFormat(itemFiscaleStampa.getVenban().getTotale() / itemFiscaleStampa.getNumOfCoperti()))
                                .append(" Euro")
                                .append("\" />");
                    }
                } else {
                    // These two last lines use startIndex and startIndex + 1 directly, since no
                    // numbered line follows them.
                    builder.append("<printRecMessage  operator=\"1\" messageType=\"")
                            .append(3)
                            .append("\" index=\"")
                            .append(startIndex)
                            .append("\" font=\"1\" message=\"")
                            .append("PV-PC-CASSIERE")
                            .append("\" />");
                    builder.append("<printRecMessage  operator=\"1\" messageType=\"")
                            .append(3)
                            .append("\" index=\"")
                            .append(startIndex + 1)
                            .append("\" font=\"1\" message=\"")
                            .append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0') +
                                    "-" + String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')
                                    + "-" + String.format("%8s", cassiere.getId()).replace(' ', '0')
                            )
                            .append("\" />");
                }
                // The CODE128 content is {A, then the PV id padded to 3 digits, the till id to 4
                // and the sale id to 9. PV 12, till 3 and sale 4567 give {A0120003000004567.
                if (pc.getStampaBarcodeDocumentoCommerciale()) {
                    builder.append("<printBarCode operator=\"1\" position=\"80\" width=\"2\" height=\"66\" hRIPosition=\"1\" hRIFont=\"B\" codeType=\"CODE128\" code=\"{A")
                            .append(String.format("%3s",
                                            ao.getIdPuntoVendita())
                                    .replace(' ', '0'))
                            .append(String.format("%4s",
                                            ao.getIdPuntoCassa())
                                    .replace(' ', '0'))
                            .append(StringUtils.leftPad(
                                    String.valueOf(itemFiscaleStampa.getVenban().getId()), 9, "0"))
                            .append("\" />");
                }
                // Appended to every receipt, whether or not data 010 was sent above.
                builder.append("<directIO command=\"1137\" data=\"011\" />");
                builder.append("<endFiscalReceipt operator=\"1\" />");
                builder.append("</printerFiscalReceipt>");

                builder.append("</s:Body>");
                builder.append("</s:Envelope>");

                // The answer is also kept in sentResponse, so an exception in the later prints
                // still returns what the printer said.
                response = sentResponse = printer.sendBody(builder.toString());

                // On success only: the pie is printed separately when the header has one, then the
                // operation number is stored for the caller.
                if (response.isSuccess()) {
                    if (intestazione != null && !intestazione.isPieEmpty()) {
                        printer.stampaPiePaginaScontrinoFiscale(intestazione);//fiscalizzo ultima riga che inibisce il comando e poi stampo il pie
                    }
                    itemResponseFiscale.setNumeroOperazione(response.getNumeroOperazione());
                }
            }

            // Also runs after the sale receipt for mixed sales. Each map entry gets its own refund
            // receipt, and each send overwrites response, so the task returns the answer to the
            // last refund.
            if (itemResponseFiscale.getTotaleReso() > 0 && !mappaResi.isEmpty()) {
                JSONArray json = new JSONArray();
                for (Map.Entry<Long, ArrayList<VenbanRow>> me : mappaResi.entrySet()) {

                    // i counts the rows of this entry and precId starts at 0. With a non-zero key,
                    // the first row opens a new envelope with the REFUND message, and later rows
                    // only add refund lines.
                    int i = 1;
                    long precId = 0;
                    for (VenbanRow row : me.getValue()) {
                        if (precId != me.getKey() || me.getKey() == 0) {

                            builder = new StringBuilder();

                            builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                            builder.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
                            builder.append("<s:Body>");
                            builder.append("<printerFiscalReceipt>");
                            // The REFUND line gives the Z closure and number, each padded to 4
                            // digits, then DateController.SF20Date and the matricola; closure 12
                            // and number 7 print REFUND 0012 0007. This form is used for the
                            // DOCUMENTO_COMMERCIALE marker, an 11-character trimmed matricola, or
                            // any till without isXml70.
                            if (row.getMatricolaReso().equalsIgnoreCase(ManualRefund.TIPO_RESO.DOCUMENTO_COMMERCIALE.toString()) || row.getMatricolaReso().trim().length() == 11 || !pc.isXml70()) {
                                builder.append("<printRecMessage  operator=\"1\" messageType=\"")
                                        .append(4)
                                        .append("\" message=\"REFUND ")
                                        .append(StringUtils.leftPad(String.valueOf(row.getzClosureReso()), 4, "0")).append(" ")
                                        .append(StringUtils.leftPad(String.valueOf(row.getNumeroReso()), 4, "0")).append(" ")
                                        .append(DateController.SF20Date(row.getDateReso())).append(" ")
                                        .append(row.getMatricolaReso()).append("\"")
                                        .append(" font=\"1\" index=\"1\" />");
                            } else {
                                // With isXml70, the ND, POS and VUOTI markers print zero closure
                                // and number with the tags ND, POS or VR. Any other matricola gets
                                // no REFUND message.
                                if (row.getMatricolaReso().equalsIgnoreCase(ManualRefund.TIPO_RESO.ND.toString())) {
                                    builder.append("<printRecMessage  operator=\"1\" messageType=\"")
                                            .append(4)
                                            .append("\" message=\"REFUND ")
                                            .append("0000").append(" ")
                                            .append("0000").append(" ")
                                            .append(DateController.SF20Date(row.getDateReso())).append(" ")
                                            .append("ND").append(" ")
                                            .append("\"")
                                            .append(" font=\"1\" index=\"1\" />");
                                }
                                if (row.getMatricolaReso().equalsIgnoreCase(ManualRefund.TIPO_RESO.POS.toString())) {
                                    builder.append("<printRecMessage  operator=\"1\" messageType=\"")
                                            .append(4)
                                            .append("\" message=\"REFUND ")
                                            .append("0000").append(" ")
                                            .append("0000").append(" ")
                                            .append(DateController.SF20Date(row.getDateReso())).append(" ")
                                            .append("POS").append(" ")
                                            .append("\"")
                                            .append(" font=\"1\" index=\"1\" />");
                                }
                                if (row.getMatricolaReso().equalsIgnoreCase(ManualRefund.TIPO_RESO.VUOTI.toString())) {
                                    builder.append("<printRecMessage  operator=\"1\" messageType=\"")
                                            .append(4)
                                            .append("\" message=\"REFUND ")
                                            .append("0000").append(" ")
                                            .append("0000").append(" ")
                                            .append(DateController.SF20Date(row.getDateReso())).append(" ")
                                            .append("VR").append(" ")
                                            .append("\"")
                                            .append(" font=\"1\" index=\"1\" />");
                                }
                            }
                        }

                        AliquotaIva iva = dbHandler.getAliquotaIvaById(row.getIdIva());
                        if (builder == null)
                            builder = new StringBuilder();
                        // Each refund row prints with its absolute quantity and price and its
                        // AliquotaIva's department. The description is cut by Utils.substring to
                        // 30, then escaped.
                        builder.append("<printRecRefund operator=\"1\" description=\"")
                                .append(escapeXmlAttribute(Utils.substring(row.getDescrizioneProdottoEcr(), 30)))
                                .append("\" quantity=\"")
                                .append(Math.abs(row.getQty()))
                                .append("\" unitPrice=\"")
                                .append(Math.abs(row.getPrezzo()))
                                .append("\" department=\"")
                                .append(iva.getReparto())
                                .append("\" justification=\"1\" />");

                        // precId now equals the key, so the envelope is closed and sent once i
                        // reaches the entry's row count; a three-row entry sends one receipt after
                        // its third row.
                        precId = me.getKey();
                        if (precId != me.getKey() || (precId == me.getKey() && i == me.getValue().size())) {
                            builder.append("<printRecTotal operator=\"1\" />");
                            builder.append("<endFiscalReceipt operator=\"1\" />");
                            builder.append("</printerFiscalReceipt>");
                            builder.append("</s:Body>");
                            builder.append("</s:Envelope>");

                            response = sentResponse = printer.sendBody(builder.toString());
                        }
                        // Rows from a remote sale are reported by remote row id in the JSON array
                        // returned to the caller; local rows are marked as refunded through
                        // dbHandler.
                        if (row.getRemoteVenbanRowId() != 0) {
                            json.put(row.getRemoteVenbanRowId());
                        } else {
                            dbHandler.setRefundVenbanRows(row);
                        }

                        i++;
                    }
                }
                itemResponseFiscale.setRefundArray(json);
            }
            // POS receipts print when the electronic payments module is on with a POS
            // configuration, or when the drawer is a PagamicoConfiguration with isPosBancario. In
            // each case only paid items with non-empty receipt text print.
            if ((ao.isModuloPagamentiElettronici() && pc.getAbstractPosConfiguration() != null) ||
                    (pc.getDrawerConfiguration() != null && pc.getDrawerConfiguration() instanceof PagamicoConfiguration && ((PagamicoConfiguration) pc.getDrawerConfiguration()).isPosBancario())) {
                if (itemFiscaleStampa.getElectronicPaymentsPaid() != null) {
                    for (Map.Entry<String, ElectronicPaymentStructure> e : itemFiscaleStampa.getElectronicPaymentsPaid().entrySet()) {
                        for (ElectronicPaymentItem i : e.getValue().getElectronicPaymentItems()) {
                            if (i.isPayed() && !StringUtils.isEmpty(i.getPaymentPosResult().getRicevuta())) {
                                // Copy count: the SATISPAY(ARG) entry (matched ignoring case),
                                // when isStampaRicevutaSatisPay is set, uses
                                // getCopieRicevuteSatisPay. Otherwise a PagamicoConfiguration with
                                // isPosBancario sets the count for every entry. Otherwise
                                // isStampaRicevutaPos gives getCopieRicevutaPos, or 0.
                                printer.stampaRicevutaPos((e.getKey().equalsIgnoreCase("SATISPAY(ARG)") && pc.isStampaRicevutaSatisPay() ? pc.getCopieRicevuteSatisPay() : (pc.getDrawerConfiguration() != null && pc.getDrawerConfiguration() instanceof PagamicoConfiguration && ((PagamicoConfiguration) pc.getDrawerConfiguration()).isPosBancario() ? ((PagamicoConfiguration) pc.getDrawerConfiguration()).getRicevutePos() : (pc.isStampaRicevutaPos() ? pc.getCopieRicevutaPos() : 0))),
                                        i.getPaymentPosResult().getRicevuta());
                            }
                        }
                    }
                }
            }
            // The coupon is looked up from the sale total, with user type FIDELITY when the sale
            // has a fidelity id and UNKNOWN otherwise. A coupon found is printed, recorded on the
            // sale with its code, and removed through CouponsController with the same user type.
            CouponRegolaGenerazione couponsGen = CouponsController.getNextCouponCodeByType(mContext,
                    itemFiscaleStampa.getVenban().getTotale(),
                    (itemFiscaleStampa.getVenban().getVenbanFidelity().getIdFidelity() != 0 ? CouponsController.CouponUsers.FIDELITY : CouponsController.CouponUsers.UNKNOWN),
                    ao);
            if (couponsGen != null) {
                printer.stampaCoupon(couponsGen);
                itemFiscaleStampa.getVenban().setVenbanGenerazioneCoupon(new VenbanGenerazioneCoupon(itemFiscaleStampa.getVenban().getId(), couponsGen.getCodice()));
                CouponsController.removeCoupon(mContext, couponsGen, (itemFiscaleStampa.getVenban().getVenbanFidelity().getIdFidelity() != 0 ? CouponsController.CouponUsers.FIDELITY : CouponsController.CouponUsers.UNKNOWN));
            }
            // A released pay card prints its slips unless its profile is a wallet and it has an
            // email. Used cards below print only when their profile has isStampaRiepilogo.
            if (itemFiscaleStampa.getReleasePayCard() != null &&
                    (!itemFiscaleStampa.getReleasePayCard().getProfilo().isWallet() || itemFiscaleStampa.getReleasePayCard().getEmail().isEmpty())) {
                printer.stampaTallonsPayedCard(itemFiscaleStampa.getReleasePayCard());
            }
            if (itemFiscaleStampa.getUsedPayedCard() != null && !itemFiscaleStampa.getUsedPayedCard().isEmpty()) {
                for (PayedCardBasic pcb : itemFiscaleStampa.getUsedPayedCard()) {
                    if (pcb.getProfilo().isStampaRiepilogo()) {
                        printer.stampaTallonsPayedCard(pcb);
                    }
                }
            }
            // Nutritional values print only when the module is on, the rows found at the start are
            // non-empty, and pc's report setting equals 1. ao and pc are read again from
            // MobiPOSApplication here.
            if (MobiPOSApplication.getAo(mContext).isModuloValoriNutrizionali() &&
                    vociNutrizionali != null && !vociNutrizionali.isEmpty() &&
                    MobiPOSApplication.getPc(mContext).getTempReportValoriNutrizionaliCassa() == 1)
                printer.stampaValoriNutrizionali(vociNutrizionali, itemFiscaleStampa.getVenban().getNumero(), itemFiscaleStampa.getVenban().getData());
            // For a refund-only sale where nothing was sent, this is still the placeholder built
            // at the start.
            return response;
        } catch (Exception ex) {
            // Any exception, from the database, the printer or a null value, ends the task here
            // and skips the remaining prints. The result is the last printer answer, or null if
            // nothing was sent yet, which onPostExecute reports as a connection error.
            return sentResponse;
        }
    }

    /**
     * Runs on the UI thread with the doInBackground result. With getBloccaScontrino set, every
     * failure shows an error dialog. Without it, failures go to SuccessOperation but without
     * setStampato(true).
     */
    @Override
    public void onPostExecute(EpsonFP81IIReplyPacketData response) {
        if (pd != null && pd.isShowing())
            pd.dismiss();

        // Built before the outcome is known; every success path sets it back to null, so only
        // errors show it.
        PrinterErrorDialog printerErrorDialog = new PrinterErrorDialog(mContext, false, itemFiscaleStampa.getElectronicPaymentsPaid(), pc, cassiere);

        if (response != null) {
            // Status 2 is the only one that sets the printed flag. Under status 0, LAN_ERROR,
            // LAN_TIME_OUT and FP_NO_ANSWER get the connection message and any other code gets the
            // send-command message. Status 3 gets p_09, and any other status gets the protocol
            // message.
            switch (response.getStatus()) {
                case 0:
                    switch (response.getCode()) {
                        case "LAN_ERROR":
                        case "LAN_TIME_OUT":
                        case "FP_NO_ANSWER":
                            if (pc.getBloccaScontrino())
                                printerErrorDialog.setPrinterErrorMessage(mContext.getString(R.string.checkConnectionFiscal));
                            else {
                                printerErrorDialog = null;
                                iBaseFiscale.SuccessOperation(this.itemResponseFiscale);
                            }
                            break;
                        default:
                            if (pc.getBloccaScontrino())
                                printerErrorDialog.setPrinterErrorMessage(mContext.getString(R.string.errorSendFiscalCommand));
                            else {
                                printerErrorDialog = null;
                                iBaseFiscale.SuccessOperation(this.itemResponseFiscale);
                            }
                            break;
                    }
                    break;
                case 2:
                    itemResponseFiscale.setStampato(true);
                    iBaseFiscale.SuccessOperation(this.itemResponseFiscale);
                    printerErrorDialog = null;
                    break;
                case 3:
                    if (pc.getBloccaScontrino())
                        printerErrorDialog.setPrinterErrorMessage(mContext.getString(R.string.p_09));
                    else {
                        printerErrorDialog = null;
                        iBaseFiscale.SuccessOperation(this.itemResponseFiscale);
                    }
                    break;
                default:
                    if (pc.getBloccaScontrino())
                        printerErrorDialog.setPrinterErrorMessage(mContext.getString(R.string.errorFiscalProtocol));
                    else {
                        printerErrorDialog = null;
                        iBaseFiscale.SuccessOperation(this.itemResponseFiscale);
                    }
                    break;
            }
        } else {
            // A null response always shows the connection error, whatever getBloccaScontrino says.
            printerErrorDialog.setPrinterErrorMessage(mContext.getString(R.string.checkConnectionFiscal));
        }

        if (printerErrorDialog != null) {
            // Dismissing the dialog reports ErrorOperation(0, "") to the caller, so each run ends
            // in SuccessOperation or, once the dialog is closed, ErrorOperation.
            printerErrorDialog.setOnDismissListener(dialogInterface -> iBaseFiscale.ErrorOperation(0, ""));
            printerErrorDialog.show();
        }
    }
}
