/*
 * Checks GetYourBillController against a local GetYourBillServer that is created before each test
 * and closed after it. A token from getGybAuthToken authorises every later call: sending an
 * invoice, reading its status and recover code, and cancelling it. The second test covers a
 * duplicate send, a repeated cancel and an empty token.
 */
package it.brasabex.eletronicpayment.ftpa.ultroneo.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import it.brasabex.eletronicpayment.ftpa.ultroneo.models.GYBAuth;
import it.brasabex.eletronicpayment.ftpa.ultroneo.models.GYBInvoice;
import it.brasabex.eletronicpayment.ftpa.ultroneo.models.GYBInvoiceStatus;
import it.brasabex.stubs.epayments.GetYourBillServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GetYourBillControllerTest {
    private GetYourBillServer server;
    private final GetYourBillController controller = new GetYourBillController(testo -> { });

    @Before
    public void avviaServer() throws Exception {
        server = new GetYourBillServer();
    }

    @After
    public void fermaServer() {
        server.close();
    }

    /**
     * Builds an invoice whose recover code is "RC" plus the id, so the lookup for id 41 can expect
     * "RC41".
     */
    private static GYBInvoice fattura(long transactionId) {
        return new GYBInvoice(transactionId, "RC" + transactionId, "12", "12/2026", "2026-12-17", "JVBERi0=", "TD01", false, 5,
                "<FatturaElettronica/>", 122.0, 0, "", "");
    }

    @Test
    public void fatturaInviataEStatoLetto() {
        GYBAuth auth = controller.getGybAuthToken("token-cliente");
        assertEquals(200, controller.sendInvoice(auth, fattura(41)).getCode());

        GYBInvoiceStatus status = controller.getInvoiceStatus(auth, "41");
        assertEquals("In coda di elaborazione", GYBInvoiceStatus.getStatoElaborazione(status));
        assertEquals("RC41", controller.getInvoiceRecoverCode(auth, 41));
    }

    @Test
    public void invioDoppioEAnnullamento() {
        GYBAuth auth = controller.getGybAuthToken("token-cliente");
        controller.sendInvoice(auth, fattura(42));
        // A second send of id 42 is refused with a message rather than an exception.
        assertEquals("2 - Documento già inviato", controller.sendInvoice(auth, fattura(42)).getMessage());

        assertEquals(200, controller.cancelInvoice(auth, "42").getCode());
        // After the first cancel the invoice is gone, so a second cancel answers 404 and its
        // status reads as null.
        assertEquals(404, controller.cancelInvoice(auth, "42").getCode());
        assertNull(controller.getInvoiceStatus(auth, "42"));
        // An empty token yields no auth object.
        assertNull(controller.getGybAuthToken(""));
    }
}
