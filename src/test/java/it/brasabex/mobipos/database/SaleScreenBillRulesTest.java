/*
 * Drives the shared DBHandler through sync-file imports and bill queries to check two things: how
 * a composed menu's sections are read back, and how a bill is repriced when it moves to another
 * price list. The helper prodotti seeds four products and the price-list prices of product 51.
 * Each test then imports more files or adds bill lines on top of that. Bill lines come from linea,
 * whose fixed constructor values 8 and 2 match the first two arguments of every bill query in the
 * test. tearDown hands the handler back through SyncControllerTest.resetDBHandler after each test.
 */
package it.brasabex.mobipos.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import it.brasabex.mobipos.controllers.SyncControllerTest;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.products.menu.MenuComposizioneGuidata;
import it.brasabex.mobipos.models.products.menu.Sezione;

/**
 * The rules of a bill on the sale screen: a composed menu offers its sections' products and
 * extras as the sync files give them; a bill moved to a room of another price list is priced
 * again there; the rounding line comes off the bill.
 */
@RunWith(RobolectricTestRunner.class)
public class SaleScreenBillRulesTest {

    /**
     * One handler per test object, taken from the Robolectric application context; every import
     * and query below goes through it.
     */
    private final DBHandler db = DBHandler.getInstance(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() throws Exception {
        SyncControllerTest.resetDBHandler();
    }

    private void prodotti() throws Exception {
        // Product 50 is flagged as the menu for the first test. Product 51 is the only one with
        // prices, 4.0 in list 1 and 5.0 in list 2, which the second test's repriced total depends
        // on.
        db.importSyncFile("prodotti.json", "[{\"id\":50,\"codice\":\"MEN\",\"descrizione\":\"MENU PRANZO\",\"is_menu\":1},"
                + "{\"id\":51,\"codice\":\"PAS\",\"descrizione\":\"PASTA\"},{\"id\":52,\"codice\":\"RIS\",\"descrizione\":\"RISOTTO\"},"
                + "{\"id\":53,\"codice\":\"PAR\",\"descrizione\":\"PARMIGIANO\"}]");
        db.importSyncFile("prezzi.json", "[{\"id\":1,\"id_prodotto\":51,\"id_listino\":1,\"prezzo\":4.0},{\"id\":2,\"id_prodotto\":51,\"id_listino\":2,\"prezzo\":5.0}]");
    }

    @Test
    public void aComposedMenuOffersItsSectionsProductsAndExtras() throws Exception {
        prodotti();
        // tipo_menu 1 on product 50 is what the first assertion expects to yield a
        // guided-composition menu.
        db.importSyncFile("prodotti_menu.json", "[{\"id\":50,\"tipo_menu\":1,\"multimax\":0}]");
        db.importSyncFile("sezioni_menu.json", "[{\"id\":7,\"id_menu\":50,\"descrizione\":\"PRIMI\",\"ordinamento\":1}]");
        // The third row carries its own price 1.5 and the extra flag, so it is expected under
        // getProdottiExtra rather than among the section's two ordinary products.
        db.importSyncFile("sezioni_prodotti_menu.json", "[{\"id\":1,\"id_menu\":50,\"id_sezione\":7,\"id_prodotto\":51},{\"id\":2,\"id_menu\":50,\"id_sezione\":7,\"id_prodotto\":52},"
                + "{\"id\":3,\"id_menu\":50,\"id_sezione\":7,\"id_prodotto\":53,\"prezzo\":1.5,\"extra\":1}]");

        assertTrue(db.getProductById(50, 0, 1).getMenu() instanceof MenuComposizioneGuidata);
        ArrayList<Sezione> sezioni = db.getSezioniMenu(50, 1);
        assertEquals(1, sezioni.size());
        assertEquals("PRIMI", sezioni.get(0).getDescrizione());
        assertEquals(2, sezioni.get(0).getProdotti().size());
        assertEquals("PARMIGIANO", sezioni.get(0).getProdottiExtra().get(0).getProdotto().getDescrizione());
        assertEquals(1.5, sezioni.get(0).getProdottiExtra().get(0).getPrezzo(), 0.001);
    }

    @Test
    public void aBillMovedToAnotherPriceListIsPricedThereAndLosesItsRounding() throws Exception {
        prodotti();
        // Two portions of product 51 at the list-1 price of 4.0, followed by an SC line with no
        // product and -0.5, which the test treats as the rounding line.
        db.newMovimentoRisto(linea(51, "P", 2, 4.0));
        db.newMovimentoRisto(linea(-1, "SC", 1, -0.5));
        // The lines are priced on list 1 while the check names list 2, so they count as different.
        assertTrue(db.checkDifferentListinoMovRisto(8, 2, 1, 2));

        db.updateListinoMovimenti(8, 2, 1, 2);
        assertFalse(db.checkDifferentListinoMovRisto(8, 2, 1, 2));
        // The first call finds and removes the rounding line; the second finds none, so it is
        // removed exactly once.
        assertTrue(db.checkAndDeleteMovimentoRistoArrotondamento(8, 2, 1));
        assertFalse(db.checkAndDeleteMovimentoRistoArrotondamento(8, 2, 1));
        // 2 × 5.0 at the list-2 price gives 10.0 with the -0.5 rounding gone; had the rounding
        // stayed, the total would be 9.5.
        assertEquals(10.0, db.getTotaleTavolo(8, 2, 1), 0.001);
    }

    /**
     * The line total is qty × prezzo, for example 2 × 4.0 = 8.0.
     */
    private static MovimentoRisto linea(long idProdotto, String tipo, double qty, double prezzo) {
        return new MovimentoRisto(idProdotto, 1, 0, 1, 4, 0, 0, 0, 8, 2, tipo, "X", "X", "", "", 0, qty, prezzo, prezzo, qty * prezzo,
                "", "", "", 1, 1, 0, 0, 0, 0, "", 0, "", 0, 0, 0, false, 0);
    }
}
