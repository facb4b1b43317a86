/*
 * Starts transfer operations and polls their status through the shared CimaClient. Each request
 * method first stores its endpoint path in callString and then builds and executes the call,
 * passing this instance as the response handler. handleResponse reads that stored path to choose
 * which response type to parse the JSON body into. A start request sends the request data as its
 * body, plus an optional transactionRef query pair.
 */
package it.brasabex.cimalibrary.api;

import it.brasabex.cimalibrary.model.request.StartTransferReqData;
import it.brasabex.cimalibrary.model.response.DefaultResponse;
import it.brasabex.cimalibrary.model.response.StartOperationResponse;
import it.brasabex.cimalibrary.model.response.TransferOperationStatus;
import it.brasabex.cimalibrary.protocol.ApiResponse;
import it.brasabex.cimalibrary.protocol.Call;
import it.brasabex.cimalibrary.protocol.CimaClient;
import it.brasabex.cimalibrary.protocol.Pair;
import it.brasabex.cimalibrary.protocol.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Transfer Operation api class for make calls on api server
 */
public class TransferApi extends CallApi {

    /**
     * Path of the most recent request; handleResponse switches on it, so each request method sets
     * it before calling execute.
     */
    private String callString;
    private final CimaClient cimaClient;

    public TransferApi(CimaClient client) {
        this.cimaClient = client;
    }

    public ApiResponse<DefaultResponse> callStart(StartTransferReqData reqData, String transactionRef) throws Exception {
        List<Pair> pairList = null;

        // The transactionRef pair is added only when a reference is given; otherwise the query
        // list stays null.
        if (transactionRef != null) {
            pairList = new ArrayList<>();
            pairList.add(new Pair("transactionRef", transactionRef));
        }

        callString = "/api/v1/operation/Transfer/start";

        Call call = cimaClient.buildCall("/api/v1/operation/Transfer/start", "POST", pairList, reqData);
        return cimaClient.execute(call, this);
    }

    public ApiResponse<DefaultResponse> callStart(StartTransferReqData reqData) throws Exception {
        return callStart(reqData, null);
    }

    public ApiResponse<DefaultResponse> callStatus() throws Exception {
        callString = "/api/v1/operation/Transfer/status";
        Call call = cimaClient.buildCall("/api/v1/operation/Transfer/status", "GET", null, null);
        return cimaClient.execute(call, this);
    }

    @Override
    public DefaultResponse handleResponse(Response response) {
        // This base result is returned unchanged when the response is unsuccessful or its body
        // cannot be parsed.
        DefaultResponse result = super.handleResponse(response);

        if (response.isSuccessful()) {
            try {
                switch (callString) {
                    case "/api/v1/operation/Transfer/start":
                        result = new StartOperationResponse(new JSONObject(response.body()));
                        break;
                    case "/api/v1/operation/Transfer/status":
                        result = new TransferOperationStatus(new JSONObject(response.body()));
                        break;
                }
            } catch (Exception e) {
                // Parse errors are printed and swallowed rather than thrown, so the caller
                // receives the base result.
                e.printStackTrace();
            }
        }

        return result;
    }
}
