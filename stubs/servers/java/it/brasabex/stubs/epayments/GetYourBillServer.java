/*
 * Routes requests under /api/v3 by method and path. A POST to /Token hands out a random access
 * token, and every other route needs one of the issued tokens as its bearer. Posted documents are
 * kept in memory by transaction id, and the state, recover code and delete routes look them up by
 * the id that ends the path. Handling is synchronized, so the token set and the invoice map are
 * touched by one request at a time.
 */
package it.brasabex.stubs.epayments;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Small working replacement for the GetYourBill e-invoice delivery server
 * (https://coretest.getyourbill.com/api/v3, reached on 127.0.0.1:443). It hands out tokens, keeps
 * the invoices that it receives by transaction id, answers their state and recover code, and
 * cancels them. It delivers nothing to the exchange system, so a kept invoice stays in state 1
 * (queued).
 */
public class GetYourBillServer extends StandInHttp {
    /**
     * Tokens last as long as the server and never expire. Refresh tokens are not stored, so they
     * are not accepted as a bearer.
     */
    private final Set<String> accessTokens = new HashSet<>();
    /**
     * Insertion-ordered; each value is the posted JSON with elaborationState added, so a
     * recoverCode comes back only if the client itself sent one.
     */
    private final Map<String, JSONObject> invoices = new LinkedHashMap<>();

    public GetYourBillServer() throws Exception {
        super(true, 443, "/api/v3/");
    }

    @Override
    protected synchronized void gestisci(HttpExchange exchange, String body) throws Exception {
        String method = exchange.getRequestMethod();
        // Strips the context prefix: /api/v3/Doc/State/T1 becomes /Doc/State/T1.
        String path = exchange.getRequestURI().getPath().substring("/api/v3".length());
        if (path.equals("/Token") && method.equals("POST")) {
            // Any non-empty token value is accepted; a body that is not JSON throws, and the base
            // class then answers 500.
            if (new JSONObject(body).optString("token").isEmpty()) {
                rispondi(exchange, 401, null);
                return;
            }
            String accessToken = UUID.randomUUID().toString();
            accessTokens.add(accessToken);
            rispondi(exchange, 200, new JSONObject().put("access_token", accessToken).put("refresh_token", UUID.randomUUID().toString()));
            return;
        }
        // bearer gives null when the header is missing or bare, and the set never holds null, so
        // such requests get 401.
        if (!accessTokens.contains(bearer(exchange))) {
            rispondi(exchange, 401, null);
            return;
        }
        if (path.equals("/Doc") && method.equals("POST")) {
            JSONObject invoice = new JSONObject(body);
            String transactionId = invoice.optString("transactionId");
            // A customer without an id counts as 0 and is rejected; a customer field that is not
            // an object throws and ends in 500.
            if (transactionId.isEmpty() || invoice.optString("serializedXmlDoc").isEmpty()
                    || !invoice.has("customer") || invoice.getJSONObject("customer").optInt("id") <= 0) {
                rispondi(exchange, 400, new JSONObject().put("errorCode", 1).put("errorMessage", "Documento incompleto"));
            } else if (invoices.containsKey(transactionId)) {
                rispondi(exchange, 400, new JSONObject().put("errorCode", 2).put("errorMessage", "Documento già inviato"));
            } else {
                // put returns the same object, so what is stored is the request body plus
                // elaborationState 1.
                invoices.put(transactionId, invoice.put("elaborationState", 1));
                rispondi(exchange, 204, null);
            }
        } else if (path.startsWith("/Doc/State/") && method.equals("GET")) {
            // The id is the rest of the path, so /Doc/State/ alone looks up "", which is never
            // stored because empty ids are refused.
            JSONObject invoice = invoices.get(path.substring("/Doc/State/".length()));
            if (invoice == null) {
                rispondi(exchange, 404, null);
            } else {
                rispondi(exchange, 200, new JSONObject().put("elaborationState", invoice.getInt("elaborationState")));
            }
        } else if (path.startsWith("/Doc/RecoverCode/") && method.equals("GET")) {
            JSONObject invoice = invoices.get(path.substring("/Doc/RecoverCode/".length()));
            if (invoice == null) {
                rispondi(exchange, 404, null);
            } else {
                // optString gives "" when the posted document had no recoverCode.
                rispondi(exchange, 200, new JSONObject().put("recoverCode", invoice.optString("recoverCode")));
            }
        } else if (path.startsWith("/Doc/") && method.equals("DELETE") && invoices.remove(path.substring("/Doc/".length())) != null) {
            rispondi(exchange, 204, null);
        } else {
            rispondi(exchange, 404, null);
        }
    }
}
