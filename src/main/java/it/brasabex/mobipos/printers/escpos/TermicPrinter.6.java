package it.brasabex.mobipos.printers.escpos;

import android.content.Context;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.library.printerlibrary.escpos.IWriteTermic;
import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.AliquotaIva;
import it.brasabex.mobipos.models.Intestazione;
import it.brasabex.mobipos.models.ItemResocontoIva;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanPayment;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Classe di supporto per la stampa su stampanti termiche ESC/POS
 */

public class TermicPrinter {

    private static final WritePrinterParams NO_PARAMS_CENTER = new WritePrinterParams(WritePrinterParams.Alignment.CENTER);
    private static final WritePrinterParams BOLD_PARAMS = new WritePrinterParams(true);
    private static final WritePrinterParams B_H_CENTER_PARAMS = new WritePrinterParams(true, true, WritePrinterParams.Alignment.CENTER);

    //Dati in input
    private final Context mContext;
    private final DBHandler dbHandler;
    private final ActivationObject ao;
    private final PuntoVendita pv;
    private final PuntoCassa pc;

    //Oggetti per la stampa
    private final IWriteTermic writeTermic;
    /**
     * formatData is used for report and sale dates, and formatOre for the sale times in the
     * standard listing.
     */
    private final SimpleDateFormat formatData;
    private final SimpleDateFormat formatOre;
    /**
     * spaceEnd is the number of lines fed before the cut. dimensioneChar is the line width used
     * when centring and truncating text.
     */
    private final int spaceEnd, dimensioneChar;

