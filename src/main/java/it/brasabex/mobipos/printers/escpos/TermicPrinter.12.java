package it.brasabex.mobipos.printers.escpos;

import android.content.Context;
import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.library.printerlibrary.escpos.IWriteTermic;
import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.EliminaCodeController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.CloudOrdini;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.StpComanda;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.configurazione.printers.LayoutTestoStp;
import it.brasabex.mobipos.models.eliminacode.EliminaCode;
import it.brasabex.mobipos.models.eliminacode.PreparazioneCode;
import it.brasabex.mobipos.models.estore.deliverect.OrdineDeliverect;
import it.brasabex.mobipos.models.estore.mobipos.OrdineEstore;
import it.brasabex.mobipos.models.filters.FilterAsporto;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes ESC/POS tickets through IWriteTermic, using dimensioneChar as the printable line width.
 * Each public print method opens the connection itself and releases it in finally.
 */
public class TermicPrinter {

    private final static WritePrinterParams NO_PARAMS = new WritePrinterParams();
    private final static WritePrinterParams NO_PARAMS_CENTER = new WritePrinterParams(WritePrinterParams.Alignment.CENTER);
    private final static WritePrinterParams BOLD_PARAMS = new WritePrinterParams(true);
    private final static WritePrinterParams B_H_CENTER_PARAMS = new WritePrinterParams(true, true, WritePrinterParams.Alignment.CENTER);

    private final Context mContext;
    private final DBHandler dbHandler;
    private final StpComanda stpComanda;
    private final ActivationObject ao;
    private final PuntoCassa pc;
    private final IWriteTermic writeTermic;
    private final int dimensioneChar;
    private final int spaceEnd;

