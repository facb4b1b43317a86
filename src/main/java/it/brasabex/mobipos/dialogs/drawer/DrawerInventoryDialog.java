/*
 * A dialog fragment that drives the automatic cash drawer configured on the till. It sends a
 * refill to the worker for the drawer model and a typed withdrawal through CassettoController, and
 * for the VNE model it also exposes float and stacker emptying. The refill, float and emptying
 * workers all report back through the single shared operazione callback, which logs, shows
 * messages and saves the drawer's float. The public valigia methods update tvValigia as the
 * cassette is removed, counted and put back. A cassette already out when the dialog is created is
 * shown as soon as the view exists.
 */
package it.brasabex.mobipos.dialogs.drawer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.CassettoController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.dialogs.custom.FragmentCustomDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.TypeOperationStampaDrawer;
import it.brasabex.mobipos.evalue.ValigiaType;
import it.brasabex.mobipos.interfaces.drawer.IDrawerInventory;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.configurazione.drawer.AbstractDrawerConfiguration;
import it.brasabex.mobipos.models.configurazione.drawer.CashLogyConfiguration;
import it.brasabex.mobipos.models.configurazione.drawer.CimaConfiguration;
import it.brasabex.mobipos.models.configurazione.drawer.ItemDenominationStampa;
import it.brasabex.mobipos.models.configurazione.drawer.SafeMoneyConfiguration;
import it.brasabex.mobipos.models.model.ModelloCassetto;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.workers.drawers.StampaInfoDrawerWorker;
import it.brasabex.mobipos.workers.drawers.automaticcash.AzzeraOperationAutomaticCash;
import it.brasabex.mobipos.workers.drawers.automaticcash.FondoCassaAutomaticCash;
import it.brasabex.mobipos.workers.drawers.automaticcash.VersamentoAutomaticCash;
import it.brasabex.mobipos.workers.drawers.cima.VersamentoRequest;
import it.brasabex.mobipos.workers.drawers.glory.GloryInsertCoinStartWorker;
import it.brasabex.mobipos.workers.drawers.logy.CashLogyVersamento;
import it.brasabex.mobipos.workers.drawers.safemoney.VersamentoSafeMoneyWorker;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * Cash operations of a till with an automatic drawer: refill (versamento) and withdrawal
 * (prelievo) through the drawer, the AutomatiCash float and emptying, and the exchange of the drawer's cassette (valigia), whose
 * removal, amount and print the drawer reports as events.
 */
public class DrawerInventoryDialog extends FragmentCustomDialog {

    private Cassiere cassiere;
    /**
     * Which cassette is out, or NESSUNA. It is set from the arguments and by removedValigia, and
     * reset by updateClosePopUpValigia.
     */
    private ValigiaType valigia;
    /**
     * Null until onCreateView runs, so every valigia method checks it before use.
     */
    private TextView tvValigia;
    private EditText etImporto;

