/*
 * Wraps one TagliContanti: the tile shows its denomination and the pieces counted, and every read
 * of pieces, total, print text or tag goes to that object. updatePezzi writes the count into the
 * object before showing it, so getPezzi and getTotale follow the last value set.
 */
package it.brasabex.mobipos.gui.distinta;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.TagliContanti;

/**
 * A tile of the cash count grid: a note or coin with the pieces counted. A tap hands the tile to
 * the handler, which sets its pieces.
 */
public class TagliView extends LinearLayout {

    private final TagliContanti taglio;
    private final TextView txtPezzi;

    public TagliView(Context context, TagliContanti taglio, int width) {
        super(context);
        this.taglio = taglio;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setPadding(8, 8, 8, 8);
        setBackgroundColor(getResources().getColor(R.color.colorPrimary, context.getTheme()));
        setLayoutParams(new LayoutParams(width, LayoutParams.WRAP_CONTENT));
        TextView txtTaglio = new TextView(context);
        txtTaglio.setText(taglio.getDenominazione().getStrPrint());
        txtTaglio.setTextColor(getResources().getColor(R.color.White, context.getTheme()));
        txtPezzi = new TextView(context);
        txtPezzi.setTextColor(getResources().getColor(R.color.White, context.getTheme()));
        addView(txtTaglio);
        addView(txtPezzi);
        // Shows the starting count through updatePezzi, which writes the same value back to the
        // model.
        updatePezzi(taglio.getPezzi());
    }

    public void setHandler(View.OnClickListener handler) {
        setOnClickListener(handler);
    }

    public void updatePezzi(int pezzi) {
        taglio.setPezzi(pezzi);
        txtPezzi.setText(getResources().getString(R.string.distintaPezzi, pezzi));
    }

    public int getPezzi() {
        return taglio.getPezzi();
    }

    public double getTotale() {
        return taglio.getTotale();
    }

    public String getStrPrint() {
        return taglio.getDenominazione().getStrPrint();
    }

    /**
     * Returns the denomination's tag string rather than the view tag, so a value passed to setTag
     * is never returned here.
     */
    @Override
    public String getTag() {
        return taglio.getDenominazione().getTag();
    }
}
