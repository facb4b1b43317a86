/*
 * Shows a list of waste records, one text line each, and keeps one selected position. A tap on a
 * row stores that position, redraws the list and then calls the caller's listener. The listener
 * can read the choice back through getScartoSelected or drop it with removeSelected. The list is
 * held by reference, so a removal changes the caller's list too.
 */
package it.brasabex.mobipos.adapters.scarto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.magazzino.Scarto;

import java.util.ArrayList;

/**
 * The waste records: number, date, reason and cashier; a tap selects one and tells the caller.
 */
public class ScartoAdapter extends RecyclerView.Adapter<ScartoAdapter.ViewHolder> {

    private final Context mContext;
    private final ArrayList<Scarto> scarti;
    private final View.OnClickListener onSelect;
    /**
     * -1 means nothing is selected, and removeSelected sets it back to -1.
     */
    private int selected = -1;

    public ScartoAdapter(Context context, ArrayList<Scarto> scarti, View.OnClickListener onSelect) {
        this.mContext = context;
        this.scarti = scarti;
        this.onSelect = onSelect;
    }

    public Scarto getScartoSelected() {
        // The range check is needed because the stored position can outlive a list that has
        // shrunk; out of range gives null.
        return selected >= 0 && selected < getItemCount() ? scarti.get(selected) : null;
    }

    public void removeSelected() {
        if (getScartoSelected() != null) {
            // This removes from the caller's own list; the selection is then cleared and every row
            // is redrawn.
            scarti.remove(selected);
        }
        selected = -1;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.row_basic_string, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Scarto s = scarti.get(position);
        holder.txtDescrizione.setText(s.getId() + " - " + s.getData() + " - "
                + (s.getScartoCausale() != null ? s.getScartoCausale().getDescrizione() : "") + " - " + s.getNominativoCassiere());
        holder.itemView.setSelected(position == selected);
        holder.itemView.setOnClickListener(v -> {
            // The holder's position is read at tap time rather than captured at bind time, since
            // rows can move after binding.
            selected = holder.getAdapterPosition();
            notifyDataSetChanged();
            // The listener runs after the position is stored, so getScartoSelected already returns
            // the tapped record.
            onSelect.onClick(v);
        });
    }

    @Override
    public int getItemCount() {
        return scarti == null ? 0 : scarti.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView txtDescrizione;

        ViewHolder(View itemView) {
            super(itemView);
            txtDescrizione = itemView.findViewById(R.id.txtRowBasicString);
        }
    }
}
