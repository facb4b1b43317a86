/*
 * Displays a list of MovimentoRisto entries in a RecyclerView and tracks one selected row plus a
 * separate "copy" index. The list passed to the constructor is kept by reference, and
 * resetMovimentiRisto refills that same list in place. onBindViewHolder styles each row from
 * several things: its tipo code, its turn number, a background drawable id stored on the entry,
 * whether it is selected, and whether its discounted price differs from the list price. A row
 * click reads the position stored in the view tag, moves the selection, then forwards the click to
 * the handler the caller registered. Long clicks are only forwarded. A size multiplier from
 * MobiposController scales all text sizes and the row height.
 */
package it.brasabex.mobipos.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class RowRistoCustomAdapter extends RecyclerView.Adapter<RowRistoCustomAdapter.ViewHolder> implements View.OnClickListener, View.OnLongClickListener {

    /**
     * The same list object the caller passed in, not a copy, so clearing it here also empties the
     * caller's list.
     */
    private final Context mContext;
    private final ArrayList<MovimentoRisto> venbanRows;
    private final boolean showFirstRow;
    private final String descTurno0;
    private View.OnClickListener handler;
    private View.OnLongClickListener handlerLong;
    /**
     * Index of the selected row; -1 means nothing is selected.
     */
    private int listViewPosition;
    /**
     * Index of the row marked for copying; -1 means none, and getItemCopied then returns null.
     */
    private int selectedCopy;
    /**
     * One LayoutParams instance is applied to every bound row, so all rows share the same height
     * and margins.
     */
    private LinearLayout.LayoutParams rowMainParam;
    private float textRowMulty;

    public RowRistoCustomAdapter(Context context, ArrayList<MovimentoRisto> venbanRows, String descTurno0) {
        this(context, venbanRows, true, descTurno0);
    }

    public RowRistoCustomAdapter(Context context, ArrayList<MovimentoRisto> venbanRows, boolean showFirstRow, String descTurno0) {
        super();
        this.mContext = context;
        this.venbanRows = venbanRows;
        this.descTurno0 = descTurno0;
        this.showFirstRow = showFirstRow;
        listViewPosition = -1;
        selectedCopy = -1;
        textRowMulty = MobiposController.GetRowSizeByLocal(context);
        // The row height is 25 dp scaled by the multiplier, and the vertical margins are 3 dp
        // scaled. For example, a multiplier of 1.2 gives dpToPx(30) and dpToPx(3.6).
        rowMainParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(textRowMulty * 25f));
        rowMainParam.setMargins(0, Utils.dpToPx(textRowMulty * 3f), 0, Utils.dpToPx(textRowMulty * 3f));
    }

    public void resetMovimentiRisto(ArrayList<MovimentoRisto> movimenti) {
        venbanRows.clear();
        venbanRows.addAll(movimenti);
        // The multiplier and row params are recomputed here so that a changed size setting takes
        // effect when the list is refilled.
        textRowMulty = MobiposController.GetRowSizeByLocal(mContext);
        rowMainParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(textRowMulty * 25f));
        rowMainParam.setMargins(0, Utils.dpToPx(textRowMulty * 3f), 0, Utils.dpToPx(textRowMulty * 3f));
        notifyDataSetChanged();
    }

    public MovimentoRisto getMovimentoSelect() {
        // Returns null when nothing is selected, because getItem turns the -1 sentinel into null.
        return getItem(listViewPosition);
    }

    public boolean isEmpty() {
        return venbanRows == null || venbanRows.isEmpty();
    }

    @Override
    public int getItemCount() {
        return venbanRows.size();
    }

    public MovimentoRisto getItem(int index) {
        // An out-of-range index gives null rather than an exception, so callers must handle a null
        // result.
        if (index < 0 || index >= venbanRows.size())
            return null;
        return venbanRows.get(index);
    }

    public MovimentoRisto getItemCopied() {
        return getItem(selectedCopy);
    }

    public int getSelectedCopy() {
        return selectedCopy;
    }

    public void setSelectedToCopy(int selectedCopy) {
        this.selectedCopy = selectedCopy;
    }

    /**
     * Both the old and the new positions are notified, so the previous row is rebound without its
     * highlight. Selecting 2 and then 5 rebinds rows 2 and 5.
     */
    public void setSelection(int selection) {
        final int lastSelection = this.listViewPosition;

        listViewPosition = selection;

        notifyItemChanged(lastSelection);
        notifyItemChanged(selection);
    }

    public void decrementListViewPosition() {
        // From position 0 this goes to -1, which clears the selection instead of wrapping to the
        // end.
        setSelection(listViewPosition - 1);
    }

    public void listViewPostionToLast() {
        // On an empty list this sets -1, meaning no selection.
        setSelection(getItemCount() - 1);
    }

    public void resetListViewPosition() {
        setSelection(-1);
    }

    public int getListViewPosition() {
        return listViewPosition;
    }

    public void setItemClickListner(View.OnClickListener handler) {
        this.handler = handler;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        final View row = inflater.inflate(R.layout.risto_listview_row, parent, false);
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final MovimentoRisto mr = getItem(position);
        if (mr == null || holder == null)
            return;

        // Holds the drawable id for the selected-row background. It is only used when this row is
        // the selected one.
        int temp = 0;

        // Base sizes are set on every bind because holders are recycled and the tipo switch below
        // shrinks some fields. Without this reset, a reused row would keep the smaller sizes.
        holder.descrizione.setTextSize(15 * textRowMulty);
        holder.rowMain.setLayoutParams(rowMainParam);
        holder.totale.setTextSize(16 * textRowMulty);
        holder.qty.setTextSize(14 * textRowMulty);
        holder.priceValue.setTextSize(16 * textRowMulty);
        holder.lblSconto.setTextSize(14 * textRowMulty);
        holder.discountValue.setTextSize(14 * textRowMulty);
        holder.descrizione.setEllipsize(TextUtils.TruncateAt.END);
        holder.descrizione.setSingleLine();

        holder.vSync.setVisibility(View.VISIBLE);
        // The strip is green when the entry reports getStampato() true and red otherwise.
        holder.vSync.setBackgroundColor(mContext.getResources().getColor(mr.getStampato() ? R.color.Green : R.color.Red, mContext.getTheme()));

        // The strip is hidden when the application object reports isModuloRistorazione() as false.
        // The "ME" case below then sets it to INVISIBLE instead.
        if (!MobiPOSApplication.getAo(mContext).isModuloRistorazione()) {
            holder.vSync.setVisibility(View.GONE);
        }

        /**
         * I -> ingredienti
         * V -> varianti
         * C -> commento
         * O -> coperti
         * PR -> promo
         */
        switch (mr.getTipo()) {
            // Types I, V and C are indented with four spaces ("%4s" with an empty argument) and
            // show an empty quantity. Only their colour differs.
            case "I": {
                //Ingredienti
                holder.descrizione.setText(String.format("%4s", "") + mr.getDescrizioneProdotto());
                holder.descrizione.setTextColor(mContext.getResources().getColor(R.color.colorIngreditiRow, mContext.getTheme()));
                holder.descrizione.setTypeface(null, Typeface.ITALIC);
                holder.descrizione.setTextSize(12 * textRowMulty);
                holder.totale.setTextSize(14 * textRowMulty);
                holder.qty.setText("");
                break;
            }
            case "V": {
                //Varianti
                holder.descrizione.setText(String.format("%4s", "") + mr.getDescrizioneProdotto());
                holder.descrizione.setTextColor(mContext.getResources().getColor(R.color.colorVariantiRow, mContext.getTheme()));
                holder.descrizione.setTypeface(null, Typeface.ITALIC);
                holder.descrizione.setTextSize(12 * textRowMulty);
                holder.totale.setTextSize(14 * textRowMulty);
                holder.qty.setText("");
                break;
            }
            case "C": {
                //Commenti
                holder.descrizione.setText(String.format("%4s", "") + mr.getDescrizioneProdotto());
                holder.descrizione.setTextColor(mContext.getResources().getColor(R.color.colorCommentRow, mContext.getTheme()));
                holder.descrizione.setTypeface(null, Typeface.ITALIC);
                holder.descrizione.setTextSize(12 * textRowMulty);
                holder.totale.setTextSize(14 * textRowMulty);
                holder.qty.setText("");
                break;
            }
            // Type "O" has the same small italic style but, unlike I, V and C, keeps its quantity
            // prefix.
            case "O": {
                holder.descrizione.setText(mr.getDescrizioneProdotto());
                holder.descrizione.setTextColor(mContext.getResources().getColor(R.color.colorcoperti, mContext.getTheme()));
                holder.descrizione.setTypeface(null, Typeface.ITALIC);
                holder.descrizione.setTextSize(12 * textRowMulty);
                holder.totale.setTextSize(14 * textRowMulty);
                holder.qty.setText(mr.getQtyToPrint() + " x ");
                break;
            }
            // A quantity of exactly 1 is replaced by four spaces so descriptions stay aligned. Any
            // other quantity prints as "<qty> x ", and the description gets a leading "*".
            case "MR": {
                if (mr.getQty() == 1)
                    holder.qty.setText(String.format("%4s", ""));
                else
                    holder.qty.setText(mr.getQtyToPrint() + " x ");
                holder.descrizione.setText("*" + mr.getDescrizioneProdotto());
                holder.descrizione.setTextColor(mContext.getResources().getColor(R.color.Black, mContext.getTheme()));
                holder.descrizione.setTypeface(null, Typeface.NORMAL);
                holder.descrizione.setTextSize(13f * textRowMulty);
                holder.totale.setTextSize(14 * textRowMulty);
                break;
            }
            case "ME": {
                // INVISIBLE keeps the strip's space in the layout, unlike the GONE set above.
                holder.vSync.setVisibility(View.INVISIBLE);
                // falls through to the default rendering
            }
            // The typeface and colour are reset explicitly because a recycled holder may still
            // carry the italic styling of an I, V, C or O row.
            default: {
                holder.descrizione.setText(mr.getDescrizioneProdotto());
                holder.descrizione.setTextColor(mContext.getResources().getColor(R.color.Black, mContext.getTheme()));
                holder.descrizione.setTypeface(null, Typeface.NORMAL);
                holder.qty.setText(mr.getQtyToPrint() + " x ");
                break;
            }
        }

        // Turn -1 shows the menu label, turn 0 shows the caller-supplied descTurno0, and any other
        // value shows the turn string followed by the number. For example, 3 gives "<turno> 3".
        switch (mr.getnTurno()) {
            case -1:
                holder.txtTurno.setText(R.string.menu);
                break;
            case 0:
                holder.txtTurno.setText(descTurno0);
                break;
            default:
                holder.txtTurno.setText(mContext.getResources().getString(R.string.turno) + " " + mr.getnTurno());
                break;
        }

        // The entry stores a drawable resource id, with 0 meaning none. In that case the
        // WhiteSmoke colour is used as the background.
        switch (mr.getBackgroundTurnoComanda()) {
            case 0:
                holder.row.setBackground(mContext.getResources().getDrawable(R.color.WhiteSmoke, mContext.getTheme()));
                break;
            default:
                holder.row.setBackground(mContext.getResources().getDrawable(mr.getBackgroundTurnoComanda(), mContext.getTheme()));
        }

        // The turn header is shown only for the two "top" background drawables. Every other
        // background hides it.
        switch (mr.getBackgroundTurnoComanda()) {
            case R.drawable.bg_turno_odd_top_selector:
            case R.drawable.bg_turno_even_top_selector:
                holder.lTurno.setVisibility(View.VISIBLE);
                break;
            default:
                holder.lTurno.setVisibility(View.GONE);
                break;
        }
        // Clears any selected state left on a recycled holder. It is set again below only for the
        // selected row.
        holder.row.setSelected(false);

        // The firstRow image appears only at position 0, and only when the adapter was built with
        // showFirstRow true.
        if (position == 0 && showFirstRow)
            holder.firstRow.setVisibility(View.VISIBLE);
        else
            holder.firstRow.setVisibility(View.GONE);

        // The selected row swaps its background for a selected variant. Plain odd or even
        // backgrounds become bg_turno_odd_sel with the header hidden. Top odd or even backgrounds
        // become bg_turno_odd_top_sel with the header shown. Any other value, including 0, becomes
        // bg_turno_odd_selector.
        if (listViewPosition == position) {
            switch (mr.getBackgroundTurnoComanda()) {
                case R.drawable.bg_turno_odd_selector:
                case R.drawable.bg_turno_even_selector:
                    holder.lTurno.setVisibility(View.GONE);
                    temp = R.drawable.bg_turno_odd_sel;
                    break;
                case R.drawable.bg_turno_even_top_selector:
                case R.drawable.bg_turno_odd_top_selector:
                    holder.lTurno.setVisibility(View.VISIBLE);
                    temp = R.drawable.bg_turno_odd_top_sel;
                    break;
                default:
                    temp = R.drawable.bg_turno_odd_selector;
            }

            holder.row.setBackground(mContext.getResources().getDrawable(temp, mContext.getTheme()));

            holder.row.setSelected(true);
        }

        // When the discounted price differs, both totals are computed as quantity times unit
        // price, rounded to two decimals by Precision.round. For example, qty 2 at 5.00 discounted
        // to 4.50 shows 9.00 as the price and 10.00 struck through as the total.
        if (mr.getPrezzoScontato() != mr.getPrezzo()) {
            holder.discountValue.setText(Utils.decimalFormat(mr.getSconto()) + " %");
            holder.priceValue.setText(Utils.decimalFormat(Precision.round(mr.getQty() * mr.getPrezzoScontato(), 2, 4)) + " " + DigitUtils.currencySymbol());
            holder.totale.setText(Utils.decimalFormat(Precision.round(mr.getQty() * mr.getPrezzo(), 2, 4)) + " " + DigitUtils.currencySymbol());
            // Rows of type "PR" are labelled as a promo; any other type with a reduced price is
            // labelled as a discount.
            if (mr.getTipo().equalsIgnoreCase("PR"))
                holder.lblSconto.setText(R.string.promo);
            else
                holder.lblSconto.setText(R.string.discount);
            holder.totale.setPaintFlags(holder.totale.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.secondRow.setVisibility(View.VISIBLE);
        } else {
            holder.secondRow.setVisibility(View.GONE);
            // The strike-through flag is removed because a recycled holder may have had it set by
            // a discounted row.
            holder.totale.setPaintFlags(holder.totale.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

            // Comment rows show no total. Other rows show getTotale() rather than a
            // quantity-times-price figure.
            if (mr.getTipo().equalsIgnoreCase("C"))
                holder.totale.setText("");
            else
                holder.totale.setText(Utils.decimalFormat(mr.getTotale()) + " " + DigitUtils.currencySymbol());
        }
        holder.row.setOnClickListener(this);
        holder.row.setOnLongClickListener(this);
        // onClick reads the position from this tag, as it stood at bind time, to know which row
        // was tapped.
        holder.row.setTag(position);
    }

    @Override
    public void onClick(View v) {
        // The selection is updated before the handler runs, so a handler calling
        // getMovimentoSelect already gets the tapped entry.
        setSelection((int) v.getTag());

        if (handler != null)
            handler.onClick(v);
    }

    @Override
    public boolean onLongClick(View v) {
        if (handlerLong != null)
            return handlerLong.onLongClick(v);
        // With no long-click handler, the event is reported as not consumed.
        return false;
    }

    public void setItemLongClickListner(View.OnLongClickListener handler) {
        this.handlerLong = handler;
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so an entry's id changes when rows above it are inserted
        // or removed.
        return position;
    }

    @SuppressWarnings("unused")
    protected class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Each view is looked up once per inflated row and reused on every later bind of that
         * holder.
         */
        private final LinearLayout lTurno;
        private final View vSync;
        private final LinearLayout rowMain;
        private final TextView txtTurno;
        private final TextView descrizione;
        private final LinearLayout row;
        private final TextView qty;
        private final TextView totale;
        private final LinearLayout secondRow;
        private final TextView discountValue;
        private final TextView priceValue;
        private final TextView lblSconto;
        private final ImageView firstRow;

        public ViewHolder(View itemView) {
            super(itemView);
            lTurno = itemView.findViewById(R.id.lTurno);
            vSync = itemView.findViewById(R.id.vSync);
            rowMain = itemView.findViewById(R.id.rowMain);
            txtTurno = itemView.findViewById(R.id.txtTurno);
            descrizione = itemView.findViewById(R.id.descrizione);
            row = itemView.findViewById(R.id.row);
            qty = itemView.findViewById(R.id.qty);
            totale = itemView.findViewById(R.id.totale);
            secondRow = itemView.findViewById(R.id.secondRow);
            discountValue = itemView.findViewById(R.id.discountValue);
            priceValue = itemView.findViewById(R.id.priceValue);
            lblSconto = itemView.findViewById(R.id.lblSconto);
            firstRow = itemView.findViewById(R.id.firstRow);
        }
    }
}
