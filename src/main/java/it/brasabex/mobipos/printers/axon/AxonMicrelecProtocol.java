package it.brasabex.mobipos.printers.axon;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import it.brasabex.library.network.Implement.IDownloadProgress;
import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocolException;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.library.printerlibrary.axon.InfoDeviceAxon;

/**
 * La cassa Axon SF20 in rete, sulla porta TCP 9101. Ogni comando e' un testo a campi separati da
 * "/" racchiuso tra STX ed ETX; la risposta porta tra STX ed ETX il byte di stato della cassa
 * (0 eseguito, NAK rifiutato col codice d'errore nel testo, BUSY occupata, altrimenti lo stato
 * della cassa, per esempio 0x5F periodo di inattivita') e il testo della risposta, i cui dati
 * cominciano dal quarto campo. La connessione si apre al primo comando; e' una sola per tutta
 * l'app, e ogni comando la tiene per se' fino alla risposta (un altro thread attende).
 */
public class AxonMicrelecProtocol extends it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocol {

    public static final int PORT = 9101;
    public static final byte STX = 0x02, ETX = 0x03;
    /* il byte di stato di un comando rifiutato e quello della cassa occupata */
    public static final int STATUS_REFUSED = 0x15, STATUS_BUSY = 0x11;
    private static final int CONNECTION_TIMEOUT = 3000;
    private static final int DEFAULT_SO_TIMEOUT = 10000;
    private static final WritePrinterParams NO_PARAMS = new WritePrinterParams();

    private static AxonMicrelecProtocol instance;

    private String ip;
    private Socket socket;
    protected int soTimeout = DEFAULT_SO_TIMEOUT;

    public static synchronized AxonMicrelecProtocol getInstance() {
        if (instance == null)
            instance = new AxonMicrelecProtocol();
        return instance;
    }

    /**
     * Prepara la comunicazione con la cassa all'indirizzo dato; un altro indirizzo chiude la
     * connessione aperta e fa rileggere le informazioni della cassa.
     *
     * @param gestioneAccodamento se i comandi di stampa vanno accodati sulla cassa
     * @param slowMode            se la cassa va attesa piu' a lungo quando e' occupata
     * @param rowSize             i caratteri di una riga non fiscale
     */
    public void init(String ip, boolean gestioneAccodamento, boolean slowMode, Context context, int rowSize) {
        if (!ip.equals(this.ip)) {
            disconnect();
            infoDevice = null;
        }
        this.ip = ip;
        initParameters(gestioneAccodamento, slowMode, rowSize);
    }

    protected void initParameters(boolean gestioneAccodamento, boolean slowMode, int rowSize) {
        this.gestioneAccodamento = gestioneAccodamento;
        this.slowMode = slowMode;
        this.rowSize = rowSize;
        this.MAX_RETRY_IF_BUSY = 10;
        this.RETRY_TIME = slowMode ? 500 : 200;
        this.soTimeout = DEFAULT_SO_TIMEOUT;
        this.logger = message -> Log.d("AxonMicrelec", message);
    }

    @Override
    public synchronized void connect() throws AxonMicrelecProtocolException, IOException, InterruptedException {
        if (!isOpen()) {
            try {
                open();
            } catch (IOException e) {
                disconnect();
                throw e;
            }
        }
        if (infoDevice == null)
            readInfoDevice();
    }

    protected boolean isOpen() {
        return socket != null && !socket.isClosed();
    }

