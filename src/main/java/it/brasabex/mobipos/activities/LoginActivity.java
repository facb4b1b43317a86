/*
 * Runs the PIN login screen of the point of sale: a numeric keypad builds the password, and two
 * background workers prepare and perform the login. StartLoginWorker, started from onCreate,
 * reloads the activation, store and till objects into shared fields, sets the background, starts
 * the configured background services and, in trial mode, can skip the keypad entirely.
 * DoLoginWorker, started from the sign-in button, waits for any running sync, looks up the cashier
 * by password, checks the fiscal printer for the till's model and loads the cashier's messages. On
 * success, a chain of optional dialogs runs in order (printer rounding, untransmitted closures,
 * messages) before goNext opens the table or room screen. Both workers use AsyncTask.execute, so
 * on the default serial executor a login's background work starts only after the startup loading
 * has finished.
 */
package it.brasabex.mobipos.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocolException;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.library.printerlibrary.axon.service.ServiceCommunication;
import it.brasabex.library.printerlibrary.rch.RchHidleStatus;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.ActivityController;
import it.brasabex.mobipos.controllers.DisplayController;
import it.brasabex.mobipos.controllers.FileManagerController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.controllers.SyncController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.ComunicazioniDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.display.PresentationDisplay;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.Comunicazione;
import it.brasabex.mobipos.models.ItemFiscaleStampa;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.printers.epson.EpsonFP81IIPrinter;
import it.brasabex.mobipos.printers.rch.RCHPrinter;
import it.brasabex.mobipos.services.BillSharedService;
import it.brasabex.mobipos.services.LocalBackupService;
import it.brasabex.mobipos.services.MobiposOrderService;
import it.brasabex.mobipos.services.MobiposPhoneService;
import it.brasabex.mobipos.services.OperatoriService;
import it.brasabex.mobipos.services.PrecontoRequestService;
import it.brasabex.mobipos.services.SyncService;
import it.brasabex.mobipos.services.TasksService;
import it.brasabex.mobipos.services.drawers.CimaService;
import it.brasabex.mobipos.services.drawers.GloryService;
import it.brasabex.mobipos.services.kiosk.MobiKioskService;
import it.brasabex.mobipos.services.monitorproduzione.MonitorProduzioneService;
import it.brasabex.mobipos.services.puntipreparazione.PuntiPreparazioneService;
import it.brasabex.mobipos.services.sale.SaleService;
import it.brasabex.utilslibrary.DateController;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

public class LoginActivity extends Activity {

    /**
     * Only the keypad writes to this field, always appending at the end, and the cursor is moved
     * to the end after each key.
     */
    private EditText edPassword;

    /**
     * Store, till and activation data are assigned on StartLoginWorker's background thread and
     * then read by onProgressUpdate, startService, DoLoginWorker and goNext; they stay null until
     * that worker has run.
     */
    private PuntoVendita puntoVendita;
    private PuntoCassa puntoCassa;
    private ActivationObject activationObject;
    /**
     * Shared database instance obtained in onCreate and used for the cashier lookup, locked table
     * cleanup, messages and rooms.
     */
    private DBHandler dbHandler;

    /**
     * Secondary customer display, shown once the startup data is complete and dismissed in finish.
     */
    private PresentationDisplay presentationDisplay;
    /**
     * Root layout whose background StartLoginWorker replaces with the custom image or the
     * module-specific image.
     */
    private LinearLayout bgLogin;
    private FileManagerController fileManagerController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When needToRotateWyCash returns true, the screen is locked to reverse landscape and the
        // l500 layout is used; otherwise it uses normal landscape and the standard layout.
        if (MobiposController.needToRotateWyCash())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // The window flag is set before setContentView; onWindowFocusChanged sets it again each
        // time focus returns.
        hideNavigationBar();
        int mainLayout = R.layout.login_layout;
        if (MobiposController.needToRotateWyCash())
            mainLayout = R.layout.l500_login_layout;
        setContentView(mainLayout);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        dbHandler = DBHandler.getInstance(this);

