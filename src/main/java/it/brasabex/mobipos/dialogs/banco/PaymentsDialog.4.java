package it.brasabex.mobipos.dialogs.banco;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.gridlayout.widget.GridLayout;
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
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.cassetto.CassettoPaymentItem;
import it.brasabex.mobipos.models.cassetto.CassettoPaymentStructure;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentStructure;
import it.brasabex.mobipos.models.epayment.PaymentPosResult;
import it.brasabex.mobipos.models.formepagamento.FormaPagamentoOne;
import it.brasabex.mobipos.models.formepagamento.FormaPagamentoTwo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.Utils;
import java.util.HashMap;

/**
 * Dialog that splits the current total across payment means: a main grid plus a scrollable grid of
 * sub-means for the selected main mean.
 */
public class PaymentsDialog extends FragmentCustomDialog {
    private TextView totalOnFly;
    private GridLayout gridPayment, gridSubPayment;
    private ScrollView scrollSubPagamenti;

    private SparseArray<SparseArray<PaymentButton>> sottoFormePagamento;
    private SparseArray<PaymentButton> formePagamento;

    private PuntoCassa pc;
    private IPayment iPayment;
    private PaymentButton btSelected;
    private Cassiere cassiere;
    private CassettoPaymentStructure cassettoPaymentPaid;
    private CustomProgressDialog progressPos;
    private Button p_clear;
    private PayFunctionButton btDemBuoni;
    private HashMap<String, ElectronicPaymentStructure> electronicPaymentsPaid;
    private Context mContext;

    /**
     * The payment callback travels in the arguments bundle as a Serializable, so the dialog can be
     * recreated with it.
     */
    public static PaymentsDialog instance(IPayment iPayment) {
        Bundle args = new Bundle();
        args.putSerializable("payment", iPayment);
        PaymentsDialog fragment = new PaymentsDialog();
        fragment.setArguments(args);
        return fragment;
    }

