/*
 * Sends a cashier's pending data over TCP. onCreate reads the sales point and cash point, then
 * starts a listener on the cash point's configured port only when operator management is enabled
 * and the port is nonzero. Each connection runs a CommunicationThread that reads one serialized
 * object; for a GestioneOperatoriRequest naming a cashier that DBHandler finds, it gathers that
 * cashier's accounts, cloud orders, fidelity scores and open restaurant movements with their
 * coupons. It writes these back as a GestioneOperatoriResponse, deletes the sent data locally when
 * there was any, and posts a RefreshUIEvent. onDestroy clears isAlive, closes the server socket
 * and asks ActivityController to restart the service.
 */
package it.brasabex.mobipos.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import it.brasabex.eventbus.RefreshUIEvent;
import it.brasabex.messages.operatori.GestioneOperatoriRequest;
import it.brasabex.messages.operatori.GestioneOperatoriResponse;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.ActivityController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.loggers.OperatoriServiceLogger;
import it.brasabex.mobipos.models.CloudOrdini;
import it.brasabex.mobipos.models.ContiPuntoVendita;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.coupons.Coupon;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.utils.MessaggiObjectInputStream;
import it.brasabex.mobipos.utils.Parameters;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.serializable.ItemScoresFidelity;
import it.brasabex.utilslibrary.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class OperatoriService extends Service {

    private Thread thread;
    private ServerSocket serverSocket;

    /**
     * Read once in onCreate; the listener thread later binds to its getPortaGestioneOperatori
     * port.
     */
    private PuntoCassa pc;

    public static boolean isAlive = false;
    private DBHandler dbHandler;

    @Override
    public void onCreate() {
        dbHandler = DBHandler.getInstance(getApplicationContext());
        PuntoVendita pv = MobiPOSApplication.getPv(getApplicationContext());
        pc = MobiPOSApplication.getPc(getApplicationContext());
        // Set before the guard below, so isAlive is true even when no listener is started.
        isAlive = true;
        // For example, a cash point whose operator port is 0 leaves the service running with no
        // thread and no socket.
        if (pv == null || pc == null || !pv.getGestioneOperatori() || pc.getPortaGestioneOperatori() == 0)
            return;

        startThread();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startThread() {
        try {
            OperatoriServiceLogger.getInstance(getApplicationContext()).writeLog("OPERATORI SERVICE - TRY TO START");
            if (thread == null) {
                thread = new Thread(() -> {
                    try {
                        OperatoriServiceLogger.getInstance(getApplicationContext()).writeLog("OPERATORI SERVICE - STARTED");
                        // A bind failure, or the socket being closed in onDestroy, throws into the
                        // catch below, which clears isAlive and ends the thread.
                        serverSocket = new ServerSocket(pc.getPortaGestioneOperatori());
                        while (isAlive) {
                            Socket socket = serverSocket.accept();
                            CommunicationThread commThread = new CommunicationThread(socket);
                            new Thread(commThread).start();
                        }
                    } catch (Exception e) {
                        isAlive = false;
                        OperatoriServiceLogger.getInstance(getApplicationContext()).writeLog("OPERATORI SERVICE - ERROR " + e.getMessage());
                    }
                    OperatoriServiceLogger.getInstance(getApplicationContext()).writeLog("OPERATORI SERVICE - FINISH");
                });
            }
            if (!thread.isAlive())
                thread.start();
        } catch (Exception e) {
            OperatoriServiceLogger.getInstance(getApplicationContext()).writeLog("OPERATORI SERVICE - ERROR " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        isAlive = false;

        try {
            if (thread != null) {
                thread.interrupt();
            }
            if (serverSocket != null) {
                // Closing the server socket is what unblocks accept; the interrupt above does not.
                serverSocket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ActivityController.restartService(OperatoriServiceLogger.getInstance(OperatoriService.this), this);
        super.onDestroy();
    }


    private class CommunicationThread implements Runnable {

        private final Socket clientSocket;

        public CommunicationThread(Socket clientSocket) {
            this.clientSocket = clientSocket;
        }

        public void run() {
            try {
                // Exactly one object is read per connection through MessaggiObjectInputStream; any
                // other object type, or an unknown cashier, closes the connection without a reply.
                ObjectInputStream in = new MessaggiObjectInputStream(new BufferedInputStream(clientSocket.getInputStream()));
                Object request = in.readObject();
                JSONObject request_ui = new JSONObject();
                if (request instanceof GestioneOperatoriRequest) {
                    GestioneOperatoriRequest req = (GestioneOperatoriRequest) request;
                    Cassiere cassiere = dbHandler.getCassiereSync(req.getReqCassiere(), null, false);
                    if (cassiere != null) {
                        OperatoriServiceLogger.getInstance(getApplicationContext()).writeLog("RICEVUTA RICHIESTA CONTO OPERATORE " + req.getReqCassiere() + " " + cassiere.getNominativo());
                        ArrayList<ContiPuntoVendita> listaConti = dbHandler.getContiByCassiere(req.getReqCassiere());
                        // Account ids are joined with commas; for example, accounts 4 and 7 give
                        // the filter "4,7".
                        ArrayList<CloudOrdini> ordiniDaTrasferire = dbHandler.getCloudOrdiniByConti(0L, Utils.joinString(",", listaConti, conto -> String.valueOf(conto.getId())));
                        ArrayList<ItemScoresFidelity> fidelityScores = dbHandler.getScoresFidelityByContiCassiere(req.getReqCassiere(), 0L);

                        TreeNode<MovimentoRisto> movimentiAperti = dbHandler.getMovimentiRistoApertiByCassiereOrConto(req.getReqCassiere(), 0);
                        GestioneOperatoriResponse response;
                        // Only when open movements exist is a DATA response sent with all lists;
                        // otherwise the queried accounts, orders and scores are dropped and
                        // NO_DATA is sent with nulls.
                        if (!movimentiAperti.isEmpty()) {
                            HashMap<Long, ArrayList<Coupon>> couponSenzaVendita = new HashMap<>();
                            for (TreeNode<MovimentoRisto> children : movimentiAperti.getChildren()) {
                                // Coupons are collected per child movement and keyed by that
                                // movement's id.
                                couponSenzaVendita.put(children.getValue().getId(), dbHandler.getCouponByVenbanId(children.getValue().getId(), 1));

                            }
                            try {
                                // Both branches post the same UI payload, so the UI is refreshed
                                // for this cashier whether or not data was sent.
                                request_ui.put("Action", Parameters.ACTION_EVENT_BUS_OPERATORE);
                                request_ui.put("cassiere", req.getReqCassiere());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            response = new GestioneOperatoriResponse("DATA", movimentiAperti, couponSenzaVendita, listaConti, ordiniDaTrasferire, fidelityScores);
                        } else {
                            OperatoriServiceLogger.getInstance(getApplicationContext()).writeLog("NON SONO PRESENTI DATI DA TRASFERIRE");
                            response = new GestioneOperatoriResponse("NO_DATA", null, null, null, null, null);
                            try {
                                request_ui.put("Action", Parameters.ACTION_EVENT_BUS_OPERATORE);
                                request_ui.put("cassiere", req.getReqCassiere());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        ObjectOutputStream outputStream = new ObjectOutputStream(new BufferedOutputStream(clientSocket.getOutputStream()));
                        outputStream.writeObject(response);
                        // Flushing pushes the response to the socket before the local rows are
                        // deleted below.
                        outputStream.flush();
                        if (!movimentiAperti.isEmpty()) {
                            // Deletion runs only after a DATA response and uses the same cashier
                            // and 0 arguments as the queries that built the response.
                            dbHandler.deleteOrdiniCloudByContiCassiere(req.getReqCassiere());
                            dbHandler.deleteMovimentiRistoApertiByCassiereOrConto(req.getReqCassiere(), 0);
                        }
                        EventBus.getDefault().post(new RefreshUIEvent(request_ui.toString()));
                        outputStream.close();
                    }
                }
                in.close();
                clientSocket.close();
            } catch (Exception e) {
                OperatoriServiceLogger.getInstance(getApplicationContext()).writeLog("Exception thread -> " + e.getMessage());

            } finally {
                try {
                    // Runs on every path, including exceptions, so the client socket is always
                    // closed.
                    clientSocket.close();
                } catch (Exception ignored) {
                }
            }
        }

    }
}
