/*
 * Lists the stored sales (Venban records) page by page and lets the cashier act on the selected
 * one. The actions are a non-fiscal copy, a courtesy receipt, a fiscal receipt or refund (first
 * print or reprint), an invoice made from the receipt, the digital receipt PDF, the sale details,
 * and voiding or deleting the sale. onCreate wires a selection handler and one click listener;
 * each branch checks the selection, picks the ECR or invoice printer from the PuntoCassa and
 * starts an inner AsyncTask. Each task builds a printer-specific command body in doInBackground,
 * writes the outcome through DBHandler in onPostExecute and reloads the list with
 * LoadMovimentiWorker. The adapter shares the venbans list, and printerEcr, isG100 and
 * dialogFiscalReprint are set by one step and read by a later one, so a sale must be selected
 * before any print starts.
 */
package it.brasabex.mobipos.activities;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import it.brasabex.mobipos.adapters.venbans.MovimentiVenbansAdapter;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.ftpa.CreaFatturaDialog;
import it.brasabex.mobipos.display.PresentationDisplay;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.filters.FilterItemMovimentiCassa;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import java.util.ArrayList;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.dialogs.MovimentiOnlineDialog;
import it.brasabex.mobipos.dialogs.MovimentiVenbanFilterDialog;
import it.brasabex.mobipos.dialogs.MovimentoDettagliDialog;
import it.brasabex.mobipos.dialogs.RistampaMovimentoDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.Contatore;
import it.brasabex.mobipos.models.ItemDigitalVenban;
import it.brasabex.mobipos.models.ftpa.Fattura;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.models.model.ModelloFattura;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.utils.Parameters;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.EditText;
import android.window.OnBackInvokedDispatcher;
import it.brasabex.eventbus.RefreshUIEvent;
import it.brasabex.mobipos.controllers.ActivityController;
import it.brasabex.mobipos.controllers.DisplayController;
import it.brasabex.mobipos.controllers.FileManagerController;
import it.brasabex.mobipos.dialogs.PdfViewDialog;
import it.brasabex.mobipos.dialogs.custom.CustomOperationDialog;
import it.brasabex.mobipos.dialogs.custom.CustomPopupWindow;
import it.brasabex.mobipos.models.ItemInvoicePrintable;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.workers.banco.fiscal.AxonDownloadPdfScontrinoWorker;
import it.brasabex.mobipos.workers.ftpa.CheckCreditiFatturaWorker;
import it.brasabex.utilslibrary.Precision;
import java.io.File;
import java.math.BigDecimal;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;
import android.content.Context;
import android.os.AsyncTask;
import it.brasabex.library.printerlibrary.rch.RCHReplyPackedData;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.models.vendite.VenbanFidelity;
import it.brasabex.mobipos.models.vendite.VenbanPayment;
import it.brasabex.mobipos.utils.TreeNode;
import android.util.Log;
import it.brasabex.mobipos.models.AliquotaIva;
import it.brasabex.mobipos.models.Listino;
import it.brasabex.mobipos.models.ManualRefund;
import it.brasabex.mobipos.models.vendite.VenbanExtraPrint;
import it.brasabex.mobipos.printers.rch.RCHPrinter;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import it.brasabex.library.printerlibrary.epson.EpsonFP81IIReplyPacketData;
import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
import it.brasabex.mobipos.models.ItemFiscaleStampa;
import it.brasabex.mobipos.printers.escpos.TermicPrinter;
import it.brasabex.mobipos.printers.epson.EpsonFP81IIPrinter;
import java.util.Arrays;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocolException;
import it.brasabex.mobipos.models.products.Prodotto;
import java.util.Iterator;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.controllers.MailerController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import java.io.IOException;
import lombok.SneakyThrows;

/**
 * Screen that holds the sale list, the action buttons and the inner print, load and delete tasks;
 * the inner tasks read and write its fields directly.
 */
public class MovimentiVenbanActivity extends AppCompatActivity {


    /**
     * Read from the SRZ_OBJ_CASSIERE extra and dereferenced at once in onCreate, so the intent
     * must carry one. Its permission flags decide which buttons show, whether online movements can
     * be opened and which delete level applies.
     */
    private Cassiere cassiere;
    private PuntoVendita pv;
    private PuntoCassa pc;
    /**
     * ao, pc and pv come from MobiPOSApplication in onCreate and are read again in every onResume.
     * Printer addresses, XML flags, barcode and ticket settings are all taken from them at print
     * time.
     */
    private ActivationObject ao;
    private DBHandler dbHandler;
    /**
     * Set by the scontrinoFiscale branch from getFiscaleStampato() before printFiscal or
     * choseVenbanDigital creates a task, and passed to that task as its reprint flag. When it is
     * true, a successful fiscal print goes through riscriviVenban instead of a plain update of the
     * sale.
     */
    private boolean dialogFiscalReprint;
    /**
     * printerEcr is rebuilt for each selected sale by setPrinterEcrByVenban; printerFattura is
     * built once in onCreate from the PuntoCassa invoice model and address.
     */
    private ModelPrinter printerFattura, printerEcr;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Backing list shared with MovimentiVenbansAdapter. LoadMovimentiWorker clears and fills it,
     * and the delete worker removes the selected item from it, each followed by
     * notifyDataSetChanged.
     */
    private ArrayList<Venban> venbans;
    private MovimentiVenbansAdapter myCustomAdapter;
    /**
     * Current list filter. Paging, swipe refresh and every reload after a print pass this same
     * object; the filter dialog replaces it when it closes.
     */
    private FilterItemMovimentiCassa filterItemMovimentiCassa;
    private CreaFatturaDialog creaFatturaDialog;
    private Button visPdf,ristampaScontrino,scontrinoCortesia,scontrinoFiscale,stampaFattura;
    private LinearLayout ll1;
    /**
     * isG100 is written by a background thread started in setPrinterEcrByVenban and read by the
     * PDF button and by choseVenbanDigital. It keeps the last value written until that thread
     * finishes.
     */
    private boolean usaBilanciaInLocale,isG100;
    private PresentationDisplay presentationDisplay;
    /**
     * Gate for loading more rows when the list is scrolled to its end. Each LoadMovimentiWorker
     * sets it to true when created, and it turns false only after a load returns a non-empty page.
     */
    private boolean mFirstLoader = true;

    private Tavolo receivedTavolo;
    private TextView tavoloSala;
    /**
     * comeFromTavolo and comeFromGestioneSale pick the activity that back navigation opens.
     * cassaSpenta starts from the CASH_REGISTER_IS_ACTIVE extra, is set to true by the Axon print
     * task on protocol errors, and is handed back in the same extra.
     */
    private boolean comeFromTavolo,cassaSpenta,comeFromGestioneSale;


    //Codici azione card operazione su venban
    public static final int RISTAMPA_SCONTRINO=0;
    public static final int SCONTRINO_CORTESIA=1;
    public static final int STAMPA_FATTURA=2;
    /**
     * Returned by RistampaMovimentoDialog.getTipoOperazione when no operation was picked; the
     * dialog's dismiss listener then prints nothing.
     */
    public static final int NOP=-1;
    /**
     * Codes 4 to 6 are the fiscal operations. The print tasks update the stored sale after them,
     * and code 6 is only created by choseVenbanDigital for the StampaAxonHydraSocketProtocol task.
     */
    public static final int STAMPA_SCONTRINO_FISCALE=4;
    public static final int STAMPA_RESO_FISCALE=5;
    public static final int STAMPA_SCONTRINO_DIGITALE=6;

