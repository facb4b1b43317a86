package it.brasabex.automaticcash.protocol;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Http link to the AutomatiCash drawer: each request is a JSON object posted to
 * http://&lt;ip&gt;/selfcashapi/, and the reply is the JSON text of the body.
 */
public class AutomatiCashProtocol {
    private static final int TIMEOUT = 15000;

    private final String url;

    public AutomatiCashProtocol(String ip) {
        this.url = ACParam.BASE + ip + ACParam.PROTOCOL;
    }

    /**
     * Sends a request and returns the reply. When the drawer can't be reached the reply is empty,
     * which the response classes refuse with a JSONException.
     */
    public String sendData(String json) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream is = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; is != null && (n = is.read(buf)) > 0; )
                    out.write(buf, 0, n);
                return out.toString("UTF-8");
            }
        } catch (Exception e) {
            Log.e("AutomatiCashProtocol", "send " + json, e);
            return "";
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
}
