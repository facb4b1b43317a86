package it.brasabex.mobipos.dialogs.banco;

import android.content.Context;
import android.util.SparseArray;
import android.widget.TextView;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.PosController;
import it.brasabex.mobipos.dialogs.SatispayListDialog;
import it.brasabex.mobipos.dialogs.choice.SatisPayChoiceDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.dialogs.custom.FragmentCustomDialog;
import it.brasabex.mobipos.dialogs.drawer.ProgressCustomDialogCassetto;
import it.brasabex.mobipos.epayments.satispay.SatispayItem;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.gui.PaymentButton;
import it.brasabex.mobipos.interfaces.banco.IPayment;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.cassetto.CassettoPaymentItem;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentStructure;
import it.brasabex.mobipos.models.epayment.PaymentPosResult;
import it.brasabex.mobipos.models.formepagamento.FormaPagamentoOne;
import it.brasabex.mobipos.models.formepagamento.FormaPagamentoTwo;
import it.brasabex.mobipos.models.formepagamento.FormePagamentoAbstract;
import it.brasabex.mobipos.models.vendite.VenbanPayment;
import it.brasabex.mobipos.workers.epayments.satispay.CreatePaymentSatispayWorker;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.util.ArrayList;
import java.util.HashMap;

public class PaymentsDialog extends FragmentCustomDialog {


    private Context mContext;
    public CassettoPaymentItem paymentItem;
    private double previewArrotondamento;
    private ActivationObject ao;
    private PuntoCassa pc;
    private boolean updateContanti;

    private HashMap<String, ElectronicPaymentStructure> electronicPaymentsPaid;
    private IPayment iPayment;

    private CustomProgressDialog progressPos;

    private PaymentButton btContanti, btAssegni, btCredito, btCarte, btSatispayArgentea, btGiftCard, btPrepagate;
    private SparseArray<PaymentButton> formePagamento;
    private SparseArray<SparseArray<PaymentButton>> sottoFormePagamento;
    private PaymentButton btSelected;

    private TextView pt3, p_pt2, pt2;
    private ProgressCustomDialogCassetto progressDialogCassetto;

