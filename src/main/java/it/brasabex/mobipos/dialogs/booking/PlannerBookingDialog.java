/*
 * A full-screen dialog that shows one day's bookings for one hall on a planner grid and lets the
 * cashier add, edit, re-state, delete, move or seat a booking. instance() stores the cashier and
 * hall id, instaceDialog() turns them into the shared FilterBooking, and onCreateView() wires the
 * hall spinner, the state spinner and every button to one click listener. Each reload runs
 * LoadBookingWorker: it rebuilds the PlannerBookingView, posts the filter to the web service,
 * inserts each booking it returns, and then installs the planner's click callbacks. The fields
 * selected, filter, activeSpinner and activeSposta are shared by all handlers; selectBooking() and
 * updateSpostaInfo() decide which action buttons show for the current selection and mode.
 * closeDialog() records the booking locally and binds it to its tables before dismissing.
 */
package it.brasabex.mobipos.dialogs.booking;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import it.brasabex.guielementlibrary.SpinnerView;
import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.ComunicazioniDialog;
import it.brasabex.mobipos.dialogs.LegendaDialog;
import it.brasabex.mobipos.dialogs.anagrafica.risto.NewOrEditPrenotazioneDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomOperationDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.dialogs.custom.FragmentCustomDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.SorgeteBooking;
import it.brasabex.mobipos.evalue.StatoBooking;
import it.brasabex.mobipos.evalue.StatoExtBooking;
import it.brasabex.mobipos.gui.booking.PlannerBookingView;
import it.brasabex.mobipos.interfaces.booking.ICalendarClick;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.Comunicazione;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.booking.BookingCreate;
import it.brasabex.mobipos.models.booking.BookingOnline;
import it.brasabex.mobipos.models.filters.FilterBooking;
import it.brasabex.mobipos.models.tavoli.BancoAbstract;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.workers.anagrafica.booking.DeleteBookingrWorker;
import it.brasabex.mobipos.workers.anagrafica.booking.MoveBookingWorker;
import it.brasabex.mobipos.workers.anagrafica.booking.NewOrEditBookingWorker;
import it.brasabex.mobipos.workers.anagrafica.booking.UpdateStateBookingWorker;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment dialog whose result for the caller is getSelected(): btClose clears it before
 * dismissing, while the Gestisci path leaves it set.
 */
public class PlannerBookingDialog extends FragmentCustomDialog {

    /**
     * Fragment tag used by show(FragmentManager).
     */
    private static final String TAG = "dialog_calendar_booking";
    private PlannerBookingView plannerBookingView;
    /**
     * Booking the toolbar acts on; null means nothing is selected. LoadBookingWorker swaps it for
     * the freshly downloaded copy with the same id, so actions use current data.
     */
    private BookingOnline selected;
    private LinearLayout llCalendar;
    private LinearLayout llActionBooking;
    private DBHandler dbHandler;
    /**
     * Halls of the point of sale, loaded once in onCreateView; list index i matches spnSale
     * position i.
     */
    private ArrayList<Sala> sale;
    private TextView title;
    private SpinnerView spnSale;
    private SpinnerView spnFiltro;
    //Bottoni
    private ImageButton btEditBook;
    private ImageButton btChangeStato;
    private ImageButton btDeleteBook;
    private ImageButton btGestisci;
    private ImageButton btAddBook;
    private ImageButton btNoteBook;
    private ImageButton btLegenda;
    private ImageButton btSposta;
    //INFO
    private TextView infoBooking;
    //Application
    private ActivationObject ao;
    //User
    private Cassiere cassiere;
    //CUSTOM
    private FilterBooking filter;
    /**
     * Gate for the spinner listeners: while false, a selection only updates the filter and starts
     * no reload. It stays false until the first delayed load, and is dropped again while the
     * filter dialog resyncs the spinners, so programmatic selections do not each fire a load.
     */
    private boolean activeSpinner;
    /**
     * Move mode. While true, selectBooking() leaves the selection frozen, and a tap on a planner
     * cell with a table reschedules the selected booking there.
     */
    private boolean activeSposta;

