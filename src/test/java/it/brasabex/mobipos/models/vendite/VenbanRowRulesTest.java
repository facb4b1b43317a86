/*
 * Checks the derived amounts and type flags of VenbanRow on rows built by one helper, which varies
 * only the row type, quantity, price and total.
 */
package it.brasabex.mobipos.models.vendite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VenbanRowRulesTest {

    /**
     * The same price is passed in both price positions, and every other argument is fixed, so only
     * these four inputs differ between rows.
     */
    private static VenbanRow row(String tipo, double qty, double prezzo, double totale) {
        return new VenbanRow(0, 1, tipo, 5, 2, 0, 1, 0, 3, "", "", "", "", 0, qty, prezzo, prezzo, totale, "Pane", "PANE",
                0, 0, 0, 0, 0, "", 0, "", 0, 0, 0, 0, false, 0);
    }

    @Test
    public void discountsAndFiscalAmountsOfALine() {
        VenbanRow pieces = row("P", 3, 2.50, 6.75);
        // The discount is quantity × price minus total: 3 × 2.50 = 7.50, and 7.50 − 6.75 = 0.75.
        assertEquals(0.75, pieces.getTotaleSconto(), 1e-9);
        assertEquals(3, pieces.getQtyFixFiscal(), 0);
        assertEquals(2.50, pieces.getRowPrezzoFixFiscal(), 0);
        assertEquals("3", pieces.getQtyToPrint());
        // a weighed line goes to the printer as one piece at its total
        VenbanRow weighed = row("P", 0.455, 12.0, 5.46);
        // A fractional quantity such as 0.455 becomes 1 for the fiscal printer, and its price
        // becomes the row total of 5.46. The printed quantity keeps the decimals and uses a comma
        // separator.
        assertEquals(1, weighed.getQtyFixFiscal(), 0);
        assertEquals(5.46, weighed.getRowPrezzoFixFiscal(), 0);
        assertEquals("0,455", weighed.getQtyToPrint());
    }

    @Test
    public void onlyProductRowsCountAsSoldAndModifiersFollowTheirRow() {
        assertTrue(row("P", 1, 1, 1).isRowVendita());
        VenbanRow variante = row("V", 1, 0.5, 0.5);
        assertFalse(variante.isRowVendita());
        assertTrue(variante.isModifierType());
        assertTrue(variante.isRowUpdateRif());
        // "MN" is not a modifier type, unlike "V".
        assertFalse(row("MN", 1, 1, 1).isModifierType());
    }
}
