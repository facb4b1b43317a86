/*
 * Service that opens the bill-sharing listener of this till on the port stored in its PuntoCassa.
 * It starts the listener in onCreate and stops it in onDestroy, then passes itself to
 * ActivityController.restartService.
 */
package it.brasabex.mobipos.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.ActivityController;
import it.brasabex.mobipos.loggers.SharedBillServiceLogger;
import it.brasabex.mobipos.models.PuntoCassa;

/**
 * Condivisione dei conti: cede i conti di questa cassa alle altre del punto vendita sulla porta
 * di condivisione configurata.
 */
public class BillSharedService extends Service {

    /**
     * Static flag that lets other code check whether the service is running.
     */
    public static boolean isAlive = false;
    private SharedBillListener listener;

    @Override
    public void onCreate() {
        super.onCreate();
        isAlive = true;
        PuntoCassa pc = MobiPOSApplication.getPc(getApplicationContext());
        // With no PuntoCassa or a port of 0, the service keeps running without a listener.
        if (pc == null || pc.getPortaCondivisioneConti() == 0)
            return;
        listener = new SharedBillListener(getApplicationContext(), SharedBillServiceLogger.getInstance(getApplicationContext()), pc.getPortaCondivisioneConti());
        listener.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        isAlive = false;
        // The listener is null when onCreate returned early.
        if (listener != null)
            listener.stop();
        ActivityController.restartService(SharedBillServiceLogger.getInstance(this), this);
        super.onDestroy();
    }
}
