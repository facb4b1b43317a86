/*
 * Shows a list of VenbanRow sale lines in a RecyclerView and tracks one selected index in
 * listViewPosition, where -1 means none. Each change to the selection or the rows calls
 * notifyDataSetChanged, so every visible row is bound again and its highlight redrawn.
 * onBindViewHolder styles each row by its tipo code, picks a background from the selection, and
 * shows a second line with the discount when the discounted price differs from the list price. A
 * row click stores that row's position as the selection, then passes the view on to the optional
 * click handler.
 */
package it.brasabex.mobipos.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

public class RowCustomAdapter extends RecyclerView.Adapter<RowCustomAdapter.ViewHolder> implements View.OnClickListener, View.OnLongClickListener {

    /**
     * The caller's list itself is kept, so resetVenban changes that list in place.
     */
    private final ArrayList<VenbanRow> venbanRows;
    private final Context mContext;
    /**
     * Starts at 0 (the int default) until set; -1 means nothing is selected, and then the last row
     * gets the highlight.
     */
    private int listViewPosition;
    private View.OnClickListener handler;
    private View.OnLongClickListener handlerLong;
    /**
     * Scale factor from MobiposController applied to every text size and to the row height and
     * margins.
     */
    private float textRowMulty;
    private LinearLayout.LayoutParams rowMainParam;

