/*
 * Supplies a ListView with one row per tip entry from a list held by reference. It reuses
 * convertView when offered and refills the description, entries and total on every call.
 */
package it.brasabex.mobipos.adapters.rapfinanziario;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFVenditaMance;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

/**
 * ListView rows of the tips: description, entries and total.
 */
public class RFVenManceAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<ItemRFVenditaMance> items;

    public RFVenManceAdapter(Context mContext, ArrayList<ItemRFVenditaMance> items) {
        this.mContext = mContext;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ItemRFVenditaMance getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so they are not stable across list changes.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only when the ListView has no view to recycle, with attachToRoot false so
            // the ListView adds it.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_rf_mance, parent, false);
        }
        ItemRFVenditaMance item = getItem(i);
        ((TextView) convertView.findViewById(R.id.rfManceDescrizione)).setText(item.getDescrizione());
        ((TextView) convertView.findViewById(R.id.rfManceBattute)).setText(item.getBattute());
        ((TextView) convertView.findViewById(R.id.rfManceTotale)).setText(Utils.decimalFormat(item.getTotale()));
        return convertView;
    }
}
