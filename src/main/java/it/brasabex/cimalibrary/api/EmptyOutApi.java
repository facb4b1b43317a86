/*
 * Starts an empty-out operation and polls its status through a CimaClient. Each successful reply
 * is parsed according to the endpoint last recorded in callString. callStart sends the request
 * data with an optional transactionRef pair, while callStatus is a bare GET. handleResponse then
 * builds a StartOperationResponse or an EmptyOutOperationStatus.
 */
package it.brasabex.cimalibrary.api;

import it.brasabex.cimalibrary.model.request.StartEmptyOutReqData;
import it.brasabex.cimalibrary.model.response.DefaultResponse;
import it.brasabex.cimalibrary.model.response.EmptyOutOperationStatus;
import it.brasabex.cimalibrary.model.response.StartOperationResponse;
import it.brasabex.cimalibrary.protocol.ApiResponse;
import it.brasabex.cimalibrary.protocol.Call;
import it.brasabex.cimalibrary.protocol.CimaClient;
import it.brasabex.cimalibrary.protocol.Pair;
import it.brasabex.cimalibrary.protocol.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EmptyOutApi extends CallApi {

    private final CimaClient cimaClient;
    // Endpoint of the last call, used to pick the response parser
    private String callString = null;

    public EmptyOutApi(CimaClient cimaClient) {
        this.cimaClient = cimaClient;
    }

    /**
     * A null transactionRef leaves the pair list null, so only reqData is passed.
     */
    public ApiResponse<DefaultResponse> callStart(StartEmptyOutReqData reqData, String transactionRef) throws Exception {
        List<Pair> pair = null;
        if (transactionRef != null) {
            pair = new ArrayList<>();
            pair.add(new Pair("transactionRef",transactionRef));
        }
        // callString is set before execute so that handleResponse parses the start reply. If
        // handleResponse ran while callString was still null, the switch would throw a
        // NullPointerException, which the catch absorbs.
        callString = "/api/v1/operation/EmptyOut/start";
        Call call = cimaClient.buildCall("/api/v1/operation/EmptyOut/start","POST",pair, reqData);
        return cimaClient.execute(call,this);
    }

    public ApiResponse<DefaultResponse> callStatus() throws Exception {
        callString = "/api/v1/operation/EmptyOut/status";
        Call call = cimaClient.buildCall("/api/v1/operation/EmptyOut/status","GET",null, null);
        return cimaClient.execute(call,this);
    }

    @Override
    public DefaultResponse handleResponse(Response response) {
        // Unsuccessful replies and bodies that fail to parse return this base result unchanged.
        DefaultResponse defaultResponse = super.handleResponse(response);
        if (response.isSuccessful()) {
            try {
                switch (this.callString) {
                    case "/api/v1/operation/EmptyOut/start":
                        defaultResponse = new StartOperationResponse(new JSONObject(response.body()));
                        break;
                    case "/api/v1/operation/EmptyOut/status":
                        defaultResponse = new EmptyOutOperationStatus(new JSONObject(response.body()));
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return defaultResponse;
    }
}
