/*
 * Lets a cashier pick a backup file from the backup directory and restore it over the app
 * database. onCreate lists the directory, leaves out the service log, sorts the rest newest first
 * and labels each row with its modification date. Tapping a row stores the file in fileSelected
 * and asks for confirmation; confirming decrypts the file with AES, writes the result over the
 * database file and logs the restore together with the cashier. After the dialog closes through
 * exitView, the caller can read isBackupCompleted, which is true when a selection was still held
 * at that moment.
 */
package it.brasabex.mobipos.dialogs.admin;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.AdapterBasicString;
import it.brasabex.mobipos.controllers.FileManagerController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.BackupServiceLogger;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.DateController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BackupRecoveryDialog extends BasicDialog {
    private RecyclerView list;
    private ImageButton close;

    private final Cassiere cassiere;

    /**
     * Set when a row is tapped, and reset to null when the confirmation is cancelled or the
     * restore throws.
     */
    private File fileSelected;
    /**
     * Only exitView assigns this, so closing the dialog any other way leaves it at its previous
     * value.
     */
    private boolean backupCompleted;
    private final FileManagerController fileManagerController;

    public boolean isBackupCompleted() {
        return backupCompleted;
    }

    public BackupRecoveryDialog(Context context, Cassiere cassiere, FileManagerController fileManagerController) {
        super(context);
        this.cassiere = cassiere;
        fileSelected = null;
        this.fileManagerController = fileManagerController;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_backup_recovery);
        list.setLayoutManager(new LinearLayoutManager(getMContext(), LinearLayoutManager.VERTICAL, false));
        list.addItemDecoration(new DividerItemDecoration(getMContext(), DividerItemDecoration.VERTICAL));
        View.OnClickListener exitView = v -> {
            // exitView is shared by the close button and by every message below, so the result
            // flag is always worked out right before dismissing.
            backupCompleted = fileSelected != null;
            dismiss();
        };

        close.setOnClickListener(exitView);

        File backupDir = new File(fileManagerController.getBackupDir());

        // A missing directory ends onCreate before any adapter is set; the warning's button runs
        // exitView, which reports false because nothing is selected.
        if (!backupDir.exists()) {
            MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.noBackup, exitView);
            return;
        }

        File[] files = backupDir.listFiles();

        // listFiles returns null when the path is not a readable directory, which gets the same
        // warning as an empty one.
        if (files == null || files.length == 0) {
            MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.noBackup, exitView);
            return;
        }

        ArrayList<File> backupFiles = new ArrayList<>();

        for (File f : files) {
            // Only the service log is skipped, compared case-insensitively; every other file is
            // offered whatever its name.
            if (!f.getName().equalsIgnoreCase("backup_service.log")) {
                backupFiles.add(f);
            }
        }

        // newest first
        backupFiles.sort((o1, o2) -> Long.compare(o2.lastModified(), o1.lastModified()));

        View.OnClickListener onClickListener = view -> {
            // The tag indexes backupFiles, which is the same list in the same sorted order that
            // the adapter gets.
            fileSelected = backupFiles.get((int) view.getTag());

            if (fileSelected != null) {
                ConfirmDialog confirmDialog = new ConfirmDialog(getMContext());
                confirmDialog.setTitle(R.string.warning);
                confirmDialog.setSubtitle(getString(R.string.backuapRestore, fileSelected.getName(), DateController.getInstance(getMContext()).getCurrentPattern().format(new Date(fileSelected.lastModified()))));
                confirmDialog.setPositiveButton(R.string.yesnext, v1 -> {
                    try {
                        File db = getMContext().getDatabasePath(getString(R.string.dbName));
                        File backup = fileSelected;

                        // Decryption only succeeds with the same key and default AES
                        // transformation used when the backup was written; any mismatch makes
                        // doFinal throw, which lands in the catch below.
                        SecretKeySpec sks = new SecretKeySpec("374748015E80362B5D87839D60D510FC".getBytes(), "AES");

                        // decrypt the backup file and overwrite the database with it
                        Cipher cipher = Cipher.getInstance("AES");
                        cipher.init(Cipher.DECRYPT_MODE, sks);
                        try (FileInputStream fis = new FileInputStream(backup)) {
                            // The whole file is read into one buffer and decrypted in a single
                            // doFinal call before the output stream is opened, so the database
                            // file is only truncated and rewritten after decryption has succeeded.
                            byte[] b = new byte[(int) backup.length()];
                            fis.read(b);

                            byte[] out = cipher.doFinal(b);

                            try (FileOutputStream fos = new FileOutputStream(db)) {
                                fos.write(out);
                            }
                        }
                        // The log line records the file name and the cashier's id and name.
                        BackupServiceLogger.getInstance(this.getMContext()).writeLog("BACKUP RECOVERY AT " + DateController.internToday() + " FILENAME --> " + fileSelected.getName() + " - CASHIER -> " + cassiere.getId() + " - " + cassiere.getNominativo());
                        // This message's button runs exitView while fileSelected is still set, so
                        // the caller sees isBackupCompleted as true.
                        MessageController.generateMessage(getMContext(), DialogType.SUCCESS, R.string.backuapRestoreComplete, exitView);
                    } catch (Exception e) {
                        // Clearing the selection makes a later exit report isBackupCompleted as
                        // false.
                        this.fileSelected = null;
                        BackupServiceLogger.getInstance(this.getMContext()).writeLog("BACKUP RECOVERY EXCEPTION " + e.getMessage());
                        MessageController.generateMessage(this.getMContext(), DialogType.ERROR, R.string.warning, R.string.generic_error);
                    }
                });
                confirmDialog.setNegativeButton(R.string.cancel, v1 -> this.fileSelected = null);
                confirmDialog.show();
            }
        };

        // Each row is labelled with the file's modification date, formatted with the current date
        // pattern and inserted into the backupRow string.
        AdapterBasicString<File> adapter = new AdapterBasicString<>(getMContext(), backupFiles, (f) -> getString(R.string.backupRow, DateController.getInstance(getMContext()).getCurrentPattern().format(new Date(f.lastModified()))), onClickListener);
        list.setAdapter(adapter);
    }

    @Override
    public void bindView() {
        close = findViewById(R.id.close);
        list = findViewById(R.id.list);
    }
}
