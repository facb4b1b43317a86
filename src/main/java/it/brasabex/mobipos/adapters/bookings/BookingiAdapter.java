/*
 * Shows online bookings in a RecyclerView, one row per booking with customer, deposit, date and
 * time span, tables and a notes button. The list passed in is kept in bookings, and rows are read
 * from filtered; the two start as the same list and diverge once filterArray replaces filtered
 * with a subset. getItem, onBindViewHolder and onClick all index into filtered, so positions refer
 * to the current filtered view. Taps on a row's notes button are handled by the adapter itself,
 * which opens a dialog with that booking's note.
 */
package it.brasabex.mobipos.adapters.bookings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.ComunicazioniDialog;
import it.brasabex.mobipos.models.Comunicazione;
import it.brasabex.mobipos.models.booking.BookingOnline;
import it.brasabex.mobipos.models.tavoli.BancoAbstract;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

public class BookingiAdapter extends RecyclerView.Adapter<BookingiAdapter.ViewHolder> implements View.OnClickListener {

    private final Context mContext;
    private final DBHandler dbHandler;
    private final ArrayList<BookingOnline> bookings;
    private final View.OnClickListener onClickListener;
    /**
     * Rows are read from this list; it is the same object as bookings until the first filterArray
     * call.
     */
    private ArrayList<BookingOnline> filtered;
    /**
     * Last search text; the filter lambda reads this field each time it runs.
     */
    private CharSequence charSequence = "";

    public BookingiAdapter(Context context, ArrayList<BookingOnline> bookings, View.OnClickListener onClickListener) {
        this.mContext = context;
        // Used while binding to turn a booking's table ids into table descriptions.
        this.dbHandler = DBHandler.getInstance(context);
        this.bookings = bookings;
        this.filtered = this.bookings;
        this.onClickListener = onClickListener;
    }

    /**
     * Counts the unfiltered list, so after filtering it can differ from getItemCount.
     */
    public int getCount() {
        return this.bookings.size();
    }

    public BookingOnline getItem(long position) {
        // Bounds are checked against the filtered size; positions at or past it yield null, which
        // onBindViewHolder skips.
        if (position < getItemCount())
            return filtered.get((int) position);
        else
            return null;
    }

    public long getItemId(int position) {
        return position;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_booking, parent, false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView txtCliente;
        private final TextView txtTavoli;
        private final TextView txtAcconto;
        private final TextView txtOrario;
        private final ImageButton btNote;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            txtCliente = itemView.findViewById(R.id.txtCliente);
            txtTavoli = itemView.findViewById(R.id.txtTavoli);
            txtAcconto = itemView.findViewById(R.id.txtAcconto);
            txtOrario = itemView.findViewById(R.id.txtOrario);
            btNote = itemView.findViewById(R.id.btNote);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        BookingOnline bookingonline = getItem(position);
        if (bookingonline != null) {
            try {
                holder.txtCliente.setText(bookingonline.getPrenotazione());
                // The deposit line appears only for a positive amount, as label : amount symbol;
                // zero or less leaves it blank.
                holder.txtAcconto.setText(bookingonline.getAcconto() > 0 ? String.format(Locale.getDefault(), "%s : %s %s", mContext.getString(R.string.acconto), Utils.decimalFormat(bookingonline.getAcconto()), DigitUtils.currencySymbol()) : "");
                // Dates are parsed only to get day names; a ParseException jumps to the catch, and
                // the fields not yet set keep what the recycled holder showed before.
                Date start = DateController.getInternationalPatternData().parse(bookingonline.getDataInizio());
                Date end = DateController.getInternationalPatternData().parse(bookingonline.getDataFine());
                String datatest = DateController.toDayName(start) + " " + DateController.getInstance(mContext).toCurrentPatternDataNoYear(bookingonline.getDataInizio());
                String oraTest = DateController.getInstance(mContext).toCurrentPatternHourNoSec(bookingonline.getOraInizio()) + " - " + DateController.getInstance(mContext).toCurrentPatternHourNoSec(bookingonline.getOraFine());
                // When start and end dates differ, each end gets its own day, date and hour
                // (dayStart dateStart hourStart - dayEnd dateEnd hourEnd), and the separate hour
                // text is emptied so the hours are not appended twice.
                if (!bookingonline.getDataInizio().equals(bookingonline.getDataFine())) {
                    datatest =
                            DateController.toDayName(start) + " " + DateController.getInstance(mContext).toCurrentPatternDataNoYear(bookingonline.getDataInizio()) + " "
                                    + DateController.getInstance(mContext).toCurrentPatternHourNoSec(bookingonline.getOraInizio()) + " - "
                                    + DateController.toDayName(end) + " " + DateController.getInstance(mContext).toCurrentPatternDataNoYear(bookingonline.getDataFine()) + " "
                                    + DateController.getInstance(mContext).toCurrentPatternHourNoSec(bookingonline.getOraFine());
                    oraTest = "";
                }


                holder.txtOrario.setText(oraTest.isEmpty() ? datatest : datatest + " " + oraTest);
                // Cleared first because holders are reused; a table list is written only for more
                // than one table id, joining the descriptions from the database with commas.
                holder.txtTavoli.setText("");
                if (bookingonline.getIdTavoli().size() > 1) {
                    holder.txtTavoli.setText(String.format(Locale.getDefault(), "%s : %s", mContext.getString(R.string.d_19), Utils.joinString(",", dbHandler.getTavoliById(bookingonline.getIdTavoli()), BancoAbstract::getDescrizione)));
                }

                // INVISIBLE rather than GONE keeps the button's space, so rows stay aligned
                // whether or not a note exists.
                holder.btNote.setVisibility(bookingonline.getNote().isEmpty() ? View.INVISIBLE : View.VISIBLE);
                holder.btNote.setOnClickListener(this);
                // The tag carries the position in filtered that onClick uses to find the booking.
                holder.btNote.setTag(position);

            } catch (ParseException ignored) {

            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btNote) {
            LinkedList<Comunicazione> messages = new LinkedList<>();
            // Looks the booking up again in filtered by the tagged position and wraps its note as
            // a single message titled Note.
            messages.add(new Comunicazione(0L, "Note", getItem((int) view.getTag()).getNote()));
            new ComunicazioniDialog(mContext, messages, null, false, true).show();
        }
    }

    @Override
    public int getItemCount() {
        // A null list and an empty list both count as zero rows.
        return filtered == null || filtered.isEmpty() ? 0 : filtered.size();
    }

    public void filterArray(CharSequence serachString) {
        this.charSequence = serachString;
        // The query is upper-cased with the default locale and matched as a substring of
        // getPrenotazione; an empty query matches every booking, because any string contains the
        // empty string.
        this.filtered = Utils.filterItems(bookings, o -> o.getPrenotazione().contains(charSequence.toString().toUpperCase(Locale.getDefault())));
        notifyDataSetChanged();
    }

    public void sortArray(Comparator<BookingOnline> comp) {
        // Both lists are sorted so that a later filterArray, which starts from bookings, works on
        // sorted data; before any filter they are the same list, so it is sorted twice.
        filtered.sort(comp);
        bookings.sort(comp);
        notifyDataSetChanged();
    }

}
