/*
 * Reads device and API information, the stock configuration, the exchange rates and the main
 * currency from a CimaClient, and can post new exchange rates. Every method stores its endpoint in
 * callString before it builds the call and executes it with this instance. handleResponse switches
 * on that endpoint to parse a successful body. The GET and POST exchange-rate calls share one
 * endpoint string, so both replies are parsed the same way.
 */
package it.brasabex.cimalibrary.api;

import it.brasabex.cimalibrary.model.ApiVersionInfo;
import it.brasabex.cimalibrary.model.DeviceInfo;
import it.brasabex.cimalibrary.model.ExchangeRate;
import it.brasabex.cimalibrary.model.response.DefaultResponse;
import it.brasabex.cimalibrary.model.response.DeviceInfoResponse;
import it.brasabex.cimalibrary.model.response.ExchangeRatioResponse;
import it.brasabex.cimalibrary.model.response.StockConfigurationResponse;
import it.brasabex.cimalibrary.protocol.ApiResponse;
import it.brasabex.cimalibrary.protocol.Call;
import it.brasabex.cimalibrary.protocol.CimaClient;
import it.brasabex.cimalibrary.protocol.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceInfoApi extends CallApi {

    private final CimaClient cimaClient;
    // Endpoint of the last call, used to pick the response parser
    private String callString;

    public DeviceInfoApi(CimaClient cimaClient) {
        this.cimaClient = cimaClient;
    }

    public ApiResponse<DefaultResponse> callInfomation() throws Exception {
        this.callString = "/api/v1/DeviceInfo";
        Call call = cimaClient.buildCall("/api/v1/DeviceInfo", "GET", null, null);
        return cimaClient.execute(call, this);
    }

    public ApiResponse<DefaultResponse> callConfiguration() throws Exception {
        this.callString = "/api/v1/DeviceInfo/configuration";
        Call call = cimaClient.buildCall("/api/v1/DeviceInfo/configuration", "GET", null, null);
        return cimaClient.execute(call, this);
    }

    public ApiResponse<DefaultResponse> callExchangeRatio() throws Exception {
        this.callString = "/api/v1/DeviceInfo/currencyExchangeRates";
        Call call = cimaClient.buildCall("/api/v1/DeviceInfo/currencyExchangeRates", "GET", null, null);
        return cimaClient.execute(call, this);
    }

    /**
     * The rate list is passed as the last buildCall argument. The reply is read as a JSONArray of
     * rates, exactly like the reply to callExchangeRatio.
     */
    public ApiResponse<DefaultResponse> setExchangeRatio(ArrayList<ExchangeRate> exchangeRates) throws Exception {
        this.callString = "/api/v1/DeviceInfo/currencyExchangeRates";
        Call call = cimaClient.buildCall("/api/v1/DeviceInfo/currencyExchangeRates", "POST", null, exchangeRates);
        return cimaClient.execute(call, this);
    }

    /**
     * Sent as a POST with no pairs and no body. On success, the reply's currency field becomes the
     * message of a plain DefaultResponse.
     */
    public ApiResponse<DefaultResponse> callMainCurrency() throws Exception {
        this.callString = "/api/v1/DeviceInfo/mainCurrency";
        Call call = cimaClient.buildCall("/api/v1/DeviceInfo/mainCurrency", "POST", null, null);
        return cimaClient.execute(call, this);
    }

    @Override
    public DefaultResponse handleResponse(Response response) {
        // Any failure to parse, including a missing key, is caught and printed, and this base
        // result is returned instead.
        DefaultResponse defaultResponse = super.handleResponse(response);
        if (response.isSuccessful()) {
            try {
                switch (this.callString) {
                    case "/api/v1/DeviceInfo":
                        // The body must hold both an "api" object and a "device" object.
                        // getJSONObject throws if either is missing, and the catch then leaves the
                        // base result.
                        JSONObject jsonObject = new JSONObject(response.body());
                        ApiVersionInfo api = new ApiVersionInfo(jsonObject.getJSONObject("api"));
                        DeviceInfo deviceInfo = new DeviceInfo(jsonObject.getJSONObject("device"));
                        defaultResponse = new DeviceInfoResponse(api, deviceInfo);
                        break;
                    case "/api/v1/DeviceInfo/configuration":
                        defaultResponse = new StockConfigurationResponse(new JSONArray(response.body()));
                        break;
                    case "/api/v1/DeviceInfo/currencyExchangeRates":
                        defaultResponse = new ExchangeRatioResponse(new JSONArray(response.body()));
                        break;
                    case "/api/v1/DeviceInfo/mainCurrency":
                        // jsonObject was declared in the DeviceInfo case. The whole switch is one
                        // scope, so this case reuses the variable by assignment instead of
                        // declaring it again.
                        jsonObject = new JSONObject(response.body());
                        defaultResponse = new DefaultResponse().message(jsonObject.getString("currency"));
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return defaultResponse;
    }
}
