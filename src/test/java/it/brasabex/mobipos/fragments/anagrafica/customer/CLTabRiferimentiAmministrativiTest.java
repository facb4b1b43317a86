/*
 * Drives the administrative-references tab only through its add dialog, three times, then checks
 * the list the tab was built with and the adapter of its RecyclerView. The tab is added with
 * commitNow so its view exists as soon as the transaction line returns. The test reads the list it
 * passed to the constructor directly, so the tab is expected to write new references into that
 * same list. The add helper is the only path used to change the tab.
 */
package it.brasabex.mobipos.fragments.anagrafica.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.anagrafica.RiferimentoAmministrativo;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A customer's administrative references: one added from the tab shows in its list; a second one
 * made default takes the default from the first; one whose reference is already there is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class CLTabRiferimentiAmministrativiTest {

    /**
     * Opens the add dialog from the plus button, fills it and confirms it. The field values must
     * be set before the apply button is clicked, because that click is what reads them.
     */
    private void add(CLTabRiferimentiAmministrativi tab, String descrizione, String riferimento, boolean predefinito) {
        tab.requireView().findViewById(R.id.fab_plus).performClick();
        // Runs the main looper's pending work so the dialog is shown before
        // ShadowDialog.getLatestDialog picks it up; otherwise the latest dialog could be the one
        // from the previous call.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.descrizione)).setText(descrizione);
        ((EditText) dialog.findViewById(R.id.riferimento)).setText(riferimento);
        ((CheckBox) dialog.findViewById(R.id.predefinito)).setChecked(predefinito);
        dialog.findViewById(R.id.apply_dialog).performClick();
        // Lets any work posted by the apply click finish before the caller asserts on the list or
        // the adapter.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void referencesAddedShowInTheListWithOneDefault() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.setTheme(R.style.Theme_AppCompat_Light);
        ArrayList<RiferimentoAmministrativo> riferimenti = new ArrayList<>();
        CLTabRiferimentiAmministrativi tab = new CLTabRiferimentiAmministrativi(riferimenti);
        // commitNow, not commit, so requireView in the helper already finds the fragment's view.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();

        add(tab, "Ufficio acquisti", "UA01", true);
        add(tab, "Amministrazione", "AM02", true);
        // "ua01" differs from "UA01" only in letter case, so the refusal of a duplicate reference
        // is expected to ignore case; that is why the list stays at two entries.
        add(tab, "Altro", "ua01", false);

        // Three adds leave two entries, and the adapter shows the same count as the list.
        assertEquals(2, riferimenti.size());
        assertEquals(2, ((RecyclerView) tab.requireView().findViewById(R.id.listview)).getAdapter().getItemCount());
        // The first reference was added as default but lost it when the second was added as
        // default, so only one default remains.
        assertFalse(riferimenti.get(0).isPredefinito());
        assertTrue(riferimenti.get(1).isPredefinito());
    }
}
