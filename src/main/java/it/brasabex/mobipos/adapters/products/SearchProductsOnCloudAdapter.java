/*
 * Feeds a ListView-style widget with product search results held as a JSON array, one row per
 * element. getView reuses a recycled row when one is given, keeping its ViewHolder in the view's
 * tag, and fills in the code, description and unit of measure from the element at that position.
 * getItem returns null instead of throwing when the index is outside the array or the element is
 * not a JSON object, and getView then leaves the row's text untouched.
 */
package it.brasabex.mobipos.adapters.products;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.brasabex.mobipos.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchProductsOnCloudAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Kept by reference; getCount reads its current length on each call.
     */
    private final JSONArray jProdotti;

    public SearchProductsOnCloudAdapter(final Context mContext, final JSONArray jProdotti) {
        this.mContext = mContext;
        this.jProdotti = jProdotti;
    }

    @Override
    public int getCount() {
        return jProdotti.length();
    }

    @Override
    public JSONObject getItem(int position) {
        try {
            if (position >= 0 && position < jProdotti.length()) {
                return jProdotti.getJSONObject(position);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchProductsOnCloudAdapter.ViewHolder holder;
        // A new view gets a fresh holder stored in its tag, and a recycled view gets its holder
        // back from the tag, so findViewById runs only once per inflated view.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)
                    this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_dialog_products_oncloud_search, parent, false);
            holder = new SearchProductsOnCloudAdapter.ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (SearchProductsOnCloudAdapter.ViewHolder) convertView.getTag();
        }

        // A missing key leaves that field empty, so a recycled row does not keep the previous
        // product's text.
        try {
            JSONObject item = this.getItem(position);
            if (holder != null && item != null) {
                holder.txtCodiceProdotto.setText(item.optString("codice"));
                holder.txtDescrizioneProdotto.setText(item.optString("descrizione"));
                holder.txtUomProdotto.setText(item.optString("codiceUom"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    private class ViewHolder {
        private final TextView txtCodiceProdotto;
        private final TextView txtDescrizioneProdotto;
        private final TextView txtUomProdotto;

        public ViewHolder(View convertView) {
            this.txtCodiceProdotto = convertView.findViewById(R.id.txtCodiceProdotto);
            this.txtDescrizioneProdotto = convertView.findViewById(R.id.txtDescrizioneProdotto);
            this.txtUomProdotto = convertView.findViewById(R.id.txtUomProdotto);
        }
    }
}