    /**
     * Fills the list with the venban payments entered on the payment buttons
     *
     * @param venPayments list of vendite payments to fill
     * @param totale      total to pay
     * @param idVendita   id of vendita
     * @param paymentItem cassetto item whose amount is synchronized with its payment button
     * @return sum of the amounts entered on the buttons
     */
    private double venbanPaments(ArrayList<VenbanPayment> venPayments, double totale, long idVendita, CassettoPaymentItem paymentItem) {
        double totalSaved = 0;
        if (formePagamento != null)
            for (int i = 0; i < formePagamento.size(); i++) {
                PaymentButton paymentButton = formePagamento.valueAt(i);
                FormaPagamentoOne fp = ((FormaPagamentoOne) paymentButton.getTag());

                // Parent forms carry no amount of their own; their children are read from
                // sottoFormePagamento below.
                if (fp.getFormePagamentoSecondarie() != null && !fp.getFormePagamentoSecondarie().isEmpty())
                    continue;//Significa che lui è un padre e avrà dei figli

                // When the drawer item belongs to this primary form and updateContanti is set, the
                // button first takes the drawer's amount. That amount is then the one that gets
                // recorded.
                if (paymentItem != null && paymentItem.getTotale() > 0 && paymentItem.getIdForma() == fp.getId()
                        && !paymentItem.isSecondaria() && updateContanti) {
                    paymentButton.setMoney(paymentItem.getTotale());
                }

                if (!paymentButton.isTextEmpty()) {
                    double money = paymentButton.getMoney();
                    double importo = money;

                    // The recorded amount is capped at the sale total, while the printed amount
                    // and totalSaved keep the full entry. With 50.00 entered on 42.30, 42.30 is
                    // recorded and 50.00 is printed.
                    if (money > totale) {
                        importo = totale;
                    }

                    if (fp.getTipo() == 1) {
                        // Electronic forms (tipo 1) get one unpaid entry the first time they carry
                        // an amount. The map is keyed by description, so two forms with the same
                        // description share one entry.
                        if (!electronicPaymentsPaid.containsKey(fp.getDescrizione())) {
                            electronicPaymentsPaid.put(fp.getDescrizione(), ElectronicPaymentStructure.Instance(false, false));
                        }
                    }

                    double numeroTicket = fp.getQty();
                    double importoTicket = fp.getTaglioMinimo();

                    // A type 3 form with no quantity but a minimum denomination gets its ticket
                    // count from the amount: 16.00 over 8.00 gives 2. Otherwise the count is the
                    // quantity, or 1 when it is 0, and the denomination is recomputed: 10.00 over
                    // 3 tickets gives 3.33.
                    if (numeroTicket == 0 && fp.getTaglioMinimo() > 0 && fp.getTipo() == 3) {
                        numeroTicket = money / fp.getTaglioMinimo();
                    } else {
                        if (numeroTicket == 0) {
                            numeroTicket = 1;
                        }
                        importoTicket = Precision.round(money / numeroTicket, 2, 4);
                        // The computed denomination is written back onto the form. A later call
                        // for a type 3 form with no quantity reads it back as the denomination.
                        fp.setTaglioMinimo(importoTicket);
                    }

                    // Electronic meal tickets. The first pass creates an entry flagged for
                    // tickets. Later passes check the entry: if it has no unpaid item and a
                    // nonzero ticket count, that count replaces the computed one and the
                    // denomination follows, e.g. 20.00 over 4 tickets gives 5.00.
                    if (fp.getTipo() == 3 && !fp.isEscludiPe()
                            && ao.isModuloPagamentiElettronici()
                            && ao.isModuloBuoniPastoElettronici()
                            && pc.getAbstractPosConfiguration() != null) {//Siamo nel caso di pagamento del buono pasto elettronico

                        if (!electronicPaymentsPaid.containsKey(fp.getDescrizione())) {
                            electronicPaymentsPaid.put(fp.getDescrizione(), ElectronicPaymentStructure.Instance(false, true));
                        } else {
                            if (!electronicPaymentsPaid.get(fp.getDescrizione()).checkNotPayedItem()) {
                                if (electronicPaymentsPaid.get(fp.getDescrizione()).getTotaleTicket() != 0) {
                                    numeroTicket = electronicPaymentsPaid.get(fp.getDescrizione()).getTotaleTicket();
                                    importoTicket = Precision.round(money / numeroTicket, 2, 4);
                                    fp.setTaglioMinimo(importoTicket);
                                }
                            }
                        }
                    }

                    if (importo > 0) {
                        // The drawer item is written back from the button. Unlike the sync above,
                        // this does not require updateContanti.
                        if (paymentItem != null && paymentItem.getTotale() > 0 && paymentItem.getIdForma() == fp.getId()
                                && !paymentItem.isSecondaria()) {
                            paymentItem.setTotale(money);
                        }
                        // The ticket count is cast to int, so 17.00 over 8.00 (2.125) records 2
                        // tickets.
                        VenbanPayment vp = new VenbanPayment(0L, idVendita, fp.getDescrizione(), importo, fp.getCodiceEcr(), fp.getDescrizione(), fp.getCorrispettivoNonRiscosso(), (int) numeroTicket, importoTicket, fp.getTipo());
                        vp.setImportoStampa(paymentButton.getMoney());
                        venPayments.add(vp);

                        totalSaved += paymentButton.getMoney();
                    }
                }
            }
        // Secondary forms go through the same steps. Here the drawer sync needs isSecondaria and
        // ignores updateContanti.
        if (sottoFormePagamento != null)
            for (int i = 0; i < sottoFormePagamento.size(); i++) {
                SparseArray<PaymentButton> sp = sottoFormePagamento.valueAt(i);
                for (int y = 0; y < sp.size(); y++) {
                    PaymentButton paymentButton = sp.get(y);
                    FormaPagamentoTwo fp = ((FormaPagamentoTwo) paymentButton.getTag());

                    if (paymentItem != null && paymentItem.getTotale() > 0 && paymentItem.getIdForma() == fp.getId()
                            && paymentItem.isSecondaria()) {
                        paymentButton.setMoney(paymentItem.getTotale());
                    }

                    if (!paymentButton.isTextEmpty()) {
                        double money = paymentButton.getMoney();
                        double importo = money;

                        if (money > totale) {
                            importo = totale;
                        }

                        if (fp.getTipo() == 1) {
                            if (!electronicPaymentsPaid.containsKey(fp.getDescrizione())) {
                                electronicPaymentsPaid.put(fp.getDescrizione(), ElectronicPaymentStructure.Instance(false, false));
                            }
                        }

                        double numeroTicket = fp.getQty();
                        double importoTicket = fp.getTaglioMinimo();

                        if (numeroTicket == 0 && fp.getTaglioMinimo() > 0 && fp.getTipo() == 3) {
                            numeroTicket = money / fp.getTaglioMinimo();
                        } else {
                            if (numeroTicket == 0) {
                                numeroTicket = 1;
                            }
                            importoTicket = Precision.round(money / numeroTicket, 2, 4);
                            fp.setTaglioMinimo(importoTicket);
                        }

                        if (fp.getTipo() == 3 && !fp.isEscludiPe()
                                && ao.isModuloPagamentiElettronici()
                                && ao.isModuloBuoniPastoElettronici()
                                && pc.getAbstractPosConfiguration() != null) {
                            if (!electronicPaymentsPaid.containsKey(fp.getDescrizione())) {
                                electronicPaymentsPaid.put(fp.getDescrizione(), ElectronicPaymentStructure.Instance(false, true));
                            } else {
                                if (!electronicPaymentsPaid.get(fp.getDescrizione()).checkNotPayedItem()) {
                                    if (electronicPaymentsPaid.get(fp.getDescrizione()).getTotaleTicket() != 0) {
                                        numeroTicket = electronicPaymentsPaid.get(fp.getDescrizione()).getTotaleTicket();
                                        importoTicket = Precision.round(money / numeroTicket, 2, 4);
                                        fp.setTaglioMinimo(importoTicket);
                                    }
                                }
                            }
                        }

                        if (importo > 0) {
                            if (paymentItem != null && paymentItem.getTotale() > 0 && paymentItem.getIdForma() == fp.getId()
                                    && paymentItem.isSecondaria()) {
                                paymentItem.setTotale(money);
                            }
                            // A secondary form records its primary form where a primary form
                            // records its own description.
                            VenbanPayment vp = new VenbanPayment(0L, idVendita, fp.getDescrizione(), importo, fp.getCodiceEcr(), fp.getFormaPagamentoPrimaria(), fp.getCorrispettivoNonRiscosso(), (int) numeroTicket, importoTicket, fp.getTipo());
                            vp.setImportoStampa(paymentButton.getMoney());
                            venPayments.add(vp);
                            totalSaved += paymentButton.getMoney();
                        }
                    }
                }
            }
        return totalSaved;
    }

