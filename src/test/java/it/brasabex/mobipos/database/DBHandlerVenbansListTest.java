/*
 * Stores sales of two days and two movement types, then reads the sales list from getAllVenbans
 * with and without a filter. A second test marks a sale ready to send with raw SQL, adds a bare
 * row, and rebuilds it from the send JSON through MobiposController.getVenbanCliente. The rebuilt
 * result is a list of expandable items, each holding a sale and its rows.
 */
package it.brasabex.mobipos.database;

import static org.junit.Assert.assertEquals;

import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.models.ItemListExpadable;
import it.brasabex.mobipos.models.filters.FilterItemMovimentiCassa;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanFidelity;
import it.brasabex.mobipos.models.vendite.VenbanRow;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The sales list pages the sales newest first, narrowed by the filter; a customer's receipts
 * come back from the cloud in the form the till sent them.
 */
@RunWith(RobolectricTestRunner.class)
public class DBHandlerVenbansListTest {

    /**
     * Sale for cashier 1 with the given timestamp, total and movement type, marked synced.
     */
    private static Venban venban(String data, double totale, String tipoMovimento) {
        return new Venban(0L, 1, 1, 1, 1, totale, 0, 0, 0, 0, 0, 1, data, data, data, 2, totale, 0, 1, 0,
                tipoMovimento, "", totale, 0, 0, 0, 0, 0, 0, 1, 1, "", 0, 0, "", 0, 0, new ArrayList<>(), 0, 0L, false, 0L, "", "",
                new VenbanFidelity(0, "", 0, 0), 0L, 0, 0);
    }

    @Test
    public void listFiltersByDayAndTypeNewestFirst() {
        DBHandler db = DBHandler.getInstance(RuntimeEnvironment.getApplication());
        db.newVenban(venban("2026-03-02 09:15:00", 10, "SC"));
        db.newVenban(venban("2026-03-02 10:15:00", 20, "PR"));
        db.newVenban(venban("2026-03-02 11:15:00", 30, "SC"));
        db.newVenban(venban("2026-03-03 09:15:00", 40, "SC"));

        // With first argument 0 all four come back, newest first, so the later day's 40 is at
        // index 0.
        ArrayList<Venban> all = db.getAllVenbans(0, null, false);
        assertEquals(4, all.size());
        assertEquals(40, all.get(0).getTotale(), 0.001);
        // With first argument 1 the list holds three of the four sales.
        assertEquals(3, db.getAllVenbans(1, null, false).size());

        // The filter with that day and last argument 1 keeps the day's two SC sales, dropping the
        // PR of 20 and the other day's 40. The 11:15 sale of 30 comes before the 09:15 sale of 10.
        ArrayList<Venban> sc = db.getAllVenbans(0, new FilterItemMovimentiCassa("", "", "", "2026-03-02", 1), false);
        assertEquals(2, sc.size());
        assertEquals(30, sc.get(0).getTotale(), 0.001);
        assertEquals(10, sc.get(1).getTotale(), 0.001);
    }

    @Test
    public void receiptsSentToTheCloudReadBackWithTheirRows() throws Exception {
        DBHandler db = DBHandler.getInstance(RuntimeEnvironment.getApplication());
        long id = db.newVenban(venban("2026-03-02 09:15:00", 12.5, "SC"));
        // No WHERE clause: every stored sale becomes completed and unsent, which is what
        // getVenbanToTransmitt picks up.
        db.getWritableDatabase().execSQL("UPDATE " + it.brasabex.mobipos.database.vendite.VenbanTable.TABLE_NAME + " SET "
                + it.brasabex.mobipos.database.vendite.VenbanTable.CL_COMPLETED + " = 1, " + it.brasabex.mobipos.database.vendite.VenbanTable.CL_SYNC + " = 0");
        // A bare row with only the sale id and a total of 12.5, inserted straight into the rows
        // table.
        db.getWritableDatabase().execSQL("INSERT INTO " + it.brasabex.mobipos.database.vendite.VenbanRowsTable.TABLE_NAME + " ("
                + it.brasabex.mobipos.database.vendite.VenbanRowsTable.CL_ID_VENBAN + ", "
                + it.brasabex.mobipos.database.vendite.VenbanRowsTable.CL_TOTALE + ") VALUES (?, 12.5)", new Object[]{id});

        // The send JSON is read back into one item: the sale as main item and its single row as a
        // child.
        ArrayList<ItemListExpadable<Venban, VenbanRow>> ricevute = MobiposController.getVenbanCliente(db.getVenbanToTransmitt(null));
        assertEquals(1, ricevute.size());
        assertEquals(12.5, ricevute.get(0).getMainItem().getTotale(), 0.001);
        assertEquals(1, ricevute.get(0).getListOfItem().size());
        assertEquals(12.5, ricevute.get(0).getListOfItem().get(0).getTotale(), 0.001);
    }
}
