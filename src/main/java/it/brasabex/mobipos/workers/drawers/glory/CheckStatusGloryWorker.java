package it.brasabex.mobipos.workers.drawers.glory;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.eventbus.RefreshUIEvent;
import it.brasabex.gloryandroidmodule.GloryCashRegister;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryStatusRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryStatusResponse;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.CassettoController;
import it.brasabex.mobipos.loggers.drawer.GloryEventLogger;
import it.brasabex.mobipos.models.configurazione.drawer.GloryConfiguration;
import it.brasabex.mobipos.utils.Parameters;
import it.brasabex.utilslibrary.Utils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Reads the Glory drawer status for GloryService once the drawer connects. The first check
 * holds payments back (gloryOnStart) until its answer comes; denominations the drawer asks to
 * verify are posted as event 21 (EVENT_VERIFY_SERVICES_GLORY), as the service does for a status
 * notification.
 */
public class CheckStatusGloryWorker extends AsyncTask<Void, Void, GloryStatusResponse> {
    private final Context mContext;
    private final boolean firstTime;

    public CheckStatusGloryWorker(Context context, boolean firstTime) {
        this.mContext = context;
        this.firstTime = firstTime;
    }

    @Override
    protected void onPreExecute() {
        if (firstTime)
            MobiPOSApplication.gloryOnStart = true;
    }

    @Override
    protected GloryStatusResponse doInBackground(Void... voids) {
        try {
            GloryConfiguration configuration = (GloryConfiguration) MobiPOSApplication.getPc(mContext).getDrawerConfiguration();
            GloryCashRegister cashRegister = GloryCashRegister.getIstance(configuration.getIp());
            // asked in the session the till holds, if any: the drawer connects during a payment,
            // whose session a session opened and closed here would end
            return (GloryStatusResponse) cashRegister.sendData(new GloryStatusRequest(Utils.getDeviceId(mContext), 1, 1));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(GloryStatusResponse response) {
        MobiPOSApplication.gloryOnStart = false;
        GloryEventLogger.getInstance(mContext).writeLog("GLORY SERVICE STATUS : " + (response != null ? response.getFullResponse() : null));
        if (response == null || response.getResult() != 0)
            return;
        boolean verify = response.getDenominationsVerify() != null && !response.getDenominationsVerify().isEmpty();
        Utils.SavePreference("check_glory_verify", verify, mContext);
        if (verify) {
            try {
                JSONObject jsonEvent = new JSONObject();
                JSONObject data = new JSONObject();
                jsonEvent.put("Action", Parameters.ACTION_EVENT_BUS_STATUS_VERIFICATION);
                data.put("Denomination", CassettoController.denominationToJSonArray(response.getDenominationsVerify()));
                jsonEvent.put("Data", data);
                EventBus.getDefault().post(new RefreshUIEvent(jsonEvent.toString()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
