/*
 * Saves two generic items with the same VAT rate and opens the list dialog with no item to edit.
 * It deletes the second row's item and picks the first. After the delete the database must hold
 * one item, and after picking the first row and confirming, the dialog must close and return that
 * item.
 */
package it.brasabex.mobipos.dialogs.anagrafica.risto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.SyncControllerTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.AliquotaIva;
import it.brasabex.mobipos.models.vendite.VenditaVoceGenerica;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The generic voices' list: one is picked and returned, another deleted from the database.
 */
@RunWith(RobolectricTestRunner.class)
public class NewOrEditVoceGenericaDialogTest {

    @After
    public void tearDown() throws Exception {
        SyncControllerTest.resetDBHandler();
    }

    @Test
    public void aVoiceIsPickedAndAnotherDeleted() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DBHandler db = DBHandler.getInstance(activity);
        AliquotaIva iva = new AliquotaIva(1, "IVA 10%", 10, "1", "B", 0);
        db.newOrUpdateVoceGenerica(new VenditaVoceGenerica(0, 1, iva, "Coperto"));
        db.newOrUpdateVoceGenerica(new VenditaVoceGenerica(0, 1, iva, "Servizio"));

        NewOrEditVoceGenericaDialog dialog = new NewOrEditVoceGenericaDialog(activity, null);
        dialog.show();
        RecyclerView list = dialog.findViewById(R.id.listProfessioni);
        // Measure and layout create the view holders that the lookups below need; 600x600 fits
        // both rows.
        list.measure(0, 0);
        list.layout(0, 0, 600, 600);
        ShadowLooper.idleMainLooper();

        // Row 1 holds the second item. The idle lets the delete and the list refresh finish before
        // the count is checked.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btElimina).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, db.getVoceGeneriche().size());

        // After the delete, the remaining item is at position 0. Tapping its row selects it, and
        // Confirm closes the dialog and returns it.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lltc).performClick();
        dialog.findViewById(R.id.btConferma).performClick();
        assertTrue(!dialog.isShowing());
        assertEquals("Coperto", dialog.getSelected().getVoceGenerica());
    }
}
