/*
 * Builds a vertical scroll around a horizontal scroll whose content holds an hour header and then
 * one row per table, starting with a row for id 0. Each row's timeline FrameLayout goes into righe
 * and its table id into idTavoli at the same index, so insertBooking finds a table's row by
 * indexOf and places blocks at minutes times slotWidth / 30. Both click listeners come from
 * setters and are checked for null, so clicks before they are set do nothing. After the bookings
 * are inserted, notifyEventChanged lays the rows out again.
 */
package it.brasabex.mobipos.gui.booking;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.interfaces.booking.ICalendarClick;
import it.brasabex.mobipos.models.booking.BookingCreate;
import it.brasabex.mobipos.models.booking.BookingOnline;
import it.brasabex.mobipos.models.tavoli.Tavolo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The bookings of one day and room: a row a table (and a first row for bookings with no table),
 * half-hour columns from 00:00 to 24:00, each booking a coloured block over its hours. A click on
 * a block selects the booking, on a free slot asks for a booking there, on a table's name hands
 * on that table.
 */
public class PlannerBookingView extends ScrollView {

    /**
     * A booking block clicked.
     */
    public interface IBookingClick {
        void onBookingClick(BookingOnline booking);
    }

    /**
     * Half-hour slots in a day, so a timeline is slotWidth * 48 pixels wide.
     */
    private static final int SLOTS = 48;
    /**
     * The booking's start and end dates are compared with this day as strings, so days are ordered
     * right only when both share a format that sorts like the date.
     */
    private final String data;
    private final int idSala;
    private final int slotWidth;
    private final int rowHeight;
    private final int headerWidth;
    private final HorizontalScrollView horizontal;
    /**
     * Kept in parallel with righe: index i of both lists is the same row, and 0 is the no-table
     * id.
     */
    private final ArrayList<Integer> idTavoli = new ArrayList<>();
    private final ArrayList<FrameLayout> righe = new ArrayList<>();
    private IBookingClick iBookingClick;
    private ICalendarClick iCalendarClick;

