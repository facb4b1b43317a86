package it.brasabex.mobipos.dialogs.banco;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.gridlayout.widget.GridLayout;
import it.brasabex.guielementlibrary.CalculatorView;
import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.FragmentCustomDialog;
import it.brasabex.mobipos.dialogs.drawer.ProgressCustomDialogCassetto;
import it.brasabex.mobipos.gui.PaymentButton;
import it.brasabex.mobipos.interfaces.banco.IPayment;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.cards.payment.ItemPagamentoCards;
import it.brasabex.mobipos.models.cassetto.CassettoPaymentItem;
import it.brasabex.mobipos.models.cassetto.CassettoPaymentStructure;
import it.brasabex.mobipos.models.configurazione.drawer.PagamicoConfiguration;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentStructure;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.Utils;
import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * Payment dialog for the counter sale. It shows the total, takes the amount from the keypad or
 * from banknote and coin buttons, and has a sum button for repeated amounts. It also has an
 * electronic POS toggle and close with or without printing.
 */
public class PaymentsDialog extends FragmentCustomDialog {

    public CassettoPaymentItem paymentItem;
    private LinearLayout llSwitchFunctionMonete, arrotondamentoLayout;
    private GridLayout gridPayment, gridSubPayment;
    private LinearLayout llFunctionPayment, llTastierino, llBanconote;
    private TextView myeuro, totalOnFly, pt1, pt2, pt3, p_pt2, p_pt3;
    private Button pSum, p_cancel, p_cancelContanti, p_clear;
    private ImageButton p_500, p_200, p_100, p_50, p_20, p_10, p_5,
            p_2, p_1, p_50cent, p_20cent, p_10cent, p_5cent,
            p_2cent, p_1cent;
    private ImageButton btnBanconote, btnTastierino, btnCloseWithoutPrint, btnClose, btnPagamentiPos;
    private PaymentButton btContanti;
    private ScrollView scrollSubPagamenti;
    private double tmpTotale, thisTotale, restoContante, importoCassetto;
    private double resto;
    private CalculatorView calculatorView;
    private double previewArrotondamento;

    //Classe per l'interazione
    private IPayment iPayment;

    //Cassiere
    private Cassiere cassiere;

    //DBHandler
    private DBHandler dbHandler;
    private PuntoCassa pc;
    private ActivationObject ao;
    private PuntoVendita pv;
    private Context mContext;
    private boolean firstDigit,
            tastierinoNumeroClickEffettuato, //Vero se è stato modificato il totale con il tastierino
            sumButtonClicked, //Vero se è stato cliccato il tasto somma
            reLoad;
    private boolean updateContanti;
    private ProgressCustomDialogCassetto progressDialogCassetto;
    private ModelPrinter modelloEcr;
    private CassettoPaymentStructure cassettoPaymentPaid;
    private HashMap<String, ElectronicPaymentStructure> electronicPaymentsPaid;
    private ItemPagamentoCards itemCards;
    private double importoBaseSumButton;

    @Override
    protected void instaceDialog() {
        try {
            super.instaceDialog();

            iPayment = (IPayment) getArguments().getSerializable("payment");
            if (iPayment == null) {
                MainLogger.getInstance(getContext()).writeLog("ERRORE CARICAMENTO DIALOG PAGAMENTI - NULL");
                dismiss();
            }

            this.mContext = iPayment.getMContext();
            this.cassiere = iPayment.getCassiere();
            this.dbHandler = DBHandler.getInstance(mContext);
            this.pc = MobiPOSApplication.getPc(mContext);
            this.ao = MobiPOSApplication.getAo(mContext);
            this.pv = MobiPOSApplication.getPv(mContext);
            this.tmpTotale = 0.0;
            this.restoContante = 0.0;
            this.importoCassetto = 0.0;
            this.importoBaseSumButton = 0.0;
            this.previewArrotondamento = 0.0;
            this.tastierinoNumeroClickEffettuato = false;
            this.updateContanti = true;
            this.paymentItem = null;
            this.reLoad = true;
            this.cassettoPaymentPaid = new CassettoPaymentStructure();
            this.electronicPaymentsPaid = new HashMap<>();
            this.itemCards = new ItemPagamentoCards();
            this.resto = 0.0;

            progressDialogCassetto = iPayment.getDialogCassetto();
            this.thisTotale = iPayment.getTotaleBancoInConto();

            // The dialog is closed when there is nothing to pay or the products are not locked.
            if (thisTotale == 0.0 || !iPayment.isLockedProducts()) {
                dismiss();
            }

            // The printer model is built from the till's ECR model id and IP address.
            modelloEcr = new ModelPrinter(ModelloEcr.getModelloByID(pc.getIdModelloEcr()), pc.getIpAddress());

        } catch (Exception e) {
            e.printStackTrace();
            MainLogger.getInstance(getContext()).writeLog("ERRORE CARICAMENTO DIALOG PAGAMENTI - " + e.getMessage());
            dismiss();
        }
    }

    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        if (MobiposController.needToRotateWyCash()) {
            view = super.onCreateView(inflater, container, savedInstanceState, R.layout.l500_dialog_pagamenti);
        } else {
            view = super.onCreateView(inflater, container, savedInstanceState, R.layout.dialog_pagamenti);
        }

