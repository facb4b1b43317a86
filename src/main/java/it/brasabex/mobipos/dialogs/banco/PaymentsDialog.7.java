package it.brasabex.mobipos.dialogs.banco;

import android.content.Context;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.gridlayout.widget.GridLayout;

import it.brasabex.cashlogy.CashlogyModels;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.CassettoController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomPopupWindow;
import it.brasabex.mobipos.dialogs.custom.FragmentCustomDialog;
import it.brasabex.mobipos.dialogs.drawer.DrawerFeaturesDialog;
import it.brasabex.mobipos.dialogs.drawer.ProgressCustomDialogCassetto;
import it.brasabex.mobipos.epayments.argentea.ArgenteaPayment;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.TypeOperationStampaDrawer;
import it.brasabex.mobipos.gui.PaymentButton;
import it.brasabex.mobipos.interfaces.banco.IPayment;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.cassetto.CassettoPaymentStructure;
import it.brasabex.mobipos.models.configurazione.drawer.AbstractDrawerConfiguration;
import it.brasabex.mobipos.models.configurazione.pos.AbstractPosConfiguration;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentStructure;
import it.brasabex.mobipos.models.epayment.PaymentPosResult;
import it.brasabex.mobipos.models.formepagamento.FormaPagamentoOne;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.workers.drawers.StampaInfoDrawerWorker;
import it.brasabex.mobipos.workers.estore.UpdateInConsegnaOrdineWorker;
import it.brasabex.utilslibrary.Precision;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

public class PaymentsDialog extends FragmentCustomDialog {
    private Context mContext;
    private PaymentButton btContanti;
    private PaymentButton btCarte;
    private PaymentButton btAssegni;
    private PaymentButton btCredito;
    private PaymentButton btCreditoFattura;
    private PaymentButton btSatispayArgentea;
    private PaymentButton btGiftCard;
    private PaymentButton btPayMe;
    private PaymentButton btPrepagate;
    private ImageButton p_500;
    private ImageButton p_200;
    private ImageButton p_100;
    private ImageButton p_50;
    private ImageButton p_20;
    private ImageButton p_10;
    private ImageButton p_5;
    private ImageButton p_2;
    private ImageButton p_1;
    private ImageButton p_50cent;
    private ImageButton p_20cent;
    private ImageButton p_10cent;
    private ImageButton p_5cent;
    private ImageButton p_2cent;
    private ImageButton p_1cent;
    private TextView p_pt3;
    private GridLayout gridPayment;
    private GridLayout gridSubPayment;
    private SparseArray<PaymentButton> formePagamento;
    private SparseArray<SparseArray<PaymentButton>> sottoFormePagamento;
    private IPayment iPayment;
    /**
     * Cliente da associare alla vendita chiusa come preconto
     */
    private Cliente clienteDaAssociare = null;
    /**
     * Pagamenti già eseguiti
     */
    private CassettoPaymentStructure cassettoPaymentPaid;
    /**
     * Pagamenti elettronici eseguiti, per descrizione
     */
    private HashMap<String, ElectronicPaymentStructure> electronicPaymentsPaid;
    private PuntoCassa pc;
    private Cassiere cassiere;
    private ProgressCustomDialogCassetto progressDialogCassetto;
    private ActivationObject ao;
    private DBHandler dbHandler;

