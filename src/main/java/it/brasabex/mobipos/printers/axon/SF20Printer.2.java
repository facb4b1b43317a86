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
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.ftpa.Fattura;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

/**
 * Classe che permette di interfacciarsi con l'HYDRA
 *
 */
public class SF20Printer {
    private static final WritePrinterParams NO_PARAMS = new WritePrinterParams();
    private static final WritePrinterParams NO_PARAMS_CENTER = new WritePrinterParams(WritePrinterParams.Alignment.CENTER);
    private static final WritePrinterParams D_HEIGHT_PARAMS = new WritePrinterParams(false, true);

    /**
     * format is used to print dates and parseFormat to read the dates stored on receipts and
     * contracts.
     */
    private final SimpleDateFormat format;
    private final SimpleDateFormat parseFormat;

    private final PuntoCassa pc;
    private final PuntoVendita pv;

    private final IAxonMicrelecProtocol instance;
    private final ModelPrinter modelPrinter;

    private final DBHandler dbHandler;

    private final ActivationObject ao;

    private final Context mContext;

    /**
     * Stampa fattura differita riepilogativa
     *
     * @param itemInvoicePrintable [in] oggeto contente le informazioni da stampare per la fattura
     * @param idVenBanArr          [in] JSONArray di idVenban che rappresentano a quali scontrino andare ad attribuire la fattura
     * @param cassiere             [in] cassiere loggato
     * @param isProforma           [in] se proforma o fattura
     * @param noNumerazione        [in] se non si vuole utilizzare una numerazione
     * @return AxonMicrelecReplyPacketData
     */
    public AxonMicrelecReplyPacketData stampaFatturaRiepilogativa(final ItemInvoicePrintable itemInvoicePrintable, final JSONArray idVenBanArr,
                                                                  final Cassiere cassiere, boolean isProforma, final boolean noNumerazione) {
        // Every copy prints the header, customer data, document title, the rows of all receipts in
        // idVenBanArr, the VAT summary, payment, notes and the terminal codes.
        AxonMicrelecReplyPacketData data;
        try {
            instanceAxon();
            this.instance.checkPrinterStatus();
            // Retries are raised in proportion to the number of receipts, since each one costs
            // extra database reads and print lines while the printer stays open.
            this.instance.increaseRetryParametersIfBusy(idVenBanArr.length());
            if (!noNumerazione) {
                // When this applies, the number read from the printer overwrites the one already
                // set on itemInvoicePrintable, and every copy prints it.
                if (pc.getNumerazioneFatturaDaStp()) { //Richiedo il documento fiscale solamente se PC configurato con numerazione fattura da STP
                    String[] split = this.instance.writeCommand("X").getReceivedString().split("/");
                    // The printer's reply to "X" is split on "/" and its seventh field, plus one,
                    // becomes the invoice number; a field of 41 prints invoice 42. A shorter reply
                    // or a non-numeric field ends in the generic catch with code -55003.
                    int numDoc = Integer.parseInt(split[6]) + 1;
                    itemInvoicePrintable.setNumeroFattura(numDoc);
                }
            }

            // Each copy is a complete document, queued between startQueuing and stopQueing. A copy
            // count of zero prints nothing.
            for (int i = 1; i <= itemInvoicePrintable.getNumeroCopieFattura(); i++) {
                this.instance.startQueuing();
                stampaIntestazione(1, true);
                this.instance.printNonFiscalEmptyLine();
                this.instance.printNonFiscalLine("Spett.le", NO_PARAMS);
                this.instance.printNonFiscalMultiLine(itemInvoicePrintable.getClienteFattura().getDescrizione(), NO_PARAMS);
                if (!StringUtils.isEmpty(itemInvoicePrintable.getClienteFattura().getIndirizzo()))
                    this.instance.printNonFiscalMultiLine(itemInvoicePrintable.getClienteFattura().getIndirizzo(), NO_PARAMS);
                if (!StringUtils.isEmpty(itemInvoicePrintable.getClienteFattura().getCf()))
                    this.instance.printNonFiscalLine(itemInvoicePrintable.getClienteFattura().getCf(), NO_PARAMS);
                if (!StringUtils.isEmpty(itemInvoicePrintable.getClienteFattura().getPiva()))
                    this.instance.printNonFiscalLine(itemInvoicePrintable.getClienteFattura().getPiva(), NO_PARAMS);
                //  ######## RIFERIMENTO AMMINISTRATIVO ############
                if (!StringUtils.isEmpty(itemInvoicePrintable.getFtPaData().getRiferimentoAmministrativo().getRiferimento())) {
                    this.instance.printNonFiscalLine(mContext.getString(R.string.rifAmministrativo), NO_PARAMS);
                    this.instance.printNonFiscalLine(itemInvoicePrintable.getFtPaData().getRiferimentoAmministrativo().getRiferimento(), NO_PARAMS);
                }

                // ########## LINEA DI INTESTAZIONE RICEVUTA ##################
                this.instance.printNonFiscalEmptyLine();
                this.instance.printNonFiscalBreakLine();
                if (itemInvoicePrintable.isNotaCredito()) {
                    // Slashes in the invoice date are printed as dashes.
                    this.instance.printNonFiscalLine("NOTA DI CREDITO NUM. " + itemInvoicePrintable.getNumeroFattura() + "-" + itemInvoicePrintable.getSerieFattura() + " DEL " + itemInvoicePrintable.getDataFattura().replace("/", "-"), new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));
                } else {
                    if (isProforma) {
                        this.instance.printNonFiscalLine("PROFORMA NUM. " + itemInvoicePrintable.getNumeroFattura() + "-" + itemInvoicePrintable.getSerieFattura() + " DEL " + itemInvoicePrintable.getDataFattura().replace("/", "-"), new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));
                    } else {
                        this.instance.printNonFiscalLine("FATTURA NUM. " + itemInvoicePrintable.getNumeroFattura() + "-" + itemInvoicePrintable.getSerieFattura() + " DEL " + itemInvoicePrintable.getDataFattura().replace("/", "-"), new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));
                    }
                }

