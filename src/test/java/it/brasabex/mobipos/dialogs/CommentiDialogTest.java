/*
 * Runs CommentiDialog over a real activity and the shared DBHandler. A dish line is stored, the
 * dialog lists the imported comments as checkboxes, and one comment is ticked and a free one typed
 * before confirming. The test then reads the lines that refer to the dish back by its id and
 * checks that the table total is unchanged.
 */
package it.brasabex.mobipos.dialogs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.SyncControllerTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.MovimentoRisto;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * Kitchen comments on a dish of the bill: a comment of the sync file ticked and a free one typed
 * go under the dish as comment lines of no value.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentiDialogTest {

    @After
    public void tearDown() throws Exception {
        SyncControllerTest.resetDBHandler();
    }

    @Test
    public void tickedAndTypedCommentsGoUnderTheDish() throws Exception {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DBHandler db = DBHandler.getInstance(activity);
        db.importSyncFile("commenti.json", "[{\"id\":1,\"descrizione\":\"SENZA SALE\"},{\"id\":2,\"descrizione\":\"BEN COTTO\"}]");
        MovimentoRisto piatto = new MovimentoRisto(51, 1, 0, 1, 4, 0, 0, 0, 8, 2, "P", "PASTA", "PASTA", "", "", 0, 1, 8, 8, 8,
                "", "", "", 1, 1, 0, 0, 0, 0, "", 0, "", 0, 0, 0, false, 0);
        // The comment lines are later read back by piatto.getId(), so the dish is stored before
        // the dialog opens.
        db.newMovimentoRisto(piatto);

        CommentiDialog dialog = new CommentiDialog(activity, piatto);
        dialog.show();
        LinearLayout commenti = dialog.findViewById(R.id.llCommenti);
        // There are two children for the two imported comments; ticking the one at index 1 is
        // expected to yield SENZA SALE.
        assertEquals(2, commenti.getChildCount());
        ((CheckBox) commenti.getChildAt(1)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.txtCommentoLibero)).setText("senza glutine");
        dialog.findViewById(R.id.btnConfermaCommenti).performClick();

        ArrayList<MovimentoRisto> righe = db.getMovimentiRistoByRiferimento(piatto.getId());
        assertEquals(2, righe.size());
        assertEquals("SENZA SALE", righe.get(0).getDescrizioneProdotto());
        assertEquals("senza glutine", righe.get(1).getDescrizioneProdotto());
        // The typed comment comes second, after the ticked one, and is stored with type C.
        assertEquals("C", righe.get(1).getTipo());
        // Comment lines add nothing: the total stays at the dish's 8.0.
        assertEquals(8.0, db.getTotaleTavolo(8, 2, 1), 0.001);
    }
}
