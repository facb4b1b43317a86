/* Stand-in for the SimpleTooltip SDK (io.github.douglasjunior.androidSimpleTooltip), not served by any registry:
 * only the members the app calls. It shows the text in a popup beside the anchor view. */
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Builds a padded TextView inside a PopupWindow shown below the anchor. In this stub, arrowColor,
 * gravity, animated and transparentOverlay are ignored, whereas the library draws an arrow, places
 * the tooltip by gravity, can animate it and can draw an overlay.
 */
public class SimpleTooltip {
    private final PopupWindow popup;
    private final View anchorView;

    private SimpleTooltip(Builder builder) {
        TextView textView = new TextView(builder.context);
        textView.setText(builder.text);
        textView.setTextColor(builder.textColor);
        textView.setPadding(16, 16, 16, 16);
        popup = new PopupWindow(textView, -2, -2, false);
        popup.setBackgroundDrawable(new ColorDrawable(builder.backgroundColor));
        popup.setOutsideTouchable(builder.dismissOnOutsideTouch);
        anchorView = builder.anchorView;
    }

    public void show() {
        if (anchorView != null && anchorView.getWindowToken() != null) popup.showAsDropDown(anchorView);
    }

    public boolean isShowing() { return popup.isShowing(); }

    public void dismiss() { popup.dismiss(); }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private CharSequence text = "";
        private int textColor, backgroundColor;
        private boolean dismissOnOutsideTouch;

        public Builder(Context context) { this.context = context; }

        public Builder anchorView(View anchorView) { this.anchorView = anchorView; return this; }

        public Builder text(CharSequence text) { this.text = text; return this; }

        public Builder text(int textRes) { this.text = context.getString(textRes); return this; }

        public Builder arrowColor(int color) { return this; }

        public Builder backgroundColor(int color) { this.backgroundColor = color; return this; }

        public Builder textColor(int color) { this.textColor = color; return this; }

        public Builder gravity(int gravity) { return this; }

        public Builder animated(boolean animated) { return this; }

        public Builder dismissOnOutsideTouch(boolean dismiss) { this.dismissOnOutsideTouch = dismiss; return this; }

        public Builder transparentOverlay(boolean transparent) { return this; }

        public SimpleTooltip build() { return new SimpleTooltip(this); }
    }
}
