package it.brasabex.mobipos.activities;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.ActivityController;
import it.brasabex.mobipos.controllers.FileManagerController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.controllers.UIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.admin.BackupRecoveryDialog;
import it.brasabex.mobipos.dialogs.admin.DatabaseDialog;
import it.brasabex.mobipos.dialogs.admin.InfoDialog;
import it.brasabex.mobipos.dialogs.admin.SettingsDialog;
import it.brasabex.mobipos.dialogs.choice.RFChoiceDialog;
import it.brasabex.mobipos.dialogs.comande.AvailabilityComandePrintersDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.distinta.DistintaCassaDialog;
import it.brasabex.mobipos.dialogs.drawer.ProgressCustomDialogCassetto;
import it.brasabex.mobipos.dialogs.estore.OrdiniCalendarDialog;
import it.brasabex.mobipos.dialogs.estore.deliverect.MenuEstoreOtherChannelsDialog;
import it.brasabex.mobipos.dialogs.estore.menudigitale.OrdiniDialog;
import it.brasabex.mobipos.dialogs.estore.mobipos.MenuEstoreDialog;
import it.brasabex.mobipos.dialogs.fiscal.CashRegisterFunctionsOp;
import it.brasabex.mobipos.dialogs.fiscal.DatePicketGDFEDialog;
import it.brasabex.mobipos.dialogs.kiosk.AvailabilityProductsDialog;
import it.brasabex.mobipos.dialogs.kiosk.MenuKioskDialog;
import it.brasabex.mobipos.dialogs.magazzino.ControlloEsistenzaDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.banco.IBanco;
import it.brasabex.mobipos.interfaces.dialog.IDialogOrdini;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.loggers.OperationGloryLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.CloudOrdini;
import it.brasabex.mobipos.models.ContiPuntoVendita;
import it.brasabex.mobipos.models.Listino;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.TaraObj;
import it.brasabex.mobipos.models.configurazione.drawer.AbstractDrawerConfiguration;
import it.brasabex.mobipos.models.configurazione.drawer.CashLogyConfiguration;
import it.brasabex.mobipos.models.configurazione.drawer.CimaConfiguration;
import it.brasabex.mobipos.models.filters.FiltroCountry;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.workers.ButtonImagesSyncWorker;
import it.brasabex.mobipos.workers.TransferRSEWorker;
import it.brasabex.mobipos.workers.drawers.automaticcash.VersamentoAutomaticCash;
import it.brasabex.mobipos.workers.drawers.cashmatic.PagamentoCashMatic;
import it.brasabex.mobipos.workers.drawers.cima.VersamentoRequest;
import it.brasabex.mobipos.workers.drawers.glory.GloryInsertCoinStartWorker;
import it.brasabex.mobipos.workers.drawers.logy.CashLogyVersamento;
import it.brasabex.utilslibrary.Utils;

// Base activity for the counter screen: navigation drawer menu choices, cash register functions,
// cash drawer operations and the tare display.
public abstract class BancoAbstractActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener, IBanco, View.OnClickListener {

    protected DBHandler dbHandler;
    
    protected Cassiere cassiere;
    protected PuntoVendita pv;

    /**
     * Supplies the drawer configuration and preconto mode used by the cash register functions and
     * account lookup.
     */
    protected PuntoCassa pc;
    protected ActivationObject ao;

    protected FileManagerController fileManagerController;

    protected CloudOrdini cloudOrdini;

    /**
     * Null when no tare is set; getTaraByTaraObj then reports 0.
     */
    protected TaraObj taraObj;

