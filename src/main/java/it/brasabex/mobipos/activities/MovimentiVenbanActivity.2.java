package it.brasabex.mobipos.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.venbans.MovimentiVenbansAdapter;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.MovimentiOnlineDialog;
import it.brasabex.mobipos.dialogs.MovimentiVenbanFilterDialog;
import it.brasabex.mobipos.dialogs.MovimentoDettagliDialog;
import it.brasabex.mobipos.dialogs.RistampaMovimentoDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.Contatore;
import it.brasabex.mobipos.models.ItemDigitalVenban;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.filters.FilterItemMovimentiCassa;
import it.brasabex.mobipos.models.ftpa.Fattura;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.models.model.ModelloFattura;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;
import java.util.ArrayList;

/**
 * Lists the cash movements, opens actions for the selected one (delete, fiscal, non-fiscal and
 * courtesy reprints, invoice, details, PDF), filters the list, and pages more results when
 * scrolled to the bottom.
 */
public class MovimentiVenbanActivity extends AppCompatActivity {

    private ModelPrinter printerFattura, printerEcr;
    private DBHandler dbHandler;
    private boolean isG100;
    private MovimentiVenbansAdapter myCustomAdapter;
    private ArrayList<Venban> venbans;
    private boolean mFirstLoader = true;
    private Cassiere cassiere;
    private FilterItemMovimentiCassa filterItemMovimentiCassa;
    private PuntoCassa pc;
    private PuntoVendita pv;
    private ActivationObject ao;
    private SwipeRefreshLayout swipeRefreshLayout;
    private boolean cassaSpenta;
    private Button stampaFattura, ristampaScontrino, scontrinoCortesia, scontrinoFiscale, visPdf;
    private LinearLayout ll1;
    private TextView tavoloSala;
    private boolean comeFromGestioneSale;
    private boolean comeFromTavolo;
    private Tavolo receivedTavolo;
    private boolean usaBilanciaInLocale;
    private boolean dialogFiscalReprint;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reverse landscape is used when needToRotateWyCash() reports true; every other device
        // gets normal landscape.
        if (MobiposController.needToRotateWyCash())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(R.layout.app_bar_movimenti);

        // Keeps the display on while this screen is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.listScontrini));

        swipeRefreshLayout = findViewById(R.id.swiperefresh);

        cassiere = (Cassiere) getIntent().getSerializableExtra("SRZ_OBJ_CASSIERE");
        comeFromGestioneSale = getIntent().getBooleanExtra("COME_FROM_GESTIONE_SALE", false);
        comeFromTavolo = getIntent().getBooleanExtra("COME_FROM_TAVOLO", false);
        receivedTavolo = (Tavolo) getIntent().getSerializableExtra("SRZ_OBJ_TAVOLO");

        RecyclerView recyclerView = findViewById(R.id.listview);
        dbHandler = DBHandler.getInstance(this);
        // The logged-cashier update runs on a separate thread so the database write does not block
        // onCreate.
        new Thread(() -> dbHandler.updateWriteCassiereLogged(cassiere, null)).start();

        FloatingActionButton fab = findViewById(R.id.fab);
        FloatingActionButton fabFilter = findViewById(R.id.fabFilter);

        registerOnBack();
        ll1 = findViewById(R.id.ll);
        tavoloSala = findViewById(R.id.tavoloSala);
        ll1.setVisibility(View.GONE);

        // Empty text filters. The last value is 0 when cassiere.getAltro() is true and 1
        // otherwise.
        filterItemMovimentiCassa = new FilterItemMovimentiCassa(
                "",
                "",
                "",
                "",
                cassiere.getAltro() ? 0 : 1);

        venbans = new ArrayList<>();
        ao = MobiPOSApplication.getAo(this);
        pc = MobiPOSApplication.getPc(this);
        pv = MobiPOSApplication.getPv(this);

        // The adapter is given the same venbans list the activity holds.
        myCustomAdapter = new MovimentiVenbansAdapter(this, venbans, ao.isModuloRistorazione());
        tavoloSala.setVisibility(ao.isModuloRistorazione() ? View.VISIBLE : View.GONE);
        recyclerView.setAdapter(myCustomAdapter);

        // Both extras default to false when the caller does not pass them.
        cassaSpenta = getIntent().getBooleanExtra("CASH_REGISTER_IS_ACTIVE", false);
        usaBilanciaInLocale = getIntent().getBooleanExtra("NO_BALANCE", false);