    /**
     * Returns true only when a drawer payment is started. A null item, an unpaid item with a zero
     * total, or an already paid item all return false.
     */
    private boolean launchCassetto(CassettoPaymentItem paymentItem, double totale, double contanti, double pos, double rate, double carte, double satispay, double giftCard, double prepagate, double altro, double importoArrotondamento) {
        if (paymentItem != null) {
            if (!paymentItem.isPayed()) {
                if (paymentItem.getTotale() == 0) {
                    return false;
                }

                double totaleControllo = totale;
                // Any non-cash amount skips the rounding check, so totaleControllo stays equal to
                // totale.
                if (pos != 0 || rate != 0 || carte != 0 || satispay != 0 || altro != 0) {
                    //Siamo in un caso di pagamento non contante quindi non facciamo controllare l'arrotondamento
                } else if (pc.getTipoArrotondamento() == 1
                        && btSelected != null && btSelected.getTypeArrotondamento() >= 0) {
                    // Type 2 adds one cent to the amount shown in pt3, e.g. 12.35 becomes 12.36.
                    // pt3 must hold a number, or parseDouble throws NumberFormatException.
                    if (btSelected.getTypeArrotondamento() == 2) {
                        totaleControllo = Double.parseDouble(Utils.replaceComma(pt3.getText().toString().trim())) + 0.01;
                    } else {
                        totaleControllo = Double.parseDouble(Utils.replaceComma(pt3.getText().toString().trim()));
                    }

                    double arrotondamento = 0;
                    if (addArrotondamento(totale, contanti, carte, pos, rate, satispay, giftCard, prepagate, altro, true)) {
                        arrotondamento = previewArrotondamento;
                    }

                    // An item covering the whole sale takes the rounded total. A partial item
                    // grows by the gap from Utils.substract, and only once rounding plus
                    // importoArrotondamento reaches the control total.
                    if (paymentItem.getTotale() == totale) {
                        paymentItem.setTotale(totaleControllo);
                    } else {
                        if (Precision.round(arrotondamento + importoArrotondamento, 2,
                                4) >= totaleControllo) {
                            paymentItem.setTotale(paymentItem.getTotale() +
                                    (Utils.substract(totaleControllo, totale)));
                        }
                    }

                    // The button shows the adjusted drawer amount before the payment starts.
                    btSelected.setMoney(paymentItem.getTotale());
                }
                if (btSelected != null)
                    btSelected.startPayment();

                // The control total is passed, not the raw sale total.
                pagamentoMistoCassetto(totaleControllo, paymentItem.getTotale(), importoArrotondamento);
                return true;
            } else {
                // Acts only when the drawer dialog is open for this dialog's own item; the match
                // is by reference. If cash rounding applies and the button equals total plus
                // previewed rounding, the change is shown as zero.
                if (iPayment.isDialogCassettoShowing() && paymentItem == this.paymentItem) {
                    if (addArrotondamento(totale, contanti, carte, pos, rate, satispay, giftCard, prepagate, altro, true)
                            && btSelected.getMoney() == Precision.round(totale + previewArrotondamento, 2, 4)) {
                        p_pt2.setText(R.string.resto);
                        pt2.setText(Utils.decimalFormat(0));
                    }

                    progressDialogCassetto.dismiss();
                }
                return false;
            }
        } else {
            return false;
        }
    }


