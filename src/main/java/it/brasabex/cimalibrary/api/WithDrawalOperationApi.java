package it.brasabex.cimalibrary.api;

import it.brasabex.cimalibrary.denomination.CimaDenomination;
import it.brasabex.cimalibrary.model.CurrencyAmount;
import it.brasabex.cimalibrary.model.response.DefaultResponse;
import it.brasabex.cimalibrary.model.response.StartOperationResponse;
import it.brasabex.cimalibrary.model.response.WithdrawalOperationStatus;
import it.brasabex.cimalibrary.protocol.ApiResponse;
import it.brasabex.cimalibrary.protocol.Call;
import it.brasabex.cimalibrary.protocol.CimaClient;
import it.brasabex.cimalibrary.protocol.Pair;
import it.brasabex.cimalibrary.protocol.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Withdrawal Operation api class for make calls on api server
 */
public class WithDrawalOperationApi extends CallApi {

    /**
     * Path of the last request. handleResponse reads it to choose the parser, so each call method
     * sets it before execute.
     */
    private String callString;
    private final CimaClient cimaClient;

    public WithDrawalOperationApi(CimaClient client) {
        this.cimaClient = client;
    }

    /**
     * Start a withdrawal operation by cash requested
     *
     * @param reqDenominations requested denominations
     * @param transactionRef transaction reference
     * @return a cimaResponse with status on success
     * @throws Exception error on call
     */
    public ApiResponse<DefaultResponse> callStart(List<CimaDenomination> reqDenominations, String transactionRef) throws Exception {
        // This is one of two start endpoints. Denominations and amount use different paths, but
        // handleResponse parses both replies the same way.
        callString = "/api/v1/operation/WithDrawal/startByDenomination";

        // Left null when transactionRef is null, so no query parameters are sent.
        List<Pair> queryParams = null;
        if (transactionRef != null) {
            queryParams = new ArrayList<>();
            queryParams.add(new Pair("transactionRef", transactionRef));
        }

        // The denomination list itself is the request body.
        Call call = cimaClient.buildCall(callString, "POST", queryParams, reqDenominations);
        return cimaClient.execute(call, this);
    }

    /**
     * Start a withdrawal operation by cash requested
     *
     * @param reqDenominations requested denominations
     * @return a cimaResponse with status on success
     * @throws Exception error on call
     */
    public ApiResponse<DefaultResponse> callStart(List<CimaDenomination> reqDenominations) throws Exception {
        return callStart(reqDenominations, null);
    }

    /**
     * Start a withdrawal operation by cash requested
     *
     * @param reqAmount requested amount
     * @param transactionRef transaction reference
     * @return a cimaResponse with status on success
     * @throws Exception error on call
     */
    public ApiResponse<DefaultResponse> callStart(CurrencyAmount reqAmount, String transactionRef) throws Exception {
        // The amount variant must keep a path that the switch below lists among the start cases.
        callString = "/api/v1/operation/WithDrawal/startByCurrencyAmount";

        List<Pair> queryParams = null;
        if (transactionRef != null) {
            queryParams = new ArrayList<>();
            queryParams.add(new Pair("transactionRef", transactionRef));
        }

        Call call = cimaClient.buildCall(callString, "POST", queryParams, reqAmount);
        return cimaClient.execute(call, this);
    }

    /**
     * Start a withdrawal operation by cash requested
     *
     * @param reqAmount requested amount
     * @return a cimaResponse with status on success
     * @throws Exception error on call
     */
    public ApiResponse<DefaultResponse> callStart(CurrencyAmount reqAmount) throws Exception {
        return callStart(reqAmount, null);
    }

    /**
     * Get status cima machine
     *
     * @return a cimaResponse with status on success
     * @throws Exception error on call
     */
    public ApiResponse<DefaultResponse> callStatus() throws Exception {
        // Must equal both the literal passed to buildCall and the status case label.
        callString = "/api/v1/operation/WithDrawal/status";
        Call call = cimaClient.buildCall("/api/v1/operation/WithDrawal/status", "GET", null, null);
        return cimaClient.execute(call, this);
    }

    /**
     * Override handleResponse method of interface on call this method with a cimaResponse
     * and return a withdrawal operation response from a successfully call on withdrawal operation
     *
     * @param response cimaResponse from server
     * @return DefaultResponse class or a class that extends DefaultResponse class if call is successfully
     */
    @Override
    public DefaultResponse handleResponse(Response response) {
        // This base result is returned for an unsuccessful response, for a null or unmatched
        // callString, and when the body fails to parse.
        DefaultResponse result = super.handleResponse(response);

        if (response.isSuccessful()) {
            try {
                switch (callString) {
                    // Both start paths fall through to one parser, because their replies are read
                    // as a StartOperationResponse.
                    case "/api/v1/operation/WithDrawal/startByDenomination":
                    case "/api/v1/operation/WithDrawal/startByCurrencyAmount":
                        result = new StartOperationResponse(new JSONObject(response.body()));
                        break;
                    case "/api/v1/operation/WithDrawal/status":
                        result = new WithdrawalOperationStatus(new JSONObject(response.body()));
                        break;
                }
            } catch (Exception e) {
                // JSON errors are printed only. The caller receives the base result.
                e.printStackTrace();
            }
        }

        return result;
    }
}
