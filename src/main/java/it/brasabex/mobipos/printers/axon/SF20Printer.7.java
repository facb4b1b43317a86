package it.brasabex.mobipos.printers.axon;

import android.content.Context;
import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.library.printerlibrary.WritePrinterParams.Alignment;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocolException;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.library.printerlibrary.axon.IAxonMicrelecProtocol;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.evalue.CardOperazioneType;
import it.brasabex.mobipos.interfaces.IAsyncLoading;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.ChiusuraFiscaleCloud;
import it.brasabex.mobipos.models.ItemFiscaleStampa;
import it.brasabex.mobipos.models.ItemMonitorFiscale;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.cards.payment.GiftCard;
import it.brasabex.mobipos.models.cards.payment.PayedCardBasic;
import it.brasabex.mobipos.models.epayment.ChiusuraPOSResult;
import it.brasabex.mobipos.models.estore.OrdineValoreNutrizionale;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Sends Axon/Micrelec protocol commands through instance. Methods that return a reply give status
 * 0 with an empty string on success.
 */
public class SF20Printer {

    private static final WritePrinterParams NO_PARAMS = new WritePrinterParams();
    private static final WritePrinterParams NO_PARAMS_CENTER = new WritePrinterParams(Alignment.CENTER);

    private final Context mContext;
    private final DBHandler dbHandler;

    private final ModelPrinter modelPrinter;
    private final ActivationObject ao;

    private final PuntoCassa pc;

    private final IAxonMicrelecProtocol instance;

    public AxonMicrelecReplyPacketData PrintChiusuraPos(ArrayList<ChiusuraPOSResult> listRes) {
        AxonMicrelecReplyPacketData ret;
        try {
            instanceAxon();
            instance.checkPrinterStatus();

            // Each result is queued and flushed on its own. With an empty list, only the status
            // check runs and success is returned.
            for (ChiusuraPOSResult result : listRes) {
                instance.startQueuing();
                //PRINT HEADER, BODY AND FOOTER
                if (result.getResultOfTransaction().equalsIgnoreCase("OK")) {

                    // Blocks separated by three newlines are split, then each block is split into
                    // lines. A single blank line inside a block is printed as an empty line, while
                    // the triple-newline separators themselves are dropped.
                    String[] linesRis = result.getReceipt().split("\\n\\n\\n");

                    for (String lineRis : linesRis) {
                        String[] lines = lineRis.split("\\n");
                        for (String line : lines) {
                            // Slashes become dashes because every command in this class uses '/'
                            // to separate fields.
                            line = Utils.fixStringSf20(line.replace("/", "-"));
                            instance.printNonFiscalLine(line, NO_PARAMS_CENTER);
                        }
                    }
                } else {
                    instance.printNonFiscalLine("Errore nella risposta del pos !", NO_PARAMS_CENTER);
                }
                instance.printNonFiscalEmptyLine(2);
                instance.writeCommand("m/");
                instance.stopQueing();
                instance.getStatusQueing();
            }

            ret = new AxonMicrelecReplyPacketData(0, "");

        } catch (AxonMicrelecProtocolException e) {
            // Protocol errors carry the printer's reply. Any other exception maps to -55003 with a
            // null string, so callers must not assume a received string.
            ret = e.getAxonMicrelecReplyPacketData();
        } catch (Exception e) {
            ret = new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            instance.disconnect();
        }
        return ret;
    }

