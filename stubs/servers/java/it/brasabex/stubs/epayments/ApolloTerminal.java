package it.brasabex.stubs.epayments;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

/**
 * Stand-in for the Apollo (GlobalPayments) card terminal: HTTP on 127.0.0.1 at the port that the
 * till's POS setting names. A well-formed payment is declined ("0005"), unless a test sets
 * {@link #pagato}; a request without invoice number or amount gets 400.
 */
public class ApolloTerminal extends StandInHttp {
    /** Set by tests alone: payments are approved ("0000"). */
    public volatile boolean pagato;

    public ApolloTerminal() throws Exception {
        super(false, 0, "/payment");
    }

    @Override
    protected void gestisci(HttpExchange exchange, String body) throws Exception {
        JSONObject richiesta = new JSONObject(body);
        if (richiesta.optString("invoiceNumber").isEmpty() || richiesta.optDouble("amount", 0) <= 0) {
            rispondi(exchange, 400, new JSONObject().put("responseMessage", "Richiesta non valida"));
            return;
        }
        JSONObject risposta = new JSONObject().put("invoiceNumber", richiesta.getString("invoiceNumber"));
        if (pagato) {
            risposta.put("responseCode", "0000").put("responseResult", "APPROVED").put("responseMessage", "Transazione approvata");
        } else {
            risposta.put("responseCode", "0005").put("responseResult", "DECLINED").put("responseMessage", "Transazione rifiutata");
        }
        rispondi(exchange, 200, risposta);
    }
}