        edPassword = findViewById(R.id.password);

        ImageButton login = findViewById(R.id.signin);
        Button oneButton = findViewById(R.id.buttonOne);
        Button twoButton = findViewById(R.id.buttonTwo);
        Button threeButton = findViewById(R.id.buttonThree);
        Button fourButton = findViewById(R.id.buttonFour);
        Button fiveButton = findViewById(R.id.buttonFive);
        Button sixButton = findViewById(R.id.buttonSix);
        Button sevenButton = findViewById(R.id.buttonSeven);
        Button eightButton = findViewById(R.id.buttonEight);
        Button nineButton = findViewById(R.id.buttonNine);
        Button zeroButton = findViewById(R.id.buttonZero);
        ImageButton buttonBackspace = findViewById(R.id.buttonBackspace);

        // bgLogin must be bound before StartLoginWorker starts, because that worker's progress
        // step sets this view's background. The worker starts before the keypad listeners exist,
        // so startup loading runs while the rest of onCreate finishes.
        bgLogin = findViewById(R.id.bgLogin);

        (new StartLoginWorker(this)).execute();

        // The tag is the character that the listener's default branch appends to the password.
        oneButton.setTag("1");
        twoButton.setTag("2");
        threeButton.setTag("3");
        fourButton.setTag("4");
        fiveButton.setTag("5");
        sixButton.setTag("6");
        sevenButton.setTag("7");
        eightButton.setTag("8");
        nineButton.setTag("9");
        zeroButton.setTag("0");

        fileManagerController = FileManagerController.getInstance(LoginActivity.this);

        // One listener serves all twelve buttons and dispatches on view id: sign-in, backspace,
        // and any other id treated as a digit.
        View.OnClickListener onClickListener = (view) -> {
            switch (view.getId()) {
                case R.id.signin:

                    // An empty or whitespace-only entry shows the wrong-password warning without
                    // querying the database. Otherwise the trimmed text goes to a new
                    // DoLoginWorker, so each tap starts a separate worker.
                    if (edPassword.getText().toString().trim().isEmpty()) {
                        MessageController.generateMessage(LoginActivity.this, DialogType.WARNING, getResources().getString(R.string.warning), getResources().getString(R.string.login_str2));
                        edPassword.setText("");
                    } else
                        (new DoLoginWorker(LoginActivity.this, edPassword.getText().toString().trim())).execute();

                    break;

                case R.id.buttonBackspace:

                    // Backspace removes the last character when more than one remains and
                    // otherwise clears the field; for example, 123 becomes 12, and 1 becomes
                    // empty.
                    if (edPassword.getText().toString().trim().length() > 1)
                        edPassword.setText(edPassword.getText().toString().substring(0, edPassword.getText().toString().length() - 1));
                    else
                        edPassword.setText("");
                    break;

                default:
                    // The tag is appended to the trimmed current text; for example, 12 plus tag 3
                    // gives 123.
                    edPassword.setText(edPassword.getText().toString().trim() + view.getTag());
                    break;
            }
            // Runs after every branch so the cursor stays after the last digit.
            edPassword.setSelection(edPassword.getText().toString().trim().length());
        };

