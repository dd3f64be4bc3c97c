/*
 * Defines a binder callback that a service uses to push promised-payment events to a client:
 * settings updates, failures, text messages and a snapshot of balance and limits. It also holds
 * the Stub and Proxy pair that carries those calls between processes. A receiver subclasses Stub
 * and implements the four methods. A sender gets the interface from Stub.asInterface, which
 * returns the receiver itself in the same process and a Proxy otherwise. Each Proxy method writes
 * the DESCRIPTOR token and its arguments into a Parcel and transacts under a fixed code, and
 * Stub.onTransact matches that code, checks the token, reads the arguments back in the same order
 * and invokes the implementation; both processes must agree on DESCRIPTOR, the four TRANSACTION_
 * codes and the field order of each call.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Любой клиент может использовать этот интерфейс,
 * чтобы зарегистрировать обратный вызов для получения
 * сообщений из сервисной службы Skat.
 */
public interface PromisedPaymentsCallback extends IInterface {

    /**
     * Этот метод будет вызываться при каждом изменении настроек обещанного платежа.
     */
    void onPaymentsUpdated() throws RemoteException;

    /**
     * Этот метод будет вызываться когда происходит ошибка выдачи обещанного платежа.
     */
    void onPaymentFailed(String message) throws RemoteException;

    /**
     * Этот метод будет вызываться когда приходят данные баланса и ограничений.
     */
    void onPaymentInfo(double balance, double min, boolean isActive,
                       boolean canBeActive, double max, boolean loaded, boolean usePromise) throws RemoteException;

    /**
     * Этот метод будет вызываться когда приходят служебные сообщения.
     */
    void onPaymentMessage(String text) throws RemoteException;

    // -------------------------------------------------------------------

    /**
     * Локальный класс-обертка для нашего Binder отправляемого назад
     * (получить с помощью {@see #asInterface}).
     */
    abstract class Stub extends Binder implements PromisedPaymentsCallback {

        /**
         * Interface token written first into every request and checked by enforceInterface on
         * receipt, which throws when the strings differ; sender and receiver must therefore use
         * the same value.
         */
        private static final String DESCRIPTOR = "su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatPromisedPaymentsCallback";

        public Stub() {
            // Registering this object under DESCRIPTOR makes queryLocalInterface on it return the
            // object itself, which is how asInterface skips the Proxy for a binder in the same
            // process.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the binder handed to the other process, whereas Proxy.asBinder
            // returns the remote handle it wraps.
            return this;
        }

        /**
         * Приведение аргумента Binder к PromisedPaymentsCallback интерфейсу
         */
        public static PromisedPaymentsCallback asInterface(IBinder obj) {
            // A null binder yields null rather than a Proxy around nothing.
            if (obj == null) return null;

            // Non-null only when obj is a Stub in this process registered under DESCRIPTOR; calls
            // then go straight to the implementation with no parceling.
            IInterface b = obj.queryLocalInterface(DESCRIPTOR);
            if (b != null && b instanceof PromisedPaymentsCallback)
                return ((PromisedPaymentsCallback) b);

            // Remote binder: every call on the result becomes a transact with parcelled arguments.
            return new PromisedPaymentsCallback.Stub.Proxy(obj);
        }

        /**
         * Используется реализацией интерфейса
         */
        public static PromisedPaymentsCallback getDefaultImpl() {
            // Static fallback that each Proxy method consults when transact returns false; it
            // stays null until something assigns Proxy.defaultImpl.
            return Proxy.defaultImpl;
        }

