package it.brasabex.mobipos.gui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Una voce della legenda: il quadratino del colore e la descrizione dello stato. Con un handler
 * la voce è un filtro: il click gli passa la voce, con il codice dello stato nel tag.
 */
public class ItemLegenda extends LinearLayout {

    public ItemLegenda(Context context, int color, int text, int code, View.OnClickListener handler) {
        this(context, color, context.getString(text), code, handler);
    }

    public ItemLegenda(Context context, int color, String text, int code, View.OnClickListener handler) {
        this(context, color, text);
        setTag(code);
        setOnClickListener(handler);
    }

    /**
     * Colore come stringa (#RRGGBB), come nell'array della legenda delle prenotazioni.
     */
    public ItemLegenda(Context context, String text, String color) {
        this(context, Color.parseColor(color), text);
    }

    public ItemLegenda(Context context, int color, String text) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = dp(8);
        setPadding(padding, padding, padding, padding);

        View swatch = new View(context);
        swatch.setBackgroundColor(color);
        LayoutParams swatchParams = new LayoutParams(dp(32), dp(32));
        swatchParams.setMarginEnd(padding);
        addView(swatch, swatchParams);

        TextView description = new TextView(context);
        description.setText(text);
        description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        addView(description);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
