/*
 * Shows a read-only detail dialog for one digital-menu order. The view fields are assigned in
 * bindView and first read in onCreate, after the super call that receives the layout. onCreate
 * fills the header (title, status, payment, totals, note, reference) straight from the order. It
 * then flattens each product, its variant rows and its cooking note into one list of row items
 * tagged by a type code. The inner adapter renders that list with per-type prefixes, colours and
 * visibility, and recycles row views through a ViewHolder kept in each view's tag.
 */
package it.brasabex.mobipos.dialogs.estore.menudigitale;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.models.estore.DettaglioOrdineItemDialog;
import it.brasabex.mobipos.models.estore.menudigitale.OrdineBodyMenuDigitale;
import it.brasabex.mobipos.models.estore.menudigitale.OrdineMenuDigitale;
import it.brasabex.mobipos.models.estore.menudigitale.OrdineRowVariantiMenuDigitale;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class DettaglioOrdineMenuDigitaleDialog extends BasicDialog {
    /**
     * The order whose details are shown; set once in the constructor and only read afterwards, in
     * onCreate.
     */
    private final OrdineMenuDigitale ordineMenuDigitale;
    private ImageButton close;
    private TextView title;
    private TextView txtNumeroCliente;
    private TextView txtDataOrdine;
    private TextView txtRiferimento;
    private TextView txtPagato;
    private TextView txtMetodoPagamento;
    private TextView txtNote;
    private LinearLayout noteLayout;
    private TextView txtStato;
    private TextView txtIdentificativo;
    private ListView list;
    private TextView txtSubtotale;
    private TextView txtTotale;
    private TextView txtCostoServizioValue;
    private LinearLayout servizioLayout;

    public DettaglioOrdineMenuDigitaleDialog(Context context, OrdineMenuDigitale ordineMenuDigitale) {
        super(context);
        // Only the reference is stored, so the dialog shows the order's values as they are when
        // onCreate runs, not when the dialog is built.
        this.ordineMenuDigitale = ordineMenuDigitale;
    }

    @Override
    protected void bindView() {
        // Looks up every view the dialog writes to. Note that the service-cost value and its
        // container come from the ids scontoServizioValue and scontoServizioLayout.
        close = findViewById(R.id.close);
        title = findViewById(R.id.title);
        txtNumeroCliente = findViewById(R.id.numeroCliente);
        txtDataOrdine = findViewById(R.id.dataOrdine);
        txtRiferimento = findViewById(R.id.riferimento);
        txtPagato = findViewById(R.id.pagato);
        txtMetodoPagamento = findViewById(R.id.metodoPagamento);
        txtNote = findViewById(R.id.note);
        noteLayout = findViewById(R.id.noteLayout);
        txtStato = findViewById(R.id.stato);
        txtIdentificativo = findViewById(R.id.identificativo);
        list = findViewById(R.id.list);
        txtSubtotale = findViewById(R.id.subtotale);
        txtCostoServizioValue = findViewById(R.id.scontoServizioValue);
        txtTotale = findViewById(R.id.totale);
        servizioLayout = findViewById(R.id.scontoServizioLayout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_dettaglio_ordine_menudigitale);
        // The title takes the order id and the order date formatted with toCurrentPatternData,
        // while the date field further down uses toCurrentPattern; the two may therefore differ in
        // format.
        title.setText(getString(R.string.titleOrder, ordineMenuDigitale.getId(), DateController.getInstance(getMContext()).toCurrentPatternData(ordineMenuDigitale.getDataOrdine())));
        close.setOnClickListener(l -> dismiss());
        // The service row starts hidden and is shown only when the service total is non-zero, so
        // negative values are shown as well.
        servizioLayout.setVisibility(View.GONE);
        txtSubtotale.setText(Utils.decimalFormat(ordineMenuDigitale.getTotaleNetto()));
        txtTotale.setText(Utils.decimalFormat(ordineMenuDigitale.getTotale()));
        if (ordineMenuDigitale.getTotaleServizio() != 0) {
            txtCostoServizioValue.setText(Utils.decimalFormat(ordineMenuDigitale.getTotaleServizio()));
            servizioLayout.setVisibility(View.VISIBLE);
        }
        txtStato.setText(OrdineMenuDigitale.getDescrizioneStato(getMContext(), ordineMenuDigitale.getStato()));
        // Only status 60 gets the success colour; every other status keeps the layout's default
        // text colour.
        if (ordineMenuDigitale.getStato() == 60) {
            txtStato.setTextColor(getResources().getColor(R.color.success, getTheme()));
        }
        txtIdentificativo.setText("#" + ordineMenuDigitale.getId());
        txtNumeroCliente.setText(String.valueOf(ordineMenuDigitale.getNumero()));
        txtDataOrdine.setText(DateController.getInstance(getMContext()).toCurrentPattern(ordineMenuDigitale.getDataOrdine()));
        // For payment types 20, 40, 30 and 50 the paid flag reads "no" only when the status is 50,
        // and "yes" for any other status. Any other payment type, including unknown codes, always
        // shows "no" with the pAllaCassa method text.
        switch (ordineMenuDigitale.getTipoPagamento()) {
            case 20:
                txtPagato.setText(ordineMenuDigitale.getStato() == 50 ? R.string.no : R.string.yes);
                txtMetodoPagamento.setText("Paypal");
                break;
            case 40:
                txtPagato.setText(ordineMenuDigitale.getStato() == 50 ? R.string.no : R.string.yes);
                txtMetodoPagamento.setText("Satispay");
                break;
            case 30:
            case 50:
                txtPagato.setText(ordineMenuDigitale.getStato() == 50 ? R.string.no : R.string.yes);
                txtMetodoPagamento.setText(R.string.p2);
                break;
            default:
                txtPagato.setText(R.string.no);
                txtMetodoPagamento.setText(R.string.pAllaCassa);
                break;
        }
        // The note block is hidden first and shown only for a non-empty note; StringUtils.isEmpty
        // also treats null as empty.
        noteLayout.setVisibility(View.GONE);
        if (!StringUtils.isEmpty(ordineMenuDigitale.getNote())) {
            noteLayout.setVisibility(View.VISIBLE);
            txtNote.setText(ordineMenuDigitale.getNote());
        }
        // With an empty or null reference the text view is left untouched, so it keeps whatever
        // text the layout gives it.
        if (!StringUtils.isEmpty(ordineMenuDigitale.getRiferimento())) {
            txtRiferimento.setText(ordineMenuDigitale.getRiferimento());
        }
        // Rows come out in the order product, then its variants, then its cooking line, one
        // product after another.
        ArrayList<DettaglioOrdineItemDialog> data = new ArrayList<>();
        for (OrdineBodyMenuDigitale menuDigitale : ordineMenuDigitale.getProdotti()) {
            if (!menuDigitale.getVarianti().isEmpty()) {
                // For a product with variants, the row total is computed as qty times unit price
                // rather than taken from getTotale. For example, qty 2 at 3.50 shows 7.00, and
                // each variant row then shows its own total below it.
                data.add(new DettaglioOrdineItemDialog("P", menuDigitale.getDescrizioneProdotto(), menuDigitale.getQty(), menuDigitale.getPrezzoSingolo(), menuDigitale.getQty() * menuDigitale.getPrezzoSingolo(), ""));
                for (OrdineRowVariantiMenuDigitale variante : menuDigitale.getVarianti()) {
                    // The variant's tipoMov becomes the row type, and the adapter formats it by
                    // that code, for example "V" or "I".
                    data.add(new DettaglioOrdineItemDialog(variante.getTipoMov(), variante.getDescrizioneRow(), variante.getQty(), variante.getPrezzo(), variante.getTotale(), ""));
                }
            } else {
                // Without variants, the product row uses the product's own getTotale.
                data.add(new DettaglioOrdineItemDialog("P", menuDigitale.getDescrizioneProdotto(), menuDigitale.getQty(), menuDigitale.getPrezzoSingolo(), menuDigitale.getTotale(), ""));
            }
            // The cooking line is an extra "C" row with zero quantity and prices; the adapter
            // hides those fields for this type.
            if (!StringUtils.isEmpty(menuDigitale.getCottura()))
                data.add(new DettaglioOrdineItemDialog("C", menuDigitale.getCottura(), 0, 0, 0, ""));
        }
        list.setAdapter(new ListCustomAdapter(getMContext(), data));
    }

    /**
     * Binds the flattened row list to the ListView. It keeps the list it was given, not a copy.
     */
    private class ListCustomAdapter extends BaseAdapter {
        private final Context mContext;
        private final ArrayList<DettaglioOrdineItemDialog> items;

        public ListCustomAdapter(Context context, ArrayList<DettaglioOrdineItemDialog> it) {
            this.mContext = context;
            items = it;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public DettaglioOrdineItemDialog getItem(int position) {
            // Returns null for a position at or past the end, and getView then skips binding. A
            // negative position would still throw from ArrayList.get.
            if (position < items.size()) return items.get(position);
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id, so ids are not stable if the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A row layout is inflated only when the ListView has no recycled view to offer. Its
            // holder is stored in the tag so that later binds skip the findViewById lookups.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.listview_ordine_deliverect_row, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            DettaglioOrdineItemDialog obj = getItem(position);

            // Any exception thrown while binding is printed and swallowed, and the row view is
            // returned with whatever it has set so far.
            if (obj != null && holder != null)
                try {

                    // Visibility, colours and typeface are reset on every bind. Without this, a recycled "C"
                    // row would keep hidden price fields and italic text, and a recycled "V" or "I" row its colour.
                    holder.secondRow.setVisibility(View.GONE);
                    // The second row is only ever hidden here, never shown.
                    holder.descrizione.setTypeface(null, Typeface.NORMAL);
                    holder.qty.setVisibility(View.VISIBLE);
                    holder.totale.setVisibility(View.VISIBLE);
                    holder.singlePrice.setVisibility(View.VISIBLE);
                    holder.descrizione.setTextColor(mContext.getResources().getColor(R.color.Black, mContext.getTheme()));
                    holder.qty.setTextColor(mContext.getResources().getColor(R.color.Black, mContext.getTheme()));
                    holder.singlePrice.setTextColor(mContext.getResources().getColor(R.color.Black, mContext.getTheme()));
                    holder.totale.setTextColor(mContext.getResources().getColor(R.color.Black, mContext.getTheme()));
                    // Each type code sets its own prefix and colours on top of the reset above.
                    // Codes not listed in the cases get only the reset and no text.
                    switch (obj.getTipo()) {
                        case "P":
                        case "ME":
                            holder.descrizione.setText(obj.getDescrizione());
                            // Product and "ME" rows show, for example, "2 x " followed by the unit
                            // price and the row total, with no indent.
                            holder.qty.setText(obj.getQtyToPrint() + " x ");
                            holder.singlePrice.setText(Utils.decimalFormat(obj.getSinglePrice()));
                            holder.totale.setText(Utils.decimalFormat(obj.getTotale()));
                            break;
                        case "MR":
                            // "MR" rows are set off by a tab and an asterisk before the
                            // description, and otherwise match product rows.
                            holder.descrizione.setText("\t *" + obj.getDescrizione());
                            holder.qty.setText(obj.getQtyToPrint() + " x ");
                            holder.singlePrice.setText(Utils.decimalFormat(obj.getSinglePrice()));
                            holder.totale.setText(Utils.decimalFormat(obj.getTotale()));
                            break;
                        case "C":
                            // Comment rows show only an indented italic description in the comment
                            // colour; quantity and both prices are hidden.
                            holder.descrizione.setText("\t" + obj.getDescrizione());
                            holder.descrizione.setTextColor(mContext.getResources().getColor(R.color.colorCommentRow, mContext.getTheme()));
                            holder.descrizione.setTypeface(null, Typeface.ITALIC);
                            holder.qty.setVisibility(View.GONE);
                            holder.totale.setVisibility(View.GONE);
                            holder.singlePrice.setVisibility(View.GONE);
                            break;
                        case "V":
                            holder.descrizione.setText(obj.getDescrizione());
                            holder.descrizione.setTextColor(mContext.getResources().getColor(R.color.colorVariantiRow, mContext.getTheme()));
                            // Variant rows put "+" before the quantity and use the variant colour
                            // on all four fields.
                            holder.qty.setText("\t+ " + obj.getQtyToPrint() + " x ");
                            holder.qty.setTextColor(mContext.getResources().getColor(R.color.colorVariantiRow, mContext.getTheme()));
                            holder.singlePrice.setText(Utils.decimalFormat(obj.getSinglePrice()));
                            holder.singlePrice.setTextColor(mContext.getResources().getColor(R.color.colorVariantiRow, mContext.getTheme()));
                            holder.totale.setText(Utils.decimalFormat(obj.getTotale()));
                            holder.totale.setTextColor(mContext.getResources().getColor(R.color.colorVariantiRow, mContext.getTheme()));
                            break;
                        case "I":
                            holder.descrizione.setText(obj.getDescrizione());
                            holder.descrizione.setTextColor(mContext.getResources().getColor(R.color.colorIngreditiRow, mContext.getTheme()));
                            // "I" rows mirror variant rows, but with a "-" before the quantity and
                            // their own colour.
                            holder.qty.setText("\t- " + obj.getQtyToPrint() + " x ");
                            holder.qty.setTextColor(mContext.getResources().getColor(R.color.colorIngreditiRow, mContext.getTheme()));
                            holder.singlePrice.setText(Utils.decimalFormat(obj.getSinglePrice()));
                            holder.singlePrice.setTextColor(mContext.getResources().getColor(R.color.colorIngreditiRow, mContext.getTheme()));
                            holder.totale.setText(Utils.decimalFormat(obj.getTotale()));
                            holder.totale.setTextColor(mContext.getResources().getColor(R.color.colorIngreditiRow, mContext.getTheme()));
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            return convertView;
        }

        /**
         * Holds the child views of one inflated row, so each lookup happens once per row view
         * rather than on every bind.
         */
        private class ViewHolder {
            TextView descrizione;
            LinearLayout row;
            TextView qty;
            TextView totale;
            LinearLayout secondRow;
            TextView singlePrice;

            public ViewHolder(View v) {
                descrizione = v.findViewById(R.id.descrizione);
                row = v.findViewById(R.id.row);
                qty = v.findViewById(R.id.qty);
                totale = v.findViewById(R.id.totale);
                secondRow = v.findViewById(R.id.secondRow);
                singlePrice = v.findViewById(R.id.singlePrice);
            }
        }
    }
}
