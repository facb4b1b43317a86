/*
 * Reads a QR code that a keyboard-emulating scanner types into a text field, and parses it as
 * JSON. The result is available from getJsonObject after the dialog closes, and it is null after
 * Close or a failed parse. Each key press resets the idle counter timeOut and starts the watcher
 * thread. Enter, or the watcher after ten idle five-second ticks, calls completeRead. completeRead
 * parses the text and closes on success, or warns and resets the field on failure, and each time
 * it swaps in a new watcher thread because a Thread can be started only once.
 */
package it.brasabex.mobipos.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.products.Barcode;

import org.json.JSONObject;

public class QRCodeAgenziaEntrateDialog extends BasicDialog {
    private EditText txtReader;
    private LinearLayout linearLayout;
    private ImageButton close;
    /**
     * Shared by the UI thread and the watcher. It counts idle five-second ticks, is reset to 0 by
     * each key press, and is set to 100 to stop the watcher without letting it call completeRead.
     */
    private volatile int timeOut;
    private Thread checkEnter;
    private final Barcode barcode;
    private JSONObject jsonObject;

    public QRCodeAgenziaEntrateDialog(Context context) {
        super(context);
        this.barcode = new Barcode("");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_qrcode_ae);
        this.linearLayout.setVisibility(View.GONE);
        this.close.setOnClickListener(view -> {
            // The value 100 ends the watcher loop and fails its "< 100" check, and the interrupt
            // cuts its sleep short. The result is cleared so the caller sees a cancelled read.
            synchronized (QRCodeAgenziaEntrateDialog.this) { timeOut = 100; }
            checkEnter.interrupt();
            jsonObject = null;
            dismiss();
        });
        checkEnter = new Thread(new ChecEnterRun());
        txtReader.setOnKeyListener((view, keyCode, event) -> {
            try {
                // Only key-down events without Ctrl are handled. Returning false lets the EditText
                // still insert the character, and completeRead later reads the text from the
                // field.
                if (event.getAction() == KeyEvent.ACTION_DOWN && !event.isCtrlPressed()) {
                    if (keyCode != KeyEvent.KEYCODE_ENTER) {
                        synchronized (QRCodeAgenziaEntrateDialog.this) { timeOut = 0; }
                        // completeRead installs a fresh thread after every read, so this normally
                        // starts an unstarted thread on the first key of each scan.
                        if (!checkEnter.isAlive())
                            checkEnter.start();
                        linearLayout.setVisibility(View.VISIBLE);
                        barcode.getKeyCodes().add(keyCode);
                        // barcode keeps its own copy of the key codes and characters, but parsing
                        // uses the EditText's text.
                        barcode.setBarcode(this.barcode.getBarcode() + ((char) event.getUnicodeChar()));
                    } else {
                        completeRead();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        });
        // Focus is requested after a 200 ms delay, and the soft keyboard is hidden because input
        // comes from the scanner.
        txtReader.postDelayed(this::barcodeRequestFocus, 200);
        InputMethodManager imm = (InputMethodManager) this.getMContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.txtReader.getWindowToken(), 0);
    }

    @Override
    protected void bindView() {
        this.linearLayout = findViewById(R.id.showProgress);
        this.close = findViewById(R.id.cancel);
        this.txtReader = findViewById(R.id.qrtxt);
    }

    private void completeRead() {
        try {
            // Stops the watcher and keeps it from firing a second completeRead.
            synchronized (this) { timeOut = 100; }
            MainLogger.getInstance(this.getMContext()).writeLog("Letto QRCODE AE : " + txtReader.getText().toString());
            // Empty text leaves the dialog open with nothing parsed.
            if (!txtReader.getText().toString().isEmpty()) {
                this.linearLayout.setVisibility(View.GONE);
                // Text that is not a JSON object throws here and takes the catch path, so the
                // dialog stays open.
                this.jsonObject = new JSONObject(txtReader.getText().toString());
                this.dismiss();
            }
        } catch (Exception e) {
            this.linearLayout.setVisibility(View.GONE);
            MainLogger.getInstance(this.getMContext()).writeLog("QR CODE AE - " + e.getMessage());
            // Confirming the warning clears the field and refocuses it for the next scan.
            MessageController.generateMessage(QRCodeAgenziaEntrateDialog.this.getMContext(), DialogType.WARNING, R.string.formatNotrecognized, view ->
                    QRCodeAgenziaEntrateDialog.this.barcodeRequestFocus());
        } finally {
            // Runs on every path because a started Thread cannot be started again.
            this.checkEnter.interrupt();
            checkEnter = new Thread(new ChecEnterRun());
        }
    }

    private void barcodeRequestFocus() {
        this.txtReader.setText("");
        // TYPE_NULL keeps the soft keyboard from opening, while hardware key events from the
        // scanner still reach the key listener.
        this.txtReader.setInputType(InputType.TYPE_NULL);
        this.txtReader.requestFocus();
        this.barcode.setBarcode("");
    }

    public JSONObject getJsonObject() {
        return this.jsonObject;
    }

    private class ChecEnterRun implements Runnable {
        @Override
        public void run() {
            // For example, with no key for 50 seconds the counter goes 1, 2 and so on up to 10,
            // the loop ends, and completeRead runs. A key press in between sets it back to 0 and
            // the counting starts over. An interrupt is swallowed, so the loop ends only through
            // the counter.
            while (timeOut < 10) {
                try {
                    Thread.sleep(5000);
                    synchronized (QRCodeAgenziaEntrateDialog.this) { timeOut++; }
                } catch (InterruptedException ignored) {

                }
            }
            // Only an idle timeout reaches this call, since 100 marks a stop. It runs on the UI
            // thread because completeRead touches views, and the cast requires the dialog's
            // context to be an Activity.
            if (timeOut < 100)
                ((Activity) getMContext()).runOnUiThread(QRCodeAgenziaEntrateDialog.this::completeRead);
        }
    }
}
