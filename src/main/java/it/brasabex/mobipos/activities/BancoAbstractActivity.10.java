package it.brasabex.mobipos.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationView;
import it.brasabex.library.printerlibrary.axon.InfoDeviceAxon;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.ActivityController;
import it.brasabex.mobipos.controllers.EliminaCodeController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.controllers.PosController;
import it.brasabex.mobipos.controllers.UIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.GestioneCodeDialog;
import it.brasabex.mobipos.dialogs.banco.PaymentsDialog;
import it.brasabex.mobipos.dialogs.custom.CustomPopupWindow;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.display.PresentationDisplay;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.gui.PreparazioneCodeView;
import it.brasabex.mobipos.interfaces.banco.IBanco;
import it.brasabex.mobipos.interfaces.dialog.IDialog;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.CloudOrdini;
import it.brasabex.mobipos.models.PianificazioneListini;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.cards.fidelity.Fidelity;
import it.brasabex.mobipos.models.cards.fidelity.FidelitySaleObject;
import it.brasabex.mobipos.models.cards.payment.PayedCardBasic;
import it.brasabex.mobipos.models.configurazione.drawer.PagamicoConfiguration;
import it.brasabex.mobipos.models.eliminacode.PreparazioneCode;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentStructure;
import it.brasabex.mobipos.models.epayment.PaymentPosResult;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.quickaction3d.QuickViewBars;
import it.brasabex.mobipos.workers.epayments.PrintErrorPaymentWorker;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public abstract class BancoAbstractActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, IBanco, View.OnClickListener {

    protected PianificazioneListini pianificazioneActive;
    protected Menu optionMenu;
    protected int idListinoBase;
    protected DBHandler dbHandler;
    protected TextView digits;
    protected Cassiere cassiere;
    protected PuntoVendita pv;
    protected PuntoCassa pc;
    public IDialog saveDialog;
    protected ActivationObject ao;
    protected CustomPopupWindow customPopupWaitingResto = null;
    protected CustomProgressDialog progressPos;
    protected boolean activityIsLoad;
    protected PayedCardBasic cardBasicInserted = null;
    protected HashMap<String, ElectronicPaymentStructure> electronicPaymentsPaid = new HashMap<>();
    protected boolean setDefaultListino;
    protected boolean lockProdotti = false;
    protected CloudOrdini cloudOrdini;
    protected PaymentsDialog paymentsDialog = null;
    protected PresentationDisplay presentationDisplay;
    protected FidelitySaleObject currentFidelitySaleObject;

    @Override
    public IDialog getDialog() {
        return saveDialog;
    }

    @Override
    public CustomPopupWindow getCustomPopResto() {
        return customPopupWaitingResto;
    }

    @Override
    public void setCustomPopResto(CustomPopupWindow customPopResto) {
        this.customPopupWaitingResto = customPopResto;
    }

    @Override
    public void unLockProduct() {
        barcodeRequestFocus();
        lockProdotti = false;
    }

    @Override
    public CloudOrdini getCloudOrdini() {
        return cloudOrdini;
    }

    /**
     * Adds an automatic receipt-rounding row to the sale and returns the rounding amount. The
     * return value does not depend on whether the row was saved. Rounding types other than 1 to 6
     * leave the amount at 0.
     */
    @Override
    public double applicaArrotondamentoVenban(Venban venban, double totPerc) {
        double arrotondamento = 0.0;
        // The total is first brought to 2 decimals with rounding mode 4, so every later comparison
        // works on cent values.
        double roundValue = Precision.round(totPerc, 2, 4);
        String causal = MobiposController.descrizioneArrotondamentoScontrino(this, pc.getTipoArrotondamento());
        String versoArr = "SC";
        switch (pc.getTipoArrotondamento()) {
            // Type 1 applies only when the sale's payment type is 1. It can go either way: "SC"
            // when the rounded value is lower, "MG" when it is higher.
            case 1:
                if (venban.getTipoPagamento() == 1) {
                    double val = Precision.arrotondamentoDL70(roundValue);
                    if (val < roundValue) {
                        versoArr = "SC";
                        arrotondamento = Utils.substract(val, roundValue);
                    } else if (val > roundValue) {
                        versoArr = "MG";
                        // The "MG" amount is forced positive with Math.abs. The "SC" amount is
                        // kept exactly as Utils.substract(val, roundValue) returns it.
                        arrotondamento = Math.abs(Utils.substract(roundValue, val));
                    }
                }
                break;
            // Types 2, 3 and 5 only ever round down. A result above the total is ignored and
            // leaves the amount at 0.
            case 2:
            case 3:
            case 5:
                // The rounding type is shifted down by one before it is passed to
                // Utils.applyRounding.
                double val = Utils.applyRounding(roundValue, pc.getTipoArrotondamento() - 1);
                if (val != roundValue && roundValue > val) {
                    versoArr = "SC";
                    arrotondamento = Utils.substract(val, roundValue);
                }
                break;
            // Types 4 and 6 only ever round up. This case reuses the val declared under case 2,
            // because all cases share the switch scope, so it must assign it before use.
            case 4:
            case 6:
                val = Utils.applyRounding(roundValue, pc.getTipoArrotondamento() - 1);
                if (val != roundValue && roundValue < val) {
                    versoArr = "MG";
                    arrotondamento = Math.abs(Utils.substract(roundValue, val));
                }
                break;
        }

        VenbanRow venbanRow = null;
        // A row is built only for a non-zero rounding. It uses the last VAT id already on the
        // sale's rows, and the rounding description as its causal.
        if (arrotondamento != 0) {
            venbanRow = new VenbanRow(0, venban.getId(), versoArr, 0,
                    dbHandler.getLastIdIvaFromVenbanRows(venban.getId()),
                    0, 1, 0, cassiere.getId(), "", "",
                    DateController.internToday(), DateController.internToday(),
                    0, 1.0d, arrotondamento,
                    arrotondamento, arrotondamento, causal, causal, 0, 0, getTaraByTaraObj(), 0, 0,
                    "", 0, "", 0, 0, 0L, 0L, false, 0);
        }
        // The log line is written only when the insert reports a positive result.
        if (venbanRow != null && dbHandler.newVenbanRowAndUpdateRef(venbanRow) > 0) {
            MainLogger.getInstance(this).writeLog(cassiere, "Arrotondamento Automatico - Scontrino " + venban.getNumero() + " del " + venban.getData() + " di euro " + arrotondamento + " Tipo : " + causal);
        }
        return arrotondamento;
    }

    protected double getTotaleRestoFromDigit() {
        // Returns 0 unless the display text contains the "resto" label. Otherwise the label is
        // stripped and the rest is parsed. An empty remainder also gives 0.
        return digits.getText().toString().contains(getString(R.string.resto)) ? Utils.zeroIfNullOrEmpty(digits.getText().toString().trim().replace(getString(R.string.resto), "").trim()) : 0d;
    }

    protected void clickGestioneFidelity(){
        MainLogger.getInstance(this).writeLog(cassiere, "CLICCATA GESTIONE FIDELITY");
    }

    protected void loadEliminaCodeView() {
        loadEliminaCodeView(false);
    }

    @Override
    public Fidelity getFidelity() {
        if(currentFidelitySaleObject != null) {
            return currentFidelitySaleObject.getFidelity();
        }
        return null;
    }

    @Override
    public void setPaymentsDialog(PaymentsDialog paymentsDialog) {
        this.paymentsDialog = paymentsDialog;
    }

    protected void updateFidelity(double puntiRiscattati){

        // Does nothing until the options menu exists.
        if (optionMenu != null) {
            LinearLayout view = (LinearLayout) optionMenu.findItem(R.id.action_fidelity).getActionView();
            view.setOnClickListener(v -> clickGestioneFidelity());
            TextView txtFidelity = view.findViewById(R.id.txtFidelity);
            if (currentFidelitySaleObject == null) {
                txtFidelity.setVisibility(View.GONE);
                txtFidelity.setText("");
            } else {
                txtFidelity.setVisibility(View.VISIBLE);
                if(currentFidelitySaleObject.getProfiloFidelity().getTipo().isRaccolta()){
                    // Points are updated before the label is built, so the label shows the current
                    // earned points.
                    updatePuntiFidelity(puntiRiscattati);
                    // The name is cut to 18 characters. Available points, shown as stored points
                    // plus points earned in this sale, appear only when loyalty acceptance is
                    // non-zero.
                    txtFidelity.setText(Utils.substring(currentFidelitySaleObject.getFidelity().getNome() + " " + currentFidelitySaleObject.getFidelity().getCognome(), 18)
                            + ((currentFidelitySaleObject.getFidelity().getAcceptLoyalty() != 0) ?  "\nPunti disp. " + (currentFidelitySaleObject.getFidelity().getPuntiDisponibli() + currentFidelitySaleObject.getPuntiGuadagniati()) : ""));
                } else {
                    calculateScontoPercFidelity();
                    txtFidelity.setText(Utils.substring(currentFidelitySaleObject.getFidelity().getNome() + " " + currentFidelitySaleObject.getFidelity().getCognome(), 18));
                }
            }
        }
    }

    protected void updateCallIncoming() {
        if (optionMenu != null) {
            // The call icon shows only with the restaurant module, at least one incoming call, and
            // either a cashier allowed new table reservations or takeaway enabled.
            boolean prenotazione = cassiere != null && cassiere.getNewPrenotazione() && cassiere.getPrenotaTavolo();
            boolean asporto = pc != null && pc.getGestioneAsporto(pv, this);
            optionMenu.findItem(R.id.action_call).setVisible(
                    ao.isModuloRistorazione() && MobiposController.GetCallsIncoming(this).length() > 0
                            && (prenotazione || asporto));
        }
    }

    protected void loadEliminaCodeView(boolean showAsPopup) {
        if (optionMenu != null) {
            ArrayList<PreparazioneCode> preparazioneCodes = dbHandler.getPreparazioneCode();
            // The item is hidden first so that it stays hidden when there are no queues or queue
            // handling is off.
            optionMenu.findItem(R.id.item_code).setVisible(false);
            if (preparazioneCodes != null && !preparazioneCodes.isEmpty() && pc.isEliminaCode()) {
                // Queue state is refreshed off the UI thread. The views are rebuilt on the UI
                // thread afterwards.
                new Thread(() -> {
                    EliminaCodeController.getInstace(BancoAbstractActivity.this).updateAllPrepaCode(preparazioneCodes);
                    runOnUiThread(() -> {
                        LinearLayout view = (LinearLayout) optionMenu.findItem(R.id.item_code).getActionView();
                        view.removeAllViews();
                        QuickViewBars popupWindow = new QuickViewBars(BancoAbstractActivity.this, 1);
                        long idPrepFromPreferences = (Long) Utils.LoadPreferences("id_preparazione_code", BancoAbstractActivity.this, "long", 0);
                        // A stored id of 0 means no queue was chosen, and an id that is no longer
                        // found also falls back to the first queue.
                        int index = idPrepFromPreferences != 0l ? Utils.findItem(preparazioneCodes, code -> code.getId() == idPrepFromPreferences) : 0;
                        if (index < 0) {
                            index = 0;
                        }
                        PreparazioneCode preparazioneCodeView = preparazioneCodes.get(index);
                        // The chosen queue is moved to the front so that the popup's first view is
                        // the one mirrored in the toolbar.
                        preparazioneCodes.remove(preparazioneCodeView);
                        preparazioneCodes.add(0, preparazioneCodeView);
                        View.OnClickListener onClickListener = btn -> loadEliminaCodeView(true);
                        popupWindow.addActionItem(preparazioneCodes);
                        PreparazioneCodeView preparazioneView = new PreparazioneCodeView(BancoAbstractActivity.this, preparazioneCodeView, onClickListener,
                                btn -> ((PreparazioneCodeView) popupWindow.getFirstView()).updatePreprazione());
                        ((PreparazioneCodeView) popupWindow.getFirstView()).setHandlerUpdate(v -> preparazioneView.updatePreprazione());
                        ImageButton btnSetting = new ImageButton(BancoAbstractActivity.this);
                        btnSetting.setBackgroundColor(getResources().getColor(R.color.transparent, getTheme()));
                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(40), 0);
                        param.setMargins(Utils.dpToPx(2), Utils.dpToPx(20), Utils.dpToPx(2), Utils.dpToPx(5));
                        btnSetting.setLayoutParams(param);
                        btnSetting.setImageDrawable(getDrawable(R.drawable.ic_settings));
                        btnSetting.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        btnSetting.setPadding(Utils.dpToPx(5), Utils.dpToPx(5), Utils.dpToPx(5), Utils.dpToPx(5));
                        btnSetting.setOnClickListener(v -> {
                            GestioneCodeDialog dialog = new GestioneCodeDialog(BancoAbstractActivity.this);
                            // Closing the queue settings dialog rebuilds the toolbar view with the
                            // new settings.
                            dialog.setOnDismissListener(d -> loadEliminaCodeView());
                            dialog.show();
                            popupWindow.dismiss();
                        });
                        popupWindow.addActionItem(btnSetting);
                        view.addView(preparazioneView);
                        optionMenu.findItem(R.id.item_code).setVisible(true);
                        if (showAsPopup) {
                            // Posted so the popup is anchored only after the action view has been
                            // laid out.
                            optionMenu.findItem(R.id.item_code).getActionView().post(() -> popupWindow.show(optionMenu.findItem(R.id.item_code).getActionView()));
                        }
                    });
                }).start();
            }
        }
    }


    protected void checkPianificazioneActive(long now) {
        if (optionMenu != null) {
            boolean currentPianifiche = dbHandler.todayAfterNowIsPresentPianificazione(now);
            // The bell is visible while a schedule is active or one is still due later today. It
            // is tinted with the accent colour only while one is active.
            optionMenu.findItem(R.id.item_notification_pianificazione).setVisible(pianificazioneActive != null || currentPianifiche);
            LinearLayout view = (LinearLayout) optionMenu.findItem(R.id.item_notification_pianificazione).getActionView();
            ImageView imgPianificazione = view.findViewById(R.id.imgPianificazione);
            imgPianificazione.setColorFilter(getResources().getColor((pianificazioneActive != null) ? R.color.colorAccent : R.color.WhiteSmoke, getTheme()), PorterDuff.Mode.MULTIPLY);
        }
    }

    protected void checkListinoPianificazione(boolean onStart, int listinoActive, long now) {
        pianificazioneActive = dbHandler.getPianificazioneCurrent(now);
        // A listino value of 0 means no manual price list is set, so scheduling decides which one
        // applies.
        if (listinoActive == 0) {
            if (pianificazioneActive != null) {
                // This flag records that a non-base price list is in use, so the base list is
                // restored once no schedule is active.
                setDefaultListino = true;
                if (pianificazioneActive.getIdListino() != getIdListino()) {
                    MainLogger.getInstance(BancoAbstractActivity.this).writeLog("CHECK LISTINI - Trovato pianificazione : " + pianificazioneActive.getDescrizione() + "(" + pianificazioneActive.getIdListino() + ")");
                }
                // On start the price list is applied with the second argument false. Later checks
                // pass true.
                updateListino((int) pianificazioneActive.getIdListino(), !onStart);
            } else if (onStart || setDefaultListino) {
                setDefaultListino = false;
                updateListino(idListinoBase, !onStart);
            }
        } else {
            // A manually chosen price list is applied only on start. Later checks leave it alone.
            if (onStart) {
                if (listinoActive != idListinoBase) {
                    setDefaultListino = true;
                }
                updateListino(listinoActive, false);
            }
        }
        checkPianificazioneActive(now);
    }

    @Override
    public void finish() {
        super.finish();
        // Clears the loaded flag and stops the price-list check thread after the activity is
        // finishing.
        stopThread();
        if(presentationDisplay != null){
            presentationDisplay.dismiss();
        }
    }

    private void stopThread() {
        activityIsLoad = false;
        try {
            // The check thread is interrupted only when it is still running.
            if (threadCheckListino != null && threadCheckListino.isAlive()) {
                threadCheckListino.interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getContryID() {
        // Returns 0 when no point of sale is loaded.
        if (pv != null) {
            return pv.getCountryId();
        }
        return 0;
    }

    @Override
    public boolean activeElettronics() {
        // Electronic payments count as active either through the module with a configured POS, or
        // through a Pagamico drawer flagged as a bank POS.
        return (ao.isModuloPagamentiElettronici() && pc.getAbstractPosConfiguration() != null) || (
                pc.getDrawerConfiguration() != null
                        && pc.getDrawerConfiguration() instanceof PagamicoConfiguration
                        && ((PagamicoConfiguration) pc.getDrawerConfiguration()).isPosBancario());
    }

    @Override
    public boolean stampaRicevutaPos() {
        // Same two routes as activeElettronics, but each also needs receipt printing: the POS
        // flag, or a Pagamico receipt count above 0.
        return (ao.isModuloPagamentiElettronici() && pc.getAbstractPosConfiguration() != null && pc.isStampaRicevutaPos())
                || (pc.getDrawerConfiguration() != null
                && pc.getDrawerConfiguration() instanceof PagamicoConfiguration
                && ((PagamicoConfiguration) pc.getDrawerConfiguration()).isPosBancario()
                && ((PagamicoConfiguration) pc.getDrawerConfiguration()).getRicevutePos() > 0);
    }

    protected void launchPaymentPos(double totale) {
        PosController.posPayment("CARTE", this, pc, progressPos, totale, new PosController.PagamentoListner() {
            @Override
            public void CompletePagamento(double prezzo, PaymentPosResult text) {
                // All card payments share the "CARTE" key. The first one creates the entry and
                // later ones update it.
                if (!electronicPaymentsPaid.containsKey("CARTE")) {
                    electronicPaymentsPaid.put("CARTE", ElectronicPaymentStructure.Instance(true, text, false));
                } else {
                    electronicPaymentsPaid.get("CARTE").updateNotPayedItem(text);
                }
                stampaScontrinoCarte();
            }

            @Override
            public void ErrorPagamento(String errore, String printErrorText, boolean displayError) {
                deleteOperation(errore, DialogType.ERROR, null);
                // The error text is printed only with an ECR model set, POS receipts enabled and a
                // non-empty text.
                if (pc.getIdModelloEcr() != 0 && stampaRicevutaPos() && !StringUtils.isEmpty(printErrorText)) {
                    new PrintErrorPaymentWorker(BancoAbstractActivity.this, cassiere, pc, printErrorText, totale).execute();
                }
            }

            @Override
            public void CancelPagamento(String text) {
                deleteOperation(getResources().getString(R.string.transactionCancel), DialogType.INFO, null);
            }
        }, dbHandler.getNextVenbanId(), ao);
    }

    @Override
    public PayedCardBasic getCardBasicInserted() {
        return cardBasicInserted;
    }

    @Override
    public void addCardBasic(PayedCardBasic paymentsCardBasic) {
        cardBasicInserted = paymentsCardBasic;
    }

    private void OpenAxonConfigurazione() {
        // A password prompt protects the RT configuration. The printer is then queried off the UI
        // thread.
        UIController.createCustomPasswordDialog(BancoAbstractActivity.this, R.string.promDispRt, MobiposController.getCodiceSegreto(), v -> new Thread(() -> {
            ModelloEcr modelloEcr = ModelloEcr.getModelloByID(pc.getIdModelloEcr());
            boolean enableConfigurationAxon = false;
            InfoDeviceAxon infoDeviceAxon = null;
            if (modelloEcr.isFiscalAxon()) {
                SF20Printer sf20Printer = new SF20Printer(BancoAbstractActivity.this, new ModelPrinter(modelloEcr, pc.getIpAddress()));
                infoDeviceAxon = sf20Printer.getInfoPrinter();
                // Only an Axon fiscal printer reporting itself as G100 opens the configuration
                // screen. Any other model, or no reply, shows a warning.
                if (infoDeviceAxon != null && infoDeviceAxon.isG100()) {
                    enableConfigurationAxon = true;
                }
            }
            if (enableConfigurationAxon) {
                InfoDeviceAxon finalInfoDeviceAxon = infoDeviceAxon;
                runOnUiThread(() -> {
                    Intent intent = createIntent(AxonConfigurationActivity.class);
                    intent.putExtra("SRZ_VERSIONE_AXON", finalInfoDeviceAxon.getVersion());
                    ActivityController.goTo(BancoAbstractActivity.this, intent);
                });
            } else {
                runOnUiThread(() -> MessageController.generateMessage(BancoAbstractActivity.this, DialogType.WARNING, R.string.cantProgramRT));
            }
        }).start()).show();
    }
}
