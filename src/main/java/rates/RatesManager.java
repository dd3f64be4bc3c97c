/*
 * Asks an already running SkatService to reload its settings, through a one-shot binding.
 */
package rates;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import app.support.AppLog;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService2;

/**
 * Перечитывание тарифов работающим сервисом после смены настроек
 */
public class RatesManager {

    public static void updateRates(Context context) {
        // The application context keeps the binding independent of the caller's activity, and the
        // same context is used to unbind.
        final Context appContext = context.getApplicationContext();
        // без BIND_AUTO_CREATE: не запущенный сервис загрузит тарифы сам при старте
        appContext.bindService(new Intent(appContext, SkatService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                try {
                    // Runs one call only: the connection unbinds itself right afterwards, even
                    // when the call throws RemoteException and the error is only logged.
                    SkatService2.Stub.asInterface(binder).reloadSettings();
                } catch (RemoteException e) {
                    AppLog.logThrowable("RatesManager", e);
                }
                appContext.unbindService(this);
            }

            // Left empty because the binding lasts only for the one call above.
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
    }
}
