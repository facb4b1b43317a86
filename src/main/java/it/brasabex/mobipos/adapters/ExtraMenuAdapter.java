/*
 * Shows one section's extra products as a checkable, searchable list, keeping the full list from
 * the section and a filtered copy that every adapter position refers to. A tap on a row flips that
 * product's checked flag and then forwards the click to the listener set with setHandler.
 * getItemsSelected reads the checks from the full list, so checks survive any filter, and it
 * prepares each chosen product to be added to the menu.
 */
package it.brasabex.mobipos.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.products.menu.Sezione;
import it.brasabex.mobipos.models.products.menu.SezioneProdotto;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ExtraMenuAdapter extends RecyclerView.Adapter<ExtraMenuAdapter.ViewHolder> implements View.OnClickListener {

    private final ArrayList<SezioneProdotto> prodotti;
    private final Context mContext;
    private final Sezione sezione;
    private View.OnClickListener handler;
    private String filter;
    private ArrayList<SezioneProdotto> filterd;

    public ExtraMenuAdapter(Context context, Sezione sezione) {
        this.mContext = context;
        this.prodotti = sezione.getProdottiExtra();
        this.sezione = sezione;
        this.filter = "";
        // The filtered copy starts with every product so an empty filter shows them all; getItem
        // and onBindViewHolder index this copy, never prodotti.
        this.filterd = new ArrayList<>(prodotti);
    }

    @Override
    public int getItemCount() {
        return filterd.size();
    }

    /**
     * Out-of-range positions give null instead of throwing.
     */
    public SezioneProdotto getItem(int pos) {
        if (pos < 0 || pos >= filterd.size())
            return null;
        return filterd.get(pos);
    }

    public void setHandler(View.OnClickListener handler) {
        this.handler = handler;
    }

    /**
     * The row index is a position in the filtered list; only that row is redrawn after its checked
     * flag is flipped.
     */
    public void updateRow(int row) {
        getItem(row).setChecked(!getItem(row).isChecked());
        notifyItemChanged(row);
    }

    public ArrayList<SezioneProdotto> getItemsSelected() {
        // Selection is taken from the full list, so a product checked before a filter that now
        // hides it is still returned.
        ArrayList<SezioneProdotto> selected = prodotti
                .stream()
                .filter(SezioneProdotto::isChecked)
                .collect(Collectors.toCollection(ArrayList::new));

        selected.forEach(e -> {
            e.setHasExtra(true);
            // Quantity becomes the minimum sale quantity but never less than 1, e.g. a minimum of
            // 0 gives 1 and a minimum of 3 gives 3.
            e.setQty(Math.max(1, e.getQtaMinVendita()));
            e.setSezione(sezione);
        });

        return selected;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_dialog_menu_extra, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SezioneProdotto item = getItem(position);
        if (item != null && holder != null) {
            holder.txtProdotto.setText(StringUtils.capitalize(item.getProdotto().getDescrizione().toLowerCase(Locale.getDefault())));
            holder.checkBox.setChecked(item.isChecked());
            holder.txtImporto.setText(Utils.decimalFormat(item.getPrezzo()));
            // The position stored as tag is read back in onClick to find which row to toggle.
            holder.rowSearchItem.setTag(position);
            holder.rowSearchItem.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // With no handler set, a tap neither toggles the row nor is forwarded.
        if (handler != null) {
            updateRow((int) v.getTag());
            handler.onClick(v);
        }
    }

    public void filter(String text) {
        filter = text;
        // Case-insensitive substring match on the description against the trimmed filter, e.g. "
        // cola " matches "Coca Cola"; an empty or blank filter keeps every product.
        filterd = new ArrayList<>(prodotti
                .stream()
                .filter(e -> e.getProdotto().getDescrizione().toLowerCase(Locale.getDefault()).contains(this.filter.trim().toLowerCase(Locale.getDefault())))
                .collect(Collectors.toCollection(ArrayList::new)));
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they change whenever the filter changes.
        return position;
    }

    protected class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView txtProdotto;
        private final TextView txtImporto;
        private final LinearLayout rowSearchItem;
        private final CheckBox checkBox;

        public ViewHolder(View view) {
            super(view);

            txtProdotto = view.findViewById(R.id.txtProdotto);
            txtImporto = view.findViewById(R.id.txtImporto);
            rowSearchItem = view.findViewById(R.id.rowSearchItem);
            checkBox = view.findViewById(R.id.checkBox2);

            TextView txtCurrency = view.findViewById(R.id.txtCurrency);
            txtCurrency.setText(DigitUtils.currencySymbol());
        }
    }
}
