package it.brasabex.cimalibrary.api;

import it.brasabex.cimalibrary.model.CurrencyAmount;
import it.brasabex.cimalibrary.model.request.StopPaymentReqData;
import it.brasabex.cimalibrary.model.response.DefaultResponse;
import it.brasabex.cimalibrary.model.response.PaymentOperationStatus;
import it.brasabex.cimalibrary.model.response.StartOperationResponse;
import it.brasabex.cimalibrary.protocol.ApiResponse;
import it.brasabex.cimalibrary.protocol.Call;
import it.brasabex.cimalibrary.protocol.CimaClient;
import it.brasabex.cimalibrary.protocol.Pair;
import it.brasabex.cimalibrary.protocol.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Payment Operation api class for make calls on api server
 */
public class PaymentOperationApi extends CallApi {

    /**
     * Path of the last request built here. handleResponse picks the parser by matching this value
     * against its case labels, so every call method must set it before execute, and it must equal
     * one label exactly.
     */
    private String callString;
    private final CimaClient cimaClient;

    public PaymentOperationApi(CimaClient client) {
        this.cimaClient = client;
    }

    /**
     * Start a payment operation with paidAmount of value
     * @param paidAmount paidAmount to pay into cima machine
     * @param transactionRef transaction reference
     * @return a cimaResponse with status on success
     * @throws Exception error on call
     */
    public ApiResponse<DefaultResponse> callStart(CurrencyAmount paidAmount, String transactionRef) throws Exception {
        // Stays null when no transactionRef is given, so the request then carries no query
        // parameters.
        List<Pair> pairList = null;

        callString = "/api/v1/operation/Payment/start";

        if (transactionRef != null) {
            pairList = new ArrayList<>();
            pairList.add(new Pair("transactionRef", transactionRef));
        }

        Call call = cimaClient.buildCall(callString, "POST", pairList, paidAmount);
        return cimaClient.execute(call, this);
    }

    /**
     * Start a payment operation with paidAmount of value
     * @param paidAmount paidAmount to pay into cima machine
     * @return a cimaResponse with status on success
     * @throws Exception error on call
     */
    public ApiResponse<DefaultResponse> callStart(CurrencyAmount paidAmount) throws Exception {
        return callStart(paidAmount, null);
    }

    /**
     * Get status cima machine
     *
     * @return a cimaResponse with status on success
     * @throws Exception error on call
     */
    public ApiResponse<DefaultResponse> callStatus() throws Exception {
        // The path passed to buildCall on the next line must stay identical to this value, or the
        // reply is parsed by the wrong case.
        callString = "/api/v1/operation/Payment/status";
        Call call = cimaClient.buildCall("/api/v1/operation/Payment/status", "GET", null, null);
        return cimaClient.execute(call, this);
    }

    /**
     * Stop a payment operation
     *
     * @param stopPaymentReqData data of the payment to stop
     * @return a cimaResponse with status on success
     * @throws Exception error on call
     */
    public ApiResponse<DefaultResponse> callEnd(StopPaymentReqData stopPaymentReqData) throws Exception {
        callString = "/api/v1/operation/Payment/end";
        Call call = cimaClient.buildCall("/api/v1/operation/Payment/end", "POST", null, stopPaymentReqData);
        return cimaClient.execute(call, this);
    }

    /**
     * Override handleResponse method of interface on call this method with a cimaResponse
     * and return a payment operation response from a successfully call on payment operation
     * @param response cimaResponse from server
     * @return DefaultResponse class or a class that extends DefaultResponse class if call is successfully
     */
    @Override
    public DefaultResponse handleResponse(Response response) {
        // This base result is returned for an unsuccessful response, for a path with no matching
        // case, and for a body that fails to parse.
        DefaultResponse result = super.handleResponse(response);

        if (response.isSuccessful()) {
            try {
                // If no call has been made yet, callString is null and the switch throws
                // NullPointerException. The catch below absorbs it and the base result is
                // returned.
                switch (callString) {
                    case "/api/v1/operation/Payment/start":
                        result = new StartOperationResponse(new JSONObject(response.body()));
                        break;
                    case "/api/v1/operation/Payment/status":
                        result = new PaymentOperationStatus(new JSONObject(response.body()));
                        break;
                    case "/api/v1/operation/Payment/end":
                        // The body of the end reply is not read. Success is reported with an empty
                        // DefaultResponse.
                        result = new DefaultResponse();
                        break;

                }
            } catch (Exception e) {
                // Parse errors are only printed. The caller gets the base result rather than an
                // exception.
                e.printStackTrace();
            }
        }
        return result;
    }

}
