package it.brasabex.mobipos.printers.epson;

import android.content.Context;
import it.brasabex.library.printerlibrary.epson.EpsonFP81IIProtocol;
import it.brasabex.library.printerlibrary.epson.EpsonFP81IIReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.FilterRapportoFinanziario;
import it.brasabex.mobipos.models.ItemCompleteRapportoFinanziario;
import it.brasabex.mobipos.models.ItemListExpadable;
import it.brasabex.mobipos.models.MovimentiCassa;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.formepagamento.FormaPagamentoGrouped;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFAliquoteIva;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFCategorie;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFFormePagamento;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFProdotti;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFVenditaCameriere;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFVenditaCassiere;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFVenditaExtra;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFVenditaMance;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds and sends the non-fiscal "rapporto finanziario" to an Epson FP81 II. The report is one
 * SOAP envelope of printer commands, and every printed row is a printNormal element for operator
 * 1. Font 2 is used for headings and font 1 for detail rows. Rows are laid out for a 46-character
 * line, matching the 46-dash separators, so the column widths in each row always add up to 46.
 */
public class EpsonFP81IIPrinter {

    private final EpsonFP81IIProtocol epsonProtocol;
    private final Context mContext;
    private final ActivationObject ao;
    private final DBHandler dbHandler;
    private final PuntoCassa pc;

    /**
     * Sends a prepared SOAP body unchanged and returns the printer's reply as it comes. No logging
     * or exception handling happens here.
     */
    public EpsonFP81IIReplyPacketData sendBody(String body) {
        return epsonProtocol.sendCommandToPrinter(body);
    }


    /**
     * Builds the whole report in memory and sends it in a single call. If building or sending
     * throws, the error is logged and a reply flagged false is returned instead of the exception.
     * The cash log upload runs only after the send returns without throwing, whatever the printer
     * replied. filter and completeRF must be non-null, and so must the section objects read
     * without a test: scontrini, annulli, resi and fatture, plus coperti and servizio when the
     * restaurant module is on.
     */
    public EpsonFP81IIReplyPacketData stampaRapportoFinanziario(Cassiere cassiere, FilterRapportoFinanziario filter, ItemCompleteRapportoFinanziario completeRF) {
        try {
            StringBuilder body = new StringBuilder();
            body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            body.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            body.append("<s:Body>");
            body.append("<printerNonFiscal>");
            body.append("<beginNonFiscal operator=\"1\" />");
            // The title is centred on the 46-character line.
            body.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                    .append(Utils.centerString("RAPPORTO FINANZIARIO", 46))
                    .append("\" />");

            // An empty data attribute prints a blank line, used throughout as spacing between
            // sections.
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"");
            body.append("\"")
                    .append(" />");
            // Type 0 means a date range printed on two rows, from and to. Any other value is
            // treated as a single day, printed with today's date.
            if (filter.getTypeOfRapporto() == 0) {//periodo
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                        .append("Periodo dal").append(" ")
                        .append(filter.getTmpInizio(DateController.getInstance(mContext).getCurrentPatternData()))
                        .append(" ").append("\"")
                        .append(" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"");
                body.append(" ").append("al").append(" ")
                        .append(filter.getTmpFine(DateController.getInstance(mContext).getCurrentPatternData()))
                        .append(" ").append("\"")
                        .append(" />");
            } else {//giornata
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("Rapporto Finanziario al").append(" ");
                // This is the current date, not a date taken from the filter.
                body.append(DateController.getInstance(mContext).toCurrentPattern(DateController.internToday()));
                body.append(" ").append("\"")
                        .append(" />");
                // The hour window is printed only when the user changed the default times.
                if (filter.dateIsEdit()) {
                    body.append("<printNormal operator=\"1\" font=\"1\" data=\"");
                    body.append("Dall ora").append(" : ").append(filter.getOraInizio());
                    body.append(" ").append("all ora").append(" : ").append(filter.getOraFine());
                    body.append(" ").append("\"")
                            .append(" />");
                }
            }

            body.append("<printNormal operator=\"1\" font=\"1\" data=\"");
            body.append("Operatore")
                    .append(" : ").append(filter.getIdCassiere()==0? "Tutti" : dbHandler.getCassiereSync(filter.getIdCassiere(), null, false).getNominativo())
                    .append(" ").append("\"")
                    .append(" />");

            // The room line appears only when a specific room, one with a non-zero id, was chosen.
            if (filter.getIdSala() != 0) {
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"");
                body.append("Sala")
                        .append(" : ").append(filter.getNomeSala(mContext, dbHandler))
                        .append(" ").append("\"")
                        .append(" />");
            }
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"");
            body.append("\"")
                    .append(" />");

