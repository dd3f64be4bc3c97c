/*
 * Defines a one-method binder callback that delivers an int id together with a list of strings,
 * with a Stub that receives the call and a Proxy that sends it. Stub.asInterface returns the local
 * Stub in the same process and otherwise wraps the binder in a Proxy. The Proxy's
 * onRegionCarsLoaded writes the DESCRIPTOR token, the id and the list, then transacts.
 * Stub.onTransact checks the token and reads the values back in that order.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Любой клиент может использовать этот интерфейс,
 * чтобы зарегистрировать обратный вызов для получения
 * сообщений из сервисной службы Skat.
 */
public interface RegionCarsCallback extends IInterface {

    /**
     * Этот метод будет вызываться когда приходит список транспорта региона.
     */
    void onRegionCarsLoaded(int id, List<String> cars) throws RemoteException;

    // -------------------------------------------------------------------

    /**
     * Локальный класс-обертка для нашего Binder отправляемого назад
     * (получить с помощью {@see #asInterface}).
     */
    abstract class Stub extends Binder implements RegionCarsCallback {

        /**
         * Token both processes must share; enforceInterface throws when an incoming request
         * carries a different one.
         */
        private static final String DESCRIPTOR = "su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatRegionCarsCallback";

        public Stub() {
            // Lets asInterface on this binder, within the same process, find the object itself
            // instead of building a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Приведение аргумента Binder к RegionCarsCallback интерфейсу
         */
        public static RegionCarsCallback asInterface(IBinder obj) {
            if (obj == null) return null;

            // Found only for a Stub in this process registered under DESCRIPTOR; otherwise the
            // binder is remote and needs a Proxy.
            IInterface b = obj.queryLocalInterface(DESCRIPTOR);
            if (b != null && b instanceof RegionCarsCallback)
                return ((RegionCarsCallback) b);

            return new RegionCarsCallback.Stub.Proxy(obj);
        }

        /**
         * Используется реализацией интерфейса
         */
        public static RegionCarsCallback getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        @Override
        public boolean onTransact(final int code, Parcel data, Parcel reply, final int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onRegionCarsLoaded: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    // Rebuilds the list from a count followed by each string, the layout
                    // writeStringList produces; a null list sent by the Proxy arrives as null.
                    List<String> arg1 = data.createStringArrayList();
                    this.onRegionCarsLoaded(arg0, arg1);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Other codes get Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements RegionCarsCallback {

            private IBinder remote;

            /**
             * Default implementation used when the remote call is not handled.
             */
            public static RegionCarsCallback defaultImpl;

            Proxy(IBinder obj) {
                remote = obj;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onRegionCarsLoaded(int id, List<String> cars) throws RemoteException {
                // Parcels are pooled and recycled in finally on every path, including exceptions.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(id);
                    _data.writeStringList(cars);
                    // Synchronous: blocks until the receiver's onRegionCarsLoaded returns. A false
                    // result means the code was not handled, and the call goes to defaultImpl when
                    // one is set.
                    boolean _status = remote.transact(TRANSACTION_onRegionCarsLoaded, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onRegionCarsLoaded(id, cars);
                        return;
                    }
                    // Rethrows any exception the receiver recorded in the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * The only code, FIRST_CALL_TRANSACTION (1); it must equal the value the other process
         * uses.
         */
        static final int TRANSACTION_onRegionCarsLoaded = (FIRST_CALL_TRANSACTION);

    }

}
