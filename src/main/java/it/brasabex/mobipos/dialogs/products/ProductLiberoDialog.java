/*
 * Shows the product's description, reads a typed price, rounds it and keeps it for the caller to
 * read with getPrezzoTot after the dialog closes. onCreate uses txtPrezzo straight after
 * super.onCreate, so bindView must already have set it by then.
 */
package it.brasabex.mobipos.dialogs.products;

import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import java.math.BigDecimal;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.models.Listino;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

/**
 * Price of a free-price product, typed by the cashier and rounded to the price list's decimals.
 * getPrezzoTot stays 0 when the dialog was closed.
 */
public class ProductLiberoDialog extends BasicDialog {

    private final Prodotto prodotto;
    private final Listino listino;
    private double prezzoTot = 0;
    private EditText txtPrezzo;

    public ProductLiberoDialog(Context mContext, Prodotto prodotto, Listino listino) {
        super(mContext);
        this.prodotto = prodotto;
        this.listino = listino;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_product_libero);
        ((TextView) findViewById(R.id.txtProdottoLibero)).setText(prodotto.getDescrizione());
        // The keyboard's editor action confirms just like the confirm button, and returning true
        // consumes the event.
        txtPrezzo.setOnEditorActionListener((v, actionId, event) -> {
            conferma();
            return true;
        });
        // Cancelling dismisses without touching prezzoTot, so the caller still reads 0.
        findViewById(R.id.btnAnnullaLibero).setOnClickListener(v -> dismiss());
        findViewById(R.id.btnConfermaLibero).setOnClickListener(v -> conferma());
        txtPrezzo.requestFocus();
    }

    private void conferma() {
        // Without a price list the price is rounded to 2 decimals.
        int decimali = listino != null ? listino.getDecimali() : 2;
        // A comma is turned into a dot before parsing, so "12,345" becomes 12.345, which rounds
        // half up at 2 decimals to 12.35.
        prezzoTot = Precision.round(Utils.zeroIfNullOrEmpty(txtPrezzo.getText().toString().trim().replace(",", ".")), decimali, BigDecimal.ROUND_HALF_UP);
        // prezzoTot is set before dismiss, so whatever runs on dismissal already sees the new
        // price.
        dismiss();
    }

    @Override
    protected void bindView() {
        txtPrezzo = findViewById(R.id.txtPrezzoLibero);
    }

    public double getPrezzoTot() {
        return prezzoTot;
    }
}
