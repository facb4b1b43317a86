package it.brasabex.mobipos.dialogs.banco;
import android.content.Context;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.TextView;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.FiscalController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomPopupWindow;
import it.brasabex.mobipos.dialogs.custom.FragmentCustomDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.OpCashierType;
import it.brasabex.mobipos.gui.PayFunctionButton;
import it.brasabex.mobipos.gui.PaymentButton;
import it.brasabex.mobipos.interfaces.banco.IPayment;
import it.brasabex.mobipos.models.ItemFiscaleStampa;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.cards.payment.ItemPagamentoCards;
import it.brasabex.mobipos.models.cassetto.CassettoPaymentItem;
import it.brasabex.mobipos.models.cassetto.CassettoPaymentStructure;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentStructure;
import it.brasabex.mobipos.models.formepagamento.FormaPagamentoOne;
import it.brasabex.mobipos.models.formepagamento.FormaPagamentoTwo;
import it.brasabex.mobipos.models.formepagamento.FormePagamentoAbstract;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanPayment;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.models.vendite.VenditaVoceGenerica;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class PaymentsDialog extends FragmentCustomDialog {

    private Context mContext;
    private TextView pt1, pt2, p_pt2, pt3;
    private PaymentButton btContanti, btSelected, btCarte, btCredito, btAssegni, btSatispayArgentea, btPayMe, btCreditoFattura, btPrepagate, btGiftCard;
    private SparseArray<PaymentButton> formePagamento;
    private SparseArray<SparseArray<PaymentButton>> sottoFormePagamento;
    private PayFunctionButton btScontrinoParlante, btNote, btScontrinoDigitale, btLotteria, btContoRomana;
    private Cliente clienteDaAssociare = null;
    private HashMap<String, ElectronicPaymentStructure> electronicPaymentsPaid;
    private CassettoPaymentStructure cassettoPaymentPaid;
    private DBHandler dbHandler;
    private ModelPrinter modelloEcr;
    private PuntoCassa pc;
    private boolean updateContanti, reLoad;
    private double previewArrotondamento;
    private Cassiere cassiere;
    public CassettoPaymentItem paymentItem;
    private IPayment iPayment;
    private VenditaVoceGenerica venditaVoceGenerica = null;
    private ItemPagamentoCards itemCards;
    private double resto, restoContante, importoCassetto, tmpTotale;

    /**
     * Reads every payment button and shows what is still owed or the change due. It then starts at
     * most one pending POS, voucher, Satispay or drawer payment and returns. Only when none is
     * pending does it write the Venban and print it or complete it.
     */
    public void checkPricePagamentiMisti(CassettoPaymentItem cassettoPaymentItem) {
        if (validaImportiCodiceLotteria(false)) {
            paymentItem = cassettoPaymentItem;
            double totale = getCurrentTotale();
            int idCliente = clienteDaAssociare == null ? 0 : clienteDaAssociare.getId();
            String scontrinoParlante = btScontrinoParlante.isValueEmpty() ? "" : btScontrinoParlante.getValue().toUpperCase(Locale.getDefault());
            // A lottery code overrides the scontrino parlante value.
            if (!btLotteria.isValueEmpty())
                scontrinoParlante = btLotteria.getValue();
            // The drawer total goes onto the cash button only for form id 0, a non-zero total and
            // updateContanti set.
            if (paymentItem != null && paymentItem.getIdForma() == 0 && paymentItem.getTotale() != 0 && updateContanti)
                btContanti.setMoney(paymentItem.getTotale());
            double contanti = btContanti.getMoney();
            double carte = btCarte.getMoney(),
                    satispayArgentea = btSatispayArgentea.getMoney(),
                    payme = btPayMe.getMoney();
            double credito = btCredito.getMoney();
            double assegni = btAssegni.getMoney();
            // Prepaid and gift cards count as one amount.
            double prepagate = btPrepagate.getMoney() + btGiftCard.getMoney();
            boolean prepaySeguiFattura = false;
            // Credit with invoice to follow replaces the ordinary credit amount, not adds to it,
            // and marks the sale segueFattura.
            if (!btCreditoFattura.isTextEmpty()) {
                credito = btCreditoFattura.getMoney();
                prepaySeguiFattura = true;
            }
            ArrayList<VenbanPayment> payments = new ArrayList<>();
            double valBuoni = venbanPaments(payments, totale, 0, paymentItem);
            // With every amount at zero nothing is displayed or saved.
            if (contanti > 0 || assegni > 0 || credito > 0 || carte > 0 || valBuoni > 0 || satispayArgentea > 0 || payme > 0 || prepagate > 0) {
                double tot = contanti + credito + carte + assegni + valBuoni + satispayArgentea + payme + prepagate;
                tot = Precision.round(tot, 2, 4);
                double valArro = 0;
                if (addArrotondamento(totale, contanti, carte, assegni, credito, satispayArgentea, payme, prepagate, valBuoni, true)) {
                    valArro = previewArrotondamento;
                }
                boolean isCont = containsPaymentContante();
                // Still owed is tested net of the rounding preview, but the amount shown is totale
                // minus tot, without it.
                if (Utils.substract(totale, tot - valArro) > 0) {
                    p_pt2.setText(R.string.pym_03);
                    pt2.setText(Utils.decimalFormat(Precision.round(Utils.substract(totale, tot), 2, 4)));
                } else {
                    p_pt2.setText(R.string.resto);
                    // Change is computed only when the tenders exceed the drawer amount plus the
                    // cash change already known. Otherwise it is that cash change alone. With
                    // totale 10, tot 12, no drawer amount and no rounding, resto is 2, plus
                    // restoContante when a cash payment is present.
                    if (Utils.substract(tot, importoCassetto + restoContante) > 0) {
                        resto = Utils.substract(tot - importoCassetto - valArro, totale - importoCassetto);
                        resto = Precision.round(resto, 2, 4);
                        resto += isCont ? restoContante : 0;
                    } else {
                        resto = restoContante;
                    }
                    iPayment.WriteTotaleVenditaOnPresentationDisplay(totale, pc, resto);
                    pt2.setText(Utils.decimalFormat(resto));
                }
                // Reads back the text just shown, so pt2 must hold a number with a comma or dot
                // decimal. The value is compared with tmpTotale below.
                double valorePt2 = Double.parseDouble(Utils.replaceComma(pt2.getText().toString().trim()));
                // Each electronic tender gets one entry, created only when missing. Later calls
                // keep the amount already paid, and the get calls below find an entry for these
                // three keys.
                if (carte != 0 && !electronicPaymentsPaid.containsKey("CARTE"))
                    electronicPaymentsPaid.put("CARTE", ElectronicPaymentStructure.Instance(false, false));
                if (satispayArgentea != 0 && !electronicPaymentsPaid.containsKey("SATISPAY(ARG)"))
                    electronicPaymentsPaid.put("SATISPAY(ARG)", ElectronicPaymentStructure.Instance(false, false));
                if (payme != 0 && !electronicPaymentsPaid.containsKey("PAYME"))
                    electronicPaymentsPaid.put("PAYME", ElectronicPaymentStructure.Instance(false, false));
                //Per prima cosa le forme di pagamento "pagawithpos".
                if (carte != 0 && checkPagaWithPos("CARTE", false, false)) {
                    launchPaymentPos("CARTE", Utils.substract(carte, electronicPaymentsPaid.get("CARTE").getTotalePayed()), totale, tot);
                    btSelected.startPayment();
                    return;
                } else if (satispayArgentea != 0 && checkPagaWithPos("SATISPAY(ARG)", false, false)) {
                    launchPaymentADV("SATISPAY(ARG)", Utils.substract(satispayArgentea, electronicPaymentsPaid.get("SATISPAY(ARG)").getTotalePayed()), totale, tot);
                    btSelected.startPayment();
                    return;
                } else if (payme != 0 && checkPagaWithPos("PAYME", false, false)) {
                    launchPaymentADV("PAYME", Utils.substract(payme, electronicPaymentsPaid.get("PAYME").getTotalePayed()), totale, tot);
                    btSelected.startPayment();
                    return;
                }
                if (formePagamento != null) {
                    for (int i = 0; i < formePagamento.size(); i++) {
                        PaymentButton temp = formePagamento.valueAt(i);
                        if (!temp.isTextEmpty()) {
                            FormaPagamentoOne formaPagamentoOne = (FormaPagamentoOne) temp.getTag();
                            // Only primary forms without secondary forms are handled here. Forms
                            // with secondaries are reached through sottoFormePagamento below.
                            if (formaPagamentoOne.getFormePagamentoSecondarie() == null || formaPagamentoOne.getFormePagamentoSecondarie().isEmpty()) {
                                double price = temp.getMoney();
                                if (price > 0 && checkPagaWithPos(formaPagamentoOne)) {
                                    if (electronicPaymentsPaid.get(formaPagamentoOne.getDescrizione()).isBPE()) {
                                        launchPaymentTicket(formaPagamentoOne.getDescrizione(), Utils.substract(price, electronicPaymentsPaid.get(formaPagamentoOne.getDescrizione()).getTotalePayed()), totale, tot);
                                    } else {
                                        launchPaymentPos(formaPagamentoOne.getDescrizione(), Utils.substract(price, electronicPaymentsPaid.get(formaPagamentoOne.getDescrizione()).getTotalePayed()), totale, tot);
                                    }
                                    btSelected.startPayment();
                                    return;
                                } else if (price > 0 && checkPagaWithCassetto(formaPagamentoOne)) {
                                    // Returns only when launchCassetto reports true; otherwise the
                                    // loop goes on to the next form. The voucher total passed
                                    // excludes this form's own amount.
                                    if (launchCassetto(cassettoPaymentPaid.getPayment(formaPagamentoOne.getId(), false), totale, contanti, assegni, credito, carte, satispayArgentea, payme, prepagate, valBuoni - price, tot))
                                        return;
                                } else if (checkPaymentSatispay(formaPagamentoOne)) {
                                    launchPaymentSatispay(formaPagamentoOne, Utils.substract(price, electronicPaymentsPaid.get(formaPagamentoOne.getDescrizione()).getTotalePayed()), totale, tot);
                                    return;
                                }
                            }
                        }
                    }
                    if (sottoFormePagamento != null) {
                        for (int i = 0; i < sottoFormePagamento.size(); i++) {
                            SparseArray<PaymentButton> sub = sottoFormePagamento.valueAt(i);
                            for (int j = 0; j < sub.size(); j++) {
                                PaymentButton temp = sub.get(j);
                                if (!temp.isTextEmpty()) {
                                    FormaPagamentoTwo formaPagamentoTwo = (FormaPagamentoTwo) temp.getTag();
                                    double price = temp.getMoney();
                                    if (price > 0 && checkPagaWithPos(formaPagamentoTwo)) {
                                        if (electronicPaymentsPaid.get(formaPagamentoTwo.getDescrizione()).isBPE()) {
                                            launchPaymentTicket(formaPagamentoTwo.getDescrizione(), Utils.substract(price, electronicPaymentsPaid.get(formaPagamentoTwo.getDescrizione()).getTotalePayed()), totale, tot);
                                        } else {
                                            launchPaymentPos(formaPagamentoTwo.getDescrizione(), Utils.substract(price, electronicPaymentsPaid.get(formaPagamentoTwo.getDescrizione()).getTotalePayed()), totale, tot);
                                        }
                                        btSelected.startPayment();
                                        return;
                                    } else if (price > 0 && checkPagaWithCassetto(formaPagamentoTwo)) {
                                        if (launchCassetto(cassettoPaymentPaid.getPayment(formaPagamentoTwo.getId(), true), totale, contanti, assegni, credito, carte, satispayArgentea, payme, prepagate, valBuoni - price, tot))
                                            return;
                                    } else if (checkPaymentSatispay(formaPagamentoTwo)) {
                                        launchPaymentSatispay(formaPagamentoTwo, Utils.substract(price, electronicPaymentsPaid.get(formaPagamentoTwo.getDescrizione()).getTotalePayed()), totale, tot);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
                // Cash goes through the drawer only when one is configured for cash and some cash
                // is entered.
                if (checkPagaWithCassetto(null) && contanti > 0 && launchCassetto(cassettoPaymentPaid.getPayment(0, false), totale, contanti, assegni, credito, carte, satispayArgentea, payme, prepagate, valBuoni, tot))
                    return;
                if (valorePt2 == tmpTotale || p_pt2.getText().toString().trim().equalsIgnoreCase(getResources().getString(R.string.resto))) {
                    // The dialog is disabled before the sale is written.
                    disable();
                    if (btContanti.getTypeArrotondamento() >= 0 && !checkPagaWithCassetto(null)) {
                        if (btContanti.getTypeArrotondamento() == 1)
                            contanti = Utils.zeroIfNullOrEmpty(pt3.getText().toString());
                        else if (btContanti.getTypeArrotondamento() == 2)
                            contanti = Utils.zeroIfNullOrEmpty(pt3.getText().toString()) + 0.01;
                    }
                    // Clears all four amounts so values from an earlier pass on the same Venban do
                    // not remain.
                    Venban v = iPayment.getCurrentVenban();
                    v.setPaga1(0);
                    v.setPaga2(0);
                    v.setPaga3(0);
                    v.setPaga4(0);
                    if (contanti > 0) {
                        // paga1 holds the cash share of the total, not the cash handed over.
                        // Prepaid amounts are not subtracted. With totale 30, carte 10 and
                        // contanti 50, paga1 is 20, and resto becomes 30 if no change was set
                        // before.
                        v.setPaga1(Precision.round(Utils.substract(totale, (carte + assegni + credito + valBuoni + satispayArgentea + payme)), 2, 4));
                        if (resto == 0 && restoContante == 0) {
                            if (contanti > v.getPaga1())
                                resto = restoContante = Utils.substract(contanti, v.getPaga1());
                        }
                    }
                    if (carte > 0)
                        v.setPaga2(carte);
                    if (assegni > 0)
                        v.setPaga3(assegni);
                    if (credito > 0)
                        v.setPaga4(credito);
                    v.setSegueFattura(prepaySeguiFattura);
                    v.setIdCliente(idCliente);
                    v.setScontrinoParlante(scontrinoParlante);
                    if (satispayArgentea > 0) {
                        VenbanPayment satisPay = new VenbanPayment(0, v.getId(), "SATISPAY(ARG)", satispayArgentea, 4, "SATISPAY(ARG)", 0, 1, 0d, 1);
                        satisPay.setImportoStampa(satispayArgentea);
                        payments.add(satisPay);
                    }
                    if (payme > 0) {
                        VenbanPayment satisPay = new VenbanPayment(0, v.getId(), "PAYME", payme, 4, "PAYME", 0, 1, 0d, 1);
                        satisPay.setImportoStampa(payme);
                        payments.add(satisPay);
                    }
                    // The type is 1, 2, 3 or 4 only when cash, cards, cheques or credit is the
                    // sole tender. Any mix, or any other tender, gives 11.
                    if (contanti > 0 && carte == 0 && assegni == 0 && credito == 0 && valBuoni == 0 && payme == 0 && satispayArgentea == 0 && prepagate == 0) {
                        v.setTipoPagamento(1);
                    } else if (contanti == 0 && carte > 0 && satispayArgentea == 0 && payme == 0 && assegni == 0 && credito == 0 && valBuoni == 0 && prepagate == 0) {
                        v.setTipoPagamento(2);
                    } else if (contanti == 0 && carte == 0 && satispayArgentea == 0 && payme == 0 && assegni > 0 && credito == 0 && valBuoni == 0 && prepagate == 0) {
                        v.setTipoPagamento(3);
                    } else if (contanti == 0 && carte == 0 && satispayArgentea == 0 && payme == 0 && assegni == 0 && credito > 0 && valBuoni == 0 && prepagate == 0) {
                        v.setTipoPagamento(4);
                    } else {
                        v.setTipoPagamento(11);
                    }
                    v.setTotale(Precision.round(totale, 2, 4));
                    v.setPagamentiPersonalizzati(payments);
                    v.setLocked(true);
                    // Payments were built with Venban id 0, so each one is tied to this Venban
                    // here.
                    for (VenbanPayment payment :
                            v.getPagamentiPersonalizzati()) {
                        payment.setIdVenban(v.getId());
                    }

                    double resFP = Utils.substract(totale, getTotaleFormePagamento((FormePagamentoAbstract) btSelected.getTag()));
                    // Rounding is applied to the Venban only when rounding applies, the sale is
                    // not only a return, and something is left on the selected form. The total
                    // then grows by the rounding amount, and the change and both displays are
                    // recomputed. totale is reassigned so the paga1 below uses the rounded total.
                    if (addArrotondamento(totale, contanti, carte, assegni, credito, satispayArgentea, payme, prepagate, valBuoni, true) && !iPayment.onlyReso()
                            && resFP > 0) {
                        double valArrotondVenban = iPayment.applicaArrotondamentoVenban(v, totale);
                        if (valArrotondVenban != 0) {
                            resFP = Precision.round(resFP + valArrotondVenban, 2, 4);
                            double valAllFP = getTotaleFormePagamento();
                            // The rounding amount is added to the sum of all forms only when that
                            // sum equals the total exactly.
                            valAllFP = valAllFP == totale ? valAllFP + valArrotondVenban : valAllFP;
                            if (Utils.substract(tot, importoCassetto + restoContante) > 0) {
                                double tResto = Utils.substract(valAllFP, Utils.zeroIfNullOrEmpty(pt3.getText().toString()));
                                resto = restoContante + tResto;
                            } else {
                                resto = restoContante;
                            }
                            p_pt2.setText(R.string.resto);
                            pt2.setText(Utils.decimalFormat(resto));
                            iPayment.WriteTotaleVenditaOnPresentationDisplay(totale, pc, resto);
                            v.setTotale(Precision.round(v.getTotale() + valArrotondVenban, 2, 4));
                            pt1.setText(Utils.decimalFormat(v.getTotale()));
                            totale = v.getTotale();
                        }
                    }

                    // A selected form of tipo 0 absorbs whatever the other tenders leave, resFP.
                    if ((((FormePagamentoAbstract) btSelected.getTag())).getTipo() == 0) {
                        btSelected.setMoney(Utils.decimalFormat(resFP));
                        if (btSelected.getId() == 0) {
                            v.setPaga1(resFP);
                            contanti = v.getPaga1();
                        } else {
                            if (btSelected.getTag() instanceof FormaPagamentoTwo)
                                calcolaValoreFormaPagamentoPrimaria(((FormaPagamentoTwo) btSelected.getTag()).getIdFormaPagamentoPrimaria());
                            // The list is rebuilt with the real Venban id and no drawer item. It
                            // replaces the list saved at the end.
                            payments = new ArrayList<>();
                            v.setPaga1(Precision.round(Utils.substract(totale, (carte + satispayArgentea + payme + assegni + credito + prepagate + venbanPaments(payments, totale, v.getId(), null))), 2, 4));
                        }
                    }
                    // Card rows are written first; the Venban total is then reduced by the card
                    // total.
                    for (VenbanRow row : itemCards.getRowCards(mContext, v, cassiere)) {
                        dbHandler.newVenbanRowAndUpdateRef(row);
                    }
                    v.setTotale(v.getTotale() - itemCards.getTotale());
                    v.setPagamentiPersonalizzati(payments);
                    // Printing or completion happens only if the update succeeds; otherwise the
                    // method ends with the dialog already disabled.
                    if (dbHandler.updateVenbanById(v)) {
                        int venReso = btContoRomana.isValueEmpty() ? 0 : Utils.zeroIfNullOrEmptyToInt(btContoRomana.getValue());
                        ItemFiscaleStampa itemFiscaleStampa = iPayment.getItemFiscaleStampa(v, scontrinoParlante, contanti, carte, assegni, credito, resto, venReso, electronicPaymentsPaid, venditaVoceGenerica, btScontrinoDigitale.getValue());
                        itemFiscaleStampa.setUsedPayedCard(itemCards.getUsedPayCards());
                        if (!btNote.isValueEmpty())
                            itemFiscaleStampa.setNote(btNote.getValue());
                        // With a configured fiscal printer the sale goes through FiscalController.
                        // Without one it is completed directly as "SC".
                        if (modelloEcr != null && modelloEcr.isConfigured()) {
                            FiscalController fiscalController = new FiscalController(iPayment, modelloEcr);
                            fiscalController.stampaFiscaleMisti(itemFiscaleStampa, new FiscalController.IStampaFiscale() {
                                @Override
                                public void SuccessOperation(double resto, boolean sendCodeLottery, String warningMessage) {
                                    // These flags are set before dismiss. The popups that follow
                                    // are anchored to the root view.
                                    updateContanti = true;
                                    iPayment.closeOperation(v, resto, true, OpCashierType.SCONTRINO_FATT);
                                    reLoad = false;
                                    dismiss();
                                    if (sendCodeLottery) {
                                        new CustomPopupWindow(mContext, R.string.warning, R.string.errorEliminaCode, 5000, null, DialogType.WARNING).showAtLocation(getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
                                    }
                                    if (!warningMessage.isEmpty()) {
                                        new CustomPopupWindow(mContext, getString(R.string.warning), warningMessage, 15000, DialogType.ERROR).showAtLocation(getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
                                    }
                                }

                                @Override
                                public void ErrorOperation(int result, String errorMessage) {
                                    iPayment.errorOperationDialog(result, errorMessage);
                                }
                            });
                        } else {
                            completeVenban(resto, v, "SC");
                        }
                    }
                }
            }
        }
    }
}
