package it.brasabex.mobipos.gui;

import android.content.Context;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;

import it.brasabex.mobipos.models.users.TastoFunzione;

/**
 * A function key placed on the toolbar; its tag is the key, whose operation a click runs.
 */
public class ButtonFunzione extends AppCompatButton {

    public ButtonFunzione(Context context, TastoFunzione tastoFunzione) {
        super(context);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setAllCaps(false);
        setText(tastoFunzione.getDescrizione());
        setTag(tastoFunzione);
    }
}
