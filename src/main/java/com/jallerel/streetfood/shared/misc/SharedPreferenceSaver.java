package com.jallerel.streetfood.shared.misc;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Every save also tells the backup service that preferences changed.
 */
public class SharedPreferenceSaver {
    protected Context context;
    protected BackupManager backupManager;

    public SharedPreferenceSaver(Context context) {
        this.context = context;
        backupManager = new BackupManager(context);
    }

    /**
     * Applies changes to shared preferences
     *
     * @param editor shared preferences editor @link{SharedPreferences.Editor}
     * @param commit ignored; changes are always applied asynchronously
     */
    public void savePreferences(SharedPreferences.Editor editor, boolean commit) {
        // apply() updates the in-memory values at once and writes to disk in the background.
        editor.apply();

        //Enables backups of preferences after every save
        backupManager.dataChanged();

    }
}