        /**
         * Runs on the receiving side for each incoming transaction; returning true tells the
         * binder the code was handled.
         */
        @Override
        public boolean onTransact(final int code, Parcel data, Parcel reply, final int flags) throws RemoteException {
            switch (code) {
                // Answers a request for the interface name with DESCRIPTOR.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onPaymentsUpdated: {
                    // Rejects, by throwing, any request whose leading token is not DESCRIPTOR,
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    this.onPaymentsUpdated();
                    // Marks the reply as successful so the sender's readException returns
                    // normally.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onPaymentFailed: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.onPaymentFailed(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onPaymentMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.onPaymentMessage(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onPaymentInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    // Fields are read strictly in write order: two doubles, two int-encoded
                    // booleans, a double, then two more booleans. For example, balance 150.0, min
                    // 10.0, isActive true, canBeActive false, max 500.0, loaded true and
                    // usePromise false travel as 150.0, 10.0, 1, 0, 500.0, 1, 0. Swapping two
                    // fields of the same type on one side only would silently mix up their values.
                    double arg0 = data.readDouble();
                    double arg1 = data.readDouble();
                    // Any non-zero int counts as true, though the Proxy only writes 1 or 0.
                    boolean arg2 = (0 != data.readInt());
                    boolean arg3 = (0 != data.readInt());
                    double arg4 = data.readDouble();
                    boolean arg5 = (0 != data.readInt());
                    boolean arg6 = (0 != data.readInt());
                    this.onPaymentInfo(arg0, arg1, arg2, arg3, arg4, arg5, arg6);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unknown codes fall to Binder.onTransact, which handles the platform's own
                    // codes and returns false for the rest, so the sender's transact returns
                    // false.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Sender-side object for a callback in another process: each method marshals its arguments
         * and blocks in transact until the receiver replies.
         */
        private static class Proxy implements PromisedPaymentsCallback {

            /**
             * Handle to the receiving Stub; asBinder returns it rather than the Proxy.
             */
            private IBinder remote;

            /**
             * Default implementation used when the remote call is not handled.
             */
            public static PromisedPaymentsCallback defaultImpl;

            Proxy(IBinder obj) {
                remote = obj;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onPaymentsUpdated() throws RemoteException {
                // Both parcels come from the platform pool and are returned in finally, even when
                // transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a two-way call: the thread waits until the receiver's
                    // onPaymentsUpdated has run and its reply has arrived.
                    boolean _status = remote.transact(TRANSACTION_onPaymentsUpdated, _data, _reply, 0);
                    // False means the receiver did not handle this code; the call then goes to the
                    // default implementation if one is set, and otherwise falls through to reading
                    // the reply.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onPaymentsUpdated();
                        return;
                    }
                    // Rethrows an exception the receiver recorded in the reply; after
                    // writeNoException it returns normally.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onPaymentFailed(String message) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(message);
                    boolean _status = remote.transact(TRANSACTION_onPaymentFailed, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onPaymentFailed(message);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onPaymentInfo(double balance, double min, boolean isActive,
                                      boolean canBeActive, double max, boolean loaded, boolean usePromise) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeDouble(balance);
                    _data.writeDouble(min);
                    // Booleans travel as 1 or 0 because onTransact reads them with readInt; these
                    // writes must stay in the same order as the reads there.
                    _data.writeInt(((isActive) ? (1) : (0)));
                    _data.writeInt(((canBeActive) ? (1) : (0)));
                    _data.writeDouble(max);
                    _data.writeInt(((loaded) ? (1) : (0)));
                    _data.writeInt(((usePromise) ? (1) : (0)));
                    boolean _status = remote.transact(TRANSACTION_onPaymentInfo, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onPaymentInfo(balance, min, isActive, canBeActive, max, loaded, usePromise);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onPaymentMessage(String message) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(message);
                    boolean _status = remote.transact(TRANSACTION_onPaymentMessage, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onPaymentMessage(message);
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
         * Codes start at FIRST_CALL_TRANSACTION, the lowest value free for user calls, which is 1;
         * onPaymentInfo is therefore 4. Renumbering on one side only sends calls to the wrong case
         * or to the default branch.
         */
        static final int TRANSACTION_onPaymentsUpdated = (FIRST_CALL_TRANSACTION);

        static final int TRANSACTION_onPaymentFailed = (FIRST_CALL_TRANSACTION + 1);

        static final int TRANSACTION_onPaymentMessage = (FIRST_CALL_TRANSACTION + 2);

        static final int TRANSACTION_onPaymentInfo = (FIRST_CALL_TRANSACTION + 3);

    }

}
