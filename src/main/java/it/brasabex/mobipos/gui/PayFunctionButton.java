package it.brasabex.mobipos.gui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.utilslibrary.Utils;

/**
 * A function key of the payment screen (digital receipt, fiscal code, lottery code, customer,
 * invoice, split bill, discounts, notes, tips, service...): its name and, under it, the value it
 * holds (a code, a customer, the number of people of a split bill).
 */
public class PayFunctionButton extends LinearLayout {

    public enum FunctionPayment {
        SCDIGITALE(R.string.pfScontrinoDigitale),
        SCONTRINO_PARLANTE(R.string.pfScontrinoParlante),
        CODICE_LOTTERIA(R.string.pfLotteria),
        ASSOCIA_CLIENTE(R.string.pfCliente),
        FATTURA(R.string.pfFattura),
        DEMA_BUONI(R.string.dematerializzazioneBP),
        DISP_BUONI(R.string.disponibilitaBuoni),
        CONTO_ROMANA(R.string.pfContoRomana),
        VENDITA_GENERICA(R.string.pfVoceGenerica),
        SCONTO_EURO(R.string.pfScontoEuro),
        SCONTO_PERCENTUALE(R.string.pfScontoPerc),
        NOTE(R.string.note),
        MANCE(R.string.mancia),
        SERVIZIO(R.string.servizio);

        private final int resName;

        FunctionPayment(int resName) {
            this.resName = resName;
        }
    }

    private final FunctionPayment functionPayment;
    private final TextView txtName;
    private final TextView txtValue;
    private String value = "";

    public PayFunctionButton(Context context, FunctionPayment functionPayment, PuntoCassa pc) {
        super(context);
        this.functionPayment = functionPayment;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setPadding(8, 8, 8, 8);
        setBackgroundResource(android.R.drawable.btn_default);
        txtName = new TextView(context);
        txtName.setGravity(Gravity.CENTER);
        txtName.setTypeface(Typeface.DEFAULT_BOLD);
        txtName.setText(functionPayment.resName);
        txtValue = new TextView(context);
        txtValue.setGravity(Gravity.CENTER);
        addView(txtName);
        addView(txtValue);
    }

    public FunctionPayment getFunctionPayment() {
        return functionPayment;
    }

    /** null or empty clears the value. */
    public void setValue(String value) {
        this.value = value;
        txtValue.setText(value == null ? "" : value);
    }

    public String getValue() {
        return value;
    }

    public boolean isValueEmpty() {
        return value == null || value.isEmpty();
    }

    /** Split bill: the number of people, and under it the share of the total each one pays. */
    public void setCoperti(int coperti, double totale) {
        int persone = Math.max(coperti, 1);
        this.value = String.valueOf(persone);
        txtValue.setText(getContext().getString(R.string.pfQuotaPersona, persone, Utils.decimalFormat(totale / persone)));
    }

    /** A disabled button is shown faded. */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.5f);
    }
}
