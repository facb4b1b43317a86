/*
 * A dialog for adding or editing one product line of a warehouse movement. The code fills the
 * fields from the given ProdottoMovimentoMagazzino and keeps the total field equal to quantity
 * times price while the user types. Apply writes quantity, price and total back into that same
 * object, and close sets it to null. For products sold by weight, when the point of sale's scale
 * mode is 2, a background task reads the weight from a network scale and puts it in the quantity
 * field. The caller reads the outcome through getProdottoMovimentoMagazzino once the dialog is
 * dismissed.
 */
package it.brasabex.mobipos.dialogs.magazzino;

import static java.math.BigDecimal.ROUND_HALF_UP;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.magazzino.ProdottoMovimentoMagazzino;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * The views are looked up in bindView and used directly in onCreate, so they must be bound before
 * any listener or setter below runs.
 */
public class NewOrEditProductMovimentoMagazzinoDialog extends BasicDialog {

    /**
     * Not final because close sets it to null; callers must treat null as "cancelled" and anything
     * else as the edited line.
     */
    private ProdottoMovimentoMagazzino prodottoMovimentoMagazzino;
    private final boolean isEditMode;
    private final boolean showPrezzi;
    private final PuntoCassa pc;

    private ImageButton close, bilancia;
    private ImageButton apply;
    private TextView title;
    private LinearLayout llPrezzi;
    private EditText txtCodiceProdotto, txtDescrizioneProdotto;
    private EditText txtUomProdotto, txtQtyProdotto;
    private EditText txtPrezzoProdotto, txtPrezzoTotaleProdotto;

    /**
     * The product object is edited in place, so the caller's own reference sees the new quantity,
     * price and total after apply.
     */
    public NewOrEditProductMovimentoMagazzinoDialog(Context context, ProdottoMovimentoMagazzino prodottoMovimentoMagazzino, PuntoCassa pc, boolean isEditMode, boolean showPrezzi) {
        super(context);
        this.prodottoMovimentoMagazzino = prodottoMovimentoMagazzino;
        this.isEditMode = isEditMode;
        this.showPrezzi = showPrezzi;
        this.pc = pc;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_product_movimento_magazzino);

        // INVISIBLE rather than GONE, so the price area keeps its space in the layout when prices
        // are hidden.
        llPrezzi.setVisibility(showPrezzi ? View.VISIBLE : View.INVISIBLE);

        title.setText(getString(isEditMode ? R.string.editProduct : R.string.addProduct));
        txtCodiceProdotto.setText(prodottoMovimentoMagazzino.getCodice());
        txtDescrizioneProdotto.setText(prodottoMovimentoMagazzino.getDescrizione());

        txtUomProdotto.setText(prodottoMovimentoMagazzino.getUom());
        txtQtyProdotto.setText(String.valueOf(prodottoMovimentoMagazzino.getQta()));
        txtPrezzoProdotto.setText(Utils.decimalFormat(prodottoMovimentoMagazzino.getPrezzo()));
        txtPrezzoTotaleProdotto.setText(Utils.decimalFormat(prodottoMovimentoMagazzino.getTotale()));

        // Places the cursor after the existing text, so typing appends to the shown value instead
        // of inserting before it.
        txtQtyProdotto.setSelection(txtQtyProdotto.getText().toString().trim().length());
        txtPrezzoProdotto.setSelection(txtPrezzoProdotto.getText().toString().trim().length());

        txtQtyProdotto.requestFocus();
        // Recomputes the total when either editable field loses focus; the text watchers added
        // further down also recompute on every edit.
        txtQtyProdotto.setOnFocusChangeListener((view, b)-> {
            if (!b)
                aggiornaPrezzoTotale();
        });

        txtPrezzoProdotto.setOnFocusChangeListener((view, b)-> {
            if (!b)
                aggiornaPrezzoTotale();
        });
        txtQtyProdotto.setNextFocusDownId(txtPrezzoProdotto.getId());
        txtPrezzoProdotto.setNextFocusDownId(apply.getId());

