package it.brasabex.mobipos.services.monitorproduzione;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import it.brasabex.mobipos.controllers.ActivityController;
import it.brasabex.mobipos.loggers.MonitorProduzioneLogger;

/**
 * Collegamento con i monitor di produzione (modulo monitor produzione): tiene il servizio attivo finché la cassa lo è; il protocollo dei monitor non fa parte di questo codice.
 */
public class MonitorProduzioneService extends Service {

    public static boolean isAlive = false;

    @Override
    public void onCreate() {
        super.onCreate();
        isAlive = true;
        MonitorProduzioneLogger.getInstance(getApplicationContext()).writeLog("MonitorProduzioneService - STARTED");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        isAlive = false;
        MonitorProduzioneLogger.getInstance(this).writeLog("MonitorProduzioneService - FINISH");
        ActivityController.restartService(MonitorProduzioneLogger.getInstance(this), this);
        super.onDestroy();
    }
}
