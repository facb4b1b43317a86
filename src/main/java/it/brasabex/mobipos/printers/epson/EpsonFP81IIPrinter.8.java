package it.brasabex.mobipos.printers.epson;

import android.content.Context;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.library.printerlibrary.epson.EpsonFP81IIProtocol;
import it.brasabex.library.printerlibrary.epson.EpsonFP81IIReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.Intestazione;
import it.brasabex.mobipos.models.ItemResocontoUm;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.epayment.ChiusuraPOSResult;
import it.brasabex.mobipos.models.filters.FilterItemMovimentiScarto;
import it.brasabex.mobipos.models.magazzino.Scarto;
import it.brasabex.mobipos.models.magazzino.ScartoRiga;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/*
 * Implementazione di Pos stampante EPSON FP81II
 */
public class EpsonFP81IIPrinter {

    private final Context mContext;
    private final EpsonFP81IIProtocol epsonProtocol;
    private final PuntoVendita pv;
    private final PuntoCassa pc;
    private final ActivationObject ao;

    public String GetRTMode() {
        return epsonProtocol.rtMode();
    }

    public String GetMatricola() {
        return epsonProtocol.getMatricola();
    }

    /**
     * Always sends a plain Z report, whatever the daily department or VAT flags say, and does no
     * cloud upload. The CF branch of SendMessage differs on both counts.
     */
    public void ZReport() {

        try {

            String XMLDATA = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<s:Body>" +
                    "<printerFiscalReport>" +
                    "<printZReport operator=\"1\" />" +
                    "</printerFiscalReport>" +
                    "</s:Body>" +
                    "</s:Envelope>";

            // The reply is read but not returned, and any exception stops here, so the caller gets
            // no result either way.
            this.epsonProtocol.sendCommandToPrinter(XMLDATA).getStatus();
        } catch (Exception ignored) {
        }

    }

    public int GetNumberOfRTFilesToSend() {
        return this.epsonProtocol.getNumberRtFileToSend();
    }

    public boolean hasRoundingMethod() {
        return this.epsonProtocol.arrotondamentoAttivo();
    }

    public int NoWorkingPeriod() {
        return this.epsonProtocol.periodoInattivo();
    }

    public int GetZReport() {
        // Adds one to the count the protocol reports, so a reading of 41 returns 42.
        return (this.epsonProtocol.getZReport() + 1);
    }

