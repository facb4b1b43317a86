package it.brasabex.mobipos.interfaces.dialog;

import android.view.View;

/**
 * Dialog aperto sopra la schermata di vendita (saveDialog dell'activity).
 */
public interface IDialog {
    void cancel();

    void dismiss();

    boolean isShowing();

    View getRootView();
}
