package it.brasabex.mobipos.dialogs.banco;
import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputType;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.CassettoController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.PosController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.CalculatorDialog;
import it.brasabex.mobipos.dialogs.ManceDialog;
import it.brasabex.mobipos.dialogs.custom.CustomOperationDialog;
import it.brasabex.mobipos.dialogs.custom.CustomPopupWindow;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.dialogs.custom.FragmentCustomDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.OpCashierType;
import it.brasabex.mobipos.gui.PayFunctionButton;
import it.brasabex.mobipos.gui.PaymentButton;
import it.brasabex.mobipos.interfaces.banco.IPayment;
import it.brasabex.mobipos.models.ItemPrecontoStampa;
import it.brasabex.mobipos.models.Mancia;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentStructure;
import it.brasabex.mobipos.models.epayment.PaymentPosResult;
import it.brasabex.mobipos.models.formepagamento.FormaPagamentoOne;
import it.brasabex.mobipos.models.formepagamento.FormaPagamentoTwo;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloPreconto;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.workers.banco.PrintPrecontoWorker;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

@SuppressLint("NonConstantResourceId")
public class PaymentsDialog extends FragmentCustomDialog {

    //VIEW
    private TextView pt1, pt2, pt3, totalOnFly, p_pt2;
    private LinearLayout arrotondamentoLayout;
    //COSTANTE
    private Context mContext;
    private Cassiere cassiere;
    private double thisTotale, previewArrotondamento;
    //LINCENSE
    private PuntoCassa pc;
    //LISTENER
    private IPayment iPayment;
    private SparseArray<PaymentButton> formePagamento;
    private SparseArray<SparseArray<PaymentButton>> sottoFormePagamento;
    private boolean reLoad, updateContanti;
    private DBHandler dbHandler;
    private HashMap<String, ElectronicPaymentStructure> electronicPaymentsPaid;
    private PaymentButton btSelected;

    //PAYMENT FUNCTION
    private PayFunctionButton btServizio, btContoRomana, btNote;

    private CustomProgressDialog progressPos;

    private void launchPaymentTicket(final String codice, double prezzoOriginale, final double totalePagare, final double addedMoney) {
        PosController.posPaymentBpe(mContext, pc, progressPos, prezzoOriginale, new PosController.PagamentoListner() {
            @Override
            public void CompletePagamento(double toPayment, PaymentPosResult paymentPosResult) {

                if (btSelected != null) {
                    btSelected.successPayment();
                }

                // The first charge for this code creates its entry. Later charges for the same
                // code update that entry, so the stored total builds up across split POS payments.
                if (!electronicPaymentsPaid.containsKey(codice)) {
                    electronicPaymentsPaid.put(codice, ElectronicPaymentStructure.Instance(true, paymentPosResult, true));
                } else {
                    Objects.requireNonNull(electronicPaymentsPaid.get(codice)).updateNotPayedItem(paymentPosResult);
                }

                // The POS may charge less than requested, so the charged total is compared with
                // the requested amount rounded to 2 decimals. The difference d is the part still
                // due, e.g. 30.00 requested and 20.00 charged gives d = 10.00, which is added back
                // to the amount left to pay.
                if (paymentPosResult.getTotale() != Precision.round(prezzoOriginale, 2, BigDecimal.ROUND_HALF_UP)) { //se il pagamento è a cavallo
                    p_pt2.setText(R.string.pym_03);
                    double d = Utils.substract(prezzoOriginale, paymentPosResult.getTotale());
                    pt2.setText(Utils.decimalFormat(Precision.round(Utils.substract(totalePagare, addedMoney) + d, 2, BigDecimal.ROUND_HALF_UP)));

                    //aggiorna le somme nei pulsanti
                    ElectronicPaymentStructure structure = electronicPaymentsPaid.get(codice);
                    double totalePayed = Objects.requireNonNull(structure).getTotalePayed();
                    boolean update = false;
                    String formaPrimaria = "";
                    // This finds the first sub-form whose description matches the code, ignoring
                    // case. It shows the running paid total there and remembers the parent primary
                    // form so that form can be reduced by d below. The update flag stops the outer
                    // loop after one match.
                    if (sottoFormePagamento != null) {
                        for (int i = 0; i < sottoFormePagamento.size(); i++) {
                            if (update) break;
                            SparseArray<PaymentButton> paymentButtons = sottoFormePagamento.valueAt(i);
                            for (int j = 0; j < paymentButtons.size(); j++) {
                                PaymentButton button = paymentButtons.get(j);
                                FormaPagamentoTwo formaPagamentoTwo = (FormaPagamentoTwo) button.getTag();
                                if (formaPagamentoTwo.getDescrizione().equalsIgnoreCase(codice)) {
                                    button.setMoney(totalePayed);
                                    formaPrimaria = formaPagamentoTwo.getFormaPagamentoPrimaria();
                                    update = true;
                                    break;
                                }
                            }
                        }
                    }
                    // A primary form with the same description as the code takes the running total
                    // and ends the loop. The parent of the matched sub-form instead loses the
                    // unpaid part d and is reset when it reaches exactly zero.
                    if (formePagamento != null) {
                        for (int i = 0; i < formePagamento.size(); i++) {
                            PaymentButton button = formePagamento.valueAt(i);
                            FormaPagamentoOne formaPagamentoOne = (FormaPagamentoOne) button.getTag();
                            if (formaPagamentoOne.getDescrizione().equalsIgnoreCase(codice)) {
                                button.setMoney(totalePayed);
                                break;
                            } else if (formaPagamentoOne.getDescrizione().equalsIgnoreCase(formaPrimaria)) {
                                double newMoney = button.getMoney() - d;
                                if (newMoney == 0) {
                                    button.resetPayment();
                                } else {
                                    button.setMoney(newMoney);
                                }
                            }
                        }
                    }
                }
                // The mixed-payment check runs after every completed charge, whether or not part
                // of the amount is still due.
                checkPricePagamentiMisti(null);
            }

            @Override
            public void ErrorPagamento(String reason, String message, boolean haveReceiptMissing) {
                // Errors pass true with the POS reason. A cancel passes false with an empty
                // reason, so the handler can tell the two apart.
                manageErrorPaymentPos(true, reason, message, codice, totalePagare, addedMoney, prezzoOriginale);
            }

            @Override
            public void CancelPagamento(String message) {
                manageErrorPaymentPos(false, "", getResources().getString(R.string.transactionCancel), codice, totalePagare, addedMoney, prezzoOriginale);
            }
        });
    }

