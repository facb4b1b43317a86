/*
 * Runs an Android background service that links to a cash drawer at the configured IP and turns
 * the XML events the drawer pushes into JSON messages, posted on the default EventBus as
 * RefreshUIEvent. On creation it registers this device's address and a port with the drawer in a
 * short open-session, register, close-session exchange, then starts a heartbeat watchdog thread
 * and a thread that listens on that same port. The listener splits each incoming byte stream at
 * NUL bytes and hands each piece to eventRecognized, which parses it and picks a JSON "Action"
 * code from the notification and event type. A pre-built status thread is started and stopped from
 * eventRecognized; the static isAliveAllThread flag and the heartbeat timestamp are shared across
 * threads, and onDestroy tears everything down.
 */
package it.brasabex.mobipos.services.drawers;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import it.brasabex.eventbus.RefreshUIEvent;
import it.brasabex.gloryandroidmodule.GloryCashRegister;
import it.brasabex.gloryandroidmodule.glorycashregister.denomination.Denomination;
import it.brasabex.gloryandroidmodule.glorycashregister.eventnotification.CollectResponseNotification;
import it.brasabex.gloryandroidmodule.glorycashregister.eventnotification.EventNotification;
import it.brasabex.gloryandroidmodule.glorycashregister.eventnotification.GlyCashierEventNotification;
import it.brasabex.gloryandroidmodule.glorycashregister.eventnotification.HeartBeatNotification;
import it.brasabex.gloryandroidmodule.glorycashregister.eventnotification.InventoryNotification;
import it.brasabex.gloryandroidmodule.glorycashregister.eventnotification.StatusChangeNotification;
import it.brasabex.gloryandroidmodule.glorycashregister.eventnotification.StatusResponseNotification;
import it.brasabex.gloryandroidmodule.glorycashregister.eventnotification.glyevent.EventCassetteInventoryOnInsertion;
import it.brasabex.gloryandroidmodule.glorycashregister.eventnotification.glyevent.EventCassetteInventoryOnRemoval;
import it.brasabex.gloryandroidmodule.glorycashregister.eventnotification.glyevent.EventDepositCountMonitor;
import it.brasabex.gloryandroidmodule.glorycashregister.eventnotification.glyevent.EventError;
import it.brasabex.gloryandroidmodule.glorycashregister.eventnotification.glyevent.EventRemoved;
import it.brasabex.gloryandroidmodule.glorycashregister.eventnotification.glyevent.EventRequireVerifyDenomination;
import it.brasabex.gloryandroidmodule.glorycashregister.eventnotification.glyevent.EventWaitForRemoving;
import it.brasabex.gloryandroidmodule.glorycashregister.eventnotification.glyevent.GlyEvent;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryCloseSessionRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryOpenSessionRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryRegisterEventRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.ActivityController;
import it.brasabex.mobipos.controllers.CassettoController;
import it.brasabex.mobipos.controllers.PushNotificationsController;
import it.brasabex.mobipos.loggers.drawer.GloryEventLogger;
import it.brasabex.mobipos.models.configurazione.drawer.GloryConfiguration;
import it.brasabex.mobipos.utils.Parameters;
import it.brasabex.mobipos.workers.drawers.glory.CheckStatusGloryWorker;
import it.brasabex.utilslibrary.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds three long-lived worker threads plus a short registration thread, all created in onCreate;
 * each reads the service fields directly through GloryService.this, so the fields below are the
 * state the threads share.
 */
