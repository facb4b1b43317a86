/*
 * Collects a new loyalty customer's details in a dialog, checks them, creates the card through the
 * point-of-sale web service and then stores the returned card in the local database. When the
 * dialog opens, LoaderWorker reads profiles and countries from the database and fills the
 * spinners. The spinners' selection listeners show or hide the card-number and profile rows
 * according to the chosen generation method. The apply button validates the fields in a fixed
 * order and then starts SaveFidelityCardWorker, which posts the data with a token header and, on
 * HTTP 200, builds a Fidelity and saves it. That result can lead into Worker, which posts a
 * starting points amount for the same card. Spinner positions index directly into the profili and
 * countries lists, so both must keep the order used to build the adapters.
 */
package it.brasabex.mobipos.dialogs.anagrafica.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import it.brasabex.guielementlibrary.SpinnerView;
import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.FidelityController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomOperationDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.PFidelityType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.Country;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.cards.ProfiloFidelity;
import it.brasabex.mobipos.models.cards.fidelity.Fidelity;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Holds the form views and the two lists loaded from the database. selectedFidelityCard stays null
 * until a card has been created on the server and saved locally.
 */
public class NewFidelityCardDialog extends BasicDialog {

    private final DBHandler dbHandler;
    /**
     * Price list id passed to getFidelityCardProfili, so only the profiles for this list are
     * offered.
     */
    private final int idListino;
    /**
     * Cashier recorded in every log line and sent with the create request. Its edit-points
     * permission decides whether the starting-points prompt is offered.
     */
    private final Cassiere cassiere;
    /**
     * Set in SaveFidelityCardWorker only after both the server call and the local insert succeed.
     * Worker later updates this same object.
     */
    private Fidelity selectedFidelityCard;
    private ImageButton closeButton;
    private ImageButton applyButton;
    /**
     * llreadfc holds the card-number entry and llSpinnerProfile holds the profile choice. Both
     * start hidden and are shown by the generation-method listener.
     */
    private LinearLayout llreadfc, llSpinnerProfile;
    private EditText name;
    private EditText surname;
    private SpinnerView spinnerSex;
    private EditText bornDate;
    private EditText address;
    private EditText city;
    private EditText cap;
    private EditText province;
    private EditText professione;
    private SpinnerView spinnerCountries;
    private SpinnerView spinnerPrivacy;
    private EditText phone;
    private EditText email;
    private EditText note;
    private SpinnerView spinnerProfile;
    /**
     * Filled by LoaderWorker. Each position matches the same entry in spinnerCountries.
     */
    private ArrayList<Country> countries;
    /**
     * Filled by LoaderWorker for idListino. Each profile sits at the same position as in
     * spinnerProfile, and the apply handler relies on this to read the prefix and id.
     */
    private ArrayList<ProfiloFidelity> profili;
    /**
     * Row holding the generation-method spinner. It is shown only when more than one method is
     * available.
     */
    private LinearLayout ll;
    private SpinnerView spinnerGenerazione;
    private SpinnerView spinnerCondizioniVendita, spinnerMaterialePromozionale, spinnerLoyaltyProgram;
    /**
     * Card number typed or read by the cashier. In manual mode it is pre-filled with the selected
     * profile's prefix.
     */
    private EditText enterFidelityCard;

    public NewFidelityCardDialog(Context context, Cassiere cassiere, int idListino) {
        super(context);
        this.cassiere = cassiere;
        this.idListino = idListino;
        this.dbHandler = DBHandler.getInstance(context);
    }

