/*
 * Unlocks either a bag or the cassette of the CIMA drawer on a background thread while a progress
 * dialog is shown. The configuration comes from MobiPOSApplication.getPc, and the CimaDrawer is
 * built with the cashier's id. doInBackground logs which unit is being unlocked. It then calls
 * unLockBag with the given collection type when isBag is set, and unLockCassette otherwise; any
 * exception yields null. onPostExecute dismisses the dialog, logs the response and maps its status
 * code to an auth error, a success or an unlock error, with null shown as a communication error.
 */
package it.brasabex.mobipos.workers.drawers.cima;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.cimalibrary.evalue.BagCollectionTypeEnum;
import it.brasabex.cimalibrary.model.response.DefaultResponse;
import it.brasabex.cimalibrary.protocol.ApiResponse;
import it.brasabex.cimalibrary.protocol.CimaDrawer;
import it.brasabex.cimalibrary.protocol.DefinationProtocol;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.drawer.CimaLogger;
import it.brasabex.mobipos.models.configurazione.drawer.CimaConfiguration;
import it.brasabex.mobipos.models.users.Cassiere;

public class UnLockOperationCimaWorker extends AsyncTask<Void, Void, ApiResponse<DefaultResponse>> {
    private final Context mContext;
    private final Cassiere cassiere;
    private final CimaDrawer cashRegister;
    private final CimaConfiguration configuration;
    private final boolean isBag;
    private final BagCollectionTypeEnum bagCollectionTypeEnum;

    private CustomProgressDialog pd;

    public UnLockOperationCimaWorker(Context context, Cassiere cassiere) {
        // This constructor unlocks the cassette; the null collection type is never read, because
        // it is used only when isBag is true.
        this(context, cassiere, false, null);
    }

    public UnLockOperationCimaWorker(Context context, Cassiere cassiere, boolean isBag, BagCollectionTypeEnum bagCollectionTypeEnum) {
        mContext = context;
        this.cassiere = cassiere;
        this.isBag = isBag;
        this.bagCollectionTypeEnum = bagCollectionTypeEnum;
        // The cast throws ClassCastException if the cash point's drawer configuration is not a
        // CimaConfiguration.
        configuration = (CimaConfiguration) MobiPOSApplication.getPc(context).getDrawerConfiguration();
        cashRegister = new CimaDrawer(mContext, configuration.getIp(), String.valueOf(cassiere.getId()), configuration.getAppId());
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        // The loading text follows isBag, in the same way that doInBackground chooses between the
        // bag and cassette calls.
        pd.setMessage(isBag ? R.string.loadingClearBag : R.string.loadingClearDraweInsert);
        pd.show();
    }

    @Override
    protected ApiResponse<DefaultResponse> doInBackground(Void... voids) {
        try {
            // The log names the bag collection type only for bag unlocks and uses a fixed label
            // for the cassette.
            CimaLogger.getInstance(mContext).writeLog(cassiere, "Sblocco cassetto " + (isBag ? ("Bag " + bagCollectionTypeEnum) : "Valigia"));
            if (isBag)
                return cashRegister.unLockBag(bagCollectionTypeEnum);
            return cashRegister.unLockCassette();
        } catch (Exception ignored) {
        }
        return null;
    }

    @Override
    protected void onPostExecute(ApiResponse<DefaultResponse> r) {
        if (pd != null && pd.isShowing())
            pd.dismiss();
        CimaLogger.getInstance(mContext).writeLog(cassiere, "CIMA RESPONSE : " + r);
        if (r != null) {
            // The status code is mapped through CodeReponse.getCode; every constant other than
            // AUTH_REQUIRED and SUCCES falls to the unlock error message.
            switch (DefinationProtocol.CodeReponse.getCode(r.getStatusCode())) {
                case AUTH_REQUIRED:
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.errorAuth);
                    break;
                case SUCCES:
                    MessageController.generateMessage(mContext, DialogType.SUCCESS, R.string.operationSuccess);
                    break;
                default:
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.sbloccoError);
            }
        } else
            MessageController.generateMessage(mContext, DialogType.ERROR, R.string.errorCommunicationDrawer);
    }
}