public class GloryService extends Service {
    /**
     * Static run flag read by the heartbeat loop and the accept loop; onCreate sets it true once a
     * configuration exists, and destroySocket sets it false first thing, so both loops stop on
     * their next check.
     */
    public static boolean isAliveAllThread = false;
    private GloryConfiguration gloryConfiguration;
    private Thread gloryEventThread;
    /**
     * Heartbeat period in milliseconds, the configured value times 1000; the watchdog both sleeps
     * for this plus 5000 ms and tolerates a gap of that size.
     */
    private long heartBeat;
    private Thread heartBeatThread;
    /**
     * Listening socket on the configured port; closing it in destroySocket makes a blocked accept
     * fail, so the event thread can leave its loop.
     */
    private ServerSocket serverSocket;
    /**
     * Status thread, built by instanceStatus without being started; eventRecognized starts it when
     * denominations need verifying and stops it on a status response without them or on a collect
     * response.
     */
    private Thread threadStatus;
    /**
     * Last time, in elapsedRealtime milliseconds, that a sign of life arrived: it is set when the
     * watchdog starts, when a client connects and when a heartbeat is seen, and the watchdog
     * compares the clock against it.
     */
    private long lastHeartBeatTime = 0;
    /**
     * Currently accepted client connection, replaced on each accept and closed after each
     * connection ends.
     */
    private Socket socket = null;
    /**
     * Loop flag for the status thread; it is cleared before the thread is interrupted, so the
     * interrupted sleep does not lead into another pass.
     */
    private boolean activeStatusThread = true;
    /**
     * Stays true until the first read on the first connection launches CheckStatusGloryWorker, so
     * that worker runs once per service instance.
     */
    private boolean firstTime = true;

