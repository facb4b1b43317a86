package it.brasabex.stubs.drawers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

/**
 * Stand-in, not the device: a CashLogy drawer on 127.0.0.1 answering the text commands of
 * it.brasabex.cashlogy, one command a connection. "CHRG|CASH:1250;CARD:500" collects the CASH
 * part: the reply comes when the customer has inserted enough (insert()) or the payment is
 * cancelled by "CANC", as "000|inserted|change given|change not given" (cents), "001|..." when
 * cancelled; "004|busy" while another payment runs. "DEPO|CASH:999900" (a refill) keeps what is
 * inserted until that amount or "CANC", and answers "000|inserted|0|0".
 */
public class CashlogyStandIn extends SocketStandIn {
    private boolean running;
    private boolean cancelled;
    private long due;
    private final TreeMap<Integer, Integer> inserted = new TreeMap<>();

    /**
     * The customer puts a piece of cents in the running payment or refill: false when none runs.
     */
    public synchronized boolean insert(int cents) {
        if (!running)
            return false;
        inserted.merge(cents, 1, Integer::sum);
        notifyAll();
        return true;
    }

    @Override
    protected void serve(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        StringBuilder command = new StringBuilder().append((char) in.read());
        Thread.sleep(20);
        while (in.available() > 0)
            command.append((char) in.read());
        String reply = answer(command.toString());
        OutputStream out = socket.getOutputStream();
        out.write(reply.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private synchronized String answer(String command) throws InterruptedException {
        if (command.startsWith("CANC")) {
            if (!running)
                return "003|no payment";
            cancelled = true;
            notifyAll();
            return "000|";
        }
        boolean deposit = command.startsWith("DEPO");
        if (!deposit && !command.startsWith("CHRG"))
            return "099|unknown command";
        if (running)
            return "004|busy";
        due = 0;
        for (String payment : command.substring(5).split(";"))
            if (payment.startsWith("CASH:"))
                due += Long.parseLong(payment.substring(5));
        running = true;
        cancelled = false;
        inserted.clear();
        while (!cancelled && CashBox.sum(inserted) < due)
            wait();
        running = false;
        long in = CashBox.sum(inserted);
        if (cancelled && !deposit)
            return "001|" + in + "|" + in + "|0";
        inserted.forEach(box::insert);
        if (deposit)
            return "000|" + in + "|0|0";
        long given = CashBox.sum(box.payOut(in - due));
        return "000|" + in + "|" + given + "|" + (in - due - given);
    }
}
