/*
 * Runs the payment screen for a sale. The total can be split across the fixed buttons (btContanti,
 * btCarte, btAssegni, btCredito, btCreditoFattura, btSatispayArgentea, btPayMe, btGiftCard,
 * btPrepagate) and across custom payment forms, which may have sub-forms. Each click writes an
 * amount on a PaymentButton, and the paths end in checkPricePagamentiMisti. That method totals
 * every button, shows the amount still due or the change in pt2, and starts the first pending
 * terminal, Satispay or cash-drawer step; each step's callback calls it again until nothing is
 * pending, and then the Venban is saved and printed or completed. State is shared through fields:
 * btSelected, the electronicPaymentsPaid and cassettoPaymentPaid ledgers, the formePagamento and
 * sottoFormePagamento button maps, and the totals held as text in pt1, pt2 and pt3. A function bar
 * adds codes, customer, fattura, discounts, servizio, mance and notes, and separate flows close
 * the sale as a preconto or a fattura.
 */
package it.brasabex.mobipos.dialogs.banco;

import android.content.Context;
import android.util.SparseArray;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.gridlayout.widget.GridLayout;
import it.brasabex.guielementlibrary.CalculatorView;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.dialogs.custom.FragmentCustomDialog;
import it.brasabex.mobipos.dialogs.drawer.ProgressCustomDialogCassetto;
import it.brasabex.mobipos.gui.PayFunctionButton;
import it.brasabex.mobipos.gui.PaymentButton;
import it.brasabex.mobipos.interfaces.IUpdateTotal;
import it.brasabex.mobipos.interfaces.banco.IPayment;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.cards.payment.ItemPagamentoCards;
import it.brasabex.mobipos.models.cassetto.CassettoPaymentItem;
import it.brasabex.mobipos.models.cassetto.CassettoPaymentStructure;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentStructure;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.VenditaVoceGenerica;
import it.brasabex.utilslibrary.Utils;
import java.util.HashMap;
import android.view.View;
import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.CheckClick;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.SearchDialogCustomers;
import it.brasabex.mobipos.dialogs.cards.paycard.PagamentoPayedCardDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.PFidelityType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.epayment.PaymentPosResult;
import it.brasabex.utilslibrary.Precision;
import java.math.BigDecimal;
import it.brasabex.mobipos.models.formepagamento.FormaPagamentoTwo;
import android.os.Bundle;
import it.brasabex.mobipos.models.formepagamento.FormaPagamentoOne;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.models.configurazione.drawer.PagamicoConfiguration;
import it.brasabex.mobipos.models.model.ModelloEcr;
import javax.annotation.Nonnull;
import it.brasabex.mobipos.dialogs.DematerializzazioneBPDialog;
import it.brasabex.mobipos.dialogs.EditCopertiDialog;
import it.brasabex.mobipos.dialogs.EditRowDialog;
import it.brasabex.mobipos.dialogs.RaggruppaVenditaVoceGenericaDialog;
import it.brasabex.mobipos.evalue.FilterMovTavolo;
import it.brasabex.mobipos.models.Contatore;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.model.ModelloBP;
import it.brasabex.mobipos.models.users.TastoFunzione;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.workers.epayments.argentea.CheckDisponibilitaBuoniWorker;
import it.brasabex.utilslibrary.DateController;
import android.view.Gravity;
import it.brasabex.cashlogy.CashlogyModels;
import it.brasabex.mobipos.controllers.CassettoController;
import it.brasabex.mobipos.dialogs.custom.CustomPopupWindow;
import it.brasabex.mobipos.dialogs.drawer.DrawerFeaturesDialog;
import it.brasabex.mobipos.epayments.argentea.ArgenteaPayment;
import it.brasabex.mobipos.evalue.TypeOperationStampaDrawer;
import it.brasabex.mobipos.models.configurazione.drawer.AbstractDrawerConfiguration;
import it.brasabex.mobipos.models.configurazione.pos.AbstractPosConfiguration;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.workers.drawers.StampaInfoDrawerWorker;
import it.brasabex.mobipos.workers.estore.UpdateInConsegnaOrdineWorker;
import java.util.ArrayList;
import android.app.Activity;
import android.util.Log;
import it.brasabex.cashlogy.CashlogyModels.Payment;
import it.brasabex.cashlogy.CashlogyModels.PaymentsType;
import it.brasabex.gloryandroidmodule.GloryCashRegister;
import it.brasabex.gloryandroidmodule.glorycashregister.currency.Currency;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryUpdateManualDepositRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryUpdateManualDepositResponse;
import it.brasabex.mobipos.loggers.drawer.GloryLogger;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.xml.transform.TransformerException;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;
import it.brasabex.mobipos.dialogs.SatispayListDialog;
import it.brasabex.mobipos.dialogs.choice.FatElettricPaymentChoiceDialog;
import it.brasabex.mobipos.dialogs.custom.CustomOperationDialog;
import it.brasabex.mobipos.dialogs.ftpa.CreaFatturaDialog;
import it.brasabex.mobipos.epayments.satispay.SatisPayController;
import it.brasabex.mobipos.models.ItemInvoicePrintable;
import it.brasabex.mobipos.workers.epayments.satispay.UpdatePaymentSatispayWorker;
import java.util.Locale;
import it.brasabex.mobipos.controllers.PosController;
import it.brasabex.mobipos.dialogs.choice.SatisPayChoiceDialog;
import it.brasabex.mobipos.models.formepagamento.FormePagamentoAbstract;
import it.brasabex.mobipos.workers.epayments.satispay.CreatePaymentSatispayWorker;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.ftpa.Fattura;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.workers.banco.CheckPrintTallonComandaWorker;
import it.brasabex.mobipos.workers.ftpa.CheckCreditiFatturaWorker;
import it.brasabex.mobipos.workers.printer.StampaFatturaDirettaWorker;
import it.brasabex.mobipos.epayments.satispay.SatispayItem;
import it.brasabex.mobipos.models.vendite.VenbanPayment;
import it.brasabex.mobipos.controllers.FiscalController;
import it.brasabex.mobipos.evalue.OpCashierType;
import it.brasabex.mobipos.models.ItemFiscaleStampa;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.workers.epayments.PrintErrorPaymentWorker;
import org.apache.commons.lang3.StringUtils;
import android.annotation.SuppressLint;
import android.view.inputmethod.EditorInfo;
import androidx.fragment.app.FragmentManager;
import it.brasabex.mobipos.dialogs.CalculatorDialog;
import it.brasabex.mobipos.dialogs.ManceDialog;
import it.brasabex.mobipos.models.ItemPrecontoStampa;
import it.brasabex.mobipos.models.Mancia;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.model.ModelloPreconto;
import it.brasabex.mobipos.workers.banco.PrintPrecontoWorker;
import java.util.Objects;

public class PaymentsDialog extends FragmentCustomDialog {

    /**
     * Same value that show() passes as the fragment tag, so a host can find the dialog again with
     * this constant.
     */
    public static final String TAG = "dialog_payment";

    private Context mContext;
    private ActivationObject ao;
    private TextView pt1;
    private TextView pt2;
    private TextView pt3;
    private Button pSum;

    /**
     * Custom primary payment buttons keyed by form id. loadPayment creates it only when the
     * cashier may use custom forms and the database returns some, so it can stay null and readers
     * test for that first.
     */
    private SparseArray<PaymentButton> formePagamento;
    /**
     * Sub-form buttons: the outer key is the primary form id, the inner key is the button's
     * position in the sub grid (0, 1, 2...). That is why inner loops call get(j) with a position
     * rather than valueAt(j). It is created in the same step as formePagamento, so code already
     * inside a formePagamento null check reads it directly.
     */
    private SparseArray<SparseArray<PaymentButton>> sottoFormePagamento;
    /**
     * Drawer item last handed to checkPricePagamentiMisti. The Glory and Cashlogy builders use it
     * to tell which button's amount is still waiting for the drawer, and setContantiPaid(boolean,
     * double) marks it paid.
     */
    public CassettoPaymentItem paymentItem;
    private TextView p_pt2;
    private TextView p_pt3;
    private Cassiere cassiere;
    private CalculatorView calculatorView;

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

    private Button p_cancel;
    private Button p_cancelContanti;
    private Button p_clear;

    /**
     * Set by the + key, so that the next keypad click first clears the displayed sum (see the
     * calculator listener in onCreateView); resetSumButton clears it.
     */
    private boolean firstDigit;
    private DBHandler dbHandler;
    /**
     * Change worked out by checkPricePagamentiMisti, passed to the fiscal print and returned by
     * getResto.
     */
    private double resto;
    /**
     * Change already reported by the drawer, kept by setContantiPaid so that later change figures
     * add it back.
     */
    private double restoContante;
    /**
     * True once + has been pressed since the last resetSumButton; together with firstDigit it
     * makes the next digit start a new number.
     */
    private boolean sumButtonClicked;
    /**
     * Set by every keypad click and cleared by +, so that + takes a new base amount from the
     * display only after the cashier has typed something.
     */
    private boolean tastierinoNumeroClickEffettuato;
    /**
     * While false, the amount stored in the pending drawer item is not copied back onto btContanti
     * (checkPricePagamentiMisti) or onto primary custom buttons (venbanPaments). The btContanti
     * handler clears it after a typed amount, and it returns to true after a successful fiscal
     * print or a preconto print.
     */
    private boolean updateContanti;
    /**
     * Amount that each + press adds to tmpTotale; it is kept between presses so repeated + presses
     * repeat the same amount.
     */
    private double importoBaseSumButton;
    /**
     * Selected button's amount when the drawer last confirmed a payment; checkPricePagamentiMisti
     * compares tot with this plus restoContante to decide whether change is recomputed or taken
     * from restoContante.
     */
    private double importoCassetto;
    /**
     * Rounding adjustment from iPayment.applicaArrotondamento for rounding type 1, so pt3 is pt1
     * plus this value; it is negative when the total is rounded down and 0 when no rounding
     * applies.
     */
    private double previewArrotondamento;
    /**
     * Numeric copy of the total shown in pt1; updateTotale keeps both in step.
     */
    private double thisTotale;
    /**
     * Running sum built by the + key and shown in totalOnFly; resetSumButton puts it back to 0.
     */
    private double tmpTotale;
    private TextView myeuro;
    /**
     * Keypad display. Its text is the typed amount or the + sum, read by getTotaleOnDigit;
     * isEmptyDigit treats an empty string, 0,00 or 0.00 as nothing typed.
     */
    private TextView totalOnFly;
    private LinearLayout arrotondamentoLayout;
    private LinearLayout llBanconote;
    private LinearLayout llFunctionPayment;
    private LinearLayout llSwitchFunctionMonete;
    private LinearLayout llTastierino;
    private GridLayout gridPayment;
    private GridLayout gridSubPayment;
    private ScrollView scrollSubPagamenti;

    /**
     * btSelected is the button the last handler acted on. The POS, Satispay and drawer callbacks
     * mark, fill or reset this button, so handlers assign it before starting any of them.
     */
    private PaymentButton btSelected, btContanti, btCarte, btCredito, btAssegni, btSatispayArgentea;
    private PaymentButton btCreditoFattura, btPrepagate, btPayMe, btGiftCard;

    private PayFunctionButton btAssociaCliente;
    private PayFunctionButton btContoRomana;
    private PayFunctionButton btDemBuoni;
    private PayFunctionButton btDispBuoni;
    private PayFunctionButton btFattura;
    private PayFunctionButton btLotteria;
    private PayFunctionButton btMance;
    private PayFunctionButton btNote;
    private PayFunctionButton btScontoEuro;
    private PayFunctionButton btScontoPerc;
    private PayFunctionButton btScontrinoDigitale;
    private PayFunctionButton btScontrinoParlante;
    private PayFunctionButton btServizio;
    private PayFunctionButton btVoceGenerica;

    private ImageButton btnBanconote;
    private ImageButton btnClose;
    private ImageButton btnCloseWithoutPrint;

    /**
     * Drawer ledger: what has been sent to the cash drawer and what it has confirmed, by form id
     * plus a primary/secondary flag; setContantiPaid treats id 0 as btContanti.
     */
    private CassettoPaymentStructure cassettoPaymentPaid;
    /**
     * Electronic ledger keyed by description: CARTE, SATISPAY(ARG), PAYME or a custom form's
     * description. checkPagaWithPos looks for an entry with an item not yet paid before a terminal
     * payment is started, and charges are the button amount minus the entry's paid total.
     */
    private HashMap<String, ElectronicPaymentStructure> electronicPaymentsPaid;
    /**
     * Gift and prepaid cards used on this sale, filled from PagamentoPayedCardDialog; at close
     * their rows are written and their total is taken off the Venban, and checkDeletePayment
     * releases their locks.
     */
    private ItemPagamentoCards itemCards;
    /**
     * Fiscal printer built in instaceDialog from the till's ECR model and IP address;
     * checkPricePagamentiMisti prints through it only when isConfigured() is true.
     */
    private ModelPrinter modelloEcr;
    /**
     * Drawer progress dialog shared with the host through iPayment; resetDialogCassetto builds a
     * new one only when the host is not showing one.
     */
    private ProgressCustomDialogCassetto progressDialogCassetto;
    /**
     * Progress dialog that the click handlers open before a terminal payment;
     * checkPricePagamentiMisti later passes it to PosController, so it exists before any launch.
     */
    private CustomProgressDialog progressPos;
    private IPayment iPayment;
    private PuntoCassa pc;
    private ImageButton btnPagamentiPos;
    private PuntoVendita pv;
    /**
     * Customer picked from the function bar or from the btCreditoFattura flow; its id goes on the
     * Venban when the sale closes, 0 when none is set.
     */
    private Cliente clienteDaAssociare = null;
    /**
     * True until the sale has been closed by a print or by completeVenban; the host reads it
     * through isReLoad after the dialog goes away.
     */
    private boolean reLoad;
    /**
     * Grouped-sale choice from RaggruppaVenditaVoceGenericaDialog; null when off, passed to the
     * fiscal print item.
     */
    private VenditaVoceGenerica venditaVoceGenerica = null;
    private ImageButton btnTastierino;
    // Shows and reads the running total in the payment screen
    private final IUpdateTotal iUpdateTotal = new IUpdateTotal() {
        @Override
        public void update(double tot) { pt2.setText(Utils.decimalFormat(tot)); }
        // Unlike the dialog's own getCurrentTotale, which parses pt1, this parses pt2, so the card
        // dialog sees the amount still due rather than the full total.
        @Override
        public double getCurrentTotale() { return Utils.zeroIfNullOrEmpty(pt2.getText().toString()); }
    };

    /**
     * One listener for the nine fixed buttons, branching on the view id. For an empty button the
     * pattern is: clear the + state, fill an amount, refuse it when all buttons together or this
     * button alone exceed getCurrentTotale, then hand over to checkPricePagamentiMisti. A filled
     * button either adds a further electronic payment or offers to close the whole total on it.
     */
    private final View.OnClickListener paymentHandler = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Stops on a repeated click, or when the btScontrinoParlante code has a length other
            // than 11 or 16 (controllaScontrinoParlante clears that code).
            if (!CheckClick.isClickEvent(1) || !controllaScontrinoParlante())
                return;

            // Assigned first, because the rounding, drawer and terminal code reached from here
            // reads btSelected.
            btSelected = (PaymentButton) view;
            MainLogger.getInstance(mContext).writeLog(cassiere, "CLICK PAYMENT BUTTON " + btSelected.getDescrizioneForma());

            // Default card type for the shared card branch at the end; button_prepagata changes it
            // to PREPAGATA and then falls through into the button_giftcard case.
            PFidelityType pfidelityType = PFidelityType.GIFT_CARD;

