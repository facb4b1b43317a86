/*
 * Wraps calls to the point-of-sale web service. It builds JSON POST bodies for bookings,
 * out-of-stock flags, product lists, sale voids, the chiusure fiscali upload, a univoco-code
 * lookup and product-code generation, and sends them through the HttpRequestMaker singleton. Each
 * call that reaches the server first gets a fresh token from getToken, which makes a GET to the
 * endpoint's token path, and sends it as the X-Token header. That makes two round trips per
 * operation. Instance methods take the endpoint and auth code from the constructor and let
 * exceptions propagate. Static methods read both from an ActivationObject, using its database name
 * as the auth code, and catch and log failures through MainLogger instead of throwing.
 */
package it.brasabex.mobipos.controllers;

import android.content.Context;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.booking.BookingOnline;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.users.OperatoreAbstract;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.utilslibrary.Utils;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances hold only two final strings, so they cannot change after construction. Most path
 * constants here are relative and are appended to an endpoint; the activation URLs are the
 * exception.
 */
public class MobiAPIController {

    /**
     * Base URL for every instance method. A relative path is appended to it by plain
     * concatenation, for example wsEndpoint + WKIOSK_GET_URL, so any trailing slash here would
     * give a double slash in the request URL.
     */
    private final String wsEndpoint;
    /**
     * Sent in request bodies under the key authCode, and under authToken in venbanVoid. The static
     * methods use ao.getDbName() in this same role.
     */
    private final String authCode;

    /**
     * Root of the licence server. Only the three activation URLs below are built from it; every
     * other path is relative to an instance's endpoint.
     */
    public static final String LICENCE_MANAGER_ENDPOINT = "https://licences.example";
    /**
     * Path of the GET issued by getToken. The reply must be a JSON object with a string field
     * named token.
     */
    public static final String WGET_TOKEN_URL = "/ws/auth.api.php/token";
    public static final String WBOOKING_LIST = "/ws/punto-cassa-api.php/bookings/list";
    public static final String WBOOKING_BY_CUSTOMER = "/ws/punto-cassa-api.php/bookings/list/withAlert";
    public static final String WBOOKING_NEW = "/ws/punto-cassa-api.php/bookings/new";
    public static final String WBOOKING_EDIT = "/ws/punto-cassa-api.php/bookings/edit";
    public static final String WBOOKING_DELETE = "/ws/punto-cassa-api.php/bookings/delete";
    public static final String WBOOKING_RECEIPT = "/ws/punto-cassa-api.php/bookings/receipt";
    public static final String WBOOKING_MOVETAVOLI = "/ws/punto-cassa-api.php/bookings/move";

    public static final String WORDERS_ESTORE_URL = "/ws/punto-cassa-api.php/estore/orders/get";
    public static final String WORDERS_ESTORE_DETAIL_URL = "/ws/punto-cassa-api.php/estore/orders/byid";
    public static final String WORDERS_STATUS_CHANGE_ESTORE_URL = "/ws/punto-cassa-api.php/estore/orders/status/change";
    public static final String WORDERS_UPDATE_OUTOFSTOCK_STATUS_PRODUCTS_OTHER_CHANNELS_URL = "/ws/punto-cassa-api.php/estore/otherChannels/products/outOfStock";
    public static final String WORDERS_TRACKING_URL = "/ws/punto-cassa-api.php/estore/orders/riders/tracking";
    public static final String WORDERS_SHOP_STATUS_URL = "/ws/punto-cassa-api.php/estore/shop/status/get";
    public static final String WORDERS_CHANGE_SHOP_STATUS_URL = "/ws/punto-cassa-api.php/estore/shop/status/change";
    public static final String WORDERS_PRODUCTS_OTHER_CHANNELS_URL = "/ws/punto-cassa-api.php/estore/otherChannels/products/get";

