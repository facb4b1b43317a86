/*
 * Shows discount buttons in a RecyclerView, with the adapter itself as the one click listener for
 * every row. A tap turns the row's tag back into an index, stores that item as the current choice
 * and then calls the handler. So getSelect already returns the new choice while the handler runs.
 * Before setHandler is called, taps still update the choice.
 */
package it.brasabex.mobipos.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.PulsantiSconti;
import it.brasabex.utilslibrary.Utils;

/**
 * Rows of the discount buttons: description and percentage. A tap selects the row and calls the
 * handler, which reads the choice with getSelect.
 */
public class PulsantiScontiAdapter extends RecyclerView.Adapter<PulsantiScontiAdapter.ViewHolder> implements View.OnClickListener {

    private final Context mContext;
    private final ArrayList<PulsantiSconti> pulsantiSconti;
    private View.OnClickListener handler;
    /**
     * The last tapped discount, null until the first tap; nothing shown here clears it.
     */
    private PulsantiSconti select;

    public PulsantiScontiAdapter(Context mContext, ArrayList<PulsantiSconti> pulsantiSconti) {
        this.mContext = mContext;
        this.pulsantiSconti = pulsantiSconti;
    }

    public void setHandler(View.OnClickListener handler) {
        this.handler = handler;
    }

    public PulsantiSconti getSelect() {
        return select;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_pulsante_sconto, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PulsantiSconti item = pulsantiSconti.get(position);
        holder.txtDescrizione.setText(item.getDescrizione());
        // For a discount of 10 the text is the formatted number followed by a space and a percent
        // sign.
        holder.txtSconto.setText(Utils.decimalFormat(item.getSconto()) + " %");
        // onClick turns this position tag back into the item.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return pulsantiSconti.size();
    }

    @Override
    public void onClick(View v) {
        // The tag is the boxed int set in onBindViewHolder, so the cast unboxes the index.
        select = pulsantiSconti.get((int) v.getTag());
        if (handler != null)
            handler.onClick(v);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView txtDescrizione;
        final TextView txtSconto;

        ViewHolder(View itemView) {
            super(itemView);
            txtDescrizione = itemView.findViewById(R.id.txtDescrizioneSconto);
            txtSconto = itemView.findViewById(R.id.txtPercentualeSconto);
        }
    }
}
