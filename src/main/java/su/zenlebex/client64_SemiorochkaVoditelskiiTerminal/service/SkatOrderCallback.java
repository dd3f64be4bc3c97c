/*
 * Binder interface that reports a single order's updated data, and a change from one order id to
 * another, to a listener in the same process. Its Stub registers itself under its descriptor, so
 * asInterface hands back that same object.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;

/** Изменения заказа: данные заказа и смена его номера (регистрируется через registerChatListener). */
public interface SkatOrderCallback extends IInterface {
    void onOrderUpdated(Order order) throws RemoteException;

    /**
     * Carries both the previous and the new id, so a listener can find its record under the old id
     * and move it to the new one.
     */
    void onOrderStatus(int oldId, int newId) throws RemoteException;

    public static abstract class Stub extends Binder implements SkatOrderCallback {
        private static final String DESCRIPTOR = "su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatOrderCallback";

        /**
         * Registers this object under DESCRIPTOR, which is how queryLocalInterface finds it.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder; otherwise returns the listener object itself when it
         * belongs to this process.
         */
        public static SkatOrderCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface != null && (localInterface instanceof SkatOrderCallback)) {
                return (SkatOrderCallback) localInterface;
            }
            // callbacks are passed inside the process only
            return null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
