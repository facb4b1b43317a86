package it.brasabex.mobipos.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationView;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.CassettoController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomPopupWindow;
import it.brasabex.mobipos.dialogs.drawer.DrawerFeaturesDialog;
import it.brasabex.mobipos.dialogs.drawer.ProgressCustomDialogCassetto;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.OpCashierType;
import it.brasabex.mobipos.evalue.TypeOperationStampaDrawer;
import it.brasabex.mobipos.interfaces.banco.IBanco;
import it.brasabex.mobipos.interfaces.dialog.IDialog;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.CloudOrdini;
import it.brasabex.mobipos.models.ItemPrecontoStampa;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.cards.payment.PayedCardBasic;
import it.brasabex.mobipos.models.configurazione.drawer.AbstractDrawerConfiguration;
import it.brasabex.mobipos.models.configurazione.drawer.PagamicoConfiguration;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentStructure;
import it.brasabex.mobipos.models.puntipreparazione.Contenitore;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.workers.drawers.StampaInfoDrawerWorker;
import it.brasabex.mobipos.workers.drawers.pagamico.LaunchClearDisplayWorker;
import it.brasabex.mobipos.workers.estore.UpdateInConsegnaOrdineWorker;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public abstract class BancoAbstractActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, IBanco, View.OnClickListener {

    // Logged operator and active cash-desk.
    protected Cassiere cassiere;
    protected PuntoCassa pc;

    // Local database handler.
    protected DBHandler dbHandler;

    protected ProgressCustomDialogCassetto progressDialogCassetto = null;
    protected CloudOrdini cloudOrdini;
    protected ArrayList<Contenitore> contenitoriWork;

    public IDialog saveDialog;

    protected CustomPopupWindow customPopupWaitingResto = null;
    protected CustomPopupWindow customPopupWindowVerification = null;

    protected PayedCardBasic cardBasicInserted = null;
    /**
     * Cleared in closeOperation at the end of every sale.
     */
    protected HashMap<String, ElectronicPaymentStructure> electronicPaymentsPaid = new HashMap<>();

    protected boolean cassaSpenta = false;

    protected boolean lockProdotti = false;

    // Glory drawer state flags.
    protected boolean gloryCheckStampato = false;
    /**
     * Set when a cash payment is validated or prints a preconto.
     */
    protected boolean gloryCheckCassetto = false;

    /**
     * Stays -1 until set. Code here uses lastVenbanNumber + 1 as the number of the sale in
     * progress.
     */
    protected int lastVenbanNumber = -1;
    protected double totalVendita = 0.0;

    protected TextView importo_totale;
    protected Button scontrinoContanti, scontrinoCarte, scontrinoContanti2, scontrinoCarte2;

    protected Intent createIntent(final Class<?> activity) {
        final Intent result = new Intent(this, activity);
        result.putExtra("SRZ_OBJ_CASSIERE", cassiere); // Pass cashier identity forward.
        result.putExtra("CASH_REGISTER_IS_ACTIVE", cassaSpenta);
        return result;
    }

    @Override
    public double applicaArrotondamento(final double totale, final boolean due, final boolean conferma, final boolean logTicketNumberEnabled) {
        // The total is first rounded to two decimals half-up, so every comparison below works on
        // cent values rather than on raw floating sums.
        double result = Precision.round(totale, 2, BigDecimal.ROUND_HALF_UP);
        double dif = 0.0, risultato = 0.0;
        String tipoDif = "SC";
        RigaVenditaAbstract rigaVenditaArrotondamento = null;
        String descrizioneTypeArrotondamento = MobiposController.descrizioneArrotondamentoScontrino(
                this,
                pc.getTipoArrotondamento()
        );
        // Types 2, 3 and 5 record only a downward rounding (SC). Types 4 and 6 record only an
        // upward one (MG). Type 1 records either direction, but only when due is true.
        switch (pc.getTipoArrotondamento()) {
            case 1:
                if (due) {
                    risultato = Precision.arrotondamentoDL70(result);
                    if (risultato < result) {
                        // Unlike the MG branches, the SC amount is not passed through Math.abs. It
                        // keeps the sign Utils.substract gives for risultato against result.
                        dif = Utils.substract(risultato, result);
                        tipoDif = "SC";
                    } else if (risultato > result) {
                        dif = Math.abs(Utils.substract(result, risultato));
                        tipoDif = "MG";
                    }
                }
                break;
            case 2:
            case 3:
            case 5:
                // The rounding mode passed on is the cash-desk type minus one, so type 2 maps to
                // mode 1, and so on.
                risultato = Utils.applyRounding(result, pc.getTipoArrotondamento() - 1);
                if (risultato != result && result > risultato) {
                    dif = Utils.substract(risultato, result);
                    tipoDif = "SC";
                }
                break;
            case 4:
            case 6:
                risultato = Utils.applyRounding(result, pc.getTipoArrotondamento() - 1);
                if (risultato != result && result < risultato) {
                    dif = Math.abs(Utils.substract(result, risultato));
                    tipoDif = "MG";
                }
                break;
        }
        // Returns 0 without creating a row when no rounding was computed. This covers type 1 with
        // due false and any type not listed in the switch.
        if (risultato == 0.0) {
            return 0.0; // No rounding applied
        } else if (dif != 0.0) {
            rigaVenditaArrotondamento = newRigaVendita(
                    0L,
                    0,
                    0,
                    1,
                    0L,
                    logTicketNumberEnabled
                            ? 1
                            : 0,
                    tipoDif,
                    descrizioneTypeArrotondamento,
                    descrizioneTypeArrotondamento,
                    "",
                    "",
                    0.0,
                    1.0,
                    dif,
                    dif,
                    dif,
                    1,
                    0L,
                    false,
                    false
            );
        }
        // When conferma is false the rounding is only computed and returned, and nothing is saved
        // or shown. The amount is returned even if the row insert fails.
        if (rigaVenditaArrotondamento != null && conferma) {
            long idRVArrotondamento = saveRiga(rigaVenditaArrotondamento);
            if (idRVArrotondamento != -1) {
                // Rounding row saved: log it and show it
                MainLogger.getInstance(this).writeLog(cassiere, "Arrotondamento Automatico di euro " + dif + " Tipo : "
                        + descrizioneTypeArrotondamento + " - Numero scontrino : " + (lastVenbanNumber + 1));
                WriteOnPresentationDisplay(rigaVenditaArrotondamento, pc, 0.0, 0.0);
                updateRighi(rigaVenditaArrotondamento, false);
            } else {
                showDialogWrongFunction(); //Error on db insert
            }
        }
        return dif;
    }

    protected void stampaScontrinoContanti(double importo) {
        MainLogger.getInstance(this).writeLog(cassiere, "Stampa scontrino contanti");
    }

    protected void stampaScontrinoCarte() {
        MainLogger.getInstance(this).writeLog(cassiere, "Stampa scontrino carte");
    }

    protected void pagamentoContantiCassetto(boolean validate) {
        pagamentoContantiCassetto(validate, null);
    }

    protected void pagamentoContantiCassetto(ItemPrecontoStampa itemPrecontoStampa) {
        pagamentoContantiCassetto(true, itemPrecontoStampa);
    }

    /**
     * Send information to the cash register and control the deposit of cash and return of change
     */
    protected void pagamentoContantiCassetto(final boolean validate, final ItemPrecontoStampa itemPrecontoStampa) {
        final double totaleBanco = getTotaleBanco();
        final double totaleBancoBase = totaleBanco;
        final AbstractDrawerConfiguration configuration = pc.getDrawerConfiguration();
        // finestra con il verso di inserire il denaro nel cassetto
        if (progressDialogCassetto == null || !progressDialogCassetto.isShowing()) {
            progressDialogCassetto = new ProgressCustomDialogCassetto(this, totaleBanco, 0.0d, false);
        }

        progressDialogCassetto.setNumtransaction(dbHandler.getLastVenbanNumber());
        progressDialogCassetto.setItemPrecontoStampa(itemPrecontoStampa);
        // The Glory drawer check applies when validating or when printing a preconto.
        gloryCheckCassetto = validate || itemPrecontoStampa != null;
        // schermate per il drawer
        new CassettoController(this, cassiere, progressDialogCassetto, totaleBancoBase, totaleBanco,
                new CassettoController.PagamentoListner() {

                    //Chiamato al completamento del pagamento
                    @Override
                    public void CompletePagamento(final double differenza, double resto) {
                        switch (configuration.getModelloCassetto()) {
                            case GLORY_CI5:
                            case GLORY_CI10:
                                // Glory drawers go on only once the print check is set
                                if (!gloryCheckStampato)
                                    return;
                                break;
                            default:
                                break;
                        }

                        gloryCheckStampato = false;
                        // This reads the field rather than a local, so a dialog swapped in through
                        // updateDialogCassetto is the one used here.
                        totalVendita = Precision.round(progressDialogCassetto.getImportToPaid() - progressDialogCassetto.getImportInserted(), 2, BigDecimal.ROUND_HALF_UP);

                        // When validate is false a cash receipt is printed for differenza. When it
                        // is true, only a preconto dialog with an item prints, and otherwise
                        // nothing prints here.
                        if (!validate) {
                            stampaScontrinoContanti(differenza);
                        } else if (progressDialogCassetto.isPreconto() && progressDialogCassetto.getItemPrecontoStampa() != null) {
                            // Print a preconto.
                            launchStampaPreconto(progressDialogCassetto.getItemPrecontoStampa());
                        }
                        //Chiudo il popup
                        if (progressDialogCassetto != null && progressDialogCassetto.isShowing())
                            progressDialogCassetto.dismiss();
                        // The change slip prints only for positive change. It takes the drawer
                        // transaction number, or the next ticket number if no dialog is set.
                        if (resto > 0) {
                            new StampaInfoDrawerWorker(BancoAbstractActivity.this, resto, progressDialogCassetto != null
                                    ? progressDialogCassetto.getNumtransaction()
                                    : (lastVenbanNumber + 1), TypeOperationStampaDrawer.RESTO
                            ).execute();
                        }
                    }

                    @Override
                    public void ErrorPagamento(String messageError, DialogType tipo, boolean requestChoice) {
                        if (requestChoice) {
                            final ConfirmDialog confirmDialogError = new ConfirmDialog(BancoAbstractActivity.this,
                                    getResources().getString(R.string.warning), messageError);
                            confirmDialogError.setPositiveButton(R.string.retry, v -> {
                                // Dismissing first means the new attempt builds a fresh dialog.
                                // Clearing the print flag stops the new attempt from completing on
                                // a stale check.
                                progressDialogCassetto.dismiss();
                                gloryCheckStampato = false;
                                pagamentoContantiCassetto(validate);
                            });
                            confirmDialogError.setNegativeButton(R.string.cancel, v -> {
                                deleteOperation(getString(R.string.operationCancel), DialogType.INFO, null);
                                progressDialogCassetto.dismiss();
                                gloryCheckStampato = false;
                            });
                            confirmDialogError.show();
                        } else {
                            deleteOperation(messageError, tipo, null);
                        }
                    }

                    @Override
                    public void CancelPagamento() {
                        deleteOperation(getString(R.string.operationCancel), DialogType.INFO, null);
                    }

                    @Override
                    public void CassettoNonPronto() {
                        deleteOperation(getString(R.string.drawerChecking), DialogType.INFO,
                                (v) -> unLockProduct()
                        );
                    }

                    //per evitare che l'operatore imposti un'altra vendita
                    @Override
                    public void RimuovereMonete() {
                        deleteOperation(null, null, null);
                        if (customPopupWaitingResto != null && customPopupWaitingResto.isShowing())
                            customPopupWaitingResto.dismiss();
                        // When the save dialog is showing, the popup is anchored to it so it
                        // appears above that dialog and not behind it.
                        View anchor = getWindow().getDecorView().getRootView();
                        if (saveDialog != null && saveDialog.isShowing())
                            anchor = saveDialog.getRootView();
                        customPopupWaitingResto = new CustomPopupWindow(BancoAbstractActivity.this,
                                R.string.warning, R.string.removeRestBeforeNewTransaction, 2000);
                        customPopupWaitingResto.showAtLocation(anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
                    }

                    @Override
                    public void ShowPopUpMessage(String message, View.OnClickListener retry) {
                        if (customPopupWindowVerification != null && customPopupWindowVerification.isShowing())
                            customPopupWindowVerification.dismiss();
                        customPopupWindowVerification = new CustomPopupWindow(
                                BancoAbstractActivity.this, getString(R.string.warning), message, 0, retry,
                                DialogType.WARNING);
                        customPopupWindowVerification.showAtLocation(getWindow().getDecorView().getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5,
                                50);
                    }

                    @Override
                    public void ResetCassetto(boolean reset) {
                        if (reset) {
                            // Clicking the reset popup opens the drawer features dialog. The
                            // current sale is cancelled before the popup is shown.
                            final View.OnClickListener confirmReset = view -> new DrawerFeaturesDialog(
                                    BancoAbstractActivity.this,
                                    cassiere
                            ).show();
                            View anchor = getWindow().getDecorView().getRootView();
                            if (saveDialog != null && saveDialog.isShowing())
                                anchor = saveDialog.getRootView();
                            deleteOperation(null, null, null);
                            new CustomPopupWindow(
                                    BancoAbstractActivity.this,
                                    R.string.warning,
                                    R.string.checkDrawerAndReset,
                                    0,
                                    confirmReset,
                                    DialogType.ERROR
                            ).showAtLocation(anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
                        } else {
                            if (progressDialogCassetto != null && progressDialogCassetto.isShowing())
                                progressDialogCassetto.dismiss();
                        }
                    }
                }, false);
    }

    protected void deleteOperation(String message, DialogType tipo, View.OnClickListener retry) {
        if (progressDialogCassetto != null && progressDialogCassetto.isShowing())
            progressDialogCassetto.dismiss();
        unLockProduct();
    }

    protected void completeVenban(Venban venban, double importo, String tipoMovimento, boolean inConto, OpCashierType type) {
        // The change passed on is Utils.substract(importo, venban total). A shortfall is not
        // rejected here.
        completeVenban(Utils.substract(importo, venban.getTotale()), venban, tipoMovimento, inConto, type);
    }

    @Override
    public void completeVenban(double resto, Venban venban, String tipoMovimento, boolean inConto, OpCashierType type) {
        unsetRefund();
        venban.setCompleted(true);
        venban.setTipoMovimento(tipoMovimento);
        // Only menu-digitale or delivery orders are linked to the sale and marked as in delivery.
        if (cloudOrdini != null && (cloudOrdini.hasOrdineMenuDigitale() || cloudOrdini.hasOrdineDelivery())) {
            venban.setDataMonitorProduzione(cloudOrdini.getDataMonitorProduzione());
            venban.setIdOrdine(cloudOrdini);
            new UpdateInConsegnaOrdineWorker(cloudOrdini, this, dbHandler, cassiere).execute();
        }
        // Negative total: open the drawer for the withdrawal
        if (pc.getDrawerConfiguration() != null && venban.getTotale() < 0.0
                && pc.getDrawerConfiguration().isApertureTotaleNegativo()) {
            updateTotaleVendita(Math.abs(venban.getTotale()));
            CassettoController.launchPrelievoDrawer(this, cassiere, pc, Math.abs(venban.getTotale()), (esito, messaggio) -> {
                if (!messaggio.isEmpty()) {
                    new CustomPopupWindow(this, getResources().getString(R.string.warning), messaggio, 5000,
                            DialogType.WARNING).showAtLocation(getAnchorCustomPop(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
                }
            });
        }
        // The withdrawal marks are cleared before checking for rows. A sale left with no rows is
        // deleted instead of updated.
        dbHandler.removePrelievoFromRow(venban.getId());
        if (dbHandler.checkIfNoRowVenban(venban.getId())) {
            dbHandler.deleteVenbanById(venban, this.getClass().getSimpleName(), cassiere, false);
        } else {
            updateInContoCardPay(venban);
            dbHandler.updateContoStampato(venban.getNConto(), false);
            dbHandler.updateVenbanById(venban);
        }
        // inConto is passed on as printCassetto. It chooses which total closeOperation writes on
        // the display.
        closeOperation(venban, resto, inConto, type);
        barcodeRequestFocus();
    }

    @Override
    public void errorOperationDialog(int code, String message) {
        // The register is flagged as off before the status check. With an empty message no dialog
        // is shown, so products are not unlocked here.
        cassaSpenta = true;
        checkStatusCassa();
        if (!StringUtils.isEmpty(message)) {
            MessageController.generateMessage(this, DialogType.ERROR, message, view -> unLockProduct());
        }
    }

    protected void WriteLastOperationOnClose() {
        // When no printable sale exists, the display and total label are left as they are.
        Venban lastVenbanPrintable = dbHandler.getLastVenbanPrintable();
        if (lastVenbanPrintable != null) {
            WriteTotaleVenditaOnPresentationDisplay(lastVenbanPrintable.getTotale(), pc, getTotaleRestoFromDigit());
            importo_totale.setText(Utils.decimalFormat(lastVenbanPrintable.getTotale()));
        }
    }

    @Override
    public boolean isLockedProducts() {
        return lockProdotti;
    }

    @Override
    public void closeOperation(Venban venban, double resto, boolean printCassetto, OpCashierType type) {
        setFiscalController(null);
        // The sale is deleted again if it has no rows, in case the caller did not already do so.
        if (dbHandler.checkIfNoRowVenban(venban.getId())) {
            dbHandler.deleteVenbanById(venban, this.getClass().getSimpleName(), cassiere, false);
        }
        MainLogger.getInstance(this).writeLog(cassiere, "Operazione completata");
        if (pc.getDrawerConfiguration() != null && pc.getDrawerConfiguration() instanceof PagamicoConfiguration) {
            // This runs on the thread-pool executor so clearing the display does not wait behind
            // other AsyncTasks on the default serial executor.
            new LaunchClearDisplayWorker(this, (PagamicoConfiguration) pc.getDrawerConfiguration())
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        unsetRefund();
        // The cloud order is dropped before checkScontrinoEnabled, so both payment buttons are
        // re-enabled for the next sale.
        if (cloudOrdini != null) {
            dbHandler.deleteOrdiniCloud(cloudOrdini);
            this.cloudOrdini = null;
        }

        checkScontrinoEnabled();
        loadEliminaCodeView();
        WriteTotaleVenditaOnPresentationDisplay(printCassetto ? getTotaleBancoInConto() : getTotaleBanco(), pc, resto);
        if (contenitoriWork != null) {// Complete the containers worked in this sale
            final boolean completed = MobiposController.completeWithContenitori(this, contenitoriWork);
            // The container list is reset only when completion succeeds. Otherwise it is kept as
            // it was.
            if (completed) {
                this.contenitoriWork = new ArrayList<>();
            }
        }

        // The per-sale payment state is reset and the register is marked as on again before the
        // status refresh.
        this.cardBasicInserted = null;
        cassaSpenta = false;

        this.electronicPaymentsPaid.clear();
        checkStatusCassa();
    }

    protected boolean contantiIsEnabled() {
        // Cash is allowed with no cloud order or when the order's payment form is -1 or 0. Any
        // other value disables it.
        return this.cloudOrdini == null
                || this.cloudOrdini.getFormaPagamentoMobiposByOrdine() == -1
                || this.cloudOrdini.getFormaPagamentoMobiposByOrdine() == 0;
    }

    protected boolean carteIsEnabled() {
        // Cards are allowed with no cloud order or when the order's payment form is -1 or 1.
        return this.cloudOrdini == null
                || this.cloudOrdini.getFormaPagamentoMobiposByOrdine() == -1
                || this.cloudOrdini.getFormaPagamentoMobiposByOrdine() == 1;
    }

    /**
     * All four payment buttons must already be bound, or this throws.
     */
    protected void checkScontrinoEnabled() {
        this.scontrinoContanti.setEnabled(contantiIsEnabled());
        this.scontrinoContanti2.setEnabled(contantiIsEnabled());
        this.scontrinoCarte.setEnabled(carteIsEnabled());
        this.scontrinoCarte2.setEnabled(carteIsEnabled());
    }

    @Override
    public ProgressCustomDialogCassetto getDialogCassetto() {
        return this.progressDialogCassetto;
    }

    @Override
    public boolean isDialogCassettoShowing() {
        return this.progressDialogCassetto != null && this.progressDialogCassetto.isShowing();
    }

    @Override
    public void updateDialogCassetto(ProgressCustomDialogCassetto progress) {
        // The drawer callbacks read this field, so replacing it changes which dialog they dismiss
        // and read amounts from.
        this.progressDialogCassetto = progress;
    }

    @Override
    public void updateTotaleVendita(double totale) {
        this.totalVendita = totale;
    }

    @Override
    public boolean isStampatoGlory() {
        return gloryCheckStampato;
    }

    @Override
    public void setGloryStampato(boolean gloryCheckStampato) {
        this.gloryCheckStampato = gloryCheckStampato;
    }

}
