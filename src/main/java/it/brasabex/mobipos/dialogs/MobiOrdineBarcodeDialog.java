/*
 * Reads an order code typed or scanned into txtBarcode and closes with it stored in read. The
 * title and the visibility of the list button depend on the order type. The keyboard action and
 * the confirm button both go through confirm(), which ignores blank input. The list button closes
 * the dialog with only openOrdiniDialog set, so the caller can tell the three outcomes apart.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.TipoOrdineCloud;

/**
 * Reads the barcode of an order placed on the digital menu or at the kiosk. getRead is the code
 * read, or null; for the digital menu the cashier may ask for the list of orders instead
 * (isOpenOrdiniDialog).
 */
public class MobiOrdineBarcodeDialog extends BasicDialog {

    private final TipoOrdineCloud tipoOrdine;
    private String read;
    private boolean openOrdiniDialog = false;
    private EditText txtBarcode;

    public MobiOrdineBarcodeDialog(Context mContext, TipoOrdineCloud tipoOrdine) {
        super(mContext);
        this.tipoOrdine = tipoOrdine;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_mobi_ordine_barcode);
        ((TextView) findViewById(R.id.txtTitoloOrdine)).setText(tipoOrdine == TipoOrdineCloud.KIOSK ? R.string.ordineKiosk : R.string.ordineMenuDigitale);
        View elenco = findViewById(R.id.btnElencoOrdini);
        // The order-list button is offered only for digital-menu orders and is hidden without
        // taking space for kiosk orders.
        elenco.setVisibility(tipoOrdine == TipoOrdineCloud.MENU_DIGITALE ? View.VISIBLE : View.GONE);
        elenco.setOnClickListener(v -> {
            openOrdiniDialog = true;
            dismiss();
        });
        // Any editor action, such as the Enter that scanners usually send, confirms; returning
        // true consumes it so the keyboard does not act on it.
        txtBarcode.setOnEditorActionListener((v, actionId, event) -> {
            confirm();
            return true;
        });
        findViewById(R.id.btnConfermaOrdine).setOnClickListener(v -> confirm());
        findViewById(R.id.btnAnnullaOrdine).setOnClickListener(v -> dismiss());
        // Focus goes to the field at once so a scan is typed into it without a tap.
        txtBarcode.requestFocus();
    }

    /**
     * Blank or whitespace-only input is ignored and the dialog stays open; the stored code is
     * trimmed.
     */
    private void confirm() {
        String text = txtBarcode.getText().toString().trim();
        if (!text.isEmpty()) {
            read = text;
            dismiss();
        }
    }

    @Override
    protected void bindView() {
        txtBarcode = findViewById(R.id.txtBarcodeOrdine);
    }

    public String getRead() {
        return read;
    }

    public boolean isOpenOrdiniDialog() {
        return openOrdiniDialog;
    }
}
