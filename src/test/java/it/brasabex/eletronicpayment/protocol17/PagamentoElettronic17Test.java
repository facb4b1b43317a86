package it.brasabex.eletronicpayment.protocol17;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.brasabex.eletronicpayment.protocol17.evalue.ErrorCode;
import it.brasabex.eletronicpayment.protocol17.evalue.TranctionStatus;
import it.brasabex.eletronicpayment.protocol17.models.EletronicConfiguration;
import it.brasabex.eletronicpayment.protocol17.models.EletronicResponse;
import it.brasabex.stubs.epayments.Protocol17Terminal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PagamentoElettronic17Test {
    private Protocol17Terminal terminal;

    @Before
    public void avviaTerminale() throws Exception {
        terminal = new Protocol17Terminal();
    }

    @After
    public void fermaTerminale() throws Exception {
        terminal.close();
    }

    private PagamentoElettronic17 pos(int porta) {
        EletronicConfiguration configuration = new EletronicConfiguration("127.0.0.1", porta, "1", "7");
        configuration.setTimeoutComando(10);
        return new PagamentoElettronic17(configuration, testo -> { });
    }

    @Test
    public void pagamentoConRicevutaPoiChiusuraConIlTotale() throws Exception {
        // The amount is passed as text with a comma decimal, and the receipt echoes it as "IMPORTO
        // EUR 12,30".
        EletronicResponse pagamento = pos(terminal.getPort()).pagamento("12,30", true);
        assertEquals(TranctionStatus.COMPLETE, pagamento.getStatus());
        assertTrue(pagamento.getRipostaTxt(), pagamento.getRipostaTxt().startsWith("ESITO: ok|"));
        assertEquals("000001", pagamento.getStan());
        assertTrue(pagamento.getRicevutaPOS(), pagamento.getRicevutaPOS().contains("IMPORTO EUR 12,30"));

        EletronicResponse chiusura = pos(terminal.getPort()).chiusura(true);
        assertEquals(TranctionStatus.COMPLETE, chiusura.getStatus());
        // The closing total is 1230 cents padded to sixteen digits, which is the 12,30 paid just
        // before.
        assertTrue(chiusura.getRipostaTxt(), chiusura.getRipostaTxt().contains("TOTALE IN CENTESIMI POS: 0000000000001230|"));
        assertTrue(chiusura.getRicevutaPOS(), chiusura.getRicevutaPOS().contains("TOTALE EUR 12,30"));
    }

    @Test
    public void pagamentoNegatoOTerminaleAssente() throws Exception {
        // Set before the call so the terminal declines: the reply is complete-with-error, a
        // generic error code and an empty receipt.
        terminal.rifiuta = true;
        EletronicResponse negato = pos(terminal.getPort()).pagamento("5", true);
        assertEquals(TranctionStatus.COMPLETWERR, negato.getStatus());
        assertEquals(ErrorCode.ERR_GENERIC, negato.getErrorCode());
        assertTrue(negato.getRipostaTxt(), negato.getRipostaTxt().startsWith("ESITO: Errore - OPERAZIONE NEGATA"));
        assertEquals("", negato.getRicevutaPOS());

        // a port held by a socket that does not listen: no terminal there, and nothing else can take it
        try (java.net.Socket senzaTerminale = new java.net.Socket()) {
            // Binding without listening keeps the port reserved but accepts no connection, so the
            // client reports ERR_CONNESSIONE.
            senzaTerminale.bind(new java.net.InetSocketAddress("127.0.0.1", 0));
            EletronicResponse assente = pos(senzaTerminale.getLocalPort()).pagamento("5", false);
            assertEquals(ErrorCode.ERR_CONNESSIONE, assente.getErrorCode());
        }
    }

    /** A terminal that hangs up after reading the command ends it with a read error at once. */
    @Test
    public void terminaleCheChiudeLaConnessione() throws Exception {
        // A backlog of 1 is enough for the single connection the client makes.
        try (java.net.ServerSocket riaggancia = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (java.net.Socket connessione = riaggancia.accept()) {
                    java.io.InputStream in = connessione.getInputStream();
                    // the whole command (up to ETX and its LRC), then a clean close
                    for (int letto = in.read(); letto != -1 && letto != 3; letto = in.read()) { }
                    // Reads the LRC byte after ETX, so the whole command is consumed before the
                    // socket closes.
                    in.read();
                } catch (java.io.IOException ignored) {
                }
            }).start();
            EletronicResponse risposta = pos(riaggancia.getLocalPort()).pagamento("5", false);
            // The peer closed without replying, so the client ends with ERR_RISPOSTA.
            assertEquals(ErrorCode.ERR_RISPOSTA, risposta.getErrorCode());
        }
    }
}
