/*
 * Shows a dialog that lists either the rooms of the current point of sale or the tables of one
 * given room, sorted by description, state or backup date, and lets the user pick a room, pick one
 * or more tables, create a table, or start a remote backup of the selected room layouts. The
 * constructor fixes the mode: with no room it lists rooms, with a room it lists tables. onCreate
 * adjusts the controls and starts LoaderWorker 200 ms later. LoaderWorker fills sale or tavolos
 * from DBHandler and builds the adapter. Clicks copy the adapter's selection into selectedSala,
 * selectedTavolo or tavoliSelected and dismiss, so callers read the getters after dismissal.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.guielementlibrary.ThreeCheckBox;
import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.adapters.ConfigurazioneSalaAdapter;
import it.brasabex.mobipos.adapters.ConfigurazioneSalaAdapter.SortBY;
import it.brasabex.mobipos.controllers.FileManagerController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.anagrafica.risto.NewOrEditTavoloDialog;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.configurazione.sala.CFSala;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.workers.risto.gestsale.BackupSalaConfigurationWorker;
import it.brasabex.utilslibrary.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Dialog whose result is read through getSelectedSala, getSelectedTavolo and getTavoliSelected
 * once it has been dismissed.
 */
public class ConfSalaDialog extends BasicDialog {

    private Button btUpload, btCreaTavolo;
    private RecyclerView listView;
    private TextView txtBackup, txtStato, txtDesc, txtLastBackUp;
    private CheckBox checkAllPunti;
    private LinearLayout llUpLoad;
    private ThreeCheckBox threeCheckBox;
    /**
     * Rooms of the current point of sale; filled by LoaderWorker only in room mode (selectedSala
     * null), otherwise stays null.
     */
    private ArrayList<Sala> sale;
    /**
     * Tables of selectedSala; either passed in by the caller or loaded by LoaderWorker when the
     * caller passed null.
     */
    private ArrayList<Tavolo> tavolos;
    private ImageButton btSeleziona, btClose;
    /**
     * Current sort key shared by the header clicks and updateSort; null until LoaderWorker sets
     * STATOD after loading.
     */
    private SortBY sort;
    private final DBHandler dbHandler;
    private Sala selectedSala;
    private Tavolo selectedTavolo;
    /**
     * Multi-selection result in table mode; also set to the single newly created table after a
     * successful create.
     */
    private ArrayList<Tavolo> tavoliSelected;
    private FileManagerController fileManagerController;
    /**
     * Adapter built in LoaderWorker.onPostExecute; null until loading finishes, which is why the
     * close and three-state handlers check it.
     */
    private ConfigurazioneSalaAdapter confsalaTavolo;
    /**
     * True while backup mode is on; flips the meaning of btSeleziona from choosing to backing up.
     */
    private boolean upLoad;

    /**
     * Room-list mode: no room and no tables, so LoaderWorker loads every room of the point of
     * sale.
     */
    public ConfSalaDialog(Context context) {
        this(context, null, null);
        fileManagerController = FileManagerController.getInstance(context);
    }