                //+++++++++ DATI CONTRATTO fattura elettronica ++++++++++++++++++++
                if (!StringUtils.isEmpty(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getTipoContratto())) {
                    // The index found in Fattura.TYPE_CONTRATTO is used directly on
                    // R.array.tipoContratto, so both arrays must keep the same order and length.
                    int pos = Utils.findItem(Fattura.TYPE_CONTRATTO, t -> t.equalsIgnoreCase(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getTipoContratto()));

                    String value = mContext.getResources().getStringArray(R.array.tipoContratto)[pos];
                    if (!StringUtils.isEmpty(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getDataContratto())) {
                        // The stored date is read with parseFormat and printed with format. A
                        // ParseException ends in the generic catch.
                        value += mContext.getString(R.string.del) + format.format(parseFormat.parse(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getDataContratto()));
                    }
                    this.instance.printNonFiscalLine(value, NO_PARAMS);
                }
                if (!StringUtils.isEmpty(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getIdentificativoContratto())) {
                    this.instance.printNonFiscalLine("Indentificativo : " + itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getIdentificativoContratto(), NO_PARAMS);
                }
                if (!StringUtils.isEmpty(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getCodiceCommessaConvenzione())) {
                    this.instance.printNonFiscalLine("Commessa/Convenzione : " + itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getCodiceCommessaConvenzione(), NO_PARAMS);
                }
                if (!StringUtils.isEmpty(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getCup())) {
                    this.instance.printNonFiscalLine("CUP : " + itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getCup(), NO_PARAMS);
                }
                if (!StringUtils.isEmpty(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getCig())) {
                    this.instance.printNonFiscalLine("CIG : " + itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getCig(), NO_PARAMS);
                }
                this.instance.printNonFiscalBreakLine();

                // ########### NOME ALL'INTERNO DELLA TABELLA #############
                String rowFormat;
                // Column widths add up to the line width, 30+8+10=48 on 80 mm paper and 16+7+9=32
                // otherwise. widthDesc must equal the first column so descriptions never push the
                // other columns.
                if (modelPrinter.is80mm())
                    rowFormat = "%-30s%8s%10s";
                else
                    rowFormat = "%-16s%7s%9s";
                final int widthDesc = modelPrinter.is80mm() ? 30 : 16;
                this.instance.printNonFiscalLine(String.format(rowFormat, "DESCRIZIONE", "Q.TA", "TOTAL"), NO_PARAMS);
                this.instance.printNonFiscalBreakLine();

