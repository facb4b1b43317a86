/*
 * Builds bill lines and sale rows with helpers that fill the long positional constructors, then
 * checks the totals and row counts read back. The bill lines sit on table 7, room 2, bill 1, and
 * the sale rows on sale 99. Each test takes the handler from getInstance with the Robolectric
 * application.
 */
package it.brasabex.mobipos.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import it.brasabex.mobipos.evalue.FilterMovTavolo;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanFidelity;
import it.brasabex.mobipos.models.vendite.VenbanRow;

import it.brasabex.utilslibrary.DateController;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The payment rules on stored lines: a piece split off a bill line into the part being paid and
 * moved back; a sale's withdrawal and card rows around its receipt.
 */
@RunWith(RobolectricTestRunner.class)
public class DBHandlerPaymentRulesTest {

    /**
     * Line on table 7, room 2, bill 1, course 1, with total qty * prezzo. Riferimento 0 makes a
     * top-level line; otherwise it is the id of the line being modified.
     */
    private static MovimentoRisto riga(long riferimento, String tipo, double qty, double prezzo) {
        return new MovimentoRisto(1L, 1, 0, 1, 1, 0, riferimento, 0, 7, 2, tipo, "Pizza", "PIZZA", "", "", 0, qty, prezzo, prezzo,
                qty * prezzo, "", "", "", 1, 1, 1, 0, 0, 0, "", 0, "", 0, 0, 0, false, 0);
    }

    @Test
    public void aPieceSplitOffGoesInTheBillWithItsModifierAndComesBack() {
        DBHandler db = DBHandler.getInstance(RuntimeEnvironment.getApplication());
        // Pizza 3 x 4 = 12 plus a variant 3 x 0.5 = 1.5 linked by the returned id, so the whole
        // table totals 13.5.
        long id = db.newMovimentoRisto(riga(0, "P", 3, 4));
        db.newMovimentoRisto(riga(id, "V", 3, 0.5));

        // Splitting 1 piece carries the variant along: the part in the bill is 1 x 4 + 1 x 0.5 =
        // 4.5, and 2 x 4 + 2 x 0.5 = 9 stays out.
        db.copyMovRistoAndRemoveqta(id, 1, 1);

        assertEquals(9.0, db.getTotaleTavolo(7, 2, 1, FilterMovTavolo.NONINCONTO), 0.001);
        assertEquals(4.5, db.getTotaleTavolo(7, 2, 1, FilterMovTavolo.INCONTO), 0.001);
        ArrayList<MovimentoRisto> inConto = db.getMovimentBy(7, 2, 1, FilterMovTavolo.INCONTO).toValueList();
        assertEquals(2, inConto.size());
        // The split variant points at the split pizza's new id, not at the original line.
        assertEquals(inConto.get(0).getId(), inConto.get(1).getRiferimento());

        // Taking the piece out of the bill returns its 4.5 to the rest, giving back the full 13.5.
        db.updateInContoMovimentoRistoById(inConto.get(0), false);
        assertEquals(0.0, db.getTotaleTavolo(7, 2, 1, FilterMovTavolo.INCONTO), 0.001);
        assertEquals(13.5, db.getTotaleTavolo(7, 2, 1, FilterMovTavolo.NONINCONTO), 0.001);
    }

    /**
     * Sale row on sale 99. The type doubles as its description, and the total fills all three
     * amount fields.
     */
    private static VenbanRow rigaVendita(String tipo, double totale) {
        return new VenbanRow(0, 99, tipo, 1, 1, 0, 1, 0, 4, "", "", "2026-01-10", "2026-01-10", 0, 1, totale, totale, totale,
                tipo, tipo, 0, 0, 0, 0, 0, "", 0, "", 0, 0, 0, 0, false, 0);
    }

    @Test
    public void withdrawalAndCardRowsOfASale() {
        DBHandler db = DBHandler.getInstance(RuntimeEnvironment.getApplication());
        // Rows of 20 (P), -5 (PVP) and -10 (GF). Only the PVP row counts as withdrawal, so the GF
        // -10 is left out of the -5.
        db.newVenbanRowAndUpdateRef(rigaVendita("P", 20));
        db.newVenbanRowAndUpdateRef(rigaVendita("PVP", -5));
        db.newVenbanRowAndUpdateRef(rigaVendita("GF", -10));
        assertEquals(-5.0, db.getTotalePagamentoPrelievo(99), 0.001);

        // After this call the withdrawal total for sale 99 reads 0.
        db.removePrelievoFromRow(99);
        assertEquals(0.0, db.getTotalePagamentoPrelievo(99), 0.001);
        // After both calls only one of the three rows of sale 99 is left.
        db.deleteVenbanRowPayedUsed(new Venban(99L, 1, 1, 1, 1, 20, 0, 0, 0, 0, 0, 4, "2026-01-10", "2026-01-10", "2026-01-10", 3, 20, 0, 1, 0,
                "SC", "", 20, 0, 0, 2, 3, 8, 0, 0, 0, "", 0, 0, "", 0, 0, new ArrayList<>(), 0, 0L, false, 0L, "", "", new VenbanFidelity(5, "C5", 2, 0),
                0L, 0, 0));
        assertEquals(1, db.getVenbanRowsBy(99).toValueList().size());
    }

    /**
     * Sale dated on the given day, with its movement type and sync flag; 1 marks it as already
     * sent.
     */
    private static Venban vendita(String data, String tipo, int sync) {
        return new Venban(0L, 1, 1, 1, 1, 20, 0, 0, 0, 0, 0, 4, data, data, data, 1, 20, 0, 1, 1,
                tipo, "", 20, 0, 0, 0, 0, 0, 0, sync, 1, "", 0, 0, "", 0, 0, new ArrayList<>(), 0, 0L, false, 0L, "", "", new VenbanFidelity(0, "", 0, 0),
                0L, 0, 0);
    }

    @Test
    public void closurePrunesOldSalesAlreadySentAndPreBills() {
        DBHandler db = DBHandler.getInstance(RuntimeEnvironment.getApplication());
        long vecchiaInviata = db.newVenban(vendita("2020-01-10 10:00:00", "SC", 1));
        long vecchiaDaInviare = db.newVenban(vendita("2020-01-10 10:00:00", "SC", 0));
        // DateController.internToday dates these two sales today, so they are recent whenever the
        // tests run.
        long recente = db.newVenban(vendita(DateController.internToday(), "SC", 1));
        long preconto = db.newVenban(vendita(DateController.internToday(), "PR", 0));

        // With false, only the old sale with sync 1 is deleted. The old unsent one, the recent
        // sent one and today's PR all stay.
        db.elimina60GiorniVenduto(false);
        assertNull(db.getVenbanByIdVenban(vecchiaInviata));
        assertNotNull(db.getVenbanByIdVenban(vecchiaDaInviare));
        assertNotNull(db.getVenbanByIdVenban(recente));
        assertNotNull(db.getVenbanByIdVenban(preconto));

        // With true, today's PR sale goes as well, while the recent sent SC sale is kept.
        db.elimina60GiorniVenduto(true);
        assertNull(db.getVenbanByIdVenban(preconto));
        assertNotNull(db.getVenbanByIdVenban(recente));
    }
}
