/*
 * Runs as an Android service with two worker threads. One thread answers UDP broadcast discovery
 * requests on port 9999 with the cash point's description, auth code and web-service endpoint. The
 * other accepts TCP connections on port 3000 and hands each one to a CommunicationThread, which
 * reads a single JSON line about an incoming or ended call. Call messages pass through
 * sendUiEvent, which saves or removes the number via MobiposController, raises a local
 * notification for incoming calls and posts a RefreshUIEvent. Both loops test the static isAlive
 * flag; onDestroy clears it, closes both sockets and asks ActivityController to restart the
 * service.
 */
package it.brasabex.mobipos.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import it.brasabex.eventbus.RefreshUIEvent;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.ActivityController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.controllers.PushNotificationsController;
import it.brasabex.mobipos.loggers.MobiposPhoneLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MobiposPhoneService extends Service {


    /**
     * Notification channel id passed to PushNotificationsController for every call notification
     * this service raises.
     */
    private static final String CHANNEL_CALL = "CALL";

    private Thread thread;
    private Thread threadDiscovery;
    private ServerSocket serverSocket;
    private DatagramSocket datagramSocket;
    /**
     * Public and static, so it can be read without an instance; onCreate sets it, onDestroy clears
     * it, and both worker loops test it before each blocking receive or accept.
     */
    public static boolean isAlive = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service; it only runs when started.
        return null;
    }

    @Override
    public void onCreate() {
        isAlive = true;
        startDiscovery();
        startThread();
    }


    private void startDiscovery() {
        try {
            MobiposPhoneLogger.getInstance(getApplicationContext()).writeLog("CALL DISCOVERY THREAD - TRY TO START");
            // The thread object is created once per service instance, so a second call reuses it
            // and only starts it if it is not running; start() on a thread that has already
            // finished throws IllegalThreadStateException, which the outer catch logs.
            if (threadDiscovery == null) {
                threadDiscovery = new Thread(() -> {
                    MobiposPhoneLogger.getInstance(getApplicationContext()).writeLog("CALL DISCOVERY THREAD - STARTED");
                    try {
                        datagramSocket = new DatagramSocket(9999, InetAddress.getByName("0.0.0.0"));
                        datagramSocket.setBroadcast(true);
                        while (isAlive) {
                            MobiposPhoneLogger.getInstance(getApplicationContext()).writeLog("PHONE SERVICE - READY TO RECEIVE BROADCAST PACKETS!");
                            //Receive a packet
                            byte[] recvBuf = new byte[15000];
                            // A new 15000-byte buffer is used for each packet; a longer datagram
                            // is cut to the buffer size by receive.
                            DatagramPacket packet = new DatagramPacket(recvBuf, recvBuf.length);
                            // Blocks until a datagram arrives; closing datagramSocket in onDestroy
                            // makes this call throw, which leaves the loop through the catch
                            // blocks below.
                            datagramSocket.receive(packet);
                            MobiposPhoneLogger.getInstance(getApplicationContext()).writeLog("Discovery packet received from: " + packet.getAddress().getHostAddress());
                            MobiposPhoneLogger.getInstance(getApplicationContext()).writeLog("Packet received; data: " + new String(packet.getData()));

                            //See if the packet holds the right command (message)
                            if (packet.getLength() != 0) {
                                try {
                                // Only the first getLength() bytes are decoded, so unused buffer
                                // bytes never reach the JSON parser; a missing Header or Token
                                // makes getString throw a JSONException, which the inner catch
                                // logs.
                                JSONObject message = new JSONObject(new String(packet.getData(), 0, packet.getLength()));
                                String header = message.getString("Header");
                                // Header and Token are both compared case-insensitively; any other
                                // message gets no reply and the loop waits for the next packet.
                                if (header.equalsIgnoreCase("DISCOVERY_PHONE_MOBI_REQUEST") && message.getString("Token").equalsIgnoreCase("PHONE_TOKEN_PLACEHOLDER")) {
                                    ActivationObject ao = MobiPOSApplication.getAo(getApplicationContext());
                                    PuntoCassa pc = MobiPOSApplication.getPc(getApplicationContext());
                                    //Send a response
                                    JSONObject response = new JSONObject();
                                    response.put("Header", "DISCOVERY_PHONE_MOBI_RESPONSE");
                                    response.put("Body", pc.getDescrizione());
                                    response.put("AuthToken", ao.getAuthCode());
                                    response.put("EndPoint", ao.getWSEndpoint());
                                    byte[] sendData = response.toString().getBytes();
                                    // The reply is sent straight back to the sender's address and
                                    // source port, not broadcast.
                                    DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, packet.getAddress(), packet.getPort());
                                    datagramSocket.send(sendPacket);
                                    MobiposPhoneLogger.getInstance(getApplicationContext()).writeLog("Sent packet to: " + sendPacket.getAddress().getHostAddress());
                                }
                                } catch (JSONException e) {
                                    // Catching JSON errors inside the loop means one malformed
                                    // packet is logged and discovery keeps running.
                                    MobiposPhoneLogger.getInstance(getApplicationContext()).writeLog("TABLET SERVICE - ERROR - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
                                }
                            }
                        }
                    } catch (SocketException e) {
                        // A SocketException, including the one caused by closing the socket in
                        // onDestroy, ends the discovery thread.
                        MobiposPhoneLogger.getInstance(getApplicationContext()).writeLog("TABLET SERVICE - ERROR - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
                    } catch (IOException e) {
                        e.printStackTrace();
                        MobiposPhoneLogger.getInstance(getApplicationContext()).writeLog("TABLET SERVICE - ERROR - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
                    }
                    MobiposPhoneLogger.getInstance(getApplicationContext()).writeLog("CALL DISCOVERY THREAD - FINISH");
                });
            }
            if (!threadDiscovery.isAlive())
                threadDiscovery.start();
        } catch (Exception e) {
            MobiposPhoneLogger.getInstance(getApplicationContext()).writeLog("CALL DISCOVERY THREAD - ERROR " + e.getMessage());
        }
    }

    private void startThread() {
        try {
            MobiposPhoneLogger.getInstance(getApplicationContext()).writeLog("CALL SERVICE - TRY TO START");
            if (thread == null) {
                thread = new Thread(() -> {
                    try {
                        MobiposPhoneLogger.getInstance(getApplicationContext()).writeLog("CALL SERVICE - STARTED");
                        // The socket is created unbound so SO_REUSEADDR can be set before bind,
                        // the only point where it takes effect; this lets port 3000 be bound again
                        // while old connections on it are still closing.
                        serverSocket = new ServerSocket();
                        serverSocket.setReuseAddress(true);
                        serverSocket.bind(new InetSocketAddress(3000));
                        while (isAlive) {
                            // Blocks until a client connects; each client is served on its own
                            // thread, so a slow client does not hold up the accept loop.
                            Socket socket = serverSocket.accept();

                            CommunicationThread commThread = new CommunicationThread(socket);
                            new Thread(commThread).start();

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    MobiposPhoneLogger.getInstance(getApplicationContext()).writeLog("CALL SERVICE - FINISH");
                });
            }
            if (!thread.isAlive())
                thread.start();
        } catch (Exception e) {
            MobiposPhoneLogger.getInstance(getApplicationContext()).writeLog("CALL SERVICE - ERROR " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the flag alone cannot stop loops that are blocked in accept or receive; closing
        // the sockets below unblocks them.
        isAlive = false;

        try {
            if (thread != null) {
                // Interrupting does not wake a thread blocked on a plain java.net socket, so the
                // socket closes that follow are what actually end both loops.
                thread.interrupt();
            }
            if (threadDiscovery != null) {
                threadDiscovery.interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (datagramSocket != null) {
                datagramSocket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Asks ActivityController to start the service again, passing this service's logger,
        // before the framework's own teardown runs.
        ActivityController.restartService(MobiposPhoneLogger.getInstance(MobiposPhoneService.this), this);
        super.onDestroy();
    }

    /**
     * Builds the UI payload {"Action": action, "Data": {"Number": number}}; for example, action 26
     * with number "555" gives {"Action":26,"Data":{"Number":"555"}}. The puts are wrapped in their
     * own catch, so a JSON error there does not stop the event from being posted.
     */
    public void sendUiEvent(Context context, int action, String number) throws JSONException {
        JSONObject request = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            request.put("Action", action);
            data.put("Number", number);
            request.put("Data", data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 26 = incoming call, 27 = end call
        if (action == 26) {
            MobiposController.SaveCallIncoming(this, number);
            createNotify(context.getString(R.string.callIncoming), context.getString(R.string.numberCall, number));
        } else {
            MobiposController.RemoveCallIncoming(this, number);
        }

        // Posted on the default EventBus after the save or remove step has run.
        EventBus.getDefault().post(new RefreshUIEvent(request.toString()));
    }


    private void createNotify(String title, String text) {
        PushNotificationsController pnc = new PushNotificationsController(getApplicationContext(), title, text, CHANNEL_CALL);
        pnc.createLocalPushNotification();
    }


    /**
     * Serves one TCP client: reads one request line, writes one response line, then closes the
     * connection.
     */
    private class CommunicationThread implements Runnable {

        private final Socket clientSocket;
        /**
         * The finally block always sets this to true, so the while loop in run executes its body
         * exactly once per connection.
         */
        private boolean disconected = false;

        public CommunicationThread(Socket clientSocket) {
            this.clientSocket = clientSocket;
        }

        public void run() {
            while (!disconected) {
                BufferedReader in = null;
                PrintWriter out = null;
                try {
                    in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                    // If the client closes without sending a line, readLine returns null and the
                    // JSON parsing below throws; the catch logs it.
                    String request = in.readLine();
                    MobiposPhoneLogger.getInstance(getApplicationContext()).writeLog("REQUEST : " + request);
                    JSONObject message = new JSONObject(request);
                    JSONObject out_message = new JSONObject();
                    // The token is checked before the header is dispatched; a wrong token and an
                    // unknown header both get SOCKET_AUTH_FAILED with result 403.
                    if (message.getString("Token").equalsIgnoreCase("PHONE_TOKEN_PLACEHOLDER")) {
                        switch (message.getString("Header")) {
                            case "INCOMING_CALL_REQUEST":
                                // Example: {"Token":…, "Header":"INCOMING_CALL_REQUEST",
                                // "Number":"555"} triggers sendUiEvent with action 26 and the
                                // reply {"Header":"INCOMING_CALL_RESPONSE","result":0}.
                                sendUiEvent(getApplicationContext(), 26, message.getString("Number"));

                                out_message.put("Header", "INCOMING_CALL_RESPONSE");
                                out_message.put("result", 0);
                                break;
                            case "END_CALL_REQUEST":

                                sendUiEvent(getApplicationContext(), 27, message.getString("Number"));

                                out_message.put("Header", "END_CALL_RESPONSE");
                                out_message.put("result", 0);
                                break;

                            default:
                                out_message.put("Header", "SOCKET_AUTH_FAILED");
                                out_message.put("result", 403);
                                break;

                        }
                    } else {
                        out_message.put("Header", "SOCKET_AUTH_FAILED");
                        out_message.put("result", 403);
                    }
                    // Auto-flush makes println send the reply line at once; the reply always goes
                    // out as one line followed by a line separator.
                    out = new PrintWriter(clientSocket.getOutputStream(), true);
                    out.println(out_message);
                    out.close();
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    MobiposPhoneLogger.getInstance(getApplicationContext()).writeLog("EXCEPTION : " + e.getMessage() + " | " + e.getLocalizedMessage() + " | " + Arrays.toString(e.getSuppressed()));

                } finally {
                    // Runs on success and on failure, so the single pass always ends with the
                    // streams and the socket closed.
                    disconected = true;
                    try {
                        if (in != null)
                            in.close();
                        if (out != null)
                            out.close();
                        clientSocket.close();
                    } catch (IOException e) {
                        MobiposPhoneLogger.getInstance(getApplicationContext()).writeLog("EXCEPTION : " + e.getMessage() + " | " + e.getLocalizedMessage() + " | " + Arrays.toString(e.getSuppressed()));
                        e.printStackTrace();
                    }
                }
            }
        }
    }


}
