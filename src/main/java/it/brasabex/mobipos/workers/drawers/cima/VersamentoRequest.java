/*
 * Runs the drawer's versamento operation in the background and reports the outcome to an
 * IDrawerInventory.InventoryDrawerOperation listener. doInBackground starts the operation only
 * when the shared cimaController allows a refill. It passes versamento a callback that, on the UI
 * thread, turns the dialog's first button into a stop control and changes its message; pressing
 * the button submits stopVersamento to the task's own executor. onPostExecute reads a SUCCES
 * response as a RefillOperationStatus: COMPLETED forwards the amount and any counted
 * denominations, while FAULTED and the error codes go to ErrorComunication. A null result is shown
 * through MessageController, using the controller's global status when refill is not allowed.
 */
package it.brasabex.mobipos.workers.drawers.cima;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.cimalibrary.denomination.CashMediaType;
import it.brasabex.cimalibrary.denomination.CimaDenomination;
import it.brasabex.cimalibrary.model.response.DefaultResponse;
import it.brasabex.cimalibrary.model.response.RefillOperationStatus;
import it.brasabex.cimalibrary.protocol.ApiResponse;
import it.brasabex.cimalibrary.protocol.CimaDrawer;
import it.brasabex.cimalibrary.protocol.DefinationProtocol;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.drawer.ProgressCustomDialogCassetto;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.drawer.IDrawerInventory;
import it.brasabex.mobipos.loggers.drawer.CimaLogger;
import it.brasabex.mobipos.models.configurazione.drawer.CimaConfiguration;
import it.brasabex.mobipos.models.configurazione.drawer.ItemDenominationStampa;
import it.brasabex.mobipos.models.users.Cassiere;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VersamentoRequest extends AsyncTask<Void, Void, ApiResponse<DefaultResponse>> {
    private final Context mContext;

    private final CimaDrawer cashRegister;

    private final IDrawerInventory.InventoryDrawerOperation inventoryDrawerTrasnferValigia;
    /**
     * This cached pool is used only by the stop button to run stopVersamento, so that drawer call
     * stays off the UI thread.
     */
    private final ExecutorService executor;
    /**
     * Created in onPreExecute and used later from the versamento callback, which can only run
     * after onPreExecute because doInBackground follows it.
     */
    private ProgressCustomDialogCassetto pdc;

    public VersamentoRequest(Context context, CimaConfiguration configuration, Cassiere cassiere, IDrawerInventory.InventoryDrawerOperation inventoryDrawerTrasnferValigia) {
        // The drawer is built from the configuration's IP and app id and the cashier's id; the
        // cashier itself is not kept.
        this(context, new CimaDrawer(context, configuration.getIp(), String.valueOf(cassiere.getId()), configuration.getAppId()), inventoryDrawerTrasnferValigia);
    }

    public VersamentoRequest(Context context, CimaDrawer cimaDrawer, IDrawerInventory.InventoryDrawerOperation inventoryDrawerTrasnferValigia) {
        this.inventoryDrawerTrasnferValigia = inventoryDrawerTrasnferValigia;
        mContext = context;
        this.cashRegister = cimaDrawer;
        this.executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
    }

    @Override
    protected void onPreExecute() {
        pdc = new ProgressCustomDialogCassetto(mContext);
        pdc.setMessage(R.string.loadingRequest);
        pdc.setTitle(R.string.insertBankCoin);
        pdc.show();
    }

    @Override
    protected void onPostExecute(ApiResponse<DefaultResponse> r) {
        if (pdc != null && pdc.isShowing())
            pdc.dismiss();
        // Logged with a null cashier because this task holds no Cassiere.
        CimaLogger.getInstance(mContext).writeLog(null, "CIMA LAUNCH " + r);
        if (r != null) {
            switch (DefinationProtocol.CodeReponse.getCode(r.getStatusCode())) {
                case AUTH_REQUIRED: {
                    // AUTH_REQUIRED reaches the listener as a communication error. The boolean
                    // argument is false for these status-code errors and true only for a FAULTED
                    // refill, and the third argument is always null.
                    inventoryDrawerTrasnferValigia.ErrorComunication(mContext.getString(R.string.errorCommunicationDrawer), false, null);
                }
                break;
                case NOT_READY: {
                    inventoryDrawerTrasnferValigia.ErrorComunication(mContext.getString(R.string.drawerNotReady), false, null);
                }
                break;
                case NOT_FOUND:
                case ERROR:
                    inventoryDrawerTrasnferValigia.ErrorComunication(mContext.getString(R.string.operationError), false, null);
                    break;
                case SUCCES: {
                    RefillOperationStatus refillOperationStatus = (RefillOperationStatus) r.getData();
                    // Only COMPLETED and FAULTED reach the listener; any other refill status ends
                    // without a callback.
                    switch (refillOperationStatus.getStatus()) {
                        case COMPLETED:
                            inventoryDrawerTrasnferValigia.CompleteComunicatoin(refillOperationStatus.getAmount());
                            // The counting list is optional: when it is null or empty,
                            // UpdateFondoCassa is skipped, but the completed amount has already
                            // been reported.
                            if (refillOperationStatus.getCounting() != null && !refillOperationStatus.getCounting().isEmpty()) {
                                ArrayList<ItemDenominationStampa> items = new ArrayList<>();
                                for (CimaDenomination c : refillOperationStatus.getCounting()) {
                                    // Entries whose type value equals CashMediaType.BANKNOTE are
                                    // tagged device1 and all others device2. For example, a
                                    // banknote of value 20 counted 3 times becomes
                                    // ItemDenominationStampa(20.0, 3, "device1").
                                    String device = c.getType().getValue().equals(CashMediaType.BANKNOTE) ? "device1" : "device2";
                                    items.add(new ItemDenominationStampa(c.getValue().doubleValue(), c.getQuantita(), device));
                                }
                                inventoryDrawerTrasnferValigia.UpdateFondoCassa(items);
                            }
                            break;
                        case FAULTED:
                            inventoryDrawerTrasnferValigia.ErrorComunication(mContext.getString(R.string.errorOnCompleteOperation), true, null);
                            break;
                        default:
                            break;
                    }
                }
                break;
                // Status constants not listed above produce neither a listener call nor a message.
                default:
                    break;
            }
        } else {
            // If refill is now disallowed, the global status explains the null result. If refill
            // is allowed, null means versamento returned nothing or threw.
            if (!MobiPOSApplication.cimaController.launchRefill()) {
                switch (MobiPOSApplication.cimaController.getGlobalStatus()) {
                    case BUSY: {
                        MessageController.generateMessage(mContext, DialogType.ERROR, R.string.drawerBusy);
                    }
                    break;
                    case OFFLINE: {
                        MessageController.generateMessage(mContext, DialogType.ERROR, R.string.drawerOffline);
                    }
                    break;
                    default:
                        MessageController.generateMessage(mContext, DialogType.ERROR, R.string.disabledFunctionVersamentpDrawer);
                }
            } else {
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.errorCommunicationDrawer);
            }
        }
    }

    @Override
    protected ApiResponse<DefaultResponse> doInBackground(Void... voids) {
        try {
            // versamento is called only when launchRefill allows it.
            if (MobiPOSApplication.cimaController.launchRefill()) {
                CimaLogger.getInstance(mContext).writeLog(null, "CIMA LAUNCH VERSAMENTO ");
            } else {
                return null;
            }
            // Whenever versamento invokes this callback, the callback moves to the UI thread to
            // put the dialog into its stop state; mContext must be an Activity, or the cast
            // throws.
            return cashRegister.versamento(() -> ((Activity) mContext).runOnUiThread(() -> {
                pdc.setBtOperation1(mContext.getString(R.string.drawerStopOperation), view -> {
                    // The button is disabled before the stop request is submitted, so repeated
                    // taps send no second request; it is enabled again only if stopVersamento
                    // throws.
                    pdc.setBtOperation1Enable(false);
                    executor.submit(() -> {
                        try {
                            cashRegister.stopVersamento();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            ((Activity) mContext).runOnUiThread(() -> pdc.setBtOperation1Enable(true));
                        }
                    });
                });
                pdc.setMessage(R.string.insertMoneyAndCloseOperation);
            }));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception is caught, because both paths inside the try return.
        return null;
    }
}