        buttonBackspace.setOnClickListener(onClickListener);
        login.setOnClickListener(onClickListener);
        zeroButton.setOnClickListener(onClickListener);
        nineButton.setOnClickListener(onClickListener);
        eightButton.setOnClickListener(onClickListener);
        sevenButton.setOnClickListener(onClickListener);
        sixButton.setOnClickListener(onClickListener);
        fiveButton.setOnClickListener(onClickListener);
        fourButton.setOnClickListener(onClickListener);
        threeButton.setOnClickListener(onClickListener);
        twoButton.setOnClickListener(onClickListener);
        oneButton.setOnClickListener(onClickListener);

    }

    /**
     * Performs one login attempt off the UI thread and returns a result code: 0 for success, -4
     * for an unknown password, and -2 for missing store or till data or any escaped exception. The
     * fields it fills in doInBackground are read in onPostExecute on the UI thread.
     */
    private class DoLoginWorker extends AsyncTask<Void, Integer, Integer> {

        private final Context mContext;
        private final String txtPassword;
        private CustomProgressDialog pd;
        private LinkedList<Comunicazione> comunicazioni;
        private Cassiere cassiere;
        /**
         * Set when telematic transmission alerts are enabled for the till and the printer reports
         * pending files; it selects the second dialog of the success chain.
         */
        private boolean showDialogNonTrasmesse;
        /**
         * Set when the printer reports an active rounding method while the till's rounding type is
         * not 1; it selects the first dialog of the success chain.
         */
        private boolean arrotondamentoStampante;

        public DoLoginWorker(Context context, String password) {
            mContext = context;
            txtPassword = password;
        }

        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.verifypassword);
            pd.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Codes 0 to 3 map to fixed step messages; any other value is formatted into the
            // telematic transmission message as its argument.
            switch (values[0]) {
                case 0:
                    pd.setMessage(R.string.loadingcloseFiscal);
                    break;
                case 1:
                    pd.setMessage(R.string.syncLoading);
                    break;
                case 2:
                    pd.setMessage(R.string.verifypassword);
                    break;
                case 3:
                    pd.setMessage(R.string.verifyService);
                    break;
                default:
                    pd.setMessage(mContext.getString(R.string.telematicTrasmission, values[0]));
                    break;
            }
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            SF20Printer printer = null;
            try {
                ModelloEcr modello;
                Thread.sleep(500);

                // If a sync operation is running, the dialog switches to the sync message. The
                // thread then blocks until it is notified on the status update object, after which
                // the message returns to password verification.
                if (SyncController.getOperation() != null) {
                    publishProgress(1);

                    synchronized (SyncController.getStatusUpdate()) {
                        // The operation is checked again while holding the lock, so a sync that
                        // ended between the first check and entering the block does not leave this
                        // thread waiting.
                        if (SyncController.getOperation() != null)
                            SyncController.getStatusUpdate().wait();
                    }

                    publishProgress(2);
                }

                // With the restaurant module, locked tables are cleared on every login attempt,
                // before the password is checked.
                if (activationObject.isModuloRistorazione())
                    dbHandler.clearLockedTavoli();

                showDialogNonTrasmesse = false;
                arrotondamentoStampante = false;

                // The cashier is matched by the entered password. A null result ends the attempt
                // with -4 before the store and till are checked.
                cassiere = dbHandler.getCassiereSync(0, txtPassword, false);

                // Runs on every attempt, including those whose password then fails.
                MobiposController.ClearCallIncoming(mContext);

                if (cassiere == null)
                    return -4;
                // Missing store or till data, for example when startup loading returned null, ends
                // with -2. onPostExecute only closes the progress dialog for that code.
                if (puntoVendita == null || puntoCassa == null)
                    return -2;

                // A model id of 0 skips every printer check and goes straight to loading the
                // messages.
                if (puntoCassa.getIdModelloEcr() != 0) {

                    modello = ModelloEcr.getModelloByID(puntoCassa.getIdModelloEcr());

                    // printer errors are only logged, the login goes on
                    try {
                        switch (modello) {
                            case EPSONFP81:
                                // Epson: a value of 1 from NoWorkingPeriod triggers a Z report
                                // before login continues. getInstance is called for each command
                                // with the till's address.
                                if (EpsonFP81IIPrinter.getInstance(puntoCassa.getIpAddress(), mContext).NoWorkingPeriod() == 1)
                                    EpsonFP81IIPrinter.getInstance(puntoCassa.getIpAddress(), mContext).ZReport();

                                // When isXml70 is true, the rounding flag is set only if the
                                // printer has a rounding method and the till's rounding type is
                                // not 1.
                                if (puntoCassa.isXml70()) {
                                    boolean has_rounding_method = EpsonFP81IIPrinter.getInstance(puntoCassa.getIpAddress(), mContext).hasRoundingMethod();
                                    if (puntoCassa.getTipoArrotondamento() != 1 && has_rounding_method)
                                        arrotondamentoStampante = true;
                                }

                                if (puntoCassa.getAlertTrasmissioniTelematiche() && EpsonFP81IIPrinter.getInstance(puntoCassa.getIpAddress(), mContext).GetNumberOfRTFilesToSend() > 0)
                                    showDialogNonTrasmesse = true;
                                break;
                            case RCHPRINTF:
                                // RCH: one status read supplies both the inactive-period flag,
                                // which triggers a Z report, and the pending file count for the
                                // transmission alert.
                                RchHidleStatus retValue = RCHPrinter.getInstance(puntoCassa.getIpAddress(), mContext).NoWorkingPeriod();

                                if (retValue.getNoWorkingPeriod() == 1)
                                    RCHPrinter.getInstance(puntoCassa.getIpAddress(), mContext).ZReport();

                                if (retValue.getNumeroFilePendenti() > 0 && puntoCassa.getAlertTrasmissioniTelematiche())
                                    showDialogNonTrasmesse = true;
                                break;
                            case AXONSERVICE:

                                // Service-based printer: the dialog shows the service message. The
                                // loop then polls every 100 ms until the service instance exists
                                // and is bound, asking it to connect on each pass and logging each
                                // wait. It ends only once the service is bound or the thread is
                                // interrupted.
                                publishProgress(3);

                                while (ServiceCommunication.getIstance() == null || !ServiceCommunication.getIstance().ismBound()) {
                                    Thread.sleep(100);
                                    if (ServiceCommunication.getIstance() != null)
                                        ServiceCommunication.getIstance().connectService();

                                    MainLogger.getInstance(mContext).writeLog("FiscalCoreService - ATTENDO STAMPANTE");
                                }
                                // once bound, the service printer goes through the same Axon checks
                            case AXONSF20:
                            case AXONDCRFISCAL:

                                // A new SF20Printer is created on each attempt; holding it in the
                                // outer variable lets the finally block disconnect it whatever the
                                // outcome.
                                printer = new SF20Printer(mContext, modello, puntoCassa.getIpAddress());
                                // RICHIEDO L'ISTANZA DELLA STAMPANTE
                                printer.instanceAxon();

                                try {

                                    // A protocol error whose status marks an inactive period is
                                    // handled by printing the fiscal closure under progress code
                                    // 0. Any other protocol error is rethrown to the outer printer
                                    // catch, which logs the reply and skips the remaining checks.
                                    printer.getInstance().checkPrinterStatus();

                                } catch (AxonMicrelecProtocolException ex) {
                                    if (AxonMicrelecReplyPacketData.isInactivePeriod(ex.getAxonMicrelecReplyPacketData().getStatus())) {
                                        publishProgress(0);
                                        printer.getInstance().printChiusuraFiscale();
                                    } else
                                        throw ex;
                                }

                                // Skipped for G100 printers. If the first command fails with
                                // status byte 0x88, the second command is sent and the digital
                                // value for this printer address is stored as 1. Other failures of
                                // this command are ignored and the checks continue.
                                if (!printer.getInstance().getIsG100()) {
                                    try {
                                        printer.getInstance().writeCommand(",/10");
                                    } catch (AxonMicrelecProtocolException ex) {
                                        if (ex.getAxonMicrelecReplyPacketData().getStatus() == (byte)0x88){
                                            printer.getInstance().writeCommand(",/11");
                                            ItemFiscaleStampa.setValueDigitalSc(mContext, 1, puntoCassa.getIpAddress());
                                        }
                                    }
                                }

                                // The reply is split on slashes and its fourth field (index 3) is
                                // read. For example, a fourth field of 1 on a till with rounding
                                // type 2 sets the rounding flag.
                                if (puntoCassa.isXml70()) {
                                    Thread.sleep(200);
                                    String[] retValueRT = printer.getInstance().writeCommand(",/96").getReceivedString().split("/");
                                    if (Integer.parseInt(retValueRT[3]) == 1 && puntoCassa.getTipoArrotondamento() != 1)
                                        arrotondamentoStampante = true;
                                }

                                // The pending file count comes from the fourth field of one reply,
                                // and the firmware string from the fourth field of the version
                                // reply. The count is used only if the firmware number parses to
                                // at least 58.7; otherwise filePending stays 0.
                                if (puntoCassa.getAlertTrasmissioniTelematiche()){
                                    String[] retValueAxon = printer.getInstance().writeCommand(",/13/").getReceivedString().trim().split("/");
                                    String[] verion = printer.getInstance().writeCommand("v/").getReceivedString().trim().split("/");
                                    String fw = verion[3];
                                    int filePending = 0;
                                    try {
                                        // First parse: the known prefixes are stripped and the
                                        // rest is parsed. For example, V2 R1 B7 F58.9 gives 58.9,
                                        // which passes.
                                        if (Double.parseDouble(fw.replace("V2 R1 B7 F", "").replace("V2 R1 B6    F", "").replace("V2 R1 B6 F", "")) >= 58.7)
                                            filePending = Integer.parseInt(retValueAxon[3]);
                                    } catch (Exception ignored) {
                                        try {
                                            // Fallback: characters 10 to 14 of the trimmed field
                                            // are parsed. For example, V2 R1 B8 F58.90 fails the
                                            // first parse and gives 58.90 here. If this also
                                            // fails, the error is logged and no alert is raised.
                                            if (Double.parseDouble(verion[3].trim().substring(10, 15)) >= 58.7)
                                                filePending = Integer.parseInt(retValueAxon[3]);
                                        } catch (Exception ignored1) {
                                            MainLogger.getInstance(mContext).writeLog("CHIUSURA FISCALE - ERROR DURING PARSE FW VERSION " + fw);
                                        }
                                    }

                                    if (filePending > 0)
                                        showDialogNonTrasmesse = true;
                                }
                                break;
                        }
                    } catch (AxonMicrelecProtocolException ex) {
                        MainLogger.getInstance(mContext).writeLog("LOGIN CHECK FISCAL PRINTER - " + ex.getAxonMicrelecReplyPacketData().getReceivedString());
                    } catch (Exception ex) {
                        MainLogger.getInstance(mContext).writeLog("LOGIN CHECK FISCAL PRINTER - PRINTER COMMUNICATION ERROR");
                    }
                }

                // Messages are loaded only after a cashier was found, so this runs on every
                // successful attempt, with or without a printer check.
                comunicazioni = dbHandler.getComunicazioniByIdCassiere(cassiere.getId());
                return 0;

            } catch (Exception e) {
                // Any exception outside the printer block, such as an interrupt during the initial
                // sleep or the sync wait, becomes -2.
                return -2;
            } finally {
                // Only the Axon branches assign printer, so only they are disconnected here; this
                // runs after the return value has been chosen.
                if (printer != null)
                    printer.getInstance().disconnect();
            }
        }

        @Override
        protected void onPostExecute(Integer result) {

            // For -2 or any other unlisted code, closing the progress dialog is the only visible
            // effect.
            if (pd != null && pd.isShowing())
                pd.dismiss();

            switch (result) {
                case 0: // Successo -> fallo accedere
                    // Starts the dialog chain with the flags and messages gathered in
                    // doInBackground and the shared activation object.
                    CheckStampanteArrotondamento(arrotondamentoStampante, showDialogNonTrasmesse, cassiere, activationObject, comunicazioni);
                    break;
                case -4: // Password non corretta
                    MessageController.generateMessage(mContext, DialogType.WARNING, getResources().getString(R.string.warning), getResources().getString(R.string.login_str2));
                    edPassword.setText("");
                    break;
            }
        }
    }

    /**
     * Loads the startup data in the background and applies it on the UI thread; its cashier field
     * is used only by its own onPostExecute.
     */
    class StartLoginWorker extends AsyncTask<Void, Boolean, Void> {

        private final Context mContext;
        private CustomProgressDialog pd;
        private Cassiere cassiere;

        public StartLoginWorker(Context mContext) {
            this.mContext = mContext;
            cassiere = null;
        }

        @Override
        protected void onProgressUpdate(Boolean... values) {
            super.onProgressUpdate(values);
            // True means all three startup objects loaded. False leaves the default background in
            // place, starts no services and shows no presentation display.
            if (values[0]) {
                if (activationObject.isCustomSplash()) {
                    // A custom splash uses custom.jpg from the storage base path when that file
                    // exists. Otherwise, as in the non-custom case, the restaurant or standard
                    // background drawable is chosen by module.
                    File backImage = new File(fileManagerController.getStorageBasePath() + "custom.jpg");
                    if (backImage.exists()) {
                        bgLogin.setBackground(Drawable.createFromPath(backImage.getAbsolutePath()));
                    } else {
                        if (activationObject.isModuloRistorazione())
                            bgLogin.setBackground(getResources().getDrawable(R.drawable.mbgristo, getTheme()));
                        else
                            bgLogin.setBackground(getResources().getDrawable(R.drawable.mbg, getTheme()));
                    }
                } else {
                    if (activationObject.isModuloRistorazione())
                        bgLogin.setBackground(getResources().getDrawable(R.drawable.mbgristo, getTheme()));
                    else
                        bgLogin.setBackground(getResources().getDrawable(R.drawable.mbg, getTheme()));
                }

                // Services are started only here, so they depend on the startup data being
                // complete.
                startService();

                // The presentation display is shown only if one was obtained and it is not already
                // showing.
                presentationDisplay = DisplayController.getInstance().getPresentationDisplay(mContext);
                if (presentationDisplay != null && !presentationDisplay.isShowing())
                    presentationDisplay.show();
            }
        }

        @Override
        protected void onPostExecute(Void a) {
            super.onPostExecute(a);
            pd.dismiss();
            // Only trial installations act after loading. If a cashier matched the fixed password
            // 1, the keypad is skipped and TavoloActivity opens on the counter table with the cash
            // register marked inactive; otherwise the licence expiry check runs. Non-trial
            // installations wait for the keypad.
            if (activationObject.isTrial()) {
                if (cassiere != null) {
                    Tavolo tavolo = new Tavolo(0, getResources().getString(R.string.banco), 0, 0, 0, 1, 0, 0, 0, 0, 0);
                    Intent i = new Intent(mContext, TavoloActivity.class);
                    tavolo.setRiferimentoComanda(MobiposController.checkUniqIDTavolo(mContext, tavolo, tavolo.getnConto()));
                    i.putExtra("SRZ_OBJ_TAVOLO", tavolo);
                    i.putExtra("CASH_REGISTER_IS_ACTIVE", false);
                    i.putExtra("come_from_login", true);
                    i.putExtra("SRZ_OBJ_CASSIERE", cassiere);
                    ActivityController.goTo(LoginActivity.this, i);
                } else {
                    CheckLicenceDialog(activationObject);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loading);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // The three shared objects are reloaded each time this screen is created, on the
            // worker's background thread.
            activationObject = MobiPOSApplication.resetAo(mContext);
            puntoCassa = MobiPOSApplication.resetPc(mContext);
            puntoVendita = MobiPOSApplication.resetPv(mContext);

            // Publishes a single flag so that the UI-thread work in onProgressUpdate runs only
            // when every object is non-null.
            publishProgress(!(puntoCassa == null || activationObject == null || puntoVendita == null));

            // Clears the stored logged-in cashier before any login on this screen.
            dbHandler.updateWriteCassiereLogged(null, null);

            // Looked up with the fixed password 1; only the trial branch of onPostExecute uses the
            // result.
            cassiere = dbHandler.getCassiereSync(0, "1", false);

            return null;
        }
    }

    /**
     * Warns when the licence end date is within 30 days of today in either direction, because the
     * difference is absolute. For example, an end date 20 days ahead gives 20 and one 10 days past
     * gives 10, and both are warned. The TimeUnit conversion truncates, so 30 days and 23 hours
     * counts as 30. Parse errors are only printed.
     */
    private void CheckLicenceDialog(ActivationObject ao) {
        try {
            if (ao != null && ao.getEndDate() != null && !ao.getEndDate().trim().isEmpty()) {
                SimpleDateFormat sdf = DateController.getInternationalPatternData();
                Date eDate = sdf.parse(ao.getEndDate());
                Date td = sdf.parse(DateController.internTodayDate());

                long diff = Math.abs(eDate.getTime() - td.getTime());
                long numOfDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                if (numOfDays <= 30)
                    MessageController.generateMessage(LoginActivity.this, DialogType.WARNING, getResources().getString(R.string.warning), getString(R.string.scadenzaLicenza, numOfDays));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts each optional background service whose setting or module is enabled, skipping those
     * whose static isAlive flag reports them as running.
     */
    private void startService() {
        if (puntoVendita.getGestioneOperatori() && !OperatoriService.isAlive)
            startService(new Intent(this, OperatoriService.class));

        if (puntoCassa.getFunzionePreconto() == PuntoCassa.PRECONTO_STAMPA_TRASMETTI_ORDINE && !PrecontoRequestService.isAlive)
            startService(new Intent(this, PrecontoRequestService.class));

        if (puntoVendita.getCondividiConti() && !BillSharedService.isAlive)
            startService(new Intent(this, BillSharedService.class));

        if (puntoCassa.getLocalBackup() && !LocalBackupService.isAlive)
            startService(new Intent(this, LocalBackupService.class));

        // Glory models are guarded by isAliveAllThread. Cima is started without a running check,
        // so each call sends it another start command.
        if (puntoCassa.getDrawerConfiguration() != null) {
            switch (puntoCassa.getDrawerConfiguration().getModelloCassetto()) {
                case GLORY_CI5:
                case GLORY_CI10:
                    if (!GloryService.isAliveAllThread)
                        startService(new Intent(this, GloryService.class));
                    break;
                case CIMA:
                    startService(new Intent(this, CimaService.class));
                    break;
            }
        }

        // The sync and task services run only outside trial mode.
        if (!activationObject.isTrial()) {
            if (!SyncService.isAlive)
                startService(new Intent(this, SyncService.class));

            if (!TasksService.isAlive)
                startService(new Intent(this, TasksService.class));
        }

        // The phone and order services need the restaurant module plus the matching till setting.
        if (activationObject.isModuloRistorazione()) {
            if (puntoCassa.getServerRing() && !MobiposPhoneService.isAlive)
                startService(new Intent(this, MobiposPhoneService.class));

            if (puntoCassa.getServerAndroid() && !MobiposOrderService.isAlive)
                startService(new Intent(this, MobiposOrderService.class));
        }

        if (activationObject.isModuloPuntiPreparazione() && puntoCassa.isServizioPuntiPreparazione() && !PuntiPreparazioneService.isAlive)
            startService(new Intent(this, PuntiPreparazioneService.class));

        if (activationObject.isModuloMonitorProduzione() && !MonitorProduzioneService.isAlive)
            startService(new Intent(this, MonitorProduzioneService.class));

        if (activationObject.isModuloRistorazione() && puntoVendita.isCondividiSale() && !SaleService.isAlive)
            startService(new Intent(this, SaleService.class));

        if (activationObject.isModuloKiosk() && !MobiKioskService.isAlive)
            startService(new Intent(this, MobiKioskService.class));
    }

    /**
     * Second step: when transmissions are pending, an info dialog is shown and StepOne runs from
     * its callback; otherwise StepOne runs at once.
     */
    private void CHeckChiusureNonTrasmesse(boolean showDlgNonTrasmesse, Cassiere cassiereObj, ActivationObject aaObj, LinkedList<Comunicazione> cms) {
        if (showDlgNonTrasmesse)
            MessageController.generateMessage(LoginActivity.this, DialogType.INFO, R.string.warning, R.string.trasmissioneTelematciheToSend, v -> StepOne(cassiereObj, aaObj, cms));
        else
            StepOne(cassiereObj, aaObj, cms);
    }

    /**
     * First step of the post-login chain. Each step either shows a dialog whose callback calls the
     * next step or calls that step directly, so the order is rounding warning, pending
     * transmissions, messages, then navigation.
     */
    private void CheckStampanteArrotondamento(boolean arrotondamentoStampante, boolean showDlgNonTrasmesse, Cassiere cassiereObj, ActivationObject aaObj, LinkedList<Comunicazione> cms) {
        if (arrotondamentoStampante)
            MessageController.generateMessage(LoginActivity.this, DialogType.WARNING, R.string.warning, R.string.arrotondamentoAttivo, v -> CHeckChiusureNonTrasmesse(showDlgNonTrasmesse, cassiereObj, aaObj, cms));
        else
            CHeckChiusureNonTrasmesse(showDlgNonTrasmesse, cassiereObj, aaObj, cms);
    }

    /**
     * Third step: a non-empty message list opens ComunicazioniDialog, and goNext runs when that
     * dialog is dismissed; a null or empty list goes straight on.
     */
    private void StepOne(Cassiere cassiereObj, ActivationObject aaObj, LinkedList<Comunicazione> cms) {
        if (cms != null) {
            if (!cms.isEmpty()) {
                ComunicazioniDialog cd = new ComunicazioniDialog(LoginActivity.this, cms, cassiereObj, true);
                cd.setOnDismissListener(dialog -> goNext(cassiereObj, aaObj));
                cd.show();
            } else
                goNext(cassiereObj, aaObj);
        } else
            goNext(cassiereObj, aaObj);
    }

    /**
     * Final step: logs the cashier and opens TavoloActivity on the counter table with a unique
     * order reference. With the restaurant module, at least one room for the store, and a till set
     * to start in rooms, the intent is replaced by one for GestioneSaleActivity. The table extra
     * was added to the first intent, so only the login flag and the cashier reach the room screen.
     */
    private void goNext(Cassiere cassiereObj, ActivationObject aaObj) {
        MainLogger.getInstance(LoginActivity.this).writeLog("Utente Loggato : " + cassiereObj.getNominativo() + " Identificativo : " + cassiereObj.getId());

        Intent i = new Intent(LoginActivity.this, TavoloActivity.class);
        Tavolo tavolo = new Tavolo(0, getResources().getString(R.string.banco), 0, 0, 0, 1, 0, 0, 0, 0, 0);
        tavolo.setRiferimentoComanda(MobiposController.checkUniqIDTavolo(LoginActivity.this, tavolo, tavolo.getnConto()));
        i.putExtra("SRZ_OBJ_TAVOLO", tavolo);

        if (aaObj.isModuloRistorazione()) {
            ArrayList<Sala> lista = dbHandler.getAllSale(aaObj.getIdPuntoVendita());
            if (lista != null && !lista.isEmpty()) {
                if (puntoCassa.avvioRistorazioneSala())
                    i = new Intent(LoginActivity.this, GestioneSaleActivity.class);
            }
        }

        i.putExtra("come_from_login", true);
        i.putExtra("SRZ_OBJ_CASSIERE", cassiereObj);
        ActivityController.goTo(LoginActivity.this, i);
    }

    /**
     * Dismisses the presentation display so the secondary display closes along with this screen.
     */
    @Override
    public void finish() {
        super.finish();
        if (presentationDisplay != null)
            presentationDisplay.dismiss();
    }

    /**
     * Sets FLAG_LAYOUT_NO_LIMITS so the window may extend beyond the screen decorations; any
     * failure is ignored.
     */
    private void hideNavigationBar() {
        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } catch (Exception ignored) {
        }
    }

    /**
     * Sets the window flag again whenever focus returns, for example after a dialog closes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
            hideNavigationBar();
    }
}