    protected Button btnBloccaTara;
    protected Button btnTara;
    protected Listino listinoSelected;
    /**
     * Null until money is inserted without a sale from the cash register functions.
     */
    protected ProgressCustomDialogCassetto progressDialogCassetto = null;

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_send_report) {
            ConfirmDialog cd = new ConfirmDialog(this);
            cd.setTitle(getResources().getString(R.string.ma_str36));
            cd.setSubtitle(getResources().getString(R.string.ma_str37) + "\n\n" + getResources().getString(R.string.ma_str38));
            cd.setPositiveButton(getResources().getString(R.string.ma_str39), v -> {
                // Connectivity is checked when the button is pressed, not when the dialog opens.
                if (Utils.checkConnectivity(BancoAbstractActivity.this)) {
                    new TransferRSEWorker(BancoAbstractActivity.this,
                                            this.ao.getClId(),
                                            this.ao.getIdPuntoVendita(),
                                            this.ao.getIdPuntoCassa()).execute();
                    // Focus returns as soon as the worker starts, not when the transfer ends.
                    barcodeRequestFocus();
                } else {
                    MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.ma_str40, v1 -> barcodeRequestFocus());
                }
            });
            cd.setNegativeButton(getResources().getString(R.string.cancel), v -> barcodeRequestFocus());
            cd.show();
        } else if (id == R.id.nav_gestione_scarto) {
            MainLogger.getInstance(this).writeLog(this.cassiere, "Consultazione Movimenti di Scarto.");
            ActivityController.goTo(this,
                                    createIntent(MovimentiScartoActivity.class));
        } else if (id == R.id.nav_gestione_magazzino) {
            MainLogger.getInstance(this).writeLog(this.cassiere, "Consultazione Movimenti di Magazzino.");
            ActivityController.goTo(this,
                                    createIntent(MovimentiMagazzinoActivity.class));
        } else if (id == R.id.nav_controllo_esistenza) {
            ControlloEsistenzaDialog cedia = new ControlloEsistenzaDialog(this, this.cassiere);
            cedia.setOnDismissListener(dialog -> barcodeRequestFocus());
            cedia.show();
        } else if (id == R.id.nav_ordini_ristomenu) {
            MainLogger.getInstance(this).writeLog(this.cassiere, "Consultazione Self-Orders al banco");
            // The flag is false when no cloud orders object is loaded.
            OrdiniDialog ordiniDialog = new OrdiniDialog(this, this.cassiere, this.cloudOrdini != null && this.cloudOrdini.hasOrdineMenuDigitale(), pc);
            ordiniDialog.setOnDismissListener(e -> {
                // Transfers only when an order was picked and a fiscal receipt was requested.
                // Focus returns either way.
                if (ordiniDialog.getSelectedOrdineMenuDigitale() != null && ordiniDialog.isEmettiScontrinoFiscale()) {
                    TrasferisciOrdineInVendita(ordiniDialog.getSelectedOrdineMenuDigitale());
                }
                barcodeRequestFocus();
            });
            ordiniDialog.show();
        } else if (id == R.id.nav_ordini_estore) {
            MainLogger.getInstance(this).writeLog(this.cassiere, "Consultazione Ordini Delivery");
            IDialogOrdini ordini;
            // A missing preference reads as 0 and shows the list dialog. Any other stored value
            // shows the calendar dialog.
            if ((int) Utils.LoadPreferences("dialog_ordini", this, "int", 0) == 0) {
                ordini = it.brasabex.mobipos.dialogs.estore.OrdiniDialog.display(getSupportFragmentManager(), this.cassiere, null, this.cloudOrdini != null && this.cloudOrdini.hasOrdineDelivery());
            } else {
                ordini = OrdiniCalendarDialog.display(getSupportFragmentManager(), this.cassiere, null, this.cloudOrdini != null && this.cloudOrdini.hasOrdineDelivery());
            }
            ordini.setDismissListner(dialog -> {
                IDialogOrdini idialog = ordini.getIDialog();

                // Only runs when a fiscal receipt was requested. An e-store order wins over a
                // Deliverect order, so at most one order is transferred.
                if (idialog.isEmettiScontrinoFiscale()) {
                    if (idialog.getSelectedOrdineEstore() != null) {
                        TrasferisciOrdineInVendita(idialog.getSelectedOrdineEstore());
                    } else if (idialog.getSelectedOrdineDeliverect() != null) {
                        TrasferisciOrdineInVendita(idialog.getSelectedOrdineDeliverect());
                    }
                }
                barcodeRequestFocus();
            });
        } else if (id == R.id.nav_gestione_estore) {
            // Opening and closing are both logged, with the app name, so the log brackets the
            // planning session.
            MainLogger.getInstance(this).writeLog(this.cassiere, "APERTURA PIANIFICAZIONE DELIVERY " + getResources().getString(R.string.app_name));
            MenuEstoreDialog med = new MenuEstoreDialog(this, this.cassiere, this.ao);
            med.setOnDismissListener(dialog -> {
                barcodeRequestFocus();
                MainLogger.getInstance(this).writeLog(this.cassiere, "CHIUSURA PIANIFICAZIONE DELIVERY " + getResources().getString(R.string.app_name));
            });
            med.show();
        } else if (id == R.id.nav_gestione_estore_channels) {
            MainLogger.getInstance(this).writeLog(this.cassiere, "APERTURA PIANIFICAZIONE DELIVERY ALTRE PIATTAFORME");
            MenuEstoreOtherChannelsDialog med = new MenuEstoreOtherChannelsDialog(this, this.cassiere, this.ao);
            med.setOnDismissListener(dialog -> {
                barcodeRequestFocus();
                MainLogger.getInstance(this).writeLog(this.cassiere, "CHIUSURA PIANIFICAZIONE DELIVERY ALTRE PIATTAFORME");
            });
            med.show();
        } else if (id == R.id.nav_elenco_kiosk) {
            MenuKioskDialog mkd = new MenuKioskDialog(this, this.cassiere);
            mkd.setOnDismissListener(dialogInterface -> barcodeRequestFocus());
            mkd.show();
        } else if (id == R.id.nav_kioproducts_availability) {
            AvailabilityProductsDialog apd = new AvailabilityProductsDialog(this, this.cassiere);
            apd.setOnDismissListener(dialogInterface -> barcodeRequestFocus());
            apd.show();
        } else if (id == R.id.nav_orderproducts_availability) {
            it.brasabex.mobipos.dialogs.presaComanda.AvailabilityProductsDialog apd = new it.brasabex.mobipos.dialogs.presaComanda.AvailabilityProductsDialog(this, this.cassiere, this.dbHandler);
            apd.setOnDismissListener(dialogInterface -> barcodeRequestFocus());
            apd.show();
        } else if (id == R.id.nav_comande_availability) {
            AvailabilityComandePrintersDialog apd = new AvailabilityComandePrintersDialog(this, this.cassiere);
            apd.setOnDismissListener(dialogInterface -> barcodeRequestFocus());
            apd.show();
        } else if (id == R.id.nav_ristomenuproducts_availability) {
            it.brasabex.mobipos.dialogs.estore.menudigitale.AvailabilityProductsDialog apd = new it.brasabex.mobipos.dialogs.estore.menudigitale.AvailabilityProductsDialog(this, this.cassiere);
            apd.setOnDismissListener(dialogInterface -> barcodeRequestFocus());
            apd.show();
        } else if (id == R.id.nav_import_db) {
            // Backup recovery opens only after the secret code is entered. A completed recovery
            // restarts from the splash screen.
            UIController.createCustomPasswordDialog(this, "Backup recovery", MobiposController.getCodiceSegreto(), view -> {
                BackupRecoveryDialog brd = new BackupRecoveryDialog(BancoAbstractActivity.this, this.cassiere, this.fileManagerController);
                brd.setOnDismissListener(dialog -> {
                    if (brd.isBackupCompleted())
                        ActivityController.goTo(BancoAbstractActivity.this, SplashScreen.class);
                    else barcodeRequestFocus();
                });
                brd.show();
            }).show();
        } else if (id == R.id.nav_erease_table) {
            // Erasing tables is refused without an activation or on a trial one.
            if (this.ao == null || this.ao.isTrial()) {
                MessageController.generateMessage(
                        this,
                        DialogType.INFO,
                        R.string.warning,
                        R.string.ma_str47,
                        v -> barcodeRequestFocus()
                );
            } else {
                DatabaseDialog ddd = new DatabaseDialog(this, this.cassiere);
                // Every dismissal restarts from the splash screen, whether or not anything was
                // erased.
                ddd.setOnDismissListener(dialog -> ActivityController.goTo(this, SplashScreen.class));
                ddd.show();
            }
        } else if (id == R.id.nav_sync_button_images) {
            ConfirmDialog cd = new ConfirmDialog(this);
            cd.setTitle(R.string.ma_str45);
            cd.setSubtitle(R.string.ma_str46);
            // No handler on "no": the dialog just closes.
            cd.setPositiveButton(R.string.yes, v -> new ButtonImagesSyncWorker(this).execute());
            cd.setNegativeButton(R.string.no, null);
            cd.show();
        } else if (id == R.id.nav_movimenti) {
            MainLogger.getInstance(this).writeLog(this.cassiere, "Consultazione Movimenti cassa.");
            ActivityController.goTo(this, createIntent(MovimentiVenbanActivity.class));
        } else if (id == R.id.nav_fatture) {
            MainLogger.getInstance(this).writeLog(this.cassiere, "Consultazione Fatture.");
            ActivityController.goTo(this, createIntent(FattureActivity.class));
        } else if (id == R.id.nav_comunicazioni) {
            MainLogger.getInstance(this).writeLog(this.cassiere, "Consultazione Comunicazioni.");
            ActivityController.goTo(this, createIntent(ComunicazioniActivity.class));
        } else if (id == R.id.nav_fatture_riepilogative) {
            MainLogger.getInstance(this).writeLog(this.cassiere, "Consultazione Fatture Riepilogative.");
            ActivityController.goTo(this, createIntent(FatturaRiepilogativaActivity.class));
        } else if (id == R.id.nav_rapporto_finanziario) {
            RFChoiceDialog rfcd = new RFChoiceDialog(this);
            rfcd.setOnDismissListener(dialogInterface -> {
                // -1 means nothing was chosen, so the report is not opened.
                if (rfcd.getSelected() != -1) {
                    // Cashiers flagged for a cash count fill it in first. The report opens
                    // whenever that dialog is dismissed, with the chosen type in the "type" extra.
                    if (cassiere.getDistintaRF()) {
                        DistintaCassaDialog dcd = new DistintaCassaDialog(this, this.cassiere, "RF");
                        dcd.setOnDismissListener(dialog -> {
                            MainLogger.getInstance(this).writeLog(this.cassiere, "Consultazione Rapporto Finanziario.");
                            Intent intent = createIntent(RapportoFinanziarioActivity.class);
                            intent.putExtra("type", rfcd.getSelected());
                            ActivityController.goTo(this, intent);
                        });
                        dcd.show();
                    } else {
                        MainLogger.getInstance(this).writeLog(this.cassiere, "Consultazione Rapporto Finanziario.");
                        Intent intent = createIntent(RapportoFinanziarioActivity.class);
                        intent.putExtra("type", rfcd.getSelected());
                        ActivityController.goTo(this, intent);
                    }
                } else
                    barcodeRequestFocus();
            });
            rfcd.show();
        } else if (id == R.id.nav_info) {
            InfoDialog infoDialog = new InfoDialog(this, ao);
            infoDialog.setOnDismissListener(dialog -> barcodeRequestFocus());
            infoDialog.show();
        } else if (id == R.id.nav_func_cassa) {
            openCashRegisterFunction();
        } else if (id == R.id.axon_configurazione) {
            OpenAxonConfigurazione();
        } else if (id == R.id.nav_settings) {
            SettingsDialog settingsDialog = new SettingsDialog(this, getLastVenban(), this.cassiere, this.listinoSelected);
            // Rows are reloaded after settings close, since the settings may change how they
            // display.
            settingsDialog.setOnDismissListener(v -> reloadRows());
            settingsDialog.show();
        }

        // The drawer closes for every item, including ids no branch handles.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning false keeps the tapped item from being shown as selected.
        return false;
    }

    protected void openCashRegisterFunction() {
        // Malta stores get the journal printout date picker instead of the cash register
        // functions. A country id of 0 skips the lookup, and the description match ignores case.
        if (getContryID() != 0 && dbHandler.getCountryBy(new FiltroCountry(getContryID(), "")).getDescription().equalsIgnoreCase("malta")) {
            MainLogger.getInstance(this).writeLog(this.cassiere, "Stampa del giornale di fondo");
            DatePicketGDFEDialog dpgdfeDialog = new DatePicketGDFEDialog(this, this.cassiere);
            dpgdfeDialog.setOnDismissListener(di -> {
                barcodeRequestFocus();
            });
            dpgdfeDialog.show();
        } else {
            CashRegisterFunctionsOp cashRegisterFunctionsOp = new CashRegisterFunctionsOp(this, cassiere);
            cashRegisterFunctionsOp.setOnDismissListener(dialog -> {
                // Read when the dialog is dismissed, so it reflects the register's drawer
                // configuration at that moment.
                AbstractDrawerConfiguration drawerConfiguration = pc.getDrawerConfiguration();

                // When isCNorCNF is true, the bill is started and rows reloaded. No drawer work or
                // focus request happens on this path.
                if (cashRegisterFunctionsOp.isCNorCNF()) {
                    startBillAndReload();
                } else {
                    if (checkDrawerIsActive()) {
                        // Tracks whether a drawer operation was started. Only then is barcode
                        // focus left alone, so the drawer dialog keeps it.
                        boolean bool = false;
                        //APERTURA CASSETTO
                        if (cashRegisterFunctionsOp.isActionGlory()) {
                            OperationGloryLogger.getInstance(this).writeLog(this.cassiere, "Iniziata operazione di inserimento - (APRI CASSETTO)");
                            // With a positive counter total, the drawer takes the sale's cash
                            // payment. Otherwise money is inserted without a sale, behind a
                            // progress dialog showing zero amounts.
                            if (getTotaleBanco() > .0) {
                                pagamentoContantiCassetto(true);
                            } else {
                                // Created before the switch and kept in the field because the
                                // CASHMATIC, VNE and LOGY workers receive it. The CIMA and GLORY
                                // workers do not.
                                this.progressDialogCassetto = new ProgressCustomDialogCassetto(this, 0.0, 0.0, false);
                                this.progressDialogCassetto.setMessage(R.string.insertMoneyAndCloseOperation);
                                // Models not listed here start nothing, but bool is still set to
                                // true below, so focus is not restored for them either.
                                switch (drawerConfiguration.getModelloCassetto()) {
                                    case CIMA:
                                        new VersamentoRequest(this,
                                                (CimaConfiguration) drawerConfiguration,
                                                cassiere,
                                                startInsertWithoutSave).execute();
                                        break;
                                    case GLORY_CI5:
                                    case GLORY_CI10:
                                        new GloryInsertCoinStartWorker(this, startInsertWithoutSave, true).execute();
                                        break;
                                    case CASHMATIC:
                                        // CASHMATIC is the only model that gets the
                                        // startInsertWithoutSavePay callback. The others share
                                        // startInsertWithoutSave.
                                        new PagamentoCashMatic(this, 1000.00, startInsertWithoutSavePay, progressDialogCassetto, true).execute();
                                        break;
                                    case VNE:
                                        new VersamentoAutomaticCash(this, cassiere, startInsertWithoutSave, progressDialogCassetto).execute();
                                        break;
                                    case LOGY:
                                        new CashLogyVersamento(this, (CashLogyConfiguration) drawerConfiguration, cassiere, 9999.0, startInsertWithoutSave, progressDialogCassetto).execute();
                                        break;
                                }
                            }
                            bool = true;
                        }

                        if (!bool)
                            barcodeRequestFocus();
                    } else
                        barcodeRequestFocus();
                }
            });
            cashRegisterFunctionsOp.show();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation and other configuration changes can drop focus from the barcode field, so it is
        // requested again.
        barcodeRequestFocus();
    }

    protected ContiPuntoVendita getContoFromConf() {
        ContiPuntoVendita contoPV;
        // Preconto function 2 looks for the first free account, any other value for the first
        // account. The operator id is 0 when the store does not manage operators.
        if (this.pc.getFunzionePreconto() == 2) {
            contoPV = this.dbHandler.getFirstContoPVFree(this.pv.getGestioneOperatori() ? this.cassiere.getId() : 0);
        } else {
            contoPV = this.dbHandler.getFirstContoBy(this.pv.getGestioneOperatori() ? this.cassiere.getId() : 0);
        }

        // Nothing found: fall back to the first account.
        if (contoPV == null) {
            // This repeats the same lookup as the else branch, so the result can still be null.
            contoPV = this.dbHandler.getFirstContoBy(this.pv.getGestioneOperatori() ? this.cassiere.getId() : 0);
        }

        // May be null when no account matches.
        return contoPV;
    }

    @Override
    public double getTaraByTaraObj() {
        // No tare object means a tare of 0.
        return this.taraObj != null ? this.taraObj.getTara() : 0f;
    }

    @Override
    public void updateWaageTara(boolean visible, double tara) {
        // The lock button is only restyled when visible is true. Nothing here restores it when
        // false.
        if (visible) {
            this.btnBloccaTara.setText(getResources().getString(R.string.bil03));
            this.btnBloccaTara.setTextColor(Color.BLACK);
            this.btnBloccaTara.setBackground(getResources().getDrawable(R.drawable.yellow_balance_button_selector, getTheme()));
        }
        // Three decimals with the locale decimal separator. For example, 0.25 becomes "0.250" and
        // then "0,250 kg" when the separator is a comma.
        this.btnTara.setText(getResources().getString(R.string.bil01) + " : " + Utils.replaceChar(String.format("%.3f", tara), ".", DigitUtils.getDecimalSeparator()) + " kg");
        this.btnTara.setTextColor(Color.BLACK);
        this.btnTara.setBackground(getResources().getDrawable(R.drawable.yellow_balance_button_selector, getTheme()));
    }
}
