package it.brasabex.mobipos.controllers;

import android.content.Context;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.eliminacode.EliminaCode;
import it.brasabex.mobipos.models.eliminacode.PreparazioneCode;
import it.brasabex.utilslibrary.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EliminaCodeController {

    /**
     * Single shared instance, created on the first getInstace call; the context passed on later
     * calls is ignored, so logging always uses the first one.
     */
    private static EliminaCodeController instace;
    private final Context mContext;

    private final static String CLEAR_ALL = "/EliminaCodeAPI/api/Code/ClearAll/";

    private final static String baseEndpoint =  "/EliminaCodeAPI/api/Code/";
    private final static String NEXT_LIST =  "/EliminaCodeAPI/api/Code/GetNextList/";
    private final static String LIST_LAST_NUMBER =  "/EliminaCodeAPI/api/Code/GetCode/";

    private final static String LAST_NUMBER =  "/EliminaCodeAPI/api/Code/Last/";
    private final static String RECALL =  "/EliminaCodeAPI/api/Code/Recall/";
    private final static String PROGRESS_CODA =  "/EliminaCodeAPI/api/Code/SetNext/";
    private final static String DOWNGRADE_CODA =  "/EliminaCodeAPI/api/Code/SetPrev/";
    private final static String JUMP =  "/EliminaCodeAPI/api/Code/Jump/";
    private final static String INCREASE_CODA =  "/EliminaCodeAPI/api/Code/GetNext/";
    private final static String CLEAR =  "/EliminaCodeAPI/api/Code/Clear/";

    public static EliminaCodeController getInstace(Context mContext) {
        if (instace == null) {
            instace = new EliminaCodeController(mContext);
        }
        return instace;
    }

    private EliminaCodeController(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Asks the service to recall a preparation queue by POSTing its JSON form; returns false when
     * the preparation has no EliminaCode, on any status but 200, or on any exception, which is
     * logged.
     */
    public boolean recallPreprazioneCode(PreparazioneCode preparazioneCode){
        try {
            EliminaCode eliminaCode = preparazioneCode.getEliminaCode();
            if (eliminaCode != null) {
                HttpResponse httpResponse = HttpRequestMaker.getInstance().makeJPostRequest("http://"+eliminaCode.getIp() + ":" + eliminaCode.getPort() + RECALL + getToken(), preparazioneCode.toJsonObj(), null);
                if (httpResponse.getHttpCode() == 200) {
                    return true;
                }else {
                    MainLogger.getInstance(mContext).writeLog("RICHIESTA RECALL CODE  ERROR " + preparazioneCode.toJsonObj() + " ("+httpResponse.getHttpCode()+")");
               }
            }
        } catch (Exception ex) {
            MainLogger.getInstance(mContext).writeLog("RICHIESTA RECALL CODE EXCEPTION : " + ex.getMessage());
        }
        return false;
    }

    /**
     * Posts the preparation ids of one EliminaCode to GetNextList and, on HTTP 200, merges the
     * returned counters through updateEliminaCode. A null id payload skips the request and returns
     * false; only JSONException is caught here, so other exceptions reach the caller.
     */
    public boolean updatePreparazioneCode(EliminaCode eliminaCode){
        try {
            JSONObject postData = eliminaCode.getPreparazioneID();
            if (postData != null) {
                HttpResponse httpResponse = HttpRequestMaker.getInstance().makeJPostRequest("http://"+eliminaCode.getIp() + ":" + eliminaCode.getPort() + NEXT_LIST + getToken(), postData, null);
                if (httpResponse.getHttpCode() == 200) {
                    updateEliminaCode(httpResponse.getJsonObject(), eliminaCode);
                    return true;
                }else {
                    MainLogger.getInstance(mContext).writeLog("RICHIESTA ELIMINA CODE  ERROR " + postData + " ("+httpResponse.getHttpCode()+")");
               }
            }
        } catch (JSONException ex) {
            MainLogger.getInstance(mContext).writeLog("RICHIESTA ELIMINA CODE EXCEPTION : " + ex.getMessage());
        }
        return false;
    }

    /**
     * Moves one preparation queue forward through SetNext when increase is true, otherwise back
     * through SetPrev, then stores the current number and remaining count from the reply into the
     * same object.
     */
    public boolean updatePrepaCode(PreparazioneCode code, boolean increase){
        if(code != null) {
            try {
                EliminaCode eliminaCode = code.getEliminaCode();
                if (eliminaCode != null) {
                    String endpoind;
                    if (increase)
                        endpoind = PROGRESS_CODA;
                    else {
                        endpoind = DOWNGRADE_CODA;
                    }
                    // The id is an extra path segment; File.separator is '/' on Android, giving
                    // for example .../SetNext/<token>/7 for id 7.
                    HttpResponse httpResponse = HttpRequestMaker.getInstance().makeGetRequest("http://" + eliminaCode.getIp() + ":" + eliminaCode.getPort() + endpoind + getToken() + File.separator + code.getId());
                    if (httpResponse.getHttpCode() == 200) {
                        // Both fields must be present: a missing one makes getInt throw, which is
                        // logged and yields false, though current is already set when only
                        // remaining is missing.
                        code.setCurrent(httpResponse.getJsonObject().getInt("current"));
                        code.setAttesa(httpResponse.getJsonObject().getInt("remaining"));
                        return true;
                    } else {
                        MainLogger.getInstance(mContext).writeLog("RICHIESTA ELIMINA CODE  ERROR " + code.getIdEliminaCode() + " ("+httpResponse.getHttpCode() + " | " + httpResponse.getJsonObject() + ")");
                   }
                }
            } catch (JSONException ex) {
                MainLogger.getInstance(mContext).writeLog("RICHIESTA ELIMINA CODE EXCEPTION : " + ex.getMessage());
            }
        }
        return false;
    }

    /**
     * Collects the distinct EliminaCode objects behind the preparations, as judged by contains and
     * so by their equals, so each service is queried once, then syncs them in list order. Any
     * exception, including one from the sync, is logged and gives false.
     */
    public boolean updateAllPrepaCode(ArrayList<PreparazioneCode> codes){
        try {
            ArrayList<EliminaCode> eliminaCodes = new ArrayList<>();
            for (PreparazioneCode code: codes) {
                if(!eliminaCodes.contains(code.getEliminaCode()))
                    eliminaCodes.add(code.getEliminaCode());
            }
            return syncPreparazioneCode(eliminaCodes);
        } catch (Exception ex) {
            MainLogger.getInstance(mContext).writeLog("RICHIESTA ELIMINA CODE EXCEPTION : " + ex.getMessage());
        }
        return false;
    }

    /**
     * Updates each EliminaCode in order and stops at the first failure, leaving the earlier ones
     * already updated; an empty list returns true.
     */
    public boolean updatePreparazioneCode(ArrayList<EliminaCode> eliminaCodes) {
        for (EliminaCode ec : eliminaCodes) {
            if(!updatePreparazioneCode(ec))
                return false;
        }
        return true;
    }

    /**
     * Same stop-at-first-failure loop, but through the GetCode read.
     */
    public boolean syncPreparazioneCode(ArrayList<EliminaCode> eliminaCodes) {
        for (EliminaCode ec : eliminaCodes) {
            if(!syncPreparazioneCode(ec))
                return false;
        }
        return true;
    }

    /**
     * Reads the counters of one EliminaCode with a plain GET to GetCode and merges them like
     * updatePreparazioneCode; the id payload is not sent, it is only checked for null and used in
     * the error log.
     */
    public boolean syncPreparazioneCode(EliminaCode eliminaCode){
        try {
            JSONObject postData = eliminaCode.getPreparazioneID();
            if (postData != null) {
                HttpResponse httpResponse = HttpRequestMaker.getInstance().makeGetRequest("http://"+eliminaCode.getIp() + ":" + eliminaCode.getPort() + LIST_LAST_NUMBER + getToken());
                if (httpResponse.getHttpCode() == 200) {
                    updateEliminaCode(httpResponse.getJsonObject(), eliminaCode);
                    return true;
                }else {
                    MainLogger.getInstance(mContext).writeLog("RICHIESTA ELIMINA CODE  ERROR " + postData + " ("+httpResponse.getHttpCode()+")");
               }
            }
        } catch (JSONException ex) {
            MainLogger.getInstance(mContext).writeLog("RICHIESTA ELIMINA CODE EXCEPTION : " + ex.getMessage());
        }
        return false;
    }

    /**
     * Matches each entry of the response's code array to the local preparation with the same id
     * and sets its total, current and remaining. Missing current or remaining fall back to total:
     * {"id":3,"total":12} sets all three to 12. Entries with no matching local id are skipped, and
     * the break means only the first local preparation with that id is updated. A missing code
     * array, id or total throws JSONException to the caller.
     */
    private void updateEliminaCode(JSONObject jsonObject, EliminaCode eliminaCode) throws JSONException {
        JSONArray codes = jsonObject.getJSONArray("code");
        for (int i = 0; i < codes.length(); i++) {
            for (PreparazioneCode pC : eliminaCode.getPreparazioneCodes()){
                if (pC.getId() == codes.getJSONObject(i).getInt("id")) {
                    pC.setNumerazione(codes.getJSONObject(i).getInt("total"));
                    pC.setCurrent(codes.getJSONObject(i).has("current") ? codes.getJSONObject(i).getInt("current") : pC.getNumerazione());
                    pC.setAttesa(codes.getJSONObject(i).has("remaining") ? codes.getJSONObject(i).getInt("remaining") : pC.getNumerazione());
                    break;
                }
            }
        }
    }

    /**
     * Clears one preparation queue with a GET to Clear/<token>/<id>, returning true only on HTTP
     * 200.
     */
    public boolean clearPreprazioneCode(PreparazioneCode preparazioneCode){
        try {
            EliminaCode eliminaCode = preparazioneCode.getEliminaCode();
            if (eliminaCode != null) {
                HttpResponse httpResponse = HttpRequestMaker.getInstance().makeGetRequest("http://"+eliminaCode.getIp() + ":" + eliminaCode.getPort() + CLEAR + getToken() + File.separator + preparazioneCode.getId());
                if (httpResponse.getHttpCode() == 200) {
                    return true;
                }else {
                    MainLogger.getInstance(mContext).writeLog("RICHIESTA CLEAR CODE  ERROR " + preparazioneCode.toJsonObj() + " ("+httpResponse.getHttpCode()+")");
               }
            }
        } catch (Exception ex) {
            MainLogger.getInstance(mContext).writeLog("RICHIESTA CLEAR CODE EXCEPTION : " + ex.getMessage());
        }
        return false;
    }

    /**
     * Clears every queue of one EliminaCode in a single call; a null argument returns false
     * without a request.
     */
    public boolean clearAllByEliminaCode(EliminaCode eliminaCode) {
        if (eliminaCode != null) {
            try {
                HttpResponse httpResponse = HttpRequestMaker.getInstance().makeGetRequest("http://" + eliminaCode.getIp() + ":" + eliminaCode.getPort() + CLEAR_ALL + getToken());
                if (httpResponse.getHttpCode() == 200) {
                    return true;
                } else {
                    MainLogger.getInstance(mContext).writeLog("RICHIESTA CLEAR ELIMINA CODE  ERROR " + eliminaCode.getDescrizione() + " ("+httpResponse.getHttpCode()+")");

                }
            } catch (Exception ex) {
                MainLogger.getInstance(mContext).writeLog("RICHIESTA CLEAR CODE EXCEPTION : " + ex.getMessage());
            }
        }
        return false;
    }

    /**
     * Sets a preparation queue to the given number through Jump/<token>/<id>/<number>, for example
     * .../Jump/<token>/4/25 for id 4 and number 25.
     */
    public boolean jumpNumeroPreprazioneCode(PreparazioneCode preparazioneCode,int number){
        try {
            EliminaCode eliminaCode = preparazioneCode.getEliminaCode();
            if (eliminaCode != null) {
                HttpResponse httpResponse = HttpRequestMaker.getInstance().makeGetRequest("http://"+eliminaCode.getIp() + ":" + eliminaCode.getPort() + JUMP + getToken() + File.separator + preparazioneCode.getId() + File.separator + number);
                if (httpResponse.getHttpCode() == 200) {
                    return true;
                }else {
                    MainLogger.getInstance(mContext).writeLog("RICHIESTA JUMP CODE  ERROR " + preparazioneCode.toJsonObj() + " ("+httpResponse.getHttpCode()+")");
               }
            }
        } catch (Exception ex) {
            MainLogger.getInstance(mContext).writeLog("RICHIESTA JUMP CODE EXCEPTION : " + ex.getMessage());
        }
        return false;
    }

    /**
     * Builds the token sent with every request: the current time moved five minutes ahead,
     * formatted as minutes, seconds, year, day, month and 24-hour hour, then Base64-encoded and
     * trimmed. At 09:58:10 the shifted time is 10:03:10, so the string starts with 0310 and ends
     * with 10. It is recomputed on each call, so its value depends on the moment of each request.
     */
    private String getToken() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 5);
        return Utils.base64Encode(new SimpleDateFormat("mmssyyyyddMMHH").format(calendar.getTime())).trim();
    }
}
