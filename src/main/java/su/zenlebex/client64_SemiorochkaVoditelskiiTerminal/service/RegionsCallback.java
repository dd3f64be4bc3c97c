/*
 * Defines a binder callback through which a service tells a client about region events: a full
 * list of Region objects, the clearing of that list, selection of a region, and changes to a
 * region's values, status, selection and car count. A receiver extends Stub. A sender gets the
 * interface from Stub.asInterface, which hands back the local Stub in the same process and a Proxy
 * for a remote binder. Each Proxy method writes the DESCRIPTOR token and its int or Region
 * arguments into a Parcel and transacts under a fixed code. Stub.onTransact dispatches on that
 * code, checks the token and reads the arguments back in write order; codes are matched by number
 * only, so both processes must use the same seven TRANSACTION_ values.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Region;

/**
 * Любой клиент может использовать этот интерфейс,
 * чтобы зарегистрировать обратный вызов для получения
 * сообщений из сервисной службы Skat.
 */
public interface RegionsCallback extends IInterface {

    /**
     * Этот метод будет вызываться при заполнении списка регионов.
     */
    void onRegionsLoaded(List<Region> regions) throws RemoteException;

    /**
     * Этот метод будет вызываться при очистке списка регионов.
     */
    void onRegionsCleared() throws RemoteException;

    /**
     * Этот метод будет вызываться при выборе активного региона.
     */
    void onRegionSelected(int id) throws RemoteException;

    /**
     * Этот метод будет вызываться при изменении региона.
     */
    void onRegionUpdated(int id, int index, int status) throws RemoteException;

    /**
     * Этот метод будет вызываться при изменении выбора региона.
     */
    void onRegionSelectionChanged(int id, int selected) throws RemoteException;

    /**
     * Этот метод будет вызываться при изменении общей информации региона.
     */
    void onRegionStatusChanged(int id, int status) throws RemoteException;

    /**
     * Этот метод будет вызываться при изменении количества машин в регионе.
     */
    void onCarsCountChanged(int id, int index) throws RemoteException;

    // -------------------------------------------------------------------

    /**
     * Локальный класс-обертка для нашего Binder отправляемого назад
     * (получить с помощью {@see #asInterface}).
     */
    abstract class Stub extends Binder implements RegionsCallback {

        /**
         * Token written at the head of every request and verified by enforceInterface; on a
         * mismatch the receiver throws instead of running the callback.
         */
        private static final String DESCRIPTOR = "su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatRegionsCallback";

        public Stub() {
            // Registers the object under DESCRIPTOR so that asInterface in the same process
            // returns it directly.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            // The stub is the binder handed out; Proxy.asBinder instead returns the remote handle.
            return this;
        }

        /**
         * Приведение аргумента Binder к RegionsCallback интерфейсу
         */
        public static RegionsCallback asInterface(IBinder obj) {
            // Null in, null out.
            if (obj == null) return null;

            // A local Stub is returned as is, so its methods run directly and Region lists are
            // passed without parceling.
            IInterface b = obj.queryLocalInterface(DESCRIPTOR);
            if (b != null && b instanceof RegionsCallback)
                return ((RegionsCallback) b);

            // Remote binder: wrap it so that calls are marshalled.
            return new RegionsCallback.Stub.Proxy(obj);
        }

        /**
         * Используется реализацией интерфейса
         */
        public static RegionsCallback getDefaultImpl() {
            // Fallback shared by every RegionsCallback Proxy and consulted only when transact
            // returns false.
            return Proxy.defaultImpl;
        }

