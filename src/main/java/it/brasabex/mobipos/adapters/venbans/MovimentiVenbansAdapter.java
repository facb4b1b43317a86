/*
 * Lists sales with number, date in the current pattern, movement type, formatted total and, when
 * risto is true, the table id. A tap stores the row's position, rebinds only the old and new rows,
 * then calls the optional handler. The handler reads the tapped sale through getSelect.
 */
package it.brasabex.mobipos.adapters.venbans;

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
 * The sales of the sales list. A tap selects one sale (highlighted) and calls the handler; with
 * the restaurant module each row also shows its table.
 */
public class MovimentiVenbansAdapter extends RecyclerView.Adapter<MovimentiVenbansAdapter.ViewHolder> {
    private final Context mContext;
    private final ArrayList<Venban> venbans;
    private final boolean risto;
    /**
     * Stays null until setHandler is called; taps still select rows without it.
     */
    private View.OnClickListener handler;
    /**
     * Position of the highlighted sale; -1 means none.
     */
    private int selected = -1;

    public MovimentiVenbansAdapter(Context context, ArrayList<Venban> venbans, boolean risto) {
        this.mContext = context;
        this.venbans = venbans;
        this.risto = risto;
    }

    public void setHandler(View.OnClickListener handler) {
        this.handler = handler;
    }

    public Venban getSelect() {
        // Out of range or -1 gives null, as when the list has shrunk after a selection.
        return selected >= 0 && selected < venbans.size() ? venbans.get(selected) : null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_movimento_venban, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Venban v = venbans.get(position);
        holder.numero.setText(String.valueOf(v.getNumero()));
        holder.data.setText(DateController.getInstance(mContext).toCurrentPattern(v.getData()));
        holder.tipo.setText(v.getTipoMovimento());
        holder.totale.setText(Utils.decimalFormat(v.getTotale()));
        // Visibility is set on every bind because holders are recycled between rows.
        holder.tavolo.setVisibility(risto ? View.VISIBLE : View.GONE);
        holder.tavolo.setText(String.valueOf(v.getIdTavolo()));
        // Recycled rows need the transparent reset, or they would keep an earlier grey highlight.
        holder.itemView.setBackgroundColor(position == selected ? Color.LTGRAY : Color.TRANSPARENT);
        holder.itemView.setOnClickListener(view -> {
            // The old position is kept so that only the two changed rows are rebound: the old one
            // loses its grey and the new one gains it.
            int old = selected;
            selected = holder.getAdapterPosition();
            notifyItemChanged(old);
            notifyItemChanged(selected);
            // The handler runs after the new position is stored, so getSelect returns the tapped
            // sale.
            if (handler != null)
                handler.onClick(view);
        });
    }

    @Override
    public int getItemCount() {
        return venbans.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView numero, data, tipo, totale, tavolo;

        ViewHolder(View v) {
            super(v);
            numero = v.findViewById(R.id.numeroDoc);
            data = v.findViewById(R.id.dataDoc);
            tipo = v.findViewById(R.id.tipoDoc);
            totale = v.findViewById(R.id.totaleDoc);
            tavolo = v.findViewById(R.id.tavoloDoc);
        }
    }
}
