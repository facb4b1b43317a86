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

/**
 * Payment dialog hosted as a fragment dialog. The running total passed through iUpdateTotal is
 * held as text in pt2, not in a numeric field.
 */
public class PaymentsDialog extends FragmentCustomDialog {

    public static final String TAG = "dialog_payment";

    private Context mContext;
    private ActivationObject ao;
    private TextView pt1;
    private TextView pt2;
    private TextView pt3;
    private Button pSum;

    /**
     * Payment buttons keyed by int. SparseArray.get returns null for a key that is not present.
     */
    private SparseArray<PaymentButton> formePagamento;
    /**
     * Two-level lookup: the outer int key selects a sparse array of sub-payment buttons, each
     * again keyed by int. get returns null for a missing key at either level, so callers must
     * check both.
     */
    private SparseArray<SparseArray<PaymentButton>> sottoFormePagamento;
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

    private boolean firstDigit;
    private DBHandler dbHandler;
    private double resto;
    private double restoContante;
    private boolean sumButtonClicked;
    private boolean tastierinoNumeroClickEffettuato;
    private boolean updateContanti;
    private double importoBaseSumButton;
    private double importoCassetto;
    private double previewArrotondamento;
    private double thisTotale;
    private double tmpTotale;
    private TextView myeuro;
    private TextView totalOnFly;
    private LinearLayout arrotondamentoLayout;
    private LinearLayout llBanconote;
    private LinearLayout llFunctionPayment;
    private LinearLayout llSwitchFunctionMonete;
    private LinearLayout llTastierino;
    private GridLayout gridPayment;
    private GridLayout gridSubPayment;
    private ScrollView scrollSubPagamenti;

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

    private CassettoPaymentStructure cassettoPaymentPaid;
    private HashMap<String, ElectronicPaymentStructure> electronicPaymentsPaid;
    private ItemPagamentoCards itemCards;
    private ModelPrinter modelloEcr;
    private ProgressCustomDialogCassetto progressDialogCassetto;
    private CustomProgressDialog progressPos;
    private IPayment iPayment;
    private PuntoCassa pc;
    private ImageButton btnPagamentiPos;
    private PuntoVendita pv;
    private Cliente clienteDaAssociare = null;
    private boolean reLoad;
    private VenditaVoceGenerica venditaVoceGenerica = null;
    private ImageButton btnTastierino;
    // Shows and reads the running total in the payment screen
    private final IUpdateTotal iUpdateTotal = new IUpdateTotal() {
        // The value is formatted before display, so only the precision kept by Utils.decimalFormat
        // is shown and later read back, not the full double.
        @Override
        public void update(double tot) { pt2.setText(Utils.decimalFormat(tot)); }
        // Parses pt2's text instead of returning a stored number, so the result always matches
        // what is on screen, and any other code that writes pt2 changes it. pt2 must be bound
        // before this or update runs, otherwise the call throws NullPointerException.
        @Override
        public double getCurrentTotale() { return Utils.zeroIfNullOrEmpty(pt2.getText().toString()); }
    };

}
