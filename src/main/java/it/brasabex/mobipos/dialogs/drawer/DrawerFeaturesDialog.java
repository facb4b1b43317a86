/*
 * Shows a dialog of maintenance actions for the cash drawer named by the stored drawer
 * configuration, and sends each button to the code for that drawer model. onCreate binds one click
 * listener that switches first on the pressed view id and then on
 * configuration.getModelloCassetto(). It then hides the buttons that model does not use, and for
 * GLORY_CI5, GLORY_CI10, VNE and CIMA it starts a status check at once. Each inner AsyncTask
 * worker talks to the device in doInBackground and writes its outcome to the dialog's labels,
 * buttons or message popups in onPostExecute, reading the outer cassiere and configuration fields.
 * The Glory workers other than the status check share one call order: open session, occupy,
 * command, release, close session. When occupy reports a busy code they offer a retry that runs a
 * fresh worker.
 */
package it.brasabex.mobipos.dialogs.drawer;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import it.brasabex.automaticcash.protocol.AutomaticCash;
import it.brasabex.automaticcash.protocol.models.ACTraduce;
import it.brasabex.automaticcash.protocol.models.Hopper;
import it.brasabex.automaticcash.protocol.models.Ricilatore;
import it.brasabex.automaticcash.protocol.models.response.ACBasicResponse;
import it.brasabex.automaticcash.protocol.models.response.AcResStato;
import it.brasabex.cimalibrary.evalue.BagCollectionTypeEnum;
import it.brasabex.cimalibrary.evalue.BanknoteBagTypeEnum;
import it.brasabex.cimalibrary.evalue.CoinBagTypeEnum;
import it.brasabex.cimalibrary.model.DeviceInfo;
import it.brasabex.cimalibrary.model.response.DefaultResponse;
import it.brasabex.cimalibrary.model.response.DeviceInfoResponse;
import it.brasabex.cimalibrary.protocol.ApiResponse;
import it.brasabex.cimalibrary.protocol.CimaDrawer;
import it.brasabex.cimalibrary.protocol.DefinationProtocol;
import it.brasabex.gloryandroidmodule.GloryCashRegister;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryCloseSessionRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryCollectRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryOccupyRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryOpenSessionRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryPowerControlRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryReleaseRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryResetRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryStatusRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryCollectResponse;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryOccupyResponse;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryPowerControlResponse;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryResetResponse;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryResponse;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryStatusResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.activities.SplashScreen;
import it.brasabex.mobipos.controllers.CassettoController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.drawer.IOperationDrawer;
import it.brasabex.mobipos.loggers.OperationGloryLogger;
import it.brasabex.mobipos.loggers.drawer.AutomaticCashLogger;
import it.brasabex.mobipos.loggers.drawer.CashMaticLogger;
import it.brasabex.mobipos.loggers.drawer.CimaLogger;
import it.brasabex.mobipos.loggers.drawer.GloryLogger;
import it.brasabex.mobipos.loggers.drawer.PagaAmicoLogger;
import it.brasabex.mobipos.models.configurazione.drawer.AbstractDrawerConfiguration;
import it.brasabex.mobipos.models.configurazione.drawer.GloryConfiguration;
import it.brasabex.mobipos.models.configurazione.drawer.SafeMoneyConfiguration;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.workers.drawers.cashmatic.ResetOperationCashMaticWorker;
import it.brasabex.mobipos.workers.drawers.cima.ResetOperationCimaWorker;
import it.brasabex.mobipos.workers.drawers.cima.UnLockOperationCimaWorker;
import it.brasabex.mobipos.workers.drawers.glory.UnLockOLockCassettoWorker;
import it.brasabex.mobipos.workers.drawers.safemoney.GetStatusSafeMoneyWorker;
import it.brasabex.mobipos.workers.drawers.safemoney.OperationSafeMoneyWorker;
import it.brasabex.pagaamicolibrary.protocol.PagAmico;
import it.brasabex.utilslibrary.Utils;

/**
 * Extends BasicDialog. onCreate touches btVerifica right after super.onCreate, so the view fields
 * set in bindView must already be assigned by the time that call returns.
 */
public class DrawerFeaturesDialog extends BasicDialog {
    /**
     * The operator behind every action: passed to every logger and worker, its id becomes the CIMA
     * user string, its nominativo goes to the VNE calls, and isSbloccaCassetto decides whether the
     * unlock button stays visible.
     */
    private final Cassiere cassiere;
    /**
     * Read once in the constructor and never replaced. Several branches cast it to
     * GloryConfiguration or SafeMoneyConfiguration, which only works when its runtime type matches
     * the model returned by getModelloCassetto().
     */
    private final AbstractDrawerConfiguration configuration;
    /**
     * Close icon; the shared listener dismisses the dialog when it is pressed.
     */
    private ImageButton btclose;
    /**
     * btLock and btLockBag open confirm dialogs; the other buttons start a device worker as soon
     * as they are pressed.
     */
    private Button btReload, btReset, btControllaStato, btVerifica, btLock, btLockBag;
    /**
     * labDevid1 and labDevid2 are the two status lines that the Glory and VNE workers overwrite
     * with device states or error text.
     */
    private TextView txtTitle, labDevid1, labDevid2;
    /**
     * Container of the two status labels; hidden for models whose workers never fill those labels.
     */
    private LinearLayout llStatusDrawer;
    private GridLayout gridFunction;
    /**
     * Filled only by the success branch of CheckStatusCassettoWorkerCima, and read by the
     * btLockBag branch to decide which bag buttons to offer; it stays null until that worker has
     * succeeded.
     */
    private DeviceInfo deviceInfo;

