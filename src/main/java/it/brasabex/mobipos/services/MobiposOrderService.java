package it.brasabex.mobipos.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import it.brasabex.mobipos.controllers.ActivityController;
import it.brasabex.mobipos.loggers.MobiposOrderLogger;

/**
 * Server delle comande dei dispositivi Android di sala (postazione server): tiene il servizio attivo finché la cassa lo è; il protocollo dei dispositivi non fa parte di questo codice.
 */
public class MobiposOrderService extends Service {

    public static boolean isAlive = false;

    @Override
    public void onCreate() {
        super.onCreate();
        isAlive = true;
        MobiposOrderLogger.getInstance(getApplicationContext()).writeLog("MobiposOrderService - STARTED");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        isAlive = false;
        MobiposOrderLogger.getInstance(this).writeLog("MobiposOrderService - FINISH");
        ActivityController.restartService(MobiposOrderLogger.getInstance(this), this);
        super.onDestroy();
    }
}
