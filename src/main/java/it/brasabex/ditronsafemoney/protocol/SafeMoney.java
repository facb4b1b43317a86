/*
 * Wraps the SafeMoney HTTP api. One blocking call, payment or versamento, polls a transaction
 * while other threads ask for its end through the endRequest field. The volatile fields are the
 * only state shared between threads. endRequest carries the requested action to the poller, and
 * connection lets disconnect abort the request in progress from another thread.
 */
package it.brasabex.ditronsafemoney.protocol;

import android.util.Base64;

import it.brasabex.ditronsafemoney.interfaces.UpdateAmountInsert;
import it.brasabex.ditronsafemoney.response.DInventoryResponse;
import it.brasabex.ditronsafemoney.response.DPaymentResponse;
import it.brasabex.ditronsafemoney.response.DStatusResponse;
import it.brasabex.ditronsafemoney.response.DitronResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import org.json.JSONObject;

/**
 * Http JSON link to the SafeMoney device (host or host:port), with basic authentication.
 * Payments and deposits are started, then polled until they are no longer RUNNING; stopPayment,
 * completeOperation and stopVersamento only ask for the end, which the polling thread sends.
 */
public class SafeMoney {
    private static final int TIMEOUT = 15000;
    private static final long POLL_MS = 500;
    /**
     * Any other transaction status, or a reply other than HTTP 200, ends the polling loop.
     */
    private static final String RUNNING = "RUNNING";

    private final String baseUrl;
    private final String authorization;
    /**
     * Set to the latest connection opened by call. Volatile so disconnect, called from another
     * thread, sees it.
     */
    private volatile HttpURLConnection connection;
    /**
     * Path suffix of the end action asked for, "stop" or "complete"; null means no request is
     * pending.
     */
    private volatile String endRequest;

    public SafeMoney(String ip, String userName, String password) {
        this.baseUrl = "http://" + ip + "/api";
        this.authorization = "Basic " + Base64.encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public SafeMoneyRes<DStatusResponse> appStatus() throws Exception {
        return call("GET", "/status", null, DStatusResponse::new);
    }

    public SafeMoneyRes<DitronResponse> reboot() throws Exception {
        return call("POST", "/reboot", null, DitronResponse::new);
    }

    public SafeMoneyRes<DitronResponse> reset() throws Exception {
        return call("POST", "/reset", null, DitronResponse::new);
    }

    public SafeMoneyRes<DitronResponse> powerOff() throws Exception {
        return call("POST", "/poweroff", null, DitronResponse::new);
    }

    /**
     * Pays totale: the customer inserts cash, the device gives the change. Returns the last state
     * of the payment, or the refused start.
     */
    public SafeMoneyRes<DPaymentResponse> payment(double totale, String description, UpdateAmountInsert update) throws Exception {
        // Clears a request left from an earlier operation so it cannot end this payment on the
        // first poll.
        endRequest = null;
        JSONObject body = new JSONObject().put("amount", totale).put("description", description);
        SafeMoneyRes<DPaymentResponse> res = call("POST", "/payment", body, DPaymentResponse::new);
        // The start counts only with HTTP 200 and result 0; otherwise it is returned before
        // update.startOperation is called.
        if (res.getResChiamata() != 200 || res.getResponse().getResult() != 0)
            return res;
        // The transaction id names the polling path: id 42 gives /payment/42, and an end request
        // posts /payment/42/stop or /payment/42/complete.
        String path = "/payment/" + res.getResponse().getTransactionId();
        update.startOperation();
        while (true) {
            Thread.sleep(POLL_MS);
            // Read once into a local so the value checked is the same one sent; clearing the field
            // makes the end post happen once.
            String end = endRequest;
            if (end != null) {
                endRequest = null;
                // The reply to the end post is not examined; the status poll that follows shows
                // whether the transaction stopped running.
                call("POST", path + "/" + end, null, DitronResponse::new);
            }
            res = call("GET", path, null, DPaymentResponse::new);
            // completeOperation is called both when the transaction leaves RUNNING and when a poll
            // fails, so the listener always sees the end.
            if (res.getResChiamata() != 200 || !RUNNING.equals(res.getResponse().getTransactionStatus())) {
                update.completeOperation();
                return res;
            }
            update.updateStatusAmount(res.getResponse().getInserted());
        }
    }

    /**
     * Asks to cancel the running payment: the inserted cash is given back.
     */
    public void stopPayment() {
        // Only sets the request; the polling thread posts it at its next poll, up to about 500 ms
        // later.
        endRequest = "stop";
    }

    /**
     * Asks to end the running payment with the amount inserted so far.
     */
    public void completeOperation() {
        endRequest = "complete";
    }

    /**
     * Deposits cash until stopVersamento; returns the last state with the total deposited.
     */
    public SafeMoneyRes<DInventoryResponse> versamento(UpdateAmountInsert update) throws Exception {
        endRequest = null;
        // The deposit is started with an empty JSON object as its body.
        SafeMoneyRes<DInventoryResponse> res = call("POST", "/deposit", new JSONObject(), DInventoryResponse::new);
        if (res.getResChiamata() != 200 || res.getResponse().getResult() != 0)
            return res;
        String path = "/deposit/" + res.getResponse().getTransactionId();
        update.startOperation();
        while (true) {
            Thread.sleep(POLL_MS);
            // Any pending request, whether "stop" or "complete", posts /stop here.
            if (endRequest != null) {
                endRequest = null;
                call("POST", path + "/stop", null, DitronResponse::new);
            }
            res = call("GET", path, null, DInventoryResponse::new);
            if (res.getResChiamata() != 200 || !RUNNING.equals(res.getResponse().getTransactionStatus())) {
                update.completeOperation();
                return res;
            }
            // Reports the total deposited so far, not only the latest insertion.
            update.updateStatusAmount(res.getResponse().getTotal());
        }
    }

    /**
     * Asks to end the running deposit.
     */
    public void stopVersamento() {
        endRequest = "stop";
    }

    public void disconnect() {
        // A local copy, because the field may change between the null check and the call.
        HttpURLConnection c = connection;
        if (c != null)
            c.disconnect();
    }

    private <T extends DitronResponse> SafeMoneyRes<T> call(String method, String path, JSONObject body, Function<JSONObject, T> parser) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        // Stored before the request is sent so that disconnect can abort this call while it waits
        // for the device.
        connection = conn;
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setRequestMethod(method);
        conn.setRequestProperty("Authorization", authorization);
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = conn.getResponseCode();
        String text = "";
        // Codes of 400 and above are read from the error stream, which may be null; the text then
        // stays empty.
        try (InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            if (is != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // read returns -1 at the end of the stream. The bytes are decoded as UTF-8 only
                // after all are collected.
                for (int n; (n = is.read(buf)) > 0; )
                    out.write(buf, 0, n);
                text = out.toString("UTF-8");
            }
        }
        JSONObject json;
        try {
            json = new JSONObject(text);
        } catch (Exception notJson) {
            // an empty or plain-text body (e.g. a refused authentication) carries no result
            json = new JSONObject();
        }
        // The parser always gets an object, possibly empty, and the HTTP code is kept beside its
        // result for the callers' 200 checks.
        return new SafeMoneyRes<>(code, parser.apply(json));
    }
}
