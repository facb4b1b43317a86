/*
 * Service whose background thread, every TASK_INTERVAL, sends the fiscal closings that have not
 * yet been transmitted to the cloud, using the ActivationObject and the first cashier from the
 * database. The isAlive flag and an interrupt from onDestroy stop the loop.
 */
package it.brasabex.mobipos.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.ActivityController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;

/**
 * Attività periodiche della cassa attivata: ogni TASK_INTERVAL ritenta l'invio al cloud delle
 * chiusure fiscali non ancora trasmesse.
 */
public class TasksService extends Service {

    public static boolean isAlive = false;
    /**
     * Ten minutes in milliseconds: 10 × 60 × 1000 = 600,000.
     */
    private static final long TASK_INTERVAL = 10 * 60 * 1000L;
    private Thread thread;

    @Override
    public void onCreate() {
        super.onCreate();
        isAlive = true;
        thread = new Thread(() -> {
            MainLogger.getInstance(getApplicationContext()).writeLog("TASKS SERVICE - STARTED");
            while (isAlive) {
                try {
                    ActivationObject ao = MobiPOSApplication.getAo(getApplicationContext());
                    // Without an ActivationObject the cloud step is skipped and the thread only
                    // waits for the next round.
                    if (ao != null)
                        MobiAPIController.SendToCloudChiusureFiscali(getApplicationContext(), ao, DBHandler.getInstance(getApplicationContext()).getFirstCassiere());
                    Thread.sleep(TASK_INTERVAL);
                } catch (InterruptedException e) {
                    // An interrupt from onDestroy during the sleep ends the loop.
                    break;
                } catch (Exception e) {
                    // Other errors are logged and the loop goes on to the next round.
                    MainLogger.getInstance(getApplicationContext()).writeLog("TASKS SERVICE - ERROR " + e.getMessage());
                }
            }
            MainLogger.getInstance(getApplicationContext()).writeLog("TASKS SERVICE - FINISH");
        });
        thread.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        isAlive = false;
        // The interrupt wakes the sleeping thread so that it ends without waiting out the
        // interval.
        if (thread != null)
            thread.interrupt();
        ActivityController.restartService(MainLogger.getInstance(this), this);
        super.onDestroy();
    }
}
