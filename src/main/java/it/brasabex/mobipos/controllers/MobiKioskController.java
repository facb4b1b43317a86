/*
 * Talks to a kiosk over a plain TCP socket, with one line of JSON per request and one per reply. A
 * scanned barcode is split into the kiosk endpoint and the order id. getJTokenFromKiosk fetches a
 * token with request type 20, and getJOrderFromKiosk uses that token to ask for the order with
 * request type 10. A static helper builds the JSON envelope for a UI-support notification.
 */
package it.brasabex.mobipos.controllers;

import android.util.Log;

import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.kiosk.KioskEndpointRequest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONObject;

public class MobiKioskController {

    /**
     * Splits on underscores and passes fields 3, 1 and 2 as the constructor's long, string and int
     * arguments; field 0 is ignored. Only field 3 is stripped of CR/LF and trimmed, so
     * "K_host_9000_42\r\n" gives 42, "host" and 9000. Fewer than four fields, or non-numeric
     * values, throw.
     */
    public KioskEndpointRequest getKioskEndpointRequestFromJsonBarcode(String barcode) throws Exception {
        String[] barcodeSplit = barcode.split("_");
        KioskEndpointRequest kioskEndpointRequest = new KioskEndpointRequest(Long.parseLong(barcodeSplit[3]
                .replace("\r", "")
                .replace("\n","")
                .trim()), barcodeSplit[1], Integer.parseInt(barcodeSplit[2]));
        return kioskEndpointRequest;
    }

    /**
     * Produces {"Action": action, "Data": {"PostazioneKiosk": ..., "ErrorMessage": ...}}; a put
     * failure is printed and the object is returned as filled so far.
     */
    public static JSONObject createNotifyUpdateUISupportRequest(int action, String kioskStation, String errorMessage){
        JSONObject newJSONObject = new JSONObject();

        JSONObject jObj = new JSONObject();
        try {
            newJSONObject.put("Action", action);

            jObj.put("PostazioneKiosk", kioskStation);
            jObj.put("ErrorMessage", errorMessage);
            newJSONObject.put("Data", jObj);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return newJSONObject;
    }

    public JSONObject getJTokenFromKiosk(KioskEndpointRequest kioskEndpointRequest, ActivationObject currentActivation) throws Exception{
        int timeout = 3000;
        Socket clientSocket = new Socket();
        try {
        clientSocket.connect(new InetSocketAddress(kioskEndpointRequest.getEndpoint(), kioskEndpointRequest.getPort()), timeout);

        JSONObject jSon = new JSONObject();
        jSon.put("typeOfRequest", 20);
        jSon.put("orderId", kioskEndpointRequest.getIdOrdine());
        jSon.put("idPuntoVendita", currentActivation.getIdPuntoVendita());
        PrintWriter out = new PrintWriter(clientSocket.getOutputStream(), true);
        out.println(jSon);

        BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));

        String resp = in.readLine();
        Log.e("RECEIVED KIOSK TOKEN", resp != null ? "response received" : "no response");

        out.close();
        in.close();
        clientSocket.close();

        // A null reply makes this parse throw; the finally block still closes the socket, and
        // closing it a second time has no effect.
        return new JSONObject(resp);
        } finally {
            clientSocket.close();
        }
    }

    /**
     * Opens its own connection, and getJTokenFromKiosk fetches the token over a second, separate
     * connection; the order request then goes out on the first one. If StatusCode is not 200, the
     * token reply itself is returned unchanged, and a missing StatusCode or token key throws.
     */
    public JSONObject getJOrderFromKiosk(KioskEndpointRequest kioskEndpointRequest, ActivationObject currentActivation) throws Exception{
        int timeout = 3000;
        JSONObject jToken;

        Socket clientSocket = new Socket();
        try {
        clientSocket.connect(new InetSocketAddress(kioskEndpointRequest.getEndpoint(), kioskEndpointRequest.getPort()), timeout);

        jToken = getJTokenFromKiosk(kioskEndpointRequest, currentActivation);
        if(jToken != null){
            if(jToken.getInt("StatusCode") == 200) {
                JSONObject jSon = new JSONObject();
                jSon.put("typeOfRequest", 10);
                jSon.put("orderId", kioskEndpointRequest.getIdOrdine());
                jSon.put("token", jToken.getString("token"));

                PrintWriter out = new PrintWriter(clientSocket.getOutputStream(), true);
                out.println(jSon);

                BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));

                String resp = in.readLine();

                Log.e("RECEIVED KIOSK STRING", resp);

                jToken = new JSONObject(resp);

                out.close();
                in.close();
                clientSocket.close();
            }
        }
        else jToken = null;

        return jToken;
        } finally {
            clientSocket.close();
        }
    }
}