    /**
     * The dialog is built for one cashier; the drawer configuration is fetched from the
     * application object here, so a configuration change made later does not reach an open dialog.
     */
    public DrawerFeaturesDialog(Context context, Cassiere cassiere) {
        super(context);
        this.cassiere = cassiere;
        this.configuration = MobiPOSApplication.getPc(context).getDrawerConfiguration();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Inflates the functions layout; everything below relies on the views bound from it.
        super.onCreate(savedInstanceState, R.layout.dialog_cassetto_functions);
        // Verification stays hidden until a Glory status response lists denominations to verify.
        btVerifica.setVisibility(View.GONE);
        // Default label for the lock button; the CIMA branch further down replaces it with its own
        // text.
        btLock.setText(R.string.sblocca);

        // One listener serves all seven buttons; the outer switch picks the action from the view
        // id, and most actions then switch again on the drawer model, so a model without a case
        // here does nothing on that button.
        View.OnClickListener onClickListener = v -> {
            switch (v.getId()) {
                case R.id.close_reg_dialog: {
                    dismiss();
                    break;
                }
                case R.id.btLockCash: {
                    // Only CIMA, the two Glory models and VNE react; for PAGAMICO, CASHMATIC and
                    // SAFE_MONEY the button is hidden further down anyway.
                    switch (configuration.getModelloCassetto()) {
                        case CIMA: {
                            // CIMA unlocks only after the operator confirms; cancel closes the
                            // dialog and sends nothing.
                            ConfirmDialog confirmDialog = new ConfirmDialog(getMContext(), R.string.sbloccaDrawer, R.string.secureSbloccaDrawer, true);
                            confirmDialog.setPositiveButton(R.string.yesnext, v1 -> {
                                UnLockOperationCimaWorker worker = new UnLockOperationCimaWorker(getMContext(), cassiere);
                                worker.execute();
                            });
                            confirmDialog.setNegativeButton(R.string.cancel, null);
                            confirmDialog.show();
                            break;
                        }
                        case GLORY_CI5:
                        case GLORY_CI10: {
                            // The two answers pick the device number passed to unLockOperation:
                            // banknotes give 1 and coins give 2, which is also how its log line
                            // names the drawer.
                            ConfirmDialog confirmDialog = new ConfirmDialog(getMContext(), R.string.sbloccaDrawer, R.string.choseDrawerSblocca, true);
                            confirmDialog.setPositiveButton(R.string.banknote, v1 -> unLockOperation(1));
                            confirmDialog.setNegativeButton(R.string.coins, v1 -> unLockOperation(2));
                            confirmDialog.show();
                            break;
                        }
                        case VNE: {
                            ConfirmDialog confirmDialog = new ConfirmDialog(getMContext(), R.string.releaseLock, R.string.choseDrawerSblocca, true);
                            // Primary module sends option 1 and secondary sends option 2 to
                            // OpenDoorAutomatiCash, which forwards the number unchanged to
                            // sbloccaPorta.
                            confirmDialog.setPositiveButton(R.string.primary, v1 -> new OpenDoorAutomatiCash(getMContext(), 1).execute());
                            confirmDialog.setNegativeButton(R.string.secondayModule, v1 -> new OpenDoorAutomatiCash(getMContext(), 2).execute());
                            confirmDialog.show();
                            break;
                        }
                    }

                    break;
                }
                case R.id.btnReloadFcc: {
                    switch (configuration.getModelloCassetto()) {
                        case PAGAMICO: {
                            // Logged before the worker starts, so the log entry exists even when
                            // the reboot later fails.
                            PagaAmicoLogger.getInstance(getMContext()).writeLog(cassiere, "Riavvo del cassetto");
                            new LaunchRiavviaPagamicoWorker(getMContext()).execute();
                            break;
                        }
                        case VNE: {
                            // Option 0 takes the spegnimento branch in PowerControlAutomaticCash,
                            // because only option 1 selects riavvia there.
                            new PowerControlAutomaticCash(getMContext(), 0).execute();
                            break;
                        }
                        case GLORY_CI5:
                        case GLORY_CI10: {
                            OperationGloryLogger.getInstance(getMContext()).writeLog(cassiere, "Riavvo del cassetto");
                            // Asks the Glory device for a reboot through the
                            // occupy/command/release sequence in PowerControl.
                            new PowerControl(getMContext(), GloryPowerControlRequest.POWER_CONTROL_REBOOT).execute();
                            break;
                        }
                        case SAFE_MONEY: {
                            // SafeMoney commands go through operationSafeMoney, which shows
                            // success or an error carrying the returned code.
                            operationSafeMoney(OperationSafeMoneyWorker.OperationSafeMoney.REBOOT);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case R.id.btnReset: {
                    switch (configuration.getModelloCassetto()) {
                        case PAGAMICO: {
                            PagaAmicoLogger.getInstance(getMContext()).writeLog(cassiere, "Riavvo del cassetto");
                            // PagAmico reset sends three commands in a row; see
                            // ResetOperationPagAmicoWorker for the order.
                            new ResetOperationPagAmicoWorker(getMContext()).execute();
                            break;
                        }
                        case CASHMATIC: {
                            CashMaticLogger.getInstance(getMContext()).writeLog(cassiere, "Reset del cassetto");
                            // CashMatic and CIMA resets use workers outside this class that
                            // receive the cashier directly.
                            ResetOperationCashMaticWorker worker = new ResetOperationCashMaticWorker(getMContext(), cassiere);
                            worker.execute();
                            break;
                        }
                        case VNE: {
                            // Option 1 makes PowerControlAutomaticCash call riavvia, so for VNE
                            // the reset button restarts the kiosk.
                            new PowerControlAutomaticCash(getMContext(), 1).execute();
                            break;
                        }
                        case CIMA: {
                            CimaLogger.getInstance(getMContext()).writeLog(cassiere, "Reset del cassetto");
                            ResetOperationCimaWorker worker = new ResetOperationCimaWorker(getMContext(), cassiere);
                            worker.execute();
                            break;
                        }
                        case GLORY_CI5:
                        case GLORY_CI10: {
                            OperationGloryLogger.getInstance(getMContext()).writeLog(cassiere, "Reset del cassetto");
                            // Glory reset; on success that worker starts a fresh status check so
                            // the labels follow the new state.
                            new ResetOperationWorker(getMContext()).execute();
                            break;
                        }
                        case SAFE_MONEY: {
                            operationSafeMoney(OperationSafeMoneyWorker.OperationSafeMoney.RESET);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case R.id.btCheckStatus: {
                    switch (configuration.getModelloCassetto()) {
                        case GLORY_CI5:
                        case GLORY_CI10: {
                            OperationGloryLogger.getInstance(getMContext()).writeLog(cassiere, "Controllo stato cassetto");
                            // Manual refresh of the same check that onCreate starts for Glory
                            // models.
                            new CheckStatusCassettoWorkerGlory(getMContext()).execute();
                            break;
                        }
                        case VNE: {
                            new CheckStatusCassettoAutomaticWorker(getMContext()).execute();
                            break;
                        }
                        case CIMA: {
                            CimaLogger.getInstance(getMContext()).writeLog(cassiere, "Controllo stato cassetto");
                            new CheckStatusCassettoWorkerCima(getMContext()).execute();
                            break;
                        }
                        case SAFE_MONEY: {
                            // SafeMoney status is fetched by an outside worker, passed the cast
                            // configuration and a null third argument.
                            new GetStatusSafeMoneyWorker(getMContext(), (SafeMoneyConfiguration) configuration, null).execute();
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case R.id.btLockBag: {
                    // Answer buttons are added only for bags that exist, so a drawer with just a
                    // banknote bag shows "all" and "banknote" but no "coins". deviceInfo comes
                    // from CheckStatusCassettoWorkerCima, the only code shown that makes this
                    // button visible.
                    ConfirmDialog confirmDialog = new ConfirmDialog(getMContext(), R.string.sbloccaBag, R.string.choseDrawerSblocca, true);
                    if (!deviceInfo.getBanknotesModule().getBag().equals(BanknoteBagTypeEnum.NONE) || !deviceInfo.getCoinsModule().getBag().equals(CoinBagTypeEnum.NONE)) {
                        // "All" is offered when at least one of the two bags is not NONE.
                        confirmDialog.setPositiveButton(R.string.all, v1 -> new UnLockOperationCimaWorker(getMContext(), cassiere, true, BagCollectionTypeEnum.ALL).execute());
                    }
                    if (!deviceInfo.getBanknotesModule().getBag().equals(BanknoteBagTypeEnum.NONE)) {
                        confirmDialog.setCancelButton(R.string.banknote, v1 -> new UnLockOperationCimaWorker(getMContext(), cassiere, true, BagCollectionTypeEnum.BANKNOTE).execute());
                    }
                    if (!deviceInfo.getCoinsModule().getBag().equals(CoinBagTypeEnum.NONE)) {
                        confirmDialog.setNegativeButton(R.string.coins, v1 -> new UnLockOperationCimaWorker(getMContext(), cassiere, true, BagCollectionTypeEnum.COIN).execute());
                    }
                    // Gives the dialog a way out that is not one of the bag buttons, since any of
                    // them may be missing.
                    confirmDialog.activeCloseButton();
                    confirmDialog.show();
                    break;
                }
                case R.id.btCollectVerification: {
                    OperationGloryLogger.getInstance(getMContext()).writeLog(cassiere, "Verifica uscite");
                    // Only the Glory status check ever makes this button visible, so this path
                    // assumes a GloryConfiguration.
                    new CollectVerificationWorker(getMContext()).execute();

                    break;
                }
                default:
                    break;
            }
        };
        // Every button shares the listener above; views that are later hidden keep it but cannot
        // be tapped.
        btclose.setOnClickListener(onClickListener);
        btReload.setOnClickListener(onClickListener);
        btReset.setOnClickListener(onClickListener);
        btControllaStato.setOnClickListener(onClickListener);
        btVerifica.setOnClickListener(onClickListener);
        btLock.setOnClickListener(onClickListener);
        btLockBag.setOnClickListener(onClickListener);

        btLock.setTag(false);

        // Title text is built from the description of the configured drawer model.
        txtTitle.setText(getString(R.string.functionDrawer, configuration.getModelloCassetto().getDescrizione()));

        // Per-model layout: hides unsupported actions and, for models with a status query, fills
        // the labels at once; models not listed keep the layout defaults.
        switch (configuration.getModelloCassetto()) {
            case PAGAMICO: {
                // PAGAMICO keeps only reload and reset.
                btControllaStato.setVisibility(View.GONE);
                btVerifica.setVisibility(View.GONE);
                llStatusDrawer.setVisibility(View.GONE);
                btLock.setVisibility(View.GONE);
                break;
            }
            case GLORY_CI5:
            case GLORY_CI10: {
                // Starts the status query immediately so labDevid1, labDevid2 and btVerifica
                // reflect the drawer when the dialog opens.
                new CheckStatusCassettoWorkerGlory(getMContext()).execute();
                // The unlock action is shown only to cashiers allowed to unlock the drawer.
                if (!cassiere.isSbloccaCassetto())
                    btLock.setVisibility(View.GONE);
                break;
            }
            case VNE: {
                new CheckStatusCassettoAutomaticWorker(getMContext()).execute();
                if (!cassiere.isSbloccaCassetto())
                    btLock.setVisibility(View.GONE);
                break;
            }
            case CIMA: {
                llStatusDrawer.setVisibility(View.GONE);
                // Made visible first and hidden afterwards if the cashier lacks permission, so the
                // permission check has the last word.
                btLock.setVisibility(View.VISIBLE);
                btLock.setText(R.string.sbloccaDrawer);
                if (!cassiere.isSbloccaCassetto())
                    btLock.setVisibility(View.GONE);
                btReload.setVisibility(View.GONE);
                // Loads deviceInfo, which decides whether btLockBag appears.
                new CheckStatusCassettoWorkerCima(getMContext()).execute();
                break;
            }
            case SAFE_MONEY: {
                btVerifica.setVisibility(View.GONE);
                // SAFE_MONEY keeps reload, reset and status; its status is shown by its own
                // worker, not by these labels.
                llStatusDrawer.setVisibility(View.GONE);
                btLock.setVisibility(View.GONE);
                break;
            }
            case CASHMATIC: {
                // CASHMATIC is left with reset only.
                btReload.setVisibility(View.GONE);
                btControllaStato.setVisibility(View.GONE);
                btVerifica.setVisibility(View.GONE);
                llStatusDrawer.setVisibility(View.GONE);
                btLock.setVisibility(View.GONE);
                break;
            }
        }

        // Runs after all per-model visibility changes, on the same grid that holds the buttons.
        MobiposController.RemoveFunctionByGrid(gridFunction);
    }

    @Override
    protected void bindView() {
        // Maps every view field from the layout inflated in onCreate; onCreate and the workers use
        // these fields without null checks.
        gridFunction = findViewById(R.id.gridFunction);
        btclose = findViewById(R.id.close_reg_dialog);
        btReload = findViewById(R.id.btnReloadFcc);
        txtTitle = findViewById(R.id.txtTitle);
        btReset = findViewById(R.id.btnReset);
        btLock = findViewById(R.id.btLockCash);
        llStatusDrawer = findViewById(R.id.llStatusDrawer);
        btLockBag = findViewById(R.id.btLockBag);
        btControllaStato = findViewById(R.id.btCheckStatus);
        btVerifica = findViewById(R.id.btCollectVerification);
        labDevid1 = findViewById(R.id.chkStatusDevid1);
        labDevid2 = findViewById(R.id.chkStatusDevid2);
    }

    /**
     * Sends a SafeMoney control command; the worker reports 200 for a done command.
     */
    private void operationSafeMoney(OperationSafeMoneyWorker.OperationSafeMoney operation) {
        // The worker reports back through a callback with a numeric code and a message; only the
        // code decides success.
        new OperationSafeMoneyWorker(getMContext(), (SafeMoneyConfiguration) configuration, operation, (code, message) -> {
            if (code == 200)
                MessageController.generateMessage(getMContext(), DialogType.SUCCESS, R.string.operationSuccess);
            else
                MessageController.generateMessage(getMContext(), DialogType.ERROR, getMContext().getString(R.string.erroGenericDrawer, code));
        }).execute();
    }

    /**
     * Unlocks one Glory drawer: device 1 is the banknote drawer and 2 the coin drawer. The
     * progress dialog appears on UpdateData and goes away on either outcome, and closing the
     * result dialog runs a new status check so the labels show the new lock state.
     */
    private void unLockOperation(int device) {
        // Both dialogs are created up front so the callbacks below can reuse them; they are shown
        // only when the worker calls back.
        CustomProgressDialog pd = new CustomProgressDialog(getMContext());
        CustomDialog customDialog = new CustomDialog(getMContext());
        // Refresh runs on any dismissal of the result dialog, after success or error alike.
        customDialog.setOnDismissListener(dialog -> new CheckStatusCassettoWorkerGlory(getMContext()).execute());
        UnLockOLockCassettoWorker worker = new UnLockOLockCassettoWorker(getMContext(), device, true, new IOperationDrawer.InterfaceUnLockGlory() {
            @Override
            public void CompleteOperation() {
                customDialog.setTitle(R.string.completed);
                customDialog.setSubtitle(R.string.operationSuccess);
                customDialog.setType(DialogType.SUCCESS);
                // Logs only on success; the failure callback writes no log line.
                OperationGloryLogger.getInstance(getMContext()).writeLog(cassiere, "Sblocco cassetto " + (device == 1 ? "BANCONOTE" : "MONETE"));
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
                customDialog.show();
            }

            @Override
            public void ErrorOperation(final String error, final boolean Valuta) {
                // The failure dialog uses fixed strings; the error text passed to this callback is
                // not shown.
                customDialog.setTitle(R.string.error);
                customDialog.setType(DialogType.WARNING);
                customDialog.setSubtitle(R.string.operationError);
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
                customDialog.show();
            }

            @Override
            public void UpdateData() {
                // Progress is shown only when the worker calls UpdateData; if it never does, the
                // dismiss checks in the other callbacks simply find it not showing.
                pd.setTitle(R.string.waiting);
                pd.setMessage(R.string.drawerStatusLoading);
                pd.show();
            }
        });
        worker.execute();
    }

    /**
     * Reads CIMA device info and stores it in the outer deviceInfo. On success it may reveal
     * btLockBag, while an auth error or other status code shows a warning popup instead.
     */
    class CheckStatusCassettoWorkerCima extends AsyncTask<Void, Void, ApiResponse<DefaultResponse>> {
        private CimaDrawer cashRegister;
        private final Context mContext;
        private CustomProgressDialog pd;

        public CheckStatusCassettoWorkerCima(Context context) {
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.drawerStatusLoading);
            pd.show();
            // The CimaDrawer client is built on the UI thread before the background call, using
            // the drawer IP, the cashier id as a string and the configured password.
            cashRegister = new CimaDrawer(mContext, configuration.getIp(), String.valueOf(cassiere.getId()), configuration.getPassword());
        }

        @Override
        protected ApiResponse<DefaultResponse> doInBackground(Void... voids) {
            try {
                // Any exception becomes null, which onPostExecute reports as errorLoadResponse.
                return cashRegister.getDeviceInfo();
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(ApiResponse<DefaultResponse> response) {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            if (response != null) {
                // The raw status code is mapped to a CodeReponse value; only SUCCES carries a
                // DeviceInfoResponse.
                switch (DefinationProtocol.CodeReponse.getCode(response.getStatusCode())) {
                    case SUCCES: {
                        DeviceInfoResponse deviceInfo = (DeviceInfoResponse) response.getData();
                        // Kept on the outer dialog so the btLockBag branch of the click listener
                        // can choose its buttons.
                        DrawerFeaturesDialog.this.deviceInfo = deviceInfo.getDevice();
                        // Same rule as the bag dialog: show the button if either the banknote or
                        // the coin bag is not NONE.
                        if (!DrawerFeaturesDialog.this.deviceInfo.getBanknotesModule().getBag().equals(BanknoteBagTypeEnum.NONE) || !DrawerFeaturesDialog.this.deviceInfo.getCoinsModule().getBag().equals(CoinBagTypeEnum.NONE))
                            btLockBag.setVisibility(View.VISIBLE);
                        break;
                    }
                    case AUTH_REQUIRED:
                        MessageController.generateMessage(mContext, DialogType.WARNING, R.string.errorAuth);
                        break;
                    default:
                        // Other codes show the exception text carried in the response data.
                        MessageController.generateMessage(mContext, DialogType.WARNING, mContext.getResources().getString(R.string.errorGenericMsg, response.getData().getException()));
                        break;
                }
            } else
                MessageController.generateMessage(mContext, DialogType.WARNING, R.string.errorLoadResponse);
        }
    }

    /**
     * Reads the Glory drawer state inside one session and writes it to the two labels. It also
     * decides whether the verification button is visible, and on success records that choice in a
     * saved preference.
     */
    class CheckStatusCassettoWorkerGlory extends AsyncTask<Void, Void, GloryStatusResponse> {
        private final Context mContext;
        private CustomProgressDialog pd;
        private GloryCashRegister cashRegister;

        public CheckStatusCassettoWorkerGlory(Context context) {
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.drawerStatusLoading);
            pd.show();
            // The register is fetched by IP on the UI thread; the requests themselves are sent in
            // doInBackground.
            cashRegister = GloryCashRegister.getIstance(configuration.getIp());
        }

        @Override
        protected GloryStatusResponse doInBackground(Void... voids) {

            try {
                // The session is opened with the device id and the Glory username and password;
                // the cast assumes a Glory model.
                cashRegister.sendData(new GloryOpenSessionRequest(Utils.getDeviceId(mContext), ((GloryConfiguration) configuration).getUsername(), configuration.getPassword()));

                GloryStatusRequest request = new GloryStatusRequest(Utils.getDeviceId(mContext), 1, 1);

                // Status is read between open and close session. An exception from any send,
                // including the close, returns null, which onPostExecute shows as no response.
                GloryStatusResponse gloryStatusResponse = (GloryStatusResponse) cashRegister.sendData(request);
                // The request is logged after it has been sent, so a failed send leaves no request
                // line in the log.
                GloryLogger.getInstance(mContext).writeLog(cassiere, "GLORY REQUEST : " + request.getBodySoap());
                cashRegister.sendData(new GloryCloseSessionRequest(Utils.getDeviceId(mContext)));
                return gloryStatusResponse;

            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(GloryStatusResponse response) {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            if (response != null) {
                // Both the full response and, in the else branch, a null response are logged so
                // every check leaves a trace.
                GloryLogger.getInstance(mContext).writeLog(cassiere, "GLORY RESPONSE : " + response.getFullResponse());
                int codErr = response.getResult();
                switch (codErr) {
                    // Result 0 is the only code that fills the labels with device states.
                    case 0: {

                        // btVerifica shows only for a non-empty denomination list; the preference
                        // is written only in the else branch, and there it is always true.
                        if (response.getDenominationsVerify() == null || response.getDenominationsVerify().isEmpty()) {
                            btVerifica.setVisibility(View.GONE);
                        } else {
                            Utils.SavePreference("check_glory_verify", response.getDenominationsVerify() != null && !response.getDenominationsVerify().isEmpty(), mContext);
                            btVerifica.setVisibility(View.VISIBLE);
                        }

                        // Device 1 goes to the banknote line and device 2 to the coin line, each
                        // state text produced by CassettoController.traduceStateDeviceGlory.
                        labDevid1.setText(getString(R.string.drawerBanknote, CassettoController.traduceStateDeviceGlory(response.getDevice1Status())));
                        labDevid2.setText(getString(R.string.drawerCoins, CassettoController.traduceStateDeviceGlory(response.getDevice2Status())));
                        break;
                    }
                    // Codes 20 to 22 show the session error text; every other non-zero code shows
                    // the generic response error.
                    case 20:
                    case 21:
                    case 22: {
                        labDevid1.setText(R.string.errorSession);
                        labDevid2.setText(R.string.errorDrawerResett);
                        break;
                    }
                    default: {
                        labDevid1.setText(R.string.errorResponse);
                        labDevid2.setText(R.string.errorDrawerResett);
                        break;
                    }
                }

            } else {
                GloryLogger.getInstance(mContext).writeLog(cassiere, "GLORY RESPONSE : " + null);
                labDevid1.setText(R.string.errorResponse);
                labDevid2.setText(R.string.noResponse);
            }
        }
    }

    /**
     * Reads the VNE drawer state and reports the recycler on the first label and the hopper on the
     * second, each as ok or error with its message.
     */
    class CheckStatusCassettoAutomaticWorker extends AsyncTask<Void, Void, AcResStato> {

        private final Context mContext;
        private final AutomaticCash cash;
        private CustomProgressDialog pd;

        public CheckStatusCassettoAutomaticWorker(Context mContext) {
            this.mContext = mContext;
            // The AutomaticCash client is built in the constructor, that is on the thread that
            // creates the worker, not in onPreExecute.
            cash = new AutomaticCash(configuration.getIp());
        }

        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.checkDrawer);
            if (!pd.isShowing())
                pd.show();
        }

        @Override
        protected AcResStato doInBackground(Void... params) {
            try {
                // The state is requested under the cashier's name; an exception is printed and
                // turned into null.
                return cash.statoCassetto(cassiere.getNominativo());
            } catch (Exception er) {
                er.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(AcResStato stato) {
            if (pd != null && pd.isShowing())
                pd.dismiss();
            if (stato != null) {
                Hopper hopper = stato.getHopper();
                Ricilatore ricilatore = stato.getRicilatore();
                AutomaticCashLogger.getInstance(mContext).writeLog(cassiere, "AutomaticCash - Stato : " + stato.getMess());
                // A recycler state other than 0 shows its message as an error; 0 shows the ok
                // text.
                if (ricilatore.getStato() != 0)
                    labDevid1.setText(mContext.getString(R.string.recycleError, ricilatore.getMessagioStato()));
                else
                    labDevid1.setText(mContext.getString(R.string.recycleOk));

                if (hopper.getStato() != 0)
                    labDevid2.setText(mContext.getString(R.string.hopperError, hopper.getMessagioStato()));
                else
                    labDevid2.setText(mContext.getString(R.string.hopperOk));

                // The null branch hides labDevid2, so a later successful check must make it
                // visible again.
                labDevid2.setVisibility(View.VISIBLE);
            } else {
                AutomaticCashLogger.getInstance(mContext).writeLog(cassiere, "AutomaticCash - Stato : " + null);
                // On failure only the first label carries the error, since the second is hidden.
                labDevid1.setText(R.string.errorReadResponse);
                labDevid2.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Opens the VNE door or module chosen by option (1 primary, 2 secondary) and pops up a success
     * or error message.
     */
    class OpenDoorAutomatiCash extends AsyncTask<Void, Void, ACBasicResponse> {
        private final int option;
        private final Context mContext;
        private final AutomaticCash cash;
        private CustomProgressDialog pd;

        public OpenDoorAutomatiCash(Context mContext, int option) {
            this.option = option;
            this.mContext = mContext;
            cash = new AutomaticCash(configuration.getIp());
        }

        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loadingSbloccaDrawer);
            if (!pd.isShowing())
                pd.show();
        }

        @Override
        protected ACBasicResponse doInBackground(Void... params) {
            try {
                return cash.sbloccaPorta(cassiere.getNominativo(), option);
            } catch (Exception er) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(ACBasicResponse response) {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            if (response != null) {
                AutomaticCashLogger.getInstance(mContext).writeLog(cassiere, "AutomaticCash - OpenDoor : " + response.toString());
                // Only req_status 1 counts as success; otherwise the device message is passed
                // through ACTraduce.traudceMess before display.
                if (response.getReq_status() == 1) {
                    MessageController.generateMessage(mContext, DialogType.SUCCESS, R.string.operationSuccess);
                } else {
                    MessageController.generateMessage(mContext, DialogType.ERROR, mContext.getString(R.string.erroGenericDrawerStr, ACTraduce.traudceMess(response.getMess())));
                }

            } else {
                AutomaticCashLogger.getInstance(mContext).writeLog(cassiere, "AutomaticCash - OpenDoor : " + null);
                MessageController.generateMessage(mContext, DialogType.ERROR, mContext.getString(R.string.errorResponse));
            }
        }
    }

    /**
     * Restarts (option 1) or powers off (any other option) the VNE kiosk and reports the outcome
     * in a popup.
     */
    class PowerControlAutomaticCash extends AsyncTask<Void, Void, ACBasicResponse> {
        private final int option;
        private final Context mContext;
        private final AutomaticCash cash;
        private CustomProgressDialog pd;

        public PowerControlAutomaticCash(Context mContext, int option) {
            this.mContext = mContext;
            this.option = option;
            cash = new AutomaticCash(configuration.getIp());
        }

        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            // Progress text follows the same option split as the command: 1 shows the reload text,
            // anything else the power-off text.
            pd.setMessage(option == 1 ? R.string.drawerReloadLoading : R.string.drawerPoweOffLoading);
            if (!pd.isShowing())
                pd.show();
        }

        @Override
        protected ACBasicResponse doInBackground(Void... params) {
            try {
                ACBasicResponse responseBasic;
                // 1 restarts the kiosk, any other value powers it off
                if (option == 1)
                    responseBasic = cash.riavvia("KIOSK");
                else
                    responseBasic = cash.spegnimento("KIOSK");
                // After an accepted command the task waits 2000 ms before returning, keeping the
                // progress dialog up that long; a rejected command returns at once.
                if (responseBasic.getReq_status() == 1)
                    Thread.sleep(2000);
                return responseBasic;
            } catch (Exception er) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(ACBasicResponse response) {
            if (pd != null && pd.isShowing())
                pd.dismiss();
            if (response != null) {
                AutomaticCashLogger.getInstance(mContext).writeLog(cassiere, "AutomaticCash - Spegnimento/Riavvio : " + response.toString());
                if (response.getReq_status() == 1) {
                    MessageController.generateMessage(mContext, DialogType.SUCCESS, R.string.operationSuccess);
                } else
                    MessageController.generateMessage(mContext, DialogType.ERROR, mContext.getString(R.string.erroGenericDrawerStr, ACTraduce.traudceMess(response.getMess())));
            } else {
                AutomaticCashLogger.getInstance(mContext).writeLog(cassiere, "AutomaticCash - Spegnimento/Riavvio : " + null);
                MessageController.generateMessage(mContext, DialogType.ERROR, mContext.getString(R.string.errorResponse));
            }
        }
    }

    /**
     * Sends a Glory power-control command, for example POWER_CONTROL_REBOOT from the reload
     * button, while the device is occupied, then waits 3 s before reporting.
     */
    class PowerControl extends AsyncTask<Void, Void, GloryResponse> {
        private final Context mContext;
        private final int option;
        private CustomProgressDialog pd;
        private GloryCashRegister cashRegister;

        public PowerControl(Context mContext, int option) {
            this.mContext = mContext;
            this.option = option;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.drawerReloadLoading);
            pd.show();
            cashRegister = GloryCashRegister.getIstance(configuration.getIp());
        }

        @Override
        protected GloryResponse doInBackground(Void... voids) {
            try {
                cashRegister.sendData(new GloryOpenSessionRequest(Utils.getDeviceId(mContext), ((GloryConfiguration) configuration).getUsername(), configuration.getPassword()));
                GloryOccupyResponse occupyResponse;
                // Occupy result 0 or 4, or a null response, lets the command go ahead; any other
                // result closes the session and returns the occupy response itself.
                occupyResponse = (GloryOccupyResponse) cashRegister.sendData(new GloryOccupyRequest(Utils.getDeviceId(mContext)));
                if (occupyResponse != null && occupyResponse.getResult() != 0
                        && occupyResponse.getResult() != 4) {
                    cashRegister.sendData(new GloryCloseSessionRequest(Utils.getDeviceId(mContext)));
                    return occupyResponse;
                }
                // The command carries the option given to the constructor, so a retry repeats the
                // same command.
                GloryPowerControlRequest powerControlRequest = new GloryPowerControlRequest(Utils.getDeviceId(mContext), option);
                GloryLogger.getInstance(mContext).writeLog(cassiere, "GLORY REQUEST : " + powerControlRequest.getBodySoap());
                GloryPowerControlResponse powerControlResponse = (GloryPowerControlResponse) cashRegister.sendData(powerControlRequest);
                // Release comes before close session, the reverse of occupy and open.
                cashRegister.sendData(new GloryReleaseRequest(Utils.getDeviceId(mContext)));
                cashRegister.sendData(new GloryCloseSessionRequest(Utils.getDeviceId(mContext)));
                // Waits 3000 ms after the session is closed, so success is reported no earlier
                // than that.
                Thread.sleep(3000);
                return powerControlResponse;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(GloryResponse result) {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            if (result != null) {
                GloryLogger.getInstance(mContext).writeLog(cassiere, "GLORY RESPONSE : " + result.getFullResponse());
                // The runtime type tells which step ended the task: an occupy response means the
                // command was never sent.
                if (result instanceof GloryOccupyResponse) {
                    int codErr = result.getResult();
                    switch (codErr) {
                        case 3:
                        case 4:
                        // The retry starts a new PowerControl with the same option, which runs the
                        // whole open/occupy/command sequence again.
                        case 17: { // drawer busy: offer a retry
                            ConfirmDialog dialog = new ConfirmDialog(mContext, R.string.warning, R.string.drawerBusy);
                            dialog.setPositiveButton(R.string.retry, v -> {
                                PowerControl collect = new PowerControl(getMContext(), option);
                                collect.execute();
                            });
                            dialog.setNegativeButton(R.string.cancel, null);
                            dialog.show();
                            break;
                        }
                        case 20:
                        case 21:
                        case 22: {
                            labDevid1.setText(R.string.errorSession);
                            labDevid2.setText(R.string.errorDrawerResett);
                            break;
                        }
                        default: {
                            labDevid1.setText(R.string.errorResponse);
                            labDevid2.setText(R.string.errorDrawerResett);
                            break;
                        }
                    }
                } else if (result instanceof GloryPowerControlResponse) {
                    int codErr = result.getResult();
                    switch (codErr) {
                        // Only result 0 shows the success popup; error codes write to the status
                        // labels instead of a popup.
                        case 0: {
                            MessageController.generateMessage(mContext, DialogType.SUCCESS, R.string.drawerLoaderComplete);
                            break;
                        }
                        case 20:
                        case 21:
                        case 22: {
                            labDevid1.setText(R.string.errorSession);
                            labDevid2.setText(R.string.errorDrawerResett);
                            break;
                        }
                        default: {
                            labDevid1.setText(R.string.errorResponse);
                            labDevid2.setText(R.string.errorDrawerResett);
                            break;
                        }
                    }
                }
            } else {
                GloryLogger.getInstance(mContext).writeLog(cassiere, "GLORY RESPONSE : " + null);
                // A null result means an exception was thrown somewhere in the sequence; it is
                // reported as a request error.
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.errorRequest);
            }
        }

    }

    /**
     * Runs the Glory collect used by the verification button, then on success offers to restart
     * the app. A null result closes this dialog.
     */
    class CollectVerificationWorker extends AsyncTask<Void, Void, GloryResponse> {
        private final Context mContext;
        private CustomProgressDialog pd;
        private GloryCashRegister cashRegister;

        public CollectVerificationWorker(Context context) {
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.drawerCheckOutLoading);
            pd.show();
            cashRegister = GloryCashRegister.getIstance(configuration.getIp());
        }

        @Override
        protected GloryResponse doInBackground(Void... voids) {
            try {

                cashRegister.sendData(new GloryOpenSessionRequest(Utils.getDeviceId(mContext), ((GloryConfiguration) configuration).getUsername(), configuration.getPassword()));
                GloryOccupyResponse occupyResponse;
                occupyResponse = (GloryOccupyResponse) cashRegister.sendData(new GloryOccupyRequest(Utils.getDeviceId(mContext)));
                // Same occupy gate as PowerControl: continue on 0, 4 or null, otherwise close the
                // session and hand the occupy response back.
                if (occupyResponse != null && occupyResponse.getResult() != 0
                        && occupyResponse.getResult() != 4) {
                    cashRegister.sendData(new GloryCloseSessionRequest(Utils.getDeviceId(mContext)));
                    return occupyResponse;
                }
                GloryCollectRequest collect = new GloryCollectRequest(Utils.getDeviceId(mContext), 1);
                GloryLogger.getInstance(mContext).writeLog(cassiere, "GLORY REQUEST : " + collect.getBodySoap());
                // The collect is sent with the same device id and argument 1 as the request logged
                // just above.
                GloryCollectResponse collectResponse = (GloryCollectResponse) cashRegister.sendData(new GloryCollectRequest(Utils.getDeviceId(mContext), 1));
                // Release and close follow the collect in the same order as the other Glory
                // workers.
                cashRegister.sendData(new GloryReleaseRequest(Utils.getDeviceId(mContext)));
                cashRegister.sendData(new GloryCloseSessionRequest(Utils.getDeviceId(mContext)));
                return collectResponse;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(GloryResponse result) {

            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            if (result != null) {
                GloryLogger.getInstance(mContext).writeLog(cassiere, "GLORY RESPONSE : " + result.getFullResponse());
                if (result instanceof GloryOccupyResponse) {
                    int codErr = result.getResult();
                    switch (codErr) {
                        case 3:
                        case 4:
                        case 17: { // drawer busy: offer a retry
                            ConfirmDialog dialog = new ConfirmDialog(mContext, R.string.warning, R.string.drawerBusy);
                            dialog.setPositiveButton(R.string.retry, v -> {
                                CollectVerificationWorker collect = new CollectVerificationWorker(getMContext());
                                collect.execute();
                            });
                            // Unlike PowerControl, cancel here dismisses the busy dialog
                            // explicitly.
                            dialog.setNegativeButton(R.string.cancel, v -> dialog.dismiss());
                            dialog.show();
                            break;
                        }
                        case 20:
                        case 21:
                        case 22: {
                            labDevid1.setText(R.string.errorSession);
                            labDevid2.setText(R.string.errorDrawerResett);
                            break;
                        }
                        default: {
                            labDevid1.setText(R.string.errorResponse);
                            labDevid2.setText(R.string.errorDrawerResett);
                            break;
                        }
                    }
                } else if (result instanceof GloryCollectResponse) {
                    int codErr = result.getResult();
                    switch (codErr) {
                        case 0: {
                            // Success leads only to an app restart prompt; the dialog has just the
                            // reload button.
                            ConfirmDialog dialog = new ConfirmDialog(mContext, R.string.completed, R.string.appReload);
                            dialog.setPositiveButton(R.string.reload, v -> {
                                Intent mStartActivity = new Intent(mContext, SplashScreen.class);
                                // CLEAR_TOP with NEW_TASK starts SplashScreen on top of a cleared
                                // stack before the process is ended by the next two calls.
                                mStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(mStartActivity);
                                System.exit(0);
                                android.os.Process.killProcess(android.os.Process.myPid());
                                dismiss();
                            });
                            dialog.show();
                            break;
                        }
                        case 20:
                        case 21:
                        case 22: {
                            labDevid1.setText(R.string.errorSession);
                            labDevid2.setText(R.string.errorDrawerResett);
                            break;
                        }
                        default: {
                            labDevid1.setText(R.string.errorResponse);
                            labDevid2.setText(R.string.errorDrawerResett);
                            break;
                        }
                    }
                }
            } else {
                GloryLogger.getInstance(mContext).writeLog(cassiere, "GLORY RESPONSE : " + null);
                // When the collect sequence threw, the features dialog is closed with no message;
                // only the log records the null response.
                dismiss();
            }
        }
    }

    /**
     * Sends a reboot command to the PagAmico drawer and shows success or a communication error;
     * success means only that riavvia did not throw.
     */
    public class LaunchRiavviaPagamicoWorker extends AsyncTask<Void, Void, Boolean> {

        private final Context mContext;
        private final PagAmico pagaAmico;
        private CustomProgressDialog pd;

        public LaunchRiavviaPagamicoWorker(Context mContext) {
            this.mContext = mContext;
            // The PagAmico client is built in the constructor with the drawer IP and the shared
            // PagAmico logger.
            pagaAmico = new PagAmico(configuration.getIp(), PagaAmicoLogger.getInstance(mContext));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.drawerReloadLoading);
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                PagaAmicoLogger.getInstance(mContext).writeLog(cassiere, "SEND RIAVVIA ");
                pagaAmico.riavvia();
                return true;
            } catch (Exception er) {
                er.printStackTrace();
                PagaAmicoLogger.getInstance(mContext).writeLog(cassiere, "SEND RIAVVIA | EXCEPTION " + er.getMessage());
                // On failure the client is disconnected before returning false.
                pagaAmico.disconnect();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean response) {
            if (pd != null && pd.isShowing())
                pd.dismiss();
            // doInBackground only ever returns true or false.
            if (response) {
                MessageController.generateMessage(mContext, DialogType.SUCCESS, R.string.operationSuccess);
            } else {
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.errorCommuncation);
            }

        }
    }

    /**
     * Resets a Glory drawer with the same open/occupy/command/release/close sequence. Busy codes
     * offer a retry, and success starts a fresh status check.
     */
    class ResetOperationWorker extends AsyncTask<Void, Void, GloryResponse> {
        private final Context mContext;
        private CustomProgressDialog pd;
        private GloryCashRegister cashRegister;

        public ResetOperationWorker(Context context) {
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.drawerResetLoading);
            pd.show();
            cashRegister = GloryCashRegister.getIstance(configuration.getIp());
        }

        @Override
        protected GloryResponse doInBackground(Void... voids) {
            try {
                cashRegister.sendData(new GloryOpenSessionRequest(Utils.getDeviceId(mContext), ((GloryConfiguration) configuration).getUsername(), configuration.getPassword()));
                GloryOccupyResponse occupyResponse;
                occupyResponse = (GloryOccupyResponse) cashRegister.sendData(new GloryOccupyRequest(Utils.getDeviceId(mContext)));
                if (occupyResponse != null && occupyResponse.getResult() != 0
                        && occupyResponse.getResult() != 4) {
                    cashRegister.sendData(new GloryCloseSessionRequest(Utils.getDeviceId(mContext)));
                    // An occupy result other than 0 or 4 skips the reset; the session is still
                    // closed before returning.
                    return occupyResponse;
                }
                GloryResetRequest resetRequest = new GloryResetRequest(Utils.getDeviceId(mContext));
                // As in the other Glory workers the request body is logged before it is sent.
                GloryLogger.getInstance(mContext).writeLog(cassiere, "GLORY REQUEST : " + resetRequest.getBodySoap());
                GloryResetResponse resetResponse = (GloryResetResponse) cashRegister.sendData(resetRequest);
                cashRegister.sendData(new GloryReleaseRequest(Utils.getDeviceId(mContext)));
                cashRegister.sendData(new GloryCloseSessionRequest(Utils.getDeviceId(mContext)));
                return resetResponse;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(GloryResponse result) {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            if (result != null) {
                GloryLogger.getInstance(mContext).writeLog(cassiere, "GLORY RESPONSE : " + result.getFullResponse());
                if (result instanceof GloryOccupyResponse) {
                    int codErr = result.getResult();
                    switch (codErr) {
                        case 3:
                        case 4:
                        case 17: { // drawer busy: offer a retry
                            ConfirmDialog dialog = new ConfirmDialog(mContext, R.string.warning, R.string.drawerBusy);
                            dialog.setPositiveButton(R.string.retry, v -> {
                                ResetOperationWorker resetOperationWorker = new ResetOperationWorker(getMContext());
                                resetOperationWorker.execute();
                            });
                            dialog.setNegativeButton(R.string.cancel, v -> dialog.dismiss());
                            dialog.show();
                            break;
                        }
                        case 20:
                        case 21:
                        case 22: {
                            labDevid1.setText(R.string.errorSession);
                            labDevid2.setText(R.string.errorDrawerResett);
                            break;
                        }
                        default: {
                            labDevid1.setText(R.string.errorResponse);
                            labDevid2.setText(R.string.errorDrawerResett);
                            break;
                        }
                    }
                } else if (result instanceof GloryResetResponse) {
                    // The reset response is checked again for the busy codes 3, 4 and 17, so the
                    // retry is offered whether occupy or reset reported busy.
                    int codErr = result.getResult();
                    switch (codErr) {
                        case 3:
                        case 4:
                        case 17: { // drawer busy: offer a retry
                            ConfirmDialog dialog = new ConfirmDialog(mContext, R.string.warning, R.string.drawerBusy);
                            dialog.setPositiveButton(R.string.retry, v -> {
                                ResetOperationWorker resetOperationWorker = new ResetOperationWorker(getMContext());
                                resetOperationWorker.execute();
                            });
                            dialog.setNegativeButton(R.string.cancel, v -> dialog.dismiss());
                            dialog.show();
                            break;
                        }
                        case 20:
                        case 21:
                        case 22: {
                            labDevid1.setText(R.string.errorSession);
                            labDevid2.setText(R.string.errorDrawerResett);
                            break;
                        }
                        case 0: {
                            // Result 0 refreshes the labels through a new status check instead of
                            // showing a popup.
                            CheckStatusCassettoWorkerGlory checkStatusCassettoWorkerGlory = new CheckStatusCassettoWorkerGlory(getMContext());
                            checkStatusCassettoWorkerGlory.execute();
                            break;
                        }
                        default: {
                            labDevid1.setText(R.string.errorResponse);
                            labDevid2.setText(R.string.errorDrawerResett);
                            break;
                        }
                    }
                }
            } else {
                GloryLogger.getInstance(mContext).writeLog(cassiere, "GLORY RESPONSE : " + null);
                // Reported as a request error, as in PowerControl.
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.errorRequest);
            }
        }
    }

    /**
     * Resets the PagAmico drawer with three commands in a fixed order, 200 ms apart, then shows a
     * reset success or error popup.
     */
    class ResetOperationPagAmicoWorker extends AsyncTask<Void, Void, Boolean> {

        private final Context mContext;
        private CustomProgressDialog pd;
        private PagAmico cashRegister;

        public ResetOperationPagAmicoWorker(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.drawerResetLoading);
            pd.show();
            // The client is created on the UI thread in onPreExecute and used from doInBackground.
            cashRegister = new PagAmico(configuration.getIp(), PagaAmicoLogger.getInstance(mContext));
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Order is annulloPagamento, then completaInserimento, then cancellaMonitor; an
                // exception at any step skips the rest, disconnects and returns false.
                cashRegister.annulloPagamento();
                Thread.sleep(200);
                cashRegister.completaInserimento();
                Thread.sleep(200);
                cashRegister.cancellaMonitor();
                // The log line is written only after all three commands returned.
                PagaAmicoLogger.getInstance(mContext).writeLog(cassiere, "Effettuato reset");
                return true;
            } catch (Exception e) {
                cashRegister.disconnect();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            // result is always true or false, as doInBackground has no null return.
            if (result) {
                MessageController.generateMessage(mContext, DialogType.SUCCESS, R.string.resetCompleted);
            } else {
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.resetError);
            }
        }
    }
}
