/*
 * The dialog lets a cashier find a fidelity card and either hand it back as a FidelitySaleObject
 * or open related actions on it. Text typed or scanned into the search field runs
 * SearchFidelityWorker, which queries the DBHandler in the background and replaces the list
 * adapter. Selecting a row stores listViewPosition and reveals the action row, with buttons
 * filtered by the card's profile and the cashier's permissions. Apply runs a chain of checks and
 * may consult CheckFidelityScoresWorker before setting fidelitySaleObject and dismissing. Every
 * new search resets the selection to -1, so each action must read listViewPosition against the
 * adapter that search created.
 */
package it.brasabex.mobipos.dialogs.cards.fidelity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.adapters.cards.fidelity.FidelityCustomAdapter;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.anagrafica.cards.NewFidelityCardDialog;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.cards.ProfiloFidelity;
import it.brasabex.mobipos.models.cards.fidelity.Fidelity;
import it.brasabex.mobipos.models.cards.fidelity.FidelitySaleObject;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.workers.cards.fidelities.CheckFidelityScoresWorker;
import it.brasabex.mobipos.workers.cards.fidelities.ReinviaEmailFidelityWorker;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

public class FidelityCardListDialog extends BasicDialog {
    private final Cassiere cassiere;
    private final DBHandler dbHandler;
    private final int idListino;
    private final ActivationObject ao;
    /**
     * This is the only result the dialog hands back, read through getFidelitySaleObject; it stays
     * null when the dialog closes without a card being applied or created.
     */
    private FidelitySaleObject fidelitySaleObject;
    private ImageButton close;
    private ImageButton applyFidelityButton;
    private Button controllaPuntiFidelity;
    private Button andamentoFidelity;
    private Button movimentiFidelity;
    private Button sendEmail;
    /**
     * Index into the current adapter, with -1 meaning no selection; each SearchFidelityWorker
     * constructor resets it and the item click listener sets it, and the auto-apply path sets it
     * to 0.
     */
    private int listViewPosition;
    private ListView listView;
    private TextView lbNoResult;
    private EditText fidelitySearch;
    private LinearLayout ll;
    private ImageButton newFidelityButton;
    private ImageButton editFidelityButton;
    private ImageButton searchButton;
    /**
     * Null until the first successful search, then replaced by each one, so any listener that uses
     * it must only run after a search has filled the list.
     */
    private FidelityCustomAdapter fidelityCustomAdapter;

    /**
     * The constructor only stores state and fetches shared objects; views are not available until
     * onCreate.
     */
    public FidelityCardListDialog(Context mContext, Cassiere cassiere, int idListino) {
        super(mContext);
        this.cassiere = cassiere;
        this.idListino = idListino;
        dbHandler = DBHandler.getInstance(mContext);
        ao = MobiPOSApplication.getAo(mContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The views must already be bound when super.onCreate returns, because ll is used on the
        // next lines.
        super.onCreate(savedInstanceState, R.layout.dialog_fidelity_card);

        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The action row stays hidden until a row is picked, since its buttons all act on the
        // selected card.
        ll.setVisibility(View.GONE);

        fidelitySearch.setOnKeyListener((v, keyCode, event) -> {
            // Only ACTION_DOWN is handled, so one Enter press starts one search; text shorter than
            // three characters is ignored, the same threshold that enables the search button.
            if (event.getAction() == KeyEvent.ACTION_DOWN && fidelitySearch.getText().toString().length() >= 3) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_ENTER:
                        new SearchFidelityWorker(getMContext(), fidelitySearch.getText().toString()).execute();
                        break;
                }
            }
            // Returning false leaves the key event to the default handling, so the field still
            // receives it.
            return false;
        });

        fidelitySearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // For example "ab" keeps the button disabled and "abc" enables it; clearing the
                // field in barcodeRequestFocus disables it again.
                searchButton.setEnabled(s.toString().length() >= 3);
            }
        });

        // One listener serves all nine buttons and chooses the action by view id.
        View.OnClickListener onClickListener = v -> {
            switch (v.getId()) {
                case R.id.close_fidelity_dialog:
                    dismiss();
                    break;
                case R.id.new_fidelity_card:
                    if (Utils.checkConnectivity(getMContext())) {
                        NewFidelityCardDialog newFidelityCardDialog = new NewFidelityCardDialog(getMContext(), cassiere, idListino);
                        // The list closes whenever the new-card dialog closes; a sale object is
                        // built only if a card was created and its profile resolves for idListino,
                        // otherwise fidelitySaleObject keeps its previous value.
                        newFidelityCardDialog.setOnDismissListener(dialog -> {
                            Fidelity fidelity = newFidelityCardDialog.getSelectedFidelityCard();
                            if (fidelity != null) {
                                ProfiloFidelity profiloFidelity = dbHandler.getFidelityProfileById(newFidelityCardDialog.getSelectedFidelityCard().getIdProfilo(), idListino);
                                if (profiloFidelity != null) {
                                    fidelitySaleObject = new FidelitySaleObject(newFidelityCardDialog.getSelectedFidelityCard(), profiloFidelity);
                                }
                            }
                            dismiss();
                        });
                        newFidelityCardDialog.show();
                    } else {
                        MessageController.generateMessage(getMContext(), DialogType.WARNING, getString(R.string.fidelityNoConnection));
                    }
                    break;
                case R.id.edit_fidelity_card:
                    // The catch treats any failure in reading the selection, such as a null
                    // adapter before any search, as no card selected.
                    try {
                        Fidelity fidelity = (Fidelity) listView.getAdapter().getItem(listViewPosition);
                        if (fidelity != null) {
                            if (Utils.checkConnectivity(getMContext())) {
                                EditFidelityCardDialog editFidelityCardDialog = new EditFidelityCardDialog(getMContext(), cassiere, fidelity);
                                // After editing, the card number is placed in the field and
                                // searched again so the list shows the stored data; autoApply is
                                // turned off so an exact match is not applied and the dialog stays
                                // open.
                                editFidelityCardDialog.setOnDismissListener(dialog -> {
                                    fidelitySearch.setText(fidelity.getNumCard());
                                    SearchFidelityWorker refreshWorker = new SearchFidelityWorker(getMContext(), fidelity.getNumCard());
                                    refreshWorker.autoApply = false;
                                    refreshWorker.execute();
                                });
                                editFidelityCardDialog.show();
                            } else {
                                MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.fidelityNoConnection);
                            }
                        } else {
                            MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.selectFidelity);
                        }
                    } catch (Exception ignored) {
                        MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.selectFidelity);
                    }
                    break;
                case R.id.controllaPuntiFidelity:
                    Fidelity fidelity = (Fidelity) listView.getAdapter().getItem(listViewPosition);
                    if (fidelity != null) {
                        if (Utils.checkConnectivity(getMContext())) {
                            CheckEditPuntiFidelityDialog checkEditPuntiFidelityDialog = new CheckEditPuntiFidelityDialog(getMContext(), cassiere, fidelity, dbHandler.getFidelityProfileById(fidelity.getIdProfilo(), 0));
                            // On close the adapter is notified so the rows redraw with whatever
                            // the points dialog changed.
                            checkEditPuntiFidelityDialog.setOnDismissListener(dialogInterface -> fidelityCustomAdapter.notifyDataSetChanged());
                            checkEditPuntiFidelityDialog.show();
                        } else {
                            MessageController.generateMessage(getMContext(), DialogType.WARNING, getString(R.string.fidelityNoConnection));
                        }
                    } else {
                        MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.selectFidelity);
                    }
                    break;
                case R.id.sendEmail:
                    // Resending runs only when the device is online and a card is selected.
                    Fidelity f = (Fidelity) listView.getAdapter().getItem(listViewPosition);
                    if (f != null) {
                        if (Utils.checkConnectivity(getMContext())) {
                            new ReinviaEmailFidelityWorker(getMContext(), f).execute();
                        } else {
                            MessageController.generateMessage(getMContext(), DialogType.WARNING, getString(R.string.needConnection));
                        }
                    } else {
                        MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.selectFidelity);
                    }
                    // the list is searched again afterwards
                    new SearchFidelityWorker(getMContext(), fidelitySearch.getText().toString()).execute();
                    break;
                case R.id.andamentoFidelity:
                    Fidelity f1 = (Fidelity) listView.getAdapter().getItem(listViewPosition);
                    if (f1 != null) {
                        if (Utils.checkConnectivity(getMContext())) {
                            // The consultation is logged against the cashier before the yearly
                            // dialog opens.
                            MainLogger.getInstance(getMContext()).writeLog(cassiere, "Consultazione Andamento Fidelity Card");
                            new FidelityCardYearlyDialog(getMContext(), f1).show();
                        } else {
                            MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.fidelityNoConnection);
                        }
                    } else {
                        MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.selectFidelity);
                    }
                    break;
                case R.id.movimentiFidelity:
                    Fidelity fi = (Fidelity) listView.getAdapter().getItem(listViewPosition);
                    if (fi != null) {
                        if (Utils.checkConnectivity(getMContext())) {
                            // The movements dialog also receives the activation object, unlike the
                            // yearly dialog.
                            MainLogger.getInstance(getMContext()).writeLog(cassiere, "Consultazione Movimenti Fidelity Card");
                            new FidelityCardMovementsDialog(getMContext(), fi, ao).show();
                        } else {
                            MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.fidelityNoConnection);
                        }
                    } else {
                        MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.selectFidelity);
                    }
                    break;
                case R.id.searchButton:
                    // No length check is made here because the TextWatcher only enables this
                    // button at three or more characters.
                    new SearchFidelityWorker(getMContext(), fidelitySearch.getText().toString()).execute();
                    break;
                // The checks run in order: list and selection present, card accepts loyalty, card
                // not already in an open conto, profile found; each failing check shows a message
                // and returns, leaving the dialog open.
                case R.id.apply_fidelity_dialog:
                    try {
                        if (listView.getAdapter() != null) {
                            if (listView.getAdapter().getCount() > 0) {
                                // A fresh search leaves the position at -1 even though rows are
                                // shown, so this catches apply before any row is clicked.
                                if (listViewPosition == -1) {
                                    MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.selectFidelity);
                                    return;
                                }
                                Fidelity fidelity1 = (Fidelity) listView.getAdapter().getItem(listViewPosition);
                                if (fidelity1 != null) {
                                    if (fidelity1.getAcceptLoyalty() == 0) {
                                        MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.loyaltyNotAccept);
                                        return;
                                    }
                                    // A card already used in another open conto is refused, and
                                    // the message appends that conto's name from the database.
                                    if (dbHandler.checkIfFidelityIsInconto(fidelity1)) {
                                        MessageController.generateMessage(getMContext(), DialogType.WARNING, getString(R.string.fidelityAlredyInVend) + "\n" + dbHandler.getNomeContoFidelityInVendita(fidelity1, cassiere));
                                        return;
                                    }

                                    ProfiloFidelity profiloFidelity = dbHandler.getFidelityProfileById(fidelity1.getIdProfilo(), idListino);
                                    if (profiloFidelity != null) {
                                        // A profile without points collection and with
                                        // utilizzoFrequenza 0 is applied at once; any other
                                        // profile, for example no points but frequency 2, goes
                                        // through the score check first.
                                        if (!profiloFidelity.isRaccoltaPunti() && profiloFidelity.getUtilizzoFrequenza() == 0) {
                                            setFidelitySaleObject(new FidelitySaleObject(fidelity1, profiloFidelity));
                                            dismiss();
                                        } else {
                                            // The callback applies the card only when value is 0;
                                            // any other value leaves the dialog open with no sale
                                            // object set.
                                            CheckFidelityScoresWorker checkFidelityScoresWorker = new CheckFidelityScoresWorker(getMContext(), fidelity1, ao, (value, list) -> {
                                                if (value == 0) {
                                                    setFidelitySaleObject(new FidelitySaleObject(fidelity1, profiloFidelity));
                                                    dismiss();
                                                }
                                            }, profiloFidelity);
                                            checkFidelityScoresWorker.execute();
                                        }
                                    } else {
                                        MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.cantLoadFidelityProfile);
                                    }
                                } else {
                                    MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.selectFidelity);
                                }
                            } else {
                                MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.selectFidelity);
                            }
                        } else {
                            MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.selectFidelity);
                        }
                    } catch (Exception ignored) {
                        MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.selectFidelity);
                    }
                    break;
            }
        };

        close.setOnClickListener(onClickListener);
        newFidelityButton.setOnClickListener(onClickListener);
        andamentoFidelity.setOnClickListener(onClickListener);
        sendEmail.setOnClickListener(onClickListener);
        searchButton.setOnClickListener(onClickListener);
        movimentiFidelity.setOnClickListener(onClickListener);
        controllaPuntiFidelity.setOnClickListener(onClickListener);
        applyFidelityButton.setOnClickListener(onClickListener);
        editFidelityButton.setOnClickListener(onClickListener);
        // A row click stores the position, lets the adapter redraw the selection and shows the
        // action row; the points and trend buttons are hidden first and shown again only when the
        // profile collects points and the cashier holds the matching permission.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            listViewPosition = position;
            fidelityCustomAdapter.setListViewPosition(position);
            fidelityCustomAdapter.notifyDataSetChanged();
            ll.setVisibility(View.VISIBLE);
            controllaPuntiFidelity.setVisibility(View.GONE);
            andamentoFidelity.setVisibility(View.GONE);
            Fidelity fidelity1 = (Fidelity) listView.getAdapter().getItem(position);
            if (fidelity1 != null) {
                ProfiloFidelity profiloFidelity = dbHandler.getFidelityProfileById(fidelity1.getIdProfilo(), idListino);
                if (profiloFidelity != null && profiloFidelity.isRaccoltaPunti()) {
                    // Either consult or edit permission is enough to show the points button.
                    if (cassiere.getConsultaPuntiFidelity() || cassiere.getEditPuntiFidelity()) {
                        controllaPuntiFidelity.setVisibility(View.VISIBLE);
                    }
                    if (cassiere.getConsultaStatisticheFidelity()) {
                        andamentoFidelity.setVisibility(View.VISIBLE);
                    }
                }
                // The resend button appears only for cards with a non-empty email; getEmail must
                // not return null here.
                sendEmail.setVisibility(fidelity1.getEmail().isEmpty() ? View.GONE : View.VISIBLE);
            }
        });

        // The 200 ms delay defers clearing and focusing the field until after onCreate has
        // returned, so scanner input lands in the search field.
        fidelitySearch.postDelayed(this::barcodeRequestFocus, 200);
    }

    @Override
    protected void bindView() {
        close = findViewById(R.id.close_fidelity_dialog);
        newFidelityButton = findViewById(R.id.new_fidelity_card);
        editFidelityButton = findViewById(R.id.edit_fidelity_card);
        searchButton = findViewById(R.id.searchButton);
        applyFidelityButton = findViewById(R.id.apply_fidelity_dialog);
        listView = findViewById(R.id.list);
        lbNoResult = findViewById(R.id.lbNoResult);
        fidelitySearch = findViewById(R.id.fidelitySearch);
        ll = findViewById(R.id.ll);
        controllaPuntiFidelity = findViewById(R.id.controllaPuntiFidelity);
        andamentoFidelity = findViewById(R.id.andamentoFidelity);
        movimentiFidelity = findViewById(R.id.movimentiFidelity);
        sendEmail = findViewById(R.id.sendEmail);
    }

    /**
     * Clearing the text also disables the search button through the TextWatcher.
     */
    private void barcodeRequestFocus() {
        fidelitySearch.setText("");
        fidelitySearch.requestFocus();
    }

    public int getIdListino() {
        return idListino;
    }

    public void setFidelitySaleObject(FidelitySaleObject fidelitySaleObject) {
        this.fidelitySaleObject = fidelitySaleObject;
    }

    public FidelitySaleObject getFidelitySaleObject() {
        return fidelitySaleObject;
    }

    /**
     * Each start shows the soft keyboard and puts focus back on the search field; the null check
     * covers a start before the views are bound.
     */
    @Override
    public void onStart() {
        super.onStart();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        if (fidelitySearch != null) {
            fidelitySearch.requestFocus();
        }
    }

    /**
     * The background task runs one search; its constructor runs on the calling thread and already
     * clears the selection and hides the action row before the query starts.
     */
    private class SearchFidelityWorker extends AsyncTask<Void, Boolean, Boolean> {
        private final Context mContext;
        private final String txtToSearch;
        private CustomProgressDialog pd;
        private ArrayList<Fidelity> fidelities;
        /**
         * True makes an exact single card-number match apply itself; the edit refresh sets it
         * false.
         */
        private boolean autoApply = true;

        public SearchFidelityWorker(Context mContext, String txtToSearch) {
            this.mContext = mContext;
            this.txtToSearch = txtToSearch;
            listViewPosition = -1;
            ll.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.dfid_2);
            pd.show();
            // The no-result label is hidden here and shown again only if the new search returns an
            // empty list.
            lbNoResult.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Matches on name or card number are loaded off the UI thread; a null list or any
            // exception yields false.
            try {
                fidelities = dbHandler.getFidelityCardSearchByNominativoOrCard(txtToSearch, cassiere);
                return fidelities != null;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // The progress dialog is closed before either result is handled, so it never stays
            // open after a failed query.
            if (pd.isShowing()) {
                pd.dismiss();
            }
            if (aBoolean) {
                // The new adapter receives listViewPosition, which is still -1 from the
                // constructor at this point.
                fidelityCustomAdapter = new FidelityCustomAdapter(mContext, fidelities, listViewPosition);
                listView.setAdapter(fidelityCustomAdapter);
                if (fidelities.isEmpty()) {
                    lbNoResult.setVisibility(View.VISIBLE);
                }
                // A single hit whose card number equals the search text (ignoring case) is applied
                // at once, as with a scanned barcode, unless the search only refreshes an edited
                // card. The position must be set before
                // performClick, because apply rejects -1. A partial match on name or number is
                // only listed.
                if (autoApply && fidelities.size() == 1) {
                    // For example a search for "abc123" that returns one card numbered "ABC123" is
                    // applied, while a single hit found through a name fragment is only listed.
                    if (fidelities.get(0).getNumCard().equalsIgnoreCase(txtToSearch)) {
                        listViewPosition = 0;
                        applyFidelityButton.performClick();
                    }
                }
            } else {
                // On failure the old adapter stays in place, but the selection is already -1 and
                // the action row hidden, so the cashier must search or select again.
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.generic_error);
            }
        }
    }

}
