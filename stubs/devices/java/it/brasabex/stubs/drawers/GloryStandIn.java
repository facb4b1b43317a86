package it.brasabex.stubs.drawers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in, not the device: a Glory cash register on 127.0.0.1 answering the SOAP operations of
 * it.brasabex.gloryandroidmodule over https (a self-signed certificate made with the JDK's
 * keytool at start): open/close session, status, occupy/release, change with its cancel,
 * inventory, cash-in start and end, manual deposit update, collect, cash-out, unit unlock and lock, reset, power control, event registration. The
 * customer's cash comes in through insert(); change is paid from the cash held. Once a till has
 * registered its event port, a change sends it the drawer's events there (NUL-terminated
 * BbxEventRequest documents): change starting, cash counted, change fixed, idle.
 */
public class GloryStandIn {
    private static final Pattern FIELD = Pattern.compile("<(?:\\w+:)?(\\w+)>([^<]*)</");

    private final CashBox box = new CashBox();
    private final String user;
    private final String password;
    private HttpsServer server;
    private String occupiedBy;
    private boolean changeRunning;
    private boolean cashinRunning;
    private boolean cancelled;
    private long due;
    private final TreeMap<Integer, Integer> inserted = new TreeMap<>();
    private int sessions;
    private int eventPort;
    private java.net.Socket events;
    /** The operations received, in order. */
    public final java.util.List<String> received = new java.util.concurrent.CopyOnWriteArrayList<>();

