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
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.ftpa.Fattura;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class TermicPrinter {

    private static final WritePrinterParams NO_PARAMS = new WritePrinterParams();
    private static final WritePrinterParams NO_PARAMS_CENTER = new WritePrinterParams(WritePrinterParams.Alignment.CENTER);
    private static final WritePrinterParams BOLD_PARAMS = new WritePrinterParams(true);
    private static final WritePrinterParams B_H_CENTER_PARAMS = new WritePrinterParams(true, true, WritePrinterParams.Alignment.CENTER);

    private final PuntoCassa pc;

    private final DBHandler dbHandler;
    private final int dimensioneChar;
    private final int spaceEnd;
    private final ActivationObject ao;
    private final Context mContext;

    private final SimpleDateFormat formatData;

    private final IWriteTermic writeTermic;

    /**
     * Prints two copies of the summary invoice on the thermal printer, with its rows,
     * VAT breakdown, totals and footer.
     */
    public TermicReplyPacketData stampaFatturaRiepilogativa(ItemInvoicePrintable fattura, JSONArray arrayIdVenban, Cassiere cassiere) {
        try {
            if (writeTermic.connection()) {
                // The header is read once and reused for both copies. When it is null, no header
                // rows are printed.
                Intestazione intestazione = dbHandler.getIntestazione(ao.getIdPuntoCassa(), 1);
                Cliente clienteFattura = fattura.getClienteFattura();

                // Two identical copies. Each one ends with its own paper cut.
                for (int copy = 0; copy < 2; copy++) {

                    // Blank header rows are skipped so they don't leave empty lines.
                    if (intestazione != null) { //stampamo intestazione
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
                    }
                    writeTermic.newLine();
                    double imponibile;
                    double ivaCalcolata;
                    writeTermic.writeText(getString(R.string.mcf2),B_H_CENTER_PARAMS);
                    writeTermic.newLine();
                    // Everything from here down to the paper cut, including rows, VAT totals and
                    // the cut itself, runs only when the invoice has a customer. Without one, each
                    // copy prints just the header and the title.
                    if (clienteFattura != null) { //stampa del cliene
                        writeTermic.writeText(getString(R.string.dear));
                        for (String s : Utils.SplitStringIntoArrayFixedLength(clienteFattura.getDescrizione(), dimensioneChar)) {
                            writeTermic.writeText(s);
                        }
                        for (String s : clienteFattura.getIndirizzoInfoToPrintArray(dimensioneChar)) {
                            writeTermic.writeText(s);
                        }

                        if (!clienteFattura.getCf().trim().isEmpty()) {
                            writeTermic.writeText("CF: " + clienteFattura.getCf());
                        }
                        if (!clienteFattura.getPiva().trim().isEmpty()) {
                            writeTermic.writeText("PIVA: " + clienteFattura.getPiva());
                        }
                        if (!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoAmministrativo().getRiferimento())) {
                            writeTermic.writeText(mContext.getString(R.string.rifAmministrativo), NO_PARAMS);
                            writeTermic.writeText(fattura.getFtPaData().getRiferimentoAmministrativo().getRiferimento(), NO_PARAMS);
                        }
                        writeTermic.newLine();
                        if (fattura.isNotaCredito()) {
                            writeTermic.writeText("Nota di credito num.  " + fattura.getNumeroFattura() + "/" + fattura.getSerieFattura() + getString(R.string.del) + fattura.getDataFattura()); //n. fattura e data
                        } else if (fattura.isProforma()) {
                            writeTermic.writeText(getString(R.string.ft13) + " " + fattura.getNumeroFattura() + "/" + fattura.getSerieFattura() + getString(R.string.del) + fattura.getDataFattura()); //n. fattura e data
                        } else {
                            writeTermic.writeText(getString(R.string.ft12) + " " + fattura.getNumeroFattura() + "/" + fattura.getSerieFattura() + getString(R.string.del) + fattura.getDataFattura()); //n. fattura e data
                        }

                        if (!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoContratto().getTipoContratto())) {
                            // The index found in Fattura.TYPE_CONTRATTO is used directly in
                            // R.array.tipoContratto, so both lists must stay in the same order.
                            int outIndex = Utils.findItem(Fattura.TYPE_CONTRATTO, s -> s.equalsIgnoreCase(fattura.getFtPaData().getRiferimentoContratto().getTipoContratto()));
                            String contratto = mContext.getResources().getStringArray(R.array.tipoContratto)[outIndex];
                            if (!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoContratto().getDataContratto())) {
                                // The stored date is parsed with the international pattern and
                                // reprinted with formatData. A parse failure ends the print with
                                // code -2.
                                contratto = contratto + mContext.getString(R.string.del) + formatData.format(DateController.getInternationalPatternData().parse(fattura.getFtPaData().getRiferimentoContratto().getDataContratto()));
                            }
                            writeTermic.writeText(contratto, NO_PARAMS);
                        }
                        if (!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoContratto().getIdentificativoContratto())) {
                            writeTermic.writeText(mContext.getString(R.string.identificativo) + " : " + fattura.getFtPaData().getRiferimentoContratto().getIdentificativoContratto());
                        }
                        if (!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoContratto().getCodiceCommessaConvenzione())) {
                            writeTermic.writeText(mContext.getString(R.string.commConv) + " : " + fattura.getFtPaData().getRiferimentoContratto().getCodiceCommessaConvenzione());
                        }
                        if (!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoContratto().getCup())) {
                            writeTermic.writeText("CUP : " +fattura.getFtPaData().getRiferimentoContratto().getCup());
                        }
                        if (!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoContratto().getCig())) {
                            writeTermic.writeText("CIG : " + fattura.getFtPaData().getRiferimentoContratto().getCig());
                        }

                        writeTermic.writeDividerLine();
                        // The column widths 16 + 6 + 10 must match the row format at 166 so the
                        // headings sit over their values.
                        writeTermic.writeText( String.format(allignStart(16), getString(R.string.descrizioneUpper)) +
                                String.format("%-6s", getString(R.string.prQta)) +
                                String.format("%10s", getString(R.string.totalUpper)));
                        writeTermic.writeDividerLine();

                        // Built fresh for each copy, so the second copy recomputes the same sums
                        // rather than doubling them.
                        HashMap<Integer, ItemResocontoIva> mapIva = new HashMap<>();

                        // A blank line separates consecutive sales. None is printed before the
                        // first one.
                        for (int i = 0; i < arrayIdVenban.length(); i++) {
                            if (i != 0) {
                                writeTermic.newLine();
                            }
                            // Each entry is read as a sale id. A non-numeric entry or a failed
                            // parse of the sale date ends the print with code -2.
                            Venban venban =  dbHandler.getVenbanByIdVenban(arrayIdVenban.getLong(i));
                            Date dataVenban = DateController.getInternationalPatternData().parse(venban.getData());
                            writeTermic.writeText(String.format(allignStart(0), getString(R.string.prRifNum) + " " + venban.getNumero() + getString(R.string.del) + formatData.format(dataVenban)));

                            for (TreeNode<VenbanRow> n : dbHandler.getVenbanRowsBy(venban.getId()).toTreeList()) {
                                VenbanRow vr = n.getValue();
                                // PVP rows are skipped entirely and take no part in the totals.
                                if (vr.getTipo().equalsIgnoreCase("PVP")) {
                                    continue;
                                }

                                long idProduct = MobiposController.getIdProductByRowOnList(n);

                                // Rows of type RE and products flagged as excluded are neither
                                // printed nor counted in the VAT summary or the totals.
                                if (!vr.getTipo().equalsIgnoreCase("RE") && !dbHandler.getEscludiByProductId(idProduct, 0)) {
                                    writeTermic.writeText(String.format(allignStart(16), Utils.substring(vr.getDescrizioneProdotto(), countSub(16))) +
                                            String.format("%6s", vr.getQtyToPrint()) +
                                            String.format("%10s", Precision.round(vr.getTotale(), 2, BigDecimal.ROUND_HALF_UP)));
                                    // One summary entry per VAT id. The first row with that id
                                    // creates it and later rows add to it. A row whose rate is not
                                    // found is still printed but counts in no total.
                                    if (!mapIva.containsKey(vr.getIdIva())) {
                                        AliquotaIva ai = dbHandler.getAliquotaIvaById(vr.getIdIva());
                                        if (ai != null) {
                                            // Splits a VAT-inclusive row total into net and tax,
                                            // kept at 6 decimals so the sums stay accurate. For
                                            // example, a total of 122 at a rate of 22 gives 122 /
                                            // 122 * 100 = 100 net and 22 tax.
                                            imponibile = Precision.round(vr.getTotale() / (ai.getAliquota() + 100) * 100, 6, BigDecimal.ROUND_HALF_UP);
                                            ivaCalcolata = Precision.round(vr.getTotale() - imponibile, 6, BigDecimal.ROUND_HALF_UP);
                                            mapIva.put(vr.getIdIva(), new ItemResocontoIva(imponibile, ivaCalcolata, ai.getDescrizione()));
                                        }

                                    } else {
                                        ItemResocontoIva iri = mapIva.get(vr.getIdIva());
                                        AliquotaIva ai = dbHandler.getAliquotaIvaById(vr.getIdIva());
                                        if (ai != null) {
                                            imponibile = Precision.round(vr.getTotale() / (ai.getAliquota() + 100) * 100, 6, BigDecimal.ROUND_HALF_UP);
                                            ivaCalcolata = Precision.round(vr.getTotale() - imponibile, 6, BigDecimal.ROUND_HALF_UP);
                                            iri.setImponibile(iri.getImponibile() + imponibile);
                                            iri.setIva(iri.getIva() + ivaCalcolata);
                                            mapIva.put(vr.getIdIva(), iri);
                                        }
                                    }
                                }
                            }
                        }

                        writeTermic.writeDividerLine();
                        // The widths 19 + 10 + 9 must match the VAT lines written at 205.
                        String temp = String.format(allignStart(19), getString(R.string.descrizioneUpper)) +
                                String.format("%10s", Utils.substring(getString(R.string.rps112), 10)) +
                                String.format("%9s", getString(R.string.dmd5));
                        writeTermic.writeText(temp);
                        writeTermic.writeDividerLine();

                        // The printed totals come from the VAT summary, not from the 2-decimal row
                        // totals shown above. They can differ from the sum of the printed rows by
                        // rounding.
                        Double totIva = 0.00;
                        Double totImpon = 0.00;
                        // HashMap order is unspecified, so the VAT lines may come out in any
                        // order.
                        for (Map.Entry<Integer, ItemResocontoIva> elemento : mapIva.entrySet()) {
                            ItemResocontoIva iri = elemento.getValue();
                            totImpon += iri.getImponibile();
                            totIva += iri.getIva();
                            writeTermic.writeText(
                                    String.format(allignStart(19), Utils.substring(iri.getDescrizioneIva(),
                                            countSub(19))) + String.format("%10s", Utils.decimalFormat(iri.getImponibile()))
                                            + String.format("%9s", Utils.decimalFormat(iri.getIva())));
                        }
                        writeTermic.writeDividerLine();
                        if (fattura.isSplitPayment()) {
                            writeTermic.writeText(getString(R.string.dmd18), NO_PARAMS_CENTER);
                            writeTermic.writeText(getString(R.string.dmd19), NO_PARAMS_CENTER);
                            writeTermic.writeDividerLine();
                        }
                        writeTermic.writeText(String.format(allignStart(12), getString(R.string.dmd12) + " : ") + String.format("%12s", Utils.decimalFormat(totImpon)), BOLD_PARAMS);
                        writeTermic.writeText(String.format(allignStart(12), getString(R.string.dmd13) + " : ") + String.format("%12s", Utils.decimalFormat(totIva)), BOLD_PARAMS);
                        // The second flag is set here only without split payment. With split
                        // payment it moves to the last line at 222 instead.
                        writeTermic.writeText(String.format(allignStart(12), getString(R.string.dmd14) + " : ") + String.format("%12s", Utils.decimalFormat(totImpon + totIva)), new WritePrinterParams(true, !fattura.isSplitPayment()));
                        if (fattura.isSplitPayment()) {
                            writeTermic.writeDividerLine();
                            writeTermic.writeText(String.format(allignStart(12), getString(R.string.dmd17) + " : ") + String.format("%12s", Utils.decimalFormat(totIva)), BOLD_PARAMS);
                            writeTermic.writeText(String.format(allignStart(12), getString(R.string.dmd16) + " : ") + String.format("%12s", Utils.decimalFormat(totImpon)), new WritePrinterParams(true, true));

                        }
                        writeTermic.writeDividerLine();

                        if(fattura.getPagamentoFTPA() != null) {
                            writeTermic.writeText(String.format("%-14s", Utils.substring(getString(R.string.paymentUpper), 14)) +
                                    String.format(spaceStart(14), Utils.substring(fattura.getPagamentoFTPA().getDescrizione(), countSub(15))));
                        }
                        writeTermic.writeDividerLine();

                        if (fattura.getNote() != null && !fattura.getNote().isEmpty()) {
                            writeTermic.writeText(getString(R.string.noteFattura), NO_PARAMS_CENTER);
                            for (String row : Utils.fixStringAndAccents(fattura.getNote()).trim().split("\n")) {
                                // Each note line has carriage returns turned into spaces and is
                                // then cut into pieces of dimensioneChar characters, so no printed
                                // line exceeds the paper width.
                                for (String r : Splitter.fixedLength(dimensioneChar).split(row.replace("\r", " "))) {
                                    writeTermic.writeText(r, NO_PARAMS);
                                }
                            }
                            writeTermic.writeDividerLine();
                        }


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
                        //messaggio finale
                        writeTermic.writeText(getString(R.string.filTermCash));
                        // Zero-padded identifier. For example, store 7, till 3 and cashier 42 give
                        // "0007-0003-00000042". Longer values are printed in full, not cut.
                        String display = String.format("%4s", ao.getIdPuntoVendita());
                        display = display.replace(' ', '0') + "-";
                        display += String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0') + "-";
                        display += String.format("%8s", cassiere.getId()).replace(' ', '0');
                        writeTermic.writeText(display);
                        writeTermic.newLine();
                        writeTermic.writeText(getString(R.string.greetings),NO_PARAMS_CENTER);
                        // Feeds spaceEnd blank lines before the cut.
                        writeTermic.newLine(spaceEnd);
                        writeTermic.cutPaper();
                    }
                }
                // Code 0 is returned only after both copies were sent without an exception.
                return new TermicReplyPacketData(0, "");
            } else {
                String error = mContext.getString(R.string.p_08);
                return new TermicReplyPacketData(-3, error);
            }

        } catch (IOException e) {
            String error = mContext.getString(R.string.p_08);
            return new TermicReplyPacketData(-3, error);
        } catch (Exception e) {
            String error = mContext.getString(R.string.errorExceptionMsg, e.getMessage());
            return new TermicReplyPacketData(-2, error);
        } finally {
            // Runs on every path, including when connection() returned false.
            writeTermic.disableConnection();
        }
    }
}
