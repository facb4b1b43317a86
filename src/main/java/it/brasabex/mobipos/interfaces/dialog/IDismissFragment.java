/*
 * Serializable callback whose dismissFragment receives the DialogInterface of the dialog
 * concerned.
 */
package it.brasabex.mobipos.interfaces.dialog;

import android.content.DialogInterface;

import java.io.Serializable;

public interface IDismissFragment extends Serializable {
    void dismissFragment(DialogInterface dialog);
}
