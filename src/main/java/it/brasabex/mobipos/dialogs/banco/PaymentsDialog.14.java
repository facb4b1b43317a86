package it.brasabex.mobipos.dialogs.banco;
import android.content.Context;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import it.brasabex.cashlogy.CashlogyModels;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.CassettoController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.PosController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomPopupWindow;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.dialogs.custom.FragmentCustomDialog;
import it.brasabex.mobipos.dialogs.drawer.DrawerFeaturesDialog;
import it.brasabex.mobipos.dialogs.drawer.ProgressCustomDialogCassetto;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.OpCashierType;
import it.brasabex.mobipos.evalue.TypeOperationStampaDrawer;
import it.brasabex.mobipos.gui.PaymentButton;
import it.brasabex.mobipos.interfaces.banco.IPayment;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.cards.payment.ItemPagamentoCards;
import it.brasabex.mobipos.models.cassetto.CassettoPaymentItem;
import it.brasabex.mobipos.models.cassetto.CassettoPaymentStructure;
import it.brasabex.mobipos.models.configurazione.drawer.AbstractDrawerConfiguration;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentStructure;
import it.brasabex.mobipos.models.epayment.PaymentPosResult;
import it.brasabex.mobipos.models.formepagamento.FormaPagamentoOne;
import it.brasabex.mobipos.models.formepagamento.FormaPagamentoTwo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.workers.drawers.StampaInfoDrawerWorker;
import it.brasabex.mobipos.workers.epayments.PrintErrorPaymentWorker;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class PaymentsDialog extends FragmentCustomDialog {

    private boolean reLoad;
    private SparseArray<PaymentButton> formePagamento;
    /**
     * Outer key is the primary payment form, and the inner array holds that form's sub-buttons.
     */
    private SparseArray<SparseArray<PaymentButton>> sottoFormePagamento;
    private TextView pt2, p_pt2;
    private Context mContext;
    private DBHandler dbHandler;
    private CustomProgressDialog progressPos;
    private ProgressCustomDialogCassetto progressDialogCassetto;
    /**
     * Keyed by the POS payment type string, for example "CARTE", and holds both confirmed and
     * pending terminal results.
     */
    private HashMap<String, ElectronicPaymentStructure> electronicPaymentsPaid;
    private double previewArrotondamento;
    private Cassiere cassiere;

    public CassettoPaymentItem paymentItem;
    private PaymentButton btSelected;
    private PaymentButton btCarte, btAssegni, btGiftCard, btCredito, btPrepagate, btSatispayArgentea, btPayMe;
    private CassettoPaymentStructure cassettoPaymentPaid;

    private ItemPagamentoCards itemCards;
    private IPayment iPayment;
    private PuntoCassa pc;
    private ActivationObject ao;

    /**
     * Reload is cleared before completing. The cards used are stored against the sale id before
     * the sale is completed and the dialog closed.
     */
    private void completeVenban(double gtot, Venban venban, String csg_status_id) {
        reLoad = false;
        dbHandler.insertVenbanPaymentCard(itemCards.getUsedPayCards(), venban.getId());
        iPayment.completeVenban(gtot, venban, csg_status_id, true, OpCashierType.SCONTRINO_FATT);
        dismiss();
    }

    private void pagamentoMistoCassetto(double totImportPaid, double amount, double totCurrentImport) {
        // Resets the drawer progress to the amount paid, with nothing inserted yet.
        resetDialogCassetto(totImportPaid, 0);
        // The drawer transaction number is the last sale number. Change receipts print under the
        // same number.
        progressDialogCassetto.setNumtransaction(dbHandler.getLastVenbanNumber());
        AbstractDrawerConfiguration cassetto = pc.getDrawerConfiguration();
        new CassettoController(mContext, cassiere, progressDialogCassetto, amount, totImportPaid, new CassettoController.PagamentoListner() {
            @Override
            public void CompletePagamento(final double importNonPagato, final double resto) {
                switch (cassetto.getModelloCassetto()) {
                    case GLORY_CI5:
                    case GLORY_CI10:
                        // Glory drawers go on only once the receipt has been printed
                        if (!iPayment.isStampatoGlory())
                            break;
                    // Glory cases fall through to here once the receipt is printed. Clearing the
                    // flag makes the next Glory transaction wait for its own print.
                    default:
                        iPayment.setGloryStampato(false);
                        // The remaining sale total is what is due minus what was inserted, rounded
                        // half-up to cents. For example, 20.00 - 7.333 gives 12.67.
                        iPayment.updateTotaleVendita(Precision.round(progressDialogCassetto.getImportToPaid() - progressDialogCassetto.getImportInserted(), 2, BigDecimal.ROUND_HALF_UP));
                        setContantiPaid(true, paymentItem, importNonPagato);
                        checkPricePagamentiMisti(paymentItem);
                        if (iPayment.isDialogCassettoShowing())
                            progressDialogCassetto.dismiss();
                        // A change receipt prints only when change is actually due.
                        if (resto > 0)
                            new StampaInfoDrawerWorker(mContext, resto, progressDialogCassetto.getNumtransaction(), TypeOperationStampaDrawer.RESTO).execute();
                        break;
                }
            }

            @Override
            public void ErrorPagamento(String reason, DialogType type, boolean tryAgain) {
                if (tryAgain) {
                    ConfirmDialog confirmDialog = new ConfirmDialog(mContext, R.string.warning);
                    confirmDialog.setSubtitle(reason);
                    // Retrying closes the current progress dialog and restarts the drawer payment
                    // with the same amounts.
                    confirmDialog.setPositiveButton(R.string.retry, v -> {
                        progressDialogCassetto.dismiss();
                        pagamentoMistoCassetto(totImportPaid, amount, totCurrentImport);
                    });
                    confirmDialog.setNegativeButton(R.string.cancel, v -> {
                        // Cancelling after a retry prompt restores the buttons without an extra
                        // message.
                        operationWrongDialog(totCurrentImport, amount, "", null, null);
                    });
                    confirmDialog.show();
                } else
                    operationWrongDialog(totCurrentImport, amount, reason, type, null);
            }

            @Override
            public void CancelPagamento() {
                operationWrongDialog(totCurrentImport, amount, getResources().getString(R.string.operationCancel), DialogType.INFO, null);
            }

            @Override
            public void CassettoNonPronto() {
                // The product lock is released only when the user dismisses the message.
                operationWrongDialog(totCurrentImport, amount, getResources().getString(R.string.drawerChecking), DialogType.INFO, v -> iPayment.unLockProduct());
            }

            @Override
            public void RimuovereMonete() {
                // The payment is rolled back first, then the user is asked to remove the coins
                // before a new transaction.
                operationWrongDialog(totCurrentImport, amount, null, null, null);
                iPayment.setCustomPopResto(new CustomPopupWindow(mContext, R.string.warning, R.string.removeRestBeforeNewTransaction, 2000));
                iPayment.getCustomPopResto().showAtLocation(getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
            }

            @Override
            public void ShowPopUpMessage(String warning, View.OnClickListener listener) {
                iPayment.showCustomPopUp(new CustomPopupWindow(mContext, getResources().getString(R.string.warning), warning, 0, listener, DialogType.WARNING));
            }

            @Override
            public void ResetCassetto(final boolean resetted) {
                // A true flag means the drawer was reset during payment. The payment is rolled
                // back, and the popup leads to the drawer features dialog. Otherwise only the
                // progress dialog is closed.
                if (resetted) {
                    operationWrongDialog(totCurrentImport, amount, null, null, null);
                    final View.OnClickListener listener = v -> new DrawerFeaturesDialog(mContext, cassiere).show();
                    CustomPopupWindow popUp = new CustomPopupWindow(mContext, getResources().getString(R.string.warning), getResources().getString(R.string.checkDrawerAndReset), 0, listener, DialogType.ERROR);
                    popUp.showAtLocation(getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
                } else {
                    if (iPayment.isDialogCassettoShowing())
                        progressDialogCassetto.dismiss();
                }
            }

            @Override
            public ArrayList<CashlogyModels.Payment> UpdatePagamento() {
                return updateTotalAmountDepositLogy();
            }
        }, true);
    }

    private void operationWrongDialog(double totImportPaid, double amount, String message, DialogType type, View.OnClickListener listener) {
        try {
            iPayment.removeArrotondamento();
            if (btSelected != null) {
                btSelected.resetPayment();
                cassettoPaymentPaid.reset();
                // A sub-form carries its amount into its primary form, so the primary total is
                // recalculated after the sub-button is cleared.
                if (btSelected.getTag() instanceof FormaPagamentoTwo)
                    calcolaValoreFormaPagamentoPrimaria(((FormaPagamentoTwo) btSelected.getTag()).getIdFormaPagamentoPrimaria());
            }
            if (progressDialogCassetto != null && progressDialogCassetto.isShowing())
                progressDialogCassetto.dismiss();
            p_pt2.setText(R.string.pym_03);
            double note;
            double currentTotale = getCurrentTotale();
            // Gift card and prepaid amounts are passed as one combined total.
            if (addArrotondamento(currentTotale, amount, btCarte.getMoney(), btAssegni.getMoney(), btCredito.getMoney(), btSatispayArgentea.getMoney(), btPayMe.getMoney(), btGiftCard.getMoney() + btPrepagate.getMoney(), getTotaleFormePagamento(), false)) {
                // The rounding preview is taken back out of the shown remainder only when rounding
                // applies, a preview exists and the amount paid covers the current total. For
                // example, total 10, paid 10, amount 3 and preview 0.02 show 2.98.
                if (previewArrotondamento != 0 && totImportPaid >= currentTotale)
                    note = amount - previewArrotondamento;
                else note = amount;
            } else note = amount;
            // Shown remainder = current total - amount paid + note, rounded half-up to two
            // decimals.
            pt2.setText(Utils.decimalFormat(Precision.round(Utils.substract(currentTotale, totImportPaid) + note, 2, BigDecimal.ROUND_HALF_UP)));
            MessageController.generateMessage(mContext, type, message, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void manageErrorPaymentPos(boolean opKo, String message, String tid, String formaPagamentoPos, double importoImmesso, double totImportPaid, double amount) {
        manageErrorPaymentPos(opKo, true, message, tid, formaPagamentoPos, importoImmesso, totImportPaid, amount);
    }

    private void manageErrorPaymentPos(boolean opKo, boolean showPopUp, String message, String tid, String formaPagamentoPos, double importoImmesso, double totImportPaid, double amount) {
        if (btSelected != null)
            btSelected.resetPayment();

        p_pt2.setText(R.string.pym_03);
        pt2.setText(Utils.decimalFormat(Precision.round(Utils.substract(importoImmesso, totImportPaid) + amount, 2, BigDecimal.ROUND_HALF_UP)));

        // With the popup, the buttons are restored only when the user dismisses the message.
        // Without it, they are restored at once.
        if (showPopUp) {
            if (opKo)
                MessageController.generateMessage(mContext, DialogType.ERROR, getResources().getString(R.string.transactionImpossibile) + message, v -> resetPaymentPos(formaPagamentoPos));
            else {
                if (message != null && !message.isEmpty()) {
                    MessageController.generateMessage(mContext, DialogType.INFO, message, v -> resetPaymentPos(formaPagamentoPos));
                } else
                    MessageController.generateMessage(mContext, DialogType.INFO, R.string.transactionCancel, v -> resetPaymentPos(formaPagamentoPos));
            }
        } else
            resetPaymentPos(formaPagamentoPos);

        // An error receipt prints only when an ECR model is set, POS receipts are enabled and the
        // terminal returned a transaction id.
        if (pc.getIdModelloEcr() != 0 && iPayment.stampaRicevutaPos() && !StringUtils.isEmpty(tid))
            new PrintErrorPaymentWorker(mContext, cassiere, pc, tid, amount).execute();


    }

    private void resetPaymentPos(String formaPagamentoPos) {
        // Unconfirmed electronic items are dropped first, so the buttons below show only amounts
        // the terminal actually confirmed. Zero confirmed clears the button instead of showing 0.
        if (electronicPaymentsPaid.get(formaPagamentoPos) != null)
            electronicPaymentsPaid.get(formaPagamentoPos).removeAllNotPayed();

        double totPagato = electronicPaymentsPaid.get(formaPagamentoPos) != null ? electronicPaymentsPaid.get(formaPagamentoPos).getTotalePayed() : 0;
        // Matched case-insensitively against the type key the POS payment was launched with.
        if (formaPagamentoPos.equalsIgnoreCase("CARTE")) {
            if (totPagato != 0)
                btCarte.setMoney(totPagato);
            else
                btCarte.resetPayment();
        } else if (formaPagamentoPos.equalsIgnoreCase("SATISPAY(ARG)")) {
            if (totPagato != 0)
                btSatispayArgentea.setMoney(totPagato);
            else
                btSatispayArgentea.resetPayment();
        } else if (formaPagamentoPos.equalsIgnoreCase("payme")) {
            if (totPagato != 0)
                btPayMe.setMoney(totPagato);
            else
                btPayMe.resetPayment();
        } else {
            if (btSelected != null) {
                if (totPagato != 0)
                    btSelected.setMoney(totPagato);
                else
                    btSelected.resetPayment();
            }
        }

        String descFormaPagamentoPrimaria = "";
        if (sottoFormePagamento != null) {
            // Starts from the confirmed amount and subtracts what the matching sub-buttons showed
            // before, so after the loop totPagato holds only the change to apply to the parent
            // primary button. For example, a sub-button that showed 30 with 10 confirmed leaves
            // -20, and a primary showing 50 drops to 30.
            double difference = totPagato;
            for (int j = 0; j < sottoFormePagamento.size(); j++) {
                int formaPagamentoPrimaria = sottoFormePagamento.keyAt(j);
                SparseArray<PaymentButton> sottofp = sottoFormePagamento.get(formaPagamentoPrimaria);
                for (int i = 0; i < sottofp.size(); i++) {
                    // Sub-buttons are read by index 0..size-1 as keys, so each inner array must be
                    // keyed by consecutive indexes from zero. Every tag must be a
                    // FormaPagamentoTwo, or the cast throws.
                    PaymentButton bt = sottofp.get(i);
                    FormaPagamentoTwo fp = (FormaPagamentoTwo) bt.getTag();
                    if (fp.getDescrizione().equalsIgnoreCase(formaPagamentoPos)) {
                        descFormaPagamentoPrimaria = fp.getFormaPagamentoPrimaria();
                        difference -= bt.getMoney();
                        if (totPagato != 0)
                            bt.setMoney(totPagato);
                        else
                            bt.resetPayment();
                        sottofp.put(i, bt);
                    }
                }
                sottoFormePagamento.put(formaPagamentoPrimaria, sottofp);
            }
            totPagato = difference;
        }

        if (formePagamento != null) {
            for (int i = 0; i < formePagamento.size(); i++) {
                int formaPagamentoPrimaria = formePagamento.keyAt(i);
                PaymentButton bt = formePagamento.get(formaPagamentoPrimaria);
                FormaPagamentoOne fp = (FormaPagamentoOne) bt.getTag();
                // When the POS form is itself a primary button, it is cleared whatever was paid
                // and the scan stops, so no later primary is adjusted.
                if (fp.getDescrizione().equalsIgnoreCase(formaPagamentoPos)) {
                    bt.resetPayment();
                    break;
                }
                if (fp.getDescrizione().equalsIgnoreCase(descFormaPagamentoPrimaria)) {
                    double total = bt.getMoney() + totPagato;
                    if (total == 0)
                        bt.resetPayment();
                    else
                        bt.setMoney(total);
                }
                formePagamento.put(formaPagamentoPrimaria, bt);
            }
        }
    }

    private void launchPaymentPos(String type, double importoImmesso, double totImportPaid, double amount) {
        PosController.posPayment(type, mContext, pc, progressPos, importoImmesso, new PosController.PagamentoListner() {
            @Override
            public void CompletePagamento(double amount, PaymentPosResult paymentPosResult) {
                if (btSelected != null)
                    btSelected.successPayment();

                // The first payment of a type creates its structure. Later payments of the same
                // type update its pending item instead of replacing the confirmed ones.
                if (!electronicPaymentsPaid.containsKey(type))
                    electronicPaymentsPaid.put(type, ElectronicPaymentStructure.Instance(true, paymentPosResult, false));
                else
                    electronicPaymentsPaid.get(type).updateNotPayedItem(paymentPosResult);

                // Recheck the mixed-payment total after the POS payment, with no drawer item.
                checkPricePagamentiMisti(null);
            }

            @Override
            public void ErrorPagamento(String message, String tid, boolean back) {
                manageErrorPaymentPos(true, message, tid, type, totImportPaid, amount, importoImmesso);
            }

            @Override
            public void CancelPagamento(String message) {
                manageErrorPaymentPos(false, message, getResources().getString(R.string.transactionCancel), type, totImportPaid, amount, importoImmesso);
            }
        }, iPayment.getCurrentVenban().getId(), ao);
    }

    private void launchPaymentADV(String type, double importoImmesso, double totImportPaid, double amount) {
        PosController.posPaymentSatispay(mContext, pc, progressPos, importoImmesso, new PosController.PagamentoListner() {
            @Override
            public void CompletePagamento(double amount, PaymentPosResult paymentPosResult) {
                if (btSelected != null)
                    btSelected.successPayment();

                if (!electronicPaymentsPaid.containsKey(type))
                    electronicPaymentsPaid.put(type, ElectronicPaymentStructure.Instance(true, paymentPosResult, false));
                else
                    electronicPaymentsPaid.get(type).updateNotPayedItem(paymentPosResult);

                checkPricePagamentiMisti(null);
            }

            @Override
            public void ErrorPagamento(String message, String tid, boolean back) {
                manageErrorPaymentPos(true, message, tid, type, totImportPaid, amount, importoImmesso);
            }

            @Override
            public void CancelPagamento(String message) {
                manageErrorPaymentPos(false, "", getResources().getString(R.string.transactionCancel), type, totImportPaid, amount, importoImmesso);
            }
        });
    }

}
