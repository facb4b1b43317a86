package it.brasabex.mobipos.printers.epson;

import android.content.Context;
import it.brasabex.library.printerlibrary.epson.EpsonFP81IIProtocol;
import it.brasabex.library.printerlibrary.epson.EpsonFP81IIReplyPacketData;
import it.brasabex.mobipos.controllers.EliminaCodeController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.eliminacode.EliminaCode;
import it.brasabex.mobipos.models.eliminacode.PreparazioneCode;
import it.brasabex.mobipos.models.filters.FilterAsporto;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the XML print commands sent to the Epson FP81II printer.
 */
public class EpsonFP81IIPrinter {
    private final Context mContext;
    private final ActivationObject ao;
    private final EpsonFP81IIProtocol epsonProtocol;
    private final DBHandler dbHandler;
    private final PuntoCassa pc;
    private final PuntoVendita pv;

    /**
     * Stampa della cortesia
     *
     * @param cassiere
     *              Cassiere
     * @param v
     *              Testata movimento
     */
    public EpsonFP81IIReplyPacketData stampaCortesiaScontrino(Cassiere cassiere, Venban v) {
        try {
            StringBuilder sb = new StringBuilder();

            sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            sb.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            sb.append("<s:Body>");
            sb.append("<printerNonFiscal>");
            sb.append("<beginNonFiscal operator=\"1\" />");
            sb.append("<displayText operator=\"1\" data=\"Stampa scontrino cortesia in corso...\"/>");

            TreeNode root = dbHandler.getVenbanRowsBy(v.getId(), 0L, false);

            // If the date does not match the international pattern, this throws. The catch below
            // then returns the -100 reply and nothing is sent.
            Date dateScontrino = DateController.getInternationalPattern().parse(v.getData());
            // Font 2 lines are centered on 46 columns and font 1 lines on 48.
            sb.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(Utils.centerString("SCONTRINO CORTESIA", 46)).append("\" />");
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("RIF. NUM. " + v.getNumero() + " DEL " + DateController.getInstance(mContext).getCurrentPattern().format(dateScontrino), 48)).append("\"/>");
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");

            // Rows are grouped according to the sale point's variant-grouping setting and then
            // flattened in tree order. That order is the order the lines print in.
            ArrayList<TreeNode> list = MobiposController.raggruppaMovimenti(root, pv.isRaggruppaVarianti(), 2).toTreeList();

            for (TreeNode node : list) {
                VenbanRow current = (VenbanRow) node.getValue();
                //PREZZO PARAMETRO
                if (current.getTipo().equalsIgnoreCase("PVP"))
                    continue;

                // Only rows that are not "RE", have a price above zero and whose product is not
                // excluded get printed. The quantity is cast to int, so 1.5 prints as "1  ".
                long idArticolo = MobiposController.getIdProductByRowOnList(node);
                //CORPO PRODOTTO
                if (!current.getTipo().equalsIgnoreCase("RE") && current.getPrezzo() > 0 && !dbHandler.getEscludiByProductId(idArticolo, 0)) {
                    sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-3s", (int) current.getQty())).append(" X ").append(String.format("%-48s", (current.getDescrizioneProdottoEcr()))).append("\" />");
                }
            }
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");

            //PIEDE
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");

