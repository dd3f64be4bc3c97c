/*
 * Binder interface for passing server commands to a listener inside the same process.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.SkatCommand;

/** Команды сервера, переданные клиентам сервиса (регистрируется через registerOrderListener). */
public interface SkatCommandCallback extends IInterface {
    /**
     * May throw RemoteException, as all binder calls do, so callers must handle it.
     */
    void onCommand(SkatCommand command) throws RemoteException;

    public static abstract class Stub extends Binder implements SkatCommandCallback {
        private static final String DESCRIPTOR = "su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatCommandCallback";

        /**
         * Registers this object under DESCRIPTOR, so that queryLocalInterface on its binder
         * returns it.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. For a binder from this process, it returns the same
         * listener object, with no proxy in between.
         */
        public static SkatCommandCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface != null && (localInterface instanceof SkatCommandCallback)) {
                return (SkatCommandCallback) localInterface;
            }
            // callbacks are passed inside the process only
            return null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
