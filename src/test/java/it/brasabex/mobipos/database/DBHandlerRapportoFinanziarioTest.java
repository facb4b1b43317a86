package it.brasabex.mobipos.database;

import static org.junit.Assert.assertEquals;

import it.brasabex.mobipos.models.FilterRapportoFinanziario;
import it.brasabex.mobipos.models.ItemCompleteRapportoFinanziario;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanFidelity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The financial report sums the receipts (SC) of the filter's days apart from the voids (AN),
 * per day, hour and cashier, and a cashier limited to his own sales sees only those.
 */
@RunWith(RobolectricTestRunner.class)
public class DBHandlerRapportoFinanziarioTest {

    private static Venban venban(int idCassiere, String data, double totale, String tipoMovimento) {
        return new Venban(0L, 1, 1, 1, 1, totale, 0, 0, 0, 0, 0, idCassiere, data, data, data, 2, totale, 0, 1, 1,
                tipoMovimento, "", totale, 0, 0, 0, 0, 0, 0, 0, 1, "", 0, 0, "", 0, 0, new ArrayList<>(), 0, 0L, false, 0L, "", "",
                new VenbanFidelity(0, "", 0, 0), 0L, 0, 0);
    }

    @Test
    public void reportSumsReceiptsOfTheDaysApartFromVoids() throws Exception {
        DBHandler db = DBHandler.getInstance(RuntimeEnvironment.getApplication());
        db.newVenban(venban(1, "2026-03-02 09:15:00", 10, "SC"));
        db.newVenban(venban(2, "2026-03-02 09:40:00", 5.5, "SC"));
        db.newVenban(venban(1, "2026-03-02 12:05:00", 4, "AN"));
        db.newVenban(venban(1, "2026-03-03 10:00:00", 100, "SC"));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        FilterRapportoFinanziario filter = new FilterRapportoFinanziario(0, 0, 0, day.parse("2026-03-02"), 0, day.parse("2026-03-02"), 0);

        ItemCompleteRapportoFinanziario rf = db.getRapportoFinanziario(filter, 0);
        assertEquals(15.5, rf.getItemRFScontrini().getTotaleEuroScontrini(), 0.001);
        assertEquals(2, rf.getItemRFScontrini().getTotaleNumeroScontrini());
        assertEquals(1, rf.getItemRFAnnulli().getNumero());
        assertEquals(4, rf.getItemRFAnnulli().getTotale(), 0.001);
        assertEquals(1, rf.getVendutoGiorni().size());
        assertEquals("09:00", rf.getFasceOrarie().get(0).getDescrizione());
        assertEquals(2, rf.getVenditaCassieri().size());

        ItemCompleteRapportoFinanziario own = db.getRapportoFinanziario(filter, 2);
        assertEquals(5.5, own.getItemRFScontrini().getTotaleEuroScontrini(), 0.001);
        assertEquals(0, own.getItemRFAnnulli().getNumero());
    }
}
