/*
 * Creates table 8 split into three bills and marks the table so that the second bill shows as
 * busy. The bill dialog must build one button per bill, in order, labelled from string resources,
 * and must record the bill whose button is clicked.
 */
package it.brasabex.mobipos.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.SyncControllerTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.tavoli.Tavolo;

/**
 * A table split into bills: one button a bill, the busy one marked, the bill touched is the one
 * chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectContiDialogTest {

    @After
    public void tearDown() throws Exception {
        SyncControllerTest.resetDBHandler();
    }

    @Test
    public void billOfASplitTableIsChosen() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DBHandler db = DBHandler.getInstance(activity);
        db.newTavolo(new Tavolo(8, "Tavolo 8", 0, 0, 2, 1, 0, 0, 0, 0, 0));
        db.updateNumContiTavolo(8, 3);
        // The assertions below expect this state to appear on the second bill's button, as a busy
        // suffix on its text.
        db.updateStatoTavolo(1, 8, 2);

        SelectContiDialog dialog = new SelectContiDialog(activity, db.getTavoloById(8));
        dialog.show();
        LinearLayout conti = dialog.findViewById(R.id.llConti);
        assertEquals(3, conti.getChildCount());
        // Buttons are indexed from 0 while bills are numbered from 1, so child 1 is bill 2 and
        // child 0 reads as bill 1.
        assertTrue(((Button) conti.getChildAt(1)).getText().toString().endsWith(activity.getString(R.string.contoOccupato)));
        assertEquals(activity.getString(R.string.contoN, 1), ((Button) conti.getChildAt(0)).getText().toString());

        conti.getChildAt(2).performClick();
        // Clicking child 2 selects bill 3, which confirms the one-based numbering.
        assertEquals(3, dialog.getSelectedConto());
    }
}
