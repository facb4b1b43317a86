/*
 * Supplies rows for a ListView of fidelity cards, each showing the holder's name, card number,
 * city, province with postal code, address, email and phone. The row at listViewPosition is
 * painted with the selected colour. getView reuses the ViewHolder stored in a recycled row's tag.
 * setListViewPosition only stores the new index, so the caller has to trigger a redraw for the
 * highlight to move.
 */
package it.brasabex.mobipos.adapters.cards.fidelity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.cards.fidelity.Fidelity;

import java.util.ArrayList;

public class FidelityCustomAdapter extends BaseAdapter  {
    private final Context mContext;
    private final ArrayList<Fidelity> fidelities;
    /**
     * Index of the highlighted row; a value outside the list highlights nothing.
     */
    private int listViewPosition;

    public FidelityCustomAdapter(Context applicationContext, ArrayList<Fidelity> fidelities, int selected) {
        this.mContext = applicationContext;
        this.fidelities = fidelities;
        this.listViewPosition = selected;
    }

    public int getCount() {
        return fidelities.size();
    }

    public Fidelity getItem(int position) {
        // Positions past the end yield null, and getView then returns the view without filling it.
        if (position < fidelities.size())
            return fidelities.get(position);
        else
            return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A new row is inflated and its holder stored in the tag only when no recycled view is
        // passed; otherwise the holder comes back from the tag.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_dialog_fidelity_search, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        Fidelity fidelity = getItem(i);
        if (fidelity != null && holder != null) {

            holder.nominativoFidelity.setText(fidelity.getNome() + " " + fidelity.getCognome());
            holder.fidelityCard.setText(fidelity.getNumCard());
            // Every optional field is first reset to a dash, because the view may be recycled from
            // another card; each is then replaced only if its value is not blank after trimming.
            holder.city.setText("-");
            holder.address.setText("-");
            holder.email.setText("-");
            holder.phone.setText("-");
            holder.province.setText("-");
            if (!fidelity.getCity().trim().isEmpty())
                holder.city.setText(fidelity.getCity());
            // The postal code is shown only together with a non-blank province, as province, a
            // space, then the code.
            if (!fidelity.getProvincia().trim().isEmpty())
                holder.province.setText(fidelity.getProvincia() + " " + fidelity.getCap());
            if (!fidelity.getIndirizzo().trim().isEmpty())
                holder.address.setText(fidelity.getIndirizzo());
            if (!fidelity.getEmail().trim().isEmpty())
                holder.email.setText(fidelity.getEmail());
            if (!fidelity.getPhone().trim().isEmpty())
                holder.phone.setText(fidelity.getPhone());
            // Both branches set a colour, so a recycled row that was highlighted is cleared.
            if (i == listViewPosition)
                holder.ll1.setBackgroundColor(mContext.getResources().getColor(R.color.selectedRow, mContext.getTheme()));
            else
                holder.ll1.setBackgroundColor(mContext.getResources().getColor(R.color.transparent, mContext.getTheme()));
        }
        return view;
    }

    /**
     * Stores the index without notifying; call notifyDataSetChanged afterwards to repaint.
     */
    public void setListViewPosition(int listViewPosition) {
        this.listViewPosition = listViewPosition;
    }

    private class ViewHolder {
        private final TextView nominativoFidelity;
        private final TextView fidelityCard;
        private final TextView city;
        private final TextView province;
        private final TextView address;
        private final TextView phone;
        private final TextView email;
        private final LinearLayout ll1;

        public ViewHolder(View v) {
            nominativoFidelity = v.findViewById(R.id.fidelityNominativo);
            fidelityCard = v.findViewById(R.id.fidelityCard);
            city = v.findViewById(R.id.city);
            province = v.findViewById(R.id.province);
            address = v.findViewById(R.id.address);
            phone = v.findViewById(R.id.phone);
            email = v.findViewById(R.id.email);
            ll1 = v.findViewById(R.id.rowSearchItemFid);
        }
    }
}
