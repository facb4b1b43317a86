package it.brasabex.mobipos.printers.epson;

import android.content.Context;
import android.text.TextUtils;
import it.brasabex.library.printerlibrary.epson.EpsonFP81IIProtocol;
import it.brasabex.library.printerlibrary.epson.EpsonFP81IIReplyPacketData;
import it.brasabex.mobipos.evalue.TypeOperationStampaDrawer;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.configurazione.drawer.ItemDenominationStampa;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.util.ArrayList;

/**
 * Builds SOAP envelopes of non-fiscal print commands for the drawer reports and sends each one as
 * a single request through the protocol. Rows are sized to the 48-character separator, and titles
 * are centred in 46.
 */
public class EpsonFP81IIPrinter {

    private final Context mContext;
    private final EpsonFP81IIProtocol epsonProtocol;

    /**
     * Prints the drawer inventory, or the valigia count when valigia is set. It lists float pieces
     * and remaining pieces per denomination, then subtotals, and for the inventory it adds the
     * float and the deposit. items and itemsFondo must be non-null; otherwise the failure reply is
     * returned.
     */
    public EpsonFP81IIReplyPacketData stampaInventarioDrawer(Cassiere cassiere, ArrayList<ItemDenominationStampa> items, ArrayList<ItemDenominationStampa> itemsFondo, ArrayList<ItemDenominationStampa> itemsValigia, boolean valigia) {
        try {
            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            xml.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            xml.append("<s:Body>");
            xml.append("<printerNonFiscal>");
            xml.append("<beginNonFiscal operator=\"1\" />");
            xml.append("<displayText operator=\"1\" data=\"Stampa Chiusura pos...\"/>");
            xml.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                    .append(Utils.centerString("STAMPA " + (!valigia ? "INVENTARIO" : "VALIGIA"), 46))
                    .append("\"/>");
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\" \"/>");
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(Utils.centerString("DATA : " + DateController.getInstance(mContext).toCurrentPattern(DateController.internToday()), 46))
                    .append("\"/>");
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\" \"/>");
            // The name is escaped so quotes and ampersands cannot break the XML attribute. It is
            // cut to 46 characters before escaping, so the printed text fits the line while the
            // escaped attribute may be longer.
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(TextUtils.htmlEncode(Utils.substring("CASSIERE : " + cassiere.getNominativo(), 46)))
                    .append("\"/>");
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\" \"/>");
            xml.append("<printNormal operator=\"1\" font=\"2\" data=\"DESCRIZIONE       PZ.            TOTAL    TIPO\"/>");
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\"/>");

            int totalePezzi = 0;
            int pezziCassetto = 0;
            int pezziValigia = 0;
            int pezziOf = 0;
            double totalValigia = 0;
            double totalOf = 0;
            double totalCassetto = 0;
            for (ItemDenominationStampa tmp : items) {
                // pieces of the same denomination that stay in the drawer
                ItemDenominationStampa tmpInFondo = null;
                for (ItemDenominationStampa tmp2 : itemsFondo) {
                    // Only the first float entry with the same value is used, and later entries
                    // with that value are ignored. An item with no match has no float pieces.
                    if (tmp2.getValue() == tmp.getValue()) {
                        tmpInFondo = tmp2;
                        break;
                    }
                }
                int pezziFondo = 0;
                if (tmpInFondo != null) {
                    pezziFondo = tmpInFondo.getPezzi();
                }

                pezziCassetto += pezziFondo;
                // Pieces beyond the drawer float count toward the overflow or valigia subtotals.
                // If the float list holds more pieces than were counted, this goes negative and
                // lowers those subtotals. Example: value 50, 10 pieces and 4 in the float gives 6
                // here, with totalGrigio 2.00 and totalBlu 3.00.
                int pezziItems = tmp.getPezzi() - pezziFondo;

                // This piece total counts every counted piece, float included.
                totalePezzi += tmp.getPezzi();
                // Values are in cents, and both row amounts are rounded to two decimals. The
                // subtotals below are summed unrounded and rounded once when printed.
                double totalGrigio = Precision.round((tmp.getValue() * pezziFondo) / 100.0, 2, 4);
                double totalBlu = Precision.round((tmp.getValue() * pezziItems) / 100.0, 2, 4);
                // Only the exact type "OF" counts as overflow, and every other type is added to
                // valigia. A null type throws here, and the whole print ends in the failure reply.
                if (tmp.getTipo().equals("OF")) {
                    pezziOf += pezziItems;
                    totalOf += pezziItems * (tmp.getValue() / 100.0);
                } else {
                    pezziValigia += pezziItems;
                    totalValigia += pezziItems * (tmp.getValue() / 100.0);
                }

                totalCassetto += ((tmp.getValue() / 100.0) * pezziFondo);

                // Float rows, tagged CA, print only in inventory mode and only when some float
                // pieces exist. The remaining pieces print in both modes.
                if (pezziFondo != 0 && !valigia) {
                    xml.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%-18s", Utils.decimalFormat(tmp.getValue() / 100.0)))
                            .append(String.format("%-3s", pezziFondo))
                            .append(String.format("%17s", Utils.decimalFormat(totalGrigio)))
                            .append(String.format("%7s", "CA"))
                            .append("\"/>");
                }

                if (pezziItems != 0) {
                    xml.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%-20s", Utils.decimalFormat(tmp.getValue() / 100.0)))
                            .append(String.format("%-3s", pezziItems))
                            .append(String.format("%17s", Utils.decimalFormat(totalBlu)))
                            .append(String.format("%7s", tmp.getTipo()))
                            .append("\"/>");
                }
            }

            // In valigia mode the drawer share is dropped only after the loop. The TOTAL amount
            // then covers valigia and overflow, while totalePezzi still includes the float pieces.
            if (valigia) {
                pezziCassetto = 0;
                totalCassetto = 0;
            }

            xml.append("<printNormal operator=\"1\" font=\"1\" data=\" \"/>");
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\"/>");
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\"LEGENDA \"/>");
            if (!valigia)
                xml.append("<printNormal operator=\"1\" font=\"1\" data=\"CA = CASSETTO \"/>");
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\"OF = OVERFLOW \"/>");
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\"VA = VALIGIA \"/>");
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\"/>");
            xml.append("<printNormal operator=\"1\" font=\"2\" data=\"SUBTOTAL\"/>");
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\"/>");
            // The drawer subtotal is left out in valigia mode, where its values were zeroed above.
            if (!valigia)
                xml.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                        .append(String.format("%-20s", "CASSETTO"))
                        .append(String.format("%-3s", pezziCassetto))
                        .append(String.format("%17s", Utils.decimalFormat(Precision.round(totalCassetto, 2, 4))))
                        .append("\"/>");
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-20s", "VALIGIA"))
                    .append(String.format("%-3s", pezziValigia))
                    .append(String.format("%17s", Utils.decimalFormat(Precision.round(totalValigia, 2, 4))))
                    .append("\"/>");
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-20s", "OVERFLOW"))
                    .append(String.format("%-3s", pezziOf))
                    .append(String.format("%17s", Utils.decimalFormat(Precision.round(totalOf, 2, 4))))
                    .append("\"/>");
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
            // The total amount adds drawer, valigia and overflow shares. In inventory mode this
            // equals the full counted value, since float and remaining pieces split each item.
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-20s", "TOTAL"))
                    .append(String.format("%-3s", totalePezzi))
                    .append(String.format("%17s", Utils.decimalFormat(Precision.round(totalCassetto + totalOf + totalValigia, 2, 4))))
                    .append("\"/>");

            // itemsValigia serves as the float list for this section. A null list, or valigia
            // mode, skips the whole section.
            if (itemsValigia != null && !valigia) {
                xml.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
                xml.append("<printNormal operator=\"1\" font=\"2\" data=\"FONDO CASSA\"/>");
                xml.append("<printNormal operator=\"1\" font=\"2\" data=\"DESCRIZIONE         PZ.                    TOTAL\"/>");
                int pezziFondoCassa = 0;
                double totalFondoCassa = 0.0;
                for (ItemDenominationStampa tmp : itemsValigia) {
                    pezziFondoCassa += tmp.getPezzi();
                    totalFondoCassa += tmp.getPezzi() * tmp.getValue() / 100.0;
                    xml.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%-20s", Utils.decimalFormat(tmp.getValue() / 100.0)))
                            .append(String.format("%-3s", tmp.getPezzi()))
                            .append(String.format("%24s", Utils.decimalFormat(tmp.getPezzi() * tmp.getValue() / 100.0)))
                            .append("\"/>");
                }

                xml.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                        .append(String.format("%-20s", "TOTAL"))
                        .append(String.format("%-3s", pezziFondoCassa))
                        .append(String.format("%24s", Utils.decimalFormat(Precision.round(totalFondoCassa, 2, 4))))
                        .append("\"/>");

                xml.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
                // The deposit compares only the drawer amount with the float list, so valigia and
                // overflow amounts take no part in it. A negative difference prints as 0.
                double differenza = Utils.substract(totalCassetto, totalFondoCassa);

                xml.append("<printNormal operator=\"1\" font=\"2\" data=\"SUBTOTAL\"/>");
                xml.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\"/>");
                xml.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                        .append(String.format("%-26s", "INVENTARIO EURO"))
                        .append(String.format("%20s", Utils.decimalFormat(Precision.round(totalCassetto + totalValigia + totalOf, 2, 4))))
                        .append("\"/>");

                xml.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                        .append(String.format("%-26s", "FONDO CASSA EURO"))
                        .append(String.format("%20s", Utils.decimalFormat(Precision.round(totalFondoCassa, 2, 4))))
                        .append("\"/>");

                xml.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");

                // Only a positive difference is shown as the amount to deposit.
                xml.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                        .append(String.format("%-26s", "VERSAMENTO EURO"))
                        .append(String.format("%20s", Utils.decimalFormat(Precision.round(differenza > 0 ? differenza : 0.0, 2, 4))))
                        .append("\"/>");

                xml.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
            }
            xml.append("<displayText operator=\"1\" font=\"1\" data=\" \"/>");
            xml.append("<endNonFiscal operator=\"1\" />");
            xml.append("</printerNonFiscal>");
            xml.append("</s:Body>");
            xml.append("</s:Envelope>");
            return epsonProtocol.sendCommandToPrinter(xml.toString());
        } catch (Exception e) {
            // Any exception while building or sending is logged and turned into a reply with false
            // and code -100. Callers must therefore check the reply instead of catching.
            MainLogger.getInstance(mContext).writeLog("MOVIMENTI SCARTO ACTIVITY - PRINT WASTE MOVEMENT - STAMPANTE EPSON FP81II - ERROR " + e.getMessage());
            return new EpsonFP81IIReplyPacketData(false, "", -100, "", 0);
        }
    }

    public EpsonFP81IIReplyPacketData stampaOperationDrawer(double balance, int docNumber, TypeOperationStampaDrawer type) {
        try {
            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><printerNonFiscal><beginNonFiscal operator=\"1\" /><displayText operator=\"1\" data=\"Stampa Valigia...\"/>");
            // A type not listed here adds no title, and the amount switch below adds no amount for
            // it, leaving only blank lines. A null type throws and yields the failure reply.
            switch (type){
                case RIMOZIONEVALIGIA:
                    xml.append("<printNormal operator=\"1\" font=\"2\" data=\"").
                            append(Utils.centerString("Valigia rimossa", 46)).append("\" />");
                    break;
                case ERRHARDWARE:
                    xml.append("<printNormal operator=\"1\" font=\"2\" data=\"").
                            append(Utils.centerString("Errore hardware", 46)).append("\" />");
                    break;
                case RESTO:
                    xml.append("<printNormal operator=\"1\" font=\"2\" data=\"").
                            append(Utils.centerString("Resto non erogato", 46)).append("\" />");
                    break;
                case ARCHIVIAZIONE:
                    xml.append("<printNormal operator=\"1\" font=\"2\" data=\"").
                            append(Utils.centerString("Archiviazione", 46)).append("\" />");
                    break;
            }
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\" \" />");
            switch (type){
                case RESTO:
                    // The inner %22s right-aligns the amount text. The label plus amount is always
                    // longer than 25 characters, so the outer %-25s never adds padding.
                    xml.append("<printNormal operator=\"1\" font=\"1\" data=\"").
                            append(String.format("%-25s", "Importo non erogato :" + String.format("%22s", "EUR : " + Utils.decimalFormat(balance)))).
                            append("\" />");
                    break;
                case ERRHARDWARE:
                    xml.append("<printNormal operator=\"1\" font=\"1\" data=\"").
                            append(String.format("%-25s", "Importo versato :" + String.format("%22s", "EUR : " + Utils.decimalFormat(balance)))).
                            append("\" />");
                    break;
                case ARCHIVIAZIONE:
                case RIMOZIONEVALIGIA:
                    xml.append("<printNormal operator=\"1\" font=\"1\" data=\"").
                            append(String.format("%-25s", "Importo valigia :" + String.format("%22s", "EUR : " + Utils.decimalFormat(balance)))).
                            append("\" />");
                    break;
            }

            xml.append("<displayText operator=\"1\" font=\"1\" data=\" \"/>");
            // The document line is sent as displayText, like the blank lines around it, and only
            // for positive document numbers.
            if (docNumber > 0) {
                xml.append("<displayText operator=\"1\" font=\"1\" data=\"").
                        append(Utils.centerString("DOCUMENTO N : " + docNumber + " DEL " + DateController.internTodayDate(), 46))
                        .append("\"/>");
            }
            xml.append("<displayText operator=\"1\" font=\"1\" data=\" \"/><endNonFiscal operator=\"1\" /></printerNonFiscal></s:Body></s:Envelope>");
            return epsonProtocol.sendCommandToPrinter(xml.toString());
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("MOVIMENTI SCARTO ACTIVITY - PRINT WASTE MOVEMENT - STAMPANTE EPSON FP81II - ERROR " + e.getMessage());
            return new EpsonFP81IIReplyPacketData(false, "", -100, "", 0);
        }
    }

    /**
     * Prints, per denomination, the pieces still to add to the drawer float, followed by piece and
     * euro totals. The euro total is formatted without prior rounding.
     */
    public EpsonFP81IIReplyPacketData stampaDifferenceFondoCassetto(ArrayList<ItemDenominationStampa> itemsFondo) {
        try {
            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            xml.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            xml.append("<s:Body>");
            xml.append("<printerNonFiscal>");
            xml.append("<beginNonFiscal operator=\"1\" />");
            xml.append("<displayText operator=\"1\" data=\"Differenze fondo cassa...\"/>");
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\" \"/>");
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\"EUR MONETA-BANCONOTE             PZ DA INTEGRARE\" />");
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
            int pezziFondoCassa = 0;
            double totalFondoCassa = 0.0;
            for (ItemDenominationStampa tmp : itemsFondo) {
                pezziFondoCassa += tmp.getPezzi();
                totalFondoCassa += (tmp.getPezzi() * (tmp.getValue() / 100.0));
                // 22 + 1 + 25 characters fill the 48-character row.
                xml.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                        .append(String.format("%-22s", Utils.decimalFormat(tmp.getValue() / 100.0)))
                        .append(" ")
                        .append(String.format("%25s", tmp.getPezzi()))
                        .append("\"/>");
            }

            xml.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\"/>");

            xml.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-20s", "TOTAL PEZZI : "))
                    .append(String.format("%28s", pezziFondoCassa))
                    .append("\"/>");

            xml.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-20s", "TOTAL EUR : "))
                    .append(String.format("%28s", Utils.decimalFormat(totalFondoCassa)))
                    .append("\"/>");

            xml.append("<printNormal operator=\"1\" font=\"1\" data=\" \"/>");

            xml.append("<displayText operator=\"1\" font=\"1\" data=\" \"/>");
            xml.append("<endNonFiscal operator=\"1\" />");
            xml.append("</printerNonFiscal>");
            xml.append("</s:Body>");
            xml.append("</s:Envelope>");
            return epsonProtocol.sendCommandToPrinter(xml.toString());
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("MOVIMENTI SCARTO ACTIVITY - PRINT WASTE MOVEMENT - STAMPANTE EPSON FP81II - ERROR " + e.getMessage());
            return new EpsonFP81IIReplyPacketData(false, "", -100, "", 0);
        }
    }
}
