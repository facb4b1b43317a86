/*
 * Feeds a ListView one row per takings item, reusing recycled row views and refilling every field
 * on each call. The room list given at construction is passed unchanged, with the context, to each
 * item's getDescrizione to build the room label. Bill and cover counts are shown as integer
 * strings, and the total goes through Utils.decimalFormat.
 */
package it.brasabex.mobipos.adapters.rapfinanziario;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFRistorazione;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

/**
 * ListView rows of the takings per room: room name (from listaSale), bills, covers and total.
 */
public class RFRistorazioneAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<ItemRFRistorazione> items;
    /**
     * Held by reference and only passed on, never read here.
     */
    private final ArrayList<Sala> listaSale;

    public RFRistorazioneAdapter(Context mContext, ArrayList<ItemRFRistorazione> items, ArrayList<Sala> listaSale) {
        this.mContext = mContext;
        this.items = items;
        this.listaSale = listaSale;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ItemRFRistorazione getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_rf_ristorazione, parent, false);
        }
        ItemRFRistorazione item = getItem(i);
        ((TextView) convertView.findViewById(R.id.rfRistSala)).setText(item.getDescrizione(mContext, listaSale));
        ((TextView) convertView.findViewById(R.id.rfRistConti)).setText(String.valueOf(item.getNumConti()));
        ((TextView) convertView.findViewById(R.id.rfRistCoperti)).setText(String.valueOf(item.getCoperti()));
        ((TextView) convertView.findViewById(R.id.rfRistTotale)).setText(Utils.decimalFormat(item.getTotale()));
        return convertView;
    }
}