        setCancelable(false);

        // Full width, height wrapping the content. This runs after super.onCreateView has built
        // the dialog window.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Binding must come before any field below is used.
        bindView(view);

        totalOnFly.setText(Utils.decimalFormat(0.0));
        arrotondamentoLayout.setVisibility(View.GONE);
        // Both payment grids use five columns.
        gridPayment.setColumnCount(5);
        gridSubPayment.setColumnCount(5);
        scrollSubPagamenti.setVisibility(View.GONE);
        btnTastierino.setBackground(getResources().getDrawable(R.drawable.accent_button_selector, mContext.getTheme()));
        btnBanconote.setBackground(getResources().getDrawable(R.drawable.cal_button_selector, mContext.getTheme()));
        llTastierino.setVisibility(View.VISIBLE);
        llBanconote.setVisibility(View.GONE);
        // Must stay a numeric string, because the sum handler parses it with Integer.parseInt.
        pSum.setTag("0");
        btnPagamentiPos.setTag(false);
        btnPagamentiPos.setVisibility(View.GONE);
        btnCloseWithoutPrint.setVisibility(View.INVISIBLE);
        // Close without printing is offered only when the store's BHF flag is off and the
        // cashier's chiudiSenzaStampare is positive. Otherwise it stays INVISIBLE and still takes
        // its space.
        if (!pv.getFlagBHF() && cassiere.getChiudiSenzaStampare() > 0) {
            btnCloseWithoutPrint.setVisibility(View.VISIBLE);
        }

        myeuro.setText(DigitUtils.currencySymbol());
        updateTotale(thisTotale);

