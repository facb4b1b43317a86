/*
 * A modal wait dialog whose title, message and optional action button can be changed before or
 * after it is shown. Each setter stores its value in a field and pushes it to the view only when
 * the view exists. onCreate then copies the stored values into the freshly inflated views, so
 * calls made before show() are not lost. The action button is visible only while a listener is
 * set, and it can be greyed out without removing it.
 */
package it.brasabex.mobipos.dialogs.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import it.brasabex.mobipos.R;

/**
 * Attesa durante le operazioni dei worker: titolo, messaggio e, se impostato, un pulsante
 * d'azione (es. annulla pagamento). Non si chiude toccando fuori.
 */
public class CustomProgressDialog extends Dialog {

    private CharSequence title;
    private CharSequence message;
    private String actionText;
    private View.OnClickListener actionListener;
    private boolean actionEnabled = true;
    private TextView txtTitle;
    private TextView txtMessage;
    private Button btAction;

    public CustomProgressDialog(Context context) {
        this(context, context.getString(R.string.waiting), context.getString(R.string.loadingOperation));
    }

    public CustomProgressDialog(Context context, int title, int message) {
        this(context, context.getString(title), context.getString(message));
    }

    public CustomProgressDialog(Context context, String title, String message) {
        super(context);
        this.title = title;
        this.message = message;
        // Neither back nor an outside tap closes it, so the wait ends only when code calls
        // dismiss().
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before the content view is set, so this
        // line must stay above setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom_progress);
        txtTitle = findViewById(R.id.txtProgressTitle);
        txtMessage = findViewById(R.id.txtProgressMessage);
        btAction = findViewById(R.id.btProgressAction);
        txtTitle.setText(title);
        txtMessage.setText(message);
        // Applies whatever setActionButton or disableActionButton stored before the views existed.
        updateActionButton();
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
        // Before onCreate the views are null, so the value waits in the field until onCreate
        // copies it.
        if (txtTitle != null)
            txtTitle.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getContext().getString(titleId));
    }

    public void setMessage(CharSequence message) {
        this.message = message;
        if (txtMessage != null)
            txtMessage.setText(message);
    }

    public void setMessage(int message) {
        setMessage(getContext().getString(message));
    }

    public void setActionButton(String text, View.OnClickListener listener) {
        this.actionText = text;
        this.actionListener = listener;
        // Setting a new action re-enables the button, even after disableActionButton.
        this.actionEnabled = true;
        updateActionButton();
    }

    public void disableActionButton() {
        this.actionEnabled = false;
        updateActionButton();
    }

    private void updateActionButton() {
        if (btAction == null)
            return;
        // Visibility depends only on the listener: text without a listener still hides the button,
        // and a listener with null text shows an empty button.
        btAction.setVisibility(actionListener != null ? View.VISIBLE : View.GONE);
        btAction.setText(actionText);
        btAction.setEnabled(actionEnabled);
        btAction.setOnClickListener(actionListener);
    }
}