    /**
     * This prints a sales report for the period from dataInizio to dataFine. With type 0 it prints
     * one line per sale plus a grand total. Any other type reprints every sale in full, in the
     * layout selected by pc.getReportEcrTermica(): 2 for the English layout with VAT columns, 1
     * for the Spanish simplified invoice, anything else for the default layout. The return code is
     * 0 on success, -3 on a connection or I/O failure, and -2 for any other exception. The finally
     * block releases the connection on every path, including the early return.
     */
    public TermicReplyPacketData stampaGDFE(String dataInizio, String dataFine, Cassiere cassiere, int type) {
        try {
            // A true result from connection() is treated as a failure. The method then returns -3
            // before writing anything, and the finally block still disables the connection.
            if (writeTermic.connection()) {
                return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
            }
            //intestazione
            writeTermic.writeText(getString(R.string.printGdfe), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
            writeTermic.newLine();
            // Both dates must match the international pattern. A ParseException ends in the
            // generic catch and returns -2 after the title has already been sent.
            writeTermic.writeText(formatData.format(DateController.getInternationalPatternData().parse(dataInizio)) + " - " + formatData.format(DateController.getInternationalPatternData().parse(dataFine)), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
            writeTermic.newLine(2);

            // The sales are read once for the whole period. With an empty list, type 0 prints the
            // header and a 0.00 total, and the detailed mode prints only the title before the feed
            // and cut.
            ArrayList<Venban> venbanList = dbHandler.getAllVenbansInPeriod(dataInizio, dataFine);
            // The header may be null. In that case no header rows are printed, and layout 2 also
            // skips its fixed centred line.
            Intestazione intestazione = dbHandler.getIntestazione(ao.getIdPuntoCassa(), 2);
            if (type == 0) { //type 0 is standard, any other type is with details
                if (intestazione != null) {
                    //Riga 1
                    if (!intestazione.getRow1().trim().isEmpty()) {
                        writeTermic.writeText(intestazione.getRow1(), NO_PARAMS_CENTER);
                    }
                    //Riga 2
                    if (!intestazione.getRow2().trim().isEmpty()) {
                        writeTermic.writeText(intestazione.getRow2(), NO_PARAMS_CENTER);
                    }
                    //Riga 3
                    if (!intestazione.getRow3().trim().isEmpty()) {
                        writeTermic.writeText(intestazione.getRow3(), NO_PARAMS_CENTER);
                    }
                    //Riga 4
                    if (!intestazione.getRow4().trim().isEmpty()) {
                        writeTermic.writeText(intestazione.getRow4(), NO_PARAMS_CENTER);
                    }
                    //Riga 5
                    if (!intestazione.getRow5().trim().isEmpty()) {
                        writeTermic.writeText(intestazione.getRow5(), NO_PARAMS_CENTER);
                    }
                }
                writeTermic.newLine(2);

                // The total is summed in double and rounded to 2 decimals only when printed. For
                // example, 0.1 + 0.2 gives 0.30000000000000004 and prints as 0.30.
                double totS = 0;
                for (Venban venban : venbanList) {

                    // Each line has the sale time right-aligned in 16 chars, "N." plus the sale
                    // number cut to countSub(30) chars, and the amount right-aligned in 14 chars
                    // after the upper-case currency name.
                    writeTermic.writeText(String.format("%16s", formatOre.format(DateController.getInternationalPattern().parse(venban.getData())))
                            + String.format(spaceStart(30), Utils.substring("N." + venban.getNumero(), countSub(30)))
                            + String.format("%14s", DigitUtils.currencyName().toUpperCase() + " " + Utils.addComma(venban.getTotale())));
                    writeTermic.newLine();
                    totS += venban.getTotale();
                }
                writeTermic.writeDividerLine();
                writeTermic.writeText(String.format(allignStart(12), getString(R.string.prIncassiTotale))
                        + String.format("%12s", Utils.addComma(Precision.round(totS, 2, BigDecimal.ROUND_HALF_UP))), BOLD_PARAMS);
            } else {
                for (Venban venban : venbanList) {
                    //carico le righe dello scontrino
                    TreeNode<VenbanRow> root = dbHandler.getVenbanRowsBy(venban.getId());
                    if (intestazione != null) {
                        //Riga 1
                        if (!intestazione.getRow1().trim().isEmpty()) {
                            writeTermic.writeText(intestazione.getRow1(), NO_PARAMS_CENTER);
                        }
                        //Riga 2
                        if (!intestazione.getRow2().trim().isEmpty()) {
                            writeTermic.writeText(intestazione.getRow2(), NO_PARAMS_CENTER);
                        }
                        //Riga 3
                        if (!intestazione.getRow3().trim().isEmpty()) {
                            writeTermic.writeText(intestazione.getRow3(), NO_PARAMS_CENTER);
                        }
                        //Riga 4
                        if (!intestazione.getRow4().trim().isEmpty()) {
                            writeTermic.writeText(intestazione.getRow4(), NO_PARAMS_CENTER);
                        }
                        //Riga 5
                        if (!intestazione.getRow5().trim().isEmpty()) {
                            writeTermic.writeText(intestazione.getRow5(), NO_PARAMS_CENTER);
                        }

                        if (pc.getReportEcrTermica() == 2) {
                            // This fixed centred line is printed under the header only in layout 2
                            // and only when a header exists.
                            writeTermic.writeText(Utils.centerString("EXO 3860", dimensioneChar));
                        }
                    }

                    //Stampo l'intestazione del VENBAN
                    writeTermic.newLine();

                    // pagato is the tobacco payment total of this sale. It is subtracted from the
                    // printed receipt total and from the first payment larger than it. Example:
                    // totale 50, pagato 10, paga1 30, paga2 20 prints total 40.00, cash 20.00 and
                    // cards 20.00, so the printed payments still add up to the printed total. When
                    // pagato is 0, every payment prints in full.
                    double pagato = dbHandler.getTotaleTabacchiPagamento(venban);
                    if (pc.getReportEcrTermica() == 2) {
                        // The sale number, the cashier id and the raw sale date string are each
                        // centred on dimensioneChar chars.
                        writeTermic.writeText(Utils.centerString("Sale No: " + venban.getNumero(), dimensioneChar));
                        writeTermic.writeText(Utils.centerString("Cashier: " + cassiere.getId(), dimensioneChar));
                        writeTermic.writeText(Utils.centerString(venban.getData(), dimensioneChar));
                        writeTermic.newLine();
                        writeTermic.writeDividerLine();

                        // After the 29-char item column, the header tail is 29 chars wide. This
                        // matches the row tail of " " + 7 + 6 + 8 + 4 + 3 chars, so both lines
                        // have the same width.
                        writeTermic.writeText(String.format(allignStart(29), "ITEM")
                                + "    QTY  UNIT   TOTAL     VAT");
                        writeTermic.writeText(String.format(spaceStart(16), DigitUtils.currencyName())
                                + "    " +
                                String.format("%-12s", DigitUtils.currencyName())
                        );
                        writeTermic.writeDividerLine();

                        // Only sale rows and non-sale rows count toward qty. Refund and discount
                        // rows and excluded products do not.
                        double qty = 0;
                        // aliquota della riga precedente, usata per sconti e righe non di vendita
                        AliquotaIva ivaDescrizione = null;
                        HashMap<Integer, ItemResocontoIva> riassuntoIva = new HashMap<>();
                        for (TreeNode<VenbanRow> node : root.toTreeList()) {
                            VenbanRow row = node.getValue();
                            long idProdotto = MobiposController.getIdProductByRowOnList(node);
                            // Rows of excluded products print nothing, but the VAT summary below
                            // sits outside this check, so their totals still add to the per-rate
                            // tax and a row of any kind still updates ivaDescrizione.
                            if (!dbHandler.getEscludiByProductId(idProdotto, 0)) {
                                // Refund rows print the product code, price and rate just like
                                // sales. Their quantity uses getQtyToPrint() without the width of
                                // 7 that sale rows use.
                                if (row.getTipo().equalsIgnoreCase("RE")) {
                                    Prodotto prodotto = dbHandler.getProductById(idProdotto, pv.getCountryId(), row.getIdListino());
                                    AliquotaIva aliquotaProdotto = dbHandler.getAliquotaIvaById(prodotto.getIdIva());
                                    writeTermic.writeText(Utils.centerString("REFOUND", dimensioneChar));
                                    writeTermic.writeText(Utils.substring(row.getDescrizioneProdottoEcr(), dimensioneChar));
                                    writeTermic.writeText(
                                            String.format(allignStart(29), prodotto.getCodice())
                                                    + " "
                                                    + String.format("%7s", row.getQtyToPrint()) +
                                                    String.format("%6s", Utils.decimalFormat(row.getPrezzoScontato())) +
                                                    String.format("%8s", Utils.decimalFormat(row.getTotale()))
                                                    + String.format("%4s", (int) aliquotaProdotto.getAliquota() + "%")
                                                    + String.format("%3s", aliquotaProdotto.getCodiceAlpha()));
                                } else if (row.getTipo().equalsIgnoreCase("SC") || row.getTipo().equalsIgnoreCase("SCC")
                                        || row.getTipo().equalsIgnoreCase("SCF")) {
                                    writeTermic.writeText(
                                            String.format(allignStart(29), getString(R.string.p_04))
                                                    + " "
                                                    + String.format("%7s", row.getQtyToPrint()) +
                                                    String.format("%6s", Utils.decimalFormat(row.getPrezzoScontato())) +
                                                    String.format("%8s", Utils.decimalFormat(row.getTotale()))
                                                    + String.format("%4s", (int) ivaDescrizione.getAliquota() + "%")
                                                    + String.format("%3s", ivaDescrizione.getCodiceAlpha()));
                                } else {
                                    qty += row.getQty();
                                    if (row.isRowVendita()) {
                                        Prodotto prodotto = dbHandler.getProductById(idProdotto, pv.getCountryId(), row.getIdListino());
                                        AliquotaIva aliquotaProdotto = dbHandler.getAliquotaIvaById(prodotto.getIdIva());
                                        writeTermic.writeText(Utils.substring(row.getDescrizioneProdottoEcr(), dimensioneChar));
                                        writeTermic.writeText(
                                                String.format(allignStart(29), prodotto.getCodice())
                                                        + " "
                                                        + String.format("%7s", row.getQtyToPrint(7)) +
                                                        String.format("%6s", Utils.decimalFormat(row.getPrezzoScontato())) +
                                                        String.format("%8s", Utils.decimalFormat(row.getTotale()))
                                                        + String.format("%4s", (int) aliquotaProdotto.getAliquota() + "%")
                                                        + String.format("%3s", aliquotaProdotto.getCodiceAlpha())
                                        );

                                        // The prices are compared exactly as doubles. When they
                                        // differ, a discount line repeats the quantity, the
                                        // discounted price and the total under the sale line.
                                        if (row.getPrezzo() != row.getPrezzoScontato()) {
                                            writeTermic.writeText(
                                                    String.format(allignStart(29), getString(R.string.p_04))
                                                            + " "
                                                            + String.format("%7s", row.getQtyToPrint(7)) +
                                                            String.format("%6s", Utils.decimalFormat(row.getPrezzoScontato())) +
                                                            String.format("%8s", Utils.decimalFormat(row.getTotale()))
                                                            + String.format("%4s", (int) aliquotaProdotto.getAliquota() + "%")
                                                            + String.format("%3s", aliquotaProdotto.getCodiceAlpha()));
                                        }
                                    } else {
                                        writeTermic.writeText(
                                                String.format(allignStart(29), Utils.substring(row.getDescrizioneProdottoEcr(), countSub(29)))
                                                        + " "
                                                        + String.format("%7s", row.getQtyToPrint(7)) +
                                                        String.format("%6s", Utils.decimalFormat(row.getPrezzoScontato())) +
                                                        String.format("%8s", Utils.decimalFormat(row.getTotale()))
                                                        + String.format("%4s", (int) ivaDescrizione.getAliquota() + "%")
                                                        + String.format("%3s", ivaDescrizione.getCodiceAlpha())
                                        );
                                    }
                                }
                            }

                            //riassunto iva
                            final AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById(row.getIdIva());
                            // The first row with a given VAT id creates the bucket, and later rows
                            // add to it. The summary is keyed by the row's own VAT id, not by the
                            // product's.
                            if (!riassuntoIva.containsKey(row.getIdIva())) {
                                if (aliquotaIva != null) {
                                    // The VAT is taken out of a gross row total: imponibile =
                                    // totale * 100 / (100 + rate), rounded to 6 decimals, and iva
                                    // is the remainder. Example: 12.20 at 22% gives 10.000000 and
                                    // 2.200000. Negative totals from refunds or discounts lower
                                    // the bucket. Rows whose rate is not found are left out of the
                                    // summary.
                                    double imponibile = Precision.round(row.getTotale() / (100 + aliquotaIva.getAliquota()) * 100, 6, BigDecimal.ROUND_HALF_UP);
                                    double iva = Precision.round(row.getTotale() - imponibile, 6, BigDecimal.ROUND_HALF_UP);
                                    riassuntoIva.put(row.getIdIva(), new ItemResocontoIva(imponibile, iva, aliquotaIva.getDescrizione()));
                                }
                            } else {
                                ItemResocontoIva itemResocontoIva = riassuntoIva.get(row.getIdIva());
                                if (aliquotaIva != null) {
                                    double imponibile = Precision.round(row.getTotale() / (100 + aliquotaIva.getAliquota()) * 100, 6, BigDecimal.ROUND_HALF_UP);
                                    double iva = Precision.round(row.getTotale() - imponibile, 6, BigDecimal.ROUND_HALF_UP);
                                    itemResocontoIva.setImponibile(itemResocontoIva.getImponibile() + imponibile);
                                    itemResocontoIva.setIva(itemResocontoIva.getIva() + iva);
                                    riassuntoIva.put(row.getIdIva(), itemResocontoIva);
                                }
                            }
                            // This must stay after the row is printed. Discount rows and non-sale
                            // rows take their VAT label from the row just before them in the
                            // flattened list, including excluded rows. Moving this assignment
                            // earlier would make a row show its own rate instead.
                            ivaDescrizione = aliquotaIva;
                        }
                        writeTermic.writeDividerLine();
                        // The item count is printed with 3 decimals, so weighed quantities add up
                        // as well. For example, 2 pieces plus 0.5 kg prints "Item(s) 2.500".
                        writeTermic.writeText(Utils.substring("Item(s) " + String.format("%.3f", qty), dimensioneChar));
                        writeTermic.newLine();

                        double totIva = 0.0;
                        // HashMap gives no fixed order, so the VAT lines may come out in any order
                        // from one print to the next.
                        Iterator it = riassuntoIva.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry pair = (Map.Entry) it.next();
                            ItemResocontoIva itemResocontoIva = ((ItemResocontoIva) pair.getValue());
                            double imponibile = itemResocontoIva.getImponibile();
                            totIva += itemResocontoIva.getIva();

                            // The rate is looked up again from the map key only to print its
                            // percentage, which is again cast to int.
                            AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById((Integer) pair.getKey());

                            writeTermic.writeText(
                                    String.format(allignStart(12), "Vat " + String.format("%2s", (int) aliquotaIva.getAliquota()) + " % :")
                                            + String.format("%-12s", Utils.decimalFormat(itemResocontoIva.getIva())));
                        }
                        writeTermic.writeText(
                                String.format(allignStart(12), "Total Vat Paid : ")
                                        + String.format("%-12s", Utils.decimalFormat(totIva)));
                        writeTermic.newLine();
                        // The receipt total excludes pagato, and the result is rounded half-up to
                        // 2 decimals.
                        writeTermic.writeText(
                                String.format(allignStart(12), "RECEIPT TOTAL") +
                                        String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(venban.getTotale(), pagato), 2, BigDecimal.ROUND_HALF_UP))),
                                BOLD_PARAMS);
                        // hasPagato ensures that pagato is taken from one payment only: the first,
                        // in the order cash, cards, cheques, credit, then custom payments, whose
                        // amount exceeds it. The first check has no hasPagato test because nothing
                        // can have set it yet.
                        boolean hasPagato = false;
                        if (venban.getPaga1() != 0) {
                            if (venban.getPaga1() > pagato && pagato != 0) {
                                writeTermic.writeText(String.format(allignStart(12), getString(R.string.contanti)) +
                                        String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(venban.getPaga1(), pagato), 2, BigDecimal.ROUND_HALF_UP))));
                                hasPagato = true;
                            } else {
                                writeTermic.writeText(String.format(allignStart(12), getString(R.string.contanti)) +
                                        String.format("%12s", Utils.decimalFormat(Precision.round(venban.getPaga1(), 2, BigDecimal.ROUND_HALF_UP))));
                            }
                        }
                        if (venban.getPaga2() != 0) {
                            if (venban.getPaga2() > pagato && pagato != 0 && !hasPagato) {
                                writeTermic.writeText(String.format(allignStart(12), getString(R.string.carte)) +
                                        String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(venban.getPaga2(), pagato), 2, BigDecimal.ROUND_HALF_UP))));
                                hasPagato = true;
                            } else {
                                writeTermic.writeText(String.format(allignStart(12), getString(R.string.carte)) +
                                        String.format("%12s", Utils.decimalFormat(Precision.round(venban.getPaga2(), 2, BigDecimal.ROUND_HALF_UP))));
                            }
                        }
                        if (venban.getPaga3() != 0) {
                            if (venban.getPaga3() > pagato && pagato != 0 && !hasPagato) {
                                writeTermic.writeText(String.format(allignStart(12), getString(R.string.assegni)) +
                                        String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(venban.getPaga3(), pagato), 2, BigDecimal.ROUND_HALF_UP))));
                                hasPagato = true;
                            } else {
                                writeTermic.writeText(String.format(allignStart(12), getString(R.string.assegni)) +
                                        String.format("%12s", Utils.decimalFormat(Precision.round(venban.getPaga3(), 2, BigDecimal.ROUND_HALF_UP))));
                            }
                        }
                        if (venban.getPaga4() != 0) {
                            if (venban.getPaga4() > pagato && pagato != 0 && !hasPagato) {
                                writeTermic.writeText(String.format(allignStart(12), getString(R.string.credito)) +
                                        String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(venban.getPaga4(), pagato), 2, BigDecimal.ROUND_HALF_UP))));
                                hasPagato = true;
                            } else {
                                writeTermic.writeText(String.format(allignStart(12), getString(R.string.credito)) +
                                        String.format("%12s", Utils.decimalFormat(Precision.round(venban.getPaga4(), 2, BigDecimal.ROUND_HALF_UP))));
                            }
                        }
                        if (venban.getPagamentiPersonalizzati() != null) {
                            for (VenbanPayment payment : venban.getPagamentiPersonalizzati()) {
                                if (payment.getImporto() > pagato && pagato != 0 && !hasPagato) {
                                    writeTermic.writeText(String.format(allignStart(12), payment.getFormaPagamento()) +
                                            String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(payment.getImporto(), pagato), 2, BigDecimal.ROUND_HALF_UP))));
                                    hasPagato = true;
                                } else {
                                    writeTermic.writeText(String.format(allignStart(12), payment.getFormaPagamento()) +
                                            String.format("%12s", Utils.decimalFormat(Precision.round(payment.getImporto(), 2, BigDecimal.ROUND_HALF_UP))));
                                }
                            }
                        }
                        writeTermic.newLine();
                    } else {
                        // Layout 1 prints a Spanish simplified invoice with its own labels and a
                        // VAT table. The default layout below has no VAT table.
                        if (pc.getReportEcrTermica() == 1) {
                            writeTermic.writeText("FACTURA SIMPLIFICADA", B_H_CENTER_PARAMS);
                            writeTermic.newLine();
                            writeTermic.writeDividerLine();
                            Date dataVenban = DateController.getInternationalPatternData().parse(venban.getData());
                            writeTermic.writeText(mContext.getString(R.string.numDel, venban.getNumero(), formatData.format(dataVenban)));
                            writeTermic.writeDividerLine();

                            //stampo il numero del ticket se presente
                            if (venban.getNumeroTicket() != 0) {
                                // The ticket number is printed only when it is not 0.
                                writeTermic.writeText("TICKET : " + venban.getNumeroTicket(), new WritePrinterParams(true, true));
                                writeTermic.newLine();
                            }

                            //stampo la scontrino parlante se scritta
                            if (!venban.getScontrinoParlante().trim().isEmpty()) {
                                // The customer tax code is trimmed and converted to upper case
                                // using the device's default locale.
                                writeTermic.writeText("NIF-CIF: " + venban.getScontrinoParlante().trim().toUpperCase(Locale.getDefault()));
                                writeTermic.newLine();
                            }

                            //riassunto iva
                            HashMap<Integer, ItemResocontoIva> rIva = new HashMap<>();
                            for (TreeNode<VenbanRow> node : root.toTreeList()) {
                                VenbanRow row = node.getValue();
                                long idProdotto = MobiposController.getIdProductByRowOnList(node);
                                if (!dbHandler.getEscludiByProductId(idProdotto, 0)) {
                                    if (row.getTipo().equalsIgnoreCase("RE")) {
                                        writeTermic.writeText("RETORNO", NO_PARAMS_CENTER);
                                        writeTermic.writeText(
                                                String.format(allignStart(13), Utils.substring(row.getDescrizioneProdottoEcr(), countSub(13))) + " "
                                                        + String.format("%12s", Utils.decimalFormat(row.getTotale()))
                                        );
                                    } else if (row.getTipo().equalsIgnoreCase("SC") || row.getTipo().equalsIgnoreCase("SCC") || row.getTipo().equalsIgnoreCase("SCF")) {
                                        writeTermic.writeText(
                                                String.format(allignStart(13), "DESCUENTO ") + " "
                                                        + String.format("%12s", Utils.decimalFormat(row.getTotale()))
                                        );
                                    } else {
                                        Prodotto prodotto = dbHandler.getProductById(idProdotto, pv.getCountryId(), row.getIdListino());
                                        // Weighed products are recognised only when scale codes
                                        // are enabled. The amount is price times quantity, rounded
                                        // to 2 decimals. For example, 0.350 kg at 12.00 gives
                                        // 4.20. The "kg x price" line is cut to 30 chars.
                                        if (pc.getCodiciBilancia() == 1 && prodotto.getaPeso()) {
                                            writeTermic.writeText(
                                                    String.format(allignStart(13), Utils.substring(row.getDescrizioneProdottoEcr(), countSub(13))) + " " +
                                                            String.format("%12s", Utils.decimalFormat(Precision.round(row.getPrezzo() * row.getQty(), 2, BigDecimal.ROUND_HALF_UP)))
                                            );
                                            writeTermic.writeText(Utils.substring(row.getQtyToPrint() + " kg x "
                                                    + String.format("%.2f", row.getPrezzo()), 30));
                                        } else {
                                            // The "qty x price" line is printed only for
                                            // quantities other than 1.
                                            if (row.getQty() != 1) {
                                                writeTermic.writeText(row.getQtyToPrint() + " x " + Utils.decimalFormat(row.getPrezzo()));
                                            }
                                            writeTermic.writeText(
                                                    String.format(allignStart(13), Utils.substring(row.getDescrizioneProdottoEcr(), countSub(13))) + " " +
                                                            String.format("%12s", Utils.decimalFormat(Precision.round(row.getPrezzo() * row.getQty(), 2, BigDecimal.ROUND_HALF_UP)))
                                            );
                                        }

                                        // The discount amount is qty * (prezzo - prezzoScontato),
                                        // rounded to 2 decimals, with a minus sign in front. For
                                        // example, 3 * (10.00 - 8.50) prints "-4.50", next to the
                                        // discount percentage from getSconto().
                                        if (row.getPrezzo() != row.getPrezzoScontato()) {
                                            writeTermic.writeText(
                                                    String.format(allignStart(13), "DESCUENTO " + Utils.decimalFormat(row.getSconto()) + " %") + " "
                                                            + String.format("%12s", "-" + Utils.decimalFormat(
                                                            Precision.round((row.getQty() * Utils.substract(row.getPrezzo(), row.getPrezzoScontato())), 2, BigDecimal.ROUND_HALF_UP)
                                                    )));
                                        }
                                    }
                                }

                                // The Spanish summary also takes every row, including excluded,
                                // refund and discount rows. The amounts are the same as in layout
                                // 2.
                                if (!rIva.containsKey(row.getIdIva())) {
                                    AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById(row.getIdIva());
                                    if (aliquotaIva != null) {
                                        double imponibile = Precision.round(row.getTotale() / (100 + aliquotaIva.getAliquota()) * 100, 6, BigDecimal.ROUND_HALF_UP);
                                        double iva = Precision.round(row.getTotale() - imponibile, 6, BigDecimal.ROUND_HALF_UP);
                                        rIva.put(row.getIdIva(), new ItemResocontoIva(imponibile, iva, aliquotaIva.getDescrizione()));
                                    }
                                } else {
                                    ItemResocontoIva itemResocontoIva = rIva.get(row.getIdIva());
                                    AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById(row.getIdIva());
                                    if (aliquotaIva != null) {
                                        double imponibile = Precision.round(row.getTotale() / (100 + aliquotaIva.getAliquota()) * 100, 6, BigDecimal.ROUND_HALF_UP);
                                        double iva = Precision.round(row.getTotale() - imponibile, 6, BigDecimal.ROUND_HALF_UP);
                                        itemResocontoIva.setImponibile(itemResocontoIva.getImponibile() + imponibile);
                                        itemResocontoIva.setIva(itemResocontoIva.getIva() + iva);
                                        rIva.put(row.getIdIva(), itemResocontoIva);
                                    }
                                }
                            }
                            writeTermic.writeDividerLine();
                            writeTermic.writeText(
                                    "IVA  " +
                                            String.format(allignStart(24), "DESCRIPCION") +
                                            "      BASE    CUOTA");
                            writeTermic.writeDividerLine();

                            Iterator itS = rIva.entrySet().iterator();
                            while (itS.hasNext()) {
                                Map.Entry entry = (Map.Entry) itS.next();
                                ItemResocontoIva itemResocontoIva = ((ItemResocontoIva) entry.getValue());
                                double imponibile = itemResocontoIva.getImponibile();
                                double iva = itemResocontoIva.getIva();

                                // The first column prints the map key, which is the VAT rate id
                                // and not its percentage. The description is cut to countSub(24)
                                // characters so it stays within its column.
                                writeTermic.writeText(
                                        String.format("%3s", entry.getKey()) + "  "
                                                + String.format(allignStart(24), Utils.substring(itemResocontoIva.getDescrizioneIva(), countSub(24)))
                                                + String.format("%10s", Utils.decimalFormat(imponibile))
                                                + String.format("%9s", Utils.decimalFormat(iva))
                                );
                            }
                            writeTermic.writeDividerLine();


                            // This total also excludes pagato and is rounded half-up to 2
                            // decimals, matching the other layouts.
                            writeTermic.writeText(
                                            String.format(allignStart(12), "TOTAL (Impuestos Incl.)") +
                                                    String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(venban.getTotale(), pagato), 2, BigDecimal.ROUND_HALF_UP))),
                                    BOLD_PARAMS);
                        } else {
                            //stampo il numero del ticket se presente
                            if (venban.getNumeroTicket() != 0) {
                                writeTermic.writeText(getString(R.string.p_02) + venban.getNumeroTicket(), new WritePrinterParams(true, true));
                                writeTermic.newLine();
                            }

                            //stampo la scontrino parlante se scritta
                            if (!venban.getScontrinoParlante().trim().isEmpty()) {
                                writeTermic.writeText("CF-PIVA: " + venban.getScontrinoParlante().trim().toUpperCase(Locale.getDefault()));
                                writeTermic.newLine();
                            }

                            Date dataVenban = DateController.getInternationalPatternData().parse(venban.getData());
                            writeTermic.writeText(mContext.getString(R.string.numDel, venban.getNumero(), formatData.format(dataVenban)));
                            writeTermic.writeDividerLine();
                            for (TreeNode<VenbanRow> node : root.toTreeList()) {
                                VenbanRow row = node.getValue();
                                long idProdotto = MobiposController.getIdProductByRowOnList(node);
                                if (!dbHandler.getEscludiByProductId(idProdotto, 0)) {
                                    if (row.getTipo().equalsIgnoreCase("RE")) {
                                        writeTermic.writeText(getString(R.string.reso), NO_PARAMS_CENTER);
                                        writeTermic.writeText(
                                                String.format(allignStart(13), Utils.substring(row.getDescrizioneProdottoEcr(), 29)) + " "
                                                        + String.format("%12s", Utils.decimalFormat(row.getTotale()))
                                        );
                                    } else if (row.getTipo().equalsIgnoreCase("SC") || row.getTipo().equalsIgnoreCase("SCC") || row.getTipo().equalsIgnoreCase("SCF")) {
                                        writeTermic.writeText(
                                                String.format(allignStart(13), getString(R.string.p_04)) + " "
                                                        + String.format("%12s", Utils.decimalFormat(row.getTotale()))
                                        );
                                    } else {
                                        Prodotto prodotto = dbHandler.getProductById(idProdotto, pv.getCountryId(), row.getIdListino());
                                        if (pc.getCodiciBilancia() == 1 && prodotto.getaPeso()) {
                                            writeTermic.writeText(
                                                    String.format(allignStart(13), Utils.substring(row.getDescrizioneProdottoEcr(), countSub(13))) + " " +
                                                            String.format("%12s", Utils.decimalFormat(Precision.round(row.getPrezzo() * row.getQty(), 2, BigDecimal.ROUND_HALF_UP)))
                                            );
                                            // Here the quantity is printed with a width of 7, and
                                            // the line is not truncated as it is in layout 1.
                                            writeTermic.writeText(row.getQtyToPrint(7) + " kg x " + String.format("%.2f", row.getPrezzo()));
                                        } else {
                                            if (row.getQty() != 1) {
                                                writeTermic.writeText(row.getQtyToPrint() + " x " + Utils.decimalFormat(row.getPrezzo()));
                                            }
                                            writeTermic.writeText(
                                                    String.format(allignStart(13), Utils.substring(row.getDescrizioneProdottoEcr(), countSub(13))) + " " +
                                                            String.format("%12s", Utils.decimalFormat(Precision.round(row.getPrezzo() * row.getQty(), 2, BigDecimal.ROUND_HALF_UP)))
                                            );
                                        }
                                        if (row.getPrezzo() != row.getPrezzoScontato()) {
                                            writeTermic.writeText(
                                                    String.format(allignStart(13), getString(R.string.p_04) + Utils.decimalFormat(row.getSconto()) + " %") + " "
                                                            + String.format("%12s", "-" + Utils.decimalFormat(
                                                            Precision.round((row.getQty() * Utils.substract(row.getPrezzo(), row.getPrezzoScontato())), 2, BigDecimal.ROUND_HALF_UP)
                                                    )));
                                        }
                                    }
                                }
                            }
                            writeTermic.writeDividerLine();
                            writeTermic.writeText(
                                    String.format(allignStart(12), getString(R.string.totalUpper))
                                            +
                                            String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(venban.getTotale(), pagato), 2, BigDecimal.ROUND_HALF_UP))),
                                    BOLD_PARAMS
                            );
                        }
                        // This is the same payment logic as layout 2, shared by layout 1 and the
                        // default layout. The only difference is that custom payments use a
                        // 13-char label plus a space instead of a 12-char label.
                        boolean hasPagato = false;
                        if (venban.getPaga1() != 0) {
                            if (venban.getPaga1() > pagato && pagato != 0) {
                                writeTermic.writeText(String.format(allignStart(12), getString(R.string.contanti)) +
                                        String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(venban.getPaga1(), pagato), 2, BigDecimal.ROUND_HALF_UP))));
                                hasPagato = true;
                            } else {
                                writeTermic.writeText(String.format(allignStart(12), getString(R.string.contanti)) +
                                        String.format("%12s", Utils.decimalFormat(Precision.round(venban.getPaga1(), 2, BigDecimal.ROUND_HALF_UP))));
                            }
                        }
                        if (venban.getPaga2() != 0) {
                            if (venban.getPaga2() > pagato && pagato != 0 && !hasPagato) {
                                writeTermic.writeText(String.format(allignStart(12), getString(R.string.carte)) +
                                        String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(venban.getPaga2(), pagato), 2, BigDecimal.ROUND_HALF_UP))));
                                hasPagato = true;
                            } else {
                                writeTermic.writeText(String.format(allignStart(12), getString(R.string.carte)) +
                                        String.format("%12s", Utils.decimalFormat(Precision.round(venban.getPaga2(), 2, BigDecimal.ROUND_HALF_UP))));
                            }
                        }
                        if (venban.getPaga3() != 0) {
                            if (venban.getPaga3() > pagato && pagato != 0 && !hasPagato) {
                                writeTermic.writeText(String.format(allignStart(12), getString(R.string.assegni)) +
                                        String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(venban.getPaga3(), pagato), 2, BigDecimal.ROUND_HALF_UP))));
                                hasPagato = true;
                            } else {
                                writeTermic.writeText(String.format(allignStart(12), getString(R.string.assegni)) +
                                        String.format("%12s", Utils.decimalFormat(Precision.round(venban.getPaga3(), 2, BigDecimal.ROUND_HALF_UP))));
                            }
                        }
                        if (venban.getPaga4() != 0) {
                            if (venban.getPaga4() > pagato && pagato != 0 && !hasPagato) {
                                writeTermic.writeText(String.format(allignStart(12), getString(R.string.credito)) +
                                        String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(venban.getPaga4(), pagato), 2, BigDecimal.ROUND_HALF_UP))));
                                hasPagato = true;
                            } else {
                                writeTermic.writeText(String.format(allignStart(12), getString(R.string.credito)) +
                                        String.format("%12s", Utils.decimalFormat(Precision.round(venban.getPaga4(), 2, BigDecimal.ROUND_HALF_UP))));
                            }
                        }
                        if (venban.getPagamentiPersonalizzati() != null) {
                            for (VenbanPayment payment : venban.getPagamentiPersonalizzati()) {
                                if (payment.getImporto() > pagato && pagato != 0 && !hasPagato) {
                                    writeTermic.writeText(String.format(allignStart(13), payment.getFormaPagamento()) + " " +
                                            String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(payment.getImporto(), pagato), 2, BigDecimal.ROUND_HALF_UP))));
                                    hasPagato = true;
                                } else {
                                    writeTermic.writeText(String.format(allignStart(13), payment.getFormaPagamento()) + " " +
                                            String.format("%12s", Utils.decimalFormat(Precision.round(payment.getImporto(), 2, BigDecimal.ROUND_HALF_UP))));
                                }
                            }
                        }
                        writeTermic.writeDividerLine();
                        writeTermic.newLine();
                        writeTermic.writeText(getString(R.string.filTermCash));
                        // The terminal id zero-pads the store and till ids to 4 digits and the
                        // cashier id to 8. For example, 12, 3 and 45 give "0012-0003-00000045".
                        // Longer values are not cut.
                        writeTermic.writeText(
                                String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0') +
                                        "-" +
                                        String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0') +
                                        "-" +
                                        String.format("%8s", cassiere.getId()).replace(' ', '0')
                        );
                        writeTermic.newLine();
                        // Layout 2 ends its sale block before this point, so it prints neither the
                        // terminal id nor the greeting.
                        writeTermic.writeText(Utils.centerString(getString(R.string.greetings), dimensioneChar));
                    }
                    writeTermic.newLine();

                    // In detailed mode the footer and the current date are repeated after every
                    // sale, so each sale reads as a full receipt.
                    stampaPiePagina(intestazione);
                    writeTermic.newLine();
                    stampaCurrentData(writeTermic, null);
                }
            }
            // spaceEnd blank lines are fed and the paper is cut only once, after the last sale, so
            // a detailed report comes out as one strip.
            writeTermic.newLine(spaceEnd);
            writeTermic.cutPaper();
            return new TermicReplyPacketData(0, "");
        } catch (IOException e) {
            return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
        } catch (Exception e) {
            return new TermicReplyPacketData(-2, mContext.getString(R.string.errorExceptionMsg, e.getMessage()));
        } finally {
            writeTermic.disableConnection();
        }
    }
}
