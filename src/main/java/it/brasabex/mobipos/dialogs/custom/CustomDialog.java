/*
 * Holds title, message and type in fields and pushes them to the views through updateViews, both
 * when bindView runs and after each setter. Before creation the setters only store the values, and
 * the views pick them up when the dialog is built; afterwards the setters update the visible
 * dialog. The OK button closes it and then runs the optional listener.
 */
package it.brasabex.mobipos.dialogs.custom;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.evalue.DialogType;

/**
 * Messaggio all'operatore (MessageController): titolo, testo e icona secondo il tipo; il
 * pulsante OK chiude e poi esegue il listener, se dato. Titolo, testo e tipo si possono
 * impostare anche dopo la creazione (esito di un worker).
 */
public class CustomDialog extends BasicDialog {

    private CharSequence title;
    private CharSequence message;
    private DialogType dialogType;
    private final View.OnClickListener onClickListener;
    private TextView txtTitle;
    private TextView txtMessage;
    private ImageView imgType;

    public CustomDialog(Context context) {
        // Empty text with the INFO icon until the setters fill it.
        this(context, "", "", DialogType.INFO, null);
    }

    public CustomDialog(Context context, DialogType dialogType, String message) {
        // The title is always the generic warning string, whatever the type.
        this(context, context.getString(R.string.warning), message, dialogType, null);
    }

    public CustomDialog(Context context, int title, int message, DialogType dialogType) {
        this(context, context.getString(title), context.getString(message), dialogType, null);
    }

    public CustomDialog(Context context, String title, String message, DialogType dialogType) {
        this(context, title, message, dialogType, null);
    }

    public CustomDialog(Context context, String title, String message, DialogType dialogType, View.OnClickListener onClickListener) {
        super(context);
        this.title = title;
        this.message = message;
        this.dialogType = dialogType;
        this.onClickListener = onClickListener;
        // Not cancelable, so only OK closes it.
        setCancelable(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_custom_message);
    }

    @Override
    protected void bindView() {
        txtTitle = findViewById(R.id.txtCustomTitle);
        txtMessage = findViewById(R.id.txtCustomMessage);
        imgType = findViewById(R.id.imgCustomType);
        // Dismissal comes before the listener, so the listener runs with the dialog already
        // closing.
        findViewById(R.id.btCustomOk).setOnClickListener(v -> {
            dismiss();
            if (onClickListener != null)
                onClickListener.onClick(v);
        });
        // Shows the values stored so far, including any set before creation.
        updateViews();
    }

    private void updateViews() {
        // The views are null until bindView, so earlier setter calls stop here and are applied
        // later.
        if (txtTitle == null)
            return;
        txtTitle.setText(title);
        txtMessage.setText(message);
        // SUCCESS shows the OK icon, WARNING and INFO the warning icon, and every other type the
        // error icon.
        switch (dialogType) {
            case SUCCESS:
                imgType.setImageResource(R.drawable.ic_dialog_ok);
                break;
            case WARNING:
            case INFO:
                imgType.setImageResource(R.drawable.ic_dialog_warning);
                break;
            default:
                imgType.setImageResource(R.drawable.ic_dialog_error);
                break;
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
        updateViews();
    }

    @Override
    public void setTitle(int title) {
        setTitle(getString(title));
    }

    /**
     * Replaces the message text shown under the title.
     */
    public void setSubtitle(String message) {
        this.message = message;
        updateViews();
    }

    public void setSubtitle(int message) {
        setSubtitle(getString(message));
    }

    public void setType(DialogType dialogType) {
        this.dialogType = dialogType;
        updateViews();
    }
}