    private double getTotaleFormePagamento() {
        return getTotaleFormePagamento(null);
    }

    /**
     * Returns the total of all payment buttons, leaving out the one whose tag is the given form
     * (null leaves out none)
     */
    private double getTotaleFormePagamento(FormePagamentoAbstract tag) {
        // Exclusion compares by reference, so the tag must be the very form object held by a
        // button.
        double contantiAltro = 0;
        if (formePagamento != null) {
            for (int i = 0; i < formePagamento.size(); i++) {
                int key = formePagamento.keyAt(i);
                PaymentButton pt =  formePagamento.get(key);
                FormaPagamentoOne fp = ((FormaPagamentoOne) pt.getTag());

                // Parent buttons are skipped because their value is always 0.
                if (!fp.isPresentFormeSecondarie()) {//Allora siamo in un caso di padre-figli quindi dobbiamo controllare che non siamo in questo caso allora tanto sara 0 il valore

                    if (tag == null || pt.getTag() != tag)
                        contantiAltro += pt.getMoney();
                }
            }

            for (int i = 0; i < sottoFormePagamento.size(); i++) {
                SparseArray<PaymentButton> sp = sottoFormePagamento.valueAt(i);
                for (int y = 0; y < sp.size(); y++) {
                    PaymentButton pt = sp.get(y);
                    if (tag == null || pt.getTag() != tag)
                        contantiAltro += pt.getMoney();
                }
            }
        }
        // The fixed buttons are added the same way, each left out only when it holds the excluded
        // tag. The sum is rounded to two decimals.
        double totaleForme = (tag == null || tag != btContanti.getTag() ? btContanti.getMoney() : 0) +
                (tag == null || tag != btAssegni.getTag() ? btAssegni.getMoney() : 0) +
                (tag == null || tag != btCredito.getTag() ? btCredito.getMoney() : 0) +
                (tag == null || tag != btCarte.getTag() ? btCarte.getMoney() : 0) +
                (tag == null || tag != btSatispayArgentea.getTag() ? btSatispayArgentea.getMoney() : 0) +
                (tag == null || tag != btGiftCard.getTag() ? btGiftCard.getMoney() : 0) +
                (tag == null || tag != btPrepagate.getTag() ? btPrepagate.getMoney() : 0) +
                contantiAltro;

        return Precision.round(totaleForme
                , 2, 4);
    }