    /**
     * Prints the ticket header: order data for delivery or digital-menu orders, otherwise counter,
     * takeaway or table and room details, then optional extra info. A null params suppresses the
     * counter and the plain table headers.
     */
    private void printInfoTavolo(CloudOrdini cloudOrdini, Tavolo tavolo, Sala sala, int conto, long customerDesktop, WritePrinterParams params) throws Exception {
        if (cloudOrdini != null && cloudOrdini.hasOrdineDelivery()) {
            switch (cloudOrdini.getOrdineTipo()) {
                case DELIVERECT:
                    OrdineDeliverect ordineDeliverect = dbHandler.getOrdineDeliverectById(cloudOrdini.getIdOrdine());
                    writeTermic.writeText(getString(R.string.prOrdine) + ordineDeliverect.getChannelDeliverect().getChannelName(), B_H_CENTER_PARAMS);
                    writeTermic.writeText(ordineDeliverect.getChannelOrderDisplayId() + getString(R.string.del) + DateController.getInstance(mContext).toCurrentPatternData(ordineDeliverect.getCreated()), B_H_CENTER_PARAMS);
                    // The delivery time is printed only when it is non-empty and the order type is
                    // 2.
                    if (!StringUtils.isEmpty(ordineDeliverect.getDeliveryTime()) && ordineDeliverect.getOrderType() == 2) {
                        writeTermic.writeText(getString(R.string.dateOrdineConsegna));
                        writeTermic.writeText(DateController.getInstance(mContext).toCurrentPattern(ordineDeliverect.getDeliveryTime()), BOLD_PARAMS);
                    }
                    break;
                case DELIVERY_MOBIPOS:
                    OrdineEstore ordineEstore = dbHandler.getOrdineEstoreById(cloudOrdini.getIdOrdine());
                    if (ordineEstore != null) {
                        writeTermic.writeText(getString(R.string.prOrdine) + " #" + ordineEstore.getId() + getString(R.string.del) + DateController.getInstance(mContext).toCurrentPatternData(ordineEstore.getDataOrdine()), B_H_CENTER_PARAMS);
                    }
                    break;
                default:
                    break;
            }
            writeTermic.writeDividerLine();
            if (!StringUtils.isEmpty(cloudOrdini.getNote())) {
                writeTermic.writeText(getString(R.string.prNote));
                // Notes are split into chunks of dimensioneChar, and each chunk is cut again to
                // the same width, so no printed line exceeds the printer width.
                for (String noteSingle : Utils.SplitStringIntoArrayFixedLength(Utils.fixStringAndAccents(cloudOrdini.getNote()), dimensioneChar)) {
                    String value = Utils.substring(noteSingle, dimensioneChar);
                    writeTermic.writeText(value);
                }
            }
            writeTermic.writeDividerLine();
        } else {
            if (cloudOrdini != null && cloudOrdini.hasOrdineMenuDigitale()) {
                if (cloudOrdini.getSource() == 20) {
                    writeTermic.writeText(getString(R.string.prNumberCustomer) + cloudOrdini.getNumero());
                    if (!StringUtils.isEmpty(cloudOrdini.getNominativoOrdine())) {
                        writeTermic.writeText(getString(R.string.prRiferimento));
                        writeTermic.writeText(cloudOrdini.getNominativoOrdine());
                    }
                }
                if (!StringUtils.isEmpty(cloudOrdini.getNote())) {
                    writeTermic.writeText(getString(R.string.prNote));
                    for (String noteSingle : Utils.SplitStringIntoArrayFixedLength(Utils.fixStringAndAccents(cloudOrdini.getNote()), dimensioneChar)) {
                        String value = Utils.substring(noteSingle, dimensioneChar);
                        writeTermic.writeText(value);
                    }
                }
                writeTermic.writeDividerLine();
            } else if (customerDesktop != 0) {
                writeTermic.writeText(getString(R.string.p_02) + customerDesktop, new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
                writeTermic.writeDividerLine();
            }
            // The order of these branches matters. A tavolo and sala with id 0 print as counter
            // whenever params is non-null, even if the tavolo is an Asporto. The Asporto block is
            // reached only when that first test fails.
            if (tavolo.getId() == 0 && sala.getId() == 0 && params != null) { //Desktop o asporto senza avere id tavolo
                writeTermic.writeText(getString(R.string.banco), params);

                // The conto line appears only when the table has more than one conto.
                if (tavolo.getnConto() > 1) {
                    writeTermic.writeText(String.format(allignStart(0), Utils.substring(getString(R.string.p_03) + dbHandler.getContoById(conto).getDescrizione(), countSub(0))), params);
                }
                writeTermic.writeDividerLine();
            } else if (sala.getId() == 0 && tavolo instanceof Asporto) {
                WritePrinterParams writePrinterParams = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.ASPORTO);
                // Labels get a "- " bullet only when the ASPORTO layout is start-aligned. Centred
                // or end-aligned text prints the label bare.
                String descrizioneCliente = writePrinterParams.getAlignment().equals(WritePrinterParams.Alignment.START) ? "- " : "";
                writeTermic.writeText("  " + getString(R.string.prDatiAsporto) + ((Asporto) tavolo).getNumero(), writePrinterParams);
                writeTermic.writeText(descrizioneCliente + getString(R.string.customerUpper), writePrinterParams);
                writeTermic.writeText("  " + tavolo.getDescrizionePrint(), writePrinterParams);

                writeTermic.writeText(descrizioneCliente + mContext.getString(R.string.typeConsegnaUpper), writePrinterParams);
                writeTermic.writeText("  " + ((Asporto) tavolo).getTipoDesc(mContext), writePrinterParams);

                writeTermic.writeText(descrizioneCliente + getString(R.string.prDataDelivery), writePrinterParams);
                writeTermic.writeText("  " + ((Asporto) tavolo).getDataOraConsegnaCurrent(mContext), writePrinterParams);

                Cliente cliente = dbHandler.getClienteById(((Asporto) tavolo).getIdClienteAsporto());
                if (cliente != null && !cliente.getPhone().isEmpty()) {
                    writeTermic.writeText(descrizioneCliente + getString(R.string.phone), writePrinterParams);
                    writeTermic.writeText("  " + cliente.getPhone(), writePrinterParams);
                }
                if (!((Asporto) tavolo).getIndirizzo().isEmpty()) {
                    writeTermic.writeText(descrizioneCliente + getString(R.string.adress), writePrinterParams);
                    stampaNote("  " + ((Asporto) tavolo).getIndirizzo(), writePrinterParams, dimensioneChar);
                }
                // Rider, payment and change lines are printed only for home delivery, and change
                // only when it is above zero.
                if (((Asporto) tavolo).getTipo().ordinal() == Asporto.Tipo.DOMICILIO.ordinal()) {
                    if (!((Asporto) tavolo).getDescRider().isEmpty()) {
                        writeTermic.writeText(descrizioneCliente + mContext.getString(R.string.rider), writePrinterParams);
                        writeTermic.writeText("  " + ((Asporto) tavolo).getDescRider(), writePrinterParams);
                    }
                    writeTermic.writeText(descrizioneCliente + mContext.getString(R.string.payment), writePrinterParams);
                    writeTermic.writeText("  " + ((Asporto) tavolo).getTipoPagamentoPrint(mContext), writePrinterParams);

                    if (((Asporto) tavolo).getRestoCosegnato() > 0) {
                        writeTermic.writeText(descrizioneCliente + mContext.getString(R.string.restoConsegnato), writePrinterParams);
                        writeTermic.writeText("  " + Utils.decimalFormat(((Asporto) tavolo).getRestoCosegnato()), writePrinterParams);
                    }
                }
                if (!((Asporto) tavolo).getNote().isEmpty()) {
                    writeTermic.writeText("- Note", writePrinterParams);
                    stampaNote(((Asporto) tavolo).getNote(), writePrinterParams, dimensioneChar);
                }
                writeTermic.writeDividerLine();
            } else if (tavolo.getId() == -100) {
                WritePrinterParams writePrinterParams = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.ASPORTO);
                writeTermic.writeText(getString(R.string.prPrintDelivery) + tavolo.getDescrizionePrint(), writePrinterParams);
                writeTermic.writeDividerLine();
            } else if (params != null) {
                writeTermic.writeText(getString(R.string.table) + " : " + tavolo.getDescrizionePrint(), params);
                writeTermic.writeText(getString(R.string.sala) + " : " + sala.getDescrizione(), params);
                // The conto number is printed only for tables split into more than one conto.
                if (tavolo.getnConto() > 1) {
                    writeTermic.writeText(getString(R.string.cc) + " : " + conto, params);
                }
                writeTermic.writeDividerLine();
            }
        }

