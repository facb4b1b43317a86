/*
 * Adapter over a list of stock movements that grows page by page through addItem and shows each
 * movement as one line of text. It keeps one selected position and reports taps to the caller.
 * removeItem and clear also drop the selection, so it cannot point at a row that has shifted.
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
import it.brasabex.mobipos.models.magazzino.MovimentoMagazzino;

import java.util.ArrayList;

/**
 * The stock movements loaded page by page: registration date, reason and document; a tap selects
 * one and tells the caller.
 */
public class AdapterMagazzino extends RecyclerView.Adapter<AdapterMagazzino.ViewHolder> {

    private final Context mContext;
    private final ArrayList<MovimentoMagazzino> movimenti;
    private final View.OnClickListener onSelect;
    /**
     * -1 when nothing is selected; getSelected checks the bounds and returns null outside them.
     */
    private int selected = -1;

    public AdapterMagazzino(Context context, ArrayList<MovimentoMagazzino> movimenti, View.OnClickListener onSelect) {
        this.mContext = context;
        this.movimenti = movimenti;
        this.onSelect = onSelect;
    }

    public void addItem(ArrayList<MovimentoMagazzino> page) {
        // Appends to the list passed to the constructor and rebinds every row.
        movimenti.addAll(page);
        notifyDataSetChanged();
    }

    public void removeItem(MovimentoMagazzino movimento) {
        // Removes by equality. The selection is cleared because the positions after the removed
        // row shift.
        movimenti.remove(movimento);
        selected = -1;
        notifyDataSetChanged();
    }

    public void clear() {
        movimenti.clear();
        selected = -1;
        notifyDataSetChanged();
    }

    public MovimentoMagazzino getSelected() {
        return selected >= 0 && selected < movimenti.size() ? movimenti.get(selected) : null;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.row_basic_string, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MovimentoMagazzino m = movimenti.get(position);
        // Example: a movement on date D, with reason R and document 12 of series A, reads "D - R -
        // 12/A".
        holder.txtDescrizione.setText(m.getDataRegistrazione() + " - " + m.getCausaleMagazzino().getDescrizione()
                + " - " + m.getNumeroDocumento() + "/" + m.getSerieDocumento());
        holder.itemView.setSelected(position == selected);
        holder.itemView.setOnClickListener(v -> {
            // Uses the holder's current position so the tap stays correct after rows are added or
            // removed. The full refresh moves the highlight before onSelect runs, so getSelected
            // already returns this movement.
            selected = holder.getAdapterPosition();
            notifyDataSetChanged();
            onSelect.onClick(v);
        });
    }

    @Override
    public int getItemCount() {
        return movimenti.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView txtDescrizione;

        ViewHolder(View itemView) {
            super(itemView);
            txtDescrizione = itemView.findViewById(R.id.txtRowBasicString);
        }
    }
}
