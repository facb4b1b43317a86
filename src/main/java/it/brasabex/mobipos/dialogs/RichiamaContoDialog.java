/*
 * Shows a full-screen picker from which the cashier recalls a bill (conto). A left column in
 * pcLoaderLayout lists channels: the cashier's own bills (tipo 0), shared bills (tipo 1, only when
 * bill sharing and operator management are both on) and one button per other till (tipo 2).
 * Choosing a channel rebuilds that column and starts LoaderButtonsWorker. The worker either
 * answers locally or asks the remote till over a socket which bills are open, then fills a
 * four-column grid of bill buttons. A bill click sets selectedConto and noData, sometimes after
 * SharedNetworkCreateRequestWorker reports back, and dismisses; callers then read
 * getSelectedConto.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.gridlayout.widget.GridLayout;

import it.brasabex.messages.conti.StatusSharedBillRequest;
import it.brasabex.messages.conti.StatusSharedBillResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.UIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.banco.IContoPuntoVenditaCom;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.ContiPuntoVendita;
import it.brasabex.mobipos.models.ItemTagConto;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.TagContoMenu;
import it.brasabex.mobipos.models.filters.FiltroPuntoCassa;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.utils.MessaggiObjectInputStream;
import it.brasabex.mobipos.workers.banco.SharedNetworkCreateRequestWorker;
import it.brasabex.serializable.ItemStatusContoSrz;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class RichiamaContoDialog extends BasicDialog {
    private final Cassiere cassiere;
    /**
     * Bill that was active when the dialog opened: its button gets the secondary style, and
     * getSelectedConto falls back to it.
     */
    private final ContiPuntoVendita currentConto;

    private final DBHandler dbHandler;
    private final ActivationObject ao;
    private final PuntoCassa pc;
    private final PuntoVendita pv;

    /**
     * Written by the bill click handlers; only trusted by getSelectedConto while noData is false.
     */
    private ContiPuntoVendita selectedConto;
    /**
     * True means no usable choice was made. onCreate starts it at true, so dismissing through
     * annulla returns currentConto.
     */
    private boolean noData;

    /**
     * Recomputed by every LoaderButtonsWorker run, so it reflects the channel shown last;
     * getSelectedConto reads it when bills are imported with tipo 0 and shared.
     */
    private boolean isLocal;

    private ImageButton annulla;
    private LinearLayout pcLoaderLayout;
    private GridLayout gridRichiamaConti;

    /**
     * Channel buttons carry a TagContoMenu (till plus tipo 0, 1 or 2); clicking one rebuilds the
     * channel column with that channel highlighted and reloads the grid.
     */
    private final View.OnClickListener pcClickHandler = view -> {
        View tempBtn = view;
        Button button = (Button) tempBtn;
        if (button.getTag() instanceof TagContoMenu){
            LoaderPuntiCassa((TagContoMenu) button.getTag());
        }
    };

    /**
     * Used only for the cashier's own bills in operator mode, whose tag is the ContiPuntoVendita
     * itself, so the pick is accepted at once with no till check.
     */
    private final View.OnClickListener gestioneOperatoriContiClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            View tempBtn = v;
            Button button = (Button) tempBtn;
            selectedConto = (ContiPuntoVendita) button.getTag();
            noData = false;
            dismiss();
        }
    };

    /**
     * Bill buttons from the store list carry an ItemTagConto holding the till the grid was loaded
     * for and the bill; that till id decides between a local pick and a network request.
     */
    private final View.OnClickListener contiClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            View tempBtn = view;
            Button button = (Button) tempBtn;
            final ItemTagConto btnListener = (ItemTagConto) button.getTag();
            // A till id of 0 gives only an informational warning; selection and noData are left
            // unchanged and the dialog stays open.
            if (btnListener.getSelectedPuntoCassa() == 0){
                MessageController.generateMessage(getMContext(), DialogType.INFO,R.string.warning,R.string.drc2);
            }else{
                // The bill belongs to this device's own till (ao.getIdPuntoCassa()), so no network
                // round trip is needed.
                if (btnListener.getSelectedPuntoCassa()==ao.getIdPuntoCassa()){
                    noData = false;
                    selectedConto = btnListener.getSelectedConto();
                    dismiss();
                }else{
                    // The bill is stored now but noData stays true, so if the dialog is dismissed
                    // before successCom runs, getSelectedConto still returns currentConto.
                    selectedConto = btnListener.getSelectedConto();
                    noData = true;
                    // Runs asynchronously with the current bill and the target till; only
                    // successCom clears noData and closes the dialog.
                    new SharedNetworkCreateRequestWorker(getMContext(),cassiere,btnListener.getSelectedConto(), currentConto, btnListener.getSelectedPuntoCassa(),
                            new IContoPuntoVenditaCom() {
                        @Override
                        public void successCom(ContiPuntoVendita contoPuntoVendita) {
                            noData = false;
                            dismiss();
                        }

                        @Override
                        public void errorComm(int code, String message) {
                            int errorCode;

                            // Turns the worker's message string into a local code; NO_DATA (4) and
                            // any unknown message (-1) both reach the default branch below.
                            switch (message) {
                                case "NOT_CONFIGURED":
                                    errorCode = 3;
                                    break;
                                case "NO_DATA":
                                    errorCode = 4;
                                    break;
                                case "DIFFERENT_DATA":
                                    errorCode = 0;
                                    break;
                                case "TIMEOUT":
                                    errorCode = 1;
                                    break;
                                case "EXCEPTION":
                                    errorCode = 2;
                                    break;
                                default:
                                    errorCode = -1;
                                    break;
                            }
                            // DIFFERENT_DATA (0) does not touch noData, which is already true from
                            // the line above the worker call; the dialog stays open in every error
                            // case so another bill can be tried.
                            switch (errorCode){
                                case 0:
                                    MessageController.generateMessage(getMContext(), DialogType.ERROR,R.string.warning,R.string.drc8);
                                    break;
                                case 1:
                                    noData = true;
                                    MessageController.generateMessage(getMContext(), DialogType.ERROR,R.string.warning,R.string.drc5);
                                    break;
                                case 2:
                                    noData = true;
                                    MessageController.generateMessage(getMContext(), DialogType.ERROR,R.string.warning,R.string.generic_error);
                                    break;
                                case 3:
                                    noData = true;
                                    MessageController.generateMessage(getMContext(), DialogType.ERROR,R.string.warning,R.string.drc7);
                                    break;
                                default:
                                    noData = true;
                                    MessageController.generateMessage(getMContext(), DialogType.ERROR,R.string.warning,R.string.drc4);
                                    break;
                            }
                        }
                    }).execute();
                }
            }
        }
    };

    /**
     * Reads the database handler and the activation, till and store objects once, when the dialog
     * is built; all later methods use these cached references.
     */
    public RichiamaContoDialog(Context context, Cassiere cassiere, ContiPuntoVendita contoRichiamato) {
        super(context);
        this.cassiere = cassiere;
        currentConto = contoRichiamato;
        dbHandler = DBHandler.getInstance(context);
        ao = MobiPOSApplication.getAo(context);
        pc = MobiPOSApplication.getPc(context);
        pv = MobiPOSApplication.getPv(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_richiama_conto);
        // Makes the dialog fill the screen; the grid and the channel column size their buttons
        // from the widths this layout gives them.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        noData = true;
        View.OnClickListener handler = view -> {
            switch (view.getId()){
                case R.id.annulla:
                    dismiss();
                    break;
            }
        };

        // Posted with a 100 ms delay instead of running inline. LoaderPuntiCassa and the worker
        // size buttons from pcLoaderLayout.getWidth() and gridRichiamaConti.getWidth(), which read
        // 0 until the views have been laid out. The first load opens the cashier's own channel
        // (tipo 0).
        new Handler().postDelayed(() -> LoaderPuntiCassa(new TagContoMenu(pc, 0)), 100);

        annulla.setOnClickListener(handler);
    }

    @Override
    public void bindView() {
        annulla = findViewById(R.id.annulla);
        pcLoaderLayout = findViewById(R.id.pcloader);
        gridRichiamaConti = findViewById(R.id.gridRichiamaConti);
    }

    /**
     * Builds one bill button. The current bill gets the secondary style with black text. Any other
     * bill is red if the local database has open sales on it, otherwise it gets the cal style.
     */
    private Button buttonConto(Context mContext, LinearLayout.LayoutParams params, ContiPuntoVendita conto){
        Button button = new Button(mContext);
        button.setText(conto.getDescrizione());
        button.setTextSize(18);
        button.setLayoutParams(params);
        // Ids are compared, not instances, so a different object loaded for the same bill is still
        // marked as current.
        if (conto.getId() == currentConto.getId()){
            button.setBackground(mContext.getResources().getDrawable(R.drawable.secondary_button_selector, mContext.getTheme()));
            button.setTextColor(mContext.getResources().getColor(R.color.Black, mContext.getTheme()));
        }else{
            button.setTextColor(mContext.getResources().getColor(R.color.WhiteSmoke, mContext.getTheme()));
            if (dbHandler.checkOpenedSalesByConto(conto.getId())){
                button.setBackground(mContext.getResources().getDrawable(R.drawable.red_button_selector, mContext.getTheme()));
            }else{
                button.setBackground(mContext.getResources().getDrawable(R.drawable.cal_button_selector, mContext.getTheme()));
            }
        }
        return button;
    }

    /**
     * Clears and rebuilds the channel column, highlights the button that matches canaleSelected,
     * then starts LoaderButtonsWorker for it. Every channel click and every error recovery in the
     * worker comes back through here.
     */
    private void LoaderPuntiCassa(final TagContoMenu canaleSelected){
        pcLoaderLayout.removeAllViews();
        Button btnCassiere = new Button(getMContext());
        btnCassiere.setText(getString(R.string.contiButton, cassiere.getNominativo()));
        btnCassiere.setTextColor(getResources().getColor(R.color.Black, getTheme()));
        btnCassiere.setTextSize(15);
        btnCassiere.setPadding(8,5,8,5);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0,3,0,3);
        // A channel is highlighted only when both the till id and the tipo match; for example,
        // tipo 1 on pc highlights the shared button and not the cashier button.
        if (pc.getId() == canaleSelected.getPuntoCassa().getId() && canaleSelected.getTipo() == 0)
            btnCassiere.setBackground(UIController.buttonCategoryByColor(getContext(), "B",""));
        else
            btnCassiere.setBackground(getResources().getDrawable(R.drawable.selector_prod_button, getTheme()));
        btnCassiere.setElevation(4f);
        // The column width is read at call time; with a column 300 px wide each button asks for
        // 294 px, leaving room for the margins.
        btnCassiere.setWidth(pcLoaderLayout.getWidth()-6);
        btnCassiere.setTag(new TagContoMenu(pc, 0));
        btnCassiere.setLayoutParams(params);
        btnCassiere.setHeight(80);
        btnCassiere.setOnClickListener(pcClickHandler);
        pcLoaderLayout.addView(btnCassiere);

        // The shared channel needs both flags, whereas the per-till buttons below need only bill
        // sharing.
        if (pv.getCondividiConti() && pv.getGestioneOperatori()){
            Button btnShared = new Button(getMContext());
            btnShared.setText(R.string.sharedConti);
            btnShared.setTextColor(getResources().getColor(R.color.Black, getTheme()));
            btnShared.setTextSize(15);
            btnShared.setPadding(8,5,8,5);
            btnShared.setLayoutParams(params);
            if (pc.getId() == canaleSelected.getPuntoCassa().getId() && canaleSelected.getTipo() == 1)
                btnShared.setBackground(UIController.buttonCategoryByColor(getContext(), "B",""));
            else
                btnShared.setBackground(getResources().getDrawable(R.drawable.selector_prod_button, getTheme()));
            btnShared.setElevation(4f);
            btnShared.setWidth(pcLoaderLayout.getWidth()-6);
            btnShared.setTag(new TagContoMenu(pc, 1));
            btnShared.setHeight(80);
            btnShared.setOnClickListener(pcClickHandler);
            pcLoaderLayout.addView(btnShared);
        }

        if (pv.getCondividiConti()){
            // Lists the tills of this store from the local database; this device's own till is
            // skipped below, since tipo 0 and 1 already cover it.
            FiltroPuntoCassa fpc = new FiltroPuntoCassa(pv.getId(), 0, "");
            ArrayList<PuntoCassa> mobiCasse = dbHandler.getPuntiCassa(fpc);
            for (PuntoCassa punto : mobiCasse){
                if (punto.getId() != ao.getIdPuntoCassa()){
                    Button btnPC = new Button(getMContext());
                    btnPC.setText(punto.getDescrizione());
                    btnPC.setTextColor(getResources().getColor(R.color.Black, getTheme()));
                    btnPC.setTextSize(15);
                    btnPC.setPadding(8,5,8,5);
                    btnPC.setLayoutParams(params);
                    if (punto.getId() == canaleSelected.getPuntoCassa().getId() && canaleSelected.getTipo() == 2)
                        btnPC.setBackground(UIController.buttonCategoryByColor(getContext(), "B",""));
                    else
                        btnPC.setBackground(getResources().getDrawable(R.drawable.selector_prod_button, getTheme()));
                    btnPC.setElevation(4f);
                    btnPC.setWidth(pcLoaderLayout.getWidth()-6);
                    btnPC.setTag(new TagContoMenu(punto, 2));
                    btnPC.setHeight(80);
                    btnPC.setOnClickListener(pcClickHandler);
                    pcLoaderLayout.addView(btnPC);
                }
            }
        }

        // The grid is not filled here; it is rebuilt in onPostExecute once the worker has decided
        // between local and remote data.
        new LoaderButtonsWorker(getMContext(), canaleSelected).execute();
    }

    /**
     * Result strings pass from doInBackground to onPostExecute: LOCAL, REMOTE, NOT_CONFIGURED,
     * TIMEOUT or EXCEPTION. A progress dialog covers the run.
     */
    private class LoaderButtonsWorker extends AsyncTask<Void, Boolean, String> {
        private final Context mContext;
        private CustomProgressDialog pd;
        private final TagContoMenu selectedTagContoMenu;
        /**
         * Filled only on the REMOTE path; it maps bill id to the remote till's status for that
         * bill.
         */
        private HashMap<Integer, ItemStatusContoSrz> statusConti;

        public LoaderButtonsWorker(Context mContext, TagContoMenu selectedTagContoMenu) {
            this.mContext = mContext;
            this.selectedTagContoMenu = selectedTagContoMenu;
        }

        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loadingOperation);
            pd.show();
        }

        @Override
        protected String doInBackground(Void... removeThis) {
            Socket client = null;
            ObjectInputStream ois;
            ObjectOutputStream oos;
            try {
                isLocal = false;
                // Tipo 0 or 1 on this device's own till needs no network, so the worker returns at
                // once and the grid uses the local database.
                if (selectedTagContoMenu.getPuntoCassa().getId() == ao.getIdPuntoCassa() && (selectedTagContoMenu.getTipo() == 1  || selectedTagContoMenu.getTipo() == 0)){
                    isLocal = true;
                    return "LOCAL";
                }else {
                    PuntoCassa puntoCassa = dbHandler.getPuntoCassa(selectedTagContoMenu.getPuntoCassa().getId());
                    // The remote till needs both a non-empty IP and a non-zero sharing port in the
                    // local database; otherwise the user is told it is not configured.
                    if (!StringUtils.isEmpty(puntoCassa.getIpPuntoCassa()) && puntoCassa.getPortaCondivisioneConti() != 0){
                        // Ask the remote till for the open/closed status of its bills
                        client = new Socket();
                        // Both the read timeout and the connect timeout are 3000 ms, so an
                        // unreachable till fails within about three seconds per phase and ends as
                        // TIMEOUT.
                        client.setSoTimeout(3000);
                        client.connect(new InetSocketAddress(puntoCassa.getIpPuntoCassa(), puntoCassa.getPortaCondivisioneConti()), 3000);
                        StatusSharedBillRequest request = new StatusSharedBillRequest(selectedTagContoMenu.getPuntoCassa().getId());
                        oos = new ObjectOutputStream(new BufferedOutputStream(client.getOutputStream()));
                        oos.writeObject(request);
                        // The request is flushed before the input stream is opened and read;
                        // without it the buffered request might never reach the server and
                        // readObject would block until the read timeout.
                        oos.flush();
                        ois = new MessaggiObjectInputStream(new BufferedInputStream(client.getInputStream()));
                        // A reply of any other type throws ClassCastException, which the generic
                        // catch turns into EXCEPTION.
                        StatusSharedBillResponse statusSharedBillResponse = (StatusSharedBillResponse) ois.readObject();
                        statusConti = statusSharedBillResponse.getStatusConti();
                        return "REMOTE";
                    }else{
                        return "NOT_CONFIGURED";
                    }
                }
            }catch (SocketTimeoutException | SocketException | UnknownHostException e) {
                return "TIMEOUT";
            } catch (Exception e) {
                return "EXCEPTION";
            } finally {
                // client is still null on the LOCAL and NOT_CONFIGURED paths, so only an opened
                // socket is closed; close errors are swallowed so they cannot replace the returned
                // result.
                if (client!=null){
                    try{
                        client.close();
                    }catch (Exception ignored){}
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Local codes used only to switch on the result string; they have no link to the codes
            // in contiClickHandler.
            final int EXCEPTION = 0;
            final int LOCAL = 1;
            final int REMOTE = 2;
            final int NOT_CONFIGURED = 3;
            final int TIMEOUT = 4;

            if (pd.isShowing()){
                pd.dismiss();
            }
            int NUM_COLUMNS = 4;

            // Each button is a quarter of the grid width minus 6 px and 90 px tall. For a 806 px
            // grid: 806/4 = 201, minus 6 gives 195 px, plus 3 px margins on each side fills the
            // 201 px slot.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((gridRichiamaConti.getWidth()/NUM_COLUMNS)-6, 90);
            params.setMargins(3,3,3,3);
            params.gravity = Gravity.CENTER;
            gridRichiamaConti.removeAllViews();
            gridRichiamaConti.setColumnCount(NUM_COLUMNS);

            int returnSwitch;
            switch (result){
                case "LOCAL":
                    returnSwitch = LOCAL;
                    break;
                case "REMOTE":
                    returnSwitch = REMOTE;
                    break;
                case "NOT_CONFIGURED":
                    returnSwitch = NOT_CONFIGURED;
                    break;
                case "TIMEOUT":
                    returnSwitch = TIMEOUT;
                    break;
                case "EXCEPTION":
                    returnSwitch = EXCEPTION;
                    break;
                default:
                    returnSwitch = -1;
                    break;
            }

            switch (returnSwitch){
                case LOCAL:
                    // In operator mode the cashier channel lists only this cashier's bills and
                    // uses the handler that accepts at once. Otherwise every store bill is listed
                    // and tagged with the loaded till's id, which here is the own till, so
                    // contiClickHandler takes its direct path.
                    if (pv.getGestioneOperatori() && selectedTagContoMenu.getTipo() == 0){
                        ArrayList<ContiPuntoVendita> conti = dbHandler.getContiByCassiere(cassiere.getId());
                        // A null or empty cashier list just leaves the grid empty, with no
                        // message.
                        if (conti != null && !conti.isEmpty()){
                            for (ContiPuntoVendita conto : conti){
                                Button btnCassiere = buttonConto(mContext, params, conto);
                                btnCassiere.setText(conto.getDescrizione());
                                btnCassiere.setTextSize(18);
                                btnCassiere.setLayoutParams(params);
                                btnCassiere.setTag(conto);
                                btnCassiere.setOnClickListener(gestioneOperatoriContiClickHandler);
                                gridRichiamaConti.addView(btnCassiere);
                            }
                        }
                    }else{
                        ArrayList<ContiPuntoVendita> conti = dbHandler.getContiByPuntoVendita();
                        if (conti != null && !conti.isEmpty()){
                            for (ContiPuntoVendita conto : conti){
                                Button button = buttonConto(mContext, params, conto);
                                button.setTag(new ItemTagConto(selectedTagContoMenu.getPuntoCassa().getId(), conto));
                                button.setOnClickListener(contiClickHandler);
                                gridRichiamaConti.addView(button);
                            }
                        }else{
                            // No bills exist for the store at all; the warning dismisses the
                            // dialog when acknowledged, with noData still true.
                            MessageController.generateMessage(mContext, DialogType.WARNING, R.string.drc9, view -> dismiss());
                        }
                    }

                    break;
                case REMOTE:
                    // The bill list comes from the local database; only the colours come from the
                    // remote till's statusConti. A bill missing from the map, or an empty map, is
                    // drawn as not open.
                    ArrayList<ContiPuntoVendita> conti = dbHandler.getContiByPuntoVendita();
                    if (conti != null){
                        for (ContiPuntoVendita conto : conti){
                            Button btnConto = new Button(mContext);
                            btnConto.setText(conto.getDescrizione());
                            btnConto.setTextColor(mContext.getResources().getColor(R.color.WhiteSmoke, mContext.getTheme()));
                            btnConto.setTextSize(18);

                            if (!statusConti.isEmpty()){
                                if (statusConti.containsKey(conto.getId())){
                                    if (statusConti.get(conto.getId()).isOpened())
                                        btnConto.setBackground(mContext.getResources().getDrawable(R.drawable.red_button_selector, mContext.getTheme()));
                                    else
                                        btnConto.setBackground(mContext.getResources().getDrawable(R.drawable.cal_button_selector, mContext.getTheme()));
                                }else{
                                    btnConto.setBackground(mContext.getResources().getDrawable(R.drawable.cal_button_selector, mContext.getTheme()));
                                }
                            }else{
                                btnConto.setBackground(mContext.getResources().getDrawable(R.drawable.cal_button_selector, mContext.getTheme()));
                            }

                            btnConto.setLayoutParams(params);
                            // Tagged with the remote till's id, so a click goes through
                            // SharedNetworkCreateRequestWorker instead of being accepted directly.
                            btnConto.setTag(new ItemTagConto(selectedTagContoMenu.getPuntoCassa().getId(), conto));
                            btnConto.setOnClickListener(contiClickHandler);
                            gridRichiamaConti.addView(btnConto);
                        }

                    }
                    break;
                case NOT_CONFIGURED:
                    // On every failure, acknowledging the message reloads the shared channel of
                    // the own till (tipo 1), which resolves as LOCAL and needs no network.
                    MessageController.generateMessage(mContext, DialogType.ERROR,mContext.getResources().getString(R.string.warning),mContext.getResources().getString(R.string.drc7), view -> LoaderPuntiCassa(new TagContoMenu(pc, 1)));
                    break;
                case TIMEOUT:
                    MessageController.generateMessage(mContext, DialogType.ERROR,mContext.getResources().getString(R.string.warning),mContext.getResources().getString(R.string.drc5), view -> LoaderPuntiCassa(new TagContoMenu(pc, 1)));
                    break;
                // An unrecognised result string falls through into the EXCEPTION branch and shows
                // the generic error.
                default:
                case EXCEPTION:
                    MessageController.generateMessage(mContext, DialogType.ERROR,mContext.getResources().getString(R.string.warning),mContext.getResources().getString(R.string.generic_error), view -> LoaderPuntiCassa(new TagContoMenu(pc, 1)));
                    break;
            }
        }
    }

    /**
     * Meant to be read after dismissal. It returns the clicked bill only when noData is false and,
     * when bills are imported with tipo 0 and shared, only when the last grid loaded was local;
     * otherwise it returns currentConto.
     */
    public ContiPuntoVendita getSelectedConto(){
        if (noData){
            selectedConto = currentConto;
        }
        // With tipo 0 import and sharing on, a bill chosen from a remote grid is replaced by
        // currentConto even after a successful network request.
        if (pv.getTipoImportazioneConti() == 0 && pv.getCondividiConti()){
            if (!isLocal)
                selectedConto = currentConto;
        }
        return this.selectedConto;
    }
}
