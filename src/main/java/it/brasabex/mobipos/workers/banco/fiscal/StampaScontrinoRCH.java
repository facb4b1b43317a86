/*
 * Prints one sale on an RCH fiscal printer in the background. It first totals the sale rows, then
 * builds an XML batch of printer commands (sale lines, deductions, tenders, footer text) and sends
 * it. After that it sends one refund document per group of refunded rows, writes the total and
 * change with =D1/=D2, and prints any POS and pay-card slips. onPreExecute shows a progress
 * dialog, doInBackground fills the shared ItemResponseFiscale and returns a printer reply, and
 * onPostExecute turns that reply into a result code for the IBaseFiscale callback. The amounts
 * written back into ItemFiscaleStampa (credito, contanti, paga1) can be seen by the caller after
 * the run.
 */
package it.brasabex.mobipos.workers.banco.fiscal;

import android.content.Context;
import android.os.AsyncTask;

import com.google.common.base.Splitter;

import it.brasabex.library.printerlibrary.rch.RCHReplyPackedData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.EliminaCodeController;
import it.brasabex.mobipos.controllers.FiscalController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.TipoOrdineCloud;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.AliquotaIva;
import it.brasabex.mobipos.models.ItemFiscaleStampa;
import it.brasabex.mobipos.models.ItemResponseFiscale;
import it.brasabex.mobipos.models.ManualRefund;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.cards.payment.PayedCardBasic;
import it.brasabex.mobipos.models.configurazione.drawer.PagamicoConfiguration;
import it.brasabex.mobipos.models.eliminacode.EliminaCode;
import it.brasabex.mobipos.models.eliminacode.PreparazioneCode;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.VenbanExtraPrint;
import it.brasabex.mobipos.models.vendite.VenbanPayment;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.printers.rch.RCHPrinter;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

import static it.brasabex.utilslibrary.Precision.round;
import static it.brasabex.utilslibrary.Utils.decimalFormat;
import static it.brasabex.utilslibrary.Utils.formattaScontrino;
import static it.brasabex.utilslibrary.Utils.substract;

/**
 * Each instance prints one receipt. With Void parameters every input comes through the
 * constructor. The result is the sale-receipt reply; when only refunds exist it is the status read
 * beforehand, and after an exception it is null.
 */
public class StampaScontrinoRCH extends AsyncTask<Void, Void, RCHReplyPackedData> {

    private final Context mContext;
    /**
     * Used only for the PV-PC-CASSIERE footer line, where its id is zero-padded to eight digits.
     */
    private final Cassiere cassiere;
    private final ModelPrinter modelloEcr;
    private final FiscalController.IBaseFiscale iBaseFiscale;
    private final ItemFiscaleStampa itemFiscaleStampa;
    /**
     * Created in onPreExecute and dismissed in onPostExecute, which relies on onPreExecute having
     * run first.
     */
    private CustomProgressDialog pd;

    /**
     * Starts with empty values. doInBackground fills matricola, refund total, operation number,
     * printed flag and refund row ids, and onPostExecute passes it to SuccessOperation once the
     * background work has ended.
     */
    private final ItemResponseFiscale itemResponseFiscale;

    private final DBHandler dbHandler;

    public StampaScontrinoRCH(Context mContext, ModelPrinter modelloEcr, ItemFiscaleStampa itemFiscaleStampa, FiscalController.IBaseFiscale iBaseFiscale) {
        this.mContext = mContext;
        this.modelloEcr = modelloEcr;

        // itemFiscaleStampa must not be null, since the cashier is read from it at once.
        this.cassiere = itemFiscaleStampa.getCassiere();
        this.itemFiscaleStampa = itemFiscaleStampa;

        this.iBaseFiscale = iBaseFiscale;

        // Refund totals are added to this object row by row, so every amount has to start at zero.
        this.itemResponseFiscale = new ItemResponseFiscale("", 0, 0, 0, 0, 0, new JSONArray());

        dbHandler = DBHandler.getInstance(mContext);
    }

