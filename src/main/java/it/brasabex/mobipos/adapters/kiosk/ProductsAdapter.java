/*
 * Lists products from a JSON array and shows each one's availability on the sales channel named by
 * dialogName. getView recycles rows through a ViewHolder kept in the view tag and highlights the
 * row at listPosition. It then picks the JSON keys to read by channel: "kiosk", "menudigitale" and
 * "presaComanda" each have their own out-of-stock key, and any other name reads the delivery keys.
 * updateItem and selectItem change the data and the highlight without notifying the list, so
 * changes appear only after the caller refreshes it.
 */
package it.brasabex.mobipos.adapters.kiosk;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.products.menu.MenuAbstract;
import it.brasabex.utilslibrary.DateController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductsAdapter extends BaseAdapter {
    private final Context mContext;
    private final JSONArray jProducts;
    /**
     * Channel name that decides which availability keys getView reads. It is compared as an exact
     * string, so a name that matches none of the cases uses the delivery keys.
     */
    private final String dialogName;
    /**
     * Row drawn as selected. As an int field it starts at 0, so row 0 is highlighted until
     * selectItem is called.
     */
    private int listPosition;

    public ProductsAdapter(Context context, JSONArray jProducts, String dialogName) {
        this.mContext = context;
        this.jProducts = jProducts;
        this.dialogName = dialogName;
    }

    @Override
    public int getCount() {
        return jProducts.length();
    }

    /**
     * Replaces the entry at listPosition in the array; nothing happens when the array is empty.
     * JSONArray.put pads with nulls when the index is past the end. For example, length 3 and
     * index 5 leave nulls at 3 and 4, which getItem turns into null, so those rows are not filled.
     */
    public void updateItem(int listPosition, JSONObject item) throws JSONException {
        if (this.jProducts.length() > 0) {
            this.jProducts.put(listPosition, item);
        }
    }

    /**
     * Only stores the index; the highlight moves on the next getView.
     */
    public void selectItem(int listPosition) {
        this.listPosition = listPosition;
    }

    @Override
    public JSONObject getItem(int position) {
        try {
            // Bounds are checked first so an out-of-range position gives null without an
            // exception; an entry that is not an object is logged and also gives null.
            if (position < 0 || position >= getCount())
                return null;
            return jProducts.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_row_products_other_channels, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        JSONObject product = getItem(position);

        if (product != null && holder != null) {
            try {
                // The background is set in both branches because a recycled row would otherwise
                // keep the highlight.
                if (position == listPosition) {
                    holder.row.setBackgroundColor(mContext.getResources().getColor(R.color.selectedRow, mContext.getTheme()));
                } else {
                    holder.row.setBackgroundColor(Color.WHITE);
                }
                holder.categoria.setText(product.getString("categoria"));
                holder.sottocategoria.setText(product.getString("sottocategoria"));
                holder.codiceProdotto.setText(product.getString("codice"));
                holder.descrizioneProdotto.setText(product.getString("descrizione"));
                // The type label is hidden by default and shown only by the branches that find
                // isProdottoMenu, so a recycled row does not keep an old label; presaComanda never
                // shows it.
                holder.tipo.setVisibility(View.GONE);

                switch (dialogName) {
                    case "kiosk":
                        // The menu type label is built from three values: menu and isProdottoMenu
                        // compared with 1, and menu_type passed as it is.
                        if (product.has("isProdottoMenu")) {
                            holder.tipo.setVisibility(View.VISIBLE);
                            holder.tipo.setText(MenuAbstract.getLiteralMenuType(product.getInt("menu") == 1, product.getInt("menu_type"), product.getInt("isProdottoMenu") == 1));
                        }
                        // A flag of 1 means not available: it shows that text, a dark red
                        // background and the snooze end time from outofstock_kiosk_modified. Any
                        // other value shows available on the success color with the time hidden.
                        // When the key is absent, the product counts as available.
                        if (product.has("outofstock_kiosk")) {
                            holder.stato.setText(product.getInt("outofstock_kiosk") == 1 ? R.string.notDisponibile : R.string.disponibile);
                            holder.snoozeEnd.setVisibility(product.getInt("outofstock_kiosk") == 1 ? View.VISIBLE : View.GONE);
                            if (product.getInt("outofstock_kiosk") == 1)
                                holder.snoozeEnd.setText(DateController.getInstance(mContext).toCurrentPattern(product.getString("outofstock_kiosk_modified")));
                            holder.llStato.setBackgroundColor(product.getInt("outofstock_kiosk") == 1 ? mContext.getResources().getColor(R.color.DarkRed, mContext.getTheme()) : mContext.getResources().getColor(R.color.success, mContext.getTheme()));
                        } else {
                            holder.stato.setText(R.string.disponibile);
                            holder.snoozeEnd.setVisibility(View.GONE);
                            holder.llStato.setBackgroundColor(mContext.getResources().getColor(R.color.success, mContext.getTheme()));
                        }
                        break;
                    case "menudigitale":
                        if (product.has("isProdottoMenu")) {
                            holder.tipo.setVisibility(View.VISIBLE);
                            holder.tipo.setText(MenuAbstract.getLiteralMenuType(product.getInt("menu") == 1, product.getInt("menu_type"), product.getInt("isProdottoMenu") == 1));
                        }
                        // Same rules as the kiosk branch, using outofstock_ristomenu and its
                        // _modified time.
                        if (product.has("outofstock_ristomenu")) {
                            holder.stato.setText(product.getInt("outofstock_ristomenu") == 1 ? R.string.notDisponibile : R.string.disponibile);
                            holder.snoozeEnd.setVisibility(product.getInt("outofstock_ristomenu") == 1 ? View.VISIBLE : View.GONE);
                            if (product.getInt("outofstock_ristomenu") == 1)
                                holder.snoozeEnd.setText(DateController.getInstance(mContext).toCurrentPattern(product.getString("outofstock_ristomenu_modified")));
                            holder.llStato.setBackgroundColor(product.getInt("outofstock_ristomenu") == 1 ? mContext.getResources().getColor(R.color.DarkRed, mContext.getTheme()) : mContext.getResources().getColor(R.color.success, mContext.getTheme()));
                        } else {
                            holder.stato.setText(R.string.disponibile);
                            holder.snoozeEnd.setVisibility(View.GONE);
                            holder.llStato.setBackgroundColor(mContext.getResources().getColor(R.color.success, mContext.getTheme()));
                        }
                        break;
                    // This channel shows no menu type and reads the plain outofstock key and
                    // outofstock_modified.
                    case "presaComanda":
                        if (product.has("outofstock")) {
                            holder.stato.setText(product.getInt("outofstock") == 1 ? R.string.notDisponibile : R.string.disponibile);
                            holder.snoozeEnd.setVisibility(product.getInt("outofstock") == 1 ? View.VISIBLE : View.GONE);
                            if (product.getInt("outofstock") == 1)
                                holder.snoozeEnd.setText(DateController.getInstance(mContext).toCurrentPattern(product.getString("outofstock_modified")));
                            holder.llStato.setBackgroundColor(product.getInt("outofstock") == 1 ? mContext.getResources().getColor(R.color.DarkRed, mContext.getTheme()) : mContext.getResources().getColor(R.color.success, mContext.getTheme()));
                        } else {
                            holder.stato.setText(R.string.disponibile);
                            holder.snoozeEnd.setVisibility(View.GONE);
                            holder.llStato.setBackgroundColor(mContext.getResources().getColor(R.color.success, mContext.getTheme()));
                        }
                        break;
                    default:
                        // any other channel is treated as delivery
                        if (product.has("isProdottoMenu")) {
                            holder.tipo.setVisibility(View.VISIBLE);
                            holder.tipo.setText(MenuAbstract.getLiteralMenuType(product.getInt("menu") == 1, product.getInt("menu_type"), product.getInt("isProdottoMenu") == 1));
                        }
                        // Same rules as the kiosk branch, using outofstock_delivery and
                        // outofstock_delivery_modified.
                        if (product.has("outofstock_delivery")) {
                            holder.stato.setText(product.getInt("outofstock_delivery") == 1 ? R.string.notDisponibile : R.string.disponibile);
                            holder.snoozeEnd.setVisibility(product.getInt("outofstock_delivery") == 1 ? View.VISIBLE : View.GONE);
                            if (product.getInt("outofstock_delivery") == 1)
                                holder.snoozeEnd.setText(DateController.getInstance(mContext).toCurrentPattern(product.getString("outofstock_delivery_modified")));
                            holder.llStato.setBackgroundColor(product.getInt("outofstock_delivery") == 1 ? mContext.getResources().getColor(R.color.DarkRed, mContext.getTheme()) : mContext.getResources().getColor(R.color.success, mContext.getTheme()));
                        } else {
                            holder.stato.setText(R.string.disponibile);
                            holder.snoozeEnd.setVisibility(View.GONE);
                            holder.llStato.setBackgroundColor(mContext.getResources().getColor(R.color.success, mContext.getTheme()));
                        }
                        break;
                }

                // Stores the bound product on the status area so code that receives this view can
                // read the object back.
                holder.llStato.setTag(product);

                // The status text is set to white for every channel, on both the red and the
                // success background.
                holder.stato.setTextColor(Color.WHITE);

            } catch (Exception e) {
                // A missing key or a date that fails to convert is only logged; the fields after
                // the failure keep their previous values.
                e.printStackTrace();
            }
        }

        return view;
    }

    private class ViewHolder {
        private final TextView categoria, sottocategoria, codiceProdotto, descrizioneProdotto, snoozeEnd, stato, tipo;
        private final LinearLayout llStato, row;

        public ViewHolder(View view) {
            categoria = view.findViewById(R.id.categoria);
            sottocategoria = view.findViewById(R.id.sottocategoria);
            codiceProdotto = view.findViewById(R.id.codiceProdotto);
            descrizioneProdotto = view.findViewById(R.id.descrizioneProdotto);
            snoozeEnd = view.findViewById(R.id.snoozeEnd);
            stato = view.findViewById(R.id.stato);
            tipo = view.findViewById(R.id.tipo);
            llStato = view.findViewById(R.id.llStato);
            row = view.findViewById(R.id.row);
        }
    }
}
