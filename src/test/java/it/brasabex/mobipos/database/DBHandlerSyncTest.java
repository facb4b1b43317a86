/*
 * Walks the cloud sync data and the till's own records through the getters the screens use.
 * importSyncFile takes a file name and its JSON text and returns the rows handled, or -1 for a
 * name it does not know. A row missing a required key aborts the whole file. Later tests lock and
 * free a table's bill, store a sale with rows and payments then send and delete it, and pay a
 * table's lines in parts.
 */
package it.brasabex.mobipos.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.robolectric.RuntimeEnvironment;

import it.brasabex.mobipos.evalue.FilterMovTavolo;
import it.brasabex.mobipos.models.Listino;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanFidelity;
import it.brasabex.mobipos.models.vendite.VenbanPayment;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.utils.TreeNode;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBHandlerSyncTest {

    /**
     * Each test fetches the handler from the Robolectric application through getInstance.
     */
    private DBHandler db() {
        return DBHandler.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void syncFilesLoadAndReadBackThroughTheScreensGetters() throws Exception {
        DBHandler db = db();
        // Both table rows load, so the count is 2.
        assertEquals(2, db.importSyncFile("tavoli.json",
                "[{\"id\":1,\"descrizione\":\"T1\",\"forma\":0,\"id_sala\":3,\"ordinamento\":2},"
                        + "{\"id\":2,\"descrizione\":\"T2\",\"forma\":0,\"id_sala\":3,\"ordinamento\":1,\"id_zona\":5}]"));
        assertEquals(1, db.importSyncFile("listini.json",
                "[{\"id\":7,\"descrizione\":\"Base\",\"sconto1\":10,\"sconto2\":0,\"sconto3\":0,\"sconto4\":0,\"ivato\":1,\"decimali\":2,\"id_valuta\":1}]"));

        assertEquals(1, db.importSyncFile("sale.json",
                "[{\"id\":3,\"descrizione\":\"Sala\",\"id_punto_vendita\":1,\"coperto\":2,\"coperto_obbligatorio\":1}]"));

        // Rooms are read by point of sale id 1; coperto_obbligatorio 1 reads back as true.
        assertEquals("Sala", db.getAllSale(1).get(0).getDescrizione());
        assertTrue(db.getAllSale(1).get(0).getCopertoObbligatorio());
        ArrayList<Tavolo> tavoli = db.getTavoliByIdSala(3);
        // Tables come back ordered by ordinamento: T2 (1) before T1 (2). Only T2 carries id_zona
        // 5.
        assertEquals(Arrays.asList("T2", "T1"), Arrays.asList(tavoli.get(0).getDescrizione(), tavoli.get(1).getDescrizione()));
        assertEquals(5, tavoli.get(0).getIdZona());
        // a table new to the till starts free with one bill
        assertEquals(1, db.getTavoloById(1).getnConto());
        Listino listino = db.getListinoById(7);
        assertEquals("Base", listino.getDescrizione());
        // The list's sconto1 of 10 reads back as 10.0.
        assertEquals(10.0, listino.getSconto1(), 0);
        assertEquals(1, db.importSyncFile("cassieri.json",
                "[{\"id\":4,\"nominativo\":\"Anna\",\"password\":\"1234\",\"scontoRigo\":true,\"opAnnullaComanda\":1}]"));
        // the login looks the cashier up by the PIN typed
        assertEquals("Anna", db.getCassiereSync(0, "1234", false).getNominativo());
        // The same cashier is found by id 4 when the PIN is null.
        assertTrue(db.getCassiereSync(4, null, false).getScontoRigo());
        // An unknown PIN gives null rather than a cashier.
        assertNull(db.getCassiereSync(0, "9999", false));
        // Product 5 gets price 1.2 in list 7 and barcode 800123; the lookups below pass list 7 to
        // get that price.
        db.importSyncFile("prodotti.json", "[{\"id\":5,\"codice\":\"CAF\",\"descrizione\":\"Caffe\",\"id_iva\":1,\"id_raggruppamento_pulsante\":2}]");
        db.importSyncFile("prezzi.json", "[{\"id\":1,\"id_prodotto\":5,\"id_listino\":7,\"prezzo\":1.2}]");
        db.importSyncFile("barcode.json", "[{\"id\":1,\"id_prodotto\":5,\"barcode\":\"800123\"}]");
        // the sale screen finds the product by its barcode or code, priced in the list in use
        assertEquals(1.2, db.getProductByBarcodeOrCodart("800123", 0, 7, false).getPrice(), 0);
        // Code CAF finds the same product 5.
        assertEquals(5, db.getProductByBarcodeOrCodart("CAF", 0, 7, false).getId());
        // Category 2 matches the product's id_raggruppamento_pulsante.
        assertEquals("Caffe", db.getProductsByCategory(2, 0, "", 7).get(0).getDescrizione());
        // a later sync removes the rows the cloud deleted
        assertEquals(1, db.importSyncFile("deleted_prodotti.json", "[5]"));
        assertNull(db.getProductById(5, 0, 7));
        // An unknown file name returns -1 even with an empty array.
        assertEquals(-1, db.importSyncFile("sconosciuto.json", "[]"));
    }

    @Test
    public void aRowMissingARequiredKeyLeavesTheTableAsItWas() throws Exception {
        DBHandler db = db();
        try {
            // The first row is complete. The second lacks descrizione, so reading it throws the
            // NullPointerException out of importSyncFile.
            db.importSyncFile("tavoli.json", "[{\"id\":9,\"descrizione\":\"T9\",\"forma\":0,\"id_sala\":4,\"ordinamento\":1},"
                    + "{\"id\":10,\"forma\":0,\"id_sala\":4,\"ordinamento\":2}]");
            fail("a row without descrizione is refused");
        } catch (NullPointerException expected) {
            // the mapping reads the missing key
        }
        // T9, though read first, is not kept: the file loads whole or not at all.
        assertNull(db.getTavoloById(9));
    }

    @Test
    public void aBillIsTakenLockedAndFreedAtTheNextLogin() throws Exception {
        DBHandler db = db();
        db.importSyncFile("tavoli.json", "[{\"id\":20,\"descrizione\":\"T20\",\"forma\":0,\"id_sala\":6,\"ordinamento\":1}]");
        Tavolo tavolo = db.getTavoloById(20);
        assertFalse(db.getOccupatoByTavoloSalaAndConto(20, 6, 1));
        // Arguments are state, table and bill; state 1 marks bill 1 of table 20 taken.
        db.updateStatoTavolo(1, 20, 1);
        tavolo.setLockedCurrentConto(true);
        db.updateLockedTavolo(tavolo);
        assertTrue(db.getOccupatoByTavoloSalaAndConto(20, 6, 1));
        assertTrue(db.getTavoloById(20).getContoSelected().isLocked());
        // clearLockedTavoli unlocks the bill without any table argument.
        db.clearLockedTavoli();
        assertFalse(db.getTavoloById(20).getContoSelected().isLocked());
    }

    @Test
    public void aSaleWithRowsAndPaymentsIsSavedAndReadBack() throws Exception {
        DBHandler db = db();
        // The sale below is stored with this number, and the value read afterwards is one higher.
        int numero = db.getLastVenbanNumber();
        // 12.5 cash plus 7.5 card make the total of 20, matching the sale's two amount fields and
        // its totale.
        ArrayList<VenbanPayment> payments = new ArrayList<>(Arrays.asList(
                new VenbanPayment(0, 0, "CONTANTI", 12.5, 1, "CONTANTI", 0, 1, 0, 1),
                new VenbanPayment(0, 0, "CARTA", 7.5, 2, "CARTE", 0, 1, 0, 2)));
        Venban venban = new Venban(0L, 1, 1, numero, 1, 12.5, 7.5, 0, 0, 0, 0, 4, "2026-01-10", "2026-01-10", "2026-01-10", 3, 20, 0, 1, 0,
                "SC", "", 20, 0, 0, 2, 3, 8, 0, 0, 0, "", 0, 0, "", 0, 0, payments, 0, 0L, false, 0L, "", "", new VenbanFidelity(5, "C5", 2, 0),
                0L, 0, 0);
        long id = db.newVenban(venban);
        // Rows: pizza 2 x 8 = 16, its variant 2 x 1 = 2, water 1 x 2 = 2, summing to 20.
        // pizza.getId() is read after the insert, so newVenbanRowAndUpdateRef must set the new id
        // on the object; otherwise the variant would carry riferimento 0 and sit at the top level.
        VenbanRow pizza = row(id, "P", 0, "PIZZA", 2, 8);
        db.newVenbanRowAndUpdateRef(pizza);
        db.newVenbanRowAndUpdateRef(row(id, "V", pizza.getId(), "+ BUFALA", 2, 1));
        db.newVenbanRowAndUpdateRef(row(id, "P", 0, "ACQUA", 1, 2));

        Venban read = db.getVenbanByIdVenban(id);
        assertEquals(numero + 1, db.getLastVenbanNumber());
        assertEquals(20.0, read.getTotale(), 0);
        assertEquals(3, read.getIdSala());
        assertEquals(5, read.getVenbanFidelity().getIdFidelity());
        assertEquals(2, read.getPagamentiPersonalizzati().size());
        assertEquals("CARTE", read.getPagamentiPersonalizzati().get(1).getFormaPagamentoPrimaria());
        // the variant hangs under the row it modifies
        TreeNode<VenbanRow> rows = db.getVenbanRowsBy(id);
        // Two top-level rows (pizza and water), with the variant as the pizza's only child.
        assertEquals(2, rows.getChildren().size());
        assertEquals("+ BUFALA", rows.getChildren().get(0).getChildren().get(0).getValue().getDescrizioneProdotto());
        assertEquals(3, rows.toValueList().size());
        // The sale just stored is the last printable one.
        assertEquals(read.getId(), db.getLastVenbanPrintable().getId());
        // once completed, the sale goes to the cloud with its rows until the cloud has it
        read.setCompleted(true);
        db.updateVenbanById(read);
        JSONArray daInviare = db.getVenbanToTransmitt(null);
        // The sent sale carries all three rows under "rows".
        assertEquals(3, daInviare.getJSONObject(0).getJSONArray("rows").length());
        // Marking the sent array synchronized empties the queue.
        assertTrue(db.updateVenbanJustSyncronized(daInviare));
        assertEquals(0, db.getVenbanToTransmitt(null).length());

        // Deleting the sale also removes its rows, as checkIfNoRowVenban confirms.
        db.deleteVenbanById(read, "test", null);
        assertNull(db.getVenbanByIdVenban(id));
        assertTrue(db.checkIfNoRowVenban(id));
    }

    @Test
    public void aTableBillIsPaidInPartsAndEmptiedByTheSale() throws Exception {
        DBHandler db = db();
        db.importSyncFile("tavoli.json", "[{\"id\":30,\"descrizione\":\"T30\",\"forma\":0,\"id_sala\":7,\"ordinamento\":1}]");
        Tavolo tavolo = db.getTavoloById(30);
        // Lines on table 30, room 7, current bill: pizza 8 in course 1 with its variant 1, and
        // water 2 in course 2, for 11 in all. pizza.getId() is read after the insert for the
        // variant's link.
        MovimentoRisto pizza = linea(tavolo, "P", 0, 1, 8);
        db.newMovimentoRisto(pizza);
        db.newMovimentoRisto(linea(tavolo, "V", pizza.getId(), 1, 1));
        db.newMovimentoRisto(linea(tavolo, "P", 0, 2, 2));
        // The variant hangs under the pizza, so only two top-level lines.
        assertEquals(2, db.getMovimentBy(tavolo).getChildren().size());
        assertEquals(11.0, db.getTotaleTavolo(30, 7, tavolo.getnConto(), FilterMovTavolo.ALL), 0);
        assertEquals(2, db.getMaxTurnoByTavoloAndSalaAndNConto(tavolo));
        // the pizza with its variant goes in the part being paid; the sale takes only that part
        db.updateInContoMovimentoRistoById(pizza, true);
        assertEquals(9.0, db.getTotaleTavolo(30, 7, tavolo.getnConto(), FilterMovTavolo.INCONTO), 0);
        db.checkStatoTavolo(tavolo, false, false);
        // With true only the in-bill lines are erased, leaving 11 - 9 = 2.
        assertTrue(db.ereaseMovimentiRistoFromTavoloAndSala(30, 7, tavolo.getnConto(), true));
        assertEquals(2.0, db.getTotaleTavolo(30, 7, tavolo.getnConto(), FilterMovTavolo.ALL), 0);
        // the course left is numbered again from 1
        db.ordinaTurni(tavolo);
        // The water, once in course 2, is now course 1.
        assertEquals(1, db.getMaxTurnoByTavoloAndSalaAndNConto(tavolo));
        // The table stays taken while a line remains.
        assertTrue(db.getOccupatoByTavoloSalaAndConto(30, 7, tavolo.getnConto()));
        // the last part paid leaves the table free
        assertTrue(db.ereaseMovimentiRistoFromTavoloAndSala(30, 7, tavolo.getnConto(), true));
        assertFalse(db.getOccupatoByTavoloSalaAndConto(30, 7, tavolo.getnConto()));
    }

    /**
     * Line of quantity 1 on the table's room and current bill, so its total equals the price.
     */
    private static MovimentoRisto linea(Tavolo t, String tipo, long riferimento, int turno, double prezzo) {
        return new MovimentoRisto(1, 1, 0, 1, 4, 0, riferimento, 0, t.getId(), t.getIdSala(), tipo, "X", "X", "", "", 0, 1, prezzo, prezzo, prezzo,
                "", "", "", t.getnConto(), turno, 0, 0, 0, 0, "", 0, "", 0, 0, 0, false, 0);
    }

    /**
     * Sale row for the given sale, with total qty * prezzo and riferimento linking a variant to
     * its row.
     */
    private static VenbanRow row(long idVenban, String tipo, long riferimento, String descrizione, double qty, double prezzo) {
        return new VenbanRow(0, idVenban, tipo, 1, 1, 0, 1, 0, 4, "", "", "2026-01-10", "2026-01-10", 0, qty, prezzo, prezzo, qty * prezzo,
                descrizione, descrizione, riferimento, 0, 0, 0, 0, "", 0, "", 0, 0, 0, 0, false, 0);
    }
}
