/*
 * Unzips a sync archive downloaded from the cloud into its sync directory, passes advs.json to the
 * ad callback, imports every other top-level JSON file into the database, and then checks that the
 * till has a shop, its own till record and at least one cashier. syncByFile is synchronized, so
 * only one sync runs at a time. While it runs, operation holds its SyncData; when it ends,
 * operation is cleared and every thread waiting on statusUpdate is woken. Separately, each
 * service's last request time, last update time and state are kept in SharedPreferences as one
 * JSON object per service.
 */
package it.brasabex.mobipos.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.interfaces.ISyncADV;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.ItemStatusService.ServiceType;
import it.brasabex.mobipos.models.ItemStatusService.StatusType;
import it.brasabex.mobipos.utils.Parameters;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Sincronizzazione da file: estrae l'archivio scaricato dal cloud (primo avvio, completo o
 * incrementale) e ne carica i dati nel database. Una sola sincronizzazione alla volta: chi deve
 * aspettarla (il login) attende su getStatusUpdate().
 */
public class SyncController {

    /**
     * Riceve l'id della stringa da mostrare durante il caricamento.
     */
    public interface IProgress {
        void onProgress(int messageRes);
    }

    /**
     * Skipped by the import loop and handed to ISyncADV instead.
     */
    public static final String ADVS_FILE = "advs.json";
    /**
     * Il punto vendita della postazione: una riga.
     */
    private static final String SHOP_FILE = "shop.json";
    /**
     * Each service's status is stored here as a JSON string under the key from
     * ServiceType.getNameJson().
     */
    private static final String STATUS_PREFERENCES = "sync_status";

    /**
     * Waiters must synchronize on this object before calling wait(); syncByFile calls notifyAll on
     * it when it finishes.
     */
    private static final Object statusUpdate = new Object();
    /**
     * Volatile, so other threads can see it set and cleared without taking the class lock.
     */
    private static volatile FileManagerController.SyncData operation;

    /**
     * Sincronizzazione in corso, null se nessuna.
     */
    public static FileManagerController.SyncData getOperation() {
        return operation;
    }

    /**
     * Notificato alla fine di ogni sincronizzazione.
     */
    public static Object getStatusUpdate() {
        return statusUpdate;
    }

    public static int syncByFile(ActivationObject ao, Context context, FileManagerController.SyncData syncData, ISyncADV iSyncADV, String nonStrCassieri) {
        return syncByFile(ao, context, syncData, null, iSyncADV, nonStrCassieri);
    }

    /**
     * 0 se i dati sono caricati; altrimenti Parameters.CDC_ZIP_EXECPTION (archivio illeggibile),
     * CDC_CORRUPTED_FILE (dati non caricati), CDC_NO_PUNTI_VENDITA, CDC_NO_PUNTI_CASSA o
     * CDC_NO_CASSIERI (la postazione resta senza negozio, cassa o cassieri).
     */
    public static synchronized int syncByFile(ActivationObject ao, Context context, FileManagerController.SyncData syncData, IProgress progress, ISyncADV iSyncADV, String nonStrCassieri) {
        // Set before any work. The finally block clears it on every exit path, including early
        // returns and exceptions.
        operation = syncData;
        try {
            FileManagerController fileManagerController = FileManagerController.getInstance(context);
            String dir = fileManagerController.getSyncDir(syncData);
            if (progress != null)
                progress.onProgress(R.string.syncLoading);
            try {
                // Any IOException here, including an entry rejected by unzip, maps to
                // CDC_ZIP_EXECPTION. Exceptions thrown later reach the outer catch and become
                // CDC_CORRUPTED_FILE.
                unzip(new File(fileManagerController.getSyncZip(syncData)), new File(dir));
            } catch (IOException e) {
                return Parameters.CDC_ZIP_EXECPTION;
            }

            // Ads are read before the tables are imported. Malformed JSON in this file throws
            // before any import and ends as CDC_CORRUPTED_FILE.
            File advs = new File(dir, ADVS_FILE);
            if (iSyncADV != null && advs.exists())
                iSyncADV.syncAdv(new JSONObject(new String(Files.readAllBytes(advs.toPath()), StandardCharsets.UTF_8)));

            DBHandler dbHandler = DBHandler.getInstance(context);
            // Only files directly in dir are listed, so JSON files inside subfolders are not
            // imported. The order of the returned files is not specified.
            File[] files = new File(dir).listFiles((d, name) -> name.endsWith(".json") && !name.equals(ADVS_FILE));
            if (files == null || files.length == 0)
                return Parameters.CDC_CORRUPTED_FILE;
            for (File file : files) {
                String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                // The shop file holds a JSON array whose first element becomes the PuntoVendita.
                // An empty array throws and ends as CDC_CORRUPTED_FILE.
                if (file.getName().equals(SHOP_FILE))
                    dbHandler.newPuntoVendita(new Gson().fromJson(JsonParser.parseString(content).getAsJsonArray().get(0), PuntoVendita.class));
                else
                    dbHandler.importSyncFile(file.getName(), content);
            }
            // the sale screen's product buttons are read again, with what the sync brought
            MobiPOSApplication.getProductsCache().clear();
            // The checks run after the whole import and in this order, so only the first missing
            // item is reported.
            if (dbHandler.getPuntoVendita() == null)
                return Parameters.CDC_NO_PUNTI_VENDITA;
            if (dbHandler.getPuntoCassa(ao.getIdPuntoCassa()) == null)
                return Parameters.CDC_NO_PUNTI_CASSA;
            if (dbHandler.getFirstCassiere() == null)
                return Parameters.CDC_NO_CASSIERI;
            return 0;
        } catch (Exception e) {
            return Parameters.CDC_CORRUPTED_FILE;
        } finally {
            // Runs after every return above, so waiters are woken whether the sync succeeded or
            // failed.
            operation = null;
            synchronized (statusUpdate) {
                statusUpdate.notifyAll();
            }
        }
    }