    /**
     * Cassiere and ValigiaType travel in the arguments Bundle as Serializable, so they survive the
     * fragment being recreated.
     */
    public static DrawerInventoryDialog instance(Cassiere cassiere, ValigiaType valigia) {
        Bundle args = new Bundle();
        args.putSerializable("cassiere", cassiere);
        args.putSerializable("valigia", valigia);
        DrawerInventoryDialog fragment = new DrawerInventoryDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void instaceDialog() {
        super.instaceDialog();
        // These keys must match the ones written in instance().
        cassiere = (Cassiere) getArguments().getSerializable("cassiere");
        valigia = (ValigiaType) getArguments().getSerializable("valigia");
    }

    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.dialog_drawer_inventory);
        tvValigia = view.findViewById(R.id.tvValigia);
        etImporto = view.findViewById(R.id.etImporto);
        view.findViewById(R.id.btVersamento).setOnClickListener(v -> versamento());
        view.findViewById(R.id.btPrelievo).setOnClickListener(v -> prelievo());
        view.findViewById(R.id.btChiudi).setOnClickListener(v -> dismiss());
        // the AutomatiCash drawer also takes its float and empties its banknote stacker from here
        boolean automatiCash = MobiPOSApplication.getPc(getContext()).getDrawerConfiguration().getModelloCassetto() == ModelloCassetto.VNE;
        // For any other model the float and emptying buttons are hidden, so their listeners below
        // can fire only on a VNE drawer.
        view.findViewById(R.id.btFondoCassa).setVisibility(automatiCash ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btSvuota).setVisibility(automatiCash ? View.VISIBLE : View.GONE);
        // Both workers get operazione, so their outcome arrives through the same callbacks as a
        // refill.
        view.findViewById(R.id.btFondoCassa).setOnClickListener(v -> new FondoCassaAutomaticCash(getContext(), cassiere, operazione).execute());
        view.findViewById(R.id.btSvuota).setOnClickListener(v -> new AzzeraOperationAutomaticCash(getContext(), cassiere, operazione,
                AzzeraOperationAutomaticCash.AzzeraOperationType.AZZERASTACKER, true).execute());
        // tvValigia is already bound here, so a cassette that was out at creation is shown at
        // once.
        if (valigia != ValigiaType.NESSUNA)
            removedValigia(valigia);
        return view;
    }

    @Override
    public void show(FragmentManager fragmentManager) {
        // Callers pass only the manager; the tag is fixed to TAG.
        super.show(fragmentManager, TAG);
    }

    /**
     * One callback object shared by the workers started from this dialog. getString needs the
     * fragment still attached to a context when a worker reports back.
     */
    private final IDrawerInventory.InventoryDrawerOperation operazione = new IDrawerInventory.InventoryDrawerOperation() {
        @Override
        public void CancelComunication(String message) {
            MessageController.generateMessage(getContext(), DialogType.INFO, message);
        }

        @Override
        public void CompleteComunicatoin(double total) {
            // Only a completed refill is logged; a cancel just shows an info message.
            MainLogger.getInstance(getContext()).writeLog(cassiere, "Versamento cassetto: " + total);
            MessageController.generateMessage(getContext(), DialogType.SUCCESS, getString(R.string.versamentoDrawerComplete, Utils.decimalFormat(total)));
        }

        @Override
        public void UpdateFondoCassa(ArrayList<ItemDenominationStampa> fondoCassa) {
            // the drawer's float after the refill, printed with the drawer's inventory
            DBHandler.getInstance(getContext()).updateFondoCassaCassettoAutomatico(fondoCassa);
        }

        @Override
        public void ErrorComunication(String error, boolean showWaringMessage, CustomProgressDialog customProgressDialog) {
            // The worker's progress dialog may be null. When present it is closed first, because
            // it cannot be dismissed by the user and would otherwise stay over the error.
            if (customProgressDialog != null && customProgressDialog.isShowing())
                customProgressDialog.dismiss();
            MessageController.generateMessage(getContext(), DialogType.ERROR, error);
        }
    };

    /**
     * Starts the refill on the drawer the till is set to.
     */
    private void versamento() {
        // The model is read on each press rather than kept in a field.
        AbstractDrawerConfiguration configuration = MobiPOSApplication.getPc(getContext()).getDrawerConfiguration();
        switch (configuration.getModelloCassetto()) {
            case CIMA:
                // Each case casts the configuration to its model's class, so a model must come
                // with its own configuration type or the cast fails.
                new VersamentoRequest(getContext(), (CimaConfiguration) configuration, cassiere, operazione).execute();
                break;
            case GLORY_CI5:
            case GLORY_CI10:
                // Both Glory sizes share one worker, which gets no cassiere and no progress dialog
                // here.
                new GloryInsertCoinStartWorker(getContext(), operazione, true).execute();
                break;
            case VNE:
                // VNE, LOGY and SAFE_MONEY each get a fresh ProgressCustomDialogCassetto on every
                // press; CIMA and Glory are given none.
                new VersamentoAutomaticCash(getContext(), cassiere, operazione, new ProgressCustomDialogCassetto(getContext())).execute();
                break;
            case LOGY:
                new CashLogyVersamento(getContext(), (CashLogyConfiguration) configuration, cassiere, 9999.0, operazione, new ProgressCustomDialogCassetto(getContext())).execute();
                break;
            case SAFE_MONEY:
                new VersamentoSafeMoneyWorker(getContext(), (SafeMoneyConfiguration) configuration, operazione, new ProgressCustomDialogCassetto(getContext())).execute();
                break;
            default:
                MessageController.generateMessage(getContext(), DialogType.INFO, R.string.disabledFunctionVersamentpDrawer);
        }
    }

    /**
     * Withdraws the amount typed from the drawer.
     */
    private void prelievo() {
        double importo = Utils.zeroIfNullOrEmpty(etImporto.getText().toString());
        // Any amount not above 0 stops here with the insert-amount message, before the drawer is
        // involved.
        if (importo <= 0) {
            MessageController.generateMessage(getContext(), DialogType.ERROR, R.string.insertImporto);
            return;
        }
        PuntoCassa pc = MobiPOSApplication.getPc(getContext());
        // the drawer workers end with code 0 and tell what went wrong in the message, empty when all was paid out
        CassettoController.launchPrelievoDrawer(getContext(), cassiere, pc, importo, (code, message) -> {
            if (message.isEmpty())
                MessageController.generateMessage(getContext(), DialogType.SUCCESS, getString(R.string.prelievoDrawerComplete, Utils.decimalFormat(importo)));
            else
                MessageController.generateMessage(getContext(), DialogType.WARNING, message);
        });
    }

    /**
     * The drawer reports its banknote or coin cassette taken out for the cash transport.
     */
    public void removedValigia(ValigiaType type) {
        // Saved even when the view is missing: if the event comes before onCreateView,
        // onCreateView shows it from this field.
        valigia = type;
        if (tvValigia != null) {
            tvValigia.setVisibility(View.VISIBLE);
            // Any type other than BANCONOTE shows the coins text.
            tvValigia.setText(type == ValigiaType.BANCONOTE ? R.string.valigiaBanconoteRimossa : R.string.valigiaMoneteRimossa);
        }
    }

    /**
     * The drawer reports the amount of the cassette removed: it is printed.
     */
    public void printValigia(double importoValigia) {
        // The amount replaces the removal text in the same label, and the print starts even when
        // the view is gone.
        if (tvValigia != null)
            tvValigia.setText(getString(R.string.valigiaImporto, Utils.decimalFormat(importoValigia)));
        new StampaInfoDrawerWorker(getContext(), importoValigia, 0, TypeOperationStampaDrawer.RIMOZIONEVALIGIA).execute();
    }

    /**
     * The drawer reports the end of the cassette exchange: ok when it ended well.
     */
    public void updateClosePopUpValigia(boolean ok) {
        // Reset first, so a later onCreateView shows no cassette.
        valigia = ValigiaType.NESSUNA;
        if (tvValigia != null)
            tvValigia.setVisibility(View.GONE);
        // A good end shows nothing; only a failure gets a message.
        if (!ok)
            MessageController.generateMessage(getContext(), DialogType.ERROR, R.string.valigiaErrore);
    }
}
