/*
 * Starts payment, withdrawal and reset operations on whichever automatic cash drawer the
 * point-of-sale configuration selects, and converts drawer data for display and storage. Each
 * entry point reads an AbstractDrawerConfiguration, switches on its drawer model, and launches the
 * matching background worker on AsyncTask.THREAD_POOL_EXECUTOR, so the call returns at once and
 * results arrive later through PagamentoListner or IOperation. The class keeps no state of its
 * own; everything comes from arguments and the stored configuration. The static helpers map device
 * state codes and drawer status codes to text, map each vendor's denomination enum to a drawable
 * resource, and convert Glory Denomination lists to and from JSON.
 */
package it.brasabex.mobipos.controllers;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import it.brasabex.automaticcash.protocol.acdenomination.IACDenomination;
import it.brasabex.cashlogy.CashlogyModels;
import it.brasabex.cashmaticalibray.maticdenomination.IMaticDenomination;
import it.brasabex.cimalibrary.denomination.ICimaDenomination;
import it.brasabex.gloryandroidmodule.glorycashregister.denomination.Denomination;
import it.brasabex.gloryandroidmodule.glorycashregister.denomination.IDenomination;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.dialogs.drawer.ProgressCustomDialogCassetto;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.IOperation;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.configurazione.drawer.AbstractDrawerConfiguration;
import it.brasabex.mobipos.models.configurazione.drawer.CashLogyConfiguration;
import it.brasabex.mobipos.models.configurazione.drawer.CashMaticConfiguration;
import it.brasabex.mobipos.models.configurazione.drawer.CimaConfiguration;
import it.brasabex.mobipos.models.configurazione.drawer.GloryConfiguration;
import it.brasabex.mobipos.models.configurazione.drawer.PagamicoConfiguration;
import it.brasabex.mobipos.models.configurazione.drawer.SafeMoneyConfiguration;
import it.brasabex.mobipos.models.configurazione.drawer.VneConfiguration;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.workers.drawers.automaticcash.PagamentoAutomaticCash;
import it.brasabex.mobipos.workers.drawers.automaticcash.PrelievoAutomatiCash;
import it.brasabex.mobipos.workers.drawers.cashmatic.PagamentoCashMatic;
import it.brasabex.mobipos.workers.drawers.cashmatic.PrelievoCashMatic;
import it.brasabex.mobipos.workers.drawers.cashmatic.ResetOperationCashMaticWorker;
import it.brasabex.mobipos.workers.drawers.cima.PagamentoCima;
import it.brasabex.mobipos.workers.drawers.cima.PrelievoCima;
import it.brasabex.mobipos.workers.drawers.cima.ResetOperationCimaWorker;
import it.brasabex.mobipos.workers.drawers.glory.PagamentoGlory;
import it.brasabex.mobipos.workers.drawers.glory.PrelievoGlory;
import it.brasabex.mobipos.workers.drawers.glory.ResetOperationGloryWorker;
import it.brasabex.mobipos.workers.drawers.logy.PagamentoCashLogy;
import it.brasabex.mobipos.workers.drawers.pagamico.PagamentoPagAmico;
import it.brasabex.mobipos.workers.drawers.pagamico.PrelievoPagAmico;
import it.brasabex.mobipos.workers.drawers.safemoney.PagamentoSafeMoney;
import it.brasabex.pagaamicolibrary.amicodenomination.IAmicoDenomination;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields: the constructor and every static method work only on their arguments and on the
 * drawer configuration they look up, so nothing carries over from one call to the next.
 */
public class CassettoController {