    @Override
    public void onCreate(Bundle saveInstance) {
        // The bound views are used right after this call, so the base onCreate must have run
        // bindView before it returns.
        super.onCreate(saveInstance, R.layout.dialog_new_fidelity_card);

        // All three rows start hidden. The generation listener and LoaderWorker decide which
        // become visible once the adapters exist.
        llreadfc.setVisibility(View.GONE);
        llSpinnerProfile.setVisibility(View.GONE);
        ll.setVisibility(View.GONE);
        // Changing the profile clears the typed number. In manual mode it then writes the new
        // profile's prefix; for example, a prefix AB leaves AB in the field for the cashier to
        // complete, and the apply check later requires that prefix.
        spinnerProfile.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                enterFidelityCard.setText("");
                if (spinnerGenerazione.getSelectedItem().toString().equalsIgnoreCase(NewFidelityCardDialog.this.getString(R.string.tipoGenerazioneFidManuale)))
                    enterFidelityCard.setText(profili.get(position).getPrefix());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Each change of method clears the number and shows both rows. It then hides the number
        // row for automatic generation and the profile row for preprinted cards, while manual mode
        // keeps both.
        spinnerGenerazione.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                enterFidelityCard.setText("");
                llreadfc.setVisibility(View.VISIBLE);
                llSpinnerProfile.setVisibility(View.VISIBLE);
                if (spinnerGenerazione.getAdapter().getItem(position).toString().equalsIgnoreCase(NewFidelityCardDialog.this.getString(R.string.tipoGenerazioneFidAuto)))
                    llreadfc.setVisibility(View.GONE);
                if (spinnerGenerazione.getAdapter().getItem(position).toString().equalsIgnoreCase(NewFidelityCardDialog.this.getString(R.string.tipoGenerazioneFidPre)))
                    llSpinnerProfile.setVisibility(View.GONE);
                // Reselecting the first profile lets the profile listener refill the manual
                // prefix. The guard avoids selecting in an empty spinner.
                if (!profili.isEmpty())
                    spinnerProfile.setSelection(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // One listener serves both buttons and tells them apart by view id.
        View.OnClickListener listener = v -> {
            switch (v.getId()) {
                case R.id.close_dialog:
                    dismiss();
                    break;
                case R.id.apply_dialog:
                    // Checks run in this order: name, surname, card number (skipped in automatic
                    // mode), privacy, loyalty program, profile presence and manual prefix. Each
                    // stops at the first failure with an info message and leaves the dialog open.
                    if (StringUtils.isEmpty(name.getText().toString())) {
                        MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.errorInsertName);
                        return;
                    }
                    if (StringUtils.isEmpty(surname.getText().toString())) {
                        MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.errorInsertSurname);
                        return;
                    }
                    if (!spinnerGenerazione.getSelectedItem().toString().equalsIgnoreCase(NewFidelityCardDialog.this.getString(R.string.tipoGenerazioneFidAuto)) && enterFidelityCard.getText().toString().trim().isEmpty()) {
                        MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.errorInsertFidelity);
                        return;
                    }
                    // Position 0 of the privacy and loyalty spinners counts as no answer, so both
                    // must be moved off the first entry.
                    if (spinnerPrivacy.getSelectedItemPosition() == 0) {
                        MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.errorPrivacyFidelity);
                        return;
                    }
                    if (spinnerLoyaltyProgram.getSelectedItemPosition() == 0) {
                        MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.errorLoyaltyFidelity);
                        return;
                    }
                    // Manual and automatic modes need at least one profile. Preprinted mode needs
                    // none, and then sends profile 0.
                    if ((spinnerGenerazione.getSelectedItem().toString().equalsIgnoreCase(NewFidelityCardDialog.this.getString(R.string.tipoGenerazioneFidManuale)) ||
                            spinnerGenerazione.getSelectedItem().toString().equalsIgnoreCase(NewFidelityCardDialog.this.getString(R.string.tipoGenerazioneFidAuto))) && profili.isEmpty()) {
                        MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.errorProfiloFidelity);
                        return;
                    }
                    // In manual mode the number must begin with the selected profile's prefix, and
                    // the message shows the expected prefix. For example, with prefix AB the value
                    // 1234 is rejected and AB1234 passes. This is reached only with a non-empty
                    // profile list, because the check above returns first.
                    if (spinnerGenerazione.getSelectedItem().toString().equalsIgnoreCase(NewFidelityCardDialog.this.getString(R.string.tipoGenerazioneFidManuale)) && !enterFidelityCard.getText().toString().startsWith(profili.get(spinnerProfile.getSelectedItemPosition()).getPrefix())) {
                        MessageController.generateMessage(getMContext(), DialogType.INFO, getString(R.string.warning), getString(R.string.errorPrefixProfiloFidelity) + "\n" + profili.get(spinnerProfile.getSelectedItemPosition()).getPrefix());
                        return;
                    }

                    // Maps the sex spinner position: 1 gives F, 2 gives A, and 0 or any other
                    // position gives M.
                    String sex = "M";
                    if (spinnerSex.getSelectedItemPosition() == 1)
                        sex = "F";
                    else if (spinnerSex.getSelectedItemPosition() == 2)
                        sex = "A";

                    MainLogger.getInstance(getMContext()).writeLog(cassiere, "Creazione nuova card fidelity");
                    // Text fields are trimmed and upper-cased with the device locale, except the
                    // birth date, which the worker reformats. Country and profile become ids by
                    // indexing the loaded lists with the spinner positions. The three consent
                    // spinners are sent as raw positions, in the order commercial, promotional,
                    // loyalty.
                    SaveFidelityCardWorker worker = new SaveFidelityCardWorker(getMContext(), name.getText().toString().trim().toUpperCase(Locale.getDefault()),
                            surname.getText().toString().trim().toUpperCase(Locale.getDefault()),
                            bornDate.getText().toString().trim(),
                            address.getText().toString().trim().toUpperCase(Locale.getDefault()),
                            city.getText().toString().trim().toUpperCase(Locale.getDefault()),
                            cap.getText().toString().trim().toUpperCase(Locale.getDefault()),
                            province.getText().toString().trim().toUpperCase(Locale.getDefault()),
                            professione.getText().toString().trim().toUpperCase(Locale.getDefault()),
                            countries.get(spinnerCountries.getSelectedItemPosition()).getId(),
                            phone.getText().toString().trim().toUpperCase(Locale.getDefault()),
                            email.getText().toString().trim().toUpperCase(Locale.getDefault()),
                            sex,
                            note.getText().toString().trim().toUpperCase(Locale.getDefault()),
                            FidelityController.getMetodoGenerazioneFidelityByStringAdapter(getMContext(), spinnerGenerazione.getSelectedItem().toString()),
                            enterFidelityCard.getText().toString().trim().toUpperCase(Locale.getDefault()),
                            spinnerCondizioniVendita.getSelectedItemPosition(),
                            spinnerMaterialePromozionale.getSelectedItemPosition(),
                            spinnerLoyaltyProgram.getSelectedItemPosition(),
                            profili.isEmpty() ? 0 : profili.get(spinnerProfile.getSelectedItemPosition()).getId()
                    );
                    // The request runs off the UI thread, and its outcome is shown in the worker's
                    // onPostExecute.
                    worker.execute((Void[]) null);
                    break;
            }
        };

        applyButton.setOnClickListener(listener);
        closeButton.setOnClickListener(listener);

        /*
         * Gestisco il tab sugli editText
         */
        enterFidelityCard.requestFocus();
        // Sets the order in which focus moves through the fields, from the card number down to the
        // note.
        enterFidelityCard.setNextFocusDownId(name.getId());
        name.setNextFocusDownId(surname.getId());
        surname.setNextFocusDownId(bornDate.getId());
        bornDate.setNextFocusDownId(address.getId());
        address.setNextFocusDownId(city.getId());
        city.setNextFocusDownId(cap.getId());
        cap.setNextFocusDownId(province.getId());
        province.setNextFocusDownId(professione.getId());
        professione.setNextFocusDownId(spinnerCountries.getId());
        spinnerCountries.setNextFocusDownId(phone.getId());
        phone.setNextFocusDownId(email.getId());
        email.setNextFocusDownId(spinnerSex.getId());
        spinnerSex.setNextFocusDownId(spinnerProfile.getId());
        spinnerProfile.setNextFocusDownId(note.getId());

        // Loading starts last, so the listeners are already in place when the adapters are set and
        // the default method is selected.
        LoaderWorker loaderWorker = new LoaderWorker(getMContext());
        loaderWorker.execute();
    }

    @Override
    protected void bindView() {
        // Binds each field to its view in dialog_new_fidelity_card. Every field used in onCreate
        // must be assigned here.
        applyButton = findViewById(R.id.apply_dialog);
        closeButton = findViewById(R.id.close_dialog);
        llreadfc = findViewById(R.id.llreadfc);
        llSpinnerProfile = findViewById(R.id.llSpinnerProfilo);

        spinnerPrivacy = findViewById(R.id.privacy);
        name = findViewById(R.id.name);
        surname = findViewById(R.id.surname);
        address = findViewById(R.id.address);
        city = findViewById(R.id.city);
        cap = findViewById(R.id.cap);
        province = findViewById(R.id.provincia);
        professione = findViewById(R.id.professione);
        phone = findViewById(R.id.phone);
        email = findViewById(R.id.email);
        note = findViewById(R.id.note);
        bornDate = findViewById(R.id.borndate);
        spinnerCountries = findViewById(R.id.country);
        spinnerSex = findViewById(R.id.sex);
        spinnerProfile = findViewById(R.id.profilo);
        ll = findViewById(R.id.ll);
        spinnerGenerazione = findViewById(R.id.generazione);
        spinnerCondizioniVendita = findViewById(R.id.condizioniVendita);
        spinnerMaterialePromozionale = findViewById(R.id.materialePromozionale);
        spinnerLoyaltyProgram = findViewById(R.id.loyaltyProgram);
        enterFidelityCard = findViewById(R.id.enterFidelityCard);
    }

    /**
     * Returns the card created by this dialog, or null if none was created.
     */
    public Fidelity getSelectedFidelityCard() {
        return selectedFidelityCard;
    }

    @SuppressLint("StaticFieldLeak")
    private class SaveFidelityCardWorker extends AsyncTask<Void, Integer, Integer> {

        private final Context mContext;
        private final String name;
        private final String surname;
        private final String bornDate;
        private final String address;
        private final String city;
        private final String cap;
        private final String province;
        private final String professione;
        private final String phone;
        private final String email;
        private final String sex;
        private final String note;
        private final int generazione;
        private final String enteredFidelityCard;
        private final int acceptLoyalty;
        private final int acceptPromozionale;
        private final int acceptCommerciale;
        private final int profilo;
        private final int countryId;
        private CustomProgressDialog pd;
        private Fidelity fidelity;
        private String receivedFidelityCard;
        private int useScores;

        public SaveFidelityCardWorker(Context context, String name, String surname, String bornDate,
                                      String address, String city, String cap, String province,
                                      String professione, int countryId, String phone, String email,
                                      String sex, String note, int generazione, String enteredFidelityCard,
                                      int acceptCommerciale, int acceptPromozionale, int acceptLoyalty, int profilo) {
            this.mContext = context;
            this.name = name;
            this.surname = surname;
            // Converts dd/MM/yyyy to yyyy-MM-dd; for example, 05/03/1990 becomes 1990-03-05. An
            // empty date stays empty and skips the conversion.
            this.bornDate = bornDate.isEmpty() ? "" : DateController.traduceDate(bornDate, "dd/MM/yyyy", "yyyy-MM-dd");
            this.address = address;
            this.city = city;
            this.cap = cap;
            this.province = province;
            this.professione = professione;
            this.countryId = countryId;
            this.phone = phone;
            this.email = email;
            this.sex = sex;
            this.note = note;
            this.generazione = generazione;
            this.enteredFidelityCard = enteredFidelityCard;
            this.acceptLoyalty = acceptLoyalty;
            this.acceptPromozionale = acceptPromozionale;
            this.acceptCommerciale = acceptCommerciale;
            this.profilo = profilo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new CustomProgressDialog(this.mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loadingCreateFidelity);
            pd.show();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            try {
                // Without connectivity nothing is sent and 502 is returned, which onPostExecute
                // shows as a no-connection error.
                if (Utils.internetAvailability()) {
                    ActivationObject ao = MobiPOSApplication.getAo(this.mContext);
                    // A missing token ends with 500 before any request is built.
                    String token = MobiAPIController.getToken(ao.getWSEndpoint());
                    if (token == null)
                        return 500;
                    Map<String, String> headers = new HashMap<>();
                    headers.put("X-Token", token);
                    JSONObject jsonRequest = new JSONObject();
                    // The database name from the activation data is sent as authCode. The sales
                    // point, till and cashier ids are sent as strings.
                    jsonRequest.put("authCode", ao.getDbName());
                    jsonRequest.put("name", this.name);
                    jsonRequest.put("surname", this.surname);
                    jsonRequest.put("borndate", this.bornDate);
                    jsonRequest.put("address", this.address);
                    jsonRequest.put("city", this.city);
                    jsonRequest.put("cap", this.cap);
                    jsonRequest.put("province", this.province);
                    jsonRequest.put("professione", this.professione);
                    jsonRequest.put("countryid", String.valueOf(this.countryId));
                    jsonRequest.put("phone", this.phone);
                    jsonRequest.put("email", this.email);
                    jsonRequest.put("sex", this.sex);
                    jsonRequest.put("note", this.note);
                    jsonRequest.put("puntovendita", String.valueOf(ao.getIdPuntoVendita()));
                    jsonRequest.put("puntocassa", String.valueOf(ao.getIdPuntoCassa()));
                    jsonRequest.put("cassiere", String.valueOf(cassiere.getId()));
                    jsonRequest.put("acceptCommerciale", this.acceptCommerciale);
                    jsonRequest.put("acceptPromozionale", this.acceptPromozionale);
                    jsonRequest.put("acceptLoyalty", this.acceptLoyalty);
                    jsonRequest.put("profile", this.profilo);
                    jsonRequest.put("version", 1);
                    jsonRequest.put("metodoGenerazione", this.generazione);
                    // In automatic mode this is the empty string, and the number assigned by the
                    // server comes back in the response.
                    jsonRequest.put("fidelity", String.valueOf(this.enteredFidelityCard));

                    HttpResponse httpResponse = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/fidelity/new", jsonRequest, headers);
                    // Any non-200 status is returned unchanged, so onPostExecute can map codes
                    // such as 404, 204, 403 and 409 to their own messages.
                    if (httpResponse.getHttpCode() != 200)
                        return httpResponse.getHttpCode();
                    if (httpResponse.getJsonObject() != null) {
                        JSONObject data = httpResponse.getJsonObject();
                        // getInt and getString throw if a key is missing, and the outer catch
                        // turns that into 500.
                        int remoteid = data.getInt("remoteid");
                        int remoteProfileId = data.getInt("remoteProfileId");
                        int puntiAssegnati = data.getInt("puntiAssegnati");
                        receivedFidelityCard = data.getString("fidelity");
                        useScores = data.getInt("use_scores");

                        // The card is built from the entered values plus the server's id, profile
                        // id, card number and assigned points, then inserted locally. Only if the
                        // insert succeeds does it become selectedFidelityCard and 200 is returned;
                        // otherwise the result is 500.
                        fidelity = new Fidelity(remoteid, this.name, this.surname, this.sex, this.bornDate, this.address, this.cap, this.city,
                                this.province, this.phone, this.email, this.professione, this.note, receivedFidelityCard, "", "", this.countryId,
                                remoteProfileId, 0, puntiAssegnati,
                                this.acceptCommerciale, this.acceptPromozionale, this.acceptLoyalty);
                        if (dbHandler.newFidelityCard(fidelity)) {
                            selectedFidelityCard = fidelity;
                            return httpResponse.getHttpCode();
                        }
                        return 500;
                    }
                    // A 200 reply without a JSON body counts as a failure.
                    return 500;
                }
                return 502;
            } catch (Exception e) {
                // Any exception, whether from building the JSON, the request or the database,
                // becomes 500.
                return 500;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The progress dialog is closed before any result message appears.
            if (pd.isShowing())
                pd.dismiss();
            try {
                // The log always records the result code, and adds the card number when a Fidelity
                // was built.
                MainLogger.getInstance(NewFidelityCardDialog.this.getMContext()).writeLog(cassiere, "Creazione nuova card fidelity - OPERAZIONE COMPLETATA | STATO = " + result + (fidelity != null ? " | Card : " + fidelity.getNumCard() : ""));
                switch (result) {
                    // A 200 result is returned only after the local save, so fidelity and
                    // selectedFidelityCard are both set in this branch.
                    case 200:
                        // Three outcomes are possible. If points were already assigned, they are
                        // shown and the dialog closes. A points-collecting profile with a cashier
                        // allowed to edit points gets an offer to add a starting balance.
                        // Otherwise a plain success message closes the dialog.
                        if (fidelity.getPuntiPresi() > 0) {
                            MessageController.generateMessage(this.mContext, DialogType.SUCCESS, this.mContext.getResources().getString(R.string.fidelityCreatedWithPunti, receivedFidelityCard, fidelity.getPuntiPresi()), view -> NewFidelityCardDialog.this.dismiss());
                        } else if(PFidelityType.getByValue(useScores).isRaccolta() && cassiere.getEditPuntiFidelity()) {
                            ConfirmDialog confirmDialog = new ConfirmDialog(this.mContext);
                            confirmDialog.setTitle(R.string.completed);
                            confirmDialog.setSubtitle(this.mContext.getString(R.string.fidelityCreatedAddPunti, receivedFidelityCard));
                            // Yes opens a numeric input whose value becomes the points earned,
                            // with zero points used.
                            confirmDialog.setPositiveButton(R.string.yesnext, view -> {
                                CustomOperationDialog dialog = new CustomOperationDialog(this.mContext);
                                dialog.setTitle(R.string.addBasePunti);
                                dialog.setMessage(this.mContext.getResources().getString(R.string.addBasePuntiFidelity, receivedFidelityCard));
                                final EditText input = new EditText(this.mContext);
                                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                                input.setText("");
                                input.setHint("0");
                                dialog.setView(input);
                                dialog.setPositiveButton(R.string.assegna, view13 -> {
                                    // An empty input counts as 0. For example, typing 50 sends
                                    // puntiPresi 50 and puntiUsati 0 for the card just saved.
                                    Worker worker = new Worker(this.mContext, selectedFidelityCard, 0, Utils.zeroIfNullOrEmptyToInt(input.getText().toString()));
                                    worker.execute((Void[]) null);
                                });
                                // Cancelling here, or answering no below, closes the whole dialog,
                                // but the card has already been created.
                                dialog.setNegativeButton(view13 -> NewFidelityCardDialog.this.dismiss());
                                dialog.show();
                            });
                            confirmDialog.setNegativeButton(R.string.no, view -> NewFidelityCardDialog.this.dismiss());
                            confirmDialog.show();
                        } else {
                            MessageController.generateMessage(this.mContext, DialogType.SUCCESS, this.mContext.getResources().getString(R.string.fidelityCreated, receivedFidelityCard), view -> NewFidelityCardDialog.this.dismiss());
                        }
                        break;
                    // Error codes leave the dialog open, so the cashier can correct the data and
                    // retry.
                    case 404:
                        MessageController.generateMessage(mContext, DialogType.WARNING, R.string.fidelityNotFounded);
                        break;
                    case 204:
                        MessageController.generateMessage(mContext, DialogType.WARNING, R.string.fidelityNotDistributed);
                        break;
                    case 403:
                        MessageController.generateMessage(mContext, DialogType.WARNING, R.string.noAuth);
                        break;
                    case 502:
                        MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.fidelityNoConnection);
                        break;
                    case 409:
                        MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.fidelityAleadyExists);
                        break;
                    default:
                        MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.generic_error);
                }
            } catch (Exception e) {
                // Exceptions raised while showing the result are reported to the cashier together
                // with their message.
                e.printStackTrace();
                MessageController.generateMessage(this.mContext, DialogType.ERROR, this.mContext.getResources().getString(R.string.errorExceptionMsg, e.getMessage()));
            }
        }
    }

    /**
     * Sends a points update for a card that was just created. The points are written into the
     * Fidelity object only after the server has accepted the update. Because it is the same object
     * as selectedFidelityCard, callers see the new values only from then on.
     */
    @SuppressLint("StaticFieldLeak")
    private class Worker extends AsyncTask<Void, Integer, Integer> {

        private final Context mContext;
        private final Fidelity fidelity;
        private final int puntiUsati;
        private final int puntiPresi;
        private CustomProgressDialog pd;

        /**
         * puntiUsati and puntiPresi are kept apart from the Fidelity, so the object itself changes
         * only in onPostExecute.
         */
        public Worker(Context context, Fidelity fidelity, int puntiUsati, int puntiPresi) {
            this.mContext = context;
            this.fidelity = fidelity;
            this.puntiUsati = puntiUsati;
            this.puntiPresi = puntiPresi;
        }

        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(this.mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loadingUpdateFidelityPoint);
            pd.show();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            try {
                ActivationObject ao = MobiPOSApplication.getAo(this.mContext);

                // Returns -3 without connectivity, and 500 for a null card, a missing token or any
                // exception. Otherwise it returns the HTTP status of the update request.
                if (Utils.internetAvailability()) {
                    if (fidelity != null) {
                        String token = MobiAPIController.getToken(ao.getWSEndpoint());
                        if (token == null)
                            return 500;
                        Map<String, String> headers = new HashMap<>();
                        headers.put("X-Token", token);

                        JSONObject jsonRequest = new JSONObject();
                        jsonRequest.put("authCode", ao.getDbName());
                        // The card is identified by its server id, and both point amounts are sent
                        // as strings.
                        jsonRequest.put("fidelity", fidelity.getId());
                        jsonRequest.put("puntiPresi", String.valueOf(puntiPresi));
                        jsonRequest.put("puntiUsati", String.valueOf(puntiUsati));

                        return HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/fidelity/scores/update", jsonRequest, headers).getHttpCode();
                    }
                    return 500;
                }
                return -3;
            } catch (Exception e) {
                return 500;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (pd.isShowing())
                pd.dismiss();

            // Results 200 and 0 both take the success path: the points are copied into the shared
            // Fidelity and the local record is updated. The success message closes the outer
            // dialog, while a failed local update shows an error even though the server accepted
            // the change.
            switch (result) {
                case 200:
                case 0:
                    fidelity.setPuntiPresi(puntiPresi);
                    fidelity.setPuntiUsati(puntiUsati);
                    if (dbHandler.updateScoreFidelity(puntiUsati, puntiPresi, fidelity, true, true))
                        MessageController.generateMessage(mContext, DialogType.SUCCESS, R.string.UpdateFidelityPointSuccess, view -> dismiss());
                    else
                        MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.generic_error);
                    break;
                // -3 is the local no-connection code returned by doInBackground.
                case -3:
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.fidelityNoConnection);
                    break;
                default:
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.generic_error);
            }
        }
    }

    /**
     * Reads profiles and countries in the background, then fills every spinner on the UI thread
     * and selects the sales point's default generation method.
     */
    private class LoaderWorker extends AsyncTask<Void, Boolean, Boolean> {

        private final Context mContext;
        private CustomProgressDialog pd;

        public LoaderWorker(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new CustomProgressDialog(this.mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(mContext.getResources().getString(R.string.loading));
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                profili = dbHandler.getFidelityCardProfili(idListino);
                countries = dbHandler.getCountries();
                // The load fails if either list is null or any exception occurs. Empty lists still
                // count as loaded.
                return profili != null && countries != null;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean isLoaded) {
            if (pd.isShowing())
                pd.dismiss();
            // On failure the spinners are left without adapters and an error is shown.
            if (!isLoaded) {
                MessageController.generateMessage(this.mContext, DialogType.ERROR, R.string.warning, R.string.generic_error);
                return;
            }

            try {
                /*
                 * Popolo il profilo
                 */
                ArrayList<String> temp = new ArrayList<>();

                // Descriptions are added in list order, so spinner position i maps to
                // profili.get(i).
                for (ProfiloFidelity p : profili) {
                    temp.add(p.getDescrizione());
                }

                spinnerProfile.setAdapter(new ArrayAdapter<>(this.mContext, R.layout.simple_spinner_item, temp));

                if (!temp.isEmpty())
                    spinnerProfile.setSelection(0);

                /*
                 * Popolo le nazioni
                 */
                temp = new ArrayList<>();

                for (Country country : countries) {
                    temp.add(country.getDescription());
                }
                ArrayAdapter<String> countriesSpinnerAdapter = new ArrayAdapter<>(this.mContext, R.layout.simple_spinner_item, temp);
                spinnerCountries.setAdapter(countriesSpinnerAdapter);
                // Preselects position 108 of the loaded country list.
                spinnerCountries.setSelection(108);

                /*
                 * Popolo metodo di generazione
                 */
                PuntoVendita pv = MobiPOSApplication.getPv(this.mContext);
                // Only the generation methods allowed by the sales point's restriction are
                // offered.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this.mContext, R.layout.simple_spinner_item, FidelityController.getAdapterMetodoGenerazioneFidelityByRestrizionePV(pv.getTipoGenerazioneFidelity(), this.mContext));
                spinnerGenerazione.setAdapter(adapter);

                //Gestisco il settaggio della generazione predefinita per il P.V.
                for (int j = 0; j < spinnerGenerazione.getAdapter().getCount(); j++) {
                    if (spinnerGenerazione.getAdapter().getItem(j).toString().equalsIgnoreCase(this.mContext.getString(R.string.tipoGenerazioneFidAuto)) && pv.getTipoGenerazioneFidelityDefault() == 1) {
                        spinnerGenerazione.setSelection(j, true);
                    }
                    if (spinnerGenerazione.getAdapter().getItem(j).toString().equalsIgnoreCase(this.mContext.getString(R.string.tipoGenerazioneFidPre)) && pv.getTipoGenerazioneFidelityDefault() == 5) {
                        spinnerGenerazione.setSelection(j, true);
                    }
                    if (spinnerGenerazione.getAdapter().getItem(j).toString().equalsIgnoreCase(this.mContext.getString(R.string.tipoGenerazioneFidManuale)) && pv.getTipoGenerazioneFidelityDefault() == 3) {
                        spinnerGenerazione.setSelection(j, true);
                    }
                }

                // With a single method there is no choice to make, so its row stays hidden.
                if (spinnerGenerazione.getAdapter().getCount() > 1)
                    ll.setVisibility(View.VISIBLE);

                /*
                 * Popolo il sesso
                 */
                ArrayAdapter<String> adapterSex = new ArrayAdapter<>(mContext, R.layout.simple_spinner_item, mContext.getResources().getStringArray(R.array.sex));
                spinnerSex.setAdapter(adapterSex);
            } catch (Exception e) {
                e.printStackTrace();
                MessageController.generateMessage(this.mContext, DialogType.ERROR, R.string.warning, R.string.generic_error);
            }
        }
    }

}