            switch (view.getId()) {
                case R.id.button_contanti:
                    // Rounding type 0 means the cash amount is taken as it is; only the rounding
                    // branches below and payWithCash set 1 or 2, which launchCassetto and the
                    // close step then read.
                    btSelected.setTypeArrotondamento(0);
                    //Se il btn è vuoto allora metti il restante
                    if (btContanti.isTextEmpty()) {
                        resetSumButton();

                        // Nothing typed and nothing paid yet (pt2 still equals pt1): the whole
                        // total goes on btContanti, and with rounding type 1 rounding down the
                        // button is flagged type 1.
                        if (isEmptyDigit() && pt2.getText().toString().trim().equalsIgnoreCase(pt1.getText().toString().trim())) {
                            btContanti.setMoney(getCurrentTotale());
                            //Se attivato l'arrotondamento allora scegli arrotondamento calcolato
                            if (pc.getTipoArrotondamento() == 1 && previewArrotondamento < 0d) {
                                btSelected.setTypeArrotondamento(1);
                            }
                        } else if (isEmptyDigit() && !pt2.getText().toString().trim().equalsIgnoreCase(pt1.getText().toString().trim())) {
                            // Nothing typed but something already paid: btContanti takes the
                            // remaining amount shown in pt2.
                            btContanti.setMoney(pt2.getText().toString());
                        } else {
                            // An amount was typed or summed with +. With the drawer active it is
                            // capped at the remaining pt2, so typing 50 when 30.00 is due puts
                            // 30.00 on the button.
                            double onDigit = getTotaleOnDigit();

                            if (drawerIsActive()) {
                                double fix = Utils.zeroIfNullOrEmpty(pt2.getText().toString());
                                if (fix < onDigit)
                                    onDigit = fix;
                            }

                            btContanti.setMoney(onDigit);

                            double cache = btContanti.getMoney();

                            // With rounding type 1 and an upward rounding, cash at or above the
                            // total but below the rounded total is refused. Example: total 30.03
                            // and previewArrotondamento 0.02 reject 30.04 and ask for at least
                            // 30.05.
                            if (pc.getTipoArrotondamento() == 1 && cache >= thisTotale && cache < Precision.round(thisTotale + previewArrotondamento, 2, BigDecimal.ROUND_HALF_UP)) {
                                MessageController
                                        .generateMessage(
                                                mContext,
                                                DialogType.INFO,
                                                getResources().getString(R.string.warning),
                                                getResources().getString(R.string.importoMinArrotondamento, Utils.decimalFormat((thisTotale + previewArrotondamento)), DigitUtils.currencySymbol())
                                        );
                                btContanti.resetPayment();
                                totalOnFly.setText("");
                                return;
                            }
                            // Keeps the typed amount from being overwritten by a drawer item's
                            // stored total when checkPricePagamentiMisti runs.
                            updateContanti = false;
                        }

                        // Clears the keypad display so the typed amount is not reused by the next
                        // button.
                        totalOnFly.setText("");
                        //Check arrotondamento
                        if (pc.getTipoArrotondamento() == 1 && previewArrotondamento < 0d && (btContanti.getMoney() == Utils.zeroIfNullOrEmpty(pt3.getText().toString())) &&
                                Utils.zeroIfNullOrEmpty(pt3.getText().toString()) < thisTotale) {
                            // Cash equal to the rounded total pt3 when pt3 is below the total
                            // (rounding down): the button gets the full total and rounding type 1.
                            // Example: total 30.02 and pt3 30.00, so typing 30 makes the button
                            // 30.02.
                            totalOnFly.setText(Utils.decimalFormat(0d));
                            btContanti.setMoney(getCurrentTotale());
                            btSelected.setTypeArrotondamento(1);
                        }

                        if (pc.getTipoArrotondamento() == 1 && previewArrotondamento < 0d && (btContanti.getMoney() == Utils.zeroIfNullOrEmpty(pt3.getText().toString())) &&
                                (btContanti.getMoney() < thisTotale) && (Utils.zeroIfNullOrEmpty(pt3.getText().toString()) < thisTotale)) {
                            totalOnFly.setText(Utils.decimalFormat(0d));
                            btContanti.setMoney(getCurrentTotale());
                            btSelected.setTypeArrotondamento(1);
                        }

                        // With the drawer handling cash, the amount is registered in the drawer
                        // ledger under id 0 as a pending item, which checkPricePagamentiMisti then
                        // passes to launchCassetto.
                        if (checkPagaWithCassetto(null))
                            cassettoPaymentPaid.addPayment(0L, btContanti.getMoney());

                        // Hands the id-0 drawer item (null when the drawer is off) to the central
                        // calculation so the drawer can be started for it.
                        checkPricePagamentiMisti(cassettoPaymentPaid.getPayment(0L, false));
                    } else {
                        // A filled btContanti cannot be replaced while the drawer handles cash.
                        if (checkPagaWithCassetto(null))
                            return;
                        //Se il btn è pieno allora chiedi se puliamo
                        ConfirmDialog dialog = new ConfirmDialog(mContext);
                        // Filled button: confirming clears every payment through p_clear and then
                        // puts the whole total on this button.
                        dialog.setTitle(R.string.warning);
                        dialog.setSubtitle(R.string.closeInContanti);
                        dialog.setPositiveButton(R.string.yes, v -> {
                            p_clear.performClick();
                            btContanti.setMoney(getCurrentTotale());
                            checkPricePagamentiMisti(null);
                        });
                        dialog.setNegativeButton(R.string.cancel, null);
                        dialog.show();
                    }
                    break;
                case R.id.button_carte:
                    //Se il btn è vuoto allora metti il restante
                    if (btCarte.isTextEmpty()) {
                        // Empty btCarte: filled through updateFormaPayment(0), with no change
                        // allowed, so both over-total guards run before anything is recorded.
                        resetSumButton();
                        updateFormaPayment(0d);

                        // First guard: all buttons together may not exceed the amount due
                        // (cantCloseWithResto); the second guard limits this button alone.
                        if (getTotaleFormePagamento() > getCurrentTotale()) {
                            btCarte.resetPayment();
                            totalOnFly.setText("");
                            MessageController
                                    .generateMessage(
                                            mContext,
                                            DialogType.INFO,
                                            R.string.warning,
                                            R.string.cantCloseWithResto
                                    );
                            return;
                        }

                        if (btCarte.getMoney() > getCurrentTotale()) {
                            btCarte.resetPayment();
                            MessageController
                                    .generateMessage(
                                            mContext,
                                            DialogType.INFO,
                                            R.string.warning,
                                            R.string.cardPaymentOverTotal
                                    );
                            return;
                        }

                        totalOnFly.setText("");

                        // Terminal on: only the progress dialog is opened here.
                        // checkPricePagamentiMisti adds a CARTE ledger entry if missing and, when
                        // checkPagaWithPos accepts it, calls launchPaymentPos with this dialog.
                        if (iPayment.activeElettronics() && posEnable()) {
                            progressPos = new CustomProgressDialog(mContext, R.string.waiting, R.string.startPosPayment);
                            progressPos.show();
                        } else {
                            // Terminal off: the amount is stored under CARTE with an OK / POS
                            // DISABLE result, so no terminal is involved.
                            electronicPaymentsPaid.put("CARTE", ElectronicPaymentStructure.Instance(
                                    true,
                                    new PaymentPosResult("OK", "POS DISABLE", "", 0, btCarte.getMoney()),
                                    false
                            ));
                            // The button is shown as paid only when the electronic module and a
                            // POS configuration exist; otherwise it stays a plain manual amount.
                            if(ao.isModuloPagamentiElettronici() && pc.getAbstractPosConfiguration() != null) {
                                MainLogger.getInstance(mContext).writeLog(cassiere, "POS DISABLE - ADD : CARTE");
                                btSelected.successPayment();
                            }
                        }
                        checkPricePagamentiMisti(null);
                    } else {
                        // Filled btCarte with the electronic module: the typed amount is added on
                        // top of the old one, and a refusal puts the old amount back.
                        if (ao.isModuloPagamentiElettronici()) {
                            final double oldMoney = btCarte.getMoney();
                            // Adds the typed amount, or the remaining one when nothing is typed,
                            // to the existing card amount.
                            updateFormaPayment(oldMoney);
                            double money = btCarte.getMoney();

                            if (getTotaleFormePagamento() > getCurrentTotale()) {
                                btCarte.setMoney(oldMoney);
                                totalOnFly.setText("");
                                MessageController
                                        .generateMessage(
                                                mContext,
                                                DialogType.INFO,
                                                R.string.warning,
                                                R.string.cantCloseWithResto
                                        );
                                return;
                            }

                            if (btCarte.getMoney() > getCurrentTotale()) {
                                btCarte.setMoney(oldMoney);
                                MessageController
                                        .generateMessage(
                                                mContext,
                                                DialogType.INFO,
                                                R.string.warning,
                                                R.string.cardPaymentOverTotal
                                        );
                                return;
                            }

                            totalOnFly.setText("");

                            if (posEnable()) {
                                // Appends a new unpaid item to CARTE. The entry already exists
                                // because checkPricePagamentiMisti creates it whenever btCarte
                                // holds an amount; only the card amount minus the entry's paid
                                // total will be charged.
                                electronicPaymentsPaid.get("CARTE").addPayment(false);

                                progressPos = new CustomProgressDialog(mContext, R.string.waiting, R.string.startPosPayment);
                                progressPos.show();
                            } else {
                                // Terminal off: only the increase is recorded. Example: 20.00
                                // already on btCarte plus 10.00 typed records 10.00.
                                electronicPaymentsPaid.get("CARTE").addPayment(
                                        true,
                                        new PaymentPosResult("OK", "POS DISABLE", "", 0, money - oldMoney)
                                );
                                MainLogger.getInstance(mContext).writeLog(cassiere, "POS DISABLE - ADD : CARTE");
                                btSelected.successPayment();
                            }
                            checkPricePagamentiMisti(null);
                        } else {
                            // Without the electronic module a filled btCarte works like the other
                            // buttons: confirm, clear everything and close the total on it.
                            ConfirmDialog dialog = new ConfirmDialog(mContext);
                            dialog.setTitle(R.string.warning);
                            dialog.setSubtitle(R.string.closeInCard);
                            dialog.setPositiveButton(R.string.yes, v -> {
                                p_clear.performClick();
                                btCarte.setMoney(getCurrentTotale());
                                checkPricePagamentiMisti(null);
                            });
                            dialog.setNegativeButton(R.string.cancel, null);
                            dialog.show();
                        }
                    }
                    break;
                case R.id.button_assegni:
                    //Se il btn è vuoto allora metti il restante
                    if (btAssegni.isTextEmpty()) {
                        // btAssegni follows the same empty-button checks as btCarte, with no
                        // terminal step.
                        resetSumButton();
                        updateFormaPayment(0d);

                        if (getTotaleFormePagamento() > getCurrentTotale()) {
                            btAssegni.resetPayment();
                            totalOnFly.setText("");
                            MessageController
                                    .generateMessage(
                                            mContext,
                                            DialogType.INFO,
                                            R.string.warning,
                                            R.string.cantCloseWithResto
                                    );
                            return;
                        }

                        if (btAssegni.getMoney() > getCurrentTotale()) {
                            btAssegni.resetPayment();
                            MessageController
                                    .generateMessage(
                                            mContext,
                                            DialogType.INFO,
                                            R.string.warning,
                                            R.string.assegniPaymentOverTotal
                                    );
                            return;
                        }

                        totalOnFly.setText("");
                        checkPricePagamentiMisti(null);
                    } else {
                        //Se il btn è pieno allora chiedi se puliamo
                        ConfirmDialog dialog = new ConfirmDialog(mContext);
                        dialog.setTitle(R.string.warning);
                        dialog.setSubtitle(R.string.closeInAssegni);
                        dialog.setPositiveButton(R.string.yes, v -> {
                            p_clear.performClick();
                            btAssegni.setMoney(getCurrentTotale());
                            checkPricePagamentiMisti(null);
                        });
                        dialog.setNegativeButton(R.string.cancel, null);
                        dialog.show();
                    }
                    break;
                case R.id.button_credito:
                    //Se il btn è vuoto allora metti il restante
                    if (btCredito.isTextEmpty()) {
                        // btCredito follows the same flow as btAssegni, with its own over-total
                        // message.
                        resetSumButton();
                        updateFormaPayment(0d);

                        if (getTotaleFormePagamento() > getCurrentTotale()) {
                            btCredito.resetPayment();
                            totalOnFly.setText("");
                            MessageController
                                    .generateMessage(
                                            mContext,
                                            DialogType.INFO,
                                            R.string.warning,
                                            R.string.cantCloseWithResto
                                    );
                            return;
                        }

                        if (btCredito.getMoney() > getCurrentTotale()) {
                            btCredito.resetPayment();
                            MessageController
                                    .generateMessage(
                                            mContext,
                                            DialogType.INFO,
                                            R.string.warning,
                                            R.string.creditoPaymentOverTotal
                                    );
                            return;
                        }

                        totalOnFly.setText("");
                        checkPricePagamentiMisti(null);
                    } else {
                        //Se il btn è pieno allora chiedi se puliamo
                        ConfirmDialog dialog = new ConfirmDialog(mContext);
                        dialog.setTitle(R.string.warning);
                        dialog.setSubtitle(R.string.closeInCredito);
                        dialog.setPositiveButton(R.string.yes, v -> {
                            p_clear.performClick();
                            btCredito.setMoney(getCurrentTotale());
                            checkPricePagamentiMisti(null);
                        });
                        dialog.setNegativeButton(R.string.cancel, null);
                        dialog.show();
                    }
                    break;
                case R.id.button_credito_fattura:
                    // btCreditoFattura is refused while the sale contains a return (haveReso).
                    if (iPayment.haveReso()){
                        MessageController.generateMessage(
                                mContext,
                                DialogType.INFO,
                                R.string.warning,
                                R.string.beforeReso
                        );
                        return;
                    }
                    // Clears all payments first, because every branch below puts the whole total
                    // on btCreditoFattura.
                    resetPagamenti();
                    // Without an associated customer, the cashier may search for one; choosing one
                    // or answering no both put the whole total on btCreditoFattura, while closing
                    // the search without a choice leaves the cleared buttons as they are.
                    if (clienteDaAssociare == null || btAssociaCliente.isValueEmpty()) {
                        ConfirmDialog dialog = new ConfirmDialog(mContext);
                        dialog.setTitle(R.string.warning);
                        dialog.setSubtitle(R.string.noCustomerAssocied);
                        dialog.setPositiveButton(R.string.yes, v -> {
                            SearchDialogCustomers customers = SearchDialogCustomers.instance(
                                    iPayment.getClienteByConto(),
                                    cassiere,
                                    R.string.associateCustomerSearch,
                                    true,
                                    false
                            );
                            customers.setOnDismissListener(dialog1 -> {
                                if (customers.getCliente() != null) {
                                    clienteDaAssociare = customers.getCliente();
                                    btAssociaCliente.setValue(customers.getCliente().getDescrizione());
                                    p_clear.performClick();
                                    btCreditoFattura.setMoney(getCurrentTotale());
                                    checkPricePagamentiMisti(null);
                                }
                            });
                            customers.show(getChildFragmentManager());
                        });
                        dialog.setNegativeButton(R.string.no, v -> {
                            p_clear.performClick();
                            btCreditoFattura.setMoney(getCurrentTotale());
                            checkPricePagamentiMisti(null);
                        });
                        dialog.activeCloseButton();
                        dialog.show();
                    } else {
                        p_clear.performClick();
                        btCreditoFattura.setMoney(getCurrentTotale());
                        checkPricePagamentiMisti(null);
                    }
                    break;
                case R.id.button_satispay_arg:
                    if (!controllaScontrinoParlante())
                        return;
                    //Se il btn è vuoto allora metti il restante
                    if (btSatispayArgentea.getMoney() == 0d) {
                        // Empty btSatispayArgentea (tested by amount rather than text): same
                        // guards as btCarte; a terminal charge needs pc.getAmoneySatisPay() as
                        // well as the POS switch.
                        resetSumButton();
                        updateFormaPayment(0d);

                        if (getTotaleFormePagamento() > getCurrentTotale()) {
                            btSatispayArgentea.resetPayment();
                            totalOnFly.setText("");
                            MessageController
                                    .generateMessage(
                                            mContext,
                                            DialogType.INFO,
                                            R.string.warning,
                                            R.string.cantCloseWithResto
                                    );
                            return;
                        }

                        if (btSatispayArgentea.getMoney() > getCurrentTotale()) {
                            btSatispayArgentea.resetPayment();
                            MessageController
                                    .generateMessage(
                                            mContext,
                                            DialogType.INFO,
                                            R.string.warning,
                                            R.string.satispayPaymentOverTotal
                                    );
                            return;
                        }

                        totalOnFly.setText("");

                        if (ao.isModuloPagamentiElettronici() && pc.getAmoneySatisPay() != null && posEnable()) {
                            progressPos = new CustomProgressDialog(mContext, R.string.waiting, R.string.startPosPayment);
                            progressPos.show();
                        } else {
                            // No terminal: the amount parsed from the button text is stored under
                            // SATISPAY(ARG) with a POS DISABLE result.
                            electronicPaymentsPaid.put("SATISPAY(ARG)", ElectronicPaymentStructure.Instance(
                                    true,
                                    new PaymentPosResult("OK", "POS DISABLE", "", 0, Utils.zeroIfNullOrEmpty(btSatispayArgentea.getTextView().getText().toString())),
                                    false
                            ));
                            if(ao.isModuloPagamentiElettronici() && pc.getAmoneySatisPay() != null) {
                                MainLogger.getInstance(mContext).writeLog(cassiere, "POS DISABILITATO - ADD : SATISPAY(ARG)");
                                btSelected.successPayment();
                            }
                        }
                        checkPricePagamentiMisti(null);
                    } else {
                        if (ao.isModuloPagamentiElettronici()) {
                            // The previous amount is parsed from the button text, the typed amount
                            // is added, and a refusal restores the previous value.
                            final double oldMoney = Utils.zeroIfNullOrEmpty(btSatispayArgentea.getTextView().getText().toString());
                            updateFormaPayment(oldMoney);
                            double money = btSatispayArgentea.getMoney();

                            if (getTotaleFormePagamento() > getCurrentTotale()) {
                                btSatispayArgentea.setMoney(oldMoney);
                                totalOnFly.setText("");
                                MessageController
                                        .generateMessage(
                                                mContext,
                                                DialogType.INFO,
                                                R.string.warning,
                                                R.string.satispayPaymentOverTotal
                                        );
                                return;
                            }

                            if (btSatispayArgentea.getMoney() > getCurrentTotale()) {
                                btSatispayArgentea.setMoney(oldMoney);
                                MessageController
                                        .generateMessage(
                                                mContext,
                                                DialogType.INFO,
                                                R.string.warning,
                                                R.string.satispayPaymentOverTotal
                                        );
                                return;
                            }

                            totalOnFly.setText("");

                            // A further charge starts only with the Satispay configuration and the
                            // POS switch on; otherwise the increase (money - oldMoney) is recorded
                            // as paid.
                            if (pc.getAmoneySatisPay() != null && posEnable()) {
                                electronicPaymentsPaid.get("SATISPAY(ARG)").addPayment(false);

                                progressPos = new CustomProgressDialog(mContext, R.string.waiting, R.string.startPosPayment);
                                progressPos.show();
                            } else {
                                electronicPaymentsPaid.get("SATISPAY(ARG)").addPayment(
                                        true,
                                        new PaymentPosResult("OK", "POS DISABLE", "", 0, money - oldMoney)
                                );
                                if(pc.getAmoneySatisPay() != null) {
                                    MainLogger.getInstance(mContext).writeLog(cassiere, "POS DISABLE - ADD : SatisPay");
                                    btSelected.successPayment();
                                }
                            }
                            checkPricePagamentiMisti(null);
                        }
                    }
                    break;
                case R.id.button_payme:
                    //Se il btn è vuoto allora metti il restante
                    if (btPayMe.isTextEmpty()) {
                        // btPayMe follows the btCarte flow under the PAYME key;
                        // checkPricePagamentiMisti starts its charge through launchPaymentADV.
                        resetSumButton();
                        updateFormaPayment(0d);

                        if (getTotaleFormePagamento() > getCurrentTotale()) {
                            btPayMe.resetPayment();
                            totalOnFly.setText("");
                            MessageController
                                    .generateMessage(
                                            mContext,
                                            DialogType.INFO,
                                            R.string.warning,
                                            R.string.cantCloseWithResto
                                    );
                            return;
                        }

                        if (btPayMe.getMoney() > getCurrentTotale()) {
                            btPayMe.resetPayment();
                            MessageController
                                    .generateMessage(
                                            mContext,
                                            DialogType.INFO,
                                            R.string.warning,
                                            R.string.cardPaymentOverTotal
                                    );
                            return;
                        }

                        totalOnFly.setText("");

                        if (iPayment.activeElettronics() && posEnable()) {
                            progressPos = new CustomProgressDialog(mContext, R.string.waiting, R.string.startPosPayment);
                            progressPos.show();
                        } else {
                            electronicPaymentsPaid.put("PAYME", ElectronicPaymentStructure.Instance(
                                    true,
                                    new PaymentPosResult("OK", "POS DISABLE", "", 0, btPayMe.getMoney()),
                                    false
                            ));
                            if(ao.isModuloPagamentiElettronici() && pc.getAbstractPosConfiguration() != null) {
                                MainLogger.getInstance(mContext).writeLog(cassiere, "POS DISABLE - ADD : PAYME");
                                btSelected.successPayment();
                            }
                        }
                        checkPricePagamentiMisti(null);
                    } else {
                        if (ao.isModuloPagamentiElettronici()) {
                            final double oldMoney = btPayMe.getMoney();
                            updateFormaPayment(oldMoney);
                            double money = btPayMe.getMoney();

                            if (getTotaleFormePagamento() > getCurrentTotale()) {
                                btPayMe.setMoney(oldMoney);
                                totalOnFly.setText("");
                                MessageController
                                        .generateMessage(
                                                mContext,
                                                DialogType.INFO,
                                                R.string.warning,
                                                R.string.cantCloseWithResto
                                        );
                                return;
                            }

                            if (btPayMe.getMoney() > getCurrentTotale()) {
                                btPayMe.setMoney(oldMoney);
                                MessageController
                                        .generateMessage(
                                                mContext,
                                                DialogType.INFO,
                                                R.string.warning,
                                                R.string.cardPaymentOverTotal
                                        );
                                return;
                            }

                            totalOnFly.setText("");

                            if (posEnable()) {
                                electronicPaymentsPaid.get("PAYME").addPayment(false);

                                progressPos = new CustomProgressDialog(mContext, R.string.waiting, R.string.startPosPayment);
                                progressPos.show();
                            } else {
                                electronicPaymentsPaid.get("PAYME").addPayment(
                                        true,
                                        new PaymentPosResult("OK", "POS DISABLE", "", 0, money - oldMoney)
                                );
                                MainLogger.getInstance(mContext).writeLog(cassiere, "POS DISABLE - ADD : PAYME");
                                btSelected.successPayment();
                            }
                            checkPricePagamentiMisti(null);
                        } else {
                            ConfirmDialog dialog = new ConfirmDialog(mContext);
                            dialog.setTitle(R.string.warning);
                            dialog.setSubtitle(R.string.closeInPayMe);
                            dialog.setPositiveButton(R.string.yes, v -> {
                                p_clear.performClick();
                                btPayMe.setMoney(getCurrentTotale());
                                checkPricePagamentiMisti(null);
                            });
                            dialog.setNegativeButton(R.string.cancel, null);
                            dialog.show();
                        }
                    }
                    break;
                case R.id.button_prepagata:
                    // No break: the prepaid case reuses the gift-card branch below with this type.
                    pfidelityType = PFidelityType.PREPAGATA;
                case R.id.button_giftcard:
                    // The card dialog opens only while something is still due, read from pt2
                    // through iUpdateTotal.
                    if (iUpdateTotal.getCurrentTotale() > 0) {
                        // The dialog gets the cards of this type already used and iUpdateTotal, so
                        // it can read the amount due.
                        PagamentoPayedCardDialog dialog = new PagamentoPayedCardDialog(mContext, cassiere, itemCards.getUsedPayCards(pfidelityType), iUpdateTotal, pfidelityType);
                        final PFidelityType finalPfidelityType = pfidelityType;
                        dialog.setOnDismissListener(dialogInterface -> {
                            // On close, cards of this type are replaced by the dialog's list and
                            // the button shows their total; cards of the other type are untouched.
                            itemCards.removeBy(finalPfidelityType);
                            itemCards.addAll(dialog.getPayedCardBasics());
                            btSelected.setMoney(itemCards.getTotale(finalPfidelityType));
                            MainLogger.getInstance(mContext).writeLog(cassiere, "UTILIZZO " + btSelected.getDescrizioneForma() + " TOTALE " + btSelected.getMoney());
                            checkPricePagamentiMisti(null);
                        });
                        dialog.show();
                        //nel ondismiss poi metto il totale nel btn
                    }
                    break;
            }

        }

    };

    /**
     * Click on a sub-form button. An empty button is filled and checked like a primary form; a
     * filled one either adds a further electronic payment or offers to close the whole total on
     * it. After each change the primary button is refreshed to show the sum of its sub-forms.
     */
    private final View.OnClickListener fpTwoClickHandler = v -> {
        if (CheckClick.isClickEvent(1)) {
            btSelected = (PaymentButton) v;
            MainLogger.getInstance(mContext).writeLog(cassiere, "CLICK PAYMENT BUTTON " + btSelected.getDescrizioneForma());
            // The sub-form is stored as the button's tag when the sub grid is built.
            FormaPagamentoTwo fpa = (FormaPagamentoTwo) btSelected.getTag();
            if (controllaScontrinoParlante()) {
                if (btSelected.isTextEmpty()) {
                    // Writes the amount and the ticket count (from the + presses) on the button;
                    // returns false only when the btScontrinoParlante code is invalid.
                    if (paymentFpClickListiner(btSelected.getTextView(), fpa)) {
                        // A form whose getResto() is 0 is checked so the buttons cannot go past
                        // the amount due; other forms skip these guards.
                        if (fpa.getResto() == 0) {
                            // Shows the new sub-form sum on the primary before the guards; after a
                            // refused amount the primary is recomputed again so it drops the reset
                            // value.
                            calcolaValoreFormaPagamentoPrimaria(fpa.getIdFormaPagamentoPrimaria());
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
                            // Forms of tipo 3 are refused when
                            // iPayment.prodottoEsclusoFiscale(true) is true.
                            if ((fpa.getTipo() == 3 && iPayment.prodottoEsclusoFiscale(true))) {
                                btSelected.resetPayment();
                                MessageController.generateMessage(mContext,
                                        DialogType.INFO,
                                        getResources().getString(R.string.warning),
                                        getResources().getString(R.string.cantUseGenericPaymentNoFiscalProduct, fpa.getDescrizione()));
                                return;
                            }

                            // Route, in order: the drawer for drawer-handled forms, the terminal
                            // when checkAddPaymentPos holds and the POS switch is on, else a
                            // direct record.
                            if (checkPagaWithCassetto(fpa)) {
                                cassettoPaymentPaid.addPayment(new CassettoPaymentItem(false, fpa.getId(), true, btSelected.getMoney()));
                            } else if (checkAddPaymentPos(fpa) && posEnable()) {
                                progressPos = new CustomProgressDialog(mContext, R.string.waiting, R.string.startPosPayment);
                                progressPos.show();
                            } else {
                                // When pc.isXml70() is true, a tipo 3 form with no ticket count
                                // must be a whole multiple of its minimum: with taglio 8.00, 24.00
                                // passes and 20.00 is rejected because 20 % 8 = 4.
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
                                    electronicPaymentsPaid.put(fpa.getDescrizione(),
                                            ElectronicPaymentStructure.Instance(true,
                                                    new PaymentPosResult("OK", "POS DISABLE", "", fpa.getQty(), btSelected.getMoney()),
                                                    fpa.getTipo() == 3));
                                    MainLogger.getInstance(mContext).writeLog(cassiere, "POS DISABLE - ADD :" + fpa.getDescrizione());
                                    btSelected.successPayment();
                                    // After a recorded tipo 3 payment, a true btDemBuoni tag makes
                                    // updateStatePos toggle the POS switch, which also sets that
                                    // tag back to false.
                                    if (fpa.getTipo() == 3 && (boolean) btDemBuoni.getTag()) {
                                        updateStatePos();
                                        MainLogger.getInstance(mContext).writeLog(cassiere, "ABILITATO POS DOPO DEMATERIALIZZAZIONE BP");
                                    }
                                }
                            }
                        } else {
                            // Forms whose getResto() is not 0 skip the guards and go straight to
                            // the drawer, the terminal or the direct record.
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
                        // Whatever the route, the primary is refreshed and the drawer item of this
                        // sub-form (null when none was added) goes to checkPricePagamentiMisti.
                        calcolaValoreFormaPagamentoPrimaria(fpa.getIdFormaPagamentoPrimaria());
                        checkPricePagamentiMisti(cassettoPaymentPaid.getPayment(fpa.getId(), true));
                    }
                } else {
                    // Modulo pagamenti elettronici
                    if (ao.isModuloPagamentiElettronici() && ((ao.isModuloBuoniPastoElettronici() && fpa.getTipo() == 3) || fpa.getTipo() == 1) && !fpa.isEscludiPe()) {
                        // The old amount and ticket count are kept so only the increase is charged
                        // or recorded, and so a refusal can restore the old amount.
                        double old = btSelected.getMoney();
                        int pLeft = fpa.getQty();
                        if (paymentFpClickListiner(btSelected.getTextView(), fpa)) {
                            double current = btSelected.getMoney();
                            if (fpa.getResto() == 0) {
                                // Controllo resto
                                if (getTotaleFormePagamento() > getCurrentTotale()) {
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
                                electronicPaymentsPaid.get(fpa.getDescrizione()).addPayment(false);
                                progressPos = new CustomProgressDialog(mContext, R.string.waiting, R.string.startPosPayment);
                                progressPos.show();
                            } else {
                                // Terminal off: the entry is replaced by one item for the new
                                // button total, then the increase (current - old) with its ticket
                                // count delta is appended.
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
                        // Confirming clears all payments and puts the whole total on this
                        // sub-form, subject to the same fiscal-exclusion check as a new entry.
                        confirm.setPositiveButton(R.string.yes, v1 -> {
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
                            // Same multiple-of-minimum rule as for an empty sub-form, here without
                            // the zero-ticket-count condition.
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
                        confirm.setNegativeButton(R.string.cancel, null);
                        confirm.show();
                    }
                }
            }
        }
    };

    /**
     * Factory: the IPayment host travels in the arguments bundle as a Serializable under payment
     * and is read back in instaceDialog.
     */
    public static PaymentsDialog instance(IPayment iPayment) {
        Bundle args = new Bundle();
        args.putSerializable("payment", iPayment);
        PaymentsDialog fragment = new PaymentsDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Click on a custom primary form. A form with sub-forms opens its sub grid; a form without
     * follows the fixed-button pattern: fill and check when empty, add a further electronic
     * payment or offer to close the total when filled.
     */
    private final View.OnClickListener fpClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (CheckClick.isClickEvent(1)) {
                btSelected = (PaymentButton) v;
                final FormaPagamentoOne fpClicked = (FormaPagamentoOne) btSelected.getTag();
                final boolean showSubMeans = fpClicked.isPresentFormeSecondarie();
                MainLogger.getInstance(mContext).writeLog(cassiere,"CLICK PAYMENT BUTTON " + btSelected.getDescrizioneForma());
                // Payment type demanded by the cloud order, or -1 when there is no order; buttons
                // of any other type are disabled below.
                final int mopCanali = iPayment.getCloudOrdini() == null ? -1 : iPayment.getCloudOrdini().getFormaPagamentoMobiposByOrdine();
                if (showSubMeans) {
                    //                    ID coming from main payment means (FP1 => PRINCIPALE)
                    //                    then unselect main payments mean & select sub sub payment mean
                    btSelected.startPayment();
                    // The clicked primary is marked in progress and every other primary is
                    // restyled from its state: paid through POS, drawer paid or pending, Satispay
                    // paid, or plain.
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
                                    // Drawer forms are also locked once the drawer ledger shows
                                    // any money taken, so a second drawer transaction cannot
                                    // start.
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
                    // The sub grid is rebuilt on every opening; its buttons are a fifth of the
                    // primary grid's width, five per row.
                    scrollSubPagamenti.setVisibility(View.VISIBLE);
                    gridSubPayment.removeAllViews();
                    int idx = 0;
                    SparseArray<PaymentButton> buttons = new SparseArray<>();
                    final int width = gridPayment.getWidth() / 5;
                    for (FormaPagamentoTwo fp : fpClicked.getFormePagamentoSecondarie()) {
                        // Satispay sub-forms are hidden from cashiers without Satispay rights; idx
                        // counts only the buttons shown, so it matches the inner keys of
                        // sottoFormePagamento.
                        if (!(fp.isSatispay() && !cassiere.getPagaSatisPay())) {
                            fp.setUiIndex(idx);
                            PaymentButton p = new PaymentButton(mContext, fp, width);
                            // First opening: new buttons are collected and cached below. Later
                            // openings build fresh buttons, copy each amount from the cached
                            // button at the same position and replace it, so amounts survive
                            // closing and reopening the sub grid.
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
                    // The cache is stored only on the first opening of this primary.
                    if (sottoFormePagamento.get(fpClicked.getId()) == null)
                        sottoFormePagamento.put(fpClicked.getId(), buttons);
                } else {
                    // No sub-forms: the button is looked up by form id, which is the same view as
                    // btSelected assigned above.
                    final PaymentButton btnSelected = formePagamento.get(fpClicked.getId());
                    if (btnSelected.isTextEmpty()) {
//                            Base case With TextView empty (First time we use the mean payment)
                        resetSumButton();
                        if (paymentFpClickListiner(btnSelected.getTextView(), fpClicked)) {
                            // A form whose getResto() is 0 runs three guards before anything is
                            // recorded: all buttons, this button, and the tipo 3 fiscal exclusion.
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
                                        if (fpClicked.getTipo() == 3 && iPayment.prodottoEsclusoFiscale(true)) {
                                            btnSelected.resetPayment();
                                            MessageController.generateMessage(mContext, DialogType.INFO, getResources().getString(R.string.warning), getResources().getString(R.string.cantUseGenericPaymentNoFiscalProduct, fpClicked.getDescrizione()));
                                        } else {
                                            /*
                                             * Manage extra payments such as BUONI / VARI
                                             * Save values for later use
                                             */
                                            if (checkPagaWithCassetto(fpClicked)) {
                                                // Drawer-handled form: registered as a pending
                                                // primary item (secondaria false) in the drawer
                                                // ledger.
                                                cassettoPaymentPaid.addPayment(new CassettoPaymentItem(false, fpClicked.getId(), false, btnSelected.getMoney()));
                                            } else if (checkAddPaymentPos(fpClicked) && posEnable()) {
                                                progressPos = new CustomProgressDialog(mContext, R.string.waiting, R.string.startPosPayment);
                                                progressPos.show();
                                            } else {
                                                // Same multiple-of-minimum rule as the sub-form
                                                // handler; the return skips
                                                // checkPricePagamentiMisti.
                                                if (pc.isXml70() && fpClicked.getTipo() == 3 && fpClicked.getQty() == 0 && fpClicked.getTaglioMinimo() > 0 && btnSelected.getMoney() % fpClicked.getTaglioMinimo() != 0) {
                                                    btnSelected.resetPayment();
                                                    resetSumButton();
                                                    MessageController.generateMessage(mContext, DialogType.INFO, getResources().getString(R.string.warning), getResources().getString(R.string.paymentMultipleOfMin, fpClicked.getDescrizione(), Utils.decimalFormat(fpClicked.getTaglioMinimo()), DigitUtils.currencySymbol()));
                                                    return;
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
                                            }
                                            checkPricePagamentiMisti(cassettoPaymentPaid.getPayment(fpClicked.getId(), false));
                                        }
                                    }
                                }
                            } else {
                                // A form whose getResto() is not 0 skips the guards and goes
                                // straight to the drawer, the terminal or the direct record.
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
                            // Previous amount and ticket count, so only the increase is recorded.
                            // Example: 10.00 already on the form and 5.00 typed records 5.00.
                            final int oldQty = fpClicked.getQty();
                            if (paymentFpClickListiner(btnSelected.getTextView(), fpClicked)) {
                                final double newSum = btnSelected.getMoney();

                                if (fpClicked.getResto() == 0) {
                                    if (getTotaleFormePagamento() > getCurrentTotale()) {
                                        // Here a refusal resets the whole button rather than
                                        // restoring the previous amount.
                                        btnSelected.resetPayment();
                                        totalOnFly.setText("");
                                        MessageController.generateMessage(mContext, DialogType.INFO, R.string.warning, R.string.cantCloseWithResto);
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
                                    // Electronics inactive or POS switch off: the form's entry is
                                    // replaced with its new total, and the increase is appended to
                                    // the CARTE entry.
                                    electronicPaymentsPaid.put(fpClicked.getDescrizione(), ElectronicPaymentStructure.Instance(true, new PaymentPosResult("OK", "POS DISABLE", "", fpClicked.getQty() - oldQty, btnSelected.getMoney()), fpClicked.getTipo() == 3));
                                    electronicPaymentsPaid.get("CARTE").addPayment(true, new PaymentPosResult("OK", "POS DISABLE", "", fpClicked.getQty() - oldQty, newSum - oldSum));
                                    if (pc.getAbstractPosConfiguration() != null) {
                                        MainLogger.getInstance(mContext).writeLog(cassiere,"POS DISABLE - ADD :" + fpClicked.getDescrizione());
                                        btSelected.successPayment();
                                    }
                                }else{
                                    /*
                                     * Pos is enable user want to use it
                                     */
                                    electronicPaymentsPaid.get(fpClicked.getDescrizione()).addPayment(false);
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
                            // Confirming clears all payments and puts the whole total on this
                            // form, subject to the tipo 3 fiscal-exclusion and multiple-of-minimum
                            // checks.
                            cDialog.setPositiveButton(R.string.yes, view -> {
                                p_clear.performClick();
                                btnSelected.setMoney(getCurrentTotale());
                                if (fpClicked.getTipo() == 3 && iPayment.prodottoEsclusoFiscale(true)) {
                                    btnSelected.resetPayment();
                                    MessageController.generateMessage(mContext, DialogType.INFO, getResources().getString(R.string.warning), getResources().getString(R.string.cantUseGenericPaymentNoFiscalProduct, fpClicked.getDescrizione()));
                                } else {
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

    @Override
    protected void instaceDialog() {
        // Loads everything the dialog needs from the IPayment host and the application; any
        // exception is logged and the dialog is dismissed.
        try {
            super.instaceDialog();

            // The host is read from the bundle written by instance().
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
            // Running amounts start at zero and both ledgers start empty, so a new instance never
            // carries payments over.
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

            // The drawer progress dialog belongs to the host and is shared, so both sides use the
            // same one.
            progressDialogCassetto = iPayment.getDialogCassetto();
            this.thisTotale = iPayment.getTotaleBancoInConto();

            // Nothing to pay, or the host has not locked the products: the dialog dismisses
            // itself.
            if (thisTotale == 0.0 || !iPayment.isLockedProducts()) {
                dismiss();
            }

            // Fiscal printer built from the till's ECR model id and address.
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
        // A different layout is used when MobiposController.needToRotateWyCash() is true; both
        // layouts must carry the ids that bindView looks up.
        if (MobiposController.needToRotateWyCash()) {
            view = super.onCreateView(inflater, container, savedInstanceState, R.layout.l500_dialog_pagamenti);
        } else {
            view = super.onCreateView(inflater, container, savedInstanceState, R.layout.dialog_pagamenti);
        }

        // Not cancelable, so the dialog closes only through p_close, the close-without-print
        // button or a completed sale.
        setCancelable(false);

        // Full width, height wrapped to content; onStart applies the same layout again.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        bindView(view);

        totalOnFly.setText(Utils.decimalFormat(0.0));
        arrotondamentoLayout.setVisibility(View.GONE);
        gridPayment.setColumnCount(5);
        gridSubPayment.setColumnCount(5);
        scrollSubPagamenti.setVisibility(View.GONE);
        btnTastierino.setBackground(getResources().getDrawable(R.drawable.accent_button_selector, mContext.getTheme()));
        btnBanconote.setBackground(getResources().getDrawable(R.drawable.cal_button_selector, mContext.getTheme()));
        llTastierino.setVisibility(View.VISIBLE);
        llBanconote.setVisibility(View.GONE);
        // pSum's tag counts + presses as a string; paymentFpClickListiner turns it into a form's
        // ticket count.
        pSum.setTag("0");
        // The POS switch state lives in btnPagamentiPos's tag, read by posEnable; it starts false
        // and is loaded from preferences when the function bar is posted.
        btnPagamentiPos.setTag(false);
        btnPagamentiPos.setVisibility(View.GONE);
        btnCloseWithoutPrint.setVisibility(View.INVISIBLE);
        // Close-without-print is shown only when pv.getFlagBHF() is false and the cashier's
        // getChiudiSenzaStampare() is above 0.
        if (!pv.getFlagBHF() && cassiere.getChiudiSenzaStampare() > 0) {
            btnCloseWithoutPrint.setVisibility(View.VISIBLE);
        }

        myeuro.setText(DigitUtils.currencySymbol());
        // Fills pt1 and pt2, and with rounding type 1 also pt3, from the starting total.
        updateTotale(thisTotale);

        View.OnClickListener psListener = v -> {
            switch (v.getId()) {
                // Clear all: asks first only when electronic payments exist and a POS is
                // configured; resetPagamenti may then cancel Satispay payments before clearing.
                case R.id.p_clear -> {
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
                // Clears only btContanti and resets pt2 to the full total parsed from pt1.
                case R.id.p_cancelContanti -> {
                    btContanti.setMoney(0.00);
                    pt2.setText(Utils.decimalFormat(getCurrentTotale()));
                    p_pt2.setText(R.string.pym_03);
                }
                // Cancels the + sum and puts the display back to zero.
                case R.id.p_cancel -> {
                    resetSumButton();
                    totalOnFly.setText(Utils.decimalFormat(0.0));
                }
                case R.id.p_close -> {
                    // Closing goes through checkDeletePayment, so Satispay payments are cancelled
                    // and locked cards released first; dismiss runs only after that.
                    checkDeletePayment(view1 -> dismiss());
                }
                // Preconto close: with a drawer, getUsaAltroPagamenti decides: SEMPRE takes the
                // total through the drawer first, MAI closes directly, A_RICHIESTA asks.
                case R.id.btnCloseWithoutPrint -> {
                    if (controllaScontrinoParlante()) {
                        if (drawerIsActive()) {
                            // Registrazione del movimento sul cassetto secondo la configurazione "usa altro pagamenti"
                            switch (pc.getDrawerConfiguration().getUsaAltroPagamenti()) {
                                case SEMPRE -> pagamentoPreconto(thisTotale);
                                case MAI -> completeOperationPreconto();
                                case A_RICHIESTA -> {
                                    ConfirmDialog confirmDialog = new ConfirmDialog(mContext, R.string.saveMovment, R.string.activeDrawer);
                                    confirmDialog.setPositiveButton(R.string.yes, vv -> pagamentoPreconto(thisTotale));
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
                // Toggles the POS switch; the tag logged here is the state before the toggle.
                case R.id.btPagamentiElettronici -> {
                    boolean active = (boolean) v.getTag();
                    MainLogger.getInstance(mContext).writeLog(cassiere, "CLICK SUL TASTO MODALITA POS - SETTATO SU : " + (active ? "DISABILITATO" : "ABILITATO"));
                    updateStatePos();
                }
                // The + key. Example: type 10 and press + (base 10, sum 10.00, label +1); press +
                // again without typing (base stays 10, sum 20.00, label +2). After a keypad click,
                // the next + reads a new base from the display.
                case R.id.p_sum -> {
                    // Ignored while the display is empty.
                    if (!totalOnFly.getText().toString().trim().isEmpty()) {
                        sumButtonClicked = true;
                        firstDigit = true;
                        pSum.setTag(String.valueOf(Integer.parseInt(pSum.getTag().toString()) + 1));
                        // A new base is read from the display on the first press or after a keypad
                        // click; otherwise the previous base is repeated.
                        if (importoBaseSumButton == 0 || tastierinoNumeroClickEffettuato)
                            importoBaseSumButton = getTotaleOnDigit();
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

        // The note/coin switch is hidden with an active drawer or when the currency symbol is not
        // €, since the note and coin tags hold fixed values.
        if (drawerIsActive() || !DigitUtils.currencySymbol().equalsIgnoreCase("€")) {
            llSwitchFunctionMonete.setVisibility(View.GONE);
        }

        // Posted so the grid has been laid out and getWidth() gives a usable button size.
        gridPayment.post(this::loadPayment);
        llFunctionPayment.post(() -> {
            loadFunctionPayment();
            if (((ao.isModuloPagamentiElettronici() && pc.getAbstractPosConfiguration() != null) || (pc.getDrawerConfiguration() != null && pc.getDrawerConfiguration() instanceof PagamicoConfiguration && ((PagamicoConfiguration) pc.getDrawerConfiguration()).isPosBancario()))) {
                btnPagamentiPos.setVisibility(View.VISIBLE);
                // The tag is set to the inverse of the ACTIVE_POS preference because
                // updateStatePos flips it straight after; the net effect restores the saved state
                // and writes the same preference back.
                btnPagamentiPos.setTag(!(boolean) Utils.LoadPreferences("ACTIVE_POS", mContext, "boolean", true));
                MainLogger.getInstance(mContext).writeLog(cassiere, "APERTA SCHERMATA PAGAMENTI - POS BANCARIO " + (posEnable() ? "DISATTIVO" : "ATTIVO"));
                updateStatePos();
            }
            // Rounding types above 1 are applied to the total once, here.
            if (pc.getTipoArrotondamento() > 1) {
                updateTotale(thisTotale + iPayment.applicaArrotondamento(thisTotale, false, true, true));
            }
        });

        // The first keypad click after + clears the sum display; every click marks the keypad as
        // used for the + key.
        calculatorView.addClickListner(v -> {
            if (firstDigit && sumButtonClicked) {
                this.firstDigit = false;
                totalOnFly.setText(Utils.decimalFormat(0.0));
            }

            tastierinoNumeroClickEffettuato = true;
        });

        // Sets the note and coin values and their listeners.
        setBanconoteAndMonete();

        return view;
    }

    /**
     * Looks up every view by id; the fields assigned here are used by all listeners and must be
     * set before onCreateView reads them.
     */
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

    /**
     * Builds the function bar. Every PayFunctionButton is created even when it is not shown,
     * because other methods read their values unconditionally (codes, note, customer, covers);
     * only buttons allowed by the settings are added to the layout.
     */
    private void loadFunctionPayment() {

        llFunctionPayment.removeAllViews();

        // One listener for all function buttons, branching on each button's function.
        View.OnClickListener onClickPayFunction = v -> {

            PayFunctionButton button = (PayFunctionButton) v;

            switch (button.getFunctionPayment()) {
                // An existing btScontrinoParlante code is offered for deletion; with a btLotteria
                // code set, the cashier confirms before a new code is read.
                case SCONTRINO_PARLANTE:
                    if (!btScontrinoParlante.isValueEmpty()) {
                        ConfirmDialog confirmDialog = new ConfirmDialog(mContext);
                        confirmDialog.setTitle(R.string.pym_04);
                        confirmDialog.setSubtitle(R.string.deleteCFforRSpeak);
                        confirmDialog.setPositiveButton(R.string.yesDelete, vv -> btScontrinoParlante.setValue(null));
                        confirmDialog.setNegativeButton(R.string.cancel, null);
                        confirmDialog.show();
                    } else if (!btLotteria.isValueEmpty()) {
                        ConfirmDialog confirmDialog = new ConfirmDialog(mContext);
                        confirmDialog.setTitle(R.string.warning);
                        confirmDialog.setSubtitle(R.string.removeLotteriaForCf);
                        confirmDialog.setPositiveButton(R.string.yesDelete, vv -> letturaCodiceFiscale());
                        confirmDialog.setNegativeButton(R.string.cancel, null);
                        confirmDialog.show();
                    } else {
                        letturaCodiceFiscale();
                    }
                    break;
                // Digital receipt address, prefilled from the fidelity card when one is on the
                // sale.
                case SCDIGITALE: {
                    letturaEmailScontrinoDigitale(iPayment.getFidelity() != null ? iPayment.getFidelity().getEmail() : "");
                    break;
                }
                case CODICE_LOTTERIA: {
                    if (btLotteria.isValueEmpty()) {
                        // btLotteria code only when the total in pt1 is at least 1.00; an existing
                        // btScontrinoParlante code needs confirmation first.
                        if (getCurrentTotale() >= 1.0) {
                            if (!btScontrinoParlante.isValueEmpty()) {
                                ConfirmDialog confirmDialog = new ConfirmDialog(mContext);
                                confirmDialog.setTitle(R.string.warning);
                                confirmDialog.setSubtitle(mContext.getString(R.string.removeCfForLotteria));
                                confirmDialog.setPositiveButton(R.string.yesDelete, vv -> letturaCodiceLotteria());
                                confirmDialog.setNegativeButton(R.string.cancel, null);
                                confirmDialog.show();
                            } else {
                                letturaCodiceLotteria();
                            }
                        } else {
                            MessageController.generateMessage(mContext, DialogType.INFO, R.string.warning, R.string.lotteriaOnlyWith1More);
                        }
                    } else {
                        ConfirmDialog confirmDialog = new ConfirmDialog(mContext);
                        confirmDialog.setTitle(R.string.pym_07);
                        confirmDialog.setSubtitle(getResources().getString(R.string.deleteLotteria, btLotteria.getValue()));
                        confirmDialog.setPositiveButton(R.string.yesDelete, vv -> btLotteria.setValue(null));
                        confirmDialog.setNegativeButton(R.string.cancel, null);
                        confirmDialog.show();
                    }
                    break;
                }
                case ASSOCIA_CLIENTE:
                    // No customer set: search and associate one; otherwise offer to remove the
                    // association.
                    if (btAssociaCliente.isValueEmpty() && clienteDaAssociare == null) {
                        SearchDialogCustomers searchDialogCustomers = SearchDialogCustomers.instance(iPayment.getClienteByConto(), cassiere, R.string.associateCustomerSearch, true, false);
                        searchDialogCustomers.setOnDismissListener(dialog -> {
                            if (searchDialogCustomers.getCliente() != null) {
                                clienteDaAssociare = searchDialogCustomers.getCliente();
                                btAssociaCliente.setValue(searchDialogCustomers.getCliente().getDescrizione());
                            }
                        });
                        searchDialogCustomers.show(getChildFragmentManager());
                    } else {
                        ConfirmDialog confirmDialog = new ConfirmDialog(mContext);
                        confirmDialog.setTitle(R.string.pym_05);
                        confirmDialog.setSubtitle(mContext.getString(R.string.deleteCustomer, btAssociaCliente.getValue()));
                        confirmDialog.setPositiveButton(R.string.yesDelete, vv -> {
                            btAssociaCliente.setValue(null);

                            clienteDaAssociare = null;
                        });
                        confirmDialog.setNegativeButton(R.string.cancel, null);
                        confirmDialog.show();
                    }
                    break;
                case DEMA_BUONI: {
                    // Opens ticket dematerialisation with the amount still due parsed from pt2;
                    // returned tickets go to checkPaymentTicketWorker.
                    DematerializzazioneBPDialog dialog = new DematerializzazioneBPDialog(
                            mContext,
                            cassiere,
                            Utils.zeroIfNullOrEmpty(pt2.getText().toString())
                    );
                    dialog.setOnDismissListener(dialog1 -> {
                        // Payment sub-forms entered so far are kept. The worker only runs when
                        // tickets were returned.
                        if (sottoFormePagamento == null)
                            sottoFormePagamento = new SparseArray<>();
                        if (!dialog.getPaymentsTicket().isEmpty()) {
                            checkPaymentTicketWorker(dialog.getPaymentsTicket());
                        }
                    });
                    dialog.show();
                    break;
                }
                case DISP_BUONI:
                    new CheckDisponibilitaBuoniWorker(mContext).execute();
                    break;
                case FATTURA: {
                    // Fattura allowed only without a btLotteria code, a return or withdrawals;
                    // with a btLotteria code set, all payments are cleared instead.
                    if (btLotteria.isValueEmpty()) {
                        if (!iPayment.haveReso()) {
                            if (!iPayment.havePrelievi()) {
                                Contatore contatoreFattura = dbHandler.getContatoreFattura(pc.getSerieFatturaDiretta());
                                // With no counter, or a counter whose year is the current one, the
                                // fattura starts at once; otherwise the cashier confirms the year
                                // change.
                                if (contatoreFattura == null || contatoreFattura.getDataContatoreFattura().equalsIgnoreCase(String.valueOf(DateController.currentYear()))) {
                                    printInvoice();
                                } else {
                                    ConfirmDialog confirmDialog = new ConfirmDialog(mContext);
                                    confirmDialog.setTitle(R.string.warning);
                                    confirmDialog.setSubtitle(R.string.fiscalyearChanged);
                                    confirmDialog.setPositiveButton(R.string.yesnext, vv -> printInvoice());
                                    confirmDialog.setNegativeButton(R.string.cancel, null);
                                    confirmDialog.show();
                                }
                            } else {
                                MessageController.generateMessage(mContext, DialogType.INFO, R.string.warning, R.string.cantFatturaWithPrelievi);
                            }
                        } else {
                            MessageController.generateMessage(mContext, DialogType.INFO, R.string.warning, R.string.cantFatturaWithReso);
                        }
                    } else {
                        resetPagamenti();
                        MessageController.generateMessage(mContext, DialogType.INFO, R.string.warning, R.string.lotteriaOnlyWithElettronic);
                    }
                    break;
                }
                case SCONTO_PERCENTUALE: {
                    // Percentage discount on the total. Example: 10 typed on 45.00 gives 4.50; 0
                    // asks for an amount and a result above the total is refused.
                    double sconto = getTotaleOnDigit();

                    totalOnFly.setText("");
                    resetSumButton();
                    double res = Precision.round(thisTotale * sconto / 100, 2, 4);
                    if (sconto == 0) {
                        MessageController.generateMessage(mContext, DialogType.WARNING, R.string.insertImporto);
                    } else if (res <= thisTotale) {
                        addScontoAlTotale(res, mContext.getString(R.string.scontoPercTotal, Utils.decimalFormat(sconto)));
                    } else {
                        MessageController.generateMessage(mContext, DialogType.WARNING, R.string.insertScontoMinore);
                    }
                    break;
                }
                case SCONTO_EURO: {
                    double result = getTotaleOnDigit();

                    totalOnFly.setText("");
                    resetSumButton();
                    // A euro discount is limited to the amount still due in pt2, not to the whole
                    // total.
                    double bkpTotale = Utils.zeroIfNullOrEmpty(pt2.getText().toString());
                    if (result == 0.0) {
                        MessageController.generateMessage(mContext, DialogType.WARNING, R.string.insertImporto);
                    } else if (result <= bkpTotale) {
                        addScontoAlTotale(result, getResources().getString(R.string.scontoEurTotal));
                    } else {
                        MessageController.generateMessage(mContext, DialogType.WARNING, R.string.insertScontoMinore);
                    }
                    break;
                }
                case NOTE:
                    createNoteWork();
                    break;
                case MANCE:
                    addMance();
                    break;
                case CONTO_ROMANA: {

                    // The covers dialog starts from the current count; on close the button
                    // recomputes the share of getThisTotale.
                    EditCopertiDialog dialog = new EditCopertiDialog(mContext, Integer.parseInt(btContoRomana.getValue()));
                    dialog.setOnDismissListener(dialog1 -> btContoRomana.setCoperti(dialog.getQta(), getThisTotale()));
                    dialog.show();
                    break;
                }
                case SERVIZIO: {
                    // Servizio edit: not available inside ContoDialogRomana; with no servizio row
                    // yet, addServizio creates one.
                    if (!(iPayment instanceof ContoDialogRomana)) {
                        MovimentoRisto movimentoRisto = iPayment.getServizio(FilterMovTavolo.INCONTO);
                        if (movimentoRisto != null) {
                            // Total without the servizio, so the edited value can be added back.
                            // Example: 110.00 with servizio 10.00 gives 100.00, and a new servizio
                            // of 12.00 makes 112.00; a zero servizio removes the row.
                            double bkpThisTotale = thisTotale - movimentoRisto.getTotale();
                            EditRowDialog dialog = new EditRowDialog(mContext, cassiere, dbHandler.getListinoById(iPayment.getIdListino()), movimentoRisto);
                            dialog.setOnDismissListener(dialog1 -> {
                                if (movimentoRisto.getId() > 0) {
                                    dbHandler.updateMovimentoRistoById(movimentoRisto);
                                }
                                updateTotale(bkpThisTotale + movimentoRisto.getTotale());
                                if (movimentoRisto.getTotale() > 0) {
                                    btServizio.setValue(Utils.decimalFormat(movimentoRisto.getTotale()));
                                } else {
                                    btServizio.setValue("");
                                    iPayment.removeMovimento(movimentoRisto);
                                }
                            });
                            dialog.show();
                        } else {
                            addServizio();
                        }
                    } else {
                        MessageController.generateMessage(mContext, DialogType.INFO, R.string.operationImpossible);
                    }
                    break;
                }
                case VENDITA_GENERICA:
                    // Grouped sale is refused when pc.isXml70() and btCredito already holds an
                    // amount; otherwise the button toggles it.
                    if (btCredito.getMoney() > 0 && pc.isXml70()) {
                        MessageController.generateMessage(mContext, DialogType.INFO, R.string.warning, R.string.noCompleteWithCredito);
                        venditaVoceGenerica = null;
                    } else {
                        if (venditaVoceGenerica == null) {
                            RaggruppaVenditaVoceGenericaDialog dialog = new RaggruppaVenditaVoceGenericaDialog(mContext);

                            dialog.setOnDismissListener(dialog1 -> {
                                if ((venditaVoceGenerica = dialog.getVenditaVoceGenerica()) != null) {
                                    MainLogger.getInstance(mContext).writeLog(cassiere, "Selezionata vendita raggruppata in dicitura generica " + venditaVoceGenerica.getVoceGenerica() + " con aliquota " + venditaVoceGenerica.getAliquotaIva().getDescrizione() + " - " + venditaVoceGenerica.getAliquotaIva().getAliquota());
                                    btVoceGenerica.setActivated(true);
                                } else {
                                    MainLogger.getInstance(mContext).writeLog(cassiere, "Deselezionata vendita raggruppata in dicitura generica");
                                    btVoceGenerica.setActivated(false);
                                }
                            });

                            dialog.show();
                        } else {
                            MainLogger.getInstance(mContext).writeLog(cassiere, "Deselezionata vendita raggruppata in dicitura generica " + venditaVoceGenerica.getVoceGenerica() + " con aliquota " + venditaVoceGenerica.getAliquotaIva().getDescrizione() + " - " + venditaVoceGenerica.getAliquotaIva().getAliquota());
                            venditaVoceGenerica = null;
                            btVoceGenerica.setActivated(false);
                        }
                    }
                    break;
            }

        };

        // The digital receipt button stays hidden until a background check of the printer
        // succeeds; the result is posted back to the UI thread.
        btScontrinoDigitale = new PayFunctionButton(mContext, PayFunctionButton.FunctionPayment.SCDIGITALE, pc);
        if (cassiere.isScontrinoDigitale() && pc.isScontrinoDigitale()) {
            llFunctionPayment.addView(btScontrinoDigitale);
            // Hidden until the printer confirms it supports digital receipts
            btScontrinoDigitale.setVisibility(View.GONE);
            new Thread(() -> {
                SF20Printer printer = new SF20Printer(mContext, modelloEcr);
                if (printer.candDoScontrinoDigitale()) {
                    llFunctionPayment.post(() -> btScontrinoDigitale.setVisibility(View.VISIBLE));
                }
            }).start();
        }

        btScontrinoParlante = new PayFunctionButton(mContext, PayFunctionButton.FunctionPayment.SCONTRINO_PARLANTE, pc);
        if (cassiere.getScontrinoParlante()) {
            llFunctionPayment.addView(btScontrinoParlante);
        }

        btLotteria = new PayFunctionButton(mContext, PayFunctionButton.FunctionPayment.CODICE_LOTTERIA, pc);
        // btLotteria needs an ECR model id other than 0 plus the till and cashier settings.
        if (pc.getIdModelloEcr() != 0 && pc.isLotteriaScontrini() && cassiere.getLotteriaScontrini()) {
            llFunctionPayment.addView(btLotteria);
        }

        btAssociaCliente = new PayFunctionButton(mContext, PayFunctionButton.FunctionPayment.ASSOCIA_CLIENTE, pc);
        if (cassiere.getAssociaCliente()) {
            llFunctionPayment.addView(btAssociaCliente);
        }

        btFattura = new PayFunctionButton(mContext, PayFunctionButton.FunctionPayment.FATTURA, pc);
        if (cassiere.getStampaFattura()) {
            llFunctionPayment.addView(btFattura);
        }

        btDemBuoni = new PayFunctionButton(mContext, PayFunctionButton.FunctionPayment.DEMA_BUONI, pc);
        // The payment handlers cast btDemBuoni's tag to a boolean, so it is set before any click
        // can arrive.
        btDemBuoni.setTag(false);
        if (pc.getArgenteaAmoneyBPE() != null && ao.isModuloBuoniPastoElettronici() && cassiere.getDematerializzazioneBuoni() &&
                (
                        pc.getArgenteaAmoneyBPE().getModelloBP().equals(ModelloBP.BUONO_CHIARO) ||
                                pc.getArgenteaAmoneyBPE().getModelloBP().equals(ModelloBP.VERIFONE)
                )
        ) {
            llFunctionPayment.addView(btDemBuoni);
        }

        btDispBuoni = new PayFunctionButton(mContext, PayFunctionButton.FunctionPayment.DISP_BUONI, pc);
        if (pc.getArgenteaAmoneyBPE() != null && ao.isModuloBuoniPastoElettronici()) {
            llFunctionPayment.addView(btDispBuoni);
        }

        btContoRomana = new PayFunctionButton(mContext, PayFunctionButton.FunctionPayment.CONTO_ROMANA, pc);
        // Inside ContoDialogRomana the covers button is not shown but is set to 1 cover, since
        // updateTotale and the close step read it.
        if (iPayment instanceof ContoDialogRomana) {
            btContoRomana.setCoperti(1, getThisTotale());
        } else if (ao.isModuloRistorazione() && pc.getContoRomana()) {
            llFunctionPayment.addView(btContoRomana);
            btContoRomana.setCoperti(Math.max(iPayment.getCoperti(true), 1), getThisTotale());
        }

        btVoceGenerica = new PayFunctionButton(mContext, PayFunctionButton.FunctionPayment.VENDITA_GENERICA, pc);
        if (pc.getRaggruppaVenditaVoceGenerica() && cassiere.getRaggruppaVenditaVoceGenerica()) {
            llFunctionPayment.addView(btVoceGenerica);
        }

        btScontoEuro = new PayFunctionButton(mContext, PayFunctionButton.FunctionPayment.SCONTO_EURO, pc);
        // Discount buttons depend on function keys granted to the cashier in the database.
        if (dbHandler.checkCassiereHaveTasto(TastoFunzione.Operazione.SCONTO_EURO_TOTALE, cassiere.getId())) {
            llFunctionPayment.addView(btScontoEuro);
        }

        btScontoPerc = new PayFunctionButton(mContext, PayFunctionButton.FunctionPayment.SCONTO_PERCENTUALE, pc);
        if (dbHandler.checkCassiereHaveTasto(TastoFunzione.Operazione.SCONTO_PERC_TOTALE, cassiere.getId())) {
            llFunctionPayment.addView(btScontoPerc);
        }

        btNote = new PayFunctionButton(mContext, PayFunctionButton.FunctionPayment.NOTE, pc);
        llFunctionPayment.addView(btNote);

        btMance = new PayFunctionButton(mContext, PayFunctionButton.FunctionPayment.MANCE, pc);
        // Mance only with the restaurant module and at least one mancia type in the database.
        if (ao.isModuloRistorazione() && !dbHandler.getMance().isEmpty()) {
            llFunctionPayment.addView(btMance);
        }

        btServizio = new PayFunctionButton(mContext, PayFunctionButton.FunctionPayment.SERVIZIO, pc);
        if (ao.isModuloRistorazione() && dbHandler.checkCassiereHaveTasto(TastoFunzione.Operazione.SERVIZIO_PERC, cassiere.getId())) {
            llFunctionPayment.addView(btServizio);

            // Shows the amount of an existing servizio row on its button.
            MovimentoRisto movimentoRisto = iPayment.getServizio(FilterMovTavolo.INCONTO);
            if (movimentoRisto != null) {
                btServizio.setValue(Utils.decimalFormat(movimentoRisto.getTotale()));
            }
        }

        // Listeners go on every button, shown or not.
        btScontrinoParlante.setOnClickListener(onClickPayFunction);
        btLotteria.setOnClickListener(onClickPayFunction);
        btAssociaCliente.setOnClickListener(onClickPayFunction);
        btFattura.setOnClickListener(onClickPayFunction);
        btDemBuoni.setOnClickListener(onClickPayFunction);
        btDispBuoni.setOnClickListener(onClickPayFunction);
        btVoceGenerica.setOnClickListener(onClickPayFunction);
        btNote.setOnClickListener(onClickPayFunction);
        btScontoPerc.setOnClickListener(onClickPayFunction);
        btScontoEuro.setOnClickListener(onClickPayFunction);
        btContoRomana.setOnClickListener(onClickPayFunction);
        btServizio.setOnClickListener(onClickPayFunction);
        btMance.setOnClickListener(onClickPayFunction);
        btScontrinoDigitale.setOnClickListener(onClickPayFunction);
    }

    private void loadPayment() {
        // Each button is a fifth of the grid width; this runs posted from onCreateView, so the
        // width is known.
        int size = gridPayment.getWidth() / 5;
        int count = 0;
        // Fixed buttons carry FormaPagamentoOne tags with id 0. getTotaleFormePagamento compares
        // these tag objects by reference to leave one button out.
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

        // btSatispayArgentea needs the cashier's Satispay rights, the electronic module and a
        // Satispay configuration.
        if (cassiere.getPagaSatisPay() && ao.isModuloPagamentiElettronici() && pc.getAmoneySatisPay() != null) {
            gridPayment.addView(btSatispayArgentea);
            count++;
        }

        AbstractPosConfiguration abstractPosConfiguration = pc.getAbstractPosConfiguration();
        // btPayMe only with POS model id 4 and both PayMe ids set.
        if (abstractPosConfiguration != null && abstractPosConfiguration.getModelloPos().getId() == 4 && !pc.getPaymeStoreId().isEmpty() && !pc.getPaymeTermId().isEmpty()) {
            btPayMe.setOnClickListener(paymentHandler);
            gridPayment.addView(btPayMe);
            count++;
        }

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

        // Listeners go on every fixed button, shown or not; hidden buttons keep zero amounts,
        // which the totals rely on.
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
            // Custom primaries from the database; each gets its grid position after the fixed
            // buttons as uiIndex.
            ArrayList<FormaPagamentoOne> formePagamentoPrimarie = dbHandler.getFormePagamentoPrimarie();
            if (formePagamentoPrimarie != null && !formePagamentoPrimarie.isEmpty()) {
                formePagamento = new SparseArray<>();
                sottoFormePagamento = new SparseArray<>();
                for (FormaPagamentoOne fp : formePagamentoPrimarie) {
                    //Se la forma di pagamento è satispay e l'utente non può accedere al pagamento di satispay non lo mostro
                    if (fp.isSatispay() && !cassiere.getPagaSatisPay()) {
                        continue;
                    }
                    // Satispay forms were skipped above for cashiers without Satispay rights.
                    fp.setUiIndex(count);
                    PaymentButton b = new PaymentButton(mContext, fp, size);
                    formePagamento.put(fp.getId(), b);
                    // Restores the paid state from the drawer ledger and disables the form once
                    // the drawer has taken money.
                    if (cassettoPaymentPaid.isPayed(fp.getId(), false)) {
                        b.successPayment();
                    }
                    if (cassettoPaymentPaid.getTotalePayed() > 0.0)
                        b.setEnabled(false);
                    b.setOnClickListener(fpClickHandler);
                    gridPayment.addView(b);
                    count++;
                }
            }
        }

        // The cloud order's payment type restriction is applied last, over every button just
        // added.
        checkPaymentEnabledByOrdine();
    }

    private void checkPaymentEnabledByOrdine() {
        //Se ho un ordine controllo la forma di pagamento corretta
        int fpOrdine = iPayment.getCloudOrdini() == null ? -1 :
                iPayment.getCloudOrdini().getFormaPagamentoMobiposByOrdine();
        // No order (-1): buttons keep their state. With an order, only buttons of the order's
        // payment type stay enabled, in both grids.
        if (fpOrdine != -1) {
            for (int i = 0; i < gridPayment.getChildCount(); i++) {
                gridPayment.getChildAt(i).setEnabled(((PaymentButton) gridPayment.getChildAt(i)).getTipoFormaPagamento() == fpOrdine);
            }
            for (int i = 0; i < gridSubPayment.getChildCount(); i++) {
                gridSubPayment.getChildAt(i).setEnabled(((PaymentButton) gridSubPayment.getChildAt(i)).getTipoFormaPagamento() == fpOrdine);
            }
        }
    }

    /**
     * Wires the note and coin keys to payWithCash.
     */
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

        // With rounding type 1, pt3's label is set to displayArrot.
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
     * Closes the sale as a preconto without a fiscal receipt: payment type 12, the whole pt1 total
     * in paga10, completed and flagged as printed with movement PR, then the preconto is printed.
     */
    public void completeOperationPreconto() {
        Venban venban = iPayment.getCurrentVenban();
        venban.setTipoPagamento(12);
        venban.setPaga10(getCurrentTotale());
        venban.setCompleted(true);
        venban.setFiscaleStampato(true);
        venban.setTipoMovimento("PR");
        venban.setIdCliente(clienteDaAssociare != null ? clienteDaAssociare.getId() : 0);
        // Delivery or digital-menu cloud orders are updated by UpdateInConsegnaOrdineWorker and
        // linked to the Venban.
        if (iPayment.getCloudOrdini() != null && (iPayment.getCloudOrdini().hasOrdineDelivery()
                || iPayment.getCloudOrdini().hasOrdineMenuDigitale())) {
            new UpdateInConsegnaOrdineWorker(iPayment.getCloudOrdini(), mContext,
                    dbHandler, cassiere).execute();
            venban.setIdOrdine(iPayment.getCloudOrdini());
            venban.setDataMonitorProduzione(iPayment.getCloudOrdini().getDataMonitorProduzione());
        }
        iPayment.updateInContoCardPay(venban);
        launchStampaPreconto(venban);
    }

    /**
     * Takes the preconto total through the drawer; on completion the sale is closed as a preconto
     * and any change is printed.
     */
    private void pagamentoPreconto(double tot) {
        resetDialogCassetto(tot, 0L);
        progressDialogCassetto.setNumtransaction(dbHandler.getLastVenbanNumber());
        progressDialogCassetto.setPreconto(true);
        final AbstractDrawerConfiguration configuration = pc.getDrawerConfiguration();
        new CassettoController(mContext, cassiere, progressDialogCassetto, tot, tot,
                new CassettoController.PagamentoListner() {
                    @Override
                    public void CompletePagamento(double totalInserted, double changeDue) {
                        // Glory models complete here only when the host's Glory print flag is set;
                        // other models go straight on.
                        switch (configuration.getModelloCassetto()) {
                            case GLORY_CI5:
                            case GLORY_CI10:
                                if (!iPayment.isStampatoGlory())
                                    break;
                            default:
                                iPayment.setGloryStampato(false);
                                // The host's sale total gets the amount to pay minus the amount
                                // inserted, rounded to 2 decimals.
                                iPayment.updateTotaleVendita(Precision.round(progressDialogCassetto.getImportToPaid() - progressDialogCassetto.getImportInserted(), 2, BigDecimal.ROUND_HALF_UP));
                                if(iPayment.isDialogCassettoShowing())
                                    progressDialogCassetto.dismiss();
                                completeOperationPreconto();

                                if (changeDue > 0)
                                    new StampaInfoDrawerWorker(mContext, changeDue, progressDialogCassetto.getNumtransaction(), TypeOperationStampaDrawer.RESTO).execute();
                        }
                    }

                    @Override
                    public void ErrorPagamento(String message, DialogType type, boolean errorSoftware) {
                        // Software errors offer retry, which restarts the drawer payment, or
                        // cancel; other errors close the drawer dialog and show the message.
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
                        // Replaces any change reminder already on screen with a new timed one.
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

                    // The drawer controller reads the Cashlogy payment list from
                    // updateTotalAmountDepositLogy.
                    @Override
                    public ArrayList<CashlogyModels.Payment> UpdatePagamento() {
                        return updateTotalAmountDepositLogy();
                    }
                }, true);
    }

    /**
     * Records the ticket under its own description.
     */
    private double addPaymentTicket(ArgenteaPayment payment) {
        return addPaymentTicket(payment, payment.getDescrizione());
    }

    /**
     * Records a dematerialised ticket in the electronic ledger under the given description and
     * returns that entry's paid total, which the callers write on the button.
     */
    private double addPaymentTicket(ArgenteaPayment payment, String descrizione) {
        // New description: a ticket entry is created; existing entry without a pending item: one
        // is appended, so updateNotPayedItem below has an item to fill.
        if (!electronicPaymentsPaid.containsKey(descrizione)) {
            electronicPaymentsPaid.put(descrizione, ElectronicPaymentStructure.Instance(false, true));
        } else if (!electronicPaymentsPaid.get(descrizione).checkNotPayedItem()) {
            electronicPaymentsPaid.get(descrizione).addPayment(false);
        }
        // The pending item gets the ticket count and total, with DEMATERILIZZAZIONE as its
        // message.
        electronicPaymentsPaid.get(descrizione).updateNotPayedItem(new PaymentPosResult("OK", "DEMATERILIZZAZIONE", "", payment.getNumOfTicket(), payment.getImportoTotale()));
        return electronicPaymentsPaid.get(descrizione).getTotalePayed();
    }

    /**
     * Tells a Glory drawer how much of the total other payments cover, so it collects only the
     * cash share. Amounts go as integer cents from (int)(money * 100), which drops any fraction.
     */
    public void updateTotalAmountDepositGlory() {
        double total = iPayment.getTotaleBancoInConto();

        ArrayList<Currency> currencies = new ArrayList<>();
        double paymentsSum = 0;
        double importExtraglory = 0;
        if (!btContanti.isTextEmpty()) {
            // Cash still waiting for the drawer is set apart as importExtraglory; other btContanti
            // cash is sent as a COIN entry.
            if (checkPagaWithCassetto(null) && paymentItem.getIdForma() == 0l && !paymentItem.isPayed()) {
                importExtraglory = btContanti.getMoney();
            } else {
                currencies.add(new Currency(((int) (btContanti.getMoney() * 100)), 1, Currency.TypeCurrency.COIN));
                paymentsSum += btContanti.getMoney();
            }
        }
        if (!btCarte.isTextEmpty()) {
            currencies.add(new Currency(((int) (btCarte.getMoney() * 100)), 1, Currency.TypeCurrency.CREDICARD));
            paymentsSum += btCarte.getMoney();
        }

        if (!btPayMe.isTextEmpty()) {
            currencies.add(new Currency(((int) (btPayMe.getMoney() * 100)), 1, Currency.TypeCurrency.CREDICARD));
            paymentsSum += btPayMe.getMoney();
        }

        if (!btSatispayArgentea.isTextEmpty()) {
            currencies.add(new Currency(((int) (btSatispayArgentea.getMoney() * 100)), 1, Currency.TypeCurrency.CREDICARD));
            paymentsSum += btSatispayArgentea.getMoney();
        }

        if (!btAssegni.isTextEmpty()) {
            currencies.add(new Currency(((int) (btAssegni.getMoney() * 100)), 1, Currency.TypeCurrency.NOTE));
            paymentsSum += btAssegni.getMoney();
        }

        if (!btCredito.isTextEmpty()) {
            currencies.add(new Currency(((int) (btCredito.getMoney() * 100)), 1, Currency.TypeCurrency.OTHER));
            paymentsSum += btCredito.getMoney();
        }

        if (!btPrepagate.isTextEmpty()) {
            currencies.add(new Currency(((int) (btPrepagate.getMoney() * 100)), 1, Currency.TypeCurrency.OTHER));
            paymentsSum += btPrepagate.getMoney();
        }

        if (!btGiftCard.isTextEmpty()) {
            currencies.add(new Currency(((int) (btGiftCard.getMoney() * 100)), 1, Currency.TypeCurrency.OTHER));
            paymentsSum += btGiftCard.getMoney();
        }


        if (formePagamento != null) {
            for (int i = 0; i < formePagamento.size(); i++) {
                PaymentButton pm = formePagamento.valueAt(i);
                FormaPagamentoOne fpom = (FormaPagamentoOne) pm.getTag();
                // Primaries with sub-forms are skipped; their sub buttons are counted in the next
                // loop.
                if (!fpom.isPresentFormeSecondarie()) {
                    double valore = pm.getMoney();
                    if (valore > 0.0) {
                        if (checkPagaWithCassetto(fpom) && paymentItem.getIdForma() == fpom.getId() && !paymentItem.isSecondaria() && !paymentItem.isPayed()) {
                            importExtraglory = valore;
                        } else {
                            currencies.add(new Currency(((int) (valore * 100)), 1, Currency.TypeCurrency.OTHER));
                            paymentsSum += valore;
                        }
                    }
                }
            }

            // Reads sottoFormePagamento without a null check because it is created together with
            // formePagamento.
            for (int i = 0; i < sottoFormePagamento.size(); i++) {
                SparseArray<PaymentButton> ptps = sottoFormePagamento.valueAt(i);
                for (int j = 0; j < ptps.size(); j++) {
                    PaymentButton ptp = ptps.get(j);
                    FormaPagamentoTwo fpom = (FormaPagamentoTwo) ptp.getTag();
                    double valore = ptp.getMoney();
                    if (valore > 0.0) {
                        if (checkPagaWithCassetto(fpom) && paymentItem.getIdForma() == fpom.getId() && paymentItem.isSecondaria() && !paymentItem.isPayed()) {
                            importExtraglory = valore;
                        } else {
                            currencies.add(new Currency(((int) (valore * 100)), 1, Currency.TypeCurrency.OTHER));
                            paymentsSum += valore;
                        }
                    }
                }
            }
        }
        // Amount to cover: the total, or the rounded total when nothing has been entered and
        // rounding type 1 applies.
        double total_to_pay = Precision.round(total, 2, BigDecimal.ROUND_HALF_UP);
        if (paymentsSum == 0 && pc.getTipoArrotondamento() == 1) {
            total_to_pay = Precision.round(total + previewArrotondamento, 2, BigDecimal.ROUND_HALF_UP);
        }
        // Shortfall: the uncovered part is sent as OTHER. Covered: the drawer share becomes total
        // minus the other payments. Example: total 30.00, btCarte 10.00 and pending cash 20.00
        // leave importExtraglory 20.00.
        if (total_to_pay > Precision.round(paymentsSum + importExtraglory, 2, BigDecimal.ROUND_HALF_UP)) {
            currencies.add(new Currency((int) (Utils.substract(total_to_pay, (paymentsSum + importExtraglory)) * 100), 1, Currency.TypeCurrency.OTHER));
        } else {
            importExtraglory = total_to_pay - paymentsSum;
        }
        Log.e("UPDATE DESPOIT TOTAL", String.valueOf(paymentsSum));
        if (!currencies.isEmpty()) {
            // A request is sent only when the drawer share is not 0; its amount is total minus
            // share in cents, 3000 - 2000 = 1000 in the example above.
            if (importExtraglory != 0) {
                ExecutorService scheduler = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
                GloryCashRegister istance = GloryCashRegister.getIstance(pc.getDrawerConfiguration().getIp());
                double toSend = total_to_pay;
                double finalImportExtra = importExtraglory;
                GloryUpdateManualDepositRequest guidr = new GloryUpdateManualDepositRequest(Utils.getDeviceId(mContext), (long) Utils.substract(toSend * 100, finalImportExtra * 100), currencies);
                GloryLogger.getInstance(mContext).writeLog(cassiere, "GLORY REQUEST : " + guidr.getBodySoap());
                // Sent on an executor thread. Result 0 updates the inserted amount on the UI
                // thread; result 11 runs the whole computation again, and so does a null response.
                scheduler.submit(() -> {
                    try {
                        GloryUpdateManualDepositResponse response = (GloryUpdateManualDepositResponse) istance.sendData(guidr);
                        if (response != null) {
                            if (response.getResult() == 0) {
                                ((Activity) mContext).runOnUiThread(() -> {
                                    progressDialogCassetto.setImportInserted(Utils.substract(toSend, finalImportExtra));
                                });
                            } else if (response.getResult() == 11) {
                                updateTotalAmountDepositGlory();
                            }
                            GloryLogger.getInstance(mContext).writeLog(cassiere, "GLORY RESPONSE : " + response.getFullResponse());
                        } else {
                            // no answer from the drawer: send the update again
                            GloryLogger.getInstance(mContext).writeLog(cassiere, "GLORY RESPONSE : NULL AND RETRY");
                            updateTotalAmountDepositGlory();
                        }

                    } catch (TransformerException e) {
                        // the update is skipped
                    }
                });
            }
        }
    }

    /**
     * Builds the Cashlogy list: non-drawer payments grouped by kind, then one CASH entry with the
     * amount the drawer must collect; it also passes the non-cash sum to the host's drawer dialog.
     */
    public ArrayList<Payment> updateTotalAmountDepositLogy() {
        double totaleBancoInConto = iPayment.getTotaleBancoInConto();

        ArrayList<Payment> currencies = new ArrayList<>();
        double paymentsSum = 0;
        double importExtraglory = 0;
        if (!btContanti.isTextEmpty()) {
            if (checkPagaWithCassetto(null) && paymentItem.getIdForma() == 0l && !paymentItem.isPayed()) {
                importExtraglory = btContanti.getMoney();
            } else {
                currencies.add(new Payment(PaymentsType.NOTCOLLECTED, btContanti.getMoney()));
                paymentsSum += btContanti.getMoney();
            }
        }

        // btCarte, btSatispayArgentea and btPayMe are reported together as one CARD entry.
        if (!btCarte.isTextEmpty() || !btSatispayArgentea.isTextEmpty() || !btPayMe.isTextEmpty()) {
            currencies.add(new Payment(PaymentsType.CARD, btCarte.getMoney() + btSatispayArgentea.getMoney() + btPayMe.getMoney()));
            paymentsSum += btCarte.getMoney() + btSatispayArgentea.getMoney() + btPayMe.getMoney();
        }

        if (!btAssegni.isTextEmpty()) {
            currencies.add(new Payment(PaymentsType.CHECK, btAssegni.getMoney()));
            paymentsSum += btAssegni.getMoney();
        }

        // btCredito, btGiftCard and btPrepagate are reported together as NOTCOLLECTED.
        if (!btCredito.isTextEmpty() || !btGiftCard.isTextEmpty() || !btPrepagate.isTextEmpty()) {
            currencies.add(new Payment(PaymentsType.NOTCOLLECTED, btCredito.getMoney() + btGiftCard.getMoney() + btPrepagate.getMoney()));
            paymentsSum += btCredito.getMoney() + btGiftCard.getMoney() + btPrepagate.getMoney();
        }


        if (formePagamento != null) {
            for (int i = 0; i < formePagamento.size(); i++) {
                PaymentButton pm = formePagamento.valueAt(i);
                FormaPagamentoOne fpom = (FormaPagamentoOne) pm.getTag();
                if (!fpom.isPresentFormeSecondarie()) {
                    // Custom forms by tipo: 1 as CARD, 2 and 3 as NOTCOLLECTED, anything else as
                    // OTHER.
                    PaymentsType type = PaymentsType.OTHER;
                    if (fpom.getTipo() == 1) {
                        type = PaymentsType.CARD;
                    } else if (fpom.getTipo() == 2 || fpom.getTipo() == 3) {
                        type = PaymentsType.NOTCOLLECTED;
                    }
                    double valore = pm.getMoney();
                    if (valore > 0.0) {
                        if (checkPagaWithCassetto(fpom) && (paymentItem.getIdForma() == fpom.getId() && !paymentItem.isSecondaria() && !paymentItem.isPayed()))
                            importExtraglory = valore;
                        else if (valore > 0.0) {
                            currencies.add(new Payment(type, valore));
                            paymentsSum += valore;
                        }
                    }
                }
            }

            for (int i = 0; i < sottoFormePagamento.size(); i++) {
                SparseArray<PaymentButton> ptps = sottoFormePagamento.valueAt(i);
                for (int j = 0; j < ptps.size(); j++) {
                    PaymentButton ptp = ptps.get(j);
                    FormaPagamentoTwo fpom = (FormaPagamentoTwo) ptp.getTag();
                    double valore = ptp.getMoney();
                    if (valore > 0.0) {
                        if (checkPagaWithCassetto(fpom) && paymentItem.getIdForma() == fpom.getId() && paymentItem.isSecondaria() && !paymentItem.isPayed())
                            importExtraglory = valore;
                        else if (valore > 0.0) {
                            PaymentsType type = PaymentsType.OTHER;
                            if (fpom.getTipo() == 1) {
                                type = PaymentsType.CARD;
                            } else if (fpom.getTipo() == 2 || fpom.getTipo() == 3) {
                                type = PaymentsType.NOTCOLLECTED;
                            }
                            currencies.add(new Payment(type, valore));
                            paymentsSum += valore;
                        }
                    }
                }
            }
        }

        // CASH is the pending drawer amount when one exists and some payment was listed, else the
        // whole total; the emptiness test runs before the CASH entry is appended.
        double cBancInContototalPayment = !currencies.isEmpty() && importExtraglory != 0 ? importExtraglory : totaleBancoInConto;

        try {
            // A failure here is only printed, so the list is still returned.
            iPayment.getDialogCassetto().updateTotaleMonete(paymentsSum);
        } catch (Exception e) {
            e.printStackTrace();
        }

        currencies.add(new Payment(PaymentsType.CASH, cBancInContototalPayment));

        return currencies;
    }

    /**
     * Change worked out by the last checkPricePagamentiMisti.
     */
    public double getResto() {
        return resto;
    }

    /**
     * Places dematerialised tickets on payment buttons. A first pass matches each ticket by
     * description to a tipo 3 primary without sub-forms, then to a tipo 3 sub-form. A second pass
     * puts any leftovers on the first tipo 3 form found and warns. checkPricePagamentiMisti runs
     * at the end, after the message when one is shown.
     */
    private void checkPaymentTicketWorker(ArrayList<ArgenteaPayment> themsTicket) {
        double errorsTicket = 0;
        double importo_pagato = Utils.zeroIfNullOrEmpty(pt2.getText().toString());
        double remainingImportoPagato = 0;
        // Sum of all returned tickets, compared with the amount due.
        for (ArgenteaPayment payATicket : themsTicket)
            remainingImportoPagato += payATicket.getImportoTotale();
        String msg = "";
        double ck = -1;
        // vouchers worth more than the amount paid: the excess is taken off the last one
        if (importo_pagato < remainingImportoPagato) {
            // Example: 20.00 due and tickets 8 + 8 + 8 = 24.00; the excess 4.00 comes off the last
            // ticket, which drops to 4.00, and a warning is prepared.
            errorsTicket = Utils.substract(remainingImportoPagato, importo_pagato);
            themsTicket.get(themsTicket.size() - 1).setImportoTotale(themsTicket.get(themsTicket.size() - 1).getImportoTotale() - (errorsTicket));
            msg = mContext.getString(R.string.dematerializzatiSuperior, Utils.decimalFormat(errorsTicket), DigitUtils.currencySymbol());
            MainLogger.getInstance(mContext).writeLog(cassiere, "DEMATEREALIZZA BUONI - IMPORTO EURO SUPERATO EURO :" + errorsTicket);
        }
        String secondarioName = "";
        // Iterates over a copy because matched tickets are removed from themsTicket.
        ArrayList<ArgenteaPayment> temps = new ArrayList<>(themsTicket);
        int index = -1;
        // first pass: each voucher goes on the payment form with its own description
        for (ArgenteaPayment payATicket : temps) {
            index += 1;
            boolean trovato = false;
            if (formePagamento != null) {
                for (int i = 0; i < formePagamento.size(); i++) {
                    PaymentButton pm = formePagamento.valueAt(i);
                    FormaPagamentoOne fpom = (FormaPagamentoOne) pm.getTag();
                    // Only tipo 3 primaries without sub-forms are matched by description here.
                    if (3 == fpom.getTipo()) {
                        if ((fpom.getFormePagamentoSecondarie() == null || fpom.getFormePagamentoSecondarie().isEmpty()) &&
                                payATicket.getDescrizione().equalsIgnoreCase(fpom.getDescrizione())) {
                            trovato = true;
                            ck = addPaymentTicket(payATicket);
                            pm.setMoney(ck);
                            pm.successPayment();
                            themsTicket.remove(payATicket);
                            break;
                        }
                    }
                }
            }
            if (!trovato) {
                for (int i = 0; i < gridPayment.getChildCount(); i++) {
                    if (!trovato) {
                        LinearLayout ll = (LinearLayout) gridPayment.getChildAt(i);
                        FormaPagamentoOne fpom = (FormaPagamentoOne) ll.getTag();
                        if (fpom != null && fpom.getTipo() == 3) {
                            if (fpom.getFormePagamentoSecondarie() != null && !fpom.getFormePagamentoSecondarie().isEmpty()) {
                                // Clicking the primary opens its sub grid, which fills
                                // sottoFormePagamento with its buttons before the search.
                                ll.performClick();
                                if (sottoFormePagamento != null) {
                                    for (int is = 0; is < sottoFormePagamento.size(); is++) {
                                        SparseArray<PaymentButton> ptps = sottoFormePagamento.valueAt(is);
                                        for (int j = 0; j < ptps.size(); j++) {
                                            PaymentButton ptp = ptps.get(j);
                                            FormaPagamentoTwo fpom2 = (FormaPagamentoTwo) ptp.getTag();
                                            if (fpom2.getTipo() == 3) {
                                                if (fpom2.getDescrizione().equalsIgnoreCase(payATicket.getDescrizione())) {
                                                    trovato = true;
                                                    ck = addPaymentTicket(payATicket);
                                                    ptp.setMoney(ck);
                                                    themsTicket.remove(payATicket);
                                                    calcolaValoreFormaPagamentoPrimaria(fpom.getId());
                                                    ptp.successPayment();
                                                    // The primary is clicked again so its sub grid is
                                                    // rebuilt showing the new amount.
                                                    ll.performClick();
                                                    break;
                                                }
                                            }
                                        }
                                        if (trovato) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // vouchers without a matching form go on the first meal-voucher form found
        if (!themsTicket.isEmpty()) {
            // nopayTicket sums the leftover tickets for the warning text.
            double nopayTicket = 0;
            for (ArgenteaPayment payATicket : themsTicket) {
                nopayTicket += payATicket.getImportoTotale();
                boolean trovato = false;
                if (formePagamento != null) {
                    for (int i = 0; i < formePagamento.size(); i++) {
                        PaymentButton pm = formePagamento.valueAt(i);
                        FormaPagamentoOne fpom = (FormaPagamentoOne) pm.getTag();
                        // A leftover goes on the first tipo 3 primary without sub-forms, recorded
                        // under that form's description.
                        if (3 == fpom.getTipo() && (fpom.getFormePagamentoSecondarie() == null || fpom.getFormePagamentoSecondarie().isEmpty())) {
                            ck = addPaymentTicket(payATicket, fpom.getDescrizione());
                            trovato = true;
                            secondarioName = fpom.getDescrizione();
                            pm.setMoney(ck);
                            pm.successPayment();
                            break;
                        }
                    }
                }
                if (!trovato) {
                    for (int i = 0; i < gridPayment.getChildCount(); i++)
                        if (!trovato) {
                            LinearLayout ll = (LinearLayout) gridPayment.getChildAt(i);
                            FormaPagamentoOne fpom = (FormaPagamentoOne) ll.getTag();
                            if (fpom != null && fpom.getTipo() == 3) {
                                if (fpom.getFormePagamentoSecondarie() != null && !fpom.getFormePagamentoSecondarie().isEmpty()) {
                                    ll.performClick();
                                    if (sottoFormePagamento != null) {
                                        for (int is = 0; is < sottoFormePagamento.size(); is++) {
                                            SparseArray<PaymentButton> ptps = sottoFormePagamento.valueAt(is);
                                            for (int j = 0; j < ptps.size(); j++) {
                                                PaymentButton ptp = ptps.get(j);
                                                FormaPagamentoTwo fpom2 = (FormaPagamentoTwo) ptp.getTag();
                                                // Otherwise the first tipo 3 sub-form in the cache
                                                // takes it, recorded under that sub-form's
                                                // description.
                                                if (fpom2.getTipo() == 3) {
                                                    trovato = true;
                                                    ck = addPaymentTicket(payATicket, fpom2.getDescrizione());
                                                    secondarioName = fpom2.getDescrizione();
                                                    ptp.setMoney(ck);
                                                    ptp.successPayment();
                                                    calcolaValoreFormaPagamentoPrimaria(fpom.getId());
                                                    ll.performClick();
                                                    break;
                                                }
                                            }
                                            if (trovato) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    MainLogger.getInstance(mContext).writeLog(cassiere, " DEMATEREALIZZA BUONI - FORMA DI PAGAMENTO NON TROVATA  PER :" + payATicket.getDescrizione() + " INSERITA SU " + secondarioName + " IMPORTO EURO : " + payATicket.getImportoTotale());
                }
            }
            // The warning lists the unmatched descriptions with the trailing comma dropped, the
            // amount and the form used, followed by any excess message; dismissing it continues
            // the calculation.
            StringBuilder fpNonPresenti = new StringBuilder(getResources().getString(R.string.noPayentBuoniPasto));
            for (ArgenteaPayment payATicket : themsTicket)
                fpNonPresenti.append(payATicket.getDescrizione()).append(",");
            fpNonPresenti = new StringBuilder(fpNonPresenti.substring(0, fpNonPresenti.length() - 1));
            fpNonPresenti.append(".\n").append(getResources().getString(R.string.addImportoToFormaPagamento, DigitUtils.currencySymbol(), Utils.decimalFormat(nopayTicket), secondarioName)).append(msg);
            MessageController.generateMessage(mContext, DialogType.WARNING, fpNonPresenti.toString(), v -> checkPricePagamentiMisti(null));
        } else {
            if (!msg.isEmpty()) {
                MessageController.generateMessage(mContext, DialogType.WARNING, msg, v -> checkPricePagamentiMisti(null));
            } else {
                checkPricePagamentiMisti(null);
            }
        }
    }

    /**
     * Runs before clearing or closing. Satispay payments already made on custom forms are first
     * cancelled or refunded after confirmation; then locked cards are released, and
     * onClickListener runs only when itemCards.removeLockCards returns true.
     */
    private void checkDeletePayment(final View.OnClickListener onClickListener) {
        if (!electronicPaymentsPaid.isEmpty()){
            ArrayList<String> lstIdPaymentSatispay = new ArrayList<>();
            if (formePagamento != null)
                for (int k = 0; k < formePagamento.size(); k++) {
                    int key = formePagamento.keyAt(k);
                    PaymentButton pBtnFormePagamento = formePagamento.get(key);
                    FormaPagamentoOne fpagamento = (FormaPagamentoOne) pBtnFormePagamento.getTag();
                    // The Satispay id comes from the first item of each entry that has at least
                    // one paid item.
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
                // Only idError 200 continues, releasing cards and then running the listener; any
                // other code shows the error and leaves the payments in place.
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
                // Returns here, because the refund callback above drives the listener.
                return;
            }
        }

        if (itemCards.removeLockCards(getContext(), onClickListener))
            onClickListener.onClick(null);
    }

    /**
     * Returns false, after clearing the btLotteria code and all payments, when a btLotteria code
     * would be combined with a payment that does not qualify.
     */
    private boolean validaImportiCodiceLotteria(boolean isFromCodice) {
        // With no btLotteria code and a call not coming from code entry, every inner test fails
        // and the result is true. Otherwise btContanti, btCredito, btAssegni and btCreditoFattura
        // must all be empty, or the else branch clears everything.
        if ((!isFromCodice && btLotteria.isValueEmpty()) || (btContanti.isTextEmpty() && btCredito.isTextEmpty() && btAssegni.isTextEmpty()&& btCreditoFattura.isTextEmpty())) {
            if (formePagamento != null)
                for (int k = 0; k < formePagamento.size(); k++) {
                    int key = formePagamento.keyAt(k);
                    PaymentButton pBtnFormePagamento = formePagamento.get(key);
                    FormaPagamentoOne fpagamento = (FormaPagamentoOne) pBtnFormePagamento.getTag();
                    // A custom primary without sub-forms that holds an amount and has an ECR code
                    // other than 4 also cancels the btLotteria code.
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
            // Any amount on the four fixed buttons named above cancels the btLotteria code.
            btLotteria.setValue(null);
            resetPagamenti();
            MessageController.generateMessage(mContext, DialogType.INFO, R.string.warning, R.string.lotteriaOnlyWithElettronic);
            return false;
        }
        return true;
    }

    private void updateFormaPayment(double currentParzialeCarte) {
        // Puts an amount on btSelected: currentParzialeCarte plus the typed amount when something
        // is typed. Otherwise it takes the full total when nothing is paid, else
        // currentParzialeCarte plus the remaining pt2. Example: total 50.00, 10.00 already on
        // btCarte, pt2 40.00 and nothing typed gives 50.00.
        String totalText = totalOnFly.getText().toString().trim();
        if (!totalText.isEmpty() && !totalText.equalsIgnoreCase(Utils.decimalFormat(0)) && !totalText.equalsIgnoreCase("0.00"))
            btSelected.setMoney(currentParzialeCarte + getTotaleOnDigit());
        else
            btSelected.setMoney(pt2.getText().toString().trim().equalsIgnoreCase(pt1.getText().toString().trim()) ? getCurrentTotale() : (currentParzialeCarte + Utils.zeroIfNullOrEmpty(pt2.getText().toString())));
    }

    /**
     * Clears the + state: sum, base, press count and label; the keypad display itself is not
     * touched.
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

    private void resetPagamenti() {
        MainLogger.getInstance(mContext).writeLog(cassiere, "CLICK RESET PAGAMENTI ");
        // Everything is done inside checkDeletePayment's listener, so nothing is cleared when a
        // Satispay refund fails or cards are not released.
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
                    // Minimum values are restored, since venbanPaments may have overwritten them.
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
            // The sub grid is emptied; the cached sub buttons keep their reset state for the next
            // opening.
            gridSubPayment.removeAllViews();

            // Fresh ledgers, so no earlier terminal or drawer result is reused.
            electronicPaymentsPaid = new HashMap<>();
            cassettoPaymentPaid = new CassettoPaymentStructure();

            pt2.setText(Utils.decimalFormat(getCurrentTotale()));
            p_pt2.setText(R.string.pym_03);
            // Re-enables inputs that disable() locked during a close attempt, with the order
            // restriction applied again.
            enable();
        });
    }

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
            // Accepts 11 or 16 characters; ValidateCodiceFiscale's error counts only for 16 and
            // ValidatePIVA's only for 11.
            if (editText.getText().toString().trim().length() == 11 || editText.getText().toString().length() == 16) {
                String errorCodiceFiscale = Utils.ValidateCodiceFiscale(editText.getText().toString().trim());
                if (!errorCodiceFiscale.trim().isEmpty() && editText.getText().toString().trim().length() == 16) {
                    MessageController.generateMessage(mContext, DialogType.INFO, getResources().getString(R.string.warning), errorCodiceFiscale);
                    return;
                }
                String errorPartitaIva = Utils.ValidatePIVA(editText.getText().toString().trim());
                if (!errorPartitaIva.trim().isEmpty() && editText.getText().toString().trim().length() == 11) {
                    MessageController.generateMessage(mContext, DialogType.INFO, getResources().getString(R.string.warning), errorPartitaIva);
                    return;
                }
                // Stored in upper case for the receipt.
                btScontrinoParlante.setValue(editText.getText().toString().trim().toUpperCase(Locale.getDefault()));

            } else
                MessageController.generateMessage(mContext, DialogType.INFO, R.string.warning, R.string.CFPIVAInvalid);
        });
        customOperationDialog.setNegativeButton(null);
        customOperationDialog.setOnShowListener(dialogInterface -> editText.requestFocus());
        customOperationDialog.show();
    }

    /**
     * Guard run before payments: a btScontrinoParlante code must be 11 or 16 characters long,
     * otherwise it is cleared and false returned.
     */
    private boolean controllaScontrinoParlante() {
        if (!btScontrinoParlante.isValueEmpty() && btScontrinoParlante.getValue().length() != 11 && btScontrinoParlante.getValue().length() != 16) {
            MessageController.generateMessage(mContext, DialogType.INFO, R.string.warning, R.string.CFPIVAInvalid);
            btScontrinoParlante.setValue(null);
            return false;
        } else return true;
    }

    /**
     * Toggles the POS switch: the tag becomes the opposite state, the icon shows the new state and
     * ACTIVE_POS saves it; btDemBuoni's tag is set back to false each time.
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

    /**
     * Reads the digital receipt address, prefilled with the current value or with emailIn; an
     * empty entry clears it and a malformed one is refused.
     */
    private void letturaEmailScontrinoDigitale(String emailIn) {
        final CustomOperationDialog customOperationDialog = new CustomOperationDialog(mContext);
        customOperationDialog.setTitle(R.string.titleScDigitale);
        customOperationDialog.setMessage(R.string.insertScDigitale);
        final EditText editText = new EditText(mContext);
        editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        customOperationDialog.setView(editText);

        if (btScontrinoDigitale.isValueEmpty())
            editText.setText(emailIn);
        else editText.setText(btScontrinoDigitale.getValue());
        editText.setSelection(editText.getText().toString().trim().length());

        customOperationDialog.setPositiveButton(R.string.c5, view -> {
            if (!editText.getText().toString().trim().isEmpty() && !Utils.validateEmail(editText.getText().toString().trim())) {
                MessageController.generateMessage(mContext, DialogType.INFO, R.string.warning, R.string.scDigitaleInvalid);
            } else {
                btScontrinoDigitale.setValue(editText.getText().toString().trim());
            }
        });
        // The remove button appears only when an address is already set.
        if (!btScontrinoDigitale.isValueEmpty())
            customOperationDialog.setBtSecondary(R.string.remove, view -> btScontrinoDigitale.setValue(""));
        customOperationDialog.show();
    }

    /**
     * Checks that the entered payments allow a btLotteria code, clears the btScontrinoParlante
     * code, reads an 8-character code, and checks the payments again once it is set.
     */
    private void letturaCodiceLotteria() {
        if (!validaImportiCodiceLotteria(true)) return;
        btScontrinoParlante.setValue(null);
        final CustomOperationDialog customOperationDialog = new CustomOperationDialog(mContext);
        customOperationDialog.setTitle(R.string.titleLotteria);
        customOperationDialog.setMessage(R.string.insertLotteria);
        final EditText editText = new EditText(mContext);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        customOperationDialog.setView(editText);

        customOperationDialog.setPositiveButton(R.string.c5, view -> {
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

    /**
     * Opens fattura creation with the current note. A number and date already used in this series
     * need confirmation, and closing without a fattura returns focus to the barcode field.
     */
    private void printInvoice() {
        CreaFatturaDialog creaFatturaDialog = CreaFatturaDialog.instance(iPayment.getClienteByConto(), cassiere, true, false, btNote.getValue());
        creaFatturaDialog.setOnDismissListener(dialogInterface -> {
            if (creaFatturaDialog.getItemInvoicePrintable() != null) {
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
     * Routes the fattura payment: cash with the drawer goes through the drawer, and cards with a
     * Satispay fattura mode offer POS or Satispay. Cards with electronics and the POS switch on go
     * to the terminal; anything else prints directly.
     */
    private void checkPaymentFattura(PuntoCassa puntoCassa, ItemInvoicePrintable itemInvoicePrintable) {
        if (itemInvoicePrintable.getPagamentoFTPA().isContanti() && drawerIsActive())
            pagamentoFatturaCassetto(itemInvoicePrintable);
        else if (itemInvoicePrintable.getPagamentoFTPA().isCarte() && puntoCassa.getTypeSatispayFatturaInt() > 0) {
            FatElettricPaymentChoiceDialog fatElettricPaymentChoiceDialog = new FatElettricPaymentChoiceDialog(mContext);
            fatElettricPaymentChoiceDialog.setOnDismissListener(dialogInterface -> {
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
     * Creates a new drawer dialog only when the host is not showing one, and hands the current one
     * back to the host either way.
     */
    private void resetDialogCassetto(double percentuale, double totale) {
        if (!iPayment.isDialogCassettoShowing())
            progressDialogCassetto = new ProgressCustomDialogCassetto(mContext, percentuale, totale, true);
        iPayment.updateDialogCassetto(progressDialogCassetto);
    }

    /**
     * The cashier picks an existing Satispay payment; a pick is recorded under the fattura's
     * payment description and the fattura is printed, while no pick resets the payment without a
     * popup.
     */
    private void launchFatturaListaSatisPay(String dscriptionFPayment, double total, ItemInvoicePrintable itemInvoicePrintable){
        SatispayListDialog satispayListDialog = new SatispayListDialog(mContext,total);
        satispayListDialog.setOnDismissListener(dialogInterface -> {
            if (satispayListDialog.getSatisPayItem() != null){
                PaymentPosResult paymentPosResult = new PaymentPosResult(satispayListDialog.getSatisPayItem().getId(),"","","",1,satispayListDialog.getSatisPayItem().getTotale());
                if (!electronicPaymentsPaid.containsKey(dscriptionFPayment))
                    electronicPaymentsPaid.put(dscriptionFPayment, ElectronicPaymentStructure.Instance(true,paymentPosResult, false));
                else electronicPaymentsPaid.get(dscriptionFPayment).updateNotPayedItem(paymentPosResult);
                itemInvoicePrintable.setElectronicPaymentsPaid(electronicPaymentsPaid);
                SendInvoiceToPrinter(pc, itemInvoicePrintable);
            }else manageErrorPaymentPos(false,false, "", "", dscriptionFPayment,total,0,0);
        });
        satispayListDialog.show();
    }

    /**
     * Creates a Satispay QR charge for the fattura, reusing the progress dialog when one is
     * showing; success records it and prints, error or cancel go to manageErrorPaymentPos.
     */
    private void launchFatturaQrSatisPay(String payment, double totale, ItemInvoicePrintable itemInvoicePrintable){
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

                if (!electronicPaymentsPaid.containsKey(payment))
                    electronicPaymentsPaid.put(payment, ElectronicPaymentStructure.Instance(true, paymentOject, false));
                else
                    electronicPaymentsPaid.get(payment).updateNotPayedItem(paymentOject);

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
     * The amount is the taxable total for split payment, otherwise the sale total; a placeholder
     * entry marks the payment before the mode is chosen.
     */
    void launchFatturaSatispay(String payment, ItemInvoicePrintable itemInvoicePrintable){
        //incassare
        double totale = (itemInvoicePrintable.isSplitPayment())? iPayment.getTotaleImponibile(FilterMovTavolo.INCONTO) : iPayment.getTotaleBancoInConto();

        // aggiungo a pagati per marcare il conto
        electronicPaymentsPaid.put(payment, ElectronicPaymentStructure.Instance(false, false));

        // pc.getTypeSatispayFattura() picks QR, list, or a choice between them; NONE only shows a
        // configuration warning.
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
            case LISTA_OR_QR_CODE:
                break;
            default:
                return;
        }

        SatisPayChoiceDialog selected = new SatisPayChoiceDialog(mContext);
        selected.setOnDismissListener(di -> {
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
     * Charges the fattura amount on the terminal; success records the result, stores the ledger on
     * the fattura item and prints.
     */
    private void pagamentoFatturaPos(String payment, ItemInvoicePrintable itemInvoicePrintable){
        //incassare
        double totale = (itemInvoicePrintable.isSplitPayment())? iPayment.getTotaleImponibile(FilterMovTavolo.INCONTO) : iPayment.getTotaleBancoInConto();

        // visualizzo messaggio all'utente di progressione e lancio il pagamento POS
        progressPos = new CustomProgressDialog(mContext, R.string.waiting, R.string.startPosPayment);
        progressPos.show();

        // aggiungo a pagati per marcare il conto
        electronicPaymentsPaid.put(payment, ElectronicPaymentStructure.Instance(false, false));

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
     * Takes the fattura amount through the drawer, then prints the fattura and, when the drawer
     * reports change, a change slip; retry restarts this method.
     */
    private void pagamentoFatturaCassetto(ItemInvoicePrintable itemInvoicePrintable){
        double importoDaPagare = (itemInvoicePrintable.isSplitPayment())? iPayment.getTotaleImponibile(FilterMovTavolo.INCONTO) : iPayment.getTotaleBancoInConto();
        final AbstractDrawerConfiguration configuration = pc.getDrawerConfiguration();
        resetDialogCassetto(importoDaPagare, 0d);
        //Imposto le informazioni di stampa
        progressDialogCassetto.setNumtransaction(dbHandler.getLastVenbanNumber());
        progressDialogCassetto.setItemInvoicePrintable(itemInvoicePrintable);
        iPayment.setGloryStampato(false);
        new CassettoController(mContext, cassiere, progressDialogCassetto, importoDaPagare, importoDaPagare, new CassettoController.PagamentoListner() {
            @Override
            public void CompletePagamento(double numeroriga, double resto) {
                // Glory models go on only once the host's Glory print flag is set.
                switch (configuration.getModelloCassetto()){
                    case GLORY_CI5: case GLORY_CI10:
                        if(!iPayment.isStampatoGlory()){
                            return;
                        }
                    default:
                        iPayment.setGloryStampato(false);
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
                if(iPayment.getCustomPopResto() != null && iPayment.getCustomPopResto().isShowing())
                    iPayment.getCustomPopResto().dismiss();
                iPayment.setCustomPopResto(new CustomPopupWindow(mContext, R.string.warning, R.string.removeRestBeforeNewTransaction, 2000));
                iPayment.getCustomPopResto().showAtLocation(PaymentsDialog.this.getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
            }

            @Override
            public void ResetCassetto(boolean ripetiOperazione) {
                if(ripetiOperazione) {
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
     * Marks the sale as paid for the fattura and reloads it. It prints when a fattura model and
     * copies are configured, and completeOperationFattura saves it either way; -1 or a missing
     * Venban stops here.
     */
    public void SendInvoiceToPrinter(PuntoCassa puntoCassa, ItemInvoicePrintable itemInvoicePrintable){
        long id = VenbanToInvoice();
        if (id != -1) {
            Venban venban = dbHandler.getVenbanByIdVenban(id);
            if (venban != null) {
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
        // An invalid btScontrinoParlante code stops the fattura with -1.
        if (!controllaScontrinoParlante())
            return -1;

        Venban v = iPayment.getCurrentVenban();
        v.setIdCliente((this.clienteDaAssociare != null)? this.clienteDaAssociare.getId() : 0);
        // The whole total moves to paga10 with paga1 at 0; saveFattura later moves it to paga1.
        v.setPaga1(0);
        v.setPaga10(v.getTotale());

        return dbHandler.updateVenbanById(v) ? v.getId() : -1;
    }

    /**
     * Shows on a primary button the sum of its sub-forms' positive amounts, or clears it when
     * none. Example: sub amounts 5.00 and 7.50 give 12.50. The primary's sub entry must exist;
     * inner keys are read as positions 0 to size-1.
     */
    private void calcolaValoreFormaPagamentoPrimaria(int idFormaPagamentoPrimaria){
        SparseArray<PaymentButton> subFPA = sottoFormePagamento.get(idFormaPagamentoPrimaria);

        double money = 0;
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

        // Amount already on the button, 0 when empty. The ticket count comes from the + presses:
        // an empty button takes the count (0 when + was not used), a filled one adds it. Pressing
        // + twice then the form gives qty 2.
        double importo = Utils.zeroIfNullOrEmpty(v.getText().toString());

        //Incremento numero operazioni
        if (importo == 0)
            fpa.setQty(Integer.parseInt((String)pSum.getTag()));
        else
            fpa.setQty(fpa.getQty() + Integer.parseInt((String)pSum.getTag()));
        // Clears the + state; totalOnFly is left so the typed amount can still be read below.
        resetSumButton();

        // Nothing typed, nothing paid and an empty button: the whole total. Nothing typed with
        // something paid: old amount plus pt2. Otherwise: old amount plus the typed amount.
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
     * Locks every payment input while checkPricePagamentiMisti closes the sale.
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

        // Enabling everything first and applying the order restriction after leaves only the
        // order's payment type usable.
        checkPaymentEnabledByOrdine();
    }

    private void completeOperationFattura(Venban venban, ItemInvoicePrintable itemInvoice) {
        // When the till prints order tickets or uses queue elimination,
        // CheckPrintTallonComandaWorker runs first and the fattura is saved in its callback.
        if (pc.getMetodoStampaComanda() || pc.isEliminaCode()) {
            boolean tavoloNull = ao.isModuloRistorazione();
            Tavolo tavolo = tavoloNull ? iPayment.getCurrentTavolo() : null;
            Sala sala = null;
            // A room only with the restaurant module; a Venban without a room id uses a banco room
            // with id 0.
            if (ao.isModuloRistorazione()) {
                if (venban.getIdSala() > 0) {
                    sala = dbHandler.getSalaById(venban.getIdSala());
                } else {
                    sala = new Sala(getString(R.string.banco), 0, 0, 0, 0);
                }
            }
            new CheckPrintTallonComandaWorker(mContext, tavolo, sala, venban, cassiere, result -> {
                saveFattura(venban, itemInvoice);
            }).execute();
        } else {
            saveFattura(venban, itemInvoice);
        }
    }

    /**
     * Stores the Fattura, advances the series counter and completes the sale as FT. The amount
     * excludes tobacco payments: a total of 50.00 with 12.00 from getTotaleTabacchiPagamento gives
     * 38.00.
     */
    private void saveFattura(Venban venban, ItemInvoicePrintable itemInvoice) {
        double totalePagTabacchi = dbHandler.getTotaleTabacchiPagamento(venban);
        Fattura fattura = new Fattura(
                venban.getNumero(),
                ao.getIdPuntoVendita(),
                ao.getIdPuntoCassa(),
                cassiere.getId(),
                itemInvoice.getNumeroFattura(),
                itemInvoice.getClienteFattura().getId(),
                pc.getSerieFatturaDiretta(),
                itemInvoice.getDataFattura(),
                0,
                venban.getId(),
                Precision.round(Utils.substract(venban.getTotale(), totalePagTabacchi), 2, BigDecimal.ROUND_HALF_UP),
                "",
                0,
                itemInvoice.getPagamentoFTPA().getId(),
                1,
                DateController.internTime(),
                pc.getFatturaProforma() ? 1 : 0,
                itemInvoice.isSplitPayment() ? 1 : 0,
                itemInvoice.getFtPaData(),
                itemInvoice.getNote(),
                false);
        if (dbHandler.newFattura(fattura)) {
            Contatore contatore = dbHandler.getContatoreFattura(pc.getSerieFatturaDiretta());
            // No counter, or one at number 0: a new counter is inserted with the current year;
            // otherwise its number is updated.
            if (contatore == null || contatore.getNumeroFattura() == 0) {
                dbHandler.insertContatoreFattura(itemInvoice.getNumeroFattura(), String.valueOf(DateController.currentYear()), pc.getSerieFatturaDiretta());
            } else {
                dbHandler.updateContatoreFattura(itemInvoice.getNumeroFattura(), pc.getSerieFatturaDiretta());
            }
            MainLogger.getInstance(mContext).writeLog(cassiere, "Stampa fattura " + fattura.getNumeroFattura() + " del " + fattura.getDataFattura() + " - Cliente " + itemInvoice.getClienteFattura().getDescrizione());
            // The sale is then recorded as payment type 1 with the whole total in paga1.
            venban.setPaga1(venban.getTotale());
            venban.setTipoPagamento(1);
            venban.setFiscaleStampato(true);
            // In the WyCash build, a non-proforma fattura with ao.isCheckCreditiFat() runs
            // CheckCreditiFatturaWorker before completion.
            if (MobiposController.isCompileForWycash()) {
                if (pc.getFatturaProforma() || !ao.isCheckCreditiFat()) {
                    MessageController.generateMessage(mContext, DialogType.SUCCESS, pc.getFatturaProforma() ? R.string.proformaSaved : R.string.fatturaSaved, view -> completeVenban(0, venban, "FT"));
                } else {
                    new CheckCreditiFatturaWorker(mContext, ao, true, (result, message) -> MessageController.generateMessage(mContext, DialogType.SUCCESS, message, view -> completeVenban(0, venban, "FT"))).execute();
                }
            } else {
                MessageController.generateMessage(mContext, DialogType.SUCCESS, pc.getFatturaProforma() ? R.string.proformaSaved : R.string.fatturaSaved, view -> completeVenban(0, venban, "FT"));
            }
        } else
            MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.fatturaErrorSaved);
    }

    /**
     * Prints the fattura and then goes on to completeOperationFattura, whatever the print result.
     */
    private void stampaFattura(ItemInvoicePrintable itemInvoice, Venban venban) {
        new StampaFatturaDirettaWorker(mContext, pc, cassiere, itemInvoice, venban, (result, message) -> completeOperationFattura(venban, itemInvoice)).execute();
    }

    /**
     * Adds a note or coin value to btContanti, applies downward rounding and recalculates.
     * Example: tapping 20 then 10 gives 30.00.
     */
    private void payWithCash(double value) {
        if (controllaScontrinoParlante()) {
            if (this.btContanti.isTextEmpty())
                this.btContanti.setMoney(Utils.decimalFormat(value));
            else {
                double total = value + this.btContanti.getMoney();
                this.btContanti.setMoney(total);
            }
            // Cash equal to the rounded total pt3 below the total: the button gets the full total
            // with rounding type 1. Total 30.02 and pt3 30.00 turn 30.00 into 30.02.
            if (pc.getTipoArrotondamento() == 1 && this.previewArrotondamento < 0 && this.btContanti.getMoney() == Utils.zeroIfNullOrEmpty(pt3.getText().toString()) && Utils.zeroIfNullOrEmpty(pt3.getText().toString()) < thisTotale) {
                this.totalOnFly.setText(Utils.decimalFormat(0.0));
                this.btContanti.setMoney(getCurrentTotale());
                this.btContanti.setTypeArrotondamento(1);
            }
            // Cash between pt3 and the total: the button gets the full total with rounding type 2,
            // which launchCassetto reads as pt3 + 0.01. With pt3 30.00 and total 30.02, 30.01
            // becomes 30.02.
            if (pc.getTipoArrotondamento() == 1 && this.previewArrotondamento < 0 && this.btContanti.getMoney() >= Utils.zeroIfNullOrEmpty(pt3.getText().toString()) && this.btContanti.getMoney() < thisTotale && Utils.zeroIfNullOrEmpty(pt3.getText().toString()) < thisTotale) {
                this.totalOnFly.setText(Utils.decimalFormat(0.0));
                this.btContanti.setMoney(getCurrentTotale());
                this.btContanti.setTypeArrotondamento(2);
            }
            // btContanti becomes btSelected so the rounding and drawer code read it.
            btSelected = btContanti;
            checkPricePagamentiMisti(null);
        }
    }

    /**
     * Marks the current drawer item paid or not with the given amount.
     */
    public void setContantiPaid(boolean paid, double importo) {
        setContantiPaid(paid, this.paymentItem, importo);
    }

    /**
     * Does nothing when there is no drawer item.
     */
    public void setContantiPaid(boolean paid, CassettoPaymentItem paymentItem, double importo) {
        if (paymentItem != null) {
            setContantiPaid(paid, Long.valueOf(paymentItem.getIdForma()), paymentItem.isSecondaria(), importo);
        }
    }

    /**
     * Records a drawer result in the ledger and restyles and re-enables every button from the new
     * state.
     */
    public void setContantiPaid(boolean paid, Long id, boolean secondaria, double importo) {
        // Selected button's amount before the result; a larger importo is change. Example: 20.00
        // asked and 50.00 given keeps restoContante 30.00.
        double valInizialePg = btSelected.getMoney();
        // id 0 is the cash payment
        if (id == 0L) {
            if (paid)
                this.btContanti.successPayment();
            else this.btContanti.resetPayment();
        }
        double resto = Utils.substract(importo, valInizialePg);
        if (resto > 0) {
            this.restoContante = resto;
        }
        // Kept for the change test in checkPricePagamentiMisti.
        importoCassetto = valInizialePg;
        cassettoPaymentPaid.addPayment(paid, id, secondaria, importo);
        int formaPagamento;
        if (iPayment.getCloudOrdini() == null) {
            formaPagamento = -1;
        } else {
            formaPagamento = iPayment.getCloudOrdini().getFormaPagamentoMobiposByOrdine();
        }
        // When the paid item is a sub-form, its form is kept so its primary can be marked in
        // progress below.
        FormaPagamentoTwo filterFP = null;
        if (sottoFormePagamento != null) {
            for (int i = 0; i < sottoFormePagamento.size(); i++) {
                SparseArray<PaymentButton> listPag = sottoFormePagamento.valueAt(i);
                for (int j = 0; j < listPag.size(); j++) {
                    PaymentButton btn = listPag.get(j);
                    FormaPagamentoTwo formePagamento = (FormaPagamentoTwo) btn.getTag();
                    if (formePagamento.getId() == id && secondaria) {
                        filterFP = formePagamento;
                    }
                    if (checkPagaWithPos(formePagamento)) {
                        btn.successPayment();
                    } else if (this.checkPagaWithCassetto(formePagamento)) {
                        if (cassettoPaymentPaid.isPayed(formePagamento.getId(), true)) {
                            btn.successPayment();
                        } else
                            btn.defaultPayment();
                        // Drawer forms stay locked once the drawer has taken anything, and every
                        // button respects the order's payment type.
                        btn.setEnabled((formaPagamento == btn.getTipoFormaPagamento() || formaPagamento == -1) && cassettoPaymentPaid.getTotalePayed() <= 0);
                    } else if (this.checkPaymentSatispayPayed(formePagamento)) {
                        btn.successPayment();
                        btn.setEnabled(false);
                    } else {
                        btn.defaultPayment();
                        btn.setEnabled(formaPagamento == btn.getTipoFormaPagamento() || formaPagamento == -1);
                    }
                }
            }
        }
        if (formePagamento != null) {
            for (int i = 0; i < formePagamento.size(); i++) {
                PaymentButton btn = formePagamento.valueAt(i);
                FormaPagamentoOne formePagamento = (FormaPagamentoOne) btn.getTag();
                if (checkPagaWithPos(formePagamento)) {
                    btn.successPayment();
                } else if (this.checkPagaWithCassetto(formePagamento)) {
                    if (cassettoPaymentPaid.isPayed(formePagamento.getId(), false)) {
                        btn.successPayment();
                    } else
                        btn.defaultPayment();
                    btn.setEnabled((formaPagamento == btn.getTipoFormaPagamento() || formaPagamento == -1) && cassettoPaymentPaid.getTotalePayed() <= 0);
                } else if (this.checkPaymentSatispayPayed(formePagamento)) {
                    btn.successPayment();
                    btn.setEnabled(false);
                } else {
                    btn.defaultPayment();
                    btn.setEnabled(formaPagamento == btn.getTipoFormaPagamento() || formaPagamento == -1);
                    // The primary of the paid sub-form is marked in progress.
                    if (filterFP != null) {
                        if (formePagamento.getId() == filterFP.getIdFormaPagamentoPrimaria()) {
                            btn.startPayment();
                        }
                    }
                }
            }
        }
        // btContanti is disabled after a paid drawer cash payment, or when its type does not match
        // the order.
        this.btContanti.setEnabled((formaPagamento == btContanti.getTipoFormaPagamento() || formaPagamento == -1) && (!paid || !checkPagaWithCassetto(null)));
    }

    //CONTROLLO SE CONTIENE LA FORMA DI PAGAMENTO CHE SI INTEGRA CON IL POS
    private boolean checkPagaWithPos(FormePagamentoAbstract formePagamento) {
        // True when the form has a pending electronic entry and a terminal applies; Satispay forms
        // are left out because they go through launchPaymentSatispay.
        return this.checkPagaWithPos(formePagamento.getDescrizione(), formePagamento.isEscludiPe(), formePagamento.getTipo() == 3) && !formePagamento.isSatispay();
    }

    /**
     * Controllo se è attivo il pagamento elettronico per quella determinata forma di pagamento
     */

    private boolean checkPagaWithPos(String descrizioneForma, boolean escludiPe, boolean isBuonoPasto) {
        // Needs a ledger entry under the description with an unpaid item, and the form not flagged
        // escludiPe.
        boolean defaultControl = !escludiPe && electronicPaymentsPaid.containsKey(descrizioneForma) && electronicPaymentsPaid.get(descrizioneForma).checkNotPayedItem();
        // isBuonoPasto forms also need the electronic module, a POS and pc.getArgenteaAmoneyBPE();
        // others need the module with a POS, or a PagamicoConfiguration drawer with
        // isPosBancario().
        if (isBuonoPasto) {
            return defaultControl & ao.isModuloPagamentiElettronici() && pc.getAbstractPosConfiguration() != null && pc.getArgenteaAmoneyBPE() != null;
        } else {
            return defaultControl & ((ao.isModuloPagamentiElettronici() && pc.getAbstractPosConfiguration() != null) || (pc.getDrawerConfiguration() != null && pc.getDrawerConfiguration() instanceof PagamicoConfiguration && ((PagamicoConfiguration) pc.getDrawerConfiguration()).isPosBancario()));
        }
    }

    /**
     * Controllo se la forma di pagamento si integra con satispay
     */

    private boolean checkPaymentSatispay(FormePagamentoAbstract forma) {
        // Satispay form with an unpaid entry; checkPricePagamentiMisti then starts
        // launchPaymentSatispay for it.
        return forma.isSatispay() && electronicPaymentsPaid.containsKey(forma.getDescrizione()) && electronicPaymentsPaid.get(forma.getDescrizione()).checkNotPayedItem();
    }

    private boolean checkAddPaymentPos(FormePagamentoAbstract formePagamento) {
        // Whether a click prepares a terminal payment: electronic module, not escludiPe and not
        // Satispay, plus either tipo 3 with the BP module and configuration, or tipo 1 with a POS
        // configuration.
        return ao.isModuloPagamentiElettronici() && !formePagamento.isEscludiPe() && (((formePagamento.getTipo() == 3 && ao.isModuloBuoniPastoElettronici() && pc.getArgenteaAmoneyBPE() != null) || (formePagamento.getTipo() == 1 && pc.getAbstractPosConfiguration() != null)) && !formePagamento.isSatispay());
    }

    private boolean checkPaymentSatispayPayed(FormePagamentoAbstract forma) {
        // Satispay form with at least one paid item; its button is shown paid and disabled.
        return forma.isSatispay() && electronicPaymentsPaid.containsKey(forma.getDescrizione()) && electronicPaymentsPaid.get(forma.getDescrizione()).checkAlmostOnePayedItem();
    }

    /**
     * POS switch state held in the button tag, which onCreateView sets before any handler can run.
     */
    private boolean posEnable() {
        return (boolean) btnPagamentiPos.getTag();
    }

    private boolean checkPagaWithCassetto(FormePagamentoAbstract forma) {
        // Null stands for btContanti. Otherwise the form must be tipo 0 and not excluded from the
        // automatic drawer, and a primary must have no sub-forms; the result is false without an
        // active drawer.
        boolean control = forma == null || !(forma.getTipo() != 0 || forma.isEscludiCassettoAutomatico());
        if (forma instanceof FormaPagamentoOne) {
            control = control & !((FormaPagamentoOne) forma).isPresentFormeSecondarie();
        }
        return control && drawerIsActive();
    }

    /**
     * Returns false as soon as a custom form of non-zero tipo holds an amount above 0 (capped at
     * diffContanti). A pending drawer item's total is copied to its button first, and with
     * checkControllaCassetto false each button passed on the way is cleared.
     */
    private boolean containsOnlyPaymentContanti(double diffContanti, boolean checkControllaCassetto) {
        if (formePagamento != null) {
            for (int i = 0; i < formePagamento.size(); i++) {
                PaymentButton btn = formePagamento.valueAt(i);
                FormaPagamentoOne formePagamento = (FormaPagamentoOne) btn.getTag();
                if (formePagamento.getFormePagamentoSecondarie() == null || formePagamento.getFormePagamentoSecondarie().isEmpty()) {
                    if (paymentItem != null && paymentItem.getTotale() > 0 && paymentItem.getIdForma() == formePagamento.getId() && !paymentItem.isSecondaria()) {
                        btn.setMoney(paymentItem.getTotale());
                    }
                    if (!btn.isTextEmpty()) {
                        double valAct = btn.getMoney();
                        // The amount is capped at diffContanti; only whether it is above 0
                        // matters.
                        double val = (valAct > diffContanti) ? diffContanti : valAct;
                        if (formePagamento.getTipo() != 0 && val > 0)
                            return false;
                    }
                    if (!checkControllaCassetto) btn.resetPayment();
                }
            }
        }
        if (sottoFormePagamento != null) {
            for (int i = 0; i < sottoFormePagamento.size(); i++) {
                SparseArray<PaymentButton> listBtn = sottoFormePagamento.valueAt(i);
                for (int x = 0; x < listBtn.size(); x++) {
                    PaymentButton btn = listBtn.get(x);
                    FormaPagamentoTwo formePagamento = (FormaPagamentoTwo) btn.getTag();
                    if (paymentItem != null && paymentItem.getTotale() > 0 && paymentItem.getIdForma() == formePagamento.getId() && paymentItem.isSecondaria()) {
                        btn.setMoney(paymentItem.getTotale());
                    }
                    if (!btn.isTextEmpty()) {
                        double valAct = btn.getMoney();
                        double val = (valAct > diffContanti) ? diffContanti : valAct;
                        if (formePagamento.getTipo() != 0 && val > 0)
                            return false;
                    }
                    if (!checkControllaCassetto) btn.resetPayment();
                }
            }
        }
        return true;
    }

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
        // Side effects: drawer item totals are copied to buttons and back, electronic ledger
        // entries are created, and minimum values on the forms are rewritten.
        double totalSaved = 0;
        if (formePagamento != null)
            for (int i = 0; i < formePagamento.size(); i++) {
                PaymentButton paymentButton = formePagamento.valueAt(i);
                FormaPagamentoOne fp = ((FormaPagamentoOne) paymentButton.getTag());

                if (fp.getFormePagamentoSecondarie() != null && !fp.getFormePagamentoSecondarie().isEmpty())
                    continue;//Significa che lui è un padre e avrà dei figli

                // The drawer item's amount is copied back to its primary button unless a typed
                // cash amount has set updateContanti false.
                if (paymentItem != null && paymentItem.getTotale() > 0 && paymentItem.getIdForma() == fp.getId()
                        && !paymentItem.isSecondaria() && updateContanti) {
                    paymentButton.setMoney(paymentItem.getTotale());
                }

                if (!paymentButton.isTextEmpty()) {
                    double money = paymentButton.getMoney();
                    double importo = money;

                    // The recorded amount is capped at totale; the button's full amount is kept as
                    // the print amount.
                    if (money > totale) {
                        importo = totale;
                    }

                    // Tipo 1 forms get a ledger entry so that checkPricePagamentiMisti can find
                    // them by description.
                    if (fp.getTipo() == 1) {
                        if (!electronicPaymentsPaid.containsKey(fp.getDescrizione())) {
                            electronicPaymentsPaid.put(fp.getDescrizione(), ElectronicPaymentStructure.Instance(false, false));
                        }
                    }

                    // Tickets: a tipo 3 form with no count and a minimum value derives the count,
                    // so 24.00 at 8.00 gives 3. Otherwise the count defaults to 1 and the unit
                    // value is amount / count, written back to the form, e.g. 15.00 over 2 gives
                    // 7.50.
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
                            && pc.getAbstractPosConfiguration() != null) {//Siamo nel caso di pagamento del buono pasto elettronico

                        // A new entry is created; for an existing entry with no pending item and a
                        // ticket total, the count and unit value come from what the terminal
                        // recorded.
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

                    // Only positive amounts are recorded, and the matching drawer item takes the
                    // button's full amount.
                    if (importo > 0) {
                        if (paymentItem != null && paymentItem.getTotale() > 0 && paymentItem.getIdForma() == fp.getId()
                                && !paymentItem.isSecondaria()) {
                            paymentItem.setTotale(money);
                        }
                        // A primary uses its own description as both name and primary name.
                        VenbanPayment vp = new VenbanPayment(0L, idVendita, fp.getDescrizione(), importo, fp.getCodiceEcr(), fp.getDescrizione(), fp.getCorrispettivoNonRiscosso(), (int) numeroTicket, importoTicket, fp.getTipo());
                        vp.setImportoStampa(paymentButton.getMoney());
                        venPayments.add(vp);

                        // The sum uses the button amounts, not the capped ones.
                        totalSaved += paymentButton.getMoney();
                    }
                }
            }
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
                            // A sub-form record carries its primary's name from
                            // getFormaPagamentoPrimaria.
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

    private boolean launchCassetto(CassettoPaymentItem paymentItem, double totale, double contanti, double pos, double rate, double carte, double satispay, double giftCard, double prepagate, double altro, double importoArrotondamento) {
        // Starts the drawer for a pending item and returns true. Returns false when there is no
        // item, when its amount is 0, or when it is already paid; in that last case an open drawer
        // dialog for the current item is closed.
        if (paymentItem != null) {
            if (!paymentItem.isPayed()) {
                if (paymentItem.getTotale() == 0) {
                    return false;
                }

                double totaleControllo = totale;
                // With any non-cash amount the rounding is not checked and totaleControllo stays
                // totale.
                if (pos != 0 || rate != 0 || carte != 0 || satispay != 0 || altro != 0) {
                    //Siamo in un caso di pagamento non contante quindi non facciamo controllare l'arrotondamento
                } else if (pc.getTipoArrotondamento() == 1
                        && btSelected != null && btSelected.getTypeArrotondamento() >= 0) {
                    // Rounding target: pt3, or pt3 + 0.01 for rounding type 2.
                    if (btSelected.getTypeArrotondamento() == 2) {
                        totaleControllo = Double.parseDouble(Utils.replaceComma(pt3.getText().toString().trim())) + 0.01;
                    } else {
                        totaleControllo = Double.parseDouble(Utils.replaceComma(pt3.getText().toString().trim()));
                    }

                    double arrotondamento = 0;
                    if (addArrotondamento(totale, contanti, carte, pos, rate, satispay, giftCard, prepagate, altro, true)) {
                        arrotondamento = previewArrotondamento;
                    }

                    // An item for the whole total is replaced by the target: 30.02 with pt3 30.00
                    // becomes 30.00. Otherwise it is raised by target minus total, but only when
                    // the rounding plus importoArrotondamento reaches the target.
                    if (paymentItem.getTotale() == totale) {
                        paymentItem.setTotale(totaleControllo);
                    } else {
                        if (Precision.round(arrotondamento + importoArrotondamento, 2,
                                4) >= totaleControllo) {
                            paymentItem.setTotale(paymentItem.getTotale() +
                                    (Utils.substract(totaleControllo, totale)));
                        }
                    }

                    btSelected.setMoney(paymentItem.getTotale());
                }
                // The selected button is marked in progress before the drawer starts.
                if (btSelected != null)
                    btSelected.startPayment();

                // Callers pass their running sum of entered amounts as importoArrotondamento;
                // pagamentoMistoCassetto keeps it to restore pt2 if the drawer fails.
                pagamentoMistoCassetto(totaleControllo, paymentItem.getTotale(), importoArrotondamento);
                return true;
            } else {
                // Paid current item: with cash-only rounding whose amount matches, pt2 shows zero
                // change; the drawer dialog is then closed.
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
        // Sum over every button.
        return getTotaleFormePagamento(null);
    }

    /**
     * Returns the total of all payment buttons, leaving out the one whose tag is the given form
     * (null leaves out none)
     */
    private double getTotaleFormePagamento(FormePagamentoAbstract tag) {
        // Primaries with sub-forms are skipped and their sub buttons are added in the second loop,
        // so nothing is counted twice.
        double contantiAltro = 0;
        if (formePagamento != null) {
            for (int i = 0; i < formePagamento.size(); i++) {
                int key = formePagamento.keyAt(i);
                PaymentButton pt =  formePagamento.get(key);
                FormaPagamentoOne fp = ((FormaPagamentoOne) pt.getTag());

                if (!fp.isPresentFormeSecondarie()) {//Allora siamo in un caso di padre-figli quindi dobbiamo controllare che non siamo in questo caso allora tanto sara 0 il valore

                    // The exclusion compares tag objects by reference, so only the exact form
                    // passed is left out.
                    if (tag == null || pt.getTag() != tag)
                        contantiAltro += pt.getMoney();
                }
            }

            // Read inside the formePagamento check, since both maps are created together.
            for (int i = 0; i < sottoFormePagamento.size(); i++) {
                SparseArray<PaymentButton> sp = sottoFormePagamento.valueAt(i);
                for (int y = 0; y < sp.size(); y++) {
                    PaymentButton pt = sp.get(y);
                    if (tag == null || pt.getTag() != tag)
                        contantiAltro += pt.getMoney();
                }
            }
        }
        // Fixed buttons plus custom ones, rounded to 2 decimals. Example: cash 20.00, cards 10.00
        // and a custom 5.00 give 35.00; passing btCarte's tag gives 25.00.
        double totaleForme = (tag == null || tag != btContanti.getTag() ? btContanti.getMoney() : 0) +
                (tag == null || tag != btAssegni.getTag() ? btAssegni.getMoney() : 0) +
                (tag == null || tag != btCredito.getTag() ? btCredito.getMoney() : 0) +
                (tag == null || tag != btCarte.getTag() ? btCarte.getMoney() : 0) +
                (tag == null || tag != btSatispayArgentea.getTag() ? btSatispayArgentea.getMoney() : 0) +
                (tag == null || tag != btPayMe.getTag() ? btPayMe.getMoney() : 0) +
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
        // contanti must be non-zero and every other figure zero, except altro, which may be
        // non-zero when containsOnlyPaymentContanti finds only tipo 0 custom amounts; proceed
        // becomes its checkControllaCassetto flag.
        return contanti != 0 && (altro == 0 || containsOnlyPaymentContanti(totale, proceed))
                && pos == 0 && rate == 0 && carte == 0 && satispay == 0 && giftCard == 0
                && prepagate == 0 && pc.getTipoArrotondamento() == 1;
    }

    /**
     * Restituisce true se ci sono sia pagamenti in contanti esclusi dal cassetto automatico
     * sia pagamenti in contanti che non ne sono esclusi, altrimenti false
     */
    private boolean containsPaymentContante() {
        // btContanti counts as cash that is not excluded from the drawer.
        boolean contanti = btContanti.getMoney() > 0;
        boolean controlloAltro = false;
        if (formePagamento != null)
            for (int i = 0; i < formePagamento.size(); i++) {
                PaymentButton pt =  formePagamento.valueAt(i);
                FormaPagamentoOne f = ((FormaPagamentoOne) pt.getTag());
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

        return contanti && controlloAltro;
    }


    /**
     * The cashier picks an existing Satispay payment; its amount replaces the button's, the button
     * is locked, the result is recorded and the calculation goes on. No pick resets the payment
     * without a popup.
     */
    private void launchListaSatisPay(String descrizione, double importoTotale, double totale, double importoArrotondamento) {
        SatispayListDialog satispayList = new SatispayListDialog(mContext, importoTotale);
        satispayList.setOnDismissListener(dialog -> {
            if (satispayList.getSatisPayItem() != null) {
                SatispayItem satispayItem = satispayList.getSatisPayItem();
                btSelected.setMoney(satispayItem.getTotale());
                btSelected.successPayment();
                // The button is no longer clickable, so the Satispay payment cannot be changed
                // here.
                btSelected.setClickable(false);
                PaymentPosResult pp = new PaymentPosResult(satispayItem.getId(), "", "", "", 1, satispayItem.getTotale());
                if (!electronicPaymentsPaid.containsKey(descrizione)) {
                    electronicPaymentsPaid.put(descrizione, ElectronicPaymentStructure.Instance(true, pp, false));
                } else {
                    electronicPaymentsPaid.get(descrizione).updateNotPayedItem(pp);
                }

                checkPricePagamentiMisti(null);
            } else {
                manageErrorPaymentPos(false, false,
                        "", "", descrizione, totale, importoArrotondamento, importoTotale);
            }
        });
        satispayList.show();
    }


    /**
     * Creates a Satispay QR charge. Success marks and locks btSelected with the charged amount,
     * records it and goes on; error or cancel restore the button and pt2.
     */
    private void launchQrSatisPay(String descrizione, double importoTotale, double totale, double importoArrotondamento) {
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
                progressPos.dismiss();
                manageErrorPaymentPos(true, code, message, descrizione, totale, importoArrotondamento, importoTotale);
            }

            @Override
            public void CancelPagamento(String message) {
                progressPos.dismiss();
                manageErrorPaymentPos(false, message, getResources().getString(R.string.transactionCancel),
                        descrizione, totale, importoArrotondamento, importoTotale);
            }
        });
        createPaymentSatisWorker.execute();
    }


    /**
     * Marks the selected button in progress, then the form's Satispay mode picks QR, list, or a
     * choice; a dismissed choice resets the payment without a popup.
     */
    void launchPaymentSatispay(FormePagamentoAbstract fpa, double importoTotale, double totale, double importoArrotondamento) {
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

    /**
     * Central step after every payment change. It collects all amounts and shows in pt2 the amount
     * due or the change. It then starts the first pending external payment in a fixed order
     * (btCarte, btSatispayArgentea, btPayMe, custom primaries, sub-forms, cash drawer) and
     * returns; that payment's callback calls it again. When nothing is pending and nothing is due,
     * it closes and prints the sale.
     */
    public void checkPricePagamentiMisti(CassettoPaymentItem cassettoPaymentItem) {
        // Nothing happens when the btLotteria check has cleared the payments.
        if (validaImportiCodiceLotteria(false)) {
            paymentItem = cassettoPaymentItem;
            double totale = getCurrentTotale();
            int idCliente = clienteDaAssociare == null ? 0 : clienteDaAssociare.getId();
            // The receipt code is the btScontrinoParlante code in upper case, or the btLotteria
            // code when one is set.
            String scontrinoParlante = btScontrinoParlante.isValueEmpty() ? "" : btScontrinoParlante.getValue().toUpperCase(Locale.getDefault());
            if (!btLotteria.isValueEmpty())
                scontrinoParlante = btLotteria.getValue();
            // A pending cash drawer item's amount goes on btContanti unless updateContanti is
            // false.
            if (paymentItem != null && paymentItem.getIdForma() == 0 && paymentItem.getTotale() != 0 && updateContanti)
                btContanti.setMoney(paymentItem.getTotale());
            double contanti = btContanti.getMoney();
            double carte = btCarte.getMoney(),
                    satispayArgentea = btSatispayArgentea.getMoney(),
                    payme = btPayMe.getMoney();
            double credito = btCredito.getMoney();
            double assegni = btAssegni.getMoney();
            double prepagate = btPrepagate.getMoney() + btGiftCard.getMoney();
            boolean prepaySeguiFattura = false;
            // btCreditoFattura replaces btCredito in the totals and flags the Venban as segue
            // fattura.
            if (!btCreditoFattura.isTextEmpty()) {
                credito = btCreditoFattura.getMoney();
                prepaySeguiFattura = true;
            }
            ArrayList<VenbanPayment> payments = new ArrayList<>();
            // Custom forms are summed into valBuoni and their records collected; idVendita is 0
            // here and the real id is set at close.
            double valBuoni = venbanPaments(payments, totale, 0, paymentItem);
            if (contanti > 0 || assegni > 0 || credito > 0 || carte > 0 || valBuoni > 0 || satispayArgentea > 0 || payme > 0 || prepagate > 0) {
                // tot is every entered amount, rounded to 2 decimals.
                double tot = contanti + credito + carte + assegni + valBuoni + satispayArgentea + payme + prepagate;
                tot = Precision.round(tot, 2, 4);
                double valArro = 0;
                // valArro is the rounding preview when only cash and tipo 0 custom amounts are
                // used.
                if (addArrotondamento(totale, contanti, carte, assegni, credito, satispayArgentea, payme, prepagate, valBuoni, true)) {
                    valArro = previewArrotondamento;
                }
                boolean isCont = containsPaymentContante();
                // Still due: pt2 shows totale - tot, so a 30.00 total with 10.00 on cards shows
                // 20.00. Otherwise the label switches to resto.
                if (Utils.substract(totale, tot - valArro) > 0) {
                    p_pt2.setText(R.string.pym_03);
                    pt2.setText(Utils.decimalFormat(Precision.round(Utils.substract(totale, tot), 2, 4)));
                } else {
                    p_pt2.setText(R.string.resto);
                    // Change is tot - valArro - totale, since importoCassetto cancels out: 50.00
                    // cash on 30.00 gives 20.00. When importoCassetto plus restoContante already
                    // covers tot, restoContante alone is used; mixed excluded and ordinary cash
                    // also adds restoContante.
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
                // pt2 is parsed back for the close test below.
                double valorePt2 = Double.parseDouble(Utils.replaceComma(pt2.getText().toString().trim()));
                // Fixed electronic buttons with an amount get a ledger entry when missing, so
                // checkPagaWithPos can look them up.
                if (carte != 0 && !electronicPaymentsPaid.containsKey("CARTE"))
                    electronicPaymentsPaid.put("CARTE", ElectronicPaymentStructure.Instance(false, false));
                if (satispayArgentea != 0 && !electronicPaymentsPaid.containsKey("SATISPAY(ARG)"))
                    electronicPaymentsPaid.put("SATISPAY(ARG)", ElectronicPaymentStructure.Instance(false, false));
                if (payme != 0 && !electronicPaymentsPaid.containsKey("PAYME"))
                    electronicPaymentsPaid.put("PAYME", ElectronicPaymentStructure.Instance(false, false));
                //Per prima cosa le forme di pagamento "pagawithpos".
                if (carte != 0 && checkPagaWithPos("CARTE", false, false)) {
                    // Only the unpaid part is charged: 30.00 on btCarte with 10.00 already
                    // confirmed charges 20.00.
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
                            if (formaPagamentoOne.getFormePagamentoSecondarie() == null || formaPagamentoOne.getFormePagamentoSecondarie().isEmpty()) {
                                double price = temp.getMoney();
                                // Per custom primary with an amount: terminal (the voucher
                                // terminal for BPE entries), then drawer, then Satispay; the first
                                // one that starts ends this call.
                                if (price > 0 && checkPagaWithPos(formaPagamentoOne)) {
                                    if (electronicPaymentsPaid.get(formaPagamentoOne.getDescrizione()).isBPE()) {
                                        launchPaymentTicket(formaPagamentoOne.getDescrizione(), Utils.substract(price, electronicPaymentsPaid.get(formaPagamentoOne.getDescrizione()).getTotalePayed()), totale, tot);
                                    } else {
                                        launchPaymentPos(formaPagamentoOne.getDescrizione(), Utils.substract(price, electronicPaymentsPaid.get(formaPagamentoOne.getDescrizione()).getTotalePayed()), totale, tot);
                                    }
                                    btSelected.startPayment();
                                    return;
                                } else if (price > 0 && checkPagaWithCassetto(formaPagamentoOne)) {
                                    // launchCassetto gets valBuoni minus this form's price as its
                                    // other amount, so this form itself does not count against the
                                    // rounding.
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
                // The cash drawer comes last, for btContanti.
                if (checkPagaWithCassetto(null) && contanti > 0 && launchCassetto(cassettoPaymentPaid.getPayment(0, false), totale, contanti, assegni, credito, carte, satispayArgentea, payme, prepagate, valBuoni, tot))
                    return;
                // Closes when pt2 equals tmpTotale, which is 0 after resetSumButton, or when
                // change is shown.
                if (valorePt2 == tmpTotale || p_pt2.getText().toString().trim().equalsIgnoreCase(getResources().getString(R.string.resto))) {
                    disable();
                    // Rounded cash without a drawer: rounding type 1 uses pt3 and type 2 uses pt3
                    // + 0.01 as the cash amount.
                    if (btContanti.getTypeArrotondamento() >= 0 && !checkPagaWithCassetto(null)) {
                        if (btContanti.getTypeArrotondamento() == 1)
                            contanti = Utils.zeroIfNullOrEmpty(pt3.getText().toString());
                        else if (btContanti.getTypeArrotondamento() == 2)
                            contanti = Utils.zeroIfNullOrEmpty(pt3.getText().toString()) + 0.01;
                    }
                    Venban v = iPayment.getCurrentVenban();
                    // The four fixed payment slots are rebuilt from zero.
                    v.setPaga1(0);
                    v.setPaga2(0);
                    v.setPaga3(0);
                    v.setPaga4(0);
                    if (contanti > 0) {
                        // The cash slot is what the other payments leave of the total: a 30.00
                        // total with 10.00 on cards gives paga1 20.00 even when 50.00 was
                        // tendered. Change is derived here only when none was worked out yet.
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
                    // Payment type 1, 2, 3 or 4 when btContanti, btCarte, btAssegni or btCredito
                    // is the only payment; 11 for any mix or other form.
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
                    for (VenbanPayment payment :
                            v.getPagamentiPersonalizzati()) {
                        payment.setIdVenban(v.getId());
                    }

                    // The selected button's share: total minus every other button.
                    double resFP = Utils.substract(totale, getTotaleFormePagamento((FormePagamentoAbstract) btSelected.getTag()));
                    // The Venban rounding applies when only cash is used, the sale is not only
                    // returns and the selected button still has a share; the total, pt1 and the
                    // change then include it.
                    if (addArrotondamento(totale, contanti, carte, assegni, credito, satispayArgentea, payme, prepagate, valBuoni, true) && !iPayment.onlyReso()
                            && resFP > 0) {
                        double valArrotondVenban = iPayment.applicaArrotondamentoVenban(v, totale);
                        if (valArrotondVenban != 0) {
                            resFP = Precision.round(resFP + valArrotondVenban, 2, 4);
                            double valAllFP = getTotaleFormePagamento();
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

                    // A tipo 0 selected button is set to exactly its share so the recorded amount
                    // holds no change; for custom forms the records are rebuilt and paga1
                    // recalculated.
                    if ((((FormePagamentoAbstract) btSelected.getTag())).getTipo() == 0) {
                        btSelected.setMoney(Utils.decimalFormat(resFP));
                        if (btSelected.getId() == R.id.button_contanti) {
                            v.setPaga1(resFP);
                            contanti = v.getPaga1();
                        } else {
                            if (btSelected.getTag() instanceof FormaPagamentoTwo)
                                calcolaValoreFormaPagamentoPrimaria(((FormaPagamentoTwo) btSelected.getTag()).getIdFormaPagamentoPrimaria());
                            payments = new ArrayList<>();
                            v.setPaga1(Precision.round(Utils.substract(totale, (carte + satispayArgentea + payme + assegni + credito + prepagate + venbanPaments(payments, totale, v.getId(), null))), 2, 4));
                        }
                    }
                    // Gift and prepaid card usage is written as sale rows and their total taken
                    // off the Venban.
                    for (VenbanRow row : itemCards.getRowCards(mContext, v, cassiere)) {
                        dbHandler.newVenbanRowAndUpdateRef(row);
                    }
                    v.setTotale(v.getTotale() - itemCards.getTotale());
                    v.setPagamentiPersonalizzati(payments);
                    // Only a Venban that was saved goes on to print or completion.
                    if (dbHandler.updateVenbanById(v)) {
                        // Covers from btContoRomana go to the print item, 0 when unset.
                        int venReso = btContoRomana.isValueEmpty() ? 0 : Utils.zeroIfNullOrEmptyToInt(btContoRomana.getValue());
                        ItemFiscaleStampa itemFiscaleStampa = iPayment.getItemFiscaleStampa(v, scontrinoParlante, contanti, carte, assegni, credito, resto, venReso, electronicPaymentsPaid, venditaVoceGenerica, btScontrinoDigitale.getValue());
                        itemFiscaleStampa.setUsedPayedCard(itemCards.getUsedPayCards());
                        if (!btNote.isValueEmpty())
                            itemFiscaleStampa.setNote(btNote.getValue());
                        // A configured fiscal printer prints and, on success, closes the operation
                        // and dismisses; otherwise the sale is completed without printing as SC.
                        if (modelloEcr != null && modelloEcr.isConfigured()) {
                            FiscalController fiscalController = new FiscalController(iPayment, modelloEcr);
                            fiscalController.stampaFiscaleMisti(itemFiscaleStampa, new FiscalController.IStampaFiscale() {
                                @Override
                                public void SuccessOperation(double resto, boolean sendCodeLottery, String warningMessage) {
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

    /**
     * Saves card usage for the sale, lets the host complete it with the given status, and
     * dismisses the dialog.
     */
    private void completeVenban(double gtot, Venban venban, String csg_status_id) {
        reLoad = false;
        dbHandler.insertVenbanPaymentCard(itemCards.getUsedPayCards(), venban.getId());
        iPayment.completeVenban(gtot, venban, csg_status_id, true, OpCashierType.SCONTRINO_FATT);
        dismiss();
    }

    /**
     * Drawer payment for one item of a mixed payment. On completion the item is marked paid and
     * checkPricePagamentiMisti resumes with it; every failure goes to operationWrongDialog, which
     * undoes the item and restores pt2.
     */
    private void pagamentoMistoCassetto(double totImportPaid, double amount, double totCurrentImport) {
        resetDialogCassetto(totImportPaid, 0);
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
                    default:
                        iPayment.setGloryStampato(false);
                        iPayment.updateTotaleVendita(Precision.round(progressDialogCassetto.getImportToPaid() - progressDialogCassetto.getImportInserted(), 2, BigDecimal.ROUND_HALF_UP));
                        // setContantiPaid runs before checkPricePagamentiMisti so the ledger
                        // already shows the item as paid and launchCassetto does not start it
                        // again.
                        setContantiPaid(true, paymentItem, importNonPagato);
                        checkPricePagamentiMisti(paymentItem);
                        if (iPayment.isDialogCassettoShowing())
                            progressDialogCassetto.dismiss();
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
                    confirmDialog.setPositiveButton(R.string.retry, v -> {
                        progressDialogCassetto.dismiss();
                        pagamentoMistoCassetto(totImportPaid, amount, totCurrentImport);
                    });
                    confirmDialog.setNegativeButton(R.string.cancel, v -> {
                        // Cancel after an error undoes the item without a message.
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
                // A drawer not ready also unlocks the products through the host.
                operationWrongDialog(totCurrentImport, amount, getResources().getString(R.string.drawerChecking), DialogType.INFO, v -> iPayment.unLockProduct());
            }

            @Override
            public void RimuovereMonete() {
                // Coins to remove: the item is undone and a reminder is shown.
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

    /**
     * Undoes a failed drawer step. It removes the rounding, clears the selected button and the
     * drawer ledger, and shows as due the current total - totImportPaid + amount. Example: total
     * 30.00, cards 10.00 and cash 20.00 (running sum 30.00, amount 20.00) shows 20.00 due again.
     */
    private void operationWrongDialog(double totImportPaid, double amount, String message, DialogType type, View.OnClickListener listener) {
        try {
            iPayment.removeArrotondamento();
            if (btSelected != null) {
                btSelected.resetPayment();
                cassettoPaymentPaid.reset();
                if (btSelected.getTag() instanceof FormaPagamentoTwo)
                    calcolaValoreFormaPagamentoPrimaria(((FormaPagamentoTwo) btSelected.getTag()).getIdFormaPagamentoPrimaria());
            }
            if (progressDialogCassetto != null && progressDialogCassetto.isShowing())
                progressDialogCassetto.dismiss();
            p_pt2.setText(R.string.pym_03);
            double note;
            double currentTotale = getCurrentTotale();
            // With cash-only rounding, the rounding already inside amount is taken off when the
            // running sum reached the total.
            if (addArrotondamento(currentTotale, amount, btCarte.getMoney(), btAssegni.getMoney(), btCredito.getMoney(), btSatispayArgentea.getMoney(), btPayMe.getMoney(), btGiftCard.getMoney() + btPrepagate.getMoney(), getTotaleFormePagamento(), false)) {
                if (previewArrotondamento != 0 && totImportPaid >= currentTotale)
                    note = amount - previewArrotondamento;
                else note = amount;
            } else note = amount;
            pt2.setText(Utils.decimalFormat(Precision.round(Utils.substract(currentTotale, totImportPaid) + note, 2, BigDecimal.ROUND_HALF_UP)));
            MessageController.generateMessage(mContext, type, message, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Variant that always shows a popup.
     */
    private void manageErrorPaymentPos(boolean opKo, String message, String tid, String formaPagamentoPos, double importoImmesso, double totImportPaid, double amount) {
        manageErrorPaymentPos(opKo, true, message, tid, formaPagamentoPos, importoImmesso, totImportPaid, amount);
    }

    /**
     * Resets the selected button and restores pt2 to importoImmesso - totImportPaid + amount. It
     * tells the cashier and removes the unpaid electronic items through resetPaymentPos. Example
     * from launchPaymentPos: total 30.00 all on cards, the charge fails, and 30.00 is due again.
     */
    private void manageErrorPaymentPos(boolean opKo, boolean showPopUp, String message, String tid, String formaPagamentoPos, double importoImmesso, double totImportPaid, double amount) {
        if (btSelected != null)
            btSelected.resetPayment();

        p_pt2.setText(R.string.pym_03);
        pt2.setText(Utils.decimalFormat(Precision.round(Utils.substract(importoImmesso, totImportPaid) + amount, 2, BigDecimal.ROUND_HALF_UP)));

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

        // An error receipt is printed only with a fiscal printer, the host's receipt setting and a
        // transaction id.
        if (pc.getIdModelloEcr() != 0 && iPayment.stampaRicevutaPos() && !StringUtils.isEmpty(tid))
            new PrintErrorPaymentWorker(mContext, cassiere, pc, tid, amount).execute();


    }

    /**
     * Drops the unpaid items of the form and sets its button back to what was actually paid, or
     * clears it.
     */
    private void resetPaymentPos(String formaPagamentoPos) {
        if (electronicPaymentsPaid.get(formaPagamentoPos) != null)
            electronicPaymentsPaid.get(formaPagamentoPos).removeAllNotPayed();

        double totPagato = electronicPaymentsPaid.get(formaPagamentoPos) != null ? electronicPaymentsPaid.get(formaPagamentoPos).getTotalePayed() : 0;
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
            // For a sub-form, difference = paid minus the old button amount, applied to its
            // primary. Example: the sub-form had 30.00 and 10.00 was paid, so it shows 10.00 and
            // the primary drops by 20.00.
            double difference = totPagato;
            for (int j = 0; j < sottoFormePagamento.size(); j++) {
                int formaPagamentoPrimaria = sottoFormePagamento.keyAt(j);
                SparseArray<PaymentButton> sottofp = sottoFormePagamento.get(formaPagamentoPrimaria);
                for (int i = 0; i < sottofp.size(); i++) {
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
                // A primary matching the form itself is cleared and the loop stops there.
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

    /**
     * Terminal payment for importoImmesso. Success marks btSelected, records the result and goes
     * on; failures pass the total and the running sum to manageErrorPaymentPos so pt2 can be
     * rebuilt.
     */
    private void launchPaymentPos(String type, double importoImmesso, double totImportPaid, double amount) {
        PosController.posPayment(type, mContext, pc, progressPos, importoImmesso, new PosController.PagamentoListner() {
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
                manageErrorPaymentPos(false, message, getResources().getString(R.string.transactionCancel), type, totImportPaid, amount, importoImmesso);
            }
        }, iPayment.getCurrentVenban().getId(), ao);
    }

    /**
     * Same as launchPaymentPos but through PosController.posPaymentSatispay; used for
     * SATISPAY(ARG) and PAYME.
     */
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

    /**
     * Ticket terminal payment; the terminal may accept less than asked, and then pt2 and the
     * buttons are corrected by the shortfall.
     */
    private void launchPaymentTicket(final String codice, double prezzoOriginale, final double totalePagare, final double addedMoney) {
        PosController.posPaymentBpe(mContext, pc, progressPos, prezzoOriginale, new PosController.PagamentoListner() {
            @Override
            public void CompletePagamento(double toPayment, PaymentPosResult paymentPosResult) {

                if (btSelected != null) {
                    btSelected.successPayment();
                }

                if (!electronicPaymentsPaid.containsKey(codice)) {
                    electronicPaymentsPaid.put(codice, ElectronicPaymentStructure.Instance(true, paymentPosResult, true));
                } else {
                    Objects.requireNonNull(electronicPaymentsPaid.get(codice)).updateNotPayedItem(paymentPosResult);
                }

                // Example: 24.00 asked and 16.00 accepted give d 8.00; pt2 shows totalePagare -
                // addedMoney + 8.00, the form shows the 16.00 paid and its primary drops by 8.00.
                if (paymentPosResult.getTotale() != Precision.round(prezzoOriginale, 2, BigDecimal.ROUND_HALF_UP)) { //se il pagamento è a cavallo
                    p_pt2.setText(R.string.pym_03);
                    double d = Utils.substract(prezzoOriginale, paymentPosResult.getTotale());
                    pt2.setText(Utils.decimalFormat(Precision.round(Utils.substract(totalePagare, addedMoney) + d, 2, BigDecimal.ROUND_HALF_UP)));

                    //aggiorna le somme nei pulsanti
                    ElectronicPaymentStructure structure = electronicPaymentsPaid.get(codice);
                    double totalePayed = Objects.requireNonNull(structure).getTotalePayed();
                    boolean update = false;
                    String formaPrimaria = "";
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
                checkPricePagamentiMisti(null);
            }

            @Override
            public void ErrorPagamento(String reason, String message, boolean haveReceiptMissing) {
                manageErrorPaymentPos(true, reason, message, codice, totalePagare, addedMoney, prezzoOriginale);
            }

            @Override
            public void CancelPagamento(String message) {
                manageErrorPaymentPos(false, "", getResources().getString(R.string.transactionCancel), codice, totalePagare, addedMoney, prezzoOriginale);
            }
        });
    }

    /**
     * Adds a negative row for the discount, or lets ContoDialogRomana add it, then lowers the
     * total: 4.50 on 45.00 leaves 40.50, and the payments are recalculated.
     */
    private void addScontoAlTotale(double totSconto, String descrizioneSconto) {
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

    /**
     * Servizio is the room's percentage of the total: 10 % on 80.00 adds an SRV row of 8.00 with
     * the servizio VAT id and raises the total to 88.00.
     */
    private void addServizio() {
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

    /**
     * More than one mancia type opens ManceDialog; a single PERSONALIZZATO type asks for the
     * amount on a calculator; a single fixed type is added at once. Each added mancia raises the
     * total.
     */
    private void addMance() {
        final ArrayList<Mancia> infoMance = dbHandler.getMance();
        if (infoMance.isEmpty()) {   //controlla che le forme mance non sia vuota
            MessageController.generateMessage(mContext, DialogType.ERROR, getResources().getString(R.string.warning), getResources().getString(R.string.manceNotFound));
            return;
        }
        if (infoMance.size() > 1) {  //se le forme mance è maggiore di 1 allora utilizza la finestra delle mance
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


    /**
     * Sets the total and resets the amount due to it; with rounding type 1 it also fills pt3.
     * Example: 30.02 with preview -0.02 shows 30.00 in pt3.
     */
    public void updateTotale(final double totale) {
        thisTotale = totale;
        pt1.setText(Utils.decimalFormat(thisTotale));
        pt2.setText(Utils.decimalFormat(thisTotale));
        if (pc.getTipoArrotondamento() == 1) { //se c'è l'arrotondamento aggiorna il totale da pagare
            previewArrotondamento = iPayment.applicaArrotondamento(thisTotale, true,false,false);
            if (previewArrotondamento != 0) { //se il valore e diverso da 0 diventa visibile
                arrotondamentoLayout.setVisibility(View.VISIBLE);
            }
            pt3.setText(Utils.decimalFormat(Precision.round(thisTotale + previewArrotondamento, 2, BigDecimal.ROUND_HALF_UP)));
        }
        // Recomputes the covers share once btContoRomana exists.
        if (btContoRomana != null) {
            btContoRomana.setCoperti(Utils.zeroIfNullOrEmptyToInt(btContoRomana.getValue()), getThisTotale());
        }
    }

    /**
     * Rounded total when rounding type 1 applies and its row is visible, otherwise the pt1 total.
     */
    public double getThisTotale() {
        return pc.getTipoArrotondamento() == 1 && arrotondamentoLayout.getVisibility() == View.VISIBLE ? Utils.zeroIfNullOrEmpty(pt3.getText().toString()) : getCurrentTotale();
    }

    /**
     * Total parsed from pt1; the over-total guards compare against it.
     */
    public double getCurrentTotale() {
        return Utils.zeroIfNullOrEmpty(pt1.getText().toString().trim());
    }

    /**
     * False once the sale has been closed from this dialog.
     */
    public boolean isReLoad() {
        return reLoad;
    }

    @Override
    public void show(FragmentManager fm) {
        // Shows with the same tag as TAG.
        super.show(fm, "dialog_payment");
    }

    /**
     * Multi-line note editor prefilled with the current note; the note goes on the receipt and
     * into fattura creation.
     */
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
        customInsertNumber.setPositiveButton(R.string.confirm, v1 -> btNote.setValue(dynamicTextView.getText().toString()));
        customInsertNumber.show();
    }

    /**
     * Prints the preconto with the till's preconto model and address.
     */
    private void launchStampaPreconto(final Venban venban) {
        //carico il modello del preconto
        ModelloPreconto modello = ModelloPreconto.getModelloByID(pc.getIdModelloPreconto());

        //inizializzo il printer
        ModelPrinter modelPrinter = new ModelPrinter(modello, pc.getIpAddressPreconto());

        ItemPrecontoStampa itemPrecontoStampa = new ItemPrecontoStampa(venban, venban.getNumeroTicket(), venban.getNConto(), iPayment.getCurrentTavolo(),
                iPayment.getCassiere(), 0);
        dbHandler.updateVenbanById(venban);
        // After printing: withdrawal marks are removed from the rows, a negative total opens the
        // drawer for its absolute value when isApertureTotaleNegativo() is set, then the operation
        // is closed and the dialog dismissed.
        new PrintPrecontoWorker(mContext, modelPrinter, itemPrecontoStampa, iPayment.getResponsePreconto((code, message) -> {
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
            reLoad = false;
            dismiss();
        }), true).execute();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Keeps the dialog full width each time it starts.
        Objects.requireNonNull(getDialog()).getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private boolean drawerIsActive() {
        // Needs a drawer configuration and the cassetto_attivo preference, which defaults to true.
        return pc.getDrawerConfiguration() != null && (boolean) Utils.LoadPreferences("cassetto_attivo", mContext, "boolean", true);
    }

    private boolean isEmptyDigit() {
        // An empty display or 0,00 / 0.00 counts as nothing typed.
        return totalOnFly.getText().toString().trim().isEmpty() || totalOnFly.getText().toString().trim().equalsIgnoreCase("0,00") || totalOnFly.getText().toString().trim().equalsIgnoreCase("0.00");
    }

    public double getTotaleOnDigit() {
        // Amount on the keypad display, 0 when empty.
        return Utils.zeroIfNullOrEmpty(totalOnFly.getText().toString().trim());
    }
}
