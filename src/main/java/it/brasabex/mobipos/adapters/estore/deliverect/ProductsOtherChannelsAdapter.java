/*
 * Shows a list of product JSON objects in a ListView, with each row's category, subcategory, code,
 * description and availability. The adapter keeps the given JSONArray itself. updateItem replaces
 * an element in that array and selectItem records which row to highlight. Neither one refreshes
 * the list, so notifyDataSetChanged is needed afterwards. getView reuses rows through a ViewHolder
 * stored in the view's tag.
 */
package it.brasabex.mobipos.adapters.estore.deliverect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import it.brasabex.mobipos.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductsOtherChannelsAdapter extends BaseAdapter {
    private final Context mContext;
    private final JSONArray jProducts;
    /**
     * Position of the highlighted row. As an int field it starts at 0, so the first row is
     * highlighted until selectItem is called.
     */
    private int listPosition;

    public ProductsOtherChannelsAdapter(Context mContext, JSONArray jProducts) {
        this.mContext = mContext;
        this.jProducts = jProducts;
    }

    @Override
    public int getCount() {
        return jProducts.length();
    }

    public void updateItem(int position, JSONObject item) throws JSONException {
        // Nothing is written into an empty array. Otherwise put replaces the object at that index,
        // an index past the end pads the array with nulls, and a negative index throws
        // JSONException.
        if (jProducts.length() > 0) {
            jProducts.put(position, item);
        }
    }

    public void selectItem(int position) {
        this.listPosition = position;
    }

    @Nullable
    @Override
    public JSONObject getItem(int i) {
        try {
            // An out-of-range index gives null. So does an element that is not a JSON object, and
            // its JSONException is only printed.
            if (i >= 0 && i < getCount()) return jProducts.getJSONObject(i);
            else return null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when there is no view to recycle. Its holder is kept in the row's
        // tag so later calls reuse the views already looked up.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_row_products_other_channels, parent, false);

            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        JSONObject product = getItem(position);
        // When the product is null the recycled view is returned unchanged and still shows the
        // previous row's data.
        if (product != null && holder != null) {
            try {
                if (position == listPosition) {
                    holder.row.setBackgroundColor(mContext.getResources().getColor(R.color.selectedRow, mContext.getTheme()));
                } else {
                    holder.row.setBackgroundColor(Color.WHITE);
                }
                // getString throws if a key is missing, and the catch then stops binding, so the
                // fields after the missing one keep their previous values.
                holder.categoria.setText(product.getString("categoriaMerceologica"));
                holder.sottocategoria.setText(product.getString("sottocategoriaMerceologica"));
                holder.codiceProdotto.setText(product.getString("codice"));
                holder.descrizioneProdotto.setText(product.getString("descrizioneProdotto"));
                // Example: an outOfStock object with isOutOfStock true shows the not-available
                // text, shows its snoozeEnd value and paints the status area dark red. With
                // isOutOfStock false, or with no outOfStock key, the row shows available on the
                // success colour with snoozeEnd hidden.
                if (product.has("outOfStock")) {
                    holder.stato.setText((product.getJSONObject("outOfStock").getBoolean("isOutOfStock")) ? R.string.notDisponibile : R.string.disponibile);
                    holder.snoozeEnd.setVisibility((product.getJSONObject("outOfStock").getBoolean("isOutOfStock")) ? View.VISIBLE : View.GONE);
                    if (product.getJSONObject("outOfStock").getBoolean("isOutOfStock"))
                        holder.snoozeEnd.setText(product.getJSONObject("outOfStock").getString("snoozeEnd"));
                    holder.llStato.setBackgroundColor((product.getJSONObject("outOfStock").getBoolean("isOutOfStock")) ? mContext.getResources().getColor(R.color.DarkRed, mContext.getTheme()) : mContext.getResources().getColor(R.color.success, mContext.getTheme()));
                } else {
                    holder.stato.setText(R.string.disponibile);
                    holder.snoozeEnd.setVisibility(View.GONE);
                    holder.llStato.setBackgroundColor(mContext.getResources().getColor(R.color.success, mContext.getTheme()));
                }

                // The row's JSON object is attached to the status area, so code holding that view
                // can read back which product it belongs to.
                holder.llStato.setTag(product);
                holder.stato.setTextColor(Color.WHITE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return convertView;
    }

    private class ViewHolder {
        private final TextView categoria;
        private final TextView sottocategoria;
        private final TextView codiceProdotto;
        private final TextView descrizioneProdotto;
        private final TextView snoozeEnd;
        private final TextView stato;
        private final LinearLayout llStato;
        private final LinearLayout row;

        public ViewHolder(View v) {
            categoria = v.findViewById(R.id.categoria);
            sottocategoria = v.findViewById(R.id.sottocategoria);
            codiceProdotto = v.findViewById(R.id.codiceProdotto);
            descrizioneProdotto = v.findViewById(R.id.descrizioneProdotto);
            snoozeEnd = v.findViewById(R.id.snoozeEnd);
            stato = v.findViewById(R.id.stato);
            llStato = v.findViewById(R.id.llStato);
            row = v.findViewById(R.id.row);
        }
    }
}
