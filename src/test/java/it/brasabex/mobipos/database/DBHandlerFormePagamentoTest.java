/*
 * Loads the three payment-form sync files (primary, secondary and grouped) as JSON text, then
 * reads them back through the getters the payment screen and printers use. Primaries come back
 * ordered by ordinamento, each carrying the secondaries that name it by id. Grouped forms keep
 * their description list in the order synced. The POS-disabled flag is looked up by ECR code.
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

import it.brasabex.mobipos.models.formepagamento.FormaPagamentoGrouped;
import it.brasabex.mobipos.models.formepagamento.FormaPagamentoOne;

@RunWith(RobolectricTestRunner.class)
public class DBHandlerFormePagamentoTest {

    @Test
    public void syncedFormsOfPaymentReachThePaymentScreenAndThePrinters() throws Exception {
        DBHandler db = DBHandler.getInstance(RuntimeEnvironment.getApplication());
        // Ordinamento 1 ("Buoni pasto") sorts before 2 ("Contanti"), so index 0 is the form with
        // id 3.
        db.importSyncFile("forme_pagamento_one.json", "[{\"id\":1,\"descrizione\":\"Contanti\",\"tipo\":0,\"ordinamento\":2},"
                + "{\"id\":3,\"descrizione\":\"Buoni pasto\",\"tipo\":3,\"codice_ecr\":5,\"ordinamento\":1}]");
        db.importSyncFile("forme_pagamento_two.json", "[{\"id\":9,\"id_forma_pagamento_primaria\":3,\"descrizione\":\"Ticket\",\"codice_ecr\":7,"
                + "\"taglio_minimo\":5.29,\"pos_disabilitato\":true}]");
        db.importSyncFile("forme_pagamento_grouped.json", "[{\"id\":1,\"descrizione\":\"Buoni\",\"forme_pagamento\":[\"Ticket\",\"Buoni pasto\"]}]");

        ArrayList<FormaPagamentoOne> primarie = db.getFormePagamentoPrimarie();
        assertEquals("Buoni pasto", primarie.get(0).getDescrizione());
        assertEquals(5.29, primarie.get(0).getFormePagamentoSecondarie().get(0).getTaglioMinimo(), 0);
        // getFormaPagamentoPrimaria returns the primary's description, not its id 3.
        assertEquals("Buoni pasto", primarie.get(0).getFormePagamentoSecondarie().get(0).getFormaPagamentoPrimaria());
        // No secondary names id 1, so "Contanti" has none.
        assertFalse(primarie.get(1).isPresentFormeSecondarie());

        FormaPagamentoGrouped gruppo = db.getFormePagamentoGrouped().get(0);
        assertEquals("Ticket", gruppo.getFormePagamentoGrouped().getString(0));

        // Code 7 belongs to the flagged secondary. Code 5 belongs to the primary, which has no
        // flag, so it reads false.
        assertTrue(db.isPamentoPosDisabled(7));
        assertFalse(db.isPamentoPosDisabled(5));
    }
}
