/*
 * Fills a list with one row per kiosk from a JSON array, using the view-holder pattern. A newly
 * inflated row gets a ViewHolder stored in its tag, and recycled views reuse that holder. Each row
 * shows the id and description, the offline mode and the remote command through Kiosk.getCommand,
 * and the last access converted to the current date pattern.
 */
package it.brasabex.mobipos.adapters.kiosk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.kiosk.Kiosk;
import it.brasabex.utilslibrary.DateController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KioskAdapter extends BaseAdapter {
    private final Context mContext;
    private final JSONArray jKiosk;

    public KioskAdapter(Context context, JSONArray jKiosks) {
        this.mContext = context;
        this.jKiosk = jKiosks;
    }

    @Override
    public int getCount() {
        return jKiosk.length();
    }

    @Override
    public JSONObject getItem(int i) {
        // Returns null when the index is past the end or the entry is not a JSON object; the
        // exception is swallowed.
        try {
            if (i < jKiosk.length())
                return jKiosk.getJSONObject(i);
        } catch (Exception ignored) {

        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_elenco_kiosk, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        JSONObject kiosk = getItem(position);

        if (kiosk != null && holder != null) {
            try {
                holder.codice.setText(kiosk.getString("id"));
                holder.descrizione.setText(kiosk.getString("descrizione"));
                // getCommand is used here and for the remote command below; only the boolean flag
                // differs between the two calls.
                holder.offlineMode.setText(Kiosk.getCommand(kiosk.getInt("offlineMode"), false));
                // A JSON null for ultimoAccesso shows empty text instead of being passed to the
                // date conversion.
                holder.ultimoAccesso.setText(kiosk.isNull("ultimoAccesso") ? "" : DateController.getInstance(mContext).toCurrentPatternData(kiosk.getString("ultimoAccesso")));
                holder.richiesta.setText(Kiosk.getCommand(kiosk.getInt("remoteCommand"), true));
            } catch (JSONException e) {
                // A missing or wrongly typed key stops the filling at that point, so the later
                // fields keep whatever the recycled view showed before.
                e.printStackTrace();
            }
        }

        return view;
    }

    private class ViewHolder {
        private final TextView codice, descrizione, offlineMode, ultimoAccesso, richiesta;

        public ViewHolder(View view) {
            codice = view.findViewById(R.id.codice);
            descrizione = view.findViewById(R.id.descrizione);
            offlineMode = view.findViewById(R.id.offlineMode);
            ultimoAccesso = view.findViewById(R.id.ultimoAccesso);
            richiesta = view.findViewById(R.id.richiesta);
        }
    }
}
