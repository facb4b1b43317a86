/*
 * Shows the extras sold in a financial report, one row per ItemRFVenditaExtra: id, description,
 * quantity, value, and each one's share of the quantity and value totals. The constructor sums
 * value and quantity over the whole list once. getView passes these totals to each item to get
 * that row's percentages. Rows are recycled through a ViewHolder kept in the view's tag.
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
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFVenditaExtra;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

public class RFExtraAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<ItemRFVenditaExtra> items;
    /**
     * Computed once in the constructor, so items added to or removed from the list later do not
     * change the totals used for the percentages.
     */
    private final double totEuro;
    private final double totPezzi;

    public RFExtraAdapter(Context mContext, ArrayList<ItemRFVenditaExtra> items) {
        this.mContext = mContext;
        this.items = items;
        // On an empty list both sums are 0.0.
        this.totEuro = items.stream().mapToDouble(ItemRFVenditaExtra::getValoreEuro).sum();
        this.totPezzi = items.stream().mapToDouble(ItemRFVenditaExtra::getPezziVenduti).sum();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ItemRFVenditaExtra getItem(int i) {
        // An index at or past the end yields null, and the row is then left as it was.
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
            convertView = inflater.inflate(R.layout.item_extra_rapporto_finanziario, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ItemRFVenditaExtra extra = getItem(i);

        if (extra != null && holder != null) {
            holder.extraCodice.setText(String.valueOf(extra.getIdExtra()));
            holder.extraDesc.setText(extra.getDescrizione());

            // Whole quantities show without decimals, so 3.0 shows as "3", while 2.5 goes through
            // Utils.threeDecimalFormat. The int cast is reached only when the fraction is zero, so
            // it loses nothing.
            if (extra.getPezziVenduti() % 1.0 == 0) {
                holder.extraQta.setText(String.valueOf((int) extra.getPezziVenduti()));
            } else {
                holder.extraQta.setText(Utils.threeDecimalFormat(extra.getPezziVenduti()));
            }

            holder.extraVal.setText(Utils.decimalFormat(extra.getValoreEuro()));
            // Each share is worked out by the item from the list-wide total passed here, not from
            // the rows on screen.
            holder.extraQtaPerc.setText(Utils.decimalFormat(extra.getPezziVendutiPerc(totPezzi)));
            holder.extraValPerc.setText(Utils.decimalFormat(extra.getValoreVendutiPerc(totEuro)));
        }
        return convertView;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    private class ViewHolder {
        private final TextView extraCodice;
        private final TextView extraDesc;
        private final TextView extraQta;
        private final TextView extraQtaPerc;
        private final TextView extraVal;
        private final TextView extraValPerc;

        public ViewHolder(View convertView) {
            this.extraCodice = convertView.findViewById(R.id.extraCodice);
            this.extraDesc = convertView.findViewById(R.id.extraDesc);
            this.extraQta = convertView.findViewById(R.id.extraQta);
            this.extraQtaPerc = convertView.findViewById(R.id.extraQtaPerc);
            this.extraVal = convertView.findViewById(R.id.extraVal);
            this.extraValPerc = convertView.findViewById(R.id.extraValPerc);
        }
    }
}