    /**
     * A null sala means room mode; a non-null sala with null tavolos loads that room's tables from
     * the database; non-null tavolos are shown as given and enable the create-table button.
     */
    public ConfSalaDialog(Context context, Sala sala, ArrayList<Tavolo> tavolos) {
        super(context);
        dbHandler = DBHandler.getInstance(context);
        this.selectedSala = sala;
        this.tavolos = tavolos;
        this.upLoad = false;
        this.fileManagerController = FileManagerController.getInstance(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // threeCheckBox and the other view fields are used right after this call, so they must
        // already be bound when it returns.
        super.onCreate(savedInstanceState, R.layout.dialog_configurazione_sala);
        threeCheckBox.setState(ThreeCheckBox.eNumState.UNCHECKED);
        btCreaTavolo.setVisibility(View.GONE);
        // In table mode the backup controls are hidden; in room mode the three-state checkbox
        // stays hidden until backup mode is switched on.
        if (selectedSala != null) {
            btUpload.setVisibility(View.GONE);
            txtBackup.setVisibility(View.GONE);
            txtLastBackUp.setVisibility(View.GONE);
            checkAllPunti.setVisibility(View.GONE);
        } else {
            threeCheckBox.setVisibility(View.GONE);
        }
        // Creating a table is offered only when the caller supplied the table list, because a
        // successful create appends to that list.
        if (tavolos != null)
            btCreaTavolo.setVisibility(View.VISIBLE);

        llUpLoad.setVisibility(View.GONE);
        // Loading is posted 200 ms later, so the adapter, and everything that reads it, exists
        // only after LoaderWorker completes.
        new Handler().postDelayed(() -> new LoaderWorker(getMContext()).execute(), 200);

        // One listener serves every clickable view and branches on its id.
        View.OnClickListener onClickListener = view -> {
            switch (view.getId()) {
                case R.id.btUpload:
                    // Toggles backup mode and shows or hides the select-all checkbox, the
                    // all-points checkbox and the backup panel together; the adapter is told too,
                    // so it can switch its selection behaviour.
                    upLoad = !upLoad;
                    threeCheckBox.setVisibility(upLoad ? View.VISIBLE : View.GONE);
                    checkAllPunti.setVisibility(upLoad ? View.VISIBLE : View.GONE);
                    llUpLoad.setVisibility(upLoad ? View.VISIBLE : View.GONE);
                    confsalaTavolo.setUpLoad(upLoad);
                    btUpload.setText(upLoad ? R.string.cancelBackup : R.string.remoteBackup);
                    break;
                case R.id.btClose:
                    // Clears any adapter selection and both single results, so a caller reading
                    // the getters after a plain close gets null for room and table.
                    if (confsalaTavolo != null)
                        confsalaTavolo.updateSelected(false);
                    selectedSala = null;
                    selectedTavolo = null;
                    dismiss();
                    break;
                case R.id.txtDesc:
                    // Any key other than DESCRIZIONED, including the initial STATOD, switches to
                    // DESCRIZIONED; a second click switches to DESCRIZIONEU.
                    if (sort == SortBY.DESCRIZIONED)
                        sort = SortBY.DESCRIZIONEU;
                    else
                        sort = SortBY.DESCRIZIONED;
                    confsalaTavolo.sort(sort);
                    updateSort();
                    break;
                case R.id.btSeleziona:
                    // Backup mode: this dialog is dismissed as soon as the confirmation is shown,
                    // so the positive button runs after this dialog is gone, reading the selected
                    // room layouts from the adapter.
                    if (upLoad) {
                        ConfirmDialog confirmDialog = new ConfirmDialog(getMContext());
                        confirmDialog.setTitle(R.string.warning);
                        confirmDialog.setSubtitle(R.string.saveConfiguationSale);
                        confirmDialog.setPositiveButton(R.string.yesnext, pView -> {
                            ArrayList<CFSala> cfSalas = confsalaTavolo.getArrayCFSalaSelect();
                            // An empty or null selection only shows a warning and starts no
                            // backup.
                            if (cfSalas == null || cfSalas.isEmpty()) {
                                MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.selectLastOneSala);
                                return;
                            }
                            // The backup worker gets the selected layouts and the all-points flag;
                            // its completion callback calls dismiss again.
                            BackupSalaConfigurationWorker backupSalaConfigurationWorker = new BackupSalaConfigurationWorker(getMContext(), cfSalas, checkAllPunti.isChecked(), di -> dismiss());
                            backupSalaConfigurationWorker.execute();
                        });
                        confirmDialog.setNegativeButton(R.string.cancel, null);
                        confirmDialog.show();
                        dismiss();
                        return;
                    } else if (selectedSala == null) {
                        // Room mode: a negative adapter selection index means nothing is selected;
                        // otherwise the index addresses sale directly.
                        if (confsalaTavolo.getSelected() < 0) {
                            MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.selectSala);
                            return;
                        }
                        selectedSala = sale.get(confsalaTavolo.getSelected());
                    } else {
                        // Table mode reads both the multi-selection and the single selection; if
                        // the list is non-empty, the single table is cleared, so the caller gets
                        // either one table or a list, never both. Example: single index 2 with
                        // three ticked tables leaves selectedTavolo null and tavoliSelected
                        // holding three tables.
                        tavoliSelected = confsalaTavolo.getArrayTavoliSelected();
                        selectedTavolo = confsalaTavolo.getSelected() >= 0 ? tavolos.get(confsalaTavolo.getSelected()) : null;
                        if (selectedTavolo == null && (tavoliSelected == null || tavoliSelected.isEmpty())) {
                            MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.beforeSelectTavolo);
                            return;
                        } else if (tavoliSelected != null && !tavoliSelected.isEmpty())
                            selectedTavolo = null;
                    }
                    // Reached only with a valid selection; the caller picks the result up after
                    // dismissal.
                    dismiss();
                    break;
                case R.id.txtStato:
                    // Same toggle as the description header: any other key goes to STATOD first,
                    // then alternates with STATOU.
                    if (sort == SortBY.STATOD)
                        sort = SortBY.STATOU;
                    else
                        sort = SortBY.STATOD;
                    confsalaTavolo.sort(sort);
                    updateSort();
                    break;
                case R.id.btCreaTavolo:
                    // The new table is pre-filled with the current room's id; when the edit dialog
                    // closes with a table, it is created remotely through RemoteTablesWorker with
                    // operation "N".
                    NewOrEditTavoloDialog dialog = new NewOrEditTavoloDialog(getMContext(), new Tavolo("", 0, 0, selectedSala.getId(), 1, 0, 0, 0, 0, 0));
                    dialog.setOnDismissListener(di -> {
                        if (dialog.getSelectedTavolo() != null)
                            new RemoteTablesWorker(getMContext(), "N", dialog.getSelectedTavolo()).execute();
                    });
                    dialog.show();
                    break;
                case R.id.txtDataBackUp:
                    // Backup date toggle: any other key goes to DATABACKUPD first, then alternates
                    // with DATABACKUPU.
                    if (sort == SortBY.DATABACKUPD)
                        sort = SortBY.DATABACKUPU;
                    else
                        sort = SortBY.DATABACKUPD;
                    confsalaTavolo.sort(sort);
                    updateSort();
                    break;
            }
        };
        btUpload.setOnClickListener(onClickListener);
        btClose.setOnClickListener(onClickListener);
        txtDesc.setOnClickListener(onClickListener);
        btSeleziona.setOnClickListener(onClickListener);
        txtStato.setOnClickListener(onClickListener);
        btCreaTavolo.setOnClickListener(onClickListener);
        // txtLastBackUp is the view with id txtDataBackUp, which is why its click lands in that
        // case.
        txtLastBackUp.setOnClickListener(onClickListener);
        // Select-all checkbox: UNCHECKED deselects every row, CHECKED selects every row, and any
        // other state changes nothing; it does nothing while the adapter is missing or empty.
        threeCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (confsalaTavolo == null || confsalaTavolo.getItemCount() <= 0)
                return;
            switch (threeCheckBox.getState()) {
                case UNCHECKED:
                    confsalaTavolo.updateSelected(false);
                    break;
                case CHECKED:
                    confsalaTavolo.updateSelected(true);
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * Room chosen in room mode, or the room passed in for table mode; null after close.
     */
    public Sala getSelectedSala() {
        return selectedSala;
    }

    /**
     * Single table chosen in table mode; null when a multi-selection was made or the dialog was
     * closed.
     */
    public Tavolo getSelectedTavolo() {
        return selectedTavolo;
    }

    /**
     * The active column shows a descending icon for the D keys and an ascending icon for the U
     * keys, while the other two columns show the neutral icon.
     */
    private void updateSort() {
        switch (sort) {
            case DESCRIZIONED:
                txtDesc.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_sort_desc), null, null, null);
                txtStato.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_less32), null, null, null);
                txtLastBackUp.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_less32), null, null, null);
                break;
            case DESCRIZIONEU:
                txtDesc.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_sort_asc), null, null, null);
                txtStato.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_less32), null, null, null);
                txtLastBackUp.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_less32), null, null, null);
                break;
            case STATOD:
                txtDesc.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_less32), null, null, null);
                txtStato.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_sort_desc), null, null, null);
                txtLastBackUp.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_less32), null, null, null);
                break;
            case STATOU:
                txtDesc.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_less32), null, null, null);
                txtStato.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_sort_asc), null, null, null);
                txtLastBackUp.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_less32), null, null, null);
                break;
            case DATABACKUPD:
                txtDesc.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_less32), null, null, null);
                txtStato.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_less32), null, null, null);
                txtLastBackUp.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_sort_desc), null, null, null);
                break;
            case DATABACKUPU:
                txtDesc.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_less32), null, null, null);
                txtStato.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_less32), null, null, null);
                txtLastBackUp.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_sort_asc), null, null, null);
                break;
        }
    }

    @Override
    protected void bindView() {
        btClose = findViewById(R.id.btClose);
        btUpload = findViewById(R.id.btUpload);
        listView = findViewById(R.id.listView);
        btSeleziona = findViewById(R.id.btSeleziona);
        txtDesc = findViewById(R.id.txtDesc);
        txtStato = findViewById(R.id.txtStato);
        // txtBackup is bound to the view with id txtUpoload.
        txtBackup = findViewById(R.id.txtUpoload);
        txtLastBackUp = findViewById(R.id.txtDataBackUp);
        threeCheckBox = findViewById(R.id.threeCheckBox);
        checkAllPunti = findViewById(R.id.chkAllPuntiCassa);
        btCreaTavolo = findViewById(R.id.btCreaTavolo);
        llUpLoad = findViewById(R.id.llUpLoad);
    }

    /**
     * Non-null only after a table-mode selection or a successful create.
     */
    public ArrayList<Tavolo> getTavoliSelected() {
        return tavoliSelected;
    }

    /**
     * Runs one table operation against the web service and mirrors it in the local database: "N"
     * creates, "E" edits, "D" deletes; only "N" is started from this dialog.
     */
    private class RemoteTablesWorker extends AsyncTask<Void, Integer, Integer> {
        private final String Operation;
        private final Tavolo tavolo;
        private final Context mContext;
        private CustomProgressDialog pd;

        public RemoteTablesWorker(Context context, String Operation, Tavolo tavolo) {
            this.mContext = context;
            this.Operation = Operation;
            this.tavolo = tavolo;
        }

        @Override
        public void onPreExecute() {
            // A progress dialog stays shown for the whole request and is closed in onPostExecute.
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loadingOperation);
            pd.show();
        }

        @Override
        public Integer doInBackground(Void... voids) {
            try {
                if (Utils.internetAvailability()) {
                    ActivationObject ao = MobiPOSApplication.getAo(mContext);
                    JSONObject params = new JSONObject();
                    // Every request carries the activation's database name as authCode and a token
                    // for the endpoint in the X-Token header.
                    params.put("authCode", ao.getDbName());
                    Map<String, String> mHeader = new HashMap<>();
                    mHeader.put("X-Token", MobiAPIController.getToken(ao.getWSEndpoint()));
                    HttpResponse response;
                    switch (Operation) {
                        case "N":
                            params.put("descrizione", tavolo.getDescrizione());
                            params.put("idSala", String.valueOf(tavolo.getIdSala()));
                            response = HttpRequestMaker
                                    .getInstance()
                                    .makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/tavolo/new", params, mHeader);
                            JSONObject jsonObject = response.getJsonObject();
                            // The server assigns IdTavolo and Ordinamento, copied into the table
                            // before the local insert so the local row uses the server's id; with
                            // no JSON body nothing is stored locally, but the HTTP code is still
                            // returned.
                            if (jsonObject != null) {
                                tavolo.setId(jsonObject.getInt("IdTavolo"));
                                tavolo.setOrdinamento(jsonObject.getInt("Ordinamento"));
                                dbHandler.newTavolo(tavolo);
                            }
                            return response.getHttpCode();
                        case "E":
                            params.put("descrizione", tavolo.getDescrizione());
                            params.put("idTavolo", String.valueOf(tavolo.getId()));
                            response = HttpRequestMaker
                                    .getInstance()
                                    .makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/tavolo/edit", params, mHeader);
                            // Edit and delete touch the local database only when the response has
                            // a JSON body.
                            if (response.getJsonObject() != null)
                                dbHandler.updateTavolo(tavolo);
                            return response.getHttpCode();
                        case "D":
                            params.put("idTavolo", String.valueOf(tavolo.getId()));
                            response = HttpRequestMaker
                                    .getInstance()
                                    .makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/tavolo/delete", params, mHeader);
                            if (response.getJsonObject() != null)
                                dbHandler.deleteTavolo(tavolo.getId());
                            return response.getHttpCode();
                        default:
                            return 500;
                    }
                }
                return -3;
            } catch (Exception e) {
                return 500;
            }
        }

        @Override
        public void onPostExecute(Integer result) {
            if (pd.isShowing()) {
                pd.dismiss();
            }
            // 0 and 200 count as success: a created table becomes the only selected table and is
            // appended to tavolos, which is non-null here because create is offered only when
            // tavolos was passed in, then the dialog closes.
            switch (result) {
                case 0:
                case 200:
                    if ("N".equalsIgnoreCase(Operation)) {
                        tavoliSelected = new ArrayList<>();
                        tavoliSelected.add(tavolo);
                        tavolos.add(tavolo);
                    }
                    dismiss();
                    break;
                // These three codes share the table-already-created message.
                case 409:
                case -8:
                case -9:
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.addTavoloAlreadyCreated);
                    break;
                // -3 comes from doInBackground when no internet connection is available.
                case -3:
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.connectivity_check);
                    break;
                default:
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.generic_error);
            }
        }
    }

    /**
     * Loads rooms or tables off the UI thread, then builds the adapter and applies the initial
     * sort on the UI thread.
     */
    class LoaderWorker extends AsyncTask<Void, Void, Integer> {
        private final Context mContext;
        private CustomProgressDialog pd;

        public LoaderWorker(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loading);
            pd.show();
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            pd.dismiss();
            // 0 means at least one room or table was loaded; anything else shows an error that
            // closes the dialog.
            if (result == 0) {
                // Each row checkbox change recomputes the three-state checkbox from the adapter's
                // overall selection.
                CompoundButton.OnCheckedChangeListener onCheckedChangeListener = (buttonView, isChecked) -> threeCheckBox.setState(confsalaTavolo.checkSelecetd());
                listView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
                DividerItemDecoration itemDecor = new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL);
                // The same adapter class is built over rooms or over tables depending on the mode.
                if (selectedSala == null)
                    confsalaTavolo = new ConfigurazioneSalaAdapter(mContext, sale, onCheckedChangeListener);
                else
                    confsalaTavolo = new ConfigurazioneSalaAdapter(mContext, tavolos, onCheckedChangeListener);
                listView.addItemDecoration(itemDecor);
                listView.setAdapter(confsalaTavolo);
                // Initial order is by state, descending, with the matching header icon.
                sort = SortBY.STATOD;
                confsalaTavolo.sort(sort);
                updateSort();
            } else
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.generic_error, view -> dismiss());
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // Room mode: each room whose layout file exists under the rooms directory gets its
            // layout parsed from that file's "sala" object; for example room id 7 reads
            // jsSala7.json. An exception stops layout loading for the remaining rooms but keeps
            // the room list.
            if (selectedSala == null) {
                sale = dbHandler.getAllSale(MobiPOSApplication.getPv(mContext).getId());
                try {
                    for (Sala s : sale) {
                        File f = new File(fileManagerController.getSaleDir() + "jsSala" + s.getId() + ".json");
                        if (f.exists()) {
                            JSONObject jsonSala = new JSONObject(Utils.readJSONFileContent(f));
                            s.setCfLayout(new CFSala(jsonSala.getJSONObject("sala")));
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (tavolos == null) {
                // Each layout table entry is attached to the first loaded table with the same id
                // that has no layout yet; tables with no entry keep a null layout.
                tavolos = dbHandler.getTavoliByIdSala(selectedSala.getId());
                for (int i = 0; i < selectedSala.getCfLayout().getCfTavoli().size(); i++) {
                    for (Tavolo t : tavolos) {
                        if (t.getCfTavolo() == null && t.getId() == selectedSala.getCfLayout().getCfTavoli().get(i).getIdTavolo()) {
                            t.setCfTavolo(selectedSala.getCfLayout().getCfTavoli().get(i));
                            break;
                        }
                    }
                }
            }
            // -4 when both lists are null or empty; in table mode sale stays null, so the result
            // depends on tavolos alone.
            return (sale == null || sale.isEmpty()) && (tavolos == null || tavolos.isEmpty()) ? -4 : 0;
        }
    }
}
