package it.brasabex.mobipos.fragments.axoncf;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.ViewPagerAdapter;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.AxonOpType;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.IFragmentModified;
import it.brasabex.mobipos.interfaces.axon.IAxonFunctionFG;
import it.brasabex.mobipos.interfaces.axon.IConfAxon;
import it.brasabex.mobipos.models.model.ModelPrinter;

public class ACTabIntestazioneEPie extends Fragment implements IFragmentModified {
    /**
     * Impostazioni Axon per l'utilizzo del driver per la stampante fiscale
     */
    private final IConfAxon confAxon;
    /**
     * Modello della stampante fiscale
     */
    private final ModelPrinter modelloEcr;
    private TabLayout tabLayout;
    private Button btLeggi, btInvia, btReset, btPredisponi;
    private ViewPager viewPager;
    private ViewPagerAdapter adapter;
    /**
     * Vriabile di supporto alla videata per la gestione della tab scelta
     */
    private IAxonFunctionFG tabSelected;
    /**
     * Variabile che identifica la chiusura della classe fragment
     */
    private boolean closed;
    /**
     * Dialog di conferma per il cambio di tab con modifiche non salvate
     */
    private ConfirmDialog confirmSwitchFragm = null;
    /**
     * Variabile che rappresneta lo stato di bind della classe
     */
    private boolean isBind;

