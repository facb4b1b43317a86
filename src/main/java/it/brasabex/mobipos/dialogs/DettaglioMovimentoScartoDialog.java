/*
 * Shows a read-only detail of one waste movement: its id, formatted date, total quantity and
 * cashier name, plus a list of its rows drawn by an inner adapter. The view references are bound
 * in bindView. loadView fills them from the Scarto and wires the close button to dismiss the
 * dialog.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.magazzino.Scarto;
import it.brasabex.mobipos.models.magazzino.ScartoRiga;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

public class DettaglioMovimentoScartoDialog extends BasicDialog {
    private TextView txtNumero, txtData, txtQtyTotale, txtCassiere;
    private ListView listView;
    private ImageButton close;
    private final Scarto scarto;

    public DettaglioMovimentoScartoDialog(Context context, Scarto scarto) {
        super(context);
        this.scarto = scarto;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_dettaglio_scarto);
        loadView();
    }

    @Override
    protected void bindView() {
        listView = findViewById(R.id.listView);
        txtNumero = findViewById(R.id.numero);
        txtData = findViewById(R.id.data);
        txtQtyTotale = findViewById(R.id.qtyTotale);
        txtCassiere = findViewById(R.id.cassiere);
        close = findViewById(R.id.close);
    }

    /**
     * A date that fails to format is only logged; the date field stays empty while the remaining
     * fields are still filled.
     */
    private void loadView() {
        txtNumero.setText(String.valueOf(scarto.getId()));
        try {
            txtData.setText(DateController.getInstance(getMContext()).toCurrentPattern(scarto.getData()));
        } catch (Exception e) {
            MainLogger.getInstance(getMContext()).writeLog("DettaglioMovimentoScartoDialog - ERROR FORMATTING DATE TIME WASTE MOVEMENT " + e.getMessage());
        }
        // Total quantity is shown with three decimals, which fits fractional units such as
        // weights.
        txtQtyTotale.setText(Utils.threeDecimalFormat(scarto.getQtyTotale()));
        txtCassiere.setText(scarto.getNominativoCassiere());
        listView.setAdapter(new CustomAdapter(getMContext(), scarto.getRigheScarto()));
        close.setOnClickListener(v -> dismiss());
    }

    class CustomAdapter extends BaseAdapter {

        private final Context mContext;
        private final ArrayList<ScartoRiga> righe;

        public CustomAdapter(Context context, ArrayList<ScartoRiga> arrayList) {
            this.mContext = context;
            this.righe = arrayList;
        }

        @Override
        public int getCount() {
            return righe.size();
        }

        /**
         * Out-of-range positions return null instead of throwing, and getView then leaves the
         * recycled row unchanged.
         */
        @Override
        public ScartoRiga getItem(int i) {
            if (i < righe.size())
                return righe.get(i);
            return null;
        }

        @Override
        public long getItemId(int i) {
            // Returns 0 for positions beyond the list, so that id does not identify a row.
            if (i < righe.size()) {
                return righe.get(i).getId();
            }
            return 0;
        }

        /**
         * Reuses recycled rows through the ViewHolder stored in the view tag, inflating a new one
         * only when none is passed in.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.item_dettaglio_scarto, viewGroup, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            ScartoRiga item = getItem(i);
            if (item != null) {
                if (holder != null) {
                    // Rows of type "MR", compared case-insensitively, are indented with seven
                    // spaces and drawn at size 12 instead of 14, which sets them visually under
                    // the row above.
                    holder.txtProdotto.setText((item.getTipo().equalsIgnoreCase("MR") ? "       " : "") + item.getDescrizioneProdotto());
                    holder.txtProdotto.setTextSize(item.getTipo().equalsIgnoreCase("MR") ? 12 : 14);
                    // The quantity's '.' is replaced by the locale's decimal separator, so 1.5
                    // shows as "1,5" where the separator is a comma.
                    String qty = Utils.replaceChar(String.valueOf(item.getQty()), ".", DigitUtils.getDecimalSeparator());
                    holder.txtQty.setText(qty);
                    holder.txtUom.setText(item.getUom());
                }
            }
            return view;
        }

        /**
         * Holds the three text views of a row so scrolling does not repeat the findViewById
         * lookups.
         */
        protected class ViewHolder {
            private final TextView txtQty, txtUom, txtProdotto;

            public ViewHolder(View view) {
                this.txtProdotto = view.findViewById(R.id.prodotto);
                this.txtQty = view.findViewById(R.id.qty);
                this.txtUom = view.findViewById(R.id.uom);
            }
        }
    }
}
