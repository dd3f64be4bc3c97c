/*
 * Handles a package broadcast and, only when its data names this app's own package, logs a warning
 * and clears everything held by the storage manager.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.database;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.support.AppLog;

import app.storage.StorageManager;

// clears the database after this application package has been updated
public class UpgradeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent data must be non-null, and its string must match exactly, e.g. "package:"
        // followed by this app's package name.
        if (intent.getData().toString().equals("package:" + context.getPackageName())) {
            AppLog.logWarning("skat", "Приложение обновилось. Очищаем базу");
            StorageManager.getInstance(context.getApplicationContext()).clearAll();
        }
    }
}