    protected void open() throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(ip, PORT), CONNECTION_TIMEOUT);
        socket.setSoTimeout(soTimeout);
    }

    protected void write(byte[] frame) throws IOException {
        socket.getOutputStream().write(frame);
        socket.getOutputStream().flush();
    }

    protected int read() throws IOException {
        return socket.getInputStream().read();
    }

    /**
     * Legge la versione della cassa ("v/"): un firmware G ("V2 R1 B7 G126") e' una G100, e il
     * numero intero dopo la "G" e' la sua versione.
     */
    protected void readInfoDevice() throws AxonMicrelecProtocolException, IOException, InterruptedException {
        String[] fields = checked(exchange("v/")).getReceivedString().split("/");
        String version = fields.length > 3 ? fields[3].trim() : "";
        Matcher g = Pattern.compile(" G(\\d+)").matcher(version);
        infoDevice = new InfoDeviceAxon(g.find() ? Integer.parseInt(g.group(1)) : 0, version.contains(" G"));
    }

    @Override
    public synchronized void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
    }

    /**
     * Invia un comando e ne legge la risposta, senza controllarne lo stato.
     */
    protected AxonMicrelecReplyPacketData exchange(String command) throws AxonMicrelecProtocolException, IOException, InterruptedException {
        write(frame(command));
        int b = read();
        if (b != STX)
            throw communicationError(command, b);
        int status = read();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        while ((b = read()) != ETX) {
            if (b == -1)
                throw communicationError(command, b);
            text.write(b);
        }
        return reply(status, text.toString(StandardCharsets.ISO_8859_1.name()));
    }

    protected static byte[] frame(String command) {
        byte[] body = command.getBytes(StandardCharsets.ISO_8859_1);
        byte[] frame = new byte[body.length + 2];
        frame[0] = STX;
        System.arraycopy(body, 0, frame, 1, body.length);
        frame[frame.length - 1] = ETX;
        return frame;
    }

    /**
     * Lo stato della risposta: -55005 per un comando rifiutato, altrimenti il byte di stato con
     * segno (0x88 diventa (byte) 0x88).
     */
    protected static AxonMicrelecReplyPacketData reply(int statusByte, String text) {
        return new AxonMicrelecReplyPacketData(statusByte == STATUS_REFUSED ? -55005 : (byte) statusByte, text);
    }

    protected AxonMicrelecProtocolException communicationError(String command, int received) {
        logger.writeLog("AXON - RISPOSTA NON VALIDA AL COMANDO " + command + " (" + received + ")");
        disconnect();
        return new AxonMicrelecProtocolException(new AxonMicrelecReplyPacketData(-55002, ""));
    }

    private static AxonMicrelecReplyPacketData checked(AxonMicrelecReplyPacketData reply) throws AxonMicrelecProtocolException {
        if (reply.getStatus() != 0)
            throw new AxonMicrelecProtocolException(reply);
        return reply;
    }

    /**
     * Invia il comando ripetendolo finche' la cassa e' occupata (al piu' MAX_RETRY_IF_BUSY volte,
     * a RETRY_TIME millisecondi l'una dall'altra).
     */
    private synchronized AxonMicrelecReplyPacketData send(String command, boolean retryIfBusy) throws AxonMicrelecProtocolException, IOException, InterruptedException {
        try {
            connect();
            AxonMicrelecReplyPacketData reply = exchange(command);
            for (int retry = 0; retryIfBusy && reply.getStatus() == STATUS_BUSY && retry < MAX_RETRY_IF_BUSY; retry++) {
                Thread.sleep(RETRY_TIME);
                reply = exchange(command);
            }
            return checked(reply);
        } catch (IOException e) {
            disconnect();
            throw e;
        }
    }

    @Override
    public AxonMicrelecReplyPacketData writeCommand(String command) throws AxonMicrelecProtocolException, IOException, InterruptedException {
        return send(command, true);
    }

    /**
     * La risposta non si attende: la connessione si chiude subito dopo l'invio.
     */
    @Override
    public synchronized void writeCommandWithoutResponse(String command) throws AxonMicrelecProtocolException, IOException, InterruptedException {
        try {
            connect();
            write(frame(command));
        } finally {
            disconnect();
        }
    }

    @Override
    public void increaseSoTimeout(int timeout) {
        soTimeout = timeout;
        try {
            if (socket != null)
                socket.setSoTimeout(timeout);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void writeDoubleQ6() throws AxonMicrelecProtocolException, IOException, InterruptedException {
        writeCommand("Q/6/");
        writeCommand("Q/6/");
    }

    @Override
    public AxonMicrelecReplyPacketData checkPrinterStatus() throws AxonMicrelecProtocolException, IOException, InterruptedException {
        return checkPrinterStatus(true);
    }

    @Override
    public AxonMicrelecReplyPacketData checkPrinterStatus(boolean retryIfBusy) throws AxonMicrelecProtocolException, IOException, InterruptedException {
        return send("?/", retryIfBusy);
    }

    /**
     * Con l'accodamento i comandi seguenti restano sulla cassa fino a stopQueing; senza, si
     * stampano uno alla volta.
     */
    @Override
    public void startQueuing() throws AxonMicrelecProtocolException, IOException, InterruptedException {
        if (gestioneAccodamento)
            writeCommand("Q/1/");
    }

    @Override
    public void stopQueing() throws AxonMicrelecProtocolException, IOException, InterruptedException {
        if (gestioneAccodamento)
            writeCommand("Q/0/");
    }

    /**
     * L'esito dei comandi accodati; il decimo campo e' il numero dell'ultimo documento.
     */
    @Override
    public AxonMicrelecReplyPacketData getStatusQueing() throws AxonMicrelecProtocolException, IOException, InterruptedException {
        return writeCommand("Q/2/");
    }

    /**
     * Chiusura fiscale (Z): il numero della prossima chiusura va riletto.
     */
    @Override
    public void printChiusuraFiscale() throws AxonMicrelecProtocolException, IOException, InterruptedException {
        writeCommand("Z/");
        if (infoDevice != null)
            infoDevice.setzClosure(0);
    }

    /**
     * Una riga non fiscale: "j/" con gli attributi (grassetto, doppia altezza, doppia larghezza,
     * sottolineato, allineamento S/C/E) e il testo, che arriva fino all'ultima "/".
     */
    @Override
    public void printNonFiscalLine(String message, WritePrinterParams params) throws AxonMicrelecProtocolException, IOException, InterruptedException {
        writeCommand("j/" + flag(params.isBold()) + flag(params.isDoubleHeight()) + flag(params.isDoubleWidth()) + flag(params.isUnderline())
                + params.getAlignment().name().charAt(0) + "/" + message + "/");
    }

    private static char flag(boolean value) {
        return value ? '1' : '0';
    }

    @Override
    public void printNonFiscalLine(String message, boolean bold, boolean doubleHeight, boolean doubleWidth, boolean underline) throws AxonMicrelecProtocolException, IOException, InterruptedException {
        printNonFiscalLine(message, new WritePrinterParams(bold, doubleHeight, doubleWidth, underline, false, WritePrinterParams.Alignment.START));
    }

    @Override
    public void printNonFiscalBreakLine() throws AxonMicrelecProtocolException, IOException, InterruptedException {
        printNonFiscalLine(StringUtils.repeat('-', rowSize), NO_PARAMS);
    }

    @Override
    public void printNonFiscalEmptyLine() throws AxonMicrelecProtocolException, IOException, InterruptedException {
        printNonFiscalLine(" ", NO_PARAMS);
    }

    @Override
    public void printNonFiscalEmptyLine(int lines) throws AxonMicrelecProtocolException, IOException, InterruptedException {
        for (int i = 0; i < lines; i++)
            printNonFiscalEmptyLine();
    }

    /**
     * Scarica dalla cassa il PDF di un documento commerciale digitale ("@/P/" con data, chiusura,
     * numero e identificativo; il quarto campo della risposta e' il PDF in base64) e lo salva nel
     * file dato.
     */
    @Override
    public File downloadPDFSontrino(String fileToSave, Date date, int zClosure, int numero, String uniqueId, IDownloadProgress progress)
            throws IOException, AxonMicrelecProtocolException, InterruptedException {
        String[] fields = writeCommand("@/P/" + new SimpleDateFormat("ddMMyyyy", Locale.US).format(date) + "/" + zClosure + "/" + numero + "/" + uniqueId + "/")
                .getReceivedString().split("/");
        byte[] pdf = Base64.decode(fields[3], Base64.DEFAULT);
        if (progress != null)
            progress.downloadStart(pdf.length);
        File file = new File(fileToSave);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pdf);
        } catch (IOException e) {
            if (progress != null)
                progress.writeExcption(e);
            throw e;
        }
        if (progress != null)
            progress.downloadProgress(100);
        return file;
    }
}