    /**
     * Builds the screen, reads the intent extras, binds the adapter to the shared list and starts
     * the first page load. The selection handler and the single click listener set up here drive
     * every later action on the screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Landscape is forced, reversed when MobiposController.needToRotateWyCash() returns true.
        if (MobiposController.needToRotateWyCash())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(R.layout.app_bar_movimenti);

        // The screen stays on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.listScontrini));

        swipeRefreshLayout = findViewById(R.id.swiperefresh);

        // The cashier, the two origin flags and the received table are read here and sent back
        // unchanged by goBack and the home button.
        cassiere = (Cassiere) getIntent().getSerializableExtra("SRZ_OBJ_CASSIERE");
        comeFromGestioneSale = getIntent().getBooleanExtra("COME_FROM_GESTIONE_SALE", false);
        comeFromTavolo = getIntent().getBooleanExtra("COME_FROM_TAVOLO", false);
        receivedTavolo = (Tavolo) getIntent().getSerializableExtra("SRZ_OBJ_TAVOLO");

        RecyclerView recyclerView = findViewById(R.id.listview);
        dbHandler = DBHandler.getInstance(this);
        // The logged-in cashier record is written on a separate thread, and nothing on this screen
        // waits for it to finish.
        new Thread(() -> dbHandler.updateWriteCassiereLogged(cassiere, null)).start();

        FloatingActionButton fab = findViewById(R.id.fab);
        FloatingActionButton fabFilter = findViewById(R.id.fabFilter);

        // On API 33 and later, back gestures reach goBack through OnBackInvokedDispatcher; on
        // older levels onKeyDown calls it instead.
        registerOnBack();
        ll1 = findViewById(R.id.ll);
        tavoloSala = findViewById(R.id.tavoloSala);
        ll1.setVisibility(View.GONE);

        // The filter starts with four empty strings. Its last argument is 0 when
        // cassiere.getAltro() is true and 1 otherwise, and later loads use it unchanged until the
        // filter dialog replaces it.
        filterItemMovimentiCassa = new FilterItemMovimentiCassa(
                "",
                "",
                "",
                "",
                cassiere.getAltro() ? 0 : 1);

        venbans = new ArrayList<>();
        // Configuration objects are taken before the adapter is built, because the adapter and the
        // table label depend on the restaurant module flag in ao.
        ao = MobiPOSApplication.getAo(this);
        pc = MobiPOSApplication.getPc(this);
        pv = MobiPOSApplication.getPv(this);

        // The adapter receives the same venbans instance, so workers that add or remove sales only
        // have to call notifyDataSetChanged.
        myCustomAdapter = new MovimentiVenbansAdapter(this, venbans, ao.isModuloRistorazione());
        tavoloSala.setVisibility(ao.isModuloRistorazione() ? View.VISIBLE : View.GONE);
        recyclerView.setAdapter(myCustomAdapter);

        // These two extras are not used on this screen except to be passed back to the activity
        // opened on back navigation.
        cassaSpenta = getIntent().getBooleanExtra("CASH_REGISTER_IS_ACTIVE", false);
        usaBilanciaInLocale = getIntent().getBooleanExtra("NO_BALANCE", false);

        Button eliminaMovimento = findViewById(R.id.eliminaMovimento);
        ristampaScontrino = findViewById(R.id.ristampaScontrino);
        stampaFattura = findViewById(R.id.stampaFattura);
        scontrinoCortesia = findViewById(R.id.scontrinoCortesia);
        scontrinoFiscale = findViewById(R.id.scontrinoFiscale);
        visPdf = findViewById(R.id.visPdf);
        Button dettagliMovimento = findViewById(R.id.dettagliMovimento);

        // Runs when the adapter reports a selection. It rebuilds printerEcr for the sale, hides
        // the print buttons and shows again only those the sale and the cashier allow, so buttons
        // from the previous row never stay visible.
        myCustomAdapter.setHandler(v -> {
            Venban venban = myCustomAdapter.getSelect();
            ll1.setVisibility(View.GONE);
            if (venban != null) {
                setPrinterEcrByVenban(venban);
                stampaFattura.setVisibility(View.GONE);
                ristampaScontrino.setVisibility(View.GONE);
                scontrinoCortesia.setVisibility(View.GONE);
                scontrinoFiscale.setVisibility(View.GONE);
                // Print actions are offered only when DBHandler.executePrint(venban) is true and
                // the movement type is not CR. Inside that, the three receipt buttons also need an
                // ECR model other than ModelloEcr.NESSUNA.
                if (dbHandler.executePrint(venban) && !venban.getTipoMovimento().equalsIgnoreCase("CR")) {
                    if (!printerEcr.getModello().equals(ModelloEcr.NESSUNA)) {
                        if (cassiere.getScontrinoFiscale())
                            scontrinoFiscale.setVisibility(View.VISIBLE);
                        if (cassiere.getScontrinoNonFiscale())
                            ristampaScontrino.setVisibility(View.VISIBLE);
                        // The courtesy receipt is hidden for a sale that holds only refund rows,
                        // as reported by isVebanOnlyRefund.
                        if (cassiere.getScontrinoCortesia() && !dbHandler.isVebanOnlyRefund(venban))
                            scontrinoCortesia.setVisibility(View.VISIBLE);
                    }

                    if (cassiere.getStampaFattura())
                        stampaFattura.setVisibility(venban.getInvoiced() ? View.GONE : View.VISIBLE);

                    stampaFattura.setText(R.string.fatturaDaScontrino);
                }
                visPdf.setVisibility(View.GONE);
                // The PDF button needs both a printed fiscal receipt and a stored digital-receipt
                // record for the sale.
                if (venban.getFiscaleStampato())
                    if (dbHandler.haveADigitalSC(venban.getId()) != null)
                        visPdf.setVisibility(View.VISIBLE);
                ll1.setVisibility(View.VISIBLE);
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // Scroll listener that loads the next page when the bottom of the list is reached;
        // onScrolled only forwards to the superclass.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // When canScrollVertically(1) is false the list is at its bottom. The next page is
                // appended (clear=false), using the current list size as its offset. mFirstLoader
                // stops a second request while a load runs and after an empty page.
                if (!recyclerView.canScrollVertically(1)) {
                    if (!mFirstLoader)
                        if (venbans != null) {
                            new LoadMovimentiWorker(MovimentiVenbanActivity.this, false, filterItemMovimentiCassa).execute();
                        }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // The delete button needs eliminaMovimenti above zero and the point of sale's BHF flag
        // off.
        eliminaMovimento.setVisibility(View.GONE);
        if (!pv.getFlagBHF() && cassiere.getEliminaMovimenti() > 0)
            eliminaMovimento.setVisibility(View.VISIBLE);

        // One listener serves all nine buttons and switches on the view id. Every branch except
        // the two floating buttons first calls selectVenban, which also rebuilds printerEcr for
        // the selected sale.
        View.OnClickListener onClickListener = v -> {
            switch (v.getId()) {
                case R.id.eliminaMovimento:
                    // selectVenban returns true when nothing is selected, so the branch stops with
                    // a message.
                    if (selectVenban()) {
                        MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.ftr1);
                        return;
                    }

                    Venban venban = myCustomAdapter.getSelect();

                    // A sale already linked to an invoice cannot be deleted; the warning shows
                    // that invoice's number, series and date.
                    Fattura fattura = dbHandler.getFatturaByIdVenban(venban.getId());
                    if (fattura != null) {
                        MessageController.generateMessage(this, DialogType.WARNING,
                                getResources().getString(R.string.warning),
                                getResources().getString(R.string.cantDeleteMoviment,
                                        fattura.getNumeroFattura(), fattura.getSerieFattura(), fattura.getDataFattura())
                        );
                        return;
                    }

                    // The confirmation text is built from parts: a base line, extra lines when the
                    // sale was already synced (one more with the warehouse module), and for
                    // eliminaMovimenti level 1 an extra line.
                    StringBuilder descrizione = new StringBuilder();
                    descrizione.append(getResources().getString(R.string.deleteCommercialFiscal1));
                    if (venban.getSync()) {
                        descrizione.append(getResources().getString(R.string.deleteCommercialFiscal2));
                        if (ao.isModuloMagazzino())
                            descrizione.append(getResources().getString(R.string.deleteCommercialFiscal21));
                    }

                    // Level 1 adds a line for a fiscally printed sale whose type is not PR. The
                    // line differs depending on whether the PuntoCassa ECR model id resolves to a
                    // ModelloEcr.
                    if (cassiere.getEliminaMovimenti() == 1) {
                        ModelloEcr modelloEcrNoReso = ModelloEcr.getModelloByID(pc.getIdModelloEcr());
                        if (venban.getFiscaleStampato()) {
                            if (!(venban.getTipoMovimento().equalsIgnoreCase("PR"))) {
                                if (modelloEcrNoReso != null)
                                    descrizione.append(getResources().getString(R.string.deleteCommercialFiscal3));
                                else
                                    descrizione.append(getResources().getString(R.string.deleteCommercialFiscal4));
                            }
                        }
                    }

                    // The title shows number, date in the current pattern, formatted total and
                    // currency symbol; the last argument passed is false.
                    ConfirmDialog dEliminaMovimento = new ConfirmDialog(
                            this,
                            getResources().getString(
                                    R.string.deleteCommercialFiscal,
                                    venban.getNumero(),
                                    DateController.getInstance(this).toCurrentPatternData(venban.getData()),
                                    Utils.decimalFormat(venban.getTotale()),
                                    DigitUtils.currencySymbol()
                            ),
                            descrizione.toString(),
                            R.drawable.ic_dialog_info,
                            false
                    );
                    // Confirming starts EliminaDocumentoGestionaleWorker with this sale; Cancel
                    // only closes the dialog.
                    dEliminaMovimento.setPositiveButton(R.string.yesnext, confirmView -> new EliminaDocumentoGestionaleWorker(this, venban).execute());
                    dEliminaMovimento.setNegativeButton(R.string.cancel, null);
                    dEliminaMovimento.show();
                    // The multi-line description is aligned to the text start instead of the
                    // dialog's default.
                    dEliminaMovimento.getTxtSubtitle().setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                    break;
                case R.id.ristampaScontrino:
                    if (selectVenban()) {
                        MessageController.generateMessage(this, DialogType.WARNING, R.string.warning, R.string.ftr1);
                        return;
                    }
                    ConfirmDialog dialogNonFiscal = new ConfirmDialog(this);
                    dialogNonFiscal.setTitle(getResources().getString(R.string.mcl20));
                    dialogNonFiscal.setSubtitle(getResources().getString(R.string.mcl21));
                    dialogNonFiscal.setPositiveButton(getResources().getString(R.string.yesnext), confirmView -> {
                        // The printer check runs when the cashier confirms, not when the button
                        // was pressed. Models not listed in the switch print nothing.
                        if (printerEcr != null && printerEcr.isConfigured()) {
                            Venban vb = myCustomAdapter.getSelect();
                            MainLogger.getInstance(this).writeLog(cassiere, "Ristampa scontrino non fiscale " +
                                    vb.getData() + " " + vb.getNumero() + " " + vb.getTotale());
                            // Each model family has its own task. This non-fiscal copy passes true
                            // as the reprint flag, but those tasks read the flag only for codes 4
                            // and 5.
                            switch ((ModelloEcr) printerEcr.getModello()) {
                                case KOZENPRINTER:
                                case TERMICA80:
                                case TERMICA57:
                                    new StampaEpsonTMT70II(this, RISTAMPA_SCONTRINO, null).execute();
                                    break;
                                case AXONSF20:
                                case AXONSERVICE:
                                case AXONDCRFISCAL:
                                    new StampaAxonHydraSocketProtocol(this, RISTAMPA_SCONTRINO, null, true).execute();
                                    break;
                                case EPSONFP81:
                                    new StampaEpsonFP81II(this, RISTAMPA_SCONTRINO, null, true).execute();
                                    break;
                                case RCHPRINTF:
                                    new StampaRch(this, RISTAMPA_SCONTRINO, null, true).execute();
                                    break;
                            }
                        } else {
                            MessageController.generateMessage(this, DialogType.WARNING, R.string.warning, R.string.noFiscalConfigured);
                        }
                    });
                    dialogNonFiscal.setNegativeButton(getResources().getString(R.string.cancel), null);
                    dialogNonFiscal.show();
                    break;
                case R.id.stampaFattura:
                    if (selectVenban()) {
                        MessageController.generateMessage(this, DialogType.WARNING, R.string.warning, R.string.ftr1);
                        return;
                    }
                    Venban ven = myCustomAdapter.getSelect();

                    // The invoice counter for the PuntoCassa receipt series is read to compare its
                    // stored year with the current one.
                    Contatore contatoreFattura = dbHandler.getContatoreFattura(pc.getSerieFatturaScontrino());
                    // Se non trova l'anno significa che è nuovo per cui non lo considero
                    if (contatoreFattura != null)
                        if (!contatoreFattura.getDataContatoreFattura().equalsIgnoreCase(String.valueOf(DateController.currentYear()))) {
                            ConfirmDialog dialogFiscalyearChanged = new ConfirmDialog(this);
                            dialogFiscalyearChanged.setTitle(R.string.warning);
                            dialogFiscalyearChanged.setSubtitle(R.string.fiscalyearChanged);
                            dialogFiscalyearChanged.setPositiveButton(R.string.yesnext, confirmView -> printFattura(ven));
                            dialogFiscalyearChanged.setNegativeButton(R.string.cancel, null);
                            dialogFiscalyearChanged.show();
                            // This break leaves the switch, so printFattura runs only from the
                            // dialog's confirm button and is not called twice.
                            break;
                        }

                    printFattura(ven);
                    break;
                case R.id.scontrinoFiscale:
                    if (selectVenban()) {
                        MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.ftr1);
                        return;
                    }
                    ConfirmDialog dialogFiscal = new ConfirmDialog(this);
                    Venban venbanFiscal = myCustomAdapter.getSelect();
                    // Row types decide the document. resis tells whether any RE row exists,
                    // nonresis whether any other row exists, and a sale with no rows counts as
                    // onlyReso. Example: rows SC and RE give doppioc true; rows RE and RE give
                    // onlyReso.
                    ArrayList<VenbanRow> rows = dbHandler.getVenbanRowsBy(venbanFiscal.getId()).toValueList();
                    boolean resis = rows.stream().anyMatch(venbanRow -> venbanRow.getTipo().equalsIgnoreCase("RE"));
                    boolean nonresis = rows.stream().anyMatch(venbanRow -> !venbanRow.getTipo().equalsIgnoreCase("RE"));
                    boolean doppioc = (resis && nonresis);
                    boolean onlyReso = !nonresis;

                    // A thermal printer, or a sale without RE rows, goes to the fiscal receipt
                    // (code 4). A refund-only sale on a non-thermal printer goes to the refund
                    // document (code 5). A mixed sale on a non-thermal printer opens
                    // RistampaMovimentoDialog so the cashier can choose.
                    if ((onlyReso || !doppioc) || printerEcr.isTermic()) {
                        // Only refund rows go to the refund document, unless the printer is thermal
                        if (!onlyReso || printerEcr.isTermic()) {
                            if (!venbanFiscal.getFiscaleStampato()) {
                                // The flag is set before the dialog is shown, because printFiscal
                                // reads it when it creates the task.
                                dialogFiscalReprint = false;
                                dialogFiscal.setTitle(getResources().getString(R.string.mcl16));
                                dialogFiscal.setSubtitle(getResources().getString(R.string.mcl17));
                            } else {
                                dialogFiscalReprint = true;
                                dialogFiscal.setTitle(getResources().getString(R.string.mcl18));
                                dialogFiscal.setSubtitle(getResources().getString(R.string.mcl19));
                            }
                            // Writes the log line and prints code 4 only if printerEcr is
                            // configured at confirm time.
                            dialogFiscal.setPositiveButton(getResources().getString(R.string.yesnext), confirmView -> {
                                if (printerEcr != null && printerEcr.isConfigured()) {
                                    MainLogger.getInstance(this).writeLog(cassiere, "Ristampa scontrino fiscale " +
                                            venbanFiscal.getData() + " " + venbanFiscal.getNumero() + " " + venbanFiscal.getTotale());
                                    printFiscal(STAMPA_SCONTRINO_FISCALE);
                                } else
                                    MessageController.generateMessage(this, DialogType.WARNING, R.string.warning, R.string.noFiscalConfigured);
                            });
                            dialogFiscal.setNegativeButton(getResources().getString(R.string.cancel), null);
                            dialogFiscal.show();
                        } else {
                            // Refund-only sale: the title and message depend on whether the fiscal
                            // document was already printed, which also sets the reprint flag for
                            // code 5.
                            if (!venbanFiscal.getFiscaleStampato()) {
                                dialogFiscalReprint = false;
                                dialogFiscal.setTitle(getResources().getString(R.string.mcl16));
                                dialogFiscal.setSubtitle(R.string.printResoMsg);
                            } else {
                                dialogFiscalReprint = true;
                                dialogFiscal.setTitle(getResources().getString(R.string.mcl18));
                                dialogFiscal.setSubtitle(R.string.printResoYet);
                            }
                            dialogFiscal.setPositiveButton(getResources().getString(R.string.yesnext), confirmView -> {
                                if (printerEcr != null && printerEcr.isConfigured()) {
                                    MainLogger.getInstance(this).writeLog(cassiere, "Ristampa documento di reso " +
                                            venbanFiscal.getData() + " " + venbanFiscal.getNumero() + " " + venbanFiscal.getTotale());
                                    printFiscal(STAMPA_RESO_FISCALE);
                                } else
                                    MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.noFiscalConfigured);
                            });
                            dialogFiscal.setNegativeButton(getResources().getString(R.string.cancel), null);
                            dialogFiscal.show();
                        }
                    } else {
                        // Mixed sale on a non-thermal printer: the reprint flag follows
                        // getFiscaleStampato(), and the code chosen in the dialog goes straight to
                        // printFiscal.
                        dialogFiscalReprint = venbanFiscal.getFiscaleStampato();
                        RistampaMovimentoDialog ristampaMovimentoDialog = new RistampaMovimentoDialog(this, venbanFiscal);
                        ristampaMovimentoDialog.setOnDismissListener(dialog -> {
                            // NOP means the dialog closed without a choice.
                            if (ristampaMovimentoDialog.getTipoOperazione() != NOP)
                                printFiscal(ristampaMovimentoDialog.getTipoOperazione());
                        });
                        ristampaMovimentoDialog.show();

                    }
                    break;
                case R.id.scontrinoCortesia:
                    if (selectVenban()) {
                        MessageController.generateMessage(this, DialogType.WARNING, R.string.warning, R.string.ftr1);
                        return;
                    }
                    ConfirmDialog dialogCourtesyTiket = new ConfirmDialog(this);
                    dialogCourtesyTiket.setTitle(getResources().getString(R.string.mcl23));
                    dialogCourtesyTiket.setSubtitle(getResources().getString(R.string.mcl24));
                    dialogCourtesyTiket.setPositiveButton(getResources().getString(R.string.yesnext), confirmView -> {
                        // The printer check runs at confirm time; a missing printer shows a
                        // generic error here.
                        if (printerEcr != null && printerEcr.isConfigured()) {
                            Venban vb = myCustomAdapter.getSelect();
                            MainLogger.getInstance(this).writeLog(cassiere, "Ristampa scontrino cortesia " +
                                    vb.getData() + " " + vb.getNumero() + " " + vb.getTotale());
                            // The courtesy receipt passes false as the reprint flag to the RCH,
                            // FP81 and Axon tasks.
                            switch ((ModelloEcr) printerEcr.getModello()) {
                                case KOZENPRINTER:
                                case TERMICA57:
                                case TERMICA80:
                                    new StampaEpsonTMT70II(this, SCONTRINO_CORTESIA, null).execute();
                                    break;
                                case AXONSF20:
                                case AXONSERVICE:
                                case AXONDCRFISCAL:
                                    new StampaAxonHydraSocketProtocol(this, SCONTRINO_CORTESIA, null, false).execute();
                                    break;
                                case EPSONFP81:
                                    new StampaEpsonFP81II(this, SCONTRINO_CORTESIA, null, false).execute();
                                    break;
                                case RCHPRINTF:
                                    new StampaRch(this, SCONTRINO_CORTESIA, null, false).execute();
                            }
                        } else {
                            MessageController.generateMessage(this, DialogType.WARNING, R.string.warning, R.string.generic_error);
                        }
                    });
                    dialogCourtesyTiket.setNegativeButton(getResources().getString(R.string.cancel), null);
                    dialogCourtesyTiket.show();
                    break;
                case R.id.dettagliMovimento:
                    if (selectVenban()) {
                        MessageController.generateMessage(this, DialogType.WARNING, R.string.warning, R.string.ftr1);
                        return;
                    }
                    // Shows the read-only details dialog for the selected sale.
                    new MovimentoDettagliDialog(this, myCustomAdapter.getSelect()).show();
                    break;
                case R.id.visPdf:
                    if (selectVenban()) {
                        MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.ftr1);
                        return;
                    }
                    Venban venbanPdf = myCustomAdapter.getSelect();
                    // The PDF is downloaded only when a digital-receipt record exists and isG100
                    // is true; otherwise a not-found warning is shown.
                    ItemDigitalVenban itemDigitalVenban = dbHandler.haveADigitalSC(venbanPdf.getId());
                    if (itemDigitalVenban != null && isG100)
                        downloadAndOpenPDFScontrino(itemDigitalVenban);
                    else
                        MessageController.generateMessage(this, DialogType.WARNING, R.string.notFoundScDigital);
                    break;
                case R.id.fab:
                    // The online movements dialog needs network connectivity; without it an
                    // informational warning is shown.
                    if (Utils.checkConnectivity(this))
                        new MovimentiOnlineDialog(this, ao).show();
                    else
                        MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.needConnection);
                    break;
                case R.id.fabFilter:
                    MovimentiVenbanFilterDialog movimentiVenbanFilterDialog = new MovimentiVenbanFilterDialog(this, cassiere, filterItemMovimentiCassa);
                    // However the filter dialog closes, its current filter replaces the field and
                    // the list reloads from the first page.
                    movimentiVenbanFilterDialog.setOnDismissListener(dialog -> {
                        filterItemMovimentiCassa = movimentiVenbanFilterDialog.getFilterItemMovimentiCassa();
                        new LoadMovimentiWorker(this, true, filterItemMovimentiCassa).execute();
                    });
                    movimentiVenbanFilterDialog.show();
                    break;
            }
        };
        eliminaMovimento.setOnClickListener(onClickListener);
        ristampaScontrino.setOnClickListener(onClickListener);
        stampaFattura.setOnClickListener(onClickListener);
        scontrinoCortesia.setOnClickListener(onClickListener);
        dettagliMovimento.setOnClickListener(onClickListener);
        scontrinoFiscale.setOnClickListener(onClickListener);
        visPdf.setOnClickListener(onClickListener);
        fab.setOnClickListener(onClickListener);
        fabFilter.setOnClickListener(onClickListener);
        // The print buttons start hidden; the selection handler shows the allowed ones.
        stampaFattura.setVisibility(View.GONE);
        ristampaScontrino.setVisibility(View.GONE);
        scontrinoCortesia.setVisibility(View.GONE);
        scontrinoFiscale.setVisibility(View.GONE);
        visPdf.setVisibility(View.GONE);
        // Builds printerEcr and printerFattura from the PuntoCassa model ids and addresses. The
        // invoice label reads proforma when getFatturaProforma() is true.
        if (ao != null) {
            printerEcr = new ModelPrinter(ModelloEcr.getModelloByID(pc.getIdModelloEcr()), pc.getIpAddress());
            printerFattura = new ModelPrinter(ModelloFattura.getModelloByID(pc.getIdModelloFattura()), pc.getIpAddressFattura());
            stampaFattura.setVisibility(View.VISIBLE);
            stampaFattura.setText(pc.getFatturaProforma() ? R.string.proforma : R.string.fatturaDaScontrino);
        }

        // Swipe refresh reloads the list from the first page with the current filter.
        swipeRefreshLayout.setOnRefreshListener(() -> new LoadMovimentiWorker(this, true, filterItemMovimentiCassa).execute());
        if (cassiere.getConsultaMovimentiOnline())
            fab.show();
        else
            fab.hide();
        // The first page is loaded with clear=true, so the list starts empty.
        new LoadMovimentiWorker(this, true, filterItemMovimentiCassa).execute();
    }

    /**
     * Rethrows any throwable unchanged from a method that declares none.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is erased at run time, so any throwable leaves unchecked. The
        // RuntimeException return type only lets callers write throw rethrow$(x); the method never
        // returns normally.
        throw (T) thrown;
    }

    /**
     * Sends the selected sale to the task that matches printerEcr's model, with
     * dialogFiscalReprint as the reprint flag. On the AXON models a refund (code 5) prints at
     * once. Any other code first goes through choseVenbanDigital, which returns true only when
     * isG100 is false.
     */
    private void printFiscal(int typePrinterAction) {
        // An unconfigured printer stops with an error. Models without a case print nothing.
        if (printerEcr != null && !printerEcr.isConfigured()) {
            MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.noFiscalConfigured);
        } else {
            Venban venban = myCustomAdapter.getSelect();
            switch ((ModelloEcr) printerEcr.getModello()) {
                case RCHPRINTF -> new StampaRch(this, typePrinterAction, null, dialogFiscalReprint).execute();
                case TERMICA57, KOZENPRINTER, TERMICA80 ->
                        new StampaEpsonTMT70II(this, typePrinterAction, null).execute();
                case EPSONFP81 ->
                        new StampaEpsonFP81II(this, typePrinterAction, null, dialogFiscalReprint).execute();
                case AXONSF20, AXONDCRFISCAL, AXONSERVICE -> {
                    // When choseVenbanDigital returns false, its own dialog buttons start the
                    // print, so nothing starts here.
                    if (typePrinterAction == STAMPA_RESO_FISCALE || choseVenbanDigital(venban))
                        new StampaAxonHydraSocketProtocol(this, typePrinterAction, null, dialogFiscalReprint).execute();
                }
            }
        }
    }

    /**
     * Downloads the digital receipt PDF to a fixed file in the document directory, overwritten on
     * each call, and shows it in PdfViewDialog.
     */
    private void downloadAndOpenPDFScontrino(ItemDigitalVenban itemDigitalVenban) {
        String filename = FileManagerController.getInstance(this).getDocumentDir() + File.separator + "scontrino_tmp.pdf";
        // The callback dismisses the download progress dialog, when one is passed, before opening
        // the viewer.
        new AxonDownloadPdfScontrinoWorker(this, printerEcr, itemDigitalVenban, filename, true, (dialog, file) -> {
            if (dialog != null)
                dialog.dismiss();
            PdfViewDialog pdfViewDialog = new PdfViewDialog(this, printerEcr, file, itemDigitalVenban);
            // When the viewer closes holding a digital-receipt item, its email, sale id and unique
            // id are stored through saveDigitalVenban.
            pdfViewDialog.setOnDismissListener((dialogInterface) -> {
                if (pdfViewDialog.getItemDigitalVenban() != null) {
                    dbHandler.saveDigitalVenban(
                            pdfViewDialog.getItemDigitalVenban().getEmail(),
                            pdfViewDialog.getItemDigitalVenban().getIdVenban(),
                            pdfViewDialog.getItemDigitalVenban().getUniqueId()
                    );
                }
            });
            pdfViewDialog.show();
        }).execute();
    }

    /**
     * Opens CreaFatturaDialog for the sale. When the sale already has a customer (idCliente not
     * 0), the cashier first confirms a warning naming that customer. Both paths then run the same
     * dismiss logic and end in checkSegueFattura.
     */
    private void printFattura(Venban selectedVenban) {
        if (selectedVenban.getIdCliente() != 0) {
            Cliente cliente = dbHandler.getClienteById(selectedVenban.getIdCliente());
            ConfirmDialog confirmDialog = new ConfirmDialog(this);
            confirmDialog.setTitle(R.string.warning);
            confirmDialog.setSubtitle(getResources().getString(R.string.scontrinoGiaAssociato, cliente.getDescrizione()));
            confirmDialog.setPositiveButton(R.string.yesnext, view -> {
                creaFatturaDialog = CreaFatturaDialog.instance(null, cassiere, false, false);
                creaFatturaDialog.setOnDismissListener(dialogInterface -> {
                    // A null printable means the dialog closed without an invoice, so nothing
                    // follows.
                    if (creaFatturaDialog.getItemInvoicePrintable() != null) {
                        // An existing invoice with the same number, date and PuntoCassa receipt
                        // series needs one more confirmation before going on.
                        Fattura _fattura = dbHandler.getInvoiceByNumberAndDate(
                                creaFatturaDialog.getItemInvoicePrintable().getNumeroFattura(),
                                creaFatturaDialog.getItemInvoicePrintable().getDataFattura(),
                                pc.getSerieFatturaScontrino()
                        );
                        if (_fattura != null) {
                            ConfirmDialog confirmDialog1 = new ConfirmDialog(this);
                            confirmDialog1.setTitle(R.string.warning);
                            confirmDialog1.setSubtitle(getResources().getString(R.string.alredyExistFattura, creaFatturaDialog.getItemInvoicePrintable().getNumeroFattura(), pc.getSerieFatturaScontrino()));
                            confirmDialog1.setPositiveButton(R.string.yesnext, view1 -> {
                                checkSegueFattura(selectedVenban, creaFatturaDialog.getItemInvoicePrintable(), pc);
                            });
                            confirmDialog1.setNegativeButton(R.string.cancel, null);
                            confirmDialog1.show();
                        } else
                            checkSegueFattura(selectedVenban, creaFatturaDialog.getItemInvoicePrintable(), pc);
                    }
                });
                creaFatturaDialog.show(getSupportFragmentManager());
            });
            confirmDialog.setNegativeButton(R.string.cancel, null);
            confirmDialog.show();
        } else {
            // Sale without a customer: same flow as above, without the customer warning.
            creaFatturaDialog = CreaFatturaDialog.instance(null, cassiere, false, false);
            creaFatturaDialog.setOnDismissListener(dialogInterface -> {
                if (creaFatturaDialog.getItemInvoicePrintable() != null) {
                    Fattura _fattura = dbHandler.getInvoiceByNumberAndDate(
                            creaFatturaDialog.getItemInvoicePrintable().getNumeroFattura(),
                            creaFatturaDialog.getItemInvoicePrintable().getDataFattura(),
                            pc.getSerieFatturaScontrino()
                    );
                    if (_fattura != null) {
                        ConfirmDialog confirmDialog1 = new ConfirmDialog(this);
                        confirmDialog1.setTitle(R.string.warning);
                        confirmDialog1.setSubtitle(getResources().getString(R.string.alredyExistFattura, creaFatturaDialog.getItemInvoicePrintable().getNumeroFattura(), pc.getSerieFatturaScontrino()));
                        confirmDialog1.setPositiveButton(R.string.yesnext, view1 -> {
                            checkSegueFattura(selectedVenban, creaFatturaDialog.getItemInvoicePrintable(), pc);
                        });
                        confirmDialog1.setNegativeButton(R.string.cancel, null);
                        confirmDialog1.show();
                    } else
                        checkSegueFattura(selectedVenban, creaFatturaDialog.getItemInvoicePrintable(), pc);
                }
            });
            creaFatturaDialog.show(getSupportFragmentManager());
        }
    }


    /**
     * When pc.isXml70() is true and the sale is not flagged segueFattura, the cashier confirms a
     * warning before launchInvoice runs. Otherwise launchInvoice runs directly.
     */
    private void checkSegueFattura(Venban selectedVenban, ItemInvoicePrintable itemInvoicePrintable, PuntoCassa puntoCassa) {
        if (!selectedVenban.isSegueFattura() && puntoCassa.isXml70()) {
            ConfirmDialog confirmDialog = new ConfirmDialog(this);
            confirmDialog.setTitle(R.string.warning);
            confirmDialog.setSubtitle(R.string.fatturaErrorRiscosso);
            confirmDialog.setPositiveButton(R.string.yesnext, view -> {
                launchInvoice(itemInvoicePrintable);
            });
            confirmDialog.setNegativeButton(R.string.cancel, null);
            confirmDialog.show();
        } else
            launchInvoice(itemInvoicePrintable);
    }

    /**
     * Prints on the invoice printer only when it is configured and at least one copy is requested.
     * TERMICA57 is not in this switch and takes the default, so it saves without printing, as does
     * the no-print case.
     */
    private void launchInvoice(ItemInvoicePrintable itemInvoicePrintable) {
        // The StampaRch, StampaEpsonFP81II and StampaAxonHydraSocketProtocol tasks call
        // salvaFattura in onPostExecute whatever the print result. StampaEpsonTMT70II calls it
        // only after a successful print.
        if (printerFattura.isConfigured() && itemInvoicePrintable.getNumeroCopieFattura() > 0) {
            switch ((ModelloFattura) printerFattura.getModello()) {
                case RCHPRINTF -> new StampaRch(this, STAMPA_FATTURA, itemInvoicePrintable, false).execute();
                case TERMICA80, KOZENPRINTER -> new StampaEpsonTMT70II(this, STAMPA_FATTURA, itemInvoicePrintable).execute();
                case EPSONFP81 -> new StampaEpsonFP81II(this, STAMPA_FATTURA, itemInvoicePrintable, false).execute();
                case AXONSF20, AXONDCRFISCAL, AXONSERVICE ->
                        new StampaAxonHydraSocketProtocol(this, STAMPA_FATTURA, itemInvoicePrintable, false).execute();
                default -> salvaFattura(itemInvoicePrintable);
            }
        } else
            salvaFattura(itemInvoicePrintable);
    }

    /**
     * Returns true when the list is empty or the adapter has no selection, false otherwise. For a
     * selection it also rebuilds printerEcr and restarts the isG100 check, so each action uses
     * that sale's printer.
     */
    private boolean selectVenban() {
        if (!venbans.isEmpty()) {
            boolean empty;
            Venban venban = myCustomAdapter.getSelect();
            if (venban != null) {
                setPrinterEcrByVenban(venban);
                empty = false;
            } else
                empty = true;
            return empty;
        } else
            return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The presentation display is dismissed after the activity finishes; onResume shows it again
     * when the screen comes back.
     */
    @Override
    public void finish() {
        super.finish();
        if (presentationDisplay != null)
            presentationDisplay.dismiss();
    }

    /**
     * A sale printed by the self-order fiscal printer uses the self-order config's model and IP
     * when that config exists. Every other sale uses the PuntoCassa ECR model and address.
     */
    private void setPrinterEcrByVenban(Venban selectedVenban) {
        if (selectedVenban.isStampatoDaFiscaleOrdini() && pc.getScontrinoDigitaleSelfOrderConfig() != null) {
            printerEcr = new ModelPrinter(ModelloEcr.getModelloByID(pc.getScontrinoDigitaleSelfOrderConfig().getIdModelloEcr()), pc.getScontrinoDigitaleSelfOrderConfig().getIp());
        } else
            printerEcr = new ModelPrinter(ModelloEcr.getModelloByID(pc.getIdModelloEcr()), pc.getIpAddress());
        // For fiscal Axon printers a new thread asks the printer through checkIsG100 and stores
        // the answer in isG100; the caller does not wait for it.
        if (printerEcr.isFiscalAxon()) {
            new Thread(() -> isG100 = new SF20Printer(this, printerEcr).checkIsG100()).start();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent intent = null;
            if (comeFromGestioneSale)
                intent = new Intent(this, GestioneSaleActivity.class);
            else if (comeFromTavolo) {
                intent = new Intent(this, TavoloActivity.class);
                intent.putExtra("SRZ_OBJ_TAVOLO", receivedTavolo);
            }
            if (intent != null) {
                intent.putExtra("SRZ_OBJ_CASSIERE", cassiere);
                intent.putExtra("CASH_REGISTER_IS_ACTIVE", cassaSpenta);
                intent.putExtra("NO_BALANCE", usaBilanciaInLocale);
                ActivityController.goTo(this, intent);
            }
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true when isG100 is false, so the caller prints paper at once. When isG100 is true
     * it shows a dialog with an email field and returns false.
     */
    private boolean choseVenbanDigital(Venban venban) {
        if (isG100) {
            ItemDigitalVenban itemDigitalVenban = dbHandler.haveADigitalSC(venban.getId());
            CustomOperationDialog customOperationDialog = new CustomOperationDialog(this);
            customOperationDialog.setTitle(R.string.doFiscalRecipt);
            customOperationDialog.setMessage(R.string.insertScDigitale);
            EditText editTextEmail = new EditText(this);
            editTextEmail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            customOperationDialog.setView(editTextEmail);
            // The email field is prefilled with the address of any stored digital record, with the
            // cursor at its end.
            if (itemDigitalVenban != null && !itemDigitalVenban.getEmail().isEmpty()) {
                editTextEmail.setText(itemDigitalVenban.getEmail());
                editTextEmail.setSelection(itemDigitalVenban.getEmail().length());
            }
            // The primary button prints a digital receipt (code 6) only when the trimmed text is
            // non-empty and passes Utils.validateEmail; otherwise it warns. The unique id in the
            // new ItemDigitalVenban starts empty and is filled in by the task.
            customOperationDialog.setPositiveButton(R.string.titleScDigitale, view -> {
                if (!editTextEmail.getText().toString().trim().isEmpty() && Utils.validateEmail(editTextEmail.getText().toString())) {
                    new StampaAxonHydraSocketProtocol(this, STAMPA_SCONTRINO_DIGITALE, null, new ItemDigitalVenban(venban.getId(), "", editTextEmail.getText().toString()), dialogFiscalReprint).execute();
                } else
                    MessageController.generateMessage(this, DialogType.WARNING, R.string.scDigitaleInvalid);
            });
            // The secondary button prints a paper fiscal receipt (code 4) with the same reprint
            // flag.
            customOperationDialog.setBtSecondary(R.string.scCartaceo, view -> new StampaAxonHydraSocketProtocol(this, STAMPA_SCONTRINO_FISCALE, null, dialogFiscalReprint).execute());
            customOperationDialog.show();
        } else
            return true;
        return false;
    }

    /**
     * True only when the PuntoCassa has a positive tallon barcode setting and a positive ECR model
     * id, and that model is thermal. StampaEpsonTMT70II then prints through stampaRicevuta instead
     * of the fiscal layout.
     */
    private boolean launchTallonTermica() {
        if (pc.getTallonBarcodeTermica() > 0 && pc.getIdModelloEcr() > 0) {
            return ModelloEcr.getModelloByID(pc.getIdModelloEcr()).isTermic();
        } else
            return false;
    }

    /**
     * Stores a Fattura for the selected sale, advances the PuntoCassa receipt-series counter,
     * marks the sale invoiced and reloads the list. It reads the adapter selection again, so the
     * same sale must still be selected when a print task calls it.
     */
    private void salvaFattura(ItemInvoicePrintable itemInvoicePrintable) {
        Venban v = myCustomAdapter.getSelect();
        // The getTotaleTabacchiPagamento amount is left out of the invoice total. Example: totale
        // 50.00 and that amount 12.50 give 37.50, rounded half up to 2 decimals.
        double tabacchi = dbHandler.getTotaleTabacchiPagamento(v);

        // The constructor takes the sale number, store, till, cashier, invoice number, customer,
        // series, invoice date, sale id, net amount, payment type, time, proforma and
        // split-payment flags as 1/0, extra data and notes.
        Fattura fatt = new Fattura(
                v.getNumero(),
                ao.getIdPuntoVendita(),
                ao.getIdPuntoCassa(),
                cassiere.getId(),
                itemInvoicePrintable.getNumeroFattura(),
                itemInvoicePrintable.getClienteFattura().getId(),
                pc.getSerieFatturaScontrino(),
                itemInvoicePrintable.getDataFattura(),
                0,
                v.getId(),
                Precision.round(Utils.substract(v.getTotale(), tabacchi), 2, BigDecimal.ROUND_HALF_UP),
                "",
                0,
                itemInvoicePrintable.getPagamentoFTPA().getId(),
                0,
                DateController.internTime(),
                pc.getFatturaProforma() ? 1 : 0,
                itemInvoicePrintable.isSplitPayment() ? 1 : 0,
                itemInvoicePrintable.getFtPaData(),
                itemInvoicePrintable.getNote(),
                false);
        // Counter, invoiced flag and success message are handled only when newFattura reports the
        // insert worked.
        if (dbHandler.newFattura(fatt)) {
            Contatore contatore = dbHandler.getContatoreFattura(pc.getSerieFatturaScontrino());
            // A missing counter, or one at number 0, is created with this invoice number and the
            // current year. Otherwise only the number is updated.
            if (contatore == null || contatore.getNumeroFattura() == 0)
                dbHandler.insertContatoreFattura(itemInvoicePrintable.getNumeroFattura(), String.valueOf(DateController.currentYear()), pc.getSerieFatturaScontrino());
            else
                dbHandler.updateContatoreFattura(itemInvoicePrintable.getNumeroFattura(), pc.getSerieFatturaScontrino());
            // setInvoicedVenbans takes a JSON array of ids; here it holds just this sale, flagged
            // with 1.
            JSONArray ids = new JSONArray();
            ids.put(v.getId());
            dbHandler.setInvoicedVenbans(ids, 1);
            // When isCompileForWycash() is true, the PuntoCassa is not proforma and
            // ao.isCheckCreditiFat() is set, CheckCreditiFatturaWorker runs and its message
            // triggers the reload. Every other path shows a fixed message and reloads from its
            // button.
            if (
                    MobiposController.isCompileForWycash() &&
                            !pc.getFatturaProforma() &&
                            ao.isCheckCreditiFat()) {
                new CheckCreditiFatturaWorker(this, ao, true, (result, message) -> {
                    MessageController.generateMessage(this, DialogType.SUCCESS, message, (view) -> {
                        new LoadMovimentiWorker(this, true, filterItemMovimentiCassa).execute();
                    });
                }).execute();
            } else
                MessageController.generateMessage(this, DialogType.SUCCESS, R.string.fatturaSaved, (view) -> {
                    new LoadMovimentiWorker(this, true, filterItemMovimentiCassa).execute();
                });
        } else {
            // A failed insert also reloads the list once the error message is acknowledged.
            MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.fatturaErrorSaved, (view) -> {
                new LoadMovimentiWorker(this, true, filterItemMovimentiCassa).execute();
            });
        }
    }

    //Gestire l'utilizzo del tasto back fisico
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // goBack runs, and the key event still reaches the default handling through super.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            goBack();
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Starts the origin activity with the cashier and the two extras; if the screen was opened
     * from neither place, nothing is started.
     */
    private void goBack() {
        Intent intent = null;
        if (comeFromGestioneSale)
            intent = new Intent(this, GestioneSaleActivity.class);
        else if (comeFromTavolo) {
            intent = new Intent(this, TavoloActivity.class);
            intent.putExtra("SRZ_OBJ_TAVOLO", receivedTavolo);
        }
        if (intent != null) {
            intent.putExtra("SRZ_OBJ_CASSIERE", cassiere);
            intent.putExtra("CASH_REGISTER_IS_ACTIVE", cassaSpenta);
            intent.putExtra("NO_BALANCE", usaBilanciaInLocale);
            ActivityController.goTo(this, intent);
        }
    }

    /**
     * Registered only on API 33 (TIRAMISU) and later, at default priority.
     */
    private void registerOnBack() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
    }

    /**
     * EventBus registration lasts only from onResume to onPause, so preconto events reach this
     * screen only while it is in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        ActivityController.onPauseApp();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Reloads ao, pc and pv from MobiPOSApplication each time, so configuration changed elsewhere
     * applies to later prints. It also restarts background services and shows the presentation
     * display if it is not already showing.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        ao = MobiPOSApplication.getAo(this);
        pc = MobiPOSApplication.getPc(this);
        pv = MobiPOSApplication.getPv(this);
        ActivityController.tryToRestartServices(this, pc, pv, ao);
        presentationDisplay = DisplayController.getInstance().getPresentationDisplay(this);
        if (presentationDisplay != null && !presentationDisplay.isShowing())
            presentationDisplay.show();
    }

    /**
     * Handles RefreshUIEvent messages whose JSON Action equals
     * Parameters.ACTION_EVENT_BUS_PRECONTO. It reads table, room and account number from Data and
     * shows a popup at the bottom-left; any parse or lookup error is only printed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RefreshUIEvent refreshUIEvent) {
        try {
            JSONObject jsonObject = new JSONObject(refreshUIEvent.getMessage());
            if (jsonObject.getInt("Action") == Parameters.ACTION_EVENT_BUS_PRECONTO) {
                JSONObject data = jsonObject.getJSONObject("Data");
                int idTavolo = data.getInt("Tavolo");
                int idSala = data.getInt("Sala");
                int nConto = data.getInt("NConto");

                Tavolo tavolo = dbHandler.getTavoloById(idTavolo);
                Sala sala = dbHandler.getSalaById(idSala);

                // Tapping the popup opens TavoloActivity on the table. When the table was merged
                // into another (getIdUnitoDestinatario not 0), the destination table opens
                // instead, with the account number copied onto it.
                View.OnClickListener onClickListener = view -> {
                    Intent i = new Intent(this, TavoloActivity.class);
                    if (tavolo.getIdUnitoDestinatario() == 0) {
                        tavolo.setnConto(nConto);
                        i.putExtra("SRZ_OBJ_TAVOLO", tavolo);
                    } else {
                        Tavolo tavoloFinal = dbHandler.getTavoloById(tavolo.getIdUnitoDestinatario());
                        tavoloFinal.setnConto(nConto);
                        i.putExtra("SRZ_OBJ_TAVOLO", tavoloFinal);
                    }
                    i.putExtra("SRZ_OBJ_CASSIERE", cassiere);
                    i.putExtra("CASH_REGISTER_IS_ACTIVE", cassaSpenta);
                    ActivityController.goTo(this, i);
                };
                Resources resources = getResources();
                // The close delay is the PuntoCassa setting in seconds times 1000; for example 5
                // gives 5000 ms.
                CustomPopupWindow customPopupWindow = new CustomPopupWindow(
                        this,
                        resources.getString(R.string.printPreconto),
                        resources.getString(R.string.printPrecontoMessage, sala.getDescrizione(), tavolo.getDescrizione()),
                        pc.getAutoCloseNotifichePrecontoOrder() * 1000,
                        onClickListener);
                // The popup sits 5 px from the left and 50 px from the bottom of the root view.
                customPopupWindow.showAtLocation(getWindow().getDecorView().getRootView(), Gravity.BOTTOM | Gravity.START, 5, 50);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used after a fiscal reprint. It stores the sale again as a new Venban dated today, unsynced,
     * not invoiced and with fresh fidelity data, keeping the old number and date when they are
     * given. Rows and payments are copied to the new id, then the totals are recomputed from the
     * RE rows.
     */
    private void riscriviVenban(Venban venban, int tipoRistampa, int idOld, String dataOld) {
        venban.setRistampaFiscale(true);
        // An old number of 0 or a null old date leaves that field as it is.
        if (idOld != 0)
            venban.setOldNumero(idOld);

        if (dataOld != null)
            venban.setOldData(dataOld);

        venban.setSync(false);
        venban.setBookingId(0);
        venban.setData(DateController.internToday());
        venban.setDataVar(DateController.internToday());
        venban.setDataIns(DateController.internToday());
        venban.setInvoiced(false);
        venban.setRfPrinted(false);
        venban.setVenbanFidelity(new VenbanFidelity());
        // Rows are read before newVenban so they still belong to the old sale; idVenbanOld keeps
        // that id for the payment copy.
        TreeNode<VenbanRow> root = dbHandler.getVenbanRowsBy(venban.getId());
        long idVenbanOld = venban.getId();
        long newId = dbHandler.newVenban(venban);

        // A new id of 0 or less means the insert failed, and nothing else is copied.
        if (newId > 0) {
            // Payments are read for the old id and prepared for the new one; they are written only
            // at the end, after the sale update.
            ArrayList<VenbanPayment> payments = dbHandler.getVenbanPaymentsByVenbanId(idVenbanOld, newId);

            double totaleQty = 0.0;
            double totaleVenban = 0;

            for (TreeNode<VenbanRow> r : root.getChildren()) {
                VenbanRow venbanRow = r.getValue();
                // type 5 copies only the "RE" rows, types 4 and 6 copy all the other rows
                if ((tipoRistampa == STAMPA_RESO_FISCALE && venbanRow.getTipo().equalsIgnoreCase("RE")) ||
                        ((tipoRistampa == STAMPA_SCONTRINO_FISCALE || tipoRistampa == STAMPA_SCONTRINO_DIGITALE) && !venbanRow.getTipo().equalsIgnoreCase("RE"))) {
                    venbanRow.setIdVenban(newId);
                    dbHandler.newVenbanRowAndUpdateRef(venbanRow);

                    // Children and grandchildren get the new sale id and point riferimento at
                    // their parent's id as read after the parent's insert, so the insert order
                    // here matters. The copy walks three levels.
                    if (r.hasChildren()) {
                        for (TreeNode<VenbanRow> rs : r.getChildren()) {
                            rs.getValue().setIdVenban(newId);
                            rs.getValue().setRiferimento(venbanRow.getId());

                            dbHandler.newVenbanRowAndUpdateRef(rs.getValue());

                            if (rs.hasChildren()) {
                                for (TreeNode<VenbanRow> sl : rs.getChildren()) {
                                    sl.getValue().setIdVenban(newId);
                                    sl.getValue().setRiferimento(rs.getValue().getId());

                                    dbHandler.newVenbanRowAndUpdateRef(sl.getValue());
                                }
                            }
                        }
                    }
                }

                // RE totals and quantities are summed for every row, whatever the filter above
                // copied.
                if (venbanRow.getTipo().equalsIgnoreCase("RE")) {
                    totaleVenban += venbanRow.getTotale();
                    totaleQty += venbanRow.getQty();
                }
            }

            // Example: RE rows with total -5.00 and qty -1. Code 5 gives totale -5.00, totalePezzi
            // -1 and paga1 -5.00. Codes 4 and 6, starting from totale 15.00, paga1 15.00 and 3
            // pieces, give totale 20.00, paga1 20.00, paga9 0 and 4 pieces.
            if (tipoRistampa == STAMPA_RESO_FISCALE) {
                venban.setTotale(Precision.round(totaleVenban, 2, BigDecimal.ROUND_HALF_UP));
                venban.setTotalePezzi(totaleQty);
                venban.setPaga1(venban.getTotale());
            } else {
                venban.setTotalePezzi(Math.abs(totaleQty) + venban.getTotalePezzi());
                venban.setPaga1(Math.abs(totaleVenban) + venban.getPaga1());
                venban.setPaga9(0.0);
                venban.setTotale(Precision.round(Math.abs(totaleVenban) + venban.getTotale(), 2, BigDecimal.ROUND_HALF_UP));
            }

            // Only now does the object take the new id, so updateVenbanById writes the recomputed
            // totals onto the new record.
            venban.setId(newId);
            dbHandler.updateVenbanById(venban);

            dbHandler.writeVenbanCustomPayments(payments);
        }
    }

    /**
     * Print task for RCHPRINTF printers. doInBackground builds an XML body of <cmd> elements for
     * the chosen operation and sends it to the ECR address, or to the invoice address for
     * invoices. onPostExecute reports the reply flags and, after a clean fiscal print, updates the
     * stored sale.
     */
    private class StampaRch extends AsyncTask<Void, Void, RCHReplyPackedData> {

        private final Context mContext;
        private final int operation;
        private final boolean isFiscalReprint;
        private final ItemInvoicePrintable itemInvoicePrintable;
        private CustomProgressDialog pd;

        /**
         * isFiscalReprint is only read in onPostExecute, and only for codes 4 and 5.
         */
        public StampaRch(Context mContext, int operation, ItemInvoicePrintable itemInvoicePrintable, boolean isFiscalReprint) {
            this.mContext = mContext;
            this.operation = operation;
            this.isFiscalReprint = isFiscalReprint;
            this.itemInvoicePrintable = itemInvoicePrintable;
        }

        /**
         * A progress dialog stays up until onPostExecute dismisses it.
         */
        @Override
        public void onPreExecute() {
            pd = new CustomProgressDialog(mContext);

            pd.setTitle(getResources().getString(R.string.waiting));
            pd.setMessage(getResources().getString(R.string.loadingPrint));
            pd.show();
        }

        /**
         * Shorthand with the reprint flag off.
         */
        StampaRch(Context mContext, int operation, ItemInvoicePrintable itemInvoicePrintable) {
            this(mContext, operation, itemInvoicePrintable, false);
        }

        @Override
        public RCHReplyPackedData doInBackground(Void... params) {
            try {
                // The sale is read from the adapter on the background thread, so the selection
                // should not change while the task runs.
                Venban selected = myCustomAdapter.getSelect();
                RCHReplyPackedData result;
                TreeNode rows = dbHandler.getVenbanRowsBy(selected.getId());
                double totaleTabacchi = dbHandler.getTotaleTabacchiPagamento(selected);
                // The sale's last price list supplies the decimals used when rows are grouped.
                Listino listino = dbHandler.getLastListinoByVenban(selected.getId());

                switch (operation) {
                    // Non-fiscal copy. Each line is 48 characters, either centred or a
                    // 36-character left-aligned text plus a 12-character right-aligned amount. The
                    // body opens and closes with the same '=o' command.
                    case RISTAMPA_SCONTRINO: // Copia Scontrino
                        StringBuilder xmlRistampa;
                        xmlRistampa = new StringBuilder();
                        xmlRistampa.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                        xmlRistampa.append("<Service>");
                        xmlRistampa.append("<cmd>=o</cmd>");
                        Date dataVenban2 = DateController.getInternationalPattern().parse(selected.getData());
                        xmlRistampa.append("<cmd>=\"/(").append(Utils.centerString("COPIA SCONTRINO", 48)).append(")</cmd>");
                        if (selected.getNumeroTicket() != 0) {
                            xmlRistampa.append("<cmd>=\"/( )</cmd>");
                            xmlRistampa.append("<cmd>=\"/(TICKET NUMERO : ").append(selected.getNumeroTicket()).append(")</cmd>");
                            xmlRistampa.append("<cmd>=\"/( )</cmd>");
                        }
                        xmlRistampa.append("<cmd>=\"/(").append(Utils.centerString("RIF. NUM. " + selected.getNumero() + " DEL " + DateController.getInstance(mContext).getCurrentPattern().format(dataVenban2), 48)).append(")</cmd>");
                        xmlRistampa.append("<cmd>=\"/(------------------------------------------------)</cmd>");

                        //ADD CF TO RECEIPT COPY
                        if (!selected.getScontrinoParlante().trim().isEmpty()) {
                            // The fiscal code or VAT text stored on the sale is printed trimmed
                            // and upper-cased, only when not empty.
                            xmlRistampa.append("<cmd>=\"/(C.F. ").append(selected.getScontrinoParlante().trim().toUpperCase(Locale.getDefault())).append(")</cmd>\n");
                        }

                        xmlRistampa.append("<cmd>=\"/(").append(String.format("%48s", "EURO")).append(")</cmd>");
                        // Rows are grouped by MobiposController.raggruppaMovimenti, merging
                        // variants when the point of sale asks for it. Rows whose product
                        // getEscludiByProductId excludes are left out.
                        TreeNode rootRistampa = MobiposController.raggruppaMovimenti(rows, pv.isRaggruppaVarianti(), listino.getDecimali());
                        for (Object item : rootRistampa.toTreeList()) {
                            TreeNode node = (TreeNode) item;
                            VenbanRow row = (VenbanRow) node.getValue();
                            long id = MobiposController.getIdProductByRowOnList(node);
                            if (!(dbHandler.getEscludiByProductId(id, 0))) {
                                // SC and SCF rows print one line with qty × price. Other rows add
                                // a 'qty X price' line when qty is not 1, and a discount line when
                                // the discounted price differs. Example: qty 2, price 4.00,
                                // discounted 3.50 give a row of 8.00 and a discount of -1.00.
                                if (row.getTipo().equalsIgnoreCase("SC") || row.getTipo().equalsIgnoreCase("SCF")) {
                                    xmlRistampa.append("<cmd>=\"/(")
                                            .append(String.format("%-36s", row.getDescrizioneProdottoEcr()))
                                            .append(String.format("%12s", Utils.decimalFormat(Precision.round(row.getQty() * row.getPrezzo(), 2, BigDecimal.ROUND_HALF_UP))))
                                            .append(")</cmd>");
                                } else {
                                    if (row.getQty() != 1) {
                                        xmlRistampa.append("<cmd>=\"/(").append(row.getQtyToPrint()).append(" X ")
                                                .append(Utils.decimalFormat(row.getPrezzo()))
                                                .append(")</cmd>");
                                    }
                                    xmlRistampa
                                            .append("<cmd>=\"/(")
                                            .append(String.format("%-36s", row.getDescrizioneProdottoEcr()))
                                            .append(String.format("%12s", Utils.decimalFormat(Precision.round(row.getQty() * row.getPrezzo(), 2, BigDecimal.ROUND_HALF_UP))))
                                            .append(")</cmd>");
                                    if (row.getPrezzo() != row.getPrezzoScontato()) {
                                        xmlRistampa.append("<cmd>=\"/(")
                                                .append(String.format("%-36s", "SCONTO " + Utils.decimalFormat(row.getSconto()) + " %"))
                                                .append(String.format("%12s", "-" + Utils.decimalFormat(Precision.round(row.getQty() * Utils.substract(row.getPrezzo(), row.getPrezzoScontato()), 2, BigDecimal.ROUND_HALF_UP))))
                                                .append(")</cmd>");
                                    }
                                }
                            }
                        }

                        // Tips print at their amount rounded half up; advances print unrounded.
                        for (VenbanExtraPrint vmance : dbHandler.getExtraManceByVenbanId(selected.getId())) {
                            xmlRistampa
                                    .append("<cmd>=\"/(")
                                    .append(String.format("%-36s", mContext.getString(R.string.mancia)))
                                    .append(String.format("%12s", Utils.decimalFormat(Precision.round(vmance.getTotale(), 2, BigDecimal.ROUND_HALF_UP))))
                                    .append(")</cmd>");
                        }

                        for (VenbanExtraPrint vacconto : dbHandler.getExtraAccontoByVenbanId(selected.getId())) {
                            xmlRistampa
                                    .append("<cmd>=\"/(")
                                    .append(String.format("%-36s", mContext.getString(R.string.acconto)))
                                    .append(String.format("%12s", Utils.decimalFormat(vacconto.getTotale())))
                                    .append(")</cmd>");
                        }

                        xmlRistampa.append("<cmd>=\"/(------------------------------------------------)</cmd>");

                        // The printed total leaves out the tabacchi amount. Example: totale 42.00
                        // with tabacchi 10.00 prints 32.00.
                        xmlRistampa.append("<cmd>=\"/(")
                                .append(String.format("%-36s", "TOT. EURO"))
                                .append(String.format("%12s", Utils.decimalFormat(Utils.substract(selected.getTotale(), totaleTabacchi))))
                                .append(")*2</cmd>");

                        // segueFaturaPagamenti lets only the first payment line larger than
                        // tabacchi have tabacchi taken off; later lines print in full. Example:
                        // tabacchi 10, paga1 30, paga2 15 print CONTANTI 20 and CARTE 15. With
                        // tabacchi 0 every line prints its full amount.
                        boolean segueFaturaPagamenti = false;
                        if (selected.getPaga1() > 0) {
                            if (selected.getPaga1() > totaleTabacchi && totaleTabacchi != 0) {
                                xmlRistampa.append("<cmd>=\"/(")
                                        .append(String.format("%-36s", "CONTANTI"))
                                        .append(String.format("%12s", Utils.decimalFormat(Utils.substract(selected.getPaga1(), totaleTabacchi))))
                                        .append(")</cmd>");
                                segueFaturaPagamenti = true;
                            } else {
                                xmlRistampa.append("<cmd>=\"/(")
                                        .append(String.format("%-36s", "CONTANTI"))
                                        .append(String.format("%12s", Utils.decimalFormat(selected.getPaga1())))
                                        .append(")</cmd>");
                            }
                        }

                        if (selected.getPaga2() > 0) {
                            if (selected.getPaga2() > totaleTabacchi && totaleTabacchi != 0 && !segueFaturaPagamenti) {
                                xmlRistampa.append("<cmd>=\"/(")
                                        .append(String.format("%-36s", "CARTE"))
                                        .append(String.format("%12s", Utils.decimalFormat(Utils.substract(selected.getPaga2(), totaleTabacchi))))
                                        .append(")</cmd>");
                                segueFaturaPagamenti = true;
                            } else {
                                xmlRistampa.append("<cmd>=\"/(")
                                        .append(String.format("%-36s", "CARTE"))
                                        .append(String.format("%12s", Utils.decimalFormat(selected.getPaga2())))
                                        .append(")</cmd>");
                            }
                        }

                        if (selected.getPaga3() > 0) {
                            if (selected.getPaga3() > totaleTabacchi && totaleTabacchi != 0 && !segueFaturaPagamenti) {
                                xmlRistampa.append("<cmd>=\"/(")
                                        .append(String.format("%-36s", "ASSEGNI"))
                                        .append(String.format("%12s", Utils.decimalFormat(Utils.substract(selected.getPaga3(), totaleTabacchi))))
                                        .append(")</cmd>");
                                segueFaturaPagamenti = true;
                            } else {
                                xmlRistampa
                                        .append("<cmd>=\"/(")
                                        .append(String.format("%-36s", "ASSEGNI"))
                                        .append(String.format("%12s", Utils.decimalFormat(selected.getPaga3())))
                                        .append(")</cmd>");
                            }
                        }
                        if (selected.getPaga4() > 0) {
                            // When isXml70() is true and the sale is segueFattura, the credit line
                            // uses the 'NON RISCOSSO SEGUE FATTURA' label instead of CREDITO.
                            String buffer = "CREDITO";
                            if (pc.isXml70()) {
                                if (selected.isSegueFattura()) {
                                    buffer = " NON RISCOSSO SEGUE FATTURA";
                                }
                            }
                            if (selected.getPaga4() > totaleTabacchi && totaleTabacchi != 0 && !segueFaturaPagamenti) {
                                xmlRistampa
                                        .append("<cmd>=\"/(")
                                        .append(String.format("%-36s", buffer))
                                        .append(String.format("%12s", Utils.decimalFormat(Utils.substract(selected.getPaga4(), totaleTabacchi))))
                                        .append(")</cmd>");
                                segueFaturaPagamenti = true;
                            } else {
                                xmlRistampa
                                        .append("<cmd>=\"/(")
                                        .append(String.format("%-36s", buffer))
                                        .append(String.format("%12s", Utils.decimalFormat(selected.getPaga4())))
                                        .append(")</cmd>");
                            }
                        }
                        // Custom payments follow the same rule: only the first one larger than
                        // tabacchi, and only if no earlier line took it off, is reduced.
                        if (selected.getPagamentiPersonalizzati() != null) {
                            for (VenbanPayment pag : selected.getPagamentiPersonalizzati()) {
                                if (pag.getImporto() > totaleTabacchi && totaleTabacchi != 0 && !segueFaturaPagamenti) {
                                    xmlRistampa
                                            .append("<cmd>=\"/(")
                                            .append(String.format("%-36s", pag.getFormaPagamento()))
                                            .append(String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(pag.getImporto(), totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP))))
                                            .append(")</cmd>");
                                    segueFaturaPagamenti = true;
                                } else {
                                    xmlRistampa
                                            .append("<cmd>=\"/(")
                                            .append(String.format("%-36s", pag.getFormaPagamento()))
                                            .append(String.format("%12s", Utils.decimalFormat(Precision.round(pag.getImporto(), 2, BigDecimal.ROUND_HALF_UP))))
                                            .append(")</cmd>");
                                }
                            }
                        }

                        //INSERIMENTO BARCODE CASSA
                        if (pc.getStampaBarcodeDocumentoCommerciale()) {
                            // Barcode value: store id left-padded to 3 digits, till to 4 and sale
                            // id to 9. Example: store 7, till 12, sale 345 give 0070012000000345.
                            xmlRistampa.append("<cmd>=\"/$8/(")
                                    .append(String.format("%3s", ao.getIdPuntoVendita()).replace(' ', '0'))
                                    .append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0'))
                                    .append(StringUtils.leftPad(String.valueOf(selected.getId()), 9, "0"))
                                    .append(")</cmd>");
                        }

                        // Footer id: store and till padded to 4 digits and cashier to 8, joined by
                        // hyphens. Example: 7, 12 and 3 give 0007-0012-00000003.
                        xmlRistampa.append("<cmd>=\"/(#PV-PC-CASSIERE)</cmd>");
                        xmlRistampa.append("<cmd>=\"/(#")
                                .append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0')).append("-")
                                .append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')).append("-")
                                .append(String.format("%8s", cassiere.getId()).replace(' ', '0'))
                                .append(")</cmd>");

                        xmlRistampa.append("<cmd>=\"/(").append(Utils.centerString("GRAZIE E ARRIVEDERCI", 48)).append(")</cmd>");
                        xmlRistampa.append("<cmd>=o</cmd>");
                        xmlRistampa.append("</Service>");
                        result = RCHPrinter.getInstance(printerEcr.getIp(), mContext).sendBody(xmlRistampa.toString());
                        return result;
                    // Courtesy receipt: only non-RE rows with a non-negative price and a product
                    // not excluded, printed as quantity and description without prices.
                    case SCONTRINO_CORTESIA: // Stampa Scontrino Cortesia
                        StringBuilder xmlGiappone;
                        xmlGiappone = new StringBuilder();
                        xmlGiappone.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                        xmlGiappone.append("<Service>");
                        xmlGiappone.append("<cmd>=o</cmd>");
                        Date dataVenban1 = DateController.getInternationalPattern().parse(selected.getData());
                        xmlGiappone.append("<cmd>=\"/(").append(Utils.centerString("SCONTRINO CORTESIA", 48)).append(")</cmd>");
                        xmlGiappone.append("<cmd>=\"/(").append(Utils.centerString("RIF. NUM. " + selected.getNumero() + " DEL " + DateController.getInstance(mContext).getCurrentPattern().format(dataVenban1), 48)).append(")</cmd>");
                        xmlGiappone.append("<cmd>=\"/(------------------------------------------------)</cmd>");

                        TreeNode rootGiappone = MobiposController.raggruppaMovimenti(rows, pv.isRaggruppaVarianti(), listino.getDecimali());
                        for (Object item : rootGiappone.toTreeList()) {
                            TreeNode node = (TreeNode) item;
                            VenbanRow row = (VenbanRow) node.getValue();
                            if (row.getPrezzo() >= 0 && !row.getTipo().equalsIgnoreCase("RE")) {
                                long id = MobiposController.getIdProductByRowOnList(node);
                                if (!(dbHandler.getEscludiByProductId(id, 0))) {
                                    xmlGiappone.append("<cmd>=\"/(")
                                            .append(String.format("%-9s", row.getQtyToPrint())).append(" X ")
                                            .append(String.format("%-36s", row.getDescrizioneProdottoEcr()))
                                            .append(")</cmd>");
                                }
                            }
                        }
                        xmlGiappone.append("<cmd>=\"/(------------------------------------------------)</cmd>");

                        //INSERIMENTO BARCODE CASSA
                        if (pc.getStampaBarcodeDocumentoCommerciale()) {
                            xmlGiappone.append("<cmd>=\"/$8/(")
                                    .append(String.format("%3s", ao.getIdPuntoVendita()).replace(' ', '0'))
                                    .append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0'))
                                    .append(StringUtils.leftPad(String.valueOf(selected.getId()), 9, "0"))
                                    .append(")</cmd>");
                            // With the barcode on, an empty line follows it.
                            xmlGiappone.append("<cmd>=\"/( )</cmd>");
                        }

                        xmlGiappone.append("<cmd>=\"/(PV-PC-CASSIERE)</cmd>");
                        xmlGiappone.append("<cmd>=\"/(")
                                .append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0')).append("-")
                                .append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')).append("-")
                                .append(String.format("%8s", cassiere.getId()).replace(' ', '0'))
                                .append(")</cmd>");

                        xmlGiappone.append("<cmd>=\"/(").append(Utils.centerString("GRAZIE E ARRIVEDERCI", 48)).append(")</cmd>");
                        xmlGiappone.append("<cmd>=o</cmd>");
                        xmlGiappone.append("</Service>");
                        result = RCHPrinter.getInstance(printerEcr.getIp(), mContext).sendBody(xmlGiappone.toString());
                        return result;
                    case STAMPA_FATTURA: // Stampa Fattura
                        // The invoice layout is built by RCHPrinter.stampaFattura on the invoice
                        // printer's address.
                        return RCHPrinter.getInstance(printerFattura.getIp(), mContext).stampaFattura(itemInvoicePrintable, selected, cassiere);
                    // Fiscal receipt. When the printer's RTStatus() reply is not null it replaces
                    // the default type 'MF'. The customer code line goes before the opening '=K'
                    // and '=C1' commands.
                    case STAMPA_SCONTRINO_FISCALE: // Stampa Scontrino fiscale
                        StringBuilder xmlRch;
                        xmlRch = new StringBuilder();
                        xmlRch.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                        xmlRch.append("<Service>");
                        if (!selected.getScontrinoParlante().trim().isEmpty()) {
                            xmlRch.append("<cmd>=\"/?C/(").append(selected.getScontrinoParlante().trim().toUpperCase(Locale.getDefault())).append(")</cmd>\n");
                        }
                        xmlRch.append("<cmd>=K</cmd>");
                        xmlRch.append("<cmd>=C1</cmd>");
                        String typeRch = "MF";
                        String statusRch = RCHPrinter.getInstance(printerEcr.getIp(), mContext).RTStatus();
                        if (statusRch != null) {
                            typeRch = statusRch;
                        }
                        boolean segueFaturaPagamenti4 = false;
                        double totaleFatturaManuale = 0.0;
                        double totaleFatturaManuale4 = 0.0;
                        double reso = 0.0;
                        // Rows are grouped as in the copy; each row's VAT rate is looked up before
                        // the exclusion check.
                        TreeNode root = MobiposController.raggruppaMovimenti(rows, pv.isRaggruppaVarianti(), listino.getDecimali());
                        for (Object item : root.toTreeList()) {
                            TreeNode node = (TreeNode) item;
                            VenbanRow row = (VenbanRow) node.getValue();
                            long id = MobiposController.getIdProductByRowOnList(node);

                            AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById(row.getIdIva());
                            if (!(dbHandler.getEscludiByProductId(id, 0))) {
                                // Discount rows (SC, SCF, or negative sale, GC or PC rows) go out
                                // as '=S' plus a '=V-' line with the absolute total.
                                if ((row.getTipo().equalsIgnoreCase("SC") || row.getTipo().equalsIgnoreCase("SCF")) ||
                                        ((row.getTotale() < 0 && (row.isRowVendita() || row.getTipo().equalsIgnoreCase("GC") || row.getTipo().equalsIgnoreCase("PC"))))) {
                                    xmlRch.append("<cmd>=S</cmd>");
                                    xmlRch.append("<cmd>=V-/$").append(Utils.formattaScontrino(Math.abs(row.getTotale()))).append("</cmd>\n");
                                } else if (row.getTipo().equalsIgnoreCase("RE")) {
                                    // RE rows are summed into reso when the type is RT. Otherwise
                                    // each one is sent as an item line, an '=r' line and the same
                                    // item line again.
                                    if (typeRch.equalsIgnoreCase("RT")) {
                                        reso += Math.abs(row.getTotale());
                                    } else {
                                        xmlRch.append("<cmd>=R").append(row.getReparto())
                                                .append("/$").append(Utils.formattaScontrino(Math.abs(row.getPrezzo())))
                                                .append("/(").append(row.getDescrizioneProdottoEcr())
                                                .append(")*")
                                                .append(Math.abs(row.getQty())).append("</cmd>\n");
                                        xmlRch.append("<cmd>=r</cmd>"); //STORNO RESO CASSA
                                        xmlRch.append("<cmd>=R").append(row.getReparto())
                                                .append("/$").append(Utils.formattaScontrino(Math.abs(row.getPrezzo())))
                                                .append("/(").append(row.getDescrizioneProdottoEcr())
                                                .append(")*")
                                                .append(Math.abs(row.getQty())).append("</cmd>\n");
                                    }
                                } else if (row.getTotale() != 0){
                                    // Other rows with a non-zero total are sent as items, with a
                                    // percent line when sconto is not 0. Their totals, discount
                                    // rows excepted, are split by VAT classification: 1 into
                                    // totaleFatturaManuale, 0 into totaleFatturaManuale4.
                                    if (aliquotaIva.getClassificazione() == 1 && !row.isDiscountRow(true)) {
                                        totaleFatturaManuale += row.getTotale();
                                    }
                                    if (aliquotaIva.getClassificazione() == 0 && !row.isDiscountRow(true)) {
                                        totaleFatturaManuale4 += row.getTotale();
                                    }
                                    xmlRch.append("<cmd>=R").append(row.getReparto())
                                            .append("/$").append(Utils.formattaScontrino(row.getPrezzo()))
                                            .append("/(").append(row.getDescrizioneProdottoEcr())
                                            .append(")*")
                                            .append(row.getQty()).append("</cmd>\n");
                                    if (row.getSconto() != 0) {
                                        xmlRch.append("<cmd>=%-/*").append(row.getSconto()).append("</cmd>\n");
                                    }
                                }
                            }
                        }

                        // Tips are sold as one item in the department of their own VAT rate;
                        // advances are taken off like discounts.
                        for (VenbanExtraPrint vmance : dbHandler.getExtraManceByVenbanId(selected.getId())) {
                            AliquotaIva aiva = dbHandler.getAliquotaIvaById(vmance.getIdIva());
                            xmlRch.append("<cmd>=R").append(aiva.getReparto())
                                    .append("/$").append(Utils.formattaScontrino(vmance.getTotale()))
                                    .append("/(").append(mContext.getString(R.string.mancia))
                                    .append(")*")
                                    .append(1).append("</cmd>\n");
                        }

                        for (VenbanExtraPrint vacconto : dbHandler.getExtraAccontoByVenbanId(selected.getId())) {
                            xmlRch.append("<cmd>=S</cmd>");
                            xmlRch.append("<cmd>=V-/$").append(Utils.formattaScontrino(Math.abs(vacconto.getTotale()))).append("</cmd>\n");
                        }

                        // A PR sale pays with paga10 only at this point; any other sale starts
                        // with paga2. The tabacchi deduction follows the copy's first-match rule,
                        // tracked here by segueFaturaPagamenti4.
                        if (selected.getTipoMovimento().equalsIgnoreCase("PR")) {
                            if (selected.getPaga10() != 0) {
                                if (totaleTabacchi != 0 && selected.getPaga10() > totaleTabacchi) {
                                    xmlRch.append("<cmd>=T1/$").append(Utils.formattaScontrino(Precision.round(Utils.substract(selected.getPaga10(), totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP))).append("</cmd>\n");
                                } else {
                                    xmlRch.append("<cmd>=T1/$").append(Utils.formattaScontrino(Precision.round(selected.getPaga10(), 2, BigDecimal.ROUND_HALF_UP))).append("</cmd>\n");
                                }
                            }
                        } else {
                            if (selected.getPaga2() != 0) {
                                if (selected.getPaga2() > totaleTabacchi && totaleTabacchi != 0) {
                                    xmlRch.append("<cmd>=T4/$").append(Utils.formattaScontrino(Precision.round(Utils.substract(selected.getPaga2(), totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP))).append("</cmd>\n");
                                    segueFaturaPagamenti4 = true;
                                } else {
                                    xmlRch.append("<cmd>=T4/$").append(Utils.formattaScontrino(Precision.round(selected.getPaga2(), 2, BigDecimal.ROUND_HALF_UP))).append("</cmd>\n");
                                }
                            }
                        }

                        // The first payment larger than tabacchi has tabacchi taken off, when no
                        // earlier one did.
                        if (selected.getPaga3() != 0) {
                            if (selected.getPaga3() > totaleTabacchi && totaleTabacchi != 0 && !segueFaturaPagamenti4) {
                                xmlRch.append("<cmd>=T3/$").append(Utils.formattaScontrino(Precision.round(Utils.substract(selected.getPaga3(), totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP))).append("</cmd>\n");
                                segueFaturaPagamenti4 = true;
                            } else {
                                xmlRch.append("<cmd>=T3/$").append(Utils.formattaScontrino(Precision.round(selected.getPaga3(), 2, BigDecimal.ROUND_HALF_UP))).append("</cmd>\n");
                            }
                        }
                        if (selected.getPaga4() != 0) {
                            // Taken when tabacchi is non-zero and no earlier payment took it off:
                            // the same lines as below are sent, but with tabacchi subtracted from
                            // each amount.
                            if (selected.getPaga4() > 0 && totaleTabacchi != 0 && !segueFaturaPagamenti4) {
                                // When isXml70() is true and the sale is not segueFattura, paga4
                                // is split first against the classification-0 total and then
                                // against classification 1, lowering the selected sale's paga4 in
                                // memory as each part is sent.
                                if (pc.isXml70()) {
                                    if (selected.isSegueFattura()) {
                                        xmlRch.append("<cmd>=T6/$").append(Utils.formattaScontrino(Utils.substract(selected.getPaga4(), totaleTabacchi))).append("[3</cmd>\n");
                                    }else {
                                        if (totaleFatturaManuale4 > 0) {
                                            if (totaleFatturaManuale4 > selected.getPaga4()) {
                                                xmlRch.append("<cmd>=T2/$").append(Utils.formattaScontrino(Utils.substract(selected.getPaga4(), totaleTabacchi))).append("[1</cmd>\n");
                                                selected.setPaga4(0);
                                            } else {
                                                xmlRch.append("<cmd>=T2/$").append(Utils.formattaScontrino(Precision.round(Utils.substract(totaleFatturaManuale4, totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP))).append("[1</cmd>\n");
                                                selected.setPaga4(selected.getPaga4() - totaleFatturaManuale4);
                                            }
                                        }
                                        if (totaleFatturaManuale > 0 && selected.getPaga4() > 0) {
                                            if (totaleFatturaManuale > selected.getPaga4()) {
                                                xmlRch.append("<cmd>=T5/$").append(Utils.formattaScontrino(Utils.substract(selected.getPaga4(), totaleTabacchi))).append("[2</cmd>\n");
                                                selected.setPaga4(0);
                                            } else {
                                                xmlRch.append("<cmd>=T5/$").append(Utils.formattaScontrino(Precision.round(Utils.substract(totaleFatturaManuale, totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP))).append("[2</cmd>\n");
                                                selected.setPaga4(selected.getPaga4() - totaleFatturaManuale);
                                            }
                                        }
                                    }
                                } else {
                                    xmlRch.append("<cmd>=T2/$").append(Utils.formattaScontrino(Utils.substract(selected.getPaga4(), totaleTabacchi))).append("</cmd>\n");
                                }
                                segueFaturaPagamenti4 = true;
                            } else {
                                // Example, tabacchi 0: paga4 100, class-0 total 60, class-1 total
                                // 50. '=T2' sends 60.00 and leaves 40; class 1 is larger than 40,
                                // so '=T5' sends 40 and paga4 becomes 0.
                                if (pc.isXml70()) {
                                    if (selected.isSegueFattura()) {
                                        xmlRch.append("<cmd>=T6/$").append(Utils.formattaScontrino(selected.getPaga4())).append("[3</cmd>\n");
                                    }else {
                                        if (totaleFatturaManuale4 > 0) {
                                            if (totaleFatturaManuale4 > selected.getPaga4()) {
                                                xmlRch.append("<cmd>=T2/$").append(Utils.formattaScontrino(selected.getPaga4())).append("[1</cmd>\n");
                                                selected.setPaga4(0);
                                            } else {
                                                xmlRch.append("<cmd>=T2/$").append(Utils.formattaScontrino(Precision.round(totaleFatturaManuale4, 2, BigDecimal.ROUND_HALF_UP))).append("[1</cmd>\n");
                                                selected.setPaga4(selected.getPaga4() - totaleFatturaManuale4);
                                            }
                                        }
                                        if (totaleFatturaManuale > 0 && selected.getPaga4() > 0) {
                                            if (totaleFatturaManuale > selected.getPaga4()) {
                                                xmlRch.append("<cmd>=T5/$").append(Utils.formattaScontrino(selected.getPaga4())).append("[2</cmd>\n");
                                                selected.setPaga4(0);
                                            } else {
                                                xmlRch.append("<cmd>=T5/$").append(Utils.formattaScontrino(Precision.round(totaleFatturaManuale, 2, BigDecimal.ROUND_HALF_UP))).append("[2</cmd>\n");
                                                selected.setPaga4(selected.getPaga4() - totaleFatturaManuale);
                                            }
                                        }
                                    }
                                } else {
                                    xmlRch.append("<cmd>=T2/$").append(Utils.formattaScontrino(selected.getPaga4())).append("</cmd>\n");
                                }
                            }
                        }

                        // Custom payments use their own ECR code after '=T'. When isXml70() is
                        // true and tipoPagamento is 3, the quantity follows after '/&'.
                        if (selected.getPagamentiPersonalizzati() != null) {
                            for (VenbanPayment vp : selected.getPagamentiPersonalizzati()) {
                                if (vp.getImportoStampa() > 0 && totaleTabacchi != 0 && !segueFaturaPagamenti4) {
                                    if (vp.getTipoPagamento() == 3 && pc.isXml70()) {
                                        xmlRch.append("<cmd>=T").append(vp.getCodiceEcr())
                                                .append("/$").append(Utils.formattaScontrino(Utils.substract(vp.getImportoStampa(), totaleTabacchi)))
                                                .append("/&").append(vp.getQty())
                                                .append("</cmd>\n");
                                    } else {
                                        xmlRch.append("<cmd>=T").append(vp.getCodiceEcr())
                                                .append("/$").append(Utils.formattaScontrino(Utils.substract(vp.getImportoStampa(), totaleTabacchi)))
                                                .append("</cmd>\n");
                                    }
                                    segueFaturaPagamenti4 = true;
                                } else {
                                    if (vp.getTipoPagamento() == 3 && pc.isXml70()) {
                                        xmlRch.append("<cmd>=T").append(vp.getCodiceEcr())
                                                .append("/$").append(Utils.formattaScontrino(vp.getImportoStampa()))
                                                .append("/&").append(vp.getQty())
                                                .append("</cmd>\n");
                                    } else {
                                        xmlRch.append("<cmd>=T").append(vp.getCodiceEcr())
                                                .append("/$").append(Utils.formattaScontrino(vp.getImportoStampa()))
                                                .append("</cmd>\n");
                                    }
                                }
                            }
                        }
                        // Cash is sent last among the payments, reduced by tabacchi only when no
                        // earlier payment took it off.
                        if (selected.getPaga1() != 0) {
                            if (selected.getPaga1() > totaleTabacchi && totaleTabacchi != 0 && !segueFaturaPagamenti4) {
                                xmlRch.append("<cmd>=T1/$").append(Utils.formattaScontrino(Precision.round(Utils.substract(selected.getPaga1(), totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP))).append("</cmd>\n");
                            } else {
                                xmlRch.append("<cmd>=T1/$").append(Utils.formattaScontrino(Precision.round(selected.getPaga1(), 2, BigDecimal.ROUND_HALF_UP))).append("</cmd>\n");
                            }
                        }

                        // The refund total collected from RE rows on an RT printer is tendered
                        // once with T9, rounded half-up to 2 decimals. With a tobacco amount, only
                        // the part beyond it is tendered, and only if no earlier payment took the
                        // tobacco off.
                        if (reso > 0) {
                            if (totaleTabacchi > 0) {
                                if (reso > totaleTabacchi && totaleTabacchi != 0 && !segueFaturaPagamenti4) {
                                    xmlRch.append("<cmd>=T9/$").append(Utils.formattaScontrino(Utils.substract(reso, totaleTabacchi))).append("</cmd>\n");
                                }
                            } else {
                                xmlRch.append("<cmd>=T9/$").append(Utils.formattaScontrino(Precision.round(reso, 2, BigDecimal.ROUND_HALF_UP))).append("</cmd>\n");
                            }
                        }
                        // A sale with totale 0 still gets one zero-amount '=T1' payment.
                        if (selected.getTotale() == 0) {
                            xmlRch.append("<cmd>=T1/$").append(Utils.formattaScontrino(Precision.round(0, 2, BigDecimal.ROUND_HALF_UP))).append("</cmd>\n");
                        }

                        //INSERIMENTO BARCODE CASSA
                        if (pc.getStampaBarcodeDocumentoCommerciale()) {
                            // The barcode here uses the next sale id from DBHandler, not the
                            // selected sale's id as in the copy.
                            xmlRch.append("<cmd>=\"/$8/(")
                                    .append(String.format("%3s", ao.getIdPuntoVendita()).replace(' ', '0'))
                                    .append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0'))
                                    .append(StringUtils.leftPad(String.valueOf(dbHandler.getNextVenbanId()), 9, "0"))
                                    .append(")</cmd>");
                        }

                        xmlRch.append("<cmd>=\"/(PV-PC-CASSIERE)</cmd>");
                        xmlRch.append("<cmd>=\"/(")
                                .append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0')).append("-")
                                .append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')).append("-")
                                .append(String.format("%8s", cassiere.getId()).replace(' ', '0'))
                                .append(")</cmd>");

                        // An empty line follows the footer id, before the optional ticket number.
                        xmlRch.append("<cmd>=\"/( )</cmd>");

                        //STAMPA TICKET SE PRESENTE
                        if (selected.getNumeroTicket() != 0) {
                            xmlRch.append("<cmd>=\"/( )</cmd>");
                            xmlRch.append("<cmd>=\"/(* TICKET NUMERO : ").append(selected.getNumeroTicket()).append(" *)</cmd>");
                            xmlRch.append("<cmd>=\"/( )</cmd>");
                        }

                        xmlRch.append("<cmd>=c</cmd>");
                        xmlRch.append("</Service>");
                        result = RCHPrinter.getInstance(printerEcr.getIp(), mContext).sendBody(xmlRch.toString());
                        // The operation number read back after sending replaces the sale number
                        // and marks the sale printed when it is non-zero; the log line is written
                        // at error level.
                        int num = RCHPrinter.getInstance(printerEcr.getIp(), mContext).getNumeroOperazione();
                        Log.e("ULTIMO NUMERO", " " + selected.getNumero() + " NUMERO OPERAZIONE " + num);
                        if (num != 0) {
                            selected.setNumero(num);
                            selected.setFiscaleStampato(true);
                        }
                        return result;
                    // Refund document. RE rows are grouped by idVenban, and each group is sent as
                    // its own <Service> body. The value returned is the reply to the last group
                    // sent, or null when there are no RE rows.
                    case STAMPA_RESO_FISCALE: // Stampa Nota di Credito
                        StringBuilder xmlNotaCredito;
                        xmlNotaCredito = new StringBuilder();
                        xmlNotaCredito.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                        xmlNotaCredito.append("<Service>");
                        HashMap<Long, ArrayList<VenbanRow>> hashRows = new HashMap<>();
                        for (VenbanRow row : (ArrayList<VenbanRow>) rows.toValueList()) {
                            if (row.getTipo().equalsIgnoreCase("RE")) {
                                Math.abs(row.getTotale());
                                ArrayList<VenbanRow> value;
                                if (hashRows.containsKey(row.getIdVenban())) {
                                    value = hashRows.get(row.getIdVenban());
                                } else {
                                    value = new ArrayList<>();
                                }
                                value.add(row);
                                hashRows.put(row.getIdVenban(), value);
                            }
                        }

                        result = null;
                        // Within a group, the first row writes the header; every row adds an
                        // '=R/$' line with its absolute total; the last row, when i equals the
                        // group size, adds '=T1' and '=c' and sends the body.
                        for (Map.Entry<Long, ArrayList<VenbanRow>> set : hashRows.entrySet()) {
                            long id = 0L;
                            int i = 1;
                            for (VenbanRow row : set.getValue()) {
                                if ((id != set.getKey()) || set.getKey() == 0) {
                                    xmlNotaCredito = new StringBuilder();
                                    xmlNotaCredito.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                                    xmlNotaCredito.append("<Service>");
                                    // The header is a full reference (date, Z closure, number,
                                    // matricola) when the matricola is DOCUMENTO_COMMERCIALE, is
                                    // 11 characters long, or isXml70() is false. Otherwise ND, POS
                                    // and VUOTI each get a date-only line with its own '/!'
                                    // suffix.
                                    if (!(row.getMatricolaReso().equalsIgnoreCase(ManualRefund.TIPO_RESO.DOCUMENTO_COMMERCIALE.toString())) &&
                                            row.getMatricolaReso().trim().length() != 11 && pc.isXml70()) {
                                        if (row.getMatricolaReso().equalsIgnoreCase(ManualRefund.TIPO_RESO.ND.toString())) {
                                            xmlNotaCredito.append("<cmd>=r/&")
                                                    .append(DateController.RCHDate(row.getDateReso()))
                                                    .append("/!3</cmd>");
                                        }
                                        if (row.getMatricolaReso().equalsIgnoreCase(ManualRefund.TIPO_RESO.POS.toString())) {
                                            xmlNotaCredito.append("<cmd>=r/&")
                                                    .append(DateController.RCHDate(row.getDateReso()))
                                                    .append("/!1</cmd>");
                                        }
                                        if (row.getMatricolaReso().equalsIgnoreCase(ManualRefund.TIPO_RESO.VUOTI.toString())) {
                                            xmlNotaCredito.append("<cmd>=r/&")
                                                    .append(DateController.RCHDate(row.getDateReso()))
                                                    .append("/!2</cmd>");
                                        }
                                    } else {
                                        String command = "<cmd>=r/&" + DateController.RCHDate(row.getDateReso()) + "/[" + row.getzClosureReso() + "/]" + row.getNumeroReso() + "/(" + row.getMatricolaReso() + ")</cmd>";
                                        // For a sale already fiscally printed, a fixed string
                                        // replaces the row's matricola in the reference.
                                        if (selected.getFiscaleStampato()) {
                                            command = "<cmd>=r/&" + DateController.RCHDate(row.getDateReso()) + "/[" + row.getzClosureReso() + "/]" + row.getNumeroReso() + "/(99MEX999999)</cmd>";
                                        }
                                        xmlNotaCredito.append(command);
                                    }

                                }
                                xmlNotaCredito.append("<cmd>=R/$");
                                xmlNotaCredito.append(Utils.formattaScontrino(Math.abs(row.getTotale())));
                                xmlNotaCredito.append("/(");
                                xmlNotaCredito.append(row.getDescrizioneProdottoEcr());
                                xmlNotaCredito.append(")/");
                                xmlNotaCredito.append("</cmd>");
                                id = set.getKey();
                                if ((id != set.getKey()) || (id == set.getKey() && i == set.getValue().size())) {
                                    xmlNotaCredito.append("<cmd>=T1</cmd>");
                                    xmlNotaCredito.append("<cmd>=c</cmd>");
                                    xmlNotaCredito.append("</Service>");
                                    result = RCHPrinter.getInstance(printerEcr.getIp(), mContext).sendBody(xmlNotaCredito.toString());
                                }
                                i++;
                            }

                        }

                        return result;
                }
            } catch (Exception ex) {
                // Any exception is printed and the task returns null, which onPostExecute reports
                // as a generic error.
                ex.printStackTrace();
            }
            return null;
        }

        /**
         * Only the first problem is reported, checked in this order: no reply, error code, busy,
         * paper end, cover open.
         */
        @Override
        public void onPostExecute(RCHReplyPackedData response) {
            if (pd != null && pd.isShowing())
                pd.dismiss();

            if (response == null) {
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.generic_error);
            } else if (response.getErrorCode() != 0) {
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.errorPrint);
            } else if (response.getBusy() != 0) {
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.ma_str29);
            } else if (response.getPaperEnd() != 0) {
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.ma_str28);
            } else if (response.getCoverOpen() != 0) {
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.ma_str27);
            }
            // The invoice is saved even when the print failed or returned nothing.
            if (operation == STAMPA_FATTURA) {
                salvaFattura(itemInvoicePrintable);
            }

            // Only a reply with error, busy, paper-end and cover flags all at 0 counts as a
            // printed fiscal receipt or refund.
            if (response != null && (operation == STAMPA_RESO_FISCALE || operation == STAMPA_SCONTRINO_FISCALE) && response.getCoverOpen() == 0 && response.getErrorCode() == 0 && response.getBusy() == 0 && response.getPaperEnd() == 0) {
                Venban venban = myCustomAdapter.getSelect();
                venban.setFiscaleStampato(true);
                // A reprint stores a new sale through riscriviVenban; a first print only updates
                // the existing record.
                if (isFiscalReprint) {
                    riscriviVenban(venban, operation, venban.getNumero(), venban.getData());
                } else {
                    dbHandler.updateVenbanById(venban);
                }

                // un preconto stampato diventa scontrino
                if (venban.getTipoMovimento().equalsIgnoreCase("PR")) {
                    // Example: paga10 20.00 and paga1 5.00 become paga1 25.00 and paga10 0, and
                    // the type becomes SC.
                    venban.setTipoMovimento("SC");
                    venban.setPaga1(venban.getPaga10() + venban.getPaga1());
                    venban.setPaga10(0d);
                    dbHandler.updateVenbanPRById(venban);
                }
                new LoadMovimentiWorker(mContext, true, filterItemMovimentiCassa).execute();
            }
        }
}

    /**
     * Print task for thermal ECR models (KOZENPRINTER, TERMICA57, TERMICA80). It hands each
     * operation to a TermicPrinter bound to the ECR or invoice printer, and on success saves
     * invoices and converts printed PR sales.
     */
    private class StampaEpsonTMT70II extends AsyncTask<Void, Void, TermicReplyPacketData> {
        private CustomProgressDialog pd;
        private final Context mContext;
        private final int operation;
        private final ItemInvoicePrintable itemInvoicePrintable;

        public StampaEpsonTMT70II(Context mContext, int operation, ItemInvoicePrintable itemInvoicePrintable) {
            this.mContext = mContext;
            this.operation = operation;
            this.itemInvoicePrintable = itemInvoicePrintable;
        }

        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(MovimentiVenbanActivity.this.getResources().getString(R.string.waiting));
            pd.setMessage(MovimentiVenbanActivity.this.getResources().getString(R.string.loadingPrint));
            pd.show();
        }

        @Override
        protected TermicReplyPacketData doInBackground(Void... params) {
            // The reply starts as a (0, "") packet, and codes missing from the switch return it
            // unchanged.
            TermicReplyPacketData termicReplyPacketData = new TermicReplyPacketData(0, "");
            Venban venban = myCustomAdapter.getSelect();
            switch (operation) {
                case SCONTRINO_CORTESIA:
                    TermicPrinter termicPrinter = new TermicPrinter(mContext, printerEcr);
                    termicReplyPacketData = termicPrinter.stampaScontrinoCortesia(venban, cassiere);
                    break;
                case STAMPA_FATTURA:
                    TermicPrinter termicPrinter1 = new TermicPrinter(mContext, printerFattura);
                    termicReplyPacketData = termicPrinter1.stampaFattura(itemInvoicePrintable, venban, cassiere);
                    break;
                // A copy and a fiscal receipt take the same path. When launchTallonTermica() is
                // true a receipt prints through stampaRicevuta; otherwise the full fiscal layout
                // prints with table or room data.
                case RISTAMPA_SCONTRINO:
                case STAMPA_SCONTRINO_FISCALE:
                    TermicPrinter termicPrinterR = new TermicPrinter(mContext, printerEcr);
                    TreeNode<VenbanRow> venbanRowTreeNode = dbHandler.getVenbanRowsBy(venban.getId(), 0L, false);
                    if (launchTallonTermica()) {
                        termicReplyPacketData = termicPrinterR.stampaRicevuta(venbanRowTreeNode, venban, cassiere,
                                dbHandler.getFidelityFromFidelityId(venban.getVenbanFidelity().getIdFidelity(), false), null);
                    } else {
                        Tavolo tavolo = null;
                        Sala sala = null;
                        // The table is loaded only when the sale has a table but no room; the room
                        // is loaded whenever its id is positive.
                        if (venban.getIdTavolo() > 0 && venban.getIdSala() == 0) {
                            tavolo = dbHandler.getTavoloById(venban.getIdTavolo());
                        }

                        if (venban.getIdSala() > 0) {
                            sala = dbHandler.getSalaById(venban.getIdSala());
                        }
                        // ItemFiscaleStampa gets the sale's own cashier from DBHandler, not the
                        // logged one, plus the fidelity record and the sale's payment amounts.
                        termicReplyPacketData = termicPrinterR.stampaScontrinoFiscale(new ItemFiscaleStampa(dbHandler.getCassiereSync(venban.getIdCassiere(), null, false), pc, pv, venban, tavolo, sala, venbanRowTreeNode, venban.getScontrinoParlante(),
                                dbHandler.getFidelityFromFidelityId(venban.getVenbanFidelity().getIdFidelity(), false),
                                venban.getPaga1(), venban.getPaga2(), venban.getPaga3(), venban.getPaga4(), venban.getPagaResoMerce(), 0, null, null, null, "", null));
                    }
                    break;
            }
            return termicReplyPacketData;
        }


        /**
         * A failed print leaves the invoice unsaved and shows the printer's own error text.
         */
        @Override
        protected void onPostExecute(TermicReplyPacketData response) {
            //TERMINA STAMPA
            if (pd.isShowing()) pd.dismiss();

            if (response.isSuccess()) {
                if (operation == STAMPA_FATTURA) {
                    salvaFattura(itemInvoicePrintable);
                }
                // For a fiscal receipt, only PR sales have their stored record changed here; the
                // list reloads in every case.
                if (operation == STAMPA_SCONTRINO_FISCALE) {
                    Venban venban = myCustomAdapter.getSelect();

                    // un preconto stampato diventa scontrino
                    if (venban.getTipoMovimento().equalsIgnoreCase("PR")) {
                        venban.setTipoMovimento("SC");
                        // The paga10 amount is added to paga1, then cleared.
                        venban.setPaga1(venban.getPaga10() + venban.getPaga1());
                        venban.setPaga10(0d);
                        dbHandler.updateVenbanPRById(venban);
                    }
                    new LoadMovimentiWorker(mContext, true, filterItemMovimentiCassa).execute();
                }

            } else {
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, response.getErrorMessage());
            }
        }
    }

    // Builds the XML body for the selected sale (copy, courtesy receipt, invoice, fiscal receipt
    // or refund) and sends it to the Epson FP81II printer.
    private class StampaEpsonFP81II extends AsyncTask<Void, Void, EpsonFP81IIReplyPacketData> {
        /**
         * The progress dialog is created in onPreExecute and dismissed in onPostExecute.
         */
        private CustomProgressDialog pd;
        private final Context mContext;
        private final int operation;
        /**
         * isFiscalReprint is only read in onPostExecute, and only for codes 4 and 5.
         */
        private final boolean isFiscalReprint;
        private final ItemInvoicePrintable itemInvoicePrintable;

        public StampaEpsonFP81II(Context mContext, int operation, ItemInvoicePrintable itemInvoicePrintable, boolean isFiscalReprint) {
            this.mContext = mContext;
            this.operation = operation;
            this.isFiscalReprint = isFiscalReprint;
            this.itemInvoicePrintable = itemInvoicePrintable;
        }

        @Override
        public void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(MovimentiVenbanActivity.this.getResources().getString(R.string.waiting));
            pd.setMessage(MovimentiVenbanActivity.this.getResources().getString(R.string.loadingPrint));
            pd.show();
        }

        /**
         * Shorthand with the reprint flag off.
         */
        StampaEpsonFP81II(Context mContext, int operation, ItemInvoicePrintable itemInvoicePrintable) {
            this(mContext, operation, itemInvoicePrintable, false);
        }

        @Override
        public EpsonFP81IIReplyPacketData doInBackground(Void... voids) {
            try {
                Venban selected = myCustomAdapter.getSelect();
                // Invoices go to printerFattura's address; every other operation goes to
                // printerEcr's.
                EpsonFP81IIPrinter epsonPrinter = EpsonFP81IIPrinter.getInstance((operation == STAMPA_FATTURA) ?
                        printerFattura.getIp() : printerEcr.getIp(), mContext);
                TreeNode<VenbanRow> rows = dbHandler.getVenbanRowsBy(selected.getId(), 0L, false);
                StringBuilder xmlToSend = new StringBuilder();
                // Every body is a SOAP envelope. The switch adds the printer element for the
                // operation, and the common tail after it closes the envelope and sends it.
                // Refunds send their own envelopes and return early.
                xmlToSend.append('<').append('?').append("xml version=\"1.0\" encoding=\"utf-8\"").append('?').append('>');
                xmlToSend.append('<').append("s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"").append('>');
                xmlToSend.append('<').append("s:Body").append('>');
                // sconti holds getTotaleTabacchiPagamento, the amount the other tasks call
                // tabacchi. isPart records that it was already taken off one payment.
                double sconti = dbHandler.getTotaleTabacchiPagamento(selected);
                Listino listino = dbHandler.getLastListinoByVenban(selected.getId());
                boolean isPart = false;
                switch (operation) {
                    case STAMPA_FATTURA:
                        xmlToSend.append(epsonPrinter.getBodyStampaFattura(itemInvoicePrintable, selected, cassiere, 1));
                        break;
                    // Non-fiscal copy in lines of 34 text plus 12 amount characters, while MR rows
                    // use 33, a space and 12. Precision.round(x, 2, 4) rounds half up, 4 being the
                    // value of BigDecimal.ROUND_HALF_UP.
                    case RISTAMPA_SCONTRINO:
                        xmlToSend.append('<').append("printerNonFiscal").append('>');
                        xmlToSend.append("<beginNonFiscal operator=\"1\" />");
                        Date date = DateController.getInternationalPattern().parse(selected.getData());
                        xmlToSend.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(Utils.centerString("COPIA SCONTRINO", 46)).append("\" />");
                        xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("RIF. NUM. " + selected.getNumero() + " DEL " + (DateController.getInstance(mContext).getCurrentPattern()).format(date), 46)).append("\" />");
                        xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
                        if (!selected.getScontrinoParlante().trim().isEmpty())
                            xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(selected.getScontrinoParlante().trim().toUpperCase(Locale.getDefault())).append("\" />");
                        // Here raggruppaMovimenti receives the whole price list, not only its
                        // decimals.
                        for (TreeNode tree : MobiposController.raggruppaMovimenti(rows, pv.isRaggruppaVarianti(), listino).toTreeList()) {
                            VenbanRow r = (VenbanRow) tree.getValue();
                            final long productId = MobiposController.getIdProductByRowOnList(tree);
                            if (!dbHandler.getEscludiByProductId(productId, 0)) {
                                // RE rows print a centred RESO line followed by the row and its
                                // total. Descriptions in this copy are cut to 34 characters (33
                                // for MR rows).
                                if (r.getTipo().equalsIgnoreCase("RE")) {
                                    xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("RESO", 46)).append("\" />");
                                    // Descriptions go inside an XML attribute, so "&" must become
                                    // "&amp;" or the printer rejects the body.
                                    xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", Utils.replaceChar(r.getDescrizioneProdottoEcr(34), "&", "&amp;"))).append(String.format("%12s", Utils.decimalFormat(r.getTotale()))).append("\" />");
                                } else if (!r.getTipo().equalsIgnoreCase("SC") && !r.getTipo().equalsIgnoreCase("SCF")) {
                                    if (r.getTipo().equalsIgnoreCase("MR")) {
                                        xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                                                .append(String.format("%-33s", Utils.replaceChar(r.getDescrizioneProdottoEcr(33), "&", "&amp;"))).append(" ")
                                                .append(String.format("%12s", Utils.decimalFormat(Precision.round(r.getQty() * r.getPrezzo(), 2, 4)))).append("\" />");
                                    } else {
                                        // Quantity 1 prints one line. Any other quantity adds a
                                        // centred 'qty X price' line first, and a discount line
                                        // follows when the discounted price differs.
                                        if (r.getQty() == 1.0) {
                                            xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", Utils.replaceChar(r.getDescrizioneProdottoEcr(34), "&", "&amp;"))).append(String.format("%12s", Utils.decimalFormat(Precision.round(r.getQty() * r.getPrezzo(), 2, 4)))).append("\" />");
                                        } else {
                                            xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString(r.getQtyToPrint() + " X " + Utils.decimalFormat(r.getPrezzo()), 48)).append("\" />");
                                            xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", Utils.replaceChar(r.getDescrizioneProdottoEcr(34), "&", "&amp;"))).append(String.format("%12s", Utils.decimalFormat(Precision.round(r.getQty() * r.getPrezzo(), 2, 4)))).append("\" />");
                                        }
                                        if (r.getPrezzo() != r.getPrezzoScontato()) {
                                            double qty = r.getQty();
                                            xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", "SCONTO " + Utils.decimalFormat(r.getSconto()) + " %"))
                                                    .append(String.format("%12s", "-" + Utils.decimalFormat(Precision.round(Utils.substract(r.getPrezzo(), r.getPrezzoScontato()) * qty, 2, 4)))).append("\" />");
                                        }
                                    }
                                } else {
                                    xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", r.getDescrizioneProdottoEcr(34))).append(String.format("%12s", Utils.decimalFormat(r.getTotale()))).append("\" />");
                                }
                            }
                        }
                        // The tip label is cut to 34 characters and escaped; tip amounts are
                        // rounded half up.
                        for (VenbanExtraPrint vep : dbHandler.getExtraManceByVenbanId(selected.getId()))
                            xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", Utils.replaceChar(Utils.substring(mContext.getString(R.string.mancia), 34), "&", "&amp;"))).append(String.format("%12s", Utils.decimalFormat(Precision.round(vep.getTotale(), 2, 4)))).append("\" />");
                        for (VenbanExtraPrint vep : dbHandler.getExtraAccontoByVenbanId(selected.getId()))
                            xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", mContext.getString(R.string.acconto))).append(String.format("%12s", Utils.decimalFormat(vep.getTotale()))).append("\" />");
                        xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
                        // The total line uses font 2 and leaves out sconti.
                        xmlToSend.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(String.format("%-34s", "TOT. EURO")).append(String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(selected.getTotale(), sconti), 2, 4)))).append("\" />");
                        // Payment lines follow the order CARTE, ASSEGNI, CREDITO, custom,
                        // CONTANTI. Each line takes sconti off only if it exceeds sconti and no
                        // earlier line took it off.
                        if (selected.getPaga2() > 0) { // CARTE
                            if (selected.getPaga2() > sconti && sconti != 0) {
                                xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", "CARTE")).append(String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(selected.getPaga2(), sconti), 2, 4)))).append("\" />");
                                isPart = true;
                            } else
                                xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", "CARTE")).append(String.format("%12s", Utils.decimalFormat(selected.getPaga2()))).append("\" />");
                        }
                        if (selected.getPaga3() > 0) { // ASSEGNI
                            if (selected.getPaga3() > sconti && sconti != 0 && !isPart) {
                                xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", "ASSEGNI")).append(String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(selected.getPaga3(), sconti), 2, 4)))).append("\" />");
                                isPart = true;
                            } else
                                xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", "ASSEGNI")).append(String.format("%12s", Utils.decimalFormat(selected.getPaga3()))).append("\" />");
                        }
                        if (selected.getPaga4() > 0) { // CREDITO
                            // In this copy the segueFattura label does not depend on isXml70().
                            String descrizioneCredito = "CREDITO";
                            if (selected.isSegueFattura())
                                descrizioneCredito = "NON RISCOSSO SEGUE FATTURA";
                            if (selected.getPaga4() > sconti && sconti != 0 && !isPart) {
                                xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", descrizioneCredito)).append(String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(selected.getPaga4(), sconti), 2, 4)))).append("\" />");
                                isPart = true;
                            } else
                                xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", descrizioneCredito)).append(String.format("%12s", Utils.decimalFormat(selected.getPaga4()))).append("\" />");
                        }
                        if (selected.getPagamentiPersonalizzati() != null) { // PAGAMENTI PERSONALIZZATI
                            for (VenbanPayment vp : selected.getPagamentiPersonalizzati()) {
                                if (vp.getImporto() > sconti && sconti != 0 && !isPart) {
                                    xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", vp.getFormaPagamento())).append(String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(vp.getImporto(), sconti), 2, 4)))).append("\" />");
                                    isPart = true;
                                    // continue skips the full-amount line for the one payment that
                                    // had sconti taken off.
                                    continue;
                                }
                                xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", vp.getFormaPagamento())).append(String.format("%12s", Utils.decimalFormat(vp.getImporto()))).append("\" />");
                            }
                        }
                        if (selected.getPaga1() > 0) { // CONTANTI
                            if (selected.getPaga1() > sconti && sconti != 0 && !isPart)
                                xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", "CONTANTI")).append(String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(selected.getPaga1(), sconti), 2, 4)))).append("\" />");
                            else
                                xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", "CONTANTI")).append(String.format("%12s", Utils.decimalFormat(selected.getPaga1()))).append("\" />");
                        }
                        // Scontrino non pagato, stampo un contanti a zero
                        if (selected.getTotale() == 0)
                            xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", "CONTANTI")).append(String.format("%12s", Utils.decimalFormat(0.0))).append("\" />");
                        // Footer: empty line, 'PV-PC-CASSIERE', then the padded ids; see the RCH
                        // copy for the padding.
                        xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
                        xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"PV-PC-CASSIERE\" />");
                        xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0')).append('-').append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')).append('-').append(String.format("%8s", cassiere.getId()).replace(' ', '0')).append("\" />");
                        if (selected.getNumeroTicket() != 0) {
                            xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
                            xmlToSend.append("<printNormal operator=\"1\" font=\"2\" data=\"* TICKET NUMERO: ").append(selected.getNumeroTicket()).append(" *\" />");
                        }
                        // The barcode uses the selected sale's id, like the RCH copy.
                        if (pc.getStampaBarcodeDocumentoCommerciale()) { // Codice a barre documento commerciale
                            xmlToSend.append("<printBarCode operator=\"1\" position=\"80\" width=\"2\" height=\"66\" hRIPosition=\"1\" hRIFont=\"B\" codeType=\"CODE128\" code=\"{A")
                                    .append(String.format("%3s", ao.getIdPuntoVendita()).replace(' ', '0'))
                                    .append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0'))
                                    .append(StringUtils.leftPad(String.valueOf(selected.getId()), 9, "0"))
                                    .append("\" />");
                        }
                        xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
                        xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("GRAZIE E ARRIVEDERCI", 46)).append("\" />");
                        xmlToSend.append("<endNonFiscal operator=\"1\" />");
                        xmlToSend.append('<').append("/printerNonFiscal").append('>');
                        break;
                    // Fiscal receipt. GetRTMode() decides how RE rows are handled: in RT mode
                    // their totals go to resiFatturati and are tendered later as RESO MERCE;
                    // otherwise each RE row becomes a printRecRefund.
                    case STAMPA_SCONTRINO_FISCALE:
                        String mode = epsonPrinter.GetRTMode();
                        xmlToSend.append('<').append("printerFiscalReceipt").append('>');
                        xmlToSend.append("<displayText operator=\"1\" data=\"Stampa scontrino in corso...\" />");
                        xmlToSend.append("<beginFiscalReceipt operator=\"1\" />");
                        if (!selected.getScontrinoParlante().trim().isEmpty())
                            xmlToSend.append("<printRecMessage operator=\"1\" messageType=\"4\" message=\"CF-PIVA: ").append(selected.getScontrinoParlante().trim().toUpperCase(Locale.getDefault())).append("\"/>");
                        double totaleVendite = 0, totaleScarichi = 0;
                        double resiFatturati = 0;
                        // Each row's VAT rate is looked up before the exclusion check, and
                        // excluded products are skipped.
                        for (TreeNode tree : MobiposController.raggruppaMovimenti(rows, pv.isRaggruppaVarianti(), listino).toTreeList()) {
                            VenbanRow r = (VenbanRow) tree.getValue();
                            final long productId = MobiposController.getIdProductByRowOnList(tree);
                            AliquotaIva a = dbHandler.getAliquotaIvaById(r.getIdIva());
                            if (!dbHandler.getEscludiByProductId(productId, 0)) {
                                if (r.getTipo().equalsIgnoreCase("RE")) {
                                    if (mode.equalsIgnoreCase("RT")) {
                                        resiFatturati += Math.abs(r.getTotale());
                                        continue;
                                    }
                                    xmlToSend.append("<printRecRefund operator=\"1\" description=\"").append(Utils.replaceChar(r.getDescrizioneProdottoEcr(), "&", "&amp;")).append("\" quantity=\"").append(Math.abs(r.getQty())).append("\" unitPrice=\"").append(Math.abs(r.getPrezzo())).append("\" department=\"").append(r.getReparto()).append("\" justification=\"1\" />");
                                } else if (r.getTipo().equalsIgnoreCase("SC") || r.getTipo().equalsIgnoreCase("SCF") || (r.getTotale() < 0 && (r.isRowVendita() || r.getTipo().equalsIgnoreCase("PC") || r.getTipo().equalsIgnoreCase("GC")))) {
                                    // Discount-type rows become subtotal adjustments for their
                                    // absolute total.
                                    xmlToSend.append("<printRecSubtotalAdjustment operator=\"1\" adjustmentType=\"2\" description=\"").append(r.getDescrizioneProdottoEcr()).append("\" amount=\"").append(Math.abs(r.getTotale())).append("\" justification=\"1\" />");
                                } else {
                                    // Totals of non-discount items are split by VAT
                                    // classification: 0 into totaleVendite, 1 into totaleScarichi.
                                    // The credit split below uses both.
                                    if (a.getClassificazione() == 0 && !r.isDiscountRow(true))
                                        totaleVendite += r.getTotale();
                                    if (a.getClassificazione() == 1 && !r.isDiscountRow(true))
                                        totaleScarichi += r.getTotale();
                                    // MR rows are sent as quantity 1 at their total. Other rows
                                    // use getQtyFixFiscal and getRowPrezzoFixFiscal with the price
                                    // list decimals.
                                    if (r.getTipo().equalsIgnoreCase("MR"))
                                        xmlToSend.append("<printRecItem operator=\"1\" description=\"").append(Utils.replaceChar(r.getDescrizioneProdottoEcr(), "&", "&amp;")).append("\" quantity=\"1\" unitPrice=\"").append(r.getTotale()).append("\" department=\"").append(r.getReparto()).append("\" justification=\"1\" />");
                                    else
                                        xmlToSend.append("<printRecItem operator=\"1\" description=\"").append(Utils.replaceChar(r.getDescrizioneProdottoEcr(), "&", "&amp;")).append("\" quantity=\"").append(r.getQtyFixFiscal()).append("\" unitPrice=\"").append(r.getRowPrezzoFixFiscal(listino.getDecimali())).append("\" department=\"").append(r.getReparto()).append("\" justification=\"1\" />");
                                    // A non-zero sconto adds an item adjustment whose amount comes
                                    // from Utils.formattaSconto(getTotaleSconto()).
                                    if (r.getSconto() != 0)
                                        xmlToSend.append("<printRecItemAdjustment operator=\"1\" adjustmentType=\"0\" description=\"SCONTO ").append(Utils.decimalFormat(r.getSconto())).append(" %\" amount=\"").append(Utils.formattaSconto(r.getTotaleSconto())).append("\" department=\"").append(r.getReparto()).append("\" justification=\"1\" />");
                                }
                            }
                        }
                        // Tips are sold as one item in the department of their VAT rate; advances
                        // become subtotal adjustments.
                        for (VenbanExtraPrint vep : dbHandler.getExtraManceByVenbanId(selected.getId())) {
                            AliquotaIva a = dbHandler.getAliquotaIvaById(vep.getIdIva());
                            xmlToSend.append("<printRecItem operator=\"1\" description=\"").append(Utils.replaceChar(mContext.getString(R.string.mancia), "&", "&amp;")).append("\" quantity=\"").append(1).append("\" unitPrice=\"").append(vep.getTotale()).append("\" department=\"").append(a.getReparto()).append("\" justification=\"1\" />");
                        }
                        for (VenbanExtraPrint vep : dbHandler.getExtraAccontoByVenbanId(selected.getId()))
                            xmlToSend.append("<printRecSubtotalAdjustment operator=\"1\" adjustmentType=\"2\" description=\"").append(mContext.getString(R.string.acconto)).append("\" amount=\"").append(Math.abs(vep.getTotale())).append("\" justification=\"1\" />");

                        // A PR sale with a non-zero paga10 adds a CONTANTI line for it, without
                        // setting isPart.
                        if (selected.getTipoMovimento().equalsIgnoreCase("PR") && selected.getPaga10() != 0) {
                            if (selected.getPaga10() > sconti && sconti != 0)
                                xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("CONTANTI").append("\" payment=\"").append(Utils.substract(selected.getPaga10(), sconti)).append("\" Type=\"0\" index=\"0\" justification=\"1\" />");
                            else
                                xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("CONTANTI").append("\" payment=\"").append(selected.getPaga10()).append("\" Type=\"0\" index=\"0\" justification=\"1\" />");
                        }
                        // Totals are sent in the order CARTE, CREDITO, ASSEGNI, custom, CONTANTI,
                        // RESO MERCE, each reducing by sconti at most once through isPart.
                        if (selected.getPaga2() != 0) { // CARTE

                            if (selected.getPaga2() > sconti && sconti != 0) {
                                xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("CARTE").append("\" payment=\"").append(Utils.substract(selected.getPaga2(), sconti)).append("\" Type=\"2\" index=\"1\" justification=\"1\" />");
                                isPart = true;
                            } else
                                xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("CARTE").append("\" payment=\"").append(selected.getPaga2()).append("\" Type=\"2\" index=\"1\" justification=\"1\" />");
                        }
                        // When isXml70() is true and the sale is not segueFattura, paga4 is split
                        // into CREDITO BENI (index 01) up to totaleVendite and CREDITO SERVIZI
                        // (index 02) up to totaleScarichi, lowering selected.paga4 as it goes.
                        if (selected.getPaga4() != 0) { // CREDITO

                            if (selected.getPaga4() > sconti && sconti != 0 && !isPart) {
                                if (pc.isXml70()) {
                                    if (selected.isSegueFattura())
                                        xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("NON RISCOSSO SEGUE FATTURA").append("\" amount=\"").append(Precision.round(Utils.substract(selected.getPaga4(), sconti), 2, 4)).append("\" Type=\"5\" index=\"03\" justification=\"1\" />");
                                    else {
                                        if (totaleVendite > 0) {
                                            if (totaleVendite > selected.getPaga4()) {
                                                xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("CREDITO BENI").append("\" amount=\"").append(Precision.round(Utils.substract(selected.getPaga4(), sconti), 2, 4)).append("\" Type=\"5\" index=\"01\" justification=\"1\" />");
                                                selected.setPaga4(0);
                                            } else {
                                                xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("CREDITO BENI").append("\" amount=\"").append(Precision.round(Utils.substract(totaleVendite, sconti), 2, 4)).append("\" Type=\"5\" index=\"01\" justification=\"1\" />");
                                                selected.setPaga4(selected.getPaga4() - totaleVendite);
                                            }

                                        }
                                        if (totaleScarichi > 0 && selected.getPaga4() > 0) {
                                            if (totaleScarichi > selected.getPaga4()) {
                                                xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("CREDITO SERVIZI").append("\" amount=\"").append(Precision.round(Utils.substract(selected.getPaga4(), sconti), 2, 4)).append("\" Type=\"5\" index=\"02\" justification=\"1\" />");
                                                selected.setPaga4(0);
                                            } else {
                                                xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("CREDITO SERVIZI").append("\" amount=\"").append(Precision.round(Utils.substract(totaleScarichi, sconti), 2, 4)).append("\" Type=\"5\" index=\"02\" justification=\"1\" />");
                                                selected.setPaga4(selected.getPaga4() - totaleScarichi);
                                            }
                                        }
                                    }
                                } else
                                    xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("CREDITO").append("\" amount=\"").append(Precision.round(Utils.substract(selected.getPaga4(), sconti), 2, 4)).append("\" Type=\"").append(pc.isXml70() ? 5 : 2).append("\" index=\"0\" justification=\"1\" />");
                                isPart = true;
                            } else {
                                // Example with sconti 0: paga4 30, totaleVendite 20,
                                // totaleScarichi 25 give BENI 20.00, leaving paga4 at 10, then
                                // SERVIZI 10.00 and paga4 0. The first else belongs to
                                // isSegueFattura() and the last to isXml70().
                                if (pc.isXml70())
                                    if (selected.isSegueFattura())
                                        xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("NON RISCOSSO SEGUE FATTURA").append("\" amount=\"").append(Precision.round(selected.getPaga4(), 2, 4)).append("\" Type=\"5\" index=\"03\" justification=\"1\" />");
                                    else {
                                        if (totaleVendite > 0) {
                                            if (totaleVendite > selected.getPaga4()) {
                                                xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("CREDITO BENI").append("\" amount=\"").append(Precision.round(selected.getPaga4(), 2, 4)).append("\" Type=\"5\" index=\"01\" justification=\"1\" />");
                                                selected.setPaga4(0);
                                            } else {
                                                xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("CREDITO BENI").append("\" amount=\"").append(Precision.round(totaleVendite, 2, 4)).append("\" Type=\"5\" index=\"01\" justification=\"1\" />");
                                                selected.setPaga4(selected.getPaga4() - totaleVendite);
                                            }

                                        }
                                        if (totaleScarichi > 0 && selected.getPaga4() > 0) {
                                            if (totaleScarichi > selected.getPaga4()) {
                                                xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("CREDITO SERVIZI").append("\" amount=\"").append(Precision.round(selected.getPaga4(), 2, 4)).append("\" Type=\"5\" index=\"02\" justification=\"1\" />");
                                                selected.setPaga4(0);
                                            } else {
                                                xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("CREDITO SERVIZI").append("\" amount=\"").append(Precision.round(totaleScarichi, 2, 4)).append("\" Type=\"5\" index=\"02\" justification=\"1\" />");
                                                selected.setPaga4(selected.getPaga4() - totaleScarichi);
                                            }
                                        }
                                    }
                                else
                                    xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("CREDITO").append("\" amount=\"").append(selected.getPaga4()).append("\" Type=\"").append(pc.isXml70() ? 5 : 2).append("\" index=\"0\" justification=\"1\" />");
                            }
                        }
                        // Cheques get sconti taken off only when no earlier total did.
                        if (selected.getPaga3() != 0) { // ASSEGNI

                            if (selected.getPaga3() > sconti && sconti != 0 && !isPart) {
                                xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("ASSEGNI").append("\" payment=\"").append(Utils.substract(selected.getPaga3(), sconti)).append("\" Type=\"1\" index=\"0\" justification=\"1\" />");
                                isPart = true;
                            } else
                                xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("ASSEGNI").append("\" payment=\"").append(selected.getPaga3()).append("\" Type=\"1\" index=\"0\" justification=\"1\" />");
                        }
                        // Custom payments map getCodiceEcr() to Type and index: 1 gives 0/2, 2
                        // gives 1/1, 3 gives 5 when isXml70() is true or 2 otherwise with index 0,
                        // 4 gives 2/1, and any other code is used as Type with index 1.
                        if (selected.getPagamentiPersonalizzati() != null) { // PAGAMENTI PERSONALIZZATI
                            for (VenbanPayment vp : selected.getPagamentiPersonalizzati()) {
                                int type;
                                int index = 0;
                                switch (vp.getCodiceEcr()) {
                                    case 1:
                                        type = 0;
                                        index = 2;
                                        break;
                                    case 2:
                                        type = 1;
                                        index = 1;
                                        break;
                                    case 3:
                                        type = pc.isXml70() ? 5 : 2;
                                        break;
                                    case 4:
                                        type = 2;
                                        index = 1;
                                        break;
                                    default:
                                        type = vp.getCodiceEcr();
                                        index = 1;
                                }

                                // In the sconti branch, a tipoPagamento 3 payment under isXml70()
                                // takes sconti off its taglioMinimo and sends Type 4 with its
                                // quantity as index.
                                if (vp.getImportoStampa() > sconti && sconti != 0 && !isPart) {
                                    if (vp.getTipoPagamento() == 3 && pc.isXml70())
                                        xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append(vp.getFormaPagamento()).append("\" amount=\"").append(Precision.round(Utils.substract(vp.getTaglioMinimo(), sconti), 2, 4)).append("\" Type=\"4\" index=\"").append(vp.getQty()).append("\" justification=\"1\" />");
                                    else
                                        xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append(vp.getFormaPagamento()).append("\" amount=\"").append(Precision.round(Utils.substract(vp.getImportoStampa(), sconti), 2, 4)).append("\" Type=\"").append(type).append("\" index=\"").append(index).append("\" justification=\"1\" />");
                                    isPart = true;
                                } else if (vp.getTipoPagamento() == 3 && pc.isXml70()) {
                                    // When taglioMinimo × qty, rounded half up, differs from
                                    // importo, the payment becomes one unit of importo. Example:
                                    // taglio 5.29 and qty 3 give 15.87, not 15.00, so it is sent
                                    // as 15.00 × 1.
                                    if (Precision.round(vp.getTaglioMinimo() * vp.getQty(), 2, 4) != vp.getImporto()) {
                                        vp.setTaglioMinimo(vp.getImporto());
                                        vp.setQty(1);
                                    }
                                    xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append(vp.getFormaPagamento()).append("\" amount=\"").append(vp.getTaglioMinimo()).append("\" Type=\"4\" index=\"").append(vp.getQty()).append("\" justification=\"1\" />");
                                } else
                                    xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append(vp.getFormaPagamento()).append("\" amount=\"").append(vp.getImportoStampa()).append("\" Type=\"").append(type).append("\" index=\"").append(index).append("\" justification=\"1\" />");
                            }
                        }
                        // Cash is sent after the custom payments in this receipt.
                        if (selected.getPaga1() != 0) { // CONTANTI

                            if (selected.getPaga1() > sconti && sconti != 0 && !isPart) {
                                xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("CONTANTI").append("\" payment=\"").append(Utils.substract(selected.getPaga1(), sconti)).append("\" Type=\"0\" index=\"0\" justification=\"1\" />");
                                isPart = true;
                            } else
                                xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("CONTANTI").append("\" payment=\"").append(selected.getPaga1()).append("\" Type=\"0\" index=\"0\" justification=\"1\" />");
                        }
                        // With sconti above 0, RESO MERCE is sent only when resiFatturati exceeds
                        // it and no earlier total took it off, and then with sconti subtracted.
                        // With no sconti the full amount is sent.
                        if (resiFatturati > 0) {
                            if (sconti > 0) {
                                if (resiFatturati > sconti && sconti != 0 && !isPart)
                                    xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("RESO MERCE").append("\" payment=\"").append(Utils.substract(resiFatturati, sconti)).append("\" Type=\"0\" index=\"1\" justification=\"1\" />");
                            } else
                                xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("RESO MERCE").append("\" payment=\"").append(resiFatturati).append("\" Type=\"0\" index=\"1\" justification=\"1\" />");
                        }
                        // Scontrino non pagato, stampo un contanti a zero
                        if (selected.getTotale() == 0)
                            xmlToSend.append("<printRecTotal operator=\"1\" description=\"").append("CONTANTI").append("\" payment=\"0\" Type=\"0\" index=\"0\" justification=\"1\" />");

                        // Footer messages: 'PV-PC-CASSIERE' at index 2, the padded ids at index 3
                        // and the ticket number at index 4 when one exists.
                        xmlToSend.append("<printRecMessage  operator=\"1\" messageType=\"").append(3).append("\" index=\"2\" font=\"1\" message=\"PV-PC-CASSIERE\" />");
                        xmlToSend.append("<printRecMessage  operator=\"1\" messageType=\"").append(3).append("\" index=\"3\" font=\"1\" message=\"").append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0')).append('-').append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')).append('-').append(String.format("%8s", cassiere.getId()).replace(' ', '0')).append("\" />");
                        if (selected.getNumeroTicket() != 0)
                            xmlToSend.append("<printRecMessage  operator=\"1\" messageType=\"").append(3).append("\" index=\"4\" font=\"1\" message=\"* TICKET NUMERO : ").append(selected.getNumeroTicket()).append(" *\" />");
                        // The fiscal barcode uses the next sale id from DBHandler.
                        if (pc.getStampaBarcodeDocumentoCommerciale()) { // Codice a barre documento commerciale
                            xmlToSend.append("<printBarCode operator=\"1\" position=\"80\" width=\"2\" height=\"66\" hRIPosition=\"1\" hRIFont=\"B\" codeType=\"CODE128\" code=\"{A")
                                    .append(String.format("%3s", String.valueOf(ao.getIdPuntoVendita())).replace(' ', '0'))
                                    .append(String.format("%4s", String.valueOf(ao.getIdPuntoCassa())).replace(' ', '0'))
                                    .append(StringUtils.leftPad(String.valueOf(dbHandler.getNextVenbanId()), 9, "0"))
                                    .append("\" />");

                        }
                        xmlToSend.append("<endFiscalReceipt operator=\"1\" />");
                        xmlToSend.append('<').append("/printerFiscalReceipt").append('>');
                        break;
                    // Courtesy receipt in non-fiscal lines. RE rows and rows with a negative price
                    // are skipped.
                    case SCONTRINO_CORTESIA:
                        xmlToSend.append('<').append("printerNonFiscal").append('>');
                        xmlToSend.append("<beginNonFiscal operator=\"1\" />");
                        date = DateController.getInternationalPattern().parse(selected.getData());
                        xmlToSend.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(Utils.centerString("SCONTRINO CORTESIA", 46)).append("\" />");
                        xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("RIF. NUM. " + selected.getNumero() + " DEL " + (DateController.getInstance(mContext).getCurrentPattern()).format(date), 48)).append("\"/>");
                        xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
                        for (TreeNode tree : MobiposController.raggruppaMovimenti(rows, pv.isRaggruppaVarianti(), listino.getDecimali()).toTreeList()) {
                            VenbanRow r = (VenbanRow) tree.getValue();
                            final long productId = MobiposController.getIdProductByRowOnList(tree);
                            if (!r.getTipo().equalsIgnoreCase("RE")) {
                                if (r.getPrezzo() >= 0) {
                                    // MR rows print with a '* ' prefix and their total, without
                                    // the exclusion check that other rows go through.
                                    if (r.getTipo().equalsIgnoreCase("MR")) {
                                        xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                                                .append(String.format("%-33s", "* " + Utils.replaceChar(r.getDescrizioneProdottoEcr(), "&", "&amp;"))).append(" ")
                                                .append(String.format("%12s", Utils.decimalFormat(r.getTotale()))).append("\" />");
                                    } else if (!dbHandler.getEscludiByProductId(productId, 0)) {
                                        // Other rows print quantity padded to 5, ' X ', and the
                                        // description cut to 46 characters.
                                        xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-5s", r.getQtyToPrint())).append(" X ").append(String.format("%-46s", Utils.replaceChar(r.getDescrizioneProdottoEcr(46), "&", "&amp;"))).append("\" />");
                                    }
                                }
                            }
                        }
                        xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
                        xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
                        xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"PV-PC-CASSIERE\" />");
                        xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0')).append('-').append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')).append('-').append(String.format("%8s", cassiere.getId()).replace(' ', '0')).append("\" />");
                        xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
                        xmlToSend.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("GRAZIE E ARRIVEDERCI", 46)).append("\" />");
                        if (pc.getStampaBarcodeDocumentoCommerciale()) { // Codice a barre documento non fiscale
                            xmlToSend.append("<printBarCode operator=\"1\" position=\"80\" width=\"2\" height=\"66\" hRIPosition=\"1\" hRIFont=\"B\" codeType=\"CODE128\" code=\"{A")
                                    .append(String.format("%3s", ao.getIdPuntoVendita()).replace(' ', '0'))
                                    .append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0'))
                                    .append(StringUtils.leftPad(String.valueOf(selected.getId()), 9, "0"))
                                    .append("\" />");
                        }
                        xmlToSend.append("<endNonFiscal operator=\"1\" />");
                        xmlToSend.append('<').append("/printerNonFiscal").append('>');
                        break;
                    // Refund. RE rows are grouped by getRemoteVenbanId and their absolute totals
                    // are summed into fiscalRefund. Each group becomes one SOAP envelope: a REFUND
                    // header message from the first row, a printRecRefund per row, and a total and
                    // end after the last row.
                    case STAMPA_RESO_FISCALE:
                        Map<Long, ArrayList<VenbanRow>> items = new HashMap<>();
                        double fiscalRefund = 0;
                        for (VenbanRow r : rows.toValueList()) {
                            if (r.getTipo().equalsIgnoreCase("RE")) {
                                fiscalRefund += Math.abs(r.getTotale());
                                ArrayList<VenbanRow> rList = items.containsKey(r.getRemoteVenbanId()) ? items.get(r.getRemoteVenbanId()) : new ArrayList<>();
                                rList.add(r);
                                items.put(r.getRemoteVenbanId(), rList);
                            }
                        }
                        if (fiscalRefund > 0 && !items.isEmpty()) {
                            // The reply to the last receipt sent is the reply of the whole print.
                            EpsonFP81IIReplyPacketData refundReply = null;
                            JSONArray ids = new JSONArray();
                            for (Map.Entry<Long, ArrayList<VenbanRow>> entry : items.entrySet()) {
                                long tempId = 0;
                                int rowId = 1;
                                for (VenbanRow vr : entry.getValue()) {
                                    if (tempId != entry.getKey() || (entry.getKey() == 0)) {
                                        xmlToSend = new StringBuilder();
                                        xmlToSend.append('<').append('?').append("xml version=\"1.0\" encoding=\"utf-8\"").append('?').append('>');
                                        xmlToSend.append('<').append("s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"").append('>');
                                        xmlToSend.append('<').append("s:Body").append('>');
                                        xmlToSend.append('<').append("printerFiscalReceipt").append('>');
                                        // Same header rule as the RCH refund, using SF20Date. In
                                        // the full reference, Z closure and number are left-padded
                                        // to 4 digits; for example closure 12 and number 7 give
                                        // 'REFUND 0012 0007'.
                                        if (!vr.getMatricolaReso().equalsIgnoreCase(ManualRefund.TIPO_RESO.DOCUMENTO_COMMERCIALE.toString()) && vr.getMatricolaReso().trim().length() != 11 && pc.isXml70()) {
                                            if (vr.getMatricolaReso().equalsIgnoreCase(ManualRefund.TIPO_RESO.ND.toString()))
                                                xmlToSend.append("<printRecMessage  operator=\"1\" messageType=\"4\" message=\"REFUND 0000 0000 ").append(DateController.SF20Date(vr.getDateReso())).append(" ND \" font=\"1\" index=\"1\" />");
                                            if (vr.getMatricolaReso().equalsIgnoreCase(ManualRefund.TIPO_RESO.POS.toString()))
                                                xmlToSend.append("<printRecMessage  operator=\"1\" messageType=\"4\" message=\"REFUND 0000 0000 ").append(DateController.SF20Date(vr.getDateReso())).append(" POS \" font=\"1\" index=\"1\" />");
                                            if (vr.getMatricolaReso().equalsIgnoreCase(ManualRefund.TIPO_RESO.VUOTI.toString()))
                                                xmlToSend.append("<printRecMessage  operator=\"1\" messageType=\"4\" message=\"REFUND 0000 0000 ").append(DateController.SF20Date(vr.getDateReso())).append(" VR \" font=\"1\" index=\"1\" />");
                                        } else {
                                            String info = "<printRecMessage  operator=\"1\" messageType=\"4\" message=\"REFUND " + (StringUtils.leftPad(String.valueOf(vr.getzClosureReso()), 4, "0")) + " " + (StringUtils.leftPad(String.valueOf(vr.getNumeroReso()), 4, "0")) + " " + DateController.SF20Date(vr.getDateReso()) + " " + vr.getMatricolaReso() + "\" font=\"1\" index=\"1\" />";
                                            // For a sale already fiscally printed, a fixed string
                                            // replaces the matricola.
                                            if (selected.getFiscaleStampato())
                                                info = "<printRecMessage  operator=\"1\" messageType=\"4\" message=\"REFUND " + (StringUtils.leftPad(String.valueOf(vr.getzClosureReso()), 4, "0")) + " " + (StringUtils.leftPad(String.valueOf(vr.getNumeroReso()), 4, "0")) + " " + DateController.SF20Date(vr.getDateReso()) + " 99MEX999999 \" font=\"1\" index=\"1\" />";
                                            xmlToSend.append(info);
                                        }
                                    }
                                    // The department comes from the row's VAT rate, and the
                                    // description is cut to 30 characters.
                                    AliquotaIva a = dbHandler.getAliquotaIvaById(vr.getIdIva());
                                    xmlToSend.append("<printRecRefund  operator=\"1\" description=\"").append(vr.getDescrizioneProdottoEcr(30)).append("\" quantity=\"").append(Math.abs(vr.getQty())).append("\" unitPrice=\"").append(Math.abs(vr.getPrezzo())).append("\" department=\"").append(a.getReparto()).append("\" justification=\"1\" />");
                                    tempId = entry.getKey();
                                    if (tempId != entry.getKey() || (tempId == entry.getKey() && rowId == entry.getValue().size())) {
                                        xmlToSend.append("<printRecTotal operator=\"1\" />");
                                        xmlToSend.append("<endFiscalReceipt operator=\"1\" />");
                                        xmlToSend.append('<').append("/printerFiscalReceipt").append('>');
                                        xmlToSend.append("</s:Body>");
                                        xmlToSend.append("</s:Envelope>");
                                        refundReply = epsonPrinter.sendBody(xmlToSend.toString());
                                    }
                                    // Rows with no remote row id are marked refunded locally
                                    // through setRefundVenbanRows.
                                    if (vr.getRemoteVenbanRowId() != 0)
                                        ids.put(vr.getRemoteVenbanRowId());
                                    else
                                        dbHandler.setRefundVenbanRows(vr);
                                    rowId++;
                                }
                            }
                            // Every receipt has been closed and sent, so nothing is sent again
                            // after the switch.
                            return refundReply;
                        }
                        break;
                }
                // Common tail for every operation except a refund with RE rows: the envelope is
                // closed and sent once.
                xmlToSend.append("</s:Body>").append("</s:Envelope>");
                EpsonFP81IIReplyPacketData reply = epsonPrinter.sendBody(xmlToSend.toString());
                if (reply.isSuccess()) {
                    // A successful fiscal receipt with a positive operation number takes that
                    // number and is marked printed.
                    if (operation == STAMPA_SCONTRINO_FISCALE && reply.getNumeroOperazione() > 0) {
                        selected.setNumero(reply.getNumeroOperazione());
                        selected.setFiscaleStampato(true);
                    }
                }
                return reply;
            } catch (Exception e) {
                // Errors are logged with the stack trace and the task returns null.
                MainLogger.getInstance(MovimentiVenbanActivity.this).writeLog("ERROR - PRINT EPSON FP81II - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            }
            return null;
        }

        /**
         * Success needs isSuccess() and status 2. Only then are codes 4 and 5 written back as in
         * the RCH task, and the method returns before the error mapping.
         */
        @Override
        public void onPostExecute(EpsonFP81IIReplyPacketData reply){
            if (pd.isShowing()) {
                pd.dismiss();
            }
            // A null reply shows a generic error; the invoice is still saved after it.
            if (reply == null) {
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.generic_error);
            }
            if(operation == STAMPA_FATTURA)
                salvaFattura(this.itemInvoicePrintable);
            if(reply != null) {
                if (reply.isSuccess() && reply.getStatus() == 2) {
                    if(this.operation == STAMPA_SCONTRINO_FISCALE || this.operation == STAMPA_RESO_FISCALE){
                        Venban venban = myCustomAdapter.getSelect();
                        venban.setFiscaleStampato(true);
                        if(this.isFiscalReprint)
                            riscriviVenban(venban, this.operation, venban.getNumero(), venban.getData());
                        else
                            dbHandler.updateVenbanById(venban);
                        //Modifico tutti i PR all'acconto
                        if(venban.getTipoMovimento().equalsIgnoreCase("PR")){
                            venban.setTipoMovimento("SC");
                            venban.setPaga1(venban.getPaga10()+venban.getPaga1());
                            venban.setPaga10(0.0);
                            dbHandler.updateVenbanPRById(venban);
                        }
                        new LoadMovimentiWorker(mContext, true, filterItemMovimentiCassa).execute();
                    }
                    return;
                }
                // map the printer reply code to an error group
                int errorCode;
                // Reply codes use underscores here. The resulting numbers map to four messages: 0
                // to 5 a command-send error, 6 to 8 a connection check, 9 the p_09 message, and
                // anything else the protocol-error title with p_09.
                switch (reply.getCode()) {
                    case "NO_DATA":
                        errorCode = 0;
                        break;
                    case "NO_RAM":
                        errorCode = 1;
                        break;
                    case "PARSER_ERROR":
                        errorCode = 2;
                        break;
                    case "CONFIGURATION_FILE_ERROR":
                        errorCode = 3;
                        break;
                    case "INCOMPLETE_FILE":
                        errorCode = 4;
                        break;
                    case "INVALID_XML_COMMAND":
                        errorCode = 5;
                        break;
                    case "LAN_ERROR":
                        errorCode = 6;
                        break;
                    case "LAN_TIME_OUT":
                        errorCode = 7;
                        break;
                    case "FP_NO_ANSWER":
                        errorCode = 8;
                        break;
                    case "EPTR_REC_EMPTY":
                        errorCode = 9;
                        break;
                    case "PRINTER_ERROR":
                        errorCode = 10;
                        break;
                    case "PRINTER ERROR":
                        errorCode = 11;
                        break;
                    default:
                        errorCode = -1;
                        break;
                }
                switch (errorCode) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.errorSendFiscalCommand);
                        break;
                    case 6:
                    case 7:
                    case 8:
                        MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.checkConnectionFiscal);
                        break;
                    case 9:
                        MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.p_09);
                        break;
                    default:
                        MessageController.generateMessage(mContext, DialogType.ERROR, R.string.errorFiscalProtocol, R.string.p_09);
                        break;
                }
            }
        }
}

    /**
     * Print task for the AXONSF20, AXONSERVICE and AXONDCRFISCAL models. Fiscal and digital
     * receipts and refunds are written command by command through the SF20Printer instance;
     * copies, courtesy receipts and invoices go to SF20Printer methods. venban, oldNumero, oldData
     * and numeroOperazione are filled in doInBackground and read in onPostExecute.
     */
    private class StampaAxonHydraSocketProtocol extends AsyncTask<Void, Integer, AxonMicrelecReplyPacketData> {
        private final Context mContext;
        private final int operation;
        private String oldData;
        private int oldNumero;
        private int numeroOperazione;
        private Venban venban;
        private CustomProgressDialog pd;
        private final boolean fiscalReprint;
        private final ItemInvoicePrintable itemInvoicePrintable;
        private final ItemDigitalVenban itemDigitalVenban;

        /**
         * Paper constructor: no digital-receipt item.
         */
        public StampaAxonHydraSocketProtocol (Context context, int operation, ItemInvoicePrintable itemInvoicePrintable, boolean fiscalReprint){
            this(context, operation, itemInvoicePrintable, null, fiscalReprint);
        }

        /**
         * The full constructor starts numeroOperazione at 0, so onPostExecute keeps the sale
         * number unless a print reads a new one.
         */
        public StampaAxonHydraSocketProtocol (Context context, int operation, ItemInvoicePrintable itemInvoicePrintable, ItemDigitalVenban itemDigitalVenban, boolean fiscalReprint){
            this.mContext = context;
            this.operation = operation;
            this.numeroOperazione = 0;
            this.fiscalReprint = fiscalReprint;
            this.itemInvoicePrintable = itemInvoicePrintable;
            this.itemDigitalVenban = itemDigitalVenban;
        }
        /**
         * A progress dialog stays up until onPostExecute dismisses it.
         */
        @Override
        public void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(getResources().getString(R.string.waiting));
            pd.setMessage(getResources().getString(R.string.loadingPrint));
            pd.show();
        }

        /**
         * Digital constructor with the reprint flag off.
         */
        StampaAxonHydraSocketProtocol(Context context, int operation, ItemInvoicePrintable itemInvoicePrintable, ItemDigitalVenban itemDigitalVenban) {
            this(context, operation, itemInvoicePrintable, itemDigitalVenban, false);
        }


        @Override
        public AxonMicrelecReplyPacketData doInBackground(Void... voids) {
            // The outer catch passes any Throwable on unchanged through rethrow$.
            try {
                SF20Printer sf20Printer = null;
                try {
                    venban = myCustomAdapter.getSelect();

                    double totaleTabacchiPagamento = dbHandler.getTotaleTabacchiPagamento(venban);

                    // When getNoEscludiFiscale is false for the sale, the task returns a reply
                    // built from (0, null) before contacting the printer.
                    if (!dbHandler.getNoEscludiFiscale(venban.getId()))
                        return new AxonMicrelecReplyPacketData(0, null);

                    String tipo;
                    TreeNode venbanRows = dbHandler.getVenbanRowsBy(venban.getId(), 0L, false);

                    Listino listino = dbHandler.getLastListinoByVenban(venban.getId());
                    switch (operation) {
                        case STAMPA_FATTURA:
                            // Invoices use printerFattura; copies and courtesy receipts use
                            // printerEcr.
                            return new SF20Printer(mContext, printerFattura).stampaFattura(itemInvoicePrintable, venban, cassiere, false);
                        case RISTAMPA_SCONTRINO:
                            return new SF20Printer(mContext, printerEcr).stampaCopiaScontrinoNonFiscale(venban, venbanRows);
                        case SCONTRINO_CORTESIA:
                            return new SF20Printer(mContext, printerEcr).stampaScontrinoCortesia(venbanRows, venban, cassiere);
                        case STAMPA_SCONTRINO_FISCALE:
                        case STAMPA_SCONTRINO_DIGITALE:
                            sf20Printer = new SF20Printer(mContext, printerEcr);
                            tipo = "MF";
                            sf20Printer.instanceAxon();

                            // The status reply is split on '/'. When its fourth field is 1 the
                            // printer is handled as RT, otherwise as MF.
                            String stato = sf20Printer.getInstance().writeCommand(",/10").getReceivedString();
                            if (Integer.parseInt(stato.split("/")[3]) == 1)
                                tipo = "RT";

                            // AVVIO IL QUEUING
                            sf20Printer.getInstance().startQueuing();
                            // AVVIO LO SCONTRINO
                            sf20Printer.getInstance().writeCommand("W/");

                            // For a digital receipt with an email, the next digital-receipt number
                            // for this printer's address is sent and stored as the item's unique
                            // id.
                            if (operation == STAMPA_SCONTRINO_DIGITALE && itemDigitalVenban != null && !itemDigitalVenban.getEmail().isEmpty()) {
                                sf20Printer.getInstance().writeCommand("I/" + ItemFiscaleStampa.digitalScIncrementa(mContext, printerEcr.getIp()) + "/0/");
                                itemDigitalVenban.setUniqueId(ItemFiscaleStampa.digitalScIncrementa(mContext, printerEcr.getIp()));
                            }

                            sf20Printer.getInstance().writeCommand(">///");
                            // A non-empty customer code is sent upper-cased.
                            if (!StringUtils.isEmpty(venban.getScontrinoParlante())) {
                                sf20Printer.getInstance().writeCommand("I/" + venban.getScontrinoParlante().toUpperCase(Locale.getDefault()) + "/0");
                            }

                            double totaleClasse0 = 0.0;
                            double totaleClasse1 = 0.0;
                            double totaleRt = 0.0;
                            // Rows are grouped with the whole price list; excluded products are
                            // skipped.
                            Iterator<TreeNode> rowsToPrint = MobiposController.raggruppaMovimenti(venbanRows, pv.isRaggruppaVarianti(), listino).toTreeList().iterator();
                            while (rowsToPrint.hasNext()) {
                                TreeNode treeNode = rowsToPrint.next();
                                VenbanRow venbanRow = (VenbanRow) treeNode.getValue();

                                long id = MobiposController.getIdProductByRowOnList(treeNode);
                                if (dbHandler.getEscludiByProductId(id, 0))
                                    continue;

                                // RE rows are summed into totaleRt on an RT printer; otherwise
                                // each is sent with its absolute quantity, price and VAT
                                // department.
                                if (venbanRow.getTipo().equalsIgnoreCase("RE")) {
                                    if (tipo.equalsIgnoreCase("RT")) {
                                        totaleRt += Math.abs(venbanRow.getTotale());
                                        continue;
                                    }

                                    AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById(venbanRow.getIdIva());
                                    sf20Printer.getInstance().writeCommand("3/R/" + venbanRow.getDescrizioneProdottoEcr(30) + "//" + Math.abs(venbanRow.getQty()) + "/" + Math.abs(venbanRow.getPrezzo()) + "/" + aliquotaIva.getReparto() + "//");
                                } else {
                                    // Rows with a non-negative price add their total to
                                    // totaleClasse0 or totaleClasse1 by VAT classification, except
                                    // discount rows, and are then sent as items.
                                    if (venbanRow.getPrezzo() >= 0) {
                                        AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById(venbanRow.getIdIva());

                                        if (aliquotaIva.getClassificazione() == 1 && !venbanRow.isDiscountRow(true))
                                            totaleClasse1 += venbanRow.getTotale();

                                        if (aliquotaIva.getClassificazione() == 0 && !venbanRow.isDiscountRow(true))
                                            totaleClasse0 += venbanRow.getTotale();

                                        String command;
                                        // MG rows use a '4/' command with the description cut to
                                        // 20 characters. MR rows send quantity 1 at their total,
                                        // with the extra receipt description.
                                        if (venbanRow.getTipo().equalsIgnoreCase("MG")) {
                                            command = "4/" + venbanRow.getTotale() + "/" + venbanRow.getDescrizioneProdottoEcr(20) + "//" + 1 + "/" + 1 + "/" + 1;
                                        } else if (venbanRow.getTipo().equalsIgnoreCase("MR")) {
                                            String descAtt = Utils.substring(dbHandler.getDescrizioneScontrinoAggiuntivaBy(venbanRow), 30);
                                            command = "3/S/" + venbanRow.getDescrizioneProdottoEcr(30) + "/" + descAtt + "/" + 1 + "/" + venbanRow.getTotale() + "/" + aliquotaIva.getReparto() + "//";
                                        } else if (pc.getCodiciBilancia() != 0) {
                                            Prodotto prodotto = dbHandler.getProductById(id, pv.getCountryId(), venbanRow.getIdListino());
                                            if (prodotto != null) {
                                                if (prodotto.getaPeso()) {
                                                    sf20Printer.getInstance().printNonFiscalLine(venbanRow.getDescrizioneProdottoEcr(), false, false, false, false);
                                                    String tara = venbanRow.getTara() > 0 ? "Tara " + Utils.replaceChar(String.format("%.3f", venbanRow.getTara()), ".", DigitUtils.getDecimalSeparator()) + " kg " : "";
                                                    String testo = tara + "Netto " + Utils.replaceChar(String.format("%.3f", venbanRow.getQty()), ".", DigitUtils.getDecimalSeparator()) + " kg";
                                                    // For weighed rows with a discount, the amount is
                                                    // qtyFixFiscal × rowPrezzoFixFiscal rounded half up;
                                                    // without one it is the row total.
                                                    if (venbanRow.getSconto() != 0f) {
                                                        command = "3/S/" + Utils.substring(String.format("%.3f", venbanRow.getQty()) + " kg x " + String.format("%.2f", venbanRow.getPrezzo()), 30) + " /" + testo + "/" + 1 + "/" + Precision.round(venbanRow.getQtyFixFiscal() * venbanRow.getRowPrezzoFixFiscal(listino.getDecimali()), 2, BigDecimal.ROUND_HALF_UP) + "/" + aliquotaIva.getReparto() + "//";
                                                    } else {
                                                        command = "3/S/" + Utils.substring(String.format("%.3f", venbanRow.getQty()) + " kg x " + String.format("%.2f", venbanRow.getPrezzo()), 30) + " /" + testo + "/" + 1 + "/" + venbanRow.getTotale() + "/" + aliquotaIva.getReparto() + "//";
                                                    }
                                                } else {
                                                    command = "3/S/" + venbanRow.getDescrizioneProdottoEcr(30) + "/" + Utils.substring(dbHandler.getDescrizioneScontrinoAggiuntivaBy(venbanRow), 30) + "/" + venbanRow.getQtyFixFiscal() + "/" + venbanRow.getRowPrezzoFixFiscal(listino.getDecimali()) + "/" + aliquotaIva.getReparto() + "//";
                                                }
                                            } else {
                                                command = "3/S/" + venbanRow.getDescrizioneProdottoEcr(30) + "/" + Utils.substring(dbHandler.getDescrizioneScontrinoAggiuntivaBy(venbanRow), 30) + "/" + venbanRow.getQtyFixFiscal() + "/" + venbanRow.getRowPrezzoFixFiscal(listino.getDecimali()) + "/" + aliquotaIva.getReparto() + "//";
                                            }
                                        } else {
                                            command = "3/S/" + venbanRow.getDescrizioneProdottoEcr(30) + "/" + Utils.substring(dbHandler.getDescrizioneScontrinoAggiuntivaBy(venbanRow), 30) + "/" + venbanRow.getQtyFixFiscal() + "/" + venbanRow.getRowPrezzoFixFiscal(listino.getDecimali()) + "/" + aliquotaIva.getReparto() + "//";
                                        }

                                        // le maggiorazioni non hanno i campi aggiuntivi XML 7.0
                                        if (pc.isXml70() && !venbanRow.getTipo().equalsIgnoreCase("MG"))
                                            command += "///";

                                        sf20Printer.getInstance().writeCommand(command);

                                        // The discount command is sent only when sconto is not 0
                                        // and haveDifferenzaSconto() is true.
                                        if (venbanRow.getSconto() != 0f && venbanRow.haveDifferenzaSconto()) {
                                            sf20Printer.getInstance().writeCommand("4/" + venbanRow.getTotaleSconto() + "/SCONTO " + Utils.substring(String.valueOf(venbanRow.getSconto()), 5) + " %//0/0/1");
                                        }

                                    } else if (venbanRow.getPrezzo() < 0) {
                                        sf20Printer.getInstance().writeCommand("U/");
                                        sf20Printer.getInstance().writeCommand("4/" + Math.abs(venbanRow.getPrezzo()) + "/" + venbanRow.getDescrizioneProdottoEcr(20) + "//0/0/1");
                                    }
                                }
                            }

                            // Tips go out as one item in their VAT department; advances as 'U/'
                            // plus '4/' with the absolute amount.
                            for (VenbanExtraPrint mancia : dbHandler.getExtraManceByVenbanId(venban.getId())) {
                                AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById(mancia.getIdIva());
                                sf20Printer.getInstance().writeCommand("3/S/" + Utils.substring(mContext.getString(R.string.mancia), 30) + "//" + 1 + "/" + mancia.getTotale() + "/" + aliquotaIva.getReparto() + "//");
                            }

                            for (VenbanExtraPrint acconto : dbHandler.getExtraAccontoByVenbanId(venban.getId())) {
                                sf20Printer.getInstance().writeCommand("U/");
                                sf20Printer.getInstance().writeCommand("4/" + Math.abs(acconto.getTotale()) + "/" + Utils.substring(mContext.getString(R.string.acconto), 20) + "//0/0/1");
                            }

                            // The '}/' command is sent for paper receipts and for digital ones
                            // without an email. With an email, the non-fiscal block prints here,
                            // before payments, as a new document.
                            if (operation == STAMPA_SCONTRINO_FISCALE || itemDigitalVenban == null || itemDigitalVenban.getEmail().isEmpty()) {
                                sf20Printer.getInstance().writeCommand("}/");
                            }
                            if (operation == STAMPA_SCONTRINO_DIGITALE && itemDigitalVenban != null && !itemDigitalVenban.getEmail().isEmpty()) {
                                printNonFiscalInScontrino(sf20Printer, true);
                            }

                            // A PR sale sends only paga10, reduced by tabacchi when it exceeds a
                            // non-zero tabacchi. totaleRt is sent only inside that branch.
                            if (venban.getTipoMovimento().equalsIgnoreCase("PR")) {
                                if (venban.getPaga10() != 0) {
                                    if (venban.getPaga10() > totaleTabacchiPagamento && totaleTabacchiPagamento != 0) {
                                        sf20Printer.getInstance().writeCommand("5/1/" + Precision.round(Utils.substract(venban.getPaga10(), totaleTabacchiPagamento), 2, BigDecimal.ROUND_HALF_UP) + "////");
                                    } else {
                                        sf20Printer.getInstance().writeCommand("5/1/" + venban.getPaga10() + "////");
                                    }
                                    if (totaleRt > 0) {
                                        sf20Printer.getInstance().writeCommand("5/9/" + Precision.round(totaleRt, 2, BigDecimal.ROUND_HALF_UP) + "////");
                                    }
                                }
                            } else {
                                // stopContanti plays the role of isPart: only the first payment
                                // larger than a non-zero tabacchi has it taken off.
                                boolean stopContanti = false;
                                if (venban.getPaga2() != 0) {
                                    if (venban.getPaga2() > totaleTabacchiPagamento && totaleTabacchiPagamento != 0) {
                                        sf20Printer.getInstance().writeCommand("5/4/" + Precision.round(Utils.substract(venban.getPaga2(), totaleTabacchiPagamento), 2, BigDecimal.ROUND_HALF_UP) + "////");
                                        stopContanti = true;
                                    } else {
                                        sf20Printer.getInstance().writeCommand("5/4/" + venban.getPaga2() + "////");
                                    }
                                }

                                if (venban.getPagamentiPersonalizzati() != null) {
                                    // Only custom payments with getCorrispettivoNonRiscosso()
                                    // equal to 1 are sent in this block. Tipo 3 payments under
                                    // isXml70() send taglioMinimo with 'NR/TKT/' and the quantity,
                                    // collapsed to one unit of importo as in the FP81 task.
                                    for (VenbanPayment payment : venban.getPagamentiPersonalizzati()) if (payment.getCorrispettivoNonRiscosso() == 1) {
                                        if (payment.getImporto() > totaleTabacchiPagamento && totaleTabacchiPagamento != 0 && !stopContanti) {
                                            String comando = "5/" + payment.getCodiceEcr() + "/" + Utils.substract(payment.getImporto(), totaleTabacchiPagamento) + "////";
                                            if (pc.isXml70() && payment.getTipoPagamento() == 3) {
                                                comando = "5/" + payment.getCodiceEcr() + "/" + Precision.round(Utils.substract(payment.getTaglioMinimo(), totaleTabacchiPagamento), 2, BigDecimal.ROUND_HALF_UP) + "////" + "NR/TKT/" + payment.getQty() + "/";
                                            }
                                            sf20Printer.getInstance().writeCommand(comando);
                                            stopContanti = true;
                                        } else {
                                            String comando = "5/" + payment.getCodiceEcr() + "/" + payment.getImporto() + "////";
                                            if (pc.isXml70() && payment.getTipoPagamento() == 3) {
                                                if (Precision.round(payment.getTaglioMinimo() * payment.getQty(), 2, BigDecimal.ROUND_HALF_UP) != payment.getImporto()) {
                                                    payment.setTaglioMinimo(payment.getImporto());
                                                    payment.setQty(1);
                                                }
                                                comando = "5/" + payment.getCodiceEcr() + "/" + Precision.round(payment.getTaglioMinimo(), 2, BigDecimal.ROUND_HALF_UP) + "////" + "NR/TKT/" + payment.getQty() + "/";
                                            }
                                            sf20Printer.getInstance().writeCommand(comando);
                                        }
                                    }
                                }
                                // Without isXml70(), paga4 goes out as one '5/3/' line. With it,
                                // segueFattura sales send one '5/6/' line with 'NR/SF'; others
                                // split paga4 into class-0 '5/3/' lines with 'NR/AL' and class-1
                                // '5/5/' lines with 'NR/SE'.
                                if (venban.getPaga4() != 0) {
                                    if (venban.getPaga4() > totaleTabacchiPagamento && totaleTabacchiPagamento != 0 && !stopContanti) {
                                        if (!pc.isXml70()) {
                                            String comando = "5/3/" + Precision.round(Utils.substract(venban.getPaga4(), totaleTabacchiPagamento), 2, BigDecimal.ROUND_HALF_UP) + "////";
                                            sf20Printer.getInstance().writeCommand(comando);
                                        } else {
                                            if (!venban.isSegueFattura()) {
                                                if (totaleClasse0 > 0) {
                                                    if (totaleClasse0 > venban.getPaga4()) {
                                                        String comando = "5/3/" + Precision.round(Utils.substract(venban.getPaga4(), totaleTabacchiPagamento), 2, BigDecimal.ROUND_HALF_UP) + "////" + "NR/AL//";
                                                        sf20Printer.getInstance().writeCommand(comando);
                                                        venban.setPaga4(0.0);
                                                    } else {
                                                        String comando = "5/3/" + Precision.round(Utils.substract(totaleClasse0, totaleTabacchiPagamento), 2, BigDecimal.ROUND_HALF_UP) + "////" + "NR/AL//";
                                                        sf20Printer.getInstance().writeCommand(comando);
                                                        venban.setPaga4(Utils.substract(venban.getPaga4(), totaleClasse0));
                                                    }
                                                }
                                                if (totaleClasse1 > 0 && venban.getPaga4() > 0) {
                                                    String comando = "";
                                                    if (totaleClasse1 > venban.getPaga4()) {
                                                        comando = "5/5/" + Precision.round(Utils.substract(venban.getPaga4(), totaleTabacchiPagamento), 2, BigDecimal.ROUND_HALF_UP) + "////" + "NR/SE//";
                                                    } else {
                                                        comando = "5/5/" + Precision.round(Utils.substract(totaleClasse1, totaleTabacchiPagamento), 2, BigDecimal.ROUND_HALF_UP) + "////" + "NR/SE//";
                                                    }
                                                    sf20Printer.getInstance().writeCommand(comando);
                                                }
                                            } else {
                                                String comando = "5/6/" + Precision.round(Utils.substract(venban.getPaga4(), totaleTabacchiPagamento), 2, BigDecimal.ROUND_HALF_UP) + "////" + "NR/SF//";
                                                sf20Printer.getInstance().writeCommand(comando);
                                            }
                                        }
                                        stopContanti = true;
                                    } else {
                                        // Example, no tabacchi: paga4 100, class 0 60, class 1 50
                                        // give '5/3/60.0' with NR/AL, paga4 becomes 40, then
                                        // '5/5/40.0' with NR/SE.
                                        if (!pc.isXml70()) {
                                            String comando = "5/3/" + venban.getPaga4() + "////";
                                            sf20Printer.getInstance().writeCommand(comando);
                                        } else if (!venban.isSegueFattura()) {
                                            if (totaleClasse0 > 0) {
                                                if (totaleClasse0 > venban.getPaga4()) {
                                                    String comando = "5/3/" + Precision.round(venban.getPaga4(), 2, BigDecimal.ROUND_HALF_UP) + "////" + "NR/AL//";
                                                    sf20Printer.getInstance().writeCommand(comando);
                                                    venban.setPaga4(0.0);
                                                } else {
                                                    String comando = "5/3/" + Precision.round(totaleClasse0, 2, BigDecimal.ROUND_HALF_UP) + "////" + "NR/AL//";
                                                    sf20Printer.getInstance().writeCommand(comando);
                                                    venban.setPaga4(Utils.substract(venban.getPaga4(), totaleClasse0));
                                                }
                                            }
                                            if (totaleClasse1 > 0 && venban.getPaga4() > 0) {
                                                String comando = "";
                                                if (totaleClasse1 > venban.getPaga4()) {
                                                    comando = "5/5/" + Precision.round(venban.getPaga4(), 2, BigDecimal.ROUND_HALF_UP) + "////" + "NR/SE//";
                                                } else {
                                                    comando = "5/5/" + Precision.round(totaleClasse1, 2, BigDecimal.ROUND_HALF_UP) + "////" + "NR/SE//";
                                                }
                                                sf20Printer.getInstance().writeCommand(comando);
                                            }
                                        } else {
                                            String comando = "5/6/" + Precision.round(venban.getPaga4(), 2, BigDecimal.ROUND_HALF_UP) + "////" + "NR/SF//";
                                            sf20Printer.getInstance().writeCommand(comando);
                                        }
                                    }
                                }
                                // Cheques, then cash, follow the first-match tabacchi rule.
                                if (venban.getPaga3() != 0) {
                                    if (venban.getPaga3() > totaleTabacchiPagamento && totaleTabacchiPagamento != 0 && !stopContanti) {
                                        sf20Printer.getInstance().writeCommand("5/2/" + Precision.round(Utils.substract(venban.getPaga3(), totaleTabacchiPagamento), 2, BigDecimal.ROUND_HALF_UP) + "////");
                                        stopContanti = true;
                                    } else {
                                        sf20Printer.getInstance().writeCommand("5/2/" + venban.getPaga3() + "////");
                                    }
                                }
                                if (venban.getPaga1() != 0) {
                                    if (venban.getPaga1() > totaleTabacchiPagamento && totaleTabacchiPagamento != 0 && !stopContanti) {
                                        sf20Printer.getInstance().writeCommand("5/1/" + Precision.round(Utils.substract(venban.getPaga1(), totaleTabacchiPagamento), 2, BigDecimal.ROUND_HALF_UP) + "////");
                                        stopContanti = true;
                                    } else {
                                        sf20Printer.getInstance().writeCommand("5/1/" + venban.getPaga1() + "////");
                                    }
                                }
                                // Refund totals under RT are sent as '5/9/' with no tabacchi. With
                                // tabacchi they are sent as '5/1/' only when larger and not yet
                                // reduced.
                                if (totaleRt > 0) {
                                    if (totaleTabacchiPagamento > 0) {
                                        if (totaleRt > totaleTabacchiPagamento && totaleTabacchiPagamento != 0 && !stopContanti) {
                                            sf20Printer.getInstance().writeCommand("5/1/" + Precision.round(Utils.substract(totaleRt, totaleTabacchiPagamento), 2, BigDecimal.ROUND_HALF_UP) + "////");
                                        }
                                    } else {
                                        sf20Printer.getInstance().writeCommand("5/9/" + Precision.round(totaleRt, 2, BigDecimal.ROUND_HALF_UP) + "////");
                                    }
                                }
                                // A zero-total sale still receives one zero '5/1/' payment.
                                if (venban.getTotale() == 0.0) {
                                    sf20Printer.getInstance().writeCommand("5/1/" + venban.getTotale() + "////");
                                }
                            }

                            // Paper receipts and digital ones without an email print the
                            // non-fiscal block after payments and then send '7/1/6//'.
                            if (operation == STAMPA_SCONTRINO_FISCALE || itemDigitalVenban == null || itemDigitalVenban.getEmail().isEmpty()) {
                                printNonFiscalInScontrino(sf20Printer, false);
                                sf20Printer.getInstance().writeCommand("7/1/6//");
                            }
                            AxonMicrelecReplyPacketData packet = sf20Printer.getInstance().writeCommand("X/");

                            // Only non-service printers stop queuing and read the queue status,
                            // which then becomes the packet parsed below.
                            if (!printerEcr.isServiceAxon()) {
                                sf20Printer.getInstance().stopQueing();
                                packet = sf20Printer.getInstance().getStatusQueing();
                            }

                            // The old number and date are saved before the operation number
                            // replaces the sale number, so riscriviVenban can record them.
                            oldNumero = venban.getNumero();
                            oldData = venban.getData();

                            // The tenth '/'-separated field of the packet is the operation number;
                            // 0 leaves the sale number unchanged.
                            numeroOperazione = Integer.parseInt(packet.getReceivedString().split("/")[9]);
                            if (numeroOperazione != 0) {
                                venban.setNumero(numeroOperazione);
                            }

                            MainLogger.getInstance(MovimentiVenbanActivity.this).writeLog("AXON HYDRA - STAMPATO SCONTRINO CONTANTI Num. " + numeroOperazione + " totale € " + venban.getTotale());
                            return new AxonMicrelecReplyPacketData(0, "");
                        // Refund. RE rows are grouped by idVenban and their absolute totals summed
                        // into totaleResi. checkPrinterStatus runs once before any group is sent.
                        case STAMPA_RESO_FISCALE: {
                            sf20Printer = new SF20Printer(mContext, printerEcr);
                            sf20Printer.instanceAxon();

                            // righe di reso raggruppate per vendita di origine
                            HashMap<Long, ArrayList<VenbanRow>> resiPerVenban = new HashMap<>();
                            double totaleResi = 0.0;
                            for (Object item : venbanRows.toValueList()) {
                                VenbanRow row = (VenbanRow) item;
                                if (row.getTipo().equalsIgnoreCase("RE")) {
                                    totaleResi += Math.abs(row.getTotale());
                                    ArrayList<VenbanRow> list;
                                    if (resiPerVenban.containsKey(row.getIdVenban())) {
                                        list = resiPerVenban.get(row.getIdVenban());
                                    } else {
                                        list = new ArrayList<>();
                                    }
                                    list.add(row);
                                    resiPerVenban.put(row.getIdVenban(), list);
                                }
                            }

                            sf20Printer.getInstance().checkPrinterStatus();
                            for (Map.Entry<Long, ArrayList<VenbanRow>> entry : resiPerVenban.entrySet()) {
                                long lastIdVenban = 0L;
                                int index = 1;
                                for (VenbanRow row : entry.getValue()) {
                                    long idVenban = entry.getKey();
                                    // l'intestazione del reso si ripete solo per le vendite senza id
                                    if (lastIdVenban != idVenban || idVenban == 0L) {
                                        // The full reference (date, Z closure, number, matricola)
                                        // is used when the matricola is DOCUMENTO_COMMERCIALE, is
                                        // 11 characters long, or isXml70() is false. Otherwise ND,
                                        // POS and VUOTI each send a date-only header with their
                                        // own tag.
                                        String command;
                                        if (row.getMatricolaReso().equalsIgnoreCase(ManualRefund.TIPO_RESO.DOCUMENTO_COMMERCIALE.toString())
                                                || row.getMatricolaReso().trim().length() == 11
                                                || !pc.isXml70()) {
                                            command = "-/" + DateController.SF20Date(row.getDateReso()) + "/" + row.getzClosureReso() + "/" + row.getNumeroReso() + "/" + row.getMatricolaReso() + "/";
                                            if (venban.getFiscaleStampato()) {
                                                command = "-/" + DateController.SF20Date(row.getDateReso()) + "/" + row.getzClosureReso() + "/" + row.getNumeroReso() + "/99MEX999999/";
                                            }
                                        } else {
                                            command = row.getMatricolaReso().equalsIgnoreCase(ManualRefund.TIPO_RESO.ND.toString())
                                                    ? "-/" + DateController.SF20Date(row.getDateReso()) + "/////ND/"
                                                    : "";
                                            if (row.getMatricolaReso().equalsIgnoreCase(ManualRefund.TIPO_RESO.POS.toString())) {
                                                command = "-/" + DateController.SF20Date(row.getDateReso()) + "/////POS/";
                                            }
                                            if (row.getMatricolaReso().equalsIgnoreCase(ManualRefund.TIPO_RESO.VUOTI.toString())) {
                                                command = "-/" + DateController.SF20Date(row.getDateReso()) + "/////VR/";
                                            }
                                        }
                                        // A header error aborts the task only when
                                        // resoNoFiscalError recognises the reply; other protocol
                                        // errors are passed over and the rows are still sent.
                                        try {
                                            sf20Printer.getInstance().writeCommand(command);
                                        } catch (AxonMicrelecProtocolException e) {
                                            if (SF20Printer.resoNoFiscalError(e.getAxonMicrelecReplyPacketData().getReceivedString()))
                                                return e.getAxonMicrelecReplyPacketData();
                                        }
                                    }

                                    AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById(row.getIdIva());
                                    try {
                                        // A fractional quantity is sent as 1 at the absolute row
                                        // total. Example: qty 0.5 with total -2.00 sends quantity
                                        // 1 at 2.0, while qty -2 at 4.00 sends 2.0 at 4.0.
                                        if (row.getQty() % 1.0 != 0.0) {
                                            sf20Printer.getInstance().writeCommand("3/N/" + row.getDescrizioneProdottoEcr(48) + "//1/" + Math.abs(row.getTotale()) + "/" + aliquotaIva.getReparto() + "//");
                                        } else {
                                            sf20Printer.getInstance().writeCommand("3/N/" + row.getDescrizioneProdottoEcr(48) + "//" + Math.abs(row.getQty()) + "/" + Math.abs(row.getPrezzo()) + "/" + aliquotaIva.getReparto() + "//");
                                        }
                                    } catch (AxonMicrelecProtocolException e) {
                                        if (SF20Printer.resoNoFiscalError(e.getAxonMicrelecReplyPacketData().getReceivedString())) {
                                            cassaSpenta = true;
                                            return e.getAxonMicrelecReplyPacketData();
                                        }
                                    }

                                    lastIdVenban = entry.getKey();
                                    try {
                                        // pagamento dei resi dopo l'ultima riga del gruppo
                                        if (index == entry.getValue().size()) {
                                            // totaleResi is the sum of every RE row read above.
                                            // Example: rows of -3.00 and -2.50 send 5.5.
                                            sf20Printer.getInstance().writeCommand("5/1/" + Precision.round(totaleResi, 2, BigDecimal.ROUND_HALF_UP) + "////");
                                        }
                                    } catch (AxonMicrelecProtocolException e) {
                                        if (SF20Printer.resoNoFiscalError(e.getAxonMicrelecReplyPacketData().getReceivedString())) {
                                            cassaSpenta = true;
                                            return e.getAxonMicrelecReplyPacketData();
                                        }
                                    }

                                    // Each row is marked refunded after its commands were written.
                                    dbHandler.setRefundVenbanRows(row);
                                    index++;
                                }
                            }
                            return new AxonMicrelecReplyPacketData(0, "");
                        }
                        default:
                            break;
                    }
                } catch (AxonMicrelecProtocolException e) {
                    // A protocol error sets cassaSpenta and returns the printer's reply so
                    // onPostExecute can show its status; any other error is logged and returns a
                    // fixed error status.
                    cassaSpenta = true;
                    return e.getAxonMicrelecReplyPacketData();
                } catch (Exception e) {
                    cassaSpenta = true;
                    MainLogger.getInstance(MovimentiVenbanActivity.this).writeLog("ERROR STAMPA AXON HYDRA MOVIMENTI ACTIVITY - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
                    return new AxonMicrelecReplyPacketData(-55003, null);
                } finally {
                    // The printer connection is closed whenever an SF20Printer was created, even
                    // after an early return.
                    if (sf20Printer != null)
                        sf20Printer.getInstance().disconnect();
                }
                // Operation codes not handled in the switch end here.
                return new AxonMicrelecReplyPacketData(0, null);
            } catch (Throwable thrown) {
                throw rethrow$(thrown);
            }
        }

        /**
         * Order matters: the invoice is saved first, a non-zero status only shows an error, and
         * only codes 4, 5 and 6 update the stored sale.
         */
        @Override
        public void onPostExecute(AxonMicrelecReplyPacketData result) {
            if (pd.isShowing())
                pd.dismiss();
            if (operation == STAMPA_FATTURA)
                salvaFattura(itemInvoicePrintable);
            if (result.getStatus() != 0) {
                MessageController.generateMessage(mContext, DialogType.ERROR, getResources().getString(R.string.warning), AxonMicrelecReplyPacketData.getErrors(result.getStatus()));
                return;
            }
            if (operation != STAMPA_SCONTRINO_FISCALE && operation != STAMPA_RESO_FISCALE && operation != STAMPA_SCONTRINO_DIGITALE)
                return;

            // The operation number read in doInBackground becomes the sale number when it is
            // non-zero.
            if (numeroOperazione != 0)
                venban.setNumero(numeroOperazione);

            venban.setFiscaleStampato(true);
            // riscriviVenban receives the number and date saved before printing, not the new ones.
            if (fiscalReprint)
                riscriviVenban(venban, operation, oldNumero, oldData);
            else
                dbHandler.updateVenbanById(venban);

            // A printed PR sale becomes SC and its paga10 is moved into paga1.
            if (venban.getTipoMovimento().equalsIgnoreCase("PR")) {
                venban.setTipoMovimento("SC");
                venban.setPaga1(venban.getPaga10() + venban.getPaga1());
                venban.setPaga10(0d);
                dbHandler.updateVenbanPRById(venban);
            }

            // For a digital receipt, the record is saved, the last digital number for this
            // printer's address is advanced by one, and the email is sent; the list reloads after
            // its message.
            if (itemDigitalVenban != null && !itemDigitalVenban.getEmail().isEmpty()) {
                dbHandler.saveDigitalVenban(itemDigitalVenban.getEmail(), venban.getId(), itemDigitalVenban.getUniqueId());
                ItemFiscaleStampa.setValueDigitalSc(mContext, ItemFiscaleStampa.getLastNumberDigitalSc(mContext, printerEcr.getIp()) + 1, printerEcr.getIp());
                MailerController.sendScontrinoDigitale(mContext, printerEcr, true, false, itemDigitalVenban, (status, message) -> {
                    MessageController.generateMessage(mContext, status >= 0 ? DialogType.SUCCESS : DialogType.ERROR, message, view -> {
                        new LoadMovimentiWorker(mContext, true, filterItemMovimentiCassa).execute();
                    });
                });
            } else
                new LoadMovimentiWorker(mContext, true, filterItemMovimentiCassa).execute();
        }

        /**
         * Prints the non-fiscal footer inside the receipt. With newDoc true a break line starts a
         * new document first. It prints the store, till and cashier, the ticket number when
         * getStampaNumeroTicket() is set, customer data when associated and found, and the
         * barcode.
         */
        private void printNonFiscalInScontrino(SF20Printer sf20Printer, boolean newDoc) throws AxonMicrelecProtocolException, IOException, InterruptedException {
            if (newDoc)
                sf20Printer.getInstance().printNonFiscalBreakLine();
            sf20Printer.stampaFilialeTermCassiere(ao.getIdPuntoVendita(), ao.getIdPuntoCassa(), cassiere.getId());
            if (venban.getNumeroTicket() != 0 && pc.getStampaNumeroTicket()) {
                sf20Printer.getInstance().printNonFiscalEmptyLine();
                sf20Printer.getInstance().printNonFiscalLine("* TICKET NUMERO : " + venban.getNumeroTicket() + " *", false, true, false, false);
                sf20Printer.getInstance().printNonFiscalEmptyLine();
            }

            if (pc.getStampaAssociaCliente() && venban.getIdCliente() != 0) {
                Cliente c = dbHandler.getClienteById(venban.getIdCliente());
                if (c != null)
                    sf20Printer.stampaDatiClientiNonFiscale(c);
            }

            if (pc.getStampaBarcodeDocumentoCommerciale()) {
                // Barcode value of 3 + 4 + 9 digits built from the next sale id; the command
                // carries its length first. Example: store 7, till 12, next id 345 give length 16
                // and 0070012000000345.
                String puntoCassa = String.format("%3s", ao.getIdPuntoVendita()).replace(' ', '0') + String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0') + StringUtils.leftPad(String.valueOf(dbHandler.getNextVenbanId()), 9, "0");
                sf20Printer.getInstance().writeCommand("[/60/2/2/73/" + puntoCassa.length() + "/" + puntoCassa + "/");
            }
        }
}

    /**
     * Loads one page of sales into the shared list with the given filter, using the current list
     * size as offset.
     */
    private class LoadMovimentiWorker extends AsyncTask< Void, Boolean, Boolean > {

        private CustomProgressDialog pd;
        private final Context mContext;
        private final FilterItemMovimentiCassa filterItemMovimentiCassa;

        private ArrayList< Venban > venban;

        /**
         * clear=true empties the list first, so the load starts from offset 0. mFirstLoader is set
         * to true here to stop scroll paging while the load runs.
         */
        public LoadMovimentiWorker(Context mContext, boolean clear, FilterItemMovimentiCassa filterItemMovimentiCassa) {
            if (clear)
                venbans.clear();
            this.mContext = mContext;
            this.filterItemMovimentiCassa = filterItemMovimentiCassa;
            mFirstLoader = true;
        }

        /**
         * Shows both the swipe spinner and a progress dialog until onPostExecute.
         */
        @Override
        protected void onPreExecute() {
            swipeRefreshLayout.setRefreshing(true);
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(getResources().getString(R.string.waiting));
            pd.setMessage(R.string.loading);
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The page is appended to the shared list, and the result tells whether the whole
            // list, not this page, holds any sale.
            venban = dbHandler.getAllVenbans(venbans.size(), filterItemMovimentiCassa, false);
            venbans.addAll(venban);
            return venbans != null && !venbans.isEmpty();
        }

        /**
         * Dismissal errors are only printed, so the list update still runs.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (pd.isShowing()) pd.dismiss();
                swipeRefreshLayout.setRefreshing(false);
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
            if (result) {
                // mFirstLoader becomes true when this page came back empty, which stops further
                // scroll paging until a reload. An empty list shows the ftr25 message.
                mFirstLoader = venban.isEmpty();
                myCustomAdapter.notifyDataSetChanged();
            } else
                MessageController.generateMessage(mContext, true, R.string.ftr25);
        }
    }

    /**
     * Voids or deletes one sale. It may first void the fiscal document on the printer, then
     * changes the sale locally when it was never synced, or remotely and then locally when it was.
     */
    private class EliminaDocumentoGestionaleWorker extends AsyncTask< Void, Object, Object > {
        private CustomProgressDialog pd;
        private final Context context;
        private final Venban venban;

        /**
         * The worker keeps the sale it was created with, while onPostExecute removes the adapter's
         * current selection.
         */
        public EliminaDocumentoGestionaleWorker(Context context, Venban venban) {
            this.context = context;
            this.venban = venban;
        }

        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(context);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.deleteDocumentoLoading);
            pd.show();
        }

        /**
         * An Axon reply comes only from a protocol exception: a non-zero status shows its errors,
         * zero removes the sale. Integer codes: 200 removes it, 408 asks to check connectivity,
         * anything else shows a generic error.
         */
        @Override
        public void onPostExecute(Object resp) {
            if (pd.isShowing())
                pd.dismiss();
            if (resp instanceof AxonMicrelecReplyPacketData) {
                AxonMicrelecReplyPacketData result = (AxonMicrelecReplyPacketData) resp;
                if (result.getStatus() != 0) {
                    MessageController.generateMessage(context, DialogType.ERROR, MovimentiVenbanActivity.this.getString(R.string.warning),
                            AxonMicrelecReplyPacketData.getErrors(result.getStatus()));
                } else {
                    venbans.remove(myCustomAdapter.getSelect());
                    myCustomAdapter.notifyDataSetChanged();
                }
            } else if (resp instanceof EpsonFP81IIReplyPacketData) {
                EpsonFP81IIReplyPacketData result = (EpsonFP81IIReplyPacketData) resp;
                // Success needs isSuccess() and status 2; failure codes here are matched with
                // spaces.
                if (result.isSuccess() && result.getStatus() == 2) {
                    venbans.remove(myCustomAdapter.getSelect());
                    myCustomAdapter.notifyDataSetChanged();
                } else {
                    switch (result.getCode()) {
                        case "PARSER ERROR":
                        case "NO DATA":
                        case "CONFIGURATION FILE ERROR":
                        case "NO RAM":
                        case "INCOMPLETE FILE":
                        case "INVALID XML COMMAND": {
                            MessageController.generateMessage(context, DialogType.ERROR, R.string.warning, R.string.errorSendFiscalCommand);
                            break;
                        }
                        case "PRINTER ERROR": {
                            MessageController.generateMessage(context, DialogType.ERROR, R.string.warning, R.string.errorFiscalProtocol);
                            break;
                        }
                        case "FP NO ANSWER":
                        case "LAN TIME OUT":
                        case "LAN ERROR": {
                            MessageController.generateMessage(context, DialogType.ERROR, R.string.warning, R.string.checkConnectionFiscal);
                            break;
                        }
                        case "EPTR REC EMPTY": {
                            MessageController.generateMessage(context, DialogType.ERROR, R.string.warning, R.string.p_09);
                            break;
                        }
                    }
                }
            } else if (resp instanceof Integer) {
                switch ((Integer) resp) {
                    case 200:
                        venbans.remove(myCustomAdapter.getSelect());
                        break;
                    case 408:
                        MessageController.generateMessage(context, DialogType.ERROR, R.string.warning, R.string.connectivity_check);
                        break;
                    default:
                        MessageController.generateMessage(context, DialogType.ERROR, R.string.warning, R.string.generic_error);
                        break;
                }
                myCustomAdapter.notifyDataSetChanged();
            }
        }

        /**
         * SneakyThrows lets checked exceptions from the printer calls leave without a throws
         * clause; most are caught below.
         */
        @SneakyThrows
        @Override
        public Object doInBackground(Void... params) {
            Object response;
            SF20Printer sf20Printer = null;
            try {
                // A synced sale with no internet returns 500 before anything else runs.
                if (venban.getSync() && (venban.getSync() && !Utils.internetAvailability())) {
                    return 500;
                }

                // Level 1 on a fiscally printed SC sale first voids the fiscal document on the
                // PuntoCassa ECR model. A failed FP81 or RCHPRINTF void returns 500; an Axon
                // failure arrives as AxonMicrelecProtocolException.
                if (cassiere.getEliminaMovimenti() == 1 && venban.getFiscaleStampato() && venban.getTipoMovimento().equalsIgnoreCase("SC")) {
                    ModelloEcr modelloEcr = ModelloEcr.getModelloByID(pc.getIdModelloEcr());
                    MainLogger.getInstance(context).writeLog(cassiere, "Emissione Documento Annullo Fiscale del " + venban.getData() + " numero " + venban.getNumero() + " di euro " + venban.getTotale());
                    switch (modelloEcr) {
                        case EPSONFP81:
                            EpsonFP81IIReplyPacketData epsonFP81IIReplyPacketData = EpsonFP81IIPrinter.getInstance(pc.getIpAddress(), context).voidFiscalDocument(context, venban);
                            if (!epsonFP81IIReplyPacketData.isSuccess())
                                return 500;
                            break;
                        case AXONDCRFISCAL:
                        case AXONSERVICE:
                        case AXONSF20:
                            sf20Printer = new SF20Printer(context, modelloEcr, pc.getIpAddress());
                            sf20Printer.instanceAxon();
                            sf20Printer.voidFiscalDocument(venban);
                            break;
                        case RCHPRINTF:
                            if (!RCHPrinter.getInstance(pc.getIpAddress(), context).voidFiscalDocument(venban)) {
                                return 500;
                            }
                            break;
                        default:
                            break;
                    }
                }

                // A sale never synced is changed only locally: level 2 or above deletes it;
                // otherwise it becomes type AN with today's void date.
                if (!venban.getSync()) {
                    MainLogger.getInstance(context).writeLog(cassiere, (cassiere.getEliminaMovimenti() == 2 ? "Eliminato Movimento in locale " : "Contrassegnato come AN movimento in locale ") + "- Documento del " + venban.getData() + " numero " + venban.getNumero() + " di euro " + venban.getTotale());
                    if (cassiere.getEliminaMovimenti() > 1) {
                        dbHandler.deleteVenbanById(venban, MovimentiVenbanActivity.class.getSimpleName(), cassiere);
                        return 200;
                    }
                    venban.setTipoMovimento("AN");
                    venban.setFiscalVoidDate(DateController.internToday());
                    dbHandler.updateVenbanById(venban);
                    return 200;
                }

                // A synced sale needs the remote venbanVoid call, which receives the warehouse
                // flag and the delete level. A non-200 code is returned as it is.
                if (!Utils.internetAvailability())
                    return 408;
                HttpResponse result = new MobiAPIController(ao.getWSEndpoint(), ao.getDbName()).venbanVoid(venban, ao.isModuloMagazzino() ? 1 : 0, cassiere.getEliminaMovimenti());
                if (result.getHttpCode() == 200) {
                    if (cassiere.getEliminaMovimenti() == 2)
                        MainLogger.getInstance(context).writeLog(cassiere, "Eliminato movimento in remoto - Documento del " + venban.getData() + " numero " + venban.getNumero() + " di euro " + venban.getTotale());
                    if (cassiere.getEliminaMovimenti() > 1) {
                        MainLogger.getInstance(context).writeLog(cassiere, "Eliminato Movimento in locale - Documento del " + venban.getData() + " numero " + venban.getNumero() + " di euro " + venban.getTotale());
                        // After a remote success, level 2 or above deletes the sale locally,
                        // passing false as the last argument only at level 3. Lower levels mark it
                        // AN with today's void date.
                        dbHandler.deleteVenbanById(venban, MovimentiVenbanActivity.class.getSimpleName(), cassiere, cassiere.getEliminaMovimenti() != 3);
                        return 200;
                    }
                    MainLogger.getInstance(context).writeLog(cassiere, "Contrassegnato come AN movimento in remoto - Documento del " + venban.getData() + " numero " + venban.getNumero() + " di euro " + venban.getTotale());
                    venban.setFiscalVoidDate(DateController.internToday());
                    venban.setTipoMovimento("AN");
                    dbHandler.updateVenbanById(venban);
                    return 200;
                } else {
                    return result.getHttpCode();
                }
            } catch (AxonMicrelecProtocolException e) {
                // Protocol errors return the printer's reply and other errors return 500; the
                // printer connection is closed in every case.
                response = e.getAxonMicrelecReplyPacketData();
            } catch (Exception e) {
                e.printStackTrace();
                response = 500;
            } finally {
                if (sf20Printer != null)
                    sf20Printer.getInstance().disconnect();
            }
            return response;
        }
    }
}
