/*
 * Lists the VenbanRow lines of several receipts as one flat RecyclerView and puts a receipt header
 * above each group. Each row is matched to its Venban by id, through a scan of the venbans list on
 * every bind. A group is a run of consecutive rows that share an idVenban. So the rows must arrive
 * ordered by receipt for each header to appear only once.
 */
package it.brasabex.mobipos.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

/**
 * The rows of the receipts of a summary invoice; the first row of each receipt shows the receipt's
 * number and date above it.
 */
public class RowDettaglioFatturaRiepilogativaCustomAdapter extends RecyclerView.Adapter<RowDettaglioFatturaRiepilogativaCustomAdapter.ViewHolder> {
    private final Context mContext;
    private final ArrayList<VenbanRow> rows;
    private final ArrayList<Venban> venbans;

    public RowDettaglioFatturaRiepilogativaCustomAdapter(Context context, ArrayList<VenbanRow> rows, ArrayList<Venban> venbans) {
        this.mContext = context;
        this.rows = rows;
        this.venbans = venbans;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_row_fattura_riepilogativa, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        VenbanRow row = rows.get(position);
        Venban venban = null;
        // The search runs over every receipt without stopping early, so if two receipts match, the
        // last one wins; null entries are skipped.
        for (Venban v : venbans) {
            if (v != null && v.getId() == row.getIdVenban())
                venban = v;
        }
        // A row starts a group when it is first or when the row above belongs to another receipt;
        // for ids 5, 5 and 8 the headers go on rows 0 and 2.
        boolean first = position == 0 || rows.get(position - 1).getIdVenban() != row.getIdVenban();
        // The header is hidden for the rest of the group and when no receipt matches; it is set
        // both ways so recycled views stay correct.
        holder.scontrino.setVisibility(first && venban != null ? View.VISIBLE : View.GONE);
        if (venban != null)
            holder.scontrino.setText(mContext.getString(R.string.scontrinoDel, venban.getNumero(), DateController.getInstance(mContext).toCurrentPattern(venban.getData())));
        holder.descrizione.setText(row.getDescrizioneProdotto());
        holder.qty.setText(Utils.decimalFormat(row.getQty()));
        holder.totale.setText(Utils.decimalFormat(row.getTotale()));
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView scontrino, descrizione, qty, totale;

        ViewHolder(View v) {
            super(v);
            scontrino = v.findViewById(R.id.scontrinoRow);
            descrizione = v.findViewById(R.id.descrizioneRow);
            qty = v.findViewById(R.id.qtyRow);
            totale = v.findViewById(R.id.totaleRow);
        }
    }
}
