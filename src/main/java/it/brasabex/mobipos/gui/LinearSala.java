package it.brasabex.mobipos.gui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.Sala;

/**
 * A room in the rooms bar of the rooms map: its name and, when the shop shows covers (coperti not
 * -1), the covers closed today in it. The room is the view's tag; the room shown is activated.
 */
public class LinearSala extends LinearLayout {

    public LinearSala(Context context, Sala sala, int coperti) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setTag(sala);
        setBackgroundResource(R.drawable.bg_sala_selector);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        setPadding(padding, padding / 2, padding, padding / 2);
        setMinimumWidth(padding * 10);

        TextView descrizione = new TextView(context);
        descrizione.setText(sala.getDescrizione());
        descrizione.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        descrizione.setGravity(Gravity.CENTER);
        addView(descrizione);

        if (coperti != -1) {
            TextView txtCoperti = new TextView(context);
            txtCoperti.setText(context.getString(R.string.copertiSala, coperti));
            txtCoperti.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            txtCoperti.setGravity(Gravity.CENTER);
            addView(txtCoperti);
        }
    }
}
