/*
 * Shows the SumUp card readers linked to the point of sale's SumUp configuration as a four-column
 * grid of cards, and lets the user pair a new reader or unpair a listed one. Each network call
 * runs in a worker on AsyncTask.THREAD_POOL_EXECUTOR and reports back through a handler. A
 * successful pair or unpair calls getDevicesListSumUp, which replaces jDevicesSumUp and rebuilds
 * the grid with creaCardDevicesSumUp. onCreate starts the first load by clicking the refresh
 * button in code, so the first load and manual refreshes share one path.
 */
package it.brasabex.mobipos.dialogs.admin;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brasabex.eletronicpayment.sumup.interfaces.SumupDeviceActionHandler;
import it.brasabex.eletronicpayment.sumup.interfaces.SumupDevicesListHandler;
import it.brasabex.eletronicpayment.sumup.models.SumupDevice;
import it.brasabex.eletronicpayment.sumup.workers.SumupPairUnpairDeviceWorker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.UIController;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomOperationDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.workers.sumup.SumupDevicesListWorker;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class SumupDialog extends BasicDialog {

    private GridLayout gridDispositiviSumup;
    /**
     * Holds the "items" array of the latest successful list response; it is replaced on each HTTP
     * 200 and read only by creaCardDevicesSumUp.
     */
    private JSONArray jDevicesSumUp;
    private ImageButton btAggiornaDispositiviSumup, btClose, btPairSumUp;
    private TextView txtMessageDispositiviSumup;
    /**
     * Fetched once from the application in the constructor; its SumUp configuration is passed to
     * both the list worker and the pair/unpair worker.
     */
    private final PuntoCassa puntoCassa;

    public SumupDialog(Context context) {
        super(context);
        puntoCassa = MobiPOSApplication.getPc(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_sumup_devices);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // These calls use the views assigned in bindView, so those must be set by the time
        // super.onCreate returns or they throw NullPointerException. The timeout message starts
        // hidden and is shown only when the list request returns HTTP 504.
        txtMessageDispositiviSumup.setVisibility(View.GONE);
        btAggiornaDispositiviSumup.setOnClickListener(clickListener);
        btPairSumUp.setOnClickListener(clickListener);
        btClose.setOnClickListener(clickListener);
        // Posting the click queues it until the view is attached, then loads the list through the
        // same listener path as a manual refresh.
        btAggiornaDispositiviSumup.post(()->btAggiornaDispositiviSumup.performClick());
    }

    @Override
    public void bindView() {
        btPairSumUp = findViewById(R.id.btPairSumUp);
        btAggiornaDispositiviSumup = findViewById(R.id.btAggiornaDispositiviSumup);
        txtMessageDispositiviSumup = findViewById(R.id.txtMessageDispositiviSumup);
        btClose = findViewById(R.id.close);
        gridDispositiviSumup = findViewById(R.id.gridDispositiviSumup);
    }

    final View.OnClickListener clickListener = v -> {
        switch (v.getId()) {
            case R.id.btAggiornaDispositiviSumup:
                getDevicesListSumUp();
                break;
            case R.id.btPairSumUp:
                // Both inputs are created fresh on every tap, so a reopened pairing dialog starts
                // empty; the code field capitalizes every character and the name field capitalizes
                // each word.
                final EditText codeEdit = new EditText(getContext());
                codeEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                final EditText nameEdit = new EditText(getContext());
                nameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                final CustomOperationDialog dialog = new CustomOperationDialog(getContext(), "Associa nuovo dispositivo", "Digita il pairing code per associare il nuovo dispositivo:", "Associa", null, v2 -> {
                    // The name is checked before the code, so when both are blank only the name
                    // warning appears and nothing is sent; isBlank also rejects whitespace-only
                    // input such as "   ".
                    if (nameEdit.getText().toString().isEmpty() || StringUtils.isBlank(nameEdit.getText().toString())) {
                        MessageController.generateMessage(getMContext(), DialogType.WARNING, "Digitare un nome dispositivo valido!");
                        return;
                    }
                    if (codeEdit.getText().toString().isEmpty() || StringUtils.isBlank(codeEdit.getText().toString())) {
                        MessageController.generateMessage(getMContext(), DialogType.WARNING, "Digitare un pairing code valido!");
                        return;
                    }
                    // Both values are trimmed before they are sent, and action 0 selects pairing
                    // in pairUnpairSumupDevice.
                    final SumupDevice device = new SumupDevice();
                    device.setName(nameEdit.getText().toString().trim());
                    device.setPairingCode(codeEdit.getText().toString().trim());
                    // 0 = pair
                    pairUnpairSumupDevice(device, 0);
                });
                final LinearLayout mainLayout = new LinearLayout(getContext());
                mainLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                mainLayout.setOrientation(LinearLayout.VERTICAL);
                final TextView countertxt = new TextView(getContext());
                countertxt.setTextColor(Color.BLACK);

                final TextView lbName = new TextView(getContext());
                lbName.setTextColor(Color.BLACK);
                lbName.setText("Nome dispositivo");
                mainLayout.addView(lbName);
                mainLayout.addView(nameEdit);

                final TextView lb = new TextView(getContext());
                lb.setText("Pairing Code");
                lb.setTextColor(Color.BLACK);
                mainLayout.addView(lb);
                mainLayout.addView(codeEdit);

                final TextView countdownlb = new TextView(getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                countdownlb.setLayoutParams(params);
                countdownlb.setGravity(Gravity.CENTER_HORIZONTAL);
                countdownlb.setText("Tempo rimanente per l'associazione");
                countdownlb.setTextColor(Color.BLACK);
                mainLayout.addView(countdownlb);

                countertxt.setLayoutParams(params);
                countertxt.setGravity(Gravity.CENTER_HORIZONTAL);
                mainLayout.addView(countertxt);
                // Runs for 5 * 60 * 1000 = 300,000 ms and ticks every 60,000 ms.
                final CountDownTimer timer = new CountDownTimer(5 * 60 * 1000, 60 * 1000) {

                    @Override
                    public void onTick(long milli) {
                        // Integer division truncates, so 299,000 ms left shows "4 minuti" and
                        // 59,000 ms shows "0 minuti".
                        countertxt.setText((milli / 60000) + " minuti");
                    }

                    @Override
                    public void onFinish() {
                        // The message button calls the timer's own start(), which restarts the
                        // full five-minute countdown while the pairing dialog stays open.
                        MessageController.generateMessage(getMContext(), DialogType.INFO, "Associazione non eseguita. Riprovare.", buttonView -> start());
                    }
                };
                dialog.setView(mainLayout);
                // Starting on show and cancelling on dismiss ties the countdown to the dialog's
                // visibility, so no ticks or expiry message arrive after it closes.
                dialog.setOnShowListener(dialog1 -> timer.start());
                dialog.setOnDismissListener(dialog2 -> timer.cancel());
                dialog.show();
                break;
            case R.id.close:
                dismiss();
        }
    };

    // action: 0 = pair, 1 = unpair
    private void pairUnpairSumupDevice(SumupDevice device, int action) {
        // Here the action value only picks the success text, and it is also passed to the worker
        // with the device; action 1 adds a reminder to remove the reader from the SumUp settings.
        // An error shows the HTTP code and message and leaves the list unchanged.
        new SumupPairUnpairDeviceWorker(new SumupDeviceActionHandler() {
            @Override
            public void complete(HttpResponse response) {
                MessageController.generateMessage(getMContext(), false, DialogType.SUCCESS, "Dispositivo " + (action == 0 ? " associato " : " disassociato ") + " correttamente!" + (action == 1 ? "\nRicordati di disconnettere il dispositivo dalle configurazioni sumup" : ""), null);
                // Reloads the list so the grid shows the result of the pair or unpair just done.
                getDevicesListSumUp();
            }

            @Override
            public void error(HttpResponse response) {
                MessageController.generateMessage(getMContext(), false, DialogType.ERROR, "Code >> " + response.getHttpCode() + " | Message >> " + response.getMessage(), null);
            }
        }, puntoCassa.getSumupConfiguration(), device, action, MainLogger.getInstance(getContext())).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void getDevicesListSumUp() {
        new SumupDevicesListWorker(getContext(), new SumupDevicesListHandler() {
            @Override
            public void complete(HttpResponse response) {
                // Only HTTP 200 is handled; any other code that reaches complete leaves the grid
                // and the message untouched and shows nothing.
                if (response.getHttpCode() == HttpURLConnection.HTTP_OK) {
                    try {
                        jDevicesSumUp = response.getJsonObject().getJSONArray("items");
                        txtMessageDispositiviSumup.setVisibility(View.GONE);
                        creaCardDevicesSumUp();
                    } catch (Exception e) {
                        // Catches a missing "items" array and any JSON error raised while building
                        // cards; cards added before the failure stay in the grid.
                        MessageController.generateMessage(getMContext(), false, DialogType.ERROR, "Exception " + e.getMessage(), null);
                    }
                }
            }

            @Override
            public void error(HttpResponse response) {
                // A later successful load hides the message again after a timeout.
                if (response.getHttpCode() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT)
                    txtMessageDispositiviSumup.setVisibility(View.VISIBLE);
                MessageController.generateMessage(getMContext(), false, DialogType.ERROR, "Code >> " + response.getHttpCode() + " | Message >> " + response.getMessage(), null);
            }
        }, puntoCassa.getSumupConfiguration()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Clears the grid first so repeated loads do not stack duplicate cards; an empty array leaves
     * an empty grid.
     */
    private void creaCardDevicesSumUp() throws Exception {
        gridDispositiviSumup.removeAllViews();
        gridDispositiviSumup.setColumnCount(4);
        for (int i = 0; i < jDevicesSumUp.length(); i++) {
            // Inflating with attachToRoot false applies the grid's layout params without adding
            // the view; the card is added explicitly at the end of each iteration.
            View cardDeviceSumUp = getLayoutInflater().inflate(R.layout.item_sumup_device, gridDispositiviSumup, false);
            final ImageView imgUnpairDevice = cardDeviceSumUp.findViewById(R.id.unpairDevice);
            // The device JSON is stored on the unpair icon so the click handler can rebuild a
            // SumupDevice from it with SumupDevice.fromJson.
            imgUnpairDevice.setTag(jDevicesSumUp.getJSONObject(i));
            imgUnpairDevice.setOnClickListener(v -> {
                // instanceof is also false for null, so a card without a device object ignores the
                // click.
                if (imgUnpairDevice.getTag() != null && imgUnpairDevice.getTag() instanceof JSONObject) {
                    final ConfirmDialog confirmDialog = new ConfirmDialog(getMContext());
                    confirmDialog.setTitle(R.string.warning);
                    confirmDialog.setSubtitle("Proseguendo, il dispositivo verrà disassociato dal tuo account.\nProseguire ?");
                    confirmDialog.setPositiveButton(R.string.yesnext, v2 -> {
                        try {
                            // 1 = unpair
                            pairUnpairSumupDevice(SumupDevice.fromJson((JSONObject) imgUnpairDevice.getTag()), 1);
                        } catch (Exception e) {
                            MessageController.generateMessage(getMContext(), false, DialogType.WARNING, "Si è verificato un errore " + e.getMessage(), null);
                        }
                    });
                    confirmDialog.setNegativeButton(R.string.cancel, null);
                    confirmDialog.show();
                }
            });
            TextView lbTitolo = cardDeviceSumUp.findViewById(R.id.titolo);
            TextView lbStatus = cardDeviceSumUp.findViewById(R.id.status);
            // getString throws if "name" or "status" is missing, which stops the loop and hands
            // the exception to the catch in getDevicesListSumUp. The raw status is mapped both to
            // display text and to a color resource.
            lbTitolo.setText(jDevicesSumUp.getJSONObject(i).getString("name"));
            lbStatus.setText(SumupDevice.getStatus(jDevicesSumUp.getJSONObject(i).getString("status")));
            lbStatus.setTextColor(getContext().getResources().getColor(UIController.getSumUpDeviceStatusColor(jDevicesSumUp.getJSONObject(i).getString("status"))));
            gridDispositiviSumup.addView(cardDeviceSumUp);
        }
    }

}
