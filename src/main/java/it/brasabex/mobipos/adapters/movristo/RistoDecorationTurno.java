/*
 * Reads rows from the shared RowRistoCustomAdapter to find where the turn number changes.
 * getItemOffsets reserves altezza pixels above each such row, and onDraw paints a band and a label
 * into that gap. Both steps use the same isFirstOfTurno test, so the reserved space and the
 * drawing stay aligned. With showTurno false, no space is reserved and nothing is drawn.
 */
package it.brasabex.mobipos.adapters.movristo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.MovimentoRisto;

/**
 * Puts a header with the turn (course) above the first row of each turn in the table's rows.
 */
public class RistoDecorationTurno extends RecyclerView.ItemDecoration {

    private final Context mContext;
    private final boolean showTurno;
    private final RowRistoCustomAdapter adapter;
    private final Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintBack = new Paint();
    private final int altezza;

    public RistoDecorationTurno(Context context, boolean showTurno, RowRistoCustomAdapter adapter) {
        this.mContext = context;
        this.showTurno = showTurno;
        this.adapter = adapter;
        this.altezza = context.getResources().getDimensionPixelSize(R.dimen.turno_header_height);
        paintText.setColor(context.getResources().getColor(R.color.turno_header_text, null));
        // The text is 60% of the band height and sits on a baseline a quarter of the height above
        // the row. With altezza 40 px, the text is 24 px and its baseline is 10 px above the row
        // top.
        paintText.setTextSize(altezza * 0.6f);
        paintBack.setColor(context.getResources().getColor(R.color.turno_header_back, null));
    }

    private boolean isFirstOfTurno(int position) {
        // Rejects views that have no adapter position and positions past the item count before
        // getItem is ever called.
        if (!showTurno || position == RecyclerView.NO_POSITION || position >= adapter.getItemCount())
            return false;
        MovimentoRisto row = adapter.getItem(position);
        // A row starts a turn when it is first, when it follows a null row, or when its turn
        // number differs from the previous row's. A null row never gets a header.
        return row != null && (position == 0 || adapter.getItem(position - 1) == null || adapter.getItem(position - 1).getnTurno() != row.getnTurno());
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        outRect.top = isFirstOfTurno(parent.getChildAdapterPosition(view)) ? altezza : 0;
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (isFirstOfTurno(position)) {
                // The band fills the gap that getItemOffsets left above the child, spanning the
                // width between the parent's padding.
                int top = child.getTop() - altezza;
                c.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), child.getTop(), paintBack);
                int turno = adapter.getItem(position).getnTurno();
                // Turn 0 gets the immediate-turn label; any other turn gets the numbered label.
                String testo = turno == 0 ? mContext.getString(R.string.turnoImmediato) : mContext.getString(R.string.turnoN, turno);
                c.drawText(testo, parent.getPaddingLeft() + 16, child.getTop() - altezza * 0.25f, paintText);
            }
        }
    }
}