    private void addScontoAlTotale(double totSconto, String descrizioneSconto) {
        // A discount equal to the total is allowed and brings the total to zero. The split-bill
        // dialog stores it in its own way. Otherwise a negative "SC" sale line is saved, and the
        // total only changes if that save succeeds.
        if (totSconto <= thisTotale) {
            boolean result = false;
            if (iPayment instanceof ContoDialogRomana) {
                result = ((ContoDialogRomana) iPayment).addScontoAlTotaleInConto(totSconto, descrizioneSconto);
            } else {
                RigaVenditaAbstract rigaVendita = iPayment.newRigaVendita(0, 0, 0, 1, 0, 1, "SC", descrizioneSconto, descrizioneSconto, "", "",
                        0, 1D, -totSconto, -totSconto, -totSconto, 1, 0, false, false);
                if (iPayment.saveRiga(rigaVendita) > 0) {
                    result = true;
                }
            }
            if (result) {
                updateTotale(thisTotale - totSconto);
                checkPricePagamentiMisti(null);
            }
        } else {
            MessageController.generateMessage(mContext, DialogType.WARNING, R.string.insertScontoMinore);
        }
    }

    private void addServizio() {
        // The service charge is the total times the room percentage, rounded half up, e.g. 45.50
        // at 10% gives 4.55. A zero result adds nothing and leaves the button as it is.
        double valoreServizioCoperto = Precision.round((thisTotale * iPayment.getCurrentSala().getServizioPerc() / 100), 2, BigDecimal.ROUND_HALF_UP);
        if (valoreServizioCoperto > 0) {
            boolean result = false;
            if (iPayment instanceof ContoDialogRomana) {
                result = ((ContoDialogRomana) iPayment).addServizio(valoreServizioCoperto);
            } else {
                RigaVenditaAbstract rigaVendita = iPayment.newRigaVendita(0, pc.getIdIvaServizio(), 0, 1, 0, 1, "SRV", getString(R.string.servizio), getString(R.string.servizio), "", "",
                        0, 1D, valoreServizioCoperto, valoreServizioCoperto, valoreServizioCoperto, 1, 0, false, false);
                if (iPayment.saveRiga(rigaVendita) > 0) {
                    result = true;
                }
            }

            if (result) {
                updateTotale(thisTotale + valoreServizioCoperto);
                //aggiorna text della callback
                btServizio.setValue(Utils.decimalFormat(valoreServizioCoperto));
            }
        }
    }

