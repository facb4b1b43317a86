/*
 * Binds one row per operator to a RecyclerView, with two count-and-total pairs in each row: one
 * for cards issued and one for cards redeemed. Counts become strings through String.valueOf and
 * totals go through Utils.decimalFormat, so both pairs read alike. There is no selection or click
 * handling, and the list is held by reference.
 */
package it.brasabex.mobipos.adapters.rapfinanziario;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFPayCardOperatori;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

/**
 * Rows of the gift or prepaid cards per operator: cards issued and redeemed, count and amount.
 */
public class RFVenditaGiftCardCassiereAdapter extends RecyclerView.Adapter<RFVenditaGiftCardCassiereAdapter.ViewHolder> {
    private final Context mContext;
    private final ArrayList<ItemRFPayCardOperatori> items;

    public RFVenditaGiftCardCassiereAdapter(Context mContext, ArrayList<ItemRFPayCardOperatori> items) {
        this.mContext = mContext;
        this.items = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_rf_paycard_operatore, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ItemRFPayCardOperatori item = items.get(position);
        holder.nominativo.setText(item.getNominativo());
        // String.valueOf keeps setText from treating the integer count as a resource id; the
        // redeemed count below is handled the same way.
        holder.numEmessi.setText(String.valueOf(item.getNumScontriniEmessi()));
        holder.totEmessi.setText(Utils.decimalFormat(item.getTotaleEmessi()));
        holder.numRiscossi.setText(String.valueOf(item.getNumScontriniRiscossi()));
        holder.totRiscossi.setText(Utils.decimalFormat(item.getTotaleRiscossi()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks the five text views up once per inflated row, so binding does not search the layout
     * again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nominativo;
        final TextView numEmessi;
        final TextView totEmessi;
        final TextView numRiscossi;
        final TextView totRiscossi;

        ViewHolder(View itemView) {
            super(itemView);
            nominativo = itemView.findViewById(R.id.rfPayNominativo);
            numEmessi = itemView.findViewById(R.id.rfPayNumEmessi);
            totEmessi = itemView.findViewById(R.id.rfPayTotEmessi);
            numRiscossi = itemView.findViewById(R.id.rfPayNumRiscossi);
            totRiscossi = itemView.findViewById(R.id.rfPayTotRiscossi);
        }
    }
}
