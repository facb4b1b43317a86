/*
 * Shows a settings summary for the current device, till and store, and lets the user change a few
 * local options. The constructor captures the last sale, the operator, the selected price list and
 * three configuration objects from MobiPOSApplication; onCreate inflates dialog_settings, wires
 * the buttons and the row-size spinner, then calls loadView to fill the read-only fields and
 * updateButtonDisattivaGlory to label the drawer button. Two shared preferences link the parts:
 * "size_row_text" is written by the spinner and read back by loadView, and "cassetto_attivo" is
 * flipped by the drawer button and read by the label refresh. Password dialogs guard the APK
 * download and the drawer toggle, and other buttons open StpComandeDialog and SumupDialog.
 */
package it.brasabex.mobipos.dialogs.admin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brasabex.guielementlibrary.SpinnerView;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.activities.SplashScreen;
import it.brasabex.mobipos.controllers.ActivityController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.controllers.UIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.StpComandeDialog;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.Country;
import it.brasabex.mobipos.models.Listino;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.filters.FiltroCountry;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.workers.DownloadAPKWorker;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * Questa classe gestisce il dialog delle impostazioni
 */
public class SettingsDialog extends BasicDialog {

    /**
     * Last sale shown as number plus date in loadView; when null the sale field is left empty.
     */
    private final Venban lastVenban;
    private final Cassiere cassiere;
    /**
     * Price list whose description fills the listino field; null leaves that field empty.
     */
    private final Listino listinoSelect;
    private final DBHandler dbHandler;
    /**
     * Read once in the constructor, so later changes are not seen until a new dialog is built;
     * loadView returns early when this is null.
     */
    private final ActivationObject ao;
    /**
     * Till configuration: the source for printers, scale, drawer, payment terminal and delivery
     * settings, and read in onCreate to decide whether the devices button is shown.
     */
    private final PuntoCassa pc;
    /**
     * Store configuration: operator management, shared bills, country and delivery flag all come
     * from here.
     */
    private final PuntoVendita pv;
    /**
     * Each printer has a pair of views, one for the model description and one for its IP, which is
     * hidden when no address is known.
     */
    private TextView stampanteFattura;
    private TextView stampanteFatturaIp;
    private TextView stampanteFiscale;
    private TextView stampanteFiscaleIp;
    private TextView stampantePreconto;
    private TextView stampantePrecontoIp;
    private TextView postazioneServer;
    private TextView gestioneOperatori;
    private TextView condivisioneConti;
    private ImageButton closeSettingsDialog;
    private ImageButton downloadApk;
    private SpinnerView spnGrandezzaRigo;
    private TextView ipPuntoCassa;
    private Button btDisattivaCassetto;
    private TextView tipoCassettoAutomatico;
    private TextView ipCassettoAutomatico;
    private TextView title;
    private TextView ipBilancia;
    private TextView tipoBilancia;
    private TextView codiciBilancia;
    private TextView txtPv;
    private TextView txtPc;
    private TextView listino;
    private TextView vendita;
    private TextView dispositivo;
    private TextView nazione;
    private TextView operatore;
    private Button btDevicesSumUp;
    private TextView stampanteScarto;
    private TextView stampantescartoIP;
    private TextView posBancario;
    private TextView ipPosBancario;
    private LinearLayout llStampanteDelivery;
    private LinearLayout llTipoStampaDelivery;
    private TextView stampanteDeliveryIP;
    private TextView stampanteDelivery;
    private TextView tipoStampaDelivery;
    private LinearLayout lstpcomande;
    private Button btnConsultaElencoStpComande;