    public static final String WPAYCARD_CHECK_VEN_URL = "/ws/punto-cassa-api.php/gift-prepagate/stato-vendita";
    public static final String WPAYCARD_STATUS_URL = "/ws/punto-cassa-api.php/gift-prepagate/status";
    public static final String WPAYCARD_LIST_URL = "/ws/punto-cassa-api.php/gift-prepagate/list";
    public static final String WPAYCARD_MOVEMENTS = "/ws/punto-cassa-api.php/gift-prepagate/history";
    public static final String WPAYCARD_RESEND_WALLET = "/ws/punto-cassa-api.php/gift-prepagate/reprint";
    public static final String WPAYCARD_NEW_URL = "/ws/punto-cassa-api.php/gift-prepagate/new";
    public static final String WPAYCARD_EDIT_URL = "/ws/punto-cassa-api.php/gift-prepagate/edit";
    public static final String WPAYCARD_DELETE_URL = "/ws/punto-cassa-api.php/gift-prepagate/delete";

    public static final String WVENBAN_VOID = "/ws/punto-cassa-api.php/movimenti/venduto/void";

    public static final String WSYNC_ALL_URL = "/ws/punto-cassa-api.php/sync/all";
    public static final String WSYNC_TRANSFER_SCARTI_ANNULLI_COMUNICAZIONI_URL = "/ws/punto-cassa-api.php/sync/transfer/data";
    public static final String WSYNC_TRANSFER_VENBANS_URL = "/ws/punto-cassa-api.php/sync/transfer/venbans/v2";
    public static final String WSYNC_TRANSFER_CHIUSURE_FISCALI_URL = "/ws/punto-cassa-api.php/sync/transfer/chiusureFiscali";
    public static final String WSYNC_TRANSFER_INVOICES_URL = "/ws/punto-cassa-api.php/sync/transfer/invoices";
    /**
     * This and WREMOTE_SPLASH_FILE are not final, unlike the other paths. Any code can reassign
     * them, and the new value is seen process-wide.
     */
    public static String WREMOTE_SYNC_DATA_FILE = "/ws/export/";
    public static String WREMOTE_SPLASH_FILE = "/splash/";
    public static final String WCHECK_FOR_UPDATES_URL = "/ws/punto-cassa-api.php/sync/checkupdates";
    public static final String WUPLOAD_CONFIUGRAZIONE_SALE_URL = "/ws/punto-cassa-api.php/sala/jmap";
    public static final String WCHECK_VAT_NEW_URL = "/ws/punto-cassa-api.php/customers/byvat";
    public static final String WNEW_CUSTOMER_URL = "/ws/punto-cassa-api.php/customers/new";
    public static final String WEDIT_CUSTOMER_URL = "/ws/punto-cassa-api.php/customers/edit";
    public static final String WGET_REFUND_URL = "/ws/punto-cassa-api.php/refund/getdata";
    public static final String WSET_REFUND_URL = "/ws/punto-cassa-api.php/refund/set";
    public static final String WCHECK_COUPON = "/ws/punto-cassa-api.php/coupons/check";
    public static final String WVALIDATE_COUPON = "/ws/punto-cassa-api.php/coupons/validate";
    public static final String W_LASAGNA_MARKETING_VALIDATE_COUPON = "/ws/punto-cassa-api.php/lasagna-marketing/coupons/validate";
    public static final String WEDIT_FIDELITY_CARD_URL = "/ws/punto-cassa-api.php/fidelity/edit";
    public static final String WNEW_FIDELITY_CARD_URL = "/ws/punto-cassa-api.php/fidelity/new";
    public static final String WNEW_FIDELITY_SENDEMAIL_URL = "/ws/punto-cassa-api.php/fidelity/reprint";
    public static final String WFIDELITY_CHECK_URL = "/ws/punto-cassa-api.php/fidelity/check";
    public static final String WFIDELITY_PROGRESS_MOVEMENTS_URL ="/ws/punto-cassa-api.php/fidelity/progress/movements";
    public static final String WFIDELITY_PROGRESS_MOVEMENT_DETAILS_URL = "/ws/punto-cassa-api.php/fidelity/progress/movements/details";
    public static final String WFIDELITY_UPDATE_SCORES_URL = "/ws/punto-cassa-api.php/fidelity/scores/update";
    public static final String WFIDELITY_PROGRESS_YEARLY_URL = "/ws/punto-cassa-api.php/fidelity/progress/yearly";
    public static final String WFATTURA_CHECK_CREDITI = "/ws/punto-cassa-api.php/ftService/credits";
    public static final String WUPLOAD_GDFE_FILE_URL = "/ws/punto-cassa-api.php/sync/transfer/gdfe";
    public static final String WMONITOR_UPDATE_URL = "/ws/punto-cassa-api.php/sync/updatestatus";
    public static final String WESTORE_PRODUCTS_URL = "/ws/punto-cassa-api.php/estore/products/get";
    public static final String WESTORE_UPDATE_OUTOFSTOCK_STATUS_PRODUCTS_URL = "/ws/punto-cassa-api.php/estore/products/outOfStock";

