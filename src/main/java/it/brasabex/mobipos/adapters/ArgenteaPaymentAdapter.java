/*
 * ListView adapter built on BaseAdapter rather than RecyclerView. Rows are recycled through
 * convertView, and the item id is the row position.
 */
package it.brasabex.mobipos.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.epayments.argentea.ArgenteaPayment;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

/**
 * Buoni pasto dematerializzati, una riga per emittente: descrizione, numero di buoni e importo.
 */
public class ArgenteaPaymentAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<ArgenteaPayment> payments;

    public ArgenteaPaymentAdapter(Context context, ArrayList<ArgenteaPayment> payments) {
        this.mContext = context;
        this.payments = payments;
    }

    @Override
    public int getCount() {
        return payments.size();
    }

    @Override
    public ArgenteaPayment getItem(int position) {
        return payments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than the entries
        // themselves.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; all three of its texts are overwritten below, so nothing
        // from the entry it showed before remains.
        View row = convertView != null ? convertView : LayoutInflater.from(mContext).inflate(R.layout.row_argentea_payment, parent, false);
        ArgenteaPayment payment = payments.get(position);
        ((TextView) row.findViewById(R.id.txtDescrizione)).setText(payment.getDescrizione());
        ((TextView) row.findViewById(R.id.txtNumBuoni)).setText(String.valueOf(payment.getNumOfTicket()));
        ((TextView) row.findViewById(R.id.txtImporto)).setText(Utils.decimalFormat(payment.getImportoTotale()));
        return row;
    }
}
