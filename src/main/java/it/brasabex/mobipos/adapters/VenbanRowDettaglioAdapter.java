/*
 * Binds a caller-owned list of receipt rows to a RecyclerView and stores each row's checked state
 * on the row object itself. As a result, getChecked, selectAll and updateChecked all read and
 * write the same list the views are drawn from. Every row click goes to one shared listener. The
 * check box itself cannot be clicked, so the listener has to turn the tagged position into an
 * updateChecked call, which then rebinds that row.
 */
package it.brasabex.mobipos.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

/**
 * The rows of a receipt in its detail dialog. With withCheck each row shows a check box; the
 * click listener gets the row view with its position as tag.
 */
public class VenbanRowDettaglioAdapter extends RecyclerView.Adapter<VenbanRowDettaglioAdapter.ViewHolder> {
    private final Context mContext;
    /**
     * The constructor stores the caller's list without copying it, so rows ticked here are ticked
     * in the caller's list too. getItemCount and getChecked treat a null list as empty.
     */
    private final ArrayList<VenbanRow> rows;
    private final boolean withCheck;
    private final View.OnClickListener listener;

    public VenbanRowDettaglioAdapter(Context context, ArrayList<VenbanRow> rows, boolean withCheck, View.OnClickListener listener) {
        this.mContext = context;
        this.rows = rows;
        this.withCheck = withCheck;
        this.listener = listener;
    }

    public VenbanRow getItem(int position) {
        return rows.get(position);
    }

    /**
     * Sets the flag on the row model, then redraws only that position. An index outside the list
     * throws from ArrayList.get.
     */
    public void updateChecked(int position, boolean checked) {
        rows.get(position).setChecked(checked);
        notifyItemChanged(position);
    }

    /**
     * Selecting ticks only the rows that can be refunded: with a product, a positive total, not
     * yet refunded and not of type RE. Deselecting clears every row.
     */
    public void selectAll(boolean select, Venban v) {
        for (VenbanRow vr : rows) {
            // Worked example: a row with product id 12, total 5.00, refunded 0 and a type other
            // than RE gets ticked. The same row with total -5.00, or with type "re" (case is
            // ignored), stays clear.
            vr.setChecked(select && vr.getIdProdotto() > 0 && vr.getTotale() > 0 && vr.getRefunded() == 0
                    && !vr.getTipo().equalsIgnoreCase("RE"));
        }
        // Any row may have changed, so the whole list is redrawn rather than single items.
        notifyDataSetChanged();
    }

    /**
     * Builds a new list in adapter order. It is empty, never null, when the row list is null or
     * has nothing ticked.
     */
    public ArrayList<VenbanRow> getChecked() {
        ArrayList<VenbanRow> checked = new ArrayList<>();
        if (rows != null) {
            for (VenbanRow vr : rows) {
                if (vr.isChecked())
                    checked.add(vr);
            }
        }
        return checked;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_venbanrow_dettaglio, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        VenbanRow vr = rows.get(position);
        // Holders are recycled, so the tag is rewritten on every bind to keep it equal to the row
        // now shown.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(listener);
        holder.chk.setVisibility(withCheck ? View.VISIBLE : View.GONE);
        holder.chk.setChecked(vr.isChecked());
        // With the box not clickable, a tap anywhere on the row reaches the shared listener, and
        // that is the only path that changes the check state.
        holder.chk.setClickable(false);
        holder.descrizione.setText(vr.getDescrizioneProdotto());
        holder.qty.setText(Utils.decimalFormat(vr.getQty()));
        holder.totale.setText(Utils.decimalFormat(vr.getTotale()));
        // A discounted row shows its full price struck through under the description.
        if (vr.getPrezzoScontato() != vr.getPrezzo()) {
            holder.prezzo.setVisibility(View.VISIBLE);
            holder.prezzo.setText(Utils.decimalFormat(vr.getPrezzo()));
            holder.prezzo.setPaintFlags(holder.prezzo.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            // The price must be hidden explicitly, because a recycled holder may still show a
            // struck-through price from another row.
            holder.prezzo.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return rows == null ? 0 : rows.size();
    }

    /**
     * Looks the five child views up once per inflated row, so binding does not search the layout
     * again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckBox chk;
        final TextView descrizione, qty, totale, prezzo;

        ViewHolder(View v) {
            super(v);
            chk = v.findViewById(R.id.chkRow);
            descrizione = v.findViewById(R.id.descrizioneRow);
            qty = v.findViewById(R.id.qtyRow);
            totale = v.findViewById(R.id.totaleRow);
            prezzo = v.findViewById(R.id.prezzoBarrato);
        }
    }
}
