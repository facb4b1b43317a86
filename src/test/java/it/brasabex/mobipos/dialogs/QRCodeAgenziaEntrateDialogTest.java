/*
 * Drives the QR dialog the way a keyboard scanner does: text is put into the reader field and
 * followed by an Enter key press. A first scan of plain text must leave no JSON object, keep the
 * dialog open and show a different dialog. A second scan carrying a JSON object must close the
 * dialog and expose the parsed object.
 */
package it.brasabex.mobipos.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import it.brasabex.mobipos.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The QR code of the Revenue Agency read by a keyboard scanner: a JSON code is taken on Enter,
 * anything else is refused with the app's warning and the dialog waits for another scan.
 */
@RunWith(RobolectricTestRunner.class)
public class QRCodeAgenziaEntrateDialogTest {

    /**
     * Sends only an ACTION_DOWN Enter, then idles the main looper so the dialog's handling of the
     * key has run before the caller asserts.
     */
    private static void scan(QRCodeAgenziaEntrateDialog dialog, String code) {
        EditText reader = dialog.findViewById(R.id.qrtxt);
        reader.setText(code);
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aJsonCodeIsReadAndAnythingElseRefused() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QRCodeAgenziaEntrateDialog dialog = new QRCodeAgenziaEntrateDialog(activity);
        dialog.show();
        // Advances 300 ms of main-looper time after show(), so delayed work scheduled while the
        // dialog opens has run before the first scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        scan(dialog, "non un codice");
        assertNull(dialog.getJsonObject());
        assertTrue(dialog.isShowing());
        // The latest dialog is not this one, so the refusal opened a separate dialog and left this
        // one in place.
        assertNotSame(dialog, ShadowDialog.getLatestDialog());

        scan(dialog, "{\"cf\":\"RSSMRA80A01H501U\"}");
        assertFalse(dialog.isShowing());
        assertEquals("RSSMRA80A01H501U", dialog.getJsonObject().getString("cf"));
    }
}
