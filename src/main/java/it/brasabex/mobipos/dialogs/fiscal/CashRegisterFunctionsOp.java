/*
 * Shows a menu of cash register functions for one cashier, where each button either sends a
 * command to the register through commandoToFiscal or opens another dialog. onCreate wires one
 * shared click listener and then posts checkOnLoadView. That method stores the target register in
 * modelloEcr and isSecondaryEcr. It asks the user to pick one only when a
 * ScontrinoDigitaleSelfOrderConfig has a different IP from the punto cassa. loadView then hides
 * buttons by register model, cashier permissions and drawer configuration. Closures confirm, may
 * show a DistintaCassaDialog, clean stored sales and then send the command; callers can read
 * actionGlory and CNorCNF afterwards.
 */
package it.brasabex.mobipos.dialogs.fiscal;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.gridlayout.widget.GridLayout;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.FiscalController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.controllers.UIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.choice.CashRegisterChoiceDialog;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.distinta.DistintaCassaDialog;
import it.brasabex.mobipos.dialogs.drawer.DrawerFeaturesDialog;
import it.brasabex.mobipos.dialogs.drawer.DrawerInventoryDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.ValigiaType;
import it.brasabex.mobipos.interfaces.IFiscalOp;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.Causale;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.configurazione.puntocassa.ScontrinoDigitaleSelfOrderConfig;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

/**
 * Questa classe si occupa di gestire la visualizzazione delle operazioni del
 * registratore di cassa
 */
public class CashRegisterFunctionsOp extends BasicDialog implements IFiscalOp {
    /**
     * Cashier whose permission flags decide which buttons stay visible and who is recorded in each
     * log entry written here.
     */
    private final Cassiere cassiere;
    private Button btnChiusuraFiscale, btnOperazioniCassa, btnResetContatoriFattura, btnDisattivaArrotondamentoDL, btFunzioniCassetto, btnGDFE, btnCL, btnChiusuraNonFiscale,
        btnRegAnnullaOp, btnApriCassetto, btOperazioniPos, btnRistampaChiusraFiscale;
    private ImageButton btnAnnulla;
    /**
     * actionGlory becomes true only when the open-drawer button closes the dialog instead of
     * sending a command. CNorCNF is true after a fiscal or non-fiscal closure was started, and the
     * buttons that send other commands reset it to false.
     */
    private boolean actionGlory, CNorCNF;
    private final DBHandler dbHandler;
    private final ActivationObject ao;
    private final PuntoCassa pc;
    private GridLayout gridLayout;
    private TextView txtTitle;
    /**
     * Register used by commandoToFiscal; it stays null until checkOnLoadView sets it, which is why
     * click handlers test it for null first.
     */
    private ModelPrinter modelloEcr;
    /**
     * True when the register of the ScontrinoDigitaleSelfOrderConfig was chosen; it suppresses the
     * POS button and skips the DistintaCassaDialog before closures.
     */
    private boolean isSecondaryEcr;

    /**
     * Costruttore della dialog
     *
     * @param context Context chiamante
     */
    public CashRegisterFunctionsOp(Context context, Cassiere cassiere) {
        // Resolves the database handler and the application-wide activation and punto cassa
        // objects once; both flags start false.
        super(context);
        this.cassiere = cassiere;
        this.actionGlory = false;
        this.CNorCNF = false;
        dbHandler = DBHandler.getInstance(context);
        this.ao = MobiPOSApplication.getAo(context);
        this.pc = MobiPOSApplication.getPc(context);
    }

    /**
     * Funzione che fa il binding tra variabili interne alla classe e relativo oggetto grafico
     */
    @Override
    protected void bindView() {
        // Each lookup needs a matching id in the inflated layout; a missing id leaves the field
        // null and setting its listener in onCreate then fails.
        gridLayout = findViewById(R.id.gridFunction);
        btnRegAnnullaOp = findViewById(R.id.reg_annulla_op);
        btnAnnulla = findViewById(R.id.close_reg_dialog);
        txtTitle = findViewById(R.id.txtTitle);
        btnApriCassetto = findViewById(R.id.btnApriCassetto);
        btnOperazioniCassa = findViewById(R.id.btnOperazioniCassa);
        btOperazioniPos = findViewById(R.id.btOpenOperazioniPos);
        btnResetContatoriFattura = findViewById(R.id.btnResetContatoriFattura);
        btnChiusuraFiscale = findViewById(R.id.btnChiusuraFiscale);
        btnChiusuraNonFiscale = findViewById(R.id.btnChiusuraNonFiscale);
        btnDisattivaArrotondamentoDL = findViewById(R.id.btnDisattivaArrotondamentoDL);
        btFunzioniCassetto = findViewById(R.id.btFunzioniCassetto);
        btnGDFE = findViewById(R.id.btnGDFE);
        btnCL = findViewById(R.id.btnCL);
        btnRistampaChiusraFiscale = findViewById(R.id.btnRistampaChiusraFiscale);
    }

