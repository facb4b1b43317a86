/*
 * Shows digital-menu orders in a RecyclerView where one row can be selected, and passes row clicks
 * on to a listener the caller supplies. The caller fills the list with addItem and empties it with
 * clearItems. onBindViewHolder fills each row from its order. The PuntoCassa decides whether the
 * print-queue column exists at all, and, through MobiposController and MobiPOSApplication, what
 * that column shows. Selection is held only in the selected index: onClick reads the position
 * stored in the row tag, redraws the old and new rows, then calls the listener, which can read the
 * chosen order through getItemSelected.
 */
package it.brasabex.mobipos.adapters.estore.menudigitale;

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
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.evalue.TipoOrdineCloud;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.estore.menudigitale.OrdineMenuDigitale;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

public class OrdiniMenuDigitaleAdapter extends RecyclerView.Adapter<OrdiniMenuDigitaleAdapter.ViewHolder> implements View.OnClickListener {

    private final Context mContext;
    private final ArrayList<OrdineMenuDigitale> ordini;
    private final View.OnClickListener handler;
    private final PuntoCassa pc;
    /**
     * Adapter position of the highlighted row, or -1 when none. It is an index, not an order, so
     * clearItems resets it, and addItem leaves it pointing at the same row because new orders go
     * after the existing ones.
     */
    private int selected;

    public OrdiniMenuDigitaleAdapter(Context mContext, ArrayList<OrdineMenuDigitale> ordini, PuntoCassa pc, View.OnClickListener handler) {
        this.mContext = mContext;
        // A null list becomes an empty one, so the other methods can use ordini without checks. A
        // non-null list is kept by reference, so the caller's own changes to it appear only after
        // a notify call.
        this.ordini = ordini == null ? new ArrayList<>() : ordini;
        this.handler = handler;
        this.pc = pc;
        this.selected = -1;
    }

    public OrdineMenuDigitale getItem(int position) {
        // Out-of-range positions, including the -1 of no selection, give null instead of an
        // exception, which is what lets getItemSelected work with nothing chosen.
        if (position >= 0 && position < getItemCount())
            return ordini.get(position);
        return null;
    }

    public void addItem(ArrayList<OrdineMenuDigitale> newItem) {
        // Appends after the current rows and redraws them all; a null argument would throw from
        // addAll.
        ordini.addAll(newItem);
        notifyDataSetChanged();
    }

    public void clearItems() {
        ordini.clear();
        selected = -1;
        notifyDataSetChanged();
    }

    public OrdineMenuDigitale getItemSelected() {
        return getItem(selected);
    }

    public int getSelected() {
        return selected;
    }

    @Override
    public int getItemCount() {
        if(ordini != null)
        return ordini.size();
        return 0;
    }