    private void addMance() {
        final ArrayList<Mancia> infoMance = dbHandler.getMance();
        // With no tip types set up, an error is shown and nothing is added. With several, the user
        // picks one. With one, a custom type asks for an amount and a fixed type is added
        // directly.
        if (infoMance.isEmpty()) {   //controlla che le forme mance non sia vuota
            MessageController.generateMessage(mContext, DialogType.ERROR, getResources().getString(R.string.warning), getResources().getString(R.string.manceNotFound));
            return;
        }
        if (infoMance.size() > 1) {  //se le forme mance è maggiore di 1 allora utilizza la finestra delle mance
            // The tip dialog gets the total without tips and the tips already added, which is the
            // total with tips minus the total without.
            ManceDialog manceDialog = new ManceDialog(mContext, infoMance, iPayment.getTotaleBancoInContoMenoMance(), Utils.substract(iPayment.getTotaleBancoInConto(), iPayment.getTotaleBancoInContoMenoMance()));
            manceDialog.setOnDismissListener(dialog -> {
                if (manceDialog.getSelect() != null) {
                    double valoreServizioCoperto = iPayment.addMancia(1, manceDialog.getSelect(), null);
                    if (valoreServizioCoperto > 0) {
                        double v1 = thisTotale + valoreServizioCoperto;
                        totalOnFly.setText("");
                        updateTotale(v1);
                    }
                }
            });
            manceDialog.show();
        } else { //se è di 1 inserisce la mancia solo se è creata
            if (infoMance.get(0).getType().equals(Mancia.TypeInserimento.PERSONALIZZATO)) {
                CalculatorDialog manceCustomDialog = new CalculatorDialog(mContext, 0D, CalculatorDialog.TypeCalculator.MANCIA);
                manceCustomDialog.setOnDismissListener(dialog -> {
                    // The tip is added only if the calculator returns a value above zero, so
                    // closing it without a value adds nothing.
                    double prezzoIns = manceCustomDialog.getPreviousValue(); //prendo il caloclatore
                    if (prezzoIns > 0) {  //se il prezzo è stato inserito allora lo inserisco tra le mance
                        double valore = manceCustomDialog.getPreviousValue();
                        if (valore > 0) {
                            infoMance.get(0).setValore(valore);
                            double ok = iPayment.addMancia(1, infoMance.get(0), null);
                            if (ok > 0) {
                                updateTotale(thisTotale + ok);
                                totalOnFly.setText("");
                            }
                        }
                    }
                });
                manceCustomDialog.show();
            } else {
                double ok = iPayment.addMancia(1, infoMance.get(0), null);  //se è una mancia valore fisso lo inserisce
                if (ok > 0) {
                    updateTotale(thisTotale + ok);
                    totalOnFly.setText("");
                }
            }
        }
    }


    public void updateTotale(final double totale) {
        thisTotale = totale;
        pt1.setText(Utils.decimalFormat(thisTotale));
        pt2.setText(Utils.decimalFormat(thisTotale));
        if (pc.getTipoArrotondamento() == 1) { //se c'è l'arrotondamento aggiorna il totale da pagare
            previewArrotondamento = iPayment.applicaArrotondamento(thisTotale, true,false,false);
            // The rounding row is only ever made visible here, never hidden. Once shown, it stays
            // visible even if a later rounding comes out as zero.
            if (previewArrotondamento != 0) { //se il valore e diverso da 0 diventa visibile
                arrotondamentoLayout.setVisibility(View.VISIBLE);
            }
            // pt3 must be set before setCoperti below, because getThisTotale reads pt3 to split
            // the bill per cover.
            pt3.setText(Utils.decimalFormat(Precision.round(thisTotale + previewArrotondamento, 2, BigDecimal.ROUND_HALF_UP)));
        }
        if (btContoRomana != null) {
            btContoRomana.setCoperti(Utils.zeroIfNullOrEmptyToInt(btContoRomana.getValue()), getThisTotale());
        }
    }

    public double getThisTotale() {
        // When rounding is active and shown, the total to collect is read back from the rounded
        // label. Otherwise it is the plain total, so both values are only as precise as the
        // displayed text.
        return pc.getTipoArrotondamento() == 1 && arrotondamentoLayout.getVisibility() == View.VISIBLE ? Utils.zeroIfNullOrEmpty(pt3.getText().toString()) : getCurrentTotale();
    }