    /**
     * Constructing the object is what starts the payment; the instance itself is never used
     * afterwards. The callback arrives through pagamentoListner from the worker, not from this
     * constructor, except for CassettoNonPronto, which is called directly when no drawer is
     * configured.
     */
    public CassettoController(Context context,
                              Cassiere cassiere,
                              ProgressCustomDialogCassetto progress,
                              double importo,
                              double totaleScontrino,
                              PagamentoListner pagamentoListner,
                              boolean isDocumentOK) {

        // Any exception raised here, including a ClassCastException when the stored configuration
        // class does not match its declared model, is printed and swallowed, so the listener
        // receives no callback in that case.
        try {
            AbstractDrawerConfiguration abstractDrawerConfiguration = MobiPOSApplication.getPc(context).getDrawerConfiguration();

            // With no configuration or no model the payment cannot start, so the listener is told
            // at once and no worker is created.
            if(abstractDrawerConfiguration == null || abstractDrawerConfiguration.getModelloCassetto() == null) {
                pagamentoListner.CassettoNonPronto();
                return;
            }

            // A model that has no case below starts no worker and calls no listener method, so the
            // caller waits for a callback that never comes.
            switch (abstractDrawerConfiguration.getModelloCassetto()) {
                case CASHMATIC:
                    // The progress dialog is updated with Utils.substract(totaleScontrino,
                    // importo) before the worker starts, so the dialog shows this figure while the
                    // drawer is handling the cash.
                    progress.updateTotaleBanconote(Utils.substract(totaleScontrino, importo));
                    // The last argument is true only when isDocumentOK is true and the progress
                    // dialog holds no printable invoice item. For example, isDocumentOK true with
                    // a non-null getItemInvoicePrintable() gives false.
                    new PagamentoCashMatic(context,
                            importo,
                            pagamentoListner,
                            progress,
                            isDocumentOK && progress.getItemInvoicePrintable() == null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case PAGAMICO:
                    progress.updateTotaleBanconote(Utils.substract(totaleScontrino, importo));
                    // PagAmico receives its typed configuration but not the cashier or the
                    // isDocumentOK-derived flag that the CashMatic, VNE, CIMA and SafeMoney
                    // workers get.
                    new PagamentoPagAmico(context,
                            (PagamicoConfiguration) abstractDrawerConfiguration,
                            importo,
                            pagamentoListner,
                            progress).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case VNE:
                    progress.updateTotaleBanconote(Utils.substract(totaleScontrino, importo));
                    // VNE payments receive the cashier plus the same document flag as CashMatic,
                    // but not the configuration object.
                    new PagamentoAutomaticCash(context,
                            importo,
                            cassiere,
                            pagamentoListner,
                            progress,
                            isDocumentOK && progress.getItemInvoicePrintable() == null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case LOGY:
                    // Unlike the other cases, Cashlogy skips the progress update and gets both
                    // totaleScontrino and importo. It also gets the payment list from
                    // pagamentoListner.UpdatePagamento(), which is an empty list unless the
                    // listener overrides the default.
                    new PagamentoCashLogy(context,
                            (CashLogyConfiguration) abstractDrawerConfiguration,
                            totaleScontrino,
                            importo,
                            pagamentoListner,
                            cassiere,
                            pagamentoListner.UpdatePagamento(),
                            progress).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case CIMA:
                    progress.updateTotaleBanconote(Utils.substract(totaleScontrino, importo));
                    // CIMA gets the cashier, the typed configuration and the document flag. The
                    // progress figure is set first, the same way as for CashMatic.
                    new PagamentoCima(context,
                            cassiere,
                            (CimaConfiguration) abstractDrawerConfiguration,
                            importo,
                            pagamentoListner,
                            progress,
                            isDocumentOK && progress.getItemInvoicePrintable() == null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case SAFE_MONEY:
                    progress.updateTotaleBanconote(Utils.substract(totaleScontrino, importo));
                    // SafeMoney follows the same argument pattern as CIMA, with its own
                    // configuration class.
                    new PagamentoSafeMoney(context,
                            cassiere,
                            (SafeMoneyConfiguration) abstractDrawerConfiguration,
                            importo,
                            pagamentoListner,
                            progress,
                            isDocumentOK && progress.getItemInvoicePrintable() == null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                // Both Glory models share one worker. It is given totaleScontrino rather than
                // importo, and the progress dialog is not updated here first.
                case GLORY_CI5:
                case GLORY_CI10:
                    new PagamentoGlory(context,
                            (GloryConfiguration) abstractDrawerConfiguration,
                            totaleScontrino,
                            pagamentoListner,
                            progress).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Launches a background reset for the configured drawer. Only the CashMatic, CIMA and both
     * Glory models have a reset worker; for any other model, or a missing configuration, the
     * method returns without doing anything or reporting back.
     */
    public static void launchResetDrawer(final Context context,
                                         final Cassiere cassiere) {
        try {
            // The configuration comes from the application-wide point of sale, while
            // launchPrelievoDrawer uses the PuntoCassa passed in by its caller.
            AbstractDrawerConfiguration abstractDrawerConfiguration = MobiPOSApplication.getPc(context).getDrawerConfiguration();

            if (abstractDrawerConfiguration == null || abstractDrawerConfiguration.getModelloCassetto() == null)
                return;

            switch (abstractDrawerConfiguration.getModelloCassetto()) {
                case CASHMATIC:
                    new ResetOperationCashMaticWorker(context, cassiere).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case CIMA:
                    new ResetOperationCimaWorker(context, cassiere).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case GLORY_CI5:
                case GLORY_CI10:
                    // The Glory reset gets the Glory configuration instead of the cashier that the
                    // CashMatic and CIMA reset workers receive.
                    new ResetOperationGloryWorker(context, (GloryConfiguration) abstractDrawerConfiguration).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a cash withdrawal of importo from the configured drawer. The result is reported
     * through pri_log by the worker, except for a zero amount, which is completed here
     * synchronously.
     */
    public static void launchPrelievoDrawer(final Context context,
                                            final Cassiere cassiere,
                                            final PuntoCassa pc,
                                            final double importo,
                                            final IOperation pri_log) {
        try {
            AbstractDrawerConfiguration abstractDrawerConfiguration = pc.getDrawerConfiguration();

            // This check runs before the configuration check, so a zero amount completes with (0,
            // "") even when no drawer is configured, and no worker is started.
            if (importo == 0) {
                pri_log.completeOperation(0, "");
                return;
            }

            // A missing configuration or model returns silently, without calling pri_log, unlike
            // the zero-amount path above.
            if (abstractDrawerConfiguration == null || abstractDrawerConfiguration.getModelloCassetto() == null)
                return;

            // Withdrawal workers exist for CashMatic, CIMA, PagAmico, VNE and both Glory models.
            // Other models, for example Cashlogy or SafeMoney, fall through and pri_log is never
            // called.
            switch (abstractDrawerConfiguration.getModelloCassetto()) {
                case CASHMATIC:
                    new PrelievoCashMatic(context, (CashMaticConfiguration) abstractDrawerConfiguration, importo, pri_log).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case CIMA:
                    new PrelievoCima(context, (CimaConfiguration) abstractDrawerConfiguration, cassiere, importo, pri_log).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case PAGAMICO:
                    new PrelievoPagAmico(context, (PagamicoConfiguration) abstractDrawerConfiguration, importo, pri_log).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case VNE:
                    // The VNE case casts to VneConfiguration; a configuration of another class
                    // with model VNE throws ClassCastException, which the catch block prints.
                    new PrelievoAutomatiCash(context, (VneConfiguration) abstractDrawerConfiguration, cassiere, importo, pri_log).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case GLORY_CI5:
                case GLORY_CI10:
                    new PrelievoGlory(context, (GloryConfiguration) abstractDrawerConfiguration, importo, pri_log).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a numeric Glory device state into its constant name for display or logging. Values not
     * listed return an empty string, not null, so callers can concatenate the result directly.
     */
    public static String traduceStateDeviceGlory(int value) {
        String state = "";

        switch (value) {
            // Two different codes, 0 and 5000, both map to STATE_INITIALIZE.
            case 0:
            case 5000:
                state = "STATE_INITIALIZE";
                break;
            case 1000:
                state = "STATE_IDLE";
                break;
            case 1500:
                state = "STATE_IDLE_OCCUPY";
                break;
            case 2000:
                state = "STATE_DEPOSIT_BUSY";
                break;
            case 2050:
                state = "STATE_DEPOSIT_COUNTING";
                break;
            case 2055:
                state = "STATE_DEPOSIT_END";
                break;
            case 2100:
                state = "STATE_WAIT_STORE";
                break;
            case 2200:
                state = "STATE_STORE_BUSY";
                break;
            case 2300:
                state = "STATE_STORE_END";
                break;
            case 2500:
                state = "STATE_WAIT_RETURN";
                break;
            case 2600:
                state = "STATE_COUNT_BUSY";
                break;
            case 2610:
                state = "STATE_COUNT_COUNTING";
                break;
            case 2700:
                state = "STATE_REPLENISH_BUSY";
                break;
            case 3000:
                state = "STATE_DISPENSE_BUSY";
                break;
            case 3100:
                state = "STATE_WAIT_DISPENSE";
                break;
            case 4000:
                state = "STATE_REFILL";
                break;
            case 4050:
                state = "STATE_REFILL_COUNTING";
                break;
            case 4055:
                state = "STATE_REFILL_END";
                break;
            case 6000:
                state = "STATE_COLLECT_BUSY";
                break;
            case 6500:
                state = "STATE_VERIFY_BUSY";
                break;
            case 6600:
                state = "STATE_VERIFYCOLLECT_BUSY";
                break;
            case 7000:
                state = "STATE_INVENTORY_CLEAR";
                break;
            case 7100:
                state = "STATE_INVENTORY_ADJUST";
                break;
            case 8000:
                state = "STATE_DOWNLOAD_BUSY";
                break;
            case 8100:
                state = "STATE_LOG_READ_BUSY";
                break;
            case 9100:
                state = "STATE_BUSY";
                break;
            case 9200:
                state = "STATE_ERROR";
                break;
            case 9300:
                state = "STATE_COM_ERROR";
                break;
            case 9400:
                state = "STATE_WAIT_FOR_RESET";
                break;
            case 9500:
                state = "STATE_CONFIG_ERROR";
                break;
            case 50000:
                state = "STATE_LOCKED_BY_OTHER_SESSION";
                break;
        }

        // state keeps its initial empty value when no case matched.
        return state;
    }

    /**
     * Maps a Glory drawer status number to a short code string. Only 1, 2, 3, 4 and 21 have their
     * own codes; every other value, including 0 and negatives, gives "V".
     */
    public static String statoCassettoGlory(int status) {
        String statoCassetto;
        switch (status) {
            case 1: statoCassetto = "PV"; break;
            case 2: statoCassetto = "D"; break;
            case 3: statoCassetto = "PP"; break;
            case 4: statoCassetto = "P"; break;
            case 21: statoCassetto = "UM"; break;
            default: statoCassetto = "V";
        }
        return statoCassetto;
    }

    //FUNZIONE PER CARICARE L'IMMAGINE DELLA DENOMINAZIONE
    public static int getDrawableMoneta(IAmicoDenomination iPagaAmicoDenomination) {
        // Returns the drawable resource id for a PagAmico denomination. The cases cover 1 cent
        // through 200 euro; this enum has no E500 case here, so any constant outside those listed
        // falls to the error icon.
        int moneta;
        // Switching on an enum reference throws NullPointerException when the argument is null, so
        // callers must pass a non-null denomination. The same holds for every overload below.
        switch (iPagaAmicoDenomination) {
            case E0D01:
                moneta = R.drawable.selector_euro_1cent;
                break;
            case E0D02:
                moneta = R.drawable.selector_euro_2cent;
                break;
            case E0D05:
                moneta = R.drawable.selector_euro_5cent;
                break;
            case E0D10:
                moneta = R.drawable.selector_euro_10cent;
                break;
            case E0D20:
                moneta = R.drawable.selector_euro_20cent;
                break;
            case E0D50:
                moneta = R.drawable.selector_euro_50cent;
                break;
            case E001:
                moneta = R.drawable.selector_euro_1;
                break;
            case E002:
                moneta = R.drawable.selector_euro_2;
                break;
            case E005:
                moneta = R.drawable.selector_euro_5;
                break;
            case E010:
                moneta = R.drawable.selector_euro_10;
                break;
            case E020:
                moneta = R.drawable.selector_euro_20;
                break;
            case E050:
                moneta = R.drawable.selector_euro_50;
                break;
            case E100:
                moneta = R.drawable.selector_euro_100;
                break;
            case E200:
                moneta = R.drawable.selector_euro_200;
                break;
            default:
                // An enum constant without its own case, for example a non-euro value if the enum
                // defines one, gets the generic error drawable instead of failing.
                moneta = R.drawable.ic_dialog_error;
        }

        return moneta;
    }

    //FUNZIONE PER CARICARE L'IMMAGINE DELLA DENOMINAZIONE
    public static int getDrawableMoneta(ICimaDenomination iCimaDenomination) {
        // Same mapping as the PagAmico overload, plus E500, which maps to the 500 euro selector.
        int moneta;
        switch (iCimaDenomination) {
            case E0D01:
                moneta = R.drawable.selector_euro_1cent;
                break;
            case E0D02:
                moneta = R.drawable.selector_euro_2cent;
                break;
            case E0D05:
                moneta = R.drawable.selector_euro_5cent;
                break;
            case E0D10:
                moneta = R.drawable.selector_euro_10cent;
                break;
            case E0D20:
                moneta = R.drawable.selector_euro_20cent;
                break;
            case E0D50:
                moneta = R.drawable.selector_euro_50cent;
                break;
            case E001:
                moneta = R.drawable.selector_euro_1;
                break;
            case E002:
                moneta = R.drawable.selector_euro_2;
                break;
            case E005:
                moneta = R.drawable.selector_euro_5;
                break;
            case E010:
                moneta = R.drawable.selector_euro_10;
                break;
            case E020:
                moneta = R.drawable.selector_euro_20;
                break;
            case E050:
                moneta = R.drawable.selector_euro_50;
                break;
            case E100:
                moneta = R.drawable.selector_euro_100;
                break;
            case E200:
                moneta = R.drawable.selector_euro_200;
                break;
            case E500:
                moneta = R.drawable.selector_euro_500;
                break;
            default:
                moneta = R.drawable.ic_dialog_error;
        }

        return moneta;
    }

    //FUNZIONE PER CARICARE L'IMMAGINE DELLA DENOMINAZIONE
    public static int getDrawableMoneta(IDenomination iCimaDenomination) {
        // Overload for the Glory IDenomination enum, the same type that jSonArrayToDenomination
        // produces. The mapping matches the CIMA overload, including E500.
        int moneta;
        switch (iCimaDenomination) {
            case E0D01:
                moneta = R.drawable.selector_euro_1cent;
                break;
            case E0D02:
                moneta = R.drawable.selector_euro_2cent;
                break;
            case E0D05:
                moneta = R.drawable.selector_euro_5cent;
                break;
            case E0D10:
                moneta = R.drawable.selector_euro_10cent;
                break;
            case E0D20:
                moneta = R.drawable.selector_euro_20cent;
                break;
            case E0D50:
                moneta = R.drawable.selector_euro_50cent;
                break;
            case E001:
                moneta = R.drawable.selector_euro_1;
                break;
            case E002:
                moneta = R.drawable.selector_euro_2;
                break;
            case E005:
                moneta = R.drawable.selector_euro_5;
                break;
            case E010:
                moneta = R.drawable.selector_euro_10;
                break;
            case E020:
                moneta = R.drawable.selector_euro_20;
                break;
            case E050:
                moneta = R.drawable.selector_euro_50;
                break;
            case E100:
                moneta = R.drawable.selector_euro_100;
                break;
            case E200:
                moneta = R.drawable.selector_euro_200;
                break;
            case E500:
                moneta = R.drawable.selector_euro_500;
                break;
            default:
                moneta = R.drawable.ic_dialog_error;
        }

        return moneta;
    }

    //FUNZIONE PER CARICARE L'IMMAGINE DELLA DENOMINAZIONE
    public static int getDrawableMoneta(IMaticDenomination iMaticDenomination) {
        // Overload for the CashMatic denomination enum. Its mapping is identical to the CIMA and
        // Glory overloads.
        int moneta;
        switch (iMaticDenomination) {
            case E0D01:
                moneta = R.drawable.selector_euro_1cent;
                break;
            case E0D02:
                moneta = R.drawable.selector_euro_2cent;
                break;
            case E0D05:
                moneta = R.drawable.selector_euro_5cent;
                break;
            case E0D10:
                moneta = R.drawable.selector_euro_10cent;
                break;
            case E0D20:
                moneta = R.drawable.selector_euro_20cent;
                break;
            case E0D50:
                moneta = R.drawable.selector_euro_50cent;
                break;
            case E001:
                moneta = R.drawable.selector_euro_1;
                break;
            case E002:
                moneta = R.drawable.selector_euro_2;
                break;
            case E005:
                moneta = R.drawable.selector_euro_5;
                break;
            case E010:
                moneta = R.drawable.selector_euro_10;
                break;
            case E020:
                moneta = R.drawable.selector_euro_20;
                break;
            case E050:
                moneta = R.drawable.selector_euro_50;
                break;
            case E100:
                moneta = R.drawable.selector_euro_100;
                break;
            case E200:
                moneta = R.drawable.selector_euro_200;
                break;
            case E500:
                moneta = R.drawable.selector_euro_500;
                break;
            default:
                moneta = R.drawable.ic_dialog_error;
        }

        return moneta;
    }

    //FUNZIONE PER CARICARE L'IMMAGINE DELLA DENOMINAZIONE
    public static int getDrawableMoneta(IACDenomination iACDenomination) {
        // Overload for the VNE protocol enum, with the same mapping and the same error-icon
        // fallback as the overloads above.
        int moneta;
        switch (iACDenomination) {
            case E0D01:
                moneta = R.drawable.selector_euro_1cent;
                break;
            case E0D02:
                moneta = R.drawable.selector_euro_2cent;
                break;
            case E0D05:
                moneta = R.drawable.selector_euro_5cent;
                break;
            case E0D10:
                moneta = R.drawable.selector_euro_10cent;
                break;
            case E0D20:
                moneta = R.drawable.selector_euro_20cent;
                break;
            case E0D50:
                moneta = R.drawable.selector_euro_50cent;
                break;
            case E001:
                moneta = R.drawable.selector_euro_1;
                break;
            case E002:
                moneta = R.drawable.selector_euro_2;
                break;
            case E005:
                moneta = R.drawable.selector_euro_5;
                break;
            case E010:
                moneta = R.drawable.selector_euro_10;
                break;
            case E020:
                moneta = R.drawable.selector_euro_20;
                break;
            case E050:
                moneta = R.drawable.selector_euro_50;
                break;
            case E100:
                moneta = R.drawable.selector_euro_100;
                break;
            case E200:
                moneta = R.drawable.selector_euro_200;
                break;
            case E500:
                moneta = R.drawable.selector_euro_500;
                break;
            default:
                moneta = R.drawable.ic_dialog_error;
        }

        return moneta;
    }

    /**
     * Callback contract between the payment workers and the screen that started the payment. The
     * constructor calls CassettoNonPronto and UpdatePagamento directly; the other methods are
     * invoked by the workers, which are not part of this class.
     */
    public interface PagamentoListner {
        void CompletePagamento(double importo, double resto);

        /**
         * Called synchronously from the constructor when the drawer configuration or its model is
         * null, before any worker exists.
         */
        void CassettoNonPronto();

        void ShowPopUpMessage(String msg, View.OnClickListener listener);

        void ErrorPagamento(String msg, DialogType dialogType, boolean showPos);

        void CancelPagamento();

        void RimuovereMonete();

        void ResetCassetto(boolean stampaOrario);

        /**
         * The default returns a new empty list on each call. Only the Cashlogy path reads it, at
         * construction time, so an implementer that tracks Cashlogy payments must override it to
         * pass them in.
         */
        default ArrayList<CashlogyModels.Payment> UpdatePagamento() {
            return new ArrayList<>();
        }
    }

    /**
     * Serializes Glory denominations into a JSON array of objects with the keys DenominationValue,
     * Piece, Status and Category. A null or empty list gives an empty array rather than null. For
     * example, one entry with 3 pieces, status 1 and a null category becomes one object with Piece
     * 3, Status 1 and Category "".
     */
    static public  JSONArray denominationToJSonArray(ArrayList<Denomination> denominations) throws JSONException {
        JSONArray json = new JSONArray();
        if (denominations != null && !denominations.isEmpty()) {
            for (Denomination denomination : denominations) {
                JSONObject obj = new JSONObject();
                // The numeric value of the enum is stored instead of its name, and
                // jSonArrayToDenomination reads it back with getInt and
                // IDenomination.getEnumByValue.
                obj.put("DenominationValue", denomination.getDenomination().getValue());
                obj.put("Piece", denomination.getPiece());
                obj.put("Status", denomination.getStatus());
                // Category is always written, empty when null, because the reader uses
                // getString("Category"), which throws JSONException when the key is absent.
                if (denomination.getCateogry() != null) obj.put("Category", denomination.getCateogry());
                else obj.put("Category", "");
                json.put(obj);
            }
        }
        return json;
    }

    /**
     * Rebuilds Denomination objects from the array that denominationToJSonArray writes, in the
     * same order. A null or empty array gives an empty list. Each element must be an object with
     * all four keys, or getJSONObject, getInt or getString throws JSONException to the caller.
     */
    static public ArrayList<Denomination> jSonArrayToDenomination(JSONArray json) throws JSONException {
        ArrayList<Denomination> denominations = new ArrayList<>();

        if (json != null && json.length() > 0) {
            for (int i = 0; i < json.length(); i++) {
                JSONObject jsonObject = json.getJSONObject(i);
                // The number read here goes through IDenomination.getEnumByValue, which must
                // recognize every value that denominationToJSonArray wrote, or the round trip
                // breaks.
                IDenomination denomination = IDenomination.getEnumByValue(jsonObject.getInt("DenominationValue"));
                int piece = jsonObject.getInt("Piece");
                int status = jsonObject.getInt("Status");
                // A category that was null before serialization comes back as "", so a round trip
                // turns null into an empty string.
                String category = jsonObject.getString("Category");
                denominations.add(new Denomination(denomination, piece, status, category));
            }
        }

        // Returns a new list each time; the caller owns it and may change it freely.
        return denominations;
    }
}
