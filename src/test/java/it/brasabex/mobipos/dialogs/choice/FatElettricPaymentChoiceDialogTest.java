package it.brasabex.mobipos.dialogs.choice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.ViewGroup;

import it.brasabex.mobipos.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The choice between the bank terminal and Satispay for an invoice paid by card: the tapped
 * choice is what the payment screen reads once the dialog closes.
 */
@RunWith(RobolectricTestRunner.class)
public class FatElettricPaymentChoiceDialogTest {

    @Test
    public void theTappedChoiceIsReadAfterClosing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FatElettricPaymentChoiceDialog dialog = new FatElettricPaymentChoiceDialog(activity);
        dialog.show();
        ViewGroup choices = dialog.findViewById(R.id.llChoices);
        assertEquals(2, choices.getChildCount());
        choices.getChildAt(1).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, dialog.getSelected());

        FatElettricPaymentChoiceDialog closed = new FatElettricPaymentChoiceDialog(activity);
        closed.show();
        closed.findViewById(R.id.close).performClick();
        assertEquals(-1, closed.getSelected());
    }
}
