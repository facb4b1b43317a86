/*
 * Fills a ListView with one line per PosItemResoconto, showing the payment, the formatted amount
 * and two buttons. Both buttons share one click handler, which can tell the action by the button's
 * view id and the receipt by its tag. No listener is created per row.
 */
package it.brasabex.mobipos.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.PosItemResoconto;
import it.brasabex.utilslibrary.Utils;

/**
 * Una riga per ricevuta POS: pagamento e importo, con i tasti per ristamparla e condividerla; i
 * tasti portano la loro PosItemResoconto come tag.
 */
public class PosPaymentAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<PosItemResoconto> items;
    private final View.OnClickListener clickHandler;

    public PosPaymentAdapter(Context mContext, ArrayList<PosItemResoconto> items, View.OnClickListener clickHandler) {
        this.mContext = mContext;
        this.items = items;
        this.clickHandler = clickHandler;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public PosItemResoconto getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The index serves as the id.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_pos_payment, parent, false);
        PosItemResoconto item = getItem(i);
        ((TextView) convertView.findViewById(R.id.txtPagamento)).setText(item.getPagamento());
        ((TextView) convertView.findViewById(R.id.txtTotale)).setText(Utils.decimalFormat(item.getTotale()));
        // The same loop sets the tag and the listener on both buttons, so on a recycled view the
        // tag is replaced with the item of the row now shown.
        for (int id : new int[]{R.id.printRicevuta, R.id.shareRicevuta}) {
            View button = convertView.findViewById(id);
            button.setTag(item);
            button.setOnClickListener(clickHandler);
        }
        return convertView;
    }
}