        // This block is printed after whichever header branch ran, including the delivery one, but
        // only when the tavolo has a riferimentoComanda and the cassa enables extra ticket info.
        if (tavolo.getRiferimentoComanda() != null && pc.getInfoComandaAggiuntiva()) {
            writeTermic.writeText(getString(R.string.prInfoAggiuntive), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
            switch (tavolo.getRiferimentoComanda().getSorgenteTipo()) {
                case BANCO:
                    // Digital-menu orders get the self-service wording for the counter and table
                    // sources.
                    writeTermic.writeText(getString(cloudOrdini != null && cloudOrdini.hasOrdineMenuDigitale() ? R.string.prSorgeSelfBanco : R.string.prSorgenteBanco), BOLD_PARAMS);
                    break;
                case TAVOLO:
                    writeTermic.writeText(getString(cloudOrdini != null && cloudOrdini.hasOrdineMenuDigitale() ? R.string.prSorgeSelfTavolo : R.string.prSorgenteTavolo), BOLD_PARAMS);
                    break;
                case ASPORTO:
                    writeTermic.writeText(getString(R.string.prSorgenteAsporto), BOLD_PARAMS);
                    break;
                case KIOSK:
                    writeTermic.writeText(getString(R.string.prSorgenteKiosk), BOLD_PARAMS);
                    break;
            }
            // The service line is written only when a riferimento text exists, and only for the
            // ASPORTO and MANGIAQUI service types.
            if (!StringUtils.isEmpty(tavolo.getRiferimentoComanda().getRiferimento())) {
                switch (tavolo.getRiferimentoComanda().getServizioTipo()) {
                    case ASPORTO:
                        writeTermic.writeText(getString(R.string.prAsporto) + tavolo.getRiferimentoComanda().getRiferimento(), BOLD_PARAMS);
                        break;
                    case MANGIAQUI:
                        writeTermic.writeText(getString(R.string.prEatIn) + tavolo.getRiferimentoComanda().getRiferimento(), BOLD_PARAMS);
                        break;
                }
            }
            writeTermic.writeDividerLine();
        }
    }