    public AxonMicrelecReplyPacketData writeOnDisplay(ItemMonitorFiscale item) {
        // Called outside the try, so a failure here propagates to the caller. The connection is
        // closed only when a command fails; on success it stays open.
        instanceAxon();
        AxonMicrelecReplyPacketData ret;

        try {
            // Display row 1 and row 2 are written as separate commands. If the first one fails,
            // the second is not sent.
            instance.writeCommand("7/0/1/" + Utils.fixStringSf20(item.getLineOne()) + "/");
            instance.writeCommand("7/0/2/" + Utils.fixStringSf20(item.getLineTwo()) + "/");
            ret = new AxonMicrelecReplyPacketData(0, "");
        } catch (AxonMicrelecProtocolException e) {
            instance.disconnect();
            ret = e.getAxonMicrelecReplyPacketData();
        } catch (Exception e) {
            instance.disconnect();
            ret = new AxonMicrelecReplyPacketData(-55003, null);
            MainLogger.getInstance(mContext).writeLog("ERROR - OPERAZIONI CASSA - AXON HYDRA - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
        }
        return ret;
    }

    public AxonMicrelecReplyPacketData stampaTraferimentoCard(PayedCardBasic cardCredito, PayedCardBasic cardDestinazione, Cassiere cassiere) {
        AxonMicrelecReplyPacketData ret;
        try {
            instanceAxon();
            instance.checkPrinterStatus();
            instance.printNonFiscalLine(
                    "TRASFERIMENTO CREDITO  " + (cardDestinazione instanceof GiftCard ? "GIFT CARD" : "PREPAGATA"),
                    new WritePrinterParams(true, true, Alignment.CENTER));

            instance.printNonFiscalEmptyLine();
            instance.printNonFiscalLine("IMPORTO TRASFERITO EURO : ", NO_PARAMS);
            // The transferred amount printed is the source card's getSaldoInConto value.
            instance.printNonFiscalLine(Utils.decimalFormat(cardCredito.getSaldoInConto()), NO_PARAMS);

            instance.printNonFiscalLine("DALLA CARD: ", NO_PARAMS);
            instance.printNonFiscalLine(cardCredito.getNumCard(), NO_PARAMS);
            instance.printNonFiscalLine(cardCredito.getNome() + " " + cardCredito.getCognome(), NO_PARAMS);

            instance.printNonFiscalEmptyLine();

            instance.printNonFiscalLine("ALLA CARD: ", NO_PARAMS);
            instance.printNonFiscalLine(cardDestinazione.getNumCard(), NO_PARAMS);
            instance.printNonFiscalLine(cardDestinazione.getNome() + " " + cardDestinazione.getCognome(), NO_PARAMS);

            instance.printNonFiscalEmptyLine(2);
            instance.printNonFiscalLine("Operatore", NO_PARAMS);
            // Left-pads the operator id with zeros to 8 chars, e.g. 42 gives "00000042". Longer
            // ids are printed in full.
            instance.printNonFiscalLine(String.format("%8s", cassiere.getId()).replace(' ', '0'), NO_PARAMS);

            instance.printNonFiscalEmptyLine();

            instance.writeCommand("m/");

            ret = new AxonMicrelecReplyPacketData(0, "");
        } catch (AxonMicrelecProtocolException e) {
            ret = e.getAxonMicrelecReplyPacketData();
        } catch (Exception e) {
            ret = new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            instance.disconnect();
        }
        return ret;
    }

    /**
     * Utilizzata per la stampa dei valori nutrizionali
     */
    public void stampaValoriNutrizionali(ArrayList<VenbanRow> list, final long nScontrino, final String dataScontrino) {
        // There is no instanceAxon call and no disconnect, so the connection must already be open
        // and stays open. Every exception is swallowed after printing its stack trace.
        try {
            boolean shouldPrint = list
                    .stream()
                    .anyMatch(x -> x.getValoriNutrizionali() != null
                            && !x.getValoriNutrizionali().isEmpty());

            // Nothing is sent unless at least one row has a non-empty nutrition list. A null or
            // empty list prints nothing.
            if (shouldPrint) {
                instance.checkPrinterStatus();
                instance.startQueuing();

                //Stampa Box Valori Nutrizionali
                instance.printNonFiscalEmptyLine();
                instance.printNonFiscalLine(
                        "VALORI NUTRIZIONALI",
                        new WritePrinterParams(true, Alignment.CENTER)
                );
                instance.printNonFiscalLine(
                        "SC. NUM " + nScontrino + " DEL " + dataScontrino,
                        new WritePrinterParams(true, Alignment.CENTER)
                );
                instance.printNonFiscalEmptyLine(2);

                for (VenbanRow item : list) {
                    if (item.getValoriNutrizionali() != null && !item.getValoriNutrizionali().isEmpty()) {
                        //Nome prodotto
                        if (item.getIdSezioneMenu() != 0) {
                            // The text is cut to 48 chars, then right-padded to exactly 48.
                            instance.printNonFiscalLine(
                                    String.format(
                                            "%-48s",
                                            Utils.substring(
                                                    (
                                                            (item.getQty() != 1 ? item.getQtyToPrint() + " x " : "")
                                                            + "   * "
                                                            + item.getDescrizioneProdottoEcr()
                                                    ),
                                                    48
                                            )
                                    ),
                                    NO_PARAMS
                            );
                        } else {
                            instance.printNonFiscalLine(
                                    String.format(
                                            "%-48s",
                                            Utils.substring(
                                                    (
                                                            item.getQtyToPrint() + " x "
                                                            + item.getDescrizioneProdottoEcr()
                                                    ),
                                                    48
                                            )
                                    ),
                                    NO_PARAMS
                            );
                        }

                        for (OrdineValoreNutrizionale valoriNutrizionale : item.getValoriNutrizionali()) {
                            // The label is padded to 29 chars, then a space, then the value
                            // right-aligned in 12 chars, for 42 in total. A label longer than 29
                            // is not cut and pushes the value right.
                            instance.printNonFiscalLine(
                                    String.format("%-29s", valoriNutrizionale.getDescrizione() + " (" + valoriNutrizionale.getUom() + ")")
                                            + " "
                                            + String.format(
                                            "%12s",
                                            Utils.fixedCustomDecimalFormat(valoriNutrizionale.getTotale(), valoriNutrizionale.getDecimali())
                                    ),
                                    NO_PARAMS
                            );
                        }
                        instance.printNonFiscalEmptyLine(2);
                    }
                }
                //ESEGUO LO STRAPPO
                instance.writeCommand("m/");
                instance.stopQueing();
                // Waits one second between stopQueing and writeDoubleQ6. If interrupted,
                // writeDoubleQ6 is skipped by the catch.
                Thread.sleep(1000);
                instance.writeDoubleQ6();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With firstOp the connection is opened and checked here; otherwise the caller's connection is
     * used. This method never disconnects, and all failures propagate to the caller.
     */
    public void stampaTallonsPayedCard(PayedCardBasic payedCardBasic, boolean firstOp) throws AxonMicrelecProtocolException, IOException, InterruptedException, ParseException {
        if (firstOp) {
            instanceAxon();
            instance.checkPrinterStatus();
        }
        instance.printNonFiscalEmptyLine();
        // Operation types other than these three print no title line here and no amount line
        // below.
        switch (payedCardBasic.getTypeOperazione()) {
            case RICARICA:
                instance.printNonFiscalLine(
                        "RICARICA " + ((payedCardBasic instanceof GiftCard) ? "GIFT CARD" : "PREPAGATA"),
                        new WritePrinterParams(true, Alignment.CENTER)
                );
                break;
            case EMISSIONE:
                instance.printNonFiscalLine(
                        "RILASCIO " + ((payedCardBasic instanceof GiftCard) ? "GIFT CARD" : "PREPAGATA"),
                        new WritePrinterParams(true, Alignment.CENTER));
                break;
            case PAGAMENTO:
                instance.printNonFiscalLine(
                        "RIEPILOGO " + ((payedCardBasic instanceof GiftCard) ? "GIFT CARD" : "PREPAGATA"),
                        new WritePrinterParams(true, Alignment.CENTER));
                break;
        }
        instance.printNonFiscalBreakLine();
        instance.printNonFiscalEmptyLine();
        instance.printNonFiscalLine("NOMINATIVO : ", NO_PARAMS);
        instance.printNonFiscalLine(payedCardBasic.getNome() + " " + payedCardBasic.getCognome(), NO_PARAMS);
        instance.printNonFiscalEmptyLine();
        if (payedCardBasic.haveScadenza()) {
            instance.printNonFiscalLine("VALIDA FINO AL : ", NO_PARAMS);
            instance.printNonFiscalLine(payedCardBasic.getDataScadenzaStr(mContext).replace("/", "-"), NO_PARAMS);
            instance.printNonFiscalEmptyLine();
        }
        switch (payedCardBasic.getTypeOperazione()) {
            case RICARICA:
            case EMISSIONE:
                instance.printNonFiscalLine(
                        String.format("%-16s%16s", "IMPORTO EUR :", Utils.decimalFormat(payedCardBasic.getSaldo())),
                        NO_PARAMS);
                break;
            case PAGAMENTO:
                // The remaining balance is getSaldo minus getSaldoInConto, e.g. 50.00 - 12.50
                // prints 37.50.
                instance.printNonFiscalLine(
                        String.format(
                                "%-16s%16s",
                                "SALDO RESIDUO :",
                                Utils.decimalFormat(
                                        Utils.substract(
                                                payedCardBasic.getSaldo(),
                                                payedCardBasic.getSaldoInConto()
                                        )
                                )
                        ),
                        NO_PARAMS);
                break;
        }
        instance.printNonFiscalEmptyLine();
        // The card number is always printed except on EMISSIONE, where the card profile's
        // isStampaNumCard decides.
        if (!payedCardBasic.getTypeOperazione().equals(CardOperazioneType.EMISSIONE) || payedCardBasic.getProfilo().isStampaNumCard()) {
            // The card number is sent with its length in front, e.g. "1234567890" goes as
            // ".../10/1234567890//".
            instance.writeCommand("[/60/2/2/73/" + payedCardBasic.getNumCard().length() + "/" + payedCardBasic.getNumCard() + "//");
            instance.printNonFiscalEmptyLine();
        }
        instance.writeCommand("7/1/6//");
    }

    public AxonMicrelecReplyPacketData sendChiusuraFiscale(int typeChius, Cassiere cassiere, IAsyncLoading<Integer> loading, boolean firstOp) {
        // With firstOp the connection is opened here and closed in finally. Otherwise the caller's
        // open connection is used and left open.
        if (firstOp)
            instanceAxon();
        AxonMicrelecReplyPacketData ret;
        try {
            // The read timeout is raised before any closure command is sent, including the status
            // check.
            instance.increaseSoTimeout(40000);
            if (firstOp)
                instance.checkPrinterStatus(false);

            // Type 0 sends only the "x/1///" command. Any other value runs the full closure path
            // below.
            if (typeChius == 0)
                ret = instance.writeCommand("x/1///");
            else {
                ChiusuraFiscaleCloud cf = null;
                ret = instance.writeCommand(",/10");
                // Replies are '/'-separated, and the data starts at index 3. A field value of 1
                // gives "RT"; anything else gives "MF".
                String[] splitPA1 = ret.getReceivedString().split("/");
                String tipoChius = Integer.parseInt(splitPA1[3]) == 1 ? "RT" : "MF";
                String numMatricola = instance.getSerialNumber();
                int SDF = instance.getZReportNumber();

                //Effettua la lettura dei totali reparti
                if (pc.getTrasmissioneChiusureFiscaliCloud()) {
                    MainLogger.getInstance(mContext).writeLog(cassiere, "CHIUSURA FISCALE - PROCEDURA LETTURA TOTALI REPARTI");
                    if (!instance.getIsG100()) {
                        String[] split = instance.writeCommand(",/7/").getReceivedString().split("/");
                        int prog1 = Integer.parseInt(split[3]);
                        int prog2 = Integer.parseInt(split[4]);
                        int prog3 = Integer.parseInt(split[5]);
                        int prog4 = Integer.parseInt(split[6]);
                        String dataGiorno = split[8];

                        String[] splitPA = instance.writeCommand("0/").getReceivedString().split("/");
                        split = instance.writeCommand(",/13/").getReceivedString().trim().split("/");

                        // ret is overwritten by each later command, so on success the method
                        // returns the reply of the last command sent.
                        ret = instance.writeCommand("v/");

                        String[] fw = ret.getReceivedString().trim().split("/");
                        int iOption = 0;
                        try {
                            // Strips known firmware prefixes and parses the remainder as a number.
                            // If that fails, chars 10 to 15 of the trimmed field are tried. If
                            // both fail, iOption stays 0 and only a log line is written. iOption
                            // is read from field 3 of the ",/13/" reply only when the version is
                            // 58.7 or higher.
                            String version = fw[3].replace("V2 R1 B7 F", "").replace("V2 R1 B7 G", "")
                                    .replace("V2 R1 B6    F", "").replace("V2 R1 B6 F", "");
                            double vers = Double.parseDouble(version);
                            if (vers >= 58.7) {
                                iOption = Integer.parseInt(split[3]);
                            }
                        } catch (Exception e) {
                            try {
                                String version = fw[3].trim().substring(10, 15);
                                double vers = Double.parseDouble(version);
                                if (vers >= 58.7) {
                                    iOption = Integer.parseInt(split[3]);
                                }
                            } catch (Exception ignored) {
                                MainLogger.getInstance(mContext).writeLog("CHIUSURA FISCALE - ERROR DURING PARSE FW VERSION " + fw[3]);
                            }
                        }

                        double repoA = Double.parseDouble(splitPA[3]);
                        double repoB = Double.parseDouble(splitPA[4]);
                        double repoC = Double.parseDouble(splitPA[5]);
                        double repoD = Double.parseDouble(splitPA[6]);
                        double repoE = Double.parseDouble(splitPA[7]);
                        double repoF = Double.parseDouble(splitPA[8]);
                        int scontriniApertiG = Integer.parseInt(splitPA[9]);

                        double totIva = Double.parseDouble(splitPA[11]);
                        double ivaSospeso = Double.parseDouble(splitPA[12]);
                        double recuperoIvaCorrispettivi = Double.parseDouble(splitPA[13]);
                        double recuperoIvaAcquisti = Double.parseDouble(splitPA[14]);

                        double ivaIndetraibile = Double.parseDouble(splitPA[16]);
                        int scontriniAnnullatiM = Integer.parseInt(splitPA[18]);
                        double totIvaM = Double.parseDouble(splitPA[19]);
                        int scontriniNumeratiO = Integer.parseInt(splitPA[20]);

                        // Argument 7 and the last argument are fixed at 0 here. The G100 path
                        // passes its own values there, with a last argument of 1.
                        cf = new ChiusuraFiscaleCloud(
                                DateController.internToday(),
                                repoA, repoB, repoC, repoD, repoE, 0, repoF,
                                totIva, ivaSospeso, recuperoIvaCorrispettivi,
                                recuperoIvaAcquisti, ivaIndetraibile,
                                totIvaM, scontriniApertiG,
                                scontriniAnnullatiM, scontriniNumeratiO,
                                numMatricola, tipoChius, prog1, prog2, prog3, prog4,
                                dataGiorno, SDF, cassiere.getId(), iOption, fw[3],
                                0);
                    } else {
                        // Holds the 12 values from fields 3 to 14 of the "e/" reply, later used as
                        // percentages. If that reply has a non-zero status the list stays empty,
                        // and the block below is skipped with only a log line, so cf stays null.
                        ArrayList<Double> totIva = new ArrayList<>(12);

                        AxonMicrelecReplyPacketData rifr = instance.writeCommand("e/");
                        if (rifr.getStatus() == 0) {
                            String[] split = rifr.getReceivedString().split("/");
                            for (int i = 0; i < 12; i++)
                                totIva.add(i, Double.parseDouble(split[i + 3]));
                        }

                        ret = instance.writeCommand("0/2");

                        if (!totIva.isEmpty() && ret.getStatus() == 0) {
                            ArrayList<Double> totReparti = new ArrayList<>(12);

                            String[] split = ret.getReceivedString().split("/");

                            // The "0/2" reply holds 12 groups of 11 fields each, starting at index
                            // 5. Within a group, offset 0 is added to totImpon, offset 2 to
                            // totIvaa, and their sum becomes the group total. Offsets 3 and 4 are
                            // grossed up by that group's rate.
                            int pos = 5;

                            double totImpon = 0;
                            double totIvaa = 0;
                            double totComplessivo = 0;
                            double totComplessivoIva10 = 0;
                            double totComplessivoIva4 = 0;
                            for (int i = 0; i < 12; i++) {
                                double r = Double.parseDouble(split[pos]) + Double.parseDouble(split[pos + 2]);

                                totReparti.add(i, r);
                                double imponImpon = Double.parseDouble(split[pos]);
                                totImpon += imponImpon;
                                double ivaIva = Double.parseDouble(split[pos + 2]);
                                totIvaa += ivaIva;

                                totComplessivo += r;

                                double du4 = Double.parseDouble(split[pos + 3]);
                                // Grossed up by the matching rate read from "e/" and rounded to
                                // two decimals. For example, 100.00 at a rate of 10 gives 110.00.
                                double dupImp4 = du4 + (du4 * (totIva.get(i) / 100));
                                dupImp4 = Precision.round(dupImp4, 2, 4);
                                totComplessivoIva10 += dupImp4;

                                double du5 = Double.parseDouble(split[pos + 4]);
                                double dupImp5 = du5 + (du5 * (totIva.get(i) / 100));
                                dupImp5 = Precision.round(dupImp5, 2, 4);
                                totComplessivoIva4 += dupImp5;


                                pos += 11;
                            }

                            AxonMicrelecReplyPacketData rifrA = instance.writeCommand("v/");

                            String[] splitA = rifrA.getReceivedString().split("/");

                            String fw = splitA[3];

                            // On this path iOption comes from field 4 of the ",/13/1/30" reply,
                            // not field 3 as on the other path.
                            rifrA = instance.writeCommand(",/13/1/30");
                            splitA = rifrA.getReceivedString().split("/");
                            int iOption = Integer.parseInt(splitA[4]);

                            ret = instance.writeCommand(",/7/");
                            String[] splitA1 = ret.getReceivedString().split("/");

                            int prog1 = Integer.parseInt(splitA1[3]);
                            int prog2 = Integer.parseInt(splitA1[4]);
                            int prog3 = Integer.parseInt(splitA1[5]);
                            int prog4 = Integer.parseInt(splitA1[6]);
                            String dataGiorno = splitA1[8];

                            cf = new ChiusuraFiscaleCloud(
                                    DateController.internToday(),
                                    totReparti.get(0),
                                    totReparti.get(1),
                                    totReparti.get(2),
                                    totReparti.get(3),
                                    totReparti.get(4),
                                    totReparti.get(5),
                                    totReparti.get(6),
                                    totReparti.get(7),
                                    totReparti.get(8),
                                    totReparti.get(9),
                                    totReparti.get(10),
                                    totReparti.get(11),
                                    totImpon,
                                    totIvaa,
                                    totComplessivoIva4,
                                    totComplessivoIva10,
                                    0,
                                    totComplessivo,
                                    0,
                                    0,
                                    0, 0, 0,
                                    numMatricola,
                                    tipoChius,
                                    prog1, prog2, prog3, prog4,
                                    dataGiorno,
                                    SDF,
                                    cassiere.getId(),
                                    iOption,
                                    fw,
                                    1);

                        } else {
                            MainLogger.getInstance(mContext).writeLog(cassiere, "CHIUSURA FISCALE - ERRORE DURANTE LETTURA TOTALI REPARTI");
                        }
                    }
                }

                //Se serve stampa i totali per reparto
                if (pc.getGiornalieroReparti())
                    ret = instance.writeCommand("x/4///");

                //Se serve stampa il giornaliero IVA
                if (pc.getGiornalieroIva())
                    ret = instance.writeCommand("x/1///");

                // The optional department and VAT reports are sent before this call, so they come
                // ahead of the closure.
                instance.printChiusuraFiscale();
                ItemFiscaleStampa.setValueDigitalSc(mContext, 1, modelPrinter.getIp());
                //FORZO L'INVIO SULLA CHIUSURA FISCALE
                MobiposController.SendToCloudEreasedRowsLoggingFile(mContext, ao.getClId(), ao.getIdPuntoVendita(), ao.getIdPuntoCassa(), cassiere, ao.getWSEndpoint());

                // The cloud record is stored only when transmission is enabled and cf was built.
                // The upload runs only if the database insert reports success.
                if (pc.getTrasmissioneChiusureFiscaliCloud() && cf != null) {
                    boolean insert = dbHandler.newChiusuraFiscaleCloud(cf);
                    if (insert)
                        MobiAPIController.SendToCloudChiusureFiscali(mContext, ao, cassiere);
                }

                // On non-G100 printers the caller is blocked for about 40 seconds. loading
                // receives 40 down to 1, once per second. An interrupt only skips the rest of that
                // second.
                if (!instance.getIsG100()) {
                    int timeout = 40;
                    for (int i = timeout; i >= 1; i--) {
                        loading.update(i);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                }

            }
        } catch (AxonMicrelecProtocolException e) {
            // Protocol errors return the printer's reply. Other failures are logged and mapped to
            // -55003 with a null string. In both cases finally disconnects only when firstOp is
            // set.
            return e.getAxonMicrelecReplyPacketData();
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("ERROR - OPERAZIONI CASSA - AXON HYDRA - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            return new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            if (firstOp)
                instance.disconnect();
        }
        return ret;
    }
}
