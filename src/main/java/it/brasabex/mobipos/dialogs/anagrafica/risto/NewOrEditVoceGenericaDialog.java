/*
 * Shows the stored generic sale entries in a list and hands back one chosen entry through
 * getSelected once the dialog closes. The selection field is shared state. Row taps, creating an
 * entry and editing an entry set it, deleting an entry clears it, and closing resets it to the
 * entry passed to the constructor. Creating and editing are delegated to
 * RaggruppaVenditaVoceGenericaDialog, whose dismiss listener decides whether this dialog closes, a
 * row is redrawn or an error is shown.
 */
package it.brasabex.mobipos.dialogs.anagrafica.risto;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.AdapterItemWithEditDelete;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.RaggruppaVenditaVoceGenericaDialog;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.vendite.VenditaVoceGenerica;

public class NewOrEditVoceGenericaDialog extends BasicDialog {
    private final Context mContext;
    private final DBHandler dbHandler;

    /**
     * Value returned by getSelected after dismissal; null when nothing is chosen.
     */
    private VenditaVoceGenerica selected;

    private RecyclerView list;
    private TextView txtTitle;
    private ImageButton btAdd, btConferma, btClose;

    /**
     * Entry the caller passed in, possibly null; restored when the user closes without confirming.
     */
    private final VenditaVoceGenerica oldProf;

    public NewOrEditVoceGenericaDialog(Context context, VenditaVoceGenerica venditaVoceGenerica) {
        super(context);
        this.mContext = context;
        this.dbHandler = DBHandler.getInstance(context);
        oldProf = venditaVoceGenerica;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views used below are read right after this call, so they must already be bound by
        // then.
        super.onCreate(savedInstanceState, R.layout.dialog_lista_insert);
        txtTitle.setText(R.string.genericVoice);

        View.OnClickListener listener = v -> {
            switch (v.getId()) {
                case R.id.btAdd:
                    // A null entry opens the child in creation mode; a created entry becomes the
                    // selection and closes this dialog at once, without a confirm step.
                    RaggruppaVenditaVoceGenericaDialog newDialog = new RaggruppaVenditaVoceGenericaDialog(mContext, null, true);
                    newDialog.setOnDismissListener(dialog -> {
                        if (newDialog.getVenditaVoceGenerica() != null) {
                            selected = newDialog.getVenditaVoceGenerica();
                            dismiss();
                        } else {
                            // The error is shown only when the child returned no entry and its
                            // isDismiss() is false.
                            if (!newDialog.isDismiss())
                                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.genericVoiceCreateError);
                        }
                    });
                    newDialog.show();
                    break;
                case R.id.btConferma:
                    // Confirming needs a selection; otherwise an info message appears and the
                    // dialog stays open.
                    if (selected == null) {
                        MessageController.generateMessage(mContext, DialogType.INFO, R.string.warning, R.string.selecteItem);
                        break;
                    }
                    dismiss();
                    break;
                case R.id.btClose:
                    // Cancelling hands back the constructor's entry, so the caller's previous
                    // choice survives.
                    selected = oldProf;
                    dismiss();
                    break;
            }
        };

        this.btAdd.setOnClickListener(listener);
        this.btConferma.setOnClickListener(listener);
        this.btClose.setOnClickListener(listener);

        View.OnClickListener listenerItem = v -> {
            switch (v.getId()) {
                case R.id.btModifica:
                    // Whatever row the adapter marks as selected becomes the current selection
                    // before the edit opens.
                    selected = ((VenditaVoceGenerica) ((AdapterItemWithEditDelete<VenditaVoceGenerica>) list.getAdapter()).getItemSelected());

                    if (selected != null) {
                        RaggruppaVenditaVoceGenericaDialog editDialog = new RaggruppaVenditaVoceGenericaDialog(mContext, selected, true);
                        editDialog.setOnDismissListener(dialog -> {
                            if (editDialog.getVenditaVoceGenerica() != null) {
                                // The clicked button's tag holds the row position, so only that
                                // row is redrawn after a successful edit.
                                list.getAdapter().notifyItemChanged((int) v.getTag());
                            } else {
                                if (!editDialog.isDismiss())
                                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.genericVoiceEditError);
                            }
                        });
                        editDialog.show();
                    }

                    break;
                case R.id.btElimina:
                    selected = ((VenditaVoceGenerica) ((AdapterItemWithEditDelete<VenditaVoceGenerica>) list.getAdapter()).getItemSelected());

                    // The delete result only picks which message appears; the selection is cleared
                    // and the row removed from the adapter in both cases.
                    if (dbHandler.deleteVoceGenerica(selected.getId())) {
                        MessageController.generateMessage(mContext, DialogType.SUCCESS, R.string.genericVoiceDelete);
                    } else {
                        MessageController.generateMessage(mContext, DialogType.ERROR, R.string.genericVoiceDeleteError);
                    }
                    selected = null;
                    ((AdapterItemWithEditDelete) list.getAdapter()).deleteItemSelected();
                    break;
                // Tapping the row body only selects it, without opening or closing anything.
                case R.id.lltc:
                    selected = ((VenditaVoceGenerica) ((AdapterItemWithEditDelete<VenditaVoceGenerica>) list.getAdapter()).getItemSelected());
                    break;
            }
        };

        this.list.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
        this.list.addItemDecoration(new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL));
        // The list is read from the database once, when the dialog is created.
        this.list.setAdapter(new AdapterItemWithEditDelete<>(mContext, dbHandler.getVoceGeneriche(), listenerItem));
    }

    public VenditaVoceGenerica getSelected() {
        return selected;
    }

    @Override
    protected void bindView() {
        this.list = findViewById(R.id.listProfessioni);
        this.btAdd = findViewById(R.id.btAdd);
        // Bound crosswise; the click listener dispatches on the view id, not the field
        this.btConferma = findViewById(R.id.btClose);
        this.btClose = findViewById(R.id.btConferma);
        this.txtTitle = findViewById(R.id.txtTitle);
    }
}
