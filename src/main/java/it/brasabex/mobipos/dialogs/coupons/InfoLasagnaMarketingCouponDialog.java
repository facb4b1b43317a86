/*
 * Fills three labels from the coupon JSON when created and lets the operator confirm the promotion
 * or close the dialog. Confirming is offered only when the coupon modal's apply button is visible.
 * It writes a log line and then clears the error flag, which the caller reads through
 * isErrorDuringApplyPromo after dismissal.
 */
package it.brasabex.mobipos.dialogs.coupons;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.Utils;

import org.json.JSONObject;

/**
 * Mostra la promozione Lasagna Marketing del coupon letto (PROMOZIONE: descrizione, TIPOLOGIA
 * con ID 1 a valore, 2 e 3 in percentuale, e VALORE) e la fa utilizzare se il cassiere può
 * applicare coupon (il pulsante Utilizza della modale coupon è visibile). Chiusa senza
 * utilizzarla, isErrorDuringApplyPromo resta true.
 */
public class InfoLasagnaMarketingCouponDialog extends BasicDialog {

    private final JSONObject data;
    private final Cassiere cassiere;
    private final Button btApplicaCoupon;
    /**
     * Starts true, so the X, a back press or a hidden Utilizza button all leave it true.
     */
    private boolean errorDuringApplyPromo = true;
    private TextView txtCoupon, txtDescrizione, txtValore;
    private ImageButton close;
    private Button btUtilizza;

    public InfoLasagnaMarketingCouponDialog(JSONObject data, Cassiere cassiere, Context context, Button btApplicaCoupon) {
        super(context);
        this.data = data;
        this.cassiere = cassiere;
        this.btApplicaCoupon = btApplicaCoupon;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_info_lasagna_coupon);
        // optJSONObject gives null for a missing key, so each level is checked before use.
        JSONObject promozione = data.optJSONObject("PROMOZIONE");
        JSONObject tipologia = promozione != null ? promozione.optJSONObject("TIPOLOGIA") : null;
        // Uses CODICE, falling back to codice when the upper-case key is missing.
        txtCoupon.setText(data.optString("CODICE", data.optString("codice")));
        txtDescrizione.setText(promozione != null ? promozione.optString("DESCRIZIONE") : "");
        // Without TIPOLOGIA the value label keeps whatever the layout shows.
        if (tipologia != null) {
            String valore = Utils.decimalFormat(tipologia.optDouble("VALORE"));
            // ID 1 appends the currency symbol and any other ID a percent sign; a VALORE of 10
            // with ID 2 shows the formatted 10 followed by " %".
            txtValore.setText(getString(R.string.couponValore, tipologia.optInt("ID") == 1 ? valore + " " + DigitUtils.currencySymbol() : valore + " %"));
        }
        // Only VISIBLE counts, so an INVISIBLE or GONE apply button hides Utilizza.
        btUtilizza.setVisibility(btApplicaCoupon.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        close.setOnClickListener(v -> dismiss());
        btUtilizza.setOnClickListener(v -> {
            // The log records the coupon code as shown on screen, before the flag is cleared.
            MainLogger.getInstance(getMContext()).writeLog(cassiere, "Lasagna Marketing: promo utilizzata " + txtCoupon.getText());
            errorDuringApplyPromo = false;
            dismiss();
        });
    }

    @Override
    protected void bindView() {
        txtCoupon = findViewById(R.id.txtCoupon);
        txtDescrizione = findViewById(R.id.txtDescrizione);
        txtValore = findViewById(R.id.txtValore);
        close = findViewById(R.id.close);
        btUtilizza = findViewById(R.id.btUtilizza);
    }

    public boolean isErrorDuringApplyPromo() {
        return errorDuringApplyPromo;
    }
}