    /**
     * Factory. The two arguments are read back in instaceDialog(); idSala seeds the filter and so
     * the hall preselected in spnSale.
     */
    public static PlannerBookingDialog instance(Cassiere cassiere, int idSala) {
        Bundle args = new Bundle();
        args.putSerializable("cassiere", cassiere);
        args.putInt("idSala", idSala);
        PlannerBookingDialog fragment = new PlannerBookingDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void instaceDialog() {
        // Any failure here is only printed, so the fields keep their default values.
        try {
            cassiere = (Cassiere) getArguments().getSerializable("cassiere");
            filter = new FilterBooking(getArguments().getInt("idSala"));
            activeSpinner = false;
            activeSposta = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // dbHandler and ao are set here because onCreateView reads them straight away for the hall
        // list and the requests.
        dbHandler = DBHandler.getInstance(getContext());
        ao = MobiPOSApplication.getAo(getContext());
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogDrawer);
    }

    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState, R.layout.planner_booking_dialog);
        // Forces the window to fill the screen; the layout expects the whole display for the
        // planner grid.
        getDialog().getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);
        // Back and outside taps are ignored. The dialog ends only through btClose, the Gestisci
        // flow, or the error message after a failed load.
        setCancelable(false);
        llCalendar = rootView.findViewById(R.id.llCalendar);
        title = rootView.findViewById(R.id.title);
        spnSale = rootView.findViewById(R.id.spnSale);
        llActionBooking = rootView.findViewById(R.id.llActionBooking);
        btNoteBook = rootView.findViewById(R.id.btNoteBook);
        infoBooking = rootView.findViewById(R.id.infoBooking);
        spnFiltro = rootView.findViewById(R.id.spnFiltro);
        btLegenda = rootView.findViewById(R.id.btLegenda);

        sale = dbHandler.getAllSale(ao.getIdPuntoVendita());

        // The action bar stays hidden until a booking is selected.
        llActionBooking.setVisibility(GONE);

        spnSale.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The filter follows every selection, even programmatic ones made while
                // activeSpinner is false, so the next load always uses the visible hall.
                filter.setIdSala(sale.get(position).getId());
                if (activeSpinner) {
                    // The reload is posted 200 ms later instead of running inside the selection
                    // callback.
                    new Handler().postDelayed(() -> new LoadBookingWorker().execute(), 200);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Finds the spinner index of the filter's hall. With hall ids [3, 5, 7] and idSala 5, pos
        // ends at 1; if no hall matches, pos stays -1, and if ids repeat, the last match wins.
        int pos = -1;
        int i = 0;
        ArrayList<String> linkedList = new ArrayList<>(sale.size());
        for (Sala sala : sale) {
            linkedList.add(sala.getDescrizione());
            if (sala.getId() == filter.getIdSala()) {
                pos = i;
            }
            i++;
        }
        ArrayAdapter<String> saleAdapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item, linkedList);
        spnSale.setAdapter(saleAdapter);

        // The position in spnFiltroBooking is stored as the filter state. Elsewhere 0 and 1 are
        // compared directly, and StatoBooking.NO_SHOW.ordinal() enables the no-show filter in the
        // worker.
        spnFiltro.setAdapter(new ArrayAdapter<>(getContext(), R.layout.item_spinner_dialog, getContext().getResources().getStringArray(R.array.spnFiltroBooking)));
        spnFiltro.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                filter.setStato(position);
                if (activeSpinner) {
                    // The selection is cleared because the booking may not appear under the new
                    // state filter.
                    selectBooking(null);
                    new Handler().postDelayed(() -> new LoadBookingWorker().execute(), 200);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btAddBook = rootView.findViewById(R.id.btAddBook);
        btEditBook = rootView.findViewById(R.id.btEditBook);
        btChangeStato = rootView.findViewById(R.id.btChangeStato);
        btDeleteBook = rootView.findViewById(R.id.btDeleteBook);
        btGestisci = rootView.findViewById(R.id.btGestisci);
        ImageButton btClose = rootView.findViewById(R.id.btClose);
        ImageButton btDate = rootView.findViewById(R.id.btDate);
        ImageButton btAggiorna = rootView.findViewById(R.id.btAggiorna);
        btSposta = rootView.findViewById(R.id.btSposta);

        // DatePickerDialog reports months from zero, hence month + 1. Picking March gives month 2,
        // and the filter gets 3.
        DatePickerDialog.OnDateSetListener listener = (view, year, month, dayOfMonth) -> {
            filter.setData(DateController.traduceToInternationFormat(year, month + 1, dayOfMonth));
            // The load is delayed 300 ms so it starts after the picker has closed.
            new Handler().postDelayed(() -> new LoadBookingWorker().execute(), 300);
        };

        // One listener serves every button and dispatches on the view id. Any exception, such as a
        // date parse failure, is shown to the user as an error message and is not rethrown.
        View.OnClickListener ol = v -> {
            try {
                switch (v.getId()) {
                    case R.id.btClose:
                        selected = null;
                        dismiss();
                        break;
                    case R.id.btAddBook:
                        activeSposta = false;
                        // The new booking starts from the current filter (date and hall).
                        NewOrEditPrenotazioneDialog nep = NewOrEditPrenotazioneDialog.instance(cassiere, new BookingCreate(filter));
                        nep.setOnDismissListener(dialog -> {
                            // The toolbar is cleared first, then the field is set directly to the
                            // dialog's booking. The next updateInfo can then scroll to it, but the
                            // action bar stays hidden until the user selects it.
                            selectBooking(null);
                            selected = nep.getBookingCreate();
                            if (nep.isEdited()) {
                                new LoadBookingWorker().execute();
                            }
                        });
                        nep.show(getChildFragmentManager());
                        break;
                    case R.id.btSposta:
                        // XOR flips move mode. updateSpostaInfo either shows the move banner or,
                        // when turning off, calls selectBooking(selected) to restore the normal
                        // toolbar.
                        activeSposta ^= true;
                        updateSpostaInfo();
                        break;
                    case R.id.btGestisci:
                        activeSposta = false;
                        if (selected != null) {
                            // The notes popup is shown first only when the booking has a note and
                            // a non-zero deposit. Otherwise closeDialog runs at once; with a
                            // selection but no tables, closeDialog throws on get(0), and the catch
                            // below reports it.
                            if (!selected.getNote().isEmpty() && selected.getAcconto() != 0) {
                                //Apro il dialog di conferma note
                                LinkedList<Comunicazione> comunicazioni = new LinkedList<>();
                                // The deposit line is appended only when the deposit is positive,
                                // so a negative deposit can pass the check above but is not shown.
                                comunicazioni.add(new Comunicazione(0, "Note", selected.getNote() + (selected.getAcconto() > 0 ? "\n\n" + getString(R.string.accontoLower) + " : " + Utils.decimalFormat(selected.getAcconto()) : "")));
                                ComunicazioniDialog cd = new ComunicazioniDialog(getContext(), comunicazioni, cassiere, false, true);
                                // Seating continues only after the notes popup is dismissed.
                                cd.setOnDismissListener(dialog -> {
                                    closeDialog();
                                });
                                cd.show();
                            } else {
                                closeDialog();
                            }
                        } else {
                            MessageController.generateMessage(getContext(), DialogType.INFO, R.string.warning, R.string.selectBooking);
                        }
                        break;
                    case R.id.btLegenda:
                        new LegendaDialog(getContext(), LegendaDialog.TipoLegenda.BOOKING).show();
                        break;
                    case R.id.btNoteBook:
                        activeSposta = false;
                        if (selected != null) {
                            LinkedList<Comunicazione> comunicazioni = new LinkedList<>();
                            comunicazioni.add(new Comunicazione(0, "Note", selected.getNote() + (selected.getAcconto() > 0 ? "\n\n" + getString(R.string.accontoLower) + " : " + Utils.decimalFormat(selected.getAcconto()) : "")));
                            new ComunicazioniDialog(getContext(), comunicazioni, cassiere, false, false).show();
                        } else {
                            MessageController.generateMessage(getContext(), DialogType.INFO, R.string.warning, R.string.selectBooking);
                        }
                        break;
                    case R.id.btChangeStato:
                        activeSposta = false;
                        if (selected != null) {
                            CustomOperationDialog dialog = new CustomOperationDialog(getContext(), getString(R.string.changeStatusBooking), "");
                            // The states offered depend on the booking's current state. The chosen
                            // spinner position is turned into the value to send by
                            // getUpdateStatoByVal.
                            ArrayAdapter<String> sp = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item, getContext().getResources().getStringArray(selected.getArrayStatoByCurrentStato()));
                            SpinnerView ssp = new SpinnerView(getContext());
                            ssp.setAdapter(sp);
                            dialog.setView(ssp);
                            dialog.setPositiveButton(R.string.changeStato, v1 -> new UpdateStateBookingWorker(getContext(), cassiere, selected,
                                    selected.getUpdateStatoByVal(ssp.getSelectedItemPosition()), (result, message) -> {
                                // After the server update, the selection is cleared and the day
                                // reloaded, whatever the result.
                                selectBooking(null);
                                new LoadBookingWorker().execute();
                            }).execute());
                            dialog.setNegativeButton(null);
                            dialog.show();
                        } else {
                            MessageController.generateMessage(getContext(), DialogType.INFO, R.string.warning, R.string.selectBooking);
                        }
                        break;
                    case R.id.btEditBook:
                        activeSposta = false;
                        if (selected != null) {
                            // Edit mode uses the filter's hall, not necessarily the booking's own.
                            NewOrEditPrenotazioneDialog neped = NewOrEditPrenotazioneDialog.instance(cassiere, filter.getIdSala(), selected);
                            neped.setOnDismissListener(dialog -> {
                                if (neped.isEdited()) {
                                    // The edited booking is kept as selected so the reload scrolls
                                    // to it; unedited closes change nothing.
                                    selected = neped.getBookingCreate();
                                    new LoadBookingWorker().execute();
                                }
                            });
                            neped.show(getChildFragmentManager());
                        } else {
                            MessageController.generateMessage(getContext(), DialogType.INFO, R.string.warning, R.string.selectBooking);
                        }
                        break;
                    case R.id.btDate:
                        // FilterBookingDialog works on the same filter object, so its changes are
                        // already in place when it closes.
                        FilterBookingDialog fbd = new FilterBookingDialog(getContext(), filter);
                        fbd.setOnDismissListener(dialog -> {
                            if (fbd.isEdit()) {
                                // The spinner listeners are muted while both spinners are set back
                                // to the filter's values. The load and the re-enable run together
                                // 200 ms later, so this change triggers exactly one reload.
                                activeSpinner = false;
                                spnFiltro.setSelection(filter.getStato(), false);
                                int i1 = -1;
                                int j = 0;
                                for (Sala sala : sale) {
                                    if (sala.getId() == filter.getIdSala()) {
                                        i1 = j;
                                    }
                                    j++;
                                }
                                // i1 stays -1 when the filter's hall is not in the list.
                                spnSale.setSelection(i1, false);
                                selectBooking(null);
                                new Handler().postDelayed(() -> {
                                    new LoadBookingWorker().execute();
                                    activeSpinner = true;
                                }, 200);
                            }
                        });
                        fbd.show();
                        break;
                    case R.id.btAggiorna:
                        selectBooking(null);
                        activeSposta = false;
                        new LoadBookingWorker().execute();
                        break;
                    case R.id.title:
                        selectBooking(null);
                        // Seeds the picker with the filter date; the picker takes zero-based
                        // months, hence the - 1.
                        Date date = DateController.getInternationalPatternData().parse(filter.getData());
                        new DatePickerDialog(getContext(), listener,
                                DateController.currentYear(date),
                                DateController.currentMoth(date) - 1,
                                DateController.currentDay(date)).show();
                        break;
                    case R.id.btDeleteBook:
                        activeSposta = false;
                        if (selected != null) {
                            ConfirmDialog dialog = new ConfirmDialog(getContext(), getString(R.string.deleteBooking), getString(R.string.secureDeleteBooking, selected.getPrenotazione()));
                            // Deletion runs only after confirmation; the callback clears the
                            // selection and reloads, whatever the result.
                            dialog.setPositiveButton(R.string.delete, v1 -> new DeleteBookingrWorker(getContext(), cassiere, selected, (result, message) -> {
                                selectBooking(null);
                                new LoadBookingWorker().execute();
                            }).execute());
                            dialog.setNegativeButton(R.string.cancel, null);
                            dialog.show();
                        } else {
                            MessageController.generateMessage(getContext(), DialogType.INFO, R.string.warning, R.string.selectBooking);
                        }
                        break;
                }
            } catch (Exception e) {
                // The message includes the exception's own text.
                MessageController.generateMessage(getContext(), DialogType.ERROR, getString(R.string.errorExceptionMsg, e.getMessage()));
            }
        };

        btAddBook.setOnClickListener(ol);
        btDate.setOnClickListener(ol);
        btEditBook.setOnClickListener(ol);
        btChangeStato.setOnClickListener(ol);
        btClose.setOnClickListener(ol);
        btGestisci.setOnClickListener(ol);
        btNoteBook.setOnClickListener(ol);
        btSposta.setOnClickListener(ol);
        btAggiorna.setOnClickListener(ol);
        btDeleteBook.setOnClickListener(ol);
        btLegenda.setOnClickListener(ol);

        // The title opens the date picker only for cashiers allowed to browse bookings; for the
        // others it has no click listener.
        title.setOnClickListener(cassiere.getConsultaPrenotazioni() ? ol : null);

        // The initial toolbar follows the cashier's permissions; selectBooking later refines these
        // per booking.
        btDate.setVisibility(cassiere.getConsultaPrenotazioni() ? VISIBLE : GONE);
        spnFiltro.setVisibility(cassiere.getConsultaPrenotazioni() ? VISIBLE : GONE);
        btAddBook.setVisibility(cassiere.getNewPrenotazione() ? VISIBLE : GONE);
        btEditBook.setVisibility(cassiere.getEditPrenotazione() ? VISIBLE : GONE);
        btChangeStato.setVisibility(cassiere.getDeletePrenotazione() ? VISIBLE : GONE);
        btSposta.setVisibility(cassiere.getEditPrenotazione() ? VISIBLE : GONE);

        // activeSpinner is still false, so this selection only writes the hall id into the filter.
        spnSale.setSelection(pos);

        // The first load runs 100 ms after the view is built, and only then are the spinners
        // allowed to trigger reloads.
        new Handler().postDelayed(() -> {
            activeSpinner = true;
            new LoadBookingWorker().execute();
        }, 100);

        return rootView;
    }

    /**
     * Refreshes the header with the day name and the localized date. It then scrolls the planner
     * to the selected booking or to the current time, and restores the move banner or the toolbar.
     */
    private void updateInfo() {
        try {
            title.setText(getContext().getString(R.string.listBooking, DateController.toDayName(DateController.getInternationalPatternData().parse(filter.getData())) + " - "
                    + DateController.getInstance(getContext()).toCurrentPatternData(filter.getData())));
            if (plannerBookingView != null) {
                if (selected != null) {
                    // post() defers the scroll until the freshly rebuilt planner has been laid
                    // out.
                    plannerBookingView.post(() -> plannerBookingView.scrollToBooking(selected));
                } else {
                    plannerBookingView.post(() -> plannerBookingView.scrollToNow());
                }
                updateSpostaInfo();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * In move mode with a selection, the info line becomes a banner with the booking's name, time
     * span and tables. All action buttons except btSposta and btLegenda are hidden, and btSposta
     * shows the remove icon so the next tap cancels. In move mode without a selection nothing
     * changes. Outside move mode it re-renders the normal toolbar through selectBooking(selected).
     */
    private void updateSpostaInfo() throws ParseException {
        if (activeSposta) {
            if (selected != null) {
                String txt = "";
                txt += selected.getPrenotazione() + " ";
                Date start = DateController.getInternationalPatternData().parse(selected.getDataInizio());
                Date end = DateController.getInternationalPatternData().parse(selected.getDataFine());
                // A booking across two days shows day and hour for both ends. A single-day booking
                // shows the date once with "start - end" hours, e.g. "Fri 12/05 20:00 - 22:30".
                if (!selected.getDataInizio().equals(selected.getDataFine())) {
                    txt += DateController.toDayName(start) + " " + DateController.getInstance(getContext()).toCurrentPatternDataNoYear(selected.getDataInizio()) + " " + DateController.getInstance(getContext()).toCurrentPatternHourNoSec(selected.getOraInizio());
                    txt += " - " + DateController.toDayName(end) + " " + DateController.getInstance(getContext()).toCurrentPatternDataNoYear(selected.getDataFine()) + " " + DateController.getInstance(getContext()).toCurrentPatternHourNoSec(selected.getOraFine());
                } else {
                    txt += DateController.toDayName(start) + " " + DateController.getInstance(getContext()).toCurrentPatternDataNoYear(selected.getDataInizio()) + " " + DateController.getInstance(getContext()).toCurrentPatternHourNoSec(selected.getOraInizio()) + " - " + DateController.getInstance(getContext()).toCurrentPatternHourNoSec(selected.getOraFine());
                }
                if (!selected.getIdTavoli().isEmpty()) {
                    // Table names are joined with commas from local table records.
                    txt += " (" + Utils.joinString(",", dbHandler.getTavoliById(selected.getIdTavoli()), BancoAbstract::getDescrizione) + ")";
                }

                infoBooking.setText(getContext().getString(R.string.spostaBooking, txt));
                infoBooking.setTextSize(18);
                // Weight 0 with MATCH_PARENT lets the banner take the bar's space, since the
                // buttons are hidden.
                infoBooking.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, 0));
                infoBooking.setGravity(Gravity.CENTER);

                btChangeStato.setVisibility(GONE);
                btDeleteBook.setVisibility(GONE);
                btNoteBook.setVisibility(GONE);
                btAddBook.setVisibility(GONE);
                btEditBook.setVisibility(GONE);
                btGestisci.setVisibility(GONE);
                btSposta.setImageDrawable(getResources().getDrawable(R.drawable.ic_remove, getContext().getTheme()));
            }
        } else {
            selectBooking(selected);
        }
    }

    /**
     * Sets the selection and rebuilds the action bar for it, unless move mode is on: then the
     * selection is frozen and only the move banner is refreshed. Visibility depends on the
     * booking's source, its external state, the state filter, the cashier's permissions and
     * whether its first table is in use.
     */
    private void selectBooking(BookingOnline booking) {
        if (!activeSposta) {
            selected = booking;
            try {
                btAddBook.setVisibility(cassiere.getNewPrenotazione() ? VISIBLE : GONE);
                if (selected == null) {
                    llActionBooking.setVisibility(GONE);
                } else {
                    boolean isTavolo = false;
                    // Gestisci starts hidden and is shown again only at the end, for a booking
                    // with tables that isTavolo allows to be seated.
                    btGestisci.setVisibility(GONE);

                    switch (selected.getSorgente()) {
                        // For this source, delete is never offered, and seating is allowed only in
                        // the states that set isTavolo.
                        case PLATEFORM:
                            btDeleteBook.setVisibility(GONE);
                            switch (selected.getStatoExt()) {
                                case CONFERMATO:
                                    btEditBook.setVisibility(cassiere.getEditPrenotazione() ? VISIBLE : GONE);
                                    btChangeStato.setVisibility(cassiere.getEditPrenotazione() ? VISIBLE : GONE);
                                    btSposta.setVisibility(cassiere.getEditPrenotazione() ? VISIBLE : GONE);
                                    isTavolo = true;
                                    break;
                                case NO_CONFERMATO:
                                    btEditBook.setVisibility(cassiere.getEditPrenotazione() ? VISIBLE : GONE);
                                    btChangeStato.setVisibility(cassiere.getEditPrenotazione() ? VISIBLE : GONE);
                                    btSposta.setVisibility(cassiere.getEditPrenotazione() ? VISIBLE : GONE);
                                    break;
                                case NO_ARRIVATO:
                                case ARRIVATO:
                                    btEditBook.setVisibility(cassiere.getEditPrenotazione() ? VISIBLE : GONE);
                                    btChangeStato.setVisibility(cassiere.getEditPrenotazione() ? VISIBLE : GONE);
                                    btSposta.setVisibility(cassiere.getEditPrenotazione() ? VISIBLE : GONE);
                                    isTavolo = true;
                                    break;
                                // Edit and change-state are hidden, but btSposta keeps the
                                // visibility it already had.
                                case CHIUSO:
                                case ELIMINATO:
                                case RIGETTATO:
                                    btEditBook.setVisibility(GONE);
                                    btChangeStato.setVisibility(GONE);
                                    break;
                            }
                            break;
                        case MOBIPOS:
                            // Local bookings: edit, delete and move only when the state filter is
                            // at position 0, and change-state unless it is at position 1. For
                            // example, with filter position 2 only change-state (and notes)
                            // remains.
                            btEditBook.setVisibility(cassiere.getEditPrenotazione() && filter.getStato() == 0 ? VISIBLE : GONE);
                            btChangeStato.setVisibility(cassiere.getEditPrenotazione() && filter.getStato() != 1 ? VISIBLE : GONE);
                            btDeleteBook.setVisibility(cassiere.getDeletePrenotazione() && filter.getStato() == 0 ? VISIBLE : GONE);
                            btSposta.setVisibility(cassiere.getEditPrenotazione() && filter.getStato() == 0 ? VISIBLE : GONE);
                            isTavolo = filter.getStato() == 0;
                            break;
                    }

                    llActionBooking.setVisibility(VISIBLE);

                    // Only the first table is checked. If that table's current booking is this one
                    // and it already has movements, every modifying button is hidden, but Gestisci
                    // still follows isTavolo.
                    if (!selected.getIdTavoli().isEmpty()) {
                        Tavolo t = dbHandler.getTavoloById(selected.getIdTavoli().get(0));
                        if (t.currentBooking() == selected.getId() && dbHandler.containMovimentiTavolo(t)) {
                            btEditBook.setVisibility(GONE);
                            btChangeStato.setVisibility(GONE);
                            btDeleteBook.setVisibility(GONE);
                            btSposta.setVisibility(GONE);
                        }
                        btGestisci.setVisibility(isTavolo ? VISIBLE : GONE);
                    }

                    // Restores the normal info-line style that the move banner changed.
                    infoBooking.setTextSize(14);
                    infoBooking.setTypeface(Typeface.DEFAULT);
                    infoBooking.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
                    infoBooking.setGravity(Gravity.START);
                    btSposta.setImageDrawable(getResources().getDrawable(R.drawable.ic_move, getContext().getTheme()));

                    // booking is the same object as selected here, so the parse uses the booking
                    // just stored.
                    Date start = DateController.getInternationalPatternData().parse(booking.getDataInizio());
                    Date end = DateController.getInternationalPatternData().parse(booking.getDataFine());

                    // The name is cut to 32 characters for the single-line summary.
                    String name = Utils.substring(booking.getPrenotazione(), 32);
                    String date = DateController.toDayName(start) + " " + DateController.getInstance(getContext()).toCurrentPatternDataNoYear(booking.getDataInizio()) + " " + DateController.getInstance(getContext()).toCurrentPatternHourNoSec(booking.getOraInizio()) + " - " + DateController.getInstance(getContext()).toCurrentPatternHourNoSec(booking.getOraFine());
                    // The multi-day form replaces the single-day text built just above.
                    if (!booking.getDataInizio().equals(booking.getDataFine())) {
                        date = DateController.toDayName(start) + " " + DateController.getInstance(getContext()).toCurrentPatternDataNoYear(booking.getDataInizio()) + " " + DateController.getInstance(getContext()).toCurrentPatternHourNoSec(booking.getOraInizio());
                        date += " - " + DateController.toDayName(end) + " " + DateController.getInstance(getContext()).toCurrentPatternDataNoYear(booking.getDataFine()) + " " + DateController.getInstance(getContext()).toCurrentPatternHourNoSec(booking.getOraFine());
                    }
                    // The notes button hides only when the note is empty and the deposit is
                    // exactly zero.
                    btNoteBook.setVisibility(booking.getNote().isEmpty() && selected.getAcconto() == 0 ? GONE : VISIBLE);
                    String tavoli = Utils.joinString(",", dbHandler.getTavoliById(booking.getIdTavoli()), BancoAbstract::getDescrizione);
                    String cell = selected.getCellulare().isEmpty() ? "" : "(" + selected.getCellulare() + ")";
                    // detailBooking gets name, phone, dates, covers, table count and table names,
                    // and is rendered as HTML.
                    infoBooking.setText(Html.fromHtml(getContext().getString(R.string.detailBooking, name, cell, date, booking.getCoperti(), booking.getIdTavoli().size(), tavoli)));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            try {
                updateSpostaInfo();
            } catch (ParseException e) {
                // In move mode a parse error is shown to the user, whereas in normal mode it is
                // only printed.
                MessageController.generateMessage(getContext(), DialogType.ERROR, getString(R.string.errorExceptionMsg, e.getMessage()));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() can be null here, so the window is styled only when a dialog exists:
        // fullscreen, no keyboard forcing, transparent background.
        Dialog d = getDialog();
        if (d != null) {
            d.getWindow().setWindowAnimations(R.style.Animations_PopUpMenu_Reflect);
            d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            d.getWindow().setWindowAnimations(R.style.Animations_PopUpMenu_Reflect);
            d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void show(@NonNull FragmentManager manager) {
        // Always shows under TAG, so callers need only pass the manager.
        super.show(manager, TAG);
    }

    /**
     * Reloads the planner for the current filter. A null progress value means "rebuild the empty
     * planner"; each non-null value is one booking to insert. All view work happens in the
     * UI-thread callbacks.
     */
    private class LoadBookingWorker extends AsyncTask<Void, BookingOnline, Boolean> {

        private CustomProgressDialog pd;

        public LoadBookingWorker() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is shown before any network work and closed in onPostExecute.
            pd = new CustomProgressDialog(getContext());
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loadingBooking);
            pd.show();
        }

        @Override
        protected void onProgressUpdate(BookingOnline... booking) {
            super.onProgressUpdate(booking);
            // The null sentinel replaces the planner with a new view sized to the dialog's window,
            // so no bookings from the previous load remain.
            if (booking[0] == null) {
                llCalendar.removeAllViews();
                plannerBookingView = new PlannerBookingView(getContext(), dbHandler, filter.getData(), filter.getIdSala(), getDialog().getWindow().getDecorView().getWidth(), getDialog().getWindow().getDecorView().getHeight());
                llCalendar.addView(plannerBookingView);
            } else {
                // Keeps selected pointing to the newest copy of the same booking, which updateInfo
                // then scrolls to.
                if (selected != null && booking[0].getId() == selected.getId())
                    selected = booking[0];
                plannerBookingView.insertBooking(booking[0]);
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Published first so the view is rebuilt before any booking arrives.
                publishProgress((BookingOnline) null);
                Map<String, String> headers = new HashMap<>();
                // The request authenticates with a token for the configured endpoint in the
                // X-Token header.
                headers.put("X-Token", MobiAPIController.getToken(ao.getWSEndpoint()));
                JSONObject arg = new JSONObject();
                arg.put("idPuntoVendita", ao.getIdPuntoVendita());
                arg.put("authCode", ao.getDbName());
                arg.put("data", filter.getData());
                arg.put("stato", filter.getStato());
                arg.put("idSala", filter.getIdSala());
                arg.put("clienteFilter", filter.getClienteFilter());
                HttpRequestMaker maker = HttpRequestMaker.getInstance();
                HttpResponse result = maker.makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/bookings/list", arg, headers);
                // Only HTTP 200 counts as success. A 200 reply without a "bookings" key or with an
                // empty array still returns true and leaves an empty planner.
                if (result.getHttpCode() == 200) {
                    JSONArray jarr = null;
                    if (result.getJsonObject().has("bookings"))
                        jarr = result.getJsonObject().getJSONArray("bookings");
                    Calendar now = Calendar.getInstance();
                    if (jarr != null && jarr.length() > 0) {
                        for (int i = 0; i < jarr.length(); i++) {
                            BookingOnline bo = new BookingOnline(jarr.getJSONObject(i));
                            // The arrival flag is taken from local table data, not from the
                            // server.
                            bo.setArrived(dbHandler.checkBookingIsOnTavolo(bo.getId()));
                            // With the no-show filter selected, only bookings that getNoShow
                            // reports as no-shows at this moment are shown; any other filter shows
                            // everything returned.
                            if (filter.getStato() != StatoBooking.NO_SHOW.ordinal() || bo.getNoShow(now.getTime())) {
                                publishProgress(bo);
                            }
                        }
                    }
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Reached on a non-200 reply or on any exception, including JSON errors halfway
            // through the list.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The booking-tap callback is attached to each new planner even after a failed load.
            plannerBookingView.setIBookingClick(PlannerBookingDialog.this::selectBooking);
            plannerBookingView.notifyEventChanged();
            // Runs after all inserts so the scroll can find the selected booking.
            updateInfo();
            pd.dismiss();
            // Cell and row taps are wired only after a successful load. On failure, the warning's
            // button closes the whole dialog.
            if (result) {
                plannerBookingView.setiCalendarClick(new ICalendarClick() {
                    @Override
                    public void OnBookingClick(BookingCreate bc) {
                        // Outside move mode, or with nothing selected, tapping a cell opens a new
                        // booking there if the cashier may create bookings.
                        if (!activeSposta || selected == null) {
                            if (cassiere.getNewPrenotazione()) {
                                NewOrEditPrenotazioneDialog neped = NewOrEditPrenotazioneDialog.instance(cassiere, bc);
                                neped.setOnDismissListener(dialog -> {
                                    if (neped.isEdited()) {
                                        new LoadBookingWorker().execute();
                                    }
                                });
                                neped.show(getChildFragmentManager());
                            }
                        } else if (bc.getIdTavolo() != 0) {
                            ConfirmDialog dialog = new ConfirmDialog(getContext(), R.string.editBooking, R.string.sureEditBooking);
                            dialog.setPositiveButton(R.string.confirm, v -> {
                                try {
                                    // The booking keeps its length: 20:00 to 22:30 is 9000
                                    // seconds, so dropping it at 21:00 gives an end at 23:30, on
                                    // the next day if it crosses midnight.
                                    int maxSeconds = DateController.timesBetween(DateController.getInternationalPatterNoSec().parse(selected.getDataInizio() + " " + selected.getOraInizio()),
                                            DateController.getInternationalPatterNoSec().parse(selected.getDataFine() + " " + selected.getOraFine()), Calendar.SECOND);

                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTime(DateController.getInternationalPatterNoSec().parse(bc.getDataInizio() + " " + bc.getOraInizio()));
                                    Date start = calendar.getTime();
                                    calendar.add(Calendar.SECOND, maxSeconds);
                                    Date end = calendar.getTime();

                                    // The moved booking is placed on the tapped table only; any
                                    // other tables it had are dropped.
                                    ArrayList<Long> idTavoli = new ArrayList<>();
                                    idTavoli.add((long) bc.getIdTavolo());

                                    // The rebuilt booking keeps id, customer, covers, note, phone,
                                    // color and deposit, and is saved with source MOBIPOS.
                                    selected = new BookingOnline(
                                            selected.getId(), selected.getIdCliente(), selected.getCoperti(),
                                            DateController.formatToInternationalHourNoSec(start),
                                            DateController.formatToInternationalHourNoSec(end),
                                            DateController.formatToInternationalData(start),
                                            DateController.formatToInternationalData(end),
                                            selected.getNote(), selected.getCellulare(), selected.getColor(), SorgeteBooking.MOBIPOS
                                            , idTavoli, selected.getAcconto());

                                    // Move mode ends only when the save reports back, whatever the
                                    // result, and then the day is reloaded.
                                    new NewOrEditBookingWorker(getContext(), cassiere, selected, (result1, message) -> {
                                        activeSposta = false;
                                        new LoadBookingWorker().execute();
                                    }).execute();
                                } catch (ParseException e) {
                                    MainLogger.getInstance(getContext()).writeLog(cassiere, getString(R.string.errorExceptionMsg, e.getMessage()));
                                }
                            });
                            dialog.setNegativeButton(R.string.cancel, v -> {
                                // Cancelling leaves move mode, and updateSpostaInfo then restores
                                // the normal toolbar for the still-selected booking.
                                activeSposta = false;
                                try {
                                    updateSpostaInfo();
                                } catch (ParseException e) {
                                    MessageController.generateMessage(getContext(), DialogType.ERROR, getString(R.string.errorExceptionMsg, e.getMessage()));
                                }
                            });
                            dialog.show();
                        }
                    }

                    @Override
                    public void OnRowTavoloClick(Tavolo tavolo) {
                        // Unlike cell taps, this does not check activeSposta: any selected booking
                        // can be moved to the tapped table row after confirmation.
                        if (tavolo != null && selected != null) {
                            ConfirmDialog dialog = new ConfirmDialog(getContext(), R.string.editBooking, R.string.sureEditBooking);
                            dialog.setPositiveButton(R.string.confirm, v ->
                                    new MoveBookingWorker(getContext(), cassiere, selected, tavolo, (result, message) -> {
                                        activeSposta = false;
                                        new LoadBookingWorker().execute();
                                    }).execute());
                            dialog.setNegativeButton(R.string.cancel, v -> {
                                activeSposta = false;
                                try {
                                    updateSpostaInfo();
                                } catch (ParseException e) {
                                    MessageController.generateMessage(getContext(), DialogType.ERROR, getString(R.string.errorExceptionMsg, e.getMessage()));
                                }
                            });
                            dialog.show();
                        }
                    }
                });
            } else {
                MessageController.generateMessage(getContext(), DialogType.WARNING, R.string.generic_error, v -> dismiss());
            }
        }
    }

    /**
     * Read by the caller after dismissal. Null after btClose; after the Gestisci flow it holds the
     * booking that was seated.
     */
    public BookingOnline getSelected() {
        return selected;
    }

    /**
     * Seats the selected booking. It assumes a selection with at least one table. It stores the
     * booking locally if missing, then either just closes (table already in use for it), joins the
     * first two tables, or calls insertConti on the single table. Platform bookings that are
     * confirmed are reported as arrived before closing.
     */
    private void closeDialog() {
        // The local record must exist before the tables are tied to its id.
        if (dbHandler.getBooking(selected.getId()) == null) {
            dbHandler.newOrEditBooking(selected);
        }

        Tavolo adapter = dbHandler.getTavoloById(selected.getIdTavoli().get(0));
        // The booking is already running on its first table, so nothing more is set up.
        if (dbHandler.containMovimentiTavolo(adapter) && adapter.currentBooking() == selected.getId()) {
            dismiss();
            return;
        } else if (selected.getIdTavoli().size() > 1) {
            Tavolo tavolo = dbHandler.getTavoloById(selected.getIdTavoli().get(1));
            if (adapter.getIdUnitoDestinatario() > 0 || tavolo.getIdUnitoSorgente() > 0) {
                if (adapter.getIdUnitoDestinatario() != tavolo.getId() || tavolo.getIdUnitoSorgente() != adapter.getId()) {
                    MessageController.generateMessage(getContext(), DialogType.INFO, R.string.warning, R.string.tavoloJoinErrorUnito);
                    return;
                }
            } else {
                dbHandler.unisciTavoli(adapter, tavolo, selected.getId());
            }
        } else {
            // A single table gets one insertConti record for this booking.
            dbHandler.insertConti(adapter.getId(), 1, selected.getId());
        }

        // For a confirmed platform booking, the dialog closes only in the callback of the ARRIVATO
        // state update, whatever its result; all other bookings close at once.
        if (selected.getSorgente().equals(SorgeteBooking.PLATEFORM) && selected.getStatoExt().equals(StatoExtBooking.CONFERMATO)) {
            new UpdateStateBookingWorker(getContext(), cassiere, selected, StatoExtBooking.ARRIVATO.getVal(), (result, message) -> dismiss()).execute();
        } else {
            dismiss();
        }
    }
}
