/*
 * Drives the CassetteCollection start, status and releaseCassette endpoints through a CimaClient.
 * Each call method stores its endpoint in callString before it builds the call and executes it
 * with this instance. handleResponse switches on that stored value to decide how to read a
 * successful body. Start replies become a StartOperationResponse and status replies a
 * CassetteCollectionOperationStatus.
 */
package it.brasabex.cimalibrary.api;

import it.brasabex.cimalibrary.model.response.DefaultResponse;
import it.brasabex.cimalibrary.model.response.StartOperationResponse;
import it.brasabex.cimalibrary.model.status.CassetteCollectionOperationStatus;
import it.brasabex.cimalibrary.protocol.ApiResponse;
import it.brasabex.cimalibrary.protocol.Call;
import it.brasabex.cimalibrary.protocol.CimaClient;
import it.brasabex.cimalibrary.protocol.Pair;
import it.brasabex.cimalibrary.protocol.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CassetteCollectionApi extends CallApi {

    private final CimaClient cimaClient;
    // Endpoint of the last call, used to pick the response parser
    private String callString;

    public CassetteCollectionApi(CimaClient cimaClient) {
        this.cimaClient = cimaClient;
    }

    /**
     * A null transactionRef means a null pair list, so the pair is sent only when a reference is
     * given. No request body argument is supplied.
     */
    public ApiResponse<DefaultResponse> callStart(String transactionRef) throws Exception {
        this.callString = "/api/v1/operation/CassetteCollection/start";
        List<Pair> pair = null;
        if (transactionRef != null) {
            pair = new ArrayList<>();
            pair.add(new Pair("transactionRef", transactionRef));
        }
        Call call = cimaClient.buildCall(callString, "POST", pair, null);
        return cimaClient.execute(call, this);
    }

    /**
     * Delegates with null, so the start request carries no transactionRef pair.
     */
    public ApiResponse<DefaultResponse> callStart() throws Exception {
        return callStart(null);
    }

    public ApiResponse<DefaultResponse> callStatus() throws Exception {
        this.callString = "/api/v1/operation/CassetteCollection/status";
        Call call = cimaClient.buildCall("/api/v1/operation/CassetteCollection/status", "GET", null, null);
        return cimaClient.execute(call, this);
    }

    /**
     * releaseCassette has no case in handleResponse, so its result is whatever the base
     * handleResponse returns.
     */
    public ApiResponse<DefaultResponse> callRelease() throws Exception {
        this.callString = "/api/v1/operation/CassetteCollection/releaseCassette";
        Call call = cimaClient.buildCall("/api/v1/operation/CassetteCollection/releaseCassette", "POST", null, null);
        return cimaClient.execute(call, this);
    }

    @Override
    public DefaultResponse handleResponse(Response response) {
        // This base result is returned unchanged for an unsuccessful reply, for a body that fails
        // to parse as a JSON object, or for an endpoint with no case. Parse errors are caught and
        // only printed.
        DefaultResponse defaultResponse = super.handleResponse(response);
        if (response.isSuccessful()) {
            try {
                switch (this.callString) {
                    case "/api/v1/operation/CassetteCollection/start":
                        defaultResponse = new StartOperationResponse(new JSONObject(response.body()));
                        break;
                    case "/api/v1/operation/CassetteCollection/status":
                        defaultResponse = new CassetteCollectionOperationStatus(new JSONObject(response.body()));
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return defaultResponse;
    }
}
