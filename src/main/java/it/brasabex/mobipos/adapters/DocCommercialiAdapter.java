/*
 * Lists Venban documents in a RecyclerView and tracks one chosen index in selected, which is -1
 * when nothing is chosen. Each tap moves the choice and redraws the old and new rows, so only one
 * row is grey. It then forwards the tap to onSelect, which can read the choice back through
 * getSelected.
 */
package it.brasabex.mobipos.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

/**
 * The commercial documents of the list dialog. A tap selects one document (highlighted) and calls
 * the listener.
 */
public class DocCommercialiAdapter extends RecyclerView.Adapter<DocCommercialiAdapter.ViewHolder> {
    private final Context mContext;
    private final ArrayList<Venban> venbans;
    private final View.OnClickListener onSelect;
    /**
     * Index into venbans, -1 before any tap; it is not reset by anything shown, so getSelected
     * checks the range.
     */
    private int selected = -1;

    public DocCommercialiAdapter(Context context, ArrayList<Venban> venbans, View.OnClickListener onSelect) {
        this.mContext = context;
        this.venbans = venbans;
        this.onSelect = onSelect;
    }

    public ArrayList<Venban> getVenbans() {
        return venbans;
    }

    public Venban getSelected() {
        // An out-of-range index, including -1, gives null instead of an exception.
        return selected >= 0 && selected < venbans.size() ? venbans.get(selected) : null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_doc_commerciale, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Venban v = venbans.get(position);
        holder.numero.setText(String.valueOf(v.getNumero()));
        // The stored date is reformatted into the app's current pattern before display.
        holder.data.setText(DateController.getInstance(mContext).toCurrentPattern(v.getData()));
        holder.tipo.setText(v.getTipoMovimento());
        holder.totale.setText(Utils.decimalFormat(v.getTotale()));
        // Both colours are set explicitly, so a recycled view loses any earlier highlight.
        holder.itemView.setBackgroundColor(position == selected ? Color.LTGRAY : Color.TRANSPARENT);
        holder.itemView.setOnClickListener(view -> {
            int old = selected;
            // The holder's adapter position is read at tap time rather than the position captured
            // at bind, which may have moved since.
            selected = holder.getAdapterPosition();
            // The old row is refreshed to clear its grey, then the new row to paint it; a tap on
            // row 3 after row 1 redraws rows 1 and 3.
            notifyItemChanged(old);
            notifyItemChanged(selected);
            if (onSelect != null)
                onSelect.onClick(view);
        });
    }

    @Override
    public int getItemCount() {
        return venbans.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView numero, data, tipo, totale;

        ViewHolder(View v) {
            super(v);
            numero = v.findViewById(R.id.numeroDoc);
            data = v.findViewById(R.id.dataDoc);
            tipo = v.findViewById(R.id.tipoDoc);
            totale = v.findViewById(R.id.totaleDoc);
        }
    }
}