    public GloryStandIn(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public CashBox getBox() {
        return box;
    }

    public int start() throws Exception {
        File keystore = File.createTempFile("glory", ".p12");
        keystore.delete();
        keystore.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "glory",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "standin", "-keypass", "standin")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0)
            throw new IOException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/axis2/services/BrueBoxService", this::dispatch);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null)
            server.stop(0);
        try {
            if (events != null)
                events.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * The customer puts a piece of cents in the running change or cash-in: false when none runs.
     */
    public synchronized boolean insert(int cents) {
        if (!changeRunning && !cashinRunning)
            return false;
        inserted.merge(cents, 1, Integer::sum);
        StringBuilder counted = new StringBuilder("<GlyCashierEvent devid=\"1\"><eventDepositCountMonitor>");
        inserted.forEach((d, n) -> counted.append("<Denomination fv=\"").append(d).append("\"><Piece>").append(n).append("</Piece><Status>0</Status></Denomination>"));
        event(counted.append("</eventDepositCountMonitor></GlyCashierEvent>").toString());
        notifyAll();
        return true;
    }

    /** Sends an event to the registered till, if any. */
    private void event(String body) {
        if (eventPort == 0)
            return;
        try {
            if (events == null)
                events = new java.net.Socket("127.0.0.1", eventPort);
            events.getOutputStream().write(("<BbxEventRequest>" + body + "</BbxEventRequest>\0").getBytes(StandardCharsets.US_ASCII));
            events.getOutputStream().flush();
        } catch (IOException e) {
            events = null;
        }
    }

    private void statusEvent(int status, long amount) {
        event("<StatusChangeEvent><Status>" + status + "</Status><Amount>" + amount + "</Amount></StatusChangeEvent>");
    }

    private void dispatch(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = new TreeMap<>();
        Matcher m = FIELD.matcher(body);
        while (m.find())
            fields.put(m.group(1), m.group(2));
        String reply;
        try {
            reply = answer(ex.getRequestHeaders().getFirst("SoapAction"), fields);
        } catch (InterruptedException e) {
            reply = response("Error", 99, "");
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String response(String name, int result, String content) {
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><n:" + name
                + " xmlns:n=\"http://www.glory.co.jp/bruebox.xsd\" result=\"" + result + "\">" + content + "</n:" + name
                + "></soapenv:Body></soapenv:Envelope>";
    }

    private synchronized String answer(String action, Map<String, String> f) throws InterruptedException {
        String session = f.get("SessionID");
        received.add(action);
        switch (action) {
            case "OpenOperation":
                if (!user.equals(f.get("User")) || !password.equals(f.get("UserPwd")))
                    return response("OpenResponse", 15, "");
                return response("OpenResponse", 0, "<n:SessionID>S" + (++sessions) + "</n:SessionID>");
            case "CloseOperation":
                return response("CloseResponse", 0, "");
            case "GetStatus":
                return response("StatusResponse", 0, "<n:Status><n:Code>" + (changeRunning ? 3 : 1)
                        + "</n:Code><n:DevStatus devid=\"1\" st=\"0\"/><n:DevStatus devid=\"2\" st=\"0\"/></n:Status>");
            case "OccupyOperation":
                if (occupiedBy != null && !occupiedBy.equals(session))
                    return response("OccupyResponse", 3, "");
                occupiedBy = session;
                return response("OccupyResponse", 0, "");
            case "ReleaseOperation":
                if (session != null && session.equals(occupiedBy))
                    occupiedBy = null;
                return response("ReleaseResponse", 0, "");
            case "ChangeOperation":
                if (changeRunning)
                    return response("ChangeResponse", 3, "");
                due = Long.parseLong(f.get("Amount"));
                inserted.clear();
                changeRunning = true;
                cancelled = false;
                statusEvent(2, due);
                while (!cancelled && CashBox.sum(inserted) < due)
                    wait();
                changeRunning = false;
                long in = CashBox.sum(inserted);
                if (cancelled)
                    return response("ChangeResponse", 1, "<n:Amount>" + in + "</n:Amount>");
                inserted.forEach(box::insert);
                long given = CashBox.sum(box.payOut(in - due));
                statusEvent(21, in);
                statusEvent(1, 0);
                // RS_CHANGE_SHORTAGE: the payment stands, the change could not all be given
                return response("ChangeResponse", given < in - due ? 10 : 0, "<n:Amount>" + in + "</n:Amount><n:Change>" + given + "</n:Change>");
            case "StartCashinOperation":
                if (changeRunning || cashinRunning)
                    return response("StartCashinResponse", 3, "");
                inserted.clear();
                cashinRunning = true;
                return response("StartCashinResponse", 0, "");
            case "EndCashinOperation":
                if (!cashinRunning)
                    return response("EndCashinResponse", 5, "");
                cashinRunning = false;
                inserted.forEach(box::insert);
                return response("EndCashinResponse", 0, "<n:Amount>" + CashBox.sum(inserted) + "</n:Amount>");
            case "ChangeCancelOperation":
                cancelled = true;
                notifyAll();
                return response("ChangeCancelResponse", changeRunning ? 0 : 5, "");
            case "UpdateManualDepositTotalOperation":
                if (changeRunning) {
                    due = Math.max(0, due - Long.parseLong(f.get("Amount")));
                    notifyAll();
                }
                return response("UpdateManualDepositTotalResponse", 0, "");
            case "InventoryOperation":
                StringBuilder cash = new StringBuilder("<n:Cash type=\"3\">");
                box.content().forEach((d, n) -> cash.append("<n:Denomination fv=\"").append(d).append("\" devid=\"").append(d > 200 ? 1 : 2)
                        .append("\"><n:Piece>").append(n).append("</n:Piece><n:Status>0</n:Status></n:Denomination>"));
                return response("InventoryResponse", 0, cash.append("</n:Cash>").toString());
            case "CollectOperation":
                box.empty();
                return response("CollectResponse", 0, "");
            case "CashoutOperation":
                long out = Long.parseLong(f.get("Amount"));
                return response("CashoutResponse", CashBox.sum(box.payOut(out)) < out ? 10 : 0, "");
            case "RegisterEventOperation":
                eventPort = Integer.parseInt(f.getOrDefault("Port", "0"));
                return response("RegisterEventResponse", 0, "");
            case "ResetOperation":
            case "UnLockUnitOperation":
            case "LockUnitOperation":
            case "PowerControlOperation":
                return response(action.replace("Operation", "Response"), 0, "");
            default:
                return response("Response", 98, "");
        }
    }
}
