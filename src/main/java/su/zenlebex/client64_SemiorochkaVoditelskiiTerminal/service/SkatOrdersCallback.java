/*
 * Binder interface that delivers lists of assigned orders and free orders to a listener in the
 * same process. Orders have two separate calls, one for loading and one for updating, while free
 * orders have a single loaded call. Its Stub registers itself under its descriptor, so asInterface
 * hands back that same object.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.FreeOrder;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;

/** Списки заказов: закреплённые (предварительные) и свободные (регистрируется через registerOrdersListener). */
public interface SkatOrdersCallback extends IInterface {
    /**
     * The whole list is passed in one call instead of order by order.
     */
    void onOrdersLoaded(List<Order> orders) throws RemoteException;

    void onOrdersUpdated(List<Order> orders) throws RemoteException;

    void onFreeOrdersLoaded(List<FreeOrder> freeOrders) throws RemoteException;

    public static abstract class Stub extends Binder implements SkatOrdersCallback {
        private static final String DESCRIPTOR = "su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatOrdersCallback";

        /**
         * Registers this object under DESCRIPTOR so that queryLocalInterface can return it.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder; otherwise returns the local listener object itself.
         */
        public static SkatOrdersCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface != null && (localInterface instanceof SkatOrdersCallback)) {
                return (SkatOrdersCallback) localInterface;
            }
            // callbacks are passed inside the process only
            return null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
