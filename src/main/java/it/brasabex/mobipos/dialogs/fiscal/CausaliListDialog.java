/*
 * Lists the causali from the database in a RecyclerView and lets the user add, edit or delete
 * them. The list refreshes after each change and created records whether anything changed. Row
 * buttons reach a listener handed to CausaliListAdapter, which acts on the adapter's selected
 * item. Header buttons add a causale of tipoCausale or close the dialog, and callers can read
 * isCreated after dismissal.
 */
package it.brasabex.mobipos.dialogs.fiscal;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.opcassa.CausaliListAdapter;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.anagrafica.NewCausaleDialog;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.Causale;

public class CausaliListDialog extends BasicDialog {

    private final DBHandler dbHandler;
    /**
     * Type handed to NewCausaleDialog when adding; it is not passed to getCausali(), which loads
     * the list.
     */
    private final String tipoCausale;
    private RecyclerView list;
    private CausaliListAdapter causaliListAdapter;
    private ImageButton btAdd, btClose;
    /**
     * Once true it stays true for the life of the dialog, since updates only OR into it or set it.
     */
    private boolean created;

    public CausaliListDialog(Context context, String tipoCausale) {
        super(context);
        this.dbHandler = DBHandler.getInstance(context);
        this.tipoCausale = tipoCausale;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_lista_causali);

        View.OnClickListener listener = v -> {
            // The selection is read at click time, so edit and delete act on whatever row the
            // adapter holds as selected then.
            final Causale itemSelected = causaliListAdapter.getItemSelected();
            switch (v.getId()) {
                case R.id.btEdit:
                    NewCausaleDialog dialog = new NewCausaleDialog(getMContext(), itemSelected);
                    dialog.setOnDismissListener(dialogInterface -> {
                        // The list reloads from the database only if the edit dialog reports a
                        // change.
                        if (dialog.isCreated()) {
                            causaliListAdapter.setItems(dbHandler.getCausali());
                        }
                        // OR-ing keeps a change from an earlier action even if this edit was
                        // cancelled.
                        created = created || dialog.isCreated();
                    });
                    dialog.show();
                    break;
                case R.id.btElimina:
                    ConfirmDialog confirmDialog = new ConfirmDialog(getMContext());
                    confirmDialog.setTitle(R.string.deleteReason);
                    confirmDialog.setSubtitle(R.string.secureDeleteReason);
                    confirmDialog.setPositiveButton(R.string.yesDelete, view -> {
                        // A failed delete shows an error and leaves the list untouched. A
                        // successful one removes only the selected row from the adapter, without
                        // reloading.
                        if (!dbHandler.deleteCausale(itemSelected)) {
                            MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.genericVoiceDeleteError);
                        } else {
                            causaliListAdapter.deleteItemSelected();
                            created = true;
                        }
                    });
                    confirmDialog.setNegativeButton(R.string.cancel, null);
                    confirmDialog.show();
                    break;
            }
        };

        // The adapter receives the row listener here, so edit and delete clicks from each row
        // reach the switch above.
        causaliListAdapter = new CausaliListAdapter(getMContext(), dbHandler.getCausali(), listener);
        list.setLayoutManager(new LinearLayoutManager(getMContext(), RecyclerView.VERTICAL, false));
        list.addItemDecoration(new DividerItemDecoration(getMContext(), DividerItemDecoration.VERTICAL));
        list.setAdapter(causaliListAdapter);

        View.OnClickListener listenerButtons = v -> {
            switch (v.getId()) {
                case R.id.btAdd:
                    NewCausaleDialog dialog = new NewCausaleDialog(getMContext(), tipoCausale);
                    dialog.setOnDismissListener(dialogInterface -> {
                        if (dialog.isCreated()) {
                            causaliListAdapter.setItems(dbHandler.getCausali());
                        }
                        // Same rule as for edits: reload only on creation, and never clear an
                        // earlier true.
                        created = created || dialog.isCreated();
                    });
                    dialog.show();
                    break;
                case R.id.btClose:
                    dismiss();
                    break;
            }
        };
        btAdd.setOnClickListener(listenerButtons);
        btClose.setOnClickListener(listenerButtons);
    }

    public boolean isCreated() {
        return created;
    }

    @Override
    protected void bindView() {
        // The list is bound from the listProfessioni id of the layout.
        list = findViewById(R.id.listProfessioni);
        btAdd = findViewById(R.id.btAdd);
        btClose = findViewById(R.id.btClose);
    }
}
