package it.brasabex.utilslibrary;

import android.annotation.SuppressLint;
import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;

import com.google.common.base.Splitter;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Helpers of the whole app: Italian number formats for screens and receipts, text cutting and
 * padding for printer lines, preferences, connectivity, files and checks of Italian tax codes.
 */
public class Utils {

    private static final DecimalFormatSymbols ITALIAN = DecimalFormatSymbols.getInstance(Locale.ITALY);
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    // ---------------------------------------------------------------- numbers

    private static String format(String pattern, double value) {
        DecimalFormat df = new DecimalFormat(pattern, ITALIAN);
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(new BigDecimal(Double.toString(value)));
    }

    /** Two decimals with a decimal comma: 2.5 gives "2,50". */
    public static String decimalFormat(double value) {
        return format("0.00", value);
    }

    /** Three decimals with a decimal comma, for weights and quantities: 0 gives "0,000". */
    public static String threeDecimalFormat(double value) {
        return format("0.000", value);
    }

    /** A price of a price list with decimali decimals: at least two, up to decimali. */
    public static String customDecimalFormat(double value, int decimali) {
        return format("0.00" + StringUtils.repeat('#', Math.max(0, decimali - 2)), value);
    }

    /** Exactly decimali decimals (none when decimali is 0). */
    public static String fixedCustomDecimalFormat(double value, int decimali) {
        return format(decimali > 0 ? "0." + StringUtils.repeat('0', decimali) : "0", value);
    }

    /** An amount with thousands points and a decimal comma: 1234.5 gives "1.234,50". */
    public static String addComma(double value) {
        return format("#,##0.00", value);
    }

    /** An amount for an RCH receipt command, in cents: 2.5 gives "250". */
    public static String formattaScontrino(double value) {
        return new BigDecimal(Double.toString(value)).movePointRight(2).setScale(0, RoundingMode.HALF_UP).toPlainString();
    }

    /** A discount amount for an Epson adjustment, which takes it positive: -1.5 gives "1,50". */
    public static String formattaSconto(double value) {
        return decimalFormat(Math.abs(value));
    }

    /** a - b without the binary error of doubles: 0.3 - 0.1 gives 0.2. */
    public static double substract(double a, double b) {
        return new BigDecimal(Double.toString(a)).subtract(new BigDecimal(Double.toString(b))).doubleValue();
    }

    /** a - b rounded half-up to decimali decimals. */
    public static double substract(double a, double b, int decimali) {
        return Precision.round(substract(a, b), decimali, BigDecimal.ROUND_HALF_UP);
    }

    /** A number typed with comma or point; null or blank is 0. */
    public static double zeroIfNullOrEmpty(String value) {
        if (value == null || value.trim().isEmpty())
            return 0;
        return Double.parseDouble(replaceComma(value.trim()));
    }

    public static int zeroIfNullOrEmptyToInt(String value) {
        if (value == null || value.trim().isEmpty())
            return 0;
        return Integer.parseInt(value.trim());
    }

    public static String replaceComma(String value) {
        return value.replace(",", ".");
    }

