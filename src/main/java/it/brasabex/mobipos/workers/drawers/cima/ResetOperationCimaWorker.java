/*
 * Runs a reset of the CIMA cash drawer on a background thread while a progress dialog is shown.
 * The constructor builds a CimaDrawer from the drawer configuration of cash point 0 and the
 * cashier's id. The background step asks the shared cimaController whether a reset may be
 * launched. If it may, the step logs, raises the shared MobiPOSApplication.stopCimaServce flag and
 * calls resetOperation; if not, it calls cancellaPamento and yields null. onPostExecute clears the
 * flag, logs the response and turns its status code, or for a null result the controller state,
 * into a user message.
 */
package it.brasabex.mobipos.workers.drawers.cima;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.cimalibrary.model.response.DefaultResponse;
import it.brasabex.cimalibrary.protocol.ApiResponse;
import it.brasabex.cimalibrary.protocol.CimaDrawer;
import it.brasabex.cimalibrary.protocol.DefinationProtocol;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.drawer.CimaLogger;
import it.brasabex.mobipos.models.configurazione.drawer.CimaConfiguration;
import it.brasabex.mobipos.models.users.Cassiere;

public class ResetOperationCimaWorker extends AsyncTask<Void, Void, ApiResponse<DefaultResponse>> {
    private final CimaDrawer cashRegister;
    private final Cassiere cassiere;
    private final Context mContext;

    private CustomProgressDialog pd;

    public ResetOperationCimaWorker(Context context, Cassiere cassiere) {
        mContext = context;
        this.cassiere = cassiere;
        DBHandler db = DBHandler.getInstance(mContext);
        // The cast throws ClassCastException in the constructor, before the task runs, if cash
        // point 0 holds a drawer configuration other than CimaConfiguration.
        CimaConfiguration configuration = (CimaConfiguration) db.getPuntoCassa(0).getDrawerConfiguration();
        cashRegister = new CimaDrawer(mContext, configuration.getIp(), String.valueOf(cassiere.getId()), configuration.getAppId());
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.drawerResetLoading);
        pd.show();
    }

    @Override
    protected ApiResponse<DefaultResponse> doInBackground(Void... voids) {
        try {
            if (MobiPOSApplication.cimaController.launchReset()) {
                CimaLogger.getInstance(mContext).writeLog(cassiere, "CIMA LAUNCH RESET");
                // The flag is raised before resetOperation, so it stays up for the whole call
                // until onPostExecute lowers it.
                MobiPOSApplication.stopCimaServce = true;
                return cashRegister.resetOperation();
            } else
                cashRegister.cancellaPamento();
        } catch (Exception ignored) {
        }
        // Reached when no reset was launched or when any call threw, because exceptions are
        // swallowed here; onPostExecute tells these cases apart by asking launchReset again.
        return null;
    }

    @Override
    protected void onPostExecute(ApiResponse<DefaultResponse> r) {
        if (pd != null && pd.isShowing())
            pd.dismiss();
        // The flag is lowered on every outcome, including a null result after an exception.
        MobiPOSApplication.stopCimaServce = false;
        CimaLogger.getInstance(mContext).writeLog(cassiere, "CIMA RESPONSE " + r);
        if (r != null) {
            switch (DefinationProtocol.CodeReponse.getCode(r.getStatusCode())) {
                case AUTH_REQUIRED: {
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.errorAuth);
                    break;
                }
                case SUCCES: {
                    MessageController.generateMessage(mContext, DialogType.SUCCESS, R.string.operationSuccess);
                    break;
                }
                default: {
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.resetError);
                }
            }
        } else if (!MobiPOSApplication.cimaController.launchReset()) {
            switch (MobiPOSApplication.cimaController.getGlobalStatus()) {
                case BUSY: {
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.drawerBusy);
                    break;
                }
                case OFFLINE: {
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.drawerOffline);
                    break;
                }
                default:
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.checkDrawerAndReset);
            }
        } else {
            MessageController.generateMessage(mContext, DialogType.ERROR, R.string.errorCommunicationDrawer);
        }
    }
}
