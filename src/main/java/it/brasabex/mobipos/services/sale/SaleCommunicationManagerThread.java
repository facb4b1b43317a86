/*
 * Serves one TCP client of the sale and room synchronisation protocol. It reads a single JSON line
 * and checks whether the sending cash point (puntoCassa) may be served. It then dispatches on
 * typeOfRequest to SaleController or DBHandler calls, writes one JSON line back and closes the
 * socket. Several request types also post a RefreshUIEvent on the default EventBus so the local UI
 * reloads. Every path through the loop body sets disconnected, so each instance handles one
 * request per connection.
 */
package it.brasabex.mobipos.services.sale;

import android.content.Context;

import it.brasabex.eventbus.RefreshUIEvent;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.SaleController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.evalue.SaleRequest;
import it.brasabex.mobipos.loggers.SaleServiceLogger;
import it.brasabex.mobipos.models.filters.FilterAsporto;
import it.brasabex.mobipos.utils.Parameters;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleCommunicationManagerThread implements Runnable {
    private final Socket clientSocket;
    private final Context context;
    private final DBHandler dbHandler;
    /**
     * Set after the reply is sent or on any exception; it ends the loop in run.
     */
    private boolean disconnected;

    public SaleCommunicationManagerThread(Socket clientSocket, Context context, DBHandler dbHandler) {
        this.clientSocket = clientSocket;
        this.context = context;
        this.dbHandler = dbHandler;
    }

    @Override
    public void run() {
        JSONObject response = null;
        while (!disconnected) {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                String requestStr = in.readLine();

                SaleServiceLogger.getInstance(context).writeLog("Received Request -- " + requestStr);

                JSONObject request = new JSONObject(requestStr);
                // A request without puntoCassa counts as 0, which skips the active-cash-point
                // check and is always dispatched.
                int puntoCassa = 0;
                if (request.has("puntoCassa"))
                    puntoCassa = request.getInt("puntoCassa");

                // Non-null only when puntoCassa is non-zero and DBHandler reports that cash point
                // as not active.
                response = checkDisableCassa(puntoCassa);
                FilterAsporto asporto = null;
                // The filter is optional; when it is absent, the asporto queries below receive
                // null.
                if (request.has("filter"))
                    asporto = new FilterAsporto(request.getJSONObject("filter"));

                // Example: puntoCassa 3 with an inactive cash point gets the checkDisableCassa
                // reply (statusCode 200, "Punto Cassa non attivo"). puntoCassa 3 while sales are
                // inactive but the cash point is active leaves response null and gets the 500
                // reply. puntoCassa 0 is always dispatched. Whenever the else branch is reached,
                // response is null.
                if ((!MobiPOSApplication.getActiveSale(context) || response != null) && puntoCassa != 0) {
                    // PUNTO CASSA NON ABILITATO: LA RICHIESTA NON VIENE ELABORATA
                } else {
                    switch (SaleRequest.getType(request.getInt("typeOfRequest"))) {
                        case ACTIVE_CASSA:
                            response = new JSONObject();
                            // withOutLock 1 skips the lock check. getInt throws if withOutLock is
                            // missing, which ends in the catch with no reply.
                            if (request.getInt("withOutLock") == 1 || SaleController.checkAsportoIsLocked(dbHandler)) {
                                response = SaleController.getAllAsporto(dbHandler, asporto, true);
                                // Posted only when the list is returned, so a refused request does
                                // not refresh the UI.
                                EventBus.getDefault().post(new RefreshUIEvent(SaleController.createNotifyUpdateUIGestioneSale(0, Parameters.ACTION_EVENT_BUS_NOTIFY_GESTIONE_SALE_UI, true).toString()));
                            } else {
                                // The lock check failed, so the list is not returned.
                                response.put("statusCode", 406);
                                response.put("message", "Asporti al momento bloccati");
                            }
                            break;
                        case UPDATE_UI_SALE:
                            response = SaleController.getAllAsporto(dbHandler, asporto, false);
                            break;
                        case RESET_CASSA:
                            response = SaleController.updateAsporto(dbHandler, request);
                            break;
                        case DISABLE_CASSA:
                            response = SaleController.deleteAsporto(dbHandler, request);
                            break;
                        case DELETE_ASPORTO:
                            int statusCode = 409;
                            String message = "Errore nella scrittura";

                            // Writes true as the status of cash point idPC; the reply is 200 only
                            // if the write succeeded, otherwise it stays 409.
                            boolean status = dbHandler.updateCassaStatus(request.getInt("idPC"), true);
                            if (status) {
                                statusCode = 200;
                                message = "Success";
                            }
                            // Runs whenever idPC is this device's own cash point, whether or not
                            // the write above succeeded.
                            if (request.getInt("idPC") == MobiPOSApplication.getPc(context).getId())
                                SaleController.getStatiTavoliRecoveryNode(context);

                            response = new JSONObject();
                            response.put("statusCode", statusCode);
                            response.put("message", message);
                            break;
                        case UPDATE_ALL_TAVOLI:
                            response = SaleController.getAllStatoTavoli(dbHandler);
                            break;
                        case GET_ALL_STATI:
                            response = new JSONObject();
                            // Same pattern as ACTIVE_CASSA, but the lock check is made for the
                            // room given by idSala.
                            if (request.getInt("withOutLock") == 1 || SaleController.checkTavoliIsLocked(dbHandler, request.getInt("idSala"))) {
                                response = SaleController.getAllMovTavoliBySala(request, dbHandler);
                                EventBus.getDefault().post(new RefreshUIEvent(SaleController.createNotifyUpdateUIGestioneSale(0, Parameters.ACTION_EVENT_BUS_NOTIFY_GESTIONE_SALE_UI, true).toString()));
                            } else {
                                response.put("statusCode", 406);
                                response.put("message", "Tavoli al momento bloccati");
                            }
                            break;
                        case GET_TAVOLO:
                            response = SaleController.getStatoTavoliSala(request, dbHandler);
                            break;
                        case GET_ALL_TAVOLO_MOV:
                            // Resyncs first, then refreshes the UI; once the resync returns
                            // without throwing, the reply is always 200.
                            SaleController.resynMovimenti(request, dbHandler);
                            // AGGIORNO UI
                            EventBus.getDefault().post(new RefreshUIEvent(SaleController.createNotifyUpdateUIGestioneSale(0, Parameters.ACTION_EVENT_BUS_NOTIFY_GESTIONE_SALE_UI, true).toString()));
                            response = new JSONObject();
                            response.put("statusCode", 200);
                            response.put("message", "Success");
                            break;
                        case UPDATE_TAVOLI:
                            // Unlike the other refreshes, the UI event that follows names the
                            // request's idSala and uses a different action value; the reply is
                            // always 200 once the resync returns.
                            SaleController.resynTavoliConti(request, dbHandler);
                            // AGGIORNO UI
                            EventBus.getDefault().post(new RefreshUIEvent(SaleController.createNotifyUpdateUIGestioneSale(request.getInt("idSala"), 23, true).toString()));
                            response = new JSONObject();
                            response.put("statusCode", 200);
                            response.put("message", "Success");
                            break;
                        case UPDATE_STATO_ASPORTO:
                            int statusCodeLock = 409;
                            String messageLock = "Errore nella scrittura";

                            // Writes false as the status of idPC; a failed write keeps 409 and
                            // skips the lock handling below.
                            boolean statusLock = dbHandler.updateCassaStatus(request.getInt("idPC"), false);
                            if (statusLock) {
                                statusCodeLock = 200;
                                messageLock = "Success";
                            }

                            // Only the local cash point triggers the recovery broadcast; for any
                            // other idPC the reply just reflects the write.
                            if (statusCodeLock == 200 && request.getInt("idPC") == MobiPOSApplication.getPc(context).getId()) {

                                // Example: the write succeeds for the local idPC but the lock
                                // check for room 0 fails, so the reply becomes 406 even though the
                                // status is already stored.
                                if (SaleController.checkTavoliIsLocked(dbHandler, 0)) {

                                    // INVIO A TUTTI I NODI DI RECOVERY
                                    SaleController.sendAllToRecoveryNode(context);

                                    // AGGIORNO UI
                                    EventBus.getDefault().post(new RefreshUIEvent(SaleController.createNotifyUpdateUIGestioneSale(0, Parameters.ACTION_EVENT_BUS_NOTIFY_GESTIONE_SALE_UI, true).toString()));

                                } else {
                                    statusCodeLock = 406;
                                    messageLock = "Tavoli al momento bloccati";
                                }
                            }

                            response = new JSONObject();
                            response.put("statusCode", statusCodeLock);
                            response.put("message", messageLock);
                            break;
                        case GET_ALL_ASPORTO:
                            response = SaleController.getTavolo(request, dbHandler);
                            break;
                        case GET_ALL_ASPORTO_MOV:
                            int statusCodeAsp = 409;
                            String messageAsp = "Errore nella scrittura";

                            // Removes the status entry for idPC instead of updating it; the reply
                            // is 200 on success and 409 otherwise.
                            boolean statusUpdateAsp = dbHandler.removeCassaStatus(request.getInt("idPC"));
                            if (statusUpdateAsp) {
                                statusCodeAsp = 200;
                                messageAsp = "Success";
                            }

                            response = new JSONObject();
                            response.put("statusCode", statusCodeAsp);
                            response.put("message", messageAsp);
                            break;
                        // Unknown types leave response null, so they get the 500 reply.
                        default:
                            break;
                    }
                }

                // Also reached when a SaleController call returns null.
                if (response == null) {
                    response = new JSONObject();
                    response.put("statusCode", 500);
                    response.put("message", "Internal Error");
                }

                PrintWriter out = new PrintWriter(clientSocket.getOutputStream(), true);
                SaleServiceLogger.getInstance(context).writeLog("SaleCommunicationManagerThread -> Sent to client: " + response);
                out.println(response);
                out.close();

                in.close();
                clientSocket.close();
                disconnected = true;
            } catch (Exception e) {
                // Unlike the preparation-point handler, no error reply is written here; the client
                // only sees the connection close.
                e.printStackTrace();
                SaleServiceLogger.getInstance(context).writeLog("SaleCommunicationManagerThread -> Exception " + e.getMessage());
                disconnected = true;
                if (clientSocket.isConnected())
                    try {
                        clientSocket.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
            }
        }
    }

    /**
     * Returns a ready reply for a non-zero idPC that DBHandler reports as not active in the room,
     * and null otherwise; idPC 0 is never checked. The refusal uses statusCode 200 with an empty
     * body, so the status code alone does not tell it apart from a served request.
     */
    private JSONObject checkDisableCassa(int idPC) throws JSONException {
        boolean disable = false;
        if (idPC != 0)
            disable = !dbHandler.checkCassaActiveSala(idPC);

        if (disable) {
            JSONObject response = new JSONObject();
            response.put("statusCode", 200);
            response.put("message", "Punto Cassa non attivo");
            response.put("body", new JSONObject());
            return response;
        }
        return null;
    }
}
