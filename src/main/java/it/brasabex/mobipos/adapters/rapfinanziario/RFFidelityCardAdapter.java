/*
 * Shows the fidelity-card lines of a financial report, one row per ItemRFFidelityCard, with the
 * card code, the holder's name, the value and the quantity. Rows are recycled through a ViewHolder
 * kept in the view's tag.
 */
package it.brasabex.mobipos.adapters.rapfinanziario;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFFidelityCard;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

public class RFFidelityCardAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<ItemRFFidelityCard> items;

    public RFFidelityCardAdapter(Context mContext, ArrayList<ItemRFFidelityCard> items) {
        this.mContext = mContext;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ItemRFFidelityCard getItem(int i) {
        // Only the upper bound is checked: an index at or past the end returns null, and the row
        // keeps its recycled content.
        if (i < items.size()) {
            return this.items.get(i);
        }
        return null;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_fidelity_rapporto_finanziario, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ItemRFFidelityCard frc = getItem(i);

        if (frc != null && holder != null) {
            // A whole quantity such as 4.0 shows as "4". Otherwise String.format prints three
            // decimals in the device's default locale, so 2.5 shows as "2.500" or "2,500"
            // depending on that locale.
            if (frc.getPezzi() % 1 == 0) {
                holder.rf_scontrini.setText(String.valueOf((int) frc.getPezzi()));
            } else {
                holder.rf_scontrini.setText(String.format("%.3f", frc.getPezzi()));
            }

            holder.rf_valore.setText(Utils.decimalFormat(frc.getTotale()));
            // The holder's name goes into the view with id rf_tipo_pagamento.
            holder.rf_tipo_pagamento.setText(frc.getNominativo());
            holder.rf_fidelity.setText(frc.getFidelityCard());
        }
        return convertView;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    private class ViewHolder {
        private final TextView rf_fidelity;
        private final TextView rf_tipo_pagamento;
        private final TextView rf_valore;
        private final TextView rf_scontrini;

        public ViewHolder(View convertView) {
            this.rf_fidelity = convertView.findViewById(R.id.rf_fidelity);
            this.rf_tipo_pagamento = convertView.findViewById(R.id.rf_tipo_pagamento);
            this.rf_valore = convertView.findViewById(R.id.rf_valore);
            this.rf_scontrini = convertView.findViewById(R.id.rf_scontrini);
        }
    }
}