                // ########### CICLO PRODOTTI PER LA STAMPA DEI PRODOTTI NELL'ATTUALE RIGA #############
                HashMap resocontoIvaHashMap = new HashMap<>();
                for (int x = 0; x < idVenBanArr.length(); x++) {
                    if (x != 0)
                        this.instance.printNonFiscalEmptyLine();

                    Venban v = dbHandler.getVenbanByIdVenban(idVenBanArr.getLong(x));
                    // If the receipt's date cannot be parsed, the same applies.
                    this.instance.printNonFiscalLine("Rif. Sc. num. " + v.getNumero() + " del " + format.format(parseFormat.parse(v.getData())), NO_PARAMS);

                    //Raggruppo tutti i movimenti come da configurazione
                    for (TreeNode node : MobiposController.raggruppaMovimenti(dbHandler.getVenbanRowsBy(v.getId()), pv.isRaggruppaVarianti(), 2).toTreeList()) {
                        VenbanRow row = (VenbanRow) node.getValue();
                        // PVP rows never appear on the invoice.
                        if (row.getTipo().equalsIgnoreCase("PVP"))
                            continue;
                        long productId = MobiposController.getIdProductByRowOnList(node);
                        // Rows of type RE and products flagged as excluded are skipped both in the
                        // listing and in the VAT summary.
                        if (row.getTipo().equalsIgnoreCase("RE") || dbHandler.getEscludiByProductId(productId, 0)) {
                            continue;
                        }

                        this.instance.printNonFiscalLine(
                                String.format(rowFormat, row.getDescrizioneProdottoEcr(widthDesc),
                                        row.getQtyToPrint(), row.getTotaleToPrint()), NO_PARAMS
                        );

                        // The map is keyed by VAT id and sums over every row of every referenced
                        // receipt. A row whose rate is not found is still printed above but adds
                        // nothing to the summary or to the totals.
                        if (!resocontoIvaHashMap.containsKey(row.getIdIva())) {
                            AliquotaIva aliquota = dbHandler.getAliquotaIvaById(row.getIdIva());
                            if (aliquota != null) {
                                // Net is taken out of a VAT-inclusive total as totale / (rate +
                                // 100) * 100: 12.20 at 22 gives 10.00 net and 2.20 VAT. Both stay
                                // at 6 decimals, so rounding to cents happens only on the printed
                                // totals.
                                double imponibile = Precision.round((row.getTotale() / (aliquota.getAliquota() + 100)) * 100d, 6, 4);
                                double iva = Precision.round(row.getTotale() - imponibile, 6, 4);
                                resocontoIvaHashMap.put(row.getIdIva(), new ItemResocontoIva(imponibile, iva, aliquota.getDescrizione()));
                            }
                        } else {
                            ItemResocontoIva resocontoIva = (ItemResocontoIva) resocontoIvaHashMap.get(row.getIdIva());
                            AliquotaIva aliquota = dbHandler.getAliquotaIvaById(row.getIdIva());
                            if (aliquota != null && resocontoIva != null) {
                                double imponibile = Precision.round((row.getTotale() / (aliquota.getAliquota() + 100)) * 100d, 6, 4);
                                double iva = Precision.round(row.getTotale() - imponibile, 6, 4);
                                resocontoIva.setImponibile(resocontoIva.getImponibile() + imponibile);
                                resocontoIva.setIva(resocontoIva.getIva() + iva);
                                resocontoIvaHashMap.put(row.getIdIva(), resocontoIva);
                            }
                        }
                    }
                }

