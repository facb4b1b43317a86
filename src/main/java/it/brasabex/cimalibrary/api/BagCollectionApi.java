/*
 * Wraps the BagCollection start and status endpoints of a CimaClient and turns their replies into
 * typed responses. Each call method first records its endpoint in callString, builds the call
 * through cimaClient and passes this instance to execute. handleResponse then switches on
 * callString to choose the parser, so the parser always matches the most recent call made on this
 * instance. A successful start reply becomes a StartOperationResponse and a status reply a
 * BagCollectionOperationStatus.
 */
package it.brasabex.cimalibrary.api;

import it.brasabex.cimalibrary.evalue.BagCollectionTypeEnum;
import it.brasabex.cimalibrary.model.response.DefaultResponse;
import it.brasabex.cimalibrary.model.response.StartOperationResponse;
import it.brasabex.cimalibrary.model.status.BagCollectionOperationStatus;
import it.brasabex.cimalibrary.protocol.ApiResponse;
import it.brasabex.cimalibrary.protocol.Call;
import it.brasabex.cimalibrary.protocol.CimaClient;
import it.brasabex.cimalibrary.protocol.Pair;
import it.brasabex.cimalibrary.protocol.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BagCollectionApi extends CallApi {

    private final CimaClient cimaClient;
    // Endpoint of the last call, used to pick the response parser
    private String callString;

    public BagCollectionApi(CimaClient cimaClient) {
        this.cimaClient = cimaClient;
    }

    /**
     * A null transactionRef leaves the pair list null, so the transactionRef pair is sent only
     * when one is given. The collection type is passed as the last buildCall argument.
     */
    public ApiResponse<DefaultResponse> callStart(BagCollectionTypeEnum bcte, String transactionRef) throws Exception {
        this.callString = "/api/v1/operation/BagCollection/start";
        List<Pair> pair = null;
        if (transactionRef != null) {
            pair = new ArrayList<>();
            pair.add(new Pair("transactionRef", transactionRef));
        }
        Call call = cimaClient.buildCall(callString, "POST", pair, bcte);
        return cimaClient.execute(call, this);
    }

    /**
     * Delegates with a null reference, so no transactionRef pair is sent.
     */
    public ApiResponse<DefaultResponse> callStart(BagCollectionTypeEnum bcte) throws Exception {
        return callStart(bcte, null);
    }

    public ApiResponse<DefaultResponse> callStatus() throws Exception {
        this.callString = "/api/v1/operation/BagCollection/status";
        Call call = cimaClient.buildCall("/api/v1/operation/BagCollection/status", "GET", null, null);
        return cimaClient.execute(call, this);
    }

    @Override
    public DefaultResponse handleResponse(Response response) {
        // The base result is kept when the reply is unsuccessful or its body fails to parse. Any
        // parse exception is caught and only printed.
        DefaultResponse defaultResponse = super.handleResponse(response);
        if (response.isSuccessful()) {
            try {
                switch (this.callString) {
                    case "/api/v1/operation/BagCollection/start":
                        defaultResponse = new StartOperationResponse(new JSONObject(response.body()));
                        break;
                    case "/api/v1/operation/BagCollection/status":
                        defaultResponse = new BagCollectionOperationStatus(new JSONObject(response.body()));
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return defaultResponse;
    }
}
