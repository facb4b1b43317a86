/*
 * Lets the operator type either a weight or an amount for a product and shows the other value,
 * computed from a per-kg unit price. The constructor picks the unit price, onCreate sets labels
 * and formats for the chosen mode and routes four buttons through one click listener, and every
 * change to the digit display recomputes the total through updateTotale. In weight mode the scale
 * button can start a background worker that reads a weight from a scale over TCP, checks its
 * checksum, sends the product description and unit price back, and on success writes the weight
 * into the digit display. Subclasses supply completeOperation and onLoad, and onLoad runs last in
 * onCreate.
 */
package it.brasabex.mobipos.dialogs.products;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import it.brasabex.guielementlibrary.CalculatorView;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.ICustomDialog;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.PriceListino;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.cards.fidelity.FidelitySaleObject;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.products.PromozioneProdotto;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public abstract class ProductPesoImportAbstractDialog extends BasicDialog implements ICustomDialog {
    protected final DBHandler dbHandler;

    // Objects
    protected final Prodotto p;
    protected final FidelitySaleObject currentFidelitySaleObject;
    protected final PriceListino price;
    protected final PromozioneProdotto promozioneProdotto;
    protected final PuntoCassa pc;
    /**
     * True for amount mode: the digit display holds money and the total display shows the weight
     * it buys; false for weight mode, where the roles are swapped.
     */
    protected final boolean aImporto;
    /**
     * Cleared when the close button dismisses the dialog and exposed through isEdited().
     */
    protected boolean isEdited;
    /**
     * prezzoProdotto is fixed by the constructor; prezzoAlKg is copied from it in onCreate and is
     * the price updateTotale multiplies or divides by.
     */
    protected double prezzoProdotto, prezzoAlKg;
    protected Button btnCancel, btnApply;
    protected ImageButton btnClose, btnBilancia;
    protected TextView txtTitle, txtDisplay, txtTotaleDisplay, txtDigitDisplay, txtDescProdotto, txtPrezzoKg, lbTotale;
    protected CalculatorView calculatorView;

    public ProductPesoImportAbstractDialog(final Context pContext, Prodotto p, PuntoCassa pc, PriceListino price, PromozioneProdotto promoProdotto, FidelitySaleObject currentFidelitySaleObject, boolean aImport) {
        super(pContext);

        this.p = p;
        this.aImporto = aImport;
        this.currentFidelitySaleObject = currentFidelitySaleObject;
        this.promozioneProdotto = promoProdotto;
        this.pc = pc;
        this.price = price;

        // In amount mode a nonzero product price wins over the list price; in weight mode, or when
        // the product price is 0, the list price is used.
        this.prezzoProdotto = (aImporto && p.getPrice() != 0) ? p.getPrice() : price.getPrezzo();

        this.dbHandler = DBHandler.getInstance(pContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The view fields are used right after this call, so they must already be bound when it
        // returns.
        super.onCreate(savedInstanceState, R.layout.dialog_prod_peso_importo);

        txtDigitDisplay.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every text change, including the setText calls below and the scale
                // result, so the total always follows the display.
                updateTotale();
            }
        });

        // Unit price per kg
        prezzoAlKg = prezzoProdotto;

        // Amount mode hides the scale button entirely; money uses the price list's decimals and
        // weight always uses three.
        if(aImporto){
            btnBilancia.setVisibility(View.GONE);

            txtTitle.setText(R.string.selectProductImporto);
            txtDisplay.setText(R.string.importo);
            txtTotaleDisplay.setText(Utils.threeDecimalFormat(0));
            txtDigitDisplay.setText(Utils.customDecimalFormat(0, this.price.getListino().getDecimali()));
        }
        else {
            txtTitle.setText(R.string.selectProductPeso);
            txtDisplay.setText(R.string.peso);
            txtDigitDisplay.setText(Utils.threeDecimalFormat(0));
            txtTotaleDisplay.setText(Utils.customDecimalFormat(0, this.price.getListino().getDecimali()));

            calculatorView.setAPeso(3);

            // With scale code 0 the button keeps its place in the layout but cannot be seen.
            if(pc.getCodiciBilancia() == 0) btnBilancia.setVisibility(View.INVISIBLE);
        }

        lbTotale.setText(R.string.total);
        txtDescProdotto.setText(p.getCodice() + " - " + p.getDescrizione());
        txtPrezzoKg.setText(Utils.decimalFormat(prezzoAlKg));

        // One listener serves all four buttons and dispatches on the view id.
        View.OnClickListener listener = v -> {

            switch (v.getId()) {
                case R.id.pesoAnnulla:
                    isEdited = false;
                    ProductPesoImportAbstractDialog.this.dismiss();
                    break;
                case R.id.peso_cancel:
                    // Resets both displays to zero with each mode's own formatting; the digit
                    // change also fires updateTotale.
                    if (aImporto) {
                        txtDigitDisplay.setText(Utils.customDecimalFormat(0, price.getListino().getDecimali()));
                        txtTotaleDisplay.setText(Utils.threeDecimalFormat(0));
                    } else {
                        txtDigitDisplay.setText(Utils.threeDecimalFormat(0));
                        txtTotaleDisplay.setText(Utils.customDecimalFormat(0, price.getListino().getDecimali()));
                    }
                    break;
                case R.id.pesoSeleziona:
                    completeOperation();
                    break;
                case R.id.bilancia:
                    try {
                        // Only scale code 2 has a worker; other nonzero codes make the button do
                        // nothing.
                        if (pc.getCodiciBilancia() == 2) {
                            if (Utils.checkConnectivity(getMContext())) {
                                BilanciaCheckout02WaageWorker chekoutWorker = new BilanciaCheckout02WaageWorker(getMContext());
                                chekoutWorker.execute();
                            } else
                                MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.bil05);
                        }
                    } catch (Exception e) {
                        // A failure while starting the worker is only logged, and the dialog stays
                        // as it was.
                        MainLogger.getInstance(getMContext()).writeLog(e.getMessage() + "| " + Arrays.toString(e.getStackTrace()));
                    }
                    break;
            }
        };

        btnApply.setOnClickListener(listener);
        btnBilancia.setOnClickListener(listener);
        btnClose.setOnClickListener(listener);
        btnCancel.setOnClickListener(listener);

        onLoad();
    }

    @Override
    protected void bindView() {
        lbTotale = findViewById(R.id.lbTotale);
        btnCancel = findViewById(R.id.peso_cancel);
        btnClose = findViewById(R.id.pesoAnnulla);
        btnApply = findViewById(R.id.pesoSeleziona);
        btnBilancia = findViewById(R.id.bilancia);
        calculatorView = findViewById(R.id.calculatorView);
        txtTitle = findViewById(R.id.txtTitle);
        txtDescProdotto = findViewById(R.id.txtDescProdotto);
        txtPrezzoKg = findViewById(R.id.txtPeso);
        txtDisplay = findViewById(R.id.labDisplay);
        txtDigitDisplay = findViewById(R.id.txtDigit);
        txtTotaleDisplay = findViewById(R.id.txtTotale);
    }

    /**
     * Amount mode divides the amount by the unit price and rounds to 3 decimals, e.g. 5.00 at
     * 12.50 per kg gives 0.400 kg. Weight mode multiplies and rounds to the list's decimals, e.g.
     * 0.350 kg at 12.50 gives 4.375, shown as 4.38 with 2 decimals. With a zero unit price the
     * total display is left untouched, and any parsing failure shows an error message.
     */
    protected void updateTotale() {
        try {
            double prezzoKg = prezzoAlKg;
            double peso = Utils.zeroIfNullOrEmpty(txtDigitDisplay.getText().toString());
            double imp;

            if (prezzoKg != 0) {
                if (aImporto) {
                    imp = Precision.round(peso / prezzoKg, 3, BigDecimal.ROUND_HALF_UP);
                    txtTotaleDisplay.setText(Utils.threeDecimalFormat(imp));
                    return;
                }

                imp = Precision.round(peso * prezzoKg, price.getListino().getDecimali(), BigDecimal.ROUND_HALF_UP);
                txtTotaleDisplay.setText(Utils.customDecimalFormat(imp, this.price.getListino().getDecimali()));
                return;
            }

        } catch (Exception e) {
            this.showDialogWrongFunction();
        }
    }

    protected void showDialogWrongFunction() {
        MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.not_valid_op);
    }

    /**
     * Lets the caller read, after dismissal, whether the close button ended the dialog.
     */
    public boolean isEdited() {
        return isEdited;
    }

    // Reads the weight from a Waage Checkout02 scale over TCP and sends it the unit price
    private class BilanciaCheckout02WaageWorker extends AsyncTask<Void, String, String> {
        private final Context mContext;
        private CustomProgressDialog pd;
        private String receivedString;

        public BilanciaCheckout02WaageWorker(Context context) {
            this.mContext = context;
            this.receivedString = "";
        }

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the network work and dismissed in onPostExecute.
            this.pd = new CustomProgressDialog(mContext);
            this.pd.setTitle(mContext.getResources().getString(R.string.waiting));
            this.pd.setMessage(mContext.getResources().getString(R.string.waage0));
            this.pd.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            Socket socket = null;
            DataOutputStream out = null;
            InputStreamReader isr = null;
            BufferedReader bfr = null;

            try {
                // Optional wait, in milliseconds, before connecting, as configured on the till.
                if (pc.getWaitingTimeBilancia() != 0) {
                    MainLogger.getInstance(mContext).writeLog("WAAGE - TEMPO DI ASSESTAMENTO " + pc.getWaitingTimeBilancia() + " ms");
                    Thread.sleep(pc.getWaitingTimeBilancia());
                }
                socket = new Socket();
                // Connect and read are each limited to 7000 ms; a timeout throws and ends as the
                // EXCEPTION result.
                socket.connect(new InetSocketAddress(pc.getIpBilancia(), pc.getPortaBilancia()), 7000);
                socket.setSoTimeout(7000);
                out = new DataOutputStream(socket.getOutputStream());
                isr = new InputStreamReader(socket.getInputStream());
                bfr = new BufferedReader(isr);

                //SEND COMMAND TO GET WEIGHT
                out.write(0x7F);
                out.write(0x7E);
                out.flush();

                String risposta = bfr.readLine();
                this.receivedString = risposta;
                // A null reply, meaning the stream ended, becomes "0", which skips the checksum
                // block below.
                if(risposta == null)
                    this.receivedString = "0";

                // Error replies from the scale are turned into result keys for onPostExecute.
                if (this.receivedString.equalsIgnoreCase("E01"))
                    return "COMMAND_NOT_VALID";
                if (this.receivedString.equalsIgnoreCase("E02"))
                    return "DATA_NOT_VALID";
                if (this.receivedString.equalsIgnoreCase("E03"))
                    return "ERROR_WEIGHT";
                if (this.receivedString.equalsIgnoreCase("E04"))
                    return "ERROR_WEIGHT_RANGE";
                if (this.receivedString.equalsIgnoreCase("E05"))
                    return "ERROR_TARA";
                if (this.receivedString.equalsIgnoreCase("E07"))
                    return "ERROR_TARA_RANGE";
                if (this.receivedString.equalsIgnoreCase("E08"))
                    return "BLOCKED_TARA";
                if (this.receivedString.equalsIgnoreCase("E09"))
                    return "RECORD_LENGHT_NOT_VALID";

                //CHECKSUM
                if (!this.receivedString.equalsIgnoreCase("0")) {
                    // The character at index 5 is the received checksum and is compared with the
                    // checksum computed over the data part; a reply shorter than six characters
                    // throws here and ends as EXCEPTION.
                    String data = Utils.substring(this.receivedString, 5);
                    String crcEsterno = this.receivedString.substring(5, 6);
                    String crcInterno = Utils.waageChecksum(data);

                    if (crcEsterno.equalsIgnoreCase(crcInterno)) {
                        MainLogger.getInstance(mContext).writeLog("WAAGE - CRC OK");
                        // The scale is answered with 0x00 after a matching checksum and with 0x01
                        // after a mismatch.
                        out.write(0x7F);
                        out.write(0x00);
                        out.flush();
                        this.receivedString = data;
                    } else {
                        MainLogger.getInstance(mContext).writeLog("WAAGE - CRC CRACKED");
                        out.write(0x7F);
                        out.write(0x01);
                        out.flush();
                        this.receivedString = "INVALID_CHECKSUM";
                        return "INVALID_CHECKSUM";
                    }
                }

                //SETTING PRICE UNIT
                double prezzoAlKg = Precision.round(prezzoProdotto, price.getListino().getDecimali(), BigDecimal.ROUND_HALF_UP);
                // A promotion applies when it is not limited to loyalty customers or when a
                // loyalty sale object is present. A fixed-price offer takes the lower of the two,
                // e.g. 9.90 against 12.50 gives 9.90; a percentage offer of 20 turns 12.50 into
                // 10.00.
                if (promozioneProdotto != null && (!promozioneProdotto.isSoloFidelizzati() || currentFidelitySaleObject != null)) {
                    switch (promozioneProdotto.getTipoOfferta()) {
                        case OFFERTAEURO:
                            prezzoAlKg = Math.min(promozioneProdotto.getScontoEuro(), prezzoAlKg);
                            break;
                        case OFFERTAPERCENTUALE:
                            prezzoAlKg -= (prezzoAlKg * promozioneProdotto.getPercentualeSconto()) / 100;
                            break;
                    }
                }

                // Rounded again because the percentage discount can add decimals.
                prezzoAlKg = Precision.round(prezzoAlKg, price.getListino().getDecimali(), BigDecimal.ROUND_HALF_UP);
                // Converts the scale data to a weight string, swaps comma for dot, and rounds to 3
                // decimals; a non-numeric result throws and ends as EXCEPTION.
                double peso = Precision.round(Double.parseDouble(Utils.replaceComma(MobiposController.waageToPeso(receivedString, null))), 3, BigDecimal.ROUND_HALF_UP);

                // The product description goes to the scale only when its display option is on and
                // the weight is positive; the reply line is read and dropped.
                if (pc.getDisplayBilancia() && peso > 0) {
                    out.write(0x7F);
                    out.write(105);
                    out.writeBytes(p.getDescrizioneScontrino() + "\r\n");
                    out.flush();
                    bfr.readLine();
                }

                if (peso > 0) {
                    out.write(0x7F);
                    out.write(119);
                    // The formatted price loses its separators and is left-padded with zeros to
                    // six characters, e.g. a text of "12,50" becomes "001250".
                    out.writeBytes(StringUtils.leftPad(Utils.decimalFormat(prezzoAlKg).replace(".", "").replace(",", ""), 6, "0").trim() + "\r\n");
                    out.flush();
                    bfr.readLine();
                }

                // Also reached when the weight is 0, so the display then shows that weight.
                return "COMPLETED";
            } catch (Exception e) {
                MainLogger.getInstance(mContext).writeLog("WAAGE EXCEPTION " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
                return "EXCEPTION";
            } finally {
                // Streams and socket are closed on every path, and failures while closing are
                // ignored.
                try {
                    if (bfr != null) bfr.close();
                    if (isr != null) isr.close();
                    if (out != null) out.close();
                    if (socket != null) socket.close();
                } catch (Exception e) {
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed before any message, whatever the result.
            if (pd.isShowing()) pd.dismiss();
            switch (result) {
                case "BLOCKED_TARA":
                    MessageController.generateMessage(mContext, DialogType.WARNING, R.string.bil16);
                    break;
                case "ERROR_WEIGHT":
                    MessageController.generateMessage(mContext, DialogType.WARNING, R.string.bil13);
                    break;
                case "ERROR_TARA":
                    MessageController.generateMessage(mContext, DialogType.WARNING, R.string.bil14);
                    break;
                case "ERROR_WEIGHT_RANGE":
                    MessageController.generateMessage(mContext, DialogType.WARNING, R.string.bil12);
                    break;
                case "ERROR_TARA_RANGE":
                    MessageController.generateMessage(mContext, DialogType.WARNING, R.string.bil15);
                    break;
                case "INVALID_CHECKSUM":
                    MessageController.generateMessage(mContext, DialogType.WARNING, R.string.bil26);
                    break;
                case "DATA_NOT_VALID":
                case "RECORD_LENGHT_NOT_VALID":
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.waage1);
                    break;
                case "COMMAND_NOT_VALID":
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.waage2);
                    break;
                case "EXCEPTION":
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.waage4);
                    break;
                case "COMPLETED":
                    // Setting the text also fires the watcher, so the total is recomputed here
                    // too.
                    txtDigitDisplay.setText(MobiposController.waageToPeso(receivedString, null));
                    updateTotale();
                    break;
            }
        }
    }
}
