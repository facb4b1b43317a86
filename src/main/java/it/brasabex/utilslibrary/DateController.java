package it.brasabex.utilslibrary;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates of the app. Everything is stored in the international pattern (yyyy-MM-dd HH:mm:ss) and
 * shown in the device's current pattern, whose date order comes from the device settings
 * (e.g. dd/MM/yyyy in Italy) and whose hours follow its 12/24 hour setting.
 */
public class DateController {

    private static final String INTERNATIONAL_DATA = "yyyy-MM-dd";
    private static final String INTERNATIONAL_HOUR = "HH:mm:ss";
    private static final String INTERNATIONAL_HOUR_NO_SEC = "HH:mm";
    private static final String INTERNATIONAL = INTERNATIONAL_DATA + " " + INTERNATIONAL_HOUR;
    private static final String INTERNATIONAL_NO_SEC = INTERNATIONAL_DATA + " " + INTERNATIONAL_HOUR_NO_SEC;
    private static final String ITALIAN_DATA = "dd/MM/yyyy";

    private final String strCurrPatternData;
    private final String strCurrPatternHour;
    private final boolean is24Hour;

    private DateController(Context context) {
        StringBuilder data = new StringBuilder();
        for (char c : DateFormat.getDateFormatOrder(context)) {
            if (data.length() > 0)
                data.append('/');
            data.append(c == 'y' ? "yyyy" : c == 'M' ? "MM" : "dd");
        }
        this.strCurrPatternData = data.toString();
        this.is24Hour = DateFormat.is24HourFormat(context);
        this.strCurrPatternHour = is24Hour ? "HH:mm:ss" : "hh:mm:ss a";
    }

    /**
     * The device pattern is read on each call, so a change of the device settings shows at once.
     */
    public static DateController getInstance(Context context) {
        return new DateController(context);
    }

    public boolean is24Hour() {
        return is24Hour;
    }

    public String getStrCurrPatternData() {
        return strCurrPatternData;
    }

    public String getStrCurrPatternHour() {
        return strCurrPatternHour;
    }

    public String getStrCurrPattern() {
        return strCurrPatternData + " " + strCurrPatternHour;
    }

    public SimpleDateFormat getCurrentPattern() {
        return new SimpleDateFormat(getStrCurrPattern(), Locale.getDefault());
    }

    public SimpleDateFormat getCurrentPatternData() {
        return new SimpleDateFormat(strCurrPatternData, Locale.getDefault());
    }

    public SimpleDateFormat getCurrentPatternHourNoSec() {
        return new SimpleDateFormat(strCurrPatternHour.replace(":ss", ""), Locale.getDefault());
    }

    public SimpleDateFormat getCurrentPatternNoSec() {
        return new SimpleDateFormat(getStrCurrPattern().replace(":ss", ""), Locale.getDefault());
    }

    /** International date and time to the current pattern; an unparsable text comes back as is. */
    public String toCurrentPattern(String international) {
        return traduce(international, getInternationalPattern(), getCurrentPattern());
    }

    /** International date (a time after it is ignored) to the current date pattern. */
    public String toCurrentPatternData(String international) {
        return traduce(international, getInternationalPatternData(), getCurrentPatternData());
    }

    /** International date to the current date pattern without the year, e.g. 2024-03-15 to 15/03. */
    public String toCurrentPatternDataNoYear(String international) {
        String noYear = strCurrPatternData.replace("yyyy", "").replace("//", "/");
        noYear = noYear.startsWith("/") ? noYear.substring(1) : noYear.endsWith("/") ? noYear.substring(0, noYear.length() - 1) : noYear;
        return traduce(international, getInternationalPatternData(), new SimpleDateFormat(noYear, Locale.getDefault()));
    }

    /** International time (HH:mm:ss or HH:mm) to the current hour pattern without seconds. */
    public String toCurrentPatternHourNoSec(String international) {
        return traduce(international, getInternationalPatterHourNoSec(), getCurrentPatternHourNoSec());
    }

    private static String traduce(String value, SimpleDateFormat from, SimpleDateFormat to) {
        try {
            return to.format(from.parse(value));
        } catch (ParseException | NullPointerException e) {
            return value;
        }
    }

    public static SimpleDateFormat getInternationalPattern() {
        return new SimpleDateFormat(INTERNATIONAL, Locale.US);
    }

    public static SimpleDateFormat getInternationalPatternData() {
        return new SimpleDateFormat(INTERNATIONAL_DATA, Locale.US);
    }