    public static final String WKIOSK_PRODUCTS_URL = "/ws/punto-cassa-api.php/kiosk/products/get";
    public static final String WKIOSK_GET_URL = "/ws/punto-cassa-api.php/kiosk/get";
    public static final String WKIOSK_COMMANDS_URL = "/ws/punto-cassa-api.php/kiosk/commands";
    public static final String WKIOSK_UPDATE_OUTOFSTOCK_STATUS_PRODUCTS_URL = "/ws/punto-cassa-api.php/kiosk/products/outOfStock";

    public static final String WMENUDIGITALE_PRODUCTS_URL = "/ws/punto-cassa-api.php/menu-digitale/products/get";
    public static final String WMENUDIGITALE_UPDATE_OUTOFSTOCK_STATUS_PRODUCTS_URL = "/ws/punto-cassa-api.php/menu-digitale/products/outOfStock";


    /**
     * Already absolute. Prefixing it with wsEndpoint, as is done with the relative paths, would
     * produce a broken URL.
     */
    public static final String WACTIVATION_URL = LICENCE_MANAGER_ENDPOINT + "/api/web-service.php/punto-cassa/activation/new";
    public static final String WGET_FIRST_DATA_URL = LICENCE_MANAGER_ENDPOINT + "/api/web-service.php/punto-cassa/activation/login";
    public static final String WVERIFY_NEW_ACTIVATION_URL = LICENCE_MANAGER_ENDPOINT + "/api/web-service.php/punto-cassa/activation/check";
    public static final String WBUTTON_IMAGES_URL = "/ws/punto-cassa-api.php/sync/images";
    public static final String WUPLOAD_ER_LOGGING_FILE_URL = "/ws/punto-cassa-api.php/sync/transfer/logging";
    public static final String WRESYNC_VENBANS_TASK_URL = "/ws/punto-cassa-api.php/sync/resync";
    public static final String WRSE_UPLOAD_URL = "/ws/punto-cassa-api.php/rse/new";
    public static final String WRSE_CHECK_URL = "/ws/punto-cassa-api.php/rse/check";

    public static final String WSCARTO_DELETE_URL    = "/ws/punto-cassa-api.php/movimenti/magazzino/scarto/delete";
    public static final String WCONTROLLO_ESISTENZA_URL  = "/ws/punto-cassa-api.php/movimenti/magazzino/esistenza";
    public static final String WDISTINTA_CASSA_URL  = "/ws/punto-cassa-api.php/sync/transfer/distintaCassa";

    public static final String WMAGAZZINO_PRODUCTS_SEARCH_URL = "/ws/punto-cassa-api.php/magazzino/products/search";
    public static final String WMAGAZZINO_CREATE_URL = "/ws/punto-cassa-api.php/magazzino/new";
    public static final String WMAGAZZINO_LIST_URL = "/ws/punto-cassa-api.php/magazzino/get";
    public static final String WMAGAZZINO_DETAIL_BY_ID_URL = "/ws/punto-cassa-api.php/magazzino/byId";
    public static final String WMAGAZZINO_DELETE_URL = "/ws/punto-cassa-api.php/magazzino/delete";
    public static final String WMAGAZZINO_CAUSALI_URL = "/ws/punto-cassa-api.php/magazzino/causali/get";

    public static final String WCHECK_INDICEPA = "/ws/punto-cassa-api.php/indicepa/ws06";

    public static final String WTAVOLO_NEW_URL = "/ws/punto-cassa-api.php/tavolo/new";
    public static final String WTAVOLO_EDIT_URL = "/ws/punto-cassa-api.php/tavolo/edit";
    public static final String WTAVOLO_DELETE_URL = "/ws/punto-cassa-api.php/tavolo/delete";