    /**
     * Returns true if the rounding can be applied: there is cash and no payment of the other kinds
     */
    private boolean addArrotondamento(double totale, double contanti, double pos, double rate, double carte, double satispay,
                                      double giftCard, double prepagate, double altro, boolean proceed) {
        // Rounding needs cash, rounding type 1 and no card, POS, instalment, Satispay, gift card
        // or prepaid amount. Other forms are allowed only if containsOnlyPaymentContanti accepts
        // them.
        return contanti != 0 && (altro == 0 || containsOnlyPaymentContanti(totale, proceed))
                && pos == 0 && rate == 0 && carte == 0 && satispay == 0 && giftCard == 0
                && prepagate == 0 && pc.getTipoArrotondamento() == 1;
    }

    /**
     * Restituisce true se ci sono sia pagamenti in contanti esclusi dal cassetto automatico
     * sia pagamenti in contanti che non ne sono esclusi, altrimenti false
     */
    private boolean containsPaymentContante() {
        // The plain cash button counts as cash included in the automatic drawer.
        boolean contanti = btContanti.getMoney() > 0;
        boolean controlloAltro = false;
        if (formePagamento != null)
            for (int i = 0; i < formePagamento.size(); i++) {
                PaymentButton pt =  formePagamento.valueAt(i);
                FormaPagamentoOne f = ((FormaPagamentoOne) pt.getTag());
                // Parent forms are skipped; only leaf cash forms (tipo 0) with an amount are
                // classified.
                if (f.getFormePagamentoSecondarie() == null || f.getFormePagamentoSecondarie().isEmpty())
                    if (pt.getMoney() > 0 && f.getTipo() == 0) {
                        if (f.isEscludiCassettoAutomatico()) {
                            controlloAltro = true;
                        } else {
                            contanti = true;
                        }
                    }
            }
        if (sottoFormePagamento != null)
            for (int i = 0; i < sottoFormePagamento.size(); i++) {
                SparseArray<PaymentButton> sp = sottoFormePagamento.valueAt(i);
                for (int y = 0; y < sp.size(); y++) {
                    PaymentButton pt = sp.get(y);
                    FormaPagamentoTwo f = (FormaPagamentoTwo) pt.getTag();
                    if (pt.getMoney() > 0) {
                        if (f.getTipo() == 0) {
                            if (f.isEscludiCassettoAutomatico())
                                controlloAltro = true;
                            else
                                contanti = true;
                        }
                    }
                }
            }

        // Only a mix of excluded and included cash returns true; either kind alone returns false.
        return contanti && controlloAltro;
    }


    private void launchListaSatisPay(String descrizione, double importoTotale, double totale, double importoArrotondamento) {
        SatispayListDialog satispayList = new SatispayListDialog(mContext, importoTotale);
        satispayList.setOnDismissListener(dialog -> {
            // A chosen item sets the button to that item's total, which may differ from
            // importoTotale. The button is then locked against further clicks.
            if (satispayList.getSatisPayItem() != null) {
                SatispayItem satispayItem = satispayList.getSatisPayItem();
                btSelected.setMoney(satispayItem.getTotale());
                btSelected.successPayment();
                btSelected.setClickable(false);
                PaymentPosResult pp = new PaymentPosResult(satispayItem.getId(), "", "", "", 1, satispayItem.getTotale());
                // The result is stored as a paid entry, or fills the unpaid entry made when the
                // forms were read.
                if (!electronicPaymentsPaid.containsKey(descrizione)) {
                    electronicPaymentsPaid.put(descrizione, ElectronicPaymentStructure.Instance(true, pp, false));
                } else {
                    electronicPaymentsPaid.get(descrizione).updateNotPayedItem(pp);
                }

                checkPricePagamentiMisti(null);
            } else {
                // Closing the list without a choice goes down the error path with no code or
                // message.
                manageErrorPaymentPos(false, false,
                        "", "", descrizione, totale, importoArrotondamento, importoTotale);
            }
        });
        satispayList.show();
    }


