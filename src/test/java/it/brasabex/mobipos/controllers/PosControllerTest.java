/*
 * Drives PosController's card payments and the POS closing against terminal servers listening on
 * 127.0.0.1. Each test calls till to build a till row from the seed's first casse entry, sets a
 * terminal model, host and port on it, and imports it as the sync would. It then calls posPayment
 * and uses attendi to wait, pumping the main looper, until the listener has recorded an outcome.
 * The listener writes each callback into the shared esito as "OK amount", "KO text" or "ANNULLATO
 * text", and attendi reads and clears it, so one payment's outcome cannot reach the next
 * assertion. setUp switches the default locale to Italy and writes an activation; tearDown undoes
 * both.
 */
package it.brasabex.mobipos.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;

import it.brasabex.eletronicpayment.sumup.controllers.SumupController;
import it.brasabex.eletronicpayment.sumup.models.SumupConfiguration;
import it.brasabex.eletronicpayment.sumup.models.SumupDevice;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.fiscal.OperationPosDialog;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.epayment.PaymentPosResult;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.stubs.drawers.PagAmicoStandIn;
import it.brasabex.stubs.epayments.ApolloTerminal;
import it.brasabex.stubs.epayments.Protocol17Terminal;
import it.brasabex.stubs.epayments.SumupServer;
import it.brasabex.stubs.printers.EscPosPrinterStandIn;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * Card payments and POS closing of the till's terminal model, against the terminal stand-ins on
 * 127.0.0.1: the till row is written as the sync writes it, with its terminal. Conscrypt off, as
 * for the other HTTPS stand-ins of the JDK.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PosControllerTest {
    private Activity activity;
    /**
     * A null value means no outcome yet. The callbacks may arrive on a thread other than the one
     * polling, hence the AtomicReference.
     */
    private final AtomicReference<String> esito = new AtomicReference<>();
    private final PosController.PagamentoListner listener = new PosController.PagamentoListner() {
        @Override
        public void CompletePagamento(double paymentValue, PaymentPosResult result) {
            // paymentValue is a double, so an amount of 12.5 becomes "OK 12.5" and an amount of 4
            // becomes "OK 4.0". The assertions rely on that form.
            esito.set("OK " + paymentValue);
        }

        @Override
        public void ErrorPagamento(String text, String requestId, boolean annullamento) {
            esito.set("KO " + text);
        }

        @Override
        public void CancelPagamento(String text) {
            esito.set("ANNULLATO " + text);
        }
    };

    /**
     * Read when the test instance is built, before setUp changes it, so tearDown can put back the
     * JVM-wide default for later tests.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        // The till runs in Italian: the terminal amount is written with the device's decimal comma.
        Locale.setDefault(Locale.ITALY);
        // setup() drives the activity through its lifecycle, so dialogs can later be shown over
        // it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The activation is written up front because the SumUp tests read it back with
        // getActivation and pass it to posPayment.
        DBHandler.getInstance(activity).newActivation(new ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 0, 0, "2099-12-31", "2099-12-31",
                "demo", 0, 0, "http://127.0.0.1:1", 0, 0, 0, 1, 1, 0, 0, "2099-12-31", 0, 0, "demo", "2099-12-31", 0, 0, 0), false);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        DBHandler.getInstance(activity).deleteActivation();
    }

    /** The seed's till, with its terminal model at 127.0.0.1 and the given extra columns. */
    private PuntoCassa till(int modelloPos, int porta, String... extra) throws Exception {
        // The columns come from the seed exactly as the sync would bring them, and only the
        // terminal columns are overridden. extra holds name/value pairs: extra[0] is a column name
        // and extra[1] its value. An odd count would throw at extra[i + 1].
        JsonObject row = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("tables").getAsJsonArray("casse").get(0).getAsJsonObject();
        row.addProperty("id_modello_pos", modelloPos);
        row.addProperty("ip_modello_pos", "127.0.0.1");
        row.addProperty("porta_modello_pos", porta);
        row.addProperty("ingenico17_cassa", "01");
        row.addProperty("ingenico17_device", "12345678");
        for (int i = 0; i < extra.length; i += 2)
            row.addProperty(extra[i], extra[i + 1]);
        JsonArray rows = new JsonArray();
        rows.add(row);
        DBHandler db = DBHandler.getInstance(activity);
        // importSyncFile with the name casse.json stores the row as the sync does.
        // getPuntoCassa(1) then reads it back, which relies on the seed's first till having id 1.
        db.importSyncFile("casse.json", rows.toString());
        return db.getPuntoCassa(1);
    }

    /**
     * There is no time limit in the loop itself; each test's 60000 ms timeout ends a wait that
     * never gets an outcome. Idling the main looper runs callbacks posted to the main thread, and
     * the sleep leaves time for the terminal exchange on other threads.
     */
    private String attendi() throws InterruptedException {
        while (esito.get() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // getAndSet(null) returns the outcome and clears it in one step, so the next payment waits
        // for its own result.
        return esito.getAndSet(null);
    }

    @Test(timeout = 60000)
    public void protocol17TerminalPaysAndRefuses() throws Exception {
        // try-with-resources closes the terminal server even when an assertion fails.
        try (Protocol17Terminal terminal = new Protocol17Terminal()) {
            PuntoCassa pc = till(3, terminal.getPort());
            PosController.posPayment("CARTE", activity, pc, null, 12.5, listener, 1, null);
            assertEquals("OK 12.5", attendi());
            // The same terminal now refuses. The outcome must start with "KO " and carry the
            // terminal's refusal text.
            terminal.rifiuta = true;
            PosController.posPayment("CARTE", activity, pc, null, 12.5, listener, 1, null);
            String rifiuto = attendi();
            assertTrue(rifiuto, rifiuto.startsWith("KO ") && rifiuto.contains("OPERAZIONE NEGATA"));
        }
    }

    @Test(timeout = 60000)
    public void argenteaApolloAndPagAmicoPosAnswerAsTheirTerminals() throws Exception {
        DBHandler.getInstance(activity).newPuntoVendita(new PuntoVendita(1, "Bar Centrale", 0));
        MobiPOSApplication.resetPv(activity);
        // Argentea, for cards and meal vouchers: the SDK stand-in has no terminal behind it
        PuntoCassa argentea = till(2, 9000);
        PosController.posPayment("CARTE", activity, argentea, null, 5, listener, 1, null);
        // posPayment and posPaymentBpe end with the same KO text for this till.
        assertEquals("KO Terminale Argentea non disponibile", attendi());
        PosController.posPaymentBpe(activity, argentea, null, 5, listener);
        assertEquals("KO Terminale Argentea non disponibile", attendi());
        try (ApolloTerminal apollo = new ApolloTerminal()) {
            PuntoCassa pc = till(4, apollo.getPort());
            PosController.posPayment("CARTE", activity, pc, null, 7.5, listener, 3, null);
            // The Apollo terminal refuses with code 0005 until pagato is set; the same payment
            // then succeeds.
            assertEquals("KO Transazione rifiutata (0005)", attendi());
            apollo.pagato = true;
            PosController.posPayment("CARTE", activity, pc, null, 7.5, listener, 3, null);
            assertEquals("OK 7.5", attendi());
        }
        // no terminal model: the PagAmico drawer's bank POS takes the card
        PagAmicoStandIn pagAmico = new PagAmicoStandIn();
        // The server listens on the class's fixed PORT rather than a free one. The finally block
        // stops it even if an assertion fails, so the port can be bound again.
        pagAmico.start(PagAmicoStandIn.PORT);
        try {
            PuntoCassa pc = till(0, 0, "id_modello_cassetto", "5", "ip_modello_cassetto", "127.0.0.1", "cassetto_automatico_pos", "1");
            PosController.posPayment("CARTE", activity, pc, new CustomProgressDialog(activity, R.string.waiting, R.string.startPosPayment), 4, listener, 1, null);
            // While pagato is false the failure reaches the listener as the app's errorInOperation
            // string.
            assertEquals("KO " + activity.getString(R.string.errorInOperation), attendi());
            pagAmico.pagato = true;
            PosController.posPayment("CARTE", activity, pc, new CustomProgressDialog(activity, R.string.waiting, R.string.startPosPayment), 4, listener, 1, null);
            assertEquals("OK 4.0", attendi());
        } finally {
            pagAmico.stop();
        }
    }

    @Test(timeout = 60000)
    public void sumupCheckoutIsDeclinedOnTheOnlyPairedReader() throws Exception {
        try (SumupServer server = new SumupServer()) {
            // A reader is paired on the SumUp server first, with merchant code MC1 and key chiave.
            // The till's sumup_config below is "1MC1|chiave" in Base64, with NO_WRAP so no line
            // break is added.
            SumupConfiguration configuration = new SumupConfiguration("MC1", "chiave");
            SumupDevice reader = new SumupDevice();
            reader.setName("Banco");
            reader.setPairingCode("ABC123");
            new SumupController(configuration, testo -> { }).pairDevice(reader);
            String config = Base64.encodeToString("1MC1|chiave".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            PuntoCassa pc = till(5, 0, "sumup_config", config);
            ActivationObject ao = DBHandler.getInstance(activity).getActivation();
            PosController.posPayment("CARTE", activity, pc, null, 9.9, listener, 1, ao);
            // The payment is sent to the one paired reader and comes back declined.
            assertEquals("KO Operazione annullata o negata!", attendi());
        }
    }

    @Test(timeout = 60000)
    public void sumupWithNoPairedReaderClosesTheWaitAndSaysSo() throws Exception {
        try (SumupServer server = new SumupServer()) {
            String config = Base64.encodeToString("1MC1|chiave".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            PuntoCassa pc = till(5, 0, "sumup_config", config);
            CustomProgressDialog attesa = new CustomProgressDialog(activity, R.string.waiting, R.string.startPosPayment);
            // The wait dialog is shown first, so isShowing can prove that the failure path
            // dismissed it.
            attesa.show();
            PosController.posPayment("CARTE", activity, pc, attesa, 9.9, listener, 1, DBHandler.getInstance(activity).getActivation());
            assertTrue(attendi().startsWith("KO Nessun dispositivo sumup associato!"));
            assertFalse(attesa.isShowing());
        }
    }

    @Test(timeout = 60000)
    public void protocol17ClosingFromThePosOperationsIsPrintedOnTheThermalPrinter() throws Exception {
        try (Protocol17Terminal terminal = new Protocol17Terminal(); EscPosPrinterStandIn printer = new EscPosPrinterStandIn()) {
            // A 20 payment is made first, so the closing has a total. The printed closing must
            // contain "20,00", which is 20 with the Italian decimal comma set in setUp.
            PuntoCassa pc = till(3, terminal.getPort(), "id_modello_ecr", "10", "stampa_ricevuta_pos", "1");
            PosController.posPayment("CARTE", activity, pc, null, 20, listener, 1, null);
            assertEquals("OK 20.0", attendi());
            OperationPosDialog operazioniPos = new OperationPosDialog(activity, pc, new Cassiere(new org.json.JSONObject("{\"id\":1,\"nominativo\":\"Mario Rossi\"}")));
            operazioniPos.show();
            // Clicking btChiusuraPos starts the closing. The result reaches the printer on another
            // path, so the loop below polls it.
            operazioniPos.findViewById(R.id.btChiusuraPos).performClick();
            // The loop polls for up to 30 s, idling the main looper each time. The final
            // assertTrue passes the printer's text as the failure message.
            long fine = System.currentTimeMillis() + 30000;
            while (!printer.receivedText(0).contains("20,00") && System.currentTimeMillis() < fine) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            assertTrue(printer.receivedText(0), printer.receivedText(0).contains("20,00"));
        }
    }

    @Test(timeout = 60000)
    public void protocol17ClosingIsPrintedOnThe57mmThermalPrinter() throws Exception {
        try (Protocol17Terminal terminal = new Protocol17Terminal(); EscPosPrinterStandIn printer = new EscPosPrinterStandIn()) {
            // No payment is made first and the ECR model is 15. Only the CHIUSURA CONTABILE
            // heading is awaited.
            PuntoCassa pc = till(3, terminal.getPort(), "id_modello_ecr", "15", "stampa_ricevuta_pos", "1");
            OperationPosDialog operazioniPos = new OperationPosDialog(activity, pc, new Cassiere(new org.json.JSONObject("{\"id\":1,\"nominativo\":\"Mario Rossi\"}")));
            operazioniPos.show();
            operazioniPos.findViewById(R.id.btChiusuraPos).performClick();
            long fine = System.currentTimeMillis() + 30000;
            while (!printer.receivedText(0).contains("CHIUSURA CONTABILE") && System.currentTimeMillis() < fine) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            assertTrue(printer.receivedText(0), printer.receivedText(0).contains("CHIUSURA CONTABILE"));
        }
    }
}
