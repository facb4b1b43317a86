/*
 * Checks, under an Italian device locale, how DateController turns stored yyyy-MM-dd text into
 * display text and back, and how it counts spans and adds days across a leap-year month end.
 */
package it.brasabex.utilslibrary;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;

/** Dates are stored in the international pattern and shown in the device's one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "it-rIT")
public class DateControllerTest {

    @Test
    public void conversionsBetweenPatterns() throws Exception {
        DateController dc = DateController.getInstance(RuntimeEnvironment.getApplication());
        // The it-rIT qualifier sets the locale Robolectric gives the application, so the display
        // pattern is day/month/year.
        assertEquals("dd/MM/yyyy", dc.getStrCurrPatternData());
        assertEquals("15/03/2024", dc.toCurrentPatternData("2024-03-15 10:20:30"));
        assertEquals("15/03/2024 10:20:30", dc.toCurrentPattern("2024-03-15 10:20:30"));
        assertEquals("15/03", dc.toCurrentPatternDataNoYear("2024-03-15"));
        assertEquals("1980-03-15", DateController.traduceDate("15/03/1980", "dd/MM/yyyy", "yyyy-MM-dd"));
        assertEquals("150324", DateController.RCHDate("2024-03-15"));
        // Text that does not parse as a date comes back unchanged.
        assertEquals("non una data", DateController.toItalianPatternData("non una data"));
        // Month and day are padded to two digits, so 1 and 5 become 01 and 05.
        assertEquals("2024-01-05", DateController.traduceToInternationFormat(2024, 1, 5));
        // The month counts from 1, so March is 3, not Calendar.MARCH (2).
        assertEquals(3, DateController.currentMoth(DateController.getInternationalPatternData().parse("2024-03-15")));
    }

    @Test
    public void spansBetweenDates() throws Exception {
        java.util.Date start = DateController.getInternationalPatterNoSec().parse("2024-02-28 23:30");
        java.util.Date end = DateController.getInternationalPatterNoSec().parse("2024-03-01 00:00");
        // The span is 24 hours 30 minutes because 2024 has a 29 February, and it counts as 1 whole
        // day.
        assertEquals(1, DateController.timesBetween(start, end, Calendar.DAY_OF_YEAR));
        // 86400 + 1800 = 88200 seconds.
        assertEquals(88200, DateController.timesBetween(start, end, Calendar.SECOND));
        // 28 February plus 2 days is 1 March in a leap year.
        assertEquals("2024-03-01", DateController.formatToInternationalData(DateController.appendsDay(start, 2)));
    }
}
