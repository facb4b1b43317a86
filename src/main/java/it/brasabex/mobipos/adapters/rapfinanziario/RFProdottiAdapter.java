/*
 * Feeds a ListView one row per product sold, from a list held by reference. It reuses recycled row
 * views and refills all four fields on every call.
 */
package it.brasabex.mobipos.adapters.rapfinanziario;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFProdotti;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

/**
 * ListView rows of the products sold: code, description, pieces (whole ones without decimals) and total.
 */
public class RFProdottiAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<ItemRFProdotti> items;

    public RFProdottiAdapter(Context mContext, ArrayList<ItemRFProdotti> items) {
        this.mContext = mContext;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ItemRFProdotti getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so they are not stable when the list changes.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; only a missing one is inflated, with attachToRoot false
        // so the ListView attaches it.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_rf_prodotto, parent, false);
        }
        // The piece count is a decimal value. When it has no fractional part (3.0), it is cast to
        // int and shows "3"; otherwise (0.75) it goes through threeDecimalFormat.
        ItemRFProdotti item = getItem(i);
        ((TextView) convertView.findViewById(R.id.rfProdCodice)).setText(item.getCodice());
        ((TextView) convertView.findViewById(R.id.rfProdDescrizione)).setText(item.getDescrizione());
        ((TextView) convertView.findViewById(R.id.rfProdPezzi)).setText(item.getPezzi() % 1 == 0 ? String.valueOf((int) item.getPezzi()) : Utils.threeDecimalFormat(item.getPezzi()));
        ((TextView) convertView.findViewById(R.id.rfProdTotale)).setText(Utils.decimalFormat(item.getTotale()));
        return convertView;
    }
}