    public RowCustomAdapter(Context context, ArrayList<VenbanRow> venbanRows) {
        mContext = context;
        this.venbanRows = venbanRows;
        this.textRowMulty = MobiposController.GetRowSizeByLocal(context);
        // Row height is 25 dp times the multiplier and the top and bottom margins are 3 dp times
        // it; a multiplier of 1.2 gives 30 dp and 3.6 dp.
        rowMainParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(textRowMulty * 25));
        rowMainParam.setMargins(0, Utils.dpToPx(textRowMulty * 3), 0, Utils.dpToPx(textRowMulty * 3));
    }

    public void setListViewPosition(int listViewPosition) {
        this.listViewPosition = listViewPosition;
        notifyDataSetChanged();
    }

    /**
     * No lower bound is applied, so the value can drop below -1 when called from -1.
     */
    public void decrementListViewPosition() {
        --this.listViewPosition;
        notifyDataSetChanged();
    }

    public void listViewPostionToLast() {
        // On an empty list this sets -1, the same as resetListViewPosition.
        setListViewPosition(getItemCount() - 1);
    }

    public void resetListViewPosition() {
        setListViewPosition(-1);
    }

    public int getListViewPosition() {
        return listViewPosition;
    }

    /**
     * Reads the size multiplier again and rebuilds the shared layout params, so a changed setting
     * shows up on the next rebind.
     */
    public void resetVenban(ArrayList<VenbanRow> rows) {
        this.venbanRows.clear();
        this.venbanRows.addAll(rows);
        this.textRowMulty = MobiposController.GetRowSizeByLocal(mContext);
        rowMainParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Utils.dpToPx(textRowMulty * 25));
        rowMainParam.setMargins(0, Utils.dpToPx(textRowMulty * 3), 0, Utils.dpToPx(textRowMulty * 3));
        notifyDataSetChanged();
    }

    public VenbanRow getVenbanRowSelect() {
        // Returns null when nothing is selected or the index is out of range, because getItem
        // checks bounds.
        return getItem(listViewPosition);
    }

    /**
     * Returns the index of the first row whose getId matches, or -1 if none does; it does not
     * change listViewPosition.
     */
    public int selectVenbanRow(VenbanRow row) {
        int id = -1;
        for (VenbanRow singleRow : venbanRows) {
            id++;
            if (singleRow.getId() == row.getId())
                return id;
        }
        return -1;
    }

    public void setItemClickListner(View.OnClickListener listner) {
        this.handler = listner;
    }

    public boolean isEmpty() {
        return venbanRows == null || venbanRows.isEmpty();
    }

    @Override
    public int getItemCount() {
        return venbanRows.size();
    }

    /**
     * Returns null instead of throwing for any index outside 0..size-1.
     */
    public VenbanRow getItem(int index) {
        if (index >= 0 && index < venbanRows.size()) {
            return venbanRows.get(index);
        }
        return null;
    }

    /**
     * Sums each row's getTotale with no rounding, so the result can carry floating-point error.
     */
    public double getTotale() {
        double totale = 0.0;
        for (VenbanRow row : venbanRows) {
            totale += row.getTotale();
        }
        return totale;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.listview_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        VenbanRow row = getItem(position);
        if (row == null) return;
        holder.priceValue.setTextSize(textRowMulty * 16);
        holder.lblSconto.setTextSize(textRowMulty * 14);
        holder.discountValue.setTextSize(textRowMulty * 14);
        holder.descrizione.setTextSize(textRowMulty * 15);
        holder.rowMain.setLayoutParams(rowMainParam);
        holder.totale.setTextSize(textRowMulty * 16);
        holder.descrizione.setEllipsize(TextUtils.TruncateAt.END);
        holder.descrizione.setSingleLine();
        String id = "";
        // Copies only the known codes into id; any other code, such as PR, leaves id empty and
        // falls to the default branch below. P and ME are copied but have no case of their own, so
        // they use the default branch as well.
        switch (row.getTipo()) {
            case "I":
                id = "I";
                break;
            case "V":
                id = "V";
                break;
            case "C":
                id = "C";
                break;
            case "O":
                id = "O";
                break;
            case "ME":
                id = "ME";
                break;
            case "MR":
                id = "MR";
                break;
            case "P":
                id = "P";
                break;
        }
        switch (id) {
            // Ingredient, variant and comment lines (I, V, C) are indented by four spaces, drawn
            // in italics in their own color and smaller, and show no quantity.
            case "I":
                holder.descrizione.setText("    " + row.getDescrizioneProdotto());
                holder.descrizione.setTextColor(
                        mContext.getResources().getColor(R.color.colorIngreditiRow,
                                mContext.getTheme()));
                holder.descrizione.setTypeface(null, Typeface.ITALIC);
                holder.qty.setText("");
                holder.descrizione.setTextSize(textRowMulty * 12);
                holder.totale.setTextSize(textRowMulty * 14);
                break;
            case "V":
                holder.descrizione.setText("    " + row.getDescrizioneProdotto());
                holder.descrizione.setTextColor(
                        mContext.getResources().getColor(R.color.colorVariantiRow,
                                mContext.getTheme()));
                holder.descrizione.setTypeface(null, Typeface.ITALIC);
                holder.qty.setText("");
                holder.descrizione.setTextSize(textRowMulty * 12);
                holder.totale.setTextSize(textRowMulty * 14);
                break;
            case "C":
                holder.descrizione.setText("    " + row.getDescrizioneProdotto());
                holder.descrizione.setTextColor(
                        mContext.getResources().getColor(R.color.colorCommentRow,
                                mContext.getTheme()));
                holder.descrizione.setTypeface(null, Typeface.ITALIC);
                holder.qty.setText("");
                holder.descrizione.setTextSize(textRowMulty * 12);
                holder.totale.setTextSize(textRowMulty * 14);
                break;
            case "O":
                holder.descrizione.setText(row.getDescrizioneProdotto());
                holder.descrizione.setTextColor(mContext.getResources().getColor(R.color.colorcoperti, mContext.getTheme()));
                holder.descrizione.setTypeface(null, Typeface.ITALIC);
                holder.qty.setText(row.getQtyToPrint() + " x ");
                break;
            // A quantity of exactly 1 shows five spaces instead of "1 x "; any other quantity is
            // printed like the default branch.
            case "MR":
                if (row.getQty() == 1) {
                    holder.qty.setText(String.format("%5s", ""));
                } else {
                    holder.qty.setText(row.getQtyToPrint() + " x ");
                }
                holder.descrizione.setText(row.getDescrizioneProdotto());
                holder.descrizione.setTextColor(mContext.getResources().getColor(R.color.Black, mContext.getTheme()));
                holder.descrizione.setTypeface(null, Typeface.NORMAL);
                holder.descrizione.setTextSize(textRowMulty * 12);
                holder.totale.setTextSize(textRowMulty * 14);
                break;
            default:
                holder.descrizione.setText(row.getDescrizioneProdotto());
                holder.descrizione.setTextColor(mContext.getResources().getColor(R.color.Black, mContext.getTheme()));
                holder.descrizione.setTypeface(null, Typeface.NORMAL);
                holder.qty.setText(row.getQtyToPrint() + " x ");
                break;
        }
        // A list with one row always draws it with the plain first-row drawable, whether or not it
        // is selected.
        if (position == 0 && venbanRows.size() == 1) {
            holder.row.setBackground(mContext.getResources().getDrawable(R.drawable.test, mContext.getTheme()));
        } else if (position == 0) {
            if (position == listViewPosition) {
                holder.row.setBackground(mContext.getResources().getDrawable(R.drawable.test_sel, mContext.getTheme()));
            } else {
                holder.row.setBackground(mContext.getResources().getDrawable(R.drawable.test, mContext.getTheme()));
            }
        } else {
            // With a selection, only that row is highlighted. With none (-1), the last row is
            // highlighted; for four rows and -1, position 3 gets selectedRow.
            if (listViewPosition >= 0) {
                if (position == listViewPosition) {
                    holder.row.setBackgroundColor(mContext.getResources().getColor(R.color.selectedRow, mContext.getTheme()));
                } else {
                    holder.row.setBackgroundColor(mContext.getResources().getColor(R.color.White, mContext.getTheme()));
                }
            } else {
                if (position == (venbanRows.size() - 1)) {
                    holder.row.setBackgroundColor(mContext.getResources().getColor(R.color.selectedRow, mContext.getTheme()));
                } else {
                    holder.row.setBackgroundColor(mContext.getResources().getColor(R.color.White, mContext.getTheme()));
                }
            }
        }
        // The prices are compared exactly as doubles. For qty 2, prezzo 5.00 and prezzoScontato
        // 4.00, priceValue shows 8.00, and totale shows 10.00 with a strike-through.
        if (row.getPrezzoScontato() != row.getPrezzo()) {
            holder.discountValue.setText(Utils.decimalFormat(row.getSconto()) + " %");
            holder.priceValue.setText(Utils.decimalFormat(row.getQty() * row.getPrezzoScontato()) + " " + DigitUtils.currencySymbol());

            holder.totale.setText(Utils.decimalFormat(row.getQty() * row.getPrezzo()) + " " + DigitUtils.currencySymbol());
            // PR never reaches a case in the style switch above, but here it changes the label
            // from sconto to promo.
            if (row.getTipo().equalsIgnoreCase("PR")) {
                holder.lblSconto.setText(R.string.promo);
            } else {
                holder.lblSconto.setText(R.string.sconto);
            }
            holder.totale.setPaintFlags(holder.totale.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.secondRow.setVisibility(View.VISIBLE);
        } else {
            holder.secondRow.setVisibility(View.GONE);
            // Clearing the strike-through flag removes any strike-through left on a recycled holder.
            holder.totale.setPaintFlags(holder.totale.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            // Comment lines (C, any case) leave the total empty even when their total is non-zero.
            if (row.getTipo().equalsIgnoreCase("C")) {
                holder.totale.setText("");
            } else {
                holder.totale.setText(Utils.decimalFormat(row.getTotale()) + " " + DigitUtils.currencySymbol());
            }
        }
        holder.row.setOnClickListener(this);
        holder.row.setOnLongClickListener(this);
        // The tag keeps the bound position for onClick. Listeners are set on every bind because
        // the holder may have been recycled from another position.
        holder.row.setTag(position);
    }

    @Override
    public void onClick(View v) {
        // Stores the selection first and rebinds, so the outside handler sees the new selection
        // through getVenbanRowSelect.
        setListViewPosition((Integer) v.getTag());
        if (handler != null) {
            handler.onClick(v);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (handlerLong != null) {
            // Returns the handler's result, so the handler decides whether the long press is
            // consumed. With no handler it returns false and the event is not consumed.
            return handlerLong.onLongClick(v);
        }
        return false;
    }

    public void setItemLongClickListner(View.OnLongClickListener listner) {
        this.handlerLong = listner;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Looks up each child view once when the holder is created; onBindViewHolder then sets text,
     * sizes and backgrounds on these cached views.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView descrizione, qty, totale, lblSconto, discountValue, priceValue;
        private final LinearLayout row, rowMain, secondRow;

        public ViewHolder(View v) {
            super(v);
            descrizione = v.findViewById(R.id.descrizione);
            row = v.findViewById(R.id.row);
            rowMain = v.findViewById(R.id.rowMain);
            qty = v.findViewById(R.id.qty);
            totale = v.findViewById(R.id.totale);
            secondRow = v.findViewById(R.id.secondRow);
            discountValue = v.findViewById(R.id.discountValue);
            priceValue = v.findViewById(R.id.priceValue);
            lblSconto = v.findViewById(R.id.lblSconto);
        }
    }
}