    /**
     * Builds a new status thread only when none exists or the previous one has terminated, and
     * leaves it unstarted for callers to start. A thread still in the NEW state is kept, so
     * callers can call this and then start() whether the old thread was never started or had
     * finished. Exceptions while building are ignored.
     */
    private void instanceStatus() {
        try {
            if (this.threadStatus == null || this.threadStatus.getState() == Thread.State.TERMINATED) {
                this.threadStatus = new Thread() {
                    @Override
                    public void run() {
                        // Re-arms the flag each time the thread runs, since an earlier stop left
                        // it false.
                        GloryService.this.activeStatusThread = true;
                        while (GloryService.this.activeStatusThread) {
                            try {
                                JSONObject jsonEvent = new JSONObject();
                                JSONObject data = new JSONObject();
                                // Posts a verification action on each pass. In org.json, putting a
                                // null value removes the key, so Data goes out as an empty object.
                                jsonEvent.put("Action", Parameters.ACTION_EVENT_BUS_STATUS_VERIFICATION);
                                data.put("Denomination", (Object) null);
                                jsonEvent.put("Data", data);
                                EventBus.getDefault().post(new RefreshUIEvent(jsonEvent.toString()));
                                // Waits 1,000,000 ms, about 16.7 minutes, between posts, and the
                                // first post goes out at once. An interrupt lands in the catch
                                // below, after which the loop checks activeStatusThread again and
                                // exits only if it was cleared.
                                sleep(1000000L);
                            } catch (Exception e) {
                            }
                        }
                    }
                };
            }
        } catch (Exception e) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        try {
            // Reads the drawer configuration and casts it to GloryConfiguration; if it is null, no
            // thread is started and the service stays idle. A configuration of another type throws
            // here and lands in the catch below.
            this.gloryConfiguration = (GloryConfiguration) MobiPOSApplication.getPc(getApplicationContext()).getDrawerConfiguration();
            if (this.gloryConfiguration != null) {
                GloryEventLogger.getInstance(getApplicationContext()).writeLog("GLORY SERVICE STARTED");
                isAliveAllThread = true;
                // Converts the configured heartbeat to milliseconds to match
                // SystemClock.elapsedRealtime; for example 30 becomes 30000.
                this.heartBeat = this.gloryConfiguration.getHeartbeat() * 1000L;
                final GloryCashRegister cashRegister = GloryCashRegister.getIstance(this.gloryConfiguration.getIp());
                // Registration runs on its own thread because it makes network calls, which
                // Android does not allow on the main thread where onCreate runs.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            cashRegister.sendData(new GloryOpenSessionRequest(Utils.getDeviceId(GloryService.this.getApplicationContext()), GloryService.this.gloryConfiguration.getUsername(), GloryService.this.gloryConfiguration.getPassword()));
                            // Registers this device's address and the configured port, the same
                            // port the event thread listens on, so events pushed by the drawer
                            // reach this service's server socket.
                            GloryRegisterEventRequest gloryRegisterEventRequest = new GloryRegisterEventRequest(Utils.getDeviceId(GloryService.this.getApplicationContext()), Utils.getIPAddress(true), GloryService.this.gloryConfiguration.getPorta(), 0, 0);
                            GloryEventLogger.getInstance(GloryService.this.getApplicationContext()).writeLog("GLORY SERVICE REQUEST : " + gloryRegisterEventRequest.getBodySoap());
                            GloryResponse response = cashRegister.sendData(gloryRegisterEventRequest);
                            // A null response is still logged, so the log shows the registration
                            // attempt either way.
                            if (response != null) {
                                GloryEventLogger.getInstance(GloryService.this.getApplicationContext()).writeLog("GLORY SERVICE RESPONSE : " + response.getFullResponse());
                            } else {
                                GloryEventLogger.getInstance(GloryService.this.getApplicationContext()).writeLog("GLORY SERVICE RESPONSE : null");
                            }
                            // Closes the session whether or not a response came back; an exception
                            // anywhere in the sequence skips the remaining steps and is ignored,
                            // and the threads below are started independently of it.
                            cashRegister.sendData(new GloryCloseSessionRequest(Utils.getDeviceId(GloryService.this.getApplicationContext())));
                        } catch (Exception e) {
                        }
                    }
                }.start();
                // The status thread is only prepared here; eventRecognized starts it later.
                instanceStatus();
                startHeartBeat();
                startGloryEvent();
            }
        } catch (Exception e) {
            try {
                // On a setup failure, closes any client socket that may already be open.
                if (this.socket != null) {
                    this.socket.close();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Starts the heartbeat watchdog; a later call reuses the existing thread object and does
     * nothing while that thread is alive.
     */
    private void startHeartBeat() {
        if (this.heartBeatThread == null) {
            this.heartBeatThread = new Thread() {
                @Override
                public void run() {
                    try {
                        // Seeds the timestamp so the first check measures from the watchdog's
                        // start rather than from zero.
                        GloryService.this.lastHeartBeatTime = SystemClock.elapsedRealtime();
                        while (GloryService.isAliveAllThread) {
                            // Fires when nothing has refreshed lastHeartBeatTime for longer than
                            // heartbeat plus 5000 ms. Example: a heartbeat of 10 s gives 10000 ms,
                            // so a gap above 15000 ms triggers. The timestamp is not reset here,
                            // so the fault repeats on every pass until a heartbeat arrives.
                            if (SystemClock.elapsedRealtime() - GloryService.this.lastHeartBeatTime > GloryService.this.heartBeat + 5000L && GloryService.this.lastHeartBeatTime != 0) {
                                JSONObject jsonEvent = new JSONObject();
                                // Posts Action 6 with an empty Data object, then raises a local
                                // push notification naming the drawer model when one is
                                // configured.
                                jsonEvent.put("Action", 6);
                                jsonEvent.put("Data", new JSONObject());
                                GloryEventLogger.getInstance(GloryService.this.getApplicationContext()).writeLog("GLORY SERVICE HEARTBEAT FAULT");
                                EventBus.getDefault().post(new RefreshUIEvent(jsonEvent.toString()));
                                try {
                                    if (GloryService.this.gloryConfiguration.getModelloCassetto() != null) {
                                        new PushNotificationsController(GloryService.this.getApplicationContext(), GloryService.this.getString(R.string.warning), GloryService.this.getString(R.string.requestConnectionDrawer, new Object[]{GloryService.this.gloryConfiguration.getModelloCassetto().getDescrizione()}), true).createLocalPushNotification();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Checks once per heartbeat-plus-5000 ms period; an interrupt from
                            // destroySocket throws out of the loop into the outer catch and ends
                            // the thread.
                            sleep(GloryService.this.heartBeat + 5000L);
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            };
        }
        if (!this.heartBeatThread.isAlive()) {
            this.heartBeatThread.start();
        }
    }

    /**
     * Starts the listener thread, which opens a server socket on the configured port and serves
     * one client connection at a time until isAliveAllThread is cleared; it starts only if it is
     * not already running.
     */
    private void startGloryEvent() {
        if (this.gloryEventThread == null) {
            this.gloryEventThread = new Thread() {
                @Override
                public void run() {
                    // Counts failed attempts to open or run the server socket; it stays 0 after a
                    // clean exit, and that ends the outer loop at once.
                    int retry = 0;
                    do {
                        try {
                            // Binding can fail with an IOException, for example when the port is
                            // in use; that failure goes to the retry handling at the bottom of the
                            // loop.
                            GloryService.this.serverSocket = new ServerSocket(GloryService.this.gloryConfiguration.getPorta());
                            while (GloryService.isAliveAllThread) {
                                Utils.LoadPreferences("cassetto_attivo", GloryService.this.getApplicationContext(), "boolean");
                                try {
                                    GloryEventLogger.getInstance(GloryService.this.getApplicationContext()).writeLog("GLORY SERVICE START SOCKET");
                                    // Blocks until the drawer connects. Closing the server socket
                                    // in destroySocket makes this throw; the inner catch and the
                                    // finally handle it, and then the flag check ends the loop.
                                    GloryService.this.socket = GloryService.this.serverSocket.accept();
                                    GloryEventLogger.getInstance(GloryService.this.getApplicationContext()).writeLog("GLORY SERVICE CONNECT SOCKET : " + GloryService.this.socket.toString());
                                    // A new connection counts as a sign of life for the watchdog.
                                    GloryService.this.lastHeartBeatTime = SystemClock.elapsedRealtime();
                                    // Collects an event that is split across reads; it is replaced
                                    // with a new builder after each complete event.
                                    StringBuilder log = new StringBuilder();
                                    InputStream inputStream = GloryService.this.socket.getInputStream();
                                    while (true) {
                                        if (GloryService.this.firstTime) {
                                            // Runs only on the first read of the first connection,
                                            // since firstTime is cleared right after.
                                            new CheckStatusGloryWorker(GloryService.this.getApplicationContext(), GloryService.this.firstTime).execute(new Void[0]);
                                            GloryService.this.firstTime = false;
                                        }
                                        // Allocates a buffer the size of the socket's receive
                                        // buffer for each read and reads at most that many bytes.
                                        byte[] buffer = new byte[GloryService.this.socket.getReceiveBufferSize()];
                                        int len;
                                        try {
                                            len = inputStream.read(buffer, 0, GloryService.this.socket.getReceiveBufferSize());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            break;
                                        }
                                        // End of stream (-1) means the drawer closed the
                                        // connection, so the loop breaks and the finally closes
                                        // the client socket before the next accept; a read error
                                        // breaks the same way.
                                        if (len == 0 || len == -1) {
                                            break;
                                        }
                                        // Events are NUL-terminated; a partial event is carried over to the next read
                                        int beginIndex = 0;
                                        // Worked example: reading the bytes A B 0 C D (len 5)
                                        // sends any carried text plus "AB" to eventRecognized at
                                        // the zero byte and sets beginIndex to 3, then at the last
                                        // index appends "CD" to log; a following read of E 0
                                        // completes "CDE". When the last byte is itself a zero,
                                        // the first branch handles it and nothing is carried over.
                                        // Bytes are decoded as US-ASCII.
                                        for (int i = 0; i < len; i++) {
                                            if (buffer[i] == 0) {
                                                String str = new String(buffer, beginIndex, i - beginIndex, StandardCharsets.US_ASCII);
                                                beginIndex = i + 1;
                                                log.append(str);
                                                // An exception from eventRecognized, such as a parse
                                                // error, throws out of the read loop into the catch
                                                // below and ends this connection; the thread then
                                                // pauses and goes back to accept.
                                                GloryService.this.eventRecognized(log.toString());
                                                log = new StringBuilder();
                                            } else if (i == len - 1) {
                                                String str2 = new String(buffer, beginIndex, (i - beginIndex) + 1, StandardCharsets.US_ASCII);
                                                log.append(str2);
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    // Any failure on a connection is logged, then the thread
                                    // pauses 5000 ms before the finally closes the client and the
                                    // loop accepts again.
                                    Log.e("TRADUCE GLORY ERR", String.valueOf(ex.getMessage()));
                                    try {
                                        sleep(5000L);
                                    } catch (InterruptedException e2) {
                                        // If the pause is interrupted, as destroySocket does, the
                                        // server socket is logged before the loop checks its flag
                                        // again.
                                        if (GloryService.this.serverSocket != null) {
                                            GloryEventLogger.getInstance(GloryService.this.getApplicationContext()).writeLog("GLORY SERVICE ERROR SOCKET :" + GloryService.this.serverSocket.toString());
                                            Log.e("SERVER SOCKET GLORY ERR", GloryService.this.serverSocket.toString());
                                        }
                                        e2.printStackTrace();
                                    }
                                } finally {
                                    GloryService.this.closeClientSocket();
                                }
                            }
                        } catch (IOException e3) {
                            // Reached when the server socket cannot be opened, or when an
                            // IOException escapes the per-connection handling; each such failure
                            // counts one retry after a 5000 ms pause.
                            e3.printStackTrace();
                            GloryEventLogger.getInstance(GloryService.this.getApplicationContext()).writeLog("GLORY SERVICE ERROR SOCKET : " + e3.getMessage());
                            retry++;
                            GloryEventLogger.getInstance(GloryService.this.getApplicationContext()).writeLog("GLORY SERVICE : RETRY OPEN SERVER SOCKET " + retry + " - WAIT 5 sec");
                            try {
                                sleep(5000L);
                            } catch (InterruptedException e22) {
                                e22.printStackTrace();
                            }
                        }
                        // A clean exit, with the flag cleared and no failure, leaves retry at 0
                        // and stops here. Otherwise the loop tries again while retry is below 4:
                        // failures 1, 2 and 3 lead to new attempts, and the fourth ends the thread
                        // after logging STOPPED RETRY -4.
                        if (retry == 0) {
                            break;
                        }
                    } while (retry < 4);
                    GloryEventLogger.getInstance(GloryService.this.getApplicationContext()).writeLog("GLORY SERVICE : STOPPED RETRY -" + retry);
                }
            };
        }
        if (!this.gloryEventThread.isAlive()) {
            this.gloryEventThread.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // All sockets and threads are stopped in destroySocket.
        destroySocket();
    }

    /**
     * Parses one NUL-delimited XML event and turns it into a RefreshUIEvent, a local push
     * notification or a change to the status thread; empty strings are ignored. Parser, I/O and
     * SAX errors go up to the caller, and InterruptedException can come from joining the status
     * thread; in the listener, any of these ends the current connection.
     */
    void eventRecognized(String data) throws ParserConfigurationException, IOException, SAXException, InterruptedException {
        if (!data.isEmpty()) {
            int fromIndexStart = data.indexOf("<BbxEventRequest>", 0);
            GloryEventLogger.getInstance(getApplicationContext()).writeLog("GLORY EVENT RECOGNIZE : " + data);
            // When two requests are concatenated, only the last one is parsed
            if (fromIndexStart != -1) {
                // Looks for a second <BbxEventRequest> after the first; when one is found, the
                // text before it is dropped and parsing starts there. Example: text holding
                // requests A then B keeps only B onward, while text with three requests keeps the
                // second and third.
                int fromIndexEnd = data.indexOf("<BbxEventRequest>", fromIndexStart + 1);
                if (fromIndexEnd != -1) {
                    // Before the earlier part is dropped, a <HeartBeatEvent> anywhere in the
                    // combined text still refreshes the watchdog timestamp.
                    if (data.contains("<HeartBeatEvent>")) {
                        this.lastHeartBeatTime = SystemClock.elapsedRealtime();
                    }
                    data = data.substring(fromIndexEnd);
                }
            }
            InputSource inputSource = new InputSource(new StringReader(data));
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputSource);
            // getTypeEventNotification picks the notification class from the parsed document; each
            // branch below handles one class, and an unmatched class is ignored.
            EventNotification eventNotification = EventNotification.getTypeEventNotification(document);
            if (eventNotification instanceof HeartBeatNotification) {
                // A heartbeat only refreshes the timestamp the watchdog checks; nothing is posted.
                this.lastHeartBeatTime = SystemClock.elapsedRealtime();
            } else if (eventNotification instanceof GlyCashierEventNotification) {
                GlyCashierEventNotification notification = (GlyCashierEventNotification) eventNotification;
                GlyEvent event = notification.getEvent();
                if (event instanceof EventDepositCountMonitor) {
                    EventDepositCountMonitor monitor = (EventDepositCountMonitor) event;
                    // Posts Action 7 only when the count monitor carries at least one
                    // denomination, sending the denominations as a JSON array together with the
                    // notifying device id.
                    if (monitor.getDenominations() != null && !monitor.getDenominations().isEmpty()) {
                        JSONObject jsonEvent = new JSONObject();
                        JSONObject data2 = new JSONObject();
                        try {
                            jsonEvent.put("Action", 7);
                            data2.put("Denomination", CassettoController.denominationToJSonArray(((EventDepositCountMonitor) event).getDenominations()));
                            data2.put("DeviceId", notification.getDevid());
                            jsonEvent.put("Data", data2);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        EventBus.getDefault().post(new RefreshUIEvent(jsonEvent.toString()));
                    }
                } else if (event instanceof EventError) {
                    EventError evErr = (EventError) event;
                    JSONObject jsonEvent2 = new JSONObject();
                    JSONObject data3 = new JSONObject();
                    try {
                        jsonEvent2.put("Action", 12);
                        data3.put("ErrorCode", evErr.getErrorCode());
                        // Keeps a recovery URL that already contains https; otherwise replaceAll
                        // turns every http in it into https.
                        data3.put("RecoveryUrl", evErr.getRecoveryUrl().contains("https") ? evErr.getRecoveryUrl() : evErr.getRecoveryUrl().replaceAll("http", "https"));
                        jsonEvent2.put("Data", data3);
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                    // The push notification shows the error code, and Action 12 is posted after
                    // it.
                    new PushNotificationsController(getApplicationContext(), getString(R.string.warning), getString(R.string.erroGenericDrawer, new Object[]{Long.valueOf(evErr.getErrorCode())}), true).createLocalPushNotification();
                    EventBus.getDefault().post(new RefreshUIEvent(jsonEvent2.toString()));
                } else if (event instanceof EventWaitForRemoving) {
                    EventWaitForRemoving removing = (EventWaitForRemoving) event;
                    JSONObject jsonEvent3 = new JSONObject();
                    JSONObject data4 = new JSONObject();
                    try {
                        jsonEvent3.put("Action", 13);
                        data4.put("DevicePositionId", removing.getDevice());
                        data4.put("DeviceId", notification.getDevid());
                        jsonEvent3.put("Data", data4);
                    } catch (JSONException e3) {
                        e3.printStackTrace();
                    }
                    EventBus.getDefault().post(new RefreshUIEvent(jsonEvent3.toString()));
                } else if (event instanceof EventRemoved) {
                    EventRemoved removed = (EventRemoved) event;
                    JSONObject jsonEvent4 = new JSONObject();
                    JSONObject data5 = new JSONObject();
                    try {
                        // Devices 21 and 73 map to Action 18, and device 2 maps to Action 14; for
                        // any other device nothing is put, so an empty JSON object is posted.
                        if (removed.getDevice() == 21 || removed.getDevice() == 73) {
                            jsonEvent4.put("Action", 18);
                            data5.put("DevicePositionId", removed.getDevice());
                            data5.put("DeviceId", notification.getDevid());
                            jsonEvent4.put("Data", data5);
                        } else if (removed.getDevice() == 2) {
                            jsonEvent4.put("Action", 14);
                            data5.put("DevicePositionId", removed.getDevice());
                            data5.put("DeviceId", notification.getDevid());
                            jsonEvent4.put("Data", data5);
                        }
                    } catch (JSONException e4) {
                        e4.printStackTrace();
                    }
                    EventBus.getDefault().post(new RefreshUIEvent(jsonEvent4.toString()));
                } else if (event instanceof EventCassetteInventoryOnRemoval) {
                    EventCassetteInventoryOnRemoval removal = (EventCassetteInventoryOnRemoval) event;
                    JSONObject jsonEvent5 = new JSONObject();
                    JSONObject data6 = new JSONObject();
                    try {
                        long amount = 0;
                        // Sums pieces times value for each denomination; the cast to long before
                        // multiplying keeps the product from overflowing int. Example: 3 pieces of
                        // 500 and 2 of 1000 give 1500 + 2000 = 3500.
                        for (Denomination den : removal.getDenominations()) {
                            amount += (long) den.getPiece() * den.getValue();
                        }
                        jsonEvent5.put("Action", 19);
                        data6.put("Amount", amount);
                        jsonEvent5.put("Data", data6);
                    } catch (JSONException e5) {
                        e5.printStackTrace();
                    }
                    EventBus.getDefault().post(new RefreshUIEvent(jsonEvent5.toString()));
                } else if (event instanceof EventCassetteInventoryOnInsertion) {
                    EventCassetteInventoryOnInsertion insertion = (EventCassetteInventoryOnInsertion) event;
                    JSONObject jsonEvent6 = new JSONObject();
                    JSONObject data7 = new JSONObject();
                    try {
                        long amount2 = 0;
                        // Same sum as for a removal, posted as Action 20.
                        for (Denomination den2 : insertion.getDenominations()) {
                            amount2 += (long) den2.getPiece() * den2.getValue();
                        }
                        jsonEvent6.put("Action", 20);
                        data7.put("Amount", amount2);
                        jsonEvent6.put("Data", data7);
                    } catch (JSONException e6) {
                        e6.printStackTrace();
                    }
                    EventBus.getDefault().post(new RefreshUIEvent(jsonEvent6.toString()));
                } else if (event instanceof EventRequireVerifyDenomination) {
                    // Starts the status thread if it is not running: instanceStatus rebuilds it
                    // only if it had terminated, so start() is called on a never-started thread
                    // either way.
                    if (this.threadStatus == null || !this.threadStatus.isAlive()) {
                        instanceStatus();
                        this.threadStatus.start();
                    }
                    new PushNotificationsController(getApplicationContext(), getString(R.string.warning), getString(R.string.requestCheckRulli), true).createLocalPushNotification();
                }
            } else if (eventNotification instanceof StatusChangeNotification) {
                StatusChangeNotification notification2 = (StatusChangeNotification) eventNotification;
                // Status codes map to Actions: 21 to 8 with the amount, 2 to 9, 9 to 10, 1 to 16,
                // 3 to 17 and 8 to 15; any other status posts nothing.
                if (notification2.getStatus() == 21) {
                    JSONObject jsonEvent7 = new JSONObject();
                    JSONObject data8 = new JSONObject();
                    try {
                        jsonEvent7.put("Action", 8);
                        data8.put("Amount", notification2.getAmount());
                        jsonEvent7.put("Data", data8);
                    } catch (JSONException e7) {
                        e7.printStackTrace();
                    }
                    EventBus.getDefault().post(new RefreshUIEvent(jsonEvent7.toString()));
                } else if (notification2.getStatus() == 2) {
                    JSONObject jsonEvent8 = new JSONObject();
                    JSONObject data9 = new JSONObject();
                    try {
                        jsonEvent8.put("Action", 9);
                        jsonEvent8.put("Data", data9);
                    } catch (JSONException e8) {
                        e8.printStackTrace();
                    }
                    EventBus.getDefault().post(new RefreshUIEvent(jsonEvent8.toString()));
                } else if (notification2.getStatus() == 9) {
                    JSONObject jsonEvent9 = new JSONObject();
                    JSONObject data10 = new JSONObject();
                    try {
                        jsonEvent9.put("Action", 10);
                        jsonEvent9.put("Data", data10);
                    } catch (JSONException e9) {
                        e9.printStackTrace();
                    }
                    EventBus.getDefault().post(new RefreshUIEvent(jsonEvent9.toString()));
                } else if (notification2.getStatus() == 1) {
                    JSONObject jsonEvent10 = new JSONObject();
                    JSONObject data11 = new JSONObject();
                    try {
                        jsonEvent10.put("Action", 16);
                        jsonEvent10.put("Data", data11);
                    } catch (JSONException e10) {
                        e10.printStackTrace();
                    }
                    EventBus.getDefault().post(new RefreshUIEvent(jsonEvent10.toString()));
                } else if (notification2.getStatus() == 3) {
                    JSONObject jsonEvent11 = new JSONObject();
                    JSONObject data12 = new JSONObject();
                    try {
                        jsonEvent11.put("Action", 17);
                        jsonEvent11.put("Data", data12);
                    } catch (JSONException e11) {
                        e11.printStackTrace();
                    }
                    EventBus.getDefault().post(new RefreshUIEvent(jsonEvent11.toString()));
                } else if (notification2.getStatus() == 8) {
                    JSONObject jsonEvent12 = new JSONObject();
                    JSONObject data13 = new JSONObject();
                    try {
                        jsonEvent12.put("Action", 15);
                        jsonEvent12.put("Data", data13);
                    } catch (JSONException e12) {
                        e12.printStackTrace();
                    }
                    EventBus.getDefault().post(new RefreshUIEvent(jsonEvent12.toString()));
                }
            } else if (eventNotification instanceof InventoryNotification) {
                InventoryNotification notification3 = (InventoryNotification) eventNotification;
                JSONObject jsonEvent13 = new JSONObject();
                JSONObject data14 = new JSONObject();
                try {
                    jsonEvent13.put("Action", 11);
                    // A result of 0 sends the total inventory amount, and any other result sends
                    // -100 in its place; SegNo is passed through unchanged.
                    data14.put("TotalInventory", notification3.getResult() == 0 ? notification3.getTotalAmountInvetory() : -100L);
                    data14.put("SegNo", notification3.getSegNo());
                    jsonEvent13.put("Data", data14);
                } catch (JSONException e13) {
                    e13.printStackTrace();
                }
                EventBus.getDefault().post(new RefreshUIEvent(jsonEvent13.toString()));
            } else if (eventNotification instanceof StatusResponseNotification) {
                StatusResponseNotification notification4 = (StatusResponseNotification) eventNotification;
                // Denominations still to verify keep the status thread running and trigger both a
                // push notification and a verification post; an empty or missing list stops the
                // thread instead.
                if (notification4.getDenominationsVerify() != null && !notification4.getDenominationsVerify().isEmpty()) {
                    JSONObject jsonEvent14 = new JSONObject();
                    JSONObject data15 = new JSONObject();
                    try {
                        if (this.threadStatus == null || !this.threadStatus.isAlive()) {
                            instanceStatus();
                            this.threadStatus.start();
                        }
                        jsonEvent14.put("Action", Parameters.ACTION_EVENT_BUS_STATUS_VERIFICATION);
                        data15.put("Denomination", CassettoController.denominationToJSonArray(notification4.getDenominationsVerify()));
                        jsonEvent14.put("Data", data15);
                    } catch (JSONException e14) {
                        e14.printStackTrace();
                    }
                    new PushNotificationsController(getApplicationContext(), getString(R.string.warning), getString(R.string.requestCheckRulli), true).createLocalPushNotification();
                    EventBus.getDefault().post(new RefreshUIEvent(jsonEvent14.toString()));
                } else if (this.threadStatus != null && this.threadStatus.isAlive()) {
                    // Clears the loop flag before interrupting, so that once the thread catches
                    // the interrupted sleep, its loop check finds false; join then blocks this
                    // listener thread until the status thread has exited.
                    this.activeStatusThread = false;
                    this.threadStatus.interrupt();
                    this.threadStatus.join();
                }
            } else if ((eventNotification instanceof CollectResponseNotification) && this.threadStatus != null && this.threadStatus.isAlive()) {
                this.activeStatusThread = false;
                this.threadStatus.interrupt();
                this.threadStatus.join();
            }
        }
    }

    /**
     * Called in the listener's finally after every connection, so each accept starts with the
     * previous client closed; close errors are only printed.
     */
    private void closeClientSocket() {
        try {
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears isAliveAllThread before closing the server socket, so the accept loop sees the flag
     * as false when its blocked accept fails. Each thread is interrupted in its own try, so a
     * failure for one does not skip the others.
     */
    private void destroySocket() {
        isAliveAllThread = false;
        try {
            GloryEventLogger.getInstance(getApplicationContext()).writeLog("GLORY SERVICE STOPPED");
            this.serverSocket.close();
            // Closes input, output and socket in turn, checking isClosed each time, because
            // closing a socket's stream also closes the socket.
            if (this.socket != null && !this.socket.isClosed()) {
                this.socket.getInputStream().close();
            }
            if (this.socket != null && !this.socket.isClosed()) {
                this.socket.getOutputStream().close();
            }
            if (this.socket != null && !this.socket.isClosed()) {
                this.socket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (this.gloryEventThread.isAlive()) {
                this.gloryEventThread.interrupt();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        try {
            if (this.heartBeatThread.isAlive()) {
                this.heartBeatThread.interrupt();
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        // Cleared before the interrupt for the same reason as in eventRecognized: the interrupted
        // sleep must not loop again.
        this.activeStatusThread = false;
        try {
            if (this.threadStatus.isAlive()) {
                this.threadStatus.interrupt();
            }
        } catch (Exception e4) {
            e4.printStackTrace();
        }
        // After cleanup, passes the logger and this service to ActivityController.restartService.
        ActivityController.restartService(GloryEventLogger.getInstance(this), this);
        super.onDestroy();
    }
}
