/*
 * Shows a read-only detail of a summary invoice, credit note or proforma, built from the sales
 * tickets whose ids the invoice stores. onCreate relies on bindView having filled the view fields,
 * then posts loadFattura to the title view so it runs on the UI thread after the dialog is laid
 * out. loadFattura reads the payment method, customer and tickets through DBHandler and fills the
 * header and the item list. It works out a VAT breakdown per VAT rate from the gross row totals,
 * and the grand totals come from that breakdown. Any failure while building the body shows an
 * error message that closes the dialog.
 */
package it.brasabex.mobipos.dialogs.ftpa;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.RowDettaglioFatturaRiepilogativaCustomAdapter;
import it.brasabex.mobipos.adapters.RowIvaFatturaRiepilogativaAdapter;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.AliquotaIva;
import it.brasabex.mobipos.models.ItemResocontoIva;
import it.brasabex.mobipos.models.IvaAdapterObj;
import it.brasabex.mobipos.models.PagamentoFTPA;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.ftpa.Fattura;
import it.brasabex.mobipos.models.ftpa.RiferimentoContratto;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class DettaglioFatturaRiepilogativaDialog extends BasicDialog {

    /**
     * Invoice being shown; its JSON list of ticket ids decides which rows and VAT totals appear.
     */
    private final Fattura fattura;
    private final DBHandler dbHandler;
    private TextView txtTitleFattura;
    private ImageButton btnCloseDettaglioFattura;

    private TextView txtRagioneSocialeClienteFattura;
    private TextView txtIndirizzoFattura;
    private TextView txtCFPivaFattura;
    private TextView txtInfoTestataFattura;
    private TextView txtInfoFattura;
    private TextView txtTotaleStornoIva;
    private TextView txtTotaleAPagare;
    private TextView txtRifAmministrativi;
    private TextView txtNote;
    private LinearLayout llNote;
    private LinearLayout llSplitPayment;
    private TextView txtPagamentoFattura;
    private TextView txtTotaleImponibileFattura;
    private TextView txtTotaleIvaFattura;
    private TextView txtTotaleFattura;
    private RecyclerView listViewFattura;
    private TextView lbTotaleFattura;

    private ListView listViewIvaFattura;

    /**
     * Only stores the invoice and gets the DBHandler instance; no database reads happen until
     * loadFattura runs.
     */
    public DettaglioFatturaRiepilogativaDialog(Context cntxt, Fattura fattura) {
        super(cntxt);
        this.fattura = fattura;
        this.dbHandler = DBHandler.getInstance(cntxt);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_dettaglio_fattura_riepilogativa);
        // The layout manager must be set before loadFattura sets the adapter, otherwise the
        // RecyclerView lays out no rows.
        listViewFattura.setLayoutManager(new LinearLayoutManager(getContext()));
        // Posting defers the database reads and view filling until the view is attached; they
        // still run on the UI thread.
        txtTitleFattura.post(this::loadFattura);
    }

    /**
     * Looks up every view field by id in the inflated layout; loadFattura and onCreate use these
     * without null checks.
     */
    protected void bindView() {
        txtRagioneSocialeClienteFattura = findViewById(R.id.ragioneSocialeFattura);
        lbTotaleFattura = findViewById(R.id.lbtotaleFattura);
        txtIndirizzoFattura = findViewById(R.id.indirizzoFattura);
        txtCFPivaFattura = findViewById(R.id.cfpivaFattura);
        txtInfoTestataFattura = findViewById(R.id.infoTestataFattura);
        txtInfoFattura = findViewById(R.id.infoFattura);
        txtTotaleStornoIva = findViewById(R.id.totaleStornoIva);
        txtTotaleAPagare = findViewById(R.id.totaleAPagare);
        txtRifAmministrativi = findViewById(R.id.rifAmministrativi);
        txtNote = findViewById(R.id.txtNote);
        llNote = findViewById(R.id.llNote);
        llSplitPayment = findViewById(R.id.llSplitPayment);
        txtPagamentoFattura = findViewById(R.id.pagamentoFattura);
        txtTotaleImponibileFattura = findViewById(R.id.totaleImponibileFattura);
        txtTotaleIvaFattura = findViewById(R.id.totaleIvaFattura);
        txtTotaleFattura = findViewById(R.id.totaleFattura);
        listViewFattura = findViewById(R.id.listViewFattura);
        listViewIvaFattura = findViewById(R.id.listViewIvaFattura);
        btnCloseDettaglioFattura = findViewById(R.id.closeFatturaDialog);
        txtTitleFattura = findViewById(R.id.titleFattura);
    }

    private void loadFattura() {

        // Cleared first so the payment field stays empty when no matching PagamentoFTPA is found
        // below.
        txtPagamentoFattura.setText("");

        btnCloseDettaglioFattura.setOnClickListener(v -> dismiss());

        // Credit note is checked before proforma, so an invoice flagged as both gets the credit
        // note title; e.g. "Proforma num. 12/A" followed by the del string and the date.
        this.txtTitleFattura.setText(new StringBuilder()
                .append(fattura.isNotaCredito() ? "Nota Credito num. " : fattura.isProforma() ? "Proforma num. " : getString(R.string.ft12)).append(" ")
                .append(fattura.getNumeroFattura())
                .append("/")
                .append(fattura.getSerieFattura())
                .append(getResources().getString(R.string.del))
                .append(fattura.getDataFattura()).toString());
        PagamentoFTPA pagamentoFTPA = this.dbHandler.getPagamentoFTPAById(this.fattura.getIdPagamentoFTPA());
        if (pagamentoFTPA != null) {
            this.txtPagamentoFattura.setText(pagamentoFTPA.getDescrizione());
        }
        // The item list, VAT breakdown, totals and notes are all filled inside this branch, so if
        // the customer is not found only the title and payment are shown.
        Cliente c = this.dbHandler.getClienteById(this.fattura.getIdCliente());
        if (c != null) {
            this.txtRagioneSocialeClienteFattura.setText(c.getDescrizione());
            this.txtIndirizzoFattura.setText(c.getIndirizzoInfo(true));
            StringBuilder s = new StringBuilder();
            // CF and PIVA are joined by " - " only when both are non-blank, e.g. "CF: X - PIVA:
            // Y"; with neither the field is empty.
            if (!c.getCf().trim().isEmpty()) {
                s.append("CF: ").append(c.getCf());
            }
            if (!c.getPiva().trim().isEmpty())
                s.append(s.length() > 0 ? " - " : "").append("PIVA: ").append(c.getPiva());
            this.txtCFPivaFattura.setText(s.toString());

            // Each id is left-padded with zeros, 4 wide for point of sale and till, 8 for cashier:
            // ids 7, 2 and 15 give "0007-0002-00000015". Longer values are not cut.
            this.txtInfoFattura.setText(new StringBuilder()
                    .append(String.format("%4s", this.fattura.getIdPuntoVendita()).replace(' ', '0')).append("-")
                    .append(String.format("%4s", this.fattura.getIdPuntoCassa()).replace(' ', '0'))
                    .append("-")
                    .append(String.format("%8s", this.fattura.getIdCassiere()).replace(' ', '0')));

            // Header starts with the same number line as the title; contract details are appended
            // as extra lines below.
            StringBuilder informazioniTestata = new StringBuilder()
                    .append(this.fattura.isNotaCredito() ? "Nota Credito num. " : this.fattura.isProforma() ? "Proforma num. " : getString(R.string.ft12)).append(" ")
                    .append(this.fattura.getNumeroFattura())
                    .append("/")
                    .append(this.fattura.getSerieFattura())
                    .append(getString(R.string.del))
                    .append(this.fattura.getDataFattura());

            // One try covers the contract data, JSON parsing and all ticket loading, so an error
            // anywhere here stops the rest of the dialog from being filled.
            try {
                // Without FTPA data the header is just the number line and the administrative
                // reference view is left as in the layout.
                if (this.fattura.getFtPaData() != null) {
                    RiferimentoContratto rifContratto = this.fattura.getFtPaData().getRiferimentoContratto();
                    if (!StringUtils.isEmpty(rifContratto.getTipoContratto())) {
                        // The contract type is matched case-insensitively in
                        // Fattura.TYPE_CONTRATTO and its index picks the label from
                        // R.array.tipoContratto, so both arrays must keep the same order.
                        int anInt = Utils.findItem(Fattura.TYPE_CONTRATTO, o -> o.equalsIgnoreCase(rifContratto.getTipoContratto()));
                        String s1 = getResources().getStringArray(R.array.tipoContratto)[anInt];
                        informazioniTestata.append("\n")
                                .append(!StringUtils.isEmpty(rifContratto.getDataContratto()) ?
                                        s1 + getString(R.string.del) + DateController.getInstance(getMContext()).toCurrentPatternData(rifContratto.getDataContratto())
                                        : s1);
                    }
                    if (!StringUtils.isEmpty(rifContratto.getIdentificativoContratto()))
                        informazioniTestata.append("\n").append(getString(R.string.identificativo)).append(" : ").append(rifContratto.getIdentificativoContratto());
                    if (!StringUtils.isEmpty(rifContratto.getCodiceCommessaConvenzione()))
                        informazioniTestata.append("\n").append(getString(R.string.commConv)).append(" : ").append(rifContratto.getCodiceCommessaConvenzione());
                    if (!StringUtils.isEmpty(rifContratto.getCup())) {
                        informazioniTestata.append("\n").append("CUP").append(" : ").append(rifContratto.getCup());
                    }
                    if (!StringUtils.isEmpty(rifContratto.getCig())) {
                        informazioniTestata.append("\n").append("CIG").append(" : ").append(rifContratto.getCig());
                    }
                    // The administrative reference is shown with its label when present, otherwise
                    // its view is hidden.
                    if (!StringUtils.isEmpty(this.fattura.getFtPaData().getRiferimentoAmministrativo().getRiferimento()))
                        this.txtRifAmministrativi.setText(getString(R.string.rifAmministrativo) + " : " + this.fattura.getFtPaData().getRiferimentoAmministrativo().getRiferimento());
                    else this.txtRifAmministrativi.setVisibility(View.GONE);
                }
                this.txtInfoTestataFattura.setText(informazioniTestata.toString());

                // The invoice stores its ticket ids as JSON array text of integers; text that does
                // not parse ends in the catch block.
                JSONArray venbans = new JSONArray(this.fattura.getListOfVenbanId());

                // VAT id to running taxable amount and tax; it is filled row by row and feeds both
                // the VAT list and the totals.
                Map<Integer, ItemResocontoIva> resoconto = new HashMap<>();

                ArrayList<Venban> arrayListVenban = new ArrayList<>();

                ArrayList<VenbanRow> arrayList = new ArrayList<>();

                // For each ticket id the ticket header is loaded, then its rows, with the rows
                // from the mance and acconto queries attached as children before the tree is
                // flattened.
                for (int i = 0; i < venbans.length(); i++) {

                    arrayListVenban.add(this.dbHandler.getVenbanByIdVenban(venbans.getInt(i)));

                    TreeNode<VenbanRow> venbanTree = this.dbHandler.getVenbanRowsBy(venbans.getInt(i));
                    venbanTree.addChild(this.dbHandler.getVenbanRowsManceByVenbanId(venbans.getInt(i)));
                    venbanTree.addChild(this.dbHandler.getVenbanRowsAccontoByVenbanId(venbans.getInt(i)));

                    // Every flattened row goes into the item list, even those whose VAT rate is
                    // not found and so never reach the breakdown.
                    for (VenbanRow venbanRow : venbanTree.toValueList()) {
                        arrayList.add(venbanRow);

                        if (!resoconto.containsKey(venbanRow.getIdIva())) {
                            AliquotaIva iva = dbHandler.getAliquotaIvaById(venbanRow.getIdIva());
                            if (iva != null) {
                                // Taxable amount is worked back from the gross total: 100 * totale
                                // / (100 + aliquota), then tax is the remainder, both rounded to 6
                                // decimals; e.g. totale 122 at 22 gives 100.0 and 22.0.
                                double imponibile = Precision.round((100 * (venbanRow.getTotale() / (100.0 + iva.getAliquota()))), 6, 4);
                                double tax = Precision.round((venbanRow.getTotale() - imponibile), 6, 4);
                                resoconto.put(venbanRow.getIdIva(), new ItemResocontoIva(imponibile, tax, iva.getDescrizione()));
                            }
                        } else {
                            // Later rows with the same VAT id add their taxable amount and tax to
                            // the existing entry.
                            ItemResocontoIva item = resoconto.get(venbanRow.getIdIva());
                            AliquotaIva iva = dbHandler.getAliquotaIvaById(venbanRow.getIdIva());
                            if (iva != null) {
                                double imponibile = Precision.round((100 * (venbanRow.getTotale() / (100.0 + iva.getAliquota()))), 6, 4);
                                double tax = Precision.round((venbanRow.getTotale() - imponibile), 6, 4);
                                item.setImponibile(item.getImponibile() + imponibile);
                                item.setIva(item.getIva() + tax);
                                resoconto.put(venbanRow.getIdIva(), item);
                            }
                        }
                    }
                }

                // Item list height is 20 px per row, capped at 300: 8 rows give 160, 20 rows give
                // 300.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.min((arrayList.size() * 20), 300)); // value is in pixels
                listViewFattura.setLayoutParams(params);
                listViewFattura.setMinimumHeight(Math.min((arrayList.size() * 20), 300));

                listViewFattura.setAdapter(new RowDettaglioFatturaRiepilogativaCustomAdapter(getMContext(), arrayList, arrayListVenban));

                // Totals are summed from the breakdown, not from row totals, so rows without a
                // found VAT rate are left out.
                ArrayList<IvaAdapterObj> ivaAdapterObjs = new ArrayList<>();
                double imponibileTotale = 0;
                double taxTotale = 0;
                int totaleAltezza = 0;
                // HashMap iteration order decides the order of the VAT rows shown.
                for (Map.Entry<Integer, ItemResocontoIva> entry : resoconto.entrySet()) {
                    ItemResocontoIva itemIva = entry.getValue();
                    imponibileTotale += itemIva.getImponibile();
                    taxTotale += itemIva.getIva();
                    ivaAdapterObjs.add(new IvaAdapterObj(entry.getKey(), itemIva.getDescrizioneIva(), itemIva.getImponibile(), itemIva.getIva()));
                    totaleAltezza += 20;
                }

                // VAT list height is 20 px per rate with no cap; an empty breakdown gives height
                // 0.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, totaleAltezza); // value is in pixels
                listViewIvaFattura.setLayoutParams(layoutParams);

                listViewIvaFattura.setAdapter(new RowIvaFatturaRiepilogativaAdapter(getMContext(), ivaAdapterObjs));

                this.txtTotaleImponibileFattura.setText(Utils.decimalFormat(imponibileTotale));
                this.txtTotaleIvaFattura.setText(Utils.decimalFormat(taxTotale));
                // Grand total is taxable plus tax, e.g. 100 + 22 = 122.
                this.txtTotaleFattura.setText(Utils.decimalFormat(imponibileTotale + taxTotale));
                // With split payment the amount to pay is the taxable amount only and the tax is
                // shown as storno, e.g. 100 to pay and 22 storno; the total is shrunk to text size
                // 14.
                if (!fattura.isSplitPayment()) {
                    llSplitPayment.setVisibility(View.GONE);
                } else {
                    txtTotaleAPagare.setText(Utils.decimalFormat(imponibileTotale));
                    txtTotaleStornoIva.setText(Utils.decimalFormat(taxTotale));
                    this.lbTotaleFattura.setTextSize(14);
                    this.txtTotaleFattura.setTextSize(14);
                }

                // The note section is hidden when the note is null or empty.
                if (fattura.getNote() == null || fattura.getNote().isEmpty())
                    llNote.setVisibility(View.GONE);
                else
                    txtNote.setText(fattura.getNote());
            } catch (Exception e) {
                // The dialog is dismissed when the error message is acknowledged, so a half-filled
                // detail is not left open.
                MessageController.generateMessage(getMContext(), DialogType.ERROR, getContext().getString(R.string.errorExceptionMsg, e.getMessage()), v -> dismiss());
            }
        }
    }
}
