package it.brasabex.mobipos.printers.escpos;

import android.content.Context;

import com.google.common.base.Splitter;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.library.printerlibrary.escpos.IWriteTermic;
import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.CouponsController;
import it.brasabex.mobipos.controllers.EliminaCodeController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.evalue.TipoOrdineCloud;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.AliquotaIva;
import it.brasabex.mobipos.models.Intestazione;
import it.brasabex.mobipos.models.ItemFiscaleStampa;
import it.brasabex.mobipos.models.ItemResocontoIva;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.cards.payment.PayedCardBasic;
import it.brasabex.mobipos.models.configurazione.drawer.PagamicoConfiguration;
import it.brasabex.mobipos.models.coupons.CouponRegolaGenerazione;
import it.brasabex.mobipos.models.eliminacode.EliminaCode;
import it.brasabex.mobipos.models.eliminacode.PreparazioneCode;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentItem;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentStructure;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanExtraPrint;
import it.brasabex.mobipos.models.vendite.VenbanGenerazioneCoupon;
import it.brasabex.mobipos.models.vendite.VenbanPayment;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds ESC/POS receipts by writing lines through an IWriteTermic, formatting the columns with
 * fixed widths.
 */
public class TermicPrinter {
    private static final WritePrinterParams NO_PARAMS = new WritePrinterParams();
    private static final WritePrinterParams NO_PARAMS_CENTER = new WritePrinterParams(WritePrinterParams.Alignment.CENTER);
    private static final WritePrinterParams BOLD_PARAMS = new WritePrinterParams(true);
    private static final WritePrinterParams B_H_CENTER_PARAMS = new WritePrinterParams(true, true, WritePrinterParams.Alignment.CENTER);
    private final Context mContext;
    private final DBHandler dbHandler;
    private final IWriteTermic writeTermic;
    /**
     * This is the number of blank lines fed before each paper cut.
     */
    private final int spaceEnd;
    /**
     * This is the line width in characters, used for cutting, centering and splitting text.
     */
    private final int dimensioneChar;
    private final ActivationObject ao;
    /**
     * SimpleDateFormat is not thread-safe, so one instance must not print from two threads at
     * once.
     */
    private final SimpleDateFormat formatData;
    private final SimpleDateFormat formatOre;

    private final PuntoCassa pc;
    private final PuntoVendita pv;

