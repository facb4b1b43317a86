package it.brasabex.mobipos.dialogs.banco;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.CheckClick;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.dialogs.custom.FragmentCustomDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.gui.PayFunctionButton;
import it.brasabex.mobipos.gui.PaymentButton;
import it.brasabex.mobipos.interfaces.banco.IPayment;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.cassetto.CassettoPaymentItem;
import it.brasabex.mobipos.models.cassetto.CassettoPaymentStructure;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentStructure;
import it.brasabex.mobipos.models.epayment.PaymentPosResult;
import it.brasabex.mobipos.models.formepagamento.FormaPagamentoTwo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.Utils;
import java.util.HashMap;

/**
 * Payment dialog: each payment button records its amount either in the cash-drawer structure or in
 * the electronic-payment map, then re-derives the primary payment form's value.
 */
public class PaymentsDialog extends FragmentCustomDialog {

    private Context mContext;
    private IPayment iPayment;
    private Cassiere cassiere;
    private ActivationObject ao;
    private PaymentButton btSelected;
    private TextView totalOnFly;
    private PuntoCassa pc;
    private PayFunctionButton btDemBuoni;
    private Button p_clear;
    private CustomProgressDialog progressPos;

    private CassettoPaymentStructure cassettoPaymentPaid;
    /**
     * Keyed by the payment form's description, so two forms with the same description share one
     * entry and a later put replaces the earlier one.
     */
    private HashMap<String, ElectronicPaymentStructure> electronicPaymentsPaid;

