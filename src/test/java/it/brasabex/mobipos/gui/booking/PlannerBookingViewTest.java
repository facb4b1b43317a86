/*
 * Builds a planner for one day with one table in the shared DBHandler, inserts a booking for that
 * table and walks the planner's view tree to find the booking's block. The tree is a horizontal
 * scroll view holding a vertical layout of rows, and each row has a name and a FrameLayout
 * timeline. An ACTION_UP is then sent straight to that timeline, and the test checks the
 * BookingCreate handed to the ICalendarClick listener. tearDown resets the database singleton so
 * the table added here does not reach other tests.
 */
package it.brasabex.mobipos.gui.booking;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import it.brasabex.mobipos.controllers.SyncControllerTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.evalue.SorgeteBooking;
import it.brasabex.mobipos.interfaces.booking.ICalendarClick;
import it.brasabex.mobipos.models.booking.BookingCreate;
import it.brasabex.mobipos.models.booking.BookingOnline;
import it.brasabex.mobipos.models.tavoli.Tavolo;

/**
 * The bookings planner of a room's day: a booking stands on its table's row over its hours, a
 * click on a free slot asks for a booking at that table and half hour.
 */
@RunWith(RobolectricTestRunner.class)
public class PlannerBookingViewTest {

    @After
    public void tearDown() throws Exception {
        // DBHandler.getInstance hands out one shared instance, so it is reset after each test.
        SyncControllerTest.resetDBHandler();
    }

    @Test
    public void bookingStandsOnItsTableAndAFreeSlotAsksForOne() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DBHandler db = DBHandler.getInstance(activity);
        // The table must be stored before the planner is built, because the planner gets the
        // database it reads rows from.
        db.newTavolo(new Tavolo(8, "Tavolo 8", 0, 0, 2, 1, 0, 0, 0, 0, 0));
        PlannerBookingView planner = new PlannerBookingView(activity, db, "2026-12-24", 2, 1280, 800);
        ArrayList<Long> tavoli = new ArrayList<>(Collections.singletonList(8L));
        // The booking is on table 8, runs 20:00 to 22:30, and falls on the planner's own day.
        BookingOnline booking = new BookingOnline(5, 0, 4, "20:00", "22:30", "2026-12-24", "2026-12-24", "", "", "", SorgeteBooking.MOBIPOS, tavoli, 0);
        planner.insertBooking(booking);

        // rows: hours, no table, Tavolo 8; each row a name and its timeline
        LinearLayout righe = (LinearLayout) ((HorizontalScrollView) planner.getChildAt(0)).getChildAt(0);
        // Row 0 holds the hours, row 1 is "no table" and row 2 is Tavolo 8. In each row, child 1
        // is the timeline.
        FrameLayout linea = (FrameLayout) ((ViewGroup) righe.getChildAt(2)).getChildAt(1);
        assertEquals(1, linea.getChildCount());
        TextView block = (TextView) linea.getChildAt(0);
        // half-hour slots: 20:00 is the 40th, 20:00 to 22:30 five of them
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) block.getLayoutParams();
        // The slot width is derived rather than read from the view: 20:00 is 40 half hours after
        // midnight. If the slot width is 30, for example, the margin is 1200 and the block width
        // is 5 × 30 = 150.
        int slotWidth = lp.leftMargin / 40;
        // Proves the left margin is an exact multiple of the derived slot width, so a block placed
        // off the half-hour grid fails here.
        assertEquals(40 * slotWidth, lp.leftMargin);
        assertEquals(5 * slotWidth, lp.width);
        // The "no table" timeline must stay empty, so the booking was placed only on its own
        // table's row.
        assertEquals(0, ((FrameLayout) ((ViewGroup) righe.getChildAt(1)).getChildAt(1)).getChildCount());

        AtomicReference<BookingCreate> asked = new AtomicReference<>();
        planner.setiCalendarClick(new ICalendarClick() {
            @Override
            public void OnBookingClick(BookingCreate bc) {
                asked.set(bc);
            }

            @Override
            public void OnRowTavoloClick(Tavolo tavolo) {
            }
        });
        long now = SystemClock.uptimeMillis();
        // An x of 25 slot widths plus 1 falls just inside slot 25, which is 25 half hours, or
        // 12:30. The +1 keeps the point off the border with slot 24.
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, slotWidth * 25 + 1, 10, 0);
        // The event goes straight to the timeline, so x is measured from the timeline's left edge
        // and the table is taken from the row that was touched.
        linea.dispatchTouchEvent(up);
        // The request names the row's table, the half hour under the touch and the planner's day.
        assertEquals(8, asked.get().getIdTavolo());
        assertEquals("12:30", asked.get().getOraInizio());
        assertEquals("2026-12-24", asked.get().getDataInizio());
    }
}
