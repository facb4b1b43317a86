/*
 * Mutable holder that ApolloGlobalPayments.payment fills in step by step after its POST. It sets
 * the HTTP code first, then the raw body, and sets the three result fields only when the code is
 * 200.
 */
package it.brasabex.eletronicpayment.apollogp.models;

/**
 * The terminal's answer: the HTTP code, and for a 200 the result code ("0000" paid, "3010"
 * cancelled) with its text, plus the JSON as received.
 */
public class ApolloGPPaymentResponse {
    private int httpCode;
    /**
     * The text fields start as "" so that after a non-200 answer, where they are never set, they
     * still read back as empty strings and not as null.
     */
    private String responseCode = "";
    private String responseResult = "";
    private String responseMessage = "";
    /**
     * Set for every answer, error bodies included. It stays "" when the connection gave no stream
     * to read.
     */
    private String rawJsonResponse = "";

    public int getHttpCode() {
        return httpCode;
    }

    public void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseResult() {
        return responseResult;
    }

    public void setResponseResult(String responseResult) {
        this.responseResult = responseResult;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public String getRawJsonResponse() {
        return rawJsonResponse;
    }

    public void setRawJsonResponse(String rawJsonResponse) {
        this.rawJsonResponse = rawJsonResponse;
    }
}
