/*
 * Three public factories lead to one private builder, which packs cashier, customer, phone, slot
 * and booking into the arguments Bundle. instaceDialog reads them back when the fragment is set
 * up. onCreateView loads the customer list for the autocomplete and the room's tables for the
 * spinner, then fills the form from the booking (edit) or from the slot, customer and number
 * (new). save() reads the form against that state: clienti for the customer, and tavoli and
 * posTavoloIniziale for the table. It builds a BookingOnline and sends it through the worker, and
 * only a 200 reply marks the dialog edited and closes it.
 */
package it.brasabex.mobipos.dialogs.anagrafica.risto;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.FragmentCustomDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.SorgeteBooking;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.booking.BookingCreate;
import it.brasabex.mobipos.models.booking.BookingOnline;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.workers.anagrafica.booking.NewOrEditBookingWorker;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import javax.annotation.Nonnull;

/**
 * A booking to create (from the planner's slot or button, or for the customer of an incoming call)
 * or to edit: customer, phone, day, hours, covers, table, deposit and notes, saved on the cloud
 * through NewOrEditBookingWorker. isEdited tells the caller to reload.
 */
public class NewOrEditPrenotazioneDialog extends FragmentCustomDialog {

    /**
     * Fragment tag used by show.
     */
    private static final String TAG = "dialog_new_edit_prenotazione";
    private DBHandler dbHandler;
    private Cassiere cassiere;
    private Cliente cliente;
    private String number;
    /**
     * Supplies the room, table, day and start hour. In edit mode it is built from the booking with
     * table 0, so only its room and day matter.
     */
    private BookingCreate bookingCreate;
    /**
     * Null for a new booking. After a save returning 200 it holds the booking just sent.
     */
    private BookingOnline booking;
    private boolean edited;
    /**
     * The start day in the international pattern, which the date picker and save() parse. The end
     * day is derived from it in save().
     */
    private String dataInizio;
    private ArrayList<Cliente> clienti;
    private ArrayList<Tavolo> tavoli;
    /**
     * Spinner position of the starting table. It stays 0, the "no table" entry, when no table
     * matches.
     */
    private int posTavoloIniziale;
    private AutoCompleteTextView edtCliente;
    private EditText edtCellulare;
    private TextView txtData;
    private EditText edtOraInizio;
    private EditText edtOraFine;
    private EditText edtCoperti;
    private EditText edtAcconto;
    private EditText edtNote;
    private Spinner spnTavolo;

    /**
     * A new booking for the customer (may be null) calling from this number.
     */
    public static NewOrEditPrenotazioneDialog instance(Cassiere cassiere, Cliente cliente, String number) {
        // With no slot, the room falls back to the shop's first room and the day to today.
        return instance(cassiere, cliente, number, null, null);
    }

    /**
     * A new booking starting at a planner's slot.
     */
    public static NewOrEditPrenotazioneDialog instance(Cassiere cassiere, BookingCreate bookingCreate) {
        return instance(cassiere, null, "", bookingCreate, null);
    }

    /**
     * Edits a booking; the tables offered are those of the room.
     */
    public static NewOrEditPrenotazioneDialog instance(Cassiere cassiere, int idSala, BookingOnline booking) {
        // Table 0 is passed here because, in edit mode, the starting table comes from the
        // booking's own table ids.
        return instance(cassiere, null, "", new BookingCreate(idSala, 0, booking.getDataInizio(), booking.getOraInizio()), booking);
    }

    /**
     * Every value, including nulls, is stored in the Bundle, so it can be read back in
     * instaceDialog under the same keys.
     */
    private static NewOrEditPrenotazioneDialog instance(Cassiere cassiere, Cliente cliente, String number, BookingCreate bookingCreate, BookingOnline booking) {
        Bundle args = new Bundle();
        args.putSerializable("cassiere", cassiere);
        args.putSerializable("cliente", cliente);
        args.putString("number", number);
        args.putSerializable("bookingCreate", bookingCreate);
        args.putSerializable("booking", booking);
        NewOrEditPrenotazioneDialog frag = new NewOrEditPrenotazioneDialog();
        frag.setArguments(args);
        return frag;
    }

