/*
 * Dialog fragment that creates or edits an Asporto record for a customer. The factory packs its
 * inputs into the argument bundle, instaceDialog reads them back, and onCreateView fills the
 * widgets either from an existing Asporto or from a passed date, time, customer and table. When
 * the form is new, isFirstOpen chains the date picker, time picker and customer search one after
 * another. Saving validates the form, checks the time slot through
 * dbHandler.canCreateAsportoInFascia, builds a new Asporto and hands it to
 * CreaModificaAsportoWorker, whose callback either reports sale communication problems or sets
 * update and dismisses. Callers read getAsporto and isUpdate after the dialog closes.
 */
package it.brasabex.mobipos.dialogs.anagrafica.risto;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.fragment.app.FragmentManager;

import it.brasabex.guielementlibrary.DataTimePicker;
import it.brasabex.guielementlibrary.EditDecimalText;
import it.brasabex.guielementlibrary.SpinnerView;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.SaleController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.SearchDialogCustomers;
import it.brasabex.mobipos.dialogs.StatusCasseDialog;
import it.brasabex.mobipos.dialogs.VenbanByClienteDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.FragmentCustomDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.IClickCondSaleHandler;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.StatoComunicazioneSale;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.utils.MessageException;
import it.brasabex.mobipos.workers.risto.CreaModificaAsportoWorker;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public class NewOrEditAsportoDialog extends FragmentCustomDialog {

    /**
     * Fragment tag that show(FragmentManager) passes to the base class.
     */
    public static final String TAG = "dialog_new_or_edit_asporto";
    private EditText edtAdress, edtNote;
    private DataTimePicker dataPicker, oraPicker;
    private TextView txtDescCliente;
    private DBHandler dbHandler;
    /**
     * update turns true only after the worker reports no communication errors; restoCanceled, when
     * true, makes every pagato edit rewrite resto; isFirstOpen drives the automatic picker and
     * search chain.
     */
    private boolean update, restoCanceled, isFirstOpen;
    /**
     * number is passed to the customer search; empty data or ora means the pickers start from the
     * current time.
     */
    private String number, ora, data;
    private Asporto asporto;
    private PuntoCassa pc;
    private Cliente clienteSelezionato;
    private Cassiere cassiere;
    /**
     * Table whose total feeds the resto section when checkShowResto finds no Asporto total.
     */
    private Tavolo tavoloCreat;
    private SpinnerView spnTipoPagamento;
    private LinearLayout llDomicilio, llResto;
    private EditDecimalText edtResto, edtPagato, edtTotalOrdine;
    private AppCompatAutoCompleteTextView edtRider;
    private ImageButton btMovimimenti;

    public static NewOrEditAsportoDialog instance(Cassiere cassiere, Cliente clienteSelezionato, String number, Tavolo tavoloCreat) {
        return instance(cassiere, null, "", "", clienteSelezionato, number, tavoloCreat);
    }

    public static NewOrEditAsportoDialog instance(Cassiere cassiere) {
        return instance(cassiere, null, "", "", null, "", null);
    }

    public static NewOrEditAsportoDialog instance(Cassiere cassiere, Tavolo tavolo) {
        return instance(cassiere, null, "", "", null, "", tavolo);
    }

    public static NewOrEditAsportoDialog instance(Cassiere cassiere, String data, String ora, Tavolo tavolo) {
        return instance(cassiere, null, data, ora, null, "", tavolo);
    }

    public static NewOrEditAsportoDialog instance(Cassiere cassiere, Asporto asporto) {
        return instance(cassiere, asporto, "", "", null, "", null);
    }

    /**
     * Full factory; every shorter overload delegates here with nulls and empty strings.
     * onCreateView calls isEmpty on number, data and ora, so these must not be null.
     */
    public static NewOrEditAsportoDialog instance(Cassiere cassiere, Asporto asporto, String data, String ora, Cliente clienteSelezionato, String number, Tavolo tavoloCreat) {
        Bundle args = new Bundle();
        args.putSerializable("cliente", clienteSelezionato);
        args.putSerializable("cassiere", cassiere);
        args.putSerializable("asporto", asporto);
        args.putSerializable("tavoloCreat", tavoloCreat);
        args.putString("number", number);
        args.putString("ora", ora);
        args.putString("data", data);
        NewOrEditAsportoDialog frag = new NewOrEditAsportoDialog();
        frag.setArguments(args);
        return frag;
    }

    /**
     * Reads back the values packed by instance. Any exception is only printed, and fields not yet
     * read keep their defaults.
     */
    @Override
    protected void instaceDialog() {
        try {
            super.instaceDialog();
            clienteSelezionato = (Cliente) getArguments().getSerializable("cliente");
            cassiere = (Cassiere) getArguments().getSerializable("cassiere");
            asporto = (Asporto) getArguments().getSerializable("asporto");
            tavoloCreat = (Tavolo) getArguments().getSerializable("tavoloCreat");
            number = getArguments().getString("number");
            ora = getArguments().getString("ora");
            data = getArguments().getString("data");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * dbHandler and pc are needed by onCreateView, checkShowResto and the save handler, so they
     * are set up here first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHandler = DBHandler.getInstance(getContext());
        pc = MobiPOSApplication.getPc(getContext());
    }

    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = onCreateView(inflater, container, savedInstanceState, R.layout.new_edit_asporto);

        ImageButton btClose = dialogView.findViewById(R.id.btClose);
        ImageButton btSave = dialogView.findViewById(R.id.btSave);
        btMovimimenti = dialogView.findViewById(R.id.btMovimimenti);
        edtResto = dialogView.findViewById(R.id.edtResto);
        edtPagato = dialogView.findViewById(R.id.edtPagato);
        edtTotalOrdine = dialogView.findViewById(R.id.edtTotalOrdine);
        edtRider = dialogView.findViewById(R.id.edtRider);
        ImageButton btSearcClient = dialogView.findViewById(R.id.btSearcClient);
        TextView txtTitle = dialogView.findViewById(R.id.txtTittle);
        txtDescCliente = dialogView.findViewById(R.id.txtNomeCliente);
        edtNote = dialogView.findViewById(R.id.edtNote);
        edtAdress = dialogView.findViewById(R.id.edtAdress);
        SpinnerView spnConsegna = dialogView.findViewById(R.id.spnConsegna);
        spnTipoPagamento = dialogView.findViewById(R.id.spnTipoPagamento);
        llDomicilio = dialogView.findViewById(R.id.llDomicilio);
        llResto = dialogView.findViewById(R.id.llResto);
        dataPicker = dialogView.findViewById(R.id.dataPicker);
        oraPicker = dialogView.findViewById(R.id.oraPicker);

        // Delivery type position 0 hides the address and rider section; any other position shows
        // it.
        spnConsegna.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                llDomicilio.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The resto section is shown only while checkShowResto returns a positive total, which
        // needs payment position 0.
        spnTipoPagamento.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                llResto.setVisibility(checkShowResto() > 0D ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Hidden until setClienteSelezionato receives a non-null customer.
        btMovimimenti.setVisibility(View.GONE);

        // Computed before the spinner is set from an existing Asporto, so it reflects the
        // spinner's starting position; the selection listener re-evaluates visibility when the
        // position changes.
        double totaleResto = checkShowResto();
        llResto.setVisibility(View.GONE);

        if (asporto != null) {
            txtTitle.setText(R.string.editAsporto);
            txtDescCliente.setText(asporto.getDescrizione());
            try {
                // The stored delivery time is in the international pattern and is reformatted into
                // the device date and hour patterns; on a ParseException the pickers keep their
                // defaults.
                Date dateAsporto = DateController.getInternationalPattern().parse(asporto.getDataOraConsegna());
                dataPicker.setData(DateController.getInstance(getContext()).getCurrentPatternData().format(dateAsporto));
                oraPicker.setData(DateController.getInstance(getContext()).getCurrentPatternHourNoSec().format(dateAsporto));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            edtAdress.setText(asporto.getIndirizzo());
            edtRider.setText(asporto.getDescRider());
            edtResto.setText(Utils.decimalFormat(asporto.getRestoCosegnato()));
            // Spinner positions follow the Asporto.Tipo ordinal and the payment index; the save
            // handler reads them back the same way.
            spnConsegna.setSelection(asporto.getTipo().ordinal());
            spnTipoPagamento.setSelection(asporto.getTipoPagamentoInt());
            edtNote.setText(asporto.getNote());

            edtAdress.setSelection(edtAdress.getText().toString().trim().length());
            edtNote.setSelection(edtNote.getText().toString().trim().length());
            // The customer of an existing record cannot be changed.
            btSearcClient.setEnabled(false);

            // Because asporto is set, setClienteSelezionato refills address and note from the
            // record rather than from the customer.
            setClienteSelezionato(dbHandler.getClienteById(asporto.getIdClienteAsporto()));
            if (totaleResto != 0) {
                edtTotalOrdine.setText(Utils.decimalFormat(totaleResto));
                llResto.setVisibility(View.VISIBLE);
                edtPagato.setText(Utils.decimalFormat(asporto.getPagatoCon()));
                edtResto.setText(Utils.decimalFormat(asporto.getRestoCosegnato()));
                // Recalculation from pagato is enabled only when no change amount was stored, so a
                // saved non-zero resto survives until the field is cleared.
                restoCanceled = asporto.getRestoCosegnato() == 0D;
            }
        } else {
            // Empty strings mean the current time; otherwise the passed value is converted into
            // the device pattern.
            if (data.isEmpty()) {
                dataPicker.setData(GregorianCalendar.getInstance().getTime());
            } else {
                dataPicker.setData(DateController.getInstance(getContext()).toCurrentPatternData(data));
            }
            if (ora.isEmpty()) {
                oraPicker.setData(GregorianCalendar.getInstance().getTime());
            } else {
                oraPicker.setData(DateController.getInstance(getContext()).toCurrentPatternHourNoSec(ora));
            }

            // With a number but no customer, the search opens by itself 50 ms later and receives
            // that number.
            if (clienteSelezionato == null && !number.isEmpty()) {
                btSearcClient.postDelayed(btSearcClient::performClick, 50);
            }

            // Must run before isFirstOpen is set below, because a null customer makes this method
            // reset isFirstOpen to false.
            setClienteSelezionato(clienteSelezionato);
            // The picker chain ends in the customer search, so it runs only when no customer was
            // given and the search is not already opened for a number.
            isFirstOpen = clienteSelezionato == null && number.isEmpty();
            // For a new record with a total, pagato and resto start at zero and every pagato edit
            // recomputes resto.
            if (totaleResto != 0) {
                edtTotalOrdine.setText(Utils.decimalFormat(totaleResto));
                llResto.setVisibility(View.VISIBLE);
                restoCanceled = true;
                edtPagato.setText(Utils.decimalFormat(0D));
                edtResto.setText(Utils.decimalFormat(0D));
            }
        }

        // Choosing a date opens the time picker, and choosing a time opens the customer search,
        // only while isFirstOpen holds; cancelling either picker clears it and stops the chain.
        dataPicker.setOnDateSetListener((view, year, month, dayOfMonth) -> {
            if (isFirstOpen)
                oraPicker.performClick();
        });

        oraPicker.setOnTimeSetListener((view, hourOfDay, minute) -> {
            if (isFirstOpen)
                btSearcClient.performClick();
        });

        oraPicker.setOnCancelListener(dialog -> isFirstOpen = false);
        dataPicker.setOnCancelListener(dialog -> isFirstOpen = false);

        // One listener shared by the four buttons, dispatching on the view id.
        View.OnClickListener clickListener = (view) -> {
            switch (view.getId()) {
                case R.id.btSearcClient: {
                    SearchDialogCustomers dialog = SearchDialogCustomers.instance(null, cassiere, R.string.searchCustomer, false, number, false);
                    // The search result, possibly null, is applied on dismiss; null clears the
                    // description and hides the movements button.
                    dialog.setOnDismissListener(dialog1 -> setClienteSelezionato(dialog.getCliente()));
                    dialog.show(getChildFragmentManager());
                    break;
                }
                case R.id.btMovimimenti:
                    new VenbanByClienteDialog(getContext(), clienteSelezionato).show();
                    break;
                case R.id.btSave:
                    try {
                        if (clienteSelezionato == null)
                            throw new MessageException(getString(R.string.selectCustomer), DialogType.INFO);

                        // Joins the formatted picker date and time with a space and parses them
                        // with the device no-seconds pattern, then reformats the result into the
                        // international date, hour and full patterns.
                        Date today = DateController.getInstance(getContext()).getCurrentPatternNoSec().parse(dataPicker.getDataFormatted() + " " + oraPicker.getDataFormatted());
                        String dataInternational = DateController.getInternationalPatternData().format(today);
                        String oraInternational = DateController.getInternationalPatterHourNoSec().format(today);
                        String dataOraInternational = DateController.getInternationalPattern().format(today);
                        Calendar date = Calendar.getInstance();
                        date.setTime(today);
                        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so (d +
                        // 5) % 7 gives Monday (2) 0, Friday (6) 4, Saturday (7) 5 and Sunday (1)
                        // 6.
                        int giorno = (date.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                        String indirizzoConsegna = "";
                        // Address, rider, resto and pagato are read only for DOMICILIO; any other
                        // delivery type saves empty strings and zeros.
                        int posConsegna = spnConsegna.getSelectedItemPosition();
                        if (posConsegna == Asporto.Tipo.DOMICILIO.ordinal())
                            indirizzoConsegna = edtAdress.getText().toString().trim();

                        String note = edtNote.getText().toString().trim();
                        String rider = "";
                        if (posConsegna == Asporto.Tipo.DOMICILIO.ordinal())
                            rider = edtRider.getText().toString().trim();

                        String descCliente = txtDescCliente.getText().toString().trim();
                        int posPagamento = spnTipoPagamento.getSelectedItemPosition();
                        double resto = 0D;
                        if (posConsegna == Asporto.Tipo.DOMICILIO.ordinal())
                            resto = Utils.zeroIfNullOrEmpty(edtResto.getText().toString().trim());

                        double pagato = 0D;
                        if (posConsegna == Asporto.Tipo.DOMICILIO.ordinal())
                            pagato = Utils.zeroIfNullOrEmpty(edtPagato.getText().toString().trim());

                        if (posConsegna == Asporto.Tipo.DOMICILIO.ordinal() && indirizzoConsegna.isEmpty())
                            throw new MessageException(getString(R.string.insertAdressValid), DialogType.WARNING);

                        // With payment position 0 and something paid, a negative resto is refused:
                        // pagato 20 with resto -5 warns, while pagato 0 skips the check.
                        if (posConsegna == Asporto.Tipo.DOMICILIO.ordinal() && posPagamento == 0 && pagato > 0D && resto < 0D)
                            throw new MessageException(getString(R.string.insertImportoValido), DialogType.WARNING);

                        boolean errorProductForFascia = false;
                        // Receives the weekday index, the international date and hour, the current
                        // record id or 0 for a new one, and the limit type configured on pc.
                        int tipoMaxAsportoOrdinabile = dbHandler.canCreateAsportoInFascia(giorno, dataInternational, oraInternational, asporto != null ? asporto.getId() : 0, pc.getTipoMaxAsportoOrdinabile());
                        // -4: no time slot defined, -8: time slot limit reached
                        if (tipoMaxAsportoOrdinabile == -4)
                            throw new MessageException(getString(R.string.nessunaFasciaPresente), DialogType.WARNING);
                        // On -8, an ORDINI limit blocks the save, PRODOTTI_PRODUZIONE lets it go
                        // on but shows a notice after success, and other limit types are ignored.
                        if (tipoMaxAsportoOrdinabile == -8) {
                            switch (pc.getTipoMaxAsportoOrdinabile()) {
                                case ORDINI:
                                    throw new MessageException(getString(R.string.maxAsportoPerFascia), DialogType.WARNING);
                                case PRODOTTI_PRODUZIONE:
                                    errorProductForFascia = true;
                                    break;
                                default:
                                    break;
                            }
                        }

                        // The field is replaced before the worker runs, so getAsporto returns the
                        // built object even if the worker later reports an error.
                        if (this.asporto == null)
                            this.asporto = new Asporto(descCliente, clienteSelezionato.getId(), dataOraInternational, note, indirizzoConsegna, rider, posConsegna, resto, pagato, posPagamento);
                        else
                            this.asporto = new Asporto(this.asporto, dataOraInternational, note, indirizzoConsegna, rider, posConsegna, resto, pagato, posPagamento);

                        // Copied into an effectively final local so the anonymous handler can read
                        // it.
                        boolean finalErrorProductForFascia = errorProductForFascia;
                        new CreaModificaAsportoWorker(getContext(), this.asporto, new IClickCondSaleHandler() {
                            @Override
                            public void completeOperation(HashMap<PuntoCassa, StatoComunicazioneSale> status) {
                                // A non-empty status text means some register reported a problem
                                // and the dialog stays open; otherwise update is set and the
                                // dialog closes, after the product-limit notice when that applies.
                                if (!SaleController.concactStatusComSale(getContext(), status).isEmpty())
                                    checkErrorSale(status);
                                else {
                                    update = true;
                                    if (finalErrorProductForFascia) {
                                        MessageController.generateMessage(getContext(), DialogType.INFO, R.string.warning, R.string.maxProductForFascia, view -> dismiss());
                                        return;
                                    }
                                    dismiss();
                                }
                            }

                            @Override
                            public void errorOperation(String message) {
                                // The dialog stays open so the user can retry or close it.
                                MessageController.generateMessage(getContext(), DialogType.ERROR, NewOrEditAsportoDialog.this.getString(R.string.warning), message);
                            }
                        }).execute();
                    } catch (MessageException e) {
                        // Validation errors carry their own dialog type; any other exception, such
                        // as a date that fails to parse, is shown as a warning with its message.
                        MessageController.generateMessage(getContext(), e.getDialogType(), e.getMessage());
                    } catch (Exception e) {
                        MessageController.generateMessage(getContext(), DialogType.WARNING, getString(R.string.errorExceptionMsg, e.getMessage()));
                    }
                    break;
                case R.id.btClose:
                    dismiss();
                    break;
            }
        };

        btSearcClient.setOnClickListener(clickListener);
        btClose.setOnClickListener(clickListener);
        btMovimimenti.setOnClickListener(clickListener);
        btSave.setOnClickListener(clickListener);

        edtNote.clearFocus();

        // Starts the date, time and customer chain 200 ms after the view is built.
        if (isFirstOpen)
            new Handler().postDelayed(() -> dataPicker.performClick(), 200);

        edtPagato.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Recomputes resto from the total and the amount paid; after the edit branch sets
                // restoCanceled false, this stays idle until resto is emptied.
                if (restoCanceled) {
                    double totaleOrdine = Utils.zeroIfNullOrEmpty(edtTotalOrdine.getText().toString());
                    double pagato = Utils.zeroIfNullOrEmpty(edtPagato.getText().toString());
                    edtResto.setText(Utils.decimalFormat(Utils.substract(pagato, totaleOrdine)));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        edtResto.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Clearing resto switches recalculation on; nothing in this dialog switches it
                // back off.
                if (edtResto.getText().toString().isEmpty())
                    restoCanceled = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Rider suggestions come from the database; touching the field opens the list, and
        // returning false lets normal touch handling continue.
        edtRider.setAdapter(new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item, dbHandler.getRiderList()));
        edtRider.setOnTouchListener((v, event) -> {
            edtRider.showDropDown();
            return false;
        });


        return dialogView;
    }

    /**
     * Returns 0 unless payment position 0 is selected. Otherwise an existing record's stored total
     * is used, falling back to its table total when that is 0; a non-null tavoloCreat's table
     * total takes precedence over a non-zero stored total. Example: stored total 30 with no
     * tavoloCreat returns 30.
     */
    private double checkShowResto() {
        if (spnTipoPagamento.getSelectedItemPosition() == 0) {
            double total = 0;
            if (asporto != null) {
                total = asporto.getTotale();
                if (total == 0D)
                    return dbHandler.getTotaleTavolo(asporto.getId(), asporto.getIdSala(), asporto.getnConto());
            }
            if (tavoloCreat != null)
                return dbHandler.getTotaleTavolo(tavoloCreat.getId(), tavoloCreat.getIdSala(), tavoloCreat.getnConto());
            return total;
        }

        return 0D;
    }

    /**
     * A non-null customer fills the description and shows the movements button; address and note
     * come from the record when editing, otherwise from the customer, with accents stripped from
     * the note. A null customer clears the description and ends the isFirstOpen chain.
     */
    private void setClienteSelezionato(Cliente clienteSelezionato) {
        this.clienteSelezionato = clienteSelezionato;
        if (clienteSelezionato != null) {
            txtDescCliente.setText(clienteSelezionato.getDescrizione());

            if (asporto != null) {
                edtAdress.setText(asporto.getIndirizzo());
                edtNote.setText(asporto.getNote());
            } else {
                edtAdress.setText(clienteSelezionato.getIndirizzoInfo(true));
                edtNote.setText(StringUtils.stripAccents(clienteSelezionato.getNote()));
            }
            if (isFirstOpen)
                edtNote.requestFocus();

            // Puts the cursor at the end of both fields.
            edtNote.setSelection(edtNote.getText().toString().length());
            edtAdress.setSelection(edtAdress.getText().toString().length());
            btMovimimenti.setVisibility(View.VISIBLE);
        } else {
            txtDescCliente.setText("");
            btMovimimenti.setVisibility(View.GONE);
            isFirstOpen = false;
        }

        try {
            // Pauses the calling thread for 200 ms; an interruption is rethrown unchecked.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Keeps the soft keyboard hidden when the dialog appears.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Returns the record passed in, or the one built by the last save attempt.
     */
    public Asporto getAsporto() {
        return asporto;
    }

    /**
     * True only after a save whose worker reported no communication errors.
     */
    public boolean isUpdate() {
        return update;
    }

    /**
     * When the status includes a lock-worthy error and the cashier's flag is set, a confirmation
     * offers to open StatusCasseDialog for pc; otherwise the concatenated status text is shown as
     * an error. The dialog is not dismissed in either case.
     */
    public void checkErrorSale(HashMap<PuntoCassa, StatoComunicazioneSale> status) {
        String messageError = SaleController.concactStatusComSale(getContext(), status);
        if (SaleController.haveErrorToLock(status) && cassiere.getDisabilitaCondivisioneSale()) {
            ConfirmDialog dialog = new ConfirmDialog(getContext(), getResources().getString(R.string.warning), getString(R.string.disableSharedSale));
            dialog.setPositiveButton(R.string.yesDisable, (view) -> {
                StatusCasseDialog statusDialog = new StatusCasseDialog(getContext(), pc, status);
                statusDialog.setOnDismissListener(dialog1 -> {

                });
                statusDialog.show();
            });
            dialog.setNegativeButton(R.string.cancel, null);
            dialog.show();
        } else
            MessageController.generateMessage(getContext(), DialogType.ERROR, getString(R.string.warning), messageError);
    }

    /**
     * Shows under TAG, so callers need only pass the FragmentManager.
     */
    @Override
    public void show(FragmentManager fragmentManager) {
        super.show(fragmentManager, TAG);
    }
}
