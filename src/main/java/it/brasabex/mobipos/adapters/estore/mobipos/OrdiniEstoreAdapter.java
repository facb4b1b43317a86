/*
 * Shows e-store orders in a RecyclerView, one row per OrdineEstore, and lets the user select one
 * row. Each row shows customer, contacts, delivery or pickup details, a payment icon, the total
 * and the status. The caller adds orders with addItem or resets the list with clearItems. onClick
 * sets selected from the row tag, redraws the affected rows, then calls the caller's listener,
 * which can fetch the order with getItemSelected. Because views are recycled, each bind sets or
 * resets every view it changes conditionally.
 */
package it.brasabex.mobipos.adapters.estore.mobipos;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.estore.mobipos.OrdineEstore;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class OrdiniEstoreAdapter extends RecyclerView.Adapter<OrdiniEstoreAdapter.ViewHolder> implements View.OnClickListener {
    private final Context mContext;
    private final ArrayList<OrdineEstore> ordini;
    private final View.OnClickListener handler;
    /**
     * -1 means no row is selected; getItem returns null for it.
     */
    private int selected;

    public OrdiniEstoreAdapter(Context mContext, ArrayList<OrdineEstore> ordini, View.OnClickListener handler) {
        this.mContext = mContext;
        // A null list becomes an empty one; otherwise the caller's own list is used, not a copy.
        this.ordini = ordini == null ? new ArrayList<>() : ordini;
        this.handler = handler;
        this.selected = -1;
    }

    public OrdineEstore getItem(int position) {
        if (position < getItemCount() && position >= 0)
            return ordini.get(position);
        return null;
    }

    public void addItem(ArrayList<OrdineEstore> newItem) {
        // Appends and redraws the whole list. selected keeps its index, which still points at the
        // same order because items are only added at the end.
        ordini.addAll(newItem);
        notifyDataSetChanged();
    }

    public void clearItems() {
        ordini.clear();
        // The selection is cleared along with the data, so getItemSelected cannot pick an order
        // from a later list by an old index.
        selected = -1;
        notifyDataSetChanged();
    }

    public OrdineEstore getItemSelected() {
        return getItem(selected);
    }

    public int getSelected() {
        return selected;
    }

    @Override
    public int getItemCount() {
        if (ordini != null)
            return ordini.size();
        return 0;
    }

    @NonNull
    @Override
    public OrdiniEstoreAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_row_ordine_estore, viewGroup, false);
        return new OrdiniEstoreAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OrdiniEstoreAdapter.ViewHolder viewHolder, int i) {
        OrdineEstore ordine = getItem(i);
        if (ordine != null) {
            try {
                if (i == selected) {
                    viewHolder.row.setBackgroundColor(mContext.getResources().getColor(R.color.selectedRow, mContext.getTheme()));
                } else {
                    viewHolder.row.setBackgroundColor(Color.WHITE);
                }
                // Stores the position for onClick; rewritten on each bind because the holder may
                // be reused at another position.
                viewHolder.row.setTag(i);
                viewHolder.row.setOnClickListener(this);

                viewHolder.numero.setText("#" + ordine.getId());
                viewHolder.dataOrdine.setText(DateController.getInstance(mContext).toCurrentPatternData(ordine.getDataOrdine()));
                // The delivery text is the formatted date, a space, and the first five characters
                // of the time, so 19:30:00 becomes 19:30. A shorter or null time throws, and the
                // catch ends binding for this row.
                viewHolder.dataOraConsegna.setText(DateController.getInstance(mContext).toCurrentPatternData(ordine.getDataConsegna()) + " " + ordine.getOraConsegna().substring(0, 5));
                viewHolder.cliente.setText(ordine.getNome() + " " + ordine.getCognome());
                viewHolder.stato.setText("");
                // Email and phone are trimmed for display; the contacts block is hidden only when
                // both are empty.
                viewHolder.email.setText(ordine.getEmail().trim());
                viewHolder.phone.setText(ordine.getTelefono().trim());
                // Both rider views start hidden, so a recycled delivery row does not show them on
                // a non-delivery order.
                viewHolder.oraRitiroRider.setVisibility(View.GONE);
                viewHolder.tipoRider.setVisibility(View.GONE);
                if (StringUtils.isEmpty(ordine.getEmail()) && StringUtils.isEmpty(ordine.getTelefono()))
                    viewHolder.contatti.setVisibility(View.GONE);
                else
                    viewHolder.contatti.setVisibility(View.VISIBLE);

                // Type 0 is drawn as delivery, with the address and rider details. Any other type
                // shows the inloco icon when getAlvolante is 0 and the alvolante icon otherwise.
                // The consegna block is hidden in both branches.
                if (ordine.getTipoConsegna() == 0) {
                    viewHolder.tipo.setImageDrawable(mContext.getDrawable(R.drawable.delivery));
                    viewHolder.indirizzoConsegna.setText(ordine.getIndirizzoConsegna());
                    viewHolder.consegna.setVisibility(View.GONE);
                    viewHolder.tipoRider.setVisibility(View.VISIBLE);
                    // The rider pickup time is cut to its first five characters, like the delivery
                    // time, and placed into the ritiroRider string.
                    if (!StringUtils.isEmpty(ordine.getOraRitiroRider())) {
                        viewHolder.oraRitiroRider.setText(mContext.getString(R.string.ritiroRider, ordine.getOraRitiroRider().substring(0, 5)));
                        viewHolder.oraRitiroRider.setVisibility(View.VISIBLE);
                    }
                    // Rider codes 1 to 3 each set a fixed label; any other code hides the label
                    // again.
                    switch (ordine.getTipoRider()) {
                        case 1:
                            viewHolder.tipoRider.setText("Rider Ponyu");
                            break;
                        case 2:
                            viewHolder.tipoRider.setText("Rider Urban");
                            break;
                        case 3:
                            viewHolder.tipoRider.setText("Glovo");
                            break;
                        default:
                            viewHolder.tipoRider.setVisibility(View.GONE);
                            break;

                    }

                } else {
                    if (ordine.getAlvolante() == 0)
                        viewHolder.tipo.setImageDrawable(mContext.getDrawable(R.drawable.inloco));
                    else
                        viewHolder.tipo.setImageDrawable(mContext.getDrawable(R.drawable.alvolante));

                    viewHolder.consegna.setVisibility(View.GONE);
                }

                // Payment codes 5 and 3 share one icon, 2 and 4 each have their own, and any other
                // code shows the cash icon. These are the icons the digital-menu list uses for 50,
                // 30, 20 and 40.
                switch (ordine.getTipoPagamento()) {
                    case 5:
                        viewHolder.pagamento.setImageDrawable(mContext.getDrawable(R.drawable.credit_card));
                        break;
                    case 3:
                        viewHolder.pagamento.setImageDrawable(mContext.getDrawable(R.drawable.credit_card));
                        break;
                    case 2:
                        viewHolder.pagamento.setImageDrawable(mContext.getDrawable(R.drawable.paypal));
                        break;
                    case 4:
                        viewHolder.pagamento.setImageDrawable(mContext.getDrawable(R.drawable.satispay));
                        break;
                    default:
                        viewHolder.pagamento.setImageDrawable(mContext.getDrawable(R.drawable.cashes));
                }

                viewHolder.totale.setText(Utils.decimalFormat(ordine.getTotale()));
                // The status literal replaces the blank set earlier. Status 40 gets the success
                // text colour and status 10 the selected-row background; every other status gets
                // black text on transparent.
                viewHolder.stato.setText(OrdineEstore.getStatusLiteral(mContext, ordine.getStato()));
                if (ordine.getStato() == 40) {
                    viewHolder.stato.setTextColor(mContext.getResources().getColor(R.color.success, mContext.getTheme()));
                } else {
                    viewHolder.stato.setTextColor(mContext.getResources().getColor(R.color.Black, mContext.getTheme()));
                }
                if (ordine.getStato() == 10) {
                    viewHolder.stato.setBackgroundColor(mContext.getResources().getColor(R.color.selectedRow, mContext.getTheme()));
                } else {
                    viewHolder.stato.setBackgroundColor(mContext.getResources().getColor(R.color.transparent, mContext.getTheme()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // selected is updated before the handler runs, so the handler reads the new row; notifying
        // the old position redraws it without the highlight.
        int old = selected;
        selected = (int) view.getTag();
        notifyItemChanged(old);
        if (selected >= 0) {
            notifyItemChanged(selected);
        }
        if (handler != null) {
            handler.onClick(view);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holds every view of one row. contatti, consegna and row are containers whose visibility or
     * background the bind sets.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView numero;
        private final TextView dataOrdine;
        private final TextView dataOraConsegna;
        private final TextView cliente;
        private final TextView stato;
        private final ImageView tipo;
        private final TextView totale;
        private final ImageView pagamento;
        private final TextView indirizzoConsegna;
        private final LinearLayout contatti;
        private final LinearLayout consegna;
        private final TextView email;
        private final TextView phone;
        private final TextView oraRitiroRider;
        private final TextView tipoRider;
        private final LinearLayout row;


        public ViewHolder(View itemView) {
            super(itemView);
            numero = itemView.findViewById(R.id.numero);
            dataOrdine = itemView.findViewById(R.id.dataOrdine);
            dataOraConsegna = itemView.findViewById(R.id.dataOraConsegna);
            cliente = itemView.findViewById(R.id.cliente);
            stato = itemView.findViewById(R.id.stato);
            tipo = itemView.findViewById(R.id.tipo);
            totale = itemView.findViewById(R.id.totale);
            pagamento = itemView.findViewById(R.id.pagamento);
            indirizzoConsegna = itemView.findViewById(R.id.indirizzoConsegna);
            contatti = itemView.findViewById(R.id.contatti);
            consegna = itemView.findViewById(R.id.consegna);
            email = itemView.findViewById(R.id.email);
            phone = itemView.findViewById(R.id.phone);
            oraRitiroRider = itemView.findViewById(R.id.oraRitiroRider);
            tipoRider = itemView.findViewById(R.id.tipoRider);
            row = itemView.findViewById(R.id.row);
        }
    }
}
