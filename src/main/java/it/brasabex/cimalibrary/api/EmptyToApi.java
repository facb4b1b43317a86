/*
 * Starts an empty-to operation and reads its status through a CimaClient. Each method records its
 * endpoint in callString before it builds the call and executes it with this instance.
 * handleResponse switches on that endpoint to parse a successful body into a
 * StartOperationResponse or an EmptyToOperationStatus.
 */
package it.brasabex.cimalibrary.api;

import it.brasabex.cimalibrary.model.request.StartEmptyToReqData;
import it.brasabex.cimalibrary.model.response.DefaultResponse;
import it.brasabex.cimalibrary.model.response.StartOperationResponse;
import it.brasabex.cimalibrary.model.status.EmptyToOperationStatus;
import it.brasabex.cimalibrary.protocol.ApiResponse;
import it.brasabex.cimalibrary.protocol.Call;
import it.brasabex.cimalibrary.protocol.CimaClient;
import it.brasabex.cimalibrary.protocol.Pair;
import it.brasabex.cimalibrary.protocol.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EmptyToApi extends CallApi {

    private final CimaClient cimaClient;
    // Endpoint of the last call, used to pick the response parser
    private String callString;

    public EmptyToApi(CimaClient cimaClient) {
        this.cimaClient = cimaClient;
    }

    /**
     * reqData goes as the last buildCall argument. The transactionRef pair is added only when it
     * is non-null; otherwise the pair list stays null.
     */
    public ApiResponse<DefaultResponse> callStart(StartEmptyToReqData reqData, String transactionRef) throws Exception {
        List<Pair> pair = null;
        if (transactionRef != null) {
            pair = new ArrayList<>();
            pair.add(new Pair("transactionRef",transactionRef));
        }
        // Must be set before execute, since handleResponse reads it to choose the start parser.
        callString = "/api/v1/operation/EmptyTo/start";
        Call call = cimaClient.buildCall("/api/v1/operation/EmptyTo/start","POST",pair, reqData);
        return cimaClient.execute(call,this);
    }

    public ApiResponse<DefaultResponse> callStatus() throws Exception {
        this.callString = "/api/v1/operation/EmptyTo/status";
        Call call = cimaClient.buildCall("/api/v1/operation/EmptyTo/status","GET",null, null);
        return cimaClient.execute(call,this);
    }

    @Override
    public DefaultResponse handleResponse(Response response) {
        // The base result survives an unsuccessful reply or a parse failure, whose exception is
        // printed rather than propagated.
        DefaultResponse defaultResponse = super.handleResponse(response);
        if (response.isSuccessful()) {
            try {
                switch (this.callString) {
                    case "/api/v1/operation/EmptyTo/start":
                        defaultResponse = new StartOperationResponse(new JSONObject(response.body()));
                        break;
                    case "/api/v1/operation/EmptyTo/status":
                        defaultResponse = new EmptyToOperationStatus(new JSONObject(response.body()));
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return defaultResponse;
    }
}