        View.OnClickListener psListener = v -> {
            switch (v.getId()) {
                case R.id.p_clear -> {
                    // Confirmation is asked only when electronic payments were already recorded
                    // and the POS module is active and configured. Otherwise the reset happens
                    // straight away.
                    if (electronicPaymentsPaid != null && !electronicPaymentsPaid.isEmpty() && ao.isModuloPagamentiElettronici() && pc.getAbstractPosConfiguration() != null) {
                        ConfirmDialog confirmDialog = new ConfirmDialog(mContext);
                        confirmDialog.setTitle(R.string.warning);
                        confirmDialog.setSubtitle(R.string.deleteAllPagamenti);
                        confirmDialog.setPositiveButton(R.string.yes, view1 -> resetPagamenti());
                        confirmDialog.setNegativeButton(R.string.cancel, null);
                        confirmDialog.show();
                    } else {
                        resetPagamenti();
                    }
                }
                // Clears the cash tendered and puts back the amount to pay and its label.
                case R.id.p_cancelContanti -> {
                    btContanti.setMoney(0.00);
                    pt2.setText(Utils.decimalFormat(getCurrentTotale()));
                    p_pt2.setText(R.string.pym_03);
                }
                case R.id.p_cancel -> {
                    resetSumButton();
                    totalOnFly.setText(Utils.decimalFormat(0.0));
                }
                case R.id.p_close -> {
                    // Dismissal is passed as the callback, so the dialog closes only through
                    // checkDeletePayment.
                    checkDeletePayment(view1 -> dismiss());
                }
                case R.id.btnCloseWithoutPrint -> {
                    // Closing without printing goes on only when controllaScontrinoParlante
                    // returns true.
                    if (controllaScontrinoParlante()) {
                        if (drawerIsActive()) {
                            // Registrazione del movimento sul cassetto secondo la configurazione "usa altro pagamenti"
                            switch (pc.getDrawerConfiguration().getUsaAltroPagamenti()) {
                                case SEMPRE -> pagamentoPreconto(thisTotale);
                                case MAI -> completeOperationPreconto();
                                case A_RICHIESTA -> {
                                    ConfirmDialog confirmDialog = new ConfirmDialog(mContext, R.string.saveMovment, R.string.activeDrawer);
                                    confirmDialog.setPositiveButton(R.string.yes, vv -> pagamentoPreconto(thisTotale));
                                    // "No" still completes the operation, only without a drawer
                                    // movement.
                                    confirmDialog.setNegativeButton(R.string.no, vv -> completeOperationPreconto());
                                    confirmDialog.activeCloseButton();
                                    confirmDialog.show();
                                }
                            }
                        } else {
                            completeOperationPreconto();
                        }
                    }
                }
                case R.id.btnTastierino -> {
                    btnTastierino.setBackground(getResources().getDrawable(R.drawable.accent_button_selector, mContext.getTheme()));
                    btnBanconote.setBackground(getResources().getDrawable(R.drawable.cal_button_selector, mContext.getTheme()));
                    llTastierino.setVisibility(View.VISIBLE);
                    llBanconote.setVisibility(View.GONE);
                }
                case R.id.btnBanconote -> {
                    btnBanconote.setBackground(getResources().getDrawable(R.drawable.accent_button_selector, mContext.getTheme()));
                    btnTastierino.setBackground(getResources().getDrawable(R.drawable.cal_button_selector, mContext.getTheme()));
                    llTastierino.setVisibility(View.GONE);
                    llBanconote.setVisibility(View.VISIBLE);
                }
                case R.id.btPagamentiElettronici -> {
                    // The cast needs the tag to always be a Boolean. It starts as false in
                    // onCreateView and is only set to boolean values.
                    boolean active = (boolean) v.getTag();
                    MainLogger.getInstance(mContext).writeLog(cassiere, "CLICK SUL TASTO MODALITA POS - SETTATO SU : " + (active ? "DISABILITATO" : "ABILITATO"));
                    updateStatePos();
                }
                case R.id.p_sum -> {
                    // The sum press is ignored while the running display is blank.
                    if (!totalOnFly.getText().toString().trim().isEmpty()) {
                        sumButtonClicked = true;
                        firstDigit = true;
                        // The sum counter lives in the button tag as a numeric string, starting at
                        // "0". Each press parses it, stores count + 1 and shows it under the "+"
                        // sign, so a third press shows "+" over "3".
                        pSum.setTag(String.valueOf(Integer.parseInt(pSum.getTag().toString()) + 1));
                        // The base amount is taken from the display on the first press, or when
                        // the keypad changed the amount since the last press. Otherwise the same
                        // base is added again, so typing 5.00 and pressing sum twice gives 5.00,
                        // then 10.00.
                        if (importoBaseSumButton == 0 || tastierinoNumeroClickEffettuato)
                            importoBaseSumButton = getTotaleOnDigit();
                        // tmpTotale builds up the running sum across presses, and the display
                        // shows that sum.
                        tmpTotale += importoBaseSumButton;
                        pSum.setText(Html.fromHtml("<b>+</b><br/>" + pSum.getTag().toString()));
                        pSum.setTextSize(14);
                        totalOnFly.setText(Utils.decimalFormat(tmpTotale));
                        tastierinoNumeroClickEffettuato = false;
                    }
                }
            }
        };

        pSum.setOnClickListener(psListener);
        p_clear.setOnClickListener(psListener);
        p_cancel.setOnClickListener(psListener);
        p_cancelContanti.setOnClickListener(psListener);
        btnCloseWithoutPrint.setOnClickListener(psListener);
        btnClose.setOnClickListener(psListener);
        btnPagamentiPos.setOnClickListener(psListener);
        btnTastierino.setOnClickListener(psListener);
        btnBanconote.setOnClickListener(psListener);

        // The banknote and coin switch is hidden when a drawer is active or the currency is not
        // the euro. The buttons are fixed euro denominations, from 500 down to 1 cent.
        if (drawerIsActive() || !DigitUtils.currencySymbol().equalsIgnoreCase("€")) {
            llSwitchFunctionMonete.setVisibility(View.GONE);
        }

