/*
 * Supplies the Deliverect channel's parts of the shared orders page: its adapter as the list and
 * selection source, the status names, and the dialog call that takes an order into the sale. The
 * layout's inline rows list is hidden. Instead, the detail button loads the selected order's rows
 * and opens them in DettaglioOrdineDeliverectDialog.
 */
package it.brasabex.mobipos.fragments.estore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.estore.deliverect.OrdiniDeliverectAdapter;
import it.brasabex.mobipos.dialogs.estore.OrdiniDialog;
import it.brasabex.mobipos.dialogs.estore.deliverect.DettaglioOrdineDeliverectDialog;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.estore.deliverect.OrdineDeliverect;
import it.brasabex.mobipos.models.filters.ordini.FilterItemOrdiniDeliverect;
import it.brasabex.mobipos.models.users.Cassiere;

import java.util.ArrayList;

/**
 * The orders of the other delivery platforms (Deliverect) in the orders dialog; the detail of the
 * selected order opens in its own dialog.
 */
public class ORTabDeliverect extends ORTabOrdini<OrdineDeliverect> {

    private OrdiniDeliverectAdapter adapter;

    public ORTabDeliverect(Cassiere cassiere, PuntoCassa pc, boolean hasOrder) {
        // the states that the till sets, as LiteralStatusDeliverect names them
        super(cassiere, pc, hasOrder, new FilterItemOrdiniDeliverect(), new int[]{40, 70, 80, 90, 100});
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ordini_tab, container, false);
        // No click listener is passed; the selection is read from the adapter when a button is
        // pressed.
        adapter = new OrdiniDeliverectAdapter(getContext(), null, null);
        view.findViewById(R.id.dettaglioList).setVisibility(View.GONE);
        view.findViewById(R.id.dettaglio).setOnClickListener(v -> withRows(o -> new DettaglioOrdineDeliverectDialog(getContext(), o).show()));
        // bind wires the shared buttons and starts the first load, so adapter must be assigned
        // before this call.
        return bind(view, adapter);
    }

    @Override
    protected OrdineDeliverect getItemSelected() {
        return adapter.getItemSelected();
    }

    @Override
    protected String getStatusLiteral(int stato) {
        return OrdineDeliverect.getLiteralOrderStatus(getContext(), stato);
    }

    @Override
    protected void emettiScontrino(OrdiniDialog dialog, OrdineDeliverect ordine) {
        dialog.emettiScontrinoDeliverectAndDismiss(ordine);
    }

    @Override
    public void completeOperation(ArrayList<OrdineDeliverect> ordini, int total) {
        // Each response replaces the whole list rather than appending to it.
        adapter.clearItems();
        adapter.addItem(ordini);
    }
}
