/*
 * Holds a list of reasons plus one selected index shared with the caller's handler. Each button
 * tap stores its row's current position, then runs the handler, which can read the row with
 * getItemSelected or remove it with deleteItemSelected. Edit and delete share one handler, so it
 * must tell them apart from the clicked view. setItems swaps the list and clears the selection.
 */
package it.brasabex.mobipos.adapters.opcassa;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.Causale;

/**
 * Rows of the cash operation reasons: description, type, and the edit and delete buttons. A tap
 * on either button selects its row before the handler runs, so the handler reads the row with
 * getItemSelected.
 */
public class CausaliListAdapter extends RecyclerView.Adapter<CausaliListAdapter.ViewHolder> {

    private final Context mContext;
    private ArrayList<Causale> causali;
    private final View.OnClickListener handler;
    /**
     * -1 means nothing is selected. Both getItemSelected and deleteItemSelected check the range,
     * so an out-of-range index never reaches the list.
     */
    private int selected = -1;

    public CausaliListAdapter(Context mContext, ArrayList<Causale> causali, View.OnClickListener handler) {
        this.mContext = mContext;
        this.causali = causali;
        this.handler = handler;
    }

    public Causale getItemSelected() {
        return selected >= 0 && selected < causali.size() ? causali.get(selected) : null;
    }

    public void setItems(ArrayList<Causale> causali) {
        this.causali = causali;
        selected = -1;
        notifyDataSetChanged();
    }

    public void deleteItemSelected() {
        if (selected >= 0 && selected < causali.size()) {
            causali.remove(selected);
            // Only the removed row is animated out. The index is reset afterwards, so a second
            // call does nothing.
            notifyItemRemoved(selected);
        }
        selected = -1;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_causale, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Causale item = causali.get(position);
        holder.txtDescrizione.setText(item.getDescrizione());
        holder.txtTipo.setText(item.getTypeTraduce(mContext));
        View.OnClickListener select = v -> {
            // The position is read when the tap happens, not captured at bind time, so it stays
            // correct after earlier rows have been removed.
            selected = holder.getAdapterPosition();
            handler.onClick(v);
        };
        holder.btEdit.setOnClickListener(select);
        holder.btElimina.setOnClickListener(select);
    }

    @Override
    public int getItemCount() {
        return causali.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView txtDescrizione;
        final TextView txtTipo;
        final ImageButton btEdit;
        final ImageButton btElimina;

        ViewHolder(View itemView) {
            super(itemView);
            txtDescrizione = itemView.findViewById(R.id.txtDescrizioneCausale);
            txtTipo = itemView.findViewById(R.id.txtTipoCausale);
            btEdit = itemView.findViewById(R.id.btEdit);
            btElimina = itemView.findViewById(R.id.btElimina);
        }
    }
}
