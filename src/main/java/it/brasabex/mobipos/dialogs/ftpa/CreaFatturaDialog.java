/*
 * Fragment dialog that gathers the data for an invoice or credit note across three tabs (general,
 * annotations, other) and, on confirm, turns it into an ItemInvoicePrintable. Arguments given to
 * instance are unpacked in instaceDialog, and the database handle and cash point are loaded in
 * onCreate. All of these feed the general tab built in onCreateView. The general tab is given this
 * dialog, whose updateCustomer refreshes both the stored customer and the other tab. The result is
 * assigned only when every check in applyHandler passes, or through the setter.
 */
package it.brasabex.mobipos.dialogs.ftpa;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.adapters.ViewPagerAdapter;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.FragmentCustomDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.fragments.ftpa.FTTabAltro;
import it.brasabex.mobipos.fragments.ftpa.FTTabAnnotazioni;
import it.brasabex.mobipos.fragments.ftpa.FTTabGenerale;
import it.brasabex.mobipos.interfaces.IChangeCustomer;
import it.brasabex.mobipos.models.ItemInvoicePrintable;
import it.brasabex.mobipos.models.PagamentoFTPA;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.ftpa.FtPaData;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.Utils;

import javax.annotation.Nonnull;

public class CreaFatturaDialog extends FragmentCustomDialog implements IChangeCustomer {
    private static final String TAG = "dialog_crea_fattura";
    /**
     * Stays null after cancel or a failed check; callers read it through getItemInvoicePrintable.
     */
    private ItemInvoicePrintable itemInvoicePrintable;
    private Cliente cliente;
    private PuntoCassa pc;
    private Cassiere cassiere;
    private DBHandler dbHandler;
    private String note;
    private boolean directInvoice;
    private FTTabAltro ftTabAltro;
    private FTTabAnnotazioni ftTabAnnotazioni;
    private FTTabGenerale ftTabGenerale;
    private boolean notaCredito;

    /**
     * Shorthand that passes an empty note to the five-argument factory.
     */
    public static CreaFatturaDialog instance(Cliente cliente, Cassiere cassiere, boolean directInvoice, boolean notaCredito) {
        return instance(cliente, cassiere, directInvoice, notaCredito, "");
    }

    /**
     * The values go into a Bundle so the framework can recreate the fragment with the same
     * arguments.
     */
    public static CreaFatturaDialog instance(Cliente cliente, Cassiere cassiere, boolean directInvoice, boolean notaCredito, String note) {
        Bundle args = new Bundle();
        args.putSerializable("cliente", cliente);
        args.putSerializable("cassiere", cassiere);
        args.putBoolean("directInvoice", directInvoice);
        args.putString("note", note);
        args.putBoolean("notaCredito", notaCredito);
        CreaFatturaDialog fragment = new CreaFatturaDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void instaceDialog() {
        // Any failure here, such as missing arguments, is only logged, leaving the fields at null
        // or false.
        try {
            super.instaceDialog();
            cliente = (Cliente) getArguments().getSerializable("cliente");
            cassiere = (Cassiere) getArguments().getSerializable("cassiere");
            note = getArguments().getString("note");
            directInvoice = getArguments().getBoolean("directInvoice");
            notaCredito = getArguments().getBoolean("notaCredito");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded here because onCreate runs before onCreateView, where the general tab needs both.
        dbHandler = DBHandler.getInstance(getContext());
        pc = MobiPOSApplication.getPc(getContext());
    }

    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.dialog_crea_fattura);
        // Back presses and outside touches do not close it, so closing is left to the cancel and
        // confirm buttons.
        setCancelable(false);

        ViewPager viewPager = view.findViewById(R.id.pager);
        TabLayout tabLayout = view.findViewById(R.id.tabs);

        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        ftTabGenerale = new FTTabGenerale(cassiere, pc, dbHandler, directInvoice, cliente, this, notaCredito);
        ftTabAnnotazioni = new FTTabAnnotazioni(note);
        ftTabAltro = new FTTabAltro(cliente);
        adapter.addFragment(ftTabGenerale, getString(R.string.tabGereale));
        adapter.addFragment(ftTabAnnotazioni, getString(R.string.tabAnnotazioni));
        adapter.addFragment(ftTabAltro, getString(R.string.tabAltro));
        viewPager.setAdapter(adapter);
        // A limit of 10 exceeds the three pages, so no tab is torn down, and applyHandler can read
        // all three whichever tab is shown.
        viewPager.setOffscreenPageLimit(10);
        tabLayout.setupWithViewPager(viewPager);

        ImageButton btnAnnulla = view.findViewById(R.id.searchAnnulla);
        ImageButton btnSeleziona = view.findViewById(R.id.searchSeleziona);

        btnAnnulla.setOnClickListener(dialogHanlder);
        btnSeleziona.setOnClickListener(dialogHanlder);

        return view;
    }

