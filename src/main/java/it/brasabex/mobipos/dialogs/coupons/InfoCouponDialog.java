/*
 * Shows the details of a coupon looked up on the server and lets the cashier choose to use it. It
 * receives both the raw server object and a Coupon built from it. onCreate fills the page through
 * loadPage and wires both buttons to record the choice in utilizza before dismissing. The opener
 * reads isUtilizza in its dismiss listener to decide whether to redeem. The use button is hidden
 * when the cashier lacks usage permission, the coupon is expired, it is fidelity-only and no card
 * is present, or the local database records it as used.
 */
package it.brasabex.mobipos.dialogs.coupons;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.gui.DayPianificatoCoupon;
import it.brasabex.mobipos.models.coupons.Coupon;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoCouponDialog extends BasicDialog {

    private final Coupon coupon;
    /**
     * Server object the coupon was built from; the dates, expiry flag and schedule are read from
     * it rather than from the Coupon.
     */
    private final JSONObject jsCoupon;
    private final Cassiere cassiere;
    private final DBHandler dbHandler;
    private TextView txtCoupon;
    private TextView txtValidoDal;
    private TextView txtValidoAl;
    private TextView txtUtilizzato;
    private TextView txtTipo;
    private TextView lbSconto;
    private TextView txtSconto;
    private TextView txtSpesaMinima;
    private TextView txtFidelizzati;
    private TextView txtModUtilizzo;
    private LinearLayout llPianificazione;
    private Button btUtilizza;
    private ImageButton btClose;
    /**
     * Card of the current sale; empty means no card, which blocks fidelity-only coupons.
     */
    private String fidelity;
    /**
     * Stays false unless the use button was pressed, so closing by any other means reads as not
     * using the coupon.
     */
    private boolean utilizza;

    public InfoCouponDialog(Context context, Cassiere cassiere, JSONObject jsCoupon, Coupon coupon, String fidelity) {
        super(context);
        this.coupon = coupon;
        this.jsCoupon = jsCoupon;
        this.cassiere = cassiere;
        this.fidelity = fidelity;
        this.dbHandler = DBHandler.getInstance(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_info_coupon);
        loadPage();
        //Configurazione pulsanti
        View.OnClickListener oclOperation = view -> {
            // The choice is recorded before dismissing so the opener's dismiss listener already
            // sees it.
            switch (view.getId()) {
                case R.id.btUtilizza -> utilizza = true;
                case R.id.close -> utilizza = false;
            }
            dismiss();
        };
        btUtilizza.setOnClickListener(oclOperation);
        btClose.setOnClickListener(oclOperation);
    }

    @Override
    protected void bindView() {
        txtCoupon = findViewById(R.id.txtCoupon);
        txtValidoDal = findViewById(R.id.validoDal);
        txtValidoAl = findViewById(R.id.validoAl);
        txtUtilizzato = findViewById(R.id.txtUtilizzato);
        txtTipo = findViewById(R.id.txtTipo);
        lbSconto = findViewById(R.id.lbSconto);
        txtSconto = findViewById(R.id.txtSconto);
        txtSpesaMinima = findViewById(R.id.txtSpesaMinima);
        txtFidelizzati = findViewById(R.id.txtFidelizzati);
        txtModUtilizzo = findViewById(R.id.txtModUtilizzo);
        llPianificazione = findViewById(R.id.llPianificazione);
        btUtilizza = findViewById(R.id.btUtilizza);
        btClose = findViewById(R.id.close);
    }

    /**
     * A single try block fills the page from top to bottom. A missing key or an unparsable date
     * stops filling at that point, leaves the later fields empty and shows the exception message,
     * while the dialog itself stays open.
     */
    private void loadPage() {
        try {
            //Imposto la codice coupon nella textView
            txtCoupon.setText(coupon.getCoupon());
            //Gestisco le date
            SimpleDateFormat originalFormat = DateController.getInternationalPatternData();
            SimpleDateFormat destinationFormat = DateController.getInstance(getMContext()).getCurrentPatternData();
            // Dates arrive in the international pattern under "fromdate" and "todate" and are
            // reformatted to the device's current pattern.
            String dataFormattata = destinationFormat.format(originalFormat.parse(jsCoupon.getString("fromdate")));
            txtValidoDal.setText(dataFormattata);
            dataFormattata = destinationFormat.format(originalFormat.parse(jsCoupon.getString("todate")));
            txtValidoAl.setText(dataFormattata);
            //Controllo utilizzato
            txtUtilizzato.setText(jsCoupon.getInt("expired") > 0 ? R.string.yes : R.string.no);
            // A positive "expired" value shows yes on red; zero shows no on green.
            txtUtilizzato.setBackgroundColor(getMContext().getResources().getColor(jsCoupon.getInt("expired") > 0 ? android.R.color.holo_red_dark : R.color.Green, getTheme()));
            if (!cassiere.getUsoCoupons() || jsCoupon.getInt("expired") > 0)
                btUtilizza.setVisibility(View.GONE);
            //Controllo di fidelizzazione
            if ((coupon.getFidelizzati() != 0 && StringUtils.isEmpty(fidelity)) || dbHandler.verifyCouponInLocale(coupon.getCoupon(), coupon.getOneTimeType(), fidelity)) {
                // A local refusal overrides the server's flag, so the coupon is shown as used in
                // red even when "expired" was zero.
                btUtilizza.setVisibility(View.GONE);
                txtUtilizzato.setText(R.string.yes);
                txtUtilizzato.setBackgroundColor(getResources().getColor(android.R.color.holo_red_dark, getTheme()));
            }
            // Use type 2 is a fixed amount labelled with the currency symbol; every other type is
            // labelled as a percentage.
            txtTipo.setText(coupon.getUseType() == 2 ? getString(R.string.valoreLabel, DigitUtils.currencySymbol()) : getString(R.string.percentualeLabel));
            lbSconto.setText(coupon.getUseType() == 2 ? getString(R.string.scontoLabel, DigitUtils.currencySymbol()) : getString(R.string.scontoPercLabel));
            txtSconto.setText(Utils.decimalFormat(coupon.getValore()));
            txtSpesaMinima.setText(Utils.decimalFormat(coupon.getSpesaMinima()));
            txtFidelizzati.setText(Coupon.getLabelFidelizzati(getMContext(), coupon.getFidelizzati()));
            // One-time types 0 and 1 have their own labels; any other value gets the third label.
            if (coupon.getOneTimeType() == 0)
                txtModUtilizzo.setText(R.string.couponReusable);
            else if (coupon.getOneTimeType() == 1)
                txtModUtilizzo.setText(R.string.couponNoReusable);
            else
                txtModUtilizzo.setText(R.string.couponOneTimeUserReusable);
            //Pianificazione coupon
            JSONObject pianificazione = jsCoupon.getJSONObject("scheduling");
            // Adds one row per weekday from Monday to Sunday, pairing the localized names at
            // indexes 0 to 6 with the matching arrays under "scheduling"; the string array needs
            // at least seven entries.
            String[] giorni = getResources().getStringArray(R.array.giorni);
            llPianificazione.addView(new DayPianificatoCoupon(getMContext(), giorni[0], pianificazione.getJSONArray("Lunedi")));
            llPianificazione.addView(new DayPianificatoCoupon(getMContext(), giorni[1], pianificazione.getJSONArray("Martedi")));
            llPianificazione.addView(new DayPianificatoCoupon(getMContext(), giorni[2], pianificazione.getJSONArray("Mercoledi")));
            llPianificazione.addView(new DayPianificatoCoupon(getMContext(), giorni[3], pianificazione.getJSONArray("Giovedi")));
            llPianificazione.addView(new DayPianificatoCoupon(getMContext(), giorni[4], pianificazione.getJSONArray("Venerdi")));
            llPianificazione.addView(new DayPianificatoCoupon(getMContext(), giorni[5], pianificazione.getJSONArray("Sabato")));
            llPianificazione.addView(new DayPianificatoCoupon(getMContext(), giorni[6], pianificazione.getJSONArray("Domenica")));
        } catch (JSONException | ParseException ex) {
            ex.printStackTrace();
            MessageController.generateMessage(getMContext(), DialogType.ERROR, getResources().getString(R.string.errorExceptionMsg, ex.getMessage()));
        }
    }

    /**
     * Read by the opener after dismissal; true only when the use button was pressed.
     */
    public boolean isUtilizza() {
        return utilizza;
    }
}