    private void launchQrSatisPay(String descrizione, double importoTotale, double totale, double importoArrotondamento) {
        // An open progress dialog is reused and only its message changes, so a single waiting
        // dialog stays on screen.
        if (progressPos == null || !progressPos.isShowing()) {
            progressPos = new CustomProgressDialog(mContext, "Attendere", "Attendere pagamento satispay!");
            progressPos.show();
        } else {
            progressPos.setMessage("Attendere pagamento satispay!");
        }

        CreatePaymentSatispayWorker createPaymentSatisWorker = new CreatePaymentSatispayWorker(mContext, importoTotale,
                progressPos, new PosController.PagamentoListner() {
            @Override
            public void CompletePagamento(double totale, PaymentPosResult pp) {
                if (btSelected != null) btSelected.successPayment();
                progressPos.dismiss();
                btSelected.setMoney(totale);
                btSelected.setClickable(false);

                if (!electronicPaymentsPaid.containsKey(descrizione)) {
                    electronicPaymentsPaid.put(descrizione, ElectronicPaymentStructure.Instance(true, pp, false));
                } else {
                    electronicPaymentsPaid.get(descrizione).updateNotPayedItem(pp);
                }
                checkPricePagamentiMisti(null);
            }

            @Override
            public void ErrorPagamento(String code, String message, boolean showMessage) {
                // Every outcome dismisses the waiting dialog before anything else runs.
                progressPos.dismiss();
                manageErrorPaymentPos(true, code, message, descrizione, totale, importoArrotondamento, importoTotale);
            }

            @Override
            public void CancelPagamento(String message) {
                progressPos.dismiss();
                // A cancellation passes false and the cancel text. An error passes true with the
                // worker's code and message.
                manageErrorPaymentPos(false, message, getResources().getString(R.string.transactionCancel),
                        descrizione, totale, importoArrotondamento, importoTotale);
            }
        });
        createPaymentSatisWorker.execute();
    }


    void launchPaymentSatispay(FormePagamentoAbstract fpa, double importoTotale, double totale, double importoArrotondamento) {
        // The button enters its payment state before the mode is checked, so even the unconfigured
        // case shows it started.
        btSelected.startPayment();
        switch (fpa.getTypeSatispay()) {
            case NONE:
                MessageController.generateMessage(mContext, DialogType.WARNING,
                        "Si prega di configurare la modalità di pagamento!");
                break;
            case QRCODE:
                launchQrSatisPay(fpa.getDescrizione(), importoTotale, totale, importoArrotondamento);
                break;
            case LISTA_PAGAMENTI:
                launchListaSatisPay(fpa.getDescrizione(), importoTotale, totale, importoArrotondamento);
                break;
            case LISTA_OR_QR_CODE: {
                SatisPayChoiceDialog satisPayChoiceDialog = new SatisPayChoiceDialog(mContext);
                satisPayChoiceDialog.setOnDismissListener(dialog -> {
                    // 0 opens the payment list, 1 the QR code. Closing the choice any other way
                    // goes down the error path.
                    switch (satisPayChoiceDialog.getSelected()) {
                        case 0: {
                            launchListaSatisPay(fpa.getDescrizione(), importoTotale, totale, importoArrotondamento);
                            break;
                        }
                        case 1: {
                            launchQrSatisPay(fpa.getDescrizione(), importoTotale, totale, importoArrotondamento);
                            break;
                        }
                        default: {
                            manageErrorPaymentPos(false, false,
                                    "", "", fpa.getDescrizione(), totale, importoArrotondamento, importoTotale);
                        }
                    }
                });
                satisPayChoiceDialog.show();
                break;
            }
        }
    }
}
