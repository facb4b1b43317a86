/*
 * Lists a customer's receipts in a RecyclerView and reuses the commercial document row layout.
 * Each receipt is an ItemListExpadable that pairs a Venban with its VenbanRow lines. Only the main
 * Venban fills the row. On a tap, the whole pair goes to a MovimentoDettagliDialog.
 */
package it.brasabex.mobipos.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.MovimentoDettagliDialog;
import it.brasabex.mobipos.models.ItemListExpadable;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

/**
 * A customer's receipts with their rows; a tap shows the receipt's detail.
 */
public class ItemRowVenbanAdapter extends RecyclerView.Adapter<ItemRowVenbanAdapter.ViewHolder> {
    private final Context mContext;
    private final ArrayList<ItemListExpadable<Venban, VenbanRow>> ricevute;

    public ItemRowVenbanAdapter(Context context, ArrayList<ItemListExpadable<Venban, VenbanRow>> ricevute) {
        this.mContext = context;
        this.ricevute = ricevute;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_doc_commerciale, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ItemListExpadable<Venban, VenbanRow> ri = ricevute.get(position);
        Venban v = ri.getMainItem();
        holder.numero.setText(String.valueOf(v.getNumero()));
        // The date is converted to the app's current pattern, as in the document list.
        holder.data.setText(DateController.getInstance(mContext).toCurrentPattern(v.getData()));
        holder.tipo.setText(v.getTipoMovimento());
        holder.totale.setText(Utils.decimalFormat(v.getTotale()));
        // A new dialog is built on every tap and holds this row's pair; the boolean argument is
        // false for every receipt.
        holder.itemView.setOnClickListener(view -> new MovimentoDettagliDialog(mContext, ri, false).show());
    }

    @Override
    public int getItemCount() {
        // There is one row per receipt, and the lines inside a receipt are not listed here.
        return ricevute.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView numero, data, tipo, totale;

        ViewHolder(View v) {
            super(v);
            numero = v.findViewById(R.id.numeroDoc);
            data = v.findViewById(R.id.dataDoc);
            tipo = v.findViewById(R.id.tipoDoc);
            totale = v.findViewById(R.id.totaleDoc);
        }
    }
}
