/*
 * Shows a product's barcodes as RecyclerView rows, each with its quantity, backed by the list the
 * caller passes in. Rows are bound from that list by position. Each row's remove button carries
 * its position as a tag and sends its clicks through the adapter to the current handler, which
 * setHandler can swap. addItem and removeItem change the shared list and redraw every row, and
 * getBarcode turns the list into a JSON array of objects with "barcode" and "qty" keys.
 */
package it.brasabex.mobipos.adapters.products;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.products.Barcode;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapterBarcodeProduct extends RecyclerView.Adapter<AdapterBarcodeProduct.ViewHolder> implements View.OnClickListener {
    private final Context mContext;
    /**
     * Held by reference, so changes made here are seen by the caller, and changes made by the
     * caller are seen here.
     */
    private final ArrayList<Barcode> barcodes;
    /**
     * Not final so setHandler can replace it; while it is null, clicks on rows do nothing.
     */
    private View.OnClickListener handler;

    public void setHandler(View.OnClickListener handler) {
        this.handler = handler;
    }

    public AdapterBarcodeProduct(Context mContext, ArrayList<Barcode> barcodes, View.OnClickListener handler) {
        this.mContext = mContext;
        this.barcodes = barcodes;
        this.handler = handler;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_barcode_product, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Barcode item = getItem(position);
        if (item != null) {
            holder.descBarcode.setText(item.getBarcode());
            // The adapter itself is the listener, so a click reaches whatever handler is set when
            // the click happens, not the one set at bind time.
            holder.removeBarcode.setOnClickListener(this);
            holder.pezziBarcode.setText(Utils.threeDecimalFormat(item.getQty()));
            // The tag is the row index at bind time, which lets the handler tell which barcode the
            // button belongs to.
            holder.removeBarcode.setTag(position);
        }
    }

    /**
     * Returns null for a null list or an index out of range, so onBindViewHolder skips the row
     * instead of throwing.
     */
    public Barcode getItem(int position) {
        if (barcodes != null) {
            if (position >= 0 && position < barcodes.size()) {
                return barcodes.get(position);
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        if (barcodes != null)
            return barcodes.size();
        return 0;
    }

    @Override
    public void onClick(View view) {
        if (this.handler != null)
            handler.onClick(view);
    }

    public void addItem(Barcode barcode) {
        // Barcodes match ignoring case. With ["abc1", "X2"], adding "ABC1" removes the first entry
        // and appends the new one, giving ["X2", "ABC1"]. Only the first match is removed.
        for (int i = 0; i < barcodes.size(); i++) {
            if (barcode.getBarcode().equalsIgnoreCase(barcodes.get(i).getBarcode())) {
                barcodes.remove(i);
                break;
            }
        }
        barcodes.add(barcode);
        // A full refresh is used because the removal and the append can shift several positions.
        notifyDataSetChanged();
    }

    public JSONArray getBarcode() throws JSONException {
        JSONArray jBarcodes = new JSONArray();
        for (Barcode b : barcodes) {
            JSONObject jB = new JSONObject();
            jB.put("barcode", b.getBarcode());
            jB.put("qty", b.getQty());
            jBarcodes.put(jB);
        }
        return jBarcodes;
    }

    public void removeItem(int position) {
        barcodes.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView descBarcode;
        private final ImageButton removeBarcode;
        private final TextView pezziBarcode;

        public ViewHolder(View convertView) {
            super(convertView);
            this.descBarcode = convertView.findViewById(R.id.descBarcode);
            this.removeBarcode = convertView.findViewById(R.id.removeBarcode);
            this.pezziBarcode = convertView.findViewById(R.id.pezziBarcode);
        }
    }
}
