/*
 * Shows the payment methods of a financial report as RecyclerView rows, one per
 * ItemRFFormePagamento, with the payment type, the number of receipts and the value. Items flagged
 * as one-level payments get the unselectedDem background with white text. The others get a
 * WhiteSmoke background with black text, so the two kinds stand apart in the same list.
 */
package it.brasabex.mobipos.adapters.rapfinanziario;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFFormePagamento;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

public class RFFormePagamentoAdapter extends RecyclerView.Adapter<RFFormePagamentoAdapter.ViewHolder> {
    private final Context mContext;
    private final ArrayList<ItemRFFormePagamento> formePagamento;

    public RFFormePagamentoAdapter(Context mContext, ArrayList<ItemRFFormePagamento> formePagamento) {
        this.mContext = mContext;
        this.formePagamento = formePagamento;
    }

    @Override
    public int getItemCount() {
        return formePagamento.size();
    }

    public ItemRFFormePagamento getItem(int i) {
        // Returns null outside the list bounds, and onBindViewHolder then leaves the row as it
        // was.
        if (i >= 0 && i < formePagamento.size()) {
            return this.formePagamento.get(i);
        }
        return null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_fp_rapporto_finanziario, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ItemRFFormePagamento Ifp = getItem(position);

        if (Ifp != null && holder != null) {
            // Both branches set the background and all three text colors; otherwise a recycled
            // holder would keep the colors of the row it showed before.
            if(Ifp.isOneLevelPayment()) {
                holder.llRF.setBackgroundColor(mContext.getResources().getColor(R.color.unselectedDem));
                holder.rf_scontrini.setTextColor(Color.WHITE);
                holder.rf_valore.setTextColor(Color.WHITE);
                holder.rf_tipo_pagamento.setTextColor(Color.WHITE);
            }else {
                holder.llRF.setBackgroundColor(mContext.getResources().getColor(R.color.WhiteSmoke));
                holder.rf_scontrini.setTextColor(Color.BLACK);
                holder.rf_valore.setTextColor(Color.BLACK);
                holder.rf_tipo_pagamento.setTextColor(Color.BLACK);
            }

            holder.rf_scontrini.setText(String.valueOf(Ifp.getNumScontrini()));
            // Amounts go through Utils.decimalFormat, while the receipt count is shown as a plain
            // integer string.
            holder.rf_valore.setText(Utils.decimalFormat(Ifp.getValore()));
            holder.rf_tipo_pagamento.setText(Ifp.getTipoPagamento());
        }
    }

    @Override
    public long getItemId(int i) {
        // Ids equal positions, so they change whenever rows move.
        return i;
    }

    protected class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView rf_tipo_pagamento;
        private final TextView rf_valore;
        private final TextView rf_scontrini;
        private final LinearLayout llRF;

        public ViewHolder(View convertView) {
            super(convertView);
            this.rf_tipo_pagamento = convertView.findViewById(R.id.rf_tipo_pagamento);
            this.rf_valore = convertView.findViewById(R.id.rf_valore);
            this.rf_scontrini = convertView.findViewById(R.id.rf_scontrini);
            this.llRF = convertView.findViewById(R.id.llRF);
        }
    }
}
