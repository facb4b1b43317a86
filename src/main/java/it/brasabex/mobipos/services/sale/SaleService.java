/*
 * Runs an Android background service that starts work only when the sale point shares its rooms, a
 * till is configured, a recovery node is stored and the restaurant module is active. When it does,
 * it starts a TCP listener that hands each accepted connection to its own
 * SaleCommunicationManagerThread. It also starts a polling loop that compares sharing time bands
 * from the database with the clock and, through SaleController, resets the till state and then
 * pulls table states from, or pushes everything to, the recovery node. The static isAlive flag is
 * the loop condition for both threads; onDestroy clears it, interrupts them and closes the server
 * socket.
 */
package it.brasabex.mobipos.services.sale;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import it.brasabex.eventbus.RefreshUIEvent;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.ActivityController;
import it.brasabex.mobipos.controllers.SaleController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.loggers.SaleServiceLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.FasceCondSale;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.utils.Parameters;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class SaleService extends Service {

    private DBHandler dbHandler;

    private Thread thread;
    private ServerSocket serverSocket;
    private Thread threadCheckFasce;
    /**
     * End timestamps in ms of bands whose exit sync has already run, so the same band end is
     * pushed only once although the loop sees it every 30 s.
     */
    private final Set<Long> fineGestite = new HashSet<>();
    /**
     * Set true in onCreate even when the service then starts no thread.
     */
    public static boolean isAlive = false;

    @Override
    public void onCreate() {
        SaleServiceLogger.getInstance(getApplicationContext()).writeLog("SALE SERVICE - STARTED");

        dbHandler = DBHandler.getInstance(getApplicationContext());
        ActivationObject ao = MobiPOSApplication.getAo(getApplicationContext());
        PuntoVendita pv = MobiPOSApplication.getPv(getApplicationContext());
        PuntoCassa cassa = MobiPOSApplication.getPc(getApplicationContext());

        isAlive = true;
        if (pv != null && cassa != null && pv.isCondividiSale()) {

            PuntoCassa cassaRecovery = dbHandler.getPuntoCassaRecovery();
            // Returning here leaves isAlive true with no thread running; only the log records why.
            if(cassaRecovery == null){
                SaleServiceLogger.getInstance(getApplicationContext()).writeLog("SALE SERVICE - STOPPED - NO NODO RECOVERY - VERIFICARE CONFIGURAZIONI");
                return;
            }
            if (ao.isModuloRistorazione()) {
                startThead();
                startThreadSceduling(cassa);
            }
        }
    }

    private void startThreadSceduling(PuntoCassa cassa) {

        // One-shot initial sync. With no bands it pulls table states. If now lies strictly inside
        // a band, it pulls. Otherwise it pushes all only when no table is open, else pulls.
        // Example: band 12:00–15:00, at 13:00 it pulls; at 16:00 with every table closed it pushes
        // all.
        new Thread(() -> {
            ArrayList<FasceCondSale> fasce = dbHandler.getFasceCondSale(cassa.getId());
            SaleController.resetStatoCassa(getApplicationContext(), cassa, cassa);
            if(fasce.isEmpty()){
                SaleController.getStatiTavoliRecoveryNode(getApplicationContext());
            }else{
                for (FasceCondSale f : dbHandler.getFasceCondSale(cassa.getId())) {
                    if(f.getDataInizio().getTime() < System.currentTimeMillis() && f.getDataFine().getTime() > System.currentTimeMillis()){
                        SaleController.getStatiTavoliRecoveryNode(getApplicationContext());
                        return;
                    }
                }
                if(!dbHandler.hasTableNotClose()){
                    SaleController.sendAllToRecoveryNode(getApplicationContext());
                }else{
                    SaleController.getStatiTavoliRecoveryNode(getApplicationContext());
                }
            }
        }).start();

        SaleServiceLogger.getInstance(getApplicationContext()).writeLog("SALE - FASCE CHECK SERVICE - TRY TO START");
        // The loop thread is created once per service instance and started only if it is not
        // already running.
        if (threadCheckFasce == null) {
            threadCheckFasce = new Thread(() -> {
                SaleServiceLogger.getInstance(getApplicationContext()).writeLog("SALE - FASCE CHECK SERVICE - START");
                while (isAlive) {
                    try {
                        // Sleeping first means the first check happens 30 s after start; an
                        // interrupt from onDestroy lands here and is caught below.
                        Thread.sleep(1000 * 30);
                        ArrayList<FasceCondSale> fasce = dbHandler.getFasceCondSale(cassa.getId());

                        for (FasceCondSale f : fasce) {
                            long dateInizio = f.getDataInizio().getTime() - System.currentTimeMillis();
                            // Matches a band whose start is within 30 s either side of now.
                            // Example: start 10 s ahead gives dateInizio 10000, so the thread
                            // resets, pulls, then sleeps 11000 ms so the UI refresh comes after
                            // the band opens. A start 20 s ago gives -20000, and the refresh is
                            // posted without sleeping.
                            if (Math.abs(dateInizio) < 1000 * 30) {
                                //Sono in una fascia condividi
                                SaleController.resetStatoCassa(getApplicationContext(), cassa, cassa);
                                SaleController.getStatiTavoliRecoveryNode(getApplicationContext());
                                if (dateInizio > 0)
                                    Thread.sleep(dateInizio + 1000);

                                EventBus.getDefault().post(new RefreshUIEvent(SaleController
                                        .createNotifyUpdateUIGestioneSale(0, Parameters.ACTION_EVENT_BUS_NOTIFY_GESTIONE_SALE_UI, true)
                                        .toString()));
                            } else {
                                // Only bands ending within 30 s, or already ended and not yet
                                // handled, reach the exit steps below.
                                long dateFine = f.getDataFine().getTime() - System.currentTimeMillis();

                                // Bands ending more than 30 s ahead are skipped. A negative
                                // dateFine, meaning already ended, passes on to the handled check.
                                if (dateFine > 1000 * 30)
                                    continue;

                                if (fineGestite.contains(f.getDataFine().getTime()))
                                    continue;

                                FasceCondSale next = getNextFascia(fasce, f);

                                // The next element in the database list has already begun, so
                                // sharing continues and no exit sync runs.
                                if (next != null && next.getDataInizio().getTime() <= System.currentTimeMillis()) {
                                    continue;
                                }

                                // With open tables the exit is only deferred: the end is not
                                // recorded, so it is retried every round until the tables close.
                                if (dbHandler.hasTableNotClose()) {
                                    MainLogger.getInstance(getApplicationContext()).writeLog("SALE - HA TAVOLI NON CHIUSI");
                                    Log.e("SALECONTROLLER", "HA TAVOLI NON CHIUSI");
                                    continue;
                                }

                                // A till forced online is also left alone and retried on the next
                                // round.
                                if (dbHandler.checkIsForcedOnline(cassa.getId())) {
                                    MainLogger.getInstance(getApplicationContext()).writeLog("SALE - STATO FORZATO ONLINE");
                                    continue;
                                }

                                //Uscito da una fascia condividi
                                if (dateFine > 0)
                                    Thread.sleep(dateFine + 1000);

                                // Example: the band ends in 12 s, so the thread sleeps 13000 ms,
                                // then resets, pushes all, and records the end so later rounds
                                // skip it.
                                SaleController.resetStatoCassa(getApplicationContext(), cassa, cassa);
                                SaleController.sendAllToRecoveryNode(getApplicationContext());
                                fineGestite.add(f.getDataFine().getTime());

                                EventBus.getDefault().post(new RefreshUIEvent(SaleController
                                        .createNotifyUpdateUIGestioneSale(0, Parameters.ACTION_EVENT_BUS_NOTIFY_GESTIONE_SALE_UI, true)
                                        .toString()));
                            }
                        }
                    } catch (Exception ex) {
                        // Every exception, including the interrupt from onDestroy, is logged and
                        // the loop re-checks isAlive, which is then false.
                        SaleServiceLogger.getInstance(getApplicationContext()).writeLog("Exception thread -> " + ex.getMessage());
                    }
                }
                SaleServiceLogger.getInstance(getApplicationContext()).writeLog("SALE - FASCE CHECK SERVICE - FINISH");
            });
        }
        if(!threadCheckFasce.isAlive())
            threadCheckFasce.start();
    }

    /**
     * Returns the element after currentFascia in list order, or null when it is last. Example:
     * with 3 bands and the current one at index 2, index 3 is not less than 3, so it returns null.
     */
    private FasceCondSale getNextFascia(ArrayList<FasceCondSale> fasce, FasceCondSale currentFascia) {
        int index = fasce.indexOf(currentFascia) + 1;
        if (index >= fasce.size()) return null;
        return fasce.get(index);
    }

    private void startThead() {
        SaleServiceLogger.getInstance(getApplicationContext()).writeLog("SALE SERVICE - TRY START");
        try {
            if (thread == null) {
                thread = new Thread(() -> {
                    try {
                        SaleServiceLogger.getInstance(getApplicationContext()).writeLog("SALE SERVICE - START");
                        // Binds port SERVICE_CONDIVISIONE_SALE. If binding fails, the exception is
                        // logged and the listener thread ends without retrying.
                        serverSocket = new ServerSocket(Parameters.SERVICE_CONDIVISIONE_SALE);
                        // isAlive is read only after accept returns; closing the socket in
                        // onDestroy makes accept throw and ends the loop.
                        while (isAlive) {
                            Socket socket = serverSocket.accept();
                            // Each connection runs on its own thread so a slow client never blocks
                            // accepting the next one.
                            new Thread(new SaleCommunicationManagerThread(socket, getApplicationContext(), dbHandler)).start();
                        }

                        SaleServiceLogger.getInstance(getApplicationContext()).writeLog("SALE SERVICE - FINISH");
                    } catch (Exception ex) {
                        SaleServiceLogger.getInstance(getApplicationContext()).writeLog("Exception thread -> " + ex.getMessage());
                    }
                });
            }
            if(!thread.isAlive())
                thread.start();
        } catch (Exception ex) {
            SaleServiceLogger.getInstance(getApplicationContext()).writeLog("SALE SERVICE -ERROR " + ex.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first so both loops stop at their next check instead of going round again.
        isAlive = false;
        try {
            if(thread != null) thread.interrupt();
            if(threadCheckFasce != null)threadCheckFasce.interrupt();
            if(serverSocket != null) serverSocket.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Passes this service and its logger to ActivityController.restartService before the
        // framework teardown in super.onDestroy.
        ActivityController.restartService(SaleServiceLogger.getInstance(this), this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Service is not binding, return null.
        return null;
    }

}
