/*
 * Reaches the register through a bound Android service in place of a socket, keeping the parent's
 * command text, status mapping and busy retries. The first init creates the shared
 * ServiceCommunication with a reply handler on its own background thread. exchange clears the
 * stored reply, posts the command and polls until the handler stores a new reply or soTimeout
 * passes. The status comes back through replyStatus and the text through the service object.
 * disconnect does nothing, so once bound the service stays bound.
 */
package it.brasabex.mobipos.printers.axon;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.IOException;
import java.net.SocketTimeoutException;

import it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocolException;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.library.printerlibrary.axon.service.ServiceCommunication;

/**
 * La cassa Axon del terminale WYCASH 800, raggiunta attraverso il suo servizio fiscale: ogni
 * comando parte in un messaggio MSG_PROTOCOL ("command"), la risposta torna in un messaggio con
 * il byte di stato ("status") e il testo ("reply"). Il collegamento al servizio resta aperto per
 * tutta l'app.
 */
public class AxonMicrelecServiceProtocol extends AxonMicrelecProtocol {

    public static final String KEY_COMMAND = "command", KEY_STATUS = "status", KEY_REPLY = "reply";
    private static final int BIND_TIMEOUT = 3000;

    private static AxonMicrelecServiceProtocol instance;

    /**
     * Written on the handler thread and read on the thread waiting in exchange, hence volatile.
     */
    private volatile int replyStatus;

    public static synchronized AxonMicrelecServiceProtocol getInstance() {
        if (instance == null)
            instance = new AxonMicrelecServiceProtocol();
        return instance;
    }

    public void init(Context context, int rowSize) {
        // Queuing is always on here, so startQueuing and stopQueing always send their commands.
        // slowMode off gives 200 ms busy retries.
        initParameters(true, false, rowSize);
        // Only the first init builds the handler thread and the binding; later calls only reset
        // the parameters.
        if (ServiceCommunication.getIstance() == null) {
            HandlerThread thread = new HandlerThread("axon-service-reply");
            thread.start();
            Handler handler = new Handler(thread.getLooper(), message -> {
                // The status is stored before the text because exchange stops waiting as soon as
                // the text is non-null and then reads the status.
                replyStatus = message.getData().getInt(KEY_STATUS);
                // A missing reply key gives an empty string, which is still non-null, so the
                // waiting exchange ends.
                ServiceCommunication.getIstance().setReplyPacketData(message.getData().getString(KEY_REPLY, ""));
                return true;
            });
            ServiceCommunication.getIstance(context.getApplicationContext(), new Messenger(handler));
        }
    }

    @Override
    protected boolean isOpen() {
        return ServiceCommunication.getIstance().ismBound();
    }

    /**
     * Si collega al servizio e ne attende il collegamento.
     */
    @Override
    protected void open() throws IOException {
        // Binding completes asynchronously, so this polls every 50 ms for up to 3000 ms; on
        // timeout the IOException reaches the parent's connect.
        ServiceCommunication.getIstance().connectService();
        long end = System.currentTimeMillis() + BIND_TIMEOUT;
        while (!isOpen()) {
            if (System.currentTimeMillis() > end)
                throw new IOException("Servizio fiscale non collegato");
            pause();
        }
    }

    @Override
    protected AxonMicrelecReplyPacketData exchange(String command) throws AxonMicrelecProtocolException, IOException, InterruptedException {
        ServiceCommunication service = ServiceCommunication.getIstance();
        // Clearing first lets a change from null to text mark a new reply.
        service.setReplyPacketData(null);
        post(command);
        long end = System.currentTimeMillis() + soTimeout;
        while (service.getReplyPacketData() == null) {
            if (System.currentTimeMillis() > end)
                throw new SocketTimeoutException("Nessuna risposta dal servizio fiscale");
            Thread.sleep(10);
        }
        // A refused command (0x15) becomes -55005 and a busy status stays 0x11, so the parent's
        // send can still retry.
        return reply(replyStatus, service.getReplyPacketData());
    }

    private void post(String command) throws IOException {
        Message message = Message.obtain(null, ServiceCommunication.MSG_PROTOCOL);
        Bundle data = new Bundle();
        data.putString(KEY_COMMAND, command);
        message.setData(data);
        try {
            ServiceCommunication.getIstance().sendCommand(message);
        } catch (RemoteException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void writeCommandWithoutResponse(String command) throws AxonMicrelecProtocolException, IOException, InterruptedException {
        // The command is posted with no wait and the binding is kept, unlike the parent, which
        // closes its connection after sending.
        connect();
        post(command);
    }

    private static void pause() throws IOException {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /**
     * Il collegamento al servizio resta aperto.
     */
    @Override
    public void disconnect() {
    }
}