    /**
     * Costruttore
     *
     * @param confAxon  Impostazioni Axon per l'utilizzo del driver per la stampante fiscale
     * @param modelloEcr Modello della stampante fiscale
     */
    public ACTabIntestazioneEPie(IConfAxon confAxon, ModelPrinter modelloEcr) {
        this.confAxon = confAxon;
        this.modelloEcr = modelloEcr;
        this.isBind = false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        //Si recupera il layout da dover utilizzare in funzione del dispositivo
        View rootView = inflater.inflate(MobiposController.needToRotateWyCash() ? R.layout.l500_ac_tab_progm_rt : R.layout.ac_tab_progm_rt, container, false);
        //Si effettua il bind degli oggetti con i componenti grafici
        bind(rootView);
        //Si aggiunge il Listener al cambio di tab
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                /*
                Se è stata chiusa la classe allora non si intraprese nessuna operazione
                 */
                if (!closed) {
                    /*
                    Altrimenti, si controlla che il fragment è stato modificato
                     */
                    if (tabSelected.isModified()) {
                        /*
                        Il fragment è stato modificato: si chiede conferma prima di cambiare tab
                         */
                        notChangeFragment((Fragment) tabSelected, adapter.getItem(tabLayout.getSelectedTabPosition()));
                    } else {
                        /*
                        L'oggetto non è stato modificato, si dive effettuare il cambio diretto
                         */
                        tabSelected = (IAxonFunctionFG) adapter.getItem(tabLayout.getSelectedTabPosition());
                        // The read runs 200 ms later on a Handler bound to the current thread's
                        // looper, with the new tab already set in tabSelected.
                        new Handler().postDelayed(() -> launchLettura(new CustomProgressDialog(getContext())), 200);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        //Azione al click del pulsante RESET
        btReset.setOnClickListener(v -> tabSelected.reset());
        //Azione al click del pulsante LEGGI
        btLeggi.setOnClickListener(v -> launchLettura(new CustomProgressDialog(getContext())));
        //Azione al click del pulsante INVIA
        btInvia.setOnClickListener(v -> launchSave());
        //Azione al click del pulsante PREDISPONI
        btPredisponi.setOnClickListener(v -> {
            // Predisponi is enabled only on the PIE tab, as set by launchLettura.
            tabSelected.predisponi(confAxon.getHandlerDb());
        });
        //Si mantiene in memoria una pagina adiacente del viewpager
        viewPager.setOffscreenPageLimit(1);
        //Si collega la tabLayout al viewPager
        tabLayout.setupWithViewPager(viewPager);
        //Si imposta la modalità a tab fisse
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        //Si consuma l'evento di tocco per disabilitare lo scorrimento manuale del viewPager
        viewPager.setOnTouchListener((v, event) -> true);
        //Si carica tutto quello che serve a caricare la videata
        loadActivity();
        //Si imposta il valore closed a falso
        closed = false;
        return rootView;
    }

    /**
     * Metodo che si occupa per il caricamento della videata in questione
     */
    private void loadActivity() {
        /*
        Il metodo verrà eseguito solo se il componente è stato binddto
         */
        if (isBind) {
            //Si rimuovono tutte le tab dalla viewPager
            viewPager.removeAllViews();
            //Si rimuovono tutte le tab dalla tabLayout
            tabLayout.removeAllTabs();
            //Si puliscono tutti i fragments dall'adapter
            adapter.clear();
            //Si generano i due fragments in questione
            final ACTabRow intestazione = new ACTabRow(AxonOpType.INTESTAZIONE, confAxon.getPc(), modelloEcr.maxSize());
            // Both tabs use the same pc and the line length from the printer model.
            final ACTabRow pie = new ACTabRow(AxonOpType.PIE, confAxon.getPc(), modelloEcr.maxSize());
            //Si imposta che il fragment selezionato al momento è l'intestazione
            tabSelected = intestazione;
            //Si aggiungeno i fragments all'apapter
            adapter.addFragment(intestazione, getString(R.string.intestazione));
            adapter.addFragment(pie, getString(R.string.pie));
            //Si aggiunge l'adapter al viewPager
            viewPager.setAdapter(adapter);
            //Si fa partire il comando di lettura automatico
            launchLettura(new CustomProgressDialog(getContext()));
        }
    }

    private void launchSave() {
        // tabSelected.launchSave() is evaluated before the write starts and supplies the data to
        // send for the current tab's op type.
        confAxon.launchWriteAxon(tabSelected.getAxonOpType(), (status, message) -> {
            switch (status) {
                //Nessun errore
                case 0:
                    // The re-read after success is passed a null progress dialog, so it runs
                    // without one.
                    MessageController.generateMessage(getContext(), DialogType.SUCCESS, R.string.updateRowSuccess, (e) -> launchLettura(null));
                    break;
                //E' richiesta la chiusura fiscale prima dell'invio
                case 16:
                    // The printer message is turned into a question by appending "?".
                    ConfirmDialog confirmDialog = new ConfirmDialog(getContext(), getString(R.string.warning), message + "?");
                    confirmDialog.setPositiveButton(R.string.confirm, v -> confAxon.doChiusuraFiscale(data -> {
                        // A non-zero closure status shows the decoded error and does not retry the
                        // save.
                        if (data.getStatus() != 0)
                            MessageController.generateMessage(getContext(), DialogType.ERROR, getString(R.string.errorInCloseFiscal) + "\n" + AxonMicrelecReplyPacketData.getErrors(data.getStatus()));
                        else {
                            // After a successful fiscal closure, the whole save is retried,
                            // rebuilding the payload from the tab.
                            launchSave();
                        }
                    }));
                    confirmDialog.setNegativeButton(R.string.cancel, null);
                    confirmDialog.show();
                    break;
                default:
                    MessageController.generateMessage(getContext(), DialogType.ERROR, message);
                    break;
            }
        }, this.tabSelected.launchSave());
    }

    private void launchLettura(CustomProgressDialog dlg) {
        // The read callback comes from the tab itself and receives the same dlg, which may be
        // null.
        confAxon.launchReadAxon(tabSelected.getAxonOpType(), dlg, true, tabSelected.launchLettura(dlg));
        /*
        Si abilita il tasto predisponi solo nella sezione pie, altrimenti si disabilta
         */
        btPredisponi.setEnabled(tabSelected.getAxonOpType().equals(AxonOpType.PIE));
    }

    private void bind(View v) {
        btPredisponi = v.findViewById(R.id.btPredisponi);
        btReset = v.findViewById(R.id.btReset);
        btInvia = v.findViewById(R.id.btInvia);
        btLeggi = v.findViewById(R.id.btLeggi);
        tabLayout = v.findViewById(R.id.tabs);
        viewPager = v.findViewById(R.id.pager);
        adapter = new ViewPagerAdapter(getChildFragmentManager());
        // isBind is set only after every view and the adapter exist. loadActivity depends on it
        // and runs right after bind in onCreateView.
        isBind = true;
    }

    @Override
    public boolean isModified() {
        // This is false until loadActivity has assigned tabSelected.
        return tabSelected != null && tabSelected.isModified();
    }

    @Override
    public void setClosed() {
        closed = true;
    }

    @Override
    public void clearView() {
        if (tabSelected != null) {
            tabSelected.clearView();
        }
    }

    @Override
    public void reLaunch() {
        // The tab-change handling is re-enabled and the current tab is read again after 200 ms.
        this.closed = false;
        new Handler().postDelayed(() -> launchLettura(new CustomProgressDialog(getContext())), 200);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
    }

    /**
     * Il metodo viene invocato quando si cerca di cambiare tab senza effettuare per precauzione il salvataggio
     * della riga selezionata
     *
     * @param current fragment attualmente selezionato
     * @param next    fragment da selezionare
     */
    public void notChangeFragment(Fragment current, Fragment next) {
        // A new confirmation is built only when none is showing, so repeated tab changes do not
        // stack dialogs.
        if (confirmSwitchFragm == null || !confirmSwitchFragm.isShowing()) {
            confirmSwitchFragm = new ConfirmDialog(getContext(), R.string.warning, R.string.cotinueToDeleteEdit);
            confirmSwitchFragm.setPositiveButton(R.string.next, view -> {
                // Confirming throws away the unsaved edits of the tab being left. If next is null,
                // tabSelected stays unchanged.
                tabSelected.clearView();
                if (next != null) {
                    tabSelected = (IAxonFunctionFG) next;
                    new Handler().postDelayed(() -> launchLettura(new CustomProgressDialog(getContext())), 200);
                }
            });
            // The position is looked up from the previous fragment. Both the TabLayout and the
            // ViewPager are moved back, because the tab bar has already switched.
            confirmSwitchFragm.setNegativeButton(R.string.cancel, view -> {
                int i = adapter.getPosItem(current);
                tabLayout.setScrollPosition(i, 0f, true);
                viewPager.setCurrentItem(i);
                tabLayout.getTabAt(i).select();
            });
            confirmSwitchFragm.show();
        }
    }
}