    /**
     * Funzione chiamata alla creazione della dialog
     *
     * @param savedInstanceState Stato da ripristinare
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The listener wiring below relies on the button fields being bound once this call
        // returns.
        super.onCreate(savedInstanceState, R.layout.dialog_cash_register_functions);

        // Both buttons start hidden, and loadView reveals them only for a suitable POS setup or
        // register model.
        btOperazioniPos.setVisibility(View.GONE);
        btnCL.setVisibility(View.GONE);

        // One listener serves every button and dispatches on the view id.
        View.OnClickListener listener = v -> {
            switch (v.getId()) {
                case R.id.btnApriCassetto:
                    CNorCNF = false;
                    // When the drawer configuration takes over the open-drawer function, the
                    // dialog only closes with actionGlory set and leaves the caller to act on it.
                    // Otherwise the register receives APC.
                    if (pc.getDrawerConfiguration() != null && pc.getDrawerConfiguration().isAbbinaFunzioneApriCassetto()) {
                        actionGlory = true;
                        dismiss();
                    } else {
                        commandoToFiscal("APC", "", "", null);
                    }
                    break;
                case R.id.btnGDFE:
                    CNorCNF = false;
                    // The date picker is opened only for a configured register, and this dialog is
                    // dismissed first.
                    if (modelloEcr != null && modelloEcr.isConfigured()) {
                        dismiss();
                        MainLogger.getInstance(getMContext()).writeLog(cassiere, "Stampa del giornale di fondo");
                        new DatePicketGDFEDialog(getMContext(), cassiere).show();
                    } else {
                        MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.op_6);
                    }
                    break;
                case R.id.btnCL:
                    CNorCNF = false;
                    commandoToFiscal("CL", "", "", null);
                    break;
                case R.id.btnOperazioniCassa:
                    CNorCNF = false;
                    //Se il punto cassa ha associato un sistema di apertura del cassetto
                    if (pc.getDrawerConfiguration() != null && pc.getDrawerConfiguration().haveDrawerFeatures()) {
                        // The context must be a FragmentActivity, since its fragment manager shows
                        // the inventory dialog; a drawer with features takes priority over the
                        // register check.
                        DrawerInventoryDialog.instance(cassiere, ValigiaType.NESSUNA).show(((FragmentActivity) getMContext()).getSupportFragmentManager());
                    } else {
                        //Controllo se il registratore di cassa risulta configurato
                        if (modelloEcr != null && modelloEcr.isConfigured()) {
                            //Apro la dialog per inserire la voce di Prelievo/Incasso
                            new OperazioniCassaDialog(this, cassiere).show();
                        } else {
                            MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.op_6);
                        }
                    }
                    break;
                case R.id.btnResetContatoriFattura:
                    CNorCNF = false;
                    if (modelloEcr != null && modelloEcr.isConfigured()) {
                        //Richiedo la password
                        UIController.createCustomPasswordDialog(getMContext(), R.string.clearContatoriFattura, MobiposController.getCodiceSegreto(), view -> {
                            MainLogger.getInstance(getMContext()).writeLog(cassiere, "Azzeramento del numero fattura stampante Axon SF20 per l'anno " + DateController.currentYear());
                            commandoToFiscal("ERF", "", "", null);
                        }).show();
                    } else {
                        MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.op_6);
                    }
                    break;
                case R.id.btnChiusuraFiscale:
                    chiusuraFiscaleHandler();
                    break;
                case R.id.btnDisattivaArrotondamentoDL:
                    CNorCNF = false;
                    commandoToFiscal("DL", "", "", null);
                    break;
                case R.id.btnChiusuraNonFiscale:
                    chiusuraNonFiscaleHandler();
                    break;
                // Logs the cancel request before sending ANL, so the log entry exists even if the
                // command fails.
                case R.id.reg_annulla_op:
                    CNorCNF = false;
                    MainLogger.getInstance(getMContext()).writeLog(cassiere, "Annulla operazione sul registratore di cassa.");
                    commandoToFiscal("ANL", "", "", null);
                    break;
                case R.id.close_reg_dialog:
                    dismiss();
                    break;
                case R.id.btOpenOperazioniPos:
                    new OperationPosDialog(getMContext(), pc, cassiere).show();
                    break;
                case R.id.btFunzioniCassetto:
                    new DrawerFeaturesDialog(getMContext(), cassiere).show();
                    break;
                case R.id.btnRistampaChiusraFiscale:
                    new RistampaChiusureFiscaliDialog(getMContext()).show();
                    break;
            }
        };
        btnDisattivaArrotondamentoDL.setOnClickListener(listener);
        btnOperazioniCassa.setOnClickListener(listener);
        btnRegAnnullaOp.setOnClickListener(listener);
        btnAnnulla.setOnClickListener(listener);
        btnApriCassetto.setOnClickListener(listener);
        btnResetContatoriFattura.setOnClickListener(listener);
        btOperazioniPos.setOnClickListener(listener);
        btnChiusuraFiscale.setOnClickListener(listener);
        btnChiusuraNonFiscale.setOnClickListener(listener);
        btFunzioniCassetto.setOnClickListener(listener);
        btnGDFE.setOnClickListener(listener);
        btnCL.setOnClickListener(listener);
        btnRistampaChiusraFiscale.setOnClickListener(listener);
        // Posting defers the register choice until after onCreate returns, so a choice dialog can
        // open on top of this one.
        txtTitle.post(this::checkOnLoadView);
    }

    private void checkOnLoadView() {
        //Controllo se ho scontrino digitale e apri ind ip diverso da quello del punto cassa. Se si visualizzo la
        //dialog che mi chiede quale ecr usare
        if (pc.getScontrinoDigitaleSelfOrderConfig() != null && !pc.getScontrinoDigitaleSelfOrderConfig().getIp().equalsIgnoreCase(pc.getIpAddress())) {
            CashRegisterChoiceDialog dialog = new CashRegisterChoiceDialog(getMContext());
            // The choice is read only when the choice dialog is dismissed. loadView runs after
            // modelloEcr is set, because it dereferences it.
            dialog.setOnDismissListener(dialogInterface -> {
                switch (dialog.getSelected()) {
                    case 0:
                        isSecondaryEcr = false;
                        //Scelto il registratore di cassa di default
                        modelloEcr = new ModelPrinter(ModelloEcr.getModelloByID(pc.getIdModelloEcr()), pc.getIpAddress());
                        break;
                    case 1:
                        ScontrinoDigitaleSelfOrderConfig scontrinoDigitaleSelfOrderConfig = pc.getScontrinoDigitaleSelfOrderConfig();
                        isSecondaryEcr = true;
                        //Scelto il registratore di cassa secondario
                        modelloEcr = new ModelPrinter(ModelloEcr.getModelloByID(scontrinoDigitaleSelfOrderConfig.getIdModelloEcr()), scontrinoDigitaleSelfOrderConfig.getIp());
                        break;
                    // Any selection other than 0 or 1 closes this dialog without ever loading the
                    // view.
                    default:
                        dismiss();
                        return;
                }
                loadView();
            });
            dialog.show();
        } else {
            isSecondaryEcr = false;
            modelloEcr = new ModelPrinter(ModelloEcr.getModelloByID(pc.getIdModelloEcr()), pc.getIpAddress());
            loadView();
        }
    }

    /**
     * Visibility is built in layers where a later GONE overrides an earlier VISIBLE, so the order
     * of these checks matters. Example: on a thermal register, GDFE is first made visible and then
     * hidden again by the isTermic block.
     */
    private void loadView() {
        //Questa parte e' eseutita solo se sono per l'ecr principale
        if (!isSecondaryEcr) {
            // The POS button needs either payment module active in ao, one of the two POS
            // configurations present and the cashier's fiscal closure right.
            if ((ao.isModuloPagamentiElettronici() || ao.isModuloBuoniPastoElettronici()) && (pc.getAbstractPosConfiguration() != null || pc.getArgenteaAmoneyBPE() != null) && cassiere.isChiusuraFiscale()) {
                txtTitle.setText(R.string.cashFunctionPos);
                btOperazioniPos.setVisibility(View.VISIBLE);
            }
        }
        //Visualizzo i pulsati per le operazioni cassa solo se il cassiere e' abilitato ad almeno uno
        //di loro o se c'e' associata la funzione del cassetto
        btnOperazioniCassa.setVisibility((cassiere.isPrelievo() || cassiere.isFondoCassa() || cassiere.isVersamento() || pc.getDrawerConfiguration() != null) ? View.VISIBLE : View.GONE);
        if (modelloEcr != null && modelloEcr.isConfigured()) {
            //Controllo se l'ECR e' di tipo ACSON SF 20 per poi mostrare solo alcune voci
            if (modelloEcr.getModello().equals(ModelloEcr.AXONSF20) || modelloEcr.getModello().equals(ModelloEcr.AXONDCRFISCAL)) {
                btnCL.setVisibility(View.VISIBLE);
            }
            btnGDFE.setVisibility(View.VISIBLE);
            // GDFE is hidden again for this one model even though it was just made visible.
            if (modelloEcr.getModello().equals(ModelloEcr.RCHPRINTF))
                btnGDFE.setVisibility(View.GONE);

            if (!modelloEcr.getModello().equals(ModelloEcr.AXONSF20) && !modelloEcr.getModello().equals(ModelloEcr.AXONDCRFISCAL)) {
                //Il tasto Disattiva Arrotondamento e' disponibile solo per gli ECR Axon
                btnDisattivaArrotondamentoDL.setVisibility(View.GONE);
            }
            //Se l'ECR e' di tipo termico nascondo varie operazioni
            if (modelloEcr.isTermic()) {
                btnGDFE.setVisibility(View.GONE);
                btnChiusuraFiscale.setVisibility(View.GONE);
                btnRistampaChiusraFiscale.setVisibility(View.GONE);
                btnChiusuraNonFiscale.setVisibility(View.GONE);
                btnCL.setVisibility(View.GONE);
                btnRegAnnullaOp.setVisibility(View.GONE);
                if (pc.getDrawerConfiguration() == null) {
                    btnOperazioniCassa.setVisibility(View.GONE);
                }
            }
        }
        //Se il cassiere non ha la funzione di Apertura Cassetto oppure l'ECR e' di tipo termico (senza cassetto abbinato) il pulsante Apri Cassetto non si vedra'
        btnApriCassetto.setVisibility(cassiere.getAperturaCassetto() && ((modelloEcr.isConfigured() && modelloEcr.getModello().getId() != ModelloEcr.TERMICA80.getId() && modelloEcr.getModello().getId() != ModelloEcr.TERMICA57.getId()) || (pc.getDrawerConfiguration() != null && pc.getDrawerConfiguration().isAbbinaFunzioneApriCassetto())) ? View.VISIBLE : View.GONE);

        //Nascondo il pulsante di azzeramento dei contatori fattura
        btnResetContatoriFattura.setVisibility(View.GONE);

        // This hides cash operations only when a drawer configuration exists without drawer
        // features and the cashier lacks drawer operations. With no drawer configuration the
        // button keeps its earlier state.
        if (!cassiere.isOperazioniCassetto() && (pc.getDrawerConfiguration() != null && !pc.getDrawerConfiguration().haveDrawerFeatures()))
            btnOperazioniCassa.setVisibility(View.GONE);

        if (pc.getDrawerConfiguration() == null || !pc.getDrawerConfiguration().haveDrawerFeatures()) {
            btFunzioniCassetto.setVisibility(View.GONE);
        }

        if (!cassiere.isChiusuraFiscale()) {
            btnChiusuraFiscale.setVisibility(View.GONE);
            btnRistampaChiusraFiscale.setVisibility(View.GONE);
        }

        // Reprinting closures stays visible only when isFiscalAxon() is true, on top of the
        // cashier's fiscal closure right checked above.
        if (!modelloEcr.isFiscalAxon())
            btnRistampaChiusraFiscale.setVisibility(View.GONE);

        if (!cassiere.isChiusuraNonFiscale()) {
            btnChiusuraNonFiscale.setVisibility(View.GONE);
        }
        MobiposController.RemoveFunctionByGrid(gridLayout);
    }


