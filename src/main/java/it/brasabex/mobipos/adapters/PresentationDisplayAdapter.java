/*
 * Mirrors the bill's MovimentoRisto rows in a RecyclerView for the customer display, read-only and
 * without click handling. The list is kept by reference. If the caller adds or removes rows in it,
 * it must notify the adapter for the display to change.
 */
package it.brasabex.mobipos.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.utilslibrary.Utils;

import java.util.List;

/**
 * Le righe del conto sul display cliente: quantità, descrizione e totale.
 */
public class PresentationDisplayAdapter extends RecyclerView.Adapter<PresentationDisplayAdapter.ViewHolder> {
    private final Context mContext;
    private final List<MovimentoRisto> righe;

    public PresentationDisplayAdapter(Context context, List<MovimentoRisto> righe) {
        this.mContext = context;
        this.righe = righe;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.presentation_display_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MovimentoRisto riga = righe.get(position);
        // The quantity is shown as the model gives it; only the total goes through
        // Utils.decimalFormat.
        holder.txtQty.setText(riga.getQtyToPrint());
        holder.txtDescrizione.setText(riga.getDescrizioneProdotto());
        holder.txtTotale.setText(Utils.decimalFormat(riga.getTotale()));
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of failing.
        return righe == null ? 0 : righe.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView txtQty;
        final TextView txtDescrizione;
        final TextView txtTotale;

        ViewHolder(View itemView) {
            super(itemView);
            txtQty = itemView.findViewById(R.id.txtQtyRiga);
            txtDescrizione = itemView.findViewById(R.id.txtDescrizioneRiga);
            txtTotale = itemView.findViewById(R.id.txtTotaleRiga);
        }
    }
}
