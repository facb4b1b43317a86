package it.brasabex.mobipos.dialogs.banco;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.gridlayout.widget.GridLayout;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.SatispayListDialog;
import it.brasabex.mobipos.dialogs.choice.FatElettricPaymentChoiceDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomOperationDialog;
import it.brasabex.mobipos.dialogs.custom.FragmentCustomDialog;
import it.brasabex.mobipos.dialogs.drawer.ProgressCustomDialogCassetto;
import it.brasabex.mobipos.dialogs.ftpa.CreaFatturaDialog;
import it.brasabex.mobipos.epayments.satispay.SatisPayController;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.gui.PayFunctionButton;
import it.brasabex.mobipos.gui.PaymentButton;
import it.brasabex.mobipos.interfaces.banco.IPayment;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ItemInvoicePrintable;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.cards.payment.ItemPagamentoCards;
import it.brasabex.mobipos.models.cassetto.CassettoPaymentStructure;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentStructure;
import it.brasabex.mobipos.models.epayment.PaymentPosResult;
import it.brasabex.mobipos.models.formepagamento.FormaPagamentoOne;
import it.brasabex.mobipos.models.formepagamento.FormaPagamentoTwo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.workers.epayments.satispay.UpdatePaymentSatispayWorker;
import it.brasabex.utilslibrary.Utils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class PaymentsDialog extends FragmentCustomDialog {
    private Context mContext;

    private boolean firstDigit;
    private boolean sumButtonClicked;
    private double importoBaseSumButton, tmpTotale;
    private DBHandler dbHandler;
    private IPayment iPayment;

    private PuntoCassa pc;
    private Cassiere cassiere;

    private TextView pt1, pt2, p_pt2;
    private GridLayout gridSubPayment;
    private ImageButton btnPagamentiPos;

    private Button pSum;

    private PaymentButton btAssegni, btCarte, btContanti, btCredito, btPrepagate, btGiftCard, btSatispayArgentea,btCreditoFattura, btSelected;
    private SparseArray<PaymentButton> formePagamento;
    private SparseArray<SparseArray<PaymentButton>> sottoFormePagamento;
    private TextView totalOnFly;
    private ItemPagamentoCards itemCards;

    private ProgressCustomDialogCassetto progressDialogCassetto;
    private PayFunctionButton btScontrinoParlante,btNote, btLotteria, btDemBuoni, btScontrinoDigitale;

    private HashMap<String, ElectronicPaymentStructure> electronicPaymentsPaid;
    private CassettoPaymentStructure cassettoPaymentPaid;

    /**
     * Before running onClickListener, any Satispay payment already collected in this dialog has to
     * be cancelled or refunded. Only the first electronic item's Satispay id is sent for each
     * payment form.
     */
    private void checkDeletePayment(final View.OnClickListener onClickListener) {
        if (!electronicPaymentsPaid.isEmpty()){
            ArrayList<String> lstIdPaymentSatispay = new ArrayList<>();
            if (formePagamento != null)
                for (int k = 0; k < formePagamento.size(); k++) {
                    int key = formePagamento.keyAt(k);
                    PaymentButton pBtnFormePagamento = formePagamento.get(key);
                    FormaPagamentoOne fpagamento = (FormaPagamentoOne) pBtnFormePagamento.getTag();
                    // Only Satispay forms with at least one paid item are sent for cancellation.
                    // Unpaid or non-Satispay entries fall through to the plain unlock path below.
                    if (fpagamento.isSatispay() && electronicPaymentsPaid.containsKey(fpagamento.getDescrizione()) && electronicPaymentsPaid.get(fpagamento.getDescrizione()).checkAlmostOnePayedItem())
                        lstIdPaymentSatispay.add(electronicPaymentsPaid.get(fpagamento.getDescrizione()).getElectronicPaymentItems().get(0).getPaymentPosResult().getIdPaymentSatispay());
                }
            if (sottoFormePagamento != null)
                for (int k = 0; k < sottoFormePagamento.size(); k++) {
                    SparseArray<PaymentButton> formePagamentoSecondarie = sottoFormePagamento.valueAt(k);
                    for (int j = 0; j < formePagamentoSecondarie.size(); j++) {
                        PaymentButton pBtnFormePagamento = formePagamentoSecondarie.get(j);
                        FormaPagamentoTwo fpagamento = (FormaPagamentoTwo) pBtnFormePagamento.getTag();
                        if (fpagamento.isSatispay() && electronicPaymentsPaid.containsKey(fpagamento.getDescrizione()) && electronicPaymentsPaid.get(fpagamento.getDescrizione()).checkAlmostOnePayedItem())
                            lstIdPaymentSatispay.add(electronicPaymentsPaid.get(fpagamento.getDescrizione()).getElectronicPaymentItems().get(0).getPaymentPosResult().getIdPaymentSatispay());
                    }
                }
            if (!lstIdPaymentSatispay.isEmpty()) {
                ConfirmDialog confirmDialog = new ConfirmDialog(mContext, R.string.warning, R.string.satispayPaymentClose);
                // The listener runs only after the worker reports 200 and the success message is
                // closed. On any other code, or on Cancel, nothing is reset and the card locks
                // stay.
                confirmDialog.setPositiveButton(R.string.yesnext, view -> new UpdatePaymentSatispayWorker(mContext, lstIdPaymentSatispay, SatisPayController.PaymentAction.CANCEL_OR_REFUND, (idError, msgError) -> {
                    if (idError == 200) {
                        MessageController.generateMessage(mContext, DialogType.SUCCESS, msgError, view1 -> {
                            if (itemCards.removeLockCards(getContext(), onClickListener))
                                onClickListener.onClick(view1);
                        });
                    } else {
                        MessageController.generateMessage(mContext, DialogType.ERROR, msgError);
                    }
                }).execute());
                confirmDialog.setNegativeButton(R.string.cancel, null);
                confirmDialog.show();
                // Returning here keeps the unlock-and-continue step below from running before the
                // refund outcome is known.
                return;
            }
        }

        // When removeLockCards returns true, the listener is called here with a null view.
        // Listeners must not rely on the view argument.
        if (itemCards.removeLockCards(getContext(), onClickListener))
            onClickListener.onClick(null);
    }

    /**
     * A lottery code is accepted only when every amount entered uses an ECR code 4 form. If
     * isFromCodice is false and no lottery code is set, this always returns true. On rejection the
     * lottery code is cleared and all payments are reset.
     */
    private boolean validaImportiCodiceLotteria(boolean isFromCodice) {
        // Any amount in cash, credit, cheques or invoice credit goes straight to rejection. The
        // loops below then look for other non-electronic amounts.
        if ((!isFromCodice && btLotteria.isValueEmpty()) || (btContanti.isTextEmpty() && btCredito.isTextEmpty() && btAssegni.isTextEmpty()&& btCreditoFattura.isTextEmpty())) {
            if (formePagamento != null)
                for (int k = 0; k < formePagamento.size(); k++) {
                    int key = formePagamento.keyAt(k);
                    PaymentButton pBtnFormePagamento = formePagamento.get(key);
                    FormaPagamentoOne fpagamento = (FormaPagamentoOne) pBtnFormePagamento.getTag();
                    // Primary forms that have secondary forms are skipped here. Their amounts live
                    // on the secondary buttons, which are checked in the next loop.
                    if ((fpagamento.getFormePagamentoSecondarie() == null || fpagamento.getFormePagamentoSecondarie().isEmpty())
                            && fpagamento.getCodiceEcr() != 4 && (isFromCodice || !btLotteria.isValueEmpty()) && pBtnFormePagamento.getMoney() != 0) {
                        resetPagamenti();
                        btLotteria.setValue(null);
                        MessageController.generateMessage(mContext, DialogType.INFO, R.string.warning, R.string.lotteriaOnlyWithElettronic);
                        return false;
                    }
                }
            if (sottoFormePagamento != null)
                for (int k = 0; k < sottoFormePagamento.size(); k++) {
                    SparseArray<PaymentButton> formePagamentoSecondarie = sottoFormePagamento.valueAt(k);
                    for (int j = 0; j < formePagamentoSecondarie.size(); j++) {
                        PaymentButton pBtnFormePagamento = formePagamentoSecondarie.get(j);
                        FormaPagamentoTwo fpagamento = (FormaPagamentoTwo) pBtnFormePagamento.getTag();
                        if (fpagamento.getCodiceEcr() != 4 && (isFromCodice || !btLotteria.isValueEmpty()) && pBtnFormePagamento.getMoney() != 0) {
                            resetPagamenti();
                            btLotteria.setValue(null);
                            MessageController.generateMessage(mContext, DialogType.INFO, R.string.warning, R.string.lotteriaOnlyWithElettronic);
                            return false;
                        }
                    }
                }
        } else {
            // Reached only when a lottery code is involved and at least one of cash, credit,
            // cheques or invoice credit holds a value.
            btLotteria.setValue(null);
            resetPagamenti();
            MessageController.generateMessage(mContext, DialogType.INFO, R.string.warning, R.string.lotteriaOnlyWithElettronic);
            return false;
        }
        return true;
    }

    /**
     * Sets the selected button's amount. A typed amount is added to currentParzialeCarte, e.g.
     * 10.00 already on cards plus 5.00 typed gives 15.00. With no typed amount, the full current
     * total is used when pt2 still equals pt1. Otherwise the remaining pt2 amount is added.
     */
    private void updateFormaPayment(double currentParzialeCarte) {
        String totalText = totalOnFly.getText().toString().trim();
        // Zero is checked both in the locale's decimal format and as "0.00", so either form counts
        // as no input.
        if (!totalText.isEmpty() && !totalText.equalsIgnoreCase(Utils.decimalFormat(0)) && !totalText.equalsIgnoreCase("0.00"))
            btSelected.setMoney(currentParzialeCarte + getTotaleOnDigit());
        else
            btSelected.setMoney(pt2.getText().toString().trim().equalsIgnoreCase(pt1.getText().toString().trim()) ? getCurrentTotale() : (currentParzialeCarte + Utils.zeroIfNullOrEmpty(pt2.getText().toString())));
    }

    /**
     * Puts the sum button back in its idle state: the "+" label, tag "0", and no accumulated base
     * or temporary total.
     */
    private void resetSumButton() {
        this.tmpTotale = 0;
        this.sumButtonClicked = false;
        pSum.setText("+");
        pSum.setTextSize(20);
        this.importoBaseSumButton = 0.0;
        pSum.setTag("0");
        firstDigit = false;
    }

    /**
     * The whole reset runs inside checkDeletePayment's callback. If the user declines the Satispay
     * refund, or the refund fails, no button or total is reset.
     */
    private void resetPagamenti() {
        MainLogger.getInstance(mContext).writeLog(cassiere, "CLICK RESET PAGAMENTI ");
        checkDeletePayment(rs -> {
            resetSumButton();
            btSatispayArgentea.resetPayment();
            btGiftCard.resetPayment();
            btPrepagate.resetPayment();
            btContanti.resetPayment();
            btCarte.resetPayment();
            btAssegni.resetPayment();
            btCredito.resetPayment();
            btCreditoFattura.resetPayment();
            totalOnFly.setText("");
            itemCards.clear();
            if (formePagamento != null)
                for (int k = 0; k < formePagamento.size(); k++) {
                    int key = formePagamento.keyAt(k);
                    PaymentButton pBtnFormePagamento = formePagamento.get(key);
                    pBtnFormePagamento.resetPayment();
                    FormaPagamentoOne fpagamentoUno = (FormaPagamentoOne) pBtnFormePagamento.getTag();
                    fpagamentoUno.resetTaglioMinimo();
                    formePagamento.put(key, pBtnFormePagamento);
                }
            if (sottoFormePagamento != null)
                for (int k = 0; k < sottoFormePagamento.size(); k++) {
                    int key = sottoFormePagamento.keyAt(k);
                    SparseArray<PaymentButton> formePagamentoSecondarie = sottoFormePagamento.get(key);
                    for (int j = 0; j < formePagamentoSecondarie.size(); j++) {
                        PaymentButton pBtnFormePagamento = formePagamentoSecondarie.get(j);
                        FormaPagamentoTwo fpagamentoDue = (FormaPagamentoTwo) pBtnFormePagamento.getTag();
                        fpagamentoDue.resetTaglioMinimo();
                        pBtnFormePagamento.resetPayment();
                    }
                    sottoFormePagamento.put(key, formePagamentoSecondarie);
                }
            // The sub-payment grid is emptied, so any secondary buttons it showed have to be added
            // again before they are visible.
            gridSubPayment.removeAllViews();

            // New instances are created instead of clearing the old ones. Anything that already
            // holds the old map, such as an invoice built earlier, keeps its entries.
            electronicPaymentsPaid = new HashMap<>();
            cassettoPaymentPaid = new CassettoPaymentStructure();

            // After a reset, the remaining amount in pt2 equals the current total.
            // updateFormaPayment relies on this when it compares pt2 with pt1.
            pt2.setText(Utils.decimalFormat(getCurrentTotale()));
            p_pt2.setText(R.string.pym_03);
            enable();
        });
    }

    /**
     * Clearing the lottery tag and storing a code here are separate steps. The new code is written
     * only when the length check and fiscal-code check pass.
     */
    private void letturaCodiceFiscale() {
        btLotteria.setTag(null);
        final CustomOperationDialog customOperationDialog = new CustomOperationDialog(mContext);
        customOperationDialog.setTitle(R.string.pym_04);
        customOperationDialog.setMessage(R.string.insertCFPIVA);
        final EditText editText = new EditText(mContext);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        customOperationDialog.setView(editText);
        customOperationDialog.setPositiveButton(R.string.c5, view -> {
            // Accepted lengths are 11 or 16 characters. The length filter below stops input at 16.
            if (editText.getText().toString().trim().length() == 11 || editText.getText().toString().length() == 16) {
                String errorCodiceFiscale = Utils.ValidateCodiceFiscale(editText.getText().toString().trim());
                // A fiscal-code validation error blocks the value only for 16-character input.
                if (!errorCodiceFiscale.trim().isEmpty() && editText.getText().toString().trim().length() == 16) {
                    MessageController.generateMessage(mContext, DialogType.INFO, getResources().getString(R.string.warning), errorCodiceFiscale);
                    return;
                }
                String errorPartitaIva = Utils.ValidatePIVA(editText.getText().toString().trim());
                if (!errorPartitaIva.trim().isEmpty() && editText.getText().toString().trim().length() == 12) {
                    MessageController.generateMessage(mContext, DialogType.INFO, getResources().getString(R.string.warning), errorPartitaIva);
                    return;
                }
                // The value is stored uppercased with the default locale.
                btScontrinoParlante.setValue(editText.getText().toString().trim().toUpperCase(Locale.getDefault()));

            } else
                MessageController.generateMessage(mContext, DialogType.INFO, R.string.warning, R.string.CFPIVAInvalid);
        });
        customOperationDialog.setNegativeButton(null);
        customOperationDialog.setOnShowListener(dialogInterface -> editText.requestFocus());
        customOperationDialog.show();
    }

    /**
     * An empty value is valid. Any other value must be 11 or 16 characters, or it is cleared and
     * false is returned.
     */
    private boolean controllaScontrinoParlante() {
        if (!btScontrinoParlante.isValueEmpty() && btScontrinoParlante.getValue().length() != 11 && btScontrinoParlante.getValue().length() != 16) {
            MessageController.generateMessage(mContext, DialogType.INFO, R.string.warning, R.string.CFPIVAInvalid);
            btScontrinoParlante.setValue(null);
            return false;
        } else return true;
    }

    /**
     * Toggles POS use. The opposite of the current posEnable() is written to the tag and to the
     * ACTIVE_POS preference. The icon shown reflects the new state.
     */
    private void updateStatePos() {
        boolean active = posEnable();
        btnPagamentiPos.setTag(!active);
        if (active)
            btnPagamentiPos.setImageDrawable(getResources().getDrawable(R.drawable.ic_pos_disabled, mContext.getTheme()));
        else btnPagamentiPos.setImageDrawable(getResources().getDrawable(R.drawable.ic_pos, mContext.getTheme()));
        Utils.SavePreference("ACTIVE_POS", !active, mContext);
        btDemBuoni.setTag(false);
    }

    private void letturaEmailScontrinoDigitale(String emailIn) {
        final CustomOperationDialog customOperationDialog = new CustomOperationDialog(mContext);
        customOperationDialog.setTitle(R.string.titleScDigitale);
        customOperationDialog.setMessage(R.string.insertScDigitale);
        final EditText editText = new EditText(mContext);
        editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        customOperationDialog.setView(editText);

        // An email already set on the button takes precedence over emailIn when the field is
        // prefilled.
        if (btScontrinoDigitale.isValueEmpty())
            editText.setText(emailIn);
        else editText.setText(btScontrinoDigitale.getValue());
        editText.setSelection(editText.getText().toString().trim().length());

        customOperationDialog.setPositiveButton(R.string.c5, view -> {
            // Empty input is accepted and stores an empty string, which clears the digital receipt
            // address.
            if (!editText.getText().toString().trim().isEmpty() && !Utils.validateEmail(editText.getText().toString().trim())) {
                MessageController.generateMessage(mContext, DialogType.INFO, R.string.warning, R.string.scDigitaleInvalid);
            } else {
                btScontrinoDigitale.setValue(editText.getText().toString().trim());
            }
        });
        // The remove button is offered only when an address is already set.
        if (!btScontrinoDigitale.isValueEmpty())
            customOperationDialog.setBtSecondary(R.string.remove, view -> btScontrinoDigitale.setValue(""));
        customOperationDialog.show();
    }

    private void letturaCodiceLotteria() {
        // Runs the check as if a code were already present, so any non-electronic amount stops
        // entry before the dialog opens.
        if (!validaImportiCodiceLotteria(true)) return;
        // Setting a lottery code clears the fiscal code on the receipt.
        btScontrinoParlante.setValue(null);
        final CustomOperationDialog customOperationDialog = new CustomOperationDialog(mContext);
        customOperationDialog.setTitle(R.string.titleLotteria);
        customOperationDialog.setMessage(R.string.insertLotteria);
        final EditText editText = new EditText(mContext);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        customOperationDialog.setView(editText);

        customOperationDialog.setPositiveButton(R.string.c5, view -> {
            // The code must be exactly 8 characters after trimming. Once stored, the payments are
            // checked again against it.
            if (editText.getText().toString().trim().length() == 8) {
                btLotteria.setValue(editText.getText().toString().trim());
                validaImportiCodiceLotteria(false);
            } else
                MessageController.generateMessage(mContext, DialogType.INFO, R.string.warning, R.string.lotteriaInvalid);
        });
        customOperationDialog.setOnShowListener(dialogInterface -> editText.requestFocus());
        customOperationDialog.setNegativeButton(null);
        customOperationDialog.show();
    }

    private void printInvoice() {
        CreaFatturaDialog creaFatturaDialog = CreaFatturaDialog.instance(iPayment.getClienteByConto(), cassiere, true, false, btNote.getValue());
        creaFatturaDialog.setOnDismissListener(dialogInterface -> {
            // A null printable means no invoice was produced, so focus goes back to barcode input.
            if (creaFatturaDialog.getItemInvoicePrintable() != null) {
                // An invoice with the same number and date in this point of sale's direct series
                // needs explicit confirmation before payment continues.
                if (dbHandler.getInvoiceByNumberAndDate(creaFatturaDialog.getItemInvoicePrintable().getNumeroFattura(), creaFatturaDialog.getItemInvoicePrintable().getDataFattura(), pc.getSerieFatturaDiretta()) != null) {
                    ConfirmDialog confirmDialog = new ConfirmDialog(mContext);
                    confirmDialog.setTitle(R.string.warning);
                    confirmDialog.setSubtitle(getResources().getString(R.string.alredyExistFattura, creaFatturaDialog.getItemInvoicePrintable().getNumeroFattura(), pc.getSerieFatturaDiretta()));
                    confirmDialog.setPositiveButton(R.string.yesnext, view -> checkPaymentFattura(pc, creaFatturaDialog.getItemInvoicePrintable()));
                    confirmDialog.setNegativeButton(R.string.cancel, null);
                    confirmDialog.show();
                } else checkPaymentFattura(pc, creaFatturaDialog.getItemInvoicePrintable());
            } else iPayment.barcodeRequestFocus();
        });
        creaFatturaDialog.show(getChildFragmentManager());
    }

    /**
     * Routing order: cash with an active drawer goes to the drawer. Cards go to a POS/Satispay
     * choice when Satispay is configured for invoices, or to the POS when electronics and the POS
     * are enabled. Every other case prints directly.
     */
    private void checkPaymentFattura(PuntoCassa puntoCassa, ItemInvoicePrintable itemInvoicePrintable) {
        if (itemInvoicePrintable.getPagamentoFTPA().isContanti() && drawerIsActive())
            pagamentoFatturaCassetto(itemInvoicePrintable);
        else if (itemInvoicePrintable.getPagamentoFTPA().isCarte() && puntoCassa.getTypeSatispayFatturaInt() > 0) {
            FatElettricPaymentChoiceDialog fatElettricPaymentChoiceDialog = new FatElettricPaymentChoiceDialog(mContext);
            fatElettricPaymentChoiceDialog.setOnDismissListener(dialogInterface -> {
                // Selection 0 uses the POS when it is available and otherwise prints without
                // electronic payment. Selection 1 goes to Satispay. Any other value does nothing.
                switch (fatElettricPaymentChoiceDialog.getSelected()) {
                    case 0:
                        if (iPayment.activeElettronics() && posEnable()) pagamentoFatturaPos(itemInvoicePrintable.getPagamentoFTPA().getDescrizione(), itemInvoicePrintable);
                        else SendInvoiceToPrinter(puntoCassa, itemInvoicePrintable);
                        break;
                    case 1:
                        launchFatturaSatispay(itemInvoicePrintable.getPagamentoFTPA().getDescrizione(), itemInvoicePrintable);
                        break;
                }
            });
            fatElettricPaymentChoiceDialog.show();
        } else if (itemInvoicePrintable.getPagamentoFTPA().isCarte() && iPayment.activeElettronics() && posEnable())
            pagamentoFatturaPos(itemInvoicePrintable.getPagamentoFTPA().getDescrizione(), itemInvoicePrintable);
        else SendInvoiceToPrinter(puntoCassa, itemInvoicePrintable);
    }

    /**
     * A new progress dialog is built only when none is showing. Otherwise the existing instance is
     * passed on unchanged.
     */
    private void resetDialogCassetto(double percentuale, double totale) {
        if (!iPayment.isDialogCassettoShowing())
            progressDialogCassetto = new ProgressCustomDialogCassetto(mContext, percentuale, totale, true);
        iPayment.updateDialogCassetto(progressDialogCassetto);
    }

    private void launchFatturaListaSatisPay(String dscriptionFPayment, double total, ItemInvoicePrintable itemInvoicePrintable){
        SatispayListDialog satispayListDialog = new SatispayListDialog(mContext,total);
        satispayListDialog.setOnDismissListener(dialogInterface -> {
            if (satispayListDialog.getSatisPayItem() != null){
                // The chosen Satispay item's id and total are wrapped as a POS result so they can
                // be stored with the other electronic payments.
                PaymentPosResult paymentPosResult = new PaymentPosResult(satispayListDialog.getSatisPayItem().getId(),"","","",1,satispayListDialog.getSatisPayItem().getTotale());
                // Entries are keyed by payment description. A repeat payment under the same
                // description updates the existing structure instead of replacing it.
                if (!electronicPaymentsPaid.containsKey(dscriptionFPayment))
                    electronicPaymentsPaid.put(dscriptionFPayment, ElectronicPaymentStructure.Instance(true,paymentPosResult, false));
                else electronicPaymentsPaid.get(dscriptionFPayment).updateNotPayedItem(paymentPosResult);
                // The invoice gets the whole map, including payments made under other
                // descriptions.
                itemInvoicePrintable.setElectronicPaymentsPaid(electronicPaymentsPaid);
                SendInvoiceToPrinter(pc, itemInvoicePrintable);
            }else manageErrorPaymentPos(false,false, "", "", dscriptionFPayment,total,0,0);
        });
        satispayListDialog.show();
    }
}
