package it.brasabex.mobipos.gui;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Un giorno della pianificazione di un coupon: il nome del giorno e le sue fasce orarie
 * (fromTime - toTime); senza fasce il giorno mostra solo il nome.
 */
public class DayPianificatoCoupon extends LinearLayout {

    public DayPianificatoCoupon(Context context, String giorno, JSONArray fasce) {
        super(context);
        setOrientation(HORIZONTAL);
        TextView txtGiorno = new TextView(context);
        txtGiorno.setText(giorno);
        txtGiorno.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(txtGiorno);
        StringBuilder orari = new StringBuilder();
        for (int i = 0; i < fasce.length(); i++) {
            JSONObject fascia = fasce.optJSONObject(i);
            if (orari.length() > 0)
                orari.append("  ");
            orari.append(fascia != null ? fascia.optString("fromTime") + " - " + fascia.optString("toTime") : fasce.optString(i));
        }
        TextView txtOrari = new TextView(context);
        txtOrari.setText(orari);
        txtOrari.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2));
        addView(txtOrari);
    }
}
