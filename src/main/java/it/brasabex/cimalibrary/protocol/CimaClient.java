/*
 * Turns a path, query pairs and a body object into a Call, then sends that Call over
 * HttpURLConnection. The reply body goes to the CallApi, which parses it. buildCall must come
 * first: execute uses the url, method and body text stored in the Call. Every request carries the
 * same Authorization header, which is computed once in the constructor.
 */
package it.brasabex.cimalibrary.protocol;

import android.util.Base64;

import it.brasabex.cimalibrary.api.CallApi;
import it.brasabex.cimalibrary.model.response.DefaultResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;

/**
 * Http client of the CIMA device api: JSON over http at the device address (host or host:port),
 * with basic authentication of the user.
 */
public class CimaClient {
    /**
     * Used for both the connect and the read timeout, in milliseconds: 15000 is 15 seconds each.
     */
    private static final int TIMEOUT = 15000;

    private final String baseUrl;
    private final String authorization;

    public CimaClient(String address, String user, String password) {
        this.baseUrl = address.startsWith("http") ? address : "http://" + address;
        // NO_WRAP keeps the Base64 text on one line, since a line break would break the header
        // value.
        this.authorization = "Basic " + Base64.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Builds a request. The body is written as JSON: an enum as a JSON string, any other object
     * (model, list of models) by its toString.
     */
    public Call buildCall(String path, String method, List<Pair> queryParams, Object body) throws Exception {
        StringBuilder url = new StringBuilder(baseUrl).append(path);
        // A null list adds no query. The first pair is joined with '?' and each later pair with
        // '&'.
        if (queryParams != null) {
            char sep = '?';
            for (Pair p : queryParams) {
                // URLEncoder form-encodes names and values, so a space becomes '+'; pairs (a,1)
                // and (b,"x y") give path?a=1&b=x+y.
                url.append(sep).append(URLEncoder.encode(p.getName(), "UTF-8")).append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
                sep = '&';
            }
        }
        // A null body stays null, so execute sends no body. An enum becomes a quoted JSON string:
        // an enum whose toString is X gives "X" with quotes.
        String json = body == null ? null : body instanceof Enum ? JSONObject.quote(body.toString()) : body.toString();
        return new Call(url.toString(), method, json);
    }

    /**
     * Sends the request and has the api parse the reply.
     */
    public ApiResponse<DefaultResponse> execute(Call call, CallApi api) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(call.getUrl()).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod(call.getMethod());
            conn.setRequestProperty("Authorization", authorization);
            conn.setRequestProperty("Accept", "application/json");
            if (call.getBody() != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(call.getBody().getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request and waits for the status, up to the read timeout.
            int code = conn.getResponseCode();
            // Codes of 400 and above are read from the error stream so the device's error body
            // still reaches the parser.
            Response response = new Response(code, read(code < 400 ? conn.getInputStream() : conn.getErrorStream()));
            return new ApiResponse<>(code, api.handleResponse(response));
        } finally {
            // Runs even when parsing throws, so the connection is always released.
            conn.disconnect();
        }
    }

    private static String read(InputStream in) throws Exception {
        // getErrorStream can return null when there is no body; that case is returned as an empty
        // string.
        if (in == null)
            return "";
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the stream. The bytes are decoded only after all are
            // collected, so a UTF-8 character split across two reads is not broken.
            for (int n; (n = is.read(buf)) > 0; )
                out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }
}
