/*
 * Posts one payment request as UTF-8 JSON to /payment on the address and port from
 * EletronicConfiguration, then turns the HTTP answer into an ApolloGPPaymentResponse. Each call
 * opens its own connection and disconnects it in a finally block. The configuration is the only
 * state an instance keeps, so calls do not share anything else. Opening the connection is capped
 * at ten seconds; reading the answer uses the configured command timeout.
 */
package it.brasabex.eletronicpayment.apollogp.protocol;

import it.brasabex.eletronicpayment.apollogp.models.AbstractPaymentRequest;
import it.brasabex.eletronicpayment.apollogp.models.ApolloGPPaymentResponse;
import it.brasabex.eletronicpayment.protocol17.models.EletronicConfiguration;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends a payment to the Apollo terminal (GlobalPayments) over HTTP at the terminal's address and
 * port, and waits for its answer up to the configuration's command timeout. Connection errors are
 * thrown to the caller.
 */
public class ApolloGlobalPayments {
    private final EletronicConfiguration configuration;

    public ApolloGlobalPayments(EletronicConfiguration configuration) {
        this.configuration = configuration;
    }

    private String getPaymentUrl() {
        return "http://" + configuration.getIPdev() + ":" + configuration.getPortadev() + "/payment";
    }

    public ApolloGPPaymentResponse payment(AbstractPaymentRequest paymentRequest) throws Exception {
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(getPaymentUrl()).openConnection();
        try {
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            urlConnection.setConnectTimeout(10000);
            // Converts seconds to milliseconds, so the default of 65 gives 65000 ms. With
            // HttpURLConnection a value of 0 would mean no read timeout at all.
            urlConnection.setReadTimeout(configuration.getTimeoutComando() * 1000);
            urlConnection.setDoOutput(true);
            try (OutputStream os = urlConnection.getOutputStream()) {
                os.write(paymentRequest.toJson().toString().getBytes(StandardCharsets.UTF_8));
            }

            ApolloGPPaymentResponse response = new ApolloGPPaymentResponse();
            response.setHttpCode(urlConnection.getResponseCode());
            // getInputStream throws for codes of 400 and above, so the error stream is read
            // instead. The error stream can be null, and then the body is "".
            InputStream in = response.getHttpCode() < 400 ? urlConnection.getInputStream() : urlConnection.getErrorStream();
            String body = in == null ? "" : leggi(in);
            response.setRawJsonResponse(body);
            if (response.getHttpCode() == HttpURLConnection.HTTP_OK) {
                // Only a 200 body is parsed. A body that is not JSON makes the constructor throw
                // to the caller, and missing keys are stored as "".
                JSONObject json = new JSONObject(body);
                response.setResponseCode(json.optString("responseCode"));
                response.setResponseResult(json.optString("responseResult"));
                response.setResponseMessage(json.optString("responseMessage"));
            }
            return response;
        } finally {
            urlConnection.disconnect();
        }
    }

    private static String leggi(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // The bytes are decoded only after all of them are read, so a UTF-8 character split
        // between two 4096-byte reads is kept whole.
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