    public static final String WSALA_NEW_URL = "/ws/punto-cassa-api.php/sala/new";
    public static final String WSALA_EDIT_URL = "/ws/punto-cassa-api.php/sala/edit";
    public static final String WSALA_DELETE_URL = "/ws/punto-cassa-api.php/sala/delete";

    public static final String WPRODUCT_NEW_URL = "/ws/punto-cassa-api.php/prodotto/new";
    public static final String WPRODUCT_EDIT_URL = "/ws/punto-cassa-api.php/prodotto/edit";
    public static final String WPRODUCT_DELETE_URL = "/ws/punto-cassa-api.php/prodotto/delete";
    public static final String WPRODUCT_GENERATE_CODE_URL = "/ws/punto-cassa-api.php/prodotto/code/generator";
    public static final String WPROGRESS_MOVEMENTSV2_URL = "/ws/punto-cassa-api.php/movimenti/venduto/get";
    public static final String WTOREVISION_UPDATES_URL = "/ws/punto-cassa-api.php/sync/torevision";


    /**
     * Only stores the two values; no request is made and nothing is validated here.
     */
    public MobiAPIController(String wsEndpoint, String authCode) {
        this.wsEndpoint = wsEndpoint;
        this.authCode = authCode;
    }

    /**
     * Returns null rather than throwing in four cases: when offline, when getJsonObject yields
     * null, when the object has no token field (getString throws and the catch swallows it), or on
     * any network error. Nothing is cached, so every caller triggers a new GET.
     */
    public static String getToken(String wsEndpoint) {
        try {
            // When offline, the request is skipped and control falls through to the final return
            // of null.
            if (Utils.internetAvailability()) {
                HttpResponse resp = HttpRequestMaker.getInstance().makeGetRequest((wsEndpoint + WGET_TOKEN_URL));
                JSONObject respJson = resp.getJsonObject();
                if (respJson != null) {
                    return respJson.getString("token");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Requests a newly generated product code for the activation's database and returns the code
     * field of the reply. It returns null when offline, when no token is obtained, or on any
     * exception, which is logged with the cashier.
     */
    public static String GenerateCodeProduct(Context mContext, ActivationObject ao, Cassiere cassiere) {
        try {
            if (Utils.internetAvailability()) {
                String token = getToken(ao.getWSEndpoint());
                if (token != null) {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("X-Token", token);
                    JSONObject postData = new JSONObject();
                    postData.put("authCode", ao.getDbName());
                    HttpResponse resp = HttpRequestMaker.getInstance().makeJPostRequest((ao.getWSEndpoint() + WPRODUCT_GENERATE_CODE_URL), postData, headers);
                    // A non-200 status is only logged; the method still tries to read code from
                    // the body, and any failure there lands in the catch below.
                    if (resp.getHttpCode() != 200) {
                        MainLogger.getInstance(mContext).writeLog(cassiere, "SI E' VERIFICATO UN ERRORE DURANTE RICHIESTA CODICE PRODOTTO ->  " + resp.getHttpCode() + " - " + resp.getMessage());
                    }
                    JSONObject respJson = resp.getJsonObject();
                    return respJson.getString("code");
                }
            }
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog(cassiere, "SI E' VERIFICATO UN ERRORE DURANTE RICHIESTA CODICE PRODOTTO -> " + e.getMessage());
        }
        return null;
    }

    /**
     * Asks the server to void a stored sale identified by point of sale, till, date, number and
     * movement type. The sale fields go as strings. A token is fetched only when a request is
     * actually made, and exceptions from JSON building or the request propagate to the caller.
     */
    public HttpResponse venbanVoid(Venban venban, int moduloMagazzino, int typeOfVoid) throws Exception {
        JSONObject postData = new JSONObject();
        // void type 3 needs no server call
        if (typeOfVoid == 3) {
            return new HttpResponse(200, "");
        } else {
            // Note the key name authToken, unlike the authCode key used by the other methods, even
            // though the value is the same field.
            postData.put("authToken", authCode);
            postData.put("idPuntoVendita", String.valueOf(venban.getIdPuntoVendita()));
            postData.put("idPuntoCassa", String.valueOf(venban.getIdPuntoCassa()));
            postData.put("data", String.valueOf(venban.getData()));
            postData.put("numero", String.valueOf(venban.getNumero()));
            postData.put("tipoMovimento", String.valueOf(venban.getTipoMovimento()));
            postData.put("totale", String.valueOf(venban.getTotale()));
            postData.put("ristampaFiscale", String.valueOf(venban.getRistampaFiscale()));
            // Sent as a JSON number, while the sale fields above are stringified.
            postData.put("moduloMagazzino", moduloMagazzino);
            // Maps the void type to a 0/1 flag. For example, typeOfVoid 2 gives 0, while 1 or any
            // other value except 3 gives 1.
            postData.put("annulloFiscale", (typeOfVoid == 2) ? 0 : 1);
            Map<String, String> headers = new HashMap<>();
            // The token is fetched just before the POST with no separate null branch, so the
            // request is sent with whatever getToken returns.
            headers.put("X-Token", getToken(wsEndpoint));
            return HttpRequestMaker.getInstance().makeJPostRequest((wsEndpoint + WVENBAN_VOID), postData, headers);
        }
    }

    /**
     * Posts one product's out-of-stock setting for a point of sale to the e-store path. The ids
     * and typeOfOutOfStock are sent as strings. When getToken yields null, it returns a locally
     * built 500 response with an empty message and makes no POST. JSON and network exceptions
     * propagate.
     */
    public HttpResponse updateMobiPOSDeliveryOutOfStockProductStatus(long idPuntoVendita, long idProdotto, int typeOfOutOfStock) throws Exception {
        JSONObject jsonObject = new JSONObject();
        String token = getToken(wsEndpoint);
        if (token != null) {
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Token", token);
            jsonObject.put("authCode", authCode);
            jsonObject.put("IdPuntoVendita", String.valueOf(idPuntoVendita));
            jsonObject.put("IdProdotto", String.valueOf(idProdotto));
            jsonObject.put("TypeOfOutOfStock", String.valueOf(typeOfOutOfStock));
            return HttpRequestMaker.getInstance().makeJPostRequest(wsEndpoint + WESTORE_UPDATE_OUTOFSTOCK_STATUS_PRODUCTS_URL, jsonObject, headers);
        }
        // Synthetic failure response; callers see status 500 although no server was contacted.
        return new HttpResponse(500, "");
    }

    /**
     * Same body, token check and 500 fallback as the e-store variant, posted to the kiosk
     * out-of-stock path instead.
     */
    public HttpResponse updateKioskOutOfStockProductStatus(long idPuntoVendita, long idProdotto, int typeOfOutOfStock) throws Exception {
        JSONObject jsonObject = new JSONObject();
        String token = getToken(wsEndpoint);
        if (token != null) {
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Token", token);
            jsonObject.put("authCode", authCode);
            jsonObject.put("IdPuntoVendita", String.valueOf(idPuntoVendita));
            jsonObject.put("IdProdotto", String.valueOf(idProdotto));
            jsonObject.put("TypeOfOutOfStock", String.valueOf(typeOfOutOfStock));
            return HttpRequestMaker.getInstance().makeJPostRequest(wsEndpoint + WKIOSK_UPDATE_OUTOFSTOCK_STATUS_PRODUCTS_URL, jsonObject, headers);
        }
        return new HttpResponse(500, "");
    }

    /**
     * Same request as the kiosk variant, but the JSON object is created only after a token is
     * obtained; the body sent is identical in content.
     */
    public HttpResponse updateMenuDigitaleOutOfStockProductStatus(long idPuntoVendita, long idProdotto, int typeOfOutOfStock) throws Exception {
        String token = getToken(wsEndpoint);
        if (token != null) {
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Token", token);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("authCode", authCode);
            jsonObject.put("IdPuntoVendita", String.valueOf(idPuntoVendita));
            jsonObject.put("IdProdotto", String.valueOf(idProdotto));
            jsonObject.put("TypeOfOutOfStock", String.valueOf(typeOfOutOfStock));
            return HttpRequestMaker.getInstance().makeJPostRequest(wsEndpoint + WMENUDIGITALE_UPDATE_OUTOFSTOCK_STATUS_PRODUCTS_URL, jsonObject, headers);
        }
        return new HttpResponse(500, "");
    }

    /**
     * Other-channel variant. The product is identified by the code string under CodiceProdotto
     * rather than a numeric id. lasagnaMarketing is sent as customerId as a JSON number, whereas
     * getProductsOtherChannels sends it as a string.
     */
    public HttpResponse updateDeliverectOutOfStockProductStatus(long idPuntoVendita, String idProdotto, int typeOfOutOfStock, int lasagnaMarketing) throws Exception {
        JSONObject jsonObject = new JSONObject();
        String token = getToken(wsEndpoint);
        if (token != null) {
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Token", token);
            jsonObject.put("authCode", authCode);
            jsonObject.put("customerId", lasagnaMarketing);
            jsonObject.put("IdPuntoVendita", String.valueOf(idPuntoVendita));
            jsonObject.put("CodiceProdotto", idProdotto);
            jsonObject.put("TypeOfOutOfStock", String.valueOf(typeOfOutOfStock));
            return HttpRequestMaker.getInstance().makeJPostRequest(wsEndpoint + WORDERS_UPDATE_OUTOFSTOCK_STATUS_PRODUCTS_OTHER_CHANNELS_URL, jsonObject, headers);
        }
        return new HttpResponse(500, "");
    }

    /**
     * Fetches the e-store product list for a point of sale. _where is forwarded verbatim in the
     * Where field; this class neither builds nor escapes it. A missing token yields the local 500
     * response.
     */
    public HttpResponse getProductsDelivery(long idPuntoVendita, String _where) throws Exception {
        JSONObject jsonObject = new JSONObject();
        String token = getToken(wsEndpoint);
        if (token != null) {
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Token", token);
            jsonObject.put("authCode", authCode);
            jsonObject.put("IdPuntoVendita", String.valueOf(idPuntoVendita));
            jsonObject.put("Where", _where);
            return HttpRequestMaker.getInstance().makeJPostRequest(wsEndpoint + WESTORE_PRODUCTS_URL, jsonObject, headers);
        }
        return new HttpResponse(500, "");
    }

    /**
     * Kiosk counterpart of getProductsDelivery, with the same body shape and 500 fallback.
     */
    public HttpResponse getProductsKiosk(long idPuntoVendita, String _where) throws Exception {
        JSONObject jsonObject = new JSONObject();
        String token = getToken(wsEndpoint);
        if (token != null) {
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Token", token);
            jsonObject.put("authCode", authCode);
            jsonObject.put("IdPuntoVendita", String.valueOf(idPuntoVendita));
            jsonObject.put("Where", _where);
            return HttpRequestMaker.getInstance().makeJPostRequest(wsEndpoint + WKIOSK_PRODUCTS_URL, jsonObject, headers);
        }
        return new HttpResponse(500, "");
    }

    /**
     * Digital-menu counterpart of getProductsDelivery, with the same body shape and 500 fallback.
     */
    public HttpResponse getProductsMenuDigitale(long idPuntoVendita, String _where) throws Exception {
        JSONObject jsonObject = new JSONObject();
        String token = getToken(wsEndpoint);
        if (token != null) {
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Token", token);
            jsonObject.put("authCode", authCode);
            jsonObject.put("IdPuntoVendita", String.valueOf(idPuntoVendita));
            jsonObject.put("Where", _where);
            return HttpRequestMaker.getInstance().makeJPostRequest(wsEndpoint + WMENUDIGITALE_PRODUCTS_URL, jsonObject, headers);
        }
        return new HttpResponse(500, "");
    }

    /**
     * Same as the other product-list calls plus customerId, which is built from lasagnaMarketing
     * converted to a string.
     */
    public HttpResponse getProductsOtherChannels(long lasagnaMarketing, long idPuntoVendita, String _where) throws Exception {
        JSONObject jsonObject = new JSONObject();
        String token = getToken(wsEndpoint);
        if (token != null) {
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Token", token);
            jsonObject.put("authCode", authCode);
            jsonObject.put("customerId", String.valueOf(lasagnaMarketing));
            jsonObject.put("IdPuntoVendita", String.valueOf(idPuntoVendita));
            jsonObject.put("Where", _where);
            return HttpRequestMaker.getInstance().makeJPostRequest(wsEndpoint + WORDERS_PRODUCTS_OTHER_CHANNELS_URL, jsonObject, headers);
        }
        return new HttpResponse(500, "");
    }

    /**
     * Posts a univoco code to the WCHECK_INDICEPA path. There is no token null check here, and
     * exceptions, including an unsupported-encoding error, propagate to the caller.
     */
    public HttpResponse getInfoPAByUnivoco(String univoco) throws Exception {
        JSONObject jsonObject = new JSONObject();
        // The code is URL-encoded before going into the JSON body, so the server receives the
        // encoded form; for example, "a b" is sent as "a+b".
        jsonObject.put("uo", URLEncoder.encode(univoco, "utf-8"));
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Token", MobiAPIController.getToken(wsEndpoint));
        return HttpRequestMaker.getInstance().makeJPostRequest(wsEndpoint + WCHECK_INDICEPA, jsonObject, headers);
    }

    /**
     * Uploads, in a single request, every chiusure fiscali record the local database reports as
     * not yet transmitted. It deletes those local records only after the server accepts the
     * upload, so a failed upload leaves them stored for a later call. Every outcome is written to
     * the log, including being offline, having an empty or null list, and exceptions; nothing is
     * returned.
     */
    public static void SendToCloudChiusureFiscali(Context mContext, ActivationObject ao, Cassiere cassiere) {
        try {
            DBHandler db = DBHandler.getInstance(mContext);
            if (Utils.internetAvailability()) {
                JSONArray chiusureFiscali = db.getChiusureFiscaliCloudNonTrasmesse();
                // A null result from the database is logged as a transmission exception, while an
                // empty array is logged as there being nothing to send.
                if (chiusureFiscali != null) {
                    if (chiusureFiscali.length() > 0) {

                        JSONObject jRequest = new JSONObject();
                        jRequest.put("idPuntoVendita", String.valueOf(ao.getIdPuntoVendita()));
                        jRequest.put("idPuntoCassa", String.valueOf(ao.getIdPuntoCassa()));
                        jRequest.put("authCode", ao.getDbName());
                        jRequest.put("ChiusureFiscali", chiusureFiscali);

                        Map<String, String> headers = new HashMap<>();
                        // The token is not checked here; a null token is placed in the header and
                        // the POST is made anyway.
                        headers.put("X-Token", getToken(ao.getWSEndpoint()));

                        HttpResponse response = HttpRequestMaker.getInstance().makeJPostRequest((ao.getWSEndpoint() + WSYNC_TRANSFER_CHIUSURE_FISCALI_URL), jRequest, headers);
                        int httpCode = response.getHttpCode();

                        // Status 0 is accepted as success alongside 200. Any other status leaves
                        // the local records untouched.
                        if (httpCode == 0 || httpCode == HttpURLConnection.HTTP_OK) {
                            // The same array that was sent is passed for deletion, so only the
                            // transmitted records are removed. A false result is logged as an
                            // exception even though the server has already accepted the upload.
                            if (db.deleteChiusureFiscaliCloudTrasmesse(chiusureFiscali)) {
                                MainLogger.getInstance(mContext).writeLog(cassiere, "TRASMISSIONE CHIUSURE FISCALI ULTIMATA");
                            } else {
                                MainLogger.getInstance(mContext).writeLog(cassiere, "ECCEZIONE DURANTE LA TRASMISSIONE DELLA CHIUSURE FISCALI AL CLOUD");
                            }
                        } else {
                            MainLogger.getInstance(mContext).writeLog(cassiere, "ECCEZIONE DURANTE LA TRASMISSIONE DELLA CHIUSURE FISCALI AL CLOUD");
                        }
                    } else {
                        MainLogger.getInstance(mContext).writeLog(cassiere, "NON SONO PRESENTI CHIUSURE FISCALI DA INVIARE AL CLOUD");
                    }
                } else {
                    MainLogger.getInstance(mContext).writeLog(cassiere, "ECCEZIONE DURANTE LA TRASMISSIONE DELLA CHIUSURE FISCALI AL CLOUD");
                }
            } else {
                MainLogger.getInstance(mContext).writeLog(cassiere, "NON DISPONE DELLA CONNESSIONE AD INTERNET PER LA TRASMISSIONE CHIUSURE FISCALI AL CLOUD");
            }
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog(cassiere, "ECCEZIONE DURANTE LA TRASMISSIONE DELLA CHIUSURE FISCALI AL CLOUD : " + e.getMessage());
        }
    }

    /**
     * Posts a status value for one online booking to the booking receipt path. Returns the
     * response as received, whatever its status, and a non-200 is also logged. Returns null when
     * offline, when no token is obtained, or on an exception.
     */
    public static HttpResponse UpdateStatoBooking(Context mContext, OperatoreAbstract operatore, ActivationObject ao, int status, BookingOnline booking) {
        try {
            if (Utils.internetAvailability()) {
                String token = getToken(ao.getWSEndpoint());
                if (token != null) {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("X-Token", token);
                    JSONObject postData = new JSONObject();
                    postData.put("authCode", ao.getDbName());
                    postData.put("bookingId", booking.getId());
                    postData.put("status", status);
                    HttpResponse resp = HttpRequestMaker.getInstance().makeJPostRequest((ao.getWSEndpoint() + WBOOKING_RECEIPT), postData, headers);
                    if (resp.getHttpCode() != 200) {
                        // booking is concatenated through its string form, not through getId, so
                        // the log shows whatever BookingOnline's toString produces.
                        MainLogger.getInstance(mContext).writeLog(operatore, "SI E' VERIFICATO UN ERRORE DURANTE L'AGGIORNAMENTO DELLO STATO PER LA PRENOTAZIONE ID : " + booking + " | " + resp.getHttpCode() + " - " + resp.getMessage());
                    }
                    return resp;
                }
            }
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog(operatore, "ECCEZIONE DURANTE L'AGGIORNAMENTO DELLO STATO PER PRENOTAZIONE ID : " + booking + " | " + e.getMessage());
        }
        return null;
    }

    /**
     * Single-table overload. It wraps the table's id in a one-element JSONArray and delegates to
     * the list version, so both overloads send the same body shape.
     */
    public static HttpResponse SpostaTavoloBooking(Context mContext, Cassiere cassiere, Tavolo tavolo, long bookingId) {
        try {
            JSONArray tavoli = new JSONArray();
            tavoli.put(tavolo.getId());
            return SpostaTavoloBooking(mContext, cassiere, tavoli, bookingId);
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog(cassiere, "ECCEZIONE DURANTE LO SPOSTAMENTO DEL TAVOLO DELLA PRENOTAZIONE ID : " + bookingId + " | " + e.getMessage());
        }
        return null;
    }

    /**
     * Sends a booking id together with the tavoli array of table ids to the move path. Unlike the
     * other static methods, it takes the ActivationObject from MobiPOSApplication instead of as a
     * parameter. It returns the response whatever its status, or null when offline, when no token
     * is obtained, or on an exception.
     */
    public static HttpResponse SpostaTavoloBooking(Context mContext, Cassiere cassiere, JSONArray tavoli, long bookingId) {
        try {
            if (Utils.internetAvailability()) {
                ActivationObject ao = MobiPOSApplication.getAo(mContext);
                String token = getToken(ao.getWSEndpoint());
                if (token != null) {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("X-Token", token);
                    JSONObject postData = new JSONObject();
                    postData.put("authCode", ao.getDbName());
                    postData.put("bookingId", bookingId);
                    postData.put("tavoli", tavoli);
                    HttpResponse resp = HttpRequestMaker.getInstance().makeJPostRequest((ao.getWSEndpoint() + WBOOKING_MOVETAVOLI), postData, headers);
                    // Only logged; the response is still returned to the caller with its error
                    // status.
                    if (resp.getHttpCode() != 200) {
                        MainLogger.getInstance(mContext).writeLog(cassiere, "SI E' VERIFICATO UN ERRORE DURANTE L'AGGIORNAMENTO DEI TAVOLI PER LA PRENOTAZIONE ID : " + bookingId + " | " + resp.getHttpCode() + " - " + resp.getMessage());
                    }
                    return resp;
                }
            }
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog(cassiere, "ECCEZIONE DURANTE LO SPOSTAMENTO DEL TAVOLO DELLA PRENOTAZIONE ID : " + bookingId + " | " + e.getMessage());
        }
        return null;
    }
}
