/*
 * Flattens the expandable category list once, at construction, into rows plus a parallel mainRows
 * list of flags, so one position indexes both. A row tap stores its position through setSelected,
 * which repaints the highlight, and then passes the view to the long-click handler, so the handler
 * sees the new selection. Changes made to the source list after construction are not reflected.
 */
package it.brasabex.mobipos.adapters.rapfinanziario;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.ItemListExpadable;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFCategorie;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

/**
 * Rows of the categories sold, each category (bold) followed by its subcategories. A tap selects
 * the row and then calls the handler, which reads the row with getItemSelected.
 */
public class RFCategorieAdapter extends RecyclerView.Adapter<RFCategorieAdapter.ViewHolder> {
    private final Context mContext;
    private final ArrayList<ItemRFCategorie> rows = new ArrayList<>();
    /**
     * Same length as rows: true for a category, false for a subcategory. Example: category A with
     * subs a1 and a2, then category B with none, gives rows A, a1, a2, B with flags true, false,
     * false, true.
     */
    private final ArrayList<Boolean> mainRows = new ArrayList<>();
    private final View.OnLongClickListener handler;
    private int selected = -1;

    public RFCategorieAdapter(Context mContext, ArrayList<ItemListExpadable<ItemRFCategorie, ItemRFCategorie>> items, View.OnLongClickListener handler) {
        this.mContext = mContext;
        this.handler = handler;
        for (ItemListExpadable<ItemRFCategorie, ItemRFCategorie> item : items) {
            rows.add(item.getMainItem());
            mainRows.add(true);
            // A category with a null sub list adds only its own row.
            if (item.getListOfItem() != null) {
                for (ItemRFCategorie sub : item.getListOfItem()) {
                    rows.add(sub);
                    mainRows.add(false);
                }
            }
        }
    }

    public ItemRFCategorie getItemSelected() {
        return selected >= 0 && selected < rows.size() ? rows.get(selected) : null;
    }

    /**
     * Redraws every row, because both the old and the new selection change colour. There is no
     * range check here; getItemSelected does that.
     */
    public void setSelected(int selected) {
        this.selected = selected;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_rf_categoria, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ItemRFCategorie item = rows.get(position);
        holder.descrizione.setText(item.getDescrizione());
        holder.descrizione.setTypeface(null, mainRows.get(position) ? Typeface.BOLD : Typeface.NORMAL);
        // A whole piece count shows without decimals: 4.0 shows "4". Other values, such as 2.5, go
        // through threeDecimalFormat.
        holder.pezzi.setText(item.getPezzi() % 1 == 0 ? String.valueOf((int) item.getPezzi()) : Utils.threeDecimalFormat(item.getPezzi()));
        holder.totale.setText(Utils.decimalFormat(item.getTotale()));
        // The selected row gets the accent colour and every other row WhiteSmoke. The colour is
        // set on every bind, so a recycled row loses an old highlight.
        holder.itemView.setBackgroundColor(mContext.getResources().getColor(position == selected ? R.color.colorAccent : R.color.WhiteSmoke, mContext.getTheme()));
        holder.itemView.setOnClickListener(v -> {
            setSelected(holder.getAdapterPosition());
            handler.onLongClick(v);
        });
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView descrizione;
        final TextView pezzi;
        final TextView totale;

        ViewHolder(View itemView) {
            super(itemView);
            descrizione = itemView.findViewById(R.id.rfCatDescrizione);
            pezzi = itemView.findViewById(R.id.rfCatPezzi);
            totale = itemView.findViewById(R.id.rfCatTotale);
        }
    }
}
