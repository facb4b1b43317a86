package it.brasabex.mobipos.printers.rch;

import android.content.Context;
import it.brasabex.library.printerlibrary.rch.RCHProtocol;
import it.brasabex.library.printerlibrary.rch.RCHReplyPackedData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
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
import java.util.HashMap;
import java.util.Map;

/**
 * Formats reports as RCH printer command documents and sends them through RCHProtocol.
 */
public class RCHPrinter {

    private final Context mContext;
    private final RCHProtocol rchProtocol;
    private final ActivationObject ao;
    private final PuntoCassa pc;
    private final DBHandler dbHandler;

    /**
     * Builds the whole financial report as one XML document of printer commands and sends it in a
     * single call. Optional sections depend on the PuntoCassa print options, the restaurant module
     * and non-empty data.
     */
    public RCHReplyPackedData stampaRapportoFinanziario(Cassiere cassiere, FilterRapportoFinanziario filter, ItemCompleteRapportoFinanziario completeRapportoFinanziario) {
        try {
            StringBuilder xDoc = new StringBuilder();
            xDoc.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            xDoc.append("<Service>");
            // The document opens and closes with the same "=o" command. Every printed row is a cmd
            // holding its text between "/(" and ")", and section titles add "*2" after the closing
            // parenthesis.
            xDoc.append("<cmd>=o</cmd>");
            // The title is centred on the 48-character row width used throughout.
            xDoc.append("<cmd>=\"/(").append(Utils.centerString("RAPPORTO FINANZIARIO", 48)).append(")*2</cmd>");
            /* STAMPA CARATTERE X INDICARE IL PERIODO DEL RAPPORTO */
            if (filter.getTypeOfRapporto() == 0) {
                xDoc.append("<cmd>=\"/(").append(Utils.centerString("Periodo dal " + filter.getTmpInizio(DateController.getInstance(mContext).getCurrentPatternData()) + " al " + filter.getTmpFine(DateController.getInstance(mContext).getCurrentPatternData()), 48)).append(")</cmd>");
            } else {
                xDoc.append("<cmd>=\"/(").append(Utils.centerString("Rapporto Finanziario al " + DateController.getInstance(mContext).toCurrentPattern(DateController.internTodayDate()), 48)).append(")</cmd>");

                if (filter.dateIsEdit()) {
                    xDoc.append("<cmd>=\"/(").append("Dall ora : ").append(filter.getOraInizio()).append(" all ora : ").append(filter.getOraFine()).append(")</cmd>");
                }
            }
            /* STAMPA IL NOME DELL'OPERATORE */
            xDoc.append("<cmd>=\"/(").append("Operatore : ").append(filter.getIdCassiere() == 0 ? "Tutti" : dbHandler.getCassiereSync(filter.getIdCassiere(), null, false).getNominativo()).append(")</cmd>");
            /* STAMPA IL NOME DELLA SALA */
            if (filter.getIdSala() != 0) {
                xDoc.append("<cmd>=\"/(").append("Sala : ").append(filter.getNomeSala(mContext, dbHandler)).append(")</cmd>");
            }
            // Empty-text rows, the same command used as the divider below, separate the header
            // from the sections.
            xDoc.append("<cmd>=\"/()</cmd>");
            xDoc.append("<cmd>=\"/()</cmd>");
            /* STAMPA CARATTERE X SCONTRINI */
            xDoc.append("<cmd>=\"/(SCONTRINI)*2</cmd>");
            // Every row is exactly 48 characters, the same as breakLine(). Label width plus value
            // width always adds to 48: 34+14 here, 38+10, 36+12, 29+5+14, 25+9+14 and three 16s.
            // String.format pads but never truncates, so longer text pushes a row past 48.
            xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "TOTALE EURO")).append(String.format("%14s", Utils.decimalFormat(completeRapportoFinanziario.getItemRFScontrini().getTotaleEuroScontrini()))).append(")</cmd>");
            xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "SCONTRINI")).append(String.format("%14s", completeRapportoFinanziario.getItemRFScontrini().getTotaleNumeroScontrini())).append(")</cmd>");
            xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "Num. Pezzi")).append(String.format("%14s", Utils.threeDecimalFormat(completeRapportoFinanziario.getItemRFScontrini().getTotalePezzi()))).append(")</cmd>");
            /* STAMPA CARATTERE X DIVISORIO */
            xDoc.append("<cmd>=\"/()</cmd>");
            /* STAMPA CARATTERE X SCONTRINI ANNULLATI */
            xDoc.append("<cmd>=\"/(SCONTRINI ANNULLATI)*2</cmd>");
            xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "TOTALE EURO")).append(String.format("%14s", Utils.decimalFormat(completeRapportoFinanziario.getItemRFAnnulli().getTotale()))).append(")</cmd>");
            xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "SCONTRINI")).append(String.format("%14s", completeRapportoFinanziario.getItemRFAnnulli().getNumero())).append(")</cmd>");
            xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "Num. Pezzi")).append(String.format("%14s", Utils.threeDecimalFormat(completeRapportoFinanziario.getItemRFAnnulli().getTotalePezzi()))).append(")</cmd>");
            /* STAMPA CARATTERE X DIVISORIO */
            xDoc.append("<cmd>=\"/()</cmd>");
            /* STAMPA CARATTERE X SCONTI */
            xDoc.append("<cmd>=\"/(SCONTI)*2</cmd>");
            xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "TOTALE EURO")).append(String.format("%14s", Utils.decimalFormat(completeRapportoFinanziario.getItemRFScontrini().getTotaleEuroSconti()))).append(")</cmd>");
            xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "Num. Pezzi")).append(String.format("%14s", completeRapportoFinanziario.getItemRFScontrini().getTotaleMovimentiSconti())).append(")</cmd>");
            /* STAMPA CARATTERE X DIVISORIO */
            xDoc.append("<cmd>=\"/()</cmd>");
            /* STAMPA CARATTERE X RESI */
            xDoc.append("<cmd>=\"/(RESI)*2</cmd>");
            xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "TOTALE EURO")).append(String.format("%14s", Utils.decimalFormat(completeRapportoFinanziario.getItemRFResi().getTotaleEuro()))).append(")</cmd>");
            xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "Num. Pezzi")).append(String.format("%14s", Utils.decimalFormat(completeRapportoFinanziario.getItemRFResi().getTotaleMovimenti()))).append(")</cmd>");
            /* STAMPA CARATTERE X DIVISORIO */
            xDoc.append("<cmd>=\"/()</cmd>");

            // Covers and service are printed only when the restaurant module is active.
            if (ao.isModuloRistorazione()) {
                /* STAMPA CARATTERE X COPERTI */
                xDoc.append("<cmd>=\"/(COPERTI)*2</cmd>");
                xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "TOTALE EURO")).append(String.format("%14s", Utils.decimalFormat(completeRapportoFinanziario.getItemRFCoperti().getTotaleEuro()))).append(")</cmd>");
                xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "Num")).append(String.format("%14s", completeRapportoFinanziario.getItemRFCoperti().getTotaleNumero())).append(")</cmd>");
                /* STAMPA CARATTERE X DIVISORIO */
                xDoc.append("<cmd>=\"/()</cmd>");
                /* STAMPA CARATTERE X SERVIZIO */
                xDoc.append("<cmd>=\"/(SERVIZIO)*2</cmd>");
                xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "TOTALE EURO")).append(String.format("%14s", Utils.decimalFormat(completeRapportoFinanziario.getItemRFServizio().getTotaleEuro()))).append(")</cmd>");
                xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "Num")).append(String.format("%14s", completeRapportoFinanziario.getItemRFServizio().getTotaleNumero())).append(")</cmd>");
                /* STAMPA CARATTERE X DIVISORIO */
                xDoc.append("<cmd>=\"/()</cmd>");
            }
            /* STAMPA TOTALI */
            xDoc.append("<cmd>=\"/(").append(String.format("%-38s", "Scontrini Incassati")).append(String.format("%10s", Utils.decimalFormat(Precision.round(completeRapportoFinanziario.getTotaleCorrispettiviIncassati(), 2, 4)))).append(")</cmd>");
            xDoc.append("<cmd>=\"/(").append(String.format("%-38s", "Scontrini Non Riscossi")).append(String.format("%10s", Utils.decimalFormat(Precision.round(completeRapportoFinanziario.getTotaleCorrispettiviNonRiscossi(), 2, 4)))).append(")</cmd>");
            xDoc.append("<cmd>=\"/(").append(String.format("%-38s", "Fatture Dirette")).append(String.format("%10s", Utils.decimalFormat(Precision.round(completeRapportoFinanziario.getTotaleFattureDirette(), 2, 4)))).append(")</cmd>");
            xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
            // TOTALE VENDUTO, the RIEPILOGO INCASSI header and TOTAL IN CASSA all print the same
            // getTotaleInCassa() value.
            xDoc.append("<cmd>=\"/(").append(String.format("%-38s", "TOTALE VENDUTO")).append(String.format("%10s", Utils.decimalFormat(completeRapportoFinanziario.getTotaleInCassa()))).append(")</cmd>");
            xDoc.append("<cmd>=\"/(").append(String.format("%-38s", "Fatture Da Scontrino")).append(String.format("%10s", Utils.decimalFormat(Precision.round(completeRapportoFinanziario.getTotaleFattureScontrino(), 2, 4)))).append(")</cmd>");

            /* STAMPA CARATTERE X DIVISORIO */
            xDoc.append("<cmd>=\"/()</cmd>");
            /* RIEPILOGO CORRISPETTIVI */
            if (completeRapportoFinanziario.getFormePagamento() != null && !completeRapportoFinanziario.getFormePagamento().isEmpty()) {

                /* STAMPA CARATTERE TITOLO FORMA DI PAGAMENTO CON IL TOTALE */
                xDoc.append("<cmd>=\"/(").append(String.format("%-36s", "DETTAGLIO SCONTRINI INCASSATI")).append(String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getTotaleCorrispettiviIncassati()))).append(")*2</cmd>");
                /* STAMPA CARATTERE X RIEPILOGO FORME DI PAGAMENTO */
                xDoc.append("<cmd>=\"/(Pagamento                                   Euro)</cmd>");
                xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
                // Only items with corrispettivoNonPagato 0 belong here. The second loop takes only
                // 1, so an item with any other value appears in neither list.
                for (ItemRFFormePagamento itemRFFormePagamento : completeRapportoFinanziario.getFormePagamento()) {
                    if (itemRFFormePagamento.getCorrispettivoNonPagato() == 0) {

                        if (itemRFFormePagamento.isOneLevelPayment()) {
                            xDoc.append("<cmd>=\"/(").append(String.format("%-34s", itemRFFormePagamento.getTipoPagamento())).append(String.format("%14s", Utils.decimalFormat(itemRFFormePagamento.getValore()))).append(")</cmd>");
                        } else {
                            // Multi-level payments are indented by four spaces, except the four
                            // labels from resources p1 to p4, which stay flush left. The match
                            // ignores case and reads the context's resources, so it follows the
                            // device language.
                            if (itemRFFormePagamento.getTipoPagamento().equalsIgnoreCase(getString(R.string.p1)) ||
                                    itemRFFormePagamento.getTipoPagamento().equalsIgnoreCase(getString(R.string.p2)) ||
                                    itemRFFormePagamento.getTipoPagamento().equalsIgnoreCase(getString(R.string.p3)) ||
                                    itemRFFormePagamento.getTipoPagamento().equalsIgnoreCase(getString(R.string.p4))) {
                                xDoc.append("<cmd>=\"/(").append(String.format("%-34s", itemRFFormePagamento.getTipoPagamento())).append(String.format("%14s", Utils.decimalFormat(itemRFFormePagamento.getValore()))).append(")</cmd>");
                            } else
                                xDoc.append("<cmd>=\"/(    ").append(String.format("%-30s", itemRFFormePagamento.getTipoPagamento())).append(String.format("%14s", Utils.decimalFormat(itemRFFormePagamento.getValore()))).append(")</cmd>");
                        }
                    }
                }
                xDoc.append("<cmd>=\"/()</cmd>");

                /* STAMPA CARATTERE TITOLO FORMA DI PAGAMENTO CON IL TOTALE */
                xDoc.append("<cmd>=\"/(").append(String.format("%-36s", "DETTAGLIO SCONTRINI NON RISCOSSI")).append(String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getTotaleCorrispettiviNonRiscossi()))).append(")*2</cmd>");
                /* STAMPA CARATTERE X RIEPILOGO FORME DI PAGAMENTO */
                xDoc.append("<cmd>=\"/(Pagamento                                   Euro)</cmd>");
                xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
                for (ItemRFFormePagamento itemRFFormePagamento : completeRapportoFinanziario.getFormePagamento()) {
                    if (itemRFFormePagamento.getCorrispettivoNonPagato() == 1) {

                        if (itemRFFormePagamento.isOneLevelPayment()) {
                            xDoc.append("<cmd>=\"/(").append(String.format("%-34s", itemRFFormePagamento.getTipoPagamento())).append(String.format("%14s", Utils.decimalFormat(itemRFFormePagamento.getValore()))).append(")</cmd>");
                        } else {
                            if (itemRFFormePagamento.getTipoPagamento().equalsIgnoreCase(getString(R.string.p1)) ||
                                    itemRFFormePagamento.getTipoPagamento().equalsIgnoreCase(getString(R.string.p2)) ||
                                    itemRFFormePagamento.getTipoPagamento().equalsIgnoreCase(getString(R.string.p3)) ||
                                    itemRFFormePagamento.getTipoPagamento().equalsIgnoreCase(getString(R.string.p4))) {
                                xDoc.append("<cmd>=\"/(").append(String.format("%-34s", itemRFFormePagamento.getTipoPagamento())).append(String.format("%14s", Utils.decimalFormat(itemRFFormePagamento.getValore()))).append(")</cmd>");
                            } else
                                xDoc.append("<cmd>=\"/(    ").append(String.format("%-30s", itemRFFormePagamento.getTipoPagamento())).append(String.format("%14s", Utils.decimalFormat(itemRFFormePagamento.getValore()))).append(")</cmd>");
                        }
                    }
                }
                xDoc.append("<cmd>=\"/()</cmd>");
            }
            /* STAMPA CARATTERE X FATTURE */
            xDoc.append("<cmd>=\"/(FATTURE)*2</cmd>");
            xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "TOTAL EURO")).append(String.format("%14s", completeRapportoFinanziario.getItemRFFatture().getTotaleEuro())).append(")</cmd>");
            xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "Num. Pezzi")).append(String.format("%14s", completeRapportoFinanziario.getItemRFFatture().getNumero())).append(")</cmd>");
            /* STAMPA CARATTERE X DIVISORIO */
            xDoc.append("<cmd>=\"/()</cmd>");
            /* RIEPILOGO FATTURE */
            if (completeRapportoFinanziario.getFormePagamentoFatture() != null && !completeRapportoFinanziario.getFormePagamentoFatture().isEmpty()) {
                xDoc.append("<cmd>=\"/(DETTAGLIO FORME PAG.FATTURE)*2</cmd>");
                xDoc.append("<cmd>=\"/(Pagamento                Fatture            Euro)</cmd>");
                xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");

                for (ItemRFFormePagamento itemRFFormePagamento : completeRapportoFinanziario.getFormePagamentoFatture()) {
                    // Name 29, count 5 and amount 14 characters, matching the column header above.
                    xDoc.append("<cmd>=\"/(").append(String.format("%-29s", itemRFFormePagamento.getTipoPagamento())).append(String.format("%5s", itemRFFormePagamento.getNumScontrini())).append(String.format("%14s", Utils.decimalFormat(itemRFFormePagamento.getValore()))).append(")</cmd>");
                }
                xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
            }
            /* RIEPILOGO INCASSI */
            if (completeRapportoFinanziario.getRiepilogoIncassi() != null && !completeRapportoFinanziario.getRiepilogoIncassi().isEmpty()) {
                /* STAMPA CARATTERE X DIVISORIO */
                xDoc.append("<cmd>=\"/()</cmd>");

                /* STAMPA CARATTERE TITOLO FORMA DI PAGAMENTO CON IL TOTALE */
                xDoc.append("<cmd>=\"/(").append(String.format("%-36s", "RIEPILOGO INCASSI *")).append(String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getTotaleInCassa()))).append(")*2</cmd>");
                /* STAMPA CARATTERE X RIEPILOGO FORME DI PAGAMENTO */
                xDoc.append("<cmd>=\"/(Pagamento                                   Euro)</cmd>");
                xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
                ArrayList<FormaPagamentoGrouped> formePagamentoGroupeds = dbHandler.getFormePagamentoGrouped();
                /* RAGGRUPPA GLI INCASSI PER DESCRIZIONE DEL GRUPPO DI FORME DI PAGAMENTO */
                Map<String, Float> mapTmp = new HashMap<>();
                // Each incassi key is compared, ignoring case, with every name listed in every
                // payment group. A match adds the amount under the group's description, so
                // "Bancomat" 20.00 and "Visa" 15.50, both listed in a group "Carte", print as a
                // single row "Carte" 35.50. A key listed in two groups, or twice in one group, is
                // added once per match.
                for (Map.Entry<String, Float> entry : completeRapportoFinanziario.getRiepilogoIncassi().entrySet()) {
                    boolean isFlag = false;
                    for (FormaPagamentoGrouped formaPagamentoGrouped : formePagamentoGroupeds) {
                        for (int i = 0; i < formaPagamentoGrouped.getFormePagamentoGrouped().length(); i++) {
                            if (entry.getKey().equalsIgnoreCase(formaPagamentoGrouped.getFormePagamentoGrouped().getString(i))) {
                                if (mapTmp.containsKey(formaPagamentoGrouped.getDescrizione())) {
                                    mapTmp.put(formaPagamentoGrouped.getDescrizione(), Float.parseFloat(String.valueOf(mapTmp.get(formaPagamentoGrouped.getDescrizione()))) + Float.parseFloat(String.valueOf(entry.getValue())));
                                } else {
                                    mapTmp.put(formaPagamentoGrouped.getDescrizione(), Float.parseFloat(String.valueOf(entry.getValue())));
                                }
                                isFlag = true;
                            }
                        }
                    }
                    // Keys that match no group are printed under their own name. A null amount
                    // becomes the text "null", Float.parseFloat throws on it, and the whole print
                    // ends in the catch below.
                    if (!isFlag) {
                        mapTmp.put(entry.getKey(), Float.parseFloat(String.valueOf(entry.getValue())));
                    }
                }
                // Rows come out in HashMap iteration order. That is neither the order of the
                // incassi map nor the order of the group list.
                for (Map.Entry<String, Float> incassi : mapTmp.entrySet()) {
                    xDoc.append("<cmd>=\"/(").append(String.format("%-34s", incassi.getKey())).append(String.format("%14s", Utils.decimalFormat(Precision.round(Double.parseDouble(String.valueOf(incassi.getValue())), 2, 4)))).append(")</cmd>");
                }
                xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
            }
            /* MOVIMENTI CASSA */
            if (completeRapportoFinanziario.getMovimentiCassa() != null && !completeRapportoFinanziario.getMovimentiCassa().isEmpty()) {
                /* STAMPA CARATTERE X DIVISORIO */
                xDoc.append("<cmd>=\"/()</cmd>");
                xDoc.append("<cmd>=\"/(MOVIMENTI CASSA)*2</cmd>");
                xDoc.append("<cmd>=\"/(Descrizione                                 Euro)</cmd>");
                xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
                double totale = 0;
                for (MovimentiCassa movimentiCassa : completeRapportoFinanziario.getMovimentiCassa()) {
                    // Zero-valued movements are neither printed nor added to the total.
                    if (movimentiCassa.getValore() != 0) {
                        xDoc.append("<cmd>=\"/(").append(String.format("%-38s", movimentiCassa.getOperazione())).append(String.format("%10s", Utils.decimalFormat(movimentiCassa.getValore()))).append(")</cmd>");
                        totale += movimentiCassa.getValore();
                    }
                }
                xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
                // "TOTAL " is 6 characters, plus a 42-character amount, gives 48 in all.
                xDoc.append("<cmd>=\"/(TOTAL ").append(String.format("%42s", Utils.decimalFormat(totale))).append(")</cmd>");
            }
            /* STAMPA CARATTERE X DIVISORIO */
            xDoc.append("<cmd>=\"/()</cmd>");
            /* STAMPA DEI TOTALI ALIQUOTE IVA (SE ABILITATO) */
            if (pc.getStampaReportAliquoteIvaRF() && completeRapportoFinanziario.getAliquoteIva() != null && !completeRapportoFinanziario.getAliquoteIva().isEmpty()) {
                xDoc.append("<cmd>=\"/(ALIQUOTE IVA)*2</cmd>");
                xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
                // These are running sums printed after each rate, so every rate is followed by the
                // totals so far and only the last line is the grand total. For example, imponibile
                // 10.00 and then 20.00 prints 10.00 and then 30.00.
                double tImponibile = 0, tAliquota = 0, tTotale = 0;
                for (ItemRFAliquoteIva rfAliquoteIva : completeRapportoFinanziario.getAliquoteIva()) {
                    xDoc.append("<cmd>=\"/(").append(String.format("%-48s", rfAliquoteIva.getDescrizioneAliquota())).append(")</cmd>");
                    xDoc.append("<cmd>=\"/(").append(String.format("%-16s", "IMPONIBILE")).append(String.format("%-16s", "IMPOSTA")).append(String.format("%-16s", "TOTAL")).append(")</cmd>");
                    xDoc.append("<cmd>=\"/(").append(String.format("%16s", Utils.decimalFormat(rfAliquoteIva.getTotaleImponibile()))).append(String.format("%16s", Utils.decimalFormat(rfAliquoteIva.getTotaleIva()))).append(String.format("%16s", Utils.decimalFormat(rfAliquoteIva.getTotale()))).append(")</cmd>");

                    tImponibile += rfAliquoteIva.getTotaleImponibile();
                    tAliquota += rfAliquoteIva.getTotaleIva();
                    tTotale += rfAliquoteIva.getTotale();
                    xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
                    xDoc.append("<cmd>=\"/(").append(String.format("%16s", Utils.decimalFormat(Precision.round(tImponibile, 2, 4)))).append(String.format("%16s", Utils.decimalFormat(Precision.round(tAliquota, 2, 4)))).append(String.format("%16s", Utils.decimalFormat(Precision.round(tTotale, 2, 4)))).append(")</cmd>");
                }
            }
            xDoc.append("<cmd>=\"/()</cmd>");
            /* STAMPA DEI CORRISPETTIVI PER ALIQUOTA (SE ABILITATO) */
            if (pc.getStampaReportCorrispettiviRF() && completeRapportoFinanziario.getCorrispettivi() != null && !completeRapportoFinanziario.getCorrispettivi().isEmpty()) {
                xDoc.append("<cmd>=\"/(ALIQUOTE IVA)*2</cmd>");
                xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
                // Same layout and running totals as the VAT section above, but fed from the
                // corrispettivi map and gated by its own printer option. Both sections carry the
                // title ALIQUOTE IVA.
                double tImponibile = 0, tAliquota = 0, tTotale = 0;
                for (Map.Entry<Double, ItemRFAliquoteIva> map : completeRapportoFinanziario.getCorrispettivi().entrySet()) {
                    ItemRFAliquoteIva aliquoteIva = map.getValue();
                    xDoc.append("<cmd>=\"/(").append(String.format("%-48s", aliquoteIva.getDescrizioneAliquota())).append(")</cmd>");
                    xDoc.append("<cmd>=\"/(").append(String.format("%-16s", "IMPONIBILE")).append(String.format("%-16s", "IMPOSTA")).append(String.format("%-16s", "TOTAL")).append(")</cmd>");
                    xDoc.append("<cmd>=\"/(").append(String.format("%16s", Utils.decimalFormat(aliquoteIva.getTotaleImponibile()))).append(String.format("%16s", Utils.decimalFormat(aliquoteIva.getTotaleIva()))).append(String.format("%16s", Utils.decimalFormat(aliquoteIva.getTotale()))).append(")</cmd>");

                    tImponibile += aliquoteIva.getTotaleImponibile();
                    tAliquota += aliquoteIva.getTotaleIva();
                    tTotale += aliquoteIva.getTotale();
                    xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
                    xDoc.append("<cmd>=\"/(").append(String.format("%16s", Utils.decimalFormat(Precision.round(tImponibile, 2, 4)))).append(String.format("%16s", Utils.decimalFormat(Precision.round(tAliquota, 2, 4)))).append(String.format("%16s", Utils.decimalFormat(Precision.round(tTotale, 2, 4)))).append(")</cmd>");
                }
            }
            xDoc.append("<cmd>=\"/()</cmd>");
            /* STAMPA CARATTERE X IL TOTALE X CASSIERE (SE ABILITATO) */
            if (pc.getStampaReportCassiereRF() && completeRapportoFinanziario.getVenditaCassieri() != null && !completeRapportoFinanziario.getVenditaCassieri().isEmpty()) {
                xDoc.append("<cmd>=\"/(VENDITA PER CASSIERE)*2</cmd>");
                xDoc.append("<cmd>=\"/(Descrizione              Scontrini          Euro)</cmd>");
                xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
                for (ItemRFVenditaCassiere rfVenditaCassiere : completeRapportoFinanziario.getVenditaCassieri()) {
                    // Cashiers with zero sales are left out of the list.
                    if (rfVenditaCassiere.getValoreEuro() != 0) {
                        xDoc.append("<cmd>=\"/(").append(String.format("%-25s", rfVenditaCassiere.getNominativo())).append(String.format("%9s", rfVenditaCassiere.getNumeroScontrini())).append(String.format("%14s", Utils.decimalFormat(rfVenditaCassiere.getValoreEuro()))).append(")</cmd>");
                    }
                }
                xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
            }
            /* STAMPA CARATTERE X IL TOTALE X CAMERIERE (SE ABILITATO) */
            if (!completeRapportoFinanziario.getVenditaCamerieri().isEmpty()) {
                // Waiters are printed only when both the print option and the restaurant module
                // are on.
                if (pc.getStampaReportCamerieriRF() && ao.isModuloRistorazione()) {
                    xDoc.append("<cmd>=\"/(VENDITA PER CAMERIERE)*2</cmd>");
                    xDoc.append("<cmd>=\"/(Descrizione               Coperti           Euro)</cmd>");
                    xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
                    for (ItemRFVenditaCameriere rfVenditaCameriere : completeRapportoFinanziario.getVenditaCamerieri()) {
                        // Waiters with zero sales are left out of the list.
                        if (rfVenditaCameriere.getValoreEuro() != 0) {
                            xDoc.append("<cmd>=\"/(").append(String.format("%-25s", rfVenditaCameriere.getNominativo())).append(String.format("%8s", rfVenditaCameriere.getPzCoperto())).append(String.format("%15s", Utils.decimalFormat(rfVenditaCameriere.getValoreEuro()))).append(")</cmd>");
                        }
                    }
                    xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
                }
            }
            /* STAMPA CARATTERE X CATEGORIE MERCEOLOGICHE (SE ABILITATO) */
            if (pc.getStampaReportCategorieMerceologicheRF() && completeRapportoFinanziario.getItemRFCategorie() != null && !completeRapportoFinanziario.getItemRFCategorie().isEmpty()) {
                xDoc.append("<cmd>=\"/()</cmd>");
                xDoc.append("<cmd>=\"/(CATEGORIE)*2</cmd>");
                double tPezzi = 0, totale = 0;
                for (ItemListExpadable mItem : completeRapportoFinanziario.getItemRFCategorie()) {
                    // Whole piece counts print as integers through the cast, and fractional ones
                    // with three decimals. So 3.0 prints "3" and 2.5 goes through
                    // threeDecimalFormat.
                    if (((ItemRFCategorie) mItem.getMainItem()).getPezzi() % 1 == 0) {
                        xDoc.append("<cmd>=\"/(").append(String.format("%-25s%9s%14s", ((ItemRFCategorie) mItem.getMainItem()).getDescrizione(25), (int) ((ItemRFCategorie) mItem.getMainItem()).getPezzi(), Utils.decimalFormat(((ItemRFCategorie) mItem.getMainItem()).getTotale()))).append(")</cmd>");
                    } else {
                        xDoc.append("<cmd>=\"/(").append(String.format("%-25s%9s%14s", ((ItemRFCategorie) mItem.getMainItem()).getDescrizione(25), Utils.threeDecimalFormat(((ItemRFCategorie) mItem.getMainItem()).getPezzi()), Utils.decimalFormat(((ItemRFCategorie) mItem.getMainItem()).getTotale()))).append(")</cmd>");
                    }
                    // Subcategories are indented by 4 and cut to 21 characters, so the row still
                    // totals 48. Their amounts are not added to the totals, which sum only the
                    // main items.
                    for (ItemRFCategorie item : (ArrayList<ItemRFCategorie>) mItem.getListOfItem()) {
                        if (item.getPezzi() % 1 == 0) {
                            xDoc.append("<cmd>=\"/(").append(String.format("%4s%-21s%9s%14s", "", item.getDescrizioneSottoCat(21), (int) item.getPezzi(), Utils.decimalFormat(item.getTotale()))).append(")</cmd>");
                        } else {
                            xDoc.append("<cmd>=\"/(").append(String.format("%4s%-21s%9s%14s", "", item.getDescrizioneSottoCat(21), Utils.threeDecimalFormat(item.getPezzi()), Utils.decimalFormat(item.getTotale()))).append(")</cmd>");
                        }
                    }
                    tPezzi += ((ItemRFCategorie) mItem.getMainItem()).getPezzi();
                    totale += ((ItemRFCategorie) mItem.getMainItem()).getTotale();
                }
                xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");

                // The grand total applies the same integer-or-three-decimals rule to the summed
                // pieces.
                if (tPezzi % 1 == 0) {
                    xDoc.append("<cmd>=\"/(").append(String.format("%-25s", "TOTALI: ")).append(String.format("%9s", (int) tPezzi)).append(String.format("%14s", Utils.decimalFormat(totale))).append(")</cmd>");
                } else {
                    xDoc.append("<cmd>=\"/(").append(String.format("%-25s", "TOTALI: ")).append(String.format("%9s", Utils.threeDecimalFormat(tPezzi))).append(String.format("%14s", Utils.decimalFormat(totale))).append(")</cmd>");
                }
                xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
            }
            /* STAMPA CARATTERE X PRODOTTI (SE ABILITATO) */
            if (pc.getStampaReportProdottiRF() && completeRapportoFinanziario.getItemsRFProdotti() != null && !completeRapportoFinanziario.getItemsRFProdotti().isEmpty()) {
                xDoc.append("<cmd>=\"/()</cmd>");
                xDoc.append("<cmd>=\"/(VENDUTO PER PRODOTTO)*2</cmd>");
                for (ItemRFProdotti itemRFProdotti : completeRapportoFinanziario.getItemsRFProdotti()) {
                    if (itemRFProdotti.getPezzi() % 1 == 0) {
                        // Descriptions are cut to 25 characters to fit the name column. Pieces
                        // follow the same integer-or-three-decimals rule as the categories.
                        xDoc.append("<cmd>=\"/(").append(String.format("%-25s", Utils.substring(itemRFProdotti.getDescrizione(), 25))).append(String.format("%9s", (int) itemRFProdotti.getPezzi())).append(String.format("%14s", Utils.decimalFormat(itemRFProdotti.getTotale()))).append(")</cmd>");
                    } else {
                        xDoc.append("<cmd>=\"/(").append(String.format("%-25s", Utils.substring(itemRFProdotti.getDescrizione(), 25))).append(String.format("%9s", Utils.threeDecimalFormat(itemRFProdotti.getPezzi()))).append(String.format("%14s", Utils.decimalFormat(itemRFProdotti.getTotale()))).append(")</cmd>");
                    }
                }
                xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
            }
            /* STAMPA CARATTERE X VENDITA PER VARIANTE (SOLO MODULO RISTORAZIONE) */
            if (!completeRapportoFinanziario.getVenditaExtra().isEmpty()) {
                // Variants are printed only with the restaurant module active.
                if (ao.isModuloRistorazione()) {
                    xDoc.append("<cmd>=\"/(VENDITA PER VARIANTE)*2</cmd>");
                    xDoc.append("<cmd>=\"/(Descrizione                   Qta         Valore)</cmd>");
                    xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
                    for (ItemRFVenditaExtra rfVenditaExtra : completeRapportoFinanziario.getVenditaExtra()) {
                        xDoc.append("<cmd>=\"/(").append(String.format("%-25s", rfVenditaExtra.getDescrizione())).append(String.format("%8s", rfVenditaExtra.getPezziVenduti())).append(String.format("%15s", Utils.decimalFormat(rfVenditaExtra.getValoreEuro()))).append(")</cmd>");
                    }
                    xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
                }
            }
            /* STAMPA CARATTERE X MANCE */
            if (completeRapportoFinanziario.getVenditaMance() != null && !completeRapportoFinanziario.getVenditaMance().isEmpty()) {
                xDoc.append("<cmd>=\"/(MANCE)*2</cmd>");
                xDoc.append("<cmd>=\"/(Descrizione                  Pezzi          Euro)</cmd>");
                xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
                for (ItemRFVenditaMance itemRFVenditaMance : completeRapportoFinanziario.getVenditaMance()) {
                    // Tips with a zero total are left out of the list.
                    if (itemRFVenditaMance.getTotale() != 0) {
                        xDoc.append("<cmd>=\"/(").append(String.format("%-25s", itemRFVenditaMance.getDescrizione())).append(String.format("%9s", itemRFVenditaMance.getBattute())).append(String.format("%14s", Utils.decimalFormat(itemRFVenditaMance.getTotale()))).append(")</cmd>");
                    }
                }
                xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
            }
            xDoc.append("<cmd>=\"/()</cmd>");
            xDoc.append("<cmd>=\"/(TOTALI EURO)*2</cmd>");
            xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
            xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "Scontrini")).append(String.format("%14s", Utils.decimalFormat(completeRapportoFinanziario.getItemRFScontrini().getTotaleEuroScontrini()))).append(")</cmd>");
            xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "Movimenti cassa")).append(String.format("%14s", Utils.decimalFormat(completeRapportoFinanziario.getTotaleMovimentiCassa()))).append(")</cmd>");
            xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "Fatture")).append(String.format("%14s", Utils.decimalFormat(completeRapportoFinanziario.getItemRFFatture().getTotaleEuro()))).append(")</cmd>");
            xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
            xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "TOTAL IN CASSA")).append(String.format("%14s", Utils.decimalFormat(completeRapportoFinanziario.getTotaleInCassa()))).append(")</cmd>");
            xDoc.append("<cmd>=\"/()</cmd>");
            xDoc.append("<cmd>=\"/()</cmd>");
            xDoc.append("<cmd>=\"/(* il riepilogo incassi raggruppa le forme di)</cmd>");
            xDoc.append("<cmd>=\"/(pagamento degli scontrini e delle fatture)</cmd>");
            xDoc.append("<cmd>=\"/()</cmd>");
            // The print time uses the same date pattern as the header dates.
            xDoc.append("<cmd>=\"/(Stampato il ").append(DateController.getInstance(mContext).toCurrentPattern(DateController.internToday())).append(")</cmd>");
            xDoc.append("<cmd>=\"/()</cmd>");
            xDoc.append("<cmd>=\"/()</cmd>");
            xDoc.append("<cmd>=\"/(PV-PC-CASSIERE)</cmd>");
            // Ids are left-padded with zeros to fixed widths. Point of sale 7, cash desk 2 and
            // cashier 123 give "0007-0002-00000123", and longer ids are printed whole. The cashier
            // here is the method parameter, not the one chosen in the filter.
            String idDV = String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0');
            String idAS = String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0');
            String idCS = String.format("%8s", cassiere.getId()).replace(' ', '0');

            xDoc.append("<cmd>=\"/(").append(idDV).append("-").append(idAS).append("-").append(idCS).append(")</cmd>");
            xDoc.append("<cmd>=o</cmd>");
            xDoc.append("</Service>");
            /* INVIA AL CLOUD IL FILE DI LOGGING DELLE RIGHE CANCELLATE */
            MobiposController.SendToCloudEreasedRowsLoggingFile(mContext, ao.getClId(), ao.getIdPuntoVendita(), ao.getIdPuntoCassa(), cassiere, ao.getWSEndpoint());
            return rchProtocol.sendCommandToPrinter(xDoc.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when something above threw. Callers then get a reply built from these fixed
        // values instead of an exception, so the result is never null.
        return new RCHReplyPackedData(0, 0, 0, -2, 0);
    }

    /**
     * 48 dashes, the same width as every formatted row.
     */
    private static String breakLine() {
        return "------------------------------------------------";
    }

    /**
     * Resolves through the context's resources, so the text follows the current locale.
     */
    private String getString(int stringId) {
        return mContext.getResources().getString(stringId);
    }
}
