/*
 * Binds a list of MovimentoRisto rows to a RecyclerView and keeps its own set of marked rows,
 * separate from the list. Marks live only in itemsSelected. Both updateMultiSelect and updateItems
 * empty that set before a full redraw, so a mode switch or a new list never carries old marks. In
 * selection mode a row tap toggles its mark and redraws that row. Otherwise the tap is forwarded,
 * and the caller can read the row index from the view tag and fetch the row with getItem.
 */
package it.brasabex.mobipos.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.utilslibrary.Utils;

/**
 * Rows of one side of the bill split screen: quantity, description and total. With multiple
 * selection on, a tap marks or unmarks the row (getItemsSelected); with it off, a tap goes to the
 * click handler. Each row's tag is its position.
 */
public class ContoDialogAdapter extends RecyclerView.Adapter<ContoDialogAdapter.ViewHolder> {

    private final Context mContext;
    private ArrayList<MovimentoRisto> items;
    private boolean multiSelect;
    private final View.OnClickListener onClickListener;
    private final View.OnLongClickListener onLongClickListener;
    /**
     * Marked rows, tested with contains and remove, so membership follows MovimentoRisto's equals;
     * rows are added here only while multiSelect is true.
     */
    private final ArrayList<MovimentoRisto> itemsSelected = new ArrayList<>();

    public ContoDialogAdapter(Context mContext, ArrayList<MovimentoRisto> items, boolean multiSelect, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {
        this.mContext = mContext;
        this.items = items;
        this.multiSelect = multiSelect;
        this.onClickListener = onClickListener;
        this.onLongClickListener = onLongClickListener;
    }

    public ArrayList<MovimentoRisto> getItemsSelected() {
        // Returns a copy, so the caller can keep or change the result without touching the
        // adapter's marks.
        return new ArrayList<>(itemsSelected);
    }

    public MovimentoRisto getItem(int position) {
        return items.get(position);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void updateMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
        // Marks are dropped on every mode change, including when it is turned on, so a selection
        // always starts empty.
        itemsSelected.clear();
        notifyDataSetChanged();
    }

    public void updateItems(ArrayList<MovimentoRisto> items) {
        this.items = items;
        // The old marks refer to items of the previous list, so they are cleared along with it.
        itemsSelected.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_conto_dialog, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MovimentoRisto item = items.get(position);
        holder.txtQty.setText(item.getQtyToPrint());
        holder.txtDescrizione.setText(item.getDescrizioneProdotto());
        holder.txtTotale.setText(Utils.decimalFormat(item.getTotale()));
        // The position tag lets the shared click and long-click listeners tell which row was
        // touched.
        holder.itemView.setTag(position);
        // A colour of 0 is fully transparent, which also clears the background of a recycled view
        // that was marked before.
        holder.itemView.setBackgroundColor(itemsSelected.contains(item) ? ContextCompat.getColor(mContext, R.color.paymentStarted) : 0);
        holder.itemView.setOnClickListener(v -> {
            if (multiSelect) {
                // remove returns false when the item was not marked, so one call both unmarks and
                // decides whether to add: a first tap adds the item and a second tap removes it.
                if (!itemsSelected.remove(item))
                    itemsSelected.add(item);
                // Only this row is rebound, which repaints its background from the updated set.
                notifyItemChanged(position);
            } else if (onClickListener != null) {
                onClickListener.onClick(v);
            }
        });
        // The long-click listener is attached as given, in selection mode too.
        holder.itemView.setOnLongClickListener(onLongClickListener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView txtQty;
        final TextView txtDescrizione;
        final TextView txtTotale;

        ViewHolder(View itemView) {
            super(itemView);
            txtQty = itemView.findViewById(R.id.txtQtyConto);
            txtDescrizione = itemView.findViewById(R.id.txtDescrizioneConto);
            txtTotale = itemView.findViewById(R.id.txtTotaleConto);
        }
    }
}
