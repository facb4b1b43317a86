/*
 * Robolectric test of the detail dialog of a summary invoice covering two receipts at different
 * VAT rates. sale writes a receipt and a single sale row that share one total and VAT id, and
 * returns the receipt's id. The test imports two rates, a customer and a payment, then stores an
 * invoice that lists both ids and marks them invoiced. It finds the invoice again from the second
 * receipt and shows its detail. tearDown empties every user table, so these rows do not reach the
 * next test.
 */
package it.brasabex.mobipos.dialogs.ftpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.anagrafica.RiferimentoAmministrativo;
import it.brasabex.mobipos.models.ftpa.Fattura;
import it.brasabex.mobipos.models.ftpa.FtPaData;
import it.brasabex.mobipos.models.ftpa.RiferimentoContratto;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanFidelity;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A summary invoice of two receipts: stored, found as the invoice of each receipt, and its detail
 * splits the receipts' rows into taxable amount and VAT per rate.
 */
@RunWith(RobolectricTestRunner.class)
public class DettaglioFatturaRiepilogativaDialogTest {
    private DBHandler db;

    private long sale(double totale, int idIva) {
        String data = "2026-12-17 09:15:00";
        // Every amount field of the receipt and of its row is the gross total, VAT included, which
        // the detail later splits.
        long id = db.newVenban(new Venban(0L, 1, 1, 1, 1, totale, 0, 0, 0, 0, 0, 1, data, data, data, 1, totale, 0, 1, 1, "SC", "", totale, 0, 0, 0, 0, 0, 0, 0, 1,
                "", 0, 0, "", 0, 0, new ArrayList<>(), 0, 0L, false, 0L, "", "", new VenbanFidelity(0, "", 0, 0), 0L, 0, 0));
        db.newVenbanRowAndUpdateRef(new VenbanRow(0, id, "VE", 5, idIva, 0, 1, 0, 1, "", "", data, data, 0, 1, totale, totale, totale,
                "Pranzo", "Pranzo", 0, 0, 0, 0, 0, "", 0, "", 0, 0, 0, 0, false, 0));
        return id;
    }

    @After
    public void tearDown() {
        SQLiteDatabase sql = db.getWritableDatabase();
        // The tables are listed from sqlite_master without SQLite's own and android_metadata; only
        // their rows are deleted, so the schema stays.
        try (Cursor c = sql.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null)) {
            while (c.moveToNext())
                sql.delete(c.getString(0), null, null);
        }
    }

    @Test
    public void detailSplitsTheReceiptsByVatRate() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = DBHandler.getInstance(activity);
        db.importSyncFile("iva.json", "[{\"id\": 1, \"descrizione\": \"IVA 10%\", \"aliquota\": 10.0}, {\"id\": 2, \"descrizione\": \"IVA 22%\", \"aliquota\": 22.0}]");
        db.importSyncFile("clienti.json", "[{\"id\": 4, \"descrizione\": \"Verdi Srl\"}]");
        db.importSyncFile("pagamenti.json", "[{\"id\": 1, \"descrizione\": \"Rimessa diretta\", \"codice\": \"MP01\"}]");
        JSONArray ids = new JSONArray().put(sale(110, 1)).put(sale(122, 2));
        FtPaData ftPaData = new FtPaData(new RiferimentoAmministrativo("", "", true), new RiferimentoContratto("", "", "", "", "", ""));
        // The total 232 is the sum of the two gross receipts, 110 + 122, and the receipt field
        // holds their ids as a JSON array string.
        Fattura fattura = new Fattura(0, 1, 1, 1, 3, 4, "R", "17/12/2026", 0, 0L, 232, ids.toString(), 0, 1, 0, "10:00", 0, 0, ftPaData, "", false);
        db.newFattura(fattura);
        // setInvoicedVenbans receives an array whose one element is that JSON string of ids, the
        // same form the invoice stores.
        db.setInvoicedVenbans(new JSONArray().put(ids.toString()), 1);
        Fattura stored = db.getFatturaByIdVenban(ids.getLong(1));
        assertNotNull(stored);
        assertEquals(1, db.getAllVenbans(0, null, false).get(0).getInvoiced() ? 1 : 0);

        DettaglioFatturaRiepilogativaDialog dialog = new DettaglioFatturaRiepilogativaDialog(activity, stored);
        dialog.show();
        // Idling lets the dialog finish loading its totals and rate list before the views are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Each gross total is split by its rate: 110 at 10% gives 100 + 10 and 122 at 22% gives
        // 100 + 22, so the taxable total is 200 and the VAT is 32.
        assertEquals(Utils.decimalFormat(200), ((TextView) dialog.findViewById(R.id.totaleImponibileFattura)).getText().toString());
        assertEquals(Utils.decimalFormat(32), ((TextView) dialog.findViewById(R.id.totaleIvaFattura)).getText().toString());
        // One list row for each VAT rate: two rates, two rows.
        assertEquals(2, ((ListView) dialog.findViewById(R.id.listViewIvaFattura)).getAdapter().getCount());
        assertEquals("Rimessa diretta", ((TextView) dialog.findViewById(R.id.pagamentoFattura)).getText().toString());
    }
}