    /**
     * Prints the sales receipt for obj in one of three layouts, chosen by
     * pc.getReportEcrTermica(): 2 is the English VAT layout, 1 is the Spanish "FACTURA
     * SIMPLIFICADA", and any other value is the default layout. It returns code 0 when printing
     * ends and also when the sale is excluded from fiscal printing. It returns -3 with p_08 when
     * the printer cannot be connected or an IOException occurs, and -2 with the exception message
     * for any other exception. Anything thrown after the paper is cut (receipts, coupon, card
     * slips) still returns -2, even though the receipt has already been printed.
     */
    public TermicReplyPacketData stampaScontrinoFiscale(ItemFiscaleStampa obj) {
        try {
            int num = obj.getVenban().getNumero();

            // When this is false, nothing is printed, no connection is opened, and the method
            // still returns 0.
            if (dbHandler.getNoEscludiFiscale(obj.getVenban().getId())) {
                Venban s = obj.getVenban();
                // The tobacco amount is subtracted from the printed receipt total and from exactly
                // one payment line. It is never subtracted from the item rows.
                double totalTabacci = dbHandler.getTotaleTabacchiPagamento(s);
                if (writeTermic.connection()) { //STAMPA FISCALE
                    Intestazione intestazione = dbHandler.getIntestazione(pc.getId(), 2);
                    // Kozen printers get the not-fiscal marker both before the header and again
                    // before the final cut.
                    if (writeTermic instanceof KozenPrinter) {
                        writeTermic.writeDividerLine();
                        writeTermic.writeText(getString(R.string.notFiscalDocument), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
                    }
                    // The icon prints centered. Alignment is then set back to START so later
                    // writes start at the left margin.
                    writeTermic.setAllignament(WritePrinterParams.Alignment.CENTER);
                    //STAMPA ICONA
                    writeTermic.printIcon(1);
                    writeTermic.setAllignament(WritePrinterParams.Alignment.START);
                    //STAMPA INTESTAZIONE
                    if (intestazione != null && !intestazione.isRowEmpty()) {
                        writeTermic.newLine();
                        if (!intestazione.getRow1().trim().isEmpty())
                            writeTermic.writeText(intestazione.getRow1(), NO_PARAMS_CENTER);
                        if (!intestazione.getRow2().trim().isEmpty())
                            writeTermic.writeText(intestazione.getRow2(), NO_PARAMS_CENTER);
                        if (!intestazione.getRow3().trim().isEmpty())
                            writeTermic.writeText(intestazione.getRow3(), NO_PARAMS_CENTER);
                        if (!intestazione.getRow4().trim().isEmpty())
                            writeTermic.writeText(intestazione.getRow4(), NO_PARAMS_CENTER);
                        if (!intestazione.getRow5().trim().isEmpty())
                            writeTermic.writeText(intestazione.getRow5(), NO_PARAMS_CENTER);
                    }
                    // Layout 2 adds this fixed line under the header.
                    if (pc.getReportEcrTermica() == 2) {
                        writeTermic.writeText("EXO 3860", NO_PARAMS_CENTER);
                    }
                    writeTermic.newLine();
                    // This line shows the current time, not the time the sale was saved.
                    writeTermic.writeText(mContext.getString(R.string.date, formatOre.format(GregorianCalendar.getInstance().getTime())));
                    writeTermic.newLine();
                    // Nutrition values are collected up front but only printed after the receipt
                    // has been cut.
                    ArrayList valori = null;
                    if (MobiPOSApplication.getAo(mContext).isModuloValoriNutrizionali())
                        valori = MobiposController.venbanRowsValoriNutrizionali(dbHandler, obj.getVenbanRows().toValueList());
                    if (pc.getReportEcrTermica() == 2) {
                        writeTermic.writeText("Sale No: " + num, NO_PARAMS);
                        writeTermic.writeText("Cashier: " + obj.getCassiere().getId(), NO_PARAMS);
                        // Prints the sale date, or today when the sale has no date.
                        writeTermic.writeText(StringUtils.isEmpty(s.getData()) ? DateController.internToday() : s.getData(), NO_PARAMS);
                        writeTermic.newLine();
                        writeTermic.writeDividerLine();
                        // After the item field, the amount columns are 7 (quantity), 6 (unit), 8
                        // (total), 4 (rate) and 3 (VAT code) characters wide, matching the row
                        // formats below.
                        writeTermic.writeText(String.format(allignStart(29), "ITEM") + "    QTY  UNIT   TOTAL     VAT");
                        writeTermic.writeText(String.format(spaceStart(16), DigitUtils.currencyName()) + "    " + String.format("%-12s", DigitUtils.currencyName().toUpperCase()));
                        writeTermic.writeDividerLine();
                        double totaleRighe = 0f;
                        double xTotal = 0f;
                        HashMap<Integer, ItemResocontoIva> resoconto = new HashMap<>();
                        // aliquotaRiga is only reassigned at the end of each row (after the
                        // printing branch). Discount rows (SC, SCC, SCF) and non-sale rows
                        // therefore print the VAT rate and code of the row before them.
                        AliquotaIva aliquotaRiga = null;
                        AliquotaIva aliquotaIva;
                        for (TreeNode valuesSingle : obj.getVenbanRows().toTreeList()) {
                            VenbanRow rigaPrint = (VenbanRow) valuesSingle.getValue();
                            // PVP rows are skipped completely: they are not printed, not totalled,
                            // not in the VAT summary, and they do not update aliquotaRiga.
                            if(rigaPrint.getTipo().equalsIgnoreCase("PVP"))
                                continue;

                            long productId = MobiposController.getIdProductByRowOnList(valuesSingle);
                            // Excluded products are neither printed nor added to totaleRighe.
                            if (!dbHandler.getEscludiByProductId(productId, 0)) {
                                if (rigaPrint.getTipo().equalsIgnoreCase("RE")) {
                                    Prodotto p = dbHandler.getProductById(productId, pv.getCountryId(), rigaPrint.getIdListino());
                                    aliquotaIva = dbHandler.getAliquotaIvaById(p.getIdIva());
                                    writeTermic.writeText(Utils.centerString("REFOUND", dimensioneChar));
                                    writeTermic.writeText(Utils.substring(rigaPrint.getDescrizioneProdottoEcr(), dimensioneChar));
                                    writeTermic.writeText(String.format(allignStart(29), p.getCodice()) + " " + String.format("%7s", rigaPrint.getQtyToPrint(7)) + String.format("%6s", Utils.decimalFormat(rigaPrint.getPrezzoScontato())) + String.format("%8s", Utils.decimalFormat(rigaPrint.getTotale())) + String.format("%4s", (int) aliquotaIva.getAliquota() + "%") + String.format("%3s", aliquotaIva.getCodiceAlpha()));
                                } else if (rigaPrint.getTipo().equalsIgnoreCase("SC") || rigaPrint.getTipo().equalsIgnoreCase("SCC") || rigaPrint.getTipo().equalsIgnoreCase("SCF")) {
                                    writeTermic.writeText(String.format(allignStart(29), Utils.substring(rigaPrint.getDescrizioneProdottoEcr(), countSub(29))) + " " + String.format("%7s", rigaPrint.getQtyToPrint(7)) + String.format("%6s", Utils.decimalFormat(rigaPrint.getPrezzoScontato())) + String.format("%8s", Utils.decimalFormat(rigaPrint.getTotale())) + String.format("%4s", (int) aliquotaRiga.getAliquota() + "%") + String.format("%3s", aliquotaRiga.getCodiceAlpha()));
                                } else {
                                    // The "Item(s)" count sums quantities of ordinary rows only.
                                    // Refunds and discounts are left out, and it prints with 3
                                    // decimals.
                                    xTotal += rigaPrint.getQty();
                                    if (rigaPrint.isRowVendita()) {
                                        Prodotto p = dbHandler.getProductById(productId, pv.getCountryId(), rigaPrint.getIdListino());
                                        aliquotaIva = dbHandler.getAliquotaIvaById(p.getIdIva());
                                        writeTermic.writeText(Utils.substring(rigaPrint.getDescrizioneProdottoEcr(), dimensioneChar));
                                        writeTermic.writeText(String.format(allignStart(29), p.getCodice()) + " " + String.format("%7s", rigaPrint.getQtyToPrint()) + String.format("%6s", Utils.decimalFormat(rigaPrint.getPrezzoScontato())) + String.format("%8s", Utils.decimalFormat(rigaPrint.getTotale())) + String.format("%4s", (int) aliquotaIva.getAliquota() + "%") + String.format("%3s", aliquotaIva.getCodiceAlpha()));
                                        // A differing discounted price adds a second line with the
                                        // p_04 label, repeating quantity, price, total and VAT.
                                        if (rigaPrint.getPrezzo() != rigaPrint.getPrezzoScontato()) {
                                            writeTermic.writeText(String.format(allignStart(29), getString(R.string.p_04)) + " " + String.format("%7s", rigaPrint.getQtyToPrint(7)) + String.format("%6s", Utils.decimalFormat(rigaPrint.getPrezzoScontato())) + String.format("%8s", Utils.decimalFormat(rigaPrint.getTotale())) + String.format("%4s", (int) aliquotaIva.getAliquota() + "%") + String.format("%3s", aliquotaIva.getCodiceAlpha()));
                                        }
                                    } else {
                                        writeTermic.writeText(String.format(allignStart(29), Utils.substring(rigaPrint.getDescrizioneProdottoEcr(), countSub(29))) + " " + String.format("%7s", rigaPrint.getQtyToPrint(7)) + String.format("%6s", Utils.decimalFormat(rigaPrint.getPrezzoScontato())) + String.format("%8s", Utils.decimalFormat(rigaPrint.getTotale())) + String.format("%4s", (int) aliquotaRiga.getAliquota() + "%") + String.format("%3s", aliquotaRiga.getCodiceAlpha()));
                                    }
                                }
                                // totaleRighe adds refunds and discounts with the sign stored on
                                // the row.
                                totaleRighe += rigaPrint.getTotale();
                            }
                            // This VAT accumulation sits outside the exclusion check, so rows of
                            // excluded products still add to the VAT summary even though they are
                            // not printed and not counted in totaleRighe.
                            aliquotaRiga = dbHandler.getAliquotaIvaById(rigaPrint.getIdIva());
                            if (!resoconto.containsKey(rigaPrint.getIdIva())) {
                                if (aliquotaRiga != null) {
                                    // Net is taken out of a VAT-inclusive total. For example,
                                    // 12.20 at 22% gives 12.20 / 122 * 100 = 10.00 net and 2.20
                                    // VAT. The per-rate amounts are rounded row by row and then
                                    // summed.
                                    double imponibile = Precision.round(((rigaPrint.getTotale() / (aliquotaRiga.getAliquota() + 100)) * 100), 6, 4);
                                    double iva = Precision.round((rigaPrint.getTotale() - imponibile), 6, 4);
                                    resoconto.put(rigaPrint.getIdIva(), new ItemResocontoIva(imponibile, iva, aliquotaRiga.getDescrizione()));
                                }
                            } else {
                                ItemResocontoIva obj2 = resoconto.get(rigaPrint.getIdIva());
                                if (aliquotaRiga != null) {
                                    double imponibile = Precision.round(((rigaPrint.getTotale() / (aliquotaRiga.getAliquota() + 100)) * 100), 6, 4);
                                    double iva = Precision.round((rigaPrint.getTotale() - imponibile), 6, 4);
                                    obj2.setImponibile(obj2.getImponibile() + imponibile);
                                    obj2.setIva(obj2.getIva() + iva);
                                    resoconto.put(rigaPrint.getIdIva(), obj2);
                                }
                            }
                        }
                        // Tips print as quantity 1.000, with the unit price equal to the total.
                        // They go into the VAT summary but are not added to totaleRighe, so the
                        // single-type payment lines below exclude them.
                        for (VenbanExtraPrint extra : obj.getExtraPrints(VenbanExtraPrint.TypeExtra.MANCE)) {
                            aliquotaRiga = dbHandler.getAliquotaIvaById(extra.getIdIva());
                            if (aliquotaRiga != null) {
                                writeTermic.writeText(String.format(allignStart(29), Utils.substring(extra.getDescrizione(), countSub(29))) + " " + String.format("%7s", String.format("%.3f", 1f)) + String.format("%6s", Utils.decimalFormat(extra.getTotale())) + String.format("%8s", Utils.decimalFormat(extra.getTotale())) + String.format("%4s", (int) aliquotaRiga.getAliquota() + "%") + String.format("%3s", aliquotaRiga.getCodiceAlpha()));
                                if (!resoconto.containsKey(aliquotaRiga.getId())) {
                                    double imponibile = Precision.round(((extra.getTotale() / (aliquotaRiga.getAliquota() + 100)) * 100), 6, 4);
                                    double iva = Precision.round((extra.getTotale() - imponibile), 6, 4);
                                    resoconto.put(extra.getIdIva(), new ItemResocontoIva(imponibile, iva, aliquotaRiga.getDescrizione()));
                                } else {
                                    ItemResocontoIva obj2 = resoconto.get(extra.getIdIva());
                                    if (obj2 != null) {
                                        double imponibile = Precision.round(((extra.getTotale() / (aliquotaRiga.getAliquota() + 100)) * 100), 6, 4);
                                        double iva = Precision.round((extra.getTotale() - imponibile), 6, 4);
                                        obj2.setImponibile(obj2.getImponibile() + imponibile);
                                        obj2.setIva(obj2.getIva() + iva);
                                        resoconto.put(extra.getIdIva(), obj2);
                                    }
                                }
                            }
                        }
                        // Down-payment lines use whatever rate is left in aliquotaRiga from the
                        // last row or tip, not extra.getIdIva(). When aliquotaRiga is null they
                        // are neither printed nor added to the summary.
                        for (VenbanExtraPrint extra : obj.getExtraPrints(VenbanExtraPrint.TypeExtra.ACCONTO)) {
                            if (aliquotaRiga != null) {
                                writeTermic.writeText(String.format(allignStart(29), Utils.substring(extra.getDescrizione(), countSub(29))) + " " + String.format("%7s", String.format("%.3f", 1f)) + String.format("%6s", Utils.decimalFormat(extra.getTotale())) + String.format("%8s", Utils.decimalFormat(extra.getTotale())) + String.format("%4s", (int) aliquotaRiga.getAliquota() + "%") + String.format("%3s", aliquotaRiga.getCodiceAlpha()));
                                if (!resoconto.containsKey(aliquotaRiga.getId())) {
                                    double imponibile = Precision.round(((extra.getTotale() / (aliquotaRiga.getAliquota() + 100)) * 100), 6, 4);
                                    double iva = Precision.round((extra.getTotale() - imponibile), 6, 4);
                                    resoconto.put(extra.getIdIva(), new ItemResocontoIva(imponibile, iva, aliquotaRiga.getDescrizione()));
                                } else {
                                    ItemResocontoIva obj2 = resoconto.get(extra.getIdIva());
                                    if (obj2 != null) {
                                        double imponibile = Precision.round(((extra.getTotale() / (aliquotaRiga.getAliquota() + 100)) * 100), 6, 4);
                                        double iva = Precision.round((extra.getTotale() - imponibile), 6, 4);
                                        obj2.setImponibile(obj2.getImponibile() + imponibile);
                                        obj2.setIva(obj2.getIva() + iva);
                                        resoconto.put(extra.getIdIva(), obj2);
                                    }
                                }
                            }
                        }
                        writeTermic.writeDividerLine();
                        writeTermic.writeText(Utils.substring("Item(s) " + String.format("%.3f", xTotal), dimensioneChar));
                        writeTermic.newLine();
                        double TotaleIvaPagato = 0f;
                        // HashMap order is not defined, so the order of the per-rate VAT lines is
                        // not fixed between receipts.
                        for (Iterator<HashMap.Entry<Integer, ItemResocontoIva>> it = resoconto.entrySet().iterator(); it.hasNext(); ) {
                            HashMap.Entry<Integer, ItemResocontoIva> entry = it.next();
                            ItemResocontoIva sing = entry.getValue();
                            double imponibile = sing.getImponibile();
                            double iva = sing.getIva();

                            TotaleIvaPagato = TotaleIvaPagato + iva;
                            AliquotaIva a = dbHandler.getAliquotaIvaById(entry.getKey());
                            writeTermic.writeText(String.format(allignStart(12), "Vat " + String.format("%2s", (int) a.getAliquota()) + " % :") + String.format("%-12s", Utils.decimalFormat(iva)));
                        }
                        writeTermic.writeText(String.format(allignStart(12), "Total Vat Paid : ") + String.format("%-12s", Utils.decimalFormat(TotaleIvaPagato)));
                        writeTermic.newLine();
                        // The receipt total is the sale total minus tobacco, rounded to 2
                        // decimals.
                        writeTermic.writeText(String.format(allignStart(12), "RECEIPT TOTAL") + String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(s.getTotale(), totalTabacci), 2, 4))), BOLD_PARAMS);
                        // The payment type codes print as contanti (1), carte (2), assegni (3) and
                        // credito (4). For these single types the amount shown is totaleRighe
                        // minus tobacco, not the tendered amount. Any other code lists each
                        // non-zero tender.
                        switch (s.getTipoPagamento()) {
                            case 1:
                                writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.contanti), Utils.substract(totaleRighe, totalTabacci)));
                                break;
                            case 2:
                                writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.carte), Utils.substract(totaleRighe, totalTabacci)));
                                break;
                            case 3:
                                writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.assegni), Utils.substract(totaleRighe, totalTabacci)));
                                break;
                            case 4:
                                writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.credito), Utils.substract(totaleRighe, totalTabacci)));
                                break;
                            default:
                                // the tobacco amount is deducted only from the first payment that covers it
                                boolean stampato = false;

                                // Tenders are checked in a fixed order: cards, credit, cheques,
                                // cash, then custom payments. Only a tender strictly greater than
                                // the tobacco amount can take the deduction. If none exceeds it,
                                // every tender prints at its full amount.
                                if (obj.getCarte() != 0) {
                                    if (obj.getCarte() > totalTabacci && totalTabacci != 0) {
                                        writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.carte), Utils.substract(obj.getCarte(), totalTabacci)));
                                        stampato = true;
                                    } else {
                                        writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.carte), obj.getCarte()));
                                    }
                                }

                                if (obj.getCredito() != 0) {
                                    if (obj.getCredito() > totalTabacci && totalTabacci != 0 && !stampato) {
                                        writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.credito), Utils.substract(obj.getCredito(), totalTabacci)));
                                        stampato = true;
                                    } else {
                                        writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.credito), obj.getCredito()));
                                    }
                                }

                                if (obj.getAssegni() != 0) {
                                    if (obj.getAssegni() > totalTabacci && totalTabacci != 0 && !stampato) {
                                        writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.assegni), Utils.substract(obj.getAssegni(), totalTabacci)));
                                        stampato = true;
                                    } else {
                                        writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.assegni), obj.getAssegni()));
                                    }
                                }

                                if (obj.getContanti() != 0) {
                                    if (obj.getContanti() > totalTabacci && totalTabacci != 0 && !stampato) {
                                        writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.contanti), Utils.substract(obj.getContanti(), totalTabacci)));
                                        stampato = true;
                                    } else {
                                        writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.contanti), obj.getContanti()));
                                    }
                                }

                                if(s.getPagamentiPersonalizzati() != null){
                                    for (VenbanPayment p : s.getPagamentiPersonalizzati()) {
                                        if (p.getImportoStampa() > totalTabacci && totalTabacci != 0 && !stampato) {
                                            writeTermic.writeText(this.formatFiscaleRigo(p.getFormaPagamento(), Precision.round(Utils.substract(p.getImportoStampa(), totalTabacci), 2, 4)));
                                            stampato = true;
                                        } else {
                                            writeTermic.writeText(this.formatFiscaleRigo(p.getFormaPagamento(), p.getImportoStampa()));
                                        }
                                    }
                                }
                                break;
                        }
                        writeTermic.newLine();
                        // In layout 2 any non-zero change prints, with no check on paga1.
                        if (obj.getResto() != 0)
                            writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.resto), obj.getResto()));
                    } else {
                        double totaleRighe = 0f;
                        if (pc.getReportEcrTermica() == 1) {
                            writeTermic.writeText("FACTURA SIMPLIFICADA", B_H_CENTER_PARAMS);
                            writeTermic.writeDividerLine();
                            writeTermic.newLine();
                            // getCfScontrinoParlante() must not be null. A blank value skips the
                            // tax-id line.
                            if (!obj.getCfScontrinoParlante().trim().isEmpty()) {
                                writeTermic.writeText("NIF-CIF: " + obj.getCfScontrinoParlante().trim().toUpperCase(Locale.getDefault()));
                                writeTermic.newLine();
                            }
                            writeTermic.writeText("Num. " + num + " " + this.formatData.format(GregorianCalendar.getInstance().getTime()));
                            // The ticket number prints only when it is non-zero and enabled on the
                            // till.
                            if (s.getNumeroTicket() != 0 && pc.getStampaNumeroTicket()) {
                                writeTermic.newLine();
                                writeTermic.writeText("TICKET : " + s.getNumeroTicket(), new WritePrinterParams(true, true));
                                writeTermic.newLine();
                            }
                            writeTermic.writeDividerLine();
                            writeTermic.writeText(String.format(allignStart(12), "PRODUCTO") + "     IMPORTE");
                            writeTermic.writeDividerLine();
                            ItemResocontoIva obj3;
                            HashMap<Integer, ItemResocontoIva> resoconto = new HashMap<>();
                            // The Spanish layout prints raw rows. The default layout below groups
                            // them first.
                            for (TreeNode r : obj.getVenbanRows().toTreeList()) {
                                VenbanRow rigaPrint = (VenbanRow) r.getValue();
                                Prodotto p = null;
                                long productId = MobiposController.getIdProductByRowOnList(r);
                                if (!dbHandler.getEscludiByProductId(productId, 0)) {
                                    if (rigaPrint.getTipo().equalsIgnoreCase("RE")) {
                                        writeTermic.writeText(Utils.centerString("RETORNO", dimensioneChar));
                                        writeTermic.writeText(this.formatFiscaleRigo(rigaPrint.getDescrizioneProdottoEcr(), rigaPrint.getTotale()));
                                    } else if (rigaPrint.getTipo().equalsIgnoreCase("SC") || rigaPrint.getTipo().equalsIgnoreCase("SCC") || rigaPrint.getTipo().equalsIgnoreCase("SCF")) {
                                        writeTermic.writeText(this.formatFiscaleRigo("DESCUENTO ", rigaPrint.getTotale()));
                                    } else {
                                        p = dbHandler.getProductById(productId, pv.getCountryId(), rigaPrint.getIdListino());
                                        // Weighed products (when codiciBilancia is 1) print the
                                        // quantity in kg. Their amount is quantity times list
                                        // price, rounded to 2 decimals.
                                        if (pc.getCodiciBilancia() == 1 && p.getaPeso()) {
                                            writeTermic.writeText(this.formatFiscaleRigo(rigaPrint.getDescrizioneProdottoEcr(), Precision.round((rigaPrint.getQty() * rigaPrint.getPrezzo()), 2, 4)));
                                            writeTermic.writeText(rigaPrint.getQtyToPrint() + " kg x " + Utils.decimalFormat(rigaPrint.getPrezzo()));
                                        } else {
                                            // A quantity of exactly 1 prints the list price on one
                                            // line, and any discount follows on its own line.
                                            // Other quantities print "qty x discounted price" and
                                            // then the row total.
                                            if (rigaPrint.getQty() == 1)
                                                writeTermic.writeText(this.formatFiscaleRigo(rigaPrint.getDescrizioneProdottoEcr(), Precision.round((rigaPrint.getQty() * rigaPrint.getPrezzo()), 2, 4)));
                                            else {
                                                writeTermic.writeText(rigaPrint.getQtyToPrint() + " x " + Utils.decimalFormat(rigaPrint.getPrezzoScontato()));
                                                writeTermic.writeText(this.formatFiscaleRigo(rigaPrint.getDescrizioneProdottoEcr(), rigaPrint.getTotale()));
                                            }
                                        }
                                        if (rigaPrint.getPrezzo() != rigaPrint.getPrezzoScontato()) {
                                            // The discount amount is quantity times (price minus
                                            // discounted price). For example, 2 x (5.00 - 4.00) =
                                            // 2.00. The Spanish layout prints it as a positive
                                            // amount, while the default layout prints it negated.
                                            writeTermic.writeText(this.formatFiscaleRigo("DESCUENTO " + Utils.decimalFormat(rigaPrint.getSconto()) + " %", Precision.round(rigaPrint.getQty() * (Utils.substract(rigaPrint.getPrezzo(), rigaPrint.getPrezzoScontato())), 2, 4)));
                                        }
                                    }
                                    totaleRighe += rigaPrint.getTotale();
                                }
                                // The Spanish summary also includes excluded products, because
                                // this block is outside the exclusion check.
                                if (!resoconto.containsKey(rigaPrint.getIdIva())) {
                                    AliquotaIva aliquotaRiga = dbHandler.getAliquotaIvaById(rigaPrint.getIdIva());
                                    if (aliquotaRiga != null) {
                                        double imponibile = Precision.round(((rigaPrint.getTotale() / (aliquotaRiga.getAliquota() + 100)) * 100), 6, 4);
                                        double iva = Precision.round((rigaPrint.getTotale() - imponibile), 6, 4);
                                        resoconto.put(rigaPrint.getIdIva(), new ItemResocontoIva(imponibile, iva, aliquotaRiga.getDescrizione()));
                                    }
                                } else {
                                    ItemResocontoIva obj2 = resoconto.get(rigaPrint.getIdIva());
                                    AliquotaIva aliquotaRiga = dbHandler.getAliquotaIvaById(rigaPrint.getIdIva());
                                    if (aliquotaRiga != null) {
                                        double imponibile = Precision.round(((rigaPrint.getTotale() / (aliquotaRiga.getAliquota() + 100)) * 100), 6, 4);
                                        double iva = Precision.round((rigaPrint.getTotale() - imponibile), 6, 4);
                                        obj2.setImponibile(obj2.getImponibile() + imponibile);
                                        obj2.setIva(obj2.getIva() + iva);
                                        resoconto.put(rigaPrint.getIdIva(), obj2);
                                    }
                                }
                            }
                            // Tips are printed and added to the summary. Down-payment lines
                            // (ACCONTO) below are only printed and carry no VAT entry.
                            for (VenbanExtraPrint extra : obj.getExtraPrints(VenbanExtraPrint.TypeExtra.MANCE)) {
                                AliquotaIva a = dbHandler.getAliquotaIvaById(extra.getIdIva());
                                if (!resoconto.containsKey(extra.getIdIva())) {
                                    if (a != null) {
                                        double imponibile = Precision.round(((extra.getTotale() / (a.getAliquota() + 100)) * 100), 6, 4);
                                        double iva = Precision.round((extra.getTotale() - imponibile), 6, 4);
                                        resoconto.put(extra.getIdIva(), new ItemResocontoIva(imponibile, iva, a.getDescrizione()));
                                    }
                                } else {
                                    obj3 = resoconto.get(extra.getIdIva());
                                    if (a != null) {
                                        double imponibile = Precision.round(((extra.getTotale() / (a.getAliquota() + 100)) * 100), 6, 4);
                                        double iva = Precision.round((extra.getTotale() - imponibile), 6, 4);
                                        obj3.setImponibile(obj3.getImponibile() + imponibile);
                                        obj3.setIva(obj3.getIva() + iva);
                                        resoconto.put(extra.getIdIva(), obj3);
                                    }

                                }
                                writeTermic.writeText(this.formatFiscaleRigo(extra.getDescrizione(), extra.getTotale()));
                            }
                            for (VenbanExtraPrint extra : obj.getExtraPrints(VenbanExtraPrint.TypeExtra.ACCONTO))
                                writeTermic.writeText(this.formatFiscaleRigo(extra.getDescrizione(), extra.getTotale()));
                            writeTermic.writeDividerLine();
                            writeTermic.writeText("IVA  " + String.format(allignStart(24), "DESCRIPCION") + "      BASE    CUOTA");
                            writeTermic.writeDividerLine();
                            for (Iterator<HashMap.Entry<Integer, ItemResocontoIva>> it = resoconto.entrySet().iterator(); it.hasNext(); ) {
                                HashMap.Entry<Integer, ItemResocontoIva> sing = it.next();
                                ItemResocontoIva ii = (ItemResocontoIva) sing.getValue();
                                double imponibile = ii.getImponibile();
                                double totalIvaSingola = ii.getIva();
                                // The first column is the VAT rate id used as the map key, not the
                                // percentage. The fields are 4, 1, 24, 10 and 9 characters wide.
                                writeTermic.writeText(String.format("%4s", sing.getKey()) + " " + String.format(allignStart(24), Utils.substring(ii.getDescrizioneIva(), countSub(24))) + String.format("%10s", Utils.decimalFormat(ii.getImponibile())) + String.format("%9s", Utils.decimalFormat(ii.getIva())));
                            }
                            writeTermic.writeDividerLine();
                            // As in layout 2, the total excludes tobacco and is rounded to 2
                            // decimals.
                            writeTermic.writeText(String.format(allignStart(12), "TOTAL (Impuestos Incl.)") + String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(s.getTotale(), totalTabacci), 2, 4))), BOLD_PARAMS);
                        } else {
                            if (!obj.getCfScontrinoParlante().trim().isEmpty()) {
                                writeTermic.writeText(Utils.substring("CF-PIVA: " + obj.getCfScontrinoParlante().trim().toUpperCase(Locale.getDefault()), dimensioneChar));
                                writeTermic.newLine();
                            }
                            // The self-order block only prints for MENU_DIGITALE orders with
                            // source 20. Otherwise the ticket number prints only when it is
                            // non-zero, enabled, and there are no queue codes, because the queue
                            // block shows its own numbers.
                            if (obj.getCloudOrdini() != null && obj.getCloudOrdini().getOrdineTipo() == TipoOrdineCloud.MENU_DIGITALE && obj.getCloudOrdini().getSource() == 20) {
                                writeTermic.newLine();
                                writeTermic.writeDividerLine();
                                writeTermic.writeText("SELF-ORDER " + getString(R.string.numberUpper) + " " + obj.getCloudOrdini().getNumero(), B_H_CENTER_PARAMS);
                                if (!StringUtils.isEmpty(obj.getCloudOrdini().getNominativoOrdine())) {
                                    writeTermic.writeText(getString(R.string.riferimento), new WritePrinterParams(true, true));
                                    writeTermic.writeText(obj.getCloudOrdini().getNominativoOrdine(), new WritePrinterParams(true, true));
                                }
                                if (!StringUtils.isEmpty(obj.getCloudOrdini().getNote())) {
                                    writeTermic.writeText(getString(R.string.prNote), BOLD_PARAMS);
                                    writeTermic.writeText(Utils.fixStringAndAccents(obj.getCloudOrdini().getNote()), BOLD_PARAMS);
                                }
                                writeTermic.newLine();
                            } else if (s.getNumeroTicket() != 0 && pc.getStampaNumeroTicket() && (obj.getEliminaCodes() == null || obj.getEliminaCodes().isEmpty())) {
                                writeTermic.newLine();
                                writeTermic.writeText(getString(R.string.p_02) + s.getNumeroTicket(), new WritePrinterParams(true, true));
                                writeTermic.newLine();
                            }

                            // updatePreparazioneCode is called for its effect before the queue
                            // block is printed. When it returns false, the whole block is skipped.
                            // The literal text "null" in the header or text settings is treated as
                            // empty.
                            if(obj.getEliminaCodes() != null && EliminaCodeController.getInstace(mContext).updatePreparazioneCode(obj.getEliminaCodes())) {
                                writeTermic.newLine();
                                if (pc.getHeaderEliminaCode() != null && !pc.getHeaderEliminaCode().isEmpty() && !pc.getHeaderEliminaCode().equalsIgnoreCase("null")) {
                                    for (String s1 : pc.getHeaderEliminaCode().split("\\n")) {
                                        writeTermic.writeText(Utils.substring(s1.trim(), dimensioneChar), NO_PARAMS_CENTER);
                                    }
                                }

                                // The number is printed alone, centered, only when there is one
                                // code with one preparation and only one preparation point exists.
                                // Otherwise each preparation prints as "description : number",
                                // with the description cut to 35 characters.
                                if (obj.getEliminaCodes().size() == 1 && obj.getEliminaCodes().get(0).getPreparazioneCodes().size() == 1 && dbHandler.haveOnlyOnePuntoPreparazione()) {
                                    writeTermic.writeText(Utils.substring(String.valueOf(obj.getEliminaCodes().get(0).getPreparazioneCodes().get(0).getNumerazione()), dimensioneChar), NO_PARAMS_CENTER);
                                } else {
                                    for (EliminaCode code : obj.getEliminaCodes())
                                        for (PreparazioneCode p : code.getPreparazioneCodes())
                                            writeTermic.writeText(Utils.substring(p.getDescrizione().trim(), 35) + " : " + p.getNumerazione(), BOLD_PARAMS);
                                }

                                if (pc.getTestoEliminaCode() != null && !pc.getTestoEliminaCode().isEmpty() && !pc.getTestoEliminaCode().equalsIgnoreCase("null")) {
                                    writeTermic.newLine();
                                    for (String s1 : pc.getTestoEliminaCode().split("\\n"))
                                        writeTermic.writeText(Utils.substring(s1, dimensioneChar), NO_PARAMS_CENTER);
                                }
                                writeTermic.newLine();
                            }

                            // The euro symbol prints as "EUR", and any other symbol as it is.
                            writeTermic.writeText(String.format(allignStart(12), getString(R.string.descrizioneUpper)) + String.format("%12s", mContext.getString(R.string.prPrezzoRow, DigitUtils.currencySymbol().equalsIgnoreCase("€") ? "EUR" : DigitUtils.currencySymbol())), BOLD_PARAMS);
                            writeTermic.writeDividerLine();
                            double ivaTot = 0f;
                            // Rows are grouped using the point of sale's variant setting and the
                            // last price list of this sale before printing.
                            for (TreeNode valuesSingle : MobiposController.raggruppaMovimenti(obj.getVenbanRows(), pv.isRaggruppaVarianti(), dbHandler.getLastListinoByVenban(s.getId())).toTreeList()) {
                                VenbanRow rigaPrint = (VenbanRow) valuesSingle.getValue();
                                long productId = MobiposController.getIdProductByRowOnList(valuesSingle);
                                if (!dbHandler.getEscludiByProductId(productId, 0)) {
                                    if (rigaPrint.getTipo().equalsIgnoreCase("RE"))
                                        writeTermic.writeText(Utils.centerString(getString(R.string.reso), dimensioneChar));
                                    if (rigaPrint.getTipo().equalsIgnoreCase("RE") || rigaPrint.getTipo().equalsIgnoreCase("SC") || rigaPrint.getTipo().equalsIgnoreCase("SCC") || rigaPrint.getTipo().equalsIgnoreCase("SCF")) {
                                        writeTermic.writeText(this.formatFiscaleRigo(rigaPrint.getDescrizioneProdottoEcr(), rigaPrint.getTotale()));
                                    } else {
                                        Prodotto p = dbHandler.getProductById(productId, pv.getCountryId(), rigaPrint.getIdListino());
                                        if (pc.getCodiciBilancia() == 1 && p.getaPeso()) {
                                            writeTermic.writeText(this.formatFiscaleRigo(rigaPrint.getDescrizioneProdottoEcr(), Precision.round((rigaPrint.getPrezzo() * rigaPrint.getQty()), 2, 4)));
                                            // The unit price uses the decimal places of the row's
                                            // own price list.
                                            writeTermic.writeText(rigaPrint.getQtyToPrint() + " kg x " + Utils.customDecimalFormat(rigaPrint.getPrezzo(), MobiPOSApplication.getListino(mContext, rigaPrint.getIdListino()).getDecimali()));
                                        } else {
                                            if (rigaPrint.getQty() != 1)
                                                writeTermic.writeText(rigaPrint.getQtyToPrint() + " x " + Utils.customDecimalFormat(rigaPrint.getPrezzo(), MobiPOSApplication.getListino(mContext, rigaPrint.getIdListino()).getDecimali()));
                                            // The amount printed is quantity times list price. The
                                            // discount follows as a negative line, so together
                                            // they give the row total. For example, 3 x 2.00 =
                                            // 6.00, and at a discounted price of 1.50 the discount
                                            // is -1.50, leaving 4.50.
                                            writeTermic.writeText(this.formatFiscaleRigo(rigaPrint.getDescrizioneProdottoEcr(), Precision.round(rigaPrint.getQty() * (rigaPrint.getPrezzo()), 2, 4)));
                                            if (rigaPrint.getPrezzo() != rigaPrint.getPrezzoScontato()) {
                                                writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.p_04) + Utils.decimalFormat(rigaPrint.getSconto()) + " %", -Precision.round(Utils.substract(rigaPrint.getPrezzo(), rigaPrint.getPrezzoScontato()) * rigaPrint.getQty(), 2, 4)));
                                            }
                                        }

                                    }
                                    totaleRighe += rigaPrint.getTotale();
                                    // In the default layout, VAT is only summed for non-excluded
                                    // rows, because it sits inside the exclusion check. Net is
                                    // then totaleRighe minus this VAT.
                                    AliquotaIva aliquotaRiga = dbHandler.getAliquotaIvaById(rigaPrint.getIdIva());
                                    if (aliquotaRiga != null) {
                                        double imponibile = Precision.round(((rigaPrint.getTotale() / (aliquotaRiga.getAliquota() + 100)) * 100), 6, 4);
                                        ivaTot += Precision.round((rigaPrint.getTotale() - imponibile), 6, 4);
                                    }
                                }
                            }

                            //NUOVA DESCRIZIONE RESOCONTO
                            writeTermic.writeDividerLine();
                            writeTermic.writeText(String.format(allignStart(12), getString(R.string.dmd12)) + String.format("%12s", Utils.decimalFormat(Utils.substract(totaleRighe, ivaTot))), BOLD_PARAMS);
                            writeTermic.writeText(String.format(allignStart(12), getString(R.string.dmd13)) + String.format("%12s", Utils.decimalFormat(ivaTot)), BOLD_PARAMS);
                            writeTermic.writeText(String.format(allignStart(12), getString(R.string.totalUpper)) + String.format("%12s", Utils.decimalFormat(totaleRighe)), BOLD_PARAMS);
                            writeTermic.writeDividerLine();
                        }
                        // Unlike the layout above, code 1 here prints the tendered cash minus
                        // tobacco. Codes 2 to 4 print totaleRighe minus tobacco.
                        switch (s.getTipoPagamento()) {
                            case 1:
                                writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.contanti), Utils.substract(obj.getContanti(), totalTabacci)));
                                break;
                            case 2:
                                writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.carte), Utils.substract(totaleRighe, totalTabacci)));
                                break;

                            case 3:
                                writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.assegni), Utils.substract(totaleRighe, totalTabacci)));
                                break;
                            case 4:
                                writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.credito), Utils.substract(totaleRighe, totalTabacci)));
                                break;

                            default:
                                // the tobacco amount is deducted only from the first payment that covers it
                                boolean stampato = false;
                                if (obj.getCarte() != 0) {
                                    if (obj.getCarte() > totalTabacci && totalTabacci != 0) {
                                        writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.carte), Utils.substract(obj.getCarte(), totalTabacci)));
                                        stampato = true;
                                    } else {
                                        writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.carte), obj.getCarte()));
                                    }
                                }

                                if (obj.getCredito() != 0) {
                                    if (obj.getCredito() > totalTabacci && totalTabacci != 0 && !stampato) {
                                        writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.credito), Utils.substract(obj.getCredito(), totalTabacci)));
                                        stampato = true;
                                    } else {
                                        writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.credito), obj.getCredito()));
                                    }
                                }

                                if (obj.getAssegni() != 0) {
                                    if (obj.getAssegni() > totalTabacci && totalTabacci != 0 && !stampato) {
                                        writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.assegni), Utils.substract(obj.getAssegni(), totalTabacci)));
                                        stampato = true;
                                    } else {
                                        writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.assegni), obj.getAssegni()));
                                    }
                                }

                                if (obj.getContanti() != 0) {
                                    if (obj.getContanti() > totalTabacci && totalTabacci != 0 && !stampato) {
                                        writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.contanti), Utils.substract(obj.getContanti(), totalTabacci)));
                                        stampato = true;
                                    } else {
                                        writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.contanti), obj.getContanti()));
                                    }
                                }

                                if(s.getPagamentiPersonalizzati() != null){
                                    for (VenbanPayment p : s.getPagamentiPersonalizzati()) {
                                        if (p.getImportoStampa() > totalTabacci && totalTabacci != 0 && !stampato) {
                                            writeTermic.writeText(this.formatFiscaleRigo(p.getFormaPagamento(), Utils.substract(p.getImportoStampa(), totalTabacci)));
                                            stampato = true;
                                        } else {
                                            writeTermic.writeText(this.formatFiscaleRigo(p.getFormaPagamento(), p.getImportoStampa()));
                                        }
                                    }
                                }
                                break;
                        }
                        // The stored change prints only when it is non-zero and paga1 is positive.
                        // It is labelled resto in the default layout and change in layout 1.
                        // Otherwise, cash above the sale total prints as change. That comparison
                        // uses the full total, including tobacco.
                        if (obj.getResto() != 0 && s.getPaga1() > 0) {
                            if (pc.getReportEcrTermica() == 0)
                                writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.resto), obj.getResto()));
                            else
                                writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.change), obj.getResto()));
                        } else {
                            if (obj.getContanti() > obj.getVenban().getTotale())
                                writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.resto), Utils.substract(obj.getContanti(), obj.getVenban().getTotale())));
                        }

                        // Only applies with more than one cover, which also rules out dividing by
                        // zero. For example, 60.00 over 4 covers prints 15.00.
                        if (pc.getContoRomana() && obj.getNumOfCoperti() > 1) {
                            writeTermic.newLine();
                            writeTermic.writeText(getString(R.string.totAPersona) + " : " + Utils.decimalFormat(s.getTotale() / obj.getNumOfCoperti()) + " " + DigitUtils.currencyName());
                        }

                        writeTermic.writeDividerLine();
                        writeTermic.newLine();
                        if (ao.isModuloRistorazione() && obj.getSala() != null && obj.getTavolo() != null) {
                            writeTermic.writeText(getString(R.string.filTermCashTavSala));
                            // Ids are zero-padded to minimum widths: point of sale 4, till 4 and
                            // cashier 8. For example, 12 becomes "0012". Table and room
                            // descriptions are cut to 14 characters.
                            writeTermic.writeText(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0') + "-" + String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0') + "-" + String.format("%8s", obj.getCassiere().getId()).replace(' ', '0') + "-" + Utils.substring(obj.getTavolo().getDescrizionePrint(), 14) + "-" + Utils.substring(obj.getSala().getDescrizione(), 14));
                        } else {
                            writeTermic.writeText(getString(R.string.filTermCash));
                            writeTermic.writeText(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0') + "-" + String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0') + "-" + String.format("%8s", obj.getCassiere().getId()).replace(' ', '0'));
                        }
                        writeTermic.newLine();
                        writeTermic.writeText(getString(R.string.greetings), NO_PARAMS_CENTER);
                    }

                    // The takeaway slip prints only for an Asporto with a positive id and no room.
                    if (obj.getTavolo() != null && obj.getTavolo() instanceof Asporto && obj.getTavolo().getId() > 0 && obj.getTavolo().getIdSala() == 0)
                        stampaAsportoTavolo((Asporto) obj.getTavolo());

                    if(pc.getStampaSituazionePunti() && obj.getFidelity() != null)
                        stampaSituazioniPunti(obj.getCloudOrdini(), s, obj.getFidelity());

                    // getNote() must not be null. Notes are split on newlines, carriage returns
                    // become spaces, and each line is broken into chunks of dimensioneChar
                    // characters.
                    if (!obj.getNote().isEmpty()) {
                        writeTermic.writeText(getString(R.string.note), NO_PARAMS_CENTER);
                        for (String nota : Utils.fixStringAndAccents(obj.getNote()).trim().split("\n"))
                            for (String s1 : Splitter.fixedLength(dimensioneChar).split(nota.replace("\r", " ")))
                                writeTermic.writeText(s1, NO_PARAMS);
                        writeTermic.newLine();
                    }

                    stampaPiePagina(intestazione);
                    writeTermic.newLine();

                    if (pc.getStampaBarcodeDocumentoCommerciale()) {
                        // The barcode value is the point of sale padded to 3, the till padded to 4
                        // and the sale id padded to 9. For example, 5, 2 and 1234 give
                        // "0050002000001234". These widths are minimums, and longer ids are not
                        // cut.
                        String value = String.format("%3s", ao.getIdPuntoVendita()).replace(' ', '0') + String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0') + StringUtils.leftPad(String.valueOf(obj.getVenban().getId()), 9, "0");
                        writeTermic.setAllignament(WritePrinterParams.Alignment.CENTER);
                        writeTermic.stampaBarcode(value, 73);
                        writeTermic.setAllignament(WritePrinterParams.Alignment.START);
                    }

                    if(writeTermic instanceof KozenPrinter) {
                        writeTermic.newLine();
                        writeTermic.writeText(getString(R.string.notFiscalDocument), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
                    }

                    // The feed, drawer opening and cut end the receipt itself. The payment
                    // receipts, coupon and card slips that follow come out as separate cut slips.
                    writeTermic.newLine(spaceEnd);
                    writeTermic.openDrawer();
                    writeTermic.cutPaper();

                    //STAMPA RICEVUTE PAGAMENTI ELETTRONICI
                    if(((ao.isModuloPagamentiElettronici() && pc.getAbstractPosConfiguration() != null) || (pc.getDrawerConfiguration() != null && pc.getDrawerConfiguration() instanceof PagamicoConfiguration && ((PagamicoConfiguration) pc.getDrawerConfiguration()).isPosBancario())) && obj.getElectronicPaymentsPaid() != null){
                        for(Map.Entry<String, ElectronicPaymentStructure> el : obj.getElectronicPaymentsPaid().entrySet()){
                            for(ElectronicPaymentItem ep : el.getValue().getElectronicPaymentItems()){
                                if (ep.isPayed() && !ep.getPaymentPosResult().getRicevuta().isEmpty()) {
                                    int copie;
                                    // The copy count is taken from the first rule that applies. A
                                    // "SATISPAY(ARG)" key with SatisPay receipts enabled uses the
                                    // SatisPay copies. A Pagamico bank POS uses its receipt count.
                                    // Otherwise the POS copies are used if enabled, else 0, which
                                    // prints nothing.
                                    if (el.getKey().equalsIgnoreCase("SATISPAY(ARG)") && pc.isStampaRicevutaSatisPay()) {
                                        copie = pc.getCopieRicevuteSatisPay();
                                    } else {
                                        if (pc.getDrawerConfiguration() != null && pc.getDrawerConfiguration() instanceof PagamicoConfiguration && ((PagamicoConfiguration) pc.getDrawerConfiguration()).isPosBancario()) {
                                            copie = ((PagamicoConfiguration) pc.getDrawerConfiguration()).getRicevutePos();
                                        } else {
                                            copie = pc.isStampaRicevutaPos() ? pc.getCopieRicevutaPos() : 0;
                                        }
                                    }
                                    // Each copy is printed as its own slip with its own feed and
                                    // cut.
                                    for (int i = 0; i < copie; i++) {
                                        // Splitting on triple newlines first removes the blank
                                        // gaps between blocks. The remaining lines are each
                                        // printed centered.
                                        for (String s3 : ep.getPaymentPosResult().getRicevuta().split("\\n\\n\\n")) {
                                            for (String s2 : s3.split("\\n"))
                                                writeTermic.writeText(s2, NO_PARAMS_CENTER);
                                        }
                                        writeTermic.newLine(spaceEnd);
                                        writeTermic.cutPaper();
                                    }
                                }
                            }
                        }
                    }

                    //PROMOZIONE COUPON
                    CouponRegolaGenerazione coupon = CouponsController.getNextCouponCodeByType(mContext, obj.getVenban().getTotale(), obj.getVenban().getVenbanFidelity().getIdFidelity() != 0 ? CouponsController.CouponUsers.FIDELITY : CouponsController.CouponUsers.UNKNOWN, ao);
                    // When a coupon is issued, the sale records its code and the coupon is removed
                    // for that user type, so it is not handed out again. getVenbanFidelity() must
                    // not be null.
                    if(coupon != null) {
                        stampaCoupon(coupon);
                        obj.getVenban().setVenbanGenerazioneCoupon(new VenbanGenerazioneCoupon(obj.getVenban().getId(), coupon.getCodice()));
                        CouponsController.removeCoupon(mContext, coupon, obj.getVenban().getVenbanFidelity().getIdFidelity() != 0 ?  CouponsController.CouponUsers.FIDELITY : CouponsController.CouponUsers.UNKNOWN);
                    }

                    //PERSONALIZZAZIONI PAYED CARD
                    //TALLONCINO CARTA
                    if(obj.getReleasePayCard() != null && (!obj.getReleasePayCard().getProfilo().isWallet() || obj.getReleasePayCard().getEmail().isEmpty())) {
                        // A released card slip prints unless the profile is a wallet and an email
                        // is set.
                        stampaTallonsPayedCard(obj.getReleasePayCard(), false);
                    }

                    // Used cards print a summary slip only when their profile asks for one.
                    if(obj.getUsedPayedCard() != null && !obj.getUsedPayedCard().isEmpty()) {
                        for(PayedCardBasic p : obj.getUsedPayedCard())
                            if (p.getProfilo().isStampaRiepilogo())
                                stampaTallonsPayedCard(p, false);
                    }

                    //valori nutrizionali
                    if (MobiPOSApplication.getAo(mContext).isModuloValoriNutrizionali() && valori != null && !valori.isEmpty()) {
                        // Nutrition values were collected before printing. They only print when
                        // the till's temporary report setting is 1.
                        if (MobiPOSApplication.getPc(mContext).getTempReportValoriNutrizionaliCassa() == 1) {
                            stampaValoriNutrizionali(valori, obj.getVenban().getNumero(), obj.getVenban().getData());
                        }
                    }
                } else {
                    // Failing to connect reports the same -3 code and message as an IOException.
                    return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
                }
            }
            return new TermicReplyPacketData(0, "");
        } catch (IOException ex) {
            return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
        } catch (Exception exception) {
            return new TermicReplyPacketData(-2, mContext.getString(R.string.errorExceptionMsg, exception.getMessage()));
        } finally {
            // Runs on every path, including the excluded-sale path where connection() was never
            // called and the path where the connection failed.
            writeTermic.disableConnection();
        }
    }

}
