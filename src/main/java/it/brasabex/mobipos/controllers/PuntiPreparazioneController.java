package it.brasabex.mobipos.controllers;

import android.content.Context;

import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.evalue.StatoPreparazioneType;
import it.brasabex.mobipos.loggers.PuntiPreparazioneLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.puntipreparazione.Contenitore;
import it.brasabex.mobipos.utils.Parameters;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The till's side of the preparation points (PuntiPreparazioneService): a point finds the till by
 * a UDP broadcast, asks a session token with the shop's authorisation code, reads the products it
 * prepares, then reads and locks a container by its barcode and writes it back (its rows in
 * "Corpo" and its state), which unlocks it. A container's rows live in its file of the containers
 * folder, its state in the database.
 */
public class PuntiPreparazioneController {
    private static final Set<String> tokens = new HashSet<>();
    private static final Set<String> locked = new HashSet<>();

    private final Context context;
    private final DBHandler dbHandler;

    public PuntiPreparazioneController(Context context) {
        this.context = context;
        this.dbHandler = DBHandler.getInstance(context);
    }

    /**
     * Answers one discovery broadcast with the till's id, name and service port.
     */
    public void manageDiscoveryRequest(DatagramSocket socket) throws IOException, JSONException {
        byte[] buffer = new byte[1024];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        socket.receive(packet);
        PuntiPreparazioneLogger.getInstance(context).writeLog("DISCOVERY FROM " + packet.getAddress().getHostAddress());
        JSONObject body = new JSONObject();
        body.put("IdPuntoCassa", MobiPOSApplication.getPc(context).getId());
        body.put("Descrizione", MobiPOSApplication.getPc(context).getDescrizione());
        body.put("Port", Parameters.SERVICE_PUNTI_PREPARAZIONE_LISTENER);
        byte[] reply = response(200, "Success", body).toString().getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(reply, reply.length, packet.getAddress(), packet.getPort()));
    }

    /**
     * A new session token for a point that gives the shop's authorisation code.
     */
    public JSONObject getToken(JSONObject request, ActivationObject ao) throws JSONException {
        if (ao == null || !ao.getAuthCode().equals(request.optJSONObject("Body") == null ? null : request.getJSONObject("Body").optString("AuthCode")))
            return response(401, "Unauthorized", null);
        String token = UUID.randomUUID().toString();
        synchronized (tokens) {
            tokens.add(token);
        }
        return response(200, "Success", new JSONObject().put("Token", token));
    }

    /**
     * The enabled products, which the point composes its containers from.
     */
    public JSONObject getSyncData(JSONObject request, ActivationObject ao) throws JSONException {
        if (!isAuthorized(request))
            return response(401, "Unauthorized", null);
        return response(200, "Success", new JSONObject().put("Prodotti", dbHandler.getOutOfStockProductsPresaComanda("")));
    }

    /**
     * A container with its rows and state, locked until written back; 409 when another point holds
     * it or it is already on a bill.
     */
    public JSONObject getContenitore(JSONObject request, ActivationObject ao) throws JSONException {
        if (!isAuthorized(request))
            return response(401, "Unauthorized", null);
        String barcode = request.getJSONObject("Body").getString("Barcode");
        StatoPreparazioneType stato = dbHandler.getStatoContenitore(barcode);
        synchronized (locked) {
            if (locked.contains(barcode) || stato == StatoPreparazioneType.VENDITA)
                return response(409, "Contenitore in uso", null);
            locked.add(barcode);
        }
        JSONObject contenitore = readFile(barcode);
        contenitore.put("Barcode", barcode);
        contenitore.put("Stato", stato.ordinal());
        return response(200, "Success", contenitore);
    }

    /**
     * Keeps the container's rows and state sent by the point and unlocks it.
     */
    public JSONObject writeContenitore(JSONObject request, ActivationObject ao) throws JSONException {
        if (!isAuthorized(request))
            return response(401, "Unauthorized", null);
        JSONObject body = request.getJSONObject("Body");
        String barcode = body.getString("Barcode");
        JSONObject file = new JSONObject();
        file.put("Descrizione", body.optString("Descrizione"));
        file.put("Corpo", body.getJSONArray("Corpo"));
        FileManagerController fm = FileManagerController.getInstance(context);
        Contenitore contenitore = new Contenitore(0, barcode, body.optString("Descrizione"), StatoPreparazioneType.getByValue(body.getInt("Stato")));
        boolean saved = fm.saveJson(file, fm.getContenitoriDir() + barcode + ".json") && dbHandler.updateContenitore(contenitore);
        synchronized (locked) {
            locked.remove(barcode);
        }
        PuntiPreparazioneLogger.getInstance(context).writeLog("CONTENITORE " + barcode + " STATO " + contenitore.getStato() + (saved ? "" : " - ERRORE SCRITTURA"));
        return saved ? response(200, "Success", null) : response(409, "Errore nella scrittura", null);
    }

    private JSONObject readFile(String barcode) throws JSONException {
        FileManagerController fm = FileManagerController.getInstance(context);
        JSONObject file = fm.getJSon(fm.getContenitoriDir() + barcode + ".json");
        if (!file.has("Corpo"))
            file.put("Corpo", new JSONArray());
        return file;
    }

    private static boolean isAuthorized(JSONObject request) throws JSONException {
        synchronized (tokens) {
            return tokens.contains(request.getJSONObject("Header").getString("Token"));
        }
    }

    private static JSONObject response(int statusCode, String message, JSONObject body) throws JSONException {
        JSONObject response = new JSONObject();
        response.put("StatusCode", statusCode);
        response.put("Message", message);
        if (body != null)
            response.put("Body", body);
        return response;
    }
}
