package it.brasabex.mobipos.printers.escpos;

import android.content.Context;

import com.google.common.base.Splitter;
import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.library.printerlibrary.escpos.IWriteTermic;
import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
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
import it.brasabex.mobipos.models.configurazione.drawer.PagamicoConfiguration;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentItem;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentStructure;
import it.brasabex.mobipos.models.ftpa.Fattura;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanExtraPrint;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TermicPrinter {

    /**
     * The write parameters are shared constants, reused on every line instead of being built per
     * call.
     */
    private static final WritePrinterParams NO_PARAMS = new WritePrinterParams();
    private static final WritePrinterParams NO_PARAMS_CENTER = new WritePrinterParams(WritePrinterParams.Alignment.CENTER);
    private static final WritePrinterParams BOLD_PARAMS = new WritePrinterParams(true);
    private final Context mContext;
    private final IWriteTermic writeTermic;
    private final ActivationObject ao;
    private final PuntoCassa pc;
    private final PuntoVendita pv;
    private final int dimensioneChar;
    private final int spaceEnd;
    private final SimpleDateFormat formatData;
    private final DBHandler dbHandler;

    //3 FATTURA
    public TermicReplyPacketData stampaFattura(ItemInvoicePrintable fattura, Venban testata, Cassiere cassiere) {
        TermicReplyPacketData packetData;
        try {
            TreeNode<VenbanRow> corpo = dbHandler.getVenbanRowsBy(testata.getId());
            // When the sale is excluded from fiscal printing, nothing is printed and the result is
            // still 0.
            if (dbHandler.getNoEscludiFiscale(testata.getId())) {
                if (!writeTermic.connection()) {
                    String msg = mContext.getString(R.string.p_08);
                    return new TermicReplyPacketData(-3, msg);
                } else {
                    // The header is read once and reused for every copy and for the footer of each
                    // copy.
                    Intestazione intestazione = dbHandler.getIntestazione(ao.getIdPuntoCassa(), 1);
                    // The copy loop runs from 1 to the copy count inclusive. A count of zero or
                    // less prints no invoice, but POS receipts can still follow.
                    for (int i = 1; i <= fattura.getNumeroCopieFattura(); i++) {
                        if (intestazione != null) {
                            // Blank header rows are skipped. The row getters must not return null
                            // here.
                            if (!intestazione.getRow1().trim().isEmpty()) {
                                writeTermic.writeText(intestazione.getRow1(), NO_PARAMS_CENTER);
                            }
                            if (!intestazione.getRow2().trim().isEmpty()) {
                                writeTermic.writeText(intestazione.getRow2(), NO_PARAMS_CENTER);
                            }
                            if (!intestazione.getRow3().trim().isEmpty()) {
                                writeTermic.writeText(intestazione.getRow3(), NO_PARAMS_CENTER);
                            }
                            if (!intestazione.getRow4().trim().isEmpty()) {
                                writeTermic.writeText(intestazione.getRow4(), NO_PARAMS_CENTER);
                            }
                            if (!intestazione.getRow5().trim().isEmpty()) {
                                writeTermic.writeText(intestazione.getRow5(), NO_PARAMS_CENTER);
                            }
                            writeTermic.newLine();
                        }
                        if (i > 0) {
                        	writeTermic.writeText(getString(R.string.prCopiaCliente));
                            writeTermic.newLine();
                        }
                        if (fattura.getClienteFattura() != null) {
                            writeTermic.newLine();
                            writeTermic.writeText(getString(R.string.dear));
                            // The customer name is uppercased and split into chunks of
                            // dimensioneChar so that nothing overflows the paper width.
                            for (String row : Utils.SplitStringIntoArrayFixedLength(fattura.getClienteFattura().getDescrizione().toUpperCase(Locale.getDefault()), this.dimensioneChar)) {
                                writeTermic.writeText(row);
                            }
                            for (String row : fattura.getClienteFattura().getIndirizzoInfoToPrintArray(this.dimensioneChar)) {
                                writeTermic.writeText(row);
                            }
                            if (!fattura.getClienteFattura().getCf().trim().isEmpty()) {
                                writeTermic.writeText("CF: " + fattura.getClienteFattura().getCf().toUpperCase(Locale.getDefault()));
                            }
                            if (!fattura.getClienteFattura().getPiva().trim().isEmpty()) {
                                writeTermic.writeText("PIVA: " + fattura.getClienteFattura().getPiva());
                            }
                            if (!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoAmministrativo().getRiferimento())) {
                                writeTermic.writeText(mContext.getString(R.string.rifAmministrativo), NO_PARAMS);
                                writeTermic.writeText(fattura.getFtPaData().getRiferimentoAmministrativo().getRiferimento(), NO_PARAMS);
                            }
                            writeTermic.newLine();
                        }
                        if (fattura.isNotaCredito()) {
                            writeTermic.writeText("Nota di credito num.  " + fattura.getNumeroFattura() + "/" + fattura.getSerieFattura() + getString(R.string.del) + fattura.getDataFattura());
                        } else if (fattura.isProforma()) {
                            writeTermic.writeText(getString(R.string.ft13) + " " + fattura.getNumeroFattura() + "/" + fattura.getSerieFattura() + getString(R.string.del) + fattura.getDataFattura());
                        } else {
                            writeTermic.writeText(getString(R.string.ft12) + " " + fattura.getNumeroFattura() + "/" + fattura.getSerieFattura() + getString(R.string.del) + fattura.getDataFattura());
                        }
                        if(!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoContratto().getTipoContratto())){
                            // The index found in Fattura.TYPE_CONTRATTO is used directly on the
                            // tipoContratto string array, so the two lists must stay in the same
                            // order and have the same length.
                            int index = Utils.findItem(Fattura.TYPE_CONTRATTO, item -> item.equalsIgnoreCase(fattura.getFtPaData().getRiferimentoContratto().getTipoContratto()));
                            String[] array = mContext.getResources().getStringArray(R.array.tipoContratto);
                            String result = array[index];
                            if(!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoContratto().getDataContratto())){
                                // The contract date is stored in the international pattern and
                                // reprinted with formatData. A parse failure ends the whole print
                                // with code -2.
                                result += mContext.getString(R.string.del) + formatData.format(DateController.getInternationalPatternData().parse(fattura.getFtPaData().getRiferimentoContratto().getDataContratto()));
                            }
                            writeTermic.writeText(result, NO_PARAMS);
                        }
                        if(!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoContratto().getIdentificativoContratto())){
                            writeTermic.writeText(mContext.getString(R.string.identificativo) + " : " + fattura.getFtPaData().getRiferimentoContratto().getIdentificativoContratto());
                        }
                        if(!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoContratto().getCodiceCommessaConvenzione())){
                            writeTermic.writeText(mContext.getString(R.string.commConv) + " : " + fattura.getFtPaData().getRiferimentoContratto().getCodiceCommessaConvenzione());
                        }
                        if(!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoContratto().getCup())){
                            writeTermic.writeText("CUP : " + fattura.getFtPaData().getRiferimentoContratto().getCup());
                        }
                        if(!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoContratto().getCig())){
                            writeTermic.writeText("CIG : " + fattura.getFtPaData().getRiferimentoContratto().getCig());
                        }
                        // A parse failure on the sale date ends the print with code -2, the same
                        // as any other non-IO exception.
                        Date dataTestata = DateController.getInternationalPattern().parse(testata.getData());
                        // The map is created anew for each copy, so totals do not pile up across
                        // copies. It is keyed by VAT id, and HashMap order is unspecified, so the
                        // summary lines are not printed in a guaranteed order.
                        HashMap<Integer, ItemResocontoIva> hashMap = new HashMap<>();
                        writeTermic.writeDividerLine();
                        // The column header is 6 + 1 + 20 + 1 + 9 + 1 + 2 = 40 characters wide.
                        // Item lines keep the same widths, so a change here must be matched below.
                        writeTermic.writeText(
                                String.format("%6s", this.getString(R.string.prQta)) + ' '
                                        + String.format(allignStart(20), this.getString(R.string.descrizioneUpper)) + ' '
                                        + String.format("%9s", this.getString(R.string.totalUpper)) + ' '
                                        + "CI",
                                NO_PARAMS);

                        writeTermic.writeDividerLine();

                        // The reference to the fiscal receipt is printed only for invoices that
                        // are not direct.
                        if (!fattura.isDiretta()) {
                            writeTermic.writeText(mContext.getString(R.string.rifScontrinoFiscal, testata.getNumero(), formatData.format(dataTestata)));
                        }

                        for (TreeNode<VenbanRow> current : corpo.toTreeList()) {
                            VenbanRow riga = current.getValue();
                            // PVP rows are neither printed nor counted in the VAT summary.
                            if (riga.getTipo().equalsIgnoreCase("PVP")) {
                                continue;
                            }
                            long idItem = MobiposController.getIdProductByRowOnList(current);
                            // RE rows and rows whose product is excluded are skipped both on paper
                            // and in the VAT summary.
                            if (!riga.getTipo().equalsIgnoreCase("RE") && !dbHandler.getEscludiByProductId(idItem, 0)) {
                                // Discount rows print the row total, which is already signed, in
                                // the amount column.
                                if (riga.getTipo().equalsIgnoreCase("SC")) {
                                    writeTermic.writeText(
                                            String.format("%6s", " ") + ' '
                                                    + String.format(allignStart(20), this.getString(R.string.p_04)) + ' '
                                                    + String.format("%8s", Utils.decimalFormat(riga.getTotale())) + String.format("%4s", riga.getIdIva()));
                                } else if (riga.getTipo().equalsIgnoreCase("SCF")) {
                                    writeTermic.writeText(
                                            String.format("%6s", " ") + ' '
                                                    + String.format(allignStart(20), riga.getDescrizioneProdottoEcr()) + ' '
                                                    + String.format("%8s", Utils.decimalFormat(riga.getTotale())) + String.format("%4s", riga.getIdIva()));
                                } else if (riga.getTipo().equalsIgnoreCase("SCC")) {
                                    writeTermic.writeText(
                                            String.format("%6s", " ") + ' '
                                                    + String.format(allignStart(20), this.getString(R.string.scoCouponUpper)) + ' '
                                                    + String.format("%8s", Utils.decimalFormat(riga.getTotale())) + String.format("%4s", riga.getIdIva()));
                                } else {
                                    Prodotto prod = dbHandler.getProductById(idItem, pv.getCountryId(), riga.getIdListino());
                                    // Weighed products, used when scale codes are enabled, take
                                    // two lines: a 13-character description with a 12-character
                                    // amount rounded to 2 decimals, then the "kg x price" detail.
                                    if (pc.getCodiciBilancia() == 1 && (prod != null && prod.getaPeso())) {
                                        writeTermic.writeText(String.format(allignStart(13), Utils.substring(riga.getDescrizioneProdottoEcr(), countSub(13))) + ' '
                                                + String.format("%12s", Utils.decimalFormat(Precision.round(riga.getPrezzo() * riga.getQty(), 2, 4))));
                                        writeTermic.writeText(riga.getQtyToPrint() + " kg x " + Utils.decimalFormat(riga.getPrezzo()));
                                    } else {
                                        // The amount is qty * price before any discount, left
                                        // unrounded until formatting. A separate discount line
                                        // follows when the discounted price differs. For example,
                                        // qty 2 at 10.00 discounted to 8.50 prints 20.00 and then
                                        // -3.00.
                                        writeTermic.writeText(
                                                String.format("%6s", riga.getQtyToPrint()) + ' '
                                                        + String.format(allignStart(20), Utils.substring(riga.getDescrizioneProdottoEcr(), countSub(20))) + String.format("%9s", Utils.decimalFormat(riga.getQty() * riga.getPrezzo())) + String.format("%4s", riga.getIdIva()));
                                    }
                                    if (riga.getPrezzo() != riga.getPrezzoScontato()) {
                                        writeTermic.writeText(
                                                String.format("%6s", " ") + ' '
                                                        + String.format(allignStart(20), this.getString(R.string.p_04) + Utils.decimalFormat(riga.getSconto()) + " %") + ' '
                                                        + String.format("%8s", "-" + Utils.decimalFormat(Precision.round(Utils.substract(riga.getPrezzo(), riga.getPrezzoScontato()) * (riga.getQty()), 2, 4))) + String.format("%4s", " "));

                                    }
                                }
                                // The VAT breakdown takes the net out of the VAT-inclusive row
                                // total. For example, 12.20 at 22% gives a net of 12.20 / 122 *
                                // 100 = 10.00 and VAT of 2.20. Amounts are rounded to 6 decimals
                                // so that the running sums stay precise; rounding to 2 happens
                                // only when they are printed. Rows whose rate is not found are
                                // printed but stay out of the summary.
                                if (!hashMap.containsKey(riga.getIdIva())) {
                                    AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById(riga.getIdIva());
                                    if (aliquotaIva != null) {
                                        double imp = Precision.round(riga.getTotale() / (100d + aliquotaIva.getAliquota()) * 100d, 6, 4);//Arrotondo
                                        double iva = Precision.round(riga.getTotale() - imp, 6, 4);//Arrotonda
                                        hashMap.put(riga.getIdIva(), new ItemResocontoIva(imp, iva, aliquotaIva.getDescrizione()));
                                    }
                                } else {
                                    // The existing entry is changed in place; putting it back
                                    // leaves the map unchanged.
                                    ItemResocontoIva iva = hashMap.get(riga.getIdIva());
                                    AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById(riga.getIdIva());
                                    if (aliquotaIva != null) {
                                        double imp = Precision.round(riga.getTotale() / (100d + aliquotaIva.getAliquota()) * 100d, 6, 4);//Arrotondo
                                        double iv = Precision.round(riga.getTotale() - imp, 6, 4);//Arrotonda
                                        iva.setImponibile(iva.getImponibile() + imp);
                                        iva.setIva(iva.getIva() + iv);
                                        hashMap.put(riga.getIdIva(), iva);
                                    }
                                }
                            }


                        }

                        // Tips are always printed with quantity 1.
                        for (VenbanExtraPrint m : dbHandler.getExtraManceByVenbanId(testata.getId())) {
                            AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById(m.getIdIva());
                            writeTermic.writeText(
                                    String.format("%6s", 1) + ' '
                                            + String.format(allignStart(20), Utils.substring(this.getString(R.string.mancia), countSub(20))) + String.format("%9s", Utils.decimalFormat(m.getTotale())) + String.format("%4s", m.getIdIva()));
                            if (!hashMap.containsKey(aliquotaIva.getId())) {
                                double imp = Precision.round(m.getTotale() / (aliquotaIva.getAliquota() + 100d) * 100d, 6, 4);//Arrotondo
                                double iva = Precision.round(m.getTotale() - imp, 6, 4);//Arrotonda
                                hashMap.put(m.getIdIva(), new ItemResocontoIva(imp, iva, aliquotaIva.getDescrizione()));
                            } else {
                                ItemResocontoIva iva = hashMap.get(m.getIdIva());
                                double imp = Precision.round(m.getTotale() / (aliquotaIva.getAliquota() + 100d) * 100d, 6, 4);//Arrotondo
                                double iv = Precision.round(m.getTotale() - imp, 6, 4);//Arrotonda
                                iva.setImponibile(iva.getImponibile() + imp);
                                iva.setIva(iva.getIva() + iv);
                                hashMap.put(m.getIdIva(), iva);
                            }
                        }

                        // Deposits are printed and counted only when their VAT rate is found.
                        for (VenbanExtraPrint m : dbHandler.getExtraAccontoByVenbanId(testata.getId())) {
                            AliquotaIva a = dbHandler.getAliquotaIvaById(m.getIdIva());
                            if (a != null) {
                                writeTermic.writeText(
                                        String.format("%6s", " ") + ' '
                                                + String.format(allignStart(20), this.getString(R.string.acconto)) + ' '
                                                + String.format("%8s", Utils.decimalFormat(m.getTotale())) + String.format("%4s", a.getId()));
                                if (!hashMap.containsKey(a.getId())) {
                                    double imp = Precision.round(m.getTotale() / (a.getAliquota() + 100d) * 100d, 6, 4);//Arrotondo
                                    double iva = Precision.round(m.getTotale() - imp, 6, 4);//Arrotonda
                                    hashMap.put(m.getIdIva(), new ItemResocontoIva(imp, iva, a.getDescrizione()));
                                } else {
                                    ItemResocontoIva iva = hashMap.get(m.getIdIva());
                                    if (iva != null) {
                                        double imp = Precision.round(m.getTotale() / (a.getAliquota() + 100d) * 100d, 6, 4);//Arrotondo
                                        double iv = Precision.round(m.getTotale() - imp, 6, 4);//Arrotonda
                                        iva.setImponibile(iva.getImponibile() + imp);
                                        iva.setIva(iva.getIva() + iv);
                                        hashMap.put(m.getIdIva(), iva);
                                    }
                                }
                            }
                        }

                        writeTermic.writeDividerLine();

                        writeTermic.writeText(
                                " CI  "
                                        + String.format(allignStart(22), this.getString(R.string.descrizioneUpper))
                                        + String.format("%10s", Utils.substring(this.getString(R.string.rps112), 10))
                                        + String.format("%7s", this.getString(R.string.dmd5))
                        );
                        writeTermic.writeDividerLine();

                        // These totals are built only from the VAT map. The printed TOTAL is
                        // therefore the sum of net plus VAT over the rows that reached the map,
                        // not a total read from the sale header.
                        double totalImponibile = 0; //E' la somma di tutti imponibili per tutte le aliquote
                        double totaleIvaPerAliquota = 0;//E' il totale dell'iva di tutte le aliquote

                        for (Map.Entry<Integer, ItemResocontoIva> entry : hashMap.entrySet()) {
                            ItemResocontoIva value = entry.getValue();
                            totalImponibile += value.getImponibile();
                            totaleIvaPerAliquota += value.getIva();
                            writeTermic.writeText(
                                    String.format("%3s", entry.getKey()) + "  "
                                            + String.format(allignStart(22), Utils.substring(value.getDescrizioneIva(), countSub(22)))
                                            + String.format("%10s", Utils.decimalFormat(value.getImponibile()))
                                            + String.format("%7s", Utils.decimalFormat(value.getIva()))
                            );
                        }
                        writeTermic.writeDividerLine();

                        if (fattura.isSplitPayment()) {
                            writeTermic.writeText(getString(R.string.dmd18), NO_PARAMS_CENTER);
                            writeTermic.writeText(getString(R.string.dmd19), NO_PARAMS_CENTER);
                            writeTermic.writeDividerLine();
                        }

                        writeTermic.writeText(
                                String.format(allignStart(12), getString(R.string.dmd12) + " : ") +  //IMPONIBILE
                                        String.format("%12s", Utils.decimalFormat(totalImponibile))
                                , BOLD_PARAMS);

                        writeTermic.writeText(
                                String.format(allignStart(12), getString(R.string.dmd13) + " : ") +  //IVA
                                        String.format("%12s", Utils.decimalFormat(totaleIvaPerAliquota))
                                , BOLD_PARAMS);


                        // The second flag is set only without split payment. With split payment it
                        // moves to the final net line.
                        writeTermic.writeText(
                                String.format(allignStart(12), getString(R.string.dmd14) + " : ") +  //TOTALE
                                        String.format("%12s", Utils.decimalFormat(totalImponibile + totaleIvaPerAliquota))
                                , new WritePrinterParams(true, !fattura.isSplitPayment()));

                        // In split payment, VAT is shown on its own and the net amount is printed
                        // last as the amount due.
                        if (fattura.isSplitPayment()) {
                            writeTermic.writeDividerLine();
                            writeTermic.writeText(
                                    String.format(allignStart(12), getString(R.string.dmd17) + " : ") +  //IVA
                                            String.format("%12s", Utils.decimalFormat(totaleIvaPerAliquota))
                                    , BOLD_PARAMS);
                            writeTermic.writeText(
                                    String.format(allignStart(12), getString(R.string.dmd16) + " : ") +  //IMPONIBILE
                                            String.format("%12s", Utils.decimalFormat(totalImponibile))
                                    , new WritePrinterParams(true, true));
                        }

                        writeTermic.writeDividerLine();
                        if (fattura.getPagamentoFTPA() != null) {
                            // Both payment lines are cut or padded to exactly 42 characters.
                            writeTermic.writeText(String.format("%-42s", Utils.substring(this.getString(R.string.paymentUpper), 42)));
                            writeTermic.writeText(String.format("%-42s", Utils.substring(fattura.getPagamentoFTPA().getDescrizione(), 42)));
                        }
                        writeTermic.writeDividerLine();
                        // Notes have accents fixed and are trimmed, then split on newlines.
                        // Carriage returns become spaces, and each line is cut into chunks of
                        // dimensioneChar. For example, a 100-character line at 42 gives chunks of
                        // 42, 42 and 16.
                        if (fattura.getNote() != null && !fattura.getNote().isEmpty()) {
                            writeTermic.writeText(getString(R.string.noteFattura), NO_PARAMS_CENTER);
                            String replaceSingoli = Utils.fixStringAndAccents(fattura.getNote());
                            replaceSingoli = replaceSingoli.trim();
                            for (String multilinea : replaceSingoli.split("\n")) {
                                Iterable<String> splitList = Splitter.fixedLength(this.dimensioneChar).split(multilinea.replace("\r", " "));
                                for (String m : splitList) {
                                    writeTermic.writeText(m, NO_PARAMS);
                                }
                            }
                            writeTermic.writeDividerLine();
                        }

                        // The footer text depends on the till's proforma setting, not on
                        // fattura.isProforma().
                        if (pc.getFatturaProforma()) {
                            writeTermic.writeText(getString(R.string.prSegueFatturaElettronica), NO_PARAMS_CENTER);
                        } else {
                            writeTermic.writeText(getString(R.string.prCopiaCartaceaElletr1), NO_PARAMS_CENTER);
                            writeTermic.writeText(getString(R.string.prCopiaCartaceaElletr2), NO_PARAMS_CENTER);
                            writeTermic.writeText(getString(R.string.prCopiaCartaceaElletr3), NO_PARAMS_CENTER);
                            writeTermic.writeText(getString(R.string.prCopiaCartaceaElletr4), NO_PARAMS_CENTER);
                            writeTermic.writeDividerLine();
                            writeTermic.writeText(getString(R.string.prCopiaCartacea1), NO_PARAMS_CENTER);
                            writeTermic.writeText(getString(R.string.prCopiaCartacea2), NO_PARAMS_CENTER);
                        }

                        writeTermic.writeDividerLine();
                        writeTermic.newLine();
                        writeTermic.writeText(getString(R.string.filTermCash));
                        // The ids are zero-padded to 4, 4 and 8 digits. For example, 3, 12 and 57
                        // print as "0003-0012-00000057". Longer ids are not truncated.
                        writeTermic.writeText(
                                String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0')
                                        + '-' + String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')
                                        + '-' + String.format("%8s", cassiere.getId()).replace(' ', '0')
                        );
                        writeTermic.newLine();
                        writeTermic.writeText(getString(R.string.greetings), NO_PARAMS_CENTER);
                        this.stampaPiePagina(intestazione);
                        // Each copy is fed by spaceEnd lines and cut separately.
                        writeTermic.newLine(spaceEnd);
                        writeTermic.cutPaper();
                    }
                    // POS receipts are printed once, after all invoice copies. This happens when
                    // electronic payments are licensed with a POS configured, or when the drawer
                    // is Pagamico with a bank POS.
                    if ((ao.isModuloPagamentiElettronici() && pc.getAbstractPosConfiguration() != null)
                    || (pc.getDrawerConfiguration() != null && pc.getDrawerConfiguration() instanceof PagamicoConfiguration && ((PagamicoConfiguration)pc.getDrawerConfiguration()).isPosBancario())) {
                        if (fattura.getElectronicPaymentsPaid() != null) {
                            for (Map.Entry<String, ElectronicPaymentStructure> entry : fattura.getElectronicPaymentsPaid().entrySet()) {
                                for (ElectronicPaymentItem item : entry.getValue().getElectronicPaymentItems()) {
                                    // Only paid items with non-empty receipt text are reprinted.
                                    if (item.isPayed() && !item.getPaymentPosResult().getRicevuta().isEmpty()) {

                                        // The receipt copy count is chosen in this order: a
                                        // "SATISPAY(ARG)" key with SatisPay printing enabled uses
                                        // the SatisPay copy count. Otherwise a Pagamico drawer
                                        // with a bank POS uses its own count. Otherwise the POS
                                        // printing flag decides between the POS copy count and
                                        // zero.
                                        int copieRicevutePos = entry.getKey().equalsIgnoreCase("SATISPAY(ARG)") && pc.isStampaRicevutaSatisPay() ?
                                                pc.getCopieRicevuteSatisPay() : (pc.getDrawerConfiguration() != null && pc.getDrawerConfiguration() instanceof PagamicoConfiguration && ((PagamicoConfiguration)pc.getDrawerConfiguration()).isPosBancario() ?
                                                ((PagamicoConfiguration)pc.getDrawerConfiguration()).getRicevutePos() :
                                                (pc.isStampaRicevutaPos() ? pc.getCopieRicevutaPos() : 0));
                                        for (int xRicevute = 0; xRicevute < copieRicevutePos; xRicevute++) {
                                            String _replace = item.getPaymentPosResult().getRicevuta();
                                            // One receipt string can hold several copies separated
                                            // by three newlines. Every copy inside it is printed
                                            // on each pass of the outer loop, and each pass ends
                                            // with its own feed and cut.
                                            for (String copia : _replace.split("\\n\\n\\n")) { //scorre le copie
                                                String[] rows = copia.split("\\n"); //divide le righe
                                                for (String r : rows) {
                                                    writeTermic.writeText(r, NO_PARAMS_CENTER);
                                                }
                                            }
                                            writeTermic.newLine(spaceEnd);
                                            writeTermic.cutPaper();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            packetData = new TermicReplyPacketData(0, "");
        } catch (IOException e) {
            String msg36 = this.mContext.getString(R.string.p_08);
            packetData = new TermicReplyPacketData(-3, msg36);
        } catch (Exception e) {
            String msg37 = mContext.getString(R.string.errorExceptionMsg, e.getMessage());
            return new TermicReplyPacketData(-2, msg37);
        } finally {
            // The connection is released on every exit, including the early -3 return and the path
            // where nothing is printed.
            writeTermic.disableConnection();
        }
        return packetData;
    }
}
