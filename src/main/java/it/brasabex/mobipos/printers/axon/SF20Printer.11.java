package it.brasabex.mobipos.printers.axon;

import android.content.Context;
import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocolException;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.library.printerlibrary.axon.IAxonMicrelecProtocol;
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
import it.brasabex.mobipos.models.model.ModelPrinter;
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
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Prints the financial report ("rapporto finanziario") on an SF20 printer as non-fiscal lines
 * through IAxonMicrelecProtocol. Column widths switch between an 80mm layout (48 characters) and a
 * narrower one (32 characters) based on modelPrinter.is80mm().
 */
public class SF20Printer {

    /**
     * Shared by every instance and reused for every plain line of the report.
     */
    private static final WritePrinterParams NO_PARAMS = new WritePrinterParams();

    private static final WritePrinterParams NO_PARAMS_CENTER = new WritePrinterParams(WritePrinterParams.Alignment.CENTER);

    private static final WritePrinterParams BOLD_PARAMS = new WritePrinterParams(true);

    private final Context mContext;
    private final ActivationObject ao;
    /**
     * format renders the period dates (type 0 reports); formatHour renders the "now" timestamps in
     * the header and footer.
     */
    private final SimpleDateFormat format, formatHour;
    private final PuntoCassa pc;


    /**
     * When this is null the report body is skipped and the method still reaches the success reply.
     */
    private final IAxonMicrelecProtocol instance;
    private final DBHandler dbHandler;
    private final ModelPrinter modelPrinter;

