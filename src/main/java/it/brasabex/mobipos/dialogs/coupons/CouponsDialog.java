/*
 * Lets a cashier type or scan a coupon code and either look it up or redeem it against the current
 * sale total. Each action runs a background worker that POSTs to the point-of-sale web service.
 * The look-up path opens InfoCouponDialog, and choosing to use the coupon there puts the code back
 * in the field and clicks apply, which feeds the redeem path. The redeem path has two outcomes: in
 * promo mode it shows a marketing dialog and keeps its data in jCoupon; otherwise it builds a
 * Coupon and keeps it only if local checks against the sale pass. On success the dialog dismisses
 * itself, and the caller reads getCoupon or getjCoupon.
 */
package it.brasabex.mobipos.dialogs.coupons;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.coupons.Coupon;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.Utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponsDialog extends BasicDialog {

    private final Cassiere cassiere;
    private final String fidelity;
    /**
     * Sale total used by the minimum-spend and value checks in couponUtilizzabile; it is fixed at
     * construction.
     */
    private final double totaleVendita;
    private final DBHandler dbHandler;
    /**
     * Switches to the marketing-promo variant: another title, the promo info panel, no verify
     * button, and the redeem worker calls the marketing validate path and returns its result in
     * jCoupon instead of coupon.
     */
    private final boolean isLasagnaPromo;
    /**
     * Normal-path redeem result; set back to null when a local check fails or the info dialog
     * closes.
     */
    private Coupon coupon;
    private ImageButton btClose;
    private Button btApplica;
    private Button btVerifica;
    private EditText couponReader;
    private TextView textViewTitle;
    private LinearLayout llInfoLM;
    /**
     * Promo-path redeem result holding the server's data object; cleared on close and on a
     * normal-path success.
     */
    private JSONObject jCoupon;

    /**
     * The coupon starts null and stays null until a redeem passes every check.
     */
    public CouponsDialog(Context context, Cassiere cassiere, String fidelity, double totalVendita, boolean isLasagnaPromo) {
        super(context);
        this.cassiere = cassiere;
        this.fidelity = fidelity;
        this.totaleVendita = totalVendita;
        this.dbHandler = DBHandler.getInstance(context);
        this.coupon = null;
        this.isLasagnaPromo = isLasagnaPromo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_coupons);
        // The promo info panel is shown only in promo mode, which also replaces the title.
        if (!isLasagnaPromo)
            llInfoLM.setVisibility(View.GONE);
        else
            textViewTitle.setText(R.string.promoLasagna);
        //Visibilità pulsanti
        if (!cassiere.getVerificaCoupons())
            btVerifica.setVisibility(View.GONE);
        // Verify and apply are each shown only when the cashier has the matching permission.
        if (!cassiere.getUsoCoupons())
            btApplica.setVisibility(View.GONE);
        // One click handler serves all three buttons and dispatches on view id. The code is
        // trimmed and upper-cased first, so " ab12 " is sent as "AB12". An empty code only shows a
        // warning, and the return leaves the lambda without starting a worker.
        View.OnClickListener oclOperazioniEvent = view -> {
            String couponRead = couponReader.getText().toString().trim().toUpperCase();
            switch (view.getId()) {
                case R.id.btVerifica -> {
                    if (StringUtils.isEmpty(couponRead)) {
                        MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.errorinsertCodCoupon);
                        return;
                    }
                    new AsyncInfoWorker(getMContext(), couponRead).execute();
                }
                case R.id.btUtilizza -> {
                    if (StringUtils.isEmpty(couponRead)) {
                        MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.errorinsertCodCoupon);
                        return;
                    }
                    new AsyncValidateWorker(getMContext(), couponRead).execute();
                }
                // Closing clears jCoupon so the caller sees no promo result.
                case R.id.close -> {
                    jCoupon = null;
                    dismiss();
                }
            }
        };
        // Enter fires the single available action only when exactly one of the two permissions is
        // set; with both or neither, Enter does nothing. Returning false leaves the key event
        // unconsumed.
        couponReader.setOnKeyListener((view, i, keyEvent) -> {
            // 66 is KeyEvent.KEYCODE_ENTER; checking ACTION_DOWN keeps the matching up event from
            // firing the action a second time.
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == 66) {
                if (!cassiere.getVerificaCoupons() && cassiere.getUsoCoupons())
                    btApplica.performClick();
                if (cassiere.getVerificaCoupons() && !cassiere.getUsoCoupons())
                    btVerifica.performClick();
            }
            return false;
        });
        //Configurazione dei pulsanti
        btClose.setOnClickListener(oclOperazioniEvent);
        btApplica.setOnClickListener(oclOperazioniEvent);
        btVerifica.setOnClickListener(oclOperazioniEvent);
        // 200 ms after creation, the field is cleared and focused so scanned input lands in it.
        couponReader.postDelayed(this::barcodeRequestFocus, 200);
        // This runs after the permission checks, so in promo mode verify stays hidden whatever the
        // cashier's permissions are.
        if (isLasagnaPromo) {
            btVerifica.setVisibility(View.GONE);
        }
    }

    @Override
    protected void bindView() {
        // The apply button is bound to the btUtilizza id, which is the id the click handler
        // matches for redeem.
        btApplica = findViewById(R.id.btUtilizza);
        btVerifica = findViewById(R.id.btVerifica);
        btClose = findViewById(R.id.close);
        couponReader = findViewById(R.id.coupons);
        textViewTitle = findViewById(R.id.textViewTitle);
        llInfoLM = findViewById(R.id.llInfoLM);
    }

    /**
     * The field is emptied before focusing so a new scan does not append to old text.
     */
    private void barcodeRequestFocus() {
        couponReader.setText("");
        couponReader.requestFocus();
    }

    public JSONObject getjCoupon() {
        return jCoupon;
    }

    /**
     * Runs the local checks in a fixed order. The first one that fails shows its message, sets
     * coupon to null and returns false. The order is: a fidelity-only coupon with no card, a
     * minimum spend above the sale total, a fixed-value coupon (use type 2) worth more than the
     * total, then a local database record of prior use judged from the code, its one-time type and
     * the card.
     */
    private boolean couponUtilizzabile() {
        //Controllo fidelizzazione
        if (coupon.getFidelizzati() != 0 && StringUtils.isEmpty(fidelity)) {
            MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.couponOnlyWithFidelity);
            coupon = null;
            return false;
        } //Controllo spesa minima
        else if (coupon.getSpesaMinima() > totaleVendita) {
            // For example, a minimum of 20.00 against a 15.00 sale lands here; the message shows
            // the minimum and the currency symbol.
            MessageController.generateMessage(getMContext(), DialogType.WARNING, getString(R.string.couponTotalMinusVend, Utils.decimalFormat(coupon.getSpesaMinima()), DigitUtils.currencySymbol()));
            coupon = null;
            return false;
        }//Controllo valore coupon (sconto a valore)
        else if (coupon.getUseType() == 2 && coupon.getValore() > totaleVendita) {
            // Only use type 2 is checked against the total: a 10.00 coupon fails on an 8.00 sale,
            // while other use types skip this check.
            MessageController.generateMessage(getMContext(), DialogType.WARNING, getString(R.string.couponValoreOverTotal, Utils.decimalFormat(coupon.getValore()), DigitUtils.currencySymbol()));
            coupon = null;
            return false;
        } //Controllo mobiPOS per l'utilizzo locale del coupon (coupon monouso e usato in precedenza)
        else if (dbHandler.verifyCouponInLocale(coupon.getCoupon(), coupon.getOneTimeType(), fidelity)) {
            // The local database reports the code as already used, so the coupon is refused even
            // though the server said it was valid.
            MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.couponAlreadyUsed);
            coupon = null;
            return false;
        }
        return true;
    }

    /**
     * Normal-path result; non-null after dismissal only when validation and all local checks
     * passed.
     */
    public Coupon getCoupon() {
        return coupon;
    }

    /**
     * Funzione che genera parametri per una richiesta alla piattaforma LasagnaMarketing
     *
     * @param ao         ActivationObject relativo al punto vendita
     * @param couponCode Codice del coupon
     */
    private JSONObject createParamLasagnaMarketing(ActivationObject ao, String couponCode) throws JSONException {
        // Sends the store id as a string, the activation's database name as authCode, and the
        // code; it carries no cashier or card.
        JSONObject jCoupon = new JSONObject();
        jCoupon.put("idPuntoVendita", String.valueOf(ao.getIdPuntoVendita()));
        jCoupon.put("authCode", ao.getDbName());
        jCoupon.put("codiceCoupon", couponCode);
        return jCoupon;
    }

    /**
     * Used by both check and validate. It adds the cashier id, and adds the card number only when
     * one is present, so an empty card omits the key entirely.
     */
    private JSONObject createParamMobiPOS(ActivationObject ao, String couponCode) throws JSONException {
        JSONObject jCoupon = new JSONObject();
        jCoupon.put("idPuntoVendita", String.valueOf(ao.getIdPuntoVendita()));
        jCoupon.put("authCode", ao.getDbName());
        jCoupon.put("codiceCoupon", couponCode);
        jCoupon.put("idCassiere", String.valueOf(cassiere.getId()));
        if (!StringUtils.isEmpty(fidelity)) {
            jCoupon.put("fidelityCard", fidelity);
        }
        return jCoupon;
    }

    /**
     * Operazioni asincrone per la verifica del coupon prima della conferma dell'operazione
     */
    private class AsyncValidateWorker extends AsyncTask<Void, Void, HttpResponse> {
        private final String couponRead;
        private final Context mContext;
        private CustomProgressDialog progress;

        /**
         * A new worker is built on every press with the code read at that moment, since an
         * AsyncTask can execute only once.
         */
        public AsyncValidateWorker(Context mContext, String couponRead) {
            this.couponRead = couponRead;
            this.mContext = mContext;
        }

        @Override
        protected void onPreExecute() {
            progress = new CustomProgressDialog(mContext, R.string.waiting, R.string.loadingCheckCoupon);
            progress.show();
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            if (progress != null && progress.isShowing())
                progress.dismiss();
            // The field is cleared for the next scan, whatever the outcome.
            couponReader.setText("");
            try {
                // A null response, which doInBackground returns after an exception, makes this
                // call throw; the catch below turns that into the generic error message.
                int httpStatus = response.getHttpCode();
                switch (httpStatus) {
                    // Status 200, 201 and 202 all count as success; 500, -3 and every other code
                    // each get their own message.
                    case 200, 201, 202 -> {
                        JSONObject jsObject = response.getJsonObject();
                        if (isLasagnaPromo) {
                            if (jsObject.has("data")) {
                                // The marketing dialog receives the server data and the apply
                                // button and performs the apply step itself; this dialog only
                                // waits for it to close.
                                InfoLasagnaMarketingCouponDialog marketingCouponDialog = new InfoLasagnaMarketingCouponDialog(
                                        jsObject.getJSONObject("data"),
                                        cassiere,
                                        mContext,
                                        btApplica
                                );
                                // jCoupon is reset first and filled with the data only when the
                                // promo was applied without error. This dialog closes in both
                                // cases, so the caller tells success by jCoupon being non-null.
                                marketingCouponDialog.setOnDismissListener(dialog -> {
                                    try {
                                        jCoupon = null;
                                        if (!marketingCouponDialog.isErrorDuringApplyPromo()) {
                                            jCoupon = jsObject.getJSONObject("data");
                                            MainLogger.getInstance(mContext).writeLog(cassiere, "Utilizzo Lasagna Marketing Promo -> OK -> data : " + jCoupon.toString());
                                        }
                                        dismiss();
                                    } catch (JSONException e) {
                                        MainLogger.getInstance(mContext).writeLog(cassiere, "Utilizzo Lasagna Marketing Promo -> KO -> Exception : " + e.getMessage());
                                        MessageController.generateMessage(mContext, DialogType.ERROR, "Exception " + e.getMessage());
                                    }
                                });
                                marketingCouponDialog.show();
                            } else {
                                // With no data object, the server's message is logged and shown,
                                // and the dialog stays open for another code.
                                MainLogger.getInstance(mContext).writeLog(cassiere, "Utilizzo Lasagna Marketing Promo -> KO -> Message : " + jsObject.getString("message"));
                                MessageController.generateMessage(mContext, DialogType.INFO, jsObject.getString("message"));
                            }
                        } else if (jsObject.getBoolean("valid")) {
                            // A valid response carries the coupon details under "coupon", and they
                            // are paired with the code that was sent.
                            coupon = new Coupon(couponRead, jsObject.getJSONObject("coupon"));
                            // Success dismisses with jCoupon null, so the result is read from
                            // getCoupon. A failed check has already shown its message and leaves
                            // the dialog open.
                            if (couponUtilizzabile()) {
                                jCoupon = null;
                                dismiss();
                            }
                        } else {
                            MessageController.generateMessage(mContext, DialogType.INFO, jsObject.getString("message"));
                        }
                    }
                    case 500 -> MessageController.generateMessage(mContext, DialogType.ERROR, R.string.errorServer);
                    // doInBackground returns -3 for no connectivity or no token.
                    case -3 -> MessageController.generateMessage(mContext, DialogType.ERROR, R.string.checkConnectionFiscal);
                    default -> MessageController.generateMessage(mContext, DialogType.ERROR, R.string.noAuth);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.errorException);
            }
        }

        @Override
        protected HttpResponse doInBackground(Void... voids) {
            try {
                // Missing connectivity is reported as -3 without attempting the request.
                if (!Utils.checkConnectivity(mContext))
                    return new HttpResponse(-3, "No internet");
                ActivationObject ao = MobiPOSApplication.getAo(mContext);
                // A token is fetched from the activation's endpoint for every request and sent as
                // the X-Token header; with no token, no request is made.
                String token = MobiAPIController.getToken(ao.getWSEndpoint());
                if (token != null) {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("X-Token", token);
                    // Promo mode selects both the marketing validate path and its smaller
                    // parameter set; otherwise the normal validate path receives the cashier and
                    // the card.
                    return HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + (isLasagnaPromo ? "/ws/punto-cassa-api.php/lasagna-marketing/coupons/validate" : "/ws/punto-cassa-api.php/coupons/validate"), isLasagnaPromo ? createParamLasagnaMarketing(ao, couponRead) : createParamMobiPOS(ao, couponRead), headers);
                } else {
                    return new HttpResponse(-3, "Nessun token");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Operazioni asincrone per ottenere le informazioni del coupon
     */
    private class AsyncInfoWorker extends AsyncTask<Void, Void, HttpResponse> {
        private final String couponRead;
        private final Context mContext;
        private CustomProgressDialog progress;

        public AsyncInfoWorker(Context mContext, String couponRead) {
            this.couponRead = couponRead;
            this.mContext = mContext;
        }

        @Override
        protected void onPreExecute() {
            progress = new CustomProgressDialog(mContext, R.string.waiting, R.string.loadingInfoCoupon);
            progress.show();
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            if (progress != null && progress.isShowing())
                progress.dismiss();
            couponReader.setText("");
            try {
                int httpStatus = response.getHttpCode();
                switch (httpStatus) {
                    case 200, 201, 202 -> {
                        JSONObject jsObject = response.getJsonObject();
                        // This Coupon only feeds the info dialog; the dismiss listener sets it to
                        // null, so a later redeem rebuilds it from the validate response.
                        coupon = new Coupon(couponRead, jsObject.getJSONObject("coupon"));
                        InfoCouponDialog infoCouponDialog = new InfoCouponDialog(mContext, cassiere, jsObject.getJSONObject("coupon"), coupon, fidelity);
                        infoCouponDialog.setOnDismissListener(dialog -> {
                            coupon = null;
                            // Using the coupon puts the code back in the field, which was just
                            // cleared, and clicks apply, so the redeem goes through the same
                            // checks as a manual apply.
                            if (infoCouponDialog.isUtilizza()) {
                                couponReader.setText(couponRead);
                                btApplica.performClick();
                            }
                        });
                        infoCouponDialog.show();
                    }
                    case 500 -> MessageController.generateMessage(mContext, DialogType.ERROR, R.string.errorServer);
                    // Here a 404 gets its own not-valid warning rather than the default message.
                    case 404 -> MessageController.generateMessage(mContext, DialogType.WARNING, R.string.couponNotValid);
                    case -3 -> MessageController.generateMessage(mContext, DialogType.ERROR, R.string.checkConnectionFiscal);
                    default -> MessageController.generateMessage(mContext, DialogType.ERROR, R.string.noAuth);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.errorException);
            }
        }

        @Override
        protected HttpResponse doInBackground(Void... voids) {
            try {
                if (!Utils.checkConnectivity(mContext))
                    return new HttpResponse(-3, "No internet");
                ActivationObject ao = MobiPOSApplication.getAo(mContext);
                String token = MobiAPIController.getToken(ao.getWSEndpoint());
                if (token != null) {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("X-Token", token);
                    return HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/coupons/check", createParamMobiPOS(ao, couponRead), headers);
                } else {
                    // A missing token returns -1 here, not -3, so it reaches the default branch
                    // and shows the not-authorised message instead of the connection one.
                    return new HttpResponse(-1, "No Token");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
