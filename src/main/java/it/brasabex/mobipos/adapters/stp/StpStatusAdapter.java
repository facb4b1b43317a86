/*
 * Fills list rows for order printers with the printer's name, the cashier who last changed its
 * status, and a label and colour chosen by whether the status equals 1. The highlighted row comes
 * from selectItem.
 */
package it.brasabex.mobipos.adapters.stp;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.StpComanda;

import java.util.ArrayList;

/**
 * The order printers of the till with their availability (status 1 available) and the cashier who
 * changed it last; the selected row is highlighted.
 */
public class StpStatusAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<StpComanda> data;
    private int selected = -1;

    public StpStatusAdapter(Context context, ArrayList<StpComanda> data) {
        this.mContext = context;
        this.data = data;
    }

    public void selectItem(int position) {
        // This only stores the position; the highlight appears the next time the list redraws its
        // rows, for example after notifyDataSetChanged.
        selected = position;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public StpComanda getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the printer model's own id, not its position.
        return data.get(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Recycled rows are reused as they are, so every field below is set on each call,
        // including the white background of unselected rows.
        if (view == null)
            view = LayoutInflater.from(mContext).inflate(R.layout.item_row_stp_status, parent, false);
        StpComanda stp = getItem(position);
        // Any status other than 1 is shown as not available.
        boolean disponibile = stp.getStatus() == 1;
        view.setBackgroundColor(position == selected ? mContext.getResources().getColor(R.color.selectedRow, mContext.getTheme()) : Color.WHITE);
        ((TextView) view.findViewById(R.id.descrizione)).setText(stp.getDescrizione());
        ((TextView) view.findViewById(R.id.cassiere)).setText(stp.getCassiereStatus() == null ? "" : stp.getCassiereStatus());
        TextView stato = view.findViewById(R.id.stato);
        stato.setText(disponibile ? R.string.disponibile : R.string.notDisponibile);
        stato.setBackgroundColor(mContext.getResources().getColor(disponibile ? R.color.success : R.color.DarkRed, mContext.getTheme()));
        return view;
    }
}
