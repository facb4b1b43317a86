/*
 * Drives a deposit through its start, status and end endpoints on a CimaClient. Each call records
 * its endpoint in callString, builds the call and executes it with this instance. handleResponse
 * uses that endpoint to pick the parser for a successful reply. Start yields a
 * StartOperationResponse, status a DepositOperationStatus and end an empty DefaultResponse.
 */
package it.brasabex.cimalibrary.api;

import it.brasabex.cimalibrary.model.response.DefaultResponse;
import it.brasabex.cimalibrary.model.response.DepositOperationStatus;
import it.brasabex.cimalibrary.model.response.StartOperationResponse;
import it.brasabex.cimalibrary.protocol.ApiResponse;
import it.brasabex.cimalibrary.protocol.Call;
import it.brasabex.cimalibrary.protocol.CimaClient;
import it.brasabex.cimalibrary.protocol.Pair;
import it.brasabex.cimalibrary.protocol.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DepositOperationApi extends CallApi {

    private final CimaClient cimaClient;
    // Endpoint of the last call, used to pick the response parser
    private String callString;

    public DepositOperationApi(CimaClient cimaClient) {
        this.cimaClient = cimaClient;
    }

    /**
     * transactionRef is sent as a pair only when it is non-null; otherwise a null pair list is
     * passed. No request body is supplied.
     */
    public ApiResponse<DefaultResponse> callStart(String transactionRef) throws Exception {
        this.callString = "/api/v1/operation/Deposit/start";
        List<Pair> pair = null;
        if (transactionRef != null) {
            pair = new ArrayList<>();
            pair.add(new Pair("transactionRef", transactionRef));
        }
        Call call = cimaClient.buildCall(callString,"POST",pair, null);
        return cimaClient.execute(call,this);
    }

    public ApiResponse<DefaultResponse> callStart() throws Exception {
        // Starting without a reference delegates with null, so no transactionRef pair is sent.
        return callStart(null);
    }

    public ApiResponse<DefaultResponse> callStatus() throws Exception {
        this.callString = "/api/v1/operation/Deposit/status";
        Call call = cimaClient.buildCall("/api/v1/operation/Deposit/status","GET",null, null);
        return cimaClient.execute(call,this);
    }

    public ApiResponse<DefaultResponse> callEnd() throws Exception {
        this.callString = "/api/v1/operation/Deposit/end";
        Call call = cimaClient.buildCall("/api/v1/operation/Deposit/end","POST",null, null);
        return cimaClient.execute(call,this);
    }

    @Override
    public DefaultResponse handleResponse(Response response) {
        // Unsuccessful replies and parse errors leave this base result in place. Parse exceptions
        // are caught and printed, not rethrown.
        DefaultResponse defaultResponse = super.handleResponse(response);
        if (response.isSuccessful()) {
            try {
                switch (this.callString) {
                    case "/api/v1/operation/Deposit/start":
                        defaultResponse = new StartOperationResponse(new JSONObject(response.body()));
                        break;
                    case "/api/v1/operation/Deposit/status":
                        defaultResponse = new DepositOperationStatus(new JSONObject(response.body()));
                        break;
                    case "/api/v1/operation/Deposit/end":
                        // The end reply body is not read. Success is reported by a new
                        // DefaultResponse in place of the base result.
                        defaultResponse = new DefaultResponse();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return defaultResponse;
    }
}