            body.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                    .append("SCONTRINI").append("\""
            ).append(" />");
            // The label is left-aligned in 32 characters and the amount is right-aligned in 14, so
            // amounts line up at column 46. String.format pads but never cuts, so a longer label
            // pushes the amount past the line width.
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-32s", "TOTALE EURO"))
                    .append(String.format("%14s", Utils.decimalFormat(completeRF.getItemRFScontrini().getTotaleEuroScontrini())))
                    .append("\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-32s", "SCONTRINI"))
                    .append(String.format("%14s", completeRF.getItemRFScontrini().getTotaleNumeroScontrini()))
                    .append("\" />");
            // Piece counts can be fractional, for example sold by weight, so they are shown with
            // three decimals.
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-32s", "Num. Pezzi"))
                    .append(String.format("%14s", Utils.threeDecimalFormat(completeRF.getItemRFScontrini().getTotalePezzi())))
                    .append("\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"");
            body.append("\"")
                    .append(" />");

            body.append("<printNormal operator=\"1\" font=\"2\" data=\"SCONTRINI ANNULLATI\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-32s", "TOTALE EURO"))
                    .append(String.format("%14s", Utils.decimalFormat(completeRF.getItemRFAnnulli().getTotale())))
                    .append("\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-32s", "SCONTRINI"))
                    .append(String.format("%14s", completeRF.getItemRFAnnulli().getNumero()))
                    .append("\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-32s", "Num. Pezzi"))
                    .append(String.format("%14s", Utils.threeDecimalFormat(completeRF.getItemRFAnnulli().getTotalePezzi())))
                    .append("\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");

            body.append("<printNormal operator=\"1\" font=\"2\" data=\"SCONTI\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-32s", "TOTALE EURO"))
                    .append(String.format("%14s", Utils.decimalFormat(completeRF.getItemRFScontrini().getTotaleEuroSconti())))
                    .append("\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-32s", "Num. Pezzi"))
                    .append(String.format("%14s", completeRF.getItemRFScontrini().getTotaleMovimentiSconti()))
                    .append("\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");

            body.append("<printNormal operator=\"1\" font=\"2\" data=\"RESI\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-32s", "TOTALE EURO"))
                    .append(String.format("%14s", Utils.decimalFormat(completeRF.getItemRFResi().getTotaleMovimenti())))
                    .append("\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-32s", "Num. Pezzi"))
                    .append(String.format("%14s", Utils.decimalFormat(completeRF.getItemRFResi().getTotaleMovimenti())))
                    .append("\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"");
            body.append("\"")
                    .append(" />");
            // Covers and service charge exist only with the restaurant module, so without it both
            // sections are left out entirely.
            if (ao.isModuloRistorazione()) {
                body.append("<printNormal operator=\"1\" font=\"2\" data=\"COPERTI\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                        .append(String.format("%-32s", "TOTALE EURO"))
                        .append(String.format("%14s", Utils.decimalFormat(completeRF.getItemRFCoperti().getTotaleEuro())))
                        .append("\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                        .append(String.format("%-32s", "Num"))
                        .append(String.format("%14s", completeRF.getItemRFCoperti().getTotaleNumero()))
                        .append("\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
                body.append("<printNormal operator=\"1\" font=\"2\" data=\"SERVIZIO\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                        .append(String.format("%-32s", "TOTALE EURO"))
                        .append(String.format("%14s", Utils.decimalFormat(completeRF.getItemRFServizio().getTotaleEuro())))
                        .append("\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                        .append(String.format("%-32s", "Num"))
                        .append(String.format("%14s", completeRF.getItemRFServizio().getTotaleNumero()))
                        .append("\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
            }

            // Amounts are rounded to two decimals before formatting. Label 36 plus amount 10 fill
            // the 46-character line.
            body.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                    .append(String.format("%-36s", "Scontrini Incassati"))
                    .append(String.format("%10s", Utils.decimalFormat(Precision.round(completeRF.getTotaleCorrispettiviIncassati(), 2, 4))))
                    .append("\"").append(" />");
            body.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                    .append(String.format("%-36s", "Scontrini non Riscossi"))
                    .append(String.format("%10s", Utils.decimalFormat(Precision.round(completeRF.getTotaleCorrispettiviNonRiscossi(), 2, 4))))
                    .append("\"").append(" />");
            body.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                    .append(String.format("%-36s", "Fatture Dirette"))
                    .append(String.format("%10s", Utils.decimalFormat(Precision.round(completeRF.getTotaleFattureDirette(), 2, 4))))
                    .append("\"").append(" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append("----------------------------------------------")
                    .append("\"").append(" />");
            // The three amounts are summed unrounded and rounded once, so this total can differ
            // from the sum of the printed lines. Example: 0.004 + 0.004 + 0.004 prints as 0.00
            // three times, but the total is 0.012, which rounds to 0.01.
            body.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                    .append(String.format("%-36s", "TOTALE VENDUTO"))
                    .append(String.format("%10s", Utils.decimalFormat(Precision.round(completeRF.getTotaleFattureDirette() + completeRF.getTotaleCorrispettiviIncassati() + completeRF.getTotaleCorrispettiviNonRiscossi(), 2, 4))))
                    .append("\"").append(" />");
            body.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                    .append(String.format("%-36s", "Fatture da Scontrino"))
                    .append(String.format("%10s", Utils.decimalFormat(Precision.round(completeRF.getTotaleFattureScontrino(), 2, 4))))
                    .append("\"").append(" />");

            body.append("<printNormal operator=\"1\" font=\"1\" data=\"");
            body.append("\"")
                    .append(" />");
            // The payment list is walked twice. The first pass prints only entries with
            // corrispettivoNonPagato 0 (collected), and the second prints only entries with 1 (not
            // collected). An entry with any other value appears in neither block. Both headers
            // print only when the list is non-empty.
            if (completeRF.getFormePagamento() != null && !completeRF.getFormePagamento().isEmpty()) {
                body.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                        .append(String.format("%-36s", "DETTAGLIO SCONTRINI INCASSATI"))
                        .append(String.format("%10s", Utils.decimalFormat(completeRF.getTotaleCorrispettiviIncassati())))
                        .append("\"").append(" />");
                // The header text is exactly 46 characters, so "Euro" sits over the right-aligned
                // amounts.
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"Pagamento                                 Euro\" />");
                for (ItemRFFormePagamento itemRFFormaPagamento : completeRF.getFormePagamento()) {
                    if (itemRFFormaPagamento.getCorrispettivoNonPagato() == 0) {
                        // One-level payments print flush left in the heading font. Other payments
                        // print flush left only if their type matches one of the four p1–p4
                        // strings, compared case-insensitively. Everything else is indented four
                        // spaces, and its label shrinks from 32 to 28 so the amount still ends at
                        // column 46.
                        if (itemRFFormaPagamento.isOneLevelPayment()) {
                            body.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                                    .append(String.format("%-32s", itemRFFormaPagamento.getTipoPagamento()))
                                    .append(String.format("%14s", Utils.decimalFormat(itemRFFormaPagamento.getValore())))
                                    .append("\" />");
                        } else {
                            // The strings come from the app resources, so the match follows the
                            // current locale. A type stored under another language's wording falls
                            // into the indented branch.
                            if (itemRFFormaPagamento.getTipoPagamento().equalsIgnoreCase(getString(R.string.p1)) ||
                                    itemRFFormaPagamento.getTipoPagamento().equalsIgnoreCase(getString(R.string.p2)) ||
                                    itemRFFormaPagamento.getTipoPagamento().equalsIgnoreCase(getString(R.string.p3)) ||
                                    itemRFFormaPagamento.getTipoPagamento().equalsIgnoreCase(getString(R.string.p4))) {
                                body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                                        .append(String.format("%-32s", itemRFFormaPagamento.getTipoPagamento()))
                                        .append(String.format("%14s", Utils.decimalFormat(itemRFFormaPagamento.getValore())))
                                        .append("\" />");
                            } else {
                                body.append("<printNormal operator=\"1\" font=\"1\" data=\"    ")
                                        .append(String.format("%-28s", itemRFFormaPagamento.getTipoPagamento()))
                                        .append(String.format("%14s", Utils.decimalFormat(itemRFFormaPagamento.getValore())))
                                        .append("\" />");
                            }
                        }
                    }
                }
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
                body.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                        .append(String.format("%-36s", "DETTAGLIO SCONTRINI NON RISCOSSI"))
                        .append(String.format("%10s", Utils.decimalFormat(completeRF.getTotaleCorrispettiviNonRiscossi())))
                        .append("\"").append(" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"Pagamento                                 Euro\" />");
                for (ItemRFFormePagamento itemRFFormaPagamento : completeRF.getFormePagamento()) {
                    if (itemRFFormaPagamento.getCorrispettivoNonPagato() == 1) {
                        // Same layout rules as the collected block above, applied to the
                        // not-collected entries.
                        if (itemRFFormaPagamento.isOneLevelPayment()) {
                            body.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                                    .append(String.format("%-32s", itemRFFormaPagamento.getTipoPagamento()))
                                    .append(String.format("%14s", Utils.decimalFormat(itemRFFormaPagamento.getValore())))
                                    .append("\" />");
                        } else {
                            if (itemRFFormaPagamento.getTipoPagamento().equalsIgnoreCase(getString(R.string.p1)) ||
                                    itemRFFormaPagamento.getTipoPagamento().equalsIgnoreCase(getString(R.string.p2)) ||
                                    itemRFFormaPagamento.getTipoPagamento().equalsIgnoreCase(getString(R.string.p3)) ||
                                    itemRFFormaPagamento.getTipoPagamento().equalsIgnoreCase(getString(R.string.p4))) {
                                body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                                        .append(String.format("%-32s", itemRFFormaPagamento.getTipoPagamento()))
                                        .append(String.format("%14s", Utils.decimalFormat(itemRFFormaPagamento.getValore())))
                                        .append("\" />");
                            } else {
                                body.append("<printNormal operator=\"1\" font=\"1\" data=\"    ")
                                        .append(String.format("%-28s", itemRFFormaPagamento.getTipoPagamento()))
                                        .append(String.format("%14s", Utils.decimalFormat(itemRFFormaPagamento.getValore())))
                                        .append("\" />");
                            }
                        }
                    }
                }
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
            }
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
            body.append("<printNormal operator=\"1\" font=\"2\" data=\"FATTURE\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-32s", "TOTALE EURO"))
                    .append(String.format("%14s", Utils.decimalFormat(completeRF.getItemRFFatture().getTotaleEuro())))
                    .append("\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-32s", "Num. Pezzi"))
                    .append(String.format("%14s", completeRF.getItemRFFatture().getNumero()))
                    .append("\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"");
            body.append("\"")
                    .append(" />");

            // Invoice payment rows use columns 27 + 5 + 14: type, number of documents, amount.
            if (completeRF.getFormePagamentoFatture() != null && !completeRF.getFormePagamentoFatture().isEmpty()) {
                body.append("<printNormal operator=\"1\" font=\"2\" data=\"").append("DETTAGLIO FORME PAGAMENTO FATTURE").append("\"").append(" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("Pagamento              Fatture          Euro").append("\"").append(" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
                for (ItemRFFormePagamento ra : completeRF.getFormePagamentoFatture()) {
                    body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%-27s", ra.getTipoPagamento())).append(String.format("%5s", ra.getNumScontrini()))
                            .append(String.format("%14s", Utils.decimalFormat(ra.getValore()))).append("\"").append(" />");
                }
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
            }

            // Printed only when there is at least one collection entry. The heading amount is the
            // report's total in the till, not a sum of the rows below. The asterisk refers to the
            // footnote printed near the end.
            if (completeRF.getRiepilogoIncassi() != null && !completeRF.getRiepilogoIncassi().isEmpty()) {
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"");
                body.append("\"").append(" />");
                body.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                        .append(String.format("%-34s", "RIEPILOGO INCASSI *"))
                        .append(String.format("%12s", Utils.decimalFormat(completeRF.getTotaleInCassa())))
                        .append("\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"Pagamento                                 Euro\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");

                // sums each payment amount under the description of the group it belongs to
                ArrayList<FormaPagamentoGrouped> formePagamentoGrouped = dbHandler.getFormePagamentoGrouped();
                HashMap<String, Float> groupedList = new HashMap<>();
                for (Map.Entry<String, Float> itemRFFormePagamentoEntry : completeRF.getRiepilogoIncassi().entrySet()) {
                    boolean isInThree = false;
                    for (FormaPagamentoGrouped fpg : formePagamentoGrouped) {
                        for (int i = 0; i < fpg.getFormePagamentoGrouped().length(); i++) {
                            if (itemRFFormePagamentoEntry.getKey().equalsIgnoreCase(fpg.getFormePagamentoGrouped().getString(i))) {
                                isInThree = true;
                                if(groupedList.containsKey(fpg.getDescrizione()))
                                    groupedList.put(fpg.getDescrizione(), Float.parseFloat(String.valueOf(groupedList.get(fpg.getDescrizione()))) + Float.parseFloat(String.valueOf(itemRFFormePagamentoEntry.getValue())));
                                else
                                    groupedList.put(fpg.getDescrizione(),Float.parseFloat(String.valueOf(itemRFFormePagamentoEntry.getValue())));
                            }
                        }
                    }
                    if(!isInThree){
                        groupedList.put(itemRFFormePagamentoEntry.getKey(), Float.parseFloat(String.valueOf(itemRFFormePagamentoEntry.getValue())));
                    }
                }
                // Each amount is a Float passed through String.valueOf before becoming a double.
                // This keeps the float's short decimal form: 0.1f becomes 0.1 rather than
                // 0.10000000149…, so the two-decimal rounding works on the value as shown.
                for (Map.Entry<String, Float> itemRFFormePagamentoEntry : completeRF.getRiepilogoIncassi().entrySet()) {
                    body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%-32s", itemRFFormePagamentoEntry.getKey()))
                            .append(String.format("%14s", Utils.decimalFormat(Precision.round(Double.parseDouble(String.valueOf(itemRFFormePagamentoEntry.getValue())), 2, 4))))
                            .append("\"").append(" />");
                }
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
            }
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
            if (completeRF.getMovimentiCassa() != null && !completeRF.getMovimentiCassa().isEmpty()) {
                body.append("<printNormal operator=\"1\" font=\"2\" data=\"MOVIMENTI CASSA\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"Descrizione                               Euro\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
                // Only movements with a non-zero value are printed, and this total adds exactly
                // the printed rows. It is computed here and is separate from
                // getTotaleMovimentiCassa(), which is used in the TOTALI block.
                double totMovCassa = 0;
                for (MovimentiCassa movimento : completeRF.getMovimentiCassa()) {
                    if (movimento.getValore() != 0) {
                        body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                                .append(String.format("%-36s", movimento.getOperazione()))
                                .append(String.format("%10s", Utils.decimalFormat(movimento.getValore())))
                                .append("\"").append(" />");
                        totMovCassa = totMovCassa + movimento.getValore();
                    }
                }
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                        .append("TOTALE ")
                        .append(String.format("%39s", Utils.decimalFormat(totMovCassa)))
                        .append("\"").append(" />");
            }

            // report aliquote
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"");
            body.append("\"")
                    .append(" />");
            // Printed only when the list exists and the point-of-sale setting asks for it. An
            // empty list prints nothing, not even the heading. The three totals add the raw
            // amounts and are rounded to two decimals only when printed.
            if (completeRF.getAliquoteIva() != null && pc.getStampaReportAliquoteIvaRF()) {
                if (!completeRF.getAliquoteIva().isEmpty()) {
                    body.append("<printNormal operator=\"1\" font=\"2\" data=\"VENDITA PER ALIQUOTE\" />");
                    body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
                    double totaleIn = 0;
                    double totaleIv = 0;
                    double total = 0;
                    for (ItemRFAliquoteIva ali : completeRF.getAliquoteIva()) {
                        body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                                .append(String.format("%-46s", ali.getDescrizioneAliquota()))
                                .append("\" />");
                        body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                                .append(String.format("%-16s", "IMPONIBILE"))
                                .append(String.format("%-16s", "IMPOSTA"))
                                .append(String.format("%-16s", "TOTALE"))
                                .append("\" />");
                        body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                                .append(String.format("%-16s", Utils.decimalFormat(ali.getTotaleImponibile())))
                                .append(String.format("%-16s", Utils.decimalFormat(ali.getTotaleIva())))
                                .append(String.format("%-16s", Utils.decimalFormat(ali.getTotale())))
                                .append(" ").append("\"")
                                .append(" />");
                        totaleIv = totaleIv + ali.getTotaleIva();
                        totaleIn = totaleIn + ali.getTotaleImponibile();
                        total = total + ali.getTotale();
                    }

                    body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");

                    body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%-16s", Utils.decimalFormat(Precision.round(totaleIn, 2, 4))))
                            .append(String.format("%-16s", Utils.decimalFormat(Precision.round(totaleIv, 2, 4))))
                            .append(String.format("%-16s", Utils.decimalFormat(Precision.round(total, 2, 4))))
                            .append(" ").append("\"")
                            .append(" />");
                }
            }
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"");
            body.append("\"")
                    .append(" />");
            // Same rules as the rate report, fed from a map keyed by Double. Rows come out in that
            // map's iteration order.
            if (completeRF.getCorrispettivi() != null && pc.getStampaReportCorrispettiviRF()) {
                if (!completeRF.getCorrispettivi().isEmpty()) {
                    body.append("<printNormal operator=\"1\" font=\"2\" data=\"CORRISPETTIVI\" />");
                    body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
                    double totaleIn = 0;
                    double totaleIv = 0;
                    double total = 0;
                    for (Map.Entry<Double, ItemRFAliquoteIva> aliquote : completeRF.getCorrispettivi().entrySet()) {
                        ItemRFAliquoteIva ali = aliquote.getValue();
                        body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                                .append(String.format("%-46s", ali.getDescrizioneAliquota()))
                                .append("\" />");
                        body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                                .append(String.format("%-16s", "IMPONIBILE"))
                                .append(String.format("%-16s", "IMPOSTA"))
                                .append(String.format("%-16s", "TOTALE"))
                                .append("\" />");
                        body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                                .append(String.format("%-16s", Utils.decimalFormat(ali.getTotaleImponibile())))
                                .append(String.format("%-16s", Utils.decimalFormat(ali.getTotaleIva())))
                                .append(String.format("%-16s", Utils.decimalFormat(ali.getTotale())))
                                .append(" ").append("\"")
                                .append(" />");
                        total = total + ali.getTotale();
                        totaleIn = totaleIn + ali.getTotaleImponibile();
                        totaleIv = totaleIv + ali.getTotaleIva();
                    }
                    body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
                    body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%-16s", Utils.decimalFormat(Precision.round(totaleIn, 2, 4))))
                            .append(String.format("%-16s", Utils.decimalFormat(Precision.round(totaleIv, 2, 4))))
                            .append(String.format("%-16s", Utils.decimalFormat(Precision.round(total, 2, 4))))
                            .append(" ").append("\"")
                            .append(" />");
                }
            }
            // report cassieri
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"");
            body.append("\"")
                    .append(" />");
            // Needs both a non-null list and the point-of-sale flag. Cashiers with a zero amount
            // are skipped, but the heading and separators still print even if every row is
            // skipped.
            if (completeRF.getVenditaCassieri() != null && pc.getStampaReportCassiereRF()) {
                if (!completeRF.getVenditaCassieri().isEmpty()) {
                    body.append("<printNormal operator=\"1\" font=\"2\" data=\"VENDITA PER CASSIERE\" />");
                    body.append("<printNormal operator=\"1\" font=\"1\" data=\"Descrizione            Scontrini          Euro\" />");
                    body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
                    for (ItemRFVenditaCassiere venditaCassiere : completeRF.getVenditaCassieri()) {
                        if( venditaCassiere.getValoreEuro()!=0)
                            body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                                    .append(String.format("%-23s", venditaCassiere.getNominativo()))
                                    .append(String.format("%9s", venditaCassiere.getNumeroScontrini()))
                                    .append(String.format("%14s", Utils.decimalFormat(venditaCassiere.getValoreEuro())))
                                    .append("\"").append(" />");
                    }
                    body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
                }
            }
            // report camerieri
            if (!completeRF.getVenditaCamerieri().isEmpty() && pc.getStampaReportCamerieriRF() && ao.isModuloRistorazione()) {
                body.append("<printNormal operator=\"1\" font=\"2\" data=\"VENDITA PER CAMERIERI\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"Descrizione             Coperti           Euro\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
                for (ItemRFVenditaCameriere cameriere : completeRF.getVenditaCamerieri()) {
                    // Waiters with a zero amount are left out of the table.
                    if( cameriere.getValoreEuro()!=0)
                        body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                                .append(String.format("%-25s", cameriere.getNominativo()))
                                .append(String.format("%6s", cameriere.getPzCoperto()))
                                .append(String.format("%15s", Utils.decimalFormat(cameriere.getValoreEuro())))
                                .append("\"").append(" />");
                }
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
            }

            if (pc.getStampaReportCategorieMerceologicheRF() && completeRF.getItemRFCategorie() != null && !completeRF.getItemRFCategorie().isEmpty()) {
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
                double qcatTot = 0;
                double tcatTot = 0;
                body.append("<printNormal operator=\"1\" font=\"2\" data=\"").append("CATEGORIE").append("\"").append(" />");
                for (ItemListExpadable<ItemRFCategorie, ItemRFCategorie> cat : completeRF.getItemRFCategorie()) {
                    // A whole piece count (pezzi % 1 == 0) prints as an integer and any other
                    // count with three decimals. Example: 3.0 prints "3" and 2.5 prints "2.500".
                    // Both forms use the same 23/9/14 columns.
                    if ((cat.getMainItem().getPezzi() % 1) == 0)
                        body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-23s%9s%14s", cat.getMainItem().getDescrizione(23), (int) cat.getMainItem().getPezzi(), Utils.decimalFormat(cat.getMainItem().getTotale()))).append("\"").append(" />");
                    else
                        body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-23s%9s%14s", cat.getMainItem().getDescrizione(23), Utils.threeDecimalFormat(cat.getMainItem().getPezzi()), Utils.decimalFormat(cat.getMainItem().getTotale()))).append("\"").append(" />");

                    // Subcategory rows are indented by four blanks, and the description is limited
                    // to 19 so the row stays 4 + 19 + 9 + 14 = 46 wide.
                    for (ItemRFCategorie sottoCat : cat.getListOfItem()) {
                        if ((sottoCat.getPezzi() % 1) == 0)
                            body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%4s%-19s%9s%14s", "", sottoCat.getDescrizioneSottoCat(19), (int) sottoCat.getPezzi(), Utils.decimalFormat(sottoCat.getTotale()))).append("\"").append(" />");
                        else
                            body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%4s%-19s%9s%14s", "", sottoCat.getDescrizioneSottoCat(19), Utils.threeDecimalFormat(sottoCat.getPezzi()), Utils.decimalFormat(sottoCat.getTotale()))).append("\"").append(" />");
                    }
                    // Totals add only the main category rows. Subcategories are not added again,
                    // so their amounts are assumed to be already inside their parent's figures.
                    qcatTot = qcatTot + cat.getMainItem().getPezzi();
                    tcatTot = tcatTot + cat.getMainItem().getTotale();
                }
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
                // The grand total uses the same whole-or-fractional rule as the rows. It is tested
                // on the sum, so 1.5 + 1.5 prints as "3".
                if ((qcatTot % 1) == 0)
                    body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-23s", "TOTALI: ")).append(String.format("%9s", (int) qcatTot)).append(String.format("%14s", Utils.decimalFormat(tcatTot))).append("\" />");
                else
                    body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-23s", "TOTALI: ")).append(String.format("%9s", Utils.threeDecimalFormat(qcatTot))).append(String.format("%14s", Utils.decimalFormat(tcatTot))).append("\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
            }
            // report prodotti
            if (pc.getStampaReportProdottiRF() && completeRF.getItemsRFProdotti() != null && !completeRF.getItemsRFProdotti().isEmpty()) {
                body.append("<printNormal operator=\"1\" font=\"2\" data=\"VENDUTO PER PRODOTTO\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"Codice                     Pezzi          Euro\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"Descrizione\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
                for (ItemRFProdotti itemRFProdotto : completeRF.getItemsRFProdotti()) {
                    // Whole counts use columns 25 + 7 and fractional counts use 23 + 9. Both add
                    // up to 46 with the 14-wide amount, leaving room for the longer three-decimal
                    // count.
                    if ((itemRFProdotto.getPezzi() % 1) == 0)
                        body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-25s", itemRFProdotto.getCodice())).append(String.format("%7s", (int) itemRFProdotto.getPezzi())).append(String.format("%14s", Utils.decimalFormat(itemRFProdotto.getTotale()))).append("\"").append(" />");
                    else
                        body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-23s", itemRFProdotto.getCodice())).append(String.format("%9s", Utils.threeDecimalFormat(itemRFProdotto.getPezzi()))).append(String.format("%14s", Utils.decimalFormat(itemRFProdotto.getTotale()))).append("\"").append(" />");
                    // The description gets its own row, cut to the 46-character line width.
                    body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.substring(Utils.fixStringSf20(itemRFProdotto.getDescrizione()), 46)).append("\"").append(" />");
                }

                body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
            }

            // report varianti
            if (!completeRF.getVenditaExtra().isEmpty() && ao.isModuloRistorazione()) {
                body.append("<printNormal operator=\"1\" font=\"2\" data=\"VENDITA PER VARIANTE\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"Descrizione                  Qta        Valore\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
                for (ItemRFVenditaExtra extra : completeRF.getVenditaExtra()) {
                    body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%-25s", extra.getDescrizione()))
                            .append(String.format("%7s", extra.getPezziVenduti()))
                            .append(String.format("%14s", Utils.decimalFormat(extra.getValoreEuro())))
                            .append("\" />");
                }
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
            }
            // report mance
            if (completeRF.getVenditaMance() != null && !completeRF.getVenditaMance().isEmpty()) {
                body.append("<printNormal operator=\"1\" font=\"2\" data=\"MANCE\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"Descrizione               Pezzi          Euro\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
                for (ItemRFVenditaMance mance : completeRF.getVenditaMance()) {
                    // Tip lines with a zero total are skipped. The heading still prints if the
                    // list is non-empty.
                    if (mance.getTotale() != 0)
                        body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-23s", mance.getDescrizione())).append(String.format("%9s", mance.getBattute())).append(String.format("%14s", Utils.decimalFormat(mance.getTotale()))).append("\"").append(" />");
                }

                body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
            }
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"");
            body.append("\"")
                    .append(" />");
            // Rows below are label 29, then " : ", then amount 14, for 46 characters in all.
            body.append("<printNormal operator=\"1\" font=\"2\" data=\"TOTALI\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-29s", "Scontrini"))
                    .append(" : ")
                    .append(String.format("%14s", completeRF.getItemRFScontrini().getTotaleEuroScontrini()))
                    .append("\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-29s", "Movimenti cassa"))
                    .append(" : ")
                    .append(String.format("%14s", Utils.decimalFormat(completeRF.getTotaleMovimentiCassa())))
                    .append("\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-29s", "Fatture"))
                    .append(" : ")
                    .append(String.format("%14s", Utils.decimalFormat(completeRF.getItemRFFatture().getTotaleEuro())))
                    .append("\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");

            body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-29s", "TOTALE IN CASSA"))
                    .append(" : ")
                    .append(String.format("%14s", Utils.decimalFormat(completeRF.getTotaleInCassa())))
                    .append("\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"");
            body.append("\"")
                    .append(" />");
            // The footnote explains the asterisk in the RIEPILOGO INCASSI heading. It is printed
            // even when that section was skipped.
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"* il riepilogo incassi raggruppa le forme di\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"pagamento degli scontrini e delle fatture\" />");

            body.append("<printNormal operator=\"1\" font=\"1\" data=");
            body.append("\"\"")
                    .append(" />");

            body.append("<printNormal operator=\"1\" font=\"1\" data=\"Stampato il ")
                    .append(DateController.getInstance(mContext).toCurrentPattern(DateController.internToday()))
                    .append("\"").append(" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"");
            body.append("\"")
                    .append(" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"PV-PC-CASSIERE\" />");
            // The ids are zero-padded to 4, 4 and 8 digits. Example: point of sale 12, till 3,
            // cashier 45 gives "0012-0003-00000045". Padding does not cut, so a longer id widens
            // the field.
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0'))
                    .append("-")
                    .append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0'))
                    .append("-")
                    .append(String.format("%8s", cassiere.getId()).replace(' ', '0'))
                    .append("\" />");
            // This closes the non-fiscal document opened at the top, so every printed row must be
            // appended before it.
            body.append("<endNonFiscal operator=\"1\" />");
            body.append("</printerNonFiscal");
            body.append("</s:Body>");
            body.append("</s:Envelope>");

            // The send comes first, so the log upload below never runs for a report that failed to
            // send by throwing.
            EpsonFP81IIReplyPacketData pd = sendBody(body.toString());
            // Reached after any reply, including one where the printer reports an error. Only an
            // exception skips it.
            MobiposController.SendToCloudEreasedRowsLoggingFile(mContext, ao.getClId(), ao.getIdPuntoVendita(), ao.getIdPuntoCassa(), cassiere, ao.getWSEndpoint());
            return pd;
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("ERROR - PRINT RAPPORTO FINANZIARIO EPSON FP81II - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
        }
        // Returned only from the catch path. Callers can tell it from a real reply by its false
        // flag.
        return new EpsonFP81IIReplyPacketData(false, "", -100, "", 0);
    }

    private static String breakLine() {
        return "------------------------------------------------";
    }

    /**
     * Resolves a resource string with the context's current configuration, so the result depends
     * on the device locale.
     */
    private String getString(int res) {
        return mContext.getResources().getString(res);
    }

}
