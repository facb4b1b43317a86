/*
 * Shows a list of orders in a RecyclerView and keeps track of one selected row. The adapter keeps
 * the caller's order list itself, not a copy. addItem appends to that list and clearItems empties
 * it, and each one then refreshes the whole list. onBindViewHolder fills a row from an order,
 * highlights the row whose position equals selected and tags the row with its position. onClick
 * reads that tag, moves the selection, rebinds the old and new rows and then passes the click on
 * to the handler given to the constructor.
 */
package it.brasabex.mobipos.adapters.estore.deliverect;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.estore.deliverect.OrdineDeliverect;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class OrdiniDeliverectAdapter extends RecyclerView.Adapter<OrdiniDeliverectAdapter.ViewHolder>
        implements View.OnClickListener {

    /**
     * Used to inflate rows and to resolve colours, drawables, the theme and the date formatter.
     */
    private final Context mContext;
    private final ArrayList<OrdineDeliverect> ordini;
    private final View.OnClickListener handler;
    /**
     * Adapter position of the highlighted row, or -1 when nothing is selected; it starts at -1 and
     * clearItems sets it back to -1.
     */
    private int selected;

    public OrdiniDeliverectAdapter(Context context, ArrayList<OrdineDeliverect> ordini, View.OnClickListener handler) {
        this.mContext = context;
        // A null list is replaced with an empty one, so getItemCount and getItem work before any
        // addItem call.
        this.ordini = (ordini == null) ? new ArrayList<>() : ordini;
        this.handler = handler;
        this.selected = -1;
    }

    @Nullable
    public OrdineDeliverect getItem(int i) {
        // Any position outside 0..size-1 yields null instead of an exception, which lets
        // getItemSelected pass -1 straight through.
        if (i >= 0 && i < getItemCount()) return ordini.get(i);
        else return null;
    }

    @Nullable
    public OrdineDeliverect getItemSelected() {
        return getItem(selected);
    }

    /**
     * Appends after the existing orders and leaves the selection index unchanged, so the selection
     * stays on the same position.
     */
    public void addItem(ArrayList<OrdineDeliverect> ordini) {
        this.ordini.addAll(ordini);
        notifyDataSetChanged();
    }

    public void clearItems() {
        // The selection is reset, so getItemSelected returns null until a row is clicked.
        ordini.clear();
        selected = -1;
        notifyDataSetChanged();
    }

    public int getSelected() {
        return selected;
    }

    @Override
    public int getItemCount() {
        return (ordini != null) ? ordini.size() : 0;
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself, so it changes when rows before it are added or removed.
        return i;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater li = LayoutInflater.from(mContext);
        View v = li.inflate(R.layout.item_row_ordine_deliverect, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        OrdineDeliverect ordine = getItem(position);
        if (ordine != null) {
            try {
                // Both branches are needed because holders are recycled: without the reset to
                // white, a reused row would keep the highlight of the row it showed before.
                if (position == selected) {
                    holder.row.setBackgroundColor(mContext.getResources().getColor(R.color.selectedRow, mContext.getTheme()));
                } else {
                    holder.row.setBackgroundColor(Color.WHITE);
                }
                // The position stored here is what onClick reads back as the new selection.
                holder.row.setTag(position);
                holder.row.setOnClickListener(this);
                holder.numero.setText(ordine.getChannelOrderDisplayId());
                holder.dataOrdine.setText(DateController.getInstance(mContext).toCurrentPatternData(ordine.getCreated()));
                // order type 2 is delivery: show the delivery time, otherwise the pickup time
                holder.dataOraConsegna.setText(
                        (ordine.getOrderType() != 2)
                                ? DateController.getInstance(mContext).toCurrentPatternData(ordine.getPickupTime())
                                : DateController.getInstance(mContext).toCurrentPatternData(ordine.getDeliveryTime()));
                holder.cliente.setText(ordine.getCustomerDeliverect().getName());
                holder.stato.setText(OrdineDeliverect.getLiteralOrderStatus(mContext, ordine.getStato()));
                holder.email.setText(ordine.getCustomerDeliverect().getEmail());
                holder.phone.setText(ordine.getCustomerDeliverect().getPhone());
                holder.llEmailCliente.setVisibility((StringUtils.isEmpty(ordine.getCustomerDeliverect().getEmail())) ? View.GONE : View.VISIBLE);
                holder.llTelefonoCliente.setVisibility((StringUtils.isEmpty(ordine.getCustomerDeliverect().getPhone())) ? View.GONE : View.VISIBLE);
                holder.tipo.setImageDrawable(mContext.getDrawable(OrdineDeliverect.getDrawableOrderType(ordine.getOrderType())));
                holder.pagamento.setText(ordine.getPaymentDeliverect().getPaymentDescription());
                // getDrawableChannel gives either an Integer drawable resource or a String to show
                // as text, and exactly one of the image and the text view is made visible.
                Object logo = OrdineDeliverect.getDrawableChannel(ordine.getChannelDeliverect());
                if (logo instanceof Integer) {
                    holder.canaleText.setVisibility(View.GONE);
                    holder.canale.setVisibility(View.VISIBLE);
                    holder.canale.setBackground(mContext.getDrawable((Integer) logo));
                } else {
                    holder.canaleText.setVisibility(View.VISIBLE);
                    holder.canale.setVisibility(View.GONE);
                    holder.canaleText.setText((String) logo);
                }
                holder.totale.setText(Utils.decimalFormat(ordine.getPaymentDeliverect().getPaymentAmount()));

                holder.stato.setText(OrdineDeliverect.getLiteralOrderStatus(mContext, ordine.getStato()));
                // Statuses 90 and 95 get the success colour; every other status is drawn in black.
                if (ordine.getStato() == 90 || ordine.getStato() == 95) {
                    holder.stato.setTextColor(mContext.getResources().getColor(R.color.success, mContext.getTheme()));
                } else {
                    holder.stato.setTextColor(mContext.getResources().getColor(R.color.Black, mContext.getTheme()));
                }

                // Status 20 also gets the selected-row colour behind the status label; any other
                // status gets a transparent background.
                if (ordine.getStato() == 20) {
                    holder.stato.setBackgroundColor(mContext.getResources().getColor(R.color.selectedRow, mContext.getTheme()));
                } else {
                    holder.stato.setBackgroundColor(mContext.getResources().getColor(R.color.transparent, mContext.getTheme()));
                }

            } catch (Exception e) {
                // Any failure while binding is only printed, such as a null customer or payment
                // object. The row keeps whatever was set before the failure.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(@NonNull View v) {
        // Example: with row 3 selected, clicking row 5 sets selected to 5 and rebinds rows 3 and
        // 5, so 3 turns white and 5 is highlighted. Clicking the selected row again keeps it
        // selected.
        int selec = selected;
        // The tag is the Integer set in onBindViewHolder and is unboxed here.
        selected = (int) v.getTag();
        notifyItemChanged(selec);
        if (selected >= 0) notifyItemChanged(selected);
        // The handler runs after the selection is updated, so it can call getItemSelected to get
        // the clicked order.
        if (handler != null) {
            handler.onClick(v);
        }
    }

    /**
     * Holds the views of one row, looked up once when the row is inflated so binding does not
     * search the layout again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView canaleText;
        private final TextView numero;
        private final TextView dataOrdine;
        private final ImageView canale;
        private final TextView dataOraConsegna;
        private final TextView cliente;
        private final TextView stato;
        private final ImageView tipo;
        private final TextView totale;
        private final TextView pagamento;
        private final LinearLayout row;
        private final TextView email;
        private final LinearLayout llEmailCliente;
        private final LinearLayout llTelefonoCliente;
        private final TextView phone;

        public ViewHolder(View v) {
            super(v);
            canaleText = v.findViewById(R.id.canaleText);
            email = v.findViewById(R.id.email);
            numero = v.findViewById(R.id.numero);
            dataOrdine = v.findViewById(R.id.dataOrdine);
            canale = v.findViewById(R.id.canale);
            dataOraConsegna = v.findViewById(R.id.dataOraConsegna);
            cliente = v.findViewById(R.id.cliente);
            stato = v.findViewById(R.id.stato);
            tipo = v.findViewById(R.id.tipo);
            totale = v.findViewById(R.id.totale);
            pagamento = v.findViewById(R.id.pagamento);
            llEmailCliente = v.findViewById(R.id.llEmailCliente);
            llTelefonoCliente = v.findViewById(R.id.llTelefonoCliente);
            phone = v.findViewById(R.id.phone);
            row = v.findViewById(R.id.row);
        }
    }
}