    private final View.OnClickListener fpClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks rejected by CheckClick.isClickEvent are ignored entirely.
            if (CheckClick.isClickEvent(1)) {
                btSelected = (PaymentButton) v;
                final FormaPagamentoOne fpClicked = (FormaPagamentoOne) btSelected.getTag();
                final boolean showSubMeans = fpClicked.isPresentFormeSecondarie();
                MainLogger.getInstance(mContext).writeLog(cassiere,"CLICK PAYMENT BUTTON " + btSelected.getDescrizioneForma());
                // -1 means there is no cloud order, so every mean stays enabled. Otherwise only
                // buttons whose type equals the order's payment mean are enabled.
                final int mopCanali = iPayment.getCloudOrdini() == null ? -1 : iPayment.getCloudOrdini().getFormaPagamentoMobiposByOrdine();
                if (showSubMeans) {
                    //                    ID coming from main payment means (FP1 => PRINCIPALE)
                    //                    then unselect main payments mean & select sub sub payment mean
                    btSelected.startPayment();
                    // The other main buttons are refreshed to their paid or enabled state. The
                    // clicked one is skipped, so it keeps the state set by startPayment.
                    for (int i = 0; i < gridPayment.getChildCount(); i++) {
                        if (gridPayment.getChildAt(i) instanceof PaymentButton) {
                            PaymentButton p = (PaymentButton) gridPayment.getChildAt(i);
                            final FormaPagamentoOne fp = (FormaPagamentoOne) p.getTag();
                            if (fp != null && fp.getId() != fpClicked.getId()) {
                                if (checkPagaWithPos(fp)) {
                                    p.successPayment();
                                } else if (checkPagaWithCassetto(fp)) {
                                    if (cassettoPaymentPaid.isPayed(fp.getId(), false)) {
                                        p.successPayment();
                                    } else {
                                        p.defaultPayment();
                                    }
                                    // Drawer means are also disabled as soon as any drawer amount
                                    // has been paid, even when the channel matches.
                                    p.setEnabled(((mopCanali == p.getTipoFormaPagamento()) || mopCanali == -1) && cassettoPaymentPaid.getTotalePayed() <= 0);
                                } else if (checkPaymentSatispayPayed(fp)) {
                                    p.successPayment();
                                    p.setEnabled(false);
                                } else {
                                    p.defaultPayment();
                                    p.setEnabled((mopCanali == p.getTipoFormaPagamento()) || mopCanali == -1);
                                }
                            }
                        }
                    }
                    scrollSubPagamenti.setVisibility(View.VISIBLE);
                    // The sub grid is rebuilt from scratch on every click, so all sub buttons are
                    // new instances.
                    gridSubPayment.removeAllViews();
                    int idx = 0;
                    SparseArray<PaymentButton> buttons = new SparseArray<>();
                    // Each sub button is one fifth of the main grid's width; the value is 0 if the
                    // grid has not been laid out yet.
                    final int width = gridPayment.getWidth() / 5;
                    for (FormaPagamentoTwo fp : fpClicked.getFormePagamentoSecondarie()) {
                        // Satispay sub-means are hidden when the cashier cannot pay with Satispay.
                        // idx grows only for shown buttons, so indexes are dense over the visible
                        // ones.
                        if (!(fp.isSatispay() && !cassiere.getPagaSatisPay())) {
                            fp.setUiIndex(idx);
                            PaymentButton p = new PaymentButton(mContext, fp, width);
                            // On the first visit to this main mean the new buttons go into a local
                            // array saved below; on later visits each new button takes the amount
                            // of the button stored at the same idx and replaces it. This relies on
                            // the same sub-means being visible at each idx as on the first visit.
                            if (sottoFormePagamento.get(fpClicked.getId()) == null) {
                                buttons.put(idx, p);
                            } else {
                                p.setMoney(sottoFormePagamento.get(fpClicked.getId()).get(idx).getMoney());
                                SparseArray<PaymentButton> inner = sottoFormePagamento.get(fpClicked.getId());
                                inner.put(idx, p);
                                sottoFormePagamento.put(fpClicked.getId(), inner);
                            }
                            if (checkPagaWithPos(fp)) {
                                p.successPayment();
                            } else if (checkPagaWithCassetto(fp)) {
                                // Sub-means are looked up with true, main means with false; the
                                // same id can appear on both levels.
                                if (cassettoPaymentPaid.isPayed(fp.getId(), true)) {
                                    p.successPayment();
                                } else {
                                    p.defaultPayment();
                                }
                                p.setEnabled(((mopCanali == p.getTipoFormaPagamento()) || mopCanali == -1) && cassettoPaymentPaid.getTotalePayed() <= 0);
                            } else if (checkPaymentSatispayPayed(fp)) {
                                p.successPayment();
                                p.setEnabled(false);
                            } else {
                                p.defaultPayment();
                                p.setEnabled((mopCanali == p.getTipoFormaPagamento()) || mopCanali == -1);
                            }
                            p.setOnClickListener(fpTwoClickHandler);
                            gridSubPayment.addView(p);
                            idx++;
                        }
                    }
                    // The local array is stored only on the first visit; later visits have already
                    // updated the stored one in place.
                    if (sottoFormePagamento.get(fpClicked.getId()) == null)
                        sottoFormePagamento.put(fpClicked.getId(), buttons);
                } else {
                    // Means without sub-means are looked up by id in formePagamento, which must
                    // hold a button for that id.
                    final PaymentButton btnSelected = formePagamento.get(fpClicked.getId());
                    // An empty text marks the first use of this mean; otherwise the mean already
                    // carries an amount.
                    if (btnSelected.isTextEmpty()) {
//                            Base case With TextView empty (First time we use the mean payment)
                        resetSumButton();
                        if (paymentFpClickListiner(btnSelected.getTextView(), fpClicked)) {
                            // A mean that gives no change may not push the total of all means over
                            // the current total, nor may its own amount exceed it.
                            if (fpClicked.getResto() == 0) {
                                if (getTotaleFormePagamento() > getCurrentTotale()) {
                                    btnSelected.resetPayment();
                                    totalOnFly.setText("");
                                    MessageController.generateMessage(mContext, DialogType.INFO, R.string.warning, R.string.cantCloseWithResto);
                                } else {
                                    if (btnSelected.getMoney() > getCurrentTotale()) {
                                        btnSelected.resetPayment();
                                        MessageController.generateMessage(mContext, DialogType.INFO, getResources().getString(R.string.warning), getResources().getString(R.string.genericPaymentOverTotal, fpClicked.getDescrizione()));
                                    } else {
                                        // A type 3 mean is refused when the sale contains a
                                        // product excluded from fiscal handling.
                                        if (fpClicked.getTipo() == 3 && iPayment.prodottoEsclusoFiscale(true)) {
                                            btnSelected.resetPayment();
                                            MessageController.generateMessage(mContext, DialogType.INFO, getResources().getString(R.string.warning), getResources().getString(R.string.cantUseGenericPaymentNoFiscalProduct, fpClicked.getDescrizione()));
                                        } else {
                                            /*
                                             * Manage extra payments such as BUONI / VARI
                                             * Save values for later use
                                             */
                                            if (checkPagaWithCassetto(fpClicked)) {
                                                // Drawer means are recorded as a drawer item instead
                                                // of going to the POS.
                                                cassettoPaymentPaid.addPayment(new CassettoPaymentItem(false, fpClicked.getId(), false, btnSelected.getMoney()));
                                            } else if (checkAddPaymentPos(fpClicked) && posEnable()) {
                                                // The progress dialog is kept in a field so it stays
                                                // reachable after this handler returns.
                                                progressPos = new CustomProgressDialog(mContext, R.string.waiting, R.string.startPosPayment);
                                                progressPos.show();
                                            } else {
                                                // Under XML 7.0, a type 3 mean with no quantity and
                                                // a minimum cut must be paid in multiples of that
                                                // cut. For example, cut 2.50 accepts 10.00
                                                // (remainder 0) and rejects 12.00 (remainder 2.00).
                                                // The early return skips checkPricePagamentiMisti.
                                                if (pc.isXml70() && fpClicked.getTipo() == 3 && fpClicked.getQty() == 0 && fpClicked.getTaglioMinimo() > 0 && btnSelected.getMoney() % fpClicked.getTaglioMinimo() != 0) {
                                                    btnSelected.resetPayment();
                                                    resetSumButton();
                                                    MessageController.generateMessage(mContext, DialogType.INFO, getResources().getString(R.string.warning), getResources().getString(R.string.paymentMultipleOfMin, fpClicked.getDescrizione(), Utils.decimalFormat(fpClicked.getTaglioMinimo()), DigitUtils.currencySymbol()));
                                                    return;
                                                } else {
                                                    if (checkAddPaymentPos(fpClicked)) {
                                                        // With the POS disabled the payment is recorded as
                                                        // already successful with result "POS DISABLE",
                                                        // keyed by description. A later entry with the same
                                                        // description replaces it.
                                                        electronicPaymentsPaid.put(fpClicked.getDescrizione(), ElectronicPaymentStructure.Instance(true, new PaymentPosResult("OK", "POS DISABLE", "", fpClicked.getQty(), btnSelected.getMoney()), fpClicked.getTipo() == 3));
                                                        MainLogger.getInstance(mContext).writeLog(cassiere,"POS DISABLE - ADD :" + fpClicked.getDescrizione());
                                                        btSelected.successPayment();
                                                        // btDemBuoni's tag must be a non-null Boolean, or
                                                        // the unboxing throws.
                                                        if (fpClicked.getTipo() == 3 && ((Boolean) btDemBuoni.getTag())) {
                                                            updateStatePos();
                                                            MainLogger.getInstance(mContext).writeLog(cassiere,"ABILITATO POS DOPO DEMATERIALIZZAZIONE BP");
                                                        }
                                                    }
                                                }
                                            }
                                            // Mixed-payment totals are rechecked after every
                                            // accepted amount, using the drawer entry of this
                                            // mean.
                                            checkPricePagamentiMisti(cassettoPaymentPaid.getPayment(fpClicked.getId(), false));
                                        }
                                    }
                                }
                            } else {
                                // Means that give change skip the over-total checks.
                                if (checkPagaWithCassetto(fpClicked)) {
                                    cassettoPaymentPaid.addPayment(new CassettoPaymentItem(false, fpClicked.getId(), false, btnSelected.getMoney()));
                                } else if (checkAddPaymentPos(fpClicked) && posEnable()) {
                                    progressPos = new CustomProgressDialog(mContext, R.string.waiting, R.string.startPosPayment);
                                    progressPos.show();
                                } else {
                                    if (checkAddPaymentPos(fpClicked)) {
                                        electronicPaymentsPaid.put(fpClicked.getDescrizione(), ElectronicPaymentStructure.Instance(true, new PaymentPosResult("OK", "POS DISABLE", "", fpClicked.getQty(), btnSelected.getMoney()), fpClicked.getTipo() == 3));
                                        MainLogger.getInstance(mContext).writeLog(cassiere,"POS DISABLE - ADD :" + fpClicked.getDescrizione());
                                        btSelected.successPayment();
                                        if (fpClicked.getTipo() == 3 && ((Boolean) btDemBuoni.getTag())) {
                                            updateStatePos();
                                            MainLogger.getInstance(mContext).writeLog(cassiere,"ABILITATO POS DOPO DEMATERIALIZZAZIONE BP");
                                        }
                                    }
                                }
                                checkPricePagamentiMisti(cassettoPaymentPaid.getPayment(fpClicked.getId(), false));
                            }
                        }
                    } else {
                        //Second time we enter here
                        if (checkAddPaymentPos(fpClicked)) {
                            /*
                             * If pos is enable and used
                             */
                            final double oldSum = btnSelected.getMoney();
                            // The old amount and quantity are captured before re-entry so that
                            // only the difference is added. For example, 20.00 raised to 35.00
                            // adds 15.00 to "CARTE".
                            final int oldQty = fpClicked.getQty();
                            if (paymentFpClickListiner(btnSelected.getTextView(), fpClicked)) {
                                final double newSum = btnSelected.getMoney();

                                if (fpClicked.getResto() == 0) {
                                    if (getTotaleFormePagamento() > getCurrentTotale()) {
                                        btnSelected.resetPayment();
                                        totalOnFly.setText("");
                                        MessageController.generateMessage(mContext, DialogType.INFO, R.string.warning, R.string.cantCloseWithResto);
                                        // Returning here leaves the stored electronic payment and
                                        // the mixed totals untouched.
                                        return;
                                    } else {
                                        if (btnSelected.getMoney() > getCurrentTotale()) {
                                            btnSelected.resetPayment();
                                            MessageController.generateMessage(mContext, DialogType.INFO, getResources().getString(R.string.warning), getResources().getString(R.string.genericPaymentOverTotal, fpClicked.getDescrizione()));
                                            return;
                                        }
                                    }
                                }
//                                Check if electronic is enabled
                                if (!iPayment.activeElettronics() || !posEnable()){
                                    electronicPaymentsPaid.put(fpClicked.getDescrizione(), ElectronicPaymentStructure.Instance(true, new PaymentPosResult("OK", "POS DISABLE", "", fpClicked.getQty() - oldQty, btnSelected.getMoney()), fpClicked.getTipo() == 3));
                                    // This expects a "CARTE" entry to already exist in
                                    // electronicPaymentsPaid. The entry for this mean above is
                                    // overwritten with the full amount, while "CARTE" only gets
                                    // the delta.
                                    electronicPaymentsPaid.get("CARTE").addPayment(true, new PaymentPosResult("OK", "POS DISABLE", "", fpClicked.getQty() - oldQty, newSum - oldSum));
                                    // The button turns green only when a POS configuration exists.
                                    // The amounts above are recorded either way.
                                    if (pc.getAbstractPosConfiguration() != null) {
                                        MainLogger.getInstance(mContext).writeLog(cassiere,"POS DISABLE - ADD :" + fpClicked.getDescrizione());
                                        btSelected.successPayment();
                                    }
                                }else{
                                    /*
                                     * Pos is enable user want to use it
                                     */
                                    electronicPaymentsPaid.get(fpClicked.getDescrizione()).addPayment(false);
                                    // With the POS active the new amount is queued as not yet paid
                                    // before the progress dialog opens.
                                    progressPos = new CustomProgressDialog(mContext, R.string.waiting, R.string.startPosPayment);
                                    progressPos.show();
                                }
                                checkPricePagamentiMisti(cassettoPaymentPaid.getPayment(fpClicked.getId(), false));
                            }
                        } else {
                            /*
                             * Case pos pago / elettronic payment is disable
                             */
                            ConfirmDialog cDialog = new ConfirmDialog(mContext);
                            cDialog.setTitle(R.string.warning);
                            cDialog.setSubtitle(getResources().getString(R.string.closeInGeneric, fpClicked.getDescrizione()));
                            cDialog.setPositiveButton(R.string.yes, view -> {
                                // The clear must run before setMoney, otherwise the full total
                                // just set would be wiped with the other amounts.
                                p_clear.performClick();
                                btnSelected.setMoney(getCurrentTotale());
                                if (fpClicked.getTipo() == 3 && iPayment.prodottoEsclusoFiscale(true)) {
                                    btnSelected.resetPayment();
                                    MessageController.generateMessage(mContext, DialogType.INFO, getResources().getString(R.string.warning), getResources().getString(R.string.cantUseGenericPaymentNoFiscalProduct, fpClicked.getDescrizione()));
                                } else {
                                    // Unlike the first-entry check, the quantity is not tested
                                    // here.
                                    if (pc.isXml70() && fpClicked.getTipo() == 3 && fpClicked.getTaglioMinimo() > 0 && btnSelected.getMoney() % fpClicked.getTaglioMinimo() != 0) {
                                        btnSelected.resetPayment();
                                        resetSumButton();
                                        MessageController.generateMessage(mContext, DialogType.INFO, getResources().getString(R.string.warning), getResources().getString(R.string.paymentMultipleOfMin, fpClicked.getDescrizione(), Utils.decimalFormat(fpClicked.getTaglioMinimo()), DigitUtils.currencySymbol()));
                                    } else {
                                        checkPricePagamentiMisti(cassettoPaymentPaid.getPayment(fpClicked.getId(), false));
                                    }
                                }
                            });
                            cDialog.setNegativeButton(R.string.cancel, null);
                            cDialog.show();
                        }
                    }
                }
            }
        }
    };
}
