package it.brasabex.mobipos.dialogs.banco;

import android.content.Context;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.gridlayout.widget.GridLayout;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.CassettoController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.PosController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.choice.SatisPayChoiceDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomPopupWindow;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.dialogs.custom.FragmentCustomDialog;
import it.brasabex.mobipos.dialogs.drawer.DrawerFeaturesDialog;
import it.brasabex.mobipos.dialogs.drawer.ProgressCustomDialogCassetto;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.FilterMovTavolo;
import it.brasabex.mobipos.evalue.TypeOperationStampaDrawer;
import it.brasabex.mobipos.gui.PayFunctionButton;
import it.brasabex.mobipos.gui.PaymentButton;
import it.brasabex.mobipos.interfaces.banco.IPayment;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.ItemInvoicePrintable;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.configurazione.drawer.AbstractDrawerConfiguration;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentStructure;
import it.brasabex.mobipos.models.epayment.PaymentPosResult;
import it.brasabex.mobipos.models.formepagamento.FormePagamentoAbstract;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.workers.drawers.StampaInfoDrawerWorker;
import it.brasabex.mobipos.workers.epayments.satispay.CreatePaymentSatispayWorker;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Payment dialog for the counter sale. It also runs the invoice flows that collect through POS,
 * Satispay or the cash drawer and then book and print the invoice.
 */
public class PaymentsDialog extends FragmentCustomDialog {

    private Context mContext;
    private PayFunctionButton btLotteria;
    private ImageButton p_1;
    private ImageButton p_2;
    private ImageButton p_5;
    private ImageButton p_10;
    private ImageButton p_20;
    private ImageButton p_50;
    private ImageButton p_100;
    private ImageButton p_200;
    private ImageButton p_500;
    private ImageButton p_1cent;
    private ImageButton p_2cent;
    private ImageButton p_5cent;
    private ImageButton p_10cent;
    private ImageButton p_20cent;
    private ImageButton p_50cent;
    private ImageButton btnCloseWithoutPrint;
    private Button pSum;
    private TextView pt1, pt2, totalOnFly;

    private SparseArray<PaymentButton> formePagamento;
    private SparseArray<SparseArray<PaymentButton>> sottoFormePagamento;

    private ProgressCustomDialogCassetto progressDialogCassetto;
    private DBHandler dbHandler;

    private Cliente clienteDaAssociare = null;
    private HashMap<String, ElectronicPaymentStructure> electronicPaymentsPaid;
    private CustomProgressDialog progressPos;

    private PuntoCassa pc;

    private IPayment iPayment;
    private GridLayout gridPayment, gridSubPayment;

    private Cassiere cassiere;

    private ActivationObject ao;

    /**
     * Collects the total through a Satispay QR worker. On success it records the result under the
     * payment key and sends the invoice to print. Error and cancel both go to
     * manageErrorPaymentPos.
     */
    private void launchFatturaQrSatisPay(String payment, double totale, ItemInvoicePrintable itemInvoicePrintable){
        // An already visible progress dialog is reused with a new message, so a second one is not
        // stacked over it.
        if (progressPos != null && progressPos.isShowing())
            progressPos.setMessage("Attendere pagamento satispay!");
        else {
            progressPos = new CustomProgressDialog(mContext, "Attendere", "Attendere pagamento satispay!");
            progressPos.show();
        }
        CreatePaymentSatispayWorker worker = new CreatePaymentSatispayWorker(mContext, totale, progressPos, new PosController.PagamentoListner() {
            @Override
            public void CompletePagamento(double ton, PaymentPosResult paymentOject) {
                progressPos.dismiss();

                // The caller has usually put a not-yet-paid marker under this key already, so the
                // update branch is the normal path. The put branch covers a key that is absent.
                if (!electronicPaymentsPaid.containsKey(payment))
                    electronicPaymentsPaid.put(payment, ElectronicPaymentStructure.Instance(true, paymentOject, false));
                else
                    electronicPaymentsPaid.get(payment).updateNotPayedItem(paymentOject);

                // The invoice receives the whole map, so every electronic payment made so far is
                // printed.
                itemInvoicePrintable.setElectronicPaymentsPaid(electronicPaymentsPaid);
                SendInvoiceToPrinter(pc, itemInvoicePrintable);
            }

            @Override
            public void ErrorPagamento(String tid, String merchantID, boolean disponibile) {
                progressPos.dismiss();
                manageErrorPaymentPos(true, tid, merchantID, payment, totale, 0d, 0d);
            }

            @Override
            public void CancelPagamento(String tid) {
                progressPos.dismiss();
                manageErrorPaymentPos(false, tid, getResources().getString(R.string.transactionCancel), payment, totale, 0d, 0d);
            }
        });
        worker.execute();
    }

