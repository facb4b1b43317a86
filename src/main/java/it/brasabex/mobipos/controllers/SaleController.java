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
import it.brasabex.mobipos.models.filters.FiltroPuntoCassa;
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
            notify.put("idSala", idSala);
            notify.put("typeOfRequest", typeOfRequest);
            notify.put("fromRemote", fromRemote);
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
                JSONObject request = new JSONObject();
                request.put("puntoCassa", puntoCassa.getId());
                request.put("typeOfRequest", SaleRequest.UPDATE_UI_SALE.getReq());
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
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(to.getIpPuntoCassa(), Parameters.SERVICE_CONDIVISIONE_SALE), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            SaleServiceLogger.getInstance(context).writeLog("Sent to " + to.getIpPuntoCassa() + " -- " + request);
            new PrintWriter(socket.getOutputStream(), true).println(request);
            String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
            JSONObject response = new JSONObject(line);
            return new StatoComunicazioneSale(response.getInt("statusCode"), response.optString("message"));
        } catch (Exception e) {
            SaleServiceLogger.getInstance(context).writeLog("Not reached " + to.getIpPuntoCassa() + " -- " + e.getMessage());
            return new StatoComunicazioneSale(0, e.getMessage());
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
}
