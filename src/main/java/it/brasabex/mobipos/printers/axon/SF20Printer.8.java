package it.brasabex.mobipos.printers.axon;

import android.content.Context;
import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocolException;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.library.printerlibrary.axon.IAxonMicrelecProtocol;
import it.brasabex.mobipos.evalue.TypeOperationStampaDrawer;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.configurazione.drawer.ItemDenominationStampa;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;

import org.apache.commons.lang3.StringUtils;

/**
 * Drives an SF20 printer through IAxonMicrelecProtocol. Every public method connects through
 * instanceAxon() and disconnects in its finally block. No method throws. A protocol error comes
 * back as the printer's own reply data. Any other exception is logged and turned into status
 * -55003 with null data.
 */
public class SF20Printer {

    private final IAxonMicrelecProtocol instance;
    private final Context mContext;

    private final PuntoCassa pc;

    private final ModelPrinter modelPrinter;

    private static final WritePrinterParams NO_PARAMS = new WritePrinterParams();
    private static final WritePrinterParams NO_PARAMS_CENTER = new WritePrinterParams(WritePrinterParams.Alignment.CENTER);
    private static final WritePrinterParams BOLD_PARAMS = new WritePrinterParams(true);

    private final SimpleDateFormat format, parseFormat, formatHour;

    public AxonMicrelecReplyPacketData sendCommand(String operationType, String value) {
        AxonMicrelecReplyPacketData dataReturn;
        try {
            instanceAxon();
            // ANL and CL skip the status check, and the test ignores case. The switch below is
            // case-sensitive, though, so only exact upper-case names reach a command. Anything
            // else, including a lower-case "anl", falls to the default and returns -55003.
            if (!(operationType.equalsIgnoreCase("ANL") || operationType.equalsIgnoreCase("CL"))) //Verifica stato stampante tranne per ANL/CL
                instance.checkPrinterStatus();
            switch (operationType) {
                case "CL":
                    dataReturn = instance.writeCommand(")/118/0");
                    return dataReturn;
                case "DL":
                    dataReturn = instance.writeCommand("\\/96/0///1234567890//////////////");
                    return dataReturn;
                case "ANL":
                    dataReturn = instance.writeCommand("+/");
                    return dataReturn;
                case "ERF":
                    // The series is right-padded with spaces to at least 3 characters, then six
                    // zeros are appended. For example, a series part "AB" gives the argument "AB
                    // 000000".
                    String newStartingDocument = StringUtils.rightPad(Utils.substring(pc.getSerieFatturaScontrino(), 3), 3, " ") + StringUtils.leftPad(String.valueOf(0), 6, "0");
                    dataReturn = instance.writeCommand("I/" + newStartingDocument + "/1/");
                    return dataReturn;
                case "RCFNUM":
                    // The printer status is checked a second time here and that reply is returned.
                    // The command below is sent without waiting, so its outcome never reaches the
                    // caller. The same value is sent in both fields.
                    AxonMicrelecReplyPacketData ret = instance.checkPrinterStatus();
                    instance.writeCommandWithoutResponse("@/6/" + value + "/" + value + "/////1/");
                    return ret;
                case "RCFDATA":
                    ret = instance.checkPrinterStatus();
                    instance.writeCommandWithoutResponse("@/7/////" + value + "/" + value + "/1/");
                    return ret;
                case "APC":
                    dataReturn = instance.writeCommand("q/1/");
                    return dataReturn;
                case "GDFE":  //Ripresa GDFE
                    instance.checkPrinterStatus();
                    dataReturn = instance.writeCommand("@/3/////" + value + "/1/");
                    return dataReturn;
                // PRL tolerates 0, -550013 and -550016 on both of its first two commands. Any
                // other status stops the sequence and returns that reply. Only the final command's
                // reply is returned on success.
                case "PRL":
                    try {
                        instance.writeCommand("6/1/");
                    } catch (AxonMicrelecProtocolException anpdt) {
                        switch (anpdt.getAxonMicrelecReplyPacketData().getStatus()) {
                            case 0:
                            case -550013:
                            case -550016:
                                //Stato tollerato, si prosegue
                                break;
                            default:
                                return anpdt.getAxonMicrelecReplyPacketData();
                        }
                    }
                    try {
                        // The sign of the amount is dropped, so "-12.5" is sent as "12.5".
                        // Double.toString switches to exponent form from 10^7 upward, for example
                        // "1.0E7". A null or non-numeric value is caught below and returns -55003.
                        instance.writeCommand("5/1/" + Math.abs(Double.parseDouble(value)) + "////");
                    } catch (AxonMicrelecProtocolException ampd) {
                        switch (ampd.getAxonMicrelecReplyPacketData().getStatus()) {
                            case 0:
                            case -550013:
                            case -550016:
                                //Stato tollerato, si prosegue
                                break;
                            default:
                                return ampd.getAxonMicrelecReplyPacketData();
                        }
                    }
                    return instance.writeCommand("5/1/0////");
                // VRS and FND share one sequence. Unlike PRL, it tolerates -550014 instead of
                // -550013.
                case "VRS":
                case "FND":
                    try {
                        instance.writeCommand("6/0/");
                    } catch (AxonMicrelecProtocolException anpdt) {
                        switch (anpdt.getAxonMicrelecReplyPacketData().getStatus()) {
                            case -550014:
                            case -550016:
                            case 0:
                                //Stato tollerato, si prosegue
                                break;
                            default:
                                return anpdt.getAxonMicrelecReplyPacketData();
                        }
                    }
                    try {
                        instance.writeCommand("5/1/" + Math.abs(Double.parseDouble(value)) + "////");
                    } catch (AxonMicrelecProtocolException ampd) {
                        switch (ampd.getAxonMicrelecReplyPacketData().getStatus()) {
                            case 0:
                            case -550014:
                            case -550016:
                                //Stato tollerato, si prosegue
                                break;
                            default:
                                return ampd.getAxonMicrelecReplyPacketData();
                        }
                    }
                    return instance.writeCommand("5/1/0////");
                default:
                    return new AxonMicrelecReplyPacketData(-55003, null);
            }
        } catch (AxonMicrelecProtocolException ampe) {
            return ampe.getAxonMicrelecReplyPacketData();
        } catch (Exception ne) {
            MainLogger.getInstance(mContext).writeLog("ERROR - OPERAZIONI CASSA - AXON HYDRA - " + ne.getMessage() + " - " + Arrays.toString(ne.getStackTrace()));
            return new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            instance.disconnect();
        }
    }

