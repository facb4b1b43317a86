/*
 * Splits the path on "/" and routes by segment count and method: merchants/{code}/readers lists or
 * pairs readers, with a sixth segment deleting one; terminals/{reader}/checkout records a
 * checkout; me/transactions finds one by its query. Only the presence of a bearer is checked, so
 * any value passes. Readers and checkouts stay in memory for the server's lifetime, and handling
 * is synchronized so each request sees the maps alone. A checkout's status is fixed when it is
 * posted, so setting pagato later leaves earlier checkouts as they were.
 */
package it.brasabex.stubs.epayments;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the SumUp card service (https://api.sumup.com/v0.1, reached on 127.0.0.1:443).
 * It keeps the readers that are paired and unpaired per merchant, and the checkouts sent to
 * them; no card is ever charged, so every checkout ends FAILED (declined), unless a test sets
 * {@link #pagato}. Every call needs a bearer key.
 */
public class SumupServer extends StandInHttp {
    /**
     * Keyed by the generated id; each reader carries its merchant_code, so listing and deleting
     * reach only that merchant's readers.
     */
    private final Map<String, JSONObject> readers = new LinkedHashMap<>();
    /**
     * Keyed by client_transaction_id with no duplicate check, so posting the same id again
     * replaces the earlier record.
     */
    private final Map<String, JSONObject> transactions = new LinkedHashMap<>();
    /** Set by tests alone: checkouts end SUCCESSFUL. */
    public volatile boolean pagato;

    public SumupServer() throws Exception {
        super(true, 443, "/v0.1/");
    }

    @Override
    protected synchronized void gestisci(HttpExchange exchange, String body) throws Exception {
        if (bearer(exchange) == null) {
            rispondi(exchange, 401, errore("Unauthorized"));
            return;
        }
        String method = exchange.getRequestMethod();
        // For example, /v0.1/merchants/M1/readers/rdr_1 gives six segments, with the merchant at
        // index 3 and the reader at index 5.
        String[] path = exchange.getRequestURI().getPath().split("/");
        // path[0] is "" and path[1] is "v0.1"
        if (path.length >= 5 && path[2].equals("merchants") && path[4].equals("readers")) {
            String merchant = path[3];
            if (path.length == 5 && method.equals("GET")) {
                JSONArray items = new JSONArray();
                for (JSONObject reader : readers.values()) {
                    if (reader.getString("merchant_code").equals(merchant)) {
                        items.put(reader);
                    }
                }
                rispondi(exchange, 200, new JSONObject().put("items", items));
            } else if (path.length == 5 && method.equals("POST")) {
                JSONObject richiesta = new JSONObject(body);
                if (richiesta.optString("pairing_code").isEmpty()) {
                    rispondi(exchange, 422, errore("pairing_code mancante"));
                    return;
                }
                // Ids follow the current reader count: with none paired the first is rdr_1. The
                // name defaults to "Lettore " and the same number.
                String id = "rdr_" + (readers.size() + 1);
                JSONObject reader = new JSONObject().put("id", id).put("merchant_code", merchant)
                        .put("name", richiesta.optString("name", "Lettore " + (readers.size() + 1)))
                        .put("pairing_code", richiesta.getString("pairing_code")).put("status", "paired");
                readers.put(id, reader);
                rispondi(exchange, 201, reader);
            } else if (path.length == 6 && method.equals("DELETE") && readers.containsKey(path[5])
                    && readers.get(path[5]).getString("merchant_code").equals(merchant)) {
                // Reached only when the reader exists and belongs to the merchant in the path;
                // otherwise the request falls to the 404 below.
                readers.remove(path[5]);
                rispondi(exchange, 200, new JSONObject());
            } else {
                rispondi(exchange, 404, errore("Not Found"));
            }
        } else if (path.length == 5 && path[2].equals("terminals") && path[4].equals("checkout") && method.equals("POST")) {
            JSONObject richiesta = new JSONObject(body);
            // The reader is looked up across all merchants. The body is parsed before this check,
            // so a body that is not JSON gives 500 even for an unknown reader.
            if (!readers.containsKey(path[3])) {
                rispondi(exchange, 404, errore("Lettore non associato"));
            } else if (richiesta.optString("client_transaction_id").isEmpty()
                    || richiesta.getJSONObject("total_amount").optLong("value") <= 0) {
                // A missing total_amount throws in getJSONObject and ends in 500, while a value of
                // zero or less gets 422.
                rispondi(exchange, 422, errore("Importo o riferimento non valido"));
            } else {
                String id = richiesta.getString("client_transaction_id");
                // Amount is kept as the posted object, and status is decided by pagato at this
                // moment.
                transactions.put(id, new JSONObject().put("client_transaction_id", id).put("reader_id", path[3])
                        .put("amount", richiesta.getJSONObject("total_amount")).put("status", pagato ? "SUCCESSFUL" : "FAILED"));
                rispondi(exchange, 201, new JSONObject().put("client_transaction_id", id));
            }
        } else if (path.length == 4 && path[2].equals("me") && path[3].equals("transactions") && method.equals("GET")) {
            String query = exchange.getRequestURI().getQuery();
            // Only the key name is stripped: client_transaction_id=T1 looks up T1, but any extra
            // parameter stays in the key and the lookup misses.
            JSONObject transaction = query == null ? null : transactions.get(query.replace("client_transaction_id=", ""));
            if (transaction == null) {
                rispondi(exchange, 404, errore("Not Found"));
            } else {
                rispondi(exchange, 200, transaction);
            }
        } else {
            rispondi(exchange, 404, errore("Not Found"));
        }
    }

    /**
     * Errors use the shape {"errors":{"detail":...}} for every failing route.
     */
    private static JSONObject errore(String detail) throws Exception {
        return new JSONObject().put("errors", new JSONObject().put("detail", detail));
    }
}
