/*
 * Serves bill requests from other tills on one TCP port. start opens a ServerSocket on a
 * background thread and answers each accepted connection on its own thread. answer reads one
 * SharedBillRequest through the restricted message stream, builds the reply and writes it back,
 * and only after a DATA reply deletes the bill's open rows and posts a UI refresh event. The whole
 * answer step runs under the object's lock, so requests are handled one at a time. stop closes the
 * socket, which ends the accept loop.
 */
package it.brasabex.mobipos.services;

import android.content.Context;

import it.brasabex.eventbus.RefreshUIEvent;
import it.brasabex.messages.conti.SharedBillRequest;
import it.brasabex.messages.conti.SharedBillResponse;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.evalue.FilterMovTavolo;
import it.brasabex.mobipos.loggers.Logger;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.coupons.Coupon;
import it.brasabex.mobipos.utils.MessaggiObjectInputStream;
import it.brasabex.mobipos.utils.TreeNode;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Ascolta su una porta le richieste di un conto da parte delle altre casse (SharedBillRequest) e
 * cede le righe aperte del conto: DATA con righe, coupon e ordini cloud (che qui vengono tolti),
 * NO_DATA se il conto è vuoto, DIFFERENT_DATA se righe o totale non sono quelli attesi.
 * Usato da BillSharedService e PrecontoRequestService.
 */
class SharedBillListener {

    private final Context context;
    private final Logger logger;
    private final int port;
    /**
     * Written by stop on the caller's thread and read by the accept loop, hence volatile.
     */
    private volatile boolean alive;
    private ServerSocket serverSocket;
    private Thread thread;

    SharedBillListener(Context context, Logger logger, int port) {
        this.context = context;
        this.logger = logger;
        this.port = port;
    }

    void start() {
        alive = true;
        thread = new Thread(() -> {
            logger.writeLog("SHARED BILL LISTENER - STARTED ON PORT " + port);
            try {
                serverSocket = new ServerSocket(port);
                while (alive) {
                    Socket socket = serverSocket.accept();
                    // One thread per connection, so a slow client does not block accept; the lock
                    // in answer then serializes the work.
                    new Thread(() -> answer(socket)).start();
                }
            } catch (Exception e) {
                // stop closes serverSocket while accept is blocked; the exception it throws ends
                // up here and finishes the thread.
                logger.writeLog("SHARED BILL LISTENER - STOPPED " + e.getMessage());
            }
        });
        thread.start();
    }

    void stop() {
        alive = false;
        try {
            if (serverSocket != null)
                serverSocket.close();
            if (thread != null)
                thread.interrupt();
        } catch (Exception e) {
            logger.writeLog("SHARED BILL LISTENER - ERROR ON STOP " + e.getMessage());
        }
    }

    private void answer(Socket socket) {
        // try-with-resources closes the connection after the single request and response,
        // including on error.
        try (Socket s = socket) {
            // MessaggiObjectInputStream refuses any class outside its list, so the cast below only
            // meets the allowed message types.
            ObjectInputStream in = new MessaggiObjectInputStream(new BufferedInputStream(s.getInputStream()));
            SharedBillRequest request = (SharedBillRequest) in.readObject();
            // Building the reply, sending it and deleting the rows run as one locked step, so two
            // tills asking for the same bill cannot both receive DATA.
            synchronized (this) {
                SharedBillResponse<MovimentoRisto> response = response(request);
                logger.writeLog("RICHIESTA CONTO " + request.getIdConto() + " -> " + response.getResponse());
                ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream()));
                out.writeObject(response);
                out.flush();
                // Rows are deleted only after the reply has been flushed; if writing throws,
                // release is skipped and the bill stays on this till.
                if ("DATA".equals(response.getResponse()))
                    release(request);
            }
        } catch (Exception e) {
            logger.writeLog("RICHIESTA CONTO - ERRORE " + e.getMessage());
        }
    }

    private synchronized SharedBillResponse<MovimentoRisto> response(SharedBillRequest request) throws Exception {
        DBHandler dbHandler = DBHandler.getInstance(context);
        TreeNode<MovimentoRisto> rows = dbHandler.getMovimentiRistoApertiByCassiereOrConto(0, request.getIdConto());
        if (rows == null || rows.isEmpty())
            return new SharedBillResponse<>("NO_DATA", null, null, "", 0, null, null);
        double total = dbHandler.getTotaleTavolo(0, 0, request.getIdConto(), FilterMovTavolo.NONINCONTO);
        // The check applies only when the requester sent a row count or a total; for example
        // reqRow 3 against 4 open rows gives DIFFERENT_DATA. The total is compared with exact
        // double equality.
        if ((request.getReqRow() > 0 || request.getReqTotal() > 0) && (rows.getSize() != request.getReqRow() || total != request.getReqTotal()))
            return new SharedBillResponse<>("DIFFERENT_DATA", null, null, "", 0, null, null);

        HashMap<Long, ArrayList<Coupon>> coupons = new HashMap<>();
        // Coupons are looked up for each direct child of the row tree and keyed by that row's id.
        for (TreeNode<MovimentoRisto> row : rows.getChildren())
            coupons.put(row.getValue().getId(), dbHandler.getCouponByVenbanId(row.getValue().getId(), 1));
        return new SharedBillResponse<>("DATA", rows, coupons, "", 0, dbHandler.getCloudOrdini(0, request.getIdConto()), null);
    }

    private synchronized void release(SharedBillRequest request) throws Exception {
        DBHandler dbHandler = DBHandler.getInstance(context);
        // The bill's open rows are deleted once the other till holds them.
        dbHandler.deleteMovimentiRistoApertiByCassiereOrConto(0, request.getIdConto());

        JSONObject ui = new JSONObject();
        // Action 1 with the bill id tells the UI which bill has left this till.
        ui.put("Action", 1);
        ui.put("conto", request.getIdConto());
        EventBus.getDefault().post(new RefreshUIEvent(ui.toString()));
    }
}
