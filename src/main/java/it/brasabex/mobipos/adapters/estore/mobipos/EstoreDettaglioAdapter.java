/*
 * Lists the detail lines of an order, each drawn as description, quantity, unit price and total,
 * styled by the line's type code. The list passed to the constructor is used as it is, and there
 * is no selection or click handling. onBindViewHolder first puts every row back to a default look,
 * then lets the switch on getTipo change it.
 */
package it.brasabex.mobipos.adapters.estore.mobipos;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.estore.DettaglioOrdineItemDialog;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

public class EstoreDettaglioAdapter extends RecyclerView.Adapter<EstoreDettaglioAdapter.ViewHolder> {

    private final Context mContext;
    private final ArrayList<DettaglioOrdineItemDialog> items;

    public EstoreDettaglioAdapter(Context mContext, ArrayList<DettaglioOrdineItemDialog> items) {
        this.mContext = mContext;
        // Stored without a null check, so getItemCount and getItem need a non-null list.
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public DettaglioOrdineItemDialog getItem(int position) {
        // Only the upper bound is checked; RecyclerView passes positions from 0 to getItemCount
        // minus one.
        if (position < items.size())
            return items.get(position);
        return null;
    }

    @NonNull
    @Override
    public EstoreDettaglioAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.listview_ordine_deliverect_row, viewGroup, false);
        return new EstoreDettaglioAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EstoreDettaglioAdapter.ViewHolder viewHolder, int i) {
        DettaglioOrdineItemDialog ordine = getItem(i);
        if (ordine != null && viewHolder != null) {
            try {
                // Resets everything the cases below may change. Without this, a recycled view that
                // last showed a comment row would keep hidden quantity and price columns and
                // italic text. The second row stays hidden for every type.
                viewHolder.secondRow.setVisibility(View.GONE);
                viewHolder.qty.setVisibility(View.VISIBLE);
                viewHolder.totale.setVisibility(View.VISIBLE);
                viewHolder.singlePrice.setVisibility(View.VISIBLE);
                viewHolder.descrizione.setTextColor(mContext.getResources().getColor(R.color.Black, mContext.getTheme()));
                viewHolder.qty.setTextColor(mContext.getResources().getColor(R.color.Black, mContext.getTheme()));
                viewHolder.singlePrice.setTextColor(mContext.getResources().getColor(R.color.Black, mContext.getTheme()));
                viewHolder.totale.setTextColor(mContext.getResources().getColor(R.color.Black, mContext.getTheme()));
                viewHolder.descrizione.setTypeface(null, Typeface.NORMAL);
                // A switch on a String compares with equals, so a null type throws a
                // NullPointerException, which the catch below prints. A code not listed here
                // changes nothing after the reset.
                switch (ordine.getTipo()) {
                    case "C":
                        // Comment lines are indented with a tab, italic and in the comment colour,
                        // with quantity and both prices hidden.
                        viewHolder.descrizione.setText("\t" + ordine.getDescrizione());
                        viewHolder.descrizione.setTextColor(mContext.getResources().getColor(R.color.colorCommentRow, mContext.getTheme()));
                        viewHolder.descrizione.setTypeface(null, Typeface.ITALIC);
                        viewHolder.qty.setVisibility(View.GONE);
                        viewHolder.totale.setVisibility(View.GONE);
                        viewHolder.singlePrice.setVisibility(View.GONE);
                        break;
                    case "V":
                        viewHolder.descrizione.setText(ordine.getDescrizione());
                        viewHolder.descrizione.setTextColor(mContext.getResources().getColor(R.color.colorVariantiRow, mContext.getTheme()));
                        // Variant lines put a tab and a plus sign before the quantity, so quantity
                        // 2 reads "+ 2 x ". All four fields use the variant colour.
                        viewHolder.qty.setText("\t+ " + ordine.getQtyToPrint() + " x ");
                        viewHolder.qty.setTextColor(mContext.getResources().getColor(R.color.colorVariantiRow, mContext.getTheme()));
                        viewHolder.singlePrice.setText(Utils.decimalFormat(ordine.getSinglePrice()));
                        viewHolder.singlePrice.setTextColor(mContext.getResources().getColor(R.color.colorVariantiRow, mContext.getTheme()));
                        viewHolder.totale.setText(Utils.decimalFormat(ordine.getTotale()));
                        viewHolder.totale.setTextColor(mContext.getResources().getColor(R.color.colorVariantiRow, mContext.getTheme()));
                        break;
                    case "P":
                        viewHolder.descrizione.setText(ordine.getDescrizione());
                        // P and ME lines are drawn the same way, in the default black and normal
                        // style.
                        viewHolder.qty.setText(ordine.getQtyToPrint() + " x ");
                        viewHolder.singlePrice.setText(Utils.decimalFormat(ordine.getSinglePrice()));
                        viewHolder.totale.setText(Utils.decimalFormat(ordine.getTotale()));
                        break;
                    case "ME":
                        viewHolder.descrizione.setText(ordine.getDescrizione());
                        viewHolder.qty.setText(ordine.getQtyToPrint() + " x ");
                        viewHolder.singlePrice.setText(Utils.decimalFormat(ordine.getSinglePrice()));
                        viewHolder.totale.setText(Utils.decimalFormat(ordine.getTotale()));
                        break;
                    case "MR":
                        // MR lines differ from P only by the tab and asterisk before the
                        // description.
                        viewHolder.descrizione.setText("\t *" + ordine.getDescrizione());
                        viewHolder.qty.setText(ordine.getQtyToPrint() + " x ");
                        viewHolder.singlePrice.setText(Utils.decimalFormat(ordine.getSinglePrice()));
                        viewHolder.totale.setText(Utils.decimalFormat(ordine.getTotale()));
                        break;
                    case "I":
                        viewHolder.descrizione.setText(ordine.getDescrizione());
                        viewHolder.descrizione.setTextColor(mContext.getResources().getColor(R.color.colorIngreditiRow, mContext.getTheme()));
                        viewHolder.qty.setText("\t- " + ordine.getQtyToPrint() + " x ");
                        viewHolder.qty.setTextColor(mContext.getResources().getColor(R.color.colorIngreditiRow, mContext.getTheme()));
                        viewHolder.singlePrice.setText(Utils.decimalFormat(ordine.getSinglePrice()));
                        viewHolder.singlePrice.setTextColor(mContext.getResources().getColor(R.color.colorIngreditiRow, mContext.getTheme()));
                        viewHolder.totale.setText(Utils.decimalFormat(ordine.getTotale()));
                        viewHolder.totale.setTextColor(mContext.getResources().getColor(R.color.colorIngreditiRow, mContext.getTheme()));
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes when the list changes.
        return position;
    }

    /**
     * Looks up the five views of a row once, when it is created, so binding does not repeat
     * findViewById.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView descrizione;
        private final TextView qty;
        private final TextView totale;
        private final LinearLayout secondRow;
        private final TextView singlePrice;

        public ViewHolder(View itemView) {
            super(itemView);
            descrizione = itemView.findViewById(R.id.descrizione);
            qty = itemView.findViewById(R.id.qty);
            totale = itemView.findViewById(R.id.totale);
            secondRow = itemView.findViewById(R.id.secondRow);
            singlePrice = itemView.findViewById(R.id.singlePrice);
        }
    }
}
