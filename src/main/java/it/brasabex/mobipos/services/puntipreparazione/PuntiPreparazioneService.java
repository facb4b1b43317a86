/*
 * Android service that runs two listener threads for preparation points while the static isAlive
 * flag is true. One thread handles discovery on UDP port 60998 through
 * PuntiPreparazioneController. The other accepts TCP connections on the configured port and hands
 * each one to a new PuntiPreparazioneManagerThread. onCreate starts both threads; onDestroy clears
 * the flag, closes both sockets so the blocked threads can exit, and asks ActivityController to
 * restart the service.
 */
package it.brasabex.mobipos.services.puntipreparazione;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import it.brasabex.mobipos.controllers.ActivityController;
import it.brasabex.mobipos.controllers.PuntiPreparazioneController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.loggers.PuntiPreparazioneLogger;
import it.brasabex.mobipos.utils.Parameters;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.json.JSONException;

public class PuntiPreparazioneService extends Service {

    /**
     * Static and public, so it is shared across instances and readable from outside; both listener
     * loops test it on each iteration.
     */
    public static boolean isAlive;
    private Thread tThread;
    private DatagramSocket datagramSocket;
    private ServerSocket serverSocket;
    private Thread threadDiscovery;
    private DBHandler dbHandler;

    public PuntiPreparazioneService() {
    }

    @Override
    public void onCreate() {
       dbHandler =  DBHandler.getInstance(getApplicationContext());
       isAlive = true;
       startDiscovery();
       startThread();
    }

    private void startDiscovery() {
        try {
            PuntiPreparazioneLogger.getInstance(getApplicationContext()).writeLog("PUNTI PREPARAZIONE DISCOVERY - TRY START");
            // The thread object is built only once per service instance; later calls reuse it.
            if (threadDiscovery == null) {
                threadDiscovery = new Thread(() -> {
                    try {
                        PuntiPreparazioneLogger.getInstance(getApplicationContext()).writeLog("PUNTI PREPARAZIONE DISCOVERY - STARTED");

                        // Bound on all interfaces with broadcast enabled, so datagrams sent to a
                        // broadcast address reach it. If the socket cannot be opened, the
                        // IOException ends the thread after logging.
                        datagramSocket = new DatagramSocket(60998, InetAddress.getByName("0.0.0.0"));
                        datagramSocket.setBroadcast(true);
                        PuntiPreparazioneController puntiPreparazioneController = new PuntiPreparazioneController(getApplicationContext());
                        while (isAlive && !datagramSocket.isClosed()) {
                            try {
                                // An error from a single discovery request is logged and the loop
                                // carries on; once onDestroy closes the socket, the isClosed check
                                // ends the loop.
                                puntiPreparazioneController.manageDiscoveryRequest(datagramSocket);
                            } catch (JSONException | IOException e) {
                                PuntiPreparazioneLogger.getInstance(getApplicationContext()).writeLog(" ERROR - " + e.getMessage()+" - "+ Arrays.toString(e.getStackTrace()));
                            }
                        }

                    } catch (IOException e) {
                        PuntiPreparazioneLogger.getInstance(getApplicationContext()).writeLog(" ERROR - " + e.getMessage()+" - "+ Arrays.toString(e.getStackTrace()));
                    }
                    PuntiPreparazioneLogger.getInstance(getApplicationContext()).writeLog("PUNTI PREPARAZIONE DISCOVERY - FINISH");
                });
            }

            // A thread that has already run and finished is not alive, but it cannot be started
            // again; start would throw IllegalThreadStateException, which the catch below logs.
            if (!threadDiscovery.isAlive()) {
                threadDiscovery.start();
            }
        } catch (Exception e) {
            PuntiPreparazioneLogger.getInstance(getApplicationContext()).writeLog("PUNTI PREPARAZIONE DISCOVERY -  ERROR " + e.getMessage());
        }
    }

    private void startThread() {
        try {
            PuntiPreparazioneLogger.getInstance(getApplicationContext()).writeLog("PUNTI PREPARAZIONE SERVICE - TRY START");
            if (tThread == null) {

                tThread = new Thread(() -> {
                    try {
                        PuntiPreparazioneLogger.getInstance(getApplicationContext()).writeLog("PUNTI PREPARAZIONE SERVICE - STARTED");
                        serverSocket = new ServerSocket(Parameters.SERVICE_PUNTI_PREPARAZIONE_LISTENER);
                        while (isAlive) {
                            // accept blocks until a client connects; each client gets its own
                            // thread, so one slow exchange does not hold up the next accept.
                            Socket clientSocket = serverSocket.accept();
                            PuntiPreparazioneManagerThread thread = new PuntiPreparazioneManagerThread(clientSocket, getApplicationContext(), dbHandler);
                            new Thread(thread).start();
                        }

                    } catch (Exception e) {
                        // Any failure ends the accept loop and the thread, including the exception
                        // raised when onDestroy closes serverSocket during accept.
                        e.printStackTrace();
                    }
                    PuntiPreparazioneLogger.getInstance(getApplicationContext()).writeLog("PUNTI PREPARAZIONE SERVICE - FINISH");
                });
            }

            if (!tThread.isAlive()) {
                tThread.start();
            }
        } catch (Exception e) {
            PuntiPreparazioneLogger.getInstance(getApplicationContext()).writeLog("PUNTI PREPARAZIONE SERVICE -  ERROR " + e.getMessage());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isAlive = false;
        try {
            if (tThread != null)
                tThread.interrupt();

            if(threadDiscovery != null)
                threadDiscovery.interrupt();

            // Thread.interrupt does not unblock a thread waiting in socket I/O. Closing the
            // sockets is what makes accept fail and lets the discovery loop see a closed socket,
            // so both threads leave their loops.
            if (serverSocket != null)
                serverSocket.close();

            if(datagramSocket != null)
                datagramSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ActivityController.restartService(PuntiPreparazioneLogger.getInstance(this), this);
        super.onDestroy();
    }
}
