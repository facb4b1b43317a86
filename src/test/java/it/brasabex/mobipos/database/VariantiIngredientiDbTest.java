/*
 * Imports three variants, their links to products with a kind, and one price-list price, then
 * reads the variants of product 7 under list 2 and list 1. Variant 3 is linked only to product 8,
 * so it must not appear. The expected order puts Cipolla before Mozzarella.
 */
package it.brasabex.mobipos.database;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import it.brasabex.mobipos.evalue.ExtraType;
import it.brasabex.mobipos.models.extra.VariantiIngredienti;

/**
 * The variants the sale screen offers for a product: only those the sync links to it, with the
 * link's kind, at the price list's price where one is set.
 */
@RunWith(RobolectricTestRunner.class)
public class VariantiIngredientiDbTest {

    @Test
    public void aProductOffersItsLinkedVariantsAtThePriceListsPrice() throws Exception {
        DBHandler db = DBHandler.getInstance(RuntimeEnvironment.getApplication());
        db.importSyncFile("varianti.json", "[{\"id\":1,\"descrizione\":\"Mozzarella\",\"id_categoria\":0},"
                + "{\"id\":2,\"descrizione\":\"Cipolla\",\"id_categoria\":0},{\"id\":3,\"descrizione\":\"Panna\",\"id_categoria\":0}]");
        // As the assertions below expect, tipo 1 comes back as VARIANTE and tipo 2 as INGREDIENTE.
        db.importSyncFile("varianti_prodotti.json", "[{\"id_variante\":1,\"id_prodotto\":7,\"tipo\":1},"
                + "{\"id_variante\":2,\"id_prodotto\":7,\"tipo\":2},{\"id_variante\":3,\"id_prodotto\":8,\"tipo\":1}]");
        // Only variant 1 has a price, and only in list 2.
        db.importSyncFile("varianti_prezzi.json", "[{\"id_variante\":1,\"id_listino\":2,\"importo\":1.5}]");

        ArrayList<VariantiIngredienti> inListino2 = db.getVariantiIngredienti(7, 2);
        assertEquals(2, inListino2.size());
        assertEquals("Cipolla", inListino2.get(0).getDescrizione());
        assertEquals(ExtraType.INGREDIENTE, inListino2.get(0).getType());
        assertEquals("Mozzarella", inListino2.get(1).getDescrizione());
        assertEquals(ExtraType.VARIANTE, inListino2.get(1).getType());
        assertEquals(1.5, inListino2.get(1).getImporto(), 0.001);

        // Mozzarella, at index 1, has no price row for list 1, so its amount reads 0.
        assertEquals(0, db.getVariantiIngredienti(7, 1).get(1).getImporto(), 0.001);
    }
}