    @Override
    public void onPreExecute() {
        // Shown on the UI thread before doInBackground starts and kept up until onPostExecute.
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.ma_str31);
        pd.show();
    }

    @Override
    public RCHReplyPackedData doInBackground(Void... voids) {
        ActivationObject ao = MobiPOSApplication.getAo(mContext);
        PuntoCassa pc = MobiPOSApplication.getPc(mContext);
        PuntoVendita pv = MobiPOSApplication.getPv(mContext);

        try {
            // The printer instance is looked up by the model's IP, and every batch below goes
            // through it.
            RCHPrinter target = RCHPrinter.getInstance(modelloEcr.getIp(), mContext);

            // Rows of this sale as a tree. The first pass reads them flat, while the sale lines
            // later use a grouped copy.
            TreeNode<VenbanRow> nodes = dbHandler.getVenbanRowsBy(itemFiscaleStampa.getVenban().getId());
            // Refund rows that will print as separate refund documents. They are keyed by the
            // remote sale id they refer to, or by their own sale id when that is zero.
            HashMap<Long, ArrayList<VenbanRow>> listResoNotZRepor = new HashMap<>();

            // Stays true only when every row is of type RE. Any other row makes it false and so
            // enables the sale receipt.
            boolean isSoloReso = true;
            // tefTotal sums PP and GF rows as positive amounts. totaleReso sums refunds of
            // products for which getEscludiByProductId is true; these are tendered on T1 inside
            // the sale receipt instead of getting a refund document.
            double tefTotal = 0, totaleReso = 0;
            // Only filled when pc.isXml70() holds: the non-discount row totals of VAT
            // classification 0 and 1. They later cap the T2 and T5 credit tenders.
            double totClass0 = 0, totClass1 = 0;
            for (VenbanRow row : nodes.toValueList()) {
                // The VAT rate is looked up for each row and used only for the class totals; rows
                // whose rate is missing count in neither class.
                AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById(row.getIdIva());
                // Math.abs gives the same positive amount whatever sign these rows are stored
                // with.
                if (row.getTipo().equalsIgnoreCase("PP") || row.getTipo().equalsIgnoreCase("GF"))
                    tefTotal += Math.abs(row.getTotale());

                if (row.getTipo().equalsIgnoreCase("RE")) {
                    // Refunds not flagged by getEscludiByProductId go to the response total and to
                    // a refund group. Flagged ones only raise the local totaleReso.
                    if (dbHandler.getEscludiByProductId(row.getIdProdotto(), 0) == false) {
                        itemResponseFiscale.setTotaleReso(itemResponseFiscale.getTotaleReso() + Math.abs(row.getTotale()));

                        // Rows refunding the same remote sale share one list. The containsKey
                        // check creates the list on the first row of each key, and put stores it
                        // back under that key.
                        if (row.getRemoteVenbanId() != 0) {
                            ArrayList<VenbanRow> rows;
                            if (listResoNotZRepor.containsKey(row.getRemoteVenbanId()))
                                rows = listResoNotZRepor.get(row.getRemoteVenbanId());
                            else
                                rows = new ArrayList<>();

                            rows.add(row);
                            listResoNotZRepor.put(row.getRemoteVenbanId(), rows);
                        } else {
                            ArrayList<VenbanRow> rows;
                            if (listResoNotZRepor.containsKey(row.getIdVenban()))
                                rows = listResoNotZRepor.get(row.getIdVenban());
                            else
                                rows = new ArrayList<>();

                            rows.add(row);
                            listResoNotZRepor.put(row.getIdVenban(), rows);
                        }
                    } else
                        totaleReso += Math.abs(row.getTotale());
                } else
                    isSoloReso = false;

                if (pc.isXml70() && aliquotaIva != null) {
                    if (aliquotaIva.getClassificazione() == 1 && !row.isDiscountRow(true))
                        totClass1 += row.getTotale();
                    if (aliquotaIva.getClassificazione() == 0 && !row.isDiscountRow(true))
                        totClass0 += row.getTotale();
                }
            }

            // Matricola is read before any command is sent, so it is already filled even when the
            // receipt later fails.
            itemResponseFiscale.setMatricola(target.GetMatricola());
            itemResponseFiscale.setzReport(itemResponseFiscale.getzReport());

            // Kept as the result when no sale receipt is built; otherwise it is replaced by the
            // sendBody reply.
            RCHReplyPackedData replyPackedData = target.GetRCHStatus();
            // Local copy that the XML 7.0 split uses up; it is written back with setCredito.
            double credito = itemFiscaleStampa.getCredito();
            StringBuilder request = null;
            // When every row is a refund, request stays null here and the refund loop creates its
            // own builders.
            if (!isSoloReso) {
                request = new StringBuilder();
                request.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                request.append("<Service>");
                request.append("<cmd>=K</cmd>");
                request.append("<cmd>=C1</cmd>");

                // A non-empty code of exactly 8 characters after trimming is sent in the /?L/$1
                // form, and any other length in the /?C form. Both are upper-cased with the
                // default locale.
                if (!itemFiscaleStampa.getCfScontrinoParlante().trim().isEmpty() && itemFiscaleStampa.getCfScontrinoParlante().trim().length() == 8)
                    request.append("<cmd>=\"/?L/$1/(").append(itemFiscaleStampa.getCfScontrinoParlante().trim().toUpperCase(Locale.getDefault())).append(")</cmd>\n");
                if (!itemFiscaleStampa.getCfScontrinoParlante().trim().isEmpty() && itemFiscaleStampa.getCfScontrinoParlante().trim().length() != 8)
                    request.append("<cmd>=\"/?C/(").append(itemFiscaleStampa.getCfScontrinoParlante().trim().toUpperCase(Locale.getDefault())).append(")</cmd>\n");

                // Without a generic item the sale rows print line by line. With one, the whole
                // sale total prints under that single description.
                if (itemFiscaleStampa.getVenditaVoceGenerica() == null) {
                    // Rows are grouped by raggruppaMovimenti, using the point of sale's
                    // raggruppaVarianti setting and the last listino of this sale.
                    TreeNode<VenbanRow> mappaRaggruppamenti = MobiposController.raggruppaMovimenti(nodes, pv.isRaggruppaVarianti(), dbHandler.getLastListinoByVenban(itemFiscaleStampa.getVenban().getId()));
                    for (TreeNode<VenbanRow> f : mappaRaggruppamenti.toTreeList()) {
                        VenbanRow vr = f.getValue();

                        // PVP and RE rows never become receipt lines; refunds are handled later as
                        // tenders or as their own documents.
                        if (vr.getTipo().equalsIgnoreCase("PVP") || vr.getTipo().equalsIgnoreCase("RE"))
                            continue;

                        // PP and GF rows print only as text: three spaces, then the description
                        // padded to 39 characters. Their value is tendered by the =T8 line further
                        // down.
                        if (vr.getTipo().equalsIgnoreCase("PP") || vr.getTipo().equalsIgnoreCase("GF"))
                            request.append("<cmd>=\"/(").append(String.format("%-3s", "")).append(String.format("%-39s", vr.getDescrizioneProdottoEcr(39))).append(")</cmd>");
                        else if (!vr.isDiscountRow(false) && !(vr.getTotale() < 0 && vr.isRowVendita())) {
                            long idProduct = MobiposController.getIdProductByRowOnList(f);
                            // Lines of flagged products and lines totalling zero are left off the
                            // receipt.
                            if (dbHandler.getEscludiByProductId(idProduct, 0) == false && vr.getTotale() != 0) {
                                request.append("<cmd>=R").append(vr.getReparto()).append("/$");
                                request.append(formattaScontrino(vr.getPrezzo()));
                                request.append("/(").append(vr.getDescrizioneProdottoEcr()).append(")*").append(vr.getQty());
                                request.append("</cmd>\n");

                                // The discount is rounded to two decimals: 12.345 gives
                                // Math.round(1234.5) = 1235, so 12.35.
                                if (vr.getSconto() != 0)
                                    request.append("<cmd>=%-/*").append(Math.round(vr.getSconto() * 100) / 100d).append("</cmd>\n");
                            }
                        } else {
                            // Discount rows and negative sale rows become =S followed by =V- with
                            // the absolute row total.
                            request.append("<cmd>=S</cmd>");
                            request.append("<cmd>=V-/$").append(formattaScontrino((Math.abs(vr.getTotale())))).append("</cmd>\n");
                        }
                    }
                } else {
                    // With one unit the sale total is the line price, so no rounding can occur.
                    if (itemFiscaleStampa.getVenditaVoceGenerica().getQta() == 1) {
                        request.append("<cmd>=R").append(itemFiscaleStampa.getVenditaVoceGenerica().getAliquotaIva().getReparto()).append("/$");
                        request.append(formattaScontrino(itemFiscaleStampa.getVenban().getTotale()));
                        request.append("/(").append(itemFiscaleStampa.getVenditaVoceGenerica().getVoceGenerica()).append(")*");
                        request.append(itemFiscaleStampa.getVenditaVoceGenerica().getQta());
                        request.append("</cmd>\n");
                    } else {
                        // The unit price is rounded half-up to cents. When quantity times that
                        // price misses the total, the last unit prints on its own line at a price
                        // corrected by the difference. For 10.00 over 3 units, 10/3 rounds to 3.33
                        // and 3 × 3.33 = 9.99, so two units print at 3.33 and one at the corrected
                        // price.
                        double prezzoSingolo = Precision.round((itemFiscaleStampa.getVenban().getTotale() / itemFiscaleStampa.getVenditaVoceGenerica().getQta()), 2, BigDecimal.ROUND_HALF_UP);
                        double difference = substract((itemFiscaleStampa.getVenditaVoceGenerica().getQta() * prezzoSingolo), itemFiscaleStampa.getVenban().getTotale());

                        request.append("<cmd>=R").append(itemFiscaleStampa.getVenditaVoceGenerica().getAliquotaIva().getReparto()).append("/$");
                        request.append(formattaScontrino(prezzoSingolo));
                        request.append("/(").append(itemFiscaleStampa.getVenditaVoceGenerica().getVoceGenerica()).append(")*");
                        if (difference == 0)
                            request.append(itemFiscaleStampa.getVenditaVoceGenerica().getQta());
                        else {
                            request.append(itemFiscaleStampa.getVenditaVoceGenerica().getQta() - 1);
                            request.append("</cmd>\n");
                            request.append("<cmd>=R").append(itemFiscaleStampa.getVenditaVoceGenerica().getAliquotaIva().getReparto()).append("/$");
                            request.append(formattaScontrino(substract(prezzoSingolo, difference)));
                            request.append("/(").append(itemFiscaleStampa.getVenditaVoceGenerica().getVoceGenerica()).append(")*").append(1);
                        }

                        request.append("</cmd>\n");
                    }
                }

                // Each MANCE extra prints as a sale line in the department of its VAT rate, with
                // the description cut to 28 characters and quantity 1.
                for (VenbanExtraPrint venbanExtraPrint : itemFiscaleStampa.getExtraPrints(VenbanExtraPrint.TypeExtra.MANCE)) {
                    AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById(venbanExtraPrint.getIdIva());

                    request.append("<cmd>=R").append(aliquotaIva.getReparto()).append("/$");
                    request.append(formattaScontrino(venbanExtraPrint.getTotale()));
                    request.append("/(").append(Utils.substring(venbanExtraPrint.getDescrizione(), 28)).append(")*1");
                    request.append("</cmd>\n");
                }

                // Each ACCONTO extra is taken off with the same =S and =V- pair used for discount
                // rows.
                for (VenbanExtraPrint venbanExtraPrint : itemFiscaleStampa.getExtraPrints(VenbanExtraPrint.TypeExtra.ACCONTO)) {
                    request.append("<cmd>=S</cmd>");
                    request.append("<cmd>=V-/$").append(formattaScontrino(Math.abs(venbanExtraPrint.getTotale()))).append("</cmd>\n");
                }

                // Tobacco payment amount for this sale. It is subtracted from the tender lines
                // that follow, under the rules given at isGiaGestioneTabacco.
                double totaleTabacchiPagamento = dbHandler.getTotaleTabacchiPagamento(itemFiscaleStampa.getVenban());
                // part of the tobacco/gift total not covered by class 0
                double tefResiduo = tefTotal;
                // PP and GF amounts are taken out of class 0 first, with the remainder kept in
                // tefResiduo; neither total goes below zero. With tefTotal 5, totClass0 3 and
                // totClass1 10, tefResiduo becomes 2 and totClass0 becomes 0.
                if (tefTotal > 0 && totClass0 > 0) {
                    if ((totClass0 - tefTotal) < 0) {
                        tefResiduo = tefTotal - totClass0;
                        totClass0 = 0;
                    } else {
                        tefResiduo = 0;
                        totClass0 = totClass0 - tefTotal;
                    }
                }

                // Continuing that example, tefResiduo 2 against totClass1 10 leaves 8. Against a
                // totClass1 of 1 it would clamp to 0.
                if (tefResiduo > 0 && totClass1 > 0) {
                    if ((totClass1 - tefResiduo) < 0)
                        totClass1 = 0;
                    else
                        totClass1 = totClass1 - tefResiduo;
                }

                // Once set, the tobacco-payment total is no longer deducted by T4, credito,
                // assegni, custom payments, cash or the refund tenders. T8 does not test the flag,
                // as it comes first. Both deduct only when their amount is strictly larger than the
                // tobacco total.
                boolean isGiaGestioneTabacco = false;
                // The PP and GF total is tendered with =T8 and the [5 suffix.
                if (tefTotal > 0) {
                    // With tefTotal 30 and a tobacco total of 10, the line prints 20 and sets the
                    // flag. With tefTotal 10 and a tobacco total of 10, it prints 10 and leaves
                    // the deduction to later tenders.
                    if (tefTotal > totaleTabacchiPagamento && totaleTabacchiPagamento != 0) {
                        request.append("<cmd>=T8/$").append(formattaScontrino(substract(tefTotal, totaleTabacchiPagamento))).append("[5</cmd>\n");
                        isGiaGestioneTabacco = true;
                    } else
                        request.append("<cmd>=T8/$").append(formattaScontrino(tefTotal)).append("[5</cmd>\n");
                }

                // The card amount goes on T4. The tobacco total is deducted only when it is
                // strictly smaller than the card amount and not yet deducted.
                if (itemFiscaleStampa.getCarte() != 0) {
                    if (itemFiscaleStampa.getCarte() > totaleTabacchiPagamento && totaleTabacchiPagamento != 0 && !isGiaGestioneTabacco) {
                        request.append("<cmd>=T4/$").append(formattaScontrino(substract(itemFiscaleStampa.getCarte(), totaleTabacchiPagamento))).append("</cmd>\n");
                        isGiaGestioneTabacco = true;
                    } else
                        request.append("<cmd>=T4/$").append(formattaScontrino(itemFiscaleStampa.getCarte())).append("</cmd>\n");
                }

                // Any nonzero credit is tendered. Only a positive credit, with a nonzero tobacco
                // total not yet deducted, takes the deducting branch; a negative credit always
                // prints as it is.
                if (credito != 0) {
                    if (credito > 0 && totaleTabacchiPagamento != 0 && !isGiaGestioneTabacco) {
                        // With pc.isXml70(), a sale marked isSegueFattura goes wholly to T6 [3.
                        // Otherwise the credit is split: class 0 first on T2 [1, then the
                        // remainder on T5 [2, each capped at its class total. Without pc.isXml70()
                        // the whole credit goes to a single T2 line.
                        if (pc.isXml70()) {
                            if (itemFiscaleStampa.getVenban().isSegueFattura())
                                request.append("<cmd>=T6/$").append(formattaScontrino(substract(credito, totaleTabacchiPagamento))).append("[3</cmd>\n");
                            else {
                                // The tobacco total comes off the T2 amount. T5 deducts it only
                                // when no T2 line was printed, so it is taken once. The remaining
                                // credit drops by the class total, not by the printed amount.
                                if (totClass0 > 0) {
                                    if (totClass0 > credito) {
                                        request.append("<cmd>=T2/$").append(formattaScontrino(substract(credito, totaleTabacchiPagamento))).append("[1</cmd>\n");
                                        credito = 0;
                                    } else {
                                        request.append("<cmd>=T2/$").append(formattaScontrino(round(substract(totClass0, totaleTabacchiPagamento), 2, BigDecimal.ROUND_HALF_UP))).append("[1</cmd>\n");
                                        credito = credito - totClass0;
                                    }
                                }

                                if (totClass1 > 0) {
                                    if (credito > 0) {
                                        if (totClass1 > credito) {
                                            request.append("<cmd>=T5/$").append(formattaScontrino(substract(credito, totClass0 > 0 ? 0 : totaleTabacchiPagamento))).append("[2</cmd>\n");
                                            credito = 0;
                                        } else {
                                            request.append("<cmd>=T5/$").append(formattaScontrino(round(substract(totClass1, totClass0 > 0 ? 0 : totaleTabacchiPagamento), 2, BigDecimal.ROUND_HALF_UP))).append("[2</cmd>\n");
                                            credito = credito - totClass1;
                                        }
                                    }
                                }
                            }
                        } else
                            request.append("<cmd>=T2/$").append(formattaScontrino(substract(credito, totaleTabacchiPagamento))).append("</cmd>\n");

                        // The flag is set after this whole branch, even when the XML 7.0 split
                        // printed no line because both class totals were zero.
                        isGiaGestioneTabacco = true;
                    } else {
                        if (pc.isXml70()) {
                            if (itemFiscaleStampa.getVenban().isSegueFattura())
                                request.append("<cmd>=T6/$").append(formattaScontrino(credito)).append("[3</cmd>\n");
                            else {
                                // With credit 20, totClass0 12 and totClass1 15: T2 prints 12 and
                                // the credit drops to 8. Since 15 > 8, T5 prints 8 and the credit
                                // becomes 0.
                                if (totClass0 > 0) {
                                    if (totClass0 > credito) {
                                        request.append("<cmd>=T2/$").append(formattaScontrino(credito)).append("[1</cmd>\n");
                                        credito = 0;
                                    } else {
                                        request.append("<cmd>=T2/$").append(formattaScontrino(round(totClass0, 2, BigDecimal.ROUND_HALF_UP))).append("[1</cmd>\n");
                                        credito = credito - totClass0;
                                    }
                                }

                                if (totClass1 > 0) {
                                    if (credito > 0) {
                                        if (totClass1 > credito) {
                                            request.append("<cmd>=T5/$").append(formattaScontrino(credito)).append("[2</cmd>\n");
                                            credito = 0;
                                        } else {
                                            request.append("<cmd>=T5/$").append(formattaScontrino(round(totClass1, 2, BigDecimal.ROUND_HALF_UP))).append("[2</cmd>\n");
                                            credito = credito - totClass1;
                                        }
                                    }
                                }
                            }
                        } else
                            request.append("<cmd>=T2/$").append(formattaScontrino(credito)).append("</cmd>\n");
                    }
                }
                // Writes back what the class split left over. For example, credit 30 over class
                // totals 12 and 15 leaves 3. Without the split the value is unchanged.
                itemFiscaleStampa.setCredito(credito);

                // Assegni go on T3, under the same strictly-larger tobacco rule as cards.
                if (itemFiscaleStampa.getAssegni() != 0) {
                    if (itemFiscaleStampa.getAssegni() > totaleTabacchiPagamento && totaleTabacchiPagamento != 0 && !isGiaGestioneTabacco) {
                        request.append("<cmd>=T3/$").append(formattaScontrino(substract(itemFiscaleStampa.getAssegni(), totaleTabacchiPagamento))).append("</cmd>\n");
                        isGiaGestioneTabacco = true;
                    } else
                        request.append("<cmd>=T3/$").append(formattaScontrino(itemFiscaleStampa.getAssegni())).append("</cmd>\n");
                }

                // Each custom payment is tendered with its own ECR code. The tobacco deduction
                // applies to every payment with a positive amount while the flag is still false.
                // Type 3 payments under pc.isXml70() also send their quantity after /&.
                if (itemFiscaleStampa.getVenban().getPagamentiPersonalizzati() != null) {
                    for (VenbanPayment pagamento : itemFiscaleStampa.getVenban().getPagamentiPersonalizzati()) {
                        if (pagamento.getImportoStampa() > 0 && totaleTabacchiPagamento != 0 && !isGiaGestioneTabacco) {
                            if (pagamento.getTipoPagamento() == 3 && pc.isXml70()) {
                                request.append("<cmd>=T").append(pagamento.getCodiceEcr()).append("/$");
                                request.append(formattaScontrino(substract(pagamento.getImportoStampa(), totaleTabacchiPagamento)));
                                request.append("/&").append(pagamento.getQty()).append("</cmd>\n");
                            } else
                                request.append("<cmd>=T").append(pagamento.getCodiceEcr()).append("/$").append(formattaScontrino(substract(pagamento.getImportoStampa(), totaleTabacchiPagamento))).append("</cmd>\n");
                        } else {
                            if (pagamento.getTipoPagamento() == 3 && pc.isXml70()) {
                                request.append("<cmd>=T").append(pagamento.getCodiceEcr()).append("/$");
                                request.append(formattaScontrino(pagamento.getImportoStampa()));
                                request.append("/&").append(pagamento.getQty()).append("</cmd>\n");
                            } else
                                request.append("<cmd>=T").append(pagamento.getCodiceEcr()).append("/$").append(formattaScontrino(pagamento.getImportoStampa())).append("</cmd>\n");
                        }
                    }
                }

                if (itemFiscaleStampa.getContanti() != 0) {
                    // For payment types 1 and 11 the change is added back, so T1 gets the amount
                    // handed over: cash 8.50 with change 1.50 prints 10.00. This also changes
                    // contanti on itemFiscaleStampa for the caller.
                    if (itemFiscaleStampa.getVenban().getTipoPagamento() == 1 || itemFiscaleStampa.getVenban().getTipoPagamento() == 11)
                        itemFiscaleStampa.setContanti(itemFiscaleStampa.getContanti() + itemFiscaleStampa.getResto());

                    // Unlike the other tenders, cash deducts the tobacco total whenever the cash
                    // is positive, not only when it is larger.
                    if (itemFiscaleStampa.getContanti() > 0 && totaleTabacchiPagamento != 0 && !isGiaGestioneTabacco) {
                        request.append("<cmd>=T1/$").append(formattaScontrino(substract(itemFiscaleStampa.getContanti(), totaleTabacchiPagamento))).append("</cmd>\n");
                        isGiaGestioneTabacco = true;
                    } else
                        request.append("<cmd>=T1/$").append(formattaScontrino(itemFiscaleStampa.getContanti())).append("</cmd>\n");
                } else {
                    // A zero-total sale with no cash and no refund still gets a zero T1 tender
                    // line.
                    if (itemFiscaleStampa.getVenban().getTotale() == 0 && itemFiscaleStampa.getContanti() == 0 && itemResponseFiscale.getTotaleReso() == 0)
                        request.append("<cmd>=T1/$").append(formattaScontrino(itemFiscaleStampa.getContanti())).append("</cmd>\n");
                }

                //ESCLUDI
                if (totaleReso > 0) {
                    // Refunds of flagged products are tendered as T1 on this receipt, under the
                    // strictly-larger tobacco rule.
                    if (totaleReso > totaleTabacchiPagamento && totaleTabacchiPagamento != 0 && !isGiaGestioneTabacco) {
                        request.append("<cmd>=T1/$").append(formattaScontrino(substract(totaleReso, totaleTabacchiPagamento))).append("</cmd>\n");
                        isGiaGestioneTabacco = true;
                    } else
                        request.append("<cmd>=T1/$").append(formattaScontrino(totaleReso)).append("</cmd>\n");

                    // A negative paga1 on the sale is cleared to zero once such refunds have been
                    // tendered.
                    if (itemFiscaleStampa.getVenban().getPaga1() < 0)
                        itemFiscaleStampa.getVenban().setPaga1(0);
                }

                //RESO
                if (itemResponseFiscale.getTotaleReso() > 0) {
                    // Refunds that get their own documents are also tendered here on T1. With a
                    // positive tobacco total, a line appears only when the refund is larger and
                    // not yet deducted, and it prints the difference. This block leaves the flag
                    // unchanged.
                    if (totaleTabacchiPagamento > 0) {
                        if (itemResponseFiscale.getTotaleReso() > totaleTabacchiPagamento && !isGiaGestioneTabacco)
                            request.append("<cmd>=T1/$").append(formattaScontrino(substract(itemResponseFiscale.getTotaleReso(), totaleTabacchiPagamento))).append("</cmd>\n");
                    } else
                        request.append("<cmd>=T1/$").append(formattaScontrino(itemResponseFiscale.getTotaleReso())).append("</cmd>\n");
                }

                //STAMPA CODICE DOCUMENTO
                if (pc.getStampaBarcodeDocumentoCommerciale()) {
                    // Barcode data are built from the point of sale id padded to 3 digits, the
                    // cash point to 4 and the sale id to 9. For example, 12, 3 and 456 give
                    // 0120003000000456; longer ids are not cut.
                    request.append("<cmd>=\"/$8/(")
                            .append(String.format("%3s", ao.getIdPuntoVendita()).replace(' ', '0'))
                            .append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0'))
                            .append(StringUtils.leftPad(String.valueOf(itemFiscaleStampa.getVenban().getId()), 9, "0"))
                            .append(")</cmd>");
                }

                //CONTO ROMANA
                if (pc.getContoRomana() && itemFiscaleStampa.getNumOfCoperti() > 1)
                    request.append("<cmd>=\"/(Tot. a persona : ").append(decimalFormat(itemFiscaleStampa.getVenban().getTotale() / itemFiscaleStampa.getNumOfCoperti())).append(" Euro").append(")</cmd>");

                // A table that is an Asporto with a positive id and sala id 0 gets the block built
                // by RCHPrinter, including the customer found by idClienteAsporto.
                if (itemFiscaleStampa.getTavolo() != null && itemFiscaleStampa.getTavolo() instanceof Asporto && itemFiscaleStampa.getTavolo().getId() > 0 && itemFiscaleStampa.getTavolo().getIdSala() == 0)
                    request.append(RCHPrinter.stampaAsportoTavolo(mContext, ((Asporto) itemFiscaleStampa.getTavolo()), dbHandler.getClienteById(((Asporto) (itemFiscaleStampa.getTavolo())).getIdClienteAsporto())));

                // Cloud MENU_DIGITALE orders with source 20 print their number, plus name and
                // notes (XML-escaped) when present. Otherwise a nonzero ticket number prints only
                // when there are no elimina-code entries.
                if (itemFiscaleStampa.getCloudOrdini() != null && itemFiscaleStampa.getCloudOrdini().getOrdineTipo() == TipoOrdineCloud.MENU_DIGITALE && itemFiscaleStampa.getCloudOrdini().getSource() == 20) {
                    request.append("<cmd>=\"/(SELF-ORDER NUMERO ").append(itemFiscaleStampa.getCloudOrdini().getNumero()).append(")</cmd>");
                    if (!StringUtils.isEmpty(itemFiscaleStampa.getCloudOrdini().getNominativoOrdine())) {
                        request.append("<cmd>=\"/(RIFERIMENTO").append(")</cmd>");
                        request.append("<cmd>=\"/(").append(escapeXmlText(itemFiscaleStampa.getCloudOrdini().getNominativoOrdine())).append(")</cmd>");
                    }

                    if (!StringUtils.isEmpty(itemFiscaleStampa.getCloudOrdini().getNote())) {
                        request.append("<cmd>=\"/(NOTE").append(")</cmd>");
                        request.append("<cmd>=\"/(").append(escapeXmlText(itemFiscaleStampa.getCloudOrdini().getNote())).append(")</cmd>");
                    }
                } else if (itemFiscaleStampa.getVenban().getNumeroTicket() != 0 && (itemFiscaleStampa.getEliminaCodes() == null || itemFiscaleStampa.getEliminaCodes().isEmpty()))
                    request.append("<cmd>=\"/(* TICKET NUMERO: ").append(itemFiscaleStampa.getVenban().getNumeroTicket()).append(" *)</cmd>");

                // ELIMINACODE
                if (itemFiscaleStampa.getEliminaCodes() != null && EliminaCodeController.getInstace(mContext).updatePreparazioneCode(itemFiscaleStampa.getEliminaCodes())) {
                    // updatePreparazioneCode runs in the condition above whenever the list is
                    // non-null, and this block prints only when it returns true. The block is
                    // framed by blank lines.
                    request.append("<cmd>=\"/( )</cmd>");

                    // The literal text null counts as an empty setting. Each header line is
                    // centered in 48 characters.
                    if (pc.getHeaderEliminaCode() != null && !pc.getHeaderEliminaCode().isEmpty() && !pc.getHeaderEliminaCode().equalsIgnoreCase("null")) {
                        for (String s : pc.getHeaderEliminaCode().split("\\n")) {
                            request.append("<cmd>=\"/(").append(Utils.centerString(s, 48)).append(")</cmd>");
                        }
                    }
                    // A single code with a single preparation entry, when only one preparation
                    // point exists, prints just its centered number. Otherwise each entry prints
                    // as its description cut to 35 characters, a colon and its number.
                    if (itemFiscaleStampa.getEliminaCodes().size() == 1 && itemFiscaleStampa.getEliminaCodes().get(0).getPreparazioneCodes().size() == 1 && dbHandler.haveOnlyOnePuntoPreparazione())
                        request.append("<cmd>=\"/(").append(Utils.centerString("" + itemFiscaleStampa.getEliminaCodes().get(0).getPreparazioneCodes().get(0).getNumerazione(), 48)).append(")</cmd>");
                    else {
                        for (EliminaCode eliminaCode : itemFiscaleStampa.getEliminaCodes()) {
                            for (PreparazioneCode preparazioneCode : eliminaCode.getPreparazioneCodes())
                                request.append("<cmd>=\"/(").append(Utils.substring(preparazioneCode.getDescrizione().trim(), 35)).append(" : ").append(preparazioneCode.getNumerazione()).append(")</cmd>");
                        }
                    }

                    // The closing text uses the same null and empty checks as the header and
                    // follows a blank line.
                    if (pc.getTestoEliminaCode() != null && !pc.getTestoEliminaCode().isEmpty() && !pc.getTestoEliminaCode().equalsIgnoreCase("null")) {
                        request.append("<cmd>=\"/( )</cmd>");
                        for (String s : pc.getTestoEliminaCode().split("\\n")) {
                            request.append("<cmd>=\"/(").append(Utils.centerString(s, 48)).append(")</cmd>");
                        }
                    }

                    request.append("<cmd>=\"/( )</cmd>");
                }

                // SITUAZIONE PUNTI FIDELITY
                if (pc.getStampaSituazionePunti() && itemFiscaleStampa.getFidelity() != null) {
                    // The points summary is built by RCHPrinter from the sale, the cloud order and
                    // the fidelity card.
                    request.append(RCHPrinter.stampaSituazionePunti(itemFiscaleStampa.getVenban(), itemFiscaleStampa.getCloudOrdini(), itemFiscaleStampa.getFidelity()));
                }

                //STAMPA NOTE
                if (!itemFiscaleStampa.getNote().isEmpty()) {
                    request.append("<cmd>=\"/(").append(Utils.centerString("Note scontrino", 48)).append(")</cmd>");
                    // Notes are split on newlines, with carriage returns turned into spaces. Each
                    // line is cut into 48-character chunks, so a 100-character line prints as 48,
                    // 48 and 4.
                    for (String line : itemFiscaleStampa.getNote().trim().split("\n")) {
                        for (String linenote : Splitter.fixedLength(48).split(line.replace("\r", " ")))
                            request.append("<cmd>=\"/(").append(escapeXmlText(linenote)).append(")</cmd>");
                    }
                }
                request.append("<cmd>=\"/(").append("PV-PC-CASSIERE").append(")</cmd>");
                // Footer ids: point of sale and cash point are zero-padded to 4 digits and the
                // cashier to 8. For example, 12, 3 and 7 give 0012-0003-00000007.
                request.append("<cmd>=\"/(")
                        .append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0'))
                        .append("-")
                        .append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0'))
                        .append("-")
                        .append(String.format("%8s", cassiere.getId()).replace(' ', '0'))
                        .append(")</cmd>");
                request.append("<cmd>=\"/( )</cmd>");
                request.append("<cmd>=\"/( )</cmd>");
                request.append("<cmd>=c</cmd>");
                request.append("</Service>");

                // The sale reply replaces the status reply, so onPostExecute judges the outcome of
                // this receipt.
                replyPackedData = target.sendBody(request.toString());

                // A nonzero operation number from the printer is what marks the receipt as
                // printed.
                this.itemResponseFiscale.setNumeroOperazione(target.getNumeroOperazione());
                itemFiscaleStampa.getVenban().getNumero();
                if (itemResponseFiscale.getNumeroOperazione() != 0)
                    this.itemResponseFiscale.setStampato(true);
            }

            // Also reached when no sale receipt was sent, for refund-only sales. For a nonzero key
            // each group becomes one refund document: its header comes from the first row, each
            // row adds an =R line with its absolute total, and the document is closed and sent
            // after the last row.
            if (itemResponseFiscale.getTotaleReso() > 0 && !listResoNotZRepor.isEmpty()) {
                JSONArray jarray = new JSONArray();
                for (Map.Entry<Long, ArrayList<VenbanRow>> mapElement : listResoNotZRepor.entrySet()) {
                    // count is 1-based, so count equal to the group size marks the last row.
                    // oldRemoteVenbanId starts at 0, so the first row of every group writes a
                    // header.
                    int count = 1;
                    long oldRemoteVenbanId = 0;
                    for (VenbanRow v : mapElement.getValue()) {
                        if (oldRemoteVenbanId != mapElement.getKey() || mapElement.getKey() == 0) {
                            request = new StringBuilder();
                            request.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                            request.append("<Service>");

                            // Under pc.isXml70(), a matricolaReso that is not
                            // DOCUMENTO_COMMERCIALE and not 11 characters long selects the short
                            // header by type ND, POS or VUOTI; any other value adds no header.
                            // Otherwise the header carries dateReso, zClosureReso, numeroReso and
                            // matricolaReso.
                            if (!v.getMatricolaReso().equalsIgnoreCase(ManualRefund.TIPO_RESO.DOCUMENTO_COMMERCIALE.toString()) && v.getMatricolaReso().trim().length() != 11 && pc.isXml70()) {
                                if (v.getMatricolaReso().equalsIgnoreCase(ManualRefund.TIPO_RESO.ND.toString()))
                                    request.append("<cmd>=r/&").append(DateController.RCHDate(v.getDateReso())).append("/!3</cmd>");
                                if (v.getMatricolaReso().equalsIgnoreCase(ManualRefund.TIPO_RESO.POS.toString()))
                                    request.append("<cmd>=r/&").append(DateController.RCHDate(v.getDateReso())).append("/!1</cmd>");
                                if (v.getMatricolaReso().equalsIgnoreCase(ManualRefund.TIPO_RESO.VUOTI.toString()))
                                    request.append("<cmd>=r/&").append(DateController.RCHDate(v.getDateReso())).append("/!2</cmd>");
                            } else {
                                request.append("<cmd>=r/&").
                                        append(DateController.RCHDate(v.getDateReso())).
                                        append("/[").
                                        append(v.getzClosureReso()).
                                        append("/]").
                                        append(v.getNumeroReso()).
                                        append("/(").
                                        append(v.getMatricolaReso()).
                                        append(")</cmd>");
                            }
                        }

                        request.append("<cmd>=R/$");
                        request.append(formattaScontrino(Math.abs(v.getTotale())));
                        request.append("/(").append(v.getDescrizioneProdottoEcr()).append(")/");
                        request.append("</cmd>");

                        oldRemoteVenbanId = mapElement.getKey();
                        // The document is closed with =T1 and =c and sent when count reaches the
                        // group size.
                        if (oldRemoteVenbanId != mapElement.getKey() || (oldRemoteVenbanId == mapElement.getKey() && count == mapElement.getValue().size())) {
                            request.append("<cmd>=T1</cmd>");
                            request.append("<cmd>=c</cmd>");
                            request.append("</Service>");
                            // The reply to each refund document is not checked; the returned
                            // result stays the sale reply.
                            target.sendBody(request.toString());
                        }

                        // Rows from a remote sale are reported by remote row id in the refund
                        // array. Local rows are marked refunded through the database handler
                        // instead.
                        if (v.getRemoteVenbanRowId() != 0) {
                            jarray.put(v.getRemoteVenbanRowId());
                        } else
                            dbHandler.setRefundVenbanRows(v);

                        count++;
                    }
                }
                // Only set when refund groups exist; otherwise the empty array from the
                // constructor stays in place.
                itemResponseFiscale.setRefundArray(jarray);
            }

            StringBuilder dueCifreCent = new StringBuilder();
            dueCifreCent.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            dueCifreCent.append("<Service>");
            // =D1 carries the sale total and =D2 the change, each right-aligned in 14 characters.
            // When there is no positive change, =D2 is sent empty. This batch is sent for every
            // sale, refund-only ones included.
            dueCifreCent.append("<cmd>=D1/(TOTAL ").append(String.format("%14s", decimalFormat(itemFiscaleStampa.getVenban().getTotale()))).append(")</cmd>");

            if (itemFiscaleStampa.getResto() > 0)
                dueCifreCent.append("<cmd>=D2/(RESTO ").append(String.format("%14s", decimalFormat(itemFiscaleStampa.getResto()))).append(")</cmd>");
            else
                dueCifreCent.append("<cmd>=D2()</cmd>");

            dueCifreCent.append("</Service>");

            target.sendBody(dueCifreCent.toString());

            // A POS receipt prints when electronic payments exist and either the electronic
            // payments module has a POS configuration or the drawer is a PagamicoConfiguration
            // with isPosBancario.
            if (((ao.isModuloPagamentiElettronici() && pc.getAbstractPosConfiguration() != null) || (pc.getDrawerConfiguration() != null && pc.getDrawerConfiguration() instanceof PagamicoConfiguration && ((PagamicoConfiguration) pc.getDrawerConfiguration()).isPosBancario())) && itemFiscaleStampa.getElectronicPaymentsPaid() != null)
                target.printRicevutaPos(itemFiscaleStampa.getElectronicPaymentsPaid());

            if (itemFiscaleStampa.getReleasePayCard() != null) {
                // A released pay card prints its slip unless its profile is a wallet and an email
                // is set.
                if ((!itemFiscaleStampa.getReleasePayCard().getProfilo().isWallet() || itemFiscaleStampa.getReleasePayCard().getEmail().isEmpty()))
                    target.stampaTallonsPayedCard(itemFiscaleStampa.getReleasePayCard());
            }

            if (itemFiscaleStampa.getUsedPayedCard() != null && !itemFiscaleStampa.getUsedPayedCard().isEmpty()) {
                for (PayedCardBasic usedPayedCard : itemFiscaleStampa.getUsedPayedCard()) {
                    // Used pay cards print a slip only when their profile's isStampaRiepilogo is
                    // true.
                    if (usedPayedCard.getProfilo().isStampaRiepilogo())
                        target.stampaTallonsPayedCard(usedPayedCard);
                }
            }

            return replyPackedData;
        } catch (Exception e) {
            // Matricola and totals set before the failure stay in itemResponseFiscale, which
            // onPostExecute still passes to SuccessOperation.
            MainLogger.getInstance(mContext).writeLog("ERROR - STAMPA SCONTRINO - RCH PRINTF! - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
        }
        return null;
    }

    /**
     * Escapes &, < and > for text placed inside a cmd element. & is replaced first so the entities
     * added afterwards are not escaped again: A&B<1> becomes A&amp;B&lt;1&gt;. Quotes stay as they
     * are, and null returns null.
     */
    private static String escapeXmlText(String value) {
        if (value == null)
            return null;
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @Override
    public void onPostExecute(RCHReplyPackedData RCHReplyPackedData) {
        // The dialog is dismissed before any callback, whatever the result.
        if (pd.isShowing())
            pd.dismiss();

        String message = "";
        int code = 0;
        if (RCHReplyPackedData != null) {
            if (RCHReplyPackedData.getBusy() == 1) {
                iBaseFiscale.RetryOperation(-4, mContext.getResources().getString(R.string.ma_str29));
                return;
            } else if (RCHReplyPackedData.getPaperEnd() == 1) {
                message = mContext.getString(R.string.ma_str28);
                code = -14;
            } else if (!RCHReplyPackedData.isSuccess()) {
                message = mContext.getString(R.string.errorGenericMsg, RCHReplyPackedData.getErrorMessage());
                code = -6;
            }
        } else {
            message = mContext.getString(R.string.errorException);
            code = -2;
        }

        iBaseFiscale.SuccessOperation(itemResponseFiscale);
        if (code != 0)
            iBaseFiscale.ErrorOperation(code, message);
    }
}
