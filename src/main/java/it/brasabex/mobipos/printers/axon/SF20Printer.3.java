package it.brasabex.mobipos.printers.axon;

import android.content.Context;
import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocolException;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.library.printerlibrary.axon.IAxonMicrelecProtocol;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.AliquotaIva;
import it.brasabex.mobipos.models.ItemInvoicePrintable;
import it.brasabex.mobipos.models.ItemResocontoIva;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.configurazione.drawer.PagamicoConfiguration;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentItem;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentStructure;
import it.brasabex.mobipos.models.ftpa.Fattura;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanExtraPrint;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SF20Printer {

    private static final WritePrinterParams NO_PARAMS = new WritePrinterParams();
    private static final WritePrinterParams NO_PARAMS_CENTER = new WritePrinterParams(WritePrinterParams.Alignment.CENTER);
    private static final WritePrinterParams D_HEIGHT_PARAMS = new WritePrinterParams(false, true);
    private final Context mContext;
    private final PuntoVendita pv;
    private final ActivationObject ao;
    private final PuntoCassa pc;
    private final ModelPrinter modelPrinter;
    private final SimpleDateFormat parseFormat;
    private final SimpleDateFormat format;
    private final DBHandler dbHandler;
    private final IAxonMicrelecProtocol instance;

    /**
     * Prints every copy of an invoice, credit note or proforma as non-fiscal text, then any
     * attached POS receipts. Returns code 0 on success, the printer's reply on a protocol error,
     * or -55003 on any other failure. The connection is always closed on the way out.
     */
    public AxonMicrelecReplyPacketData stampaFattura(ItemInvoicePrintable fatturaPrintable, Venban mVenban, Cassiere mCassiere, boolean isRistampa) {
        AxonMicrelecReplyPacketData pack;
        try {
            instanceAxon();
            TreeNode root = MobiposController.raggruppaMovimenti(dbHandler.getVenbanRowsBy(mVenban.getId()), pv.isRaggruppaVarianti(), 2);
            instance.checkPrinterStatus();
            // Only when the printer numbers invoices and this is not a reprint. The next number is
            // the seventh slash-separated field of the "X" reply plus one. A shorter reply or a
            // non-numeric field ends in the -55003 path before anything is printed.
            if (pc.getNumerazioneFatturaDaStp() && !isRistampa) {
                String s = instance.writeCommand("X").getReceivedString();
                String[] elements = s.split("/");
                int number = (Integer.parseInt(elements[6]) + 1);
                fatturaPrintable.setNumeroFattura(number);
            }
            // Retries scale with the output size: grouped rows times copies, e.g. 10 rows and 2
            // copies give 20.
            instance.increaseRetryParametersIfBusy(root.getSize() * fatturaPrintable.getNumeroCopieFattura());
            // Copies are counted from 1; only the first carries the "COPIA CLIENTE" heading. Each
            // copy is queued and flushed on its own.
            for (int i = 1; i <= fatturaPrintable.getNumeroCopieFattura(); i++) {
                instance.startQueuing();
                stampaIntestazione(1, true);
                instance.printNonFiscalEmptyLine();
                if (i == 1) {
                    instance.printNonFiscalLine("COPIA CLIENTE", NO_PARAMS_CENTER);
                }
                instance.printNonFiscalEmptyLine();
                //INFO CLIENTE
                instance.printNonFiscalMultiLine(fatturaPrintable.getClienteFattura().getDescrizione(), NO_PARAMS);
                instance.printNonFiscalMultiLine(fatturaPrintable.getClienteFattura().getIndirizzo(), NO_PARAMS);
                if (!StringUtils.isEmpty(fatturaPrintable.getClienteFattura().getCf())) {
                    instance.printNonFiscalLine(fatturaPrintable.getClienteFattura().getCf(), NO_PARAMS);
                }
                if (!StringUtils.isEmpty(fatturaPrintable.getClienteFattura().getPiva())) {
                    instance.printNonFiscalLine(fatturaPrintable.getClienteFattura().getPiva(), NO_PARAMS);
                }
                if (!StringUtils.isEmpty(fatturaPrintable.getFtPaData().getRiferimentoAmministrativo().getRiferimento())) {
                    instance.printNonFiscalLine(this.mContext.getString(R.string.rifAmministrativo), NO_PARAMS);
                    instance.printNonFiscalLine(fatturaPrintable.getFtPaData().getRiferimentoAmministrativo().getRiferimento(), NO_PARAMS);
                }
                instance.printNonFiscalEmptyLine(2);
                if (fatturaPrintable.isNotaCredito()) {
                    instance.printNonFiscalLine("NOTA DI CREDITO NUM. " + fatturaPrintable.getNumeroFattura() + "-" + fatturaPrintable.getSerieFattura() + " DEL " + fatturaPrintable.getDataFattura().replace("/", "-"), NO_PARAMS_CENTER);
                } else if (fatturaPrintable.isProforma())
                    instance.printNonFiscalLine("PROFORMA NUM. " + fatturaPrintable.getNumeroFattura() + "-" + fatturaPrintable.getSerieFattura() + " DEL " + fatturaPrintable.getDataFattura().replace("/", "-"), NO_PARAMS_CENTER);
                else
                    instance.printNonFiscalLine("FATTURA NUM. " + fatturaPrintable.getNumeroFattura() + "-" + fatturaPrintable.getSerieFattura() + " DEL " + fatturaPrintable.getDataFattura().replace("/", "-"), NO_PARAMS_CENTER);
                if (!StringUtils.isEmpty(fatturaPrintable.getFtPaData().getRiferimentoContratto().getTipoContratto())) {
                    int position = Utils.findItem(Fattura.TYPE_CONTRATTO, s -> s.equalsIgnoreCase(fatturaPrintable.getFtPaData().getRiferimentoContratto().getTipoContratto()));
                    String tipoContratto = this.mContext.getResources().getStringArray(R.array.tipoContratto)[position];
                    if (!StringUtils.isEmpty(fatturaPrintable.getFtPaData().getRiferimentoContratto().getDataContratto()))
                        tipoContratto += this.mContext.getString(R.string.del) + format.format(parseFormat.parse(fatturaPrintable.getFtPaData().getRiferimentoContratto().getDataContratto()));
                    instance.printNonFiscalLine(tipoContratto, NO_PARAMS);
                }
                if (!StringUtils.isEmpty(fatturaPrintable.getFtPaData().getRiferimentoContratto().getIdentificativoContratto())) {
                    instance.printNonFiscalLine(this.mContext.getString(R.string.identificativo) + " : " + fatturaPrintable.getFtPaData().getRiferimentoContratto().getIdentificativoContratto(), NO_PARAMS);
                }
                if (!StringUtils.isEmpty(fatturaPrintable.getFtPaData().getRiferimentoContratto().getCodiceCommessaConvenzione())) {
                    instance.printNonFiscalLine("Commessa/Convenzione : " + fatturaPrintable.getFtPaData().getRiferimentoContratto().getCodiceCommessaConvenzione(), NO_PARAMS);
                }
                if (!StringUtils.isEmpty(fatturaPrintable.getFtPaData().getRiferimentoContratto().getCup())) {
                    instance.printNonFiscalLine("CUP : " + fatturaPrintable.getFtPaData().getRiferimentoContratto().getCup(), NO_PARAMS);
                }
                if (!StringUtils.isEmpty(fatturaPrintable.getFtPaData().getRiferimentoContratto().getCig())) {
                    instance.printNonFiscalLine("CIG : " + fatturaPrintable.getFtPaData().getRiferimentoContratto().getCig(), NO_PARAMS);
                }
                instance.printNonFiscalBreakLine();
                //TITOLI COLONNE
                String format = (modelPrinter.is80mm() ? "%7s%-29s%8s%4s" : "%6s%-16s%7s%3s");
                int descrWidth = modelPrinter.is80mm() ? 29 : 16;
                instance.printNonFiscalLine(String.format(format, "Q.TA", "DESCRIZIONE", "TOTAL", "CI"), NO_PARAMS);
                instance.printNonFiscalBreakLine();
                //SCONTRINI FISCALI
                HashMap<Integer, ItemResocontoIva> aliquoteIvaTot = new HashMap<>();
                if (!fatturaPrintable.isDiretta()) {
                    // "this." is needed because the local "format" shadows the date field from
                    // here on.
                    instance.printNonFiscalLine("Rif. Sc. num. " + mVenban.getNumero() + " del " + this.format.format(parseFormat.parse(mVenban.getData())), NO_PARAMS);
                }
                for (TreeNode mRoot : (ArrayList<TreeNode>) root.toTreeList()) {
                    VenbanRow rigaPrinc = ((VenbanRow) mRoot.getValue());
                    // PVP rows are skipped outright.
                    if (rigaPrinc.getTipo().equalsIgnoreCase("PVP"))
                        continue;
                    long mId_prod = MobiposController.getIdProductByRowOnList(mRoot);
                    // RE rows and excluded products are neither printed nor counted in the VAT
                    // summary.
                    if (!rigaPrinc.getTipo().equalsIgnoreCase("RE") && !dbHandler.getEscludiByProductId(mId_prod, 0)) {
                        // Discount rows show no quantity.
                        if (rigaPrinc.getTipo().equalsIgnoreCase("SC") || rigaPrinc.getTipo().equalsIgnoreCase("SCF") || rigaPrinc.getTipo().equalsIgnoreCase("SCC")) {
                            instance.printNonFiscalLine(String.format(format, "", rigaPrinc.getDescrizioneProdottoEcr(descrWidth), Utils.decimalFormat(rigaPrinc.getTotale()), rigaPrinc.getIdIva()), NO_PARAMS);
                        } else {
                            instance.printNonFiscalLine(String.format(format, rigaPrinc.getQtyToPrint(), rigaPrinc.getDescrizioneProdottoEcr(descrWidth), Utils.decimalFormat(rigaPrinc.getTotale()), rigaPrinc.getIdIva()), NO_PARAMS);
                            // For discounted rows, an extra line shows the reduction over the
                            // whole quantity. For example, qty 2 at 5.00 sold at 4.50 shows -1.00.
                            if (rigaPrinc.getPrezzo() != rigaPrinc.getPrezzoScontato()) {
                                instance.printNonFiscalLine(String.format("%14s", "-" + Utils.decimalFormat(Precision.round(rigaPrinc.getQty() * (rigaPrinc.getPrezzo() - rigaPrinc.getPrezzoScontato()), 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                            }
                        }
                        if (!aliquoteIvaTot.containsKey(rigaPrinc.getIdIva())) {
                            AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById(rigaPrinc.getIdIva());
                            // A row whose VAT id has no rate is printed but left out of the VAT
                            // summary.
                            if (aliquotaIva != null) {
                                // The total is VAT-inclusive, so the base is total/(rate+100)*100.
                                // For example, 12.20 at 22 gives 10.00 base and 2.20 tax. Kept to
                                // 6 decimals; rounding to 2 happens only when printed.
                                double imponibileRiga = Precision.round(((rigaPrinc.getTotale()) / (aliquotaIva.getAliquota() + 100)) * 100, 6, BigDecimal.ROUND_HALF_UP);
                                double impostaRiga = Precision.round(rigaPrinc.getTotale() - imponibileRiga, 6, BigDecimal.ROUND_HALF_UP);
                                aliquoteIvaTot.put(rigaPrinc.getIdIva(), new ItemResocontoIva(imponibileRiga, impostaRiga, aliquotaIva.getDescrizione()));
                            }
                        } else {
                            ItemResocontoIva it = aliquoteIvaTot.get(rigaPrinc.getIdIva());
                            AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById(rigaPrinc.getIdIva());
                            if (aliquotaIva != null && it != null) {
                                double imponibileRiga = Precision.round(((rigaPrinc.getTotale()) / (aliquotaIva.getAliquota() + 100)) * 100, 6, BigDecimal.ROUND_HALF_UP);
                                double impostaRiga = Precision.round(rigaPrinc.getTotale() - imponibileRiga, 6, BigDecimal.ROUND_HALF_UP);
                                it.setImponibile(it.getImponibile() + imponibileRiga);
                                it.setIva(it.getIva() + impostaRiga);
                                aliquoteIvaTot.put(rigaPrinc.getIdIva(), it);
                            }
                        }
                    }
                }
                //MANCE
                for (VenbanExtraPrint print : dbHandler.getExtraManceByVenbanId(mVenban.getId())) {
                    AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById(print.getIdIva());
                    // Tips always print with quantity 1.
                    instance.printNonFiscalLine(String.format(format, "1", this.mContext.getString(R.string.mancia), Utils.decimalFormat(print.getTotale()), print.getIdIva()), NO_PARAMS);
                    if (!aliquoteIvaTot.containsKey(aliquotaIva.getId())) {
                        double imponibileRiga = Precision.round(((print.getTotale()) / (aliquotaIva.getAliquota() + 100)) * 100, 6, BigDecimal.ROUND_HALF_UP);
                        double impostaRiga = Precision.round(print.getTotale() - imponibileRiga, 6, BigDecimal.ROUND_HALF_UP);
                        aliquoteIvaTot.put(print.getIdIva(), new ItemResocontoIva(imponibileRiga, impostaRiga, aliquotaIva.getDescrizione()));
                    } else {
                        ItemResocontoIva it = aliquoteIvaTot.get(print.getIdIva());
                        double imponibileRiga = Precision.round(((print.getTotale()) / (aliquotaIva.getAliquota() + 100)) * 100, 6, BigDecimal.ROUND_HALF_UP);
                        double impostaRiga = Precision.round(print.getTotale() - imponibileRiga, 6, BigDecimal.ROUND_HALF_UP);
                        it.setImponibile(it.getImponibile() + imponibileRiga);
                        it.setIva(it.getIva() + impostaRiga);
                        aliquoteIvaTot.put(print.getIdIva(), it);
                    }
                }
                //ACCONTI
                for (VenbanExtraPrint print : dbHandler.getExtraAccontoByVenbanId(mVenban.getId())) {
                    AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById(print.getIdIva());
                    // Deposits with an unknown VAT rate are neither printed nor summed.
                    if (aliquotaIva != null) {
                        instance.printNonFiscalLine(String.format(format, "", this.mContext.getString(R.string.acconto), Utils.decimalFormat(print.getTotale()), aliquotaIva.getId()), NO_PARAMS);
                        if (!aliquoteIvaTot.containsKey(aliquotaIva.getId())) {
                            double imponibileRiga = Precision.round(((print.getTotale()) / (aliquotaIva.getAliquota() + 100)) * 100, 6, BigDecimal.ROUND_HALF_UP);
                            double impostaRiga = Precision.round(print.getTotale() - imponibileRiga, 6, BigDecimal.ROUND_HALF_UP);
                            aliquoteIvaTot.put(print.getIdIva(), new ItemResocontoIva(imponibileRiga, impostaRiga, aliquotaIva.getDescrizione()));
                        } else {
                            ItemResocontoIva it = aliquoteIvaTot.get(print.getIdIva());
                            if (it != null) {
                                double imponibileRiga = Precision.round(((print.getTotale()) / (aliquotaIva.getAliquota() + 100)) * 100, 6, BigDecimal.ROUND_HALF_UP);
                                double impostaRiga = Precision.round(print.getTotale() - imponibileRiga, 6, BigDecimal.ROUND_HALF_UP);
                                it.setImponibile(it.getImponibile() + imponibileRiga);
                                it.setIva(it.getIva() + impostaRiga);
                                aliquoteIvaTot.put(print.getIdIva(), it);
                            }
                        }
                    }

                }
                //RESOCONTO IVA
                instance.printNonFiscalBreakLine();
                // Same widths as the item table: 5+24+10+9 = 48 or 4+16+7+5 = 32.
                String formatIva = (modelPrinter.is80mm() ? "%5s%-24s%10s%9s" : "%4s%-16s%7s%5s");
                int descrWidthIva = (modelPrinter.is80mm() ? 24 : 16);
                instance.printNonFiscalLine(String.format(formatIva, "CI ", "DESCRIZIONE", "IMPONIBILE", "IVA"), NO_PARAMS);
                instance.printNonFiscalBreakLine();
                double totImponibile = 0.0;
                double totIva = 0.0;
                // HashMap iteration gives no fixed order of VAT lines.
                for (Map.Entry<Integer, ItemResocontoIva> st : aliquoteIvaTot.entrySet()) {
                    ItemResocontoIva it = st.getValue();
                    // The base is summed unrounded. Tax is rounded to 2 decimals only for display
                    // and for the invoice total.
                    totImponibile += it.getImponibile();
                    totIva += it.getIva();
                    instance.printNonFiscalLine(String.format(formatIva, st.getKey(), it.getDescrizioneIva(descrWidthIva), Utils.decimalFormat(it.getImponibile()), Utils.decimalFormat(Precision.round(it.getIva(), 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                }
                if (fatturaPrintable.isSplitPayment()) {
                    instance.printNonFiscalMultiLine("IVA VERSATA DAL COMMITTENTE AI SENSI ART. 17-ter DPR 633~72", NO_PARAMS_CENTER);
                    instance.printNonFiscalEmptyLine();
                }
                instance.printNonFiscalBreakLine();
                //TOTALI
                instance.printNonFiscalLine(String.format("%s %10s", "TOTAL IMPONIBILE:", Utils.decimalFormat(totImponibile)), NO_PARAMS);
                instance.printNonFiscalLine(String.format("%s %10s", "TOTAL IVA:", Utils.decimalFormat(Precision.round(totIva, 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                // The extra flag is on only without split payment, where this line is the amount
                // due. With split payment, the double-height "TOTAL A PAGARE" below takes that
                // role.
                instance.printNonFiscalLine(String.format("%s %10s", "TOTAL FATTURA EURO:", Utils.decimalFormat(Precision.round(totIva, 2, BigDecimal.ROUND_HALF_UP) + totImponibile)), false, !fatturaPrintable.isSplitPayment(), false, false);
                if (fatturaPrintable.isSplitPayment()) {
                    instance.printNonFiscalBreakLine();
                    instance.printNonFiscalLine(String.format("%s %7s", "STORNO IVA SPLIT PAYMENT:", Utils.decimalFormat(Precision.round(totIva, 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                    // Under split payment the customer pays the base only; the VAT is shown as
                    // reversed above.
                    instance.printNonFiscalLine(String.format("%s %10s", "TOTAL A PAGARE:", Utils.decimalFormat(Precision.round(totImponibile, 2, BigDecimal.ROUND_HALF_UP))), D_HEIGHT_PARAMS);
                }
                instance.printNonFiscalBreakLine();
                //METODO PAGAMENTO
                instance.printNonFiscalLine(String.format("%s", "PAGAMENTO"), NO_PARAMS);
                // Padded to 48 even on 32-column paper.
                instance.printNonFiscalLine(String.format("%-48s", fatturaPrintable.getPagamentoFTPA().getDescrizione(48)), NO_PARAMS);
                //NOTE
                instance.printNonFiscalEmptyLine();
                if (fatturaPrintable.getNote() != null && !fatturaPrintable.getNote().isEmpty()) {
                    instance.printNonFiscalLine("Note fattura", new WritePrinterParams(WritePrinterParams.Alignment.CENTER));
                    instance.printNonFiscalMultiLine(fatturaPrintable.getNote(), NO_PARAMS);
                    instance.printNonFiscalBreakLine();
                }
                stampaFilialeTermCassiere(ao.getIdPuntoVendita(), ao.getIdPuntoCassa(), mCassiere.getId());
                instance.printNonFiscalBreakLine();
                // Proforma points-of-sale print a short notice instead of the paper-copy
                // disclaimers.
                if (!pc.getFatturaProforma()) {
                    instance.printNonFiscalLine("COPIA CARTACEA FATT. ELETTRONICA", new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
                    instance.printNonFiscalLine("GENERATA IN FORMATO XML  (FPR12)", NO_PARAMS_CENTER);
                    instance.printNonFiscalLine("SECONDO DISP. D.L.127 5~8~2015", NO_PARAMS_CENTER);
                    instance.printNonFiscalLine("E SUCCESSIVE MODIFICAZIONI", NO_PARAMS_CENTER);
                    instance.printNonFiscalBreakLine();
                    instance.printNonFiscalLine("COPIA CARTACEA", new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));
                    instance.printNonFiscalLine("SENZA VALIDITA' FISCALE", new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));
                } else {
                    instance.printNonFiscalLine("SEGUE FATTURA ELETTRONICA", new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
                }
                instance.printNonFiscalBreakLine();
                // Sent as the last queued command of each copy, before the queue is stopped and
                // its status read.
                instance.writeCommand("m/");
                instance.stopQueing();
                instance.getStatusQueing();
            }
            //check se nelle ricevute della fattura è stata attaccata la ricevuta di POS bancario
            if (((ao.isModuloPagamentiElettronici() && pc.getAbstractPosConfiguration() != null) || (pc.getDrawerConfiguration() != null && pc.getDrawerConfiguration() instanceof PagamicoConfiguration && ((PagamicoConfiguration) pc.getDrawerConfiguration()).isPosBancario())) && fatturaPrintable.getElectronicPaymentsPaid() != null) {
                for (Map.Entry<String, ElectronicPaymentStructure> entry : fatturaPrintable.getElectronicPaymentsPaid().entrySet()) {
                    for (ElectronicPaymentItem item : entry.getValue().getElectronicPaymentItems()) {
                        // Only paid items with a non-empty receipt are printed.
                        if (item.isPayed() && !StringUtils.isEmpty(item.getPaymentPosResult().getRicevuta()))
                            stampaRicevutaPos((entry.getKey().equalsIgnoreCase("SATISPAY(ARG)") && pc.isStampaRicevutaSatisPay()) ? pc.getCopieRicevuteSatisPay() : (pc.getDrawerConfiguration() != null && pc.getDrawerConfiguration() instanceof PagamicoConfiguration && ((PagamicoConfiguration) pc.getDrawerConfiguration()).isPosBancario()) ? ((PagamicoConfiguration) pc.getDrawerConfiguration()).getRicevutePos() : pc.isStampaRicevutaPos() ? pc.getCopieRicevutaPos() : 0, item.getPaymentPosResult().getRicevuta());
                    }
                }
            }
            if (pc.getNumerazioneFatturaDaStp() && !isRistampa) {
                // Written only after all printing succeeded, so a failed run does not report the
                // number back. Layout: series right-padded with spaces to 3, number zero-padded to
                // 6. For example, series "A" and number 42 give "I/A  000042/1/".
                instance.writeCommand("I/" + StringUtils.rightPad(Utils.substring(pc.getSerieFatturaDiretta(), 3), 3, " ") + StringUtils.leftPad(String.valueOf(fatturaPrintable.getNumeroFattura()), 6, "0") + "/1/");
            }
            pack = new AxonMicrelecReplyPacketData(0, "");
        } catch (AxonMicrelecProtocolException e) {
            // The printer's own error reply is passed through to the caller.
            pack = e.getAxonMicrelecReplyPacketData();
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("ERROR STAMPA AXON HYDRA MOVIMENTI ACTIVITY - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            pack = new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            // Runs on success and on both error paths.
            instance.disconnect();
        }
        return pack;
    }
}
