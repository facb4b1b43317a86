/*
 * Runs the screen for reading and changing the settings of the fiscal printer reached at the cash
 * point's address, split into tabs that each edit one group of settings. Each tab calls back into
 * the activity through IConfAxon to start a read or a write, and both run on an AsyncTask against
 * the shared SF20Printer, with the results handed back to the tab's callback on the main thread.
 * Tab changes go through tabSelected: a tab with unsaved edits must be confirmed or cancelled
 * before another tab becomes current. Back, Up and a failed read send the user to the screen named
 * by the launch flags, with the cashier and flags passed along.
 */
package it.brasabex.mobipos.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.window.OnBackInvokedDispatcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import it.brasabex.eventbus.RefreshUIEvent;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocolException;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.ViewPagerAdapter;
import it.brasabex.mobipos.controllers.ActivityController;
import it.brasabex.mobipos.controllers.DisplayController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomPopupWindow;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.display.PresentationDisplay;
import it.brasabex.mobipos.evalue.AxonOpType;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.fragments.axoncf.ACTabIntestazioneEPie;
import it.brasabex.mobipos.fragments.axoncf.ACTabIvaReparti;
import it.brasabex.mobipos.fragments.axoncf.ACTabLoghi;
import it.brasabex.mobipos.fragments.axoncf.ACTabPagamenti;
import it.brasabex.mobipos.fragments.axoncf.ACTabParametriS;
import it.brasabex.mobipos.interfaces.IFragmentModified;
import it.brasabex.mobipos.interfaces.IOperation;
import it.brasabex.mobipos.interfaces.axon.IAxonRead;
import it.brasabex.mobipos.interfaces.axon.IConfAxon;
import it.brasabex.mobipos.interfaces.axon.IOperationAxon;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.utils.Parameters;
import it.brasabex.mobipos.workers.printer.CommandToAxonMicrelec;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class AxonConfigurationActivity extends AppCompatActivity implements IConfAxon {
    private DBHandler dbHandler;
    private Cassiere cassiere;
    /**
     * The tab treated as current for the unsaved-changes check; it can differ from the tab shown
     * while the confirmation dialog is open.
     */
    private IFragmentModified tabSelected;
    private ViewPagerAdapter adapter;
    /**
     * The discard-changes dialog now on screen, or null before the first one; it is used to block
     * a second dialog and any new read while it shows.
     */
    private ConfirmDialog confirmSwitchFragm = null;
    private SF20Printer printer;
    /**
     * Launch flags are kept only to pass them back to the screen the user returns to; the two
     * comeFrom flags choose that screen, with comeFromGestioneSale checked first.
     */
    private boolean cassaSpenta = false, usaBilanciaInLocale = false, comeFromGestioneSale = false, comeFromTavolo = false;
    private Tavolo receivedTavolo;
    private PuntoVendita pv;
    private PuntoCassa pc;
    private ActivationObject ao;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Decides whether the ACTabParametriS tab is added; it must be at least 126.
     */
    private int versioneAxon;
    /**
     * Secondary customer display, looked up again on each resume and dismissed in finish.
     */
    private PresentationDisplay presentationDisplay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tabs are built again, and read again from the printer, each time, so the saved ones
        // are not restored: they take their settings from the host.
        super.onCreate(null);
        // Orientation is set before the layout is inflated, so the content is built only in the
        // chosen landscape direction.
        if (MobiposController.needToRotateWyCash())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.axon_configurazione_layout);
        dbHandler = DBHandler.getInstance(getApplicationContext());
        pc = MobiPOSApplication.getPc(this);
        ao = MobiPOSApplication.getAo(this);
        pv = MobiPOSApplication.getPv(this);
        registerOnBack();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.promDispRt);
        this.cassiere = (Cassiere) getIntent().getSerializableExtra("SRZ_OBJ_CASSIERE");
        // With no extra the value is 100, which is below 126, so the ACTabParametriS tab is left
        // out.
        versioneAxon = getIntent().getIntExtra("SRZ_VERSIONE_AXON", 100);
        comeFromGestioneSale = getIntent().getBooleanExtra("COME_FROM_GESTIONE_SALE", false);
        cassaSpenta = getIntent().getBooleanExtra("CASH_REGISTER_IS_ACTIVE", false);
        receivedTavolo = (Tavolo) getIntent().getSerializableExtra("SRZ_OBJ_TAVOLO");
        usaBilanciaInLocale = getIntent().getBooleanExtra("NO_BALANCE", false);
        comeFromTavolo = getIntent().getBooleanExtra("COME_FROM_TAVOLO", false);
        // The cashier login is written on a plain thread so the database write does not block the
        // main thread during startup.
        new Thread(() -> dbHandler.updateWriteCassiereLogged(cassiere, null)).start();
        bindView();
        // The printer must exist before loadActivity runs, because several tabs take its model and
        // service flag in their constructors.
        printer = new SF20Printer(this, new ModelPrinter(ModelloEcr.getModelloByID(pc.getIdModelloEcr()), pc.getIpAddress()));
        // Posting defers building the tabs to a later pass of the main thread, after onCreate has
        // returned.
        tabLayout.post(this::loadActivity);
    }

    private void bindView() {
        tabLayout = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.pager);
    }

    private void loadActivity() {
        // Clears any pages left in the pager before the new adapter is set.
        viewPager.removeAllViews();
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        ACTabIntestazioneEPie tab1 = new ACTabIntestazioneEPie(this, printer.getModelPrinter());
        adapter.addFragment(tab1, getString(R.string.promIntestazionePie));
        ACTabIvaReparti tab2 = new ACTabIvaReparti(this);
        adapter.addFragment(tab2, getString(R.string.promIvaReparti));
        ACTabPagamenti tab3 = new ACTabPagamenti(this, printer.getModelPrinter().isServiceAxon());
        adapter.addFragment(tab3, getString(R.string.pym_title));
        if (versioneAxon >= 126) {
            ACTabParametriS tab4 = new ACTabParametriS(this, printer.getModelPrinter());
            adapter.addFragment(tab4, getString(R.string.promParamS));
        }
        ACTabLoghi tab5 = new ACTabLoghi(this, pc.getModelloEcr());
        adapter.addFragment(tab5, getString(R.string.loghi));
        viewPager.setAdapter(adapter);
        // A limit of 5 keeps every page alive (four or five tabs), so a tab's unsaved edits are
        // not lost when the pager scrolls away from it.
        viewPager.setOffscreenPageLimit(5);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setOnTouchListener((v, event) -> false);
        // Matches the pager's first page, which is shown when the adapter is set.
        tabSelected = tab1;
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The TabLayout has already moved to the new tab here; if the old tab has unsaved
                // edits, the dialog either accepts the move or moves the selection back.
                if (tabSelected.isModified())
                    notChangeFragment((Fragment) tabSelected, adapter.getItem(tabLayout.getSelectedTabPosition()));
                else {
                    // With no unsaved edits the new tab becomes current and reLaunch lets it
                    // refresh its data.
                    tabSelected = (IFragmentModified) adapter.getItem(tabLayout.getSelectedTabPosition());
                    tabSelected.reLaunch();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public void notChangeFragment(final Fragment fragmentModified, final Fragment fragmentToShow) {
        // Only one confirmation is shown at a time; tab events that arrive while it is open are
        // ignored.
        if (confirmSwitchFragm != null && confirmSwitchFragm.isShowing())
            return;
        confirmSwitchFragm = new ConfirmDialog(this, getString(R.string.warning),
                "Ci sono modifiche non salvate.\nContinuando le modifiche verranno eliminate!");
        // Continue discards the old tab's edits through clearView and then makes the new tab
        // current; with a null target only the edits are cleared and tabSelected stays the same.
        confirmSwitchFragm.setPositiveButton("Continua", v -> {
            ((IFragmentModified) fragmentModified).clearView();
            if (fragmentToShow != null) {
                tabSelected = (IFragmentModified) fragmentToShow;
                tabSelected.reLaunch();
            }
        });
        // Cancel puts the indicator, the pager page and the tab selection back on the tab with the
        // edits, so the shown tab matches tabSelected again.
        confirmSwitchFragm.setNegativeButton("Annulla", v -> {
            int position = adapter.getPosItem(fragmentModified);
            tabLayout.setScrollPosition(position, 0f, true);
            viewPager.setCurrentItem(position);
            tabLayout.getTabAt(position).select();
        });
        confirmSwitchFragm.show();
    }

    @Override
    public void launchReadAxon(AxonOpType axonOpType, CustomProgressDialog pd, boolean closeProgressDialog, IAxonRead iAxonRead) {
        // No read starts while the discard dialog is open, and the caller's IAxonRead receives no
        // call in that case.
        if (confirmSwitchFragm != null && confirmSwitchFragm.isShowing())
            return;
        new ReadAxonWorker(axonOpType, pd, closeProgressDialog, iAxonRead).execute();
    }

    @Override
    public void launchWriteAxon(AxonOpType axonOpType, IOperation iAxonRead, ArrayList<String> messaggi) {
        // Writes have no dialog guard; each call starts its own worker with its own progress
        // dialog.
        new WriteAxonWorker(axonOpType, iAxonRead, messaggi).execute();
    }

    @Override
    public Cassiere getCassiere() {
        return this.cassiere;
    }

    @Override
    public DBHandler getHandlerDb() {
        return dbHandler;
    }

    @Override
    public PuntoCassa getPc() {
        return pc;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // The back key first starts the return navigation and the event is still passed to
                // the superclass afterwards.
                goBack();
                break;
            }
            default: {

                break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void registerOnBack() {
        // From Android 13 the back gesture is delivered through this callback instead of
        // onKeyDown, so both routes lead to goBack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::goBack);
    }

    private void goBack() {
        Intent i = null;
        // With neither launch flag set the intent stays null and nothing happens, so the screen
        // remains open.
        if (comeFromGestioneSale)
            i = new Intent(this, GestioneSaleActivity.class);
        else if (comeFromTavolo) {
            i = new Intent(this, TavoloActivity.class);
            i.putExtra("SRZ_OBJ_TAVOLO", receivedTavolo);
        }
        if (i != null) {
            // The same cashier and flags received at launch are sent back, so the calling screen
            // gets its state again.
            i.putExtra("SRZ_OBJ_CASSIERE", cassiere);
            i.putExtra("CASH_REGISTER_IS_ACTIVE", cassaSpenta);
            i.putExtra("NO_BALANCE", usaBilanciaInLocale);
            ActivityController.goTo(this, i);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Handle the back button
            case android.R.id.home: {
                // Up does the same as goBack, and the event is consumed with true even when there
                // is no screen to return to.
                Intent i = null;
                if (comeFromGestioneSale)
                    i = new Intent(this, GestioneSaleActivity.class);
                else if (comeFromTavolo) {
                    i = new Intent(this, TavoloActivity.class);
                    i.putExtra("SRZ_OBJ_TAVOLO", receivedTavolo);
                }
                if (i != null) {
                    i.putExtra("SRZ_OBJ_CASSIERE", cassiere);
                    i.putExtra("CASH_REGISTER_IS_ACTIVE", cassaSpenta);
                    i.putExtra("NO_BALANCE", usaBilanciaInLocale);
                    ActivityController.goTo(this, i);
                }
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ActivityController.onPauseApp();
        // Unregistering here pairs with the register in onResume, so events reach this screen only
        // while it is in the foreground.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        // The cash point, point of sale and activation data are read again on each resume, so the
        // values used by the services restart and by the event handler are current.
        ao = MobiPOSApplication.getAo(this);
        pc = MobiPOSApplication.getPc(this);
        pv = MobiPOSApplication.getPv(this);
        ActivityController.tryToRestartServices(this, pc, pv, ao);
        presentationDisplay = DisplayController.getInstance().getPresentationDisplay(this);
        // The customer display is shown only if one exists and is not already showing.
        if (presentationDisplay != null && !presentationDisplay.isShowing())
            presentationDisplay.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // The secondary display is closed when the activity finishes, so it does not stay on
        // screen after the activity has finished.
        if (presentationDisplay != null)
            presentationDisplay.dismiss();
    }

    /**
     * Runs on the main thread because it builds and shows a popup; events come from the EventBus
     * registered in onResume.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RefreshUIEvent event) {
        try {
            String dataString = event.getMessage();
            JSONObject json = new JSONObject(dataString);
            // The message is JSON with an Action code, and only the pre-bill action is handled;
            // others are ignored.
            final int action = json.getInt("Action");

            // action 2: pre-bill printed for a table
            if (action == Parameters.ACTION_EVENT_BUS_PRECONTO) {
                JSONObject data = json.getJSONObject("Data");
                int idTavolo = data.getInt("Tavolo");
                int idSala = data.getInt("Sala");
                final int nConto = data.getInt("NConto");
                final Tavolo tavolo = dbHandler.getTavoloById(idTavolo);
                Sala sala = dbHandler.getSalaById(idSala);
                View.OnClickListener clickListener = v -> {
                    Intent intent = new Intent(this, TavoloActivity.class);
                    // An id of 0 means the table itself is opened; otherwise the table with that
                    // id is loaded and opened, and either one gets the bill number from the event.
                    if (tavolo.getIdUnitoDestinatario() == 0) {
                        tavolo.setnConto(nConto);
                        intent.putExtra("SRZ_OBJ_TAVOLO", tavolo);
                    } else {
                        Tavolo temp = dbHandler.getTavoloById(tavolo.getIdUnitoDestinatario());
                        temp.setnConto(nConto);
                        intent.putExtra("SRZ_OBJ_TAVOLO", temp);
                    }
                    intent.putExtra("SRZ_OBJ_CASSIERE", cassiere);
                    intent.putExtra("CASH_REGISTER_IS_ACTIVE", cassaSpenta);
                    ActivityController.goTo(this, intent);
                };
                String title = getResources().getString(R.string.printPreconto);
                String message = getResources().getString(R.string.printPrecontoMessage, sala.getDescrizione(), tavolo.getDescrizione());
                // The setting is in seconds and the popup takes milliseconds, so a setting of 5
                // gives 5000.
                int autoCloseDialogTime = pc.getAutoCloseNotifichePrecontoOrder() * 1000;
                // The popup sits at the bottom-start corner of the window, 5 pixels across and 50
                // up, and tapping it opens the table through the listener above.
                new CustomPopupWindow(this, title, message, autoCloseDialogTime, clickListener).showAtLocation(this.getWindow().getDecorView().getRootView(), Gravity.BOTTOM | Gravity.START, 5, 50);
            }
        } catch (Exception ex) {
            // Any failure, such as bad JSON, a missing key or a table or room not found, is only
            // logged and no popup appears.
            ex.printStackTrace();
        }
    }

    @Override
    public void doChiusuraFiscale(IOperationAxon iOperationAxon) {
        // Sends the command with the logged cashier through CommandToAxonMicrelec and passes the
        // caller's callback to it.
        new CommandToAxonMicrelec(this, "CF", "1", cassiere, iOperationAxon).execute();
    }

    /**
     * Reads one group of settings from the printer; the reply packet's status is the outcome, and
     * the data read is kept in response for the callback.
     */
    private class ReadAxonWorker extends AsyncTask<Void, Integer, AxonMicrelecReplyPacketData> {

        private final AxonOpType axonOpType;
        private final IAxonRead iAxonRead;
        /**
         * May come from the caller so that several reads in a row share one progress dialog.
         */
        private CustomProgressDialog pd;
        /**
         * Filled only when readConfiguration returns; after a protocol error it stays null and is
         * not passed on.
         */
        private ArrayList<AxonMicrelecReplyPacketData> response;
        /**
         * When false the dialog stays open on success, so the caller can chain another read or
         * close it.
         */
        private final boolean close;

        public ReadAxonWorker(AxonOpType axonOpType, CustomProgressDialog pd, boolean closeProgressDialog, IAxonRead iAxonRead) {
            this.axonOpType = axonOpType;
            this.iAxonRead = iAxonRead;
            this.pd = pd;
            this.close = closeProgressDialog;
        }

        @Override
        protected void onPreExecute() {
            // A dialog is created only when none was passed, and an open one is not shown again.
            if (pd == null)
                pd = new CustomProgressDialog(AxonConfigurationActivity.this);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loadingRequest);
            if (!pd.isShowing())
                pd.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Only payment and department reads show a count, with the published value put into
            // the message; other types keep the loading text.
            switch (axonOpType) {
                case PAGAMENTI:
                    pd.setMessage(getString(R.string.loadingReadPagamenti, values[0]));
                    break;
                case REPARATI:
                    pd.setMessage(getString(R.string.loadingReadReparti, values[0]));
                    break;
            }
        }

        @Override
        protected AxonMicrelecReplyPacketData doInBackground(Void... voids) {
            try {
                // The printer reports progress through publishProgress, which reaches
                // onProgressUpdate on the main thread.
                response = printer.readConfiguration(axonOpType, this::publishProgress);
            } catch (AxonMicrelecProtocolException e) {
                // A protocol error returns the printer's reply, whose non-zero status leads to the
                // error branch in onPostExecute.
                return e.getAxonMicrelecReplyPacketData();
            }
            // Status 0 with an empty text marks a successful read.
            return new AxonMicrelecReplyPacketData(0, "");
        }

        @Override
        protected void onPostExecute(AxonMicrelecReplyPacketData status) {
            super.onPostExecute(status);
            // On success the dialog closes only if close was requested; on error it closes when
            // the user dismisses the message.
            if (close && pd != null)
                pd.dismiss();
            if (status.getStatus() == 0) {
                try {
                    // If the tab fails while applying the data, a generic error is shown and its
                    // button leaves the screen the same way goBack does.
                    iAxonRead.readComplete(response);
                } catch (Exception ex) {
                    MessageController.generateMessage(AxonConfigurationActivity.this, DialogType.ERROR, R.string.generic_error, v -> {
                        Intent i = null;
                        if (comeFromGestioneSale)
                            i = new Intent(AxonConfigurationActivity.this, GestioneSaleActivity.class);
                        else if (comeFromTavolo) {
                            i = new Intent(AxonConfigurationActivity.this, TavoloActivity.class);
                            i.putExtra("SRZ_OBJ_TAVOLO", receivedTavolo);
                        }
                        if (i != null) {
                            i.putExtra("SRZ_OBJ_CASSIERE", cassiere);
                            i.putExtra("CASH_REGISTER_IS_ACTIVE", cassaSpenta);
                            i.putExtra("NO_BALANCE", usaBilanciaInLocale);
                            ActivityController.goTo(AxonConfigurationActivity.this, i);
                        }
                    });
                }
            } else
                MessageController.generateMessage(AxonConfigurationActivity.this, DialogType.ERROR, AxonMicrelecReplyPacketData.getErrors(status.getStatus()), v -> {
                    // The tab is told the read failed, and the dialog is closed here even when
                    // close was false.
                    iAxonRead.errorRead();
                    if (pd != null)
                        pd.dismiss();
                });
        }
    }

    /**
     * Writes one group of settings from the given message list to the printer and hands the
     * resulting status to the caller.
     */
    private class WriteAxonWorker extends AsyncTask<Void, Integer, AxonMicrelecReplyPacketData> {

        private final AxonOpType axonOpType;
        private final IOperation iAxonRead;
        private CustomProgressDialog pd;
        private final ArrayList<String> message;

        public WriteAxonWorker(AxonOpType axonOpType, IOperation iAxonRead, ArrayList<String> messaggi) {
            this.axonOpType = axonOpType;
            this.iAxonRead = iAxonRead;
            this.message = messaggi;
        }

        @Override
        protected void onPreExecute() {
            // Unlike a read, a write always uses a new dialog, and onPostExecute always closes it.
            pd = new CustomProgressDialog(AxonConfigurationActivity.this);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loadingRequest);
            pd.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Department and payment writes show the published count; a logo write shows a fixed
            // message and other types keep the loading text.
            switch (axonOpType) {
                case REPARATI:
                    pd.setMessage(getString(R.string.loadingWriteReparti, values[0]));
                    break;
                case PAGAMENTI:
                    pd.setMessage(getString(R.string.loadingWritePagamenti, values[0]));
                    break;
                case LOGO:
                    pd.setMessage(R.string.loadingWriteLogo);
                    break;
            }
        }

        @Override
        protected AxonMicrelecReplyPacketData doInBackground(Void... voids) {
            // The status returned by the printer is passed through unchanged, so any error comes
            // back as a non-zero status.
            return printer.writeConfiguration(axonOpType, this::publishProgress, message);
        }

        @Override
        protected void onPostExecute(AxonMicrelecReplyPacketData status) {
            super.onPostExecute(status);
            if (pd != null)
                pd.dismiss();
            // The caller gets the status code with its error text and decides what to show; the
            // text is looked up even when the status is 0.
            iAxonRead.completeOperation(status.getStatus(), AxonMicrelecReplyPacketData.getErrors(status.getStatus()));
        }
    }
}