    @Override
    protected void instaceDialog() {
        super.instaceDialog();
        cassiere = (Cassiere) getArguments().getSerializable("cassiere");
        cliente = (Cliente) getArguments().getSerializable("cliente");
        number = getArguments().getString("number");
        bookingCreate = (BookingCreate) getArguments().getSerializable("bookingCreate");
        booking = (BookingOnline) getArguments().getSerializable("booking");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHandler = DBHandler.getInstance(getContext());
    }

    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = onCreateView(inflater, container, savedInstanceState, R.layout.new_edit_prenotazione);
        TextView txtTittle = view.findViewById(R.id.txtTittle);
        edtCliente = view.findViewById(R.id.edtCliente);
        edtCellulare = view.findViewById(R.id.edtCellulare);
        txtData = view.findViewById(R.id.txtData);
        edtOraInizio = view.findViewById(R.id.edtOraInizio);
        edtOraFine = view.findViewById(R.id.edtOraFine);
        edtCoperti = view.findViewById(R.id.edtCoperti);
        edtAcconto = view.findViewById(R.id.edtAcconto);
        edtNote = view.findViewById(R.id.edtNote);
        spnTavolo = view.findViewById(R.id.spnTavolo);
        txtTittle.setText(booking == null ? R.string.newBooking : R.string.editBooking);