        // Posted to the view's message queue, so the payment grids and function buttons load after
        // the view is attached.
        gridPayment.post(this::loadPayment);
        llFunctionPayment.post(() -> {
            loadFunctionPayment();
            // The POS toggle is offered when the electronic payments module is active with a POS
            // configuration, or when the drawer is a PagamicoConfiguration with a banking POS.
            if (((ao.isModuloPagamentiElettronici() && pc.getAbstractPosConfiguration() != null) || (pc.getDrawerConfiguration() != null && pc.getDrawerConfiguration() instanceof PagamicoConfiguration && ((PagamicoConfiguration) pc.getDrawerConfiguration()).isPosBancario()))) {
                btnPagamentiPos.setVisibility(View.VISIBLE);
                // The tag holds the negation of the ACTIVE_POS preference, which defaults to true.
                // With no saved preference the tag is false.
                btnPagamentiPos.setTag(!(boolean) Utils.LoadPreferences("ACTIVE_POS", mContext, "boolean", true));
                MainLogger.getInstance(mContext).writeLog(cassiere, "APERTA SCHERMATA PAGAMENTI - POS BANCARIO " + (posEnable() ? "DISATTIVO" : "ATTIVO"));
                updateStatePos();
            }
            // Rounding applies only for type values above 1. The shown total is thisTotale plus
            // the delta returned by applicaArrotondamento, and thisTotale itself is left
            // unchanged. For example, 10.02 with a returned -0.02 shows 10.00.
            if (pc.getTipoArrotondamento() > 1) {
                updateTotale(thisTotale + iPayment.applicaArrotondamento(thisTotale, false, true, true));
            }
        });

        calculatorView.addClickListner(v -> {
            // Only the first keypad digit after a sum press clears the display. The new amount
            // then starts from zero instead of being appended to the shown sum. Later digits
            // append as usual.
            if (firstDigit && sumButtonClicked) {
                this.firstDigit = false;
                totalOnFly.setText(Utils.decimalFormat(0.0));
            }

            // Tells the next sum press to take the keypad value as the new base.
            tastierinoNumeroClickEffettuato = true;
        });

        setBanconoteAndMonete();

        return view;
    }

    private void bindView(View view) {
        pSum = (view.findViewById(R.id.p_sum));
        pt1 = (view.findViewById(R.id.p_t1));
        pt2 = (view.findViewById(R.id.p_t2));
        p_pt2 = (view.findViewById(R.id.p_pt2));
        myeuro = (view.findViewById(R.id.myeuro));
        p_500 = (view.findViewById(R.id.p_500));
        p_200 = (view.findViewById(R.id.p_200));
        p_100 = (view.findViewById(R.id.p_100));
        p_50 = (view.findViewById(R.id.p_50));
        p_20 = (view.findViewById(R.id.p_20));
        p_10 = (view.findViewById(R.id.p_10));
        p_5 = (view.findViewById(R.id.p_5));
        p_2 = (view.findViewById(R.id.p_2));
        p_1 = (view.findViewById(R.id.p_1));
        p_50cent = (view.findViewById(R.id.p_50cent));
        p_20cent = (view.findViewById(R.id.p_20cent));
        p_10cent = (view.findViewById(R.id.p_10cent));
        p_5cent = (view.findViewById(R.id.p_5cent));
        p_2cent = (view.findViewById(R.id.p_2cent));
        p_1cent = (view.findViewById(R.id.p_1cent));
        scrollSubPagamenti = view.findViewById(R.id.scrollSubPagamenti);
        llSwitchFunctionMonete = view.findViewById(R.id.llSwitchFunctionMonete);
        arrotondamentoLayout = view.findViewById(R.id.arrotondamentoLayout);
        pt3 = (view.findViewById(R.id.p_t3));
        p_pt3 = (view.findViewById(R.id.p_pt3));
        btnTastierino = (view.findViewById(R.id.btnTastierino));
        llFunctionPayment = (view.findViewById(R.id.llFunctionPayment));
        btnBanconote = (view.findViewById(R.id.btnBanconote));
        gridPayment = (view.findViewById(R.id.gridPayment));
        gridSubPayment = (view.findViewById(R.id.gridSubPayment));
        llTastierino = (view.findViewById(R.id.layoutTastiera));
        llBanconote = (view.findViewById(R.id.layoutBanconote));
        btnCloseWithoutPrint = (view.findViewById(R.id.btnCloseWithoutPrint));
        p_cancel = (view.findViewById(R.id.p_cancel));
        p_cancelContanti = (view.findViewById(R.id.p_cancelContanti));
        p_clear = (view.findViewById(R.id.p_clear));
        btnClose = (view.findViewById(R.id.p_close));
        totalOnFly = (view.findViewById(R.id.totaleOnFly));
        btnPagamentiPos = (view.findViewById(R.id.btPagamentiElettronici));
        calculatorView = view.findViewById(R.id.calculator);
    }

}