    private void loadPayment() {
        // Five buttons per row. A 1000 px grid gives 200 px buttons. The grid must already be laid
        // out, or getWidth() returns 0.
        int size = gridPayment.getWidth() / 5;
        int count = 0;
        // All fixed buttons are always created, even when not added to the grid, so the listeners
        // below can be set unconditionally.
        btContanti = new PaymentButton(mContext, 0, new FormaPagamentoOne(0, getResources().getString(R.string.contanti), 0, 0, 0, 0, 0.0, null, 0, false, false, 0), size);
        btCarte = new PaymentButton(mContext, 1, new FormaPagamentoOne(0, getResources().getString(R.string.carte), 0, 0, 0, 1, 0.0, null, 0, false, false, 0), size);
        btAssegni = new PaymentButton(mContext, 2, new FormaPagamentoOne(0, getResources().getString(R.string.assegni), 0, 0, 0, 2, 0.0, null, 0, false, false, 0), size);
        btCredito = new PaymentButton(mContext, 3, new FormaPagamentoOne(0, getResources().getString(R.string.credito), 0, 0, 0, 2, 0.0, null, 0, false, false, 0), size);
        btCreditoFattura = new PaymentButton(mContext, 4, new FormaPagamentoOne(0, getResources().getString(R.string.seguefattura), 0, 0, 0, 4, 0.0, null, 0, false, true, 0), size);
        btSatispayArgentea = new PaymentButton(mContext, 5, new FormaPagamentoOne(0, getResources().getString(R.string.satispayArgetea), 4, 0, 0, 1, 0.0, null, 0, false, false, 0), size);
        btPayMe = new PaymentButton(mContext, 6, new FormaPagamentoOne(0, "PAYME", 4, 0, 0, 1, 0.0, null, 0, false, false, 0), size);
        btGiftCard = new PaymentButton(mContext, 7, new FormaPagamentoOne(0, "GIFT CARD", 0, 0, 0, 1, 0.0, null, 0, false, false, 0), size);
        btPrepagate = new PaymentButton(mContext, 8, new FormaPagamentoOne(0, getResources().getString(R.string.prepagata).toUpperCase(), 0, 0, 0, 1, 0.0, null, 0, false, false, 0), size);

        // count tiene il numero di pulsanti aggiunti alla griglia
        if (cassiere.getContanti()) {
            gridPayment.addView(btContanti);
            count++;
        }

        if (cassiere.getCarte()) {
            gridPayment.addView(btCarte);
            count++;
        }

        if (cassiere.getAssegni()) {
            gridPayment.addView(btAssegni);
            count++;
        }

        if (cassiere.getCredito()) {
            gridPayment.addView(btCredito);
            count++;
        }

        if (cassiere.isSegueFattura()) {
            gridPayment.addView(btCreditoFattura);
            count++;
        }

        // Satispay requires the cashier permission, the electronic payments module and a
        // configured Satispay account on the till.
        if (cassiere.getPagaSatisPay() && ao.isModuloPagamentiElettronici() && pc.getAmoneySatisPay() != null) {
            gridPayment.addView(btSatispayArgentea);
            count++;
        }

        AbstractPosConfiguration abstractPosConfiguration = pc.getAbstractPosConfiguration();
        // PayMe needs a POS configuration of model id 4 and a non-empty store and terminal id.
        // getPaymeStoreId() and getPaymeTermId() must not return null here.
        if (abstractPosConfiguration != null && abstractPosConfiguration.getModelloPos().getId() == 4 && !pc.getPaymeStoreId().isEmpty() && !pc.getPaymeTermId().isEmpty()) {
            btPayMe.setOnClickListener(paymentHandler);
            gridPayment.addView(btPayMe);
            count++;
        }

        // Gift card and prepaid buttons are offered only when the fidelity module is active.
        if (ao.isModuloFidelity()) {
            if (cassiere.getPagaGift()) {
                gridPayment.addView(btGiftCard);
                count++;
            }
            if (cassiere.getPagaPrepagate()) {
                gridPayment.addView(btPrepagate);
                count++;
            }
        }

        btContanti.setOnClickListener(paymentHandler);
        btCarte.setOnClickListener(paymentHandler);
        btAssegni.setOnClickListener(paymentHandler);
        btCredito.setOnClickListener(paymentHandler);
        btCreditoFattura.setOnClickListener(paymentHandler);
        btPayMe.setOnClickListener(paymentHandler);
        btSatispayArgentea.setOnClickListener(paymentHandler);
        btPrepagate.setOnClickListener(paymentHandler);
        btGiftCard.setOnClickListener(paymentHandler);

        //Se l'utente ha la possibilità di accedere alle forme di pagamento personalizzate, le forme di pagamento vengono tutte aggiunte
        if (cassiere.getFormePagamentoPersonalizzate()) {
            ArrayList<FormaPagamentoOne> formePagamentoPrimarie = dbHandler.getFormePagamentoPrimarie();
            if (formePagamentoPrimarie != null && !formePagamentoPrimarie.isEmpty()) {
                // Both arrays are rebuilt only when primary forms exist. Otherwise they keep their
                // previous value.
                formePagamento = new SparseArray<>();
                sottoFormePagamento = new SparseArray<>();
                for (FormaPagamentoOne fp : formePagamentoPrimarie) {
                    //Se la forma di pagamento è satispay e l'utente non può accedere al pagamento di satispay non lo mostro
                    if (fp.isSatispay() && !cassiere.getPagaSatisPay()) {
                        continue;
                    }
                    // Custom forms are numbered after the fixed buttons. For example, with cash,
                    // cards and cheques shown, count is 3 and the first custom form gets UI index
                    // 3. Skipped Satispay forms do not increase count, so the indices stay
                    // contiguous.
                    fp.setUiIndex(count);
                    PaymentButton b = new PaymentButton(mContext, fp, size);
                    formePagamento.put(fp.getId(), b);
                    if (cassettoPaymentPaid.isPayed(fp.getId(), false)) {
                        b.successPayment();
                    }
                    // Once any amount has been paid, every custom form is disabled. Forms already
                    // paid still show the success state.
                    if (cassettoPaymentPaid.getTotalePayed() > 0.0)
                        b.setEnabled(false);
                    b.setOnClickListener(fpClickHandler);
                    gridPayment.addView(b);
                    count++;
                }
            }
        }

        // Must run after every button is in the grid, because an order's payment form overrides
        // the enabled state set above.
        checkPaymentEnabledByOrdine();
    }

