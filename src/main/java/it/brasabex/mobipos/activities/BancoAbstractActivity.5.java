package it.brasabex.mobipos.activities;

import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.ActivityController;
import it.brasabex.mobipos.controllers.DisplayController;
import it.brasabex.mobipos.controllers.MenuDigitaleController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.display.AxonDisplay;
import it.brasabex.mobipos.display.PresentationDisplay;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.ResoType;
import it.brasabex.mobipos.interfaces.banco.IBanco;
import it.brasabex.mobipos.interfaces.banco.IResult;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.ItemMonitorFiscale;
import it.brasabex.mobipos.models.Listino;
import it.brasabex.mobipos.models.ManualRefund;
import it.brasabex.mobipos.models.PresentationDisplayRow;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.TaraObj;
import it.brasabex.mobipos.models.cards.fidelity.FidelitySaleObject;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.products.Barcode;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.workers.banco.OperationFiscalWorker;
import it.brasabex.mobipos.workers.banco.StampaRapidaWorker;
import it.brasabex.mobipos.workers.banco.waage.BloccaSbloccaTaraWorker;
import it.brasabex.mobipos.workers.banco.waage.WaageClearTaraWorker;
import it.brasabex.mobipos.workers.banco.waage.WaageSetTaraPreimpostataAndBloccaWorker;
import it.brasabex.mobipos.workers.banco.waage.WaageSetTaraWorker;
import it.brasabex.mobipos.workers.banco.waage.WaageSetZeroBalanceWorker;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.math.BigDecimal;
import java.util.Arrays;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base screen for the sales counter. It holds the state shared by concrete counter activities: the
 * selected price list, the refund mode, the scale tare and the fiscal printer model used to drive
 * the customer displays.
 */
public abstract class BancoAbstractActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, IBanco, View.OnClickListener {
    //Component
    protected EditText barcodeListener;
    protected TextView digits, importo_totale;
    protected ImageView statusBalance;
    protected Button btnTara, btnBloccaTara;

    //OBJECTS
    protected DBHandler dbHandler;
    protected PuntoCassa pc;
    protected ActivationObject ao;

    //VARIABILI GESTIONE CASSA
    protected boolean cassaSpenta = false, firstClick = false;

    //VARIABILI POS
    protected PuntoVendita pv;

    //UTENTE ATTIVO
    protected Cassiere cassiere;

    //LISTINO - PER GESTIONE CON PIU' LISTINI
    protected Listino listinoSelected;

    //VARIABILI FISCALE E TALLONISTICA
    protected ModelPrinter modelloEcr;
    protected Barcode barcode;

    //VARIABILI PER SERVIZI
    protected boolean usaBilanciaInLocale = false;
    protected TaraObj taraObj;
    protected PresentationDisplay presentationDisplay;
    protected FidelitySaleObject currentFidelitySaleObject;
    protected double qty;
    protected ResoType reso = ResoType.DISATTIVO;
    protected ManualRefund manualRefund;


    /**
     * The printer model is assigned only when a thermal barcode stub is enabled and the printer is
     * configured. The method returns true only for thermal printers.
     */
    protected boolean launchTallonTermica() {
        if (pc.getTallonBarcodeTermica() > 0 && pc.getModelloEcr().isConfigured()) {
            modelloEcr = pc.getModelloEcr();
            return modelloEcr.isTermic();
        }
        return false;
    }

    protected void initializeBarcode() {
        barcode = new Barcode("");
    }

    @Override
    public void barcodeRequestFocus() {
        barcodeListener.setText("");
        // TYPE_NULL keeps the soft keyboard hidden while the field still receives scanner input.
        barcodeListener.setInputType(InputType.TYPE_NULL);
        barcodeListener.requestFocus();
    }

    @Override
    public void showErrorDialogAndBarcodeFocus() {
        MessageController.generateMessage(this, DialogType.WARNING, R.string.generic_error, view -> barcodeRequestFocus());
    }

    public void catchExceptionAndShow(String label, Throwable e) {
        // The full stack trace is logged before the generic dialog, which then returns focus to
        // the barcode field.
        MainLogger.getInstance(this).writeLog(cassiere, label + " -> " + e.getMessage() + " | " + Arrays.toString(e.getStackTrace()));
        MessageController.generateMessage(this, DialogType.WARNING, R.string.errorException, view -> barcodeRequestFocus());
    }

    protected void loadDrawerAndTool() {
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        DrawerLayout mDrawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
    }