    @NonNull
    @Override
    public OrdiniMenuDigitaleAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_row_ordine_menu_digitale, viewGroup, false);
        return new OrdiniMenuDigitaleAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OrdiniMenuDigitaleAdapter.ViewHolder viewHolder, int i) {
        OrdineMenuDigitale ordine = getItem(i);
        if (ordine != null) {
            try {
                // Rows are recycled, so both branches set the background; otherwise a row that was
                // once selected would keep its highlight.
                if (i == selected) {
                    viewHolder.row.setBackgroundColor(mContext.getResources().getColor(R.color.selectedRow, mContext.getTheme()));
                } else {
                    viewHolder.row.setBackgroundColor(Color.WHITE);
                }
                // The tag carries the bound position to onClick. It is rewritten on every bind
                // because a recycled view may have shown another position.
                viewHolder.row.setTag(i);
                viewHolder.row.setOnClickListener(this);

                viewHolder.id.setText("#" + ordine.getId());
                viewHolder.numero.setText(String.valueOf(ordine.getNumero()));
                viewHolder.dataOrdine.setText(DateController.getInstance(mContext).toCurrentPatternData(ordine.getDataOrdine()));

                viewHolder.stato.setText(OrdineMenuDigitale.getDescrizioneStato(mContext, ordine.getStato()));

                viewHolder.riferimento.setText(ordine.getRiferimento());
                // Runs only when the PuntoCassa has the self-order digital receipt config,
                // matching the ViewHolder constructor, which hides this column otherwise. The text
                // is cleared first so a recycled row does not keep an old queue label. A non-empty
                // message for the order id shows the error label; otherwise the id being in the
                // pending set shows the plain queue label.
                if(pc.getScontrinoDigitaleSelfOrderConfig() != null) {
                    viewHolder.codDigitale.setText("");
                    if(MobiposController.stampaScontrinoDigitaleOrdine(ordine.getTipoPagamento(), ordine.getSource(), ordine.getEmail(), TipoOrdineCloud.MENU_DIGITALE, pc)) {
                        if(!MobiPOSApplication.GetOrdineDigitaleDaStampareMessage(ordine.getId()).isEmpty()) {
                            viewHolder.codDigitale.setText(R.string.codaWithError);
                        } else if(MobiPOSApplication.ContainsOrdineDigitaleDaStampare(ordine.getId())) {
                            viewHolder.codDigitale.setText(R.string.coda);
                        }
                    }
                }

                // Maps the payment code to an icon: 50 and 30 share one drawable, 20 and 40 each
                // have their own, and any other code, for example 0, falls to the cash icon.
                switch (ordine.getTipoPagamento()) {
                    case 50:
                        viewHolder.pagamento.setImageDrawable(mContext.getDrawable(R.drawable.credit_card));
                        break;
                    case 30:
                        viewHolder.pagamento.setImageDrawable(mContext.getDrawable(R.drawable.credit_card));
                        break;
                    case 20:
                        viewHolder.pagamento.setImageDrawable(mContext.getDrawable(R.drawable.paypal));
                        break;
                    case 40:
                        viewHolder.pagamento.setImageDrawable(mContext.getDrawable(R.drawable.satispay));
                        break;
                    default:
                        viewHolder.pagamento.setImageDrawable(mContext.getDrawable(R.drawable.cashes));
                }

                viewHolder.totale.setText(Utils.decimalFormat(ordine.getTotale()));
                // Text colour and status background are set on every bind because of recycling;
                // only status 8 gets the selected-row colour as background, and every other status
                // gets transparent.
                viewHolder.stato.setTextColor(mContext.getResources().getColor(R.color.Black, mContext.getTheme()));
                if (ordine.getStato() == 8) {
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
        // Example: with row 2 selected, a tap on row 5 stores 5, redraws 2 without the highlight
        // and 5 with it, then calls the handler, which already sees 5 through getSelected.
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

    protected class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView numero;
        private final TextView dataOrdine;
        private final TextView stato;
        private final TextView totale;
        private final ImageView pagamento;
        private final LinearLayout row;
        private final TextView riferimento;
        private final TextView id;
        private final TextView codDigitale;


        public ViewHolder(View itemView) {
            super(itemView);
            numero = itemView.findViewById(R.id.numero);
            dataOrdine = itemView.findViewById(R.id.dataOrdine);
            stato = itemView.findViewById(R.id.stato);
            totale = itemView.findViewById(R.id.totale);
            pagamento = itemView.findViewById(R.id.pagamento);
            riferimento = itemView.findViewById(R.id.riferimento);
            id = itemView.findViewById(R.id.id);
            row = itemView.findViewById(R.id.row);
            codDigitale = itemView.findViewById(R.id.codaDigitale);
            // The ViewHolder is an inner class so it can read pc. The column is hidden once, when
            // the holder is created, and onBindViewHolder never touches it in that case.
            if(pc.getScontrinoDigitaleSelfOrderConfig() == null)
            codDigitale.setVisibility(View.GONE);
        }
    }
}