    /**
     * With split payment only the taxable amount of the in-conto rows is charged. Otherwise the
     * full counter total in conto is charged.
     */
    void launchFatturaSatispay(String payment, ItemInvoicePrintable itemInvoicePrintable){
        //incassare
        double totale = (itemInvoicePrintable.isSplitPayment())? iPayment.getTotaleImponibile(FilterMovTavolo.INCONTO) : iPayment.getTotaleBancoInConto();

        // aggiungo a pagati per marcare il conto
        electronicPaymentsPaid.put(payment, ElectronicPaymentStructure.Instance(false, false));

        // The marker entry is already in the map at this point, whichever branch follows.
        switch (pc.getTypeSatispayFattura()){
            case NONE:
                MessageController.generateMessage(mContext, DialogType.WARNING, "Si prega di configurare la modalità di pagamento!");
                return;
            case QRCODE:
                launchFatturaQrSatisPay(payment, totale, itemInvoicePrintable);
                return;
            case LISTA_PAGAMENTI:
                launchFatturaListaSatisPay(payment, totale, itemInvoicePrintable);
                return;
            // This is the only case that leaves the switch and reaches the choice dialog. The
            // other cases return.
            case LISTA_OR_QR_CODE:
                break;
            default:
                return;
        }

        SatisPayChoiceDialog selected = new SatisPayChoiceDialog(mContext);
        selected.setOnDismissListener(di -> {
            // 0 chooses list payment and 1 chooses QR. Any other value, such as closing the dialog
            // without a choice, is handled as an error with zero amounts.
            switch (selected.getSelected()){
                case 0:
                    launchFatturaListaSatisPay(payment, totale, itemInvoicePrintable);
                    break;
                case 1:
                    launchFatturaQrSatisPay(payment, totale, itemInvoicePrintable);
                    break;
                default:
                    manageErrorPaymentPos(false, false,"", "", payment, totale, 0d, 0d);
                    break;
            }
        });

        selected.show();
    }

    /**
     * Same amount rule as the Satispay flow. The marker is put before the POS call so the bill is
     * flagged while the terminal works.
     */
    private void pagamentoFatturaPos(String payment, ItemInvoicePrintable itemInvoicePrintable){
        //incassare
        double totale = (itemInvoicePrintable.isSplitPayment())? iPayment.getTotaleImponibile(FilterMovTavolo.INCONTO) : iPayment.getTotaleBancoInConto();

        // visualizzo messaggio all'utente di progressione e lancio il pagamento POS
        progressPos = new CustomProgressDialog(mContext, R.string.waiting, R.string.startPosPayment);
        progressPos.show();

        // aggiungo a pagati per marcare il conto
        electronicPaymentsPaid.put(payment, ElectronicPaymentStructure.Instance(false, false));

        // The sale id and activation object are passed so the POS call is tied to the current
        // sale.
        PosController.posPayment(payment, mContext, pc, progressPos, totale, new PosController.PagamentoListner() {

            @Override
            public void CompletePagamento(double ton, PaymentPosResult paymentOject) {
                if (!electronicPaymentsPaid.containsKey(payment))
                    electronicPaymentsPaid.put(payment, ElectronicPaymentStructure.Instance(true, paymentOject, false));
                else
                    electronicPaymentsPaid.get(payment).updateNotPayedItem(paymentOject);

                itemInvoicePrintable.setElectronicPaymentsPaid(electronicPaymentsPaid);
                SendInvoiceToPrinter(pc, itemInvoicePrintable);
            }

            @Override
            public void ErrorPagamento(String tid, String merchantID, boolean disponibile) {
                manageErrorPaymentPos(true, tid, merchantID, payment, totale, 0d, 0);
            }

            @Override
            public void CancelPagamento(String tid) {
                manageErrorPaymentPos(false, tid, getResources().getString(R.string.transactionCancel), payment, totale, 0d, 0d);
            }
        }, iPayment.getCurrentVenban().getId(), ao);
    }