    private void checkPaymentEnabledByOrdine() {
        //Se ho un ordine controllo la forma di pagamento corretta
        int fpOrdine = iPayment.getCloudOrdini() == null ? -1 :
                iPayment.getCloudOrdini().getFormaPagamentoMobiposByOrdine();
        if (fpOrdine != -1) {
            for (int i = 0; i < gridPayment.getChildCount(); i++) {
                // Every child of both grids is cast to PaymentButton, so adding any other view
                // type throws ClassCastException. A matching button is enabled even if loadPayment
                // disabled it.
                gridPayment.getChildAt(i).setEnabled(((PaymentButton) gridPayment.getChildAt(i)).getTipoFormaPagamento() == fpOrdine);
            }
            for (int i = 0; i < gridSubPayment.getChildCount(); i++) {
                gridSubPayment.getChildAt(i).setEnabled(((PaymentButton) gridSubPayment.getChildAt(i)).getTipoFormaPagamento() == fpOrdine);
            }
        }
    }

    private void setBanconoteAndMonete() {
        p_500.setTag("500");
        p_200.setTag("200");
        p_100.setTag("100");
        p_50.setTag("50");
        p_20.setTag("20");
        p_10.setTag("10");
        p_5.setTag("5");
        p_2.setTag("2");
        p_1.setTag("1");
        p_50cent.setTag("0.5");
        p_20cent.setTag("0.2");
        p_10cent.setTag("0.1");
        p_5cent.setTag("0.05");
        p_2cent.setTag("0.02");
        p_1cent.setTag("0.01");

        // Rounding type 1 replaces the third-row label with the rounding text.
        if (pc.getTipoArrotondamento() == 1) {
            p_pt3.setText(R.string.displayArrot);
        }

        // Il tag di ogni pulsante contiene il valore nominale della banconota o moneta
        View.OnClickListener bancNoeListener = (View v) -> payWithCash(Double.parseDouble((String) v.getTag()));

        p_500.setOnClickListener(bancNoeListener);
        p_200.setOnClickListener(bancNoeListener);
        p_100.setOnClickListener(bancNoeListener);
        p_50.setOnClickListener(bancNoeListener);
        p_20.setOnClickListener(bancNoeListener);
        p_10.setOnClickListener(bancNoeListener);
        p_5.setOnClickListener(bancNoeListener);
        p_2.setOnClickListener(bancNoeListener);
        p_1.setOnClickListener(bancNoeListener);
        p_50cent.setOnClickListener(bancNoeListener);
        p_20cent.setOnClickListener(bancNoeListener);
        p_10cent.setOnClickListener(bancNoeListener);
        p_5cent.setOnClickListener(bancNoeListener);
        p_2cent.setOnClickListener(bancNoeListener);
        p_1cent.setOnClickListener(bancNoeListener);
    }

