/*
 * Draws one operator as a padded tile of the given width, with the name centred. setLoggedIn
 * switches the tile and text colours between the plain and the highlighted look.
 */
package it.brasabex.mobipos.gui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.users.Cassiere;

/**
 * Tasto di un operatore (nome), largo width; il cassiere è nel tag per chi riceve il click.
 * L'operatore che ha la cassa in uso è evidenziato.
 */
public class OperatoriLinear extends LinearLayout {
    /**
     * Kept so that setLoggedIn can recolour the name together with the background.
     */
    private final TextView txtNominativo;

    public OperatoriLinear(Context context, Cassiere cassiere, int width) {
        super(context);
        setTag(cassiere);
        setGravity(Gravity.CENTER);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);
        setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        txtNominativo = new TextView(context);
        txtNominativo.setText(cassiere.getNominativo());
        txtNominativo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        txtNominativo.setGravity(Gravity.CENTER);
        addView(txtNominativo);
        // Starts in the plain look; the caller must call setLoggedIn(true) to highlight it.
        setLoggedIn(false);
    }

    public void setLoggedIn(boolean loggedIn) {
        // Highlighted: accent background with white text; otherwise a WhiteSmoke background with
        // black text.
        setBackgroundColor(getResources().getColor(loggedIn ? R.color.colorAccent : R.color.WhiteSmoke, null));
        txtNominativo.setTextColor(loggedIn ? Color.WHITE : Color.BLACK);
    }
}