    private static void unzip(File zip, File dir) throws IOException {
        // The trailing separator stops a sibling folder with the same name prefix, such as "sync2"
        // next to "sync", from passing the startsWith check.
        String root = dir.getCanonicalPath() + File.separator;
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(dir, entry.getName());
                // An entry such as "../x.json" resolves outside dir and aborts the extraction with
                // an IOException. Files already written are left in place.
                if (!out.getCanonicalPath().startsWith(root))
                    throw new IOException("Voce non valida: " + entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parent folders are created for each file because an entry can come before its
                // directory entry, or have no directory entry at all.
                out.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    // Copies in 8 KB chunks; the try-with-resources closes both streams for each
                    // entry.
                    while ((count = in.read(buffer)) != -1)
                        os.write(buffer, 0, count);
                }
            }
        }
    }

    /**
     * Any code not listed here, including unknown ones, gives "ERRORE " followed by the number.
     */
    public static String TypeError(int code) {
        switch (code) {
            case Parameters.CDC_ZIP_EXECPTION:
                return "ARCHIVIO NON LEGGIBILE";
            case Parameters.CDC_CORRUPTED_FILE:
                return "DATI NON CARICATI";
            case Parameters.CDC_NO_PUNTI_VENDITA:
                return "NESSUN PUNTO VENDITA";
            case Parameters.CDC_NO_PUNTI_CASSA:
                return "NESSUN PUNTO CASSA";
            case Parameters.CDC_NO_CASSIERI:
                return "NESSUN CASSIERE";
            default:
                return "ERRORE " + code;
        }
    }

    // ******************* STATO DEGLI AGGIORNAMENTI *********************

    public static void updateLastRequest(Context context, ServiceType type) {
        updateStatus(context, type, "lastRequest", System.currentTimeMillis());
    }

    public static void updateLastUpdate(Context context, ServiceType type) {
        updateStatus(context, type, "lastUpdate", System.currentTimeMillis());
    }

    public static void updateLastStato(Context context, ServiceType type, StatusType stato) {
        // The ordinal is stored, so reordering StatusType changes how stored states are read back.
        updateStatus(context, type, "stato", stato.ordinal());
    }

    /**
     * Synchronized so that concurrent read-modify-write calls in this process do not drop each
     * other's keys. If the stored value cannot be parsed, the JSONException is ignored and this
     * update is lost.
     */
    private static synchronized void updateStatus(Context context, ServiceType type, String key, long value) {
        SharedPreferences sp = context.getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE);
        try {
            // The "{}" default creates the object on a service's first update.
            JSONObject status = new JSONObject(sp.getString(type.getNameJson(), "{}"));
            status.put(key, value);
            sp.edit().putString(type.getNameJson(), status.toString()).apply();
        } catch (JSONException ignored) {
        }
    }
}