                // ########### RIEPILOGO IVA ##########################
                String rowFormatRiepIva;
                // These columns also total 48 (26+11+11) and 32 (15+10+7).
                if (modelPrinter.is80mm())
                    rowFormatRiepIva = "%-26s%11s%11s";
                else
                    rowFormatRiepIva = "%-15s%10s%7s";
                final int widthIva = modelPrinter.is80mm() ? 26 : 16;
                this.instance.printNonFiscalBreakLine();
                this.instance.printNonFiscalLine(String.format(rowFormatRiepIva, "DESCRIZIONE ", "IMPONIBILE", "IVA"), NO_PARAMS);
                this.instance.printNonFiscalBreakLine();
                // HashMap iteration order is not defined, so the order of the VAT lines can differ
                // between runs.
                Iterator it = resocontoIvaHashMap.entrySet().iterator();
                double iva = 0, imponibile = 0;
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    ItemResocontoIva obj = (ItemResocontoIva) pair.getValue();
                    imponibile += obj.getImponibile();
                    iva += obj.getIva();
                    this.instance.printNonFiscalLine(String.format(rowFormatRiepIva, obj.getDescrizioneIva(widthIva), Utils.decimalFormat(obj.getImponibile()), Utils.decimalFormat(obj.getIva())), NO_PARAMS);
                }
                this.instance.printNonFiscalBreakLine();
                if (itemInvoicePrintable.isSplitPayment()) {
                    this.instance.printNonFiscalMultiLine("IVA VERSATA DAL COMMITTENTE AI SENSI ART. 17-ter DPR 633~72", NO_PARAMS_CENTER);
                    this.instance.printNonFiscalBreakLine();
                }
                this.instance.printNonFiscalLine(String.format("%s %10s", "TOTAL IMPONIBILE: ", Utils.decimalFormat(imponibile)), NO_PARAMS);
                this.instance.printNonFiscalLine(String.format("%s %10s", "TOTAL IVA: ", Utils.decimalFormat(Precision.round(iva, 2, 4))), NO_PARAMS);
                // Only without split payment is the invoice total the amount due, and then it is
                // printed double height. With split payment the amount due is printed below
                // instead.
                this.instance.printNonFiscalLine(String.format("%s %10s", "TOTAL FATTURA EURO: ", Utils.decimalFormat(Precision.round(iva + imponibile, 2, 4))), false, !itemInvoicePrintable.isSplitPayment(), false, false);
                if (itemInvoicePrintable.isSplitPayment()) {
                    this.instance.printNonFiscalBreakLine();
                    // Under split payment the whole VAT is deducted, so the amount to pay equals
                    // the net total.
                    this.instance.printNonFiscalLine(String.format("%s %7s", "STORNO IVA SPLIT PAYMENT:", Utils.decimalFormat(Precision.round(iva, 2, 4))), NO_PARAMS);
                    this.instance.printNonFiscalLine(String.format("%s %10s", "TOTAL A PAGARE:", Utils.decimalFormat(Precision.round(imponibile, 2, 4))), D_HEIGHT_PARAMS);
                }
                this.instance.printNonFiscalBreakLine();

                // ############ DATI DI PAGAMENTO ##################
                this.instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(20), "PAGAMENTO :", itemInvoicePrintable.getPagamentoFTPA().getDescrizione(20)), D_HEIGHT_PARAMS);
                this.instance.printNonFiscalEmptyLine();

                // ########## NOTE FATTURA ##############################
                if (itemInvoicePrintable.getNote() != null && !itemInvoicePrintable.getNote().isEmpty()) {
                    this.instance.printNonFiscalLine("Note fattura", new WritePrinterParams(WritePrinterParams.Alignment.CENTER));
                    this.instance.printNonFiscalMultiLine(itemInvoicePrintable.getNote(), NO_PARAMS_CENTER);
                    this.instance.printNonFiscalBreakLine();
                }

                // ###########  FILIALE, TERMINALE E CASSIERE #######################
                stampaFilialeTermCassiere(ao.getIdPuntoVendita(), ao.getIdPuntoCassa(), cassiere.getId());
                this.instance.printNonFiscalBreakLine();

                if (isProforma)
                    this.instance.printNonFiscalLine("SEGUE FATTURA ELETTRONICA", NO_PARAMS_CENTER);
                else {
                    this.instance.printNonFiscalMultiLine("COPIA CARTACEA FATT. ELETTRONICA GENERATA IN FORMATO XML  (FPR12) SECONDO DISP." +
                            " D.L.127 5~8~2015 E SUCCESSIVE MODIFICAZIONI", NO_PARAMS_CENTER);
                    this.instance.printNonFiscalBreakLine();
                    this.instance.printNonFiscalMultiLine("COPIA CARTACEA SENZA VALIDITA' FISCALE", NO_PARAMS_CENTER);
                }
                this.instance.printNonFiscalBreakLine();

                // ############# CHIUSURA FATTURA ########################
                this.instance.writeCommand("m/");
                this.instance.stopQueing();
                this.instance.getStatusQueing();
            }

            if (!noNumerazione && pc.getNumerazioneFatturaDaStp()) {
                // This runs once, after all copies, and only when the number came from the
                // printer. The series is cut to 3 characters and space-padded, and the number is
                // zero-padded to 6: series "A" and number 42 give "I/A  000042/1/". It is sent
                // even when the copy count is zero.
                this.instance.writeCommand("I/" + StringUtils.rightPad(Utils.substring(pc.getSerieFatturaDiretta(), 3), 3, " ") + StringUtils.leftPad(String.valueOf(itemInvoicePrintable.getNumeroFattura()), 6, "0") + "/1/");
            }

            // Code 0 with an empty string means every copy was sent.
            data = new AxonMicrelecReplyPacketData(0, "");
        } catch (AxonMicrelecProtocolException e) {
            // A protocol error returns the printer's own reply data unchanged.
            data = e.getAxonMicrelecReplyPacketData();
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("ERROR - STAMPA FATT RIEPILOGATIVA AXON HYDRA - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            // Any other failure is logged with its stack trace and reported with the fixed code
            // -55003.
            data = new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            // The connection is closed on every path, including failures.
            this.instance.disconnect();
        }
        return data;
    }

    /**
     * Stampa codice filiale,terminale e cassiere
     *
     * @param idPV    idPuntoVendita
     * @param idPC    idPuntoCassa
     * @param cassier id cassiere
     * @throws AxonMicrelecProtocolException Eccezione protocollo
     * @throws IOException                   Eccezione I/O
     * @throws InterruptedException          Eccezione
     */
    public void stampaFilialeTermCassiere(final long idPV, final long idPC, final long cassier) throws AxonMicrelecProtocolException, IOException, InterruptedException {
        // Ids are zero-padded to fixed widths, 4 for sale point and till and 8 for the cashier.
        // Store 7, till 2 and cashier 15 print "0007-0002-00000015". Longer values are not cut.
        this.instance.printNonFiscalLine("PV-PC-CASSIERE", NO_PARAMS);
        this.instance.printNonFiscalLine(
                String.format("%4s", idPV).replace(' ', '0') + "-" +
                        String.format("%4s", idPC).replace(' ', '0') + "-" +
                        String.format("%8s", cassier).replace(' ', '0'),
                NO_PARAMS
        );
    }

    /**
     * Stampa codice filiale,terminale,cassiere,tavolo e sala
     *
     * @param idPV   idPuntoVendita
     * @param idPC   idPuntoCassa
     * @param cassier id cassiere
     * @param tavolo oggetto tavolo da cui prendere il nome da stampare
     * @param sala   oggetto sala da cui prendere la descrizione della stessa
     * @throws AxonMicrelecProtocolException Eccezione protocollo
     * @throws IOException                   Eccezione I/O
     * @throws InterruptedException          Eccezione
     */
    public void stampaFilialeTermCassiere(final long idPV, final long idPC, final long cassier, final Tavolo tavolo, final Sala sala) throws AxonMicrelecProtocolException, IOException, InterruptedException {
        // The same padded codes are printed, followed by the table and room names, each cut to 14
        // characters.
        this.instance.printNonFiscalLine("PV-PC-CASSIERE-TAVOLO-SALA", NO_PARAMS);
        this.instance.printNonFiscalLine(
                String.format("%4s", idPV).replace(' ', '0') + "-" +
                        String.format("%4s", idPC).replace(' ', '0') + "-" +
                        String.format("%8s", cassier).replace(' ', '0') + "-" +
                        Utils.substring(tavolo.getDescrizionePrint(), 14) + "-" +
                        Utils.substring(sala.getDescrizione(), 14),
                NO_PARAMS
        );
    }

}