    /**
     * Shared by both buttons; clicks with any other id fall through the switch and do nothing.
     */
    final View.OnClickListener dialogHanlder = v -> {
        switch (v.getId()) {
            case R.id.searchAnnulla:
                dismiss();
                break;
            case R.id.searchSeleziona:
                applyHandler();
                break;
        }
    };

    private void applyHandler() {
        try {
            // Checks run in order and stop at the first failure, leaving the dialog open:
            // customer, invoice number (0 means not entered), payment, then the other-tab data.
            if (cliente == null) {
                MessageController.generateMessage(getContext(), DialogType.INFO, R.string.selectCustomer);
                return;
            }
            if (ftTabGenerale.getNumeroFattura() == 0) {
                MessageController.generateMessage(getContext(), DialogType.WARNING, R.string.insertNumFattura);
                return;
            }
            PagamentoFTPA pagamento = ftTabGenerale.getPagamento();
            if (pagamento == null) {
                MessageController.generateMessage(getContext(), DialogType.WARNING, R.string.notConfiguredPaymentFTPA);
                return;
            }

            FtPaData ftPaData = ftTabAltro.getFtPaData();
            // A null result returns here with no message.
            if (ftPaData == null)
                return;

            // The proforma flag comes from the cash point and split payment from the customer; the
            // other values come from the tabs and the arguments.
            itemInvoicePrintable = new ItemInvoicePrintable(cliente, ftTabGenerale.getDataFattura(),
                    ftTabGenerale.getNumeroFattura(), ftTabGenerale.getCopie(), pagamento, ftTabGenerale.getSerie(),
                    pc.getFatturaProforma(), cliente.isSplitPayment(), directInvoice, ftTabAnnotazioni.getNote(), ftPaData, notaCredito);

            dismiss();

        } catch (Exception ex) {
            // Unexpected errors are logged and shown with their message, and the dialog stays
            // open.
            ex.printStackTrace();
            MessageController.generateMessage(getContext(), DialogType.INFO, getString(R.string.errorExceptionMsg, ex.getMessage()));
        }
    }

    public void setItemInvoicePrintable(ItemInvoicePrintable itemInvoicePrintable) {
        this.itemInvoicePrintable = itemInvoicePrintable;
    }

    public ItemInvoicePrintable getItemInvoicePrintable() {
        return itemInvoicePrintable;
    }

    @Override
    public void show(FragmentManager manager) {
        // Always uses the fixed tag, so the manager can find the dialog by it.
        super.show(manager, TAG);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Sets the window width to 800 dp converted to pixels, with the height fitting the
            // content; this is done in onStart, when the dialog window exists.
            int width = Utils.dpToPx(800);
            dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setWindowAnimations(R.style.Animations_PopUpMenu_Reflect);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        }
    }

    @Override
    public void updateCustomer(Cliente cliente) {
        // ftTabAltro is set only in onCreateView, so this relies on the view having been built.
        this.cliente = cliente;
        ftTabAltro.updateCustomer(this.cliente);
    }
}