    /**
     * Prints the inventory report, or the valigia report when isValigia is true. All lines go
     * between startQueuing and stopQueing. Success is status 0 with empty data. The result of
     * getStatusQueing is not checked.
     */
    public AxonMicrelecReplyPacketData stampaInventarioDrawer(Cassiere cassiere, ArrayList<ItemDenominationStampa> valorePezzi, ArrayList<ItemDenominationStampa> ultimoPezziCassaForStampaNulli, ArrayList<ItemDenominationStampa> ultimoFondoCassa, boolean isValigia) {
        String str;
        try {
            instanceAxon();
            this.instance.checkPrinterStatus();
            this.instance.startQueuing();
            this.instance.printNonFiscalLine("STAMPA " + (!isValigia ? "INVENTARIO" : "VALIGIA"), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
            this.instance.printNonFiscalEmptyLine();
            this.instance.printNonFiscalLine("DATA : " + formatHour.format(GregorianCalendar.getInstance().getTime()), NO_PARAMS_CENTER);
            this.instance.printNonFiscalEmptyLine();
            this.instance.printNonFiscalLine("CASSIERE : " + cassiere.getNominativo(), NO_PARAMS);
            this.instance.printNonFiscalEmptyLine();
            double valTotPezziCassa = 0.0, valTotPezziVal = 0.0;
            int q_tTotCassa = 0, q_ttotVal = 0, qPezziTot = 0, q_tTotOvf = 0;
            double totPezziTotOvf = 0.0;
            // Row widths total 48 characters on 80mm paper (16+11+14+7) and 32 otherwise
            // (14+6+8+4). The later formats keep the same totals: 40/32, 48/32, 48/32 and 32/32.
            if (modelPrinter.is80mm()) {
                str = "%-16s%11s%14s%7s";
            } else {
                str = "%-14s%6s%8s%4s";
            }
            this.instance.printNonFiscalLine(String.format(str, "DESCRIZIONE", "PZ.", "TOTAL", "TIPO"), BOLD_PARAMS);
            this.instance.printNonFiscalBreakLine();
            for (ItemDenominationStampa itemValore : valorePezzi) {
                ItemDenominationStampa itemDrawer = null;
                for (ItemDenominationStampa item : ultimoPezziCassaForStampaNulli) {
                    // Denominations are matched by value, and the first match wins. A denomination
                    // missing from the drawer list counts 0 drawer pieces.
                    if (item.getValue() == itemValore.getValue()) {
                        itemDrawer = item;
                        break;
                    }
                }
                // The drawer pieces come off the item's total, and the rest goes to the
                // post-drawer count. That count can be negative when the drawer holds more pieces
                // than the total. It still prints, because only zero is suppressed. For example,
                // value 500, 12 pieces and 5 in the drawer give 5 "CA" worth 25.00 and 7 worth
                // 35.00.
                int preDrawerValue = itemDrawer != null ? itemDrawer.getPezzi() : 0, postDrawerValue = itemValore.getPezzi() - preDrawerValue;
                q_tTotCassa += preDrawerValue;
                qPezziTot += itemValore.getPezzi();
                double totPezziCassa = Precision.round(itemValore.getValue() * (double) preDrawerValue / 100, 2, 4);
                double totPezziPost = Precision.round(itemValore.getValue() * (double) postDrawerValue / 100, 2, 4);
                // Only tipo "OF" counts as overflow. Every other tipo adds to the valigia totals
                // and is printed as it stands in the TIPO column.
                if (itemValore.getTipo().equals("OF")) {
                    q_tTotOvf += postDrawerValue;
                    // The running totals stay unrounded. They are rounded to 2 decimals only when
                    // printed.
                    totPezziTotOvf += itemValore.getValue() / 100.0 * postDrawerValue;
                } else {
                    valTotPezziVal += itemValore.getValue() / 100.0 * postDrawerValue;
                    q_ttotVal += postDrawerValue;
                }
                valTotPezziCassa += preDrawerValue * (itemValore.getValue() / 100.0);
                if (preDrawerValue != 0 && !isValigia) {
                    this.instance.printNonFiscalLine(String.format(str, Utils.decimalFormat(itemValore.getValue() / 100.0), preDrawerValue, Utils.decimalFormat(totPezziCassa), "CA"), NO_PARAMS);
                }
                if (postDrawerValue != 0)
                    this.instance.printNonFiscalLine(String.format(str, Utils.decimalFormat(itemValore.getValue() / 100.0), postDrawerValue, Utils.decimalFormat(totPezziPost), itemValore.getTipo()), NO_PARAMS);
            }
            // In valigia mode the drawer totals were still accumulated in the loop. They are
            // cleared here so that TOTAL leaves them out.
            if (isValigia) {
                valTotPezziCassa = 0.0;
                q_tTotCassa = 0;
            }
            this.instance.printNonFiscalEmptyLine();
            this.instance.printNonFiscalBreakLine();
            this.instance.printNonFiscalLine("LEGENDA", BOLD_PARAMS);
            if (!isValigia)
                this.instance.printNonFiscalLine("CA = CASSETTO", NO_PARAMS);

            this.instance.printNonFiscalLine("OF = OVERFLOW", NO_PARAMS);
            this.instance.printNonFiscalLine("VA = VALIGIA", NO_PARAMS);
            this.instance.printNonFiscalBreakLine();
            this.instance.printNonFiscalLine("SUBTOTAL", BOLD_PARAMS);
            this.instance.printNonFiscalBreakLine();
            if (modelPrinter.is80mm()) {
                str = "%-14s%11s%15s";
            } else {
                str = "%-12s%8s%12s";
            }
            if (!isValigia)
                this.instance.printNonFiscalLine(String.format(str, "CASSETTO", q_tTotCassa, Utils.decimalFormat(Precision.round(valTotPezziCassa, 2, 4))), NO_PARAMS);
            else
                qPezziTot = q_ttotVal + q_tTotOvf;
            this.instance.printNonFiscalLine(String.format(str, "VALIGIA", q_ttotVal, Utils.decimalFormat(Precision.round(valTotPezziVal, 2, 4))), NO_PARAMS);
            this.instance.printNonFiscalLine(String.format(str, "OVERFLOW", q_tTotOvf, Utils.decimalFormat(Precision.round(totPezziTotOvf, 2, 4))), NO_PARAMS);
            this.instance.printNonFiscalBreakLine();
            this.instance.printNonFiscalLine(String.format(str, "TOTAL", qPezziTot, Utils.decimalFormat(Precision.round(valTotPezziCassa + totPezziTotOvf + valTotPezziVal, 2, 4))), NO_PARAMS);
            // The float section prints only for a non-null list outside valigia mode. An empty
            // list still prints the headers with a zero total.
            if (ultimoFondoCassa != null && !isValigia) {
                this.instance.printNonFiscalBreakLine();
                this.instance.printNonFiscalLine("FONDO CASSA ", BOLD_PARAMS);
                if (modelPrinter.is80mm()) {
                    str = "%-15s%10s%23s";
                } else {
                    str = "%-12s%8s%12s";
                }
                this.instance.printNonFiscalLine(String.format(str, "DESCRIZIONE", "PZ.", "TOTAL"), BOLD_PARAMS);
                this.instance.printNonFiscalBreakLine();
                double valorePezzi_t = 0.0;
                int q_t = 0;
                for (ItemDenominationStampa itemFondoCassa : ultimoFondoCassa) {
                    q_t += itemFondoCassa.getPezzi();
                    valorePezzi_t += itemFondoCassa.getPezzi() * itemFondoCassa.getValue() / 100.0;
                    this.instance.printNonFiscalLine(String.format(str, Utils.decimalFormat(itemFondoCassa.getValue() / 100.0), itemFondoCassa.getPezzi(), Utils.decimalFormat(itemFondoCassa.getPezzi() * itemFondoCassa.getValue() / 100.0)), NO_PARAMS);
                }
                this.instance.printNonFiscalLine(String.format(str, "TOTAL", q_t, Utils.decimalFormat(Precision.round(valorePezzi_t, 2, 4))), BOLD_PARAMS);
                this.instance.printNonFiscalBreakLine();
                // The deposit is the drawer value minus the float. At print time a negative result
                // shows as 0. For example, a drawer of 150.00 with a float of 100.00 prints 50.00,
                // and a drawer of 80.00 prints 0.00.
                double versato = Utils.substract(valTotPezziCassa, valorePezzi_t);
                this.instance.printNonFiscalLine("SUBTOTAL", BOLD_PARAMS);
                this.instance.printNonFiscalBreakLine();
                // The inventory figure sums drawer, valigia and overflow.
                this.instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "INVENTARIO EURO", Utils.decimalFormat(Precision.round(valTotPezziCassa + valTotPezziVal + totPezziTotOvf, 2, 4))), NO_PARAMS);
                this.instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "FONDO CASSA EURO", Utils.decimalFormat(Precision.round(valorePezzi_t, 2, 4))), NO_PARAMS);
                this.instance.printNonFiscalBreakLine();
                this.instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "VERSAMENTO EURO", Utils.decimalFormat(Precision.round((versato > 0) ? versato : 0, 2, 4))), BOLD_PARAMS);
                this.instance.printNonFiscalBreakLine();
                this.instance.printNonFiscalEmptyLine();
            }
            this.instance.writeCommand("m/");
            this.instance.stopQueing();
            this.instance.getStatusQueing();
            return new AxonMicrelecReplyPacketData(0, "");
        } catch (AxonMicrelecProtocolException ame) {
            return ame.getAxonMicrelecReplyPacketData();
        } catch (Exception ne) {
            MainLogger.getInstance(mContext).writeLog("ERROR - STAMPA INVENTARIO GLORY- " + ne.getMessage() + " - " + Arrays.toString(ne.getStackTrace()));
            return new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            this.instance.disconnect();
        }
    }

    /**
     * A type outside the four handled cases prints neither title nor amount, only blank lines and
     * the optional document line. A null type fails at the switch and returns -55003.
     */
    public AxonMicrelecReplyPacketData stampaOperationDrawer(double amount, int val, TypeOperationStampaDrawer type) {
        String str;
        try {
            instanceAxon();
            this.instance.checkPrinterStatus();
            this.instance.startQueuing();
            this.instance.printNonFiscalEmptyLine();
            switch (type) {
                case RESTO:
                    this.instance
                            .printNonFiscalLine("Resto non erogato", new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
                    break;
                case ERRHARDWARE:
                    this.instance
                            .printNonFiscalLine("Errore hardware", new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
                    break;
                case RIMOZIONEVALIGIA:
                    this.instance
                            .printNonFiscalLine("Valigia rimossa", new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
                    break;
                case ARCHIVIAZIONE:
                    this.instance
                            .printNonFiscalLine("Archiviazione", new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
                    break;
            }
            this.instance.printNonFiscalEmptyLine(2);
            if (modelPrinter.is80mm())
                str = "%-25s%23s";
            else
                str = "%-22s%10s";
            switch (type) {
                case RESTO:
                    this.instance.printNonFiscalLine(String.format(str, "Importo non erogato :", Utils.decimalFormat(amount)), NO_PARAMS);
                    break;
                // Archiving and valigia removal share the same amount label.
                case ARCHIVIAZIONE:
                case RIMOZIONEVALIGIA:
                    this.instance.printNonFiscalLine(String.format(str, "Importo valigia :", Utils.decimalFormat(amount)), NO_PARAMS);
                    break;
                case ERRHARDWARE:
                    this.instance.printNonFiscalLine(String.format(str, "Importo versato :", Utils.decimalFormat(amount)), NO_PARAMS);
                    break;
            }
            this.instance.printNonFiscalEmptyLine();
            // The document line is printed only for val > 0. Today's internal date is parsed with
            // parseFormat and reprinted with format. A parse failure aborts the whole print and
            // returns -55003.
            if (val > 0)
                this.instance.printNonFiscalLine("DOCUMENTO N : " + val + " DEL " + format.format(parseFormat.parse(DateController.internTodayDate())), NO_PARAMS_CENTER);
            this.instance.printNonFiscalEmptyLine();
            this.instance.writeCommand("m/");
            this.instance.stopQueing();
            this.instance.getStatusQueing();
            return new AxonMicrelecReplyPacketData(0, "");
        } catch (AxonMicrelecProtocolException ame) {
            return ame.getAxonMicrelecReplyPacketData();
        } catch (Exception ne) {
            MainLogger.getInstance(mContext).writeLog("ERROR - Stampa operazione drawer - " + ne.getMessage() + " - " + Arrays.toString(ne.getStackTrace()));
            return new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            this.instance.disconnect();
        }
    }

    /**
     * Prints the pieces needed per denomination to restore the float. An empty list prints zero
     * totals.
     */
    public AxonMicrelecReplyPacketData stampaDifferenceFondoCassetto(ArrayList<ItemDenominationStampa> valorePezzi) {
        String str;
        try {
            instanceAxon();
            this.instance.checkPrinterStatus();
            this.instance.startQueuing();
            this.instance.printNonFiscalEmptyLine();
            this.instance.printNonFiscalLine("Fondo cassa mancante", new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
            this.instance.printNonFiscalBreakLine();
            this.instance.printNonFiscalEmptyLine();
            if (modelPrinter.is80mm())
                str = "%-24s%24s";
            else
                str = "%-17s%15s";
            this.instance.printNonFiscalLine(String.format(str, "EUR-TAGLI", "PZ DA INTEGRARE"), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
            this.instance.printNonFiscalBreakLine();
            double valorePezzi_t = 0.0;
            int q_t = 0;
            for (ItemDenominationStampa itemDenominationStampa : valorePezzi) {
                q_t += itemDenominationStampa.getPezzi();
                // Unlike the inventory report, this total is passed to decimalFormat without
                // Precision.round.
                valorePezzi_t += itemDenominationStampa.getPezzi() * (itemDenominationStampa.getValue() / 100.0);
                this.instance.printNonFiscalLine(String.format(str, Utils.decimalFormat(itemDenominationStampa.getValue() / 100.0), itemDenominationStampa.getPezzi()), NO_PARAMS);
            }
            this.instance.printNonFiscalBreakLine();
            this.instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "TOTAL PEZZI :", q_t), NO_PARAMS);
            this.instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "TOTAL EUR :", Utils.decimalFormat(valorePezzi_t)), NO_PARAMS);
            this.instance.printNonFiscalEmptyLine();
            this.instance.writeCommand("m/");
            this.instance.stopQueing();
            this.instance.getStatusQueing();
            return new AxonMicrelecReplyPacketData(0, "");
        } catch (AxonMicrelecProtocolException ame) {
            return ame.getAxonMicrelecReplyPacketData();
        } catch (Exception ne) {
            MainLogger.getInstance(mContext).writeLog("ERROR - STAMPA RESTO GLORY - " + ne.getMessage() + " - " + Arrays.toString(ne.getStackTrace()));
            return new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            this.instance.disconnect();
        }
    }

}