    @SuppressLint("ClickableViewAccessibility")
    public PlannerBookingView(Context context, DBHandler dbHandler, String data, int idSala, int width, int height) {
        super(context);
        this.data = data;
        this.idSala = idSala;
        float density = getResources().getDisplayMetrics().density;
        this.rowHeight = (int) (48 * density);
        // The slot width below is at least 40dp: with width 1080 and density 2, the header is 240,
        // (1080 - 240) / 16 = 52 and the slot is max(80, 52) = 80 px.
        this.headerWidth = (int) (120 * density);
        // About eight hours are in sight at once.
        this.slotWidth = Math.max((int) (40 * density), (width - headerWidth) / 16);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // The hour header is inside the same content, so it scrolls sideways with the rows and
        // scrolls vertically with them too.
        horizontal = new HorizontalScrollView(context);
        horizontal.addView(content);
        addView(horizontal);

        LinearLayout ore = new LinearLayout(context);
        ore.addView(cella(context, "", headerWidth, Color.LTGRAY));
        // Each hour label spans two slots, so the 24 labels line up with the 48 slots below.
        for (int h = 0; h < 24; h++)
            ore.addView(cella(context, String.format(Locale.getDefault(), "%02d:00", h), slotWidth * 2, Color.LTGRAY));
        content.addView(ore);

        ArrayList<Tavolo> tavoli = new ArrayList<>();
        // The null entry makes the first row, labelled noTavoloBooking with id 0; a click on its
        // name hands on null.
        tavoli.add(null);
        tavoli.addAll(dbHandler.getTavoliByIdSala(idSala));
        for (Tavolo tavolo : tavoli) {
            LinearLayout riga = new LinearLayout(context);
            TextView nome = cella(context, tavolo == null ? context.getString(R.string.noTavoloBooking) : tavolo.getDescrizione(), headerWidth, Color.rgb(224, 224, 224));
            nome.setOnClickListener(v -> {
                if (iCalendarClick != null)
                    iCalendarClick.OnRowTavoloClick(tavolo);
            });
            riga.addView(nome);
            FrameLayout linea = new FrameLayout(context);
            linea.setBackgroundColor(Color.WHITE);
            riga.addView(linea, new LinearLayout.LayoutParams(slotWidth * SLOTS, rowHeight));
            final int idTavolo = tavolo == null ? 0 : tavolo.getId();
            linea.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP && iCalendarClick != null) {
                    // The touched x picks the slot, clamped to 0..47: with x = 250 and slotWidth =
                    // 80, the slot is 3, giving "01:30".
                    int slot = Math.min(SLOTS - 1, Math.max(0, (int) (event.getX() / slotWidth)));
                    iCalendarClick.OnBookingClick(new BookingCreate(idSala, idTavolo,
                            data, String.format(Locale.ROOT, "%02d:%02d", slot / 2, (slot % 2) * 30)));
                }
                // Returning true for every event, ACTION_DOWN included, is what lets the row
                // receive the later ACTION_UP.
                return true;
            });
            idTavoli.add(idTavolo);
            righe.add(linea);
            // Each row is rowHeight + 2 tall, the same step scrollToBooking uses to reach a row.
            content.addView(riga, new LinearLayout.LayoutParams(headerWidth + slotWidth * SLOTS, rowHeight + 2));
        }
    }

    private static TextView cella(Context context, String testo, int width, int colore) {
        TextView t = new TextView(context);
        t.setText(testo);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setPadding(8, 0, 8, 0);
        t.setBackgroundColor(colore);
        t.setTextColor(Color.BLACK);
        t.setSingleLine(true);
        t.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
        return t;
    }

    /**
     * Minutes of the planner's day at which the booking starts and ends: a booking from an earlier
     * day starts at 0, one ending on a later day ends at 24:00.
     */
    private int[] minuti(BookingOnline booking) {
        // A booking from 20:00 on the day before to 01:15 on this day gives 0 and 75; an end not
        // after the start is raised to one slot, so 10:00 to 10:00 gives 600 and 630.
        int start = booking.getDataInizio().compareTo(data) < 0 ? 0 : minuti(booking.getOraInizio());
        int end = booking.getDataFine().compareTo(data) > 0 ? 24 * 60 : minuti(booking.getOraFine());
        return new int[]{start, Math.max(end, start + 30)};
    }

    private static int minuti(String ora) {
        String[] p = ora.split(":");
        // Needs two colon-separated integer parts, otherwise it throws: "9:05" gives 545.
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    /**
     * Puts a booking on the row of each of its tables (the no-table row when it has none).
     */
    public void insertBooking(BookingOnline booking) {
        int[] m = minuti(booking);
        // A booking with no tables is drawn on the no-table row, id 0.
        ArrayList<Long> tavoli = booking.getIdTavoli().isEmpty() ? new ArrayList<>(java.util.Collections.singletonList(0L)) : booking.getIdTavoli();
        for (Long idTavolo : tavoli) {
            // Table ids not among this room's rows are skipped, so such a table gets no block
            // here.
            int riga = idTavoli.indexOf(idTavolo.intValue());
            if (riga < 0)
                continue;
            TextView block = new TextView(getContext());
            block.setText(booking.getPrenotazione() + " (" + booking.getCoperti() + ")");
            block.setSingleLine(true);
            block.setTextColor(Color.BLACK);
            block.setPadding(6, 0, 6, 0);
            block.setGravity(Gravity.CENTER_VERTICAL);
            block.setBackgroundColor(colore(booking));
            block.setOnClickListener(v -> {
                if (iBookingClick != null)
                    iBookingClick.onBookingClick(booking);
            });
            // The multiplication comes before the division: with slotWidth 80, 12:30 to 14:00
            // gives left 750 * 80 / 30 = 2000 and width 90 * 80 / 30 = 240.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((m[1] - m[0]) * slotWidth / 30, rowHeight - 8);
            lp.leftMargin = m[0] * slotWidth / 30;
            lp.topMargin = 4;
            righe.get(riga).addView(block, lp);
        }
    }

    /**
     * Uses the booking's own colour, with or without a leading '#'; an empty or unparsable one
     * falls back to green when arrived and blue otherwise.
     */
    private static int colore(BookingOnline booking) {
        try {
            if (booking.getColor() != null && !booking.getColor().isEmpty())
                return Color.parseColor(booking.getColor().startsWith("#") ? booking.getColor() : "#" + booking.getColor());
        } catch (IllegalArgumentException ignored) {
        }
        return booking.isArrived() ? Color.rgb(129, 199, 132) : Color.rgb(144, 202, 249);
    }

    /**
     * The bookings inserted are all in place: the rows are laid out again.
     */
    public void notifyEventChanged() {
        requestLayout();
        invalidate();
    }

    public void setIBookingClick(IBookingClick iBookingClick) {
        this.iBookingClick = iBookingClick;
    }

    public void setiCalendarClick(ICalendarClick iCalendarClick) {
        this.iCalendarClick = iCalendarClick;
    }

    /**
     * Scrolls to the current hour (an hour before it).
     */
    public void scrollToNow() {
        Calendar now = Calendar.getInstance();
        // At 14:20, this scrolls to 13 * 2 * slotWidth; in the hour after midnight, it clamps to
        // 0.
        horizontal.scrollTo(Math.max(0, (now.get(Calendar.HOUR_OF_DAY) - 1) * 2 * slotWidth), 0);
    }

    /**
     * Scrolls to the start of a booking and to its table's row.
     */
    public void scrollToBooking(BookingOnline booking) {
        // Scrolls to one slot before the start: a start of 750 minutes is slot 25, so it scrolls
        // to 24 * slotWidth. The vertical scroll uses the first table's row, or row 0 when there
        // is no table or the table is not in this room.
        horizontal.scrollTo(Math.max(0, minuti(booking)[0] / 30 * slotWidth - slotWidth), 0);
        int riga = booking.getIdTavoli().isEmpty() ? 0 : Math.max(0, idTavoli.indexOf(booking.getIdTavoli().get(0).intValue()));
        scrollTo(0, riga * (rowHeight + 2));
    }
}