    /**
     * Prints the receipt footer as its own non-fiscal document. Only the first footer line can
     * become a QR code or barcode, chosen by its behaviour; lines two to five are always centred
     * text.
     */
    public void stampaPiePaginaScontrinoFiscale(Intestazione i) {

        try {

            StringBuilder xmlData = new StringBuilder();

            xmlData.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            xmlData.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            xmlData.append("<s:Body>");
            xmlData.append("<printerNonFiscal>");
            xmlData.append("<beginNonFiscal operator=\"1\" />");

            // With no header object the printer still gets an empty begin/end non-fiscal pair.
            if (i != null) {
                // StringUtils.isEmpty only skips null or zero-length text, so a line of spaces is
                // still printed.
                if (i.getPie1() != null && !StringUtils.isEmpty(i.getPie1().getPie())) {

                    switch (i.getPie1().getBehaviour()) {
                        case 1: // QR CODE
                            // Every '&' is removed from the QR payload, because a bare ampersand
                            // would break the XML attribute.
                            xmlData.append("<printBarCode operator=\"1\" "
                                    + "qRCodeAlignment=\"1\" qRCodeSize =\"8\" qRCodeErrorCorrection=\"2\" "
                                    + "codeType=\"QRCODE1\" code=\"")
                                    .append(i.getPie1().getPie().replace("&", ""))
                                    .append("\" />");
                            // Two empty lines follow the QR code to leave room below it.
                            xmlData.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
                            xmlData.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
                            break;
                        case 2: // BARCODE 128
                            xmlData.append("<printBarCode operator=\"1\" position=\"80\" width=\"2\" "
                                    + "height=\"66\" hRIPosition=\"1\" hRIFont=\"B\" codeType=\"CODE128\" "
                                    + "code=\"{A")
                                    .append(i.getPie1().getPie())
                                    .append("\" />");
                            xmlData.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
                            break;
                        default:
                            // Font 2 lines are 46 wide: the text is cut to 46 characters, then
                            // centred. A 50-character footer keeps its first 46; a 10-character
                            // one gets padded to 46.
                            xmlData.append("<printNormal operator=\"1\" font=\"2\" "
                                    + "data=\"")
                                    .append(Utils.centerString(Utils.substring(i.getPie1().getPie(), 46), 46))
                                    .append("\" />");
                            break;
                    }

                }
                if (i.getPie2() != null && !StringUtils.isEmpty(i.getPie2().getPie())) {
                    xmlData.append("<printNormal operator=\"1\" font=\"2\" "
                            + "data=\"")
                            .append(Utils.centerString(Utils.substring(i.getPie2().getPie(), 46), 46))
                            .append("\" />");
                }
                if (i.getPie3() != null && !StringUtils.isEmpty(i.getPie3().getPie())) {
                    xmlData.append("<printNormal operator=\"1\" font=\"2\" "
                            + "data=\"")
                            .append(Utils.centerString(Utils.substring(i.getPie3().getPie(), 46), 46))
                            .append("\" />");
                }
                if (i.getPie4() != null && !StringUtils.isEmpty(i.getPie4().getPie())) {
                    xmlData.append("<printNormal operator=\"1\" font=\"2\" "
                            + "data=\"")
                            .append(Utils.centerString(Utils.substring(i.getPie4().getPie(), 46), 46))
                            .append("\" />");
                }
                if (i.getPie5() != null && !StringUtils.isEmpty(i.getPie5().getPie())) {
                    xmlData.append("<printNormal operator=\"1\" font=\"2\" "
                            + "data=\"")
                            .append(Utils.centerString(Utils.substring(i.getPie5().getPie(), 46), 46))
                            .append("\" />");
                }
            }

            xmlData.append("<endNonFiscal operator=\"1\" />");
            xmlData.append("</printerNonFiscal>");
            xmlData.append("</s:Body>");
            xmlData.append("</s:Envelope>");

            this.epsonProtocol.sendCommandToPrinter(xmlData.toString()).getStatus();

        } catch (Exception ex) {
            MainLogger.getInstance(mContext).writeLog("MOVIMENTI SCARTO ACTIVITY - PRINT WASTE MOVEMENT - STAMPANTE EPSON FP81II - ERROR " + ex.getMessage());
        }

    }