    /**
     * Returns code 0 with an empty message when it finishes, the printer's own reply on a protocol
     * error, and -55003 with a null message on any other exception. c must be non-null because its
     * id is printed and sent with the log upload.
     */
    public AxonMicrelecReplyPacketData stampaRapportoFinanziario(Cassiere c, FilterRapportoFinanziario filterRapportoFinanziario, ItemCompleteRapportoFinanziario mRapportoFinanziarioSingleton){
        AxonMicrelecReplyPacketData answerData;

        try {
            if (instance != null) {

                // Order matters: the connection is prepared and the status checked before queuing
                // starts, so a printer fault is thrown before any report line is queued.
                instanceAxon();
                instance.checkPrinterStatus();
                // Every print call up to stopQueing below is queued. New sections must be added
                // between the two calls.
                instance.startQueuing();


                stampaIntestazione(2, false);


                // INTESTAZIONE STAMPA
                if (filterRapportoFinanziario.getTypeOfRapporto() == 0) {
                    // Type 0 reports print an explicit from/to period. Any other type prints the
                    // current time and, only if the dates were edited, the hour range.
                    instance.printNonFiscalLine("Periodo dal " + filterRapportoFinanziario.getTmpInizio(format), NO_PARAMS);
                    instance.printNonFiscalLine("Al " + filterRapportoFinanziario.getTmpFine(format), NO_PARAMS);
                } else {
                    instance.printNonFiscalMultiLine("Rapporto finanziario al " + formatHour.format(GregorianCalendar.getInstance().getTime()), NO_PARAMS);
                    if (filterRapportoFinanziario.dateIsEdit()) {
                        instance.printNonFiscalLine("Dalle ora : " + filterRapportoFinanziario.getOraInizio() + " alle ora : " + filterRapportoFinanziario.getOraFine(), NO_PARAMS);
                    }
                }

                // An id of 0 means no operator filter and prints "Tutti". Any other id is resolved
                // to the operator's name from the database.
                instance.printNonFiscalLine("Operatore : " + (filterRapportoFinanziario.getIdCassiere() == 0 ? "Tutti" : dbHandler.getCassiereSync(filterRapportoFinanziario.getIdCassiere(), null, false).getNominativo()), NO_PARAMS);
                // A room line is printed only when a room filter is set (non-zero id).
                if (filterRapportoFinanziario.getIdSala() != 0) {
                    instance.printNonFiscalLine("Sala : " + filterRapportoFinanziario.getNomeSala(mContext, dbHandler), NO_PARAMS);
                }

                instance.printNonFiscalBreakLine();
                instance.printNonFiscalLine("SCONTRINI", BOLD_PARAMS);
                instance.printNonFiscalBreakLine();
                // The summary rows all use formatRow2Param(14) so their label and value columns
                // line up.
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "TOTAL EURO", Utils.decimalFormat(mRapportoFinanziarioSingleton.getItemRFScontrini().getTotaleEuroScontrini())), NO_PARAMS);
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "SCONTRINI", mRapportoFinanziarioSingleton.getItemRFScontrini().getTotaleNumeroScontrini()), NO_PARAMS);
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "Num. Pezzi", Utils.threeDecimalFormat(mRapportoFinanziarioSingleton.getItemRFScontrini().getTotalePezzi())), NO_PARAMS);
                instance.printNonFiscalEmptyLine();
                instance.printNonFiscalLine("SCONTRINI ANNULLATI", BOLD_PARAMS);
                instance.printNonFiscalBreakLine();
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "TOTAL EURO", Utils.decimalFormat(mRapportoFinanziarioSingleton.getItemRFAnnulli().getTotale())), NO_PARAMS);
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "SCONTRINI", mRapportoFinanziarioSingleton.getItemRFAnnulli().getNumero()), NO_PARAMS);
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "Num. Pezzi", Utils.threeDecimalFormat(mRapportoFinanziarioSingleton.getItemRFAnnulli().getTotalePezzi())), NO_PARAMS);
                instance.printNonFiscalEmptyLine();
                instance.printNonFiscalLine("SCONTI", BOLD_PARAMS);
                instance.printNonFiscalBreakLine();
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "TOTAL EURO", Utils.decimalFormat(mRapportoFinanziarioSingleton.getItemRFScontrini().getTotaleEuroSconti())), NO_PARAMS);
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "Num. Pezzi", mRapportoFinanziarioSingleton.getItemRFScontrini().getTotaleMovimentiSconti()), NO_PARAMS);
                instance.printNonFiscalEmptyLine();
                instance.printNonFiscalLine("RESI", BOLD_PARAMS);
                instance.printNonFiscalBreakLine();
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "TOTAL EURO", Utils.decimalFormat(mRapportoFinanziarioSingleton.getItemRFResi().getTotaleEuro())), NO_PARAMS);
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "Num. Pezzi", Utils.decimalFormat(mRapportoFinanziarioSingleton.getItemRFResi().getTotaleMovimenti())), NO_PARAMS);
                // Covers and service charge exist only with the restaurant module, so both
                // sections are omitted otherwise.
                if(ao.isModuloRistorazione()) {
                    instance.printNonFiscalEmptyLine();
                    instance.printNonFiscalLine("COPERTI", BOLD_PARAMS);
                    instance.printNonFiscalBreakLine();
                    instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "TOTAL EURO", Utils.decimalFormat(mRapportoFinanziarioSingleton.getItemRFCoperti().getTotaleEuro())), NO_PARAMS);
                    instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "Num", mRapportoFinanziarioSingleton.getItemRFCoperti().getTotaleNumero()), NO_PARAMS);
                    instance.printNonFiscalEmptyLine();
                    instance.printNonFiscalLine("SERVIZIO", BOLD_PARAMS);
                    instance.printNonFiscalBreakLine();
                    instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "TOTAL EURO", Utils.decimalFormat(mRapportoFinanziarioSingleton.getItemRFServizio().getTotaleEuro())), NO_PARAMS);
                    instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "Num", mRapportoFinanziarioSingleton.getItemRFServizio().getTotaleNumero()), NO_PARAMS);
                }
                instance.printNonFiscalEmptyLine();
                // Totals are rounded half-up to 2 decimals before formatting, e.g. 1.125 becomes
                // 1.13.
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "Scontrini Incassati", Utils.decimalFormat(Precision.round(mRapportoFinanziarioSingleton.getTotaleCorrispettiviIncassati(), 2, BigDecimal.ROUND_HALF_UP))), BOLD_PARAMS);
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "Scontrini non Riscossi", Utils.decimalFormat(Precision.round(mRapportoFinanziarioSingleton.getTotaleCorrispettiviNonRiscossi(), 2, BigDecimal.ROUND_HALF_UP))), BOLD_PARAMS);
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "Fatture Dirette", Utils.decimalFormat(Precision.round(mRapportoFinanziarioSingleton.getTotaleFattureDirette(), 2, BigDecimal.ROUND_HALF_UP))), BOLD_PARAMS);
                instance.printNonFiscalBreakLine();
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "TOTAL VENDUTO", Utils.decimalFormat(mRapportoFinanziarioSingleton.getTotaleInCassa())), BOLD_PARAMS);
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "Fatture da Scontrino", Utils.decimalFormat(Precision.round(mRapportoFinanziarioSingleton.getTotaleFattureScontrino(), 2, BigDecimal.ROUND_HALF_UP))), BOLD_PARAMS);
                instance.printNonFiscalEmptyLine();

                //DETTAGLIO FORME PAGAMENTO//

                if (mRapportoFinanziarioSingleton.getFormePagamento() != null && !mRapportoFinanziarioSingleton.getFormePagamento().isEmpty()) {
                    // Two columns: 34 + 14 = 48 characters on 80mm, 20 + 12 = 32 otherwise.
                    // placeHolderParam is the length the payment name is cut to so it fits the
                    // left column.
                    String placeHolder = modelPrinter.is80mm() ? "%-34s%14s" : "%-20s%12s";
                    int placeHolderParam = modelPrinter.is80mm() ? 34 : 20;
                    instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(10), "DETTAGLIO SCONTRINI INCASSATI", Utils.decimalFormat(mRapportoFinanziarioSingleton.getTotaleCorrispettiviIncassati())), BOLD_PARAMS);
                    instance.printNonFiscalLine(String.format(placeHolder, "Pagamento", "Euro"), NO_PARAMS);
                    instance.printNonFiscalBreakLine();

                    for (ItemRFFormePagamento item : mRapportoFinanziarioSingleton.getFormePagamento()) {
                        // This loop prints only collected receipts (flag 0). The loop below prints
                        // only uncollected ones (flag 1). Items with any other flag appear in
                        // neither list.
                        if (item.getCorrispettivoNonPagato() == 0) {
                            // One-level payments and the top-level names (the p1 to p4 resources
                            // and "Altro") print flush left. Every other name is treated as a
                            // sub-entry.
                            if (item.isOneLevelPayment()) {
                                instance.printNonFiscalLine(String.format(placeHolder, item.getTipoPagamento(placeHolderParam), Utils.decimalFormat(item.getValore())), BOLD_PARAMS);
                            } else if (item.getTipoPagamento().equalsIgnoreCase(mContext.getResources().getString(R.string.p1))
                                    || item.getTipoPagamento().equalsIgnoreCase(mContext.getResources().getString(R.string.p2))
                                    || item.getTipoPagamento().equalsIgnoreCase(mContext.getResources().getString(R.string.p3))
                                    || item.getTipoPagamento().equalsIgnoreCase(mContext.getResources().getString(R.string.p4))
                                    || item.getTipoPagamento().equalsIgnoreCase("Altro")) {
                                instance.printNonFiscalLine(String.format(placeHolder, item.getTipoPagamento(placeHolderParam), Utils.decimalFormat(item.getValore())), BOLD_PARAMS);
                            } else {
                                // Indented by 4 spaces, with the name cut 4 characters shorter so
                                // the row keeps the column width, e.g. 4 + 30 = 34 on 80mm.
                                instance.printNonFiscalLine(String.format(placeHolder, "    " + item.getTipoPagamento(placeHolderParam - 4), Utils.decimalFormat(item.getValore())), BOLD_PARAMS);
                            }
                        }
                    }

                    instance.printNonFiscalEmptyLine();
                    instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(12), "DETTAGLIO SCONTRINI NON RISCOSSI", Utils.decimalFormat(mRapportoFinanziarioSingleton.getTotaleCorrispettiviNonRiscossi())), BOLD_PARAMS);
                    instance.printNonFiscalLine(String.format(placeHolder, "Pagamento", "Euro"), NO_PARAMS);
                    instance.printNonFiscalBreakLine();
                    for (ItemRFFormePagamento item : mRapportoFinanziarioSingleton.getFormePagamento()) {
                        if (item.getCorrispettivoNonPagato() == 1) {
                            if (item.isOneLevelPayment()) {
                                // Same layout as the collected list, but printed without bold.
                                instance.printNonFiscalLine(String.format(placeHolder, item.getTipoPagamento(placeHolderParam), Utils.decimalFormat(item.getValore())), NO_PARAMS);
                            } else if (item.getTipoPagamento().equalsIgnoreCase(mContext.getResources().getString(R.string.p1))
                                    || item.getTipoPagamento().equalsIgnoreCase(mContext.getResources().getString(R.string.p2))
                                    || item.getTipoPagamento().equalsIgnoreCase(mContext.getResources().getString(R.string.p3))
                                    || item.getTipoPagamento().equalsIgnoreCase(mContext.getResources().getString(R.string.p4))
                                    || item.getTipoPagamento().equalsIgnoreCase("Altro")) {
                                instance.printNonFiscalLine(String.format(placeHolder, item.getTipoPagamento(placeHolderParam), Utils.decimalFormat(item.getValore())), NO_PARAMS);
                            } else {
                                instance.printNonFiscalLine(String.format(placeHolder, "    " + item.getTipoPagamento(placeHolderParam - 4), Utils.decimalFormat(item.getValore())), NO_PARAMS);
                            }
                        }
                    }

                    instance.printNonFiscalBreakLine();
                }

                instance.printNonFiscalEmptyLine();

                //FATTURE//
                instance.printNonFiscalLine("FATTURE", BOLD_PARAMS);
                instance.printNonFiscalBreakLine();
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "TOTAL EURO", Utils.decimalFormat(mRapportoFinanziarioSingleton.getItemRFFatture().getTotaleEuro())), NO_PARAMS);
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "Num. Fatture", mRapportoFinanziarioSingleton.getItemRFFatture().getNumero()), NO_PARAMS);
                instance.printNonFiscalEmptyLine();

                // DETTAGLIO FORME PAGAMENTO FATTURE

                if (mRapportoFinanziarioSingleton.getFormePagamentoFatture() != null && !mRapportoFinanziarioSingleton.getFormePagamentoFatture().isEmpty()) {
                    // Three columns: 25 + 9 + 14 = 48 on 80mm, 16 + 7 + 9 = 32 otherwise.
                    String placeHolder = modelPrinter.is80mm() ? "%-25s%9s%14s" : "%-16s%7s%9s";
                    int placeHolderParam = modelPrinter.is80mm() ? 25 : 16;
                    instance.printNonFiscalLine("DETTAGLIO FORME PAG.FATTURE", BOLD_PARAMS);
                    instance.printNonFiscalLine(String.format(placeHolder, "Pagamento", "Fatture", "Euro"), NO_PARAMS);
                    instance.printNonFiscalBreakLine();
                    for (ItemRFFormePagamento item : mRapportoFinanziarioSingleton.getFormePagamentoFatture()) {
                        // The name is cut to placeHolderParam first. The replacement then only
                        // ever shortens it by one character, so the row never grows past the
                        // column.
                        instance.printNonFiscalLine(String.format(placeHolder, item.getTipoPagamento(placeHolderParam).replace("BONIFICO", "BONIFIC"), item.getNumScontrini(), Utils.decimalFormat(item.getValore())), NO_PARAMS);
                    }
                    instance.printNonFiscalBreakLine();
                    instance.printNonFiscalEmptyLine();
                }

                // RIEPILOGO INCASSI

                if(mRapportoFinanziarioSingleton.getRiepilogoIncassi() != null && !mRapportoFinanziarioSingleton.getRiepilogoIncassi().isEmpty()) {
                    String placeHolder = modelPrinter.is80mm() ? "%-34s%14s" : "%-20s%12s";
                    int placeHolderParam = modelPrinter.is80mm() ? 34 : 20;
                    // The asterisk refers to the footnote printed near the end of the report. Keep
                    // both texts in step.
                    instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(12), "RIEPILOGO INCASSI *", Utils.decimalFormat(mRapportoFinanziarioSingleton.getTotaleInCassa())), BOLD_PARAMS);
                    instance.printNonFiscalLine(String.format(placeHolder, "Pagamento", "Euro"), NO_PARAMS);
                    instance.printNonFiscalBreakLine();
                    ArrayList<FormaPagamentoGrouped> formePagamentoGrouped = dbHandler.getFormePagamentoGrouped();
                    Map<String, Float> groupedPayment = new HashMap<>();
                    for (Map.Entry<String, Float> riepilogo : mRapportoFinanziarioSingleton.getRiepilogoIncassi().entrySet()) {
                        boolean groupedPaymentAdd = false;
                        for (FormaPagamentoGrouped f : formePagamentoGrouped) {
                            for (int i = 0; i < f.getFormePagamentoGrouped().length(); i++) {
                                if (riepilogo.getKey().equalsIgnoreCase(f.getFormePagamentoGrouped().getString(i))) {
                                    if (groupedPayment.containsKey(f.getDescrizione())) {
                                        groupedPayment.put(f.getDescrizione(), Float.parseFloat(String.valueOf(groupedPayment.get(f.getDescrizione()))) + Float.parseFloat(String.valueOf(riepilogo.getValue())));
                                    } else {
                                        groupedPayment.put(f.getDescrizione(), Float.parseFloat(String.valueOf(riepilogo.getValue())));
                                    }
                                    groupedPaymentAdd = true;
                                }
                            }
                        }
                        if (!groupedPaymentAdd) {
                            groupedPayment.put(riepilogo.getKey(), Float.parseFloat(String.valueOf(riepilogo.getValue())));
                        }
                    }
                    for (Map.Entry<String, Float> item : mRapportoFinanziarioSingleton.getRiepilogoIncassi().entrySet()) {
                        // Keys are cut to the left column width. Values are rounded half-up to 2
                        // decimals.
                        instance.printNonFiscalLine(String.format(placeHolder, Utils.substring(item.getKey(), placeHolderParam), Utils.decimalFormat(Precision.round(item.getValue().floatValue(), 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                    }
                    instance.printNonFiscalBreakLine();
                    instance.printNonFiscalEmptyLine();
                }

                //MOVIMENTI CASSA

                double totaleMovimenti = 0;
                if (mRapportoFinanziarioSingleton.getMovimentiCassa() != null && !mRapportoFinanziarioSingleton.getMovimentiCassa().isEmpty()) {
                    // Two columns: 36 + 12 = 48 on 80mm, 20 + 12 = 32 otherwise.
                    String placeHolder = modelPrinter.is80mm() ? "%-36s%12s" : "%-20s%12s";
                    int placeHolderParam = modelPrinter.is80mm() ? 36 : 20;
                    instance.printNonFiscalLine("MOVIMENTI CASSA", BOLD_PARAMS);
                    instance.printNonFiscalLine(String.format(placeHolder, "Descrizione", "Euro"), NO_PARAMS);
                    instance.printNonFiscalBreakLine();
                    for (MovimentiCassa m : mRapportoFinanziarioSingleton.getMovimentiCassa()) {
                        // Zero-valued movements are neither printed nor added, so the total
                        // matches the printed rows.
                        if (m.getValore() != 0) {
                            instance.printNonFiscalLine(String.format(placeHolder, m.getOperazione(placeHolderParam), Utils.decimalFormat(m.getValore())), NO_PARAMS);
                            totaleMovimenti += m.getValore();
                        }
                    }
                    instance.printNonFiscalBreakLine();
                    // The total is the raw sum of the printed values and is not rounded before
                    // formatting.
                    instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "TOTAL", Utils.decimalFormat(totaleMovimenti)), NO_PARAMS);
                    instance.printNonFiscalEmptyLine();
                }

                // ALIQUOTE IVA

                double totaleCorrispettiviAliquota = 0, totaleCorrispettiviIvaAliquota = 0, totaleCorrispettiviImponibileAliquota = 0;
                // Three columns, 16 + 16 + 16 = 48 on 80mm. The header is built once here and
                // reused by both the IVA and the corrispettivi sections. Because placeHolder1 is
                // reassigned for later sections, those two sections must stay before the
                // reassignment to keep this layout.
                String placeHolder1 = modelPrinter.is80mm() ? "%-16s%-16s%16s" : "%-12s%-12s%10s";
                String header = String.format(placeHolder1, "IMPONIBILE", "IMPOSTA", "TOTAL");

                // Printed only when the point of sale enables the IVA report and there is at least
                // one rate.
                if (pc.getStampaReportAliquoteIvaRF() && mRapportoFinanziarioSingleton.getAliquoteIva() != null && !mRapportoFinanziarioSingleton.getAliquoteIva().isEmpty()) {
                    instance.printNonFiscalLine("ALIQUOTE IVA", BOLD_PARAMS);
                    instance.printNonFiscalBreakLine();

                    for (ItemRFAliquoteIva item : mRapportoFinanziarioSingleton.getAliquoteIva()) {
                        instance.printNonFiscalLine(item.getDescrizioneAliquota(), NO_PARAMS);
                        instance.printNonFiscalLine(header, NO_PARAMS);
                        instance.printNonFiscalLine(String.format(placeHolder1, Utils.decimalFormat(item.getTotaleImponibile()), Utils.decimalFormat(item.getTotaleIva()), Utils.decimalFormat(item.getTotale())), NO_PARAMS);
                        // Accumulated unrounded. Rounding happens once on the final line, so
                        // per-row rounding differences do not pile up.
                        totaleCorrispettiviImponibileAliquota += item.getTotaleImponibile();
                        totaleCorrispettiviIvaAliquota += item.getTotaleIva();
                        totaleCorrispettiviAliquota += item.getTotale();
                    }
                    instance.printNonFiscalBreakLine();
                    instance.printNonFiscalLine(String.format(placeHolder1, Utils.decimalFormat(Precision.round(totaleCorrispettiviImponibileAliquota, 2, BigDecimal.ROUND_HALF_UP)), Utils.decimalFormat(Precision.round(totaleCorrispettiviIvaAliquota, 2, BigDecimal.ROUND_HALF_UP)), Utils.decimalFormat(Precision.round(totaleCorrispettiviAliquota, 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                    instance.printNonFiscalEmptyLine();
                }

                // CORRISPETTIVI

                if(pc.getStampaReportCorrispettiviRF() && mRapportoFinanziarioSingleton.getCorrispettivi() != null && !mRapportoFinanziarioSingleton.getCorrispettivi().isEmpty()) {
                    instance.printNonFiscalLine("CORRISPETTIVI", BOLD_PARAMS);
                    instance.printNonFiscalBreakLine();
                    // Reset because the IVA section above may already have added to the same
                    // accumulators.
                    totaleCorrispettiviAliquota = 0;
                    totaleCorrispettiviIvaAliquota = 0;
                    totaleCorrispettiviImponibileAliquota = 0;

                    for (Map.Entry<Double, ItemRFAliquoteIva> item : mRapportoFinanziarioSingleton.getCorrispettivi().entrySet()) {
                        instance.printNonFiscalLine((item.getValue().getDescrizioneAliquota()),NO_PARAMS);
                        instance.printNonFiscalLine(header, NO_PARAMS);
                        instance.printNonFiscalLine(String.format(placeHolder1, Utils.decimalFormat(item.getValue().getTotaleImponibile()),Utils.decimalFormat(item.getValue().getTotaleIva()), Utils.decimalFormat(item.getValue().getTotale())), NO_PARAMS);
                        totaleCorrispettiviAliquota += item.getValue().getTotale();
                        totaleCorrispettiviImponibileAliquota += item.getValue().getTotaleImponibile();
                        totaleCorrispettiviIvaAliquota += item.getValue().getTotaleIva();
                    }
                    instance.printNonFiscalBreakLine();
                    instance.printNonFiscalLine(String.format(placeHolder1, Utils.decimalFormat(Precision.round(totaleCorrispettiviImponibileAliquota,2, BigDecimal.ROUND_HALF_UP)), Utils.decimalFormat(Precision.round(totaleCorrispettiviIvaAliquota, 2, BigDecimal.ROUND_HALF_UP)), Utils.decimalFormat(Precision.round(totaleCorrispettiviAliquota, 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                    instance.printNonFiscalEmptyLine();
                }

                // VENDITA PER CASSIERE

                if(pc.getStampaReportCassiereRF() && mRapportoFinanziarioSingleton.getVenditaCassieri() != null && !mRapportoFinanziarioSingleton.getVenditaCassieri().isEmpty()) {
                    instance.printNonFiscalLine("VENDITA PER CASSIERE", BOLD_PARAMS);
                    // Three columns: 25 + 9 + 14 = 48 on 80mm, 14 + 9 + 9 = 32 otherwise. maxCifre
                    // is the length each name is cut to.
                    placeHolder1 = modelPrinter.is80mm() ? "%-25s%9s%14s" : "%-14s%9s%9s";
                    int maxCifre = modelPrinter.is80mm() ? 25 : 14;
                    instance.printNonFiscalLine(String.format(placeHolder1, "Descrizione", "Scontrini", "Euro"), NO_PARAMS);
                    instance.printNonFiscalBreakLine();
                    for (ItemRFVenditaCassiere item : mRapportoFinanziarioSingleton.getVenditaCassieri()) {
                        // Cashiers with no sales value are left out of the list.
                        if (item.getValoreEuro() != 0) {
                            instance.printNonFiscalLine(String.format(placeHolder1, item.getNominativo(maxCifre), item.getNumeroScontrini(), Utils.decimalFormat(item.getValoreEuro())), NO_PARAMS);
                        }
                    }
                    instance.printNonFiscalBreakLine();
                    instance.printNonFiscalEmptyLine();
                }

                // VENDITA PER CAMERIERI

                if(!mRapportoFinanziarioSingleton.getVenditaCamerieri().isEmpty() && pc.getStampaReportCamerieriRF() && ao.isModuloRistorazione()) {
                    instance.printNonFiscalLine("VENDITA PER CAMERIERI", BOLD_PARAMS);
                    // Three columns: 25 + 8 + 15 = 48 on 80mm, 16 + 7 + 9 = 32 otherwise.
                    placeHolder1 = modelPrinter.is80mm() ? "%-25s%8s%15s" : "%-16s%7s%9s";
                    int maxCifre = modelPrinter.is80mm() ? 25 : 16;
                    instance.printNonFiscalLine(String.format(placeHolder1, "Descrizione", "Coperti", "Euro"), NO_PARAMS);
                    instance.printNonFiscalEmptyLine();
                    for (ItemRFVenditaCameriere mVenditaCamerieri : mRapportoFinanziarioSingleton.getVenditaCamerieri()) {
                        // Waiters with no sales value are left out of the list.
                        if (mVenditaCamerieri.getValoreEuro() != 0) {
                            instance.printNonFiscalLine(String.format(placeHolder1, mVenditaCamerieri.getNominativo(maxCifre), mVenditaCamerieri.getPzCoperto(), Utils.decimalFormat(mVenditaCamerieri.getValoreEuro())), NO_PARAMS);
                        }
                    }
                    instance.printNonFiscalEmptyLine(2);
                }

                //CATEGORIE

                if (pc.getStampaReportCategorieMerceologicheRF() && mRapportoFinanziarioSingleton.getItemRFCategorie() != null && !mRapportoFinanziarioSingleton.getItemRFCategorie().isEmpty()) {

                    instance.printNonFiscalLine("CATEGORIE", BOLD_PARAMS);
                    // Main rows use 25 + 9 + 14 = 48 or 17 + 6 + 9 = 32. Subcategory rows put a
                    // 4-space pad (an empty string padded by %4s) in front of a description column
                    // shortened by 4 (21 or 13), so the quantity and amount columns still line up.
                    String placeHolder = modelPrinter.is80mm() ? "%-25s%9s%14s" : "%-17s%6s%9s";
                    String placeHolderSC = modelPrinter.is80mm() ? "%4s%-21s%9s%14s" : "%4s%-13s%6s%9s";
                    int maxNumber = modelPrinter.is80mm() ? 25 : 17;
                    instance.printNonFiscalBreakLine();
                    double totalePezziCategoria = 0, totaleValoreCategoria = 0;
                    for (ItemListExpadable<ItemRFCategorie, ItemRFCategorie> item : mRapportoFinanziarioSingleton.getItemRFCategorie()) {
                        // Whole quantities print as integers, e.g. 3.0 prints "3". Fractional
                        // ones, such as weighed goods at 2.5, print with three decimals.
                        if (item.getMainItem().getPezzi() % 1 == 0) {
                            instance.printNonFiscalLine(String.format(placeHolder, item.getMainItem().getDescrizione(maxNumber), (int) item.getMainItem().getPezzi(), Utils.decimalFormat(item.getMainItem().getTotale())), NO_PARAMS);
                        } else {
                            instance.printNonFiscalLine(String.format(placeHolder, item.getMainItem().getDescrizione(maxNumber), Utils.threeDecimalFormat(item.getMainItem().getPezzi()), Utils.decimalFormat(item.getMainItem().getTotale())), NO_PARAMS);
                        }
                        for (ItemRFCategorie sottoCat : item.getListOfItem()) {
                            if (sottoCat.getPezzi() % 1 == 0) {
                                instance.printNonFiscalLine(String.format(placeHolderSC, "", sottoCat.getDescrizioneSottoCat(maxNumber - 4), (int) sottoCat.getPezzi(), Utils.decimalFormat(sottoCat.getTotale())), NO_PARAMS);
                            } else {
                                instance.printNonFiscalLine(String.format(placeHolderSC, "", sottoCat.getDescrizioneSottoCat(maxNumber - 4), Utils.threeDecimalFormat(sottoCat.getPezzi()), Utils.decimalFormat(sottoCat.getTotale())), NO_PARAMS);
                            }
                        }
                        // Only main-category rows feed the totals. Subcategory rows are printed
                        // but never summed.
                        totalePezziCategoria += item.getMainItem().getPezzi();
                        totaleValoreCategoria += item.getMainItem().getTotale();
                    }
                    instance.printNonFiscalBreakLine();
                    // The same whole-number test is applied to the summed quantity.
                    if (totalePezziCategoria % 1 == 0) {
                        instance.printNonFiscalLine(String.format(placeHolder, "TOTAL:", (int) totalePezziCategoria, Utils.decimalFormat(totaleValoreCategoria)), NO_PARAMS);
                    } else {
                        instance.printNonFiscalLine(String.format(placeHolder, "TOTAL:", Utils.threeDecimalFormat(totalePezziCategoria), Utils.decimalFormat(totaleValoreCategoria)), NO_PARAMS);
                    }
                    instance.printNonFiscalBreakLine();
                    instance.printNonFiscalEmptyLine();
                }

                //PRODOTTI

                if(pc.getStampaReportProdottiRF() && mRapportoFinanziarioSingleton.getItemsRFProdotti() != null && !mRapportoFinanziarioSingleton.getItemsRFProdotti().isEmpty()) {
                    instance.printNonFiscalLine("VENDUTO PER PRODOTTO", BOLD_PARAMS);

                    // Each product takes two lines: code, pieces and amount on the first, then the
                    // description cut to the printer's maximum line size.
                    String placeHolder = modelPrinter.is80mm() ? "%-25s%9s%14s" : "%-17s%6s%9s";
                    int maxNumb = modelPrinter.is80mm() ? 25 : 17;
                    instance.printNonFiscalLine(String.format(placeHolder, "Codice", "Pezzi","Euro"), NO_PARAMS);
                    instance.printNonFiscalLine("Descrizione", NO_PARAMS);
                    instance.printNonFiscalBreakLine();

                    for (ItemRFProdotti item : mRapportoFinanziarioSingleton.getItemsRFProdotti()) {
                        if (item.getPezzi() % 1 == 0) {
                            instance.printNonFiscalLine(String.format(placeHolder, item.getCodice(maxNumb), (int) item.getPezzi(), Utils.decimalFormat(item.getTotale())), NO_PARAMS);
                        } else {
                            instance.printNonFiscalLine(String.format(placeHolder, item.getCodice(maxNumb), Utils.threeDecimalFormat(item.getPezzi()), Utils.decimalFormat(item.getTotale())), NO_PARAMS);
                        }
                        instance.printNonFiscalLine(item.getDescrizione(modelPrinter.maxSize()), NO_PARAMS);
                    }
                    instance.printNonFiscalBreakLine();
                    instance.printNonFiscalEmptyLine();
                }

                //VENDITA PER VARIANTE

                if(!mRapportoFinanziarioSingleton.getVenditaExtra().isEmpty() && ao.isModuloRistorazione())  {
                    instance.printNonFiscalLine("VENDITA PER VARIANTE", BOLD_PARAMS);
                    // Three columns: 25 + 8 + 15 = 48 on 80mm, 17 + 6 + 9 = 32 otherwise.
                    placeHolder1 = modelPrinter.is80mm() ? "%-25s%8s%15s" : "%-17s%6s%9s";
                    int maxNumb = modelPrinter.is80mm() ? 25 : 17;
                    instance.printNonFiscalLine(String.format(placeHolder1, "Descrizione", "Qta", "Valore"),NO_PARAMS);
                    instance.printNonFiscalEmptyLine();

                    for (ItemRFVenditaExtra item : mRapportoFinanziarioSingleton.getVenditaExtra()) {
                        instance.printNonFiscalLine(String.format(placeHolder1, item.getDescrizione(maxNumb), item.getPezziVenduti(), Utils.decimalFormat(item.getValoreEuro())), NO_PARAMS);
                    }
                    instance.printNonFiscalEmptyLine(2);
                }

                //MANCE

                if(mRapportoFinanziarioSingleton.getVenditaMance() != null && !mRapportoFinanziarioSingleton.getVenditaMance().isEmpty()) {
                    instance.printNonFiscalLine("MANCE", BOLD_PARAMS);
                    placeHolder1 = modelPrinter.is80mm() ? "%-25s%9s%14s" : "%-17s%6s%9s";
                    int maxNumb = modelPrinter.is80mm() ? 25 : 17;
                    instance.printNonFiscalLine(String.format(placeHolder1, "Descrizione", "Pezzi", "Euro"),NO_PARAMS);
                    instance.printNonFiscalBreakLine();
                    for (ItemRFVenditaMance item : mRapportoFinanziarioSingleton.getVenditaMance()) {
                        // Tip entries with a zero total are left out of the list.
                        if (item.getTotale() != 0) {
                            instance.printNonFiscalLine(String.format(placeHolder1, item.getDescrizione(maxNumb), item.getBattute(), Utils.decimalFormat(item.getTotale())), NO_PARAMS);
                        }
                    }
                    instance.printNonFiscalBreakLine();
                    instance.printNonFiscalEmptyLine();
                }

                //TOTALI

                instance.printNonFiscalLine("TOTALI", BOLD_PARAMS);
                instance.printNonFiscalBreakLine();
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "Scontrini", Utils.decimalFormat(mRapportoFinanziarioSingleton.getItemRFScontrini().getTotaleEuroScontrini())), NO_PARAMS);
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "Movimenti cassa", Utils.decimalFormat(mRapportoFinanziarioSingleton.getTotaleMovimentiCassa())), NO_PARAMS);
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "Fatture", Utils.decimalFormat(mRapportoFinanziarioSingleton.getItemRFFatture().getTotaleEuro())), NO_PARAMS);
                instance.printNonFiscalBreakLine();
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "TOTAL IN CASSA", Utils.decimalFormat(mRapportoFinanziarioSingleton.getTotaleInCassa())), BOLD_PARAMS);
                instance.printNonFiscalEmptyLine();
                // Explains the asterisk on the "RIEPILOGO INCASSI *" heading.
                instance.printNonFiscalMultiLine("* il riepilogo incassi raggruppa le forme di pagamento degli scontrini e delle fatture",NO_PARAMS_CENTER);
                instance.printNonFiscalEmptyLine();


                instance.printNonFiscalLine("Stampato il " + formatHour.format(GregorianCalendar.getInstance().getTime()), NO_PARAMS);
                instance.printNonFiscalEmptyLine();
                stampaFilialeTermCassiere(ao.getIdPuntoVendita(), ao.getIdPuntoCassa(), c.getId());
                instance.writeCommand("m/");

                // Closes the queue opened at the start. Nothing printed after this line is part of
                // the report.
                instance.stopQueing();
                instance.getStatusQueing();
                // Reached only when every print call above returned without throwing, so the log
                // upload happens only after a complete report.
                MobiposController.SendToCloudEreasedRowsLoggingFile(mContext, ao.getClId(), ao.getIdPuntoVendita(), ao.getIdPuntoCassa(), c, ao.getWSEndpoint());
            }
            answerData= new AxonMicrelecReplyPacketData(0, "");
        } catch (AxonMicrelecProtocolException e) {
            // Protocol failures pass the printer's reply back to the caller unchanged.
            answerData= e.getAxonMicrelecReplyPacketData();

        } catch (Exception e1) {
            // Any other exception, including a missing value in the report data, is reported with
            // the fixed code -55003.
            answerData= new AxonMicrelecReplyPacketData(-55003,null);
        } finally {
            // Runs on every path, so the printer connection is released after both success and
            // failure.
            instance.disconnect();
        }
        return answerData;
    }
}
