/*
 * Supplies a ListView with one row per cash movement from a list held by reference. It reuses
 * convertView when the ListView offers one and inflates the row layout only otherwise. Date and
 * time are joined with a single space, and the amount goes through Utils.decimalFormat.
 */
package it.brasabex.mobipos.adapters.rapfinanziario;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.MovimentiCassa;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

/**
 * ListView rows of the cash movements: operation, date and time, amount.
 */
public class RFMovimentiCassaAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<MovimentiCassa> items;

    public RFMovimentiCassaAdapter(Context mContext, ArrayList<MovimentiCassa> items) {
        this.mContext = mContext;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MovimentiCassa getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so they shift whenever the list changes and are not stable.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        // attachToRoot is false because the ListView adds the row itself. A recycled view is
        // refilled in full below.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_rf_movimento_cassa, parent, false);
        }
        // No view holder is kept, so each call looks the three text views up again with
        // findViewById.
        MovimentiCassa item = getItem(i);
        ((TextView) convertView.findViewById(R.id.rfMovOperazione)).setText(item.getOperazione());
        ((TextView) convertView.findViewById(R.id.rfMovData)).setText(item.getData() + " " + item.getOra());
        ((TextView) convertView.findViewById(R.id.rfMovValore)).setText(Utils.decimalFormat(item.getValore()));
        return convertView;
    }
}