    /**
     * Cash drawer flow for the invoice. The amount to pay is passed both as the due amount and as
     * the expected amount.
     */
    private void pagamentoFatturaCassetto(ItemInvoicePrintable itemInvoicePrintable){
        double importoDaPagare = (itemInvoicePrintable.isSplitPayment())? iPayment.getTotaleImponibile(FilterMovTavolo.INCONTO) : iPayment.getTotaleBancoInConto();
        final AbstractDrawerConfiguration configuration = pc.getDrawerConfiguration();
        // Rebuilds the drawer progress dialog before the transaction number and invoice data are
        // set on it.
        resetDialogCassetto(importoDaPagare, 0d);
        //Imposto le informazioni di stampa
        progressDialogCassetto.setNumtransaction(dbHandler.getLastVenbanNumber());
        progressDialogCassetto.setItemInvoicePrintable(itemInvoicePrintable);
        // The Glory printed flag is cleared before each attempt. Otherwise a completion left over
        // from an earlier attempt would pass the check below.
        iPayment.setGloryStampato(false);
        new CassettoController(mContext, cassiere, progressDialogCassetto, importoDaPagare, importoDaPagare, new CassettoController.PagamentoListner() {
            @Override
            public void CompletePagamento(double numeroriga, double resto) {
                // GLORY_CI5 and GLORY_CI10 ignore completion until the printed flag is set. They
                // then fall through to default, since there is no break.
                switch (configuration.getModelloCassetto()){
                    case GLORY_CI5: case GLORY_CI10:
                        if(!iPayment.isStampatoGlory()){
                            return;
                        }
                    default:
                        iPayment.setGloryStampato(false);
                        // The remaining amount is due minus inserted, rounded half up to 2
                        // decimals. Example: 12.50 due and 10.00 inserted gives 2.50.
                        iPayment.updateTotaleVendita(Precision.round(progressDialogCassetto.getImportToPaid() - progressDialogCassetto.getImportInserted(), 2, BigDecimal.ROUND_HALF_UP));
                        if(iPayment.isDialogCassettoShowing())
                            progressDialogCassetto.dismiss();
                        SendInvoiceToPrinter(pc, itemInvoicePrintable);
                        //Stampo resto se necessario
                        if(resto > 0){
                            new StampaInfoDrawerWorker(mContext, resto, progressDialogCassetto.getNumtransaction(), TypeOperationStampaDrawer.RESTO).execute();
                        }
                        break;
                }
            }
            @Override
            public void ErrorPagamento(String messaggio, DialogType tipomessaggio, boolean note) {
                if (note) {
                    ConfirmDialog dialogErrore = new ConfirmDialog(mContext, getResources().getString(R.string.warning), messaggio);
                    // Retry closes the drawer dialog, clears the flag and starts the whole flow
                    // again with a fresh controller.
                    dialogErrore.setPositiveButton(R.string.retry, view -> {
                        progressDialogCassetto.dismiss();
                        iPayment.setGloryStampato(false);
                        pagamentoFatturaCassetto(itemInvoicePrintable);
                    });
                    dialogErrore.setNegativeButton(R.string.cancel, v -> {
                        MessageController.generateMessage(mContext, DialogType.INFO, R.string.operationCancel);
                        progressDialogCassetto.dismiss();
                        iPayment.setGloryStampato(false);
                    });
                    dialogErrore.show();
                } else {
                    if(iPayment.isDialogCassettoShowing())
                        progressDialogCassetto.dismiss();
                    MessageController.generateMessage(mContext, tipomessaggio, messaggio);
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
                if(iPayment.isDialogCassettoShowing()) {
                    progressDialogCassetto.dismiss();
                }
                MessageController.generateMessage(mContext, DialogType.INFO, R.string.drawerChecking);
            }

            @Override
            public void RimuovereMonete() {
                // Any coin-removal popup still showing is closed first, so only one is on screen.
                if(iPayment.getCustomPopResto() != null && iPayment.getCustomPopResto().isShowing())
                    iPayment.getCustomPopResto().dismiss();
                iPayment.setCustomPopResto(new CustomPopupWindow(mContext, R.string.warning, R.string.removeRestBeforeNewTransaction, 2000));
                iPayment.getCustomPopResto().showAtLocation(PaymentsDialog.this.getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
            }

            @Override
            public void ResetCassetto(boolean ripetiOperazione) {
                if(ripetiOperazione) {
                    // With ripetiOperazione the popup stays until tapped, and the tap opens the
                    // drawer features dialog. Without it only the progress dialog is closed.
                    View.OnClickListener clickListener = v -> new DrawerFeaturesDialog(mContext, cassiere).show();
                    new CustomPopupWindow(mContext, R.string.warning, R.string.checkDrawerAndReset, 0, clickListener, DialogType.ERROR)
                            .showAtLocation(PaymentsDialog.this.getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
                }
                else {
                    if(iPayment.isDialogCassettoShowing()){
                        progressDialogCassetto.dismiss();
                    }
                }
            }

            @Override
            public void ShowPopUpMessage(String stringMessage, View.OnClickListener clickListener) {
                new CustomPopupWindow(mContext, getResources().getString(R.string.warning), stringMessage, 1500, clickListener, DialogType.WARNING)
                        .showAtLocation(PaymentsDialog.this.getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
            }

        }, true);
    }

    /**
     * Books the sale as an invoice and then prints it. When booking fails (-1) or the sale cannot
     * be reloaded, nothing is printed and nothing is reported.
     */
    public void SendInvoiceToPrinter(PuntoCassa puntoCassa, ItemInvoicePrintable itemInvoicePrintable){
        long id = VenbanToInvoice();
        if (id != -1) {
            Venban venban = dbHandler.getVenbanByIdVenban(id);
            if (venban != null) {
                // Printing needs both a configured invoice model (id not 0) and at least one copy.
                // Otherwise the operation completes without printing.
                if (puntoCassa.getIdModelloFattura() != 0 && itemInvoicePrintable.getNumeroCopieFattura() > 0) {
                    stampaFattura(itemInvoicePrintable, venban);
                } else {
                    completeOperationFattura(venban, itemInvoicePrintable);
                }
            }
        }
    }

    /**
     * funzione che quando crea una fattura lo paga in automatico facendolo comparire come pagato
     * @return id_venban
     */
    private long VenbanToInvoice(){
        // -1 is the shared failure value, and SendInvoiceToPrinter checks for it.
        if (!controllaScontrinoParlante())
            return -1;

        Venban v = iPayment.getCurrentVenban();
        // 0 means no customer is linked.
        v.setIdCliente((this.clienteDaAssociare != null)? this.clienteDaAssociare.getId() : 0);
        // The whole total is moved onto Paga10 and Paga1 is cleared, so the sale reads as fully
        // paid.
        v.setPaga1(0);
        v.setPaga10(v.getTotale());

        // The id is returned only when the database update succeeds.
        return dbHandler.updateVenbanById(v) ? v.getId() : -1;
    }

    /**
     * A primary payment's value is the sum of its positive sub-payment amounts. Example: 5.00, 0
     * and 3.50 give 8.50. With no positive amount the button is reset. A sub map must exist for
     * this id.
     */
    private void calcolaValoreFormaPagamentoPrimaria(int idFormaPagamentoPrimaria){
        SparseArray<PaymentButton> subFPA = sottoFormePagamento.get(idFormaPagamentoPrimaria);

        double money = 0;
        // SparseArray.get takes a key, so this loop reads every entry only when the sub buttons
        // are keyed 0 to size-1.
        for (int i = 0; i < subFPA.size(); i++)
            if (subFPA.get(i).getMoney() > 0) {
                money += subFPA.get(i).getMoney();
            }

        PaymentButton ptb = formePagamento.get(idFormaPagamentoPrimaria);
        if (money > 0)
            ptb.setMoney(money);
        else
            ptb.resetPayment();
    }

    /**
     * gestisce il click su una forma di pagamento
     * @param fpa forma di pagamento che si vuole pagare
     * @return true se può procedere con il pagamento
     */
    private boolean paymentFpClickListiner(TextView v, FormePagamentoAbstract fpa){
        if (!controllaScontrinoParlante())
            return false;

        // An empty field counts as 0.
        double importo = Utils.zeroIfNullOrEmpty(v.getText().toString());

        //Incremento numero operazioni
        if (importo == 0)
            fpa.setQty(Integer.parseInt((String)pSum.getTag()));
        else
            fpa.setQty(fpa.getQty() + Integer.parseInt((String)pSum.getTag()));
        // The multiplier applies to one click only.
        resetSumButton();

        // With no digits typed, equal pt1 and pt2, and an empty field, the field is filled with
        // the current total. With no digits and different pt1 and pt2, pt2's value is added.
        // Otherwise the typed digits are added.
        if (isEmptyDigit() && pt1.getText().toString().equalsIgnoreCase(pt2.getText().toString()) && importo == 0)
            v.setText(Utils.decimalFormat(getCurrentTotale()));
        else if (isEmptyDigit() && !pt1.getText().toString().equalsIgnoreCase(pt2.getText().toString())) {
            v.setText(Utils.decimalFormat(importo + Utils.zeroIfNullOrEmpty(pt2.getText().toString())));
            totalOnFly.setText("");
        }else {
            v.setText(Utils.decimalFormat(importo + getTotaleOnDigit()));
            totalOnFly.setText("");
        }
        return true;
    }

    /**
     * Keep this list in step with enable().
     */
    private void disable(){
        btnCloseWithoutPrint.setEnabled(false);
        btLotteria.setEnabled(false);
        p_1.setEnabled(false);
        p_2.setEnabled(false);
        p_5.setEnabled(false);
        p_10.setEnabled(false);
        p_20.setEnabled(false);
        p_50.setEnabled(false);
        p_100.setEnabled(false);
        p_500.setEnabled(false);
        p_200.setEnabled(false);
        p_1cent.setEnabled(false);
        p_2cent.setEnabled(false);
        p_5cent.setEnabled(false);
        p_10cent.setEnabled(false);
        p_20cent.setEnabled(false);
        p_50cent.setEnabled(false);
        for (int i = 0; i < gridPayment.getChildCount(); i++)
            gridPayment.getChildAt(i).setEnabled(false);

        for (int i = 0; i < gridSubPayment.getChildCount(); i++)
            gridSubPayment.getChildAt(i).setEnabled(false);
    }

    private void enable(){
        btnCloseWithoutPrint.setEnabled(true);
        btLotteria.setEnabled(true);
        p_1.setEnabled(true);
        p_2.setEnabled(true);
        p_5.setEnabled(true);
        p_10.setEnabled(true);
        p_20.setEnabled(true);
        p_50.setEnabled(true);
        p_100.setEnabled(true);
        p_500.setEnabled(true);
        p_200.setEnabled(true);
        p_1cent.setEnabled(true);
        p_2cent.setEnabled(true);
        p_5cent.setEnabled(true);
        p_10cent.setEnabled(true);
        p_20cent.setEnabled(true);
        p_50cent.setEnabled(true);
        for (int i = 0; i < gridPayment.getChildCount(); i++)
            gridPayment.getChildAt(i).setEnabled(true);

        for (int i = 0; i < gridSubPayment.getChildCount(); i++)
            gridSubPayment.getChildAt(i).setEnabled(true);

        // Runs after everything is enabled, so it can disable payments again where the order rules
        // require it.
        checkPaymentEnabledByOrdine();
    }

}
