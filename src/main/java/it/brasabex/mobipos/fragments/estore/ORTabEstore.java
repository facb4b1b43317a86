/*
 * Supplies the e-store channel's parts of the shared orders page and shows the selected order's
 * detail inline. The detail button loads the order's rows through withRows. showRows then flattens
 * each product and its variants into one list under the orders. completeOperation clears that
 * detail on every reload, so it never shows an order from an older list.
 */
package it.brasabex.mobipos.fragments.estore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.estore.mobipos.EstoreDettaglioAdapter;
import it.brasabex.mobipos.adapters.estore.mobipos.OrdiniEstoreAdapter;
import it.brasabex.mobipos.dialogs.estore.OrdiniDialog;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.estore.DettaglioOrdineItemDialog;
import it.brasabex.mobipos.models.estore.mobipos.OrdineBodyEstore;
import it.brasabex.mobipos.models.estore.mobipos.OrdineEstore;
import it.brasabex.mobipos.models.estore.mobipos.OrdineRowVarianteEstore;
import it.brasabex.mobipos.models.filters.ordini.FilterItemOrdiniEstore;
import it.brasabex.mobipos.models.users.Cassiere;

import java.util.ArrayList;

/**
 * The own e-store's orders in the orders dialog; the rows of the selected order show under the
 * list.
 */
public class ORTabEstore extends ORTabOrdini<OrdineEstore> {

    private OrdiniEstoreAdapter adapter;
    private RecyclerView dettaglio;

    public ORTabEstore(Cassiere cassiere, ActivationObject ao, PuntoCassa pc, boolean hasOrder) {
        // the states that the till sets, as LiteralStatusEstore names them
        super(cassiere, pc, hasOrder, new FilterItemOrdiniEstore(), new int[]{20, 30, 40, 50});
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ordini_tab, container, false);
        // No click listener is passed; the selection is read from the adapter when a button is
        // pressed.
        adapter = new OrdiniEstoreAdapter(getContext(), null, null);
        dettaglio = view.findViewById(R.id.dettaglioList);
        dettaglio.setLayoutManager(new LinearLayoutManager(getContext()));
        // The rows are fetched first, since the listed orders come without them.
        view.findViewById(R.id.dettaglio).setOnClickListener(v -> withRows(this::showRows));
        return bind(view, adapter);
    }

    private void showRows(OrdineEstore o) {
        ArrayList<DettaglioOrdineItemDialog> righe = new ArrayList<>();
        for (OrdineBodyEstore b : o.getProdotti()) {
            // Each product becomes a row of type "P" followed directly by its variants, each typed
            // by its movement type; a product with two variants gives three rows in that order.
            righe.add(new DettaglioOrdineItemDialog("P", b.getDescrizioneProdotto(), b.getQty(), b.getPrezzoSingolo(), b.getTotale(), ""));
            for (OrdineRowVarianteEstore v : b.getVarianti())
                righe.add(new DettaglioOrdineItemDialog(v.getTipoMov(), v.getDescrizioneMov(), v.getQty(), v.getPrezzo(), v.getTotale(), ""));
        }
        // A new adapter replaces any previous order's detail.
        dettaglio.setAdapter(new EstoreDettaglioAdapter(getContext(), righe));
    }

    @Override
    protected OrdineEstore getItemSelected() {
        return adapter.getItemSelected();
    }

    @Override
    protected String getStatusLiteral(int stato) {
        return OrdineEstore.getStatusLiteral(getContext(), stato);
    }

    @Override
    protected void emettiScontrino(OrdiniDialog dialog, OrdineEstore ordine) {
        dialog.emettiScontrinoEstoreAndDismiss(ordine);
    }

    @Override
    public void completeOperation(ArrayList<OrdineEstore> ordini, int total) {
        adapter.clearItems();
        adapter.addItem(ordini);
        // Removing the detail adapter empties the detail list, so it does not outlive the list it
        // came from.
        dettaglio.setAdapter(null);
    }
}
