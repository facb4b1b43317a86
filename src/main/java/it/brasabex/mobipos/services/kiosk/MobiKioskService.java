/*
 * Service that listens on the kiosk monitoring port on one background thread. It takes one
 * connection at a time, reads a single JSON line from it, logs it and posts it as a RefreshUIEvent
 * built by MobiKioskController. onDestroy clears isAlive and closes the server socket, which ends
 * the blocked accept, and then passes the service to ActivityController.restartService.
 */
package it.brasabex.mobipos.services.kiosk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import it.brasabex.eventbus.RefreshUIEvent;
import it.brasabex.mobipos.controllers.ActivityController;
import it.brasabex.mobipos.controllers.MobiKioskController;
import it.brasabex.mobipos.loggers.MobiKioskLogger;
import it.brasabex.mobipos.utils.Parameters;

/**
 * Listens for the kiosk stations of the shop (kiosk module) on the kiosk monitoring port
 * (Parameters.SERVICE_KIOSK_MONITORING_LISTENER): each connection carries one JSON line
 * {"PostazioneKiosk": ..., "ErrorMessage": ...}, a station asking for an operator, which is handed
 * to the sale screen as event 25.
 */
public class MobiKioskService extends Service {

    public static boolean isAlive = false;

    private Thread thread;
    private ServerSocket serverSocket;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isAlive = true;
        MobiKioskLogger.getInstance(getApplicationContext()).writeLog("MobiKioskService - STARTED");
        thread = new Thread(() -> {
            try {
                serverSocket = new ServerSocket();
                // Address reuse has to be set before bind, so the port can be bound again soon
                // after the previous socket closed.
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress(Parameters.SERVICE_KIOSK_MONITORING_LISTENER));
                // Connections are handled one by one on this thread; a new one is accepted only
                // after the previous one is closed.
                while (isAlive) {
                    // Each socket is closed after its first line, so a station sends one message
                    // per connection.
                    try (Socket socket = serverSocket.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        // A connection that closes without a line gives null here, and text that
                        // is not JSON throws; both are caught below and the loop goes on.
                        JSONObject request = new JSONObject(in.readLine());
                        MobiKioskLogger.getInstance(getApplicationContext()).writeLog("RICHIESTA OPERATORE - " + request);
                        // optString turns a missing key into an empty string, so the event is
                        // still posted.
                        EventBus.getDefault().post(new RefreshUIEvent(MobiKioskController.createNotifyUpdateUISupportRequest(Parameters.ACTION_EVENT_BUS_NOTIFY_KIOSK_SUPPORT_REQUEST_UI,
                                request.optString("PostazioneKiosk"), request.optString("ErrorMessage")).toString()));
                    } catch (Exception e) {
                        // Once onDestroy has cleared isAlive, the exception from the closed socket
                        // is expected and is not logged.
                        if (isAlive)
                            MobiKioskLogger.getInstance(getApplicationContext()).writeLog("MobiKioskService - ERROR " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                // Reached when the port cannot be opened; the thread then ends without listening.
                MobiKioskLogger.getInstance(getApplicationContext()).writeLog("MobiKioskService - ERROR " + e.getMessage());
            }
        });
        thread.start();
    }

    @Override
    public void onDestroy() {
        isAlive = false;
        try {
            // Closing makes the blocked accept throw, which lets the thread leave its loop.
            if (serverSocket != null)
                serverSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        MobiKioskLogger.getInstance(this).writeLog("MobiKioskService - FINISH");
        ActivityController.restartService(MobiKioskLogger.getInstance(this), this);
        super.onDestroy();
    }
}
