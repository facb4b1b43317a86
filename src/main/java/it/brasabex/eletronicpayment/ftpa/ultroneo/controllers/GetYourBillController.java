/*
 * Wraps a remote e-invoicing REST service behind typed calls for a point-of-sale style client:
 * exchanging a token for credentials, looking up a customer, sending, cancelling and tracking
 * invoices, and fetching printable codes. Every call first builds a bearer header from a GYBAuth,
 * so getGybAuthToken, the only method here that creates one, must succeed before any other call.
 * Each public method builds a URL from one base and, where needed, a JSON body. It sends them
 * through the shared HttpRequestMaker instance and maps the HTTP status and JSON reply into a
 * model object. Exceptions are caught and logged, and the method returns either null or a failed
 * GYBInvoiceResponse, depending on the method.
 */
package it.brasabex.eletronicpayment.ftpa.ultroneo.controllers;

import it.brasabex.eletronicpayment.ftpa.ultroneo.models.GYBAuth;
import it.brasabex.eletronicpayment.ftpa.ultroneo.models.GYBCustomer;
import it.brasabex.eletronicpayment.ftpa.ultroneo.models.GYBCustomerRequest;
import it.brasabex.eletronicpayment.ftpa.ultroneo.models.GYBInvoice;
import it.brasabex.eletronicpayment.ftpa.ultroneo.models.GYBInvoiceResponse;
import it.brasabex.eletronicpayment.ftpa.ultroneo.models.GYBInvoiceStatus;
import it.brasabex.eletronicpayment.ftpa.ultroneo.models.GYBWebCodes;
import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.library.printerlibrary.interfaces.LoggerDefault;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GetYourBillController {

    /**
     * Every endpoint URL is this base plus a fixed path; three of them also append a
     * caller-supplied id, unencoded, as the last path segment.
     */
    private static final String BASE_URL = "https://coretest.getyourbill.com/api/v3";

    private String getAccessTokenUrl() {
        return BASE_URL + "/Token";
    }

    private String getCustomerInfoUrl() {
        return BASE_URL + "/Location/Check";
    }

    private String getSendInvoiceUrl() {
        return BASE_URL + "/Doc";
    }

    private String getPrintableWebCodesUrl() {
        return BASE_URL + "/Device/Code";
    }

    /**
     * Receives the integer id already turned into text, so transaction 42 gives BASE_URL followed
     * by "/Doc/RecoverCode/42".
     */
    private String getInvoiceRecoverCodeUrl(String transactionId) {
        return BASE_URL + "/Doc/RecoverCode/" + transactionId;
    }

    /**
     * The same path is used with DELETE by cancelInvoice, which passes its transactionId argument
     * here as the document id.
     */
    private String getCancelInvoiceUrl(String docId) {
        return BASE_URL + "/Doc/" + docId;
    }

    private String getInvoiceStatusUrl(String docId) {
        return BASE_URL + "/Doc/State/" + docId;
    }

    /**
     * Used by every public method, including from inside its catch block, so it must be non-null
     * for the error paths to return normally.
     */
    private final LoggerDefault mainLogger;

    public GetYourBillController(LoggerDefault mainLogger) {
        this.mainLogger = mainLogger;
    }

    /**
     * Builds the POST body for sending a document. transactionId goes out as a string, and
     * customer is nested as an object holding only its id. The three reversal fields are added
     * only when set, so an ordinary invoice carries none of them.
     */
    private JSONObject createSendGybInvoicePayload(GYBInvoice invoice) throws JSONException {
        JSONObject jsonReqBody = new JSONObject();
        jsonReqBody.put("transactionId", String.valueOf(invoice.getTrnasactionId()));
        jsonReqBody.put("recoverCode", invoice.getRecoverCode());
        jsonReqBody.put("docNumber", invoice.getDocNumber());
        jsonReqBody.put("completeDocNumber", invoice.getCompleteDocNumber());
        jsonReqBody.put("docDate", invoice.getDocDate());
        jsonReqBody.put("docPdf", invoice.getDocPdf());
        jsonReqBody.put("docType", invoice.getDocType());
        jsonReqBody.put("isPA", invoice.isPA());

        JSONObject customerObj = new JSONObject();
        customerObj.put("id", invoice.getCustomerId());
        jsonReqBody.put("customer", customerObj);

        jsonReqBody.put("serializedXmlDoc", invoice.getSerializedXmlDoc());
        jsonReqBody.put("total", invoice.getTotal());


        // Zero means "no reversed document": an invoice with reversedDocTransactionId 0 and a null
        // or empty reversal number and date yields a body with no reversal keys at all.
        if (invoice.getReversedDocTransactionId() != 0)
            jsonReqBody.put("reversedDocTransactionId", invoice.getReversedDocTransactionId());

        if (invoice.getReversedDocNumber() != null && !invoice.getReversedDocNumber().isEmpty())
            jsonReqBody.put("reversedDocNumber", invoice.getReversedDocNumber());

        // Null and empty strings are skipped alike, while any non-empty value is sent unchanged,
        // without trimming.
        if (invoice.getReverseDocDate() != null && !invoice.getReverseDocDate().isEmpty())
            jsonReqBody.put("reversedDocDate", invoice.getReverseDocDate());

        return jsonReqBody;
    }

    /**
     * Adds an identifier only if it is non-blank after trimming, yet sends the untrimmed value.
     * For example, a code of "  " is dropped, while " AB1 " is sent with its spaces. A request
     * with every field blank produces an empty object {}.
     */
    private JSONObject createGetGybCustomerPayload(GYBCustomerRequest custRequest) throws JSONException {
        JSONObject jsonReqBody = new JSONObject();

        if (custRequest.getUserCode() != null && !custRequest.getUserCode().trim().isEmpty())
            jsonReqBody.put("Code", custRequest.getUserCode());

        if (custRequest.getUserIpaCode() != null && !custRequest.getUserIpaCode().trim().isEmpty())
            jsonReqBody.put("IPACode", custRequest.getUserIpaCode());

        if (custRequest.getUserVatNumber() != null && !custRequest.getUserVatNumber().trim().isEmpty())
            jsonReqBody.put("VatNumber", custRequest.getUserVatNumber());

        if (custRequest.getUserTaxCode() != null && !custRequest.getUserTaxCode().trim().isEmpty())
            jsonReqBody.put("TaxCode", custRequest.getUserTaxCode());

        if (custRequest.getCountry() != null && !custRequest.getCountry().trim().isEmpty())
            jsonReqBody.put("Country", custRequest.getCountry());

        return jsonReqBody;
    }

    /**
     * The token exchange body is just {"token": token}; a null token is put as given, with no
     * check here.
     */
    private JSONObject createGetGybAuthTokenPayload(String token) throws JSONException {
        JSONObject jsonReqBody = new JSONObject();
        jsonReqBody.put("token", token);
        return jsonReqBody;
    }

    /**
     * Each request except the token exchange carries this header, built from whatever getAuthToken
     * returns on the credentials.
     */
    private String createAuthorizationHeader(GYBAuth gybAuth) {
        return "Bearer " + gybAuth.getAuthToken();
    }

    /**
     * Sends a DELETE with no body. A 204 reply becomes success, reported as 200 with "Completed".
     * A 400 reply becomes a failure whose message joins the server's errorCode and errorMessage
     * with " - ". A 404 reply keeps 404. Any other status, a null response or an exception gives
     * the generic retry message with 500, so this method never returns null.
     */
    public GYBInvoiceResponse cancelInvoice(GYBAuth auth, String transactionId) {
        try {
            HashMap<String, String> reqHeaders = new HashMap<>();
            reqHeaders.put("Authorization", createAuthorizationHeader(auth));

            mainLogger.writeLog("GetYourBillController >> Cancel Invoice >> Payload " + transactionId);

            HttpResponse response = HttpRequestMaker.getInstance().makeRequest(getCancelInvoiceUrl(transactionId), "DELETE", null, reqHeaders);

            if (response != null) {
                mainLogger.writeLog("GetYourBillController >> Cancel Invoice >> Response " + response.getHttpCode());
                switch (response.getHttpCode()) {
                    case 204:
                        return new GYBInvoiceResponse(true, HttpURLConnection.HTTP_OK, "Completed");
                    case 400:
                        // The body is not checked for null here. If it is absent or lacks either
                        // key, the exception thrown is caught below, and the caller gets the
                        // generic error instead of the server's text.
                        return new GYBInvoiceResponse(false, HttpURLConnection.HTTP_INTERNAL_ERROR, response.getJsonObject().getString("errorCode") + " - " + response.getJsonObject().getString("errorMessage"));
                    case 404:
                        return new GYBInvoiceResponse(false, HttpURLConnection.HTTP_NOT_FOUND, "Cannot cancel invoice");
                    default:
                        return new GYBInvoiceResponse(false, HttpURLConnection.HTTP_INTERNAL_ERROR, "Si è verificato un errore. Riprovare.");
                }
            }


            // Reached only when makeRequest returned null, meaning no status was available at all.
            return new GYBInvoiceResponse(false, HttpURLConnection.HTTP_INTERNAL_ERROR, "Si è verificato un errore. Riprovare.");
        } catch (Exception ex) {
            mainLogger.writeLog("GetYourBillController >> Cancel Invoice >> Exception " + ex.getMessage());
            return new GYBInvoiceResponse(false, HttpURLConnection.HTTP_INTERNAL_ERROR, "Si è verificato un errore. Riprovare.");
        }
    }

    /**
     * Requests the codes with GET and succeeds only on 200 with a JSON body holding all three of
     * code, license and locationId. A missing key throws and ends in the catch. Every failure path
     * returns null, and only exceptions are logged.
     */
    public GYBWebCodes getPrintableWebCodes(GYBAuth auth) {
        try {
            HashMap<String, String> reqHeaders = new HashMap<>();
            reqHeaders.put("Authorization", createAuthorizationHeader(auth));

            HttpResponse response = HttpRequestMaker.getInstance().makeRequest(getPrintableWebCodesUrl(), "GET", null, reqHeaders);

            if (response != null && response.getHttpCode() == HttpURLConnection.HTTP_OK && response.getJsonObject() != null) {
                return new GYBWebCodes(response.getJsonObject().getString("code"), response.getJsonObject().getString("license"), response.getJsonObject().getString("locationId"));
            }

            return null;
        } catch (Exception ex) {
            mainLogger.writeLog("GetYourBillController >> Get Printable Web Codes >> Exception " + ex.getMessage());
            return null;
        }
    }

    /**
     * Only elaborationState is required: if it is missing, getInt throws and the method returns
     * null. The other text fields default to "" when absent, and isReceiverResultExpired defaults
     * to false. A non-200 status, a missing body and a null response all give null, so a null
     * result does not separate a transport failure from a server refusal.
     */
    public GYBInvoiceStatus getInvoiceStatus(GYBAuth auth, String transactionId) {
        try {
            HashMap<String, String> reqHeaders = new HashMap<>();
            reqHeaders.put("Authorization", createAuthorizationHeader(auth));

            mainLogger.writeLog("GetYourBillController >> Get Invoice Status >> Payload " + transactionId);

            HttpResponse response = HttpRequestMaker.getInstance().makeRequest(getInvoiceStatusUrl(transactionId), "GET", null, reqHeaders);

            if (response != null) {
                mainLogger.writeLog("GetYourBillController >> Get Invoice Status >> Response " + response.getHttpCode());

                if (response.getHttpCode() == HttpURLConnection.HTTP_OK && response.getJsonObject() != null) {
                    mainLogger.writeLog("GetYourBillController >> Get Invoice Status >> Response " + response.getJsonObject().toString());
                    return new GYBInvoiceStatus(response.getJsonObject().getInt("elaborationState"),
                            response.getJsonObject().has("deliveryDateTime") ? response.getJsonObject().getString("deliveryDateTime") : "",
                            response.getJsonObject().has("impossibleDeliveryDateTime") ? response.getJsonObject().getString("impossibleDeliveryDateTime") : "",
                            response.getJsonObject().has("intermediaryErrorMessage") ? response.getJsonObject().getString("intermediaryErrorMessage") : "",
                            response.getJsonObject().has("sdiErrorMessage") ? response.getJsonObject().getString("sdiErrorMessage") : "",
                            response.getJsonObject().has("receiverResult") ? response.getJsonObject().getString("receiverResult") : "",
                            response.getJsonObject().has("receiverResultDescription") ? response.getJsonObject().getString("receiverResultDescription") : "",
                            response.getJsonObject().has("isReceiverResultExpired") && response.getJsonObject().getBoolean("isReceiverResultExpired"),
                            response.getJsonObject().has("receiverResultExpiredDescription") ? response.getJsonObject().getString("receiverResultExpiredDescription") : "",
                            response.getJsonObject().has("sdiReceivedDatetime") ? response.getJsonObject().getString("sdiReceivedDatetime") : "");
                }
            }

            return null;
        } catch (Exception ex) {
            mainLogger.writeLog("GetYourBillController >> Get Invoice Status >> Exception " + ex.getMessage());
            return null;
        }
    }

    /**
     * The transaction id is an int here, unlike the String ids of the status and cancel calls. It
     * is converted into the URL path. The method returns the recoverCode string on 200 with a
     * body; any other outcome, including a missing key, returns null.
     */
    public String getInvoiceRecoverCode(GYBAuth auth, int transactionId) {
        try {
            HashMap<String, String> reqHeaders = new HashMap<>();
            reqHeaders.put("Authorization", createAuthorizationHeader(auth));

            mainLogger.writeLog("GetYourBillController >> Get Invoice Recover Code >> Payload " + transactionId);

            // GET with a null body and the bearer header; the id becomes the final path segment.
            HttpResponse response = HttpRequestMaker.getInstance().makeRequest(getInvoiceRecoverCodeUrl(String.valueOf(transactionId)), "GET", null, reqHeaders);

            if (response != null) {
                mainLogger.writeLog("GetYourBillController >> Get Invoice Recover Code >> Response " + response.getHttpCode());

                if (response.getHttpCode() == HttpURLConnection.HTTP_OK && response.getJsonObject() != null) {
                    mainLogger.writeLog("GetYourBillController >> Get Invoice Recover Code >> Response " + response.getJsonObject().toString());
                    return response.getJsonObject().getString("recoverCode");
                }
            }

            return null;
        } catch (Exception ex) {
            mainLogger.writeLog("GetYourBillController >> Get Invoice Recover Code >> Exception " + ex.getMessage());
            return null;
        }
    }

    /**
     * Posts the built invoice body. A 204 reply becomes success with "Completed". A 400 reply
     * becomes a failure carrying the server's code and message, or the generic text if there is no
     * body. Other statuses and a null response become a 500 failure. Unlike cancelInvoice, an
     * exception returns null, and that includes one thrown while building the payload, before any
     * request is made. Callers must therefore handle both null and a failed response.
     */
    public GYBInvoiceResponse sendInvoice(GYBAuth auth, GYBInvoice invoice) {
        try {
            HashMap<String, String> reqHeaders = new HashMap<>();
            reqHeaders.put("Authorization", createAuthorizationHeader(auth));

            JSONObject jsonReqBody = createSendGybInvoicePayload(invoice);

            // Logs the whole request body, document content included, before the request is made.
            mainLogger.writeLog("GetYourBillController >> Send Invoice >> Payload " + jsonReqBody.toString());

            HttpResponse response = HttpRequestMaker.getInstance().makeRequest(getSendInvoiceUrl(), "POST", jsonReqBody, reqHeaders);

            if (response != null) {
                mainLogger.writeLog("GetYourBillController >> Send Invoice >> Response " + response.getHttpCode());
                switch (response.getHttpCode()) {
                    case 204:
                        return new GYBInvoiceResponse(true, HttpURLConnection.HTTP_OK, "Completed");
                    case 400:
                        // errorCode is read as a number here with getInt, while cancelInvoice
                        // reads it as text. If either key is missing, the exception ends in the
                        // catch and the method returns null.
                        return new GYBInvoiceResponse(false, HttpURLConnection.HTTP_INTERNAL_ERROR, response.getJsonObject() != null ? response.getJsonObject().getInt("errorCode") + " - " + response.getJsonObject().getString("errorMessage") : "Si è verificato un errore. Riprovare.");
                    default:
                        return new GYBInvoiceResponse(false, HttpURLConnection.HTTP_INTERNAL_ERROR, "Si è verificato un errore. Riprovare");
                }
            }

            return new GYBInvoiceResponse(false, HttpURLConnection.HTTP_INTERNAL_ERROR, "Si è verificato un errore. Riprovare");
        } catch (Exception ex) {
            mainLogger.writeLog("GetYourBillController >> Send Invoice >> Exception " + ex.getMessage());
            return null;
        }
    }

    /**
     * Posts only the non-blank identifiers from the request. On 200 with a body, it builds a
     * GYBCustomer in which id is a required integer: a missing id throws and gives null. Every
     * other text field defaults to "" and hasConvention defaults to false.
     */
    public GYBCustomer getGybCustomer(GYBAuth auth, GYBCustomerRequest customerRequest) {
        try {
            HashMap<String, String> reqHeaders = new HashMap<>();
            reqHeaders.put("Authorization", createAuthorizationHeader(auth));

            JSONObject jsonReqBody = createGetGybCustomerPayload(customerRequest);

            mainLogger.writeLog("GetYourBillController >> Get Customer >> Payload " + jsonReqBody.toString());

            HttpResponse response = HttpRequestMaker.getInstance().makeRequest(getCustomerInfoUrl(), "POST", jsonReqBody, reqHeaders);

            if (response != null) {
                // Logs the status before inspecting it, so a refused lookup still leaves a trace
                // although the method then returns null.
                mainLogger.writeLog("GetYourBillController >> Get Customer >> " + response.getHttpCode());

                if (response.getHttpCode() == HttpURLConnection.HTTP_OK && response.getJsonObject() != null) {
                    mainLogger.writeLog("GetYourBillController >> Get Customer >> " + response.getJsonObject().toString());
                    return new GYBCustomer(response.getJsonObject().getInt("id"),
                            response.getJsonObject().has("code") ? response.getJsonObject().getString("code") : "",
                            response.getJsonObject().has("vatNumber") ? response.getJsonObject().getString("vatNumber") : "",
                            response.getJsonObject().has("taxCode") ? response.getJsonObject().getString("taxCode") : "",
                            response.getJsonObject().has("description") ? response.getJsonObject().getString("description") : "",
                            response.getJsonObject().has("address") ? response.getJsonObject().getString("address") : "",
                            response.getJsonObject().has("city") ? response.getJsonObject().getString("city") : "",
                            response.getJsonObject().has("zipCode") ? response.getJsonObject().getString("zipCode") : "",
                            response.getJsonObject().has("country") ? response.getJsonObject().getString("country") : "",
                            response.getJsonObject().has("pec") ? response.getJsonObject().getString("pec") : "",
                            response.getJsonObject().has("intermediaryCode") ? response.getJsonObject().getString("intermediaryCode") : "",
                            response.getJsonObject().has("ipaCode") ? response.getJsonObject().getString("ipaCode") : "",
                            response.getJsonObject().has("hasConvention") && response.getJsonObject().getBoolean("hasConvention"),
                            response.getJsonObject().has("province") ? response.getJsonObject().getString("province") : "");
                }
            }

            return null;
        } catch (Exception ex) {
            mainLogger.writeLog("GetYourBillController >> Get Customer >> Exception " + ex.getMessage());
            return null;
        }
    }

    /**
     * Sends the token exchange with no headers, since no bearer credentials exist yet. The reply
     * must contain both refresh_token and access_token; they are passed to GYBAuth in that order,
     * refresh first.
     */
    public GYBAuth getGybAuthToken(String gybToken) {
        try {
            HttpResponse response = HttpRequestMaker.getInstance().makeRequest(getAccessTokenUrl(), "POST", createGetGybAuthTokenPayload(gybToken), null);

            // A null response, a non-200 status and a missing body all return null without
            // logging; only exceptions reach the log.
            if (response != null && response.getHttpCode() == HttpURLConnection.HTTP_OK && response.getJsonObject() != null)
                return new GYBAuth(
                        response.getJsonObject().getString("refresh_token"),
                        response.getJsonObject().getString("access_token")
                );

            return null;
        } catch (Exception ex) {
            mainLogger.writeLog("GetYourBillController >> AuthToken >> Exception " + ex.getMessage());
            return null;
        }
    }
}
