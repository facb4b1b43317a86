/*
 * Service that writes an encrypted copy of the app database to the backup folder once at start and
 * then every INTERVAL. It runs on its own thread until isAlive is cleared or the thread is
 * interrupted. backup is static and can also be called directly. Each run writes a time-stamped
 * file, records its name in the shared preferences and deletes the oldest files beyond MAX_BACKUP.
 */
package it.brasabex.mobipos.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.ActivityController;
import it.brasabex.mobipos.controllers.FileManagerController;
import it.brasabex.mobipos.loggers.BackupServiceLogger;
import it.brasabex.mobipos.utils.Parameters;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Backup locale (punto cassa con backup locale): ogni ora salva il database cifrato nella
 * cartella dei backup, che BackupRecoveryDialog decifra per il ripristino; tiene gli ultimi
 * MAX_BACKUP file.
 */
public class LocalBackupService extends Service {

    public static boolean isAlive = false;
    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    private static final long INTERVAL = 60 * 60 * 1000L;
    private static final int MAX_BACKUP = 10;
    private Thread thread;

    @Override
    public void onCreate() {
        super.onCreate();
        isAlive = true;
        thread = new Thread(() -> {
            BackupServiceLogger.getInstance(getApplicationContext()).writeLog("BACKUP SERVICE - STARTED");
            // The first backup runs at once, before the first sleep.
            while (isAlive) {
                try {
                    backup(getApplicationContext());
                    Thread.sleep(INTERVAL);
                } catch (InterruptedException e) {
                    // onDestroy interrupts the thread; an interrupt that comes during a sleep ends
                    // the loop here, and one that comes during a backup ends it at the next
                    // isAlive check.
                    break;
                }
            }
            BackupServiceLogger.getInstance(getApplicationContext()).writeLog("BACKUP SERVICE - FINISH");
        });
        thread.start();
    }

    /**
     * Scrive un backup cifrato del database; false se non riesce.
     */
    public static boolean backup(Context context) {
        try {
            File db = context.getDatabasePath(context.getString(R.string.dbName));
            // Returns false with no log entry when there is no database file yet.
            if (!db.exists())
                return false;
            // The AES key is built from the bytes of this fixed string, so the restore side must
            // use the same string.
            SecretKeySpec sks = new SecretKeySpec("374748015E80362B5D87839D60D510FC".getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, sks);
            // The whole database is read into memory and encrypted in a single doFinal call.
            byte[] data = cipher.doFinal(Files.readAllBytes(db.toPath()));

            String dir = FileManagerController.getInstance(context).getBackupDir();
            // Names carry the time to the second, for example backup_20240101_120000.bak; two
            // backups in the same second write to the same name.
            String name = "backup_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date()) + ".bak";
            Files.write(new File(dir, name).toPath(), data);
            // Stores the name of the latest backup under SH_LAST_BACKUP_SAVE; apply writes it in
            // the background.
            context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                    .putString(Parameters.SH_LAST_BACKUP_SAVE, name).apply();

            // Only files named backup_*.bak are counted, so other files in the folder are never
            // deleted.
            File[] backups = new File(dir).listFiles((d, n) -> n.startsWith("backup_") && n.endsWith(".bak"));
            if (backups != null && backups.length > MAX_BACKUP) {
                // Sorted oldest first by modification time; with 12 backups the loop deletes
                // indices 0 and 1 and keeps the 10 newest.
                Arrays.sort(backups, Comparator.comparingLong(File::lastModified));
                for (int i = 0; i < backups.length - MAX_BACKUP; i++)
                    backups[i].delete();
            }
            BackupServiceLogger.getInstance(context).writeLog("BACKUP SALVATO " + name);
            return true;
        } catch (Exception e) {
            BackupServiceLogger.getInstance(context).writeLog("BACKUP EXCEPTION " + e.getMessage());
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        isAlive = false;
        if (thread != null)
            thread.interrupt();
        // The logger and this service are handed to ActivityController.restartService after the
        // thread has been told to stop.
        ActivityController.restartService(BackupServiceLogger.getInstance(this), this);
        super.onDestroy();
    }
}
