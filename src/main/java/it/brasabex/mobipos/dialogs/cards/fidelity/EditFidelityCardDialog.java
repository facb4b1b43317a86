/*
 * Edits the customer data of an existing fidelity card from the point of sale. On creation it
 * reuses the new-card layout, hides the profile, privacy and generation sections, and locks the
 * card number. It then starts LoaderWorker, which reads the countries from the local database in
 * the background, fills the country and sex spinners, and copies the card's fields into the form.
 * The apply button checks name, surname and that countries loaded, then hands trimmed values to
 * EditFidelityCardWorker. That worker posts them to the web service, saves them to the card and
 * local database only on an OK JSON reply, and returns an HTTP-style code that onPostExecute turns
 * into a user message.
 */
package it.brasabex.mobipos.dialogs.cards.fidelity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brasabex.guielementlibrary.SpinnerView;
import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.Country;
import it.brasabex.mobipos.models.cards.fidelity.Fidelity;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class EditFidelityCardDialog extends BasicDialog {

    private LinearLayout llSpinnerProfile, llPrivacy, ll;
    private TextView t1;
    private EditText name, surname, address, city, cap, phone, email, note, professione, regione, bornDate, enterFidelityCard;
    private SpinnerView spinnerCountries, spinnerSex, spinnerCondizioniVendita, spinnerMaterialePromozionale, spinnerLoyaltyProgram, spinnerProfile, spinnerGenerazione;
    private ImageButton applyButton, closeButton;
    /**
     * Filled by LoaderWorker on a background thread and read by the apply handler. It stays null
     * until loading succeeds, which is why apply refuses to save while it is null. Its order
     * defines the spinner positions, so position p maps to countries.get(p).
     */
    private ArrayList<Country> countries;

    private final Cassiere cassiere;
    private final DBHandler dbHandler;
    /**
     * The card being edited. EditFidelityCardWorker changes this same object after the server
     * accepts the edit, so the caller's reference also sees the new values.
     */
    private final Fidelity selectedFidelityCard;

    public EditFidelityCardDialog(Context mContext, Cassiere cassiere, Fidelity selectedFidelityCard) {
        super(mContext);
        this.cassiere = cassiere;
        this.selectedFidelityCard = selectedFidelityCard;
        this.dbHandler = DBHandler.getInstance(mContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The views are read right after this call, so they must already be bound by bindView when
        // it returns.
        super.onCreate(savedInstanceState, R.layout.dialog_new_fidelity_card);
        t1.setText(R.string.gestFidelityEdit);
        llSpinnerProfile.setVisibility(View.GONE);
        llPrivacy.setVisibility(View.GONE);
        ll.setVisibility(View.GONE);
        // The card number is shown but cannot be edited. It is passed to the worker, but the
        // request identifies the card by its id, not by this text.
        enterFidelityCard.setEnabled(false);
        spinnerGenerazione.setVisibility(View.GONE);
        View.OnClickListener onClickListener = view -> {
            switch (view.getId()) {
                case R.id.apply_dialog:
                    // Name and surname are required, and whitespace-only input counts as empty
                    // because of trim().
                    if (name.getText().toString().trim().isEmpty()) {
                        MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.errorInsertName);
                        return;
                    }

                    if (surname.getText().toString().trim().isEmpty()) {
                        MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.errorInsertSurname);
                        return;
                    }

                    // Guards against saving before LoaderWorker has finished or after it failed,
                    // since the country id is looked up from this list.
                    if (countries == null) {
                        MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.generic_error);
                        return;
                    }
                    // Position 1 gives F and position 2 gives A; position 0 and any other position
                    // fall back to M, which matches the reverse mapping in LoaderWorker.
                    String sex = "M";
                    if (spinnerSex.getSelectedItemPosition() == 1) { //Femmina
                        sex = "F";
                    } else if (spinnerSex.getSelectedItemPosition() == 2) {
                        sex = "A";
                    }
                    MainLogger.getInstance(getMContext()).writeLog(cassiere, "Modifica card fidelity " + selectedFidelityCard.getNumCard());
                    // Text fields are trimmed and uppercased with the device locale, except the
                    // birth date, which is only trimmed and is converted in the worker
                    // constructor. The three consent values are the raw spinner positions. The
                    // country id comes from the list entry at the selected position, e.g. position
                    // 4 sends countries.get(4).getId().
                    EditFidelityCardWorker editFidelityCardWorker = new EditFidelityCardWorker(getMContext(), name.getText().toString().trim().toUpperCase(Locale.getDefault()),
                            surname.getText().toString().trim().toUpperCase(Locale.getDefault()), bornDate.getText().toString().trim(), address.getText().toString().trim().toUpperCase(Locale.getDefault()),
                            city.getText().toString().trim().toUpperCase(Locale.getDefault()), cap.getText().toString().trim().toUpperCase(Locale.getDefault()),
                            regione.getText().toString().trim().toUpperCase(Locale.getDefault()), professione.getText().toString().trim().toUpperCase(Locale.getDefault()),
                            countries.get(spinnerCountries.getSelectedItemPosition()).getId(), phone.getText().toString().trim().toUpperCase(Locale.getDefault()),
                            email.getText().toString().trim().toUpperCase(Locale.getDefault()), sex,
                            note.getText().toString().trim().toUpperCase(Locale.getDefault()), enterFidelityCard.getText().toString().trim().toUpperCase(Locale.getDefault()),
                            spinnerCondizioniVendita.getSelectedItemPosition(), spinnerMaterialePromozionale.getSelectedItemPosition(), spinnerLoyaltyProgram.getSelectedItemPosition()
                    );
                    // Runs asynchronously, and the dialog stays open; it is dismissed only from
                    // the success message callback.
                    editFidelityCardWorker.execute();
                    break;
                case R.id.close_dialog:
                    dismiss();
                    break;
            }
        };

        applyButton.setOnClickListener(onClickListener);
        closeButton.setOnClickListener(onClickListener);

        // Sets the starting focus and the order in which the keyboard's next action moves through
        // the fields.
        name.requestFocus();
        name.setNextFocusDownId(surname.getId());
        surname.setNextFocusDownId(bornDate.getId());
        bornDate.setNextFocusDownId(address.getId());
        address.setNextFocusDownId(city.getId());
        city.setNextFocusDownId(cap.getId());
        cap.setNextFocusDownId(regione.getId());
        regione.setNextFocusDownId(professione.getId());
        professione.setNextFocusDownId(spinnerCountries.getId());
        spinnerCountries.setNextFocusDownId(phone.getId());
        phone.setNextFocusDownId(email.getId());
        email.setNextFocusDownId(spinnerSex.getId());
        spinnerSex.setNextFocusDownId(spinnerProfile.getId());
        spinnerProfile.setNextFocusDownId(note.getId());

        // The form is filled only when this worker finishes, so the fields are empty until then.
        LoaderWorker loaderWorker = new LoaderWorker(getMContext());
        loaderWorker.execute();
    }

    @Override
    protected void bindView() {
        applyButton = findViewById(R.id.apply_dialog);
        closeButton = findViewById(R.id.close_dialog);
        llSpinnerProfile = findViewById(R.id.llSpinnerProfilo);
        t1 = findViewById(R.id.t1);
        spinnerCondizioniVendita = findViewById(R.id.condizioniVendita);
        spinnerMaterialePromozionale = findViewById(R.id.materialePromozionale);
        spinnerLoyaltyProgram = findViewById(R.id.loyaltyProgram);
        llPrivacy = findViewById(R.id.llPrivacy);
        ll = findViewById(R.id.ll);

        name = findViewById(R.id.name);
        surname = findViewById(R.id.surname);
        address = findViewById(R.id.address);
        city = findViewById(R.id.city);
        cap = findViewById(R.id.cap);
        regione = findViewById(R.id.provincia);
        professione = findViewById(R.id.professione);
        phone = findViewById(R.id.phone);
        email = findViewById(R.id.email);
        note = findViewById(R.id.note);

        bornDate = findViewById(R.id.borndate);

        spinnerCountries = findViewById(R.id.country);
        spinnerSex = findViewById(R.id.sex);
        spinnerProfile = findViewById(R.id.profilo);
        spinnerGenerazione = findViewById(R.id.generazione);

        enterFidelityCard = findViewById(R.id.enterFidelityCard);
    }

    /**
     * Loads the country list off the main thread, then on the main thread fills the spinners and
     * copies the selected card into the form. Its Boolean result is true only when getCountries
     * returned a non-null list.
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
            // Shown before the background work starts and dismissed first thing in onPostExecute.
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loading);
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                countries = dbHandler.getCountries();
                return countries != null;
            } catch (Exception ignored) {
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (pd.isShowing()) {
                pd.dismiss();
            }

            // On failure the form stays empty and the country spinner gets no adapter.
            if (!result) {
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.generic_error);
                return;
            }

            ArrayList<String> strings = new ArrayList<>();
            for (Country country : countries) {
                strings.add(country.getDescription());
            }
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(mContext, R.layout.simple_spinner_item, strings);
            spinnerCountries.setAdapter(arrayAdapter);
            // Default position used when the card has no usable country id. It is overwritten
            // below when the id is in range.
            spinnerCountries.setSelection(108);

            ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, R.layout.simple_spinner_item, mContext.getResources().getStringArray(R.array.sex));
            spinnerSex.setAdapter(adapter);

            if (selectedFidelityCard != null) {
                name.setText(selectedFidelityCard.getNome());
                surname.setText(selectedFidelityCard.getCognome());
                // Stored dates use yyyy-MM-dd and the form shows dd/MM/yyyy;
                // EditFidelityCardWorker converts back before sending.
                bornDate.setText(DateController.traduceDate(selectedFidelityCard.getDataNascita(), "yyyy-MM-dd", "dd/MM/yyyy"));
                address.setText(selectedFidelityCard.getIndirizzo());
                city.setText(selectedFidelityCard.getCity());
                cap.setText(selectedFidelityCard.getCap());
                regione.setText(selectedFidelityCard.getProvincia());
                professione.setText(selectedFidelityCard.getProfessione());
                // Country ids are treated as 1-based positions. An id from 1 to countries.size()
                // selects position id - 1, e.g. id 5 selects position 4. An id of 0, a negative id
                // or a larger id keeps the default.
                if (selectedFidelityCard.getCountryId() <= countries.size() && selectedFidelityCard.getCountryId() > 0) {
                    spinnerCountries.setSelection(selectedFidelityCard.getCountryId() - 1);
                }
                phone.setText(selectedFidelityCard.getPhone());
                email.setText(selectedFidelityCard.getEmail());
                note.setText(selectedFidelityCard.getNote());
                enterFidelityCard.setText(selectedFidelityCard.getNumCard());
                spinnerSex.setSelection(1);
                // The stored consent values are used directly as spinner positions, the inverse of
                // the click handler sending positions.
                spinnerCondizioniVendita.setSelection(selectedFidelityCard.getAcceptCommerciale());
                spinnerMaterialePromozionale.setSelection(selectedFidelityCard.getAcceptPromozionale());
                spinnerLoyaltyProgram.setSelection(selectedFidelityCard.getAcceptLoyalty());

                // Decides the sex selection that remains: "m" gives 0 and "f" gives 1, in either
                // case, and anything else gives 2.
                if (selectedFidelityCard.getSesso().equalsIgnoreCase("m")) {
                    spinnerSex.setSelection(0);
                } else if (selectedFidelityCard.getSesso().equalsIgnoreCase("f")) {
                    spinnerSex.setSelection(1);
                } else {
                    spinnerSex.setSelection(2);
                }
            }
        }

    }

    /**
     * Sends the edited fields to the web service and, on success, applies them to the card and the
     * local database. Its Integer result reuses HTTP status codes: server codes other than 200 are
     * passed through, and 500 or 502 are produced locally for failures.
     */
    private class EditFidelityCardWorker extends AsyncTask<Void, Integer, Integer> {

        private final String name, surname, bornDate, address, city, cap, regione, professione, phone, email, sex, note, enteredFidelityCard;
        private final int countryId, acceptCommerciale, acceptPromozionale, acceptLoyalty;
        private final Context mContext;
        private CustomProgressDialog pd;

        public EditFidelityCardWorker(Context mContext, String name, String surname, String bornDate, String address, String city, String cap, String regione, String professione,
                                      int countryId, String phone, String email, String sex, String note, String enteredFidelityCard, int acceptCommerciale, int acceptPromozionale, int acceptLoyalty) {
            this.mContext = mContext;
            this.name = name;
            this.surname = surname;
            // Converted here from the form's dd/MM/yyyy to the yyyy-MM-dd format that is sent and
            // stored.
            this.bornDate = DateController.traduceDate(bornDate, "dd/MM/yyyy", "yyyy-MM-dd");
            this.address = address;
            this.city = city;
            this.cap = cap;
            this.regione = regione;
            this.professione = professione;
            this.countryId = countryId;
            this.phone = phone;
            this.email = email;
            this.sex = sex;
            this.note = note;
            this.enteredFidelityCard = enteredFidelityCard;
            this.acceptCommerciale = acceptCommerciale;
            this.acceptPromozionale = acceptPromozionale;
            this.acceptLoyalty = acceptLoyalty;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.warning);
            pd.setMessage(R.string.loadingEditFidelity);
            pd.show();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            try {
                // With no connectivity the worker ends with 502, which onPostExecute shows as a
                // no-connection message.
                if (Utils.internetAvailability()) {
                    ActivationObject ao = MobiPOSApplication.getAo(mContext);
                    String token = MobiAPIController.getToken(ao.getWSEndpoint());
                    // Without a token no request is made, and 500 maps to the generic error.
                    if (token == null) {
                        return 500;
                    }
                    Map<String, String> headers = new HashMap<>();
                    headers.put("X-Token", token);
                    JSONObject jsonObject = new JSONObject();
                    // The card is identified by its id. The ids of the card, sales point, till and
                    // cashier are sent as strings, while the consent flags and version are sent as
                    // numbers.
                    jsonObject.put("fid", String.valueOf(selectedFidelityCard.getId()));
                    jsonObject.put("authCode", ao.getDbName());
                    jsonObject.put("name", name);
                    jsonObject.put("surname", surname);
                    jsonObject.put("borndate", bornDate);
                    jsonObject.put("address", address);
                    jsonObject.put("city", city);
                    jsonObject.put("cap", cap);
                    jsonObject.put("province", regione);
                    jsonObject.put("professione", professione);
                    jsonObject.put("countryid", String.valueOf(countryId));
                    jsonObject.put("phone", phone);
                    jsonObject.put("email", email);
                    jsonObject.put("sex", sex);
                    jsonObject.put("note", note);
                    jsonObject.put("puntovendita", String.valueOf(ao.getIdPuntoVendita()));
                    jsonObject.put("puntocassa", String.valueOf(ao.getIdPuntoCassa()));
                    jsonObject.put("cassiere", String.valueOf(cassiere.getId()));
                    jsonObject.put("acceptCommerciale", acceptCommerciale);
                    jsonObject.put("acceptPromozionale", acceptPromozionale);
                    jsonObject.put("acceptLoyalty", acceptLoyalty);
                    jsonObject.put("version", 1);

                    final HttpResponse response = HttpRequestMaker.getInstance()
                            .makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/fidelity/edit", jsonObject, headers);
                    // Any status other than 200, such as 204, 403, 404 or 409, is returned
                    // unchanged so onPostExecute can show its specific message.
                    if (response.getHttpCode() != HttpURLConnection.HTTP_OK) {
                        return response.getHttpCode();
                    }
                    // A 200 reply without a JSON body counts as a failure and leaves the card
                    // unchanged.
                    if (response.getJsonObject() != null) {
                        // The card object is updated before the local save. If updateFidelityCard
                        // then returns false, the object already holds the new values while the
                        // result is 500.
                        selectedFidelityCard.setNome(name);
                        selectedFidelityCard.setCognome(surname);
                        selectedFidelityCard.setCap(cap);
                        selectedFidelityCard.setCity(city);
                        selectedFidelityCard.setCountryId(countryId);
                        selectedFidelityCard.setDataNascita(bornDate);
                        selectedFidelityCard.setEmail(email);
                        selectedFidelityCard.setIndirizzo(address);
                        selectedFidelityCard.setNote(note);
                        selectedFidelityCard.setProfessione(professione);
                        selectedFidelityCard.setPhone(phone);
                        selectedFidelityCard.setProvincia(regione);
                        selectedFidelityCard.setSesso(sex);
                        selectedFidelityCard.setAcceptLoyalty(acceptLoyalty);
                        selectedFidelityCard.setAcceptCommerciale(acceptCommerciale);
                        selectedFidelityCard.setAcceptPromozionale(acceptPromozionale);

                        if (dbHandler.updateFidelityCard(selectedFidelityCard)) {
                            return HttpURLConnection.HTTP_OK;
                        }
                        return HttpURLConnection.HTTP_INTERNAL_ERROR;
                    }
                    return HttpURLConnection.HTTP_INTERNAL_ERROR;
                }
                return HttpURLConnection.HTTP_BAD_GATEWAY;
            } catch (Exception ignored) {
            }
            return HttpURLConnection.HTTP_INTERNAL_ERROR;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the main thread for every result and closes the progress dialog before any
            // message is shown.
            if (pd.isShowing()) {
                pd.dismiss();
            }

            // Logs the final status code for every outcome, pairing with the log entry written
            // when apply was pressed.
            MainLogger.getInstance(getMContext()).writeLog(cassiere, "Modifica card fidelity : " + selectedFidelityCard.getNumCard() + " - OPERAZIONE COMPLETATA" + " | STATO = " + result);
            switch (result) {
                case HttpURLConnection.HTTP_OK:
                    // Only success closes the edit dialog, through the message's callback. Every
                    // other outcome leaves the form open so the user can retry.
                    MessageController.generateMessage(mContext, DialogType.SUCCESS, R.string.editFidelitySuccess, view -> dismiss());
                    break;
                case HttpURLConnection.HTTP_NO_CONTENT:
                    MessageController.generateMessage(mContext, DialogType.WARNING, R.string.fidelityNotDistributed);
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    MessageController.generateMessage(mContext, DialogType.WARNING, R.string.noAuth);
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    MessageController.generateMessage(mContext, DialogType.WARNING, R.string.fidelityNotFounded);
                    break;
                case HttpURLConnection.HTTP_CONFLICT:
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.fidelityAleadyExists);
                    break;
                case HttpURLConnection.HTTP_BAD_GATEWAY:
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.fidelityNoConnection);
                    break;
                // 500 and any code not listed above end here.
                default:
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.generic_error);
                    break;
            }
        }
    }
}
