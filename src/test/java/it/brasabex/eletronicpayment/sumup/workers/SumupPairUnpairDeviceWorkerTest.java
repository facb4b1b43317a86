/*
 * Tests the SumUp reader pairing worker and the SumupController against a local SumupServer made
 * before and closed after each test. esegui runs SumupPairUnpairDeviceWorker as an async task and
 * waits up to 10 seconds for its background part. It then idles the Robolectric main looper, so
 * any callback the worker delivers on the main thread has run before the asserts read its fields.
 * A paired reader can then be listed, checked out on, and have its transaction status read.
 */
package it.brasabex.eletronicpayment.sumup.workers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import it.brasabex.eletronicpayment.sumup.controllers.SumupController;
import it.brasabex.eletronicpayment.sumup.interfaces.SumupDeviceActionHandler;
import it.brasabex.eletronicpayment.sumup.models.SumupCheckout;
import it.brasabex.eletronicpayment.sumup.models.SumupConfiguration;
import it.brasabex.eletronicpayment.sumup.models.SumupDevice;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.stubs.epayments.SumupServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SumupPairUnpairDeviceWorkerTest {
    private final SumupConfiguration configuration = new SumupConfiguration("MC1", "chiave");
    private SumupServer server;
    private HttpResponse completato, errore;

    @Before
    public void avviaServer() throws Exception {
        server = new SumupServer();
    }

    @After
    public void fermaServer() {
        server.close();
    }

    private void esegui(SumupDevice device, int action) throws Exception {
        // Both results are cleared first, so a value left from an earlier run cannot satisfy an
        // assert.
        completato = errore = null;
        SumupPairUnpairDeviceWorker worker = new SumupPairUnpairDeviceWorker(new SumupDeviceActionHandler() {
            @Override
            public void complete(HttpResponse httpResponse) {
                completato = httpResponse;
            }

            @Override
            public void error(HttpResponse httpResponse) {
                errore = httpResponse;
            }
        }, configuration, device, action, testo -> { });
        worker.execute();
        worker.get(10, TimeUnit.SECONDS);
        // get waits only for the background work; idling the main looper runs whatever was queued
        // there, such as the result callback.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void associaIlLettoreEIlPagamentoVieneRifiutato() throws Exception {
        SumupDevice device = new SumupDevice();
        device.setPairingCode("ABC123");
        device.setName("Banco");
        // Action 0, with a pairing code and a name, ends in complete with 201, and the reader then
        // shows up in the list as "Associato".
        esegui(device, 0);
        assertEquals(201, completato.getHttpCode());

        SumupController controller = new SumupController(configuration, testo -> { });
        JSONArray items = controller.getDevicesList().getJsonObject().getJSONArray("items");
        assertEquals(1, items.length());
        SumupDevice associato = SumupDevice.fromJson(items.getJSONObject(0));
        assertEquals("Associato", SumupDevice.getStatus(associato.getStatus()));

        // The checkout on the paired reader is accepted with 201, but the transaction it starts
        // reads FAILED.
        assertEquals(201, controller.checkout(associato, new SumupCheckout("T1", 12.3, "EUR", "")).getHttpCode());
        HttpResponse stato = controller.getTransactionStatus("T1");
        assertEquals(200, stato.getHttpCode());
        assertEquals("FAILED", stato.getJsonObject().getString("status"));
    }

    @Test
    public void disassociareUnLettoreSconosciutoEUnErrore() throws Exception {
        SumupDevice device = new SumupDevice();
        device.setId("rdr_9");
        // Action 1 on an id the server never paired ends in the error callback with 404.
        esegui(device, 1);
        assertEquals(404, errore.getHttpCode());
    }
}