    private final View.OnClickListener fpTwoClickHandler = v -> {
        if (CheckClick.isClickEvent(1)) {
            btSelected = (PaymentButton) v;
            MainLogger.getInstance(mContext).writeLog(cassiere, "CLICK PAYMENT BUTTON " + btSelected.getDescrizioneForma());
            FormaPagamentoTwo fpa = (FormaPagamentoTwo) btSelected.getTag();
            if (controllaScontrinoParlante()) {
                // Empty text means no amount has been entered on this button yet; the else branch
                // handles a button that already holds an amount.
                if (btSelected.isTextEmpty()) {
                    if (paymentFpClickListiner(btSelected.getTextView(), fpa)) {
                        // A form with getResto() == 0 cannot give change, so neither the sum of
                        // all forms nor this button alone may exceed the current total.
                        if (fpa.getResto() == 0) {
                            calcolaValoreFormaPagamentoPrimaria(fpa.getIdFormaPagamentoPrimaria());
                            // The primary form is recalculated before the check so the sum
                            // includes the new amount; on rejection it is recalculated again to
                            // drop that amount.
                            if (getTotaleFormePagamento() > getCurrentTotale()) {
                                btSelected.resetPayment();
                                totalOnFly.setText("");
                                calcolaValoreFormaPagamentoPrimaria(fpa.getIdFormaPagamentoPrimaria());
                                MessageController.generateMessage(mContext, DialogType.INFO, R.string.warning, R.string.cantCloseWithResto);
                                return;
                            }
                            if (btSelected.getMoney() > getCurrentTotale()) {
                                btSelected.resetPayment();
                                calcolaValoreFormaPagamentoPrimaria(fpa.getIdFormaPagamentoPrimaria());
                                MessageController.generateMessage(mContext,
                                        DialogType.INFO,
                                        getResources().getString(R.string.warning),
                                        getResources().getString(R.string.genericPaymentOverTotal, fpa.getDescrizione()));
                                return;
                            }
                            // Type 3 forms are refused whenever
                            // iPayment.prodottoEsclusoFiscale(true) is true, even if the amount
                            // fits.
                            if ((fpa.getTipo() == 3 && iPayment.prodottoEsclusoFiscale(true))) {
                                btSelected.resetPayment();
                                MessageController.generateMessage(mContext,
                                        DialogType.INFO,
                                        getResources().getString(R.string.warning),
                                        getResources().getString(R.string.cantUseGenericPaymentNoFiscalProduct, fpa.getDescrizione()));
                                return;
                            }

                            // Order matters: a cash-drawer form is recorded first; otherwise a POS
                            // form goes to the terminal when it is enabled, and is recorded as
                            // already OK when it is not.
                            if (checkPagaWithCassetto(fpa)) {
                                cassettoPaymentPaid.addPayment(new CassettoPaymentItem(false, fpa.getId(), true, btSelected.getMoney()));
                            } else if (checkAddPaymentPos(fpa) && posEnable()) {
                                progressPos = new CustomProgressDialog(mContext, R.string.waiting, R.string.startPosPayment);
                                progressPos.show();
                            } else {
                                // When an amount is entered rather than a number of pieces (qty
                                // 0), it must be a whole multiple of the minimum cut; with a
                                // minimum of 5.00, 15.00 passes but 12.00 leaves 2.00 and is
                                // rejected.
                                if (this.pc.isXml70() && fpa.getTipo() == 3 && fpa.getQty() == 0 && fpa.getTaglioMinimo() > 0 && btSelected.getMoney() % fpa.getTaglioMinimo() != 0) {
                                    btSelected.resetPayment();
                                    resetSumButton();
                                    calcolaValoreFormaPagamentoPrimaria(fpa.getIdFormaPagamentoPrimaria());
                                    MessageController.generateMessage(mContext,
                                            DialogType.INFO,
                                            getResources().getString(R.string.warning),
                                            getResources().getString(R.string.paymentMultipleOfMin, fpa.getDescrizione(), Utils.decimalFormat(fpa.getTaglioMinimo()), DigitUtils.currencySymbol()));
                                    return;
                                }else if (checkAddPaymentPos(fpa)) {
                                    // With the POS disabled the payment is stored directly with an
                                    // "OK" result, so it counts as settled without any terminal.
                                    electronicPaymentsPaid.put(fpa.getDescrizione(),
                                            ElectronicPaymentStructure.Instance(true,
                                                    new PaymentPosResult("OK", "POS DISABLE", "", fpa.getQty(), btSelected.getMoney()),
                                                    fpa.getTipo() == 3));
                                    MainLogger.getInstance(mContext).writeLog(cassiere, "POS DISABLE - ADD :" + fpa.getDescrizione());
                                    btSelected.successPayment();
                                    // btDemBuoni's tag must hold a Boolean here; any other value
                                    // fails the cast.
                                    if (fpa.getTipo() == 3 && (boolean) btDemBuoni.getTag()) {
                                        updateStatePos();
                                        MainLogger.getInstance(mContext).writeLog(cassiere, "ABILITATO POS DOPO DEMATERIALIZZAZIONE BP");
                                    }
                                }
                            }
                        } else {
                            if (checkPagaWithCassetto(fpa)) {
                                cassettoPaymentPaid.addPayment(new CassettoPaymentItem(false, fpa.getId(), true, btSelected.getMoney()));
                            } else if (checkAddPaymentPos(fpa) && posEnable()) {
                                progressPos = new CustomProgressDialog(mContext, R.string.waiting, R.string.startPosPayment);
                                progressPos.show();
                            } else if (checkAddPaymentPos(fpa)) {
                                electronicPaymentsPaid.put(fpa.getDescrizione(),
                                        ElectronicPaymentStructure.Instance(true,
                                                new PaymentPosResult("OK", "POS DISABLE", "", fpa.getQty(), btSelected.getMoney()),
                                                fpa.getTipo() == 3));
                                MainLogger.getInstance(mContext).writeLog(cassiere, "POS DISABLE - ADD :" + fpa.getDescrizione());
                                btSelected.successPayment();
                                if (fpa.getTipo() == 3 && (boolean) btDemBuoni.getTag()) {
                                    updateStatePos();
                                    MainLogger.getInstance(mContext).writeLog(cassiere, "ABILITATO POS DOPO DEMATERIALIZZAZIONE BP");
                                }
                            }
                        }
                        // Reached after every branch that did not return, including the POS path,
                        // whose outcome arrives later.
                        calcolaValoreFormaPagamentoPrimaria(fpa.getIdFormaPagamentoPrimaria());
                        // The cash-drawer payment for this form may be absent when the form went
                        // down the electronic path.
                        checkPricePagamentiMisti(cassettoPaymentPaid.getPayment(fpa.getId(), true));
                    }
                } else {
                    // Modulo pagamenti elettronici
                    if (ao.isModuloPagamentiElettronici() && ((ao.isModuloBuoniPastoElettronici() && fpa.getTipo() == 3) || fpa.getTipo() == 1) && !fpa.isEscludiPe()) {
                        // old and pLeft capture the state before this click so that a rejection
                        // can restore it and only the increment gets recorded.
                        double old = btSelected.getMoney();
                        int pLeft = fpa.getQty();
                        if (paymentFpClickListiner(btSelected.getTextView(), fpa)) {
                            double current = btSelected.getMoney();
                            if (fpa.getResto() == 0) {
                                // Controllo resto
                                if (getTotaleFormePagamento() > getCurrentTotale()) {
                                    // setMoney(old) keeps the amount entered earlier instead of
                                    // clearing the button, as resetPayment would.
                                    btSelected.setMoney(old);
                                    totalOnFly.setText("");
                                    MessageController.generateMessage(mContext, DialogType.INFO, R.string.warning, R.string.cantCloseWithResto);
                                    return;
                                }
                                if (btSelected.getMoney() > getCurrentTotale()) {
                                    btSelected.setMoney(old);
                                    MessageController.generateMessage(mContext,
                                            DialogType.INFO,
                                            getResources().getString(R.string.warning),
                                            getResources().getString(R.string.genericPaymentOverTotal, fpa.getDescrizione()));
                                    return;
                                }
                            }
                            if (posEnable()) {
                                // An entry for this description must already exist, since the
                                // button already holds an amount; get would otherwise return null.
                                electronicPaymentsPaid.get(fpa.getDescrizione()).addPayment(false);
                                progressPos = new CustomProgressDialog(mContext, R.string.waiting, R.string.startPosPayment);
                                progressPos.show();
                            } else {
                                // The entry is rebuilt with the new running total, then the
                                // increment is added: from 10.00 to 25.00 with qty 4 before and 6
                                // after, it adds 2 pieces for 15.00.
                                electronicPaymentsPaid.put(fpa.getDescrizione(),
                                        ElectronicPaymentStructure.Instance(true,
                                                new PaymentPosResult("OK", "POS DISABLE", "", fpa.getQty() - pLeft, btSelected.getMoney()),
                                                fpa.getTipo() == 3));
                                electronicPaymentsPaid.get(fpa.getDescrizione()).addPayment(true, new PaymentPosResult("OK", "POS DISABLE", "", fpa.getQty() - pLeft, current - old));
                                MainLogger.getInstance(mContext).writeLog(cassiere, "POS DISABLE - ADD :" + fpa.getDescrizione());
                                btSelected.successPayment();
                            }
                            calcolaValoreFormaPagamentoPrimaria(fpa.getIdFormaPagamentoPrimaria());
                            checkPricePagamentiMisti(cassettoPaymentPaid.getPayment(fpa.getId(), true));
                        }
                    } else {
                        // Ask whether to close the whole total with this payment form
                        ConfirmDialog confirm = new ConfirmDialog(mContext);
                        confirm.setTitle(R.string.warning);
                        confirm.setSubtitle(getResources().getString(R.string.closeInGeneric, fpa.getDescrizione()));
                        confirm.setPositiveButton(R.string.yes, v1 -> {
                            // Runs before the total is assigned, so the clear cannot undo the
                            // amount set next.
                            p_clear.performClick();
                            btSelected.setMoney(getCurrentTotale());
                            if ((fpa.getTipo() == 3 && iPayment.prodottoEsclusoFiscale(true))) {
                                btSelected.resetPayment();
                                MessageController.generateMessage(mContext,
                                        DialogType.INFO,
                                        getResources().getString(R.string.warning),
                                        getResources().getString(R.string.cantUseGenericPaymentNoFiscalProduct, fpa.getDescrizione()));
                                return;
                            }
                            // Unlike the entry path above, this check does not depend on qty: the
                            // full total itself must be a multiple of the minimum cut.
                            if (this.pc.isXml70() && fpa.getTipo() == 3 && fpa.getTaglioMinimo() > 0 && btSelected.getMoney() % fpa.getTaglioMinimo() != 0) {
                                    btSelected.resetPayment();
                                    resetSumButton();
                                    calcolaValoreFormaPagamentoPrimaria(fpa.getIdFormaPagamentoPrimaria());
                                    MessageController.generateMessage(mContext,
                                            DialogType.INFO,
                                            getResources().getString(R.string.warning),
                                            getResources().getString(R.string.paymentMultipleOfMin, fpa.getDescrizione(), Utils.decimalFormat(fpa.getTaglioMinimo()), DigitUtils.currencySymbol()));
                                    return;
                            }else{
                                calcolaValoreFormaPagamentoPrimaria(fpa.getIdFormaPagamentoPrimaria());
                                checkPricePagamentiMisti(cassettoPaymentPaid.getPayment(fpa.getId(), true));
                            }
                        });
                        // Cancelling leaves every entered amount unchanged.
                        confirm.setNegativeButton(R.string.cancel, null);
                        confirm.show();
                    }
                }
            }
        }
    };
}
