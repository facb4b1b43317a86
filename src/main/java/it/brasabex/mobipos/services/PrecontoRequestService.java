package it.brasabex.mobipos.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import it.brasabex.mobipos.controllers.ActivityController;
import it.brasabex.mobipos.loggers.PrecontoRequestServiceLogger;
import it.brasabex.mobipos.utils.Parameters;

/**
 * Preconto condiviso (funzione preconto 2): cede i conti stampati in preconto su questa cassa a
 * quella che ne legge il codice, sulla porta fissa SERVICE_PRECONTO_REQUEST_SERVICE.
 */
public class PrecontoRequestService extends Service {

    public static boolean isAlive = false;
    private SharedBillListener listener;

    @Override
    public void onCreate() {
        super.onCreate();
        isAlive = true;
        listener = new SharedBillListener(getApplicationContext(), PrecontoRequestServiceLogger.getInstance(getApplicationContext()), Parameters.SERVICE_PRECONTO_REQUEST_SERVICE);
        listener.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        isAlive = false;
        listener.stop();
        ActivityController.restartService(PrecontoRequestServiceLogger.getInstance(this), this);
        super.onDestroy();
    }
}
