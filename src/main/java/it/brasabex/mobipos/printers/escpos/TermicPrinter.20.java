package it.brasabex.mobipos.printers.escpos;

import android.content.Context;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.library.printerlibrary.escpos.IWriteTermic;
import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.FilterRapportoFinanziario;
import it.brasabex.mobipos.models.Intestazione;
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
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class TermicPrinter {

    private final int spaceEnd;
    private final IWriteTermic writeTermic;
    private final ActivationObject ao;
    private final PuntoCassa pc;
    private final Context mContext;
    private final DBHandler dbHandler;
    private final SimpleDateFormat formatData, formatOre;

    private static final WritePrinterParams NO_PARAMS = new WritePrinterParams();
    private static final WritePrinterParams NO_PARAMS_CENTER = new WritePrinterParams(WritePrinterParams.Alignment.CENTER);
    private static final WritePrinterParams BOLD_PARAMS = new WritePrinterParams(true);
    private static final WritePrinterParams B_H_CENTER_PARAMS = new WritePrinterParams(true, true, WritePrinterParams.Alignment.CENTER);

    /**
     * Prints the financial report to the thermal printer and returns a reply code. The code is 0
     * on success, -3 when the connection fails or an IOException occurs, and -2 with the exception
     * message for any other failure. The finally block disables the connection on every path,
     * including the early return below.
     */
    public TermicReplyPacketData stampaRapportoFinanziario(Cassiere cassiere, FilterRapportoFinanziario filters, ItemCompleteRapportoFinanziario completeRapportoFinanziario) {
        try {
            // Nothing is written until the connection succeeds. Returning here still runs the
            // finally block, so disableConnection is called even though connection() reported
            // failure.
            if (!writeTermic.connection()) {
                return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
            }

            // The header is loaded with type 2 for this till. When none is found, both the header
            // and the blank line after it are skipped.
            Intestazione intestazione = dbHandler.getIntestazione(ao.getIdPuntoCassa(), 2);
            if (intestazione != null) {
                // Rows that are blank after trimming are skipped, so an empty header row leaves no
                // blank line on paper.
                if (!intestazione.getRow1().trim().isEmpty()) {
                    writeTermic.writeText(intestazione.getRow1(), NO_PARAMS_CENTER);
                }

                if (!intestazione.getRow2().trim().isEmpty()) {
                    writeTermic.writeText(intestazione.getRow2(), NO_PARAMS_CENTER);
                }

                if (!intestazione.getRow3().trim().isEmpty()) {
                    writeTermic.writeText(intestazione.getRow3(), NO_PARAMS_CENTER);
                }

                if (!intestazione.getRow4().trim().isEmpty()) {
                    writeTermic.writeText(intestazione.getRow4(), NO_PARAMS_CENTER);
                }

                if (!intestazione.getRow5().trim().isEmpty()) {
                    writeTermic.writeText(intestazione.getRow5(), NO_PARAMS_CENTER);
                }

                writeTermic.newLine();
            }

            writeTermic.writeText(getString(R.string.rps1), B_H_CENTER_PARAMS);

            writeTermic.newLine(2);

            //Stampo le date di inizio e di fine rapporto finanziario
            if (filters.getTypeOfRapporto() == 0) {
                writeTermic.writeText(getString(R.string.rps2) + filters.getTmpInizio(formatData));
                writeTermic.writeText(getString(R.string.rps3) + filters.getTmpFine(formatData));
            } else {
                writeTermic.writeText(getString(R.string.rapportoFinaziarioAl) + formatOre.format(GregorianCalendar.getInstance().getTime()));
                if (filters.dateIsEdit()) {
                    writeTermic.writeText(mContext.getString(R.string.prDalOraAlOre, filters.getOraInizio(), filters.getOraFine()));
                }
            }

            // A cashier id of 0 means all cashiers. Any other id is looked up by id to print the
            // name.
            writeTermic.writeText(getString(R.string.prCashier) + (filters.getIdCassiere() == 0 ? getString(R.string.all) : dbHandler.getCassiereSync(filters.getIdCassiere(), null, false).getNominativo()));

            // The room line is printed only when a room filter is set, meaning a non-zero id.
            if (filters.getIdSala() != 0) {
                writeTermic.writeText(getString(R.string.sala) + " : " + filters.getNomeSala(mContext, dbHandler), NO_PARAMS);
            }

            writeTermic.writeDividerLine();
            writeTermic.newLine(2);

            writeTermic.writeText(getString(R.string.scontrini), BOLD_PARAMS);
            // Each summary row pairs a label with a value right-aligned in 12 characters. For
            // example, "12.50" is printed as seven spaces followed by "12.50".
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.rps6)) + String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getItemRFScontrini().getTotaleEuroScontrini())));
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.scontrini)) + String.format("%12s", completeRapportoFinanziario.getItemRFScontrini().getTotaleNumeroScontrini()));
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.numPezzi)) + String.format("%12s", Utils.threeDecimalFormat(completeRapportoFinanziario.getItemRFScontrini().getTotalePezzi())));
            writeTermic.newLine();

            writeTermic.writeText(getString(R.string.receiptCanceledUpper), BOLD_PARAMS);
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.rps6)) + String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getItemRFAnnulli().getTotale())));
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.scontrini)) + String.format("%12s", completeRapportoFinanziario.getItemRFAnnulli().getNumero()));
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.numPezzi)) + String.format("%12s", Utils.threeDecimalFormat(completeRapportoFinanziario.getItemRFAnnulli().getTotalePezzi())));
            writeTermic.newLine();

            writeTermic.writeText(getString(R.string.rps9), BOLD_PARAMS);
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.rps6)) + String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getItemRFScontrini().getTotaleEuroSconti())));
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.numPezzi)) + String.format("%12s", completeRapportoFinanziario.getItemRFScontrini().getTotaleMovimentiSconti()));

            writeTermic.newLine();

            writeTermic.writeText(getString(R.string.rps10), BOLD_PARAMS);
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.rps6)) + String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getItemRFResi().getTotaleEuro())));
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.numPezzi)) + String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getItemRFResi().getTotaleMovimenti())));

            writeTermic.writeDividerLine();

            // Covers and service charge exist only with the restaurant module.
            if (ao.isModuloRistorazione()) {
                writeTermic.writeText(getString(R.string.prCoperti), BOLD_PARAMS);
                writeTermic.writeText(String.format(allignStart(12), getString(R.string.rps6)) + String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getItemRFCoperti().getTotaleEuro())));
                writeTermic.writeText(String.format(allignStart(12), getString(R.string.numPezzi)) + String.format("%12s", completeRapportoFinanziario.getItemRFCoperti().getTotaleNumero()));
                writeTermic.newLine();

                writeTermic.writeText(getString(R.string.servizio), BOLD_PARAMS);
                writeTermic.writeText(String.format(allignStart(12), getString(R.string.rps6)) + String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getItemRFServizio().getTotaleEuro())));
                writeTermic.writeText(String.format(allignStart(12), getString(R.string.numPezzi)) + String.format("%12s", completeRapportoFinanziario.getItemRFServizio().getTotaleNumero()));
                writeTermic.newLine();
            }

            // The value is rounded half up to two decimals before formatting, so 12.346 prints as
            // 12.35.
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.rps102)) + String.format("%12s", Utils.decimalFormat(Precision.round(completeRapportoFinanziario.getTotaleCorrispettiviIncassati(), 2, BigDecimal.ROUND_HALF_UP))), BOLD_PARAMS);
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.rps103)) + String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getTotaleCorrispettiviNonRiscossi())), BOLD_PARAMS);
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.rps104)) + String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getTotaleFattureDirette())), BOLD_PARAMS);
            writeTermic.writeDividerLine();

            writeTermic.writeText(String.format(allignStart(12), getString(R.string.rps105)) + String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getTotaleInCassa())), BOLD_PARAMS);
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.rps106)) + String.format("%12s", Utils.decimalFormat(Precision.round(completeRapportoFinanziario.getTotaleFattureScontrino(), 2, BigDecimal.ROUND_HALF_UP))), BOLD_PARAMS);
            writeTermic.newLine();


            // This section is printed only for a non-null, non-empty list. The list is walked
            // twice: the first pass prints items whose getCorrispettivoNonPagato() is 0
            // (collected), and the second prints those equal to 1 (not collected). Any other value
            // appears in neither pass.
            if (completeRapportoFinanziario.getFormePagamento() != null && !completeRapportoFinanziario.getFormePagamento().isEmpty()) {
                writeTermic.writeText(String.format(allignStart(12), getString(R.string.rps107)) + String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getTotaleCorrispettiviIncassati())), BOLD_PARAMS);
                writeTermic.writeText(String.format(allignStart(12), getString(R.string.payment)) + String.format("%12s", DigitUtils.currencyName()));
                writeTermic.writeDividerLine();

                for (ItemRFFormePagamento item : completeRapportoFinanziario.getFormePagamento()) {
                    if (item.getCorrispettivoNonPagato() == 0) {
                        // One-level payments are printed in bold. In multi-level lists, names
                        // equal to p1 through p4 (ignoring case) print flush left. All other names
                        // are indented four spaces and use a 16-character label field.
                        if (item.isOneLevelPayment())
                            writeTermic.writeText(String.format(allignStart(12), item.getTipoPagamento()) + String.format("%12s", Utils.decimalFormat(item.getValore())), BOLD_PARAMS);
                        else {
                            if (item.getTipoPagamento().equalsIgnoreCase(getString(R.string.p1)) ||
                                    item.getTipoPagamento().equalsIgnoreCase(getString(R.string.p2)) ||
                                    item.getTipoPagamento().equalsIgnoreCase(getString(R.string.p3)) ||
                                    item.getTipoPagamento().equalsIgnoreCase(getString(R.string.p4))) {
                                writeTermic.writeText(String.format(allignStart(12), item.getTipoPagamento()) + String.format("%12s", Utils.decimalFormat(item.getValore())));
                            } else {
                                writeTermic.writeText("    " + String.format(allignStart(16), item.getTipoPagamento()) + String.format("%12s", Utils.decimalFormat(item.getValore())));
                            }
                        }
                    }

                }
                writeTermic.newLine();

                writeTermic.writeText(String.format(allignStart(12), getString(R.string.rps108) + String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getTotaleCorrispettiviNonRiscossi()))), BOLD_PARAMS);
                writeTermic.writeText(String.format(allignStart(12), getString(R.string.payment)) + String.format("%12s", DigitUtils.currencyName()));
                writeTermic.writeDividerLine();

                for (ItemRFFormePagamento item : completeRapportoFinanziario.getFormePagamento()) {
                    if (item.getCorrispettivoNonPagato() == 1) {
                        if (item.isOneLevelPayment())
                            writeTermic.writeText(String.format(allignStart(12), item.getTipoPagamento()) + String.format("%12s", Utils.decimalFormat(item.getValore())), BOLD_PARAMS);
                        else {
                            if (item.getTipoPagamento().equalsIgnoreCase(getString(R.string.p1)) ||
                                    item.getTipoPagamento().equalsIgnoreCase(getString(R.string.p2)) ||
                                    item.getTipoPagamento().equalsIgnoreCase(getString(R.string.p3)) ||
                                    item.getTipoPagamento().equalsIgnoreCase(getString(R.string.p4))) {
                                writeTermic.writeText(String.format(allignStart(12), item.getTipoPagamento()) + String.format("%12s", Utils.decimalFormat(item.getValore())));
                            } else {
                                writeTermic.writeText("    " + String.format(allignStart(16), item.getTipoPagamento()) + String.format("%12s", Utils.decimalFormat(item.getValore())));
                            }
                        }
                    }

                }
                writeTermic.newLine();
            }

            writeTermic.writeText(getString(R.string.rps101), BOLD_PARAMS);
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.rps6)) + String.format("%12s", completeRapportoFinanziario.getItemRFFatture().getTotaleEuro()));
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.numPezzi)) + String.format("%12s", completeRapportoFinanziario.getItemRFFatture().getNumero()));
            writeTermic.newLine();

            if (completeRapportoFinanziario.getFormePagamentoFatture() != null && !completeRapportoFinanziario.getFormePagamentoFatture().isEmpty()) {

                writeTermic.writeText(getString(R.string.rps109), BOLD_PARAMS);
                writeTermic.writeText(String.format(allignStart(12), getString(R.string.payment)) + String.format("%12s", DigitUtils.currencyName()));

                for (ItemRFFormePagamento item : completeRapportoFinanziario.getFormePagamentoFatture()) {
                    // Each row is a payment name, a receipt count and an amount, in 19 + 5 + 14
                    // columns.
                    writeTermic.writeText(String.format(allignStart(19), item.getTipoPagamento()) + String.format("%5s", item.getNumScontrini()) + String.format("%14s", Utils.decimalFormat(item.getValore())));
                }

                writeTermic.writeDividerLine();
                writeTermic.newLine();
            }

            if (completeRapportoFinanziario.getMovimentiCassa() != null && !completeRapportoFinanziario.getMovimentiCassa().isEmpty()) {
                // Only non-zero movements are printed and summed, so the TOTAL line equals the sum
                // of the rows shown.
                double totMov = 0;

                writeTermic.writeText(getString(R.string.rps13), BOLD_PARAMS);
                writeTermic.writeText(String.format(allignStart(12), getString(R.string.descrizione)) + String.format("%12s", DigitUtils.currencyName()));

                writeTermic.writeDividerLine();
                for (MovimentiCassa item : completeRapportoFinanziario.getMovimentiCassa()) {
                    if (item.getValore() != 0) {
                        writeTermic.writeText(String.format(allignStart(12), item.getOperazione()) + String.format("%12s", Utils.decimalFormat(item.getValore())));
                        totMov += item.getValore();
                    }
                }
                writeTermic.writeDividerLine();
                writeTermic.writeText(String.format(allignStart(12), getString(R.string.totalUpper)) + String.format("%12s", Utils.decimalFormat(totMov)));
                writeTermic.newLine();
            }

            //STAMPA RAPPORTO INCASSI
            if (completeRapportoFinanziario.getRiepilogoIncassi() != null && !completeRapportoFinanziario.getRiepilogoIncassi().isEmpty()) {

                writeTermic.newLine();

                writeTermic.writeText(String.format(allignStart(12), getString(R.string.rps111)) + String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getTotaleInCassa())), BOLD_PARAMS);
                writeTermic.writeText(String.format(allignStart(12), getString(R.string.payment)) + String.format("%12s", DigitUtils.currencyName()));
                writeTermic.writeDividerLine();

                // Incoming amounts are regrouped by the descriptions from
                // getFormePagamentoGrouped. Each incoming key is compared, ignoring case, with
                // every member name of every group. A matching amount is added under that group's
                // description, and a key that matches no group is stored under its own name. For
                // example, keys "Cash" = 10 and "Contanti" = 5 that are both members of one group
                // give a single entry of 15 under that group's description. A key listed in two
                // groups, or twice in one group, is added once for each match.
                ArrayList<FormaPagamentoGrouped> fpg = dbHandler.getFormePagamentoGrouped();
                HashMap<String, Float> group = new HashMap<>();

                for (Map.Entry<String, Float> item : completeRapportoFinanziario.getRiepilogoIncassi().entrySet()) {
                    boolean contains = false;
                    for (FormaPagamentoGrouped itemFPG : fpg) {
                        for (int i = 0; i < itemFPG.getFormePagamentoGrouped().length(); i++) {
                            if (item.getKey().equalsIgnoreCase(itemFPG.getFormePagamentoGrouped().getString(i))) {
                                if (group.containsKey(itemFPG.getDescrizione())) {
                                    // containsKey was checked just above, so get returns a stored
                                    // value here. The Float is read back through its string form
                                    // before the new amount is added.
                                    float oldV = Float.parseFloat(String.valueOf(group.get(itemFPG.getDescrizione())));
                                    float newV = Float.parseFloat(String.valueOf(item.getValue()));
                                    group.put(itemFPG.getDescrizione(), oldV + newV);
                                } else {
                                    group.put(itemFPG.getDescrizione(), Float.parseFloat(String.valueOf(item.getValue())));
                                }
                                contains = true;
                            }
                        }
                    }
                    if (!contains) {
                        group.put(item.getKey(), Float.parseFloat(String.valueOf(item.getValue())));
                    }
                }

                for (Map.Entry<String, Float> item : completeRapportoFinanziario.getRiepilogoIncassi().entrySet()) {
                    // The Float is turned into a double through its string, so the digits match
                    // the float's shortest text. For example, 0.1f becomes 0.1 rather than
                    // 0.10000000149. The result is then rounded half up to two decimals.
                    writeTermic.writeText(String.format(allignStart(12), item.getKey()) + String.format("%12s", Utils.decimalFormat(Precision.round(Double.parseDouble(String.valueOf(item.getValue())), 2, BigDecimal.ROUND_HALF_UP))));
                }

                writeTermic.writeDividerLine();
            }

            //STAMPA ALIQUOTE IVA
            if (pc.getStampaReportAliquoteIvaRF() && completeRapportoFinanziario.getAliquoteIva() != null && !completeRapportoFinanziario.getAliquoteIva().isEmpty()) {
                writeTermic.writeText(getString(R.string.tabAliquote), BOLD_PARAMS);

                writeTermic.writeDividerLine();
                double totale = 0;
                double totImponibile = 0;
                double totIVa = 0;
                for (ItemRFAliquoteIva item : completeRapportoFinanziario.getAliquoteIva()) {
                    writeTermic.writeText(String.format(allignStart(0), item.getDescrizioneAliquota()));
                    writeTermic.writeText(String.format(allignStart(28), getString(R.string.rps112)) + String.format("%14s", getString(R.string.rps113)) + String.format("%14s", getString(R.string.totalUpper)));
                    writeTermic.writeText(String.format(allignStart(28), Utils.decimalFormat(item.getTotaleImponibile())) + String.format("%14s", Utils.decimalFormat(item.getTotaleIva())) + String.format("%14s", Utils.decimalFormat(item.getTotale())));
                    totale += item.getTotale();
                    totImponibile += item.getTotaleImponibile();
                    totIVa += item.getTotaleIva();
                }

                writeTermic.writeDividerLine();
                writeTermic.writeText(String.format(allignStart(28), Utils.decimalFormat(Precision.round(totImponibile, 2, BigDecimal.ROUND_HALF_UP))) + String.format("%14s", Utils.decimalFormat(Precision.round(totIVa, 2, BigDecimal.ROUND_HALF_UP))) + String.format("%14s", Utils.decimalFormat(Precision.round(totale, 2, BigDecimal.ROUND_HALF_UP))));
                writeTermic.newLine();
            }

            //STAMPA CORRISPETTIVI
            if (pc.getStampaReportCorrispettiviRF() && completeRapportoFinanziario.getCorrispettivi() != null && !completeRapportoFinanziario.getCorrispettivi().isEmpty()) {
                writeTermic.writeText(getString(R.string.rps115), BOLD_PARAMS);
                writeTermic.writeDividerLine();
                double totale = 0;
                double totImponibile = 0;
                double totIVa = 0;

                // Rows follow the iteration order of the map, which is keyed by a Double. The
                // totals are handled the same way as in the VAT table above.
                for (Map.Entry<Double, ItemRFAliquoteIva> item : completeRapportoFinanziario.getCorrispettivi().entrySet()) {
                    ItemRFAliquoteIva iaiva = item.getValue();
                    writeTermic.writeText(String.format(allignStart(0), iaiva.getDescrizioneAliquota()));
                    writeTermic.writeText(String.format(allignStart(28), getString(R.string.rps112)) + String.format("%14s", getString(R.string.rps113)) + String.format("%14s", getString(R.string.totalUpper)));
                    writeTermic.writeText(String.format(allignStart(28), Utils.decimalFormat(iaiva.getTotaleImponibile())) + String.format("%14s", Utils.decimalFormat(iaiva.getTotaleIva())) + String.format("%14s", Utils.decimalFormat(iaiva.getTotale())));
                    totale += iaiva.getTotale();
                    totImponibile += iaiva.getTotaleImponibile();
                    totIVa += iaiva.getTotaleIva();
                }
                writeTermic.writeDividerLine();

                writeTermic.writeText(String.format(allignStart(28), Utils.decimalFormat(Precision.round(totImponibile, 2, BigDecimal.ROUND_HALF_UP))) + String.format("%14s", Utils.decimalFormat(Precision.round(totIVa, 2, BigDecimal.ROUND_HALF_UP))) + String.format("%14s", Utils.decimalFormat(Precision.round(totale, 2, BigDecimal.ROUND_HALF_UP))));
                writeTermic.newLine();
            }

            //STAMPA VENDITA CASSIERI
            if (pc.getStampaReportCassiereRF() && completeRapportoFinanziario.getVenditaCassieri() != null && !completeRapportoFinanziario.getVenditaCassieri().isEmpty()) {
                writeTermic.writeText(getString(R.string.rps17), BOLD_PARAMS);
                writeTermic.writeText(String.format(allignStart(24), getString(R.string.descrizione)) + " " + String.format("%9s", getString(R.string.scontrinilower)) + String.format("%14s", DigitUtils.currencyName()));
                writeTermic.writeDividerLine();
                for (ItemRFVenditaCassiere item : completeRapportoFinanziario.getVenditaCassieri()) {
                    // Cashiers with a zero sales value are left out. The name is shortened with
                    // Utils.substring before padding, and a single space separates it from the
                    // count column.
                    if (item.getValoreEuro() != 0)
                        writeTermic.writeText(String.format(allignStart(24), Utils.substring(item.getNominativo(), countSub(23))) + " " + String.format("%9s", item.getNumeroScontrini()) + String.format("%14s", Utils.decimalFormat(item.getValoreEuro())));
                }

                writeTermic.writeDividerLine();

                writeTermic.newLine();
            }

            // STAMPA VENDITA CAMERIERI
            if (completeRapportoFinanziario.getVenditaCamerieri().isEmpty() == false && pc.getStampaReportCamerieriRF() && ao.isModuloRistorazione()) {
                writeTermic.writeText(getString(R.string.rps18), BOLD_PARAMS);
                writeTermic.writeText(String.format(allignStart(24), getString(R.string.descrizione)) + " " + String.format("%8s", getString(R.string.coperto)) + String.format("%15s", DigitUtils.currencyName()));
                writeTermic.writeDividerLine();
                for (ItemRFVenditaCameriere item : completeRapportoFinanziario.getVenditaCamerieri()) {
                    // Waiters with a zero sales value are left out. The column widths are 24, then
                    // a space, then 8 and 15.
                    if (item.getValoreEuro() != 0)
                        writeTermic.writeText(String.format(allignStart(24), Utils.substring(item.getNominativo(), countSub(24))) + " " + String.format("%8s", item.getPzCoperto()) + String.format("%15s", Utils.decimalFormat(item.getValoreEuro())));
                }

                writeTermic.writeDividerLine();

                writeTermic.newLine();
            }

            // STAMPA CATEGORIE MERCEOLOGICHE
            if (pc.getStampaReportCategorieMerceologicheRF() && completeRapportoFinanziario.getItemRFCategorie() != null && !completeRapportoFinanziario.getItemRFCategorie().isEmpty()) {

                writeTermic.newLine(2);
                writeTermic.writeText(getString(R.string.rps117), BOLD_PARAMS);
                double tot = 0;
                double num = 0;
                for (ItemListExpadable<ItemRFCategorie, ItemRFCategorie> item : completeRapportoFinanziario.getItemRFCategorie()) {
                    // A piece count with no fractional part (x % 1 == 0) prints as an integer.
                    // Otherwise it prints with three decimals: 3.0 prints as "3", and 2.5 goes
                    // through threeDecimalFormat.
                    if ((item.getMainItem().getPezzi() % 1) == 0) {
                        // The line has 22 + 8 + 12 = 42 columns. Subcategory lines use a 4-space
                        // indent plus an 18-character description, which also comes to 22, so the
                        // pieces and total columns line up under the main row.
                        writeTermic.writeText(String.format("%-22s%8s%12s", item.getMainItem().getDescrizione(22), (int) item.getMainItem().getPezzi(), Utils.decimalFormat(item.getMainItem().getTotale())), NO_PARAMS);
                    } else {
                        writeTermic.writeText(String.format("%-22s%8s%12s", item.getMainItem().getDescrizione(22), Utils.threeDecimalFormat(item.getMainItem().getPezzi()), Utils.decimalFormat(item.getMainItem().getTotale())), NO_PARAMS);
                    }
                    for (ItemRFCategorie sCat : item.getListOfItem()) {
                        if ((sCat.getPezzi() % 1) == 0) {
                            writeTermic.writeText(String.format("%4s%-18s%8s%12s", "", sCat.getDescrizioneSottoCat(18), (int) sCat.getPezzi(), Utils.decimalFormat(sCat.getTotale())), NO_PARAMS);
                        } else {
                            writeTermic.writeText(String.format("%4s%-18s%8s%12s", "", sCat.getDescrizioneSottoCat(18), Utils.threeDecimalFormat(sCat.getPezzi()), Utils.decimalFormat(sCat.getTotale())), NO_PARAMS);
                        }
                    }
                    // Only the main category amounts are added to the totals. Subcategory rows are
                    // printed but not summed again.
                    num += item.getMainItem().getPezzi();
                    tot += item.getMainItem().getTotale();
                }
                writeTermic.writeDividerLine();
                // The grand total of pieces gets the same integer-or-three-decimals test as each
                // row.
                if ((num % 1) == 0) {
                    writeTermic.writeText(String.format(allignStart(24), Utils.substring(getString(R.string.rps119), countSub(24))) + " " + String.format("%9s", (int) num) + String.format("%14s", Utils.decimalFormat(tot)));
                } else {
                    writeTermic.writeText(String.format(allignStart(24), Utils.substring(getString(R.string.rps119), countSub(24))) + " " + String.format("%9s", Utils.threeDecimalFormat(num)) + String.format("%14s", Utils.decimalFormat(tot)));
                }
                writeTermic.writeDividerLine();
            }

            // STAMPA PRODOTTI
            if (pc.getStampaReportProdottiRF() && completeRapportoFinanziario.getItemsRFProdotti() != null && !completeRapportoFinanziario.getItemsRFProdotti().isEmpty()) {
                writeTermic.writeText(getString(R.string.rps19), BOLD_PARAMS);
                writeTermic.writeText(String.format(allignStart(24), getString(R.string.codice)) + " " + String.format("%9s", getString(R.string.pezziLower)) + String.format("%14s", DigitUtils.currencyName()));
                writeTermic.writeText(getString(R.string.descrizione));

                writeTermic.writeDividerLine();
                for (ItemRFProdotti item : completeRapportoFinanziario.getItemsRFProdotti()) {
                    // Each product takes two lines: the code with pieces and total, then the
                    // description on its own line below.
                    if ((item.getPezzi() % 1) == 0) {
                        writeTermic.writeText(String.format(allignStart(24), Utils.substring(item.getCodice(), countSub(24))) + " " + String.format("%9s", (int) item.getPezzi()) + String.format("%14s", Utils.decimalFormat(item.getTotale())));
                    } else {
                        writeTermic.writeText(String.format(allignStart(24), Utils.substring(item.getCodice(), countSub(24))) + " " + String.format("%9s", Utils.threeDecimalFormat(item.getPezzi())) + String.format("%14s", Utils.decimalFormat(item.getTotale())));
                    }
                    writeTermic.writeText(Utils.substring(item.getDescrizione(), countSub(0)));
                }
                writeTermic.writeDividerLine();

                writeTermic.newLine();
            }

            //STAMPA VENDITA EXTRA
            if (completeRapportoFinanziario.getVenditaExtra().isEmpty() == false && ao.isModuloRistorazione()) {
                writeTermic.writeText(getString(R.string.tabVendExtra), BOLD_PARAMS);
                writeTermic.writeText(String.format(allignStart(24), getString(R.string.descrizione)) + " " + String.format("%8s", getString(R.string.qta)) + String.format("%15s", DigitUtils.currencyName()));

                writeTermic.writeDividerLine();
                for (ItemRFVenditaExtra item : completeRapportoFinanziario.getVenditaExtra()) {
                    writeTermic.writeText(String.format(allignStart(24), Utils.substring(item.getDescrizione(), countSub(24))) + " " + String.format("%8s", item.getPezziVenduti()) + String.format("%15s", Utils.decimalFormat(item.getValoreEuro())));
                }
                writeTermic.writeDividerLine();

                writeTermic.newLine();
            }

            // STAMPA VENDITE MANCE
            if (completeRapportoFinanziario.getVenditaMance() != null && !completeRapportoFinanziario.getVenditaMance().isEmpty()) {
                writeTermic.writeText(getString(R.string.venditaMance), BOLD_PARAMS);
                writeTermic.writeText(String.format(allignStart(24), getString(R.string.descrizione)) + " " + String.format("%9s", getString(R.string.pezziLower)) + String.format("%14s", DigitUtils.currencyName()));
                writeTermic.writeDividerLine();
                for (ItemRFVenditaMance item : completeRapportoFinanziario.getVenditaMance()) {
                    // Tips with a zero total are left out.
                    if (item.getTotale() != 0)
                        writeTermic.writeText(String.format(allignStart(24), Utils.substring(item.getDescrizione(), countSub(23))) + " " + String.format("%9s", item.getBattute()) + String.format("%14s", Utils.decimalFormat(item.getTotale())));
                }
                writeTermic.writeDividerLine();

                writeTermic.newLine();
            }

            // This final summary repeats the receipts, cash movements and invoice totals, followed
            // by the amount in the till.
            writeTermic.writeText(getString(R.string.rps20) + " " + DigitUtils.currencyName(), BOLD_PARAMS);
            writeTermic.writeDividerLine();
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.scontrinilower)) + String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getItemRFScontrini().getTotaleEuroScontrini())));
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.movCassa)) + String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getTotaleMovimentiCassa())));
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.d_11)) + String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getItemRFFatture().getTotaleEuro())));
            writeTermic.writeDividerLine();
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.rps23)) + String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getTotaleInCassa())));

            writeTermic.newLine(2);
            writeTermic.writeText(getString(R.string.rps120));
            writeTermic.writeText(getString(R.string.rps121));

            writeTermic.newLine(2);

            stampaCurrentData(writeTermic, null);
            writeTermic.newLine(2);
            writeTermic.writeText(getString(R.string.filTermCash));
            // The terminal identity is printed as sale point, till and cashier, zero-padded to 4,
            // 4 and 8 digits. For example, 12, 3 and 45 give "0012-0003-00000045". %Ns pads on the
            // left with spaces, which replace turns into zeros. Longer numbers are not truncated.
            writeTermic.writeText(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0') + "-" + String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0') + "-" + String.format("%8s", cassiere.getId()).replace(' ', '0'));
            // spaceEnd blank lines are fed before the cut.
            writeTermic.newLine(spaceEnd);

            writeTermic.cutPaper();

            // The cloud log is sent only after the whole report has printed and the paper has been
            // cut. Any earlier exception skips it. An exception thrown here still becomes a -3 or
            // -2 reply, even though the paper was already cut.
            MobiposController.SendToCloudEreasedRowsLoggingFile(mContext, ao.getClId(), ao.getIdPuntoVendita(), ao.getIdPuntoCassa(), cassiere, ao.getWSEndpoint());
        } catch (IOException e) {
            // An I/O failure at any point mid-report gets the same -3 reply and message as a
            // failed connection. Lines already sent stay printed.
            return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
        } catch (Exception e) {
            return new TermicReplyPacketData(-2, mContext.getString(R.string.errorExceptionMsg, e.getMessage()));
        } finally {
            writeTermic.disableConnection();
        }
        // This line is reached only when no exception was thrown.
        return new TermicReplyPacketData(0, "");
    }

}