        // One listener serves all three buttons and switches on the view id, so a new button needs
        // both a case here and a setOnClickListener call.
        View.OnClickListener clickListener = v -> {
            switch (v.getId()) {
                case R.id.close:
                    // Nulling the product before dismissing is how the caller tells a cancel from
                    // an apply.
                    prodottoMovimentoMagazzino = null;
                    dismiss();
                    break;
                case R.id.apply:
                    // Only the quantity is required; an empty price is stored as zero through
                    // zeroIfNullOrEmpty.
                    if (validateInputData()) {
                        prodottoMovimentoMagazzino.setQta(Utils.zeroIfNullOrEmpty(txtQtyProdotto.getText().toString()));
                        prodottoMovimentoMagazzino.setPrezzo(Utils.zeroIfNullOrEmpty(txtPrezzoProdotto.getText().toString()));
                        // The total is recomputed from the fields rather than read from the total
                        // text, so it always matches the stored quantity and price.
                        prodottoMovimentoMagazzino.setTotale(calcolaPrezzoTotale());
                        dismiss();
                    }
                    break;
                case R.id.bilancia:
                    try {
                        // Only scale mode 2 is handled; with any other mode the button does
                        // nothing. A missing network shows bil05 instead of starting the task.
                        if (pc.getCodiciBilancia() == 2) {
                            if (Utils.checkConnectivity(getMContext())) {
                                new BilanciaCheckout02WaageWorker(getMContext()).execute();
                            }else{
                                MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.bil05);
                            }
                        }
                    } catch (Exception e) {
                        // Failures while starting the scale read are only logged; the user sees no
                        // message from this branch.
                        MainLogger.getInstance(getMContext()).writeLog(e.getMessage()+"| "+Arrays.toString(e.getStackTrace()));
                    }
                    break;
            }
        };
        close.setOnClickListener(clickListener);
        apply.setOnClickListener(clickListener);
        bilancia.setOnClickListener(clickListener);

        // The scale button is shown only when the product is sold by weight and the scale mode is
        // 2, matching the check in the click handler.
        bilancia.setVisibility(prodottoMovimentoMagazzino.isaPeso() && pc.getCodiciBilancia() == 2 ? View.VISIBLE : View.GONE);
        txtQtyProdotto.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                aggiornaPrezzoTotale();
            }
        });
        txtPrezzoProdotto.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                aggiornaPrezzoTotale();
            }
        });

    }

    private void aggiornaPrezzoTotale() {
        txtPrezzoTotaleProdotto.setText(Utils.decimalFormat(calcolaPrezzoTotale()));
    }

    /**
     * Multiplies price by quantity (empty text counts as zero) and rounds half up to two decimals,
     * e.g. price 2.5 and quantity 1.25 give 3.125, stored as 3.13.
     */
    private double calcolaPrezzoTotale() {
        return Precision.round(Utils.zeroIfNullOrEmpty(txtPrezzoProdotto.getText().toString()) *
                Utils.zeroIfNullOrEmpty(txtQtyProdotto.getText().toString()),2, ROUND_HALF_UP);
    }

    @Override
    protected void bindView() {
        close = findViewById(R.id.close);
        bilancia = findViewById(R.id.bilancia);
        apply = findViewById(R.id.apply);
        title = findViewById(R.id.t1);
        llPrezzi =findViewById(R.id.llPrezzi);
        txtCodiceProdotto = findViewById(R.id.txtCodiceProdotto);
        txtDescrizioneProdotto = findViewById(R.id.txtDescrizioneProdotto);
        txtUomProdotto = findViewById(R.id.txtUomProdotto);
        txtQtyProdotto = findViewById(R.id.txtQtyProdotto);
        txtPrezzoProdotto = findViewById(R.id.txtPrezzoProdotto);
        txtPrezzoTotaleProdotto = findViewById(R.id.txtPrezzoTotaleProdotto);
    }

    /**
     * Shows a warning whose dismissal puts focus back on the quantity field; returning false keeps
     * the dialog open.
     */
    private boolean validateInputData() {
        if (txtQtyProdotto.getText().toString().trim().isEmpty()) {
            MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.errorBarcodeQta, view -> txtQtyProdotto.requestFocus());
            return false;
        }
        return true;
    }

    public ProdottoMovimentoMagazzino getProdottoMovimentoMagazzino() {
        return prodottoMovimentoMagazzino;
    }


    /**
     * A non-static inner task, so it reads the outer pc, product and text fields directly; it
     * returns a result key that onPostExecute turns into UI updates or messages.
     */
    @SuppressLint("StaticFieldLeak")
    private class BilanciaCheckout02WaageWorker extends AsyncTask<Void, String, String> {
        private final Context mContext;
        private CustomProgressDialog pd;
        /**
         * Set in doInBackground and read in onPostExecute, where on success it holds the payload
         * with the checksum already verified.
         */
        private String receivedString;

        public BilanciaCheckout02WaageWorker(Context mContext) {
            this.mContext = mContext;
            this.receivedString = "";
        }

        /**
         * The progress dialog is created on the UI thread before the background work and is
         * dismissed in onPostExecute.
         */
        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.waage0);
            pd.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            Socket clientSocket = null;
            DataOutputStream out = null;
            BufferedReader inFromServer = null;
            InputStreamReader isr = null;
            try {
                // An optional settling delay, in milliseconds, taken from the point of sale and
                // logged before waiting.
                if (pc.getWaitingTimeBilancia() != 0) {
                    MainLogger.getInstance(mContext).writeLog("WAAGE - TEMPO DI ASSESTAMENTO "+pc.getWaitingTimeBilancia()+" ms");
                    Thread.sleep(pc.getWaitingTimeBilancia());
                }
                clientSocket = new Socket();
                // Both connect and read are limited to 7000 ms; a timeout throws, is caught below
                // and yields "EXCEPTION".
                clientSocket.connect(new InetSocketAddress(pc.getIpBilancia(), pc.getPortaBilancia()), 7000);
                clientSocket.setSoTimeout(7000);

                out = new DataOutputStream(clientSocket.getOutputStream());

                isr = new InputStreamReader(clientSocket.getInputStream());

                inFromServer = new BufferedReader(isr);
                out.write(127);
                out.write(126);
                out.flush();

                // A null line means the stream ended; it becomes "0", which skips the checksum
                // step and is parsed as the weight.
                receivedString = inFromServer.readLine();
                if (receivedString == null)
                    receivedString = "0";
                // Each known scale error code maps to a result key; any other reply is treated as
                // a weight payload.
                if (receivedString.equalsIgnoreCase("E01"))
                    return "COMMAND_NOT_VALID";
                if (receivedString.equalsIgnoreCase("E02"))
                    return "RECORD_LENGHT_NOT_VALID";
                if (receivedString.equalsIgnoreCase("E03"))
                    return "DATA_NOT_VALID";
                if (receivedString.equalsIgnoreCase("E04"))
                    return "ERROR_WEIGHT";
                if (receivedString.equalsIgnoreCase("E05"))
                    return "ERROR_TARA";
                if (receivedString.equalsIgnoreCase("E07"))
                    return "ERROR_WEIGHT_RANGE";
                if (receivedString.equalsIgnoreCase("E08"))
                    return "ERROR_TARA_RANGE";
                if (receivedString.equalsIgnoreCase("E09"))
                    return "BLOCKED_TARA";
                String package_to_elab;
                if (!receivedString.equalsIgnoreCase("0")) {
                    package_to_elab = Utils.substring(receivedString, 5);
                    // The character at index 5 must equal the checksum computed over
                    // package_to_elab. On a match, the ack byte 0x00 is sent and the payload
                    // replaces receivedString. On a mismatch, 0x01 is sent and the task stops with
                    // INVALID_CHECKSUM.
                    if (receivedString.substring(5, 6).equalsIgnoreCase(Utils.waageChecksum(package_to_elab))) {
                        MainLogger.getInstance(mContext).writeLog("WAAGE - CRC OK");
                        out.write(127); out.write(0x00); out.flush();
                        receivedString = package_to_elab;
                    }else{
                        MainLogger.getInstance(mContext).writeLog("WAAGE - CRC CRACKED");
                        out.write(127); out.write(0x01); out.flush();
                        return "INVALID_CHECKSUM";
                    }
                }
                // The price sent to the scale comes from the product object, not from the price
                // field the user may have edited.
                double prezzo = Precision.round(Precision.round(prodottoMovimentoMagazzino.getPrezzo(), 2, ROUND_HALF_UP), 2, ROUND_HALF_UP);
                // Weight is parsed from the converted payload and rounded half up to three
                // decimals; a zero or negative weight skips both writes below.
                double peso = Precision.round(Double.parseDouble(Utils.replaceComma(MobiposController.waageToPeso(receivedString, null))), 3, ROUND_HALF_UP);
                // The description is sent only if the scale has a display enabled; the scale's
                // one-line reply is read and discarded to keep the exchange in step.
                if (pc.getDisplayBilancia() && peso > 0) {
                    out.write(127);
                    out.write(0x69); // i
                    out.writeBytes(prodottoMovimentoMagazzino.getDescrizione()+"\r\n");
                    out.flush();
                    inFromServer.readLine();
                }

                if (peso > 0) {
                    out.write(127);
                    out.write(0x77); // w
                    // Separators are removed and the price is left-padded with zeros to six
                    // characters, e.g. a formatted "12,50" becomes "001250".
                    package_to_elab = StringUtils.leftPad(Utils.decimalFormat(prezzo).replace(",", "").replace(".", ""), 6, "0").trim();
                    out.writeBytes(package_to_elab + "\r\n");
                    out.flush();
                    inFromServer.readLine();
                }
            } catch (Exception e) {
                MainLogger.getInstance(mContext).writeLog("WAAGE EXCEPTION " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
                return "EXCEPTION";
            } finally {
                try {
                    if (inFromServer != null)
                        inFromServer.close();
                    if (isr != null)
                        isr.close();
                    if (out != null)
                        out.close();
                    if (clientSocket != null)
                        clientSocket.close();
                } catch (Exception ignored) {
                }
            }
            return "COMPLETED";
        }

        @Override
        protected void onPostExecute(String s) {
            if (pd.isShowing())
                pd.dismiss();
            switch (s) {
                case "COMPLETED":
                    // Setting the text already fires the quantity watcher; the explicit recompute
                    // makes sure the total matches the weight.
                    txtQtyProdotto.setText(MobiposController.waageToPeso(receivedString, null));
                    aggiornaPrezzoTotale();
                    break;
                case "COMMAND_NOT_VALID":
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.waage2);
                    break;
                // Invalid length and invalid data share the same waage1 message.
                case "RECORD_LENGHT_NOT_VALID":
                case "DATA_NOT_VALID":
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.waage1);
                    break;
                case "ERROR_WEIGHT_RANGE":
                    MessageController.generateMessage(mContext, DialogType.WARNING, R.string.bil12);
                    break;
                case "ERROR_TARA_RANGE":
                    MessageController.generateMessage(mContext, DialogType.WARNING, R.string.bil15);
                    break;
                case "ERROR_WEIGHT":
                    MessageController.generateMessage(mContext, DialogType.WARNING, R.string.bil13);
                    break;
                case "ERROR_TARA":
                    MessageController.generateMessage(mContext, DialogType.WARNING, R.string.bil14);
                    break;
                case "BLOCKED_TARA":
                    MessageController.generateMessage(mContext, DialogType.WARNING, R.string.bil16);
                    break;
                case "INVALID_CHECKSUM":
                    MessageController.generateMessage(mContext, DialogType.WARNING, R.string.bil26);
                    break;
                case "EXCEPTION":
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.waage4);
                    break;
            }
        }
    }

}