    protected void zeroBalanceHandler() {
        if (Utils.checkConnectivity(this))
            new WaageSetZeroBalanceWorker(this, pc).execute();
        else
            MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.bil05, view -> barcodeRequestFocus());
    }

    protected void bloccaTaraHandler() {
        if (taraObj != null) {
            // The current lock state is passed to the worker, which needs network access to reach
            // the scale.
            if (Utils.checkConnectivity(this))
                new BloccaSbloccaTaraWorker(this, taraObj.isBloccaTara(), pc, btnBloccaTara).execute();
            else
                MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.bil05, view -> barcodeRequestFocus());
        } else
            MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.bil06, view -> barcodeRequestFocus());
    }

    protected void noBalanceHandler() {
        usaBilanciaInLocale = false;
        statusBalance.setVisibility(View.GONE);
    }

    protected void setStatusBalance(boolean status) {
        // The scale indicator is shown only when operator management is enabled on the point of
        // sale.
        statusBalance.setVisibility((status && pv.getGestioneOperatori()) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Registrazione evento di pausa app!
        ActivityController.onPauseApp();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        // The point of sale, register and activation are reloaded on every resume, before services
        // restart, so they reflect changes made elsewhere.
        super.onResume();
        pv = MobiPOSApplication.getPv(this);
        pc = MobiPOSApplication.getPc(this);
        ao = MobiPOSApplication.getAo(this);
        // Registration here is paired with unregister in onPause. EventBus rejects a second
        // registration of the same subscriber, so the two must stay symmetric.
        EventBus.getDefault().register(this);
        barcodeRequestFocus();
        ActivityController.tryToRestartServices(this, pc, pv, ao);
    }

    protected void stampaRapidaScontrino(Venban venban, int nScontrini) {
        //Stampa in rapida lo scontrino
        new StampaRapidaWorker(this, this.cassiere, venban, nScontrini, (status, msg) -> {
            //Azzera display
            resetDigits();
            // A non-zero status means the quick print failed. The register is flagged off before
            // rechecking so later sales see the failure.
            if (status != 0) {
                this.cassaSpenta = true;
                //Ricontrollo status cassa!!
                checkStatusCassa();
                //Mostra messaggio di errore
                MessageController.generateMessage(getMContext(), DialogType.WARNING, msg, view -> barcodeRequestFocus());
            }
        }).execute();
    }

    @Override
    public void showDialogWrongFunction() {
        showDialogWrongFunction(null);
    }

    @Override
    public void showDialogWrongFunction(@Nullable View.OnClickListener click) {
        MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.not_valid_op, view -> {
            if (click != null)
                click.onClick(view);
            barcodeRequestFocus();
        });
    }


    /**
     * Returns -1 when the digit line holds no usable amount, so callers must treat negative values
     * as "no imposed price".
     */
    @Override
    public double getTotaleDigit() {
        // With "X" the line is quantity X price, and only the part after the X is returned. For
        // example "3X2,50" yields the value of "2,50". "3X" splits into one element because
        // trailing empty parts are dropped, so it returns -1, as does a part holding only the
        // decimal separator.
        if (getDigits().contains("X")) {
            String[] _digits = getDigits().split("X");
            if (_digits.length == 2 && !_digits[1].trim().isEmpty() && !_digits[1].trim().equalsIgnoreCase(DigitUtils.getDecimalSeparator()))
                return Utils.zeroIfNullOrEmpty(_digits[1]);
        } else if (!getDigits().isEmpty() && !getDigits().contains(getResources().getString(R.string.resto)) && !getDigits().equalsIgnoreCase(barcodeListener.getText().toString().trim()))
            try {
                return Utils.zeroIfNullOrEmpty(getDigits());
            } catch (Exception e) {
                // A failed parse is logged and mapped to -1 instead of interrupting the sale.
                MainLogger.getInstance(this).writeLog(cassiere, "ERROR - IMPOSED PRICE - " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
                return -1.0d;
            }
        return -1.0d;
    }

    @Override
    public int getIdListino() {
        // 0 means no price list is selected.
        return listinoSelected != null ? listinoSelected.getId() : 0;
    }

    /************************************< GET LISTINO >************************************/
    @Nullable
    public Listino getListino() {
        // Without a selected list, the list is looked up at application level with id 0.
        return listinoSelected != null ? listinoSelected : MobiPOSApplication.getListino(this, getIdListino());
    }

    @Override
    public double getQty() {
        return qty;
    }

    @Override
    public void showNotFoundProductAndBarcodeFocus() {
        MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.ma_str10, view -> barcodeRequestFocus());
    }

    @Override
    public void unsetRefund() {
        // The log line depends on the refund type still active, so it must run before reso is
        // reset.
        switch (reso) {
            case RESO:
                MainLogger.getInstance(this).writeLog(cassiere, "Disattivata procedura di reso manuale.");
                break;
            case RESO_TABACCHI:
                MainLogger.getInstance(this).writeLog(cassiere, "Disattivata procedura di reso manuale TABACCHI.");
                break;
            default:
                break;
        }
        manualRefund = null;
        reso = ResoType.DISATTIVO;
        resetDigits();
    }

    @Override
    public void setRefund(ResoType typeRefund) {
        // DISATTIVO is routed through unsetRefund so the manual refund data is cleared too. The
        // digit line is then reset again, which is harmless.
        reso = typeRefund;
        switch (reso) {
            case RESO:
                MainLogger.getInstance(this).writeLog(cassiere, "Attivata procedura di reso manuale.");
                break;
            case RESO_TABACCHI:
                MainLogger.getInstance(this).writeLog(cassiere, "Attivata procedura di reso manuale TABACCHI.");
                break;
            case DISATTIVO:
                unsetRefund();
                break;
            default:
                break;
        }
        resetDigits();
    }

    @Override
    public void resetDigits() {
        // In refund mode the digit line shows the refund label in red instead of being cleared.
        if (reso.isActive()) {
            digits.setText(R.string.reso);
            digits.setTextColor(getResources().getColor(R.color.DarkRed));
        } else {
            digits.setTextColor(getResources().getColor(R.color.digitsLcd));
            digits.setText("");
        }
    }

    @Override
    public void insertSelfOrderMenuDigitale(JSONObject body) {
        try {
            //Richiamo funzione trasferisci ordine per popolare vendita con prodotti!
            TrasferisciOrdineInVendita(MenuDigitaleController.jsonToObjectConverter(body.getJSONObject("order"), dbHandler, pv));
        } catch (JSONException e) {
            e.printStackTrace();
            MainLogger.getInstance(this).writeLog(cassiere, "Si è verificata una eccezione " + e.getMessage());
            MessageController.generateMessage(this, DialogType.ERROR, getString(R.string.warning), getString(R.string.errorExceptionMsg, e.getMessage()));
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the open drawer first. After a first click it returns to the categories, and
        // only otherwise leaves the activity.
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else if (firstClick)
            loadCategories();
        else
            super.onBackPressed();
    }

    @Override
    public ResoType resoActive() {
        return reso;
    }


    /*****************************************************************************************************************************//*****************************************************************************************************************************
     ************************************************************************************************************************DISPLAY*************************************************************************************************************************
     *****************************************************************************************************************************//*****************************************************************************************************************************/

    @Override
    public ManualRefund getManualRefund() {
        return manualRefund;
    }

    @Override
    public void manageDisplaySconto(RigaVenditaAbstract riga, double perc) {
        String up = DigitUtils.currencyName().toUpperCase() + " ";
        // The width is floored at 1 because a width of 0 or less does not form a valid format
        // pattern. With a 20-column display and a 4-character currency prefix, the amount is
        // right-aligned in 16 columns. Math.abs shows discounts and surcharges without a sign.
        String res = up + String.format("%" + Math.max(modelloEcr.displaySize() - up.length(), 1) + "s", Utils.decimalFormat(Math.abs(riga.getTotale())));
        String desc = "";
        // "SC"/"SCF" rows are labelled as discounts and "MG" rows as surcharges. A positive perc
        // selects the percentage label, otherwise the currency label is used. Any other type
        // leaves the first line empty.
        if (riga.getTipo().equalsIgnoreCase("SC") || riga.getTipo().equalsIgnoreCase("SCF")) {
            desc = perc > 0
                    ? getString(R.string.scontoPercTotal, Utils.decimalFormat(perc)).toUpperCase()
                    : getString(R.string.scontoCurrTotal, DigitUtils.currencyName().toUpperCase()).toUpperCase();
        } else if (riga.getTipo().equalsIgnoreCase("MG")) {
            desc = perc > 0
                    ? getString(R.string.magPercTotal, Utils.decimalFormat(perc)).toUpperCase()
                    : getString(R.string.magCurrTotal, DigitUtils.currencyName().toUpperCase()).toUpperCase();
        }
        manageDisplay(desc, res, false);
    }

    @Override
    public void manageDisplayTotale() {
        if (modelloEcr != null) {
            String up = DigitUtils.currencyName().toUpperCase() + " ";
            int patternLen = Math.max(modelloEcr.displaySize() - up.length(), 1);
            String res = up + String.format("%" + patternLen + "s", importo_totale.getText().toString().trim());
            manageDisplay(getString(R.string.totalUpper), res, true);
        }
    }

    @Override
    public void manageDisplayOpen() {
        if (modelloEcr != null) {
            String desc = Utils.centerString(getString(R.string.openCassa), modelloEcr.displaySize());
            String res = Utils.centerString(getString(R.string.benvenuti), modelloEcr.displaySize());
            manageDisplay(desc, res, true);
        }
    }

    @Override
    public void manageDisplayClose() {
        if (modelloEcr != null) {
            String desc = Utils.centerString(getString(R.string.closeCassa), modelloEcr.displaySize());
            // An empty centred string blanks the second line of the display.
            String res = Utils.centerString("", modelloEcr.displaySize());
            manageDisplay(desc, res, true);
        }
    }

    @Override
    public void manageDisplayNewRow(RigaVenditaAbstract newRow) {
        if (newRow != null && modelloEcr != null) {
            String desc = newRow.getDescrizioneProdottoEcr();
            String up = DigitUtils.currencyName().toUpperCase() + " ";
            int situation = Math.max(modelloEcr.displaySize() - up.length(), 1);
            String numberToShow;
            // Exact double comparison: any difference between discounted and list price selects
            // the discount layout.
            if (newRow.getPrezzoScontato() == newRow.getPrezzo()) { //Non applicato sconto!
                numberToShow = up + String.format("%" + situation + "s", Utils.decimalFormat(newRow.getPrezzo() * newRow.getQty()));
            } else { //Applicato sconto
                // A line total longer than 7 characters does not fit next to the list price, so
                // only the percentage and the discounted total are shown.
                if (Utils.decimalFormat(newRow.getPrezzo() * newRow.getQty()).length() > 7) { //Prezzo lungo (più di 7 caratteri)!
                    numberToShow = "-" + String.format("%-5s", Utils.decimalFormat(newRow.getSconto())) + "% " + String.format(modelloEcr.formatDisplayToAllingEnd(8), Utils.decimalFormat(newRow.getPrezzoScontato() * newRow.getQty()));
                } else {
                    // The short layout shows list total, integer percentage and discounted total
                    // on one line.
                    numberToShow = String.format("%-7s", Utils.decimalFormat(newRow.getPrezzo() * newRow.getQty())) + " -" + String.format("%-2s", (int) newRow.getSconto()) + "% " + String.format(modelloEcr.formatDisplayToAllingEnd(13), Utils.decimalFormat(newRow.getPrezzoScontato() * newRow.getQty()));
                }
            }
            // The description is cut to 20 characters for the first display line.
            manageDisplay(Utils.substring(desc, 20), numberToShow, false);
        }
    }

    @Override
    public void manageDisplayProdEPrezzo(String prodName, double prezzo) {
        String up = DigitUtils.currencyName().toUpperCase() + " ";
        int situation = Math.max(modelloEcr.displaySize() - up.length(), 1);
        // The price is rounded half-up to 2 decimals before formatting, e.g. 3.456 is shown as
        // 3.46.
        String numberToShow = up + String.format("%" + situation + "s", Utils.decimalFormat(Precision.round(prezzo, 2, BigDecimal.ROUND_HALF_UP)));
        manageDisplay(prodName, numberToShow, false);
    }

    @Override
    public void manageDisplay(String desc, String resultMsg, boolean pdfReset) {
        try {
            ItemMonitorFiscale fiscale = new ItemMonitorFiscale(modelloEcr, desc, resultMsg);
            //Se ho un monitor fiscale e configurato gestisco scrittura
            if ((modelloEcr.isConfigured() && pc.getGestioneDisplay() == 1) || pc.getGestioneDisplay() == 2 && pdfReset)
                DisplayController.getInstance().writeOnQueues(fiscale);
            //Se ho un display esterno, gestisco scrittura!
            if (pc.getGestioneDisplayEsterno()) {
                // The external display is written independently of the fiscal one, so both can
                // receive the same item.
                AxonDisplay.getInstance(this).writeOnDisplay(fiscale);
            }
        } catch (Exception e) {
            // Display errors are swallowed so a failing display never blocks the sale flow.
            e.printStackTrace();
        }
    }

    @Override
    public void sendCommandFiscal(String cmd) {
        // The callback marks the register as off whenever the command fails, then rechecks status
        // and returns focus to the barcode field.
        IResult result = res -> {
            //Se l'operazione non è andata a buon fine segnalo l'impossibilità di stampare!
            this.cassaSpenta = !res;
            checkStatusCassa();
            //Ridò focus per successivo inserimento articoli
            barcodeRequestFocus();
        };
        //Verifico se configurato gestionale fiscale!
        if (pc.getModelloEcr().isConfigured()) {
            //Controllo stato cassa
            checkStatusCassa();
            //Effettuo comando fiscale
            new OperationFiscalWorker(this, modelloEcr, cmd, "", "", true, result).execute();
        } else
            MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.noFiscalConfigured, view -> result.updateRes(false)); //Segnalo errore e ridò focus
    }

    protected String getNumCardFidelity() {
        // An empty string stands for no fidelity card on the current sale.
        return currentFidelitySaleObject != null && currentFidelitySaleObject.getFidelity() != null ? currentFidelitySaleObject.getFidelity().getNumCard() : "";
    }

    @Override
    public FidelitySaleObject getFidelityObj() {
        return currentFidelitySaleObject;
    }

    /*****************************************************************************************************************************//*****************************************************************************************************************************
     *********************************************************************************DISPLAY PRESENTATION OVERRIDE***********************************************************************************
     *****************************************************************************************************************************//*****************************************************************************************************************************/

    @Override
    public void WriteTotaleVenditaOnPresentationDisplay(double totale, PuntoCassa pc, double taraBil) {
        if (presentationDisplay != null && pc.getPresentationDisplay())
            presentationDisplay.WriteTotaleVendita(totale, taraBil);
    }

    public void WriteOnPresentationDisplay(RigaVenditaAbstract riga, PuntoCassa pc, double totale, double tara) {
        WriteOnPresentationDisplay(new PresentationDisplayRow(riga), pc, totale, tara);
    }

    @Override
    public void WriteOnPresentationDisplay(PuntoCassa pc, double totale, double tara) {
        //Potrebbe essere ancora vuota l'ultima riga!
        WriteOnPresentationDisplay(getLastRow() != null ? new PresentationDisplayRow(getLastRow()) : null, pc, totale, tara);
    }

    @Override
    public void showErrorResoNoFiscalAndBarcodeFocus() {
        MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.operationResoEscludiFiscale);
    }

    protected void preimpostaTara() {
        if (taraObj != null) {
            // A locked tare is sent back to the scale for the next sale. When offline, or when the
            // tare is not locked, it is discarded so no stale tare is applied later.
            if (taraObj.isBloccaTara()) {
                if (Utils.checkConnectivity(this))
                    new WaageSetTaraPreimpostataAndBloccaWorker(this, pc).execute();
                else //Pulisco per non avere errori successivi...
                    taraObj = null;
            } else //Pulisco tara
                taraObj = null;
        }
    }

    protected void clearTaraHandler() {
        if (taraObj != null) {
            // A locked tare cannot be cleared; the user is told to unlock it first.
            if (!taraObj.isBloccaTara()) {
                if (Utils.checkConnectivity(this))
                    new WaageClearTaraWorker(this, pc, btnTara).execute();
                else
                    MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.bil05, view -> barcodeRequestFocus());
            } else
                MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.bil07, view -> barcodeRequestFocus());
        } else
            MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.bil06, view -> barcodeRequestFocus());
    }

    @Override
    public TaraObj getTaraObj() {
        return taraObj;
    }

    @Override
    public void setTaraObj(TaraObj taraObj) {
        this.taraObj = taraObj;
    }

    protected void taraHandler() {
        if (Utils.checkConnectivity(this))
            new WaageSetTaraWorker(this, pc).execute();
        else
            MessageController.generateMessage(this, DialogType.INFO, getResources().getString(R.string.warning), getResources().getString(R.string.bil05), view -> barcodeRequestFocus());
    }

    @Override
    public void resetTaraObj() {
        // Only an unlocked tare is reset. The buttons return to their default labels and the
        // customer display is refreshed with zero total and tare.
        if (taraObj != null && !taraObj.isBloccaTara()) {
            taraObj.setTara(0.0);
            taraObj.setBloccaTara(false);
            if (!taraObj.isBloccaTara()) {
                if (btnTara != null) {
                    btnTara.setText(getResources().getString(R.string.bil01));
                    btnTara.setBackground(getResources().getDrawable(R.drawable.balance_selector, getTheme()));
                    btnTara.setTextColor(Color.WHITE);
                }
                if (btnBloccaTara != null) {
                    btnBloccaTara.setText(getResources().getString(R.string.bil02));
                    btnBloccaTara.setTextColor(Color.WHITE);
                    btnBloccaTara.setBackground(getResources().getDrawable(R.drawable.balance_selector, getTheme()));
                }
                WriteOnPresentationDisplay(pc, 0d, 0d);
            }
        }
    }

}
