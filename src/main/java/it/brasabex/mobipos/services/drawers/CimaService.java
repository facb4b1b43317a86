/*
 * Service that, when the drawer configuration is a CIMA one, polls the drawer status every POLL_MS
 * on a background thread and passes each result to MobiPOSApplication.cimaController. While
 * MobiPOSApplication.stopCimaServce is set, it skips the read but keeps its timing. onDestroy
 * clears the flag and interrupts the thread.
 */
package it.brasabex.mobipos.services.drawers;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import it.brasabex.cimalibrary.model.response.DefaultResponse;
import it.brasabex.cimalibrary.protocol.ApiResponse;
import it.brasabex.cimalibrary.protocol.CimaDrawer;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.loggers.drawer.CimaLogger;
import it.brasabex.mobipos.models.configurazione.drawer.AbstractDrawerConfiguration;
import it.brasabex.mobipos.models.configurazione.drawer.CimaConfiguration;

/**
 * Started at login for a CIMA drawer: reads the drawer's status every few seconds into
 * MobiPOSApplication.cimaController, which the CIMA workers ask before a reset or a refill. It
 * skips its reads while a reset runs (MobiPOSApplication.stopCimaServce). The till itself, user
 * "0", asks for the status.
 */
public class CimaService extends Service {
    /**
     * Five seconds between status reads.
     */
    private static final long POLL_MS = 5000;

    /**
     * Cleared by onDestroy on the main thread and read by the polling thread.
     */
    private volatile boolean alive;
    private Thread statusThread;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        AbstractDrawerConfiguration configuration = MobiPOSApplication.getPc(getApplicationContext()).getDrawerConfiguration();
        // With any other drawer type no thread starts; statusThread stays null, which onDestroy
        // checks.
        if (!(configuration instanceof CimaConfiguration))
            return;
        CimaLogger.getInstance(getApplicationContext()).writeLog("CIMA SERVICE STARTED");
        // One drawer client, created here as user "0", is reused for every read.
        CimaDrawer cashRegister = new CimaDrawer(getApplicationContext(), configuration.getIp(), "0", ((CimaConfiguration) configuration).getAppId());
        alive = true;
        statusThread = new Thread(() -> {
            while (alive) {
                // A paused read still sleeps below, so the loop does not spin while the flag is
                // set.
                if (!MobiPOSApplication.stopCimaServce) {
                    ApiResponse<DefaultResponse> r;
                    try {
                        r = cashRegister.statoPagamento();
                    } catch (Exception e) {
                        // A failed read passes null to aggiornaStato, so the controller also
                        // learns that the drawer did not answer.
                        r = null;
                    }
                    MobiPOSApplication.cimaController.aggiornaStato(r);
                }
                try {
                    Thread.sleep(POLL_MS);
                } catch (InterruptedException e) {
                    // An interrupt during the sleep ends the thread at once, without waiting for
                    // the alive check.
                    return;
                }
            }
        });
        statusThread.start();
    }

    @Override
    public void onDestroy() {
        alive = false;
        if (statusThread != null)
            statusThread.interrupt();
        CimaLogger.getInstance(getApplicationContext()).writeLog("CIMA SERVICE STOPPED");
        super.onDestroy();
    }
}
