package it.brasabex.mobipos.quickaction3d;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.gui.PreparazioneCodeView;
import it.brasabex.mobipos.models.eliminacode.PreparazioneCode;

/**
 * Popup shown under a toolbar item that stacks views (one per queue of the queue display, then
 * any other view added) along the given orientation (0 horizontal, 1 vertical).
 */
public class QuickViewBars extends PopupWindow {

    private final Context mContext;
    private final LinearLayout container;

    public QuickViewBars(Context context, int orientation) {
        super(context);
        this.mContext = context;
        container = new LinearLayout(context);
        container.setOrientation(orientation == 1 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        container.setBackgroundColor(context.getResources().getColor(R.color.history_text, null));
        setContentView(container);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable());
        setFocusable(true);
        setOutsideTouchable(true);
    }

    /**
     * One view per queue; their keys change the queue and the name closes the popup.
     */
    public void addActionItem(ArrayList<PreparazioneCode> preparazioneCodes) {
        for (PreparazioneCode code : preparazioneCodes)
            container.addView(new PreparazioneCodeView(mContext, code, v -> dismiss(), null));
    }

    public void addActionItem(View view) {
        container.addView(view);
    }

    public View getFirstView() {
        return container.getChildAt(0);
    }

    public void show(View anchor) {
        if (!(mContext instanceof Activity) || !((Activity) mContext).isFinishing())
            showAsDropDown(anchor);
    }
}
