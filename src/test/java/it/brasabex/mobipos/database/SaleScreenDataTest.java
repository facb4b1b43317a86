/*
 * Checks two sale-screen lookups on the shared DBHandler. The first is which function keys a
 * cashier gets from the imported file. The second is which lines of a printed bill can be unlocked
 * for a chosen kitchen printer. Both tests seed data with importSyncFile, add bill lines from
 * linea where needed and then call the query methods.
 */
package it.brasabex.mobipos.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.StpComanda;
import it.brasabex.mobipos.models.users.TastoFunzione;

@RunWith(RobolectricTestRunner.class)
public class SaleScreenDataTest {

    private final DBHandler db = DBHandler.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void theCashiersFunctionKeysComeFromTheSyncFile() throws Exception {
        // Cashier 4 owns only the MANCE key; SCARTO belongs to cashier 5, so the check for cashier
        // 4 must refuse it.
        db.importSyncFile("tasti_funzioni.json", "[{\"id\":1,\"id_cassiere\":4,\"descrizione\":\"Mance\",\"operazione\":\"MANCE\"},"
                + "{\"id\":2,\"id_cassiere\":5,\"descrizione\":\"Scarto\",\"operazione\":\"SCARTO\"}]");
        assertEquals("Mance", db.getTastiFunzioniCassiere(4).get(0).getDescrizione());
        assertTrue(db.checkCassiereHaveTasto(TastoFunzione.Operazione.MANCE, 4));
        assertFalse(db.checkCassiereHaveTasto(TastoFunzione.Operazione.SCARTO, 4));
    }

    @Test
    public void printedLinesAreUnlockedOnlyForTheChosenPrintersProducts() throws Exception {
        // Two printers on till 1; stp_prodotti routes product 10 to printer 1 and product 20 to
        // printer 2.
        db.importSyncFile("stp_comande.json", "[{\"id\":1,\"id_punto_cassa\":1,\"modello\":2,\"ip_address\":\"127.0.0.1\"},"
                + "{\"id\":2,\"id_punto_cassa\":1,\"modello\":2,\"ip_address\":\"127.0.0.1\"}]");
        db.importSyncFile("stp_prodotti.json", "[{\"id\":1,\"id_prodotto\":10,\"id_stp\":1},{\"id\":2,\"id_prodotto\":20,\"id_stp\":2}]");
        db.newMovimentoRisto(linea(10));
        db.newMovimentoRisto(linea(20));
        // Once the bill's lines are marked as printed, the next assertion expects nothing left to
        // print.
        db.updateStampatoComandaByTavoloAndSala(8, 2, 1, true);
        assertFalse(db.thereAreMovimentiRistoByTavoloAndSalaToPrint(8, 2, 1));

        // Only printer 2 is chosen, so the unlock should reach only product 20's line.
        ArrayList<StpComanda> cucina = db.getStpComande(new ArrayList<>(java.util.Collections.singletonList(2)), 1);
        // Unlocking for printer 2 returns 0, and afterwards printer 2 is the only one listed for
        // the bill.
        assertEquals(0, db.sbloccaComanda(8, 2, 1, cucina, new ArrayList<>(), 0));
        assertEquals(java.util.Collections.singletonList(2), db.getIdSTPComande(8, 2, 1));
        // the printer already done by its zone is left out
        assertEquals(-4, db.sbloccaComanda(8, 2, 1, cucina, new ArrayList<>(java.util.Collections.singletonList(2L)), 0));
    }

    /**
     * Quantity 1 at price 5 gives total 5. The fixed values 8 and 2 match the table arguments of
     * the queries above.
     */
    private static MovimentoRisto linea(long idProdotto) {
        return new MovimentoRisto(idProdotto, 1, 0, 1, 4, 0, 0, 0, 8, 2, "P", "X", "X", "", "", 0, 1, 5, 5, 5,
                "", "", "", 1, 1, 0, 0, 0, 0, "", 0, "", 0, 0, 0, false, 0);
    }
}