    /**
     * Prints a queue ticket with the preparation numbers, then feeds, cuts the paper and opens the
     * drawer.
     */
    public TermicReplyPacketData printTallonCode(ArrayList<EliminaCode> eliminaCodes) {
        try {
            // Return codes are 0 for success, -3 when the printer cannot be reached or an
            // IOException occurs, and -2 for any other exception.
            if (!writeTermic.connection()) {
                return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
            }
            // The ticket body is printed only when updatePreparazioneCode succeeds. The feed, cut
            // and drawer opening below still happen when it fails, and the method still returns 0.
            if (EliminaCodeController.getInstace(mContext).updatePreparazioneCode(eliminaCodes)) {
                writeTermic.newLine();
                // The header is skipped when it is null, empty or the literal text "null". Each
                // line is trimmed before being cut to the printer width.
                if (pc.getHeaderEliminaCode() != null && !pc.getHeaderEliminaCode().isEmpty() && !pc.getHeaderEliminaCode().equalsIgnoreCase("null")) {
                    String[] val = pc.getHeaderEliminaCode().split("\\n");
                    for (String s : val) {
                        writeTermic.writeText(Utils.substring(s.trim(), dimensioneChar), NO_PARAMS_CENTER);
                    }
                }
                // A single centred number is printed only for one EliminaCode holding one
                // PreparazioneCode with a single preparation point. Any other combination lists
                // every preparation with its description cut to 35 characters.
                if (eliminaCodes.size() == 1 && eliminaCodes.get(0).getPreparazioneCodes().size() == 1 && dbHandler.haveOnlyOnePuntoPreparazione()) {
                    writeTermic.writeText(Utils.substring(String.valueOf(eliminaCodes.get(0).getPreparazioneCodes().get(0).getNumerazione()), dimensioneChar), NO_PARAMS_CENTER);
                } else {
                    for (EliminaCode elimina : eliminaCodes) {
                        for (PreparazioneCode prep : elimina.getPreparazioneCodes()) {
                            writeTermic.writeText(Utils.substring(prep.getDescrizione().trim(), 35) + " : " + prep.getNumerazione(), BOLD_PARAMS);
                        }
                    }
                }
                if (pc.getTestoEliminaCode() != null && !pc.getTestoEliminaCode().isEmpty() && !pc.getTestoEliminaCode().equalsIgnoreCase("null")) {
                    writeTermic.newLine();
                    // Unlike the header, these lines are cut to width without trimming, so leading
                    // spaces reach the paper.
                    String[] val = pc.getTestoEliminaCode().split("\\n");
                    for (String s : val) {
                        writeTermic.writeText(Utils.substring(s, dimensioneChar), NO_PARAMS_CENTER);
                    }
                }
                writeTermic.newLine();
            }

            writeTermic.newLine(4);
            writeTermic.cutPaper();
            writeTermic.openDrawer();
            return new TermicReplyPacketData(0, "");
        } catch (IOException e) {
            return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
        } catch (Exception e) {
            return new TermicReplyPacketData(-2, mContext.getString(R.string.errorExceptionMsg, e.getMessage()));
        } finally {
            // This runs on every exit, including the early return for a failed connection, so the
            // link is always released.
            writeTermic.disableConnection();
        }
    }