            //STAMPA PV PC CASSIERE
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"PV-PC-CASSIERE\" />");
            // Each id is formatted to a fixed width with spaces, and the spaces are then turned
            // into zeros. PV 7, PC 2 and cashier 15 print as "0007-0002-00000015".
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0')).append("-")
                    .append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')).append("-")
                    .append(String.format("%8s", cassiere.getId()).replace(' ', '0')).append("\" />");

            //GRAZIE E ARRIVEDERCI
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("GRAZIE E ARRIVEDERCI", 46)).append("\" />");

            //STAMPA BARCODE
            if (pc.getStampaBarcodeDocumentoCommerciale()) {
                // The code starts with "{A", which selects Code 128 set A. Then come the PV id
                // padded to 3 digits, the PC id padded to 4 and the Venban id left-padded to 9.
                // For example PV 5, PC 12, id 345 gives "{A0050012000000345". Padding never
                // truncates, so a longer id makes the code longer.
                sb.append("<printBarCode operator=\"1\" position=\"80\" width=\"2\" height=\"66\" hRIPosition=\"1\" hRIFont=\"B\" codeType=\"CODE128\" code=\"{A")
                        .append(String.format("%3s", ao.getIdPuntoVendita()).replace(' ', '0'))
                        .append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0'))
                        .append(StringUtils.leftPad(String.valueOf(v.getId()), 9, "0"))
                        .append("\" />");
            }

            //COMANDO ESECUZIONE
            sb.append("<endNonFiscal operator=\"1\" />");
            sb.append("</printerNonFiscal>");
            sb.append("</s:Body>");
            sb.append("</s:Evenlope>");
            return epsonProtocol.sendCommandToPrinter(sb.toString());
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("ERROR - PRINT PRECONTO EPSON FP81II - " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
            // Any failure while building or sending is logged and becomes a failed reply with code
            // -100. Callers get no exception.
            return new EpsonFP81IIReplyPacketData(false, "", -100, "", 0);
        }
    }

    /**
     * Stampa dei codici per l'eliminacode
     *
     * @param listEca
     *              Elenco di eliminacode
     */
    public EpsonFP81IIReplyPacketData printTallonCode(ArrayList<EliminaCode> listEca) {
        try {
            StringBuilder sb = new StringBuilder();

            sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            sb.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            sb.append("<s:Body>");
            sb.append("<printerNonFiscal>");
            sb.append("<beginNonFiscal operator=\"1\" />");
            sb.append("<displayText operator=\"1\" data=\"Stampa preconto in corso...\"/>");

            ///Inizio stampa
            if (EliminaCodeController.getInstace(mContext).updatePreparazioneCode(listEca)) {
                //Corpo
                sb.append("<printNormal operator=\"1\" font=\"2\" data=\"\" />");

                // An empty header and the literal text "null" both count as no header. The split
                // is a regex on the newline character, so each line is centered on its own.
                if (pc.getHeaderEliminaCode() != null && !pc.getHeaderEliminaCode().isEmpty() && !pc.getHeaderEliminaCode().equalsIgnoreCase("null")) {
                    String[] top = pc.getHeaderEliminaCode().split("\\n");
                    for (String s1 : top)
                        sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString(Utils.fixString(s1.replace("EURO", "EUR").replace("TOTALE", "TOTAL")), 46)).append("\" />");
                }

                // The bare centered number is printed only for one queue holding one code with a
                // single preparation point. Otherwise every code prints as its description cut to
                // 35 characters plus " : " and the number, e.g. "BAR : 12".
                if (listEca.size() == 1 && listEca.get(0).getPreparazioneCodes().size() == 1 && dbHandler.haveOnlyOnePuntoPreparazione()) {
                    sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString(String.valueOf(listEca.get(0).getPreparazioneCodes().get(0).getNumerazione()), 46)).append("\" />");
                } else {
                    for (EliminaCode e : listEca) {
                        // Inside this loop pc is the PreparazioneCode and hides the PuntoCassa
                        // field. The pc uses after the loop refer to the field again.
                        for (PreparazioneCode pc : e.getPreparazioneCodes())
                            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.substring(pc.getDescrizione().trim(), 35)).append(" : ").append(pc.getNumerazione()).append("\" />");
                    }
                }

                if (pc.getTestoEliminaCode() != null && !pc.getTestoEliminaCode().isEmpty() && !pc.getTestoEliminaCode().equalsIgnoreCase("null")) {
                    sb.append("<printNormal operator=\"1\" font=\"2\" data=\"\" />");
                    String[] top = pc.getTestoEliminaCode().split("\\n");
                    // Unlike the header lines, these lines are trimmed before "EURO" and "TOTALE"
                    // are shortened and the text is centered.
                    for (String s1 : top)
                        sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString(Utils.fixString(s1.trim().replace("EURO", "EUR").replace("TOTALE", "TOTAL")), 46)).append("\" />");
                }

                sb.append("<printNormal operator=\"1\"  font=\"2\" data=\"\" />");
            }

            //SPINGI 3 RIGHE
            sb.append("<displayText operator=\"1\" font=\"1\" data=\" \"/>");
            // These lines and the closing tags are sent even when updating the preparation codes
            // fails. In that case the printer gets a non-fiscal document with no body.
            sb.append("<displayText operator=\"1\" font=\"1\" data=\" \"/>");
            sb.append("<displayText operator=\"1\" font=\"1\" data=\" \"/>");

            //COMANDO ESECUZIONE
            sb.append("<endNonFiscal operator=\"1\" />");

            sb.append("</printerNonFiscal>");
            sb.append("</s:Body>");
            sb.append("</s:Evenlope>");
            return epsonProtocol.sendCommandToPrinter(sb.toString());
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("ERROR - PRINT PRECONTO EPSON FP81II - " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
            return new EpsonFP81IIReplyPacketData(false, "", -100, "", 0);
        }
    }

    public EpsonFP81IIReplyPacketData printAsportoForRider(ArrayList<Asporto> asportoList, Cassiere cassiere, FilterAsporto filter) {
        try {
            StringBuilder sb = new StringBuilder();

            sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            sb.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            sb.append("<s:Body>");
            sb.append("<printerNonFiscal>");
            sb.append("<beginNonFiscal operator=\"1\" />");
            sb.append("<displayText operator=\"1\" data=\"Stampa preconto in corso...\"/>");

            sb.append(String.format("<printNormal operator=\"1\" font=\"%d\" data=\"%s\" />", 2, Utils.centerString("Elenco consegna a domicilio per rider", 46)));
            // When start and end are the same day, a single "DEL" date is printed. Otherwise a
            // "DAL ... AL ..." range is printed.
            if (filter.getConsegnatoDa().equalsIgnoreCase(filter.getConsegnatoA())) {
                sb.append(String.format("<printNormal operator=\"1\" font=\"%d\" data=\"%s\" />", 2,
                        Utils.centerString("DEL " + DateController.getInstance(mContext).toCurrentPatternData(filter.getConsegnatoDa()), 46)));
            } else {
                sb.append(String.format("<printNormal operator=\"1\" font=\"%d\" data=\"%s\" />", 2,
                        Utils.centerString("DAL " + DateController.getInstance(mContext).toCurrentPatternData(filter.getConsegnatoDa())
                                + " AL " + DateController.getInstance(mContext).toCurrentPattern(filter.getConsegnatoA()), 46)));
            }
            sb.append(String.format("<printNormal operator=\"1\" font=\"%d\" data=\"%s\" />", 2, ""));

            // distinct() is case-sensitive, but the grouping below uses equalsIgnoreCase. Riders
            // "ABC" and "abc" therefore give two sections, and each one lists the deliveries of
            // both.
            ArrayList<String> riderList = asportoList.stream()
                    .map(Asporto::getDescRider)
                    .distinct()
                    .collect(Collectors.toCollection(ArrayList::new));

            sb.append(String.format("<printNormal operator=\"1\" font=\"%d\" data=\"%s\" />", 1, breakLine()));
            sb.append(String.format("<printNormal operator=\"1\" font=\"%d\" data=\"%s\" />", 2, "NUMERO   DESCRIZIONE"));
            // The header widths 17+14+15, the row widths 3+14+14+15 and the total widths 16+14+16
            // all add up to 46 columns. That keeps CONTANTI, RESTO and TOTAL aligned over their
            // figures.
            sb.append(String.format("<printNormal operator=\"1\" font=\"%d\" data=\"%s\" />", 2, String.format("%17s", "CONTANTI") + String.format("%14s", "RESTO") + String.format("%15s", "TOTAL")));
            for (String s : riderList) {
                ArrayList<Asporto> riderAsportoList = asportoList.stream().filter(a -> a.getDescRider().equalsIgnoreCase(s)).collect(Collectors.toCollection(ArrayList::new));
                sb.append(String.format("<printNormal operator=\"1\" font=\"%d\" data=\"%s\" />", 1, breakLine()));
                sb.append(String.format("<printNormal operator=\"1\" font=\"%d\" data=\"%s\" />", 2, s));
                sb.append(String.format("<printNormal operator=\"1\" font=\"%d\" data=\"%s\" />", 1, breakLine()));
                // Totals are summed in double for each rider. POS deliveries add their paid and
                // change amounts here even though those columns print blank on their own row.
                double totalPagatoCon = 0;
                double totalRestoConseganto = 0;
                double totalTotale = 0;
                for (Asporto a : riderAsportoList) {
                    totalPagatoCon += a.getPagatoCon();
                    totalRestoConseganto += a.getRestoCosegnato();
                    totalTotale += a.getTotale();
                    sb.append(String.format("<printNormal operator=\"1\" font=\"%d\" data=\"%s\" />", 1, String.format("%-9s", "#" + a.getNumero()) + a.getDescrizionePrint()));
                    sb.append(String.format("<printNormal operator=\"1\" font=\"%d\" data=\"%s\" />", 1,
                            String.format("%-3s", a.getTipoPagamentoPrint())
                                    + String.format("%14s", (a.getTipoPagamento().equals(Asporto.TipoPagamento.POS) ? "" : Utils.decimalFormat(a.getPagatoCon())))
                                    + String.format("%14s", (a.getTipoPagamento().equals(Asporto.TipoPagamento.POS) ? "" : Utils.decimalFormat(a.getRestoCosegnato())))
                                    + String.format("%15s", Utils.decimalFormat(a.getTotale())))
                    );
                }
                sb.append(String.format("<printNormal operator=\"1\" font=\"%d\" data=\"%s\" />", 1, breakLine()));
                sb.append(String.format("<printNormal operator=\"1\" font=\"%d\" data=\"%s\" />", 1,
                        String.format("%16s", Utils.decimalFormat(totalPagatoCon))
                                + String.format("%14s", Utils.decimalFormat(totalRestoConseganto))
                                + String.format("%16s", Utils.decimalFormat(totalTotale)))
                );
            }
            sb.append(String.format("<printNormal operator=\"1\" font=\"%d\" data=\"%s\" />", 1, breakLine()));

            //SPINGI 1 RIGA
            sb.append("<displayText operator=\"1\" font=\"1\" data=\" \"/>");

            //STAMPA PV PC CASSIERE
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"PV-PC-CASSIERE\" />");
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0')).append("-")
                    .append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')).append("-")
                    .append(String.format("%8s", cassiere.getId()).replace(' ', '0')).append("\" />");

            //SPINGI 1 RIGA
            sb.append("<displayText operator=\"1\" font=\"1\" data=\" \"/>");

            //COMANDO ESECUZIONE
            sb.append("<endNonFiscal operator=\"1\" />");

            sb.append("</printerNonFiscal>");
            sb.append("</s:Body>");
            sb.append("</s:Evenlope>");

            return epsonProtocol.sendCommandToPrinter(sb.toString());
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("ERROR - PRINT ELENCO DOMICILIO EPSON FP81II - " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
            return new EpsonFP81IIReplyPacketData(false, "", -100, "", 0);
        }
    }
}
