/*
 * Robolectric test of the cash-operation reasons list for the type PRL. addCausale opens the
 * new-reason form from the list, types a description, confirms it and idles the main looper before
 * returning. The first save closes the form, lists one reason and stores it upper-cased. A second
 * description that differs only in case and a trailing space is refused: the form stays open and
 * the count stays at one.
 */
package it.brasabex.mobipos.dialogs.fiscal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.anagrafica.NewCausaleDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The reasons of the cash operations: a new one is written and listed; the same description again
 * for the same type is refused and the form stays open.
 */
@RunWith(RobolectricTestRunner.class)
public class CausaliListDialogTest {

    private NewCausaleDialog addCausale(CausaliListDialog list, String descrizione) {
        list.findViewById(R.id.btAdd).performClick();
        NewCausaleDialog dialog = (NewCausaleDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtCausale)).setText(descrizione);
        dialog.findViewById(R.id.btCheck).performClick();
        // Without this idle, the work that the confirm button posts would not have run when the
        // caller checks the form and the list.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void addsReasonAndRefusesDuplicate() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CausaliListDialog list = new CausaliListDialog(activity, "PRL");
        list.show();

        NewCausaleDialog first = addCausale(list, "spese bar");
        assertFalse(first.isShowing());
        assertTrue(list.isCreated());
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.listProfessioni)).getAdapter().getItemCount());
        assertEquals("SPESE BAR", DBHandler.getInstance(activity).getCausali().get(0).getDescrizione());

        Dialog again = addCausale(list, "Spese bar ");
        assertTrue(again.isShowing());
        assertEquals(1, DBHandler.getInstance(activity).getCausali().size());
    }
}
