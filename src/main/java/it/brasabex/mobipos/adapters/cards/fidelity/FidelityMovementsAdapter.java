/*
 * Lists the sales movements of a fidelity card in a RecyclerView and tracks one selected row, with
 * -1 meaning none. A tap on a row goes through onClick, which reads the position from the row's
 * tag, moves the selection with setSelected and then forwards the click to the handler. The
 * handler can therefore read getSelected and get the row just tapped. add appends movements and
 * selects the last one; clear empties the list and resets the selection.
 */
package it.brasabex.mobipos.adapters.cards.fidelity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.MovVenbanOnline;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

public class FidelityMovementsAdapter extends RecyclerView.Adapter<FidelityMovementsAdapter.ViewHolder>
        implements View.OnClickListener {

    private final Context mContext;
    private final View.OnClickListener handler;
    /**
     * When false, the table and room column is hidden in every row.
     */
    private final boolean isRisto;
    private final ArrayList<MovVenbanOnline> movimentiFidelity;
    /**
     * Position of the highlighted row in movimentiFidelity, or -1 when nothing is selected.
     */
    private int selected;

    public FidelityMovementsAdapter(Context context, ArrayList<MovVenbanOnline> movimentiFidelity, boolean isRisto, View.OnClickListener handler) {
        this.mContext = context;
        this.selected = -1;
        this.movimentiFidelity = movimentiFidelity;
        this.handler = handler;
        this.isRisto = isRisto;
    }

    @Override
    public int getItemCount() {
        return movimentiFidelity.size();
    }

    public MovVenbanOnline getItem(int position) {
        // Negative or too large positions yield null, so getSelected returns null while nothing is
        // selected.
        if (position >= 0 && position < movimentiFidelity.size())
            return movimentiFidelity.get(position);
        else
            return null;
    }

    public void add(ArrayList<MovVenbanOnline> movimenti) {
        movimentiFidelity.addAll(movimenti);
        // Selects the last row after appending, e.g. 3 rows plus 2 new ones gives selected 4;
        // appending nothing to an empty list leaves it at -1.
        selected = getItemCount() - 1;
        notifyDataSetChanged();
    }

    public ArrayList<MovVenbanOnline> getItems() {
        // Returns the live list, so changes made through it skip the adapter's notifications.
        return movimentiFidelity;
    }

    public MovVenbanOnline getSelected() {
        return getItem(selected);
    }

    public void clear() {
        // Does not notify; the caller has to refresh the view after clearing.
        movimentiFidelity.clear();
        selected = -1;
    }

    public void setSelected(int selected) {
        int old = this.selected;
        this.selected = selected;
        // Both the previous and the new row are refreshed, so the old highlight is removed and the
        // new one painted.
        notifyItemChanged(old);
        notifyItemChanged(this.selected);
    }

    @Override
    public void onClick(View v) {
        // The tag set in onBindViewHolder holds the row's position.
        setSelected((int) v.getTag());
        if (handler != null)
            handler.onClick(v);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_dialog_fidelity_movements, parent, false);
        return new ViewHolder(v);
    }

    protected class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView casher;
        private final TextView tavSala;
        private final TextView pc;
        private final TextView data;
        private final TextView ora;
        private final TextView numero;
        private final TextView pezzi;
        private final TextView totale;
        private final LinearLayout ll1;

        public ViewHolder(@NonNull View view) {
            super(view);
            casher = view.findViewById(R.id.casher);
            tavSala = view.findViewById(R.id.tavSala);
            pc = view.findViewById(R.id.pc);
            data = view.findViewById(R.id.data);
            ora = view.findViewById(R.id.ora);
            numero = view.findViewById(R.id.numero);
            pezzi = view.findViewById(R.id.pezzi);
            totale = view.findViewById(R.id.totale);
            ll1 = view.findViewById(R.id.ll1);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull FidelityMovementsAdapter.ViewHolder holder, int position) {
        MovVenbanOnline mve = getItem(position);
        if (mve != null) {
            holder.pc.setText(mve.getPuntoCassa());
            holder.casher.setText(mve.getCassiere());
            holder.data.setText(mve.getData());
            holder.ora.setText(mve.getOra());
            holder.tavSala.setVisibility(isRisto ? View.VISIBLE : View.GONE);
            holder.tavSala.setText(mve.getSalaTav(mContext));
            holder.numero.setText(String.valueOf(mve.getNumero()));
            // The quantity is cast to int for display, dropping any fractional part.
            holder.pezzi.setText(String.valueOf(((int) mve.getPezzi())));
            holder.totale.setText(Utils.decimalFormat(mve.getTotale()));
            // Both branches set a colour, because holders are reused.
            if (position == selected)
                holder.ll1.setBackgroundColor(mContext.getResources().getColor(R.color.selectedRow, mContext.getTheme()));
            else
                holder.ll1.setBackgroundColor(mContext.getResources().getColor(R.color.transparent, mContext.getTheme()));
            // The tag and the listener go on ll1, so a tap anywhere on that layout selects the
            // row.
            holder.ll1.setTag(position);
            holder.ll1.setOnClickListener(this);
        }
    }

    public long getItemId(int position) {
        return position;
    }


}
