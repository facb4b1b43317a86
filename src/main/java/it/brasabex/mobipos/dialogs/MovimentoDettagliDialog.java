/*
 * Shows the details of one sale receipt (Venban): payment totals, header data, the list of rows
 * and, in restaurant mode, the room and table. onCreate wires the buttons and posts loadPage.
 * loadPage fills the header synchronously and then, after a short delay, starts
 * HeightListviewScontrinoChecker. That task loads the rows from the database unless a preloaded
 * ItemListExpadable was given, and measures a list height. It also sets the shared hasDiscount
 * flag, which the return-goods button reads later. With withCheck set, rows can be checked for a
 * return. Confirming the return adjusts the checked rows and the receipt and then dismisses, and
 * the caller collects those rows through getResi.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.adapters.VenbanRowDettaglioAdapter;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.ItemListExpadable;
import it.brasabex.mobipos.models.ManualRefund;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanPayment;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

public class MovimentoDettagliDialog extends BasicDialog {
    private ImageButton btnCloseScontrinoDialog;
    private RecyclerView listViewScontrino;
    private Button btnSelectAll, btnResoMerce;
    private TextView txtTotaleScontrino, txtInfoScontrino, txtTitleScontrino, txtNumeroScontrino, txtDataScontrino, txtContantiScontrino, txtCarteScontrino, txtAssegniScontrino, txtCreditoScontrino, txtTavolo, txtSala;
    private LinearLayout llPagamenti, llContanti, llCarte, llAssegni, llCredito, llRisto;
    /**
     * The receipt being shown; the return flow also writes its matricola.
     */
    private final Venban v;
    /**
     * Set only by the background task when a row of type SC or SCF is found, then read when a
     * return is confirmed.
     */
    private boolean hasDiscount;
    /**
     * Stays null until the task finds rows with a positive height, so every use checks it first.
     */
    private VenbanRowDettaglioAdapter adapter;
    /**
     * Preloaded receipt with its rows; when null the rows come from the database instead.
     */
    private final ItemListExpadable<Venban, VenbanRow> ri;
    /**
     * Enables row checking and the select-all and return buttons.
     */
    private final boolean withCheck;
    private final DBHandler dbHandler;
    private final boolean isRisto;
    private final PuntoCassa pc;

    public MovimentoDettagliDialog(Context context, Venban v, ItemListExpadable<Venban, VenbanRow> ri, boolean withCheck) {
        super(context);
        this.v = v;
        this.hasDiscount = false;
        this.ri = ri;
        this.withCheck = withCheck;
        this.dbHandler = DBHandler.getInstance(context);
        this.isRisto = MobiPOSApplication.getAo(context).isModuloRistorazione();
        this.pc = MobiPOSApplication.getPc(context);
    }

    /**
     * Read-only view: rows are loaded from the database and cannot be checked.
     */
    public MovimentoDettagliDialog(Context context, Venban v) {
        this(context, v, null, false);
    }

    /**
     * Uses the preloaded list's main item as the receipt and its item list as the rows.
     */
    public MovimentoDettagliDialog(Context context, ItemListExpadable<Venban, VenbanRow> ri, boolean withCheck) {
        this(context, ri.getMainItem(), ri, withCheck);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_dettaglio_movimento);

        // The tag holds the action of the next press: true means select all, and it flips after
        // each press along with the button text.
        btnSelectAll.setVisibility(View.GONE);
        btnSelectAll.setTag(true);
        btnSelectAll.setOnClickListener(v -> {
            if (adapter == null)
                return;
            boolean tag = (boolean) btnSelectAll.getTag();
            adapter.selectAll(tag, this.v);
            btnSelectAll.setText(tag ? R.string.deselectAll : R.string.selectAll);
            btnSelectAll.setTag(!tag);
        });

        btnResoMerce.setVisibility(View.GONE);
        // The click handler for the return button runs only after the user confirms; with nothing
        // checked it shows a warning and stops.
        btnResoMerce.setOnClickListener(view -> {
            final ArrayList<VenbanRow> checked = getResi();
            if (checked.isEmpty()) {
                MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.selectLeasteProduct);
                return;
            }

            ConfirmDialog confirmDialog = new ConfirmDialog(getMContext());
            confirmDialog.setTitle(R.string.rendProduct);
            confirmDialog.setSubtitle(R.string.secureRendProduct);
            // Discounted rows are returned at their discounted price: the price is replaced by
            // getPrezzoScontato and the discount is zeroed, so with price 10 and a 20% discount
            // the row becomes price 8 with no discount. When the receipt has a discount row, each
            // checked row and the receipt itself get a return matricola chosen by the cash point's
            // isXml70 setting.
            confirmDialog.setPositiveButton(R.string.yes, v1 -> {
                for(VenbanRow vr : checked){
                    if(hasDiscount){
                        if(pc.isXml70()) {
                            vr.setMatricolaReso(ManualRefund.TIPO_RESO.ND.toString());
                        } else {
                            //Matricola di default x i reso
                            vr.setMatricolaReso("99MEX999999");
                        }
                    }
                    //Le righe scontate vengono rese al prezzo scontato
                    if(vr.getSconto() > 0){
                        vr.setPrezzo(vr.getPrezzoScontato());
                        vr.setSconto(0);
                    }
                }
                if(hasDiscount){
                    if(pc.isXml70()) {
                        v.setMatricola(ManualRefund.TIPO_RESO.ND.toString());
                    } else {
                        //Matricola di default x i reso
                        v.setMatricola("99MEX999999");
                    }
                }
                // The modified rows stay checked in the adapter, so the caller reads them with
                // getResi after dismissal.
                dismiss();
            });
            confirmDialog.setNegativeButton(R.string.cancel, null);
            confirmDialog.show();
        });

        listViewScontrino.setLayoutManager(new LinearLayoutManager(getMContext()));

        // Posting defers loadPage until the view has been attached and laid out.
        txtTitleScontrino.post(this::loadPage);
        // Unchecks every row through the adapter before dismissing, unlike the confirm path, which
        // leaves the checked rows for getResi.
        btnCloseScontrinoDialog.setOnClickListener(v -> {
            if (adapter != null)
                adapter.selectAll(false, this.v);
            dismiss();
        });
    }

    @Override
    protected void bindView() {
        btnSelectAll = findViewById(R.id.btnSelectAll);
        btnResoMerce = findViewById(R.id.btnResoMerce);
        txtTotaleScontrino = findViewById(R.id.totaleEuroScontrino);
        txtInfoScontrino = findViewById(R.id.infoScontrino);
        llPagamenti = findViewById(R.id.llPagamenti);
        txtTitleScontrino = findViewById(R.id.titleScontrino);
        txtNumeroScontrino = findViewById(R.id.numeroScontrino);
        txtDataScontrino = findViewById(R.id.dataScontrino);
        llContanti = findViewById(R.id.llContanti);
        llCarte = findViewById(R.id.llCarte);
        llAssegni = findViewById(R.id.llAssegni);
        llCredito = findViewById(R.id.llCredito);
        txtCarteScontrino = findViewById(R.id.carteScontrino);
        txtContantiScontrino = findViewById(R.id.contantiScontrino);
        txtAssegniScontrino = findViewById(R.id.assegniScontrino);
        txtCreditoScontrino = findViewById(R.id.creditoScontrino);
        btnCloseScontrinoDialog = findViewById(R.id.closeScontrinoDialog);
        llRisto = findViewById(R.id.llRisto);
        listViewScontrino = findViewById(R.id.listViewScontrino);
        txtTavolo = findViewById(R.id.tavolo);
        txtSala = findViewById(R.id.sala);
    }

    /**
     * Each payment section is hidden first and shown only when its amount is nonzero, so a
     * cash-only receipt shows just the cash row.
     */
    private void loadPage() {
        if (withCheck) {
            btnResoMerce.setVisibility(View.VISIBLE);
            btnSelectAll.setVisibility(View.VISIBLE);
        }
        try {
            llContanti.setVisibility(View.GONE);
            llCarte.setVisibility(View.GONE);
            llAssegni.setVisibility(View.GONE);
            llCredito.setVisibility(View.GONE);
            if (v.getPaga1() != 0) {
                llContanti.setVisibility(View.VISIBLE);
                txtContantiScontrino.setText(Utils.decimalFormat(v.getPaga1()));
            }
            if (v.getPaga2() != 0) {
                llCarte.setVisibility(View.VISIBLE);
                txtCarteScontrino.setText(Utils.decimalFormat(v.getPaga2()));
            }
            if (v.getPaga3() != 0) {
                llAssegni.setVisibility(View.VISIBLE);
                txtAssegniScontrino.setText(Utils.decimalFormat(v.getPaga3()));
            }
            if (v.getPaga4() != 0) {
                llCredito.setVisibility(View.VISIBLE);
                txtCreditoScontrino.setText(Utils.decimalFormat(v.getPaga4()));
            }
            txtNumeroScontrino.setText("NR. " + v.getNumero());

            String dataScontrino = DateController.getInstance(getMContext()).toCurrentPattern(v.getData());
            txtDataScontrino.setText(dataScontrino);
            txtTitleScontrino.setText(getString(R.string.rifScontrinoFiscal, v.getNumero(), dataScontrino));

            txtTotaleScontrino.setText(Utils.decimalFormat(v.getTotale()));
            // Builds a code from three ids left-padded with zeros, for example point of sale 12,
            // till 3 and cashier 45 give "0012-0003-00000045"; longer ids are not cut.
            txtInfoScontrino.setText(String.format("%4s", v.getIdPuntoVendita()).replace(' ', '0') + "-" +
                    String.format("%4s", v.getIdPuntoCassa()).replace(' ', '0') + "-" +
                    String.format("%8s", v.getIdCassiere()).replace(' ', '0'));
            // The row loading and list sizing run 150 ms later on a background task.
            new Handler().postDelayed(() -> new HeightListviewScontrinoChecker(getMContext(), v).execute(),
                    150);
        } catch (Exception ex) {
            ex.printStackTrace();
            MessageController.generateMessage(getMContext(), DialogType.ERROR, getString(R.string.errorExceptionMsg, ex.getMessage()));
        }
    }

    /**
     * Returns an empty list when no adapter exists, for example when the receipt had no rows.
     */
    public ArrayList<VenbanRow> getResi() {
        return adapter == null ? new ArrayList<>() : adapter.getChecked();
    }

    /**
     * Loads the receipt rows off the UI thread, computes a list height in dp and, in restaurant
     * mode, fetches the room and table, then builds the list and the extra payment rows on the UI
     * thread.
     */
    private class HeightListviewScontrinoChecker extends AsyncTask<Void, Integer, Integer> {
        private final Context mContext;
        private CustomProgressDialog pd;
        private Tavolo t;
        private Sala s;
        private ArrayList<VenbanRow> venbanrows;
        private final Venban lv;

        public HeightListviewScontrinoChecker(Context mContext, Venban venban) {
            this.mContext = mContext;
            this.lv = venban;
        }

        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loading);
            pd.show();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            int height = 0;
            if (ri == null) {
                // Database path: the rows, the custom payments, and the tip and deposit rows are
                // all read by the receipt id.
                venbanrows = dbHandler.getVenbanRowsBy(lv.getId()).toValueList();
                v.setPagamentiPersonalizzati(dbHandler.getVenbanPaymentsByVenbanId(lv.getId(), lv.getId()));
            } else
                venbanrows = ri.getListOfItem();
            if (venbanrows != null) {
                if (ri == null) {
                    venbanrows.addAll(dbHandler.getVenbanRowsManceByVenbanId(lv.getId()));
                    venbanrows.addAll(dbHandler.getVenbanRowsAccontoByVenbanId(lv.getId()));
                }
                // Height budget: 65 dp for a row whose discounted price differs from its price, 35
                // dp otherwise; for example one discounted row and two plain rows give 65 + 35 +
                // 35 = 135.
                for (VenbanRow vr : venbanrows) {
                    if (vr.getPrezzoScontato() != vr.getPrezzo()) {
                        height += 65; //Riga con prezzo barrato
                    } else {
                        height += 35;
                    }
                    // A row of type SC or SCF marks the receipt as discounted, which the return
                    // flow then checks.
                    if (vr.getTipo().equalsIgnoreCase("SC") || vr.getTipo().equalsIgnoreCase("SCF")) {
                        hasDiscount = true;
                    }
                }
            }
            if (isRisto) {
                t = dbHandler.getTavoloById(lv.getIdTavolo());
                s = dbHandler.getSalaById(lv.getIdSala());
            }
            return height;
        }

        @Override
        protected void onPostExecute(Integer height) {
            if (pd.isShowing())
                pd.dismiss();
            // Each custom payment becomes a horizontal row added under the payment section, with
            // the payment type on the left and the amount aligned to the right, both at equal
            // weight.
            if (v.getPagamentiPersonalizzati() != null) {
                for (VenbanPayment payment : v.getPagamentiPersonalizzati()) {
                    LinearLayout row = new LinearLayout(mContext);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setLayoutParams(layoutParams);
                    {
                        TextView description = new TextView(mContext);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.weight = 1.0f;
                        description.setLayoutParams(params);
                        description.setTextSize(18);
                        description.setTextColor(Color.BLACK);
                        description.setText(payment.getFormaPagamento());
                        description.setGravity(Gravity.CENTER_VERTICAL);
                        row.addView(description);
                    }
                    {
                        TextView price = new TextView(mContext);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.weight = 1.0f;
                        price.setLayoutParams(params);
                        price.setTextSize(18);
                        price.setTextColor(Color.BLACK);
                        price.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                        price.setText(Utils.decimalFormat(payment.getImporto()));
                        row.addView(price);
                    }

                    llPagamenti.addView(row);
                }
            }
            // With no rows the height stays 0, so no adapter is created and select-all and getResi
            // have nothing to act on.
            if (height > 0) {
                View.OnClickListener l = null;
                if (withCheck) {
                    // The adapter tags each row view with its position. A row with no product id
                    // or a total of zero or less is forced unchecked with a warning. A row toggles
                    // only if it is not yet refunded and is not of type RE; otherwise the click
                    // does nothing.
                    l = v -> {
                        VenbanRow vr = adapter.getItem((Integer) v.getTag());
                        if (vr.getIdProdotto() <= 0 || vr.getTotale() <= 0) {
                            adapter.updateChecked((Integer) v.getTag(), false);
                            MessageController.generateMessage(mContext, DialogType.INFO, R.string.warning, R.string.onlySelectOneProduct);
                            return;
                        }
                        if (vr.getRefunded() == 0 && !vr.getTipo().equalsIgnoreCase("RE")) {
                            adapter.updateChecked((Integer) v.getTag(), !vr.isChecked());
                        }
                    };
                }
                adapter = new VenbanRowDettaglioAdapter(mContext, venbanrows, withCheck, l);
                listViewScontrino.setAdapter(adapter);
                // The height is capped at 350 dp, so ten plain rows (350) or more scroll inside
                // the list instead of growing the dialog.
                listViewScontrino.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        Utils.dpToPx(Math.min(height, 350))));
            }

            llRisto.setVisibility(View.GONE);
            if (isRisto) {
                llRisto.setVisibility(View.VISIBLE);
                // When neither table nor room is found, a table named with the banco string is
                // shown instead and the room line is hidden.
                if (t == null && s == null) {
                    t = new Tavolo(0, getResources().getString(R.string.banco), 0, 0, 0, 1, 0, 0, 0, 0, 0);
                }

                if (s == null) {
                    txtSala.setVisibility(View.GONE);
                } else {
                    txtSala.setText(new StringBuilder().append(getString(R.string.sala)).append(" ").append(s.getDescrizione()).toString());
                }

                if (t == null) {
                    txtTavolo.setVisibility(View.GONE);
                } else {
                    txtTavolo.setText(new StringBuilder().append(getString(R.string.table)).append(" ").append(t.getDescrizione()).toString());
                }
            }
        }
    }
}