    /**
     * Prints takeaway orders grouped by rider with per-rider totals, followed by the
     * point-of-sale, cash register and cashier code.
     */
    public TermicReplyPacketData printAsportoForRider(ArrayList<Asporto> listaOrdini, Cassiere cassiere, FilterAsporto filter) {
        try {
            if (!writeTermic.connection()) {
                return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
            }
            writeTermic.writeText("Elenco consegna a domicilio per rider", new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
            // The dates are compared as strings ignoring case. When they match, a single day is
            // printed; otherwise a from–to range is printed.
            if (filter.getConsegnatoDa().equalsIgnoreCase(filter.getConsegnatoA())) {
                writeTermic.writeText(" DEL " + DateController.getInstance(mContext).toCurrentPatternData(filter.getConsegnatoDa()), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
            } else {
                writeTermic.writeText("DAL " + DateController.getInstance(mContext).toCurrentPatternData(filter.getConsegnatoDa()) + " AL " + DateController.getInstance(mContext).toCurrentPatternData(filter.getConsegnatoA()), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
            }
            // Each distinct rider description opens one group, in the order first met in the list.
            ArrayList<String> descRiders = listaOrdini.stream().map(Asporto::getDescRider).distinct().collect(Collectors.toCollection(ArrayList::new));
            // Each money column gets a third of the width left after the 3-character payment
            // column, using integer division. For example, 48 characters gives 15 per column, so 3
            // + 3 × 15 fills the line, while 44 gives 13 and leaves 2 columns unused.
            final String formatterDecimal = "%" + ((dimensioneChar - 3) / 3) + "s";

            writeTermic.writeDividerLine();
            writeTermic.writeText("NUMERO  DESCRIZIONE", BOLD_PARAMS);
            writeTermic.writeText(String.format("%3s", "") + String.format(formatterDecimal, "CONTANTI") + String.format(formatterDecimal, "RESTO") + String.format(formatterDecimal, "TOTAL"), BOLD_PARAMS);

            for (String descRider : descRiders) {
                ArrayList<Asporto> listaOrdiniRider = listaOrdini.stream().filter(asporto -> asporto.getDescRider().equalsIgnoreCase(descRider)).collect(Collectors.toCollection(ArrayList::new));
                writeTermic.writeDividerLine();
                writeTermic.writeText(descRider, BOLD_PARAMS);
                writeTermic.writeDividerLine();

                // Totals add pagatoCon and restoConsegnato for every order, including POS rows
                // whose cash and change cells are printed blank.
                double totalCash = 0d;
                double totalResto = 0d;
                double totalPrice = 0d;
                for (Asporto asporto : listaOrdiniRider) {
                    totalCash += asporto.getPagatoCon();
                    totalResto += asporto.getRestoCosegnato();
                    totalPrice += asporto.getTotale();

                    // The order number is left-justified in 7 columns, so "#12" becomes "#12    ",
                    // before the description.
                    writeTermic.writeText(String.format("%-7s", "#" + asporto.getNumero()) + asporto.getDescrizionePrint(), NO_PARAMS);
                    // POS orders leave the cash and change cells blank but still show the total.
                    writeTermic.writeText(String.format("%3s", asporto.getTipoPagamentoPrint()) + String.format(formatterDecimal, asporto.getTipoPagamento().equals(Asporto.TipoPagamento.POS) ? "" : Utils.decimalFormat(asporto.getPagatoCon())) + String.format(formatterDecimal, asporto.getTipoPagamento().equals(Asporto.TipoPagamento.POS) ? "" : Utils.decimalFormat(asporto.getRestoCosegnato())) + String.format(formatterDecimal, Utils.decimalFormat(asporto.getTotale())), NO_PARAMS);
                }
                writeTermic.writeDividerLine();
                writeTermic.writeText(String.format("%3s", "") + String.format(formatterDecimal, Utils.decimalFormat(totalCash)) + String.format(formatterDecimal, Utils.decimalFormat(totalResto)) + String.format(formatterDecimal, Utils.decimalFormat(totalPrice)), NO_PARAMS);
            }
            writeTermic.writeDividerLine();
            writeTermic.newLine();

            writeTermic.writeText(getString(R.string.filTermCash));
            // Ids are left-padded with zeros: punto vendita 7, cassa 2 and cassiere 42 print as
            // 0007-0002-00000042. Values longer than the width are not shortened.
            writeTermic.writeText(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0') + "-"
                    + String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0') + "-"
                    + String.format("%8s", cassiere.getId()).replace(' ', '0'));

            // The final feed is the printer's own trailing space plus the one configured on
            // stpComanda.
            writeTermic.newLine(this.spaceEnd + this.stpComanda.getSpaceEnd());
            writeTermic.cutPaper(stpComanda.getBeep());
            return new TermicReplyPacketData(0, "");
        } catch (IOException e) {
            return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
        } catch (Exception e) {
            return new TermicReplyPacketData(-2, mContext.getString(R.string.errorExceptionMsg, e.getMessage()));
        } finally {
            writeTermic.disableConnection();
        }
    }
}