    /**
     * Closes the current sale as a preconto. The current total goes into paga10, and the sale is
     * marked completed and fiscally printed with movement type "PR".
     */
    public void completeOperationPreconto() {
        Venban venban = iPayment.getCurrentVenban();
        venban.setTipoPagamento(12);
        venban.setPaga10(getCurrentTotale());
        venban.setCompleted(true);
        venban.setFiscaleStampato(true);
        venban.setTipoMovimento("PR");
        // 0 means no customer is attached.
        venban.setIdCliente(clienteDaAssociare != null ? clienteDaAssociare.getId() : 0);
        // Only delivery or digital-menu orders are linked to the sale and sent to the delivery
        // update worker.
        if (iPayment.getCloudOrdini() != null && (iPayment.getCloudOrdini().hasOrdineDelivery()
                || iPayment.getCloudOrdini().hasOrdineMenuDigitale())) {
            new UpdateInConsegnaOrdineWorker(iPayment.getCloudOrdini(), mContext,
                    dbHandler, cassiere).execute();
            venban.setIdOrdine(iPayment.getCloudOrdini());
            venban.setDataMonitorProduzione(iPayment.getCloudOrdini().getDataMonitorProduzione());
        }
        // The sale is updated before the preconto is printed.
        iPayment.updateInContoCardPay(venban);
        launchStampaPreconto(venban);
    }

