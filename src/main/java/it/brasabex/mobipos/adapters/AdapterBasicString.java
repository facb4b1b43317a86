/*
 * Generic RecyclerView adapter that turns each element into text through the supplied function and
 * shows it in the one-text row layout, tracking a single selected position. Setting the handler or
 * the selection rebinds every row, so each row picks up the current listener and selected state.
 * Because the tag holds the position, one shared listener can tell the rows apart.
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

import java.util.List;
import java.util.function.Function;

/**
 * Elenco di righe di testo: ogni riga mostra la descrizione data per l'elemento e porta nel tag
 * la sua posizione (Integer); il tocco chiama l'handler, se impostato. La riga selezionata è
 * evidenziata.
 */
public class AdapterBasicString<T> extends RecyclerView.Adapter<AdapterBasicString.ViewHolder> {

    private final Context mContext;
    private final List<T> items;
    private final Function<T, String> descrizione;
    private View.OnClickListener handler;
    /**
     * -1 means no row is selected. setSelected does not check the bounds, but getItemSelected does
     * and returns null when out of range.
     */
    private int selected = -1;

    public AdapterBasicString(Context context, List<T> items, Function<T, String> descrizione) {
        this(context, items, descrizione, null);
    }

    public AdapterBasicString(Context context, List<T> items, Function<T, String> descrizione, View.OnClickListener handler) {
        this.mContext = context;
        this.items = items;
        this.descrizione = descrizione;
        this.handler = handler;
    }

    public void setHandler(View.OnClickListener handler) {
        this.handler = handler;
        // Every row is rebound because the listener is attached in onBindViewHolder.
        notifyDataSetChanged();
    }

    public void setSelected(int selected) {
        this.selected = selected;
        notifyDataSetChanged();
    }

    public int getSelected() {
        return selected;
    }

    public T getItemSelected() {
        return selected >= 0 && selected < items.size() ? items.get(selected) : null;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.row_basic_string, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.txtDescrizione.setText(descrizione.apply(items.get(position)));
        // This is the position at bind time; one listener serves all rows and tells them apart by
        // this tag.
        holder.itemView.setTag(position);
        holder.itemView.setSelected(position == selected);
        // A null handler leaves the row with no click listener.
        holder.itemView.setOnClickListener(handler);
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return items == null ? 0 : items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView txtDescrizione;

        ViewHolder(View itemView) {
            super(itemView);
            txtDescrizione = itemView.findViewById(R.id.txtRowBasicString);
        }
    }
}
