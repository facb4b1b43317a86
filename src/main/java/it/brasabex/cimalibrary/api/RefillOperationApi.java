package it.brasabex.cimalibrary.api;

import it.brasabex.cimalibrary.model.response.DefaultResponse;
import it.brasabex.cimalibrary.model.response.RefillOperationStatus;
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
 * Refill Operation api class for make calls on api server
 */
public class RefillOperationApi extends CallApi {

    /**
     * Path of the last request. handleResponse dispatches on it, so each call method sets it
     * before execute.
     */
    private String callString;
    private final CimaClient cimaClient;

    public RefillOperationApi(CimaClient client) {
        this.cimaClient = client;
    }

    /**
     * Start a refill operation
     * @param transactionRef transaction reference
     * @return a cimaResponse with status on success
     * @throws Exception error on call
     */
    public ApiResponse<DefaultResponse> callStart(String transactionRef) throws Exception {
        List<Pair> pairList = null;

        callString = "/api/v1/operation/Refill/start";

        // Without a transactionRef, pairList stays null and no query parameter is sent.
        if (transactionRef != null) {
            pairList = new ArrayList<>();
            pairList.add(new Pair("transactionRef", transactionRef));
        }

        // Refill start sends no body, only the optional transactionRef query parameter.
        Call call = cimaClient.buildCall(callString, "POST", pairList, null);
        return cimaClient.execute(call, this);
    }

    /**
     * Start a refill operation without transaction reference
     *
     * @return a cimaResponse with status on success
     * @throws Exception error on call
     */
    public ApiResponse<DefaultResponse> callStart() throws Exception {
        return callStart(null);
    }

    /**
     * Get status cima machine
     *
     * @return a cimaResponse with status on success
     * @throws Exception error on call
     */
    public ApiResponse<DefaultResponse> callStatus() throws Exception {
        // This value must match both the path given to buildCall and the status case label below.
        callString = "/api/v1/operation/Refill/status";
        Call call = cimaClient.buildCall("/api/v1/operation/Refill/status", "GET", null, null);
        return cimaClient.execute(call, this);
    }

    /**
     * Stop a refill operation
     *
     * @return a cimaResponse with status on success
     * @throws Exception error on call
     */
    public ApiResponse<DefaultResponse> callEnd() throws Exception {
        callString = "/api/v1/operation/Refill/end";
        Call call = cimaClient.buildCall("/api/v1/operation/Refill/end", "POST", null, null);
        return cimaClient.execute(call, this);
    }

    /**
     * Override handleResponse method of interface on call this method with a cimaResponse
     * and return a refill operation response from a successfully call on refill operation
     * @param response cimaResponse from server
     * @return DefaultResponse class or a class that extends DefaultResponse class if call is successfully
     */
    @Override
    public DefaultResponse handleResponse(Response response) {
        // Returned unchanged for unsuccessful responses, unmatched paths, or bodies that fail to
        // parse.
        DefaultResponse result = super.handleResponse(response);

        if (response.isSuccessful()) {
            try {
                // A null callString throws NullPointerException here, and the catch below absorbs
                // it.
                switch (callString) {
                    case "/api/v1/operation/Refill/start":
                        result = new StartOperationResponse(new JSONObject(response.body()));
                        break;
                    case "/api/v1/operation/Refill/status":
                        result = new RefillOperationStatus(new JSONObject(response.body()));
                        break;
                    case "/api/v1/operation/Refill/end":
                        // The end reply body is ignored. A new DefaultResponse signals success.
                        result = new DefaultResponse();
                        break;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

}
