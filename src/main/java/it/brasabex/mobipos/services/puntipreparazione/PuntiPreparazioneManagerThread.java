/*
 * Serves one TCP client connection for the preparation-point protocol. It reads a single JSON
 * line, dispatches it by the header's request type to a PuntiPreparazioneController method, writes
 * one JSON line back and closes the socket. A request it cannot route, or any exception, gets a
 * StatusCode 500 "Internal Error" object instead. Every path through the loop body sets
 * disconnected, so each instance handles exactly one request per connection.
 */
package it.brasabex.mobipos.services.puntipreparazione;

import android.content.Context;

import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.PuntiPreparazioneController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.loggers.PuntiPreparazioneLogger;
import it.brasabex.mobipos.models.ActivationObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.json.JSONObject;

public class PuntiPreparazioneManagerThread implements Runnable {
    private final Socket clientSocket;
    private final Context context;
    private final DBHandler dbHandler;
    /**
     * Set at the end of the single exchange or on any exception; it is what stops the loop in run.
     */
    private boolean disconnected;

    public PuntiPreparazioneManagerThread(Socket clientSocket, Context context, DBHandler dbHandler){
        this.clientSocket = clientSocket;
        this.context = context;
        this.dbHandler = dbHandler;
    }

    @Override
    public void run() {
        JSONObject response;
        while(!disconnected){
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                String requestStr = in.readLine();
                PuntiPreparazioneLogger.getInstance(context).writeLog("Received Request -- " + requestStr);

                JSONObject header, body;
                response = null;
                // The request must be one line of JSON; a line that is not valid JSON throws here
                // and is answered by the catch block.
                JSONObject request = new JSONObject(requestStr);

                PuntiPreparazioneController puntiPreparazioneController = new PuntiPreparazioneController(context);
                ActivationObject ao = MobiPOSApplication.getAo(context);

                if(request.has("Header")){
                    header = request.getJSONObject("Header");

                    // Both keys must be present for dispatch; the token value itself is not
                    // checked here, and the whole request is handed to the controller.
                    if(header.has("Token") && header.has("TypeOfRequest")){
                        // A type matched by none of the four cases leaves response null, which
                        // becomes the 500 reply below.
                        switch (TypeRequest.getType(header.getInt("TypeOfRequest"))){
                            case TOKEN:
                                response = puntiPreparazioneController.getToken(request, ao);
                                break;
                            case SYNC:
                                response = puntiPreparazioneController.getSyncData(request, ao);
                                break;
                            case GETANDLOCK:
                                response = puntiPreparazioneController.getContenitore(request, ao);
                                break;
                            case SENDANDUNLOCK:
                                response = puntiPreparazioneController.writeContenitore(request, ao);
                                break;
                        }
                    }
                }
                // Covers a missing Header, a missing Token or TypeOfRequest, an unhandled type, or
                // a controller method that returned null.
                if (response == null){
                    response = new JSONObject();
                    response.put("StatusCode", 500);
                    response.put("Message", "Internal Error");
                }

                // Auto-flush is on, so println sends the line at once; closing the writer also
                // closes the socket's output stream, and with it the socket.
                PrintWriter out = new PrintWriter(clientSocket.getOutputStream(), true);
                out.println(response);
                out.close();

                in.close();
                clientSocket.close();
                disconnected = true;

            } catch (Exception e) {
                e.printStackTrace();
                disconnected = true;
                // Tries to report the failure only while the socket is still open; if that write
                // fails too, the socket is still closed below.
                if(clientSocket.isConnected()) {
                    if(!clientSocket.isClosed())
                        try {
                            JSONObject error = new JSONObject();
                            error.put("StatusCode", 500);
                            error.put("Message", "Internal Error");
                            PrintWriter out = new PrintWriter(clientSocket.getOutputStream(), true);
                            out.println(error);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    try {
                        clientSocket.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }
}