    /**
     * Rounding of a receipt total by the till's rounding type (type - 1): 1 down to 5 cents,
     * 2 down to 10 cents, 3 up to 10 cents, 4 down to the euro, 5 up to the euro. Any other
     * mode leaves the value at two decimals.
     */
    public static double applyRounding(double value, int mode) {
        BigDecimal v = new BigDecimal(Double.toString(value));
        BigDecimal step;
        RoundingMode rm;
        switch (mode) {
            case 1: step = new BigDecimal("0.05"); rm = RoundingMode.FLOOR; break;
            case 2: step = new BigDecimal("0.10"); rm = RoundingMode.FLOOR; break;
            case 3: step = new BigDecimal("0.10"); rm = RoundingMode.CEILING; break;
            case 4: step = BigDecimal.ONE; rm = RoundingMode.FLOOR; break;
            case 5: step = BigDecimal.ONE; rm = RoundingMode.CEILING; break;
            default: return v.setScale(2, RoundingMode.HALF_UP).doubleValue();
        }
        return v.divide(step, 0, rm).multiply(step).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /** The check character of a scale reply: the XOR of its characters, low 4 bits, as a hex digit. */
    public static String waageChecksum(String data) {
        int x = 0;
        for (char c : data.toCharArray())
            x ^= c;
        return Integer.toHexString(x & 0x0F).toUpperCase(Locale.US);
    }

    // ---------------------------------------------------------------- text

    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static String emptyStringIfNull(String value) {
        return value == null ? "" : value;
    }

    /** The first length characters; null gives "". */
    public static String substring(String value, int length) {
        if (value == null)
            return "";
        return value.length() > length ? value.substring(0, length) : value;
    }

    /** Centred on a line of size characters, cut to it when longer. */
    public static String centerString(String value, int size) {
        String s = substring(value, size);
        int free = size - s.length();
        return StringUtils.repeat(' ', free / 2) + s + StringUtils.repeat(' ', free - free / 2);
    }

    /** Aligned to the right of a line of size characters, cut to it when longer. */
    public static String rightString(String value, int size) {
        String s = substring(value, size);
        return StringUtils.repeat(' ', size - s.length()) + s;
    }

    public static String trimEnd(String value) {
        return value == null ? "" : value.replaceAll("\\s+$", "");
    }

    public static String replaceChar(String value, String target, String replacement) {
        return value == null ? "" : value.replace(target, replacement);
    }

    /** Left-pads value with c to length characters, e.g. ("7", 3, '0') gives "007". */
    public static String addCharFirst(String value, int length, char c) {
        return StringUtils.leftPad(value, length, c);
    }

    /** Pieces of length characters each, the last one shorter. */
    public static Iterable<String> SplitStringIntoArrayFixedLength(String value, int length) {
        if (value == null || value.isEmpty())
            return Collections.emptyList();
        return Splitter.fixedLength(length).split(value);
    }

    /** Rows of at most size characters, broken between words; a longer word is cut. */
    public static ArrayList<String> splitRowBySizeAndWord(String value, int size) {
        ArrayList<String> rows = new ArrayList<>();
        StringBuilder row = new StringBuilder();
        for (String word : value.split(" ")) {
            while (word.length() > size) {
                if (row.length() > 0) {
                    rows.add(row.toString());
                    row.setLength(0);
                }
                rows.add(word.substring(0, size));
                word = word.substring(size);
            }
            if (row.length() > 0 && row.length() + 1 + word.length() > size) {
                rows.add(row.toString());
                row.setLength(0);
            }
            if (row.length() > 0)
                row.append(' ');
            row.append(word);
        }
        if (row.length() > 0 || rows.isEmpty())
            rows.add(row.toString());
        return rows;
    }

    /** Accented letters become the letter and an apostrophe (à gives a'), others outside ASCII go. */
    public static String fixStringAndAccents(String value) {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c < 128) {
                sb.append(c);
                continue;
            }
            String base = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD).replaceAll("[^\\x00-\\x7F]", "");
            if (!base.isEmpty())
                sb.append(base).append('\'');
            else if (c == '€')
                sb.append("EUR");
        }
        return sb.toString();
    }

    /** Text for an Axon SF20 printer line: ASCII only. */
    public static String fixStringSf20(String value) {
        return fixStringAndAccents(value);
    }

    /** Text for the data attribute of an Epson XML line: ASCII only, XML-escaped. */
    public static String fixString(String value) {
        return fixStringAndAccents(value).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static <T> String joinString(String separator, List<T> items, Function<T, String> mapper) {
        StringBuilder sb = new StringBuilder();
        if (items != null)
            for (T item : items) {
                if (sb.length() > 0)
                    sb.append(separator);
                sb.append(mapper.apply(item));
            }
        return sb.toString();
    }

    /** The entries of a JSON array joined by commas, e.g. [1,2] gives "1,2". */
    public static String JSONArrayToJoinString(JSONArray array) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            if (i > 0)
                sb.append(',');
            sb.append(array.opt(i));
        }
        return sb.toString();
    }

    /** Index of the first item that matches, or -1. */
    public static <T> int findItem(List<T> items, Predicate<T> predicate) {
        for (int i = 0; i < items.size(); i++)
            if (predicate.test(items.get(i)))
                return i;
        return -1;
    }

    public static <T> int findItem(T[] items, Predicate<T> predicate) {
        return findItem(java.util.Arrays.asList(items), predicate);
    }

    public static <T> ArrayList<T> filterItems(List<T> items, Predicate<T> predicate) {
        ArrayList<T> out = new ArrayList<>();
        for (T item : items)
            if (predicate.test(item))
                out.add(item);
        return out;
    }

    public static boolean validateEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    /** Checks an Italian VAT number (11 digits and its check digit): "" when valid, else the error. */
    public static String ValidatePIVA(String piva) {
        if (piva == null || piva.length() != 11)
            return "La partita IVA deve essere lunga 11 cifre.";
        if (!piva.matches("\\d{11}"))
            return "La partita IVA deve contenere solo cifre.";
        int s = 0;
        for (int i = 0; i < 10; i++) {
            int c = piva.charAt(i) - '0';
            if (i % 2 == 1) {
                c *= 2;
                if (c > 9)
                    c -= 9;
            }
            s += c;
        }
        if ((10 - s % 10) % 10 != piva.charAt(10) - '0')
            return "La partita IVA non è valida: il codice di controllo non corrisponde.";
        return "";
    }

    /** Checks an Italian fiscal code (16 characters and its check letter): "" when valid, else the error. */
    public static String ValidateCodiceFiscale(String cf) {
        if (cf == null || cf.length() != 16)
            return "Il codice fiscale deve essere lungo 16 caratteri.";
        String code = cf.toUpperCase(Locale.ROOT);
        if (!code.matches("[A-Z0-9]{16}"))
            return "Il codice fiscale contiene caratteri non validi.";
        int[] odd = {1, 0, 5, 7, 9, 13, 15, 17, 19, 21, 2, 4, 18, 20, 11, 3, 6, 8, 12, 14, 16, 10, 22, 25, 24, 23};
        int s = 0;
        for (int i = 0; i < 15; i++) {
            char c = code.charAt(i);
            int n = Character.isDigit(c) ? c - '0' : c - 'A';
            s += i % 2 == 0 ? odd[n] : n;
        }
        if ((char) ('A' + s % 26) != code.charAt(15))
            return "Il codice fiscale non è valido: il carattere di controllo non corrisponde.";
        return "";
    }

    public static byte[] hexStringToByteArray(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return data;
    }

    public static String base64Encode(String value) {
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    // ---------------------------------------------------------------- device

    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The first non-loopback address of the device, IPv4 or IPv6; "" when there is none. */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address.isLoopbackAddress())
                        continue;
                    boolean isIPv4 = address instanceof Inet4Address;
                    if (useIPv4 == isIPv4) {
                        String host = address.getHostAddress();
                        int zone = host.indexOf('%');
                        return isIPv4 || zone < 0 ? host : host.substring(0, zone);
                    }
                }
        } catch (Exception ignored) {
        }
        return "";
    }

    /** Whether Android reports an active network that is connected. */
    public static boolean checkConnectivity(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Whether the active network is a local one (Wi-Fi or Ethernet), as the till network needs. */
    public static boolean haveLanConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected()
                && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    /** checkConnectivity for callers without a context: asks through the running application. */
    public static boolean internetAvailability() {
        Context context = ActivityThread.currentApplication();
        return context != null && checkConnectivity(context);
    }

    // ---------------------------------------------------------------- preferences

    /**
     * Reads a default shared preference of type "boolean", "int", "long", "float" or "String"
     * (false, -1 for an int, 0 or "" when missing).
     */
    public static Object LoadPreferences(String key, Context context, String type) {
        return LoadPreferences(key, context, type, type.equalsIgnoreCase("int") ? -1 : null);
    }

    public static Object LoadPreferences(String key, Context context, String type, Object defaultValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        switch (type.toLowerCase(Locale.ROOT)) {
            case "boolean":
                return sp.getBoolean(key, defaultValue != null && (Boolean) defaultValue);
            case "int":
                return sp.getInt(key, defaultValue == null ? 0 : ((Number) defaultValue).intValue());
            case "long":
                return sp.getLong(key, defaultValue == null ? 0L : ((Number) defaultValue).longValue());
            case "float":
                return sp.getFloat(key, defaultValue == null ? 0f : ((Number) defaultValue).floatValue());
            default:
                return sp.getString(key, defaultValue == null ? "" : defaultValue.toString());
        }
    }

    /** Saves a default shared preference, typed by its value. */
    public static void SavePreference(String key, Object value, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer)
            editor.putInt(key, (Integer) value);
        else if (value instanceof Long)
            editor.putLong(key, (Long) value);
        else if (value instanceof Float)
            editor.putFloat(key, (Float) value);
        else
            editor.putString(key, value == null ? null : value.toString());
        editor.apply();
    }

    // ---------------------------------------------------------------- files

    /** The whole text of a file; "" when it can't be read. */
    public static String readJSONFileContent(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
    }

    public static void copyFile(File source, File destination) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            copy(in, out);
        }
    }

    /** The MD5 of a file as lowercase hex; "" when it can't be read. */
    public static String md5Checksum(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                md.update(buffer, 0, n);
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest())
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** Zips the files, each under its own name, into zipPath; false when it fails. */
    public static boolean createZipFromListOfFiles(List<File> files, String zipPath) {
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (File f : files) {
                zos.putNextEntry(new ZipEntry(f.getName()));
                try (InputStream in = new FileInputStream(f)) {
                    copy(in, zos);
                }
                zos.closeEntry();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
