/*
 * Wraps the card-reader REST calls for one merchant account: pairing and unpairing readers,
 * listing them, starting a checkout on one reader and looking up a transaction by its client id.
 * Every public call builds a fresh Authorization header from the configured API key and sends the
 * request through the shared HttpRequestMaker instance. Any thrown exception becomes a synthetic
 * HttpResponse with code 500, so callers check codes instead of catching. The configuration is
 * read each time a URL or header is built, so its merchant code and key must be set before the
 * first call.
 */
package it.brasabex.eletronicpayment.sumup.controllers;

import it.brasabex.eletronicpayment.sumup.models.SumupCheckout;
import it.brasabex.eletronicpayment.sumup.models.SumupConfiguration;
import it.brasabex.eletronicpayment.sumup.models.SumupDevice;
import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.library.printerlibrary.interfaces.LoggerDefault;

import java.util.HashMap;

public class SumupController {
    private static final String BASE_URL = "https://api.sumup.com/v0.1/";

    /**
     * Pairing and listing share the same readers path under the merchant, and only the HTTP method
     * differs: POST for pairing, GET for listing. With merchant code M1, the path is BASE_URL
     * followed by merchants/M1/readers.
     */
    private String getPairingUrl() {
        return BASE_URL + "merchants/" + sumupConfiguration.getMerchantCode() + "/readers";
    }

    private String getUnpairingUrl(String deviceId) {
        return BASE_URL + "merchants/" + sumupConfiguration.getMerchantCode() + "/readers/" + deviceId;
    }

    private String getDevicesListUrl() {
        return BASE_URL + "merchants/" + sumupConfiguration.getMerchantCode() + "/readers";
    }

    /**
     * Checkout targets a reader by its device id, not by merchant code.
     */
    public String getCheckoutUrl(String deviceId) {
        return BASE_URL + "terminals/" + deviceId + "/checkout";
    }

    public String getTransactionStatusUrl(String clientTransactionId) {
        return BASE_URL + "me/transactions?client_transaction_id=" + clientTransactionId;
    }

    private final SumupConfiguration sumupConfiguration;
    private final LoggerDefault mainLogger;

    public SumupController(SumupConfiguration sumupConfiguration, LoggerDefault logger) {
        this.sumupConfiguration = sumupConfiguration;
        this.mainLogger = logger;
    }

    /**
     * Bearer-scheme token built from the configured key on every request.
     */
    private String createAuthorizationHeader() {
        return "Bearer " + sumupConfiguration.getApiKey();
    }

    public HttpResponse getTransactionStatus(String clientTransactionId) {
        try {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Authorization", createAuthorizationHeader());

            return HttpRequestMaker.getInstance().makeRequest(getTransactionStatusUrl(clientTransactionId), "GET", null, headers);
        } catch (Exception e) {
            mainLogger.writeLog("SumupController >> Pair new SumupDevice >> Exception " + e.getMessage());
            e.printStackTrace();
            // The 500 here is produced locally, not returned by the server; its body carries the
            // exception message.
            return new HttpResponse(500, "Exception " + e.getMessage());
        }
    }

    public HttpResponse checkout(SumupDevice sumupDevice, SumupCheckout sumupCheckout) {
        try {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Authorization", createAuthorizationHeader());

            // The request body is the SumupCheckout JSON; the reader is chosen only through the
            // URL.
            return HttpRequestMaker.getInstance().makeJPostRequest(getCheckoutUrl(sumupDevice.getId()), sumupCheckout.toJson(), headers);
        } catch (Exception e) {
            mainLogger.writeLog("SumupController >> Pair new SumupDevice >> Exception " + e.getMessage());
            e.printStackTrace();
            return new HttpResponse(500, "Exception " + e.getMessage());
        }
    }

    public HttpResponse pairDevice(SumupDevice sumupDevice) {
        try {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Authorization", createAuthorizationHeader());

            return HttpRequestMaker.getInstance().makeJPostRequest(getPairingUrl(), sumupDevice.toJson(), headers);
        } catch (Exception e) {
            mainLogger.writeLog("SumupController >> Pair new SumupDevice >> Exception " + e.getMessage());
            e.printStackTrace();
            return new HttpResponse(500, "Exception " + e.getMessage());
        }
    }

    public HttpResponse unpairDevice(SumupDevice sumupDevice) {
        try {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Authorization", createAuthorizationHeader());

            // DELETE carries the device JSON as a body as well as the id in the path, so toJson
            // runs here too, and any exception it throws becomes the 500 response.
            return HttpRequestMaker.getInstance().makeRequest(getUnpairingUrl(sumupDevice.getId()), "DELETE", sumupDevice.toJson(), headers);
        } catch (Exception e) {
            mainLogger.writeLog("SumupController >> Unpair SumupDevice >> Exception " + e.getMessage());
            e.printStackTrace();
            return new HttpResponse(500, "Exception " + e.getMessage());
        }
    }

    public HttpResponse getDevicesList() {
        try {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Authorization", createAuthorizationHeader());

            return HttpRequestMaker.getInstance().makeGetRequest(getDevicesListUrl(), headers);
        } catch (Exception e) {
            mainLogger.writeLog("SumupController >> Unpair SumupDevice >> Exception " + e.getMessage());
            e.printStackTrace();
            return new HttpResponse(500, "Exception " + e.getMessage());
        }
    }
}
