/*
 * Shows a full-screen panel with today's date, a live clock, the sale point and till descriptions,
 * and a QR code that is rebuilt every ten seconds. A Handler-driven Runnable ticks once a second
 * to refresh the clock and count down from 10 to 1. When the countdown runs out, a new QR code is
 * generated. Each code carries a JSON payload with a UTC expiry ten seconds ahead, so a code is
 * replaced at about the moment it expires. onStart and onStop restart and halt the tick chain so
 * that it runs only while the dialog is started.
 */
package it.brasabex.mobipos.dialogs.today;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.BarcodeController;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class TodayRilevatoreDialog extends BasicDialog {

    /**
     * Seconds left before the QR code is regenerated; shown in txtClock and kept in step with the
     * ten-second expiry written into each payload.
     */
    private int counter = 10;
    private TextView txtDate, txtTime, txtClock, txtPuntoVendita, txtPuntoCassa;
    private ImageView qrcode;
    private ImageButton closeButton;

    private final PuntoVendita pv;
    private final PuntoCassa pc;
    private final ActivationObject ao;

    private Handler h;
    private Runnable r;

    public TodayRilevatoreDialog(Context context) {
        super(context);
        pv = MobiPOSApplication.getPv(context);
        pc = MobiPOSApplication.getPc(context);
        ao = MobiPOSApplication.getAo(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_today_rilevatore);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Day offset 0 means today's date, formatted in the device locale as weekday plus
        // day/month.
        txtDate.setText(new SimpleDateFormat("EEEE dd/MM", Locale.getDefault()).format(DateController.todayAppendsDay(0)));
        txtPuntoVendita.setText(pv.getDescrizione());
        txtPuntoCassa.setText(pc.getDescrizione());

        closeButton.setOnClickListener(view -> dismiss());

        // Ticks every second: updates the clock and the QR code countdown
        h = new Handler();
        // Each run re-posts itself one second later, forming a chain that lasts until
        // removeCallbacks is called.
        r = new Runnable() {
            @Override
            public void run() {
                updateTime();
                updateCounterAndRefreshQrCode();
                h.postDelayed(this, 1000);
            }
        };
        h.post(r);

        // Runs synchronously before the first posted tick executes, so a code is on screen from
        // the start.
        generateQrCode();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Removing before posting keeps exactly one chain alive; onCreate has already posted r
        // before the first onStart, and two chains would make the countdown run twice as fast.
        if (h != null && r != null) {
            h.removeCallbacks(r);
            h.post(r);
        }
    }

    @Override
    protected void onStop() {
        if (h != null && r != null) {
            h.removeCallbacks(r);
        }
        super.onStop();
    }

    @Override
    public void bindView() {
        txtDate = findViewById(R.id.txtData);
        txtTime = findViewById(R.id.txtTime);
        txtClock = findViewById(R.id.txtClock);
        qrcode = findViewById(R.id.qrcode);
        txtPuntoVendita = findViewById(R.id.txtPuntoVendita);
        txtPuntoCassa = findViewById(R.id.txtPuntoCassa);
        closeButton = findViewById(R.id.close);
    }

    /**
     * Shows the counter and then decrements it. From 10, ticks show 10, 9, …, 1, leaving counter
     * at 0. The eleventh tick resets it to 10, regenerates the code and shows 10 again, so each
     * code stays up for ten ticks.
     */
    private void updateCounterAndRefreshQrCode() {
        if(counter == 0){
            counter = 10;
            generateQrCode();
        }
        txtClock.setText(String.valueOf(counter));
        counter--;
    }

    private void generateQrCode() {
        try {
            JSONObject object = new JSONObject();
            // Expiry is now plus 10 seconds in UTC; with the X pattern and a UTC zone, the offset
            // prints as Z.
            Calendar expireDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            expireDate.add(Calendar.SECOND, 10);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            object.put("expire", sdf.format(expireDate.getTime()));
            object.put("idAzienda", ao.getClId());
            object.put("idOrigine", ao.getIdPuntoCassa());
            object.put("tipoSorgente", 0);
            Log.i("Today JObject", object.toString());
            BarcodeController bc = new BarcodeController(getMContext());
            // The JSON text is Base64-encoded before being drawn into a 400×400 QR bitmap. Any
            // exception is swallowed, so the previous image simply stays on screen.
            qrcode.setImageBitmap(bc.generateQrCode(Utils.base64Encode(object.toString()), 400, 400));
        } catch (Exception ignored) {
        }
    }

    private void updateTime() {
        txtTime.setText(DateController.internTime());
    }
}