        try {
            // Any failure while loading leaves an empty list, so the autocomplete offers nothing
            // and save() can find no customer.
            clienti = dbHandler.getClientiByText("", false, true);
        } catch (Exception e) {
            clienti = new ArrayList<>();
        }
        ArrayList<String> descrizioni = new ArrayList<>();
        for (Cliente c : clienti)
            descrizioni.add(c.getDescrizione());
        edtCliente.setAdapter(new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item, descrizioni));
        // Resolved by description, so with duplicate names the first customer in the list is
        // taken.
        edtCliente.setOnItemClickListener((parent, v, position, id) -> setCliente(findCliente((String) parent.getItemAtPosition(position))));

        // A booking for a caller goes on the shop's first room.
        int idSala = 0;
        // With no slot and no rooms for the shop, idSala stays 0.
        if (bookingCreate != null)
            idSala = bookingCreate.getIdSala();
        else if (!dbHandler.getAllSale(MobiPOSApplication.getAo(getContext()).getIdPuntoVendita()).isEmpty())
            idSala = dbHandler.getAllSale(MobiPOSApplication.getAo(getContext()).getIdPuntoVendita()).get(0).getId();
        tavoli = dbHandler.getTavoliByIdSala(idSala);
        ArrayList<String> descTavoli = new ArrayList<>();
        // The "no table" entry sits at position 0, so table i of tavoli is shown at position i +
        // 1, and save() subtracts 1.
        descTavoli.add(getString(R.string.noTavoloBooking));
        // Edit mode uses the first of the booking's tables, or 0 if it has none. A new slot uses
        // its own table, and a caller gets 0. Position 0 stays selected unless a table's id equals
        // this value.
        int idTavolo = booking != null ? (booking.getIdTavoli().isEmpty() ? 0 : booking.getIdTavoli().get(0).intValue()) : bookingCreate != null ? bookingCreate.getIdTavolo() : 0;
        for (Tavolo t : tavoli) {
            descTavoli.add(t.getDescrizione());
            // If several tables match, the last match wins.
            if (t.getId() == idTavolo)
                posTavoloIniziale = descTavoli.size() - 1;
        }
        spnTavolo.setAdapter(new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item, descTavoli));
        spnTavolo.setSelection(posTavoloIniziale);

        if (booking != null) {
            // The customer is looked up locally by id. If the lookup gives null, setCliente leaves
            // the field as it is.
            setCliente(dbHandler.getClienteById(booking.getIdCliente()));
            dataInizio = booking.getDataInizio();
            edtCellulare.setText(booking.getCellulare());
            edtOraInizio.setText(booking.getOraInizio());
            edtOraFine.setText(booking.getOraFine());
            edtCoperti.setText(String.valueOf(booking.getCoperti()));
            // A deposit of 0 or less is shown blank rather than as a number.
            edtAcconto.setText(booking.getAcconto() > 0 ? Utils.decimalFormat(booking.getAcconto()) : "");
            edtNote.setText(booking.getNote());
        } else {
            setCliente(cliente);
            if (number != null && !number.isEmpty())
                edtCellulare.setText(number);
            // A booking for a caller, with no slot, starts today and has no start hour filled in.
            dataInizio = bookingCreate != null ? bookingCreate.getDataInizio() : DateController.internTodayDate();
            if (bookingCreate != null)
                edtOraInizio.setText(bookingCreate.getOraInizio());
        }
        txtData.setText(DateController.getInstance(getContext()).toCurrentPatternData(dataInizio));
        txtData.setOnClickListener(v -> {
            try {
                // The picker opens on the current day. Its months count from 0, hence the -1 here
                // and the +1 in the callback: picking March gives month 2, which is stored as 3.
                Date d = DateController.getInternationalPatternData().parse(dataInizio);
                new DatePickerDialog(getContext(), (picker, year, month, day) -> {
                    dataInizio = DateController.traduceToInternationFormat(year, month + 1, day);
                    txtData.setText(DateController.getInstance(getContext()).toCurrentPatternData(dataInizio));
                }, DateController.currentYear(d), DateController.currentMoth(d) - 1, DateController.currentDay(d)).show();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        });

        view.findViewById(R.id.btClose).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.btSave).setOnClickListener(v -> save());
        return view;
    }

    /**
     * Needs an exact, case-sensitive match and returns the first hit, or null when none matches.
     */
    private Cliente findCliente(String descrizione) {
        for (Cliente c : clienti)
            if (c.getDescrizione().equals(descrizione))
                return c;
        return null;
    }

    /**
     * The phone is filled only when the field is empty, so a caller's number or a typed one is
     * kept. A null customer clears the field but leaves the text box untouched.
     */
    private void setCliente(Cliente cliente) {
        this.cliente = cliente;
        if (cliente != null) {
            edtCliente.setText(cliente.getDescrizione(), false);
            if (edtCellulare.getText().toString().isEmpty() && cliente.getPhone() != null)
                edtCellulare.setText(cliente.getPhone());
        }
    }

    /**
     * Checks the form and sends the booking: a customer, covers, and an end after the start (an
     * end before the start is on the next day).
     */
    private void save() {
        // The name may have been typed over after a pick. When the text differs from the chosen
        // customer it is resolved again, so an unknown name gives null.
        if (cliente == null || !cliente.getDescrizione().equals(edtCliente.getText().toString().trim()))
            cliente = findCliente(edtCliente.getText().toString().trim());
        if (cliente == null) {
            MessageController.generateMessage(getContext(), DialogType.WARNING, R.string.warning, R.string.selectCustomer);
            return;
        }
        // An empty field gives 0, which is rejected below, as is any negative count.
        int coperti = (int) Utils.zeroIfNullOrEmpty(edtCoperti.getText().toString());
        if (coperti <= 0) {
            MessageController.generateMessage(getContext(), DialogType.WARNING, R.string.warning, R.string.insertCopertiBooking);
            return;
        }
        String oraInizio = edtOraInizio.getText().toString().trim();
        String oraFine = edtOraFine.getText().toString().trim();
        // By default the booking ends on its start day.
        String dataFine = dataInizio;
        try {
            Date start = DateController.getInternationalPatterNoSec().parse(dataInizio + " " + oraInizio);
            Date end = DateController.getInternationalPatterNoSec().parse(dataInizio + " " + oraFine);
            // An end that is not after the start falls on the next day. For example, 20:00 to
            // 01:00 ends the following day. Equal hours also move the end to the next day.
            if (!end.after(start))
                dataFine = DateController.formatToInternationalData(DateController.appendsDay(start, 1));
        } catch (ParseException e) {
            MessageController.generateMessage(getContext(), DialogType.WARNING, R.string.warning, R.string.insertOrarioBooking);
            return;
        }
        ArrayList<Long> idTavoli = new ArrayList<>();
        int pos = spnTavolo.getSelectedItemPosition();
        // In edit mode an unchanged spinner keeps every table of the booking, which may be more
        // than one. Otherwise a choice stores just that table, and position 0 stores none. A new
        // booking always takes the second branch.
        if (booking != null && pos == posTavoloIniziale)
            idTavoli.addAll(booking.getIdTavoli());
        else if (pos > 0)
            idTavoli.add((long) tavoli.get(pos - 1).getId());
        // Id 0, an empty colour and the MOBIPOS source mark a new booking. An edit keeps the
        // booking's id, colour and source, and below also its external state.
        BookingOnline nuova = new BookingOnline(booking == null ? 0 : booking.getId(), cliente.getId(), coperti, oraInizio, oraFine, dataInizio, dataFine,
                edtNote.getText().toString().trim(), edtCellulare.getText().toString().trim(), booking == null ? "" : booking.getColor(),
                booking == null ? SorgeteBooking.MOBIPOS : booking.getSorgente(), idTavoli, Utils.zeroIfNullOrEmpty(edtAcconto.getText().toString()));
        nuova.setPrenotazione(cliente.getDescrizione());
        if (booking != null)
            nuova.setStatoExt(booking.getStatoExt());
        new NewOrEditBookingWorker(getContext(), cassiere, nuova, (code, message) -> {
            // Any other code leaves the dialog open with the form as typed.
            if (code == 200) {
                edited = true;
                // Replaced so that getBookingCreate returns what was actually sent.
                booking = nuova;
                dismiss();
            }
        }).execute();
    }

    /**
     * The booking saved (or the one edited when nothing was saved).
     */
    public BookingOnline getBookingCreate() {
        return booking;
    }

    /**
     * True only after a save answered with 200.
     */
    public boolean isEdited() {
        return edited;
    }

    @Override
    public void show(FragmentManager fragmentManager) {
        // Always shown under the fixed TAG.
        super.show(fragmentManager, TAG);
    }
}
