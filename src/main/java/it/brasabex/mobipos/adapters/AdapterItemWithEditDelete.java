/*
 * Adapter over a mutable list that tracks one selected position and sends taps from the row, the
 * edit button and the delete button to a single handler after moving the selection. The handler
 * tells the source apart by the clicked view and reads the item with getItemSelected.
 * deleteItemSelected then removes that item from the very list passed to the constructor.
 */
package it.brasabex.mobipos.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;

import java.util.ArrayList;

/**
 * Rows of a list of items (each shown by its toString) with the edit and delete buttons. A tap on
 * the row or on a button selects the row before the handler runs, with the row's position as the
 * view's tag, so the handler reads the row with getItemSelected.
 */
public class AdapterItemWithEditDelete<T> extends RecyclerView.Adapter<AdapterItemWithEditDelete.ViewHolder> {

    private final Context mContext;
    private final ArrayList<T> items;
    private final View.OnClickListener handler;
    /**
     * -1 when no row is selected; it is reset after each deletion.
     */
    private int selected = -1;

    public AdapterItemWithEditDelete(Context mContext, ArrayList<T> items, View.OnClickListener handler) {
        this.mContext = mContext;
        this.items = items;
        this.handler = handler;
    }

    public T getItemSelected() {
        return selected >= 0 && selected < items.size() ? items.get(selected) : null;
    }

    public void deleteItemSelected() {
        if (selected >= 0 && selected < items.size()) {
            // Removes the item from the caller's list itself, then animates only that row out; the
            // selection is cleared in every case.
            items.remove(selected);
            notifyItemRemoved(selected);
        }
        selected = -1;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_with_edit_delete, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.txtDescrizione.setText(String.valueOf(items.get(position)));
        // The selected row gets the selectedRow color, and every other row a transparent
        // background.
        holder.lltc.setBackgroundColor(position == selected ? mContext.getResources().getColor(R.color.selectedRow, mContext.getTheme()) : Color.TRANSPARENT);
        View.OnClickListener select = v -> {
            int old = selected;
            // Reads the holder's current position rather than the captured position, which goes
            // stale after a removal because the remaining rows are not rebound.
            selected = holder.getAdapterPosition();
            v.setTag(selected);
            // Only the previous row and the new row are rebound to move the highlight. Example:
            // moving from row 2 to row 5 rebinds just those two.
            notifyItemChanged(old);
            notifyItemChanged(selected);
            // Runs after the selection is updated, so getItemSelected already returns the tapped
            // row.
            handler.onClick(v);
        };
        holder.lltc.setOnClickListener(select);
        holder.btModifica.setOnClickListener(select);
        holder.btElimina.setOnClickListener(select);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout lltc;
        final TextView txtDescrizione;
        final ImageButton btModifica;
        final ImageButton btElimina;

        ViewHolder(View itemView) {
            super(itemView);
            lltc = itemView.findViewById(R.id.lltc);
            txtDescrizione = itemView.findViewById(R.id.txtDescrizione);
            btModifica = itemView.findViewById(R.id.btModifica);
            btElimina = itemView.findViewById(R.id.btElimina);
        }
    }
}
