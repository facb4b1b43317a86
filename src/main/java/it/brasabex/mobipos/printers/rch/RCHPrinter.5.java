package it.brasabex.mobipos.printers.rch;

import android.content.Context;
import it.brasabex.library.printerlibrary.rch.RCHProtocol;
import it.brasabex.library.printerlibrary.rch.RCHReplyPackedData;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.filters.FilterAsporto;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;
import java.util.stream.Collectors;

/**
 * Formats reports as command documents and sends them to an RCH printer through the protocol
 * object.
 */
public class RCHPrinter {
    private final Context mContext;
    private final RCHProtocol rchProtocol;
    private final ActivationObject ao;

    /**
     * Builds the whole document first and sends it in one call, so nothing reaches the printer if
     * building fails.
     */
    public RCHReplyPackedData printAsportoForRider(ArrayList<Asporto> asporti, Cassiere cassiere, FilterAsporto filterAsporto) {
        try {
            StringBuilder commands = new StringBuilder();
            commands.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

            commands.append("<Service>");

            commands.append(String.format("<cmd>=o</cmd>"));

            commands.append(String.format("<cmd>=\"/(%s)*2</cmd>", Utils.centerString("Elenco consegna a domicilio per rider", 46)));
            if (!filterAsporto.getConsegnatoDa().equalsIgnoreCase(filterAsporto.getConsegnatoA()))
                commands.append(String.format("<cmd>=\"/(%s)*2</cmd>", Utils.centerString("DAL " + DateController.getInstance(mContext).toCurrentPatternData(filterAsporto.getConsegnatoDa()) + " AL " + DateController.getInstance(mContext).toCurrentPattern(filterAsporto.getConsegnatoA()), 46)));
            else
                commands.append(String.format("<cmd>=\"/(%s)*2</cmd>", Utils.centerString("DEL " + DateController.getInstance(mContext).toCurrentPatternData(filterAsporto.getConsegnatoDa()), 46)));
            commands.append(String.format("<cmd>=\"/(%s)</cmd>", ""));

            // Groups by rider in the order each rider first appears in the list.
            ArrayList<String> riders = asporti.stream().map(Asporto::getDescRider).distinct().collect(Collectors.toCollection(ArrayList::new));

            commands.append(String.format("<cmd>=\"/(%s)</cmd>", breakLine()));
            commands.append(String.format("<cmd>=\"/(%s)*2</cmd>", "RIDER"));
            commands.append(String.format("<cmd>=\"/(%s)</cmd>", breakLine()));
            commands.append(String.format("<cmd>=\"/(%s)*2</cmd>", "NUMERO   DESCRIZIONE"));
            // Widths 3+14+14+15 add up to 46, the same width used to center the titles, so every
            // column ends at the right edge.
            commands.append(String.format("<cmd>=\"/(%s)*2</cmd>", String.format("%3s", "") + String.format("%14s", "CONTANTI") + String.format("%14s", "RESTO") + String.format("%15s", "TOTAL")));

            for (String rider : riders) {
                ArrayList<Asporto> asportiDaRider = asporti.stream().filter(a -> a.getDescRider().equalsIgnoreCase(rider)).collect(Collectors.toCollection(ArrayList::new));
                commands.append(String.format("<cmd>=\"/(%s)</cmd>", breakLine()));
                commands.append(String.format("<cmd>=\"/(%s)*2</cmd>", rider));
                commands.append(String.format("<cmd>=\"/(%s)</cmd>", breakLine()));
                // The totals restart for each rider, so each subtotal covers only that rider's
                // orders.
                double totPagato = 0;
                double totResto = 0;
                double totTotale = 0;
                for (Asporto asporto : asportiDaRider) {
                    totPagato += asporto.getPagatoCon();
                    totResto += asporto.getRestoCosegnato();
                    totTotale += asporto.getTotale();
                    // The "#" number is left-aligned in 9 characters, lining up with the 9
                    // characters of "NUMERO   " in the header.
                    commands.append(String.format("<cmd>=\"/(%s)</cmd>", String.format("%-9s", "#" + asporto.getNumero()) + asporto.getDescrizionePrint()));
                    // On POS rows the cash and change columns stay blank, but the totals above
                    // still add every order's amounts.
                    commands.append(String.format("<cmd>=\"/(%s)</cmd>", String.format("%-3s", asporto.getTipoPagamentoPrint()) +
                            String.format("%14s", asporto.getTipoPagamento().equals(Asporto.TipoPagamento.POS) ? "" : Utils.decimalFormat(asporto.getPagatoCon())) +
                            String.format("%14s", asporto.getTipoPagamento().equals(Asporto.TipoPagamento.POS) ? "" : Utils.decimalFormat(asporto.getRestoCosegnato())) +
                            String.format("%15s", Utils.decimalFormat(asporto.getTotale()))));
                }
                commands.append(String.format("<cmd>=\"/(%s)</cmd>", breakLine()));
                commands.append(String.format("<cmd>=\"/(%s)</cmd>", String.format("%3s", "") + String.format("%14s", Utils.decimalFormat(totPagato)) + String.format("%14s", Utils.decimalFormat(totResto)) + String.format("%15s", Utils.decimalFormat(totTotale))));
            }

            commands.append(String.format("<cmd>=\"/(%s)</cmd>", breakLine()));
            commands.append("<cmd>=\"/(PV-PC-CASSIERE)</cmd>");
            // Zero-padded to 4, 4 and 8 digits, so store 7, till 2 and cashier 15 print as
            // 0007-0002-00000015. Longer values are not cut.
            commands.append("<cmd>=\"/(").append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0')).append("-").append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')).append("-").append(String.format("%8s", cassiere.getId()).replace(' ', '0')).append(")</cmd>");

            commands.append("<cmd>=o</cmd>");
            commands.append("</Service>");
            return rchProtocol.sendCommandToPrinter(commands.toString());
        } catch (Exception e) {
            e.printStackTrace();
            MainLogger.getInstance(mContext).writeLog("STAMPA PRECONTO RCH EXCEPTION " + e.getMessage());
            // Any exception, including one raised while building the text, is logged and turned
            // into a reply object instead of being thrown.
            return new RCHReplyPackedData(0, 0, 0, -2, 0);
        }
    }
}
