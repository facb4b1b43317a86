/*
 * Creates a new reason or edits an existing one and stores it through DBHandler with a type code
 * PRL, VRS or FND chosen from a spinner. The constructor that takes a type opens an empty form,
 * and the one that takes a Causale fills the form and locks the type. On confirm, the description
 * is checked, tested for duplicates and saved; a successful save closes the dialog and sets the
 * flag that isCreated returns.
 */
package it.brasabex.mobipos.dialogs.anagrafica;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import it.brasabex.guielementlibrary.SpinnerView;
import it.brasabex.guielementlibrary.SwitchView;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.Causale;
import it.brasabex.mobipos.utils.MessageException;

import java.util.Locale;

public class NewCausaleDialog extends BasicDialog {

    private ImageButton btConfirm,btClose;
    private EditText edtCausale;
    private SpinnerView spinTipCasuale;
    private SwitchView swtPagaPrelievo;
    /**
     * Reset at the start of every click and set to true only after a successful save, so once the
     * dialog is dismissed it tells the caller whether anything was stored.
     */
    private boolean created;
    private TextView lbTitleEdit;

    private final Causale causale;
    private final String tipoCausale;
    private final DBHandler dbHandler;

    public NewCausaleDialog(Context context, String tipoCausale) {
        super(context);
        this.tipoCausale = tipoCausale;
        this.causale = null;
        this.dbHandler = DBHandler.getInstance(context);
    }

    /**
     * Edit mode: causale must be non-null because its type is read here.
     */
    public NewCausaleDialog(Context context, Causale causale) {
        super(context);
        this.causale = causale;
        this.tipoCausale = causale.getType();
        this.dbHandler = DBHandler.getInstance(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_new_causale);
        if(causale != null) {
            lbTitleEdit.setText(R.string.editCauasale);
            // The type cannot change while editing, so the saved record keeps its original prefix.
            spinTipCasuale.setEnabled(false);
            edtCausale.setText(causale.getDescrizione());
            swtPagaPrelievo.setChecked(causale.isPagaPrelievo());
        }

        final View.OnClickListener clickListener = v -> {
            created = false;
            switch (v.getId()) {
                case R.id.btCheck:
                    try {
                        // Upper-cased with the device's default locale, so input " cassa " is
                        // saved as "CASSA".
                        String descrizione = edtCausale.getText().toString().trim().toUpperCase(Locale.getDefault());
                        if (descrizione.isEmpty())
                            throw new MessageException(getContext().getString(R.string.errorDescReason), DialogType.WARNING);
                        String prefixCausale = getCausaleByPos();
                        // Editing keeps the existing id, while a new reason passes 0; the switch
                        // is stored as 1 or 0.
                        Causale _causale = new Causale(causale != null ? causale.getId() : 0, prefixCausale, descrizione, swtPagaPrelievo.isChecked() ? 1 : 0);
                        if (dbHandler.existsCausale(_causale)) {
                            throw new MessageException(getContext().getString(R.string.reasonAlreadyPresent), DialogType.WARNING);
                        } else if (dbHandler.newOrUpdateCausale(_causale))
                            created = true;
                        else
                            throw new MessageException(getContext().getString(R.string.generic_error), DialogType.WARNING);
                    } catch (MessageException e) {
                        MessageController.generateMessage(getContext(), e.getDialogType(), e.getMessage());
                        // The break keeps the dialog open after a warning; a successful save has
                        // no break, so control falls through to the close case and dismisses.
                        break;
                    }
                case R.id.btClose:
                    dismiss();
                    break;
                default:
                    break;
            }
        };

        spinTipCasuale.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Only position 0 (PRL) shows the switch; other types hide and uncheck it, so they
                // are always saved with 0.
                swtPagaPrelievo.setVisibility(i == 0 ? View.VISIBLE : View.GONE);
                if(i != 0)
                    swtPagaPrelievo.setChecked(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        btConfirm.setOnClickListener(clickListener);
        btClose.setOnClickListener(clickListener);
        spinTipCasuale.setSelection(getPosCausale());
    }

    private int getPosCausale() {
        // A null type throws NullPointerException in a String switch, and any unknown code falls
        // back to position 0.
        switch (tipoCausale) {
            case "VRS":
                return 1;
            case "FND":
                return 2;
            case "PRL":
            default:
                return 0;
        }
    }

    @Override
    protected void bindView() {
        btConfirm = findViewById(R.id.btCheck);
        swtPagaPrelievo = findViewById(R.id.swtPagaPrelievo);
        btClose = findViewById(R.id.btClose);
        spinTipCasuale = findViewById(R.id.spinTipCasuale);
        lbTitleEdit = findViewById(R.id.lbTitleEdit);
        edtCausale = findViewById(R.id.edtCausale);
    }

    private String getCausaleByPos() {
        // Inverse of getPosCausale, and both must match the order of the spinner entries: position
        // 1 gives "VRS", and "VRS" gives 1.
        switch (spinTipCasuale.getSelectedItemPosition()) {
            case 1:
                return "VRS";
            case 2:
                return "FND";
            default:
            case 0:
                return "PRL";
        }
    }

    public boolean isCreated() {
        return created;
    }
}
