/*
 * Reuses TavoloActivityTest's setUp and tearDown for the till and database state, then drives the
 * card dialogs as a cashier would. The first test fills the form and saves, finds the card by
 * surname and changes its city through EditFidelityCardDialog. It then empties tb_fidelity and
 * syncs till 2, and the card must come back from the cloud with the change. The second test
 * deletes every fidelity profile and saves a card with a preprinted number. Both tests wait on
 * conditions, because saves and loads finish asynchronously.
 */
package it.brasabex.mobipos.dialogs.anagrafica.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import it.brasabex.guielementlibrary.SpinnerView;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.activities.TavoloActivityTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.cards.fidelity.EditFidelityCardDialog;
import it.brasabex.mobipos.models.cards.fidelity.Fidelity;
import it.brasabex.mobipos.models.users.Cassiere;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A fidelity card created at the till goes to the cloud stand-in and into the till's database,
 * where the card list finds it by name; an edit changes it in both, and another till's sync brings
 * the card as the cloud holds it.
 */
@RunWith(RobolectricTestRunner.class)
public class NewFidelityCardDialogTest {

    /**
     * An instance used only for its setUp, tearDown and the static sync helper.
     */
    private final TavoloActivityTest start = new TavoloActivityTest();
    private Activity activity;
    private DBHandler db;

    @Before
    public void setUp() throws Exception {
        // Runs first; the activity and the database handle are taken afterwards.
        start.setUp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = DBHandler.getInstance(activity);
        MobiPOSApplication.resetPc(activity);
    }

    /** Loads the full sync file that the cloud stand-in makes for till idPuntoCassa of shop 1. */
    @After
    public void tearDown() throws Exception {
        start.tearDown();
    }

    /**
     * Idles the main looper and sleeps 20 ms between checks. It never gives up on its own, leaving
     * that to the 60 s timeout.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Depth-first search for the first Spinner in a view tree, returning the view itself if it is
     * one. R.id.profilo is looked up this way because the view found by that id may contain the
     * Spinner rather than be one.
     */
    private static Spinner inner(View view) {
        if (view instanceof Spinner)
            return (Spinner) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Spinner spinner = inner(((ViewGroup) view).getChildAt(i));
            if (spinner != null)
                return spinner;
        }
        return null;
    }

    @Test(timeout = 60000)
    public void cardCreatedIsFoundInTheListAndEdited() throws Exception {
        Cassiere cassiere = new Cassiere(new JSONObject().put("id", 1));
        NewFidelityCardDialog dialog = new NewFidelityCardDialog(activity, cassiere, 1);
        dialog.show();
        // Robolectric calls a spinner's selection listener inside setSelection, a device after
        // the next layout: the profile listener is held back until the loader has filled the form.
        Spinner profilo = inner(dialog.findViewById(R.id.profilo));
        AdapterView.OnItemSelectedListener listener = profilo.getOnItemSelectedListener();
        profilo.setOnItemSelectedListener(null);
        // Waits for the loader to fill the profiles, then puts the listener back so that later
        // selections still reach it.
        await(() -> profilo.getCount() > 0);
        profilo.setOnItemSelectedListener(listener);
        ((EditText) dialog.findViewById(R.id.name)).setText("Anna");
        ((EditText) dialog.findViewById(R.id.surname)).setText("Bianchi");
        ((SpinnerView) dialog.findViewById(R.id.privacy)).setSelection(1);
        ((SpinnerView) dialog.findViewById(R.id.loyaltyProgram)).setSelection(1);
        // Saves the card. The dialog exposes the card only after the save finishes, hence the
        // wait.
        dialog.findViewById(R.id.apply_dialog).performClick();
        await(() -> dialog.getSelectedFidelityCard() != null);

        // Name fields are read back in capitals, so the search and the checks use upper case.
        ArrayList<Fidelity> found = db.getFidelityCardSearchByNominativoOrCard("BIANCHI", cassiere);
        assertEquals(1, found.size());
        Fidelity card = found.get(0);
        // Profile id 1 is on the card even though no profile was picked by hand.
        assertEquals(1, card.getIdProfilo());
        assertEquals("ANNA", db.getFidelityFromFidelityCard(card.getNumCard(), false).getNome());

        EditFidelityCardDialog edit = new EditFidelityCardDialog(activity, cassiere, card);
        edit.show();
        // The edit dialog loads its country list as well, so the city is typed only after that
        // list is filled.
        await(() -> ((SpinnerView) edit.findViewById(R.id.country)).getCount() > 0);
        ((EditText) edit.findViewById(R.id.city)).setText("Torino");
        edit.findViewById(R.id.apply_dialog).performClick();
        // The edit is saved asynchronously, and the city is read back from the database in
        // capitals.
        await(() -> "TORINO".equals(db.getFidelityFromFidelityId(card.getId(), false).getCity()));

        // another till of the shop gets the card with its first sync
        db.getWritableDatabase().delete("tb_fidelity", null, null);
        TavoloActivityTest.sync(2);
        Fidelity synced = db.getFidelityFromFidelityCard(card.getNumCard(), false);
        assertNotNull(synced);
        assertEquals("TORINO", synced.getCity());
        assertEquals("BIANCHI", synced.getCognome());
    }

    @Test(timeout = 60000)
    public void aPreprintedCardNeedsNoProfile() throws Exception {
        Cassiere cassiere = new Cassiere(new JSONObject().put("id", 1));
        // the shop has no fidelity profile
        db.getWritableDatabase().delete("tb_fidelity_profili", null, null);
        NewFidelityCardDialog dialog = new NewFidelityCardDialog(activity, cassiere, 1);
        dialog.show();
        SpinnerView generazione = dialog.findViewById(R.id.generazione);
        // Index 2 is the generation choice under test, so at least three entries must be loaded
        // before it can be selected.
        await(() -> generazione.getCount() > 2);
        generazione.setSelection(2);
        // Lets the form react to the new generation choice before the card number is typed.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog.findViewById(R.id.enterFidelityCard)).setText("PRE000123");
        ((EditText) dialog.findViewById(R.id.name)).setText("Luca");
        ((EditText) dialog.findViewById(R.id.surname)).setText("Neri");
        ((SpinnerView) dialog.findViewById(R.id.privacy)).setSelection(1);
        ((SpinnerView) dialog.findViewById(R.id.loyaltyProgram)).setSelection(1);
        dialog.findViewById(R.id.apply_dialog).performClick();
        await(() -> dialog.getSelectedFidelityCard() != null);

        // The preprinted number is stored exactly as typed.
        assertEquals("PRE000123", db.getFidelityFromFidelityCard("PRE000123", false).getNumCard());
    }
}
