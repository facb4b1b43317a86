/*
 * Lists a product's prices per price list (listino) as RecyclerView rows, backed by the caller's
 * PriceListino list. Each row shows the list's description and the price, rounded to that list's
 * decimals. Both the row and its remove button tag their position and forward clicks to the
 * current handler. addPrice, getPriceByListino and getPrezzi all match prices to price lists by
 * id. getPrezzi builds a JSON array with one entry per given price list, using -1.0 for lists that
 * have no price, and haveNoPrezzi treats any negative price as missing.
 */
package it.brasabex.mobipos.adapters.products;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.Listino;
import it.brasabex.mobipos.models.PriceListino;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapterListiniProduct extends RecyclerView.Adapter<AdapterListiniProduct.ViewHolder> implements View.OnClickListener {
    private final Context mContext;
    /**
     * Held by reference, so removeItem and addPrice change the caller's list as well.
     */
    private final ArrayList<PriceListino> listini;
    private View.OnClickListener handler;

    public void setHandler(View.OnClickListener handler) {
        this.handler = handler;
    }

    public AdapterListiniProduct(Context mContext, ArrayList<PriceListino> listini, View.OnClickListener handler) {
        this.mContext = mContext;
        this.listini = listini;
        this.handler = handler;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_listini_product, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PriceListino item = getItem(position);
        if (item != null) {
            holder.descListino.setText(item.getListino().getDescrizione());
            // The number of decimals comes from each row's own price list, so the same amount can
            // show with a different number of decimals on two rows.
            holder.prezzoListino.setText(
                    Utils.customDecimalFormat(
                            item.getPrezzo(),
                            item.getListino().getDecimali()
                    )
            );
            holder.llRow.setOnClickListener(this);
            holder.imgRemove.setOnClickListener(this);
            // The row and its remove button carry the same position tag, so the handler can tell
            // them apart only by which view was clicked.
            holder.llRow.setTag(position);
            holder.imgRemove.setTag(position);
        }
    }

    public void removeItem(int position) {
        listini.remove(position);
        notifyDataSetChanged();
    }

    /**
     * True when the list is empty or every price is negative. For example, prices [-1.0, -1.0]
     * give true, while [-1.0, 0.0] give false because zero counts as a price.
     */
    public boolean haveNoPrezzi() {
        for (PriceListino l : listini) {
            if (l.getPrezzo() >= 0)
                return false;
        }
        return true;
    }

    public JSONArray getPrezzi(ArrayList<Listino> items) throws JSONException {
        JSONArray jPrezzi = new JSONArray();
        for (Listino listino : items) {
            // Matching is by price-list id. A list with no entry here still gets an object with
            // "importo" -1.0, so the array has one element per element of items, in the same
            // order.
            PriceListino priceListino = listini.stream().filter(l ->
                    l.getListino().getId() == listino.getId()).findFirst().orElse(new PriceListino(listino, -1.0));

            JSONObject jListino = new JSONObject();
            jListino.put("id_listino", listino.getId());
            jListino.put("importo", priceListino.getPrezzo());
            jPrezzi.put(jListino);
        }
        return jPrezzi;
    }

    public PriceListino getPriceByListino(Listino listino) {
        // Unlike getPrezzi, a missing price defaults to 0.0 here, and the default object is not
        // added to the adapter's list.
        return listini.stream().filter(l ->
                listino.getId() == l.getListino().getId()).findFirst().orElse(new PriceListino(listino, 0.0));
    }

    public void addPrice(PriceListino listino) {
        // If a price for the same list id already exists, the list is left as it is and only that
        // row is redrawn. Otherwise the new price is appended and announced as a single insertion
        // at the end.
        int index = Utils.findItem(listini, (priceList) -> listino.getListino().getId() == priceList.getListino().getId());
        if (index >= 0) {
            notifyItemChanged(index);
        } else {
            this.listini.add(listino);
            notifyItemInserted(listini.size() - 1);
        }
    }

    public PriceListino getItem(int position) {
        if (listini != null) {
            if (position >= 0 && position < listini.size()) {
                return listini.get(position);
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        if (listini != null)
            return listini.size();
        return 0;
    }

    @Override
    public void onClick(View view) {
        if (this.handler != null)
            handler.onClick(view);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout llRow;
        private final TextView descListino;
        private final ImageButton imgRemove;
        private final TextView prezzoListino;

        public ViewHolder(View convertView) {
            super(convertView);
            this.llRow = convertView.findViewById(R.id.llRow);
            this.descListino = convertView.findViewById(R.id.descListino);
            this.imgRemove = convertView.findViewById(R.id.removeListino);
            this.prezzoListino = convertView.findViewById(R.id.prezzoListino);
        }
    }
}
