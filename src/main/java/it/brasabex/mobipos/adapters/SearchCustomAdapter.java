/*
 * Shows a list of Prodotto in a RecyclerView and tracks one selected index. The adapter is the
 * listener for both the row layout and its edit button. Both views carry the row position as tag,
 * so onClick treats them alike: it stores the index, redraws every row and forwards the view to
 * the handler. The handler can tell the two apart by view id. setSearchString records the current
 * query and resets the selection, and getItemSelectd returns the chosen product or null.
 */
package it.brasabex.mobipos.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.Listino;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * Adapter over the products found in the local archive (the caller's list, filled page by page):
 * code, description and price (the dialog loads them priced in its price list); a tap selects the row. Cashiers who may edit products get an edit
 * button on each row, which selects the row and goes to the handler.
 */
public class SearchCustomAdapter extends RecyclerView.Adapter<SearchCustomAdapter.ViewHolder> implements View.OnClickListener {
    private final Context mContext;
    private final ArrayList<Prodotto> prodotti;
    private final Cassiere cassiere;
    private final View.OnClickListener handler;
    /**
     * Row index, with -1 meaning none; setSearchString resets it.
     */
    private int selected = -1;
    private String searchString;

    public SearchCustomAdapter(Context mContext, ArrayList<Prodotto> prodotti, Cassiere cassiere, Listino listino, View.OnClickListener handler) {
        this.mContext = mContext;
        this.prodotti = prodotti;
        this.cassiere = cassiere;
        this.handler = handler;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_search_product, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Prodotto prodotto = prodotti.get(position);
        holder.codice.setText(prodotto.getCodice());
        holder.descrizione.setText(prodotto.getDescrizione());
        holder.prezzo.setText(Utils.decimalFormat(prodotto.getPrice()));
        // The edit button is hidden when there is no cashier, as it is for a cashier without the
        // edit permission.
        holder.edit.setVisibility(cassiere != null && cassiere.getEditProdotto() ? View.VISIBLE : View.GONE);
        // The colour is resolved against the current theme on every bind, so a recycled row loses
        // an old highlight and only the selected row gets it.
        holder.ll1.setBackgroundColor(mContext.getResources().getColor(position == selected ? R.color.selectedRow : R.color.transparent, mContext.getTheme()));
        holder.ll1.setTag(position);
        // The edit button gets the same position tag as the row, so a tap on it selects that
        // product too.
        holder.edit.setTag(position);
        holder.ll1.setOnClickListener(this);
        holder.edit.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return prodotti.size();
    }

    @Override
    public void onClick(View v) {
        // The tag is the boxed position set during bind.
        selected = (int) v.getTag();
        // Every row is redrawn, since the previously selected position is not kept to refresh on
        // its own.
        notifyDataSetChanged();
        if (handler != null)
            handler.onClick(v);
    }

    /**
     * The selected product, null when none is.
     */
    public Prodotto getItemSelectd() {
        // The range check covers -1 and a list that has shrunk since the tap.
        return selected >= 0 && selected < prodotti.size() ? prodotti.get(selected) : null;
    }

    /**
     * The text of the last search; a new search clears the selection.
     */
    public void setSearchString(String searchString) {
        this.searchString = searchString;
        // No redraw is triggered here, so a highlighted row keeps its colour until the list is
        // next rebound.
        selected = -1;
    }

    public String getSearchString() {
        return searchString;
    }

    public boolean haveSearchingString() {
        // StringUtils.isEmpty counts both null and the empty string as no search.
        return !StringUtils.isEmpty(searchString);
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout ll1;
        private final TextView codice;
        private final TextView descrizione;
        private final TextView prezzo;
        private final ImageButton edit;

        public ViewHolder(@NonNull View view) {
            super(view);
            ll1 = view.findViewById(R.id.ll1);
            codice = view.findViewById(R.id.txtCodiceProdotto);
            descrizione = view.findViewById(R.id.txtDescrizioneProdotto);
            prezzo = view.findViewById(R.id.txtPrezzoProdotto);
            edit = view.findViewById(R.id.btEditProdotto);
        }
    }
}
