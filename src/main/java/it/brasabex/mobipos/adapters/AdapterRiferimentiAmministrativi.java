/*
 * Adapter over the reference list passed in, which it changes itself through addItem and
 * removeSelect; the adapter is also the click listener of every row. A tap stores the row's tagged
 * position as the selection and refreshes all rows to move the highlight. It then forwards the
 * view to the optional handler, which reads the selected reference with getItemSelectd.
 */
package it.brasabex.mobipos.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.anagrafica.RiferimentoAmministrativo;

import java.util.ArrayList;

/**
 * Adapter over the customer's list of administrative references, edited in place. A tap on a row
 * selects it and goes to the handler, which opens the edit/delete actions on the selected row.
 */
public class AdapterRiferimentiAmministrativi extends RecyclerView.Adapter<AdapterRiferimentiAmministrativi.ViewHolder> implements View.OnClickListener {
    private final Context mContext;
    private final ArrayList<RiferimentoAmministrativo> riferimenti;
    private final View.OnClickListener handler;
    /**
     * -1 when no row is selected.
     */
    private int selected = -1;

    public AdapterRiferimentiAmministrativi(Context mContext, ArrayList<RiferimentoAmministrativo> riferimenti, View.OnClickListener handler) {
        this.mContext = mContext;
        this.riferimenti = riferimenti;
        this.handler = handler;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_riferimento_amministrativo, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        RiferimentoAmministrativo r = riferimenti.get(position);
        holder.descrizione.setText(r.getDescrizione());
        holder.riferimento.setText(r.getRiferimento());
        // The default marker appears only on the default reference and takes no space on the other
        // rows.
        holder.predefinito.setVisibility(r.isPredefinito() ? View.VISIBLE : View.GONE);
        // The background comes from a color resource in both cases, selectedRow or transparent.
        holder.ll1.setBackgroundColor(mContext.getResources().getColor(position == selected ? R.color.selectedRow : R.color.transparent, mContext.getTheme()));
        // The bind position is stored as an Integer tag and unboxed again in onClick.
        holder.ll1.setTag(position);
        holder.ll1.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return riferimenti.size();
    }

    @Override
    public void onClick(View v) {
        selected = (int) v.getTag();
        // All rows are refreshed before the handler is called, so the handler already sees the new
        // selection.
        notifyDataSetChanged();
        if (handler != null)
            handler.onClick(v);
    }

    /**
     * The selected reference, null when none is.
     */
    public RiferimentoAmministrativo getItemSelectd() {
        return selected >= 0 && selected < riferimenti.size() ? riferimenti.get(selected) : null;
    }

    public void addItem(RiferimentoAmministrativo riferimento) {
        riferimenti.add(riferimento);
        notifyDataSetChanged();
    }

    /**
     * Removes the selected reference; nothing when none is selected.
     */
    public void removeSelect() {
        if (getItemSelectd() != null)
            riferimenti.remove(selected);
        selected = -1;
        notifyDataSetChanged();
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout ll1;
        private final TextView descrizione;
        private final TextView riferimento;
        private final TextView predefinito;

        public ViewHolder(@NonNull View view) {
            super(view);
            ll1 = view.findViewById(R.id.ll1);
            descrizione = view.findViewById(R.id.descrizione);
            riferimento = view.findViewById(R.id.riferimento);
            predefinito = view.findViewById(R.id.predefinito);
        }
    }
}
