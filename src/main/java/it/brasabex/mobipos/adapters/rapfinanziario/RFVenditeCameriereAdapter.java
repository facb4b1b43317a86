/*
 * Supplies a ListView with one row per waiter from a list held by reference. It reuses convertView
 * when offered and writes name, covers and takings into the row on every call.
 */
package it.brasabex.mobipos.adapters.rapfinanziario;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFVenditaCameriere;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

/**
 * ListView rows of the waiters' sales: name, covers and takings.
 */
public class RFVenditeCameriereAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<ItemRFVenditaCameriere> items;

    public RFVenditeCameriereAdapter(Context mContext, ArrayList<ItemRFVenditaCameriere> items) {
        this.mContext = mContext;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ItemRFVenditaCameriere getItem(int i) {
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
            // the ListView attaches it.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_rf_cameriere, parent, false);
        }
        ItemRFVenditaCameriere item = getItem(i);
        ((TextView) convertView.findViewById(R.id.rfCamNominativo)).setText(item.getNominativo());
        ((TextView) convertView.findViewById(R.id.rfCamCoperti)).setText(item.getPzCoperto());
        ((TextView) convertView.findViewById(R.id.rfCamValore)).setText(Utils.decimalFormat(item.getValoreEuro()));
        return convertView;
    }
}