    /**
     * Costruttore
     *
     * @param context       the context
     * @param lastVenban    the last venban
     * @param cassiere      the cassiere
     * @param listinoSelect the listino select
     */
    public SettingsDialog(Context context, Venban lastVenban, Cassiere cassiere, Listino listinoSelect) {
        // The views are not touched here; they are used from onCreate on.
        super(context);
        this.lastVenban = lastVenban;
        this.cassiere = cassiere;
        this.listinoSelect = listinoSelect;
        // The database handler is used only for the country lookup in loadView.
        dbHandler = DBHandler.getInstance(context);
        ao = MobiPOSApplication.getAo(context);
        pc = MobiPOSApplication.getPc(context);
        pv = MobiPOSApplication.getPv(context);
    }

    /**
     * Order matters: the view fields are dereferenced right after super.onCreate, so they must be
     * bound by then, and the listeners are set before loadView runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_settings);
        Window window = this.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Devices button is made visible only with a till that has a configuration for it;
        // otherwise its visibility stays as the layout sets it.
        if (pc != null && pc.getSumupConfiguration() != null) btDevicesSumUp.setVisibility(View.VISIBLE);
        // listener comune ai pulsanti del dialog
        View.OnClickListener buttonListener = v -> {
            switch (v.getId()) {
                case R.id.downloadApk:
                    // The worker is created and started only after the password dialog accepts the
                    // secret code.
                    UIController.createCustomPasswordDialog(getMContext(), R.string.downloadApk, MobiposController.getCodiceSegreto(), view -> {
                        // Whatever the outcome reported to the callback, error or not, the app
                        // moves to SplashScreen; the cast requires the dialog's context to be an
                        // Activity.
                        DownloadAPKWorker downloadAPKWorker = new DownloadAPKWorker(getMContext(), (message, isError) -> ActivityController.goTo((Activity) getMContext(), SplashScreen.class));
                        downloadAPKWorker.execute();
                    }).show();
                    break;
                case R.id.btDisattivaGlory:
                    // The current state is read before the password prompt (default true when
                    // never saved) and captured by the lambda, so the saved value is its negation:
                    // stored true becomes false, logs "DISATTIVA CASSETTO" and the label switches
                    // to turnOnDrawer.
                    boolean oldValue = (boolean) Utils.LoadPreferences("cassetto_attivo", getMContext(), "boolean", true);
                    // This log entry is written on the button press, before and regardless of the
                    // password outcome.
                    MainLogger.getInstance(getMContext()).writeLog(cassiere, "MODIFICA STATO CASSETTO");
                    UIController.createCustomPasswordDialog(getMContext(), oldValue ? R.string.deactiveDrawer : R.string.activeDrawer, MobiposController.getCodiceSegretoDrawer(), view -> {
                        Utils.SavePreference("cassetto_attivo", !oldValue, getMContext());
                        MainLogger.getInstance(getMContext()).writeLog(cassiere, oldValue ? "DISATTIVA CASSETTO " : "ATTIVA CASSETTO");
                        MessageController.generateMessage(getMContext(), DialogType.SUCCESS, R.string.changeState, R.string.editStateOfDrawer);
                        // Refreshes the label so it matches the value just saved.
                        updateButtonDisattivaGlory();
                    }).show();
                    break;
                case R.id.btDevicesSumUp:
                    new SumupDialog(getMContext()).show();
                    break;
                case R.id.consultaelenco:
                    new StpComandeDialog(getMContext()).show();
                    break;
            }
        };

        // assegnazione dei listener ai pulsanti e alla chiusura del dialog
        btnConsultaElencoStpComande.setOnClickListener(buttonListener);
        btDisattivaCassetto.setOnClickListener(buttonListener);
        downloadApk.setOnClickListener(buttonListener);
        btDevicesSumUp.setOnClickListener(buttonListener);
        closeSettingsDialog.setOnClickListener(v -> dismiss());

        // The selected position itself is stored as an int, so the spinner entries' order is what
        // the saved value means; loadView restores it with setSelection, which can call this
        // listener and write the same position again.
        spnGrandezzaRigo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Utils.SavePreference("size_row_text", position, getMContext());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // A failure while filling the fields is logged with its stack trace and reported as an
        // error message; the dialog stays open with whatever fields were already set.
        try {
            loadView();
        } catch (Exception e) {
            MainLogger.getInstance(getMContext()).writeLog(cassiere, "Errore nei caricamento dialog settings | " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.errorLoadingView);
        }
        // Runs even if loadView failed, so the drawer button label always follows the saved
        // preference.
        updateButtonDisattivaGlory();
    }

    /**
     * Metodo fornisce la visione delle impostazioni
     */
    private void loadView() {
        dispositivo.setText(Utils.getDeviceId(getMContext()));
        // Delivery rows start hidden and are shown at the end only when the delivery conditions
        // hold.
        llStampanteDelivery.setVisibility(View.GONE);
        llTipoStampaDelivery.setVisibility(View.GONE);
        // Default position 0 when the preference was never saved.
        spnGrandezzaRigo.setSelection((int) Utils.LoadPreferences("size_row_text", getMContext(), "int", 0));
        listino.setText("");
        if (listinoSelect != null)
            listino.setText(listinoSelect.getDescrizione());
        vendita.setText("");
        if (lastVenban != null) {
            // Sale text is the number, the localized R.string.del text and the date in the current
            // pattern; sale 15 gives "15" followed by that text and the date.
            vendita.setText(Utils.emptyStringIfNull(String.valueOf(lastVenban.getNumero())) + (getMContext().getResources().getString(R.string.del)) + (DateController.getInstance(getMContext()).toCurrentPattern(lastVenban.getData())));
        }
        // The operator must be non-null here; a null name becomes an empty string.
        operatore.setText(Utils.emptyStringIfNull(cassiere.getNominativo()));
        // Without an activation object the three main printers show "Nessuna", their IPs and the
        // order-printer row are hidden, and nothing further is filled.
        if (ao == null) {
            stampanteFattura.setText(StringUtils.capitalize(getMContext().getString(R.string.nessuna)));
            stampantePreconto.setText(StringUtils.capitalize(getMContext().getString(R.string.nessuna)));
            stampanteFiscale.setText(StringUtils.capitalize(getMContext().getString(R.string.nessuna)));
            stampantePrecontoIp.setVisibility(View.INVISIBLE);
            stampanteFatturaIp.setVisibility(View.INVISIBLE);
            stampanteFiscaleIp.setVisibility(View.INVISIBLE);
            lstpcomande.setVisibility(View.INVISIBLE);
            return;
        } else {
            lstpcomande.setVisibility(View.VISIBLE);
            // The order-printer row is visible only when the restaurant module is active.
            if (!ao.isModuloRistorazione()) {
                lstpcomande.setVisibility(View.INVISIBLE);
            }
        }
        // Same printer fallback when the store or till is missing; the order-printer row has
        // already been set above.
        if (pv == null || pc == null) {
            stampanteFattura.setText(StringUtils.capitalize(getMContext().getString(R.string.nessuna)));
            stampantePreconto.setText(StringUtils.capitalize(getMContext().getString(R.string.nessuna)));
            stampanteFiscale.setText(StringUtils.capitalize(getMContext().getString(R.string.nessuna)));
            stampantePrecontoIp.setVisibility(View.INVISIBLE);
            stampanteFatturaIp.setVisibility(View.INVISIBLE);
            stampanteFiscaleIp.setVisibility(View.INVISIBLE);
            return;
        }
        StringBuilder sbt = new StringBuilder();
        if (pc.getCodiciBilancia() == 2) {
            sbt.append("LIBRA-POS-V 1.1.4-");
        }
        sbt.append("2.0.3.1");
        // Barcode scale codes: only value 1 shows active; every other value shows deactive.
        switch (pc.getBarcodeCodiciBilancia()) {
            case 1:
                codiciBilancia.setText(R.string.active);
                break;
            default:
                codiciBilancia.setText(R.string.deactive);
        }
        if (ao.isModuloRistorazione())
            sbt.append(getMContext().getResources().getString(R.string.modRistorazione));
        if (pc.getServerAndroid())
            sbt.append(getMContext().getResources().getString(R.string.modComande));
        title.setText(sbt.toString());
        // When enabled, the port is formatted into the modActivePort string; the same pattern is
        // used for shared bills below.
        if (pv.getGestioneOperatori())
            gestioneOperatori.setText(getMContext().getResources().getString(R.string.modActivePort, pc.getPortaGestioneOperatori()));
        else gestioneOperatori.setText(R.string.disabled);
        txtPv.setText(pv.getDescrizione());
        if (pv.getCondividiConti())
            condivisioneConti.setText(getMContext().getResources().getString(R.string.modActivePort, pc.getPortaCondivisioneConti()));
        else condivisioneConti.setText(R.string.disabled);
        // Country looked up by the store's id with an empty second filter value; found with id 0
        // shows "Nessuna", found otherwise shows its description, not found shows R.string.no.
        Country country = dbHandler.getCountryBy(new FiltroCountry(pv.getCountryId(), ""));
        if (country != null)
            nazione.setText(pv.getCountryId() == 0 ? StringUtils.capitalize(getMContext().getString(R.string.nessuna)) : country.getDescription());
        else
            nazione.setText(R.string.no);
        txtPc.setText(pc.getDescrizione());
        ipPuntoCassa.setText(pc.getIpPuntoCassa());
        postazioneServer.setText(pc.getServerAndroid() ? R.string.actived : R.string.disabled);
        // Scale mode 0 shows "Nessuna" and clears the IP; mode 2 shows display on or off with the
        // waiting time, plus IP:port; any other mode leaves both views unchanged.
        if (pc.getCodiciBilancia() == 0) {
            tipoBilancia.setText(StringUtils.capitalize(getMContext().getString(R.string.nessuna)));
            ipBilancia.setText("");
        } else if (pc.getCodiciBilancia() == 2) {
            if (!pc.getDisplayBilancia())
                tipoBilancia.setText(getMContext().getString(R.string.modWaageDisplayDisabled, pc.getWaitingTimeBilancia()));
            else
                tipoBilancia.setText(getMContext().getString(R.string.modWaageDisplayActive, pc.getWaitingTimeBilancia()));
            ipBilancia.setText("IP : " + pc.getIpBilancia() + ":" + pc.getPortaBilancia());
        }

        // Every printer follows one rule: configured means the model description, with the IP
        // shown only when non-empty; not configured means "Nessuna" with the IP hidden.
        ModelPrinter printerScarto = pc.getModelloScarto();
        if (printerScarto.isConfigured()) {
            stampanteScarto.setText(printerScarto.getModello().getDescrizione());
            if (!printerScarto.getIp().isEmpty()) {
                stampantescartoIP.setText("IP :" + printerScarto.getIp());
                stampantescartoIP.setVisibility(View.VISIBLE);
            } else stampantescartoIP.setVisibility(View.INVISIBLE);

        } else {
            stampanteScarto.setText(StringUtils.capitalize(getMContext().getString(R.string.nessuna)));
            stampantescartoIP.setVisibility(View.INVISIBLE);
        }

        // Fiscal printer, same rule as above.
        ModelPrinter printerFiscale = pc.getModelloEcr();
        if (printerFiscale.isConfigured()) {
            stampanteFiscale.setText(printerFiscale.getModello().getDescrizione());
            if (!printerFiscale.getIp().isEmpty()) {
                stampanteFiscaleIp.setText("IP : " + printerFiscale.getIp());
                stampanteFiscaleIp.setVisibility(View.VISIBLE);
            } else stampanteFiscaleIp.setVisibility(View.INVISIBLE);
        } else {
            stampanteFiscale.setText(StringUtils.capitalize(getMContext().getString(R.string.nessuna)));
            stampanteFiscaleIp.setVisibility(View.INVISIBLE);
        }

        // Invoice printer, same rule as above.
        ModelPrinter printerFattura = pc.getModelloFattura();
        if (printerFattura.isConfigured()) {
            stampanteFattura.setText(printerFattura.getModello().getDescrizione());
            if (!printerFattura.getIp().isEmpty()) {
                stampanteFatturaIp.setText("IP : " + printerFattura.getIp());
                stampanteFatturaIp.setVisibility(View.VISIBLE);
            } else stampanteFatturaIp.setVisibility(View.INVISIBLE);
        } else {
            stampanteFattura.setText(StringUtils.capitalize(getMContext().getString(R.string.nessuna)));
            stampanteFatturaIp.setVisibility(View.INVISIBLE);
        }

        // Pre-bill printer, same rule as above.
        ModelPrinter printerPreconto = pc.getModelloPreconto();
        if (printerPreconto.isConfigured()) {
            stampantePreconto.setText(printerPreconto.getModello().getDescrizione());
            if (!printerPreconto.getIp().isEmpty()) {
                stampantePrecontoIp.setText("IP : " + printerPreconto.getIp());
                stampantePrecontoIp.setVisibility(View.VISIBLE);
            } else stampantePrecontoIp.setVisibility(View.INVISIBLE);
        } else {
            stampantePreconto.setText(StringUtils.capitalize(getMContext().getString(R.string.nessuna)));
            stampantePrecontoIp.setVisibility(View.INVISIBLE);
        }
        // Without a drawer configuration the toggle button is hidden, so the drawer preference
        // cannot be changed from this dialog.
        if (pc.getDrawerConfiguration() != null) {
            tipoCassettoAutomatico.setText(pc.getDrawerConfiguration().getModelloCassetto().getDescrizione());
            ipCassettoAutomatico.setText("IP : " + pc.getDrawerConfiguration().getIp());
        } else {
            tipoCassettoAutomatico.setText(StringUtils.capitalize(getMContext().getString(R.string.nessuna)));
            ipCassettoAutomatico.setVisibility(View.INVISIBLE);
            btDisattivaCassetto.setVisibility(View.GONE);
        }
        // Payment terminal uses the masculine "nessuno" string when absent, unlike the printers.
        if (pc.getAbstractPosConfiguration() != null) {
            posBancario.setText(pc.getAbstractPosConfiguration().getModelloPos().getDescrizione());
            ipPosBancario.setVisibility(View.VISIBLE);
            ipPosBancario.setText("IP : " + pc.getAbstractPosConfiguration().getIpModelloPos());
        } else {
            posBancario.setText(StringUtils.capitalize(getMContext().getString(R.string.nessuno)));
            ipPosBancario.setVisibility(View.INVISIBLE);
        }
        // Delivery print mode: 0 not received, 1 automatic, 2 manual; any other value keeps the
        // layout text.
        if (pc.getStampaOrdiniEstore() == 0) {
            tipoStampaDelivery.setText(R.string.notReceiv);
        }
        if (pc.getStampaOrdiniEstore() == 1) {
            tipoStampaDelivery.setText(R.string.automaticPrint);
        }
        if (pc.getStampaOrdiniEstore() == 2) {
            tipoStampaDelivery.setText(R.string.manualPrint);
        }
        // The print-mode row needs both the store's e-store flag and the activation's e-store
        // module.
        if (pv.getEstore() && ao.getModuloEStore()) {
            llTipoStampaDelivery.setVisibility(View.VISIBLE);
        }
        // The printer row also needs a mode other than 0; mode 1 with a configured printer that
        // has an IP shows its description and that address.
        if (pv.getEstore() && ao.getModuloEStore() && pc.getStampaOrdiniEstore() != 0) {
            ModelPrinter printerEstore = pc.geModelloEstore();
            if (printerEstore.isConfigured()) {
                stampanteDelivery.setText(printerEstore.getModello().getDescrizione());
                if (!printerEstore.getIp().isEmpty()) {
                    stampanteDeliveryIP.setText("IP : " + printerEstore.getIp());
                } else stampanteDeliveryIP.setVisibility(View.INVISIBLE);
            } else {
                stampanteDelivery.setText(StringUtils.capitalize(getMContext().getString(R.string.nessuna)));
                stampanteDeliveryIP.setVisibility(View.INVISIBLE);
            }
            llStampanteDelivery.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Metodo aggiorna lo stato del button disattiva cassetto
     */
    void updateButtonDisattivaGlory() {
        boolean value = (boolean) Utils.LoadPreferences("cassetto_attivo", getMContext(), "boolean", true);
        if (value) {
            btDisattivaCassetto.setText(R.string.turnOffDrawer);
        } else {
            btDisattivaCassetto.setText(R.string.turnOnDrawer);
        }
    }

    /**
     * Looks up every view field by id in dialog_settings; onCreate and loadView use these fields
     * without null checks, so each id must exist in that layout. The order-printer row is bound
     * from the llll4 id.
     */
    @Override
    public void bindView() {
        this.downloadApk = findViewById(R.id.downloadApk);
        this.stampanteFattura = findViewById(R.id.stampanteFattura);
        this.stampanteFatturaIp = findViewById(R.id.stampanteFatturaIP);
        this.stampanteFiscale = findViewById(R.id.stampanteFiscale);
        this.stampanteFiscaleIp = findViewById(R.id.stampanteFiscaleIP);
        this.stampantePreconto = findViewById(R.id.stampantePreconto);
        this.stampantePrecontoIp = findViewById(R.id.stampantePrecontoIP);
        this.condivisioneConti = findViewById(R.id.condivisione_conti);
        this.postazioneServer = findViewById(R.id.postazioneServer);
        this.gestioneOperatori = findViewById(R.id.gestioneOperatori);
        this.spnGrandezzaRigo = findViewById(R.id.spnGrandezzaRigo);
        this.btDisattivaCassetto = findViewById(R.id.btDisattivaGlory);
        this.tipoCassettoAutomatico = findViewById(R.id.tipoCassetto);
        this.ipCassettoAutomatico = findViewById(R.id.ipCassetto);
        this.nazione = findViewById(R.id.nation);
        this.tipoBilancia = findViewById(R.id.tipoBilancia);
        this.ipBilancia = findViewById(R.id.ipBilancia);
        this.operatore = findViewById(R.id.operatore);
        this.dispositivo = findViewById(R.id.dispositivo);
        this.txtPc = findViewById(R.id.pc);
        this.txtPv = findViewById(R.id.pv);
        this.title = findViewById(R.id.title);
        this.listino = findViewById(R.id.listino);
        this.vendita = findViewById(R.id.vendita);
        this.stampanteScarto = findViewById(R.id.stampanteScarto);
        this.stampantescartoIP = findViewById(R.id.stampanteScartoIP);
        this.ipPuntoCassa = findViewById(R.id.ipPuntoCassa);
        this.codiciBilancia = findViewById(R.id.codiciBilancia);
        this.btDevicesSumUp = findViewById(R.id.btDevicesSumUp);
        this.posBancario = findViewById(R.id.tipoPosBancario);
        this.ipPosBancario = findViewById(R.id.ipPosBancario);
        this.llStampanteDelivery = findViewById(R.id.llStampanteDelivery);
        this.llTipoStampaDelivery = findViewById(R.id.llTipoStampaDelivery);
        this.stampanteDeliveryIP = findViewById(R.id.stampanteDeliveryIP);
        this.stampanteDelivery = findViewById(R.id.stampanteDelivery);
        this.tipoStampaDelivery = findViewById(R.id.tipoStampaDelivery);
        this.lstpcomande = findViewById(R.id.llll4);
        this.btnConsultaElencoStpComande = findViewById(R.id.consultaelenco);
        this.closeSettingsDialog = findViewById(R.id.close_settings_dialog);
    }
}
