/*
 * Builds a vertical QuickAction with two items, clicks the second item's view and checks that the
 * listener gets that item's position (1) and its own id (3), so the two values are not swapped.
 */
package it.brasabex.mobipos.quickaction3d;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuickActionTest {

    @Test
    public void aTapHandsTheItemsPositionAndIdToTheListener() {
        QuickAction quickAction = new QuickAction(RuntimeEnvironment.getApplication(), QuickAction.VERTICAL);
        quickAction.addActionItem(new ActionItem(7, "Elimina", null));
        quickAction.addActionItem(new ActionItem(3, "Commento", null));
        // A local array lets the lambda hand back values, since the local variables it captures
        // must be effectively final.
        int[] got = new int[2];
        quickAction.setOnActionItemClickListener((source, pos, actionId) -> {
            got[0] = pos;
            got[1] = actionId;
        });
        ((ViewGroup) quickAction.getContentView()).getChildAt(1).performClick();
        // The position is the order in which the item was added, while the action id is the number
        // given to its ActionItem.
        assertEquals(1, got[0]);
        assertEquals(3, got[1]);
    }
}
