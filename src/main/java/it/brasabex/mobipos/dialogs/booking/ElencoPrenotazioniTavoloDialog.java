/*
 * Shows the bookings of one table in a non-cancelable fragment dialog, with a search box that
 * filters them by text. The table arrives as a serialized argument set by instance() and is read
 * back in instaceDialog. onCreate gets the database handler, and 200 ms after the view is built,
 * LoadBooking fetches the table's bookings off the main thread. Only then is the adapter created,
 * so the search box does nothing until loading succeeds; on failure an error message closes the
 * dialog.
 */
package it.brasabex.mobipos.dialogs.booking;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.bookings.BookingiAdapter;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.dialogs.custom.FragmentCustomDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.booking.BookingOnline;
import it.brasabex.mobipos.models.tavoli.Tavolo;

import java.util.ArrayList;

import javax.annotation.Nonnull;

public class ElencoPrenotazioniTavoloDialog extends FragmentCustomDialog {
    private static final String TAG = "dialog_elenco_prenotazione_tavolo";

    /**
     * Read from the "tavolo" argument; stays null if that read fails.
     */
    private Tavolo tavolo;
    private DBHandler dbHandler;
    private RecyclerView lista;
    private BookingiAdapter bookingiAdapter;
    private EditText customerSearch;
    private ImageButton btnClose;

    /**
     * Use this factory rather than the constructor so the table travels in the arguments bundle
     * under the "tavolo" key, which instaceDialog reads back.
     */
    public static ElencoPrenotazioniTavoloDialog instance(Tavolo tavolo){
        Bundle args = new Bundle();
        args.putSerializable("tavolo", tavolo);

        ElencoPrenotazioniTavoloDialog elencoPrenotazioniTavoloDialog = new ElencoPrenotazioniTavoloDialog();

        elencoPrenotazioniTavoloDialog.setArguments(args);
        return elencoPrenotazioniTavoloDialog;
    }

    @Override
    protected void instaceDialog() {
        // Any failure reading the argument is only printed, not rethrown.
        try {
            super.instaceDialog();
            tavolo = (Tavolo)getArguments().getSerializable("tavolo");
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained here, before the view exists, because LoadBooking reads from it in the
        // background.
        dbHandler = DBHandler.getInstance(getContext());
    }

    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.dialog_elenco_prenotazioni_tavolo);
        // Back presses and outside touches will not close the dialog, so the close button and the
        // load-error message are the only ways to dismiss it.
        setCancelable(false);

        lista = view.findViewById(R.id.listviewPrenotazioni);
        TextView title = view.findViewById(R.id.title);
        btnClose = view.findViewById(R.id.btClose);
        customerSearch = view.findViewById(R.id.customer);

        customerSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                lista.setScrollY(0);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter is null until LoadBooking finishes, so typing before then filters
                // nothing.
                if(bookingiAdapter != null)
                    bookingiAdapter.filterArray(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
                lista.setScrollY(0);
                // After filtering, an empty result hides the list; a null adapter counts as
                // non-empty and keeps it visible.
                if(bookingiAdapter != null && bookingiAdapter.getItemCount() == 0)
                    lista.setVisibility(View.GONE);
                else
                    lista.setVisibility(View.VISIBLE);
            }
        });

        View.OnClickListener listener = v -> {
            // Only the close button uses this listener; other ids are ignored.
            switch (v.getId()) {
                case R.id.btClose:
                    this.dismiss();
                    break;
            }
        };

        lista.setLayoutManager(new LinearLayoutManager(this.getContext()));
        lista.setItemAnimator(new DefaultItemAnimator());
        lista.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayout.VERTICAL));

        btnClose.setOnClickListener(listener);

        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(customerSearch.getWindowToken(), 0);

        title.setText(getString(R.string.prenotazioniPerTavolo, tavolo.getDescrizione()));
        // new Handler() posts to the looper of the thread running onCreateView, so the task starts
        // from there 200 ms later.
        new Handler().postDelayed(() -> new LoadBooking(getContext()).execute(), 200);

        return view;
    }

    public void show(FragmentManager fragmentManager){
        super.show(fragmentManager, TAG);
    }

    /**
     * Shows a progress dialog, reads the table's bookings in doInBackground, then either installs
     * the adapter or reports an error.
     */
    private class LoadBooking extends AsyncTask<Void, Boolean, Boolean> {
        private final Context mContext;
        private CustomProgressDialog pd;
        private ArrayList<BookingOnline> bookingOnlines;

        public LoadBooking (Context context){
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loadingBooking);
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                bookingOnlines = dbHandler.getBookings(tavolo.getId());
                // A null list from the database is reported as failure, the same as an exception.
                return bookingOnlines!=null;
            }catch (Exception ex){
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The progress dialog is closed before either outcome, so the error message or the
            // list is not covered by it.
            if (pd.isShowing())
                pd.dismiss();
            if(!result) {
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.generic_error, view -> {
                    ElencoPrenotazioniTavoloDialog.this.dismiss();
                });
            }
            else {

                // The adapter is created only here; its third argument is passed as null.
                bookingiAdapter = new BookingiAdapter(mContext, bookingOnlines, null);
                lista.setAdapter(bookingiAdapter);
            }
        }
    }
}
