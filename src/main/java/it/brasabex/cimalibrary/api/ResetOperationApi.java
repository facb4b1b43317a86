package it.brasabex.cimalibrary.api;

import it.brasabex.cimalibrary.model.response.DefaultResponse;
import it.brasabex.cimalibrary.model.response.OperationStatus;
import it.brasabex.cimalibrary.protocol.ApiResponse;
import it.brasabex.cimalibrary.protocol.Call;
import it.brasabex.cimalibrary.protocol.CimaClient;
import it.brasabex.cimalibrary.protocol.Response;

import org.json.JSONObject;

/**
 * Reset Operation api class for make calls on api server
 */
public class ResetOperationApi extends CallApi{

    /**
     * Selects the parser in handleResponse. Each call method sets it before execute, and it must
     * equal a case label exactly.
     */
    private String callString;
    private final CimaClient cimaClient;

    public ResetOperationApi(CimaClient client) {
        this.cimaClient = client;
    }

    /**
     *
     * Start a reset operation
     * @return a cimaResponse with status on success
     * @throws Exception error on call
     */
    public ApiResponse<DefaultResponse> callStart() throws Exception {
        callString = "/api/v1/operation/Reset/start";
        Call call = cimaClient.buildCall("/api/v1/operation/Reset/start", "POST", null, null);
        return cimaClient.execute(call, this);
    }

    /**
     *
     * Get status cima machine
     * @return a cimaResponse with status on success
     * @throws Exception error on call
     */
    public ApiResponse<DefaultResponse> callStatus() throws Exception {
        callString = "/api/v1/operation/Reset/status";
        Call call = cimaClient.buildCall("/api/v1/operation/Reset/status", "GET", null, null);
        return cimaClient.execute(call, this);
    }

    /**
     * Override handleResponse method of interface on call this method with a cimaResponse
     * and return a reset operation response from a successfully call on reset operation
     * @param response cimaResponse from server
     * @return DefaultResponse class or a class that extends DefaultResponse class if call is successfully
     */
    @Override
    public DefaultResponse handleResponse(Response response) {
        // Kept for failed responses, for a null or unmatched callString, and when parsing throws.
        DefaultResponse result = super.handleResponse(response);

        if (response.isSuccessful()) {
            try {
                switch (callString) {
                    case "/api/v1/operation/Reset/start":
                        // The body of the start reply is not parsed.
                        result = new DefaultResponse();
                        break;
                    case "/api/v1/operation/Reset/status":
                        result = new OperationStatus(new JSONObject(response.body()));
                        break;
                }
            } catch (Exception e) {
                // Any JSON error ends here, and the base result is returned instead.
                e.printStackTrace();
            }
        }

        return result;
    }

}
