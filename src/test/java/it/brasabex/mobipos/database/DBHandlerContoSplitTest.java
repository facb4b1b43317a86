package it.brasabex.mobipos.database;

import static org.junit.Assert.assertEquals;

import it.brasabex.mobipos.evalue.FilterMovTavolo;
import it.brasabex.mobipos.models.MovimentoRisto;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bill split screen's moves: one piece split off a line into the bill, then moved back. */
@RunWith(RobolectricTestRunner.class)
public class DBHandlerContoSplitTest {

    private static MovimentoRisto riga(long riferimento, String tipo, double qty, double prezzo) {
        return new MovimentoRisto(1L, 1, 0, 1, 1, 0, riferimento, 0, 7, 2, tipo, "Pizza", "PIZZA", "", "", 0, qty, prezzo, prezzo,
                qty * prezzo, "", "", "", 1, 1, 1, 0, 0, 0, "", 0, "", 0, 0, 0, false, 0);
    }

    @Test
    public void aPieceSplitOffGoesInTheBillWithItsModifierAndComesBack() {
        DBHandler db = DBHandler.getInstance(RuntimeEnvironment.getApplication());
        long id = db.newMovimentoRisto(riga(0, "P", 3, 4));
        db.newMovimentoRisto(riga(id, "V", 3, 0.5));

        db.copyMovRistoAndRemoveqta(id, 1, 1);

        assertEquals(9.0, db.getTotaleTavolo(7, 2, 1, FilterMovTavolo.NONINCONTO), 0.001);
        assertEquals(4.5, db.getTotaleTavolo(7, 2, 1, FilterMovTavolo.INCONTO), 0.001);
        ArrayList<MovimentoRisto> inConto = db.getMovimentBy(7, 2, 1, FilterMovTavolo.INCONTO).toValueList();
        assertEquals(2, inConto.size());
        assertEquals(inConto.get(0).getId(), inConto.get(1).getRiferimento());

        db.updateInContoMovimentoRistoById(inConto.get(0), false);
        assertEquals(0.0, db.getTotaleTavolo(7, 2, 1, FilterMovTavolo.INCONTO), 0.001);
        assertEquals(13.5, db.getTotaleTavolo(7, 2, 1, FilterMovTavolo.NONINCONTO), 0.001);
    }
}
