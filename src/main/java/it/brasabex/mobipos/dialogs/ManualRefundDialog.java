/*
 * Collects the receipt data for a manual refund from four text fields and builds a ManualRefund on
 * confirm. The date field starts at today in the dd/MM/yyyy form that the confirm step parses
 * again. Any failure while parsing or building, whether a bad date, an empty serial number or a
 * non-numeric closure or document number, ends in one error message and keeps the dialog open. The
 * result is set only when the dialog closes on success.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.ManualRefund;
import it.brasabex.mobipos.models.model.ModelloEcr;

/**
 * Data of the receipt being refunded, as the fiscal printer asks for it: the printer's serial
 * number, the fiscal closure, the document number and date. getManualRefund is null when the dialog
 * was closed.
 */
public class ManualRefundDialog extends BasicDialog {

    private final ModelloEcr modelloEcr;
    private ManualRefund manualRefund;
    private EditText txtMatricola, txtChiusura, txtNumero, txtData;

    public ManualRefundDialog(Context mContext, ModelloEcr modelloEcr) {
        super(mContext);
        this.modelloEcr = modelloEcr;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_manual_refund);
        // Pre-fills today in the same pattern the confirm button parses, so an untouched field
        // always parses.
        txtData.setText(new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY).format(new Date()));
        findViewById(R.id.btnAnnullaReso).setOnClickListener(v -> dismiss());
        findViewById(R.id.btnConfermaReso).setOnClickListener(v -> {
            try {
                // An unparsable date throws ParseException into the catch below; SimpleDateFormat
                // is lenient by default, so an out-of-range day such as 32/01 rolls over to 01/02
                // instead of failing.
                Date data = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY).parse(txtData.getText().toString().trim());
                String matricola = txtMatricola.getText().toString().trim();
                // An empty serial number is turned into an exception on purpose so it reaches the
                // same error message as the other bad inputs.
                if (matricola.isEmpty())
                    throw new IllegalArgumentException();
                // Integer.parseInt throws on empty or non-numeric closure and document numbers;
                // the last argument is "R" only when the printer model reports isDcrFiscale, and
                // an empty string otherwise.
                manualRefund = new ManualRefund(matricola, Integer.parseInt(txtChiusura.getText().toString().trim()),
                        Integer.parseInt(txtNumero.getText().toString().trim()), data, modelloEcr.isDcrFiscale() ? "R" : "");
                dismiss();
            } catch (Exception e) {
                // The dialog stays open and manualRefund stays null, so the operator can correct
                // the fields and confirm again.
                MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.datiResoErrati);
            }
        });
    }

    @Override
    protected void bindView() {
        txtMatricola = findViewById(R.id.txtMatricolaReso);
        txtChiusura = findViewById(R.id.txtChiusuraReso);
        txtNumero = findViewById(R.id.txtNumeroReso);
        txtData = findViewById(R.id.txtDataReso);
    }

    public ManualRefund getManualRefund() {
        return manualRefund;
    }
}
