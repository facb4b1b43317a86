package it.brasabex.mobipos.controllers;

import android.content.Context;

import org.json.JSONException;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.MovimentoRisto;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.evalue.SaleRequest;
import it.brasabex.mobipos.loggers.SaleServiceLogger;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.StatoComunicazioneSale;
import it.brasabex.mobipos.models.filters.FilterAsporto;
import it.brasabex.mobipos.models.filters.FiltroPuntoCassa;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.utils.Parameters;

/**
 * Shared rooms: the tills of a shop exchange one-line JSON requests with each other's sale service
 * (port Parameters.SERVICE_CONDIVISIONE_SALE) and collect every till's answer.
 */
public class SaleController {

    private static final int TIMEOUT = 3000;

    /**
     * The message that the room screen receives (RefreshUIEvent) to reload a room (0 all of them).
     */
    public static JSONObject createNotifyUpdateUIGestioneSale(int idSala, int typeOfRequest, boolean fromRemote) {
        JSONObject notify = new JSONObject();
        try {
            notify.put("Action", typeOfRequest);
            notify.put("Data", new JSONObject().put("idSala", idSala).put("sharedStatus", fromRemote));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return notify;
    }

    /**
     * Asks every other till of the shop to reload the room; the answer of each till.
     */
    public static HashMap<PuntoCassa, StatoComunicazioneSale> sendUpdateUIGestioneSaleRequestSocket(Context context, PuntoCassa puntoCassa, Sala sala) {
        HashMap<PuntoCassa, StatoComunicazioneSale> status = new HashMap<>();
        DBHandler dbHandler = DBHandler.getInstance(context);
        for (PuntoCassa other : dbHandler.getPuntiCassa(new FiltroPuntoCassa(MobiPOSApplication.getPv(context).getId(), 0, ""))) {
            if (other.getId() == puntoCassa.getId())
                continue;
            try {
                JSONObject request = request(puntoCassa, SaleRequest.UPDATE_UI_SALE);
                request.put("idSala", sala == null ? 0 : sala.getId());
                status.put(other, send(context, other, request));
            } catch (JSONException e) {
                status.put(other, new StatoComunicazioneSale(500, e.getMessage()));
            }
        }
        return status;
    }

    /**
     * Hands the other tills of the shop the table's bills and the lines of the bill just changed
     * (UPDATE_TAVOLI), so that their rooms show it; the answer of each till.
     */
    public static HashMap<PuntoCassa, StatoComunicazioneSale> sincronizzaTavoloSocket(Context context, PuntoCassa puntoCassa, Tavolo tavolo, int nConto) {
        HashMap<PuntoCassa, StatoComunicazioneSale> status = new HashMap<>();
        DBHandler dbHandler = DBHandler.getInstance(context);
        for (PuntoCassa other : dbHandler.getPuntiCassa(new FiltroPuntoCassa(MobiPOSApplication.getPv(context).getId(), 0, ""))) {
            if (other.getId() == puntoCassa.getId())
                continue;
            try {
                JSONObject request = new JSONObject();
                request.put("puntoCassa", puntoCassa.getId());
                request.put("typeOfRequest", SaleRequest.UPDATE_TAVOLI.getReq());
                request.put("idSala", tavolo.getIdSala());
                request.put("idTavolo", tavolo.getId());
                request.put("nConto", nConto);
                request.put("conti", dbHandler.getContiTavoli());
                JSONArray movimenti = new JSONArray();
                for (MovimentoRisto movimento : dbHandler.getMovimentBy(tavolo.getId(), tavolo.getIdSala(), nConto).toValueList()) {
                    movimenti.put(movimento.toJsonObject());
                }
                request.put("movimenti", movimenti);
                status.put(other, send(context, other, request));
            } catch (JSONException e) {
                status.put(other, new StatoComunicazioneSale(500, e.getMessage()));
            }
        }
        return status;
    }

    private static StatoComunicazioneSale send(Context context, PuntoCassa to, JSONObject request) {
        return send(context, to, request, false);
    }

    /**
     * With keepAsporti, the take-aways the till answers with ("asporti") are written here too.
     */
    private static StatoComunicazioneSale send(Context context, PuntoCassa to, JSONObject request, boolean keepAsporti) {
        JSONObject response = ask(context, to, request);
        if (response == null)
            return new StatoComunicazioneSale(0, context.getString(R.string.notReachableComSale));
        if (keepAsporti && response.has("asporti")) {
            try {
                DBHandler.getInstance(context).resyncAsporti(response.getJSONArray("asporti"));
            } catch (JSONException e) {
                return new StatoComunicazioneSale(500, e.getMessage());
            }
        }
        return new StatoComunicazioneSale(response.optInt("statusCode", 500), response.optString("message"));
    }

    /**
     * The answer of a till's sale service to one request, or null when the till is not reached.
     */
    private static JSONObject ask(Context context, PuntoCassa to, JSONObject request) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(to.getIpPuntoCassa(), Parameters.SERVICE_CONDIVISIONE_SALE), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            SaleServiceLogger.getInstance(context).writeLog("Sent to " + to.getIpPuntoCassa() + " -- " + request);
            new PrintWriter(socket.getOutputStream(), true).println(request);
            String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
            return new JSONObject(line);
        } catch (Exception e) {
            SaleServiceLogger.getInstance(context).writeLog("Not reached " + to.getIpPuntoCassa() + " -- " + e.getMessage());
            return null;
        }
    }

    private static JSONObject request(PuntoCassa from, SaleRequest type) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("puntoCassa", from.getId());
        request.put("typeOfRequest", type.getReq());
        return request;
    }

    /**
     * The other tills of the shop.
     */
    private static ArrayList<PuntoCassa> altreCasse(Context context, PuntoCassa puntoCassa) {
        return DBHandler.getInstance(context).getPuntiCassa(new FiltroPuntoCassa(MobiPOSApplication.getPv(context).getId(), puntoCassa.getId(), ""));
    }

    /**
     * Sends one request to every other till of the shop.
     */
    private static HashMap<PuntoCassa, StatoComunicazioneSale> sendAll(Context context, PuntoCassa puntoCassa, JSONObject request) {
        HashMap<PuntoCassa, StatoComunicazioneSale> status = new HashMap<>();
        for (PuntoCassa other : altreCasse(context, puntoCassa))
            status.put(other, send(context, other, request));
        return status;
    }

    // ---------------- tables shared with the other tills ----------------

    /**
     * Whether this till holds a table's bill: 409 when it does.
     */
    public static JSONObject getTavolo(JSONObject request, DBHandler dbHandler) throws JSONException {
        Tavolo tavolo = dbHandler.getTavoloById(request.getInt("idTavolo"));
        tavolo.setnConto(request.getInt("nConto"));
        boolean locked = tavolo.getContoSelected().isLocked();
        JSONObject response = new JSONObject();
        response.put("statusCode", locked ? 409 : 200);
        response.put("message", locked ? "Tavolo in uso" : "Success");
        return response;
    }

    /**
     * Takes the tables of a room (0: every room) with their bills and lines from the recovery
     * node; withOutLock takes them even while a bill is held there.
     */
    public static HashMap<PuntoCassa, StatoComunicazioneSale> sincronizzaTavoliEMovimentiSocket(Context context, boolean withOutLock, PuntoCassa puntoCassa, int idSala) throws JSONException {
        HashMap<PuntoCassa, StatoComunicazioneSale> status = new HashMap<>();
        DBHandler dbHandler = DBHandler.getInstance(context);
        PuntoCassa recovery = dbHandler.getPuntoCassaRecovery();
        if (recovery == null || recovery.getId() == puntoCassa.getId())
            return status;
        JSONObject request = request(puntoCassa, SaleRequest.GET_ALL_STATI);
        request.put("withOutLock", withOutLock ? 1 : 0);
        request.put("idSala", idSala);
        JSONObject response = ask(context, recovery, request);
        if (response == null) {
            status.put(recovery, new StatoComunicazioneSale(0, context.getString(R.string.notReachableComSale)));
            return status;
        }
        if (response.optInt("statusCode") == 200) {
            resynMovimenti(response, dbHandler);
            resynTavoliConti(response, dbHandler);
        }
        status.put(recovery, new StatoComunicazioneSale(response.optInt("statusCode", 500), response.optString("message")));
        return status;
    }

    /**
     * Every room's tables from the recovery node.
     */
    public static HashMap<PuntoCassa, StatoComunicazioneSale> getStatiTavoliRecoveryNode(Context context) {
        try {
            return sincronizzaTavoliEMovimentiSocket(context, true, MobiPOSApplication.getPc(context), 0);
        } catch (JSONException e) {
            SaleServiceLogger.getInstance(context).writeLog("getStatiTavoliRecoveryNode -> " + e.getMessage());
            return new HashMap<>();
        }
    }

    /**
     * Hands every table of this till, with its bills and lines, to the recovery node.
     */
    public static HashMap<PuntoCassa, StatoComunicazioneSale> sendAllToRecoveryNode(Context context) {
        HashMap<PuntoCassa, StatoComunicazioneSale> status = new HashMap<>();
        DBHandler dbHandler = DBHandler.getInstance(context);
        PuntoCassa puntoCassa = MobiPOSApplication.getPc(context);
        PuntoCassa recovery = dbHandler.getPuntoCassaRecovery();
        if (recovery == null || recovery.getId() == puntoCassa.getId())
            return status;
        try {
            JSONObject tavoli = getAllMovTavoliBySala(new JSONObject().put("idSala", 0), dbHandler);
            JSONObject movimenti = request(puntoCassa, SaleRequest.GET_ALL_TAVOLO_MOV).put("idSala", 0).put("movimenti", tavoli.getJSONArray("movimenti"));
            StatoComunicazioneSale stato = send(context, recovery, movimenti);
            if (stato.getStatusCode() == 200)
                stato = send(context, recovery, request(puntoCassa, SaleRequest.UPDATE_TAVOLI).put("idSala", 0).put("conti", tavoli.getJSONArray("conti")));
            status.put(recovery, stato);
        } catch (JSONException e) {
            status.put(recovery, new StatoComunicazioneSale(500, e.getMessage()));
        }
        return status;
    }

    /**
     * True when no bill of the room (0: of any room) is held on this till.
     */
    public static boolean checkTavoliIsLocked(DBHandler dbHandler, int idSala) {
        return !dbHandler.hasContiLocked(idSala);
    }

    /**
     * True when no take-away's bill is held on this till.
     */
    public static boolean checkAsportoIsLocked(DBHandler dbHandler) {
        return !dbHandler.hasAsportoLocked();
    }

    /**
     * The bills and lines of the room's tables (idSala 0: of every room).
     */
    public static JSONObject getAllMovTavoliBySala(JSONObject request, DBHandler dbHandler) throws JSONException {
        int idSala = request.optInt("idSala");
        JSONObject response = new JSONObject();
        response.put("statusCode", 200);
        response.put("message", "Success");
        response.put("idSala", idSala);
        response.put("conti", dbHandler.getContiTavoliSala(idSala));
        response.put("movimenti", dbHandler.getMovimentiTavoliSala(idSala));
        return response;
    }

    /**
     * The bills of a room's tables (their state).
     */
    public static JSONObject getStatoTavoliSala(JSONObject request, DBHandler dbHandler) throws JSONException {
        JSONObject response = getAllMovTavoliBySala(request, dbHandler);
        response.remove("movimenti");
        return response;
    }

    /**
     * The bills of every table.
     */
    public static JSONObject getAllStatoTavoli(DBHandler dbHandler) throws JSONException {
        return getStatoTavoliSala(new JSONObject().put("idSala", 0), dbHandler);
    }

    /**
     * The lines of the room's tables (0: every room) become those received.
     */
    public static void resynMovimenti(JSONObject request, DBHandler dbHandler) throws JSONException {
        dbHandler.replaceMovimentiTavoliSala(request.optInt("idSala"), request.getJSONArray("movimenti"));
    }

    /**
     * The bills of the room's tables (0: every room) become those received.
     */
    public static void resynTavoliConti(JSONObject request, DBHandler dbHandler) throws JSONException {
        dbHandler.replaceContiTavoliSala(request.optInt("idSala"), request.getJSONArray("conti"));
    }

    // ---------------- tills in and out of the sharing ----------------

    /**
     * Tells every other till that the till opPc joins (online) or leaves the sharing.
     */
    public static HashMap<PuntoCassa, StatoComunicazioneSale> updateStatusCassa(Context context, PuntoCassa puntoCassa, PuntoCassa opPc, boolean online) throws JSONException {
        return sendAll(context, puntoCassa, request(puntoCassa, online ? SaleRequest.DELETE_ASPORTO : SaleRequest.UPDATE_STATO_ASPORTO).put("idPC", opPc.getId()));
    }

    /**
     * The till opPc goes back to the sharing its time bands give, here and on every other till.
     */
    public static HashMap<PuntoCassa, StatoComunicazioneSale> resetStatoCassa(Context context, PuntoCassa puntoCassa, PuntoCassa opPc) {
        DBHandler.getInstance(context).removeCassaStatus(opPc.getId());
        try {
            return sendAll(context, puntoCassa, request(puntoCassa, SaleRequest.GET_ALL_ASPORTO_MOV).put("idPC", opPc.getId()));
        } catch (JSONException e) {
            return new HashMap<>();
        }
    }

    /**
     * One line per till that did not answer 200, empty when all did.
     */
    public static String concactStatusComSale(Context context, HashMap<PuntoCassa, StatoComunicazioneSale> status) {
        StringBuilder message = new StringBuilder();
        if (status == null)
            return "";
        for (Map.Entry<PuntoCassa, StatoComunicazioneSale> entry : status.entrySet()) {
            StatoComunicazioneSale stato = entry.getValue();
            if (stato.getStatusCode() == 200)
                continue;
            if (message.length() > 0)
                message.append('\n');
            message.append(context.getString(R.string.errorComSale, entry.getKey().getDescrizione(),
                    stato.getStatusCode() == 0 ? context.getString(R.string.notReachableComSale) : stato.getMessage()));
        }
        return message.toString();
    }

    /**
     * True when a till could not be reached at all: the room stays locked until it is left out of
     * the sharing.
     */
    public static boolean haveErrorToLock(HashMap<PuntoCassa, StatoComunicazioneSale> status) {
        if (status != null)
            for (StatoComunicazioneSale stato : status.values())
                if (stato.getStatusCode() == 0)
                    return true;
        return false;
    }
    // ******************* take-away *********************

    private static HashMap<PuntoCassa, StatoComunicazioneSale> sendAsporto(Context context, PuntoCassa puntoCassa, SaleRequest type, JSONObject request, boolean keepAsporti) throws JSONException {
        HashMap<PuntoCassa, StatoComunicazioneSale> status = new HashMap<>();
        request.put("puntoCassa", puntoCassa.getId());
        request.put("typeOfRequest", type.getReq());
        for (PuntoCassa other : DBHandler.getInstance(context).getPuntiCassa(new FiltroPuntoCassa(MobiPOSApplication.getPv(context).getId(), 0, ""))) {
            if (other.getId() != puntoCassa.getId())
                status.put(other, send(context, other, request, keepAsporti));
        }
        return status;
    }

    /**
     * Takes the other tills' take-aways of the filter into this till's, before one is created or
     * changed here; the answer of each till.
     */
    public static HashMap<PuntoCassa, StatoComunicazioneSale> sincronizzaAsportiSocket(Context context, PuntoCassa puntoCassa, FilterAsporto filter) throws JSONException {
        return sendAsporto(context, puntoCassa, SaleRequest.UPDATE_UI_SALE, new JSONObject().put("filter", filter.toJson()), true);
    }

    /**
     * The same, asking the other tills to refresh their screens too; with lock, a till that is
     * saving a take-away answers that they are locked.
     */
    public static HashMap<PuntoCassa, StatoComunicazioneSale> sincronizzaAsportiEMovimentiSocket(Context context, boolean lock, PuntoCassa puntoCassa, FilterAsporto filter) throws JSONException {
        return sendAsporto(context, puntoCassa, SaleRequest.ACTIVE_CASSA, new JSONObject().put("filter", filter.toJson()).put("withOutLock", lock ? 0 : 1), true);
    }

    /**
     * Asks the other tills to delete the take-away.
     */
    public static HashMap<PuntoCassa, StatoComunicazioneSale> deleteAsportoSocket(Context context, Asporto asporto, PuntoCassa puntoCassa) throws JSONException {
        return sendAsporto(context, puntoCassa, SaleRequest.DISABLE_CASSA, new JSONObject().put("idAsporto", asporto.getId()), false);
    }

    /**
     * Tells the other tills the take-away's new state (with the receipt's total when it has one).
     */
    public static HashMap<PuntoCassa, StatoComunicazioneSale> updateStatoAsportoSocket(Context context, PuntoCassa puntoCassa, Asporto asporto, Venban venban, Asporto.Stato stato) throws JSONException {
        return sendAsporto(context, puntoCassa, SaleRequest.RESET_CASSA, new JSONObject().put("idAsporto", asporto.getId())
                .put("stato", stato.ordinal()).put("totale", venban != null ? venban.getTotale() : -2.0), false);
    }

    /**
     * The answer to a till asking for the take-aways of a filter (the next days' without one); open
     * ones carry their bills' totals.
     */
    public static JSONObject getAllAsporto(DBHandler dbHandler, FilterAsporto filter, boolean conMovimenti) throws JSONException {
        JSONObject response = new JSONObject();
        response.put("statusCode", 200);
        response.put("message", "Success");
        response.put("asporti", dbHandler.getAsportiJson(filter != null ? filter : FilterAsporto.syncFilter()));
        return response;
    }

    /**
     * Applies the state another till gave a take-away.
     */
    public static JSONObject updateAsporto(DBHandler dbHandler, JSONObject request) throws JSONException {
        Asporto asporto = new Asporto("", 0, "", "", "", "", 0, 0, 0, 0);
        asporto.setId(request.getInt("idAsporto"));
        boolean done = dbHandler.updateStatoAsporto(asporto, request.getDouble("totale"), Asporto.Stato.values()[request.getInt("stato")]);
        return new JSONObject().put("statusCode", done ? 200 : 409).put("message", done ? "Success" : "Errore nella scrittura");
    }

    /**
     * Deletes a take-away another till deleted (not kept here is fine).
     */
    public static JSONObject deleteAsporto(DBHandler dbHandler, JSONObject request) throws JSONException {
        dbHandler.deleteAsporto(request.getInt("idAsporto"));
        return new JSONObject().put("statusCode", 200).put("message", "Success");
    }
}
