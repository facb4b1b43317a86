/*
 * Shows sales as checkable rows for building a summary invoice. The checked state lives on each
 * Venban through setChecked and isChecked, not in the adapter. Taps on the row and on its checkbox
 * both reach the IListnerClickCheck with the current position, and the adapter never flips a check
 * on a click; updateCheckItem does that when called. getVenbanCheck and getFirstIdClienteChecked
 * read the checks back in list order.
 */
package it.brasabex.mobipos.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.listener.IListnerClickCheck;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

/**
 * The sales of the period that a summary invoice can gather: a tap checks or unchecks a sale
 * through the listener.
 */
public class FatturaRiepilogativaListAdapter extends RecyclerView.Adapter<FatturaRiepilogativaListAdapter.ViewHolder> {

    private final Context mContext;
    private final ArrayList<Venban> venbans;
    private final IListnerClickCheck listener;

    public FatturaRiepilogativaListAdapter(Context context, ArrayList<Venban> venbans, IListnerClickCheck listener) {
        this.mContext = context;
        this.venbans = venbans;
        this.listener = listener;
    }

    public Venban getItem(int position) {
        return venbans.get(position);
    }

    /**
     * Flips the stored flag and redraws the row so the checkbox shows the model; two calls for the
     * same position restore the first state.
     */
    public void updateCheckItem(int position) {
        venbans.get(position).setChecked(!venbans.get(position).isChecked());
        notifyItemChanged(position);
    }

    /**
     * Sets every sale to the same state, then redraws the whole list because every row may have
     * changed.
     */
    public void updateAllCheckItem(boolean checked) {
        for (Venban venban : venbans) {
            venban.setChecked(checked);
        }
        notifyDataSetChanged();
    }

    public ArrayList<Venban> getVenbanCheck() {
        // Builds a new list on each call, in list order; it is empty when nothing is checked.
        ArrayList<Venban> checked = new ArrayList<>();
        for (Venban venban : venbans) {
            if (venban.isChecked()) {
                checked.add(venban);
            }
        }
        return checked;
    }

    /**
     * The customer of the first checked sale that has one, or 0.
     */
    public int getFirstIdClienteChecked() {
        // An id of 0 or less counts as no customer; for checked sales with ids 0, 7 and 9 the
        // result is 7.
        for (Venban venban : getVenbanCheck()) {
            if (venban.getIdCliente() > 0) {
                return venban.getIdCliente();
            }
        }
        return 0;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.row_fattura_riepilogativa, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Venban venban = venbans.get(position);
        // The box is set from the model on every bind, replacing whatever a recycled view or an
        // earlier tap left on it.
        holder.check.setChecked(venban.isChecked());
        holder.numero.setText(String.valueOf(venban.getNumero()));
        holder.data.setText(venban.getData());
        holder.totale.setText(Utils.decimalFormat(venban.getTotale()));
        holder.itemView.setOnClickListener(v -> listener.onClickItem(v, holder.getAdapterPosition()));
        // The checkbox takes its own clicks, so it needs the same listener as the row for a tap on
        // it to reach the caller.
        holder.check.setOnClickListener(v -> listener.onClickItem(v, holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return venbans == null ? 0 : venbans.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckBox check;
        final TextView numero, data, totale;

        ViewHolder(View view) {
            super(view);
            check = view.findViewById(R.id.check);
            numero = view.findViewById(R.id.numero);
            data = view.findViewById(R.id.data);
            totale = view.findViewById(R.id.totale);
        }
    }
}
