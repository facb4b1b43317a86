/*
 * Collects title, subtitle, an optional icon, an optional custom view and button settings through
 * constructors and setters, then applies them all once in bindView when the dialog is created.
 * Setters called after that change the fields but not the views already shown. Each button tap
 * closes the dialog before its listener runs.
 */
package it.brasabex.mobipos.dialogs.custom;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import it.brasabex.mobipos.R;

/**
 * Richiesta di conferma con titolo, sottotitolo e fino a tre pulsanti (positivo, negativo,
 * annulla). Ogni pulsante appare solo se impostato; il tocco esegue il suo listener (se c'è) e
 * chiude il dialog. activeCloseButton mostra la X di chiusura senza scelta.
 */
public class ConfirmDialog extends BasicDialog {

    private CharSequence title;
    private CharSequence subtitle;
    private View customView;
    /**
     * The three button arrays share one index: 0 positive, 1 negative, 2 cancel, matching the
     * order of ids in bindView.
     */
    private final CharSequence[] buttonTexts = new CharSequence[3];
    private final View.OnClickListener[] buttonListeners = new View.OnClickListener[3];
    /**
     * Kept apart from the listeners, so a button set with a null listener is still shown and only
     * closes the dialog.
     */
    private final boolean[] buttonSet = new boolean[3];
    /**
     * A value of 0 keeps the layout's own background.
     */
    private final int[] buttonBackgrounds = new int[3];
    private boolean closeButton;
    /**
     * A value of 0 means no icon, and the icon view keeps its layout state.
     */
    private int icon;

    public ConfirmDialog(Context context) {
        // Empty title and subtitle; the subtitle line is then hidden.
        this(context, "", "");
    }

    public ConfirmDialog(Context context, int title) {
        this(context, context.getString(title), "");
    }

    public ConfirmDialog(Context context, int title, int subtitle) {
        this(context, context.getString(title), context.getString(subtitle));
    }

    public ConfirmDialog(Context context, int title, int subtitle, boolean cancelable) {
        this(context, title, subtitle);
        // Replaces the non-cancelable default set by the main constructor.
        setCancelable(cancelable);
    }

    /**
     * With an icon beside the title.
     */
    public ConfirmDialog(Context context, String title, String subtitle, int icon, boolean cancelable) {
        this(context, title, subtitle);
        this.icon = icon;
        setCancelable(cancelable);
    }

    public ConfirmDialog(Context context, String title, String subtitle) {
        super(context);
        this.title = title;
        this.subtitle = subtitle;
        // The dialog cannot be closed by back or an outside touch unless a constructor or caller
        // changes this.
        setCancelable(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_confirm);
    }

    @Override
    protected void bindView() {
        ((TextView) findViewById(R.id.txtConfirmTitle)).setText(title);
        if (icon != 0) {
            ImageView imgIcon = findViewById(R.id.imgConfirmIcon);
            imgIcon.setImageResource(icon);
            imgIcon.setVisibility(View.VISIBLE);
        }
        TextView txtSubtitle = findViewById(R.id.txtConfirmSubtitle);
        txtSubtitle.setText(subtitle);
        // A null or empty subtitle hides its line instead of leaving a blank gap.
        txtSubtitle.setVisibility(subtitle == null || subtitle.length() == 0 ? View.GONE : View.VISIBLE);
        if (customView != null)
            ((FrameLayout) findViewById(R.id.flConfirmView)).addView(customView);
        int[] ids = {R.id.btConfirmPositive, R.id.btConfirmNegative, R.id.btConfirmCancel};
        for (int i = 0; i < ids.length; i++) {
            Button button = findViewById(ids[i]);
            // The listener is captured at creation, so setting a button afterwards does not change
            // what a click does.
            final View.OnClickListener listener = buttonListeners[i];
            button.setVisibility(buttonSet[i] ? View.VISIBLE : View.GONE);
            button.setText(buttonTexts[i]);
            if (buttonBackgrounds[i] != 0)
                button.setBackgroundResource(buttonBackgrounds[i]);
            button.setOnClickListener(v -> {
                // The dialog closes first and then the listener runs; a null listener only closes.
                dismiss();
                if (listener != null)
                    listener.onClick(v);
            });
        }
        View close = findViewById(R.id.btConfirmClose);
        // The X closes the dialog without running any listener.
        close.setVisibility(closeButton ? View.VISIBLE : View.GONE);
        close.setOnClickListener(v -> dismiss());
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
    }

    @Override
    public void setTitle(int title) {
        setTitle(getString(title));
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setSubtitle(int subtitle) {
        setSubtitle(getString(subtitle));
    }

    protected void setView(View view) {
        // Added into flConfirmView when the dialog is created; only subclasses can set it.
        this.customView = view;
    }

    /**
     * Calling it again for the same index replaces both text and listener.
     */
    private void setButton(int index, CharSequence text, View.OnClickListener listener) {
        buttonTexts[index] = text;
        buttonListeners[index] = listener;
        buttonSet[index] = true;
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        setButton(0, text, listener);
    }

    public void setPositiveButton(int text, View.OnClickListener listener) {
        setPositiveButton(getString(text), listener);
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        setButton(1, text, listener);
    }

    public void setNegativeButton(int text, View.OnClickListener listener) {
        setNegativeButton(getString(text), listener);
    }

    /** A negative button drawn with the given background. */
    public void setNegativeButton(int text, View.OnClickListener listener, int background) {
        setNegativeButton(text, listener);
        // Like the text, the background is applied only when the dialog is created.
        buttonBackgrounds[1] = background;
    }

    public void setCancelButton(String text, View.OnClickListener listener) {
        setButton(2, text, listener);
    }

    public void setCancelButton(int text, View.OnClickListener listener) {
        setCancelButton(getString(text), listener);
    }

    /**
     * The subtitle's view, once the dialog is shown.
     */
    public TextView getTxtSubtitle() {
        return findViewById(R.id.txtConfirmSubtitle);
    }

    public void activeCloseButton() {
        // Takes effect only if called before the dialog is created.
        this.closeButton = true;
    }
}