        @Override
        public boolean onTransact(final int code, Parcel data, Parcel reply, final int flags) throws RemoteException {
            // The order of the cases does not matter because dispatch is by code value; only the
            // TRANSACTION_ numbers need to agree with the sender.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Replies to the interface-name query with DESCRIPTOR.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onRegionsLoaded: {
                    data.enforceInterface(DESCRIPTOR);
                    // Uses Region.CREATOR to rebuild each element written by writeTypedList, so
                    // Region's own write and read must match field for field.
                    List<Region> arg0 = data.createTypedArrayList(Region.CREATOR);
                    this.onRegionsLoaded(arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onRegionsCleared: {
                    // The token check comes first on every call, before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    this.onRegionsCleared();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onRegionSelected: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    this.onRegionSelected(arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onRegionUpdated: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read by position: the Proxy's id, isInList and order land in id, index and
                    // status here, so only the order of the three writes decides which value goes
                    // where.
                    int arg0 = data.readInt();
                    int arg1 = data.readInt();
                    int arg2 = data.readInt();
                    this.onRegionUpdated(arg0, arg1, arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onCarsCountChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    // The id, then the value the Proxy sent second, in write order.
                    int arg0 = data.readInt();
                    int arg1 = data.readInt();
                    this.onCarsCountChanged(arg0, arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onRegionStatusChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    int arg1 = data.readInt();
                    this.onRegionStatusChanged(arg0, arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onRegionSelectionChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    // The Proxy sends oldId and then newId; they arrive as id and selected.
                    int arg0 = data.readInt();
                    int arg1 = data.readInt();
                    this.onRegionSelectionChanged(arg0, arg1);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unrecognised codes go to Binder.onTransact, which returns false for codes
                    // that are not the platform's own, so the sender's transact returns false.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Sends each callback to a remote Stub and waits for its reply.
         */
        private static class Proxy implements RegionsCallback {

            /**
             * Binder of the receiving Stub; asBinder returns it rather than the Proxy.
             */
            private IBinder remote;

            /**
             * Default implementation used when the remote call is not handled.
             */
            public static RegionsCallback defaultImpl;

            Proxy(IBinder obj) {
                remote = obj;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onRegionsLoaded(List<Region> list) throws RemoteException {
                // Pooled parcels, returned in finally on every path.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the list size and then each Region through its own parcel writer; a
                    // null list is written as a marker that createTypedArrayList turns back into
                    // null.
                    _data.writeTypedList(list);
                    // Flags 0 waits for the receiver to finish onRegionsLoaded. A list too large
                    // for the binder transaction buffer makes transact throw.
                    boolean _status = remote.transact(TRANSACTION_onRegionsLoaded, _data, _reply, 0);
                    // If the receiver did not handle the code, the call goes to defaultImpl when
                    // one is set; otherwise the reply is read as usual.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onRegionsLoaded(list);
                        return;
                    }
                    // Rethrows an exception the receiver wrote into the reply, and returns
                    // normally after writeNoException.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onRegionsCleared() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Carries only the token, with no arguments.
                    boolean _status = remote.transact(TRANSACTION_onRegionsCleared, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onRegionsCleared();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onRegionSelected(int id) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(id);
                    boolean _status = remote.transact(TRANSACTION_onRegionSelected, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onRegionSelected(id);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onRegionUpdated(int id, int isInList, int order) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(id);
                    _data.writeInt(isInList);
                    _data.writeInt(order);
                    boolean _status = remote.transact(TRANSACTION_onRegionUpdated, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onRegionUpdated(id, isInList, order);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onCarsCountChanged(int id, int value) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(id);
                    _data.writeInt(value);
                    boolean _status = remote.transact(TRANSACTION_onCarsCountChanged, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onCarsCountChanged(id, value);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onRegionStatusChanged(int id, int status) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(id);
                    _data.writeInt(status);
                    // Same pattern as every other method: waits for the reply, and uses
                    // defaultImpl only when the code was not handled.
                    boolean _status = remote.transact(TRANSACTION_onRegionStatusChanged, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onRegionStatusChanged(id, status);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onRegionSelectionChanged(int oldId, int newId) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(oldId);
                    _data.writeInt(newId);
                    boolean _status = remote.transact(TRANSACTION_onRegionSelectionChanged, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onRegionSelectionChanged(oldId, newId);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Code values are onRegionsLoaded +0, onRegionSelected +1, onRegionUpdated +2,
         * onCarsCountChanged +3, onRegionStatusChanged +4, onRegionsCleared +5 and
         * onRegionSelectionChanged +6. With FIRST_CALL_TRANSACTION being 1, onRegionsCleared is 6.
         * The numbering does not follow declaration order, so a new method needs a code not
         * already taken, here +7 or above, because switch labels must be distinct.
         */
        static final int TRANSACTION_onRegionsLoaded = (FIRST_CALL_TRANSACTION);

        static final int TRANSACTION_onRegionsCleared = (FIRST_CALL_TRANSACTION + 5);

        static final int TRANSACTION_onRegionSelected = (FIRST_CALL_TRANSACTION + 1);

        static final int TRANSACTION_onRegionUpdated = (FIRST_CALL_TRANSACTION + 2);

        static final int TRANSACTION_onCarsCountChanged = (FIRST_CALL_TRANSACTION + 3);

        static final int TRANSACTION_onRegionStatusChanged = (FIRST_CALL_TRANSACTION + 4);

        static final int TRANSACTION_onRegionSelectionChanged = (FIRST_CALL_TRANSACTION + 6);

    }

}
