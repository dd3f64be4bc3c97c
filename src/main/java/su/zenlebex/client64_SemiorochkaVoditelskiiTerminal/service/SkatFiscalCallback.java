/*
 * Binder interface that notifies a listener in the same process about the receipt of an order. It
 * reports when printing is requested, when a check has been registered with a JSON result, and
 * when registration has failed with an error. The last two also carry the print data.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Фискализация чека заказа (регистрируется через registerChannelListener). */
public interface SkatFiscalCallback extends IInterface {
    void onPrintRequested(int orderId) throws RemoteException;

    /**
     * orderId names the order; json and printCheckData are passed on as the caller supplies them.
     */
    void onCheckRegistered(int orderId, String json, String printCheckData) throws RemoteException;

    void onCheckRegisterFailed(int orderId, String error, String printCheckData) throws RemoteException;

    public static abstract class Stub extends Binder implements SkatFiscalCallback {
        private static final String DESCRIPTOR = "su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatFiscalCallback";

        /**
         * Registers this object under DESCRIPTOR so that asInterface can find it through
         * queryLocalInterface.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder; otherwise returns the listener object itself when it was
         * created in this process.
         */
        public static SkatFiscalCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface != null && (localInterface instanceof SkatFiscalCallback)) {
                return (SkatFiscalCallback) localInterface;
            }
            // callbacks are passed inside the process only
            return null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
