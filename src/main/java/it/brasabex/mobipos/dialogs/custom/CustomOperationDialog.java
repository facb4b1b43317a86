/*
 * Thin layer over ConfirmDialog that gives its subtitle, cancel slot and negative button the names
 * the input dialogs use; each method forwards to a single ConfirmDialog call.
 */
package it.brasabex.mobipos.dialogs.custom;

import android.content.Context;
import android.view.View;

import it.brasabex.mobipos.R;

/**
 * Dialog di inserimento: titolo, messaggio e una vista (di solito un EditText) fornita dal
 * chiamante, con conferma e annulla.
 */
public class CustomOperationDialog extends ConfirmDialog {

    public CustomOperationDialog(Context context) {
        super(context);
    }

    public CustomOperationDialog(Context context, String title, String message) {
        super(context, title, message);
    }

    public CustomOperationDialog(Context context, String title, String message, String positiveText, String negativeText, View.OnClickListener positiveListener) {
        super(context, title, message);
        setPositiveButton(positiveText, positiveListener);
        // A null negativeText falls back to the cancel string, so the negative button always gets
        // a label; it gets no listener of its own.
        setNegativeButton(negativeText != null ? negativeText : context.getString(R.string.cancel), null);
    }

    public void setMessage(String message) {
        setSubtitle(message);
    }

    public void setMessage(int message) {
        setSubtitle(message);
    }

    @Override
    public void setView(View view) {
        super.setView(view);
    }

    /**
     * A third button beside confirm and cancel.
     */
    public void setBtSecondary(int text, View.OnClickListener listener) {
        // The secondary action reuses ConfirmDialog's cancel-button slot.
        setCancelButton(text, listener);
    }

    /**
     * Keeps the cancel label and lets the caller choose only the listener.
     */
    public void setNegativeButton(View.OnClickListener listener) {
        setNegativeButton(R.string.cancel, listener);
    }
}
