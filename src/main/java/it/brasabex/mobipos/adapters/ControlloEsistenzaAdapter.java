/*
 * Shows stock rows in a ListView through BaseAdapter, putting each row's store, code, description,
 * stock, and minimum and maximum stock into six text views. The row view is inflated only when the
 * list has none to recycle. Every field is set on each call, so a reused view shows no leftover
 * text.
 */
package it.brasabex.mobipos.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.RowControlloEsistenza;

import java.util.ArrayList;

/**
 * The stock of the product searched, one row per store.
 */
public class ControlloEsistenzaAdapter extends BaseAdapter {

    private final Context mContext;
    private final ArrayList<RowControlloEsistenza> rows;

    public ControlloEsistenzaAdapter(Context context, ArrayList<RowControlloEsistenza> rows) {
        this.mContext = context;
        this.rows = rows;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public RowControlloEsistenza getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, since no row id is used here.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // attachToRoot is false, so the list adds the view itself while the layout params
            // still come from parent.
            view = LayoutInflater.from(mContext).inflate(R.layout.item_controllo_esistenza, parent, false);
        }
        RowControlloEsistenza row = getItem(position);
        ((TextView) view.findViewById(R.id.negozio)).setText(row.getNegozio());
        ((TextView) view.findViewById(R.id.codice)).setText(row.getCodice());
        ((TextView) view.findViewById(R.id.descrizione)).setText(row.getDescrizione());
        ((TextView) view.findViewById(R.id.esistenza)).setText(row.getEsistenza());
        ((TextView) view.findViewById(R.id.scortaMin)).setText(row.getScortaMin());
        ((TextView) view.findViewById(R.id.scortaMax)).setText(row.getScortaMax());
        return view;
    }
}
