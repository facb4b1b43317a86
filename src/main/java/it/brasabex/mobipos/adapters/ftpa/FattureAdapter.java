/*
 * Shows invoices in a RecyclerView and keeps track of one selected row. Each bind looks up the
 * customer and cashier through DBHandler, formats the date and amount, and works out a type label.
 * It also stores the row's position in its tag and sets this adapter as the click listener. A
 * click on a row stores that position, calls the caller's handler, then redraws so the highlight
 * moves. getItemSelected and removeSelected then act on the stored position, which starts at -1,
 * meaning no selection.
 */
package it.brasabex.mobipos.adapters.ftpa;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.ftpa.Fattura;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

public class FattureAdapter extends RecyclerView.Adapter<FattureAdapter.ViewHolder> implements View.OnClickListener {

    private final Context mContext;
    private final View.OnClickListener handler;
    private final ArrayList<Fattura> fatture;
    /**
     * Index in fatture of the highlighted row, or -1 when no row is selected; clicks,
     * setSelectedItemRow and removeSelected are the only writers.
     */
    private int selectedItemRow;
    private final DBHandler dbHandler;

    public FattureAdapter(Context mContext, ArrayList<Fattura> fatture, View.OnClickListener handler) {
        this.dbHandler = DBHandler.getInstance(mContext);
        this.mContext = mContext;
        this.fatture = fatture;
        this.handler = handler;
        this.selectedItemRow = -1;
    }

    @Override
    public int getItemCount() {
        return this.fatture.size();
    }

    /**
     * Only stores the index; the highlight changes on the next bind, so the caller has to notify
     * the adapter to see it.
     */
    public void setSelectedItemRow(int position) {
        this.selectedItemRow = position;
    }

    /**
     * Needs a row to be selected first, because removing at -1 makes the ArrayList throw.
     * Afterwards the selection goes back to -1 and every row is rebound, so the position tags are
     * renumbered.
     */
    public void removeSelected() {
        this.fatture.remove(selectedItemRow);
        this.selectedItemRow = -1;
        this.notifyDataSetChanged();
    }

    /**
     * Returns null instead of throwing when the position is at or past the end of the list.
     */
    public Fattura getItem(int position) {
        if (position < this.fatture.size())
            return this.fatture.get(position);
        return null;
    }

    @Override
    public void onClick(View v) {
        // Only the row layout carries a position tag, so clicks from other views are ignored. The
        // selection is stored before the handler runs so the handler can read it through
        // getItemSelected.
        if (v instanceof LinearLayout) {
            setSelectedItemRow((Integer) v.getTag());
            handler.onClick(v);
            notifyDataSetChanged();
        }
    }

    public Fattura getItemSelected() {
        if (selectedItemRow >= 0 && selectedItemRow < getItemCount()) {
            return this.fatture.get(selectedItemRow);
        }
        return null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.rows_fatture_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Fattura item = getItem(position);

        if (item != null) {
            try {
                // Two database lookups run on every bind; a customer or cashier that is not found
                // falls back to the generic string resources below.
                Cliente cliente = dbHandler.getClienteById(item.getIdCliente());
                Cassiere cassiere = dbHandler.getCassiereSync(item.getIdCassiere(), null, false);
                // Color and text are reset first because a recycled holder may still show a
                // previous row drawn blank in the success color.
                holder.txtNumeroScontrino.setTextColor(Color.BLACK);
                holder.txtNumeroScontrino.setText(String.valueOf(item.getNumeroScontrino()));
                // A non-blank list value marks an invoice that covers several receipts, so the
                // single receipt number is cleared and the field takes the success color.
                if (item.getListOfVenbanId() != null && !item.getListOfVenbanId().trim().isEmpty()) {
                    holder.txtNumeroScontrino.setText("");
                    holder.txtNumeroScontrino.setTextColor(mContext.getResources().getColor(R.color.success, mContext.getTheme()));
                }

                // Checks run in order and the first match wins: credit note, proforma, direct
                // invoice (fatturaDiretta 1), summary invoice when the list value is non-empty,
                // otherwise invoice from receipt. For example, an invoice that is neither a credit
                // note nor a proforma, with fatturaDiretta 0 and a non-empty list, gets "Fattura
                // Riepilogativa".
                String tipo = item.isNotaCredito() ? "Nota Credito" : item.isProforma() ? "Proforma" : item.getFatturaDiretta() == 1 ? "Fattura" : item.getListOfVenbanId() != null && !item.getListOfVenbanId().isEmpty() ? "Fattura Riepilogativa" : "Fattura da scontrino";

                holder.txtTipo.setText(tipo);
                holder.txtSerieFattura.setText(String.valueOf(item.getSerieFattura()));
                // The stored date is in the Italian pattern and is shown in the current pattern.
                // If parsing fails, the stored value is shown as it is.
                try {
                    holder.txtDataFattura.setText(DateController.getInstance(mContext).getCurrentPatternData().format(DateController.getItalianPatternData().parse(item.getDataFattura())));
                } catch (Exception e) {
                    holder.txtDataFattura.setText(item.getDataFattura());
                }
                holder.txtNumeroFattura.setText(String.valueOf(item.getNumeroFattura()));
                holder.txtImportoFattura.setText(Utils.decimalFormat(item.getImporto()));
                holder.txtCassiere.setText(cassiere != null ? cassiere.getNominativo() : mContext.getString(R.string.casher));
                holder.txtCliente.setText(cliente != null ? cliente.getDescrizione() : mContext.getString(R.string.customer));
                // justSync 0 shows the not-synced icon; any other value shows the synced one.
                holder.justSync.setImageDrawable(mContext.getResources().getDrawable(item.getJustSync() == 0 ? R.drawable.ic_not_sync : R.drawable.ic_sync, mContext.getTheme()));

                // The background is set on every bind so a recycled row does not keep an old
                // highlight.
                holder.rowItem.setBackgroundColor(mContext.getResources().getColor(position == selectedItemRow ? R.color.selectedRow : R.color.transparent, mContext.getTheme()));
                holder.rowItem.setOnClickListener(this);
                // onClick reads back the position stored here as the selected row.
                holder.rowItem.setTag(position);

            } catch (Exception e) {
                // Any failure is only logged, so the row can be left partly filled.
                e.printStackTrace();
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift when a row is removed.
        return position;
    }

    protected class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView justSync;
        private final TextView txtNumeroFattura, txtSerieFattura, txtDataFattura, txtNumeroScontrino, txtCliente, txtImportoFattura, txtCassiere, txtTipo;
        private final LinearLayout rowItem;

        public ViewHolder(View view) {
            super(view);

            justSync = view.findViewById(R.id.just_sync);
            txtNumeroFattura = view.findViewById(R.id.numero_fattura);
            txtSerieFattura = view.findViewById(R.id.serie_fattura);
            txtDataFattura = view.findViewById(R.id.data_fattura);
            txtNumeroScontrino = view.findViewById(R.id.numero_scontrino);
            txtCliente = view.findViewById(R.id.cliente_fattura);
            txtImportoFattura = view.findViewById(R.id.importo_fattura);
            txtCassiere = view.findViewById(R.id.cassiere);

            rowItem = view.findViewById(R.id.rowItem);
            txtTipo = view.findViewById(R.id.tipo_fattura);
        }
    }
}