    /**
     * CNorCNF is set before any check, so it is true even when the register is not configured or
     * the user cancels the confirmation.
     */
    private void chiusuraFiscaleHandler() {
        CNorCNF = true;
        if (modelloEcr != null && modelloEcr.isConfigured()) {
            ConfirmDialog dialog = new ConfirmDialog(getMContext());
            dialog.setSubtitle(getString(R.string.op_7));
            dialog.setTitle(getString(R.string.warning));

            dialog.setPositiveButton(getString(R.string.yes), v -> {
                // With the cashier's DistintaCF flag on the main register, CFFunction runs when
                // the summary dialog is dismissed, however it is closed. Otherwise CFFunction runs
                // right after confirming.
                if (cassiere.getDistintaCF() && !isSecondaryEcr) {
                    DistintaCassaDialog distintaDialog = new DistintaCassaDialog(getMContext(), cassiere, "CF");
                    distintaDialog.setOnDismissListener(dialogInterface -> CFFunction());
                    distintaDialog.show();
                } else {
                    CFFunction();
                }
            });
            dialog.setNegativeButton(getString(R.string.cancel), null);
            dialog.show();
        } else {
            MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.op_6);
        }
    }

    /**
     * Works like the fiscal closure but asks for no confirmation: NCFFunction runs directly or
     * after the CNF summary dialog is dismissed.
     */
    private void chiusuraNonFiscaleHandler() {
        CNorCNF = true;
        if (modelloEcr != null && modelloEcr.isConfigured()) {
            if (cassiere.getDistintaCNF() && !isSecondaryEcr) {
                DistintaCassaDialog dialog = new DistintaCassaDialog(getMContext(), cassiere, "CNF");
                dialog.setOnDismissListener(dialogInterface -> NCFFunction());
                dialog.show();
            } else {
                NCFFunction();
            }
        } else {
            MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.op_6);
        }
    }

    /**
     * This dialog always reports false here, as required by IFiscalOp.
     */
    @Override
    public boolean isOnlyPrelievo() {
        return false;
    }

    /**
     * Read by the caller to know whether the last action was a closure.
     */
    public boolean isCNorCNF() {
        return CNorCNF;
    }

    /**
     * Read by the caller to know whether the open-drawer button was delegated to the drawer
     * configuration.
     */
    public boolean isActionGlory() {
        return actionGlory;
    }

    /**
     * Funzhione che effetuta le operazioni necessarie per la chiusura non fiscale
     */
    private void NCFFunction() {
        //Rimuovo il venduto piu vecchio di 60gg
        dbHandler.elimina60GiorniVenduto(false);
        // Sends CF with argument 0, while CFFunction sends CF with argument 1 for the fiscal
        // closure.
        MainLogger.getInstance(getMContext()).writeLog(cassiere, "Effettuata chiusura non fiscale.");
        commandoToFiscal("CF", "0", "", null);
    }

    /**
     * funzione che effettua tutte le operazioni previste per la chiusura fiscale
     */
    private void CFFunction() {
        // The ContatoreComande preference is reset to 0 only when the ristorazione module is
        // active.
        if (ao.isModuloRistorazione())
            //Resetto il contatore delle comande (mobipos ristoratore)
            Utils.SavePreference("ContatoreComande", 0L, getMContext());
        MainLogger.getInstance(getMContext()).writeLog(cassiere, "Effettuata chiusura fiscale - elimino venduto più vecchio di 60 gg");
        if (cassiere.isEliminaPrecontiCF())
            MainLogger.getInstance(getMContext()).writeLog(cassiere, "Effettuata chiusura fiscale - Cassiere abilitato a rimuovere i movimenti non stampati (PR) -> proseguo!");
        //Effettuati questi tutti stampo a registratore di cassa che effettuerà la chiusura fiscale
        dbHandler.elimina60GiorniVenduto(cassiere.isEliminaPrecontiCF());
        dbHandler.resetNumeroTicket(DateController.internTodayDate(), true);
        commandoToFiscal("CF", "1", "", null);
    }

    @Override
    public void commandoToFiscal(String cmd, String dataOne, String dataTwo, Causale causale) {
        // Every register command in this dialog goes through here with the chosen modelloEcr, so
        // checkOnLoadView must have run first.
        FiscalController.operationiCassa(getMContext(), modelloEcr, pc, cassiere, cmd, dataOne, dataTwo, causale);
    }
}
