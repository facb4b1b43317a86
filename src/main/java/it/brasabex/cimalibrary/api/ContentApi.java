/*
 * Reads the device content, the counting figures and the alert list, and resets counters, through
 * a CimaClient. Each method records its endpoint in callString, builds the request and executes it
 * with this instance. handleResponse then picks a parser by that endpoint. Content and counting
 * bodies are read as JSON objects, alerts as a JSON array, and a reset reply is not read at all.
 */
package it.brasabex.cimalibrary.api;

import it.brasabex.cimalibrary.model.response.DefaultResponse;
import it.brasabex.cimalibrary.model.response.DeviceAlertResponse;
import it.brasabex.cimalibrary.model.response.DeviceContentResponse;
import it.brasabex.cimalibrary.model.response.DeviceCountingResponse;
import it.brasabex.cimalibrary.protocol.ApiResponse;
import it.brasabex.cimalibrary.protocol.Call;
import it.brasabex.cimalibrary.protocol.CimaClient;
import it.brasabex.cimalibrary.protocol.Response;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentApi extends CallApi {

    private final CimaClient cimaClient;
    // Endpoint of the last call, used to pick the response parser
    private String callString;

    public ContentApi(CimaClient cimaClient) {
        this.cimaClient = cimaClient;
    }

    public ApiResponse<DefaultResponse> callContent() throws Exception {
        this.callString = "/api/v1/Content";
        Call call = cimaClient.buildCall("/api/v1/Content", "GET", null, null);
        return cimaClient.execute(call, this);
    }

    /**
     * callDispensabile queries the counting endpoint, and its successful reply is parsed as a
     * DeviceCountingResponse.
     */
    public ApiResponse<DefaultResponse> callDispensabile() throws Exception {
        this.callString = "/api/v1/Content/counting";
        Call call = cimaClient.buildCall("/api/v1/Content/counting", "GET", null, null);
        return cimaClient.execute(call, this);
    }

    public ApiResponse<DefaultResponse> callAlert() throws Exception {
        this.callString = "/api/v1/Content/alerts";
        Call call = cimaClient.buildCall("/api/v1/Content/alerts", "GET", null, null);
        return cimaClient.execute(call, this);
    }

    /**
     * Uses the resetCounting endpoint with the list as request body, so a successful reply is
     * returned as a DefaultResponse.
     */
    public ApiResponse<DefaultResponse> callReset(List<Integer> ints) throws Exception {
        this.callString = "/api/v1/Content/resetCounting";
        Call call = cimaClient.buildCall("/api/v1/Content/resetCounting", "POST", null, ints);
        return cimaClient.execute(call, this);
    }

    @Override
    public DefaultResponse handleResponse(Response response) {
        // Unsuccessful replies fall back to this base result. So does a body that does not parse
        // in the shape its case expects, such as an object where the alerts case wants an array,
        // because the exception is caught and printed.
        DefaultResponse defaultResponse = super.handleResponse(response);
        if (response.isSuccessful()) {
            try {
                switch (this.callString) {
                    case "/api/v1/Content":
                        defaultResponse = new DeviceContentResponse(new JSONObject(response.body()));
                        break;
                    case "/api/v1/Content/counting":
                        defaultResponse = new DeviceCountingResponse(new JSONObject(response.body()));
                        break;
                    case "/api/v1/Content/alerts":
                        // Alerts arrive as a top-level JSON array, so JSONArray is used here
                        // instead of JSONObject.
                        defaultResponse = new DeviceAlertResponse(new JSONArray(response.body()));
                        break;
                    case "/api/v1/Content/resetCounting":
                        // The reset reply body is ignored. On success, a fresh DefaultResponse
                        // replaces the base result.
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
