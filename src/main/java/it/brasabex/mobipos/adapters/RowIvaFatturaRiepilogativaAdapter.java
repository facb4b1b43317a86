/*
 * Feeds a ListView with one line per IvaAdapterObj, showing its description, taxable amount and
 * tax, with both amounts formatted by Utils.decimalFormat. A view is inflated only when the list
 * has none to recycle.
 */
package it.brasabex.mobipos.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.IvaAdapterObj;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

/**
 * The VAT summary of an invoice: per rate its description, taxable amount and tax.
 */
public class RowIvaFatturaRiepilogativaAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<IvaAdapterObj> aliquote;

    public RowIvaFatturaRiepilogativaAdapter(Context context, ArrayList<IvaAdapterObj> aliquote) {
        this.mContext = context;
        this.aliquote = aliquote;
    }

    @Override
    public int getCount() {
        return aliquote.size();
    }

    @Override
    public IvaAdapterObj getItem(int position) {
        return aliquote.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Unlike the other list adapters here, the id is the VAT rate's own id, not the position.
        return aliquote.get(position).getIdIva();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_iva_fattura_riepilogativa, parent, false);
        // Every field is rewritten on each call, so a reused view carries nothing from an earlier
        // row.
        IvaAdapterObj iva = getItem(position);
        ((TextView) convertView.findViewById(R.id.descrizioneIva)).setText(iva.getDescrizione());
        ((TextView) convertView.findViewById(R.id.imponibileIva)).setText(Utils.decimalFormat(iva.getImponibile()));
        ((TextView) convertView.findViewById(R.id.impostaIva)).setText(Utils.decimalFormat(iva.getIva()));
        return convertView;
    }
}
