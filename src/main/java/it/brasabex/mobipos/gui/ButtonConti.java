package it.brasabex.mobipos.gui;

import android.content.Context;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button of a bill or table in the move-bill dialog.
 */
public class ButtonConti extends AppCompatButton {

    public ButtonConti(Context context, String descrizione, ViewGroup.LayoutParams params) {
        super(context);
        setText(descrizione);
        setTextSize(18);
        setAllCaps(false);
        setLayoutParams(params);
    }
}
