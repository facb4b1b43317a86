/*
 * Shows the per-VAT-rate lines of a financial report in a ListView-style widget, one row per
 * ItemRFAliquoteIva from the caller's list. Each row gives the rate's description, the number of
 * receipts, and the taxable, tax and gross totals, with the amounts formatted by
 * Utils.decimalFormat. Row views are recycled through a ViewHolder kept in the view's tag.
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
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFAliquoteIva;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

public class RFAliquoteIvaAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<ItemRFAliquoteIva> aliquoteIva;

    public RFAliquoteIvaAdapter(Context mContext, ArrayList<ItemRFAliquoteIva> aliquoteIva) {
        this.mContext = mContext;
        this.aliquoteIva = aliquoteIva;
    }

    @Override
    public int getCount() {
        return aliquoteIva.size();
    }

    @Override
    public ItemRFAliquoteIva getItem(int i) {
        // Only the upper bound is checked: an index at or past the end yields null, and getView
        // then skips binding.
        if (i < aliquoteIva.size()) {
            return this.aliquoteIva.get(i);
        }
        return null;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new view gets a fresh holder stored in its tag, and a recycled view reuses the holder
        // from the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_ai_rapporto_finanziario, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ItemRFAliquoteIva Itr = getItem(i);

        // With a null item, a recycled row keeps whatever it showed before.
        if (Itr != null && holder != null) {
            holder.rf_scontrini.setText(String.valueOf(Itr.getNumScontrini()));
            holder.rf_totale.setText(Utils.decimalFormat(Itr.getTotale()));
            holder.rf_imposta.setText(Utils.decimalFormat(Itr.getTotaleIva()));
            holder.rf_imponibile.setText(Utils.decimalFormat(Itr.getTotaleImponibile()));
            // The rate's description goes into the view with id rf_tipo_pagamento.
            holder.rf_tipo_pagamento.setText(Itr.getDescrizioneAliquota());
        }
        return convertView;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    private class ViewHolder {
        private final TextView rf_tipo_pagamento;
        private final TextView rf_imponibile;
        private final TextView rf_imposta;
        private final TextView rf_totale;
        private final TextView rf_scontrini;

        public ViewHolder(View convertView) {
            this.rf_tipo_pagamento = convertView.findViewById(R.id.rf_tipo_pagamento);
            this.rf_imponibile = convertView.findViewById(R.id.rf_imponibile);
            this.rf_imposta = convertView.findViewById(R.id.rf_imposta);
            this.rf_totale = convertView.findViewById(R.id.rf_totale);
            this.rf_scontrini = convertView.findViewById(R.id.rf_scontrini);
        }
    }
}
