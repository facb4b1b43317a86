/*
 * Sends SOAP requests over HTTPS to a cash-handling device at a given host and turns each XML
 * reply into a typed response object. One shared instance holds the host, the last request id and
 * the current session id. sendData stamps every request with a fresh id from generateIDRequest and
 * with the session id, posts it, parses the reply into a DOM Document, and picks the response
 * class from the request's SOAP action. A successful open operation stores the session id the
 * device returned, and a successful close puts back the "NULL" placeholder, so an open has to come
 * before calls that use a session. The int constants name device status codes and result codes,
 * and traduceResponse turns a result code into text.
 */
package it.brasabex.gloryandroidmodule;

import android.net.SSLCertificateSocketFactory;

import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryCancelCashInResponse;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryCancelChangeResponse;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryCashOutResponse;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryChangeResponse;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryCloseSessionResponse;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryCollectResponse;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryEndCashInResponse;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryInventoryResponse;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryLockResponse;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryLoginResponse;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryOccupyResponse;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryOpenSessionResponse;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryPowerControlResponse;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryRefreshSaleResponse;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryRegisterEventResponse;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryReleaseResponse;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryResetResponse;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryResponse;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryReturnCashResponse;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryStartCashInResponse;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryStatusResponse;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryUnLockResponse;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryUnRegisterEventResponse;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryUpdateManualDepositResponse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class GloryCashRegister {

    /**
     * INFORMATION ABOUT SESSION CODE
     */

    public static final int RS_NUMBER_OF_SESSION_OVER = 16;
    public static final int RS_SESSION_NOT_AVAILABLE = 20;

    /**
     * Device status codes run from 0 through 26 and then jump to 30. Some share values with result
     * codes, for example 16 and 20, so a number has to be read against the kind of field it came
     * from.
     */
    public static final int CODE_INITIALIZING = 0;
    public static final int CODE_IDLE = 1;
    public static final int CODE_STARTING_CHANGE = 2;
    public static final int CODE_WAITING_INSERTION_CASH = 3;
    public static final int CODE_COUNTING = 4;
    public static final int CODE_DISPENSING = 5;
    public static final int CODE_WAITING_REMOVAL_CASH_IN_REJECT = 6;
    public static final int CODE_WAITING_REMOVAL_CASH_OUT_REJECT = 7;
    public static final int CODE_RESETTING = 8;
    public static final int CODE_CANCELLING_CHANGE_OPERATION = 9;
    public static final int CODE_CALCULATING_CHANGE_AMOUNT = 10;
    public static final int CODE_CANCELING_DEPOSIT = 11;
    public static final int CODE_COLLECTING = 12;
    public static final int CODE_ERROR = 13;
    public static final int CODE_UPLOAD_FIRMWARE = 14;
    public static final int CODE_READING_LOG = 15;
    public static final int CODE_WAITING_REPLENISHMENT = 16;
    public static final int CODE_COUNTING_REPLENISHMENT = 17;
    public static final int CODE_UNLOCKING = 18;
    public static final int CODE_WAINTING_INVENTORY = 19;
    public static final int CODE_FIXED_DEPOSIT_AMOUNT = 20;
    public static final int CODE_FIXED_DISPNSE_AMOUNT = 21;
    public static final int CODE_WAINTING_DISPENSE = 22;
    public static final int CODE_WAITING_CHANGE_CANCEL = 23;
    public static final int CODE_COUNTED_CATEGORY = 24;
    public static final int CODE_WAITING_DEPOSIT_END = 25;
    public static final int CODE_WAITING_REMOVAL_COFT = 26;
    public static final int CODE_WAITING_FOR_ERROR_RECOVERY = 30;


    /**
     * RETURN CODE
     */

    public static final int RS_SUCCESS = 0;
    /**
     * Together with RS_SUCCESS and the two session codes above, these are the result values.
     * sendData compares RS_SUCCESS on open and close, and traduceResponse maps each of them to
     * text. The numbering has gaps, so a value such as 7 has no name here.
     */
    public static final int RS_CANCEL = 1;
    public static final int RS_RESET = 2;
    public static final int RS_OCCUPED = 3;
    public static final int RS_OCCUPED_NOT_AVAIBLE = 4;
    public static final int RS_NOT_AVAIBLE = 5;
    public static final int RS_DESIGNATIO_DENOMINATION_SHORTAGE = 6;
    public static final int RS_CANCEL_CHANGE_SHORTAGE = 9;
    public static final int RS_CHANGE_SHORTAGE = 10;
    public static final int RS_EXCLUSIVE_ERROR = 11;
    public static final int RS_DISPENSED_CHANE_INCONSISTENCY = 12;
    public static final int RS_AUTO_RECOVERY_FAILURE = 13;
    public static final int RS_INVALID_SESSION = 21;
    public static final int RS_SESSION_TIMEOUT = 22;
    public static final int RS_VERIFY_COLLECT_FAILED = 32;
    public static final int RS_IF_CASSETTE_ILLEGAL_DENOMINATION = 33;
    public static final int RS_SHORTAGE_OF_CAPACITY_OF_STACKER = 34;
    public static final int RS_CI_SERVER_COMMUNICATION_ERROR = 35;
    public static final int RS_NUMBER_OF_REGISTRAIONT_OVER = 36;
    public static final int RS_INVALID_CASSETTE_NUMBER = 40;
    public static final int RS_IMPROPER_CASSETTE = 41;
    public static final int RS_EXCHANGE_RATE_ERROR = 43;
    public static final int RS_COUNTED_CATEGORY2 = 44;
    public static final int RS_MANUAL_DEPOSIT_DISAGREEMENT = 26;
    public static final int RS_OCCUPIED_BY_SELF = 17;
    public static final int RS_USER_AUTHENTICATION_FAILURE = 15;
    public static final int RS_DUPLICATE_TRANSACTION = 96;
    public static final int RS_DEVICE_ERROR = 100;
    public static final int RS_PROGRAM_INNER_ERROR = 99;
    public static final int RS_PARAMETER_ERROR = 98;
    /**
     * Last request id, built as MMdd followed by a counter. It is null until the first request,
     * and the digits after the first four are read back as the counter on the next call.
     */
    private String id;

    /**
     * Session id sent with every request. The literal "NULL" stands for no session; it is the
     * starting value and is restored after a successful close.
     */
    private String sessioId = "NULL";
    private String ipAndress;

    /**
     * Holds the single instance, together with its host, session id and request counter.
     */
    private static GloryCashRegister GloryCashRegisterInstance;

    private GloryCashRegister(String ipAndress) {
        this.ipAndress = ipAndress;
    }

    /**
     * Creates the instance only on the first call. Later calls return that same object and ignore
     * the argument, so resetIstance must run first to reach a different host. Resetting also drops
     * the session id and the counter, because both live in the instance.
     */
    public static GloryCashRegister getIstance(String ipAndress) {
        if (GloryCashRegisterInstance == null)
            GloryCashRegisterInstance = new GloryCashRegister(ipAndress);

        return GloryCashRegisterInstance;
    }

    /**
     * After this call, the next getIstance builds a fresh instance with session "NULL" and a
     * counter that starts again from 1.
     */
    public static void resetIstance() {
        GloryCashRegisterInstance = null;
    }

    /**
     * Returns the parsed reply. It returns null when any step throws (connecting, writing, reading
     * or parsing), after printing the stack trace, and also when the SOAP action matches no case
     * below, so callers must check for null.
     */
    public GloryResponse sendData(GloryRequest glory) throws TransformerException {
        HttpsURLConnection connection = null;
        try {

            connection = (HttpsURLConnection) new URL("https://" + ipAndress + "/axis2/services/BrueBoxService").openConnection();

            //WORKAROUND TO FIX BAD CERTIFICATION

            connection.setSSLSocketFactory(SSLCertificateSocketFactory.getInsecure(0, null));
            connection.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return hostname.contains(ipAndress);
                }
            });

            // The request id is generated on every call, even one that later fails, so the counter
            // still advances. Both the id and the session id are set before getBodySoap is read
            // below.
            glory.setId(generateIDRequest());

            glory.setSessionID(this.sessioId);


            // setDoOutput(true) is required before getOutputStream can send a body. The SoapAction
            // header carries the same string that later selects the response class.
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDefaultUseCaches(false);
            connection.setRequestProperty("Content-Type", "text/xml");
            connection.setRequestProperty("SoapAction", glory.getSoapAction());

            // Closing the writer finishes the request body before the reply is read.
            OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());

            out.write(glory.getBodySoap());
            out.flush();
            out.close();


            // getInputStream sends the request and waits for the reply. For an HTTP error status
            // it throws, so the method returns null instead of a response object.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line = "";
            StringBuilder respone = new StringBuilder();

            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

            // Lines are joined with no separator, so line breaks are dropped before parsing.
            // Whitespace between tags is unaffected, but text content that spans lines is run
            // together.
            while ((line = reader.readLine()) != null) {

                respone.append(line);
            }

            reader.close();

            // Parses the collected text as XML. A reply that is not well-formed throws, and the
            // method ends with null.
            Document document = builder.parse(new InputSource(new StringReader(respone.toString())));

            GloryResponse response = null;

            // The string switch compares with equals. An action with no case here leaves response
            // null, and the reply is parsed but not returned.
            switch (glory.getSoapAction()) {

                case "LoginUserOperation":
                    response = new GloryLoginResponse(document);
                    break;
                case "GetStatus":
                    response = new GloryStatusResponse(document);
                    break;
                case "CashoutOperation":
                    response = new GloryCashOutResponse(document);
                    break;
                case "OpenOperation":
                    GloryOpenSessionResponse res = new GloryOpenSessionResponse(document);

                    // The session id is stored only when the open succeeds. A failed open keeps
                    // whatever id was there before.
                    if (res.getResult() == RS_SUCCESS) this.sessioId = res.getSessionID();

                    response = res;
                    break;
                case "StartCashinOperation":
                    response = new GloryStartCashInResponse(document);
                    break;
                case "EndCashinOperation":
                    response = new GloryEndCashInResponse(document);
                    break;
                case "ChangeCancelOperation":
                    response = new GloryCancelChangeResponse(document);
                    break;
                case "ChangeOperation":
                    response = new GloryChangeResponse(document);
                    break;
                case "CashinCancelOperation":
                    response = new GloryCancelCashInResponse(document);
                    break;
                case "ReturnCashOperation":
                    response = new GloryReturnCashResponse(document);
                    break;
                case "InventoryOperation":
                    response = new GloryInventoryResponse(document);
                    break;
                case "CloseOperation":
                    GloryCloseSessionResponse closeSessionResponse = new GloryCloseSessionResponse(document);

                    // The placeholder is restored only on success. After a failed close, later
                    // requests still carry the old session id.
                    if (closeSessionResponse.getResult() == RS_SUCCESS)
                        this.sessioId = "NULL";

                    response = closeSessionResponse;
                    break;
                case "OccupyOperation":
                    response = new GloryOccupyResponse(document);
                    break;
                case "ReleaseOperation":
                    response = new GloryReleaseResponse(document);
                    break;
                case "RegisterEventOperation":
                    response = new GloryRegisterEventResponse(document);
                    break;
                case "UnRegisterEventOperation":
                    response = new GloryUnRegisterEventResponse(document);
                    break;
                case "RefreshSalesTotalOperation":
                    response = new GloryRefreshSaleResponse(document);
                    break;
                case "UpdateManualDepositTotalOperation":
                    response = new GloryUpdateManualDepositResponse(document);
                    break;
                case "ResetOperation":
                    response = new GloryResetResponse(document);
                    break;
                case "PowerControlOperation":
                    response = new GloryPowerControlResponse(document);
                    break;
                case "CollectOperation":
                    response = new GloryCollectResponse(document);
                    break;
                case "LockUnitOperation":
                    response = new GloryLockResponse(document);
                    break;
                case "UnLockUnitOperation":
                    response = new GloryUnLockResponse(document);
                    break;
            }

            return response;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block also runs after the return above, so an opened connection is
            // released on success and on failure.
            if (connection != null) connection.disconnect();
        }

        return null;
    }


    /**
     * <pre>
     *     MMdd followed by a 7-digit zero-padded counter
     * </pre>
     */
    protected String generateIDRequest() {
        // Reads the counter from the previous id by skipping its four MMdd digits. With no
        // previous id it starts from 0.
        int idLast = id != null ? Integer.parseInt(this.id.substring(4)) : 0;

        Date date = new Date(System.currentTimeMillis());

        DateFormat dateofyear = new SimpleDateFormat("MMdd", Locale.ITALIAN);

        String currentDate = dateofyear.format(date);

        // Worked example: with no previous id the counter becomes 1 and is padded to "0000001",
        // giving that day's MMdd followed by 0000001. The next call reads "0000001" back as 1 and
        // produces 0000002. The counter does not restart when the day changes.
        idLast++;

        // %7s only pads on the left with spaces, which are then turned into zeros. A counter above
        // 9999999 therefore becomes eight digits, and substring(4) still reads it back whole.
        String newIdLast = String.format("%7s", idLast).replace(' ', '0');

        // The id is stored so the next call can continue the count from it.
        this.id = currentDate + newIdLast;

        return this.id;
    }

    /**
     * Maps a result code to an upper-case label. Device status codes are not handled here.
     */
    public static String traduceResponse(int code) {
        switch (code) {
            case RS_SUCCESS:
                return "SUCCESS";
            case RS_CANCEL:
                return "CANCEL";
            case RS_RESET:
                return "RESET";
            case RS_NUMBER_OF_SESSION_OVER:
                return "NUMBER OF SESSION OVER";
            case RS_OCCUPIED_BY_SELF:
                return "OCCUPIED BY ITSELF";
            case RS_OCCUPED:
                return "OCCUPIED BY OTHER";
            case RS_SESSION_NOT_AVAILABLE:
                return "SESSION NOT AVAILABLE";
            case RS_SESSION_TIMEOUT:
                return "SESSION TIMEOUT";
            case RS_INVALID_SESSION:
                return "INVALID SESSION";
            case RS_OCCUPED_NOT_AVAIBLE:
                return "OCCUPATION NOT AVAILABLE";
            case RS_NOT_AVAIBLE:
                return "NOT OCCUPIED";
            case RS_DEVICE_ERROR:
                return "DEVICE ERROR";
            case RS_PROGRAM_INNER_ERROR:
                return "PROGRAM INNER ERROR";
            case RS_PARAMETER_ERROR:
                return "PARAMETER ERROR (TYPE ERROR)";
            case RS_IF_CASSETTE_ILLEGAL_DENOMINATION:
                return "IF CASSETE ILLEGAL DENOMINATION";
            case RS_SHORTAGE_OF_CAPACITY_OF_STACKER:
                return "SHORTAGE OF CAPACITY OF STACKER";
            case RS_INVALID_CASSETTE_NUMBER:
                return "INVALID CASSETTE NUMBER";
            case RS_COUNTED_CATEGORY2:
                return "COUNTER CATEGORY2";
            case RS_EXCHANGE_RATE_ERROR:
                return "EXCHANGE RATE ERROR";
            case RS_CANCEL_CHANGE_SHORTAGE:
                return "CANCEL CHANGE SHORTAGE";
            case RS_IMPROPER_CASSETTE:
                return "IMPROPER CASSETTE";
            case RS_CI_SERVER_COMMUNICATION_ERROR:
                return "CI-SERVER COMMUNICATION ERROR";
            case RS_NUMBER_OF_REGISTRAIONT_OVER:
                return "NUMBER OF REGISTRATION OVER";
            case RS_DESIGNATIO_DENOMINATION_SHORTAGE:
                return "DESIGNATION DENOMINATION SHORTAGE";
            case RS_CHANGE_SHORTAGE:
                return "CHANGE SHORTAGE";
            case RS_EXCLUSIVE_ERROR:
                return "EXCLUSIVE ERROR";
            case RS_VERIFY_COLLECT_FAILED:
                return "IF CASSETTE VERIFICATION FLAG ON";
            case RS_DISPENSED_CHANE_INCONSISTENCY:
                return "DISPENSED CHANGE INCONSISTENCY";
            case RS_AUTO_RECOVERY_FAILURE:
                return "AUTO RECOVERY FAILURE";
            case RS_USER_AUTHENTICATION_FAILURE:
                return "USER AUTHENTICATION FAILURE";
            case RS_MANUAL_DEPOSIT_DISAGREEMENT:
                return "MANUAL DEPOSIT DISAGREEMENT";
            case RS_DUPLICATE_TRANSACTION:
                return "DUPLICATE TRANSACTION";
        }

        // Codes with no case return an empty string rather than null, for example 7, or any status
        // code whose value is not also a result code.
        return "";
    }
}
