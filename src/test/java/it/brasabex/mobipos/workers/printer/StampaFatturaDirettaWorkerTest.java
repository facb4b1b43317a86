/*
 * Sets the till's invoice-printer model by SQL, imports one customer and one payment method as
 * sync files, and stores a sale with a single row of 12.2. It then builds an ItemInvoicePrintable
 * for that customer and runs StampaFatturaDirettaWorker. The test polls the printer's received
 * bytes until the closing text arrives, then checks the customer, the invoice number and series,
 * the payment method and an amount.
 */
package it.brasabex.mobipos.workers.printer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.activities.TavoloActivityTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ItemInvoicePrintable;
import it.brasabex.mobipos.models.anagrafica.RiferimentoAmministrativo;
import it.brasabex.mobipos.models.ftpa.FtPaData;
import it.brasabex.mobipos.models.ftpa.RiferimentoContratto;
import it.brasabex.mobipos.models.model.ModelloFattura;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanFidelity;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.stubs.printers.EscPosPrinterStandIn;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An invoice made from a sale is printed for its customer on the till's invoice printer (the
 * ESC/POS stand-in at 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
public class StampaFatturaDirettaWorkerTest {
    private final TavoloActivityTest start = new TavoloActivityTest();
    private EscPosPrinterStandIn printer;

    @Before
    public void setUp() throws Exception {
        start.setUp();
        printer = new EscPosPrinterStandIn();
    }

    @After
    public void tearDown() throws Exception {
        printer.close();
        start.tearDown();
    }

    @Test(timeout = 60000)
    public void invoiceOfASaleReachesTheInvoicePrinter() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DBHandler db = DBHandler.getInstance(activity);
        // the till's invoice printer: the ESC/POS stand-in
        db.getWritableDatabase().execSQL("UPDATE tb_punti_cassa SET id_modello_fattura = ?", new Object[]{ModelloFattura.TERMICA80.getId()});
        // Customer id 4 is the one read back by getClienteById(4) when the invoice is built.
        db.importSyncFile("clienti.json", "[{\"id\": 4, \"descrizione\": \"Verdi Srl\", \"ragione_sociale\": \"Verdi Srl\", \"piva\": \"01234567891\"}]");
        db.importSyncFile("pagamenti.json", "[{\"id\": 1, \"descrizione\": \"Rimessa diretta\", \"codice\": \"MP01\"}]");

        String data = "2026-12-17 09:15:00";
        // newVenban returns the stored sale's id. That id links the row below to the sale and
        // reloads the sale for the worker.
        long id = db.newVenban(new Venban(0L, 1, 1, 7, 1, 12.2, 0, 0, 0, 0, 0, 1, data, data, data, 1, 12.2, 4, 1, 1, "SC", "", 12.2, 0, 0, 0, 0, 0, 0, 0, 1,
                "", 0, 0, "", 0, 0, new ArrayList<>(), 0, 0L, false, 0L, "", "", new VenbanFidelity(0, "", 0, 0), 0L, 0, 0));
        db.newVenbanRowAndUpdateRef(new VenbanRow(0, id, "VE", 1, 2, 0, 1, 0, 1, "", "", data, data, 0, 1, 12.2, 12.2, 12.2,
                "Tagliere di salumi", "TAGLIERE", 0, 0, 0, 0, 0, "", 0, "", 0, 0, 0, 0, false, 0));
        // Invoice number 5 with series "A" is what produces the text "Fattura n. 5/A del" checked
        // at the end.
        ItemInvoicePrintable fattura = new ItemInvoicePrintable(db.getClienteById(4), "17/12/2026", 5, 1, db.getPagamentoFTPAById(1), "A", false, false, false, "",
                new FtPaData(new RiferimentoAmministrativo("", "", false), new RiferimentoContratto("", "", "", "", "", "")), false);

        new StampaFatturaDirettaWorker(activity, MobiPOSApplication.resetPc(activity), new Cassiere(new JSONObject().put("nominativo", "Mario Rossi")),
                fattura, db.getVenbanByIdVenban(id), false).execute();
        // "Grazie" is taken as the sign that the whole ticket has arrived. Until it does, the main
        // looper is idled so the worker's posted steps can run.
        while (!new String(printer.received(), StandardCharsets.ISO_8859_1).contains("Grazie")) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        String ticket = new String(printer.received(), StandardCharsets.ISO_8859_1);
        // The customer's business name is expected in capitals, although the sync file gives it in
        // mixed case. The amount is checked with a comma as the decimal separator.
        assertTrue(ticket, ticket.contains("VERDI SRL") && ticket.contains("Fattura n. 5/A del") && ticket.contains("Rimessa diretta") && ticket.contains("2,20"));
    }
}
