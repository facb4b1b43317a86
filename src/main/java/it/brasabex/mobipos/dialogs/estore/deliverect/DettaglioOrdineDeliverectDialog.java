/*
 * Shows one Deliverect order, read-only, in a dialog: a header, customer, courier and delivery
 * details, payment extras and a list of product rows. The order is passed to the constructor and
 * read only in onCreate, after bindView has looked up every view in the dialog layout. onCreate
 * first hides the optional sections. It then shows each one again only when its value is non-empty
 * or non-zero, and flattens products and their variants into one list of DettaglioOrdineItemDialog
 * rows. The inner ListCustomAdapter draws those rows and reuses recycled row views through a
 * ViewHolder kept in each view's tag.
 */
package it.brasabex.mobipos.dialogs.estore.deliverect;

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
import it.brasabex.mobipos.models.estore.deliverect.OrdineBodyDeliverect;
import it.brasabex.mobipos.models.estore.deliverect.OrdineBodyVarianteDeliverect;
import it.brasabex.mobipos.models.estore.deliverect.OrdineDeliverect;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class DettaglioOrdineDeliverectDialog extends BasicDialog {

    /**
     * The order shown by this dialog is never changed here. Every getter chain in onCreate needs
     * its payment, customer, delivery info, channel and courier parts to be non-null, or a
     * NullPointerException follows.
     */
    private final OrdineDeliverect ordineDeliverect;


    private TextView title;
    private LinearLayout llRider, llNominativoRider, llTelefonoRider, llConsegnaRider, bagFeeLayout, serviceChargeLayout, tipLayout, tipDriverLayout, taxLayout;
    private TextView txtNomeRider, txtTelefonoRider, txtConsegnaRider, bagFeeValue, serviceChargeValue, tipValue, tipDriverValue, taxValue;
    private TextView txtCliente;
    private TextView txtTelefono;
    private TextView txtEmail;
    private TextView txtNumero;
    private TextView txtIndirizzoConsegna;
    private TextView txtDataOraConsegna;
    private TextView txtNomeCognomeConsegna;
    private LinearLayout llNomeCognomeConsegna, llUlterioriInformazioni;
    private TextView txtDataOrdine;
    private TextView txtStato;
    private TextView txtSubtotale;
    private TextView txtScontoServizioText;
    private TextView txtScontoServizioValue;
    private TextView txtTotale;
    private TextView txtNote;
    private TextView txtNoteCliente, txtMetodoConsegna, txtPaidOrder;
    private LinearLayout llNomeCliente, llTelefonoCliente, llEmailCliente, llNoteCliente, llCliente;
    private TextView txtMetodoPagamento;
    private TextView txtUlterioriInformazioni;
    private LinearLayout servizioLayout;
    private LinearLayout speseConsegnaLayout;
    private LinearLayout noteLayout;
    private LinearLayout llInformazioniConsegna;
    private TextView txtSpeseConsegna;
    private ListView list;
    private ImageButton close;

    /**
     * Only stores the order; no view work happens until onCreate runs.
     */
    public DettaglioOrdineDeliverectDialog(Context context, OrdineDeliverect ordineDeliverect) {
        super(context);
        this.ordineDeliverect = ordineDeliverect;
    }

    @Override
    public void onCreate(Bundle savedInstanceStete) {
        // The base class inflates the given layout. Every field is dereferenced right after this
        // call, so bindView must have assigned them by the time it returns, or the first
        // setVisibility below throws a NullPointerException.
        super.onCreate(savedInstanceStete, R.layout.dialog_dettaglio_ordine_deliverect);
        // The courier block and its three lines start hidden. The checks further down show a line,
        // and the container, only when that courier value is non-empty.
        llRider.setVisibility(View.GONE);
        llNominativoRider.setVisibility(View.GONE);
        llTelefonoRider.setVisibility(View.GONE);
        llConsegnaRider.setVisibility(View.GONE);
        // Each payment extra is compared with exactly 0, so any non-zero amount, negative ones
        // included, keeps its row visible. The text is set even when the row stays hidden.
        bagFeeLayout.setVisibility(ordineDeliverect.getPaymentDeliverect().getBagFee() == 0 ? View.GONE : View.VISIBLE);
        bagFeeValue.setText(Utils.decimalFormat(ordineDeliverect.getPaymentDeliverect().getBagFee()));

        serviceChargeLayout.setVisibility(ordineDeliverect.getPaymentDeliverect().getServiceCharge() == 0 ? View.GONE : View.VISIBLE);
        serviceChargeValue.setText(Utils.decimalFormat(ordineDeliverect.getPaymentDeliverect().getServiceCharge()));

        tipLayout.setVisibility(ordineDeliverect.getPaymentDeliverect().getTip() == 0 ? View.GONE : View.VISIBLE);
        tipValue.setText(Utils.decimalFormat(ordineDeliverect.getPaymentDeliverect().getTip()));

        tipDriverLayout.setVisibility(ordineDeliverect.getPaymentDeliverect().getDriverTip() == 0 ? View.GONE : View.VISIBLE);
        tipDriverValue.setText(Utils.decimalFormat(ordineDeliverect.getPaymentDeliverect().getDriverTip()));

        taxLayout.setVisibility(ordineDeliverect.getPaymentDeliverect().getTaxTotal() == 0 ? View.GONE : View.VISIBLE);
        taxValue.setText(Utils.decimalFormat(ordineDeliverect.getPaymentDeliverect().getTaxTotal()));

        // This row and llNomeCliente below both depend on the same customer name, so they appear
        // or disappear together.
        llNomeCognomeConsegna.setVisibility(StringUtils.isEmpty(ordineDeliverect.getCustomerDeliverect().getName()) ? View.GONE : View.VISIBLE);
        llUlterioriInformazioni.setVisibility(StringUtils.isEmpty(ordineDeliverect.getDeliveryInfoDeliverect().getAddressExtra()) ? View.GONE : View.VISIBLE);

        txtMetodoConsegna.setText(OrdineDeliverect.getLiteralOrderType(getMContext(), ordineDeliverect.getOrderType()));
        txtPaidOrder.setText(ordineDeliverect.isAlreadyPaid() ? R.string.yes : R.string.no);
        // The whole customer block depends on the customer object's own isEmpty result. Each line
        // inside it is then hidden separately by the empty-string checks that follow.
        llCliente.setVisibility(ordineDeliverect.getCustomerDeliverect().isEmpty() ? View.GONE : View.VISIBLE);
        llNomeCliente.setVisibility(StringUtils.isEmpty(ordineDeliverect.getCustomerDeliverect().getName()) ? View.GONE : View.VISIBLE);
        llTelefonoCliente.setVisibility(StringUtils.isEmpty(ordineDeliverect.getCustomerDeliverect().getPhone()) ? View.GONE : View.VISIBLE);
        llEmailCliente.setVisibility(StringUtils.isEmpty(ordineDeliverect.getCustomerDeliverect().getEmail()) ? View.GONE : View.VISIBLE);
        llNoteCliente.setVisibility(StringUtils.isEmpty(ordineDeliverect.getCustomerDeliverect().getNote()) ? View.GONE : View.VISIBLE);

        // The title fills the titleOrderOther string with the channel name, the display id and the
        // creation date in DateController's current date pattern.
        title.setText(getString(R.string.titleOrderOther, ordineDeliverect.getChannelDeliverect().getChannelName(), ordineDeliverect.getChannelOrderDisplayId(), DateController.getInstance(getMContext()).toCurrentPatternData(ordineDeliverect.getCreated())));
        txtUlterioriInformazioni.setText(ordineDeliverect.getDeliveryInfoDeliverect().getAddressExtra());

        if (ordineDeliverect.getOrderType() != 2)
            llInformazioniConsegna.setVisibility(View.GONE);


        //Information for rider
        if (!StringUtils.isEmpty(ordineDeliverect.getCourier().getCourierName()) || !StringUtils.isEmpty(ordineDeliverect.getCourier().getCourierSurname())) {
            // Runs when either the name or the surname is non-empty, and joins the two with a
            // single space.
            txtNomeRider.setText(ordineDeliverect.getCourier().getCourierName() + " " + ordineDeliverect.getCourier().getCourierSurname());
            llNominativoRider.setVisibility(View.VISIBLE);
            llRider.setVisibility(View.VISIBLE);
        }

        if (!StringUtils.isEmpty(ordineDeliverect.getCourier().getCourierPhone())) {
            txtTelefonoRider.setText(ordineDeliverect.getCourier().getCourierPhone());
            llTelefonoRider.setVisibility(View.VISIBLE);
            llRider.setVisibility(View.VISIBLE);
        }

        if (!StringUtils.isEmpty(ordineDeliverect.getCourier().getCourierDeliveryBy())) {
            txtConsegnaRider.setText(ordineDeliverect.getCourier().getCourierDeliveryBy());
            llConsegnaRider.setVisibility(View.VISIBLE);
            llRider.setVisibility(View.VISIBLE);
        }

        // The discount and delivery-cost rows start hidden and are shown only for non-zero
        // amounts. The discount reuses the service row and relabels it with the sconto string.
        servizioLayout.setVisibility(View.GONE);
        speseConsegnaLayout.setVisibility(View.GONE);

        if (ordineDeliverect.getPaymentDeliverect().getDiscountTotal() != 0) {
            servizioLayout.setVisibility(View.VISIBLE);
            txtScontoServizioText.setText(R.string.sconto);
            txtScontoServizioValue.setText(Utils.decimalFormat(ordineDeliverect.getPaymentDeliverect().getDiscountTotal()));
        }

        if (ordineDeliverect.getPaymentDeliverect().getDeliveryCost() != 0) {
            speseConsegnaLayout.setVisibility(View.VISIBLE);
            txtSpeseConsegna.setText(Utils.decimalFormat(ordineDeliverect.getPaymentDeliverect().getDeliveryCost()));
        }

        txtNoteCliente.setText(ordineDeliverect.getCustomerDeliverect().getNote());
        txtStato.setText(OrdineDeliverect.getLiteralOrderStatus(getMContext(), ordineDeliverect.getStato()));
        // Only status 20 gets the success colour. Other statuses keep the colour from the layout,
        // because this is the only place the colour is set.
        if (ordineDeliverect.getStato() == 20)
            txtStato.setTextColor(getMContext().getResources().getColor(R.color.success, getTheme()));

        txtNumero.setText(ordineDeliverect.getChannelOrderDisplayId());
        txtDataOrdine.setText(DateController.getInstance(getMContext()).toCurrentPatternData(ordineDeliverect.getCreated()));
        // The four address parts are joined with commas without checking for empty ones. A missing
        // street number therefore gives two commas in a row, as in street,,city,postcode.
        txtIndirizzoConsegna.setText(ordineDeliverect.getDeliveryInfoDeliverect().getAddressStreet() + "," + ordineDeliverect.getDeliveryInfoDeliverect().getAddressStreetNumber() + "," + ordineDeliverect.getDeliveryInfoDeliverect().getAddressCity() + "," + ordineDeliverect.getDeliveryInfoDeliverect().getAddressPostalCode());
        txtNomeCognomeConsegna.setText(ordineDeliverect.getCustomerDeliverect().getName());
        // Uses toCurrentPattern, while the order date above uses toCurrentPatternData, so this
        // field may be formatted differently from the creation date.
        txtDataOraConsegna.setText(DateController.getInstance(getMContext()).toCurrentPattern(ordineDeliverect.getOrderType() == 2 ? ordineDeliverect.getDeliveryTime() : ordineDeliverect.getPickupTime()));
        txtMetodoPagamento.setText(ordineDeliverect.getPaymentDeliverect().getPaymentDescription());

        noteLayout.setVisibility(View.GONE);
        // The note section appears only for a non-empty order note; null and "" both keep it
        // hidden.
        if (!StringUtils.isEmpty(ordineDeliverect.getNote())) {
            noteLayout.setVisibility(View.VISIBLE);
            txtNote.setText(ordineDeliverect.getNote());
        }

        txtCliente.setText(ordineDeliverect.getCustomerDeliverect().getName());
        txtTelefono.setText(ordineDeliverect.getCustomerDeliverect().getPhone());
        txtEmail.setText(ordineDeliverect.getCustomerDeliverect().getEmail());

        //Popolo la lista con i prodotti!
        ArrayList<DettaglioOrdineItemDialog> dettaglioOrdineItems = new ArrayList<>();
        double subtotal = 0;
        for (OrdineBodyDeliverect ordine : ordineDeliverect.getProdotti()) {
            // A product with variants gets a header row whose total is recomputed as quantity
            // times price, followed by one V row per variant. A product without variants shows its
            // own getTotale.
            if (!ordine.getVarianti().isEmpty()) {
                // A positive section id marks the row MR instead of P; the adapter draws both
                // kinds the same way.
                dettaglioOrdineItems.add(new DettaglioOrdineItemDialog(ordine.getIdSezione() > 0 ? "MR" : "P", ordine.getDescrizioneProdotto(),
                        ordine.getQty(), ordine.getPrice(), ordine.getQty() * ordine.getPrice(), ordine.getRemark(), ordine.getProductType()));
                for (OrdineBodyVarianteDeliverect variante : ordine.getVarianti()) {
                    // Variant rows carry an empty remark and a fixed product type of 1. They are
                    // never made bold or stripped of their prices the way type 3 rows are.
                    dettaglioOrdineItems.add(new DettaglioOrdineItemDialog("V", variante.getDescrizioneRow(),
                            variante.getQty(), variante.getPrezzo(), variante.getTotale(), "", 1));
                    // Each variant total is added here, and the product's getTotale is added after
                    // the branch. Example: a product of qty 2 at 3.00 with variants totalling 1.50
                    // shows rows of 6.00 and 1.50, and the subtotal grows by 1.50 plus that
                    // product's getTotale.
                    subtotal += variante.getTotale();
                }
            } else {
                dettaglioOrdineItems.add(new DettaglioOrdineItemDialog(ordine.getIdSezione() > 0 ? "MR" : "P", ordine.getDescrizioneProdotto(),
                        ordine.getQty(), ordine.getPrice(), ordine.getTotale(), ordine.getRemark(), ordine.getProductType()));
            }

            // Added for every product, with or without variants, so the subtotal always includes
            // each product's getTotale.
            subtotal += ordine.getTotale();
        }

        txtSubtotale.setText(Utils.decimalFormat(subtotal));
        // The total comes straight from the payment amount, so it need not match the subtotal plus
        // the visible extras.
        txtTotale.setText(Utils.decimalFormat(ordineDeliverect.getPaymentDeliverect().getPaymentAmount()));


        // onCreate does not touch the list after handing it to the adapter, so the rows are fixed
        // once the dialog is built.
        this.list.setAdapter(new ListCustomAdapter(getMContext(), dettaglioOrdineItems));

        // Closing only dismisses the dialog; nothing about the order is changed or sent anywhere.
        close.setOnClickListener((l) -> dismiss());
    }

    /**
     * Looks up every view in the dialog layout. Any field used in onCreate that is not assigned
     * here stays null and makes onCreate throw.
     */
    @Override
    protected void bindView() {
        this.llRider = findViewById(R.id.llRider);
        this.llNominativoRider = findViewById(R.id.llNominativoRider);
        this.llTelefonoRider = findViewById(R.id.llTelefonoRider);
        this.llConsegnaRider = findViewById(R.id.llConsegnaRider);

        this.bagFeeLayout = findViewById(R.id.bagFeeLayout);
        this.bagFeeValue = findViewById(R.id.bagFeeValue);

        this.serviceChargeLayout = findViewById(R.id.serviceChargeLayout);
        this.serviceChargeValue = findViewById(R.id.serviceChargeValue);

        this.tipLayout = findViewById(R.id.tipLayout);
        this.tipValue = findViewById(R.id.tipValue);

        this.tipDriverLayout = findViewById(R.id.tipDriverLayout);
        this.tipDriverValue = findViewById(R.id.tipDriverValue);

        this.taxLayout = findViewById(R.id.taxLayout);
        this.taxValue = findViewById(R.id.taxValue);

        this.llNomeCognomeConsegna = findViewById(R.id.llNomeCognomeConsegna);
        this.llUlterioriInformazioni = findViewById(R.id.llUlterioriInformazioni);
        this.txtMetodoConsegna = findViewById(R.id.metodoConsegna);


        this.llNomeCliente = findViewById(R.id.llNomeCliente);
        this.txtPaidOrder = findViewById(R.id.paidOrder);
        this.llTelefonoCliente = findViewById(R.id.llTelefonoCliente);
        this.llEmailCliente = findViewById(R.id.llEmailCliente);
        this.llNoteCliente = findViewById(R.id.llNoteCliente);
        this.llCliente = findViewById(R.id.llCLiente);

        this.txtNoteCliente = findViewById(R.id.noteCliente);

        this.title = findViewById(R.id.title);
        this.txtEmail = findViewById(R.id.email);

        this.txtNumero = findViewById(R.id.numero);
        this.txtDataOrdine = findViewById(R.id.dataOrdine);
        this.txtDataOraConsegna = findViewById(R.id.dataOraConsegna);
        this.txtMetodoPagamento = findViewById(R.id.metodoPagamento);

        this.txtCliente = findViewById(R.id.cliente);
        this.txtTelefono = findViewById(R.id.telefono);
        this.txtIndirizzoConsegna = findViewById(R.id.indirizzoConsegna);
        this.txtNomeCognomeConsegna = findViewById(R.id.nomeCongomeConsegna);
        this.txtNote = findViewById(R.id.note);
        this.txtStato = findViewById(R.id.stato);
        this.txtSubtotale = findViewById(R.id.subtotale);
        this.txtScontoServizioText = findViewById(R.id.scontoServizioText);
        this.txtScontoServizioValue = findViewById(R.id.scontoServizioValue);
        this.txtTotale = findViewById(R.id.totale);
        this.txtSpeseConsegna = findViewById(R.id.speseConsegnaValue);

        this.llInformazioniConsegna = findViewById(R.id.llInformazioniConsegna);
        this.txtUlterioriInformazioni = findViewById(R.id.ulterioriInformazioni);

        //Information for rider
        this.txtNomeRider = findViewById(R.id.nomeRider);
        this.txtTelefonoRider = findViewById(R.id.telefonoRider);
        this.txtConsegnaRider = findViewById(R.id.consegnaRider);

        this.close = findViewById(R.id.close);
        this.list = findViewById(R.id.list);

        // servizioLayout is bound to the discount layout id, which matches its use for the
        // discount row in onCreate.
        this.servizioLayout = findViewById(R.id.scontoServizioLayout);
        this.speseConsegnaLayout = findViewById(R.id.speseConsegnaLayout);
        this.noteLayout = findViewById(R.id.noteLayout);
    }

    /**
     * Adapter per la lista degli articoli
     */
    private class ListCustomAdapter extends BaseAdapter {

        private final Context mContext;
        private final ArrayList<DettaglioOrdineItemDialog> items;

        /**
         * Keeps the caller's list as it is; getCount and getItem read it directly.
         */
        public ListCustomAdapter(Context mContext, ArrayList<DettaglioOrdineItemDialog> items) {
            this.mContext = mContext;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public DettaglioOrdineItemDialog getItem(int position) {
            // A position past the end returns null instead of throwing, and getView then leaves
            // that row unbound.
            return position < items.size() ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so ids are not stable if the list order were to change.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when there is no recycled view. The holder stored in the tag
            // then spares the findViewById calls each time the view is reused.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.listview_ordine_deliverect_row, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            DettaglioOrdineItemDialog ordineItem = this.getItem(position);
            // Binding is skipped for a null item, or for a recycled view whose tag holds no
            // holder.
            if (ordineItem != null && holder != null) {
                try {
                    // Reset first, because a recycled view may still show the remark of an earlier
                    // row.
                    holder.lblSconto.setVisibility(View.GONE);
                    holder.secondRow.setVisibility(View.GONE);
                    switch (ordineItem.getTipo()) {
                        case "MR":
                        case "P":
                            holder.descrizione.setText(ordineItem.getDescrizione());
                            // Product type 3 rows are drawn bold, and the lines below hide their
                            // quantity, unit price and total.
                            holder.descrizione.setTypeface(null, ordineItem.getProductType() == 3 ? Typeface.BOLD : Typeface.NORMAL);
                            // The quantity is cast to int, so a quantity of 2.7 is shown as "2 x
                            // ".
                            holder.qty.setText((int) ordineItem.getQty() + " x ");
                            holder.singlePrice.setText(Utils.decimalFormat(ordineItem.getSinglePrice()));
                            holder.totale.setText(Utils.decimalFormat(ordineItem.getTotale()));
                            //nascondo quantità e prezzi per le righe di tipo 3
                            holder.qty.setVisibility(ordineItem.getProductType() == 3 ? View.GONE : View.VISIBLE);
                            holder.singlePrice.setVisibility(ordineItem.getProductType() == 3 ? View.GONE : View.VISIBLE);
                            holder.totale.setVisibility(ordineItem.getProductType() == 3 ? View.GONE : View.VISIBLE);
                            break;
                        case "V":
                            holder.descrizione.setText(ordineItem.getDescrizione());
                            holder.descrizione.setTypeface(null, Typeface.NORMAL);
                            // Forced visible because the recycled view may come from a type 3 row
                            // that hid these fields.
                            holder.qty.setVisibility(View.VISIBLE);
                            holder.singlePrice.setVisibility(View.VISIBLE);
                            holder.totale.setVisibility(View.VISIBLE);
                            // The tab and the plus sign set the variant apart from the product row
                            // above it.
                            holder.qty.setText("\t+ " + (int) ordineItem.getQty() + " x ");
                            holder.singlePrice.setText(Utils.decimalFormat(ordineItem.getSinglePrice()));
                            holder.totale.setText(Utils.decimalFormat(ordineItem.getTotale()));
                            break;
                    }

                    //Mostro la nota della riga se presente
                    if (!StringUtils.isEmpty(ordineItem.getRemark())) {
                        holder.lblSconto.setText(ordineItem.getRemark());
                        holder.secondRow.setVisibility(View.VISIBLE);
                        holder.lblSconto.setVisibility(View.VISIBLE);
                    }

                } catch (Exception e) {
                    // Any error while binding is only printed, and the row view is still returned,
                    // possibly only partly filled.
                    e.printStackTrace();
                }
            }

            return convertView;
        }

        /**
         * Holds the row's views, found once when the row is inflated. secondRow is the container
         * that holds the remark label.
         */
        private class ViewHolder {
            private final TextView descrizione, qty, totale, singlePrice, lblSconto;
            private final LinearLayout secondRow;

            public ViewHolder(View convertView) {
                this.descrizione = convertView.findViewById(R.id.descrizione);
                this.qty = convertView.findViewById(R.id.qty);
                this.totale = convertView.findViewById(R.id.totale);
                this.secondRow = convertView.findViewById(R.id.secondRow);
                this.singlePrice = convertView.findViewById(R.id.singlePrice);
                this.lblSconto = convertView.findViewById(R.id.lblSconto);
            }
        }

    }
}