        Button eliminaMovimento = findViewById(R.id.eliminaMovimento);
        ristampaScontrino = findViewById(R.id.ristampaScontrino);
        stampaFattura = findViewById(R.id.stampaFattura);
        scontrinoCortesia = findViewById(R.id.scontrinoCortesia);
        scontrinoFiscale = findViewById(R.id.scontrinoFiscale);
        visPdf = findViewById(R.id.visPdf);
        Button dettagliMovimento = findViewById(R.id.dettagliMovimento);

        myCustomAdapter.setHandler(v -> {
            Venban venban = myCustomAdapter.getSelect();
            // The action bar is hidden on every selection change and shown again only when a
            // movement is actually selected.
            ll1.setVisibility(View.GONE);
            if (venban != null) {
                setPrinterEcrByVenban(venban);
                // Every action button is hidden first so the buttons left over from the previous
                // selection never stay visible.
                stampaFattura.setVisibility(View.GONE);
                ristampaScontrino.setVisibility(View.GONE);
                scontrinoCortesia.setVisibility(View.GONE);
                scontrinoFiscale.setVisibility(View.GONE);
                // Print actions appear only when executePrint allows the movement and its type is
                // not "CR". The ECR receipt buttons also need a configured model other than
                // NESSUNA, plus the matching cashier permission.
                if (dbHandler.executePrint(venban) && !venban.getTipoMovimento().equalsIgnoreCase("CR")) {
                    if (!printerEcr.getModello().equals(ModelloEcr.NESSUNA)) {
                        if (cassiere.getScontrinoFiscale())
                            scontrinoFiscale.setVisibility(View.VISIBLE);
                        if (cassiere.getScontrinoNonFiscale())
                            ristampaScontrino.setVisibility(View.VISIBLE);
                        // A courtesy receipt is not offered for a movement made only of refund
                        // rows.
                        if (cassiere.getScontrinoCortesia() && !dbHandler.isVebanOnlyRefund(venban))
                            scontrinoCortesia.setVisibility(View.VISIBLE);
                    }

                    if (cassiere.getStampaFattura())
                        stampaFattura.setVisibility(venban.getInvoiced() ? View.GONE : View.VISIBLE);

                    stampaFattura.setText(R.string.fatturaDaScontrino);
                }
                visPdf.setVisibility(View.GONE);
                // The PDF button needs both a printed fiscal receipt and a stored digital receipt
                // record.
                if (venban.getFiscaleStampato())
                    if (dbHandler.haveADigitalSC(venban.getId()) != null)
                        visPdf.setVisibility(View.VISIBLE);
                ll1.setVisibility(View.VISIBLE);
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // A false canScrollVertically(1) means the list is at its bottom. The next page is
                // then loaded with reset false, so existing items are kept.
                if (!recyclerView.canScrollVertically(1)) {
                    // Paging is blocked while mFirstLoader is set, so bottom-of-list events before
                    // the first load cleared it do nothing.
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

        eliminaMovimento.setVisibility(View.GONE);
        // Delete is offered only when the point of sale has no BHF flag and the cashier's delete
        // level is above zero.
        if (!pv.getFlagBHF() && cassiere.getEliminaMovimenti() > 0)
            eliminaMovimento.setVisibility(View.VISIBLE);

        View.OnClickListener onClickListener = v -> {
            switch (v.getId()) {
                case R.id.eliminaMovimento:
                    // When selectVenban() returns true the action is refused with the ftr1
                    // message. The same guard opens every movement action below.
                    if (selectVenban()) {
                        MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.ftr1);
                        return;
                    }

                    Venban venban = myCustomAdapter.getSelect();

                    // A movement already linked to an invoice cannot be deleted. The message shows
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

                    // The warning text is built in parts: a base part, a sync part when the
                    // movement was synced (plus a warehouse part with that module), and a fiscal
                    // part.
                    StringBuilder descrizione = new StringBuilder();
                    descrizione.append(getResources().getString(R.string.deleteCommercialFiscal1));
                    if (venban.getSync()) {
                        descrizione.append(getResources().getString(R.string.deleteCommercialFiscal2));
                        if (ao.isModuloMagazzino())
                            descrizione.append(getResources().getString(R.string.deleteCommercialFiscal21));
                    }

                    // The fiscal part is added only at delete level 1, for a printed fiscal
                    // receipt whose type is not "PR". Its wording depends on whether the ECR model
                    // id resolves to a known model.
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
                    // Deletion runs only from the positive button. Cancel just closes the dialog.
                    dEliminaMovimento.setPositiveButton(R.string.yesnext, confirmView -> new EliminaDocumentoGestionaleWorker(this, venban).execute());
                    dEliminaMovimento.setNegativeButton(R.string.cancel, null);
                    dEliminaMovimento.show();
                    // Left-aligns the multi-line description built above.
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
                        if (printerEcr != null && printerEcr.isConfigured()) {
                            Venban vb = myCustomAdapter.getSelect();
                            MainLogger.getInstance(this).writeLog(cassiere, "Ristampa scontrino non fiscale " +
                                    vb.getData() + " " + vb.getNumero() + " " + vb.getTotale());
                            // Type 0 requests the non-fiscal reprint. Models not listed here print
                            // nothing.
                            switch ((ModelloEcr) printerEcr.getModello()) {
                                case KOZENPRINTER:
                                case TERMICA80:
                                case TERMICA57:
                                    new StampaEpsonTMT70II(this, 0, null).execute();
                                    break;
                                case AXONSF20:
                                case AXONSERVICE:
                                case AXONDCRFISCAL:
                                    new StampaAxonHydraSocketProtocol(this, 0, null, true).execute();
                                    break;
                                case EPSONFP81:
                                    new StampaEpsonFP81II(this, 0, null, true).execute();
                                    break;
                                case RCHPRINTF:
                                    new StampaRch(this, 0, null, true).execute();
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

                    // If the invoice counter's year string differs from the current year, the
                    // invoice is printed only after confirmation.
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
                            // Leaving the switch here skips the direct printFattura below, so the
                            // invoice prints only from the confirm button.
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
                    ArrayList<VenbanRow> rows = dbHandler.getVenbanRowsBy(venbanFiscal.getId()).toValueList();
                    // A row counts as a refund when its type equals "RE", ignoring case. Every
                    // other type counts as a sale row.
                    boolean resis = rows.stream().anyMatch(venbanRow -> venbanRow.getTipo().equalsIgnoreCase("RE"));
                    boolean nonresis = rows.stream().anyMatch(venbanRow -> !venbanRow.getTipo().equalsIgnoreCase("RE"));
                    boolean doppioc = (resis && nonresis);
                    boolean onlyReso = !nonresis;

                    // Routes by row types. Example: rows VE and RE give resis and nonresis both
                    // true, so doppioc is true and a non-thermal printer falls through to
                    // RistampaMovimentoDialog. All-RE rows take the refund branch
                    // (printFiscal(5)), and all non-RE rows take printFiscal(4). A thermal printer
                    // always enters here.
                    if ((onlyReso || !doppioc) || printerEcr.isTermic()) {
                        // Only refund rows go to the refund document, unless the printer is thermal
                        if (!onlyReso || printerEcr.isTermic()) {
                            if (!venbanFiscal.getFiscaleStampato()) {
                                // Set before the dialog is shown, so it reflects this movement
                                // when the positive button later calls printFiscal.
                                dialogFiscalReprint = false;
                                dialogFiscal.setTitle(getResources().getString(R.string.mcl16));
                                dialogFiscal.setSubtitle(getResources().getString(R.string.mcl17));
                            } else {
                                dialogFiscalReprint = true;
                                dialogFiscal.setTitle(getResources().getString(R.string.mcl18));
                                dialogFiscal.setSubtitle(getResources().getString(R.string.mcl19));
                            }
                            dialogFiscal.setPositiveButton(getResources().getString(R.string.yesnext), confirmView -> {
                                if (printerEcr != null && printerEcr.isConfigured()) {
                                    MainLogger.getInstance(this).writeLog(cassiere, "Ristampa scontrino fiscale " +
                                            venbanFiscal.getData() + " " + venbanFiscal.getNumero() + " " + venbanFiscal.getTotale());
                                    printFiscal(4);
                                } else
                                    MessageController.generateMessage(this, DialogType.WARNING, R.string.warning, R.string.noFiscalConfigured);
                            });
                            dialogFiscal.setNegativeButton(getResources().getString(R.string.cancel), null);
                            dialogFiscal.show();
                        } else {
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
                                    printFiscal(5);
                                } else
                                    MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.noFiscalConfigured);
                            });
                            dialogFiscal.setNegativeButton(getResources().getString(R.string.cancel), null);
                            dialogFiscal.show();
                        }
                    } else {
                        // The reprint flag follows whether the fiscal receipt was already printed,
                        // the same rule both confirm branches apply.
                        dialogFiscalReprint = venbanFiscal.getFiscaleStampato();
                        RistampaMovimentoDialog ristampaMovimentoDialog = new RistampaMovimentoDialog(this, venbanFiscal);
                        ristampaMovimentoDialog.setOnDismissListener(dialog -> {
                            // A result of -1 from the dialog means no print. Any other value is
                            // passed to printFiscal as the operation type.
                            if (ristampaMovimentoDialog.getTipoOperazione() != -1)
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
                        if (printerEcr != null && printerEcr.isConfigured()) {
                            Venban vb = myCustomAdapter.getSelect();
                            MainLogger.getInstance(this).writeLog(cassiere, "Ristampa scontrino cortesia " +
                                    vb.getData() + " " + vb.getNumero() + " " + vb.getTotale());
                            // Type 1 requests the courtesy receipt. The last flag is false here,
                            // where the non-fiscal reprint passes true.
                            switch ((ModelloEcr) printerEcr.getModello()) {
                                case KOZENPRINTER:
                                case TERMICA57:
                                case TERMICA80:
                                    new StampaEpsonTMT70II(this, 1, null).execute();
                                    break;
                                case AXONSF20:
                                case AXONSERVICE:
                                case AXONDCRFISCAL:
                                    new StampaAxonHydraSocketProtocol(this, 1, null, false).execute();
                                    break;
                                case EPSONFP81:
                                    new StampaEpsonFP81II(this, 1, null, false).execute();
                                    break;
                                case RCHPRINTF:
                                    new StampaRch(this, 1, null, false).execute();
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
                    new MovimentoDettagliDialog(this, myCustomAdapter.getSelect()).show();
                    break;
                case R.id.visPdf:
                    if (selectVenban()) {
                        MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.ftr1);
                        return;
                    }
                    Venban venbanPdf = myCustomAdapter.getSelect();
                    ItemDigitalVenban itemDigitalVenban = dbHandler.haveADigitalSC(venbanPdf.getId());
                    // The receipt PDF opens only when a digital record exists and isG100 is set.
                    // Otherwise a not-found warning is shown.
                    if (itemDigitalVenban != null && isG100)
                        downloadAndOpenPDFScontrino(itemDigitalVenban);
                    else
                        MessageController.generateMessage(this, DialogType.WARNING, R.string.notFoundScDigital);
                    break;
                case R.id.fab:
                    // Online movements need network connectivity, checked before the dialog opens.
                    if (Utils.checkConnectivity(this))
                        new MovimentiOnlineDialog(this, ao).show();
                    else
                        MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.needConnection);
                    break;
                case R.id.fabFilter:
                    MovimentiVenbanFilterDialog movimentiVenbanFilterDialog = new MovimentiVenbanFilterDialog(this, cassiere, filterItemMovimentiCassa);
                    // Any dismissal of the filter dialog, including cancel, stores the dialog's
                    // filter and reloads from scratch.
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
        // All actions start hidden until a movement is selected, except the invoice button, which
        // is shown again below when ao is present.
        stampaFattura.setVisibility(View.GONE);
        ristampaScontrino.setVisibility(View.GONE);
        scontrinoCortesia.setVisibility(View.GONE);
        scontrinoFiscale.setVisibility(View.GONE);
        visPdf.setVisibility(View.GONE);
        if (ao != null) {
            // Both printers are built only when ao is non-null. The selection handler and print
            // actions read printerEcr, which stays null otherwise.
            printerEcr = new ModelPrinter(ModelloEcr.getModelloByID(pc.getIdModelloEcr()), pc.getIpAddress());
            printerFattura = new ModelPrinter(ModelloFattura.getModelloByID(pc.getIdModelloFattura()), pc.getIpAddressFattura());
            stampaFattura.setVisibility(View.VISIBLE);
            // At startup the label reads proforma when the cash point is set for proforma
            // invoices. Selecting a movement replaces it with the invoice-from-receipt label.
            stampaFattura.setText(pc.getFatturaProforma() ? R.string.proforma : R.string.fatturaDaScontrino);
        }

        // Pull-to-refresh reloads from the first page with the current filter.
        swipeRefreshLayout.setOnRefreshListener(() -> new LoadMovimentiWorker(this, true, filterItemMovimentiCassa).execute());
        // The online movements button is shown only to cashiers allowed to consult online
        // movements.
        if (cassiere.getConsultaMovimentiOnline())
            fab.show();
        else
            fab.hide();
        // The initial load uses reset true and the default filter built above.
        new LoadMovimentiWorker(this, true, filterItemMovimentiCassa).execute();
    }
}