    /**
     * Returns only printNormal/displayText elements, without envelope or begin/end tags, so
     * callers can join several bodies into one document. On an exception it returns "", and the
     * caller's document stays well-formed but lacks this body.
     */
    private String stampaCorpoMovimentoScarto(Scarto scarto) {
        try {

            StringBuilder sb = new StringBuilder();

            if (scarto.getScartoCausale() != null) {
                sb.append("<printNormal operator=\"1\" font=\"1\" data=\"Causale : ")
                        .append(scarto.getScartoCausale().getDescrizione())
                        .append("\" />");
            }

            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(mContext.getResources().getString(R.string.scarto24))
                    .append(" : ")
                    .append(scarto.getId())
                    .append("\" />");

            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(mContext.getResources().getString(R.string.scarto25))
                    .append(" : ")
                    .append(DateController.getInstance(mContext).toCurrentPattern(scarto.getData()))
                    .append("\" />");

            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(mContext.getResources().getString(R.string.casher))
                    .append(" : ")
                    .append(scarto.getNominativoCassiere())
                    .append("\" />");

            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(mContext.getResources().getString(R.string.scarto27))
                    .append(" : ")
                    .append(pv.getDescrizione())
                    .append("\" />");

            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(mContext.getResources().getString(R.string.scarto28))
                    .append(" : ")
                    .append(pc.getDescrizione())
                    .append("\" />");

            // The 48 dashes match the font 1 line width. Header columns are 26+4+7+9 = 46
            // characters.
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");

            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-26s", mContext.getResources().getString(R.string.scarto29)))
                    .append(String.format("%-4s", mContext.getResources().getString(R.string.scarto30)))
                    .append(String.format("%7s", mContext.getResources().getString(R.string.scarto31)))
                    .append(String.format("%9s", "TOTALE"))
                    .append("\" />");

            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");

            // Totals are keyed by the unit string exactly as given, so case variants form separate
            // groups.
            Map<String, ItemResocontoUm> um = new HashMap<>();
            for (ScartoRiga sr : scarto.getRigheScarto()) {
                // "MR" rows get a "* " prefix, which counts toward the 26-character description
                // limit. The unit and numeric columns are padded but never cut. Quantity is
                // rounded half-up to 3 decimals, the total to 2, and then the '.' is swapped for
                // the device decimal separator.
                sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                        .append(String.format("%-26s", Utils.substring((sr.getTipo().equalsIgnoreCase("MR") ? "* " : "") + sr.getDescrizioneProdotto(), 26)))
                        .append(String.format("%-4s", sr.getUom()))
                        .append(Utils.replaceChar(String.format("%7s", Precision.round(sr.getQty(), 3, BigDecimal.ROUND_HALF_UP)), ".", DigitUtils.getDecimalSeparator()))
                        .append(Utils.replaceChar(String.format("%7s", Precision.round(sr.getTotale(), 2, BigDecimal.ROUND_HALF_UP)), ".", DigitUtils.getDecimalSeparator()))
                        .append("\" />");
                if (um.containsKey(sr.getUom())) {
                    // Each row replaces the unit's entry with a new one holding the running sums.
                    // For example, 2 kg at 3.00 plus 1.5 kg at 2.00 gives 3.5 kg at 5.00.
                    um.put(sr.getUom(), new ItemResocontoUm(um.get(sr.getUom()).getQty() + sr.getQty(), um.get(sr.getUom()).getTotale() + sr.getTotale()));
                } else {
                    um.put(sr.getUom(), new ItemResocontoUm(sr.getQty(), sr.getTotale()));
                }
            }

            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");

            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-30s", mContext.getResources().getString(R.string.scarto32)))
                    .append(String.format("%7s", mContext.getResources().getString(R.string.scarto31)))
                    .append(String.format("%9s", "TOTALE"))
                    .append("\" />");

            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");

            // HashMap order is unspecified, so the per-unit summary lines can come out in any
            // order.
            for (Map.Entry<String, ItemResocontoUm> entry : um.entrySet()) {
                sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                        .append(String.format("%-30s", entry.getKey()))
                        .append(Utils.replaceChar(String.format("%7s", Precision.round(entry.getValue().getQty(), 3, BigDecimal.ROUND_HALF_UP)), ".", DigitUtils.getDecimalSeparator()))
                        .append(Utils.replaceChar(String.format("%7s", Precision.round(entry.getValue().getTotale(), 2, BigDecimal.ROUND_HALF_UP)), ".", DigitUtils.getDecimalSeparator()))
                        .append("\" />");
            }

            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");

            // Writes a blank to the display, replacing the progress message shown at the start.
            sb.append("<displayText operator=\"1\" font=\"1\" data=\" \"/>");

            return sb.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Builds one non-fiscal document for all the waste movements. An empty list still prints the
     * title, the period and the terminal line.
     */
    public EpsonFP81IIReplyPacketData PrintReportScartiInPeriod(ArrayList<Scarto> scartiResult, Cassiere op, FilterItemMovimentiScarto moviF) {

        try {

            StringBuilder xmlData = new StringBuilder();

            xmlData.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            xmlData.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            xmlData.append("<s:Body>");
            xmlData.append("<printerNonFiscal>");
            xmlData.append("<beginNonFiscal operator=\"1\" />");
            xmlData.append("<displayText operator=\"1\" data=\"Stampa movimento di scarto in corso...\"/>");
            // The dates are compared as strings, ignoring case. When they match, a single "DEL"
            // heading is printed instead of a DAL/AL line.
            if (moviF.getDal().equalsIgnoreCase(moviF.getAl())) {
                xmlData.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                        .append(Utils.centerString(mContext.getResources().getString(R.string.scarto23), 46))
                        .append(" DEL ")
                        .append(DateController.getInstance(mContext).toCurrentPatternData(moviF.getDal()))
                        .append("\" />");
            } else {
                xmlData.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                        .append(Utils.centerString(mContext.getResources().getString(R.string.scarto23), 46))
                        .append("\" />");

                xmlData.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                        .append("DAL ")
                        .append(DateController.getInstance(mContext).toCurrentPatternData(moviF.getDal()))
                        .append(" AL ")
                        .append(DateController.getInstance(mContext).toCurrentPatternData(moviF.getAl()))
                        .append("\" />");
            }

            for (Scarto scarto : scartiResult) {
                xmlData.append(stampaCorpoMovimentoScarto(scarto));
            }

            xmlData.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(mContext.getResources().getString(R.string.filTermCash)).append("\" />");

            // IDs are left-padded with zeros: point of sale 7, till 12 and operator 345 give
            // "0007-0012-00000345". Longer IDs are not cut.
            xmlData.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%4s", pv.getId()).replace(' ', '0'))
                    .append("-")
                    .append(String.format("%4s", pc.getId()).replace(' ', '0'))
                    .append("-")
                    .append(String.format("%8s", op.getId()).replace(' ', '0'))
                    .append("\" />");

            xmlData.append("<displayText operator=\"1\" font=\"1\" data=\" \"/>");

            xmlData.append("<endNonFiscal operator=\"1\" />");
            xmlData.append("</printerNonFiscal>");
            xmlData.append("</s:Body>");
            xmlData.append("</s:Envelope>");
            return this.epsonProtocol.sendCommandToPrinter(xmlData.toString());
        } catch (Exception ex) {
            MainLogger.getInstance(mContext).writeLog("MOVIMENTI SCARTO ACTIVITY - PRINT WASTE MOVEMENT - STAMPANTE EPSON FP81II - ERROR " + ex.getMessage());
            // The code -100 with success=false marks a failure inside this class rather than a
            // printer reply.
            return new EpsonFP81IIReplyPacketData(false, "", -100, "", 0);
        }

    }

    public EpsonFP81IIReplyPacketData stampaMovimentoScarto(Scarto scarto, Cassiere op) {
        try {

            StringBuilder xmlData = new StringBuilder();

            xmlData.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            xmlData.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            xmlData.append("<s:Body>");
            xmlData.append("<printerNonFiscal>");
            xmlData.append("<beginNonFiscal operator=\"1\" />");
            xmlData.append("<displayText operator=\"1\" data=\"Stampa movimento di scarto in corso...\"/>");
            xmlData.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                    .append(Utils.centerString(mContext.getResources().getString(R.string.scarto23), 46))
                    .append("\" />");

            xmlData.append(stampaCorpoMovimentoScarto(scarto));

            xmlData.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(mContext.getResources().getString(R.string.filTermCash))
                    .append("\" />");
            xmlData.append("<printNormal operator=\"1\" font=\"1\" data=\"");
            xmlData.append(String.format("%4s", pv.getId()).replace(' ', '0'))
                    .append("-")
                    .append(String.format("%4s", pc.getId()).replace(' ', '0'))
                    .append("-")
                    .append(String.format("%8s", op.getId()).replace(' ', '0'))
                    .append("\" />");
            xmlData.append("<displayText operator=\"1\" font=\"1\" data=\" \"/>");
            xmlData.append("<endNonFiscal operator=\"1\" />");
            xmlData.append("</printerNonFiscal>");
            xmlData.append("</s:Body>");
            xmlData.append("</s:Envelope>");
            return this.epsonProtocol.sendCommandToPrinter(xmlData.toString());
        } catch (Exception ex) {
            MainLogger.getInstance(mContext).writeLog("MOVIMENTI SCARTO ACTIVITY - PRINT WASTE MOVEMENT - STAMPANTE EPSON FP81II - ERROR " + ex.getMessage());
            return new EpsonFP81IIReplyPacketData(false, "", -100, "", 0);
        }
    }

    /**
     * Each closure result goes out as its own non-fiscal document. Sending stops at the first null
     * or unsuccessful reply, and the last reply is returned, so a null from the protocol reaches
     * the caller. An empty list returns the initial success reply.
     */
    public EpsonFP81IIReplyPacketData PrintChiusuraPos(ArrayList<ChiusuraPOSResult> l) {

        try {

            EpsonFP81IIReplyPacketData rep = new EpsonFP81IIReplyPacketData(true, "", 0, "", 0);

            for (ChiusuraPOSResult res : l) {
                StringBuilder xmlData = new StringBuilder();
                xmlData.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                xmlData.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
                xmlData.append("<s:Body>");
                xmlData.append("<printerNonFiscal>");
                xmlData.append("<beginNonFiscal operator=\"1\" />");
                xmlData.append("<displayText operator=\"1\" data=\"Stampa Chiusura pos...\"/>");
                // Any result other than "OK" (any case) prints one fixed error line instead of the
                // receipt.
                if (res.getResultOfTransaction().equalsIgnoreCase("OK")) {
                    // Splitting on three newlines first drops those blank runs. "A\n\n\nB" prints
                    // two lines, while "A\n\nB" prints A, an empty line and B. Lines longer than
                    // 46 are centred but not cut.
                    String[] b = res.getReceipt().split("\\n\\n\\n");
                    for (String aB : b) {
                        String[] c = aB.split("\\n");
                        for (String aC : c) {
                            xmlData.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                                    .append(Utils.centerString(aC, 46)).append("\" />");
                        }
                    }
                } else {
                    xmlData.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(Utils.centerString("Errore nella risposta del pos ! ", 46))
                            .append("\" />");
                }

                xmlData.append("<displayText operator=\"1\" font=\"1\" data=\" \"/>");
                xmlData.append("<endNonFiscal operator=\"1\" />");
                xmlData.append("</printerNonFiscal>");
                xmlData.append("</s:Body>");
                xmlData.append("</s:Envelope>");
                rep = this.epsonProtocol.sendCommandToPrinter(xmlData.toString());

                if (rep == null)
                    break;

                if (!rep.isSuccess())
                    break;

            }

            return rep;
        } catch (Exception ex) {
            MainLogger.getInstance(mContext).writeLog("MOVIMENTI SCARTO ACTIVITY - PRINT WASTE MOVEMENT - STAMPANTE EPSON FP81II - ERROR " + ex.getMessage());
            return new EpsonFP81IIReplyPacketData(false, "", -100, "", 0);
        }

    }

    /**
     * Builds one printer command from a type code. An unknown code sends an envelope with an empty
     * body.
     */
    public EpsonFP81IIReplyPacketData SendMessage(Cassiere log, String typeCommand, String msg1, String msg2) {
        try {

            StringBuilder strData = new StringBuilder();

            strData.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            strData.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            strData.append("<s:Body>");

            switch (typeCommand) {
                case "ANL":
                    strData.append("<printerCommand>");
                    strData.append("<resetPrinter operator=\"1\" />");
                    strData.append("</printerCommand>");
                    break;
                case "FND":
                case "VRS":
                    strData.append("<printerCommand>");
                    // FND and VRS both record cash in. A msg2 of "contanti" (any case) maps to
                    // cash, and anything else to cheque. msg1 goes into the amount attribute as
                    // given, with no formatting or escaping.
                    strData.append("<printRecCash operator=\"1\" direction=\"in\" form=\"")
                            .append(msg2.equalsIgnoreCase("contanti") ? "cash" : "cheque")
                            .append("\" amount=\"")
                            .append(msg1).append("\" />");
                    strData.append("</printerCommand>");
                    break;
                case "PRL":
                    strData.append("<printerCommand>");
                    strData.append("<printRecCash operator=\"1\" direction=\"out\" form=\"")
                            .append(msg2.equalsIgnoreCase("contanti") ? "cash" : "cheque")
                            .append("\" amount=\"")
                            .append(msg1).append("\" />");
                    strData.append("</printerCommand>");
                    break;
                case "APC":
                    strData.append("<printerCommand>");
                    strData.append("<openDrawer operator=\"1\" />");
                    strData.append("</printerCommand>");
                    break;
                case "MSG":
                    strData.append("<printerCommand>");

                    // Escaping happens before padding, so an '&' counts as five characters toward
                    // the 20. "A&B" becomes 7 characters plus 13 spaces. Text longer than 20 is
                    // not cut.
                    strData.append("<displayText operator=\"1\" data=\"")
                            .append(String.format("%20s", Utils.replaceChar(msg1, "&", "&amp;")))
                            .append(String.format("%20s", Utils.replaceChar(msg2, "&", "&amp;")))
                            .append("\" />");

                    strData.append("</printerCommand>");
                    break;
                case "GDFE":
                    strData.append("<printerCommand>");

                    // Each message must have at least 6 characters, read in pairs as day, month
                    // and year. A shorter string throws, and the catch below returns the -100
                    // reply.
                    char a[] = msg1.toCharArray();
                    char b[] = msg2.toCharArray();

                    strData.append("<printContentByDate operator=\"1\" dataType=\"0\" fromDay=\"")
                            .append(a[0])
                            .append(a[1])
                            .append("\" fromMonth=\"").append(a[2]).append(a[3])
                            .append("\" fromYear=\"").append(a[4]).append(a[5])
                            .append("\" toDay=\"").append(b[0]).append(b[1])
                            .append("\" toMonth=\"").append(b[2]).append(b[3])
                            .append("\" toYear=\"").append(b[4]).append(b[5])
                            .append("\" />");

                    strData.append("</printerCommand>");
                    break;
                case "CF":
                    // A msg1 that is null, empty or zero asks for an X report; any other number
                    // asks for a closing report.
                    if (Utils.zeroIfNullOrEmptyToInt(msg1) == 0) {
                        strData.append("<printerFiscalReport>");
                        strData.append("<printXReport operator=\"1\" />");
                        strData.append("</printerFiscalReport>");
                    } else {
                        strData.append("<printerFiscalReport>");
                        // Either daily flag switches to the combined X+Z report.
                        if (pc.getGiornalieroReparti() || pc.getGiornalieroIva()) {
                            strData.append("<printXZReport operator=\"1\" />");
                        } else {
                            strData.append("<printZReport operator=\"1\" />");
                        }
                        strData.append("</printerFiscalReport>");
                    }
                    // The upload runs in both branches and before the printer command is sent, so
                    // it happens even when printing then fails.
                    MobiposController.SendToCloudEreasedRowsLoggingFile(mContext, ao.getClId(), ao.getIdPuntoVendita(), ao.getIdPuntoCassa(), log, ao.getWSEndpoint());
                    break;
            }

            strData.append("</s:Body>");
            strData.append("</s:Envelope>");

            // A null reply makes the log line throw, which also ends in the -100 reply below.
            EpsonFP81IIReplyPacketData r = this.epsonProtocol.sendCommandToPrinter(strData.toString());
            MainLogger.getInstance(mContext).writeLog(" COMPLETE -  SEND COMMAND EPSON FP81II - " + r.getCode() + " - " + r.getStatus());
            return r;
        } catch (Exception ex) {
            MainLogger.getInstance(mContext).writeLog("ERROR - SEND COMMAND EPSON FP81II - " + ex.getMessage() + " - " + Arrays.toString(ex.getStackTrace()));
            return new EpsonFP81IIReplyPacketData(false, "", -100, "", 0);
        }
    }
}
