/*
 * Shows the digital-menu orders fetched by ListOrdiniWorker in a RecyclerView, loading on open, on
 * the refresh button and after a cancellation. The actions work on the adapter's selected order.
 * Cancel changes its state straight away, while detail and transfer first fetch the full order
 * with GetOrdineWorker. The transfer stores the order and sets emettiScontrinoFiscale before
 * dismissing, and these two fields are the dialog's only result. The dialog itself is the
 * IListOrdini listener that receives the list or the error.
 */
package it.brasabex.mobipos.dialogs.estore.menudigitale;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.estore.menudigitale.OrdiniMenuDigitaleAdapter;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.ordini.IListOrdini;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.estore.menudigitale.OrdineMenuDigitale;
import it.brasabex.mobipos.models.filters.ordini.FilterItemOrdiniMenuDigitale;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.workers.estore.ChangeStatusWorker;
import it.brasabex.mobipos.workers.estore.GetOrdineWorker;
import it.brasabex.mobipos.workers.estore.ListOrdiniWorker;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The digital menu's orders (self-orders from the tables): the list from the cloud, an order's
 * detail, its cancellation, and its move into the sale (their tickets print as they arrive). On
 * dismiss the caller reads getSelectedOrdineMenuDigitale and isEmettiScontrinoFiscale.
 */
public class OrdiniDialog extends BasicDialog implements IListOrdini<OrdineMenuDigitale> {

    private final Cassiere cassiere;
    private final boolean hasOrdineMenuDigitale;
    private final PuntoCassa pc;
    private OrdiniMenuDigitaleAdapter adapter;
    /**
     * Null unless the transfer ran; a plain close leaves it null and emettiScontrinoFiscale false.
     */
    private OrdineMenuDigitale selectedOrdineMenuDigitale;
    private boolean emettiScontrinoFiscale;

    /**
     * @param hasOrdineMenuDigitale the bill already holds a digital-menu order, so no other can be
     *                              moved into it
     */
    public OrdiniDialog(Context context, Cassiere cassiere, boolean hasOrdineMenuDigitale, PuntoCassa pc) {
        super(context);
        this.cassiere = cassiere;
        this.hasOrdineMenuDigitale = hasOrdineMenuDigitale;
        this.pc = pc;
    }

    @Override
    protected void bindView() {
        RecyclerView list = findViewById(R.id.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(getMContext()));
        // Starts with no items; each load fills it through completeOperation.
        adapter = new OrdiniMenuDigitaleAdapter(getMContext(), null, pc, null);
        list.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_ordini_menu_digitale);
        findViewById(R.id.close).setOnClickListener(v -> dismiss());
        findViewById(R.id.aggiornaButton).setOnClickListener(v -> load());
        // Detail needs the order's rows, so it goes through withRows; cancel uses withSelected
        // directly, without fetching rows.
        findViewById(R.id.dettaglio).setOnClickListener(v -> withRows(o -> new DettaglioOrdineMenuDigitaleDialog(getMContext(), o).show()));
        findViewById(R.id.annulla).setOnClickListener(v -> withSelected(o -> new ChangeStatusWorker(getMContext(), o,
                OrdineMenuDigitale.statoAnnullatoPuntoVendita, cassiere, l -> load()).execute()));
        View scontrina = findViewById(R.id.scontrina);
        // Shown only when the cashier may transfer orders and the bill holds no digital-menu order
        // yet.
        scontrina.setVisibility(cassiere.isRistomenuScontrinaOrdini() && !hasOrdineMenuDigitale ? View.VISIBLE : View.GONE);
        scontrina.setOnClickListener(v -> withRows(o -> {
            // Reached only after the rows have loaded with code 200.
            MainLogger.getInstance(getMContext()).writeLog(cassiere, "SELF-ORDER #" + o.getId() + " TRASFERITO IN VENDITA");
            selectedOrdineMenuDigitale = o;
            emettiScontrinoFiscale = true;
            dismiss();
        }));
        // First load as soon as the dialog is built.
        load();
    }

    private void withSelected(java.util.function.Consumer<OrdineMenuDigitale> action) {
        // Without a selection no action runs, and the cashier is asked to pick an order.
        if (adapter.getItemSelected() == null)
            MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.selectOrdine);
        else
            action.accept(adapter.getItemSelected());
    }

    /** The list holds the orders without their rows: these are loaded before the action. */
    private void withRows(java.util.function.Consumer<OrdineMenuDigitale> action) {
        withSelected(o -> new GetOrdineWorker<>(getMContext(), o, (code, message) -> {
            // Only code 200 runs the action; any other code shows the worker's message and drops
            // the action.
            if (code == 200)
                action.accept(o);
            else
                MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, message);
        }).execute());
    }

    private void load() {
        // Always the same fixed filter, so the list does not depend on anything typed elsewhere.
        new ListOrdiniWorker<>(getMContext(), new FilterItemOrdiniMenuDigitale("", -1, -1, -1, 0, "", "", "", "", "", "", new JSONArray()), this).execute();
    }

    @Override
    public void completeOperation(ArrayList<OrdineMenuDigitale> ordini, int total) {
        // Clears before adding, so repeated loads replace the list instead of duplicating orders.
        adapter.clearItems();
        adapter.addItem(ordini);
    }

    @Override
    public void errorResponse(int httpCode, String message) {
        // A failed load leaves the previous list in place and only shows the message.
        MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, message);
    }

    public OrdineMenuDigitale getSelectedOrdineMenuDigitale() {
        return selectedOrdineMenuDigitale;
    }

    public boolean isEmettiScontrinoFiscale() {
        return emettiScontrinoFiscale;
    }
}
