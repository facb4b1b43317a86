/*
 * Lists one customer's receipts (Venban) as expandable rows of VenbanRow items. onCreate puts the
 * customer description in the title, sets up the list and posts a GetRicevuteByCliente worker. The
 * worker reports back through the iListLoading callback, which either fills the list with an
 * ItemRowVenbanAdapter or shows a message whose button closes the dialog.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.ItemRowVenbanAdapter;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.IListLoading;
import it.brasabex.mobipos.models.ItemListExpadable;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.workers.venbans.GetRicevuteByCliente;

import java.util.ArrayList;

public class VenbanByClienteDialog extends BasicDialog {
    private RecyclerView recyclerView;
    private TextView title;

    /**
     * Decides only on whether the returned list is empty; the success flag is not read.
     */
    private final IListLoading<ItemListExpadable<Venban, VenbanRow>> iListLoading = new IListLoading<ItemListExpadable<Venban, VenbanRow>>() {
        @Override
        public void completeOperation(ArrayList<ItemListExpadable<Venban, VenbanRow>> object, boolean success) {
            if (object.isEmpty()) {
                // With no receipts the message's button dismisses this dialog, so an empty list is
                // never shown.
                MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.noMoviment, v -> VenbanByClienteDialog.this.dismiss());
            } else {
                recyclerView.setAdapter(new ItemRowVenbanAdapter(getMContext(), object));
            }
        }

        @Override
        public void errorResponse(int errorCode, String error) {
            // Shows the worker's error text as a warning and closes the dialog once the user
            // confirms; errorCode is not used.
            MessageController.generateMessage(getMContext(), DialogType.WARNING, error, v -> VenbanByClienteDialog.this.dismiss());
        }
    };
    private final Cliente cliente;

    public VenbanByClienteDialog(Context mContext, Cliente cliente) {
        super(mContext);
        this.cliente = cliente;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_venban);
        title.setText(getString(R.string.scontriniByCliente, cliente.getDescrizione()));
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getMContext()));
        this.recyclerView.addItemDecoration(new DividerItemDecoration(getMContext(), DividerItemDecoration.VERTICAL));
        // Posting to the list's queue starts the worker after the current UI work, once the title
        // and layout manager are in place.
        this.recyclerView.post(() -> new GetRicevuteByCliente(getMContext(), cliente, iListLoading).execute());
    }

    @Override
    protected void bindView() {
        title = findViewById(R.id.title);
        recyclerView = findViewById(R.id.list);
        // The close button is wired here in bindView, so onCreate only needs to handle the title
        // and list.
        findViewById(R.id.close).setOnClickListener(v -> dismiss());
    }
}