    private void pagamentoPreconto(double tot) {
        // The preconto uses the last sale number as its transaction number, and passes tot both as
        // amount to pay and as amount requested.
        resetDialogCassetto(tot, 0L);
        progressDialogCassetto.setNumtransaction(dbHandler.getLastVenbanNumber());
        progressDialogCassetto.setPreconto(true);
        final AbstractDrawerConfiguration configuration = pc.getDrawerConfiguration();
        new CassettoController(mContext, cassiere, progressDialogCassetto, tot, tot,
                new CassettoController.PagamentoListner() {
                    @Override
                    public void CompletePagamento(double totalInserted, double changeDue) {
                        // Fall-through is deliberate. For GLORY_CI5 and GLORY_CI10 the sale is
                        // closed only once isStampatoGlory() is true; otherwise the callback does
                        // nothing. Every other drawer model goes straight to the default branch.
                        switch (configuration.getModelloCassetto()) {
                            case GLORY_CI5:
                            case GLORY_CI10:
                                if (!iPayment.isStampatoGlory())
                                    break;
                            default:
                                // Clears the Glory flag before closing, so the next transaction
                                // starts with it false.
                                iPayment.setGloryStampato(false);
                                // Sets the remaining sale total to amount due minus amount
                                // inserted, rounded half-up to 2 decimals. For example, 12.50 due
                                // and 20.00 inserted gives -7.50.
                                iPayment.updateTotaleVendita(Precision.round(progressDialogCassetto.getImportToPaid() - progressDialogCassetto.getImportInserted(), 2, BigDecimal.ROUND_HALF_UP));
                                if(iPayment.isDialogCassettoShowing())
                                    progressDialogCassetto.dismiss();
                                completeOperationPreconto();

                                // The change receipt is printed only when change is actually due.
                                if (changeDue > 0)
                                    new StampaInfoDrawerWorker(mContext, changeDue, progressDialogCassetto.getNumtransaction(), TypeOperationStampaDrawer.RESTO).execute();
                        }
                    }

                    @Override
                    public void ErrorPagamento(String message, DialogType type, boolean errorSoftware) {
                        // On a software error, retry closes the progress dialog and restarts the
                        // whole preconto with the same total. Cancel only closes the dialog. Both
                        // reset the Glory flag.
                        if (errorSoftware) {
                            ConfirmDialog confirmDialog = new ConfirmDialog(mContext, R.string.warning);
                            confirmDialog.setSubtitle(message);
                            confirmDialog.setPositiveButton(R.string.retry, (View v) -> {
                                progressDialogCassetto.dismiss();
                                iPayment.setGloryStampato(false);
                                pagamentoPreconto(tot);
                            });
                            confirmDialog.setNegativeButton(R.string.cancel, (View v) -> {
                                MessageController.generateMessage(mContext, DialogType.INFO, R.string.operationCancel);
                                progressDialogCassetto.dismiss();
                                iPayment.setGloryStampato(false);
                            });
                            confirmDialog.show();
                        } else {
                            if(iPayment.isDialogCassettoShowing())
                                progressDialogCassetto.dismiss();
                            MessageController.generateMessage(mContext, type, message);
                        }
                    }

                    @Override
                    public void CancelPagamento() {
                        if(iPayment.isDialogCassettoShowing())
                            progressDialogCassetto.dismiss();
                        MessageController.generateMessage(mContext, DialogType.INFO, R.string.operationCancel);
                    }

                    @Override
                    public void CassettoNonPronto() {
                        if(iPayment.isDialogCassettoShowing())
                            progressDialogCassetto.dismiss();
                        MessageController.generateMessage(mContext, DialogType.INFO, R.string.drawerChecking);
                    }

                    @Override
                    public void RimuovereMonete() {
                        // Any change popup already showing is closed first, so only one is on
                        // screen at a time.
                        if (iPayment.getCustomPopResto() != null && iPayment.getCustomPopResto().isShowing())
                            iPayment.getCustomPopResto().dismiss();
                        iPayment.setCustomPopResto(new CustomPopupWindow(mContext, R.string.warning, R.string.removeRestBeforeNewTransaction, 2000));
                        iPayment.getCustomPopResto().showAtLocation(getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
                    }

                    @Override
                    public void ShowPopUpMessage(String title, View.OnClickListener listener) {
                        iPayment.showCustomPopUp(new CustomPopupWindow(mContext, getResources().getString(R.string.warning), title, 0, listener, DialogType.WARNING));
                    }

                    @Override
                    public void ResetCassetto(boolean resetError) {
                        // With resetError the cashier is sent to the drawer features dialog to
                        // reset the device. Without it the progress dialog is only closed.
                        if (resetError) {
                            View.OnClickListener positiveListener = (View v) -> {
                                DrawerFeaturesDialog drawerFeaturesDialog = new DrawerFeaturesDialog(mContext, cassiere);
                                drawerFeaturesDialog.show();
                            };
                            CustomPopupWindow pop = new CustomPopupWindow(mContext, R.string.warning, R.string.checkDrawerAndReset, 0, positiveListener, DialogType.ERROR);
                            pop.showAtLocation(getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
                        } else {
                            if(iPayment.isDialogCassettoShowing())
                                progressDialogCassetto.dismiss();
                        }
                    }

                    @Override
                    public ArrayList<CashlogyModels.Payment> UpdatePagamento() {
                        return updateTotalAmountDepositLogy();
                    }
                }, true);
    }

    /**
     * Uses the payment's own description as the grouping key.
     */
    private double addPaymentTicket(ArgenteaPayment payment) {
        return addPaymentTicket(payment, payment.getDescrizione());
    }

    /**
     * Electronic payments are grouped by description. A new entry is added only when the existing
     * structure reports none still open, then the open entry receives this ticket result. The
     * return value is the running total for that description.
     */
    private double addPaymentTicket(ArgenteaPayment payment, String descrizione) {
        if (!electronicPaymentsPaid.containsKey(descrizione)) {
            electronicPaymentsPaid.put(descrizione, ElectronicPaymentStructure.Instance(false, true));
        } else if (!electronicPaymentsPaid.get(descrizione).checkNotPayedItem()) {
            electronicPaymentsPaid.get(descrizione).addPayment(false);
        }
        electronicPaymentsPaid.get(descrizione).updateNotPayedItem(new PaymentPosResult("OK", "DEMATERILIZZAZIONE", "", payment.getNumOfTicket(), payment.getImportoTotale()));
        return electronicPaymentsPaid.get(descrizione).getTotalePayed();
    }
}
