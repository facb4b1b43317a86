/*
 * Supplies a ListView with one row per cashier from a list held by reference. It reuses
 * convertView when offered and writes name, receipt count and takings into the row each time.
 */
package it.brasabex.mobipos.adapters.rapfinanziario;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFVenditaCassiere;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

/**
 * ListView rows of the cashiers' sales: name, receipts and takings.
 */
public class RFVenCassiereAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<ItemRFVenditaCassiere> items;

    public RFVenCassiereAdapter(Context mContext, ArrayList<ItemRFVenditaCassiere> items) {
        this.mContext = mContext;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ItemRFVenditaCassiere getItem(int i) {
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
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_rf_cassiere, parent, false);
        }
        ItemRFVenditaCassiere item = getItem(i);
        ((TextView) convertView.findViewById(R.id.rfCassNominativo)).setText(item.getNominativo());
        ((TextView) convertView.findViewById(R.id.rfCassScontrini)).setText(String.valueOf(item.getNumeroScontrini()));
        ((TextView) convertView.findViewById(R.id.rfCassValore)).setText(Utils.decimalFormat(item.getValoreEuro()));
        return convertView;
    }
}