    public double getCurrentTotale() {
        return Utils.zeroIfNullOrEmpty(pt1.getText().toString().trim());
    }

    public boolean isReLoad() {
        return reLoad;
    }

    @Override
    public void show(FragmentManager fm) {
        super.show(fm, "dialog_payment");
    }

    private void createNoteWork() {
        CustomOperationDialog customInsertNumber = new CustomOperationDialog(mContext, getContext().getString(R.string.noteMag), getContext().getString(R.string.insertNoteMag));
        EditText dynamicTextView = new EditText(mContext);
        dynamicTextView.setInputType(InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
        dynamicTextView.setText(btNote.isValueEmpty() ? "" : btNote.getValue());
        dynamicTextView.setSingleLine(false);
        dynamicTextView.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        dynamicTextView.setBackgroundColor(getContext().getResources().getColor(R.color.selectedRow, mContext.getTheme()));
        dynamicTextView.setMinHeight(Utils.dpToPx(120));
        dynamicTextView.setPadding(Utils.dpToPx(10), Utils.dpToPx(10), Utils.dpToPx(10), Utils.dpToPx(10));
        dynamicTextView.setGravity(Gravity.START | Gravity.TOP);
        dynamicTextView.setHorizontallyScrolling(false);
        dynamicTextView.setWidth(Utils.dpToPx(450));
        customInsertNumber.setView(dynamicTextView);
        // The note is stored on the button only when confirmed. Dismissing keeps the previous
        // note.
        customInsertNumber.setPositiveButton(R.string.confirm, v1 -> btNote.setValue(dynamicTextView.getText().toString()));
        customInsertNumber.show();
    }

    private void launchStampaPreconto(final Venban venban) {
        //carico il modello del preconto
        ModelloPreconto modello = ModelloPreconto.getModelloByID(pc.getIdModelloPreconto());

        //inizializzo il printer
        ModelPrinter modelPrinter = new ModelPrinter(modello, pc.getIpAddressPreconto());

        // The sale is written to the database before printing, so the pre-bill reflects the saved
        // state.
        ItemPrecontoStampa itemPrecontoStampa = new ItemPrecontoStampa(venban, venban.getNumeroTicket(), venban.getNConto(), iPayment.getCurrentTavolo(),
                iPayment.getCassiere(), 0);
        dbHandler.updateVenbanById(venban);
        new PrintPrecontoWorker(mContext, modelPrinter, itemPrecontoStampa, iPayment.getResponsePreconto((code, message) -> {
            // This callback does not check the print result code. It always clears the withdrawal
            // and closes the operation before the dialog is dismissed.
            updateContanti = true;
            dbHandler.removePrelievoFromRow(venban.getId());

            //apre il cassetto
            if (pc.getDrawerConfiguration() != null && venban.getTotale() < 0) {
                if (pc.getDrawerConfiguration().isApertureTotaleNegativo())
                    CassettoController.launchPrelievoDrawer(mContext, cassiere, pc, Math.abs(venban.getTotale()), (code1, message1) -> {
                        if (!message1.isEmpty()) {
                            CustomPopupWindow customPopupWindow = new CustomPopupWindow(mContext, getResources().getString(R.string.warning), message1, 5000, DialogType.WARNING);
                            customPopupWindow.showAtLocation(getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
                        }
                    });
            }
            //chiudo operazione
            iPayment.closeOperation(venban, 0, true, OpCashierType.ALTRO);
            // reLoad is cleared before dismissing, so callers checking isReLoad see that this path
            // closed the sale.
            reLoad = false;
            dismiss();
        }), true).execute();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog fills the screen width and wraps its height. It throws if no dialog has been
        // created yet.
        Objects.requireNonNull(getDialog()).getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private boolean drawerIsActive() {
        // The drawer counts as active only when a drawer is configured and the "cassetto_attivo"
        // preference is on. A missing preference counts as on.
        return pc.getDrawerConfiguration() != null && (boolean) Utils.LoadPreferences("cassetto_attivo", mContext, "boolean", true);
    }

    private boolean isEmptyDigit() {
        // A zero amount is treated as empty in both the comma and the dot decimal format.
        return totalOnFly.getText().toString().trim().isEmpty() || totalOnFly.getText().toString().trim().equalsIgnoreCase("0,00") || totalOnFly.getText().toString().trim().equalsIgnoreCase("0.00");
    }

    public double getTotaleOnDigit() {
        return Utils.zeroIfNullOrEmpty(totalOnFly.getText().toString().trim());
    }
}
