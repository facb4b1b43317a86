package it.brasabex.cimalibrary.api;

import it.brasabex.cimalibrary.model.MinimumKitConfiguration;
import it.brasabex.cimalibrary.model.request.StartTransferAllButKitClientReqData;
import it.brasabex.cimalibrary.model.response.DefaultResponse;
import it.brasabex.cimalibrary.model.response.KitDenominationResponse;
import it.brasabex.cimalibrary.model.response.MiniumKitConfigurationResponse;
import it.brasabex.cimalibrary.model.response.StartOperationResponse;
import it.brasabex.cimalibrary.model.status.TransferAllButKitOperationStatus;
import it.brasabex.cimalibrary.protocol.ApiResponse;
import it.brasabex.cimalibrary.protocol.Call;
import it.brasabex.cimalibrary.protocol.CimaClient;
import it.brasabex.cimalibrary.protocol.Pair;
import it.brasabex.cimalibrary.protocol.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TransferAllButKit Operation api class for make calls on api server
 */
public class TransferAllButKitApi extends CallApi {

    /**
     * Last request path. callConfiguration and setConfiguration both store the same value, so
     * handleResponse cannot tell these two calls apart by path alone.
     */
    private String callString;
    private final CimaClient cimaClient;

    public TransferAllButKitApi(CimaClient client) {
        this.cimaClient = client;
    }

    /**
     * Get current configuration.
     *
     * @return a cimaResponse with the configuration on success
     * @throws Exception error on call
     */
    public ApiResponse<DefaultResponse> callConfiguration() throws Exception {
        callString = "/api/v1/operation/TransferAllButKit/configuration";
        Call call = cimaClient.buildCall("/api/v1/operation/TransferAllButKit/configuration", "GET", null, null);
        return cimaClient.execute(call, this);
    }

    /**
     * Set minimum kit configuration to cima client
     *
     * @param minimumKitConfiguration configuration to send
     * @return a cimaResponse on success
     * @throws Exception error on call
     */
    public ApiResponse<DefaultResponse> setConfiguration(MinimumKitConfiguration minimumKitConfiguration) throws Exception {
        // Same path as the GET above. Only the response status code decides which parser is used.
        callString = "/api/v1/operation/TransferAllButKit/configuration";
        Call call = cimaClient.buildCall("/api/v1/operation/TransferAllButKit/configuration", "POST", null, minimumKitConfiguration);
        return cimaClient.execute(call, this);
    }

    /**
     * Get under threshold kit denominations
     *
     * @return a cimaResponse with the denominations on success
     * @throws Exception error on call
     */
    public ApiResponse<DefaultResponse> callUnderThresholdKitDem() throws Exception {
        callString = "/api/v1/operation/TransferAllButKit/checkUnderThresholdKitDenominations";
        Call call = cimaClient.buildCall("/api/v1/operation/TransferAllButKit/checkUnderThresholdKitDenominations", "GET", null, null);
        return cimaClient.execute(call, this);
    }

    /**
     * Start a transfer operation
     *
     * @param startTransferAllButKitReqData transfer request data
     * @param transactionRef transaction reference
     * @return a cimaResponse with status on success
     * @throws Exception error on call
     */
    public ApiResponse<DefaultResponse> callStartTransferButKit(StartTransferAllButKitClientReqData startTransferAllButKitReqData, String transactionRef) throws Exception {
        // Stays null when transactionRef is null, so no query parameter is added.
        List<Pair> pairList = null;
        if (transactionRef != null) {
            pairList = new ArrayList<>();
            pairList.add(new Pair("transactionRef", transactionRef));
        }

        // Set before execute, because handleResponse reads it to choose the start parser.
        callString = "/api/v1/operation/TransferAllButKit/start";
        Call call = cimaClient.buildCall("/api/v1/operation/TransferAllButKit/start", "POST", pairList, startTransferAllButKitReqData);
        return cimaClient.execute(call, this);
    }

    /**
     * Get status cima machine
     *
     * @return a cimaResponse with status on success
     * @throws Exception error on call
     */
    public ApiResponse<DefaultResponse> callStatusTransferButKit() throws Exception {
        callString = "/api/v1/operation/TransferAllButKit/status";
        Call call = cimaClient.buildCall("/api/v1/operation/TransferAllButKit/status", "GET", null, null);
        return cimaClient.execute(call, this);
    }

    /**
     * Override handleResponse method of interface on call this method with a cimaResponse
     * and return a TransferAllButKit operation response from a successfully call on TransferAllButKit operation
     * @param response cimaResponse from server
     * @return DefaultResponse class or a class that extends DefaultResponse class if call is successfully
     */
    @Override
    public DefaultResponse handleResponse(Response response) {
        // Fallback result for unsuccessful responses, unmatched paths and bodies that fail to
        // parse.
        DefaultResponse result = super.handleResponse(response);

        if (response.isSuccessful()) {
            try {
                switch (callString) {
                    case "/api/v1/operation/TransferAllButKit/configuration":
                        // Every successful reply on the configuration path passes through this
                        // test. Status 200 is parsed as a kit configuration, and any other
                        // successful code is parsed as a start-operation reply.
                        if (response.code() == 200)
                            result = new MiniumKitConfigurationResponse(new JSONObject(response.body()));
                        else
                            result = new StartOperationResponse(new JSONObject(response.body()));
                        break;
                    case "/api/v1/operation/TransferAllButKit/checkUnderThresholdKitDenominations":
                        // This endpoint's body is read as a JSON array, not an object. An object
                        // body makes JSONArray throw, and the base result is returned.
                        result = new KitDenominationResponse(new JSONArray(response.body()));

                        break;
                    case "/api/v1/operation/TransferAllButKit/start":
                        result = new StartOperationResponse(new JSONObject(response.body()));
                        break;
                    case "/api/v1/operation/TransferAllButKit/status":
                        result = new TransferAllButKitOperationStatus(new JSONObject(response.body()));
                        break;
                }
            } catch (Exception e) {
                // Parse failures are printed and swallowed.
                e.printStackTrace();
            }
        }
        return result;
    }


}
