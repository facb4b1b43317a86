/*
 * Builds a tappable vertical LinearLayout for one choice: an optional icon above an uppercase bold
 * label, on a background resource or a default one. To pick the label colour, it draws the
 * background into a tiny bitmap, reads the centre pixel, and computes its brightness. It then
 * chooses black or near-white text and tints the icon with the same colour. The choice's int value
 * is stored as the view's tag, and the caller's listener is attached, so the listener can tell
 * buttons apart by getTag().
 */
package it.brasabex.mobipos.models;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.utilslibrary.Utils;

public class ChoiceModel {
    private final int resName;
    private final int resImg;
    private final int resBackground;
    private final int value;

    public ChoiceModel(int resName, int value, int resImg, int resBackground) {
        this.resName = resName;
        this.value = value;
        this.resImg = resImg;
        this.resBackground = resBackground;
    }
    public ChoiceModel(int resName, int value, int resImg) {
        // -1 means "no background resource". getButton only uses resources greater than 0, so -1
        // falls back to the default drawable.
        this(resName, value, resImg, -1);
    }

    public ChoiceModel(int resName, int value) {
        // Passes -1 for both the icon and the background, so the button has only a label on the
        // default background.
        this(resName, value, -1, -1);
    }

    public LinearLayout getButton(Context context, View.OnClickListener listener){
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        ImageView img = new ImageButton(context);
        TextView tv = new TextView(context);
        // The layout takes weight 1 with 10dp margins, so sibling buttons in a row share the space
        // evenly. The label keeps weight 0 and wraps its content.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        LinearLayout.LayoutParams relParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        params.setMargins(Utils.dpToPx(10), Utils.dpToPx(10), Utils.dpToPx(10), Utils.dpToPx(10));
        params.gravity = Gravity.CENTER;
        linearLayout.setPadding(Utils.dpToPx(20), Utils.dpToPx(20), Utils.dpToPx(20), Utils.dpToPx(20));
        tv.setText(resName);
        tv.setLayoutParams(relParams);
        tv.setAllCaps(true);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setLayoutParams(params);
        img.setBackgroundColor(context.getResources().getColor(R.color.transparent, context.getTheme()));
        // The ImageButton is made non-clickable so that taps on the icon reach the layout's
        // listener.
        img.setClickable(false);
        // The icon is added before the label, so it appears above the text, and only when a
        // resource id greater than 0 was given.
        if(resImg > 0) {
            img.setImageDrawable(context.getDrawable(resImg));
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            img.setLayoutParams(new LinearLayout.LayoutParams(Utils.dpToPx(50), Utils.dpToPx(50), 0));
            linearLayout.addView(img);
        }
        if(resBackground > 0)
            linearLayout.setBackground(context.getDrawable(resBackground));
        else linearLayout.setBackground(context.getDrawable(R.drawable.shape_primary_payment_selector));
        tv.setTextSize(16);
        // The background must be set before this line, because the text colour is derived from it.
        int backgroundColor = getBackgroundColor(linearLayout.getBackground());
        // Computes weighted brightness from 0 to 1. White (255, 255, 255) gives a = 1 and darkness
        // 0, which selects Black text. Pure blue (0, 0, 255) gives a ≈ 0.114 and darkness ≈ 0.886,
        // which selects WhiteSmoke. Alpha is ignored, so a fully transparent pixel counts as dark.
        double a = (0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor) + 0.114 * Color.blue(backgroundColor)) / 255;
        double darkness = 1 - a;
        int resTextColor = darkness < 0.5 ? R.color.Black : R.color.WhiteSmoke;
        tv.setTextColor(context.getResources().getColor(resTextColor, context.getTheme()));
        tv.setTypeface(null, Typeface.BOLD);
        // The icon is tinted with the same colour as the label so the two match on any background.
        img.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(resTextColor, context.getTheme())));
        linearLayout.addView(tv);
        linearLayout.setTag(value);
        linearLayout.setOnClickListener(listener);
        return linearLayout;
    }

    private static int getBackgroundColor(Drawable background) {
        Drawable.ConstantState state = background.getConstantState();
        // Draws a copy made from the ConstantState when one exists, so changing bounds does not
        // affect the drawable the layout is showing.
        Drawable copy = state != null ? state.newDrawable() : background;
        // A 3x3 bitmap is enough because only the centre pixel at (1, 1) is read. The bitmap is
        // recycled right after its colour is taken.
        Bitmap bitmap = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        copy.setBounds(0, 0, 3, 3);
        copy.draw(new Canvas(bitmap));
        int color = bitmap.getPixel(1, 1);
        bitmap.recycle();
        return color;
    }
}