    public static SimpleDateFormat getInternationalPatterNoSec() {
        return new SimpleDateFormat(INTERNATIONAL_NO_SEC, Locale.US);
    }

    public static SimpleDateFormat getInternationalPatterHour() {
        return new SimpleDateFormat(INTERNATIONAL_HOUR, Locale.US);
    }

    public static SimpleDateFormat getInternationalPatterHourNoSec() {
        return new SimpleDateFormat(INTERNATIONAL_HOUR_NO_SEC, Locale.US);
    }

    public static SimpleDateFormat getItalianPatternData() {
        return new SimpleDateFormat(ITALIAN_DATA, Locale.ITALY);
    }

    /** Now as yyyy-MM-dd HH:mm:ss. */
    public static String internToday() {
        return getInternationalPattern().format(new Date());
    }

    /** Today as yyyy-MM-dd. */
    public static String internTodayDate() {
        return getInternationalPatternData().format(new Date());
    }

    /** Now as yyyy-MM-dd HH:mm. */
    public static String internTodayNoSec() {
        return getInternationalPatterNoSec().format(new Date());
    }

    /** Now as HH:mm:ss. */
    public static String internTime() {
        return getInternationalPatterHour().format(new Date());
    }

    /** Now in the given pattern, for file names and stamps. */
    public static String todayFile(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    public static String formatToInternationalData(Date date) {
        return getInternationalPatternData().format(date);
    }

    public static String formatToInternationalHourNoSec(Date date) {
        return getInternationalPatterHourNoSec().format(date);
    }

    /** International date (yyyy-MM-dd...) to dd/MM/yyyy. */
    public static String toItalianPatternData(String international) {
        return traduce(international, getInternationalPatternData(), getItalianPatternData());
    }

    /** Date of a refund reference for RCH printers: yyyy-MM-dd to ddMMyy. */
    public static String RCHDate(String international) {
        return traduce(international, getInternationalPatternData(), new SimpleDateFormat("ddMMyy", Locale.US));
    }

    /** Date of a refund reference for Axon SF20 printers: yyyy-MM-dd to ddMMyyyy. */
    public static String SF20Date(String international) {
        return traduce(international, getInternationalPatternData(), new SimpleDateFormat("ddMMyyyy", Locale.US));
    }

    /** A date text from one pattern to another; an unparsable text comes back as is. */
    public static String traduceDate(String date, String fromPattern, String toPattern) {
        return traduce(date, new SimpleDateFormat(fromPattern, Locale.US), new SimpleDateFormat(toPattern, Locale.US));
    }

    /** Year, 1-based month and day to yyyy-MM-dd. */
    public static String traduceToInternationFormat(int year, int month, int day) {
        return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
    }

    /** Hours, minutes and seconds to HH:mm:ss. */
    public static String traduceTimeToInternationFormat(int hours, int minutes, int seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    public static Date appendsDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    public static Date todayAppendsDay(int days) {
        return appendsDay(new Date(), days);
    }

    /**
     * Whole units of a Calendar field (Calendar.SECOND, MINUTE, HOUR, DAY_OF_YEAR or
     * DAY_OF_MONTH) from start to end; negative when end comes first.
     */
    public static int timesBetween(Date start, Date end, int calendarField) {
        long millis = end.getTime() - start.getTime();
        switch (calendarField) {
            case Calendar.SECOND:
                return (int) (millis / 1000L);
            case Calendar.MINUTE:
                return (int) (millis / 60000L);
            case Calendar.HOUR:
            case Calendar.HOUR_OF_DAY:
                return (int) (millis / 3600000L);
            default:
                return (int) (millis / 86400000L);
        }
    }

    public static String toDayName(Date date) {
        return new SimpleDateFormat("EEEE", Locale.getDefault()).format(date);
    }

    private static int field(Date date, int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(field);
    }

    public static int currentYear() {
        return currentYear(new Date());
    }

    public static int currentYear(Date date) {
        return field(date, Calendar.YEAR);
    }

    /** Month 1 to 12. */
    public static int currentMoth() {
        return currentMoth(new Date());
    }

    /** Month 1 to 12. */
    public static int currentMoth(Date date) {
        return field(date, Calendar.MONTH) + 1;
    }

    public static int currentDay() {
        return currentDay(new Date());
    }

    public static int currentDay(Date date) {
        return field(date, Calendar.DAY_OF_MONTH);
    }

    public static int currentHours(Date date) {
        return field(date, Calendar.HOUR_OF_DAY);
    }

    public static int currentMinutes(Date date) {
        return field(date, Calendar.MINUTE);
    }
}
