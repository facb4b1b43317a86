/*
 * Builds tables in rooms 2 and 3, adds a line to a table's first bill, and drives the rooms-map
 * operations on them. These are the state filter, moving a table, joining and emptying a pair, and
 * rebuilding room 2 from the JSON another till would receive. Results are read back through
 * getTavoloById, getTavoliByIdSala, containsMovements and getMovimentBy, and the handler is reset
 * after each test.
 */
package it.brasabex.mobipos.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.brasabex.mobipos.controllers.SaleController;
import it.brasabex.mobipos.controllers.SyncControllerTest;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.tavoli.Tavolo;

/**
 * What the rooms map does with the tables' bills: their state shown, a table moved, a joined pair emptied, and a room's
 * bills and lines taken from another till over the sale socket.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomsMapDataTest {

    /**
     * Each test instance takes the handler from getInstance.
     */
    private final DBHandler db = DBHandler.getInstance(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() throws Exception {
        SyncControllerTest.resetDBHandler();
    }

    private Tavolo tavolo(int id, int idSala) {
        // Created and read back, so the returned table holds its stored state.
        db.newTavolo(new Tavolo(id, "Tavolo " + id, 0, 0, idSala, 1, 0, 0, 0, 0, 0));
        return db.getTavoloById(id);
    }

    /** A line on the table's first bill, opened as the sale screen opens it. */
    private void linea(Tavolo t, long idProdotto) {
        // Bill 1 is marked state 1 before the line goes on it.
        db.updateStatoTavolo(1, t.getId(), 1);
        db.newMovimentoRisto(new MovimentoRisto(idProdotto, 1, 0, 1, 4, 0, 0, 0, t.getId(), t.getIdSala(), "P", "X", "X", "", "", 0, 1, 5, 5, 5,
                "", "", "", 1, 1, 0, 0, 0, 0, "", 0, "", 0, 0, 0, false, 0));
    }

    @Test
    public void roomsMapShowsATableInTheStateOfItsBillAndFiltersByIt() {
        tavolo(8, 2);
        tavolo(9, 2);
        // Bill 1 of table 9 takes state 2; table 8 stays at 0.
        db.updateStatoTavolo(2, 9, 1);

        // -1 applies no state filter, so both tables come back; index 1 is table 9 in state 2.
        assertEquals(2, db.getTavoliByIdSala(2, -1).size());
        assertEquals(2, db.getTavoliByIdSala(2, -1).get(1).getStato());
        // Filter 2 gives only table 9, and filter 0 gives only table 8.
        assertEquals(9, db.getTavoliByIdSala(2, 2).get(0).getId());
        assertEquals(8, db.getTavoliByIdSala(2, 0).get(0).getId());
        assertEquals(1, db.getTavoliByIdSala(2, 0).size());
    }

    @Test
    public void movedTableTakesTheBillCoversAndBookingAndTheSourceIsFree() {
        Tavolo t8 = tavolo(8, 2);
        tavolo(9, 2);
        linea(t8, 10);
        // Bill 1 of table 8 gets 3 covers.
        db.updateCopertiTavolo(8, 1, 3, 6.0);
        // Booking 77 goes on bill 1 of table 8.
        db.insertConti(8, 1, 77);

        // The line, the 3 covers and booking 77 all move to table 9, leaving table 8 with no
        // bills.
        assertTrue(db.spostaTavolo(db.getTavoloById(8), db.getTavoloById(9)));

        Tavolo t9 = db.getTavoloById(9);
        assertTrue(db.containsMovements(9, 2, 1));
        assertFalse(db.containsMovements(8, 2, 1));
        assertEquals(3, t9.getContoSelected().getCoperti());
        assertEquals(77, t9.currentBooking());
        assertTrue(db.checkBookingIsOnTavolo(77));
        assertTrue(db.getTavoloById(8).getConti().isEmpty());
    }

    @Test
    public void joinedTablesAreEmptiedAndUnjoinedTogether() {
        Tavolo t8 = tavolo(8, 2);
        Tavolo t9 = tavolo(9, 2);
        linea(t8, 10);
        linea(t9, 11);
        // Table 8 points at 9 as destination, and 9 at 8 as source.
        assertTrue(db.unisciTavoli(t8, t9, 0));
        assertEquals(9, db.getTavoloById(8).getIdUnitoDestinatario());
        assertEquals(8, db.getTavoloById(9).getIdUnitoSorgente());

        // Empties both tables' lines and clears both join links.
        assertTrue(db.svuotaTavoloAndSetLiberoUnito(9, 8, 2, true));
        assertFalse(db.containsMovements(8, 2, 1));
        assertFalse(db.containsMovements(9, 2, 1));
        assertEquals(0, db.getTavoloById(8).getIdUnitoDestinatario());
        assertEquals(0, db.getTavoloById(9).getIdUnitoSorgente());
    }

    @Test
    public void roomTakenFromAnotherTillReplacesThatRoomOnly() throws Exception {
        Tavolo t8 = tavolo(8, 2);
        Tavolo t20 = tavolo(20, 3);
        linea(t8, 10);
        db.updateCopertiTavolo(8, 1, 2, 4.0);
        // Snapshot of room 2 taken while table 8 holds product 10 and 2 covers.
        JSONObject answer = SaleController.getAllMovTavoliBySala(new JSONObject().put("idSala", 2), db);

        // Local changes after the snapshot: table 8 emptied and given product 99, and room 3's
        // table 20 given product 30.
        db.svuotaTavoloAndSetLibero(8, 2, true, 1);
        linea(t8, 99);
        linea(t20, 30);
        // Replaying the snapshot restores table 8 to product 10 alone with 2 covers, while room
        // 3's line stays untouched.
        SaleController.resynMovimenti(answer, db);
        SaleController.resynTavoliConti(answer, db);

        assertEquals(10, db.getMovimentBy(8, 2, 1).toValueList().get(0).getIdProdotto());
        assertEquals(1, db.getMovimentBy(8, 2, 1).toValueList().size());
        assertEquals(2, db.getTavoloById(8).getContoSelected().getCoperti());
        assertEquals(30, db.getMovimentBy(20, 3, 1).toValueList().get(0).getIdProdotto());
    }
}
