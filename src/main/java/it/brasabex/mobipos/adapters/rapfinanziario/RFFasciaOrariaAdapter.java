/*
 * Binds a caller-given list of time-slot report items to a RecyclerView, one row per item in list
 * order, with no selection or click handling. Each bind writes the description as text, the
 * receipt count as a plain integer string and the total through Utils.decimalFormat.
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
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFFasciaOraria;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

/**
 * Rows of the time slots: slot, receipts and takings.
 */
public class RFFasciaOrariaAdapter extends RecyclerView.Adapter<RFFasciaOrariaAdapter.ViewHolder> {
    private final Context mContext;
    /**
     * Kept by reference; the adapter only reads it, and getItemCount reads its current size on
     * each call.
     */
    private final ArrayList<ItemRFFasciaOraria> items;

    public RFFasciaOrariaAdapter(Context mContext, ArrayList<ItemRFFasciaOraria> items) {
        this.mContext = mContext;
        this.items = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_rf_fascia_oraria, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ItemRFFasciaOraria item = items.get(position);
        holder.descrizione.setText(item.getDescrizione());
        // String.valueOf makes setText show the number itself, rather than treating an int as a
        // string resource id.
        holder.scontrini.setText(String.valueOf(item.getNumScontrini()));
        holder.totale.setText(Utils.decimalFormat(item.getTotale()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks the three text views up once per inflated row, so binding does not search the layout
     * again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView descrizione;
        final TextView scontrini;
        final TextView totale;

        ViewHolder(View itemView) {
            super(itemView);
            descrizione = itemView.findViewById(R.id.rfFasciaDescrizione);
            scontrini = itemView.findViewById(R.id.rfFasciaScontrini);
            totale = itemView.findViewById(R.id.rfFasciaTotale);
        }
    }
}
