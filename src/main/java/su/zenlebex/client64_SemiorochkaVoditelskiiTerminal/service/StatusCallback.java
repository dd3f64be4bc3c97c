/*
 * Defines a fourteen-method status callback that is sent between processes over Android Binder,
 * with each method on its own transaction code from 1 to 14. On the calling side, a Proxy writes
 * the arguments into a Parcel and makes a blocking transact call. On the receiving side, the Stub
 * checks the descriptor in onTransact, reads the arguments back in the same order and calls the
 * matching abstract method of a concrete subclass. An exception written by the remote side is
 * rethrown to the caller through readException.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;

public interface StatusCallback extends IInterface {
    void onAmountUpdated(String name, double amount, int count) throws RemoteException;

    void onFlagChanged(boolean flag, int first, int second) throws RemoteException;

    void onMessage(String message, int code) throws RemoteException;

    void onNotification(int type, int code, boolean flag, String text) throws RemoteException;

    void onOrderAccepted(Order order, long time) throws RemoteException;

    void onOrderCanceled() throws RemoteException;

    void onOrderStatusChanged(Order order, int status, long time) throws RemoteException;

    void onPaymentRecorded(String name, double amount, String details) throws RemoteException;

    void onStarted() throws RemoteException;

    void onStateChanged(int state) throws RemoteException;

    void onStopped() throws RemoteException;

    void onTariffUpdated(String name, double value) throws RemoteException;

    void onValueChanged(int value) throws RemoteException;

    void onWaitingChanged(int waiting) throws RemoteException;

    /**
     * Base class for the receiving side. A subclass implements all fourteen methods, and Binder
     * delivers each transaction to them through onTransact on a binder thread.
     */
    public static abstract class Stub extends Binder implements StatusCallback {
        /**
         * Named constants exist for nine of the codes. onFlagChanged, onValueChanged,
         * onNotification, onMessage and onAmountUpdated use the bare numbers 3, 4, 6, 7 and 13,
         * both in the Proxy and in onTransact, so renumbering one of them means editing two places
         * by hand.
         */
        static final int TRANSACTION_onOrderAccepted = 11;
        static final int TRANSACTION_onOrderCanceled = 9;
        static final int TRANSACTION_onOrderStatusChanged = 10;
        static final int TRANSACTION_onPaymentRecorded = 14;
        static final int TRANSACTION_onStarted = 1;
        static final int TRANSACTION_onStateChanged = 2;
        static final int TRANSACTION_onStopped = 8;
        static final int TRANSACTION_onTariffUpdated = 12;
        static final int TRANSACTION_onWaitingChanged = 5;

        /**
         * Returns null for a null binder, and the local Stub when the binder was created in this
         * process, so no marshalling happens. Any other binder is wrapped in a new Proxy.
         */
        public static StatusCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatStatusCallback");
            // The instanceof check guards against a local object registered under this descriptor
            // that does not implement StatusCallback.
            if (localInterface != null && (localInterface instanceof StatusCallback)) {
                return (StatusCallback) localInterface;
            }
            return new Proxy(binder);
        }

        /**
         * Routing order: the descriptor query first, then codes 11 and 14 ahead of the switch,
         * then 1 to 10 in the outer switch, then 12 and 13 in the nested switch under its default.
         * Any remaining code goes to Binder's default handling. Each handled case writes a
         * no-exception header and returns true.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != IBinder.INTERFACE_TRANSACTION) {
                if (code != TRANSACTION_onOrderAccepted) {
                    if (code != TRANSACTION_onPaymentRecorded) {
                        switch (code) {
                            case TRANSACTION_onStarted /* 1 */:
                                // enforceInterface compares the leading token with the descriptor
                                // and throws SecurityException on a mismatch, before any argument
                                // is read.
                                data.enforceInterface("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatStatusCallback");
                                onStarted();
                                reply.writeNoException();
                                return true;
                            case TRANSACTION_onStateChanged /* 2 */:
                                data.enforceInterface("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatStatusCallback");
                                // A single int follows the token, exactly as the Proxy wrote it.
                                onStateChanged(data.readInt());
                                reply.writeNoException();
                                return true;
                            case 3:
                                data.enforceInterface("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatStatusCallback");
                                // The boolean travels as an int, and any non-zero value reads as
                                // true. The two ints follow in write order; for example, the bytes
                                // for 1, 5, 7 call onFlagChanged(true, 5, 7).
                                onFlagChanged(data.readInt() != 0, data.readInt(), data.readInt());
                                reply.writeNoException();
                                return true;
                            case 4:
                                data.enforceInterface("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatStatusCallback");
                                onValueChanged(data.readInt());
                                reply.writeNoException();
                                return true;
                            case TRANSACTION_onWaitingChanged /* 5 */:
                                data.enforceInterface("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatStatusCallback");
                                onWaitingChanged(data.readInt());
                                reply.writeNoException();
                                return true;
                            case 6:
                                data.enforceInterface("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatStatusCallback");
                                // The read order is type, code, flag, text, matching the Proxy's
                                // writes. A null text written with writeString comes back as null.
                                onNotification(data.readInt(), data.readInt(), data.readInt() != 0, data.readString());
                                reply.writeNoException();
                                return true;
                            case 7:
                                data.enforceInterface("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatStatusCallback");
                                // The string is read before the int because the Proxy wrote the
                                // message first.
                                onMessage(data.readString(), data.readInt());
                                reply.writeNoException();
                                return true;
                            case TRANSACTION_onStopped /* 8 */:
                                data.enforceInterface("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatStatusCallback");
                                onStopped();
                                reply.writeNoException();
                                return true;
                            case TRANSACTION_onOrderCanceled /* 9 */:
                                data.enforceInterface("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatStatusCallback");
                                onOrderCanceled();
                                reply.writeNoException();
                                return true;
                            case TRANSACTION_onOrderStatusChanged /* 10 */:
                                data.enforceInterface("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatStatusCallback");
                                // The Order's presence marker and body come first, then the status
                                // and the time. If the marker is 0, no body was written, so the
                                // next int read is the status itself.
                                onOrderStatusChanged(data.readInt() != 0 ? Order.CREATOR.createFromParcel(data) : null, data.readInt(), data.readLong());
                                reply.writeNoException();
                                return true;
                            default:
                                // Codes 12 and 13 fall past the outer switch's default into this
                                // second switch. Any other unmatched code reaches super.onTransact
                                // here.
                                switch (code) {
                                    case TRANSACTION_onTariffUpdated /* 12 */:
                                        data.enforceInterface("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatStatusCallback");
                                        // A string followed by a double, the same order
                                        // onTariffUpdated writes them.
                                        onTariffUpdated(data.readString(), data.readDouble());
                                        reply.writeNoException();
                                        return true;
                                    case 13:
                                        data.enforceInterface("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatStatusCallback");
                                        // The string, the double and the int are read in write
                                        // order; reordering either side would misread the bytes.
                                        onAmountUpdated(data.readString(), data.readDouble(), data.readInt());
                                        reply.writeNoException();
                                        return true;
                                    default:
                                        return super.onTransact(code, data, reply, flags);
                                }
                        }
                    } else {
                        data.enforceInterface("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatStatusCallback");
                        // The two strings and the double are read as name, amount, details,
                        // matching the Proxy.
                        onPaymentRecorded(data.readString(), data.readDouble(), data.readString());
                        reply.writeNoException();
                        return true;
                    }
                } else {
                    data.enforceInterface("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatStatusCallback");
                    // A null Order still consumes its 0 marker, so the long time is read right
                    // after it.
                    onOrderAccepted(data.readInt() != 0 ? Order.CREATOR.createFromParcel(data) : null, data.readLong());
                    reply.writeNoException();
                    return true;
                }
            } else {
                // Answers the descriptor query without a token check, so a peer can learn which
                // contract this binder serves.
                reply.writeString("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatStatusCallback");
                return true;
            }
        }

        private static class Proxy implements StatusCallback {
            // Used instead of the remote side when a transaction is not handled there
            public static StatusCallback sDefaultImpl;
            /**
             * Remote binder that every call below is transacted through.
             */
            private IBinder mRemote;

            Proxy(IBinder binder) {
                this.mRemote = binder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void onStarted() throws RemoteException {
                // The Parcels are pooled objects. The finally block returns both to the pool
                // whether transact succeeds or throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatStatusCallback");
                    // onStarted sends only the descriptor token. If transact returns true or no
                    // fallback is set, readException runs and rethrows any exception the remote
                    // side wrote. Otherwise the fallback handles the call and the reply stays
                    // unread.
                    if (this.mRemote.transact(Stub.TRANSACTION_onStarted, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().onStarted();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onStateChanged(int state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatStatusCallback");
                    // The state int is the only payload after the token.
                    data.writeInt(state);
                    if (this.mRemote.transact(Stub.TRANSACTION_onStateChanged, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().onStateChanged(state);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onFlagChanged(boolean flag, int first, int second) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatStatusCallback");
                    // Booleans are written as ints: true becomes 1 and false becomes 0.
                    data.writeInt(flag ? 1 : 0);
                    data.writeInt(first);
                    data.writeInt(second);
                    // Code 3 has no named constant and must match the literal case 3 in
                    // onTransact.
                    if (this.mRemote.transact(3, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().onFlagChanged(flag, first, second);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onValueChanged(int value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatStatusCallback");
                    data.writeInt(value);
                    // Code 4 is likewise a literal, matched by case 4 in onTransact.
                    if (this.mRemote.transact(4, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().onValueChanged(value);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onWaitingChanged(int waiting) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatStatusCallback");
                    // The waiting int is the sole payload, read by case 5.
                    data.writeInt(waiting);
                    if (this.mRemote.transact(Stub.TRANSACTION_onWaitingChanged, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().onWaitingChanged(waiting);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onNotification(int type, int code, boolean flag, String text) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatStatusCallback");
                    data.writeInt(type);
                    data.writeInt(code);
                    data.writeInt(flag ? 1 : 0);
                    // writeString accepts null, and the receiver gets null back.
                    data.writeString(text);
                    // Literal code 6, matched by case 6 in onTransact.
                    if (this.mRemote.transact(6, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().onNotification(type, code, flag, text);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onMessage(String message, int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatStatusCallback");
                    // The message is written before the code, which is the order case 7 reads
                    // them.
                    data.writeString(message);
                    data.writeInt(code);
                    // Literal code 7.
                    if (this.mRemote.transact(7, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().onMessage(message, code);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onStopped() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatStatusCallback");
                    if (this.mRemote.transact(Stub.TRANSACTION_onStopped, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().onStopped();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onOrderAccepted(Order order, long time) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatStatusCallback");
                    if (order != null) {
                        // Writes 1 as the presence marker. TRANSACTION_onStarted serves only as
                        // the value 1, and the receiver accepts any non-zero marker.
                        data.writeInt(Stub.TRANSACTION_onStarted);
                        order.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The time is written after the Order, so the receiver reads it once the Order
                    // body has been consumed.
                    data.writeLong(time);
                    if (this.mRemote.transact(Stub.TRANSACTION_onOrderAccepted, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().onOrderAccepted(order, time);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onOrderStatusChanged(Order order, int status, long time) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatStatusCallback");
                    if (order != null) {
                        // The same marker scheme applies: 1 then the Order body, or 0 alone for
                        // null. For example, a null Order with status 2 writes 0, 2, then the
                        // time.
                        data.writeInt(Stub.TRANSACTION_onStarted);
                        order.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(status);
                    // Status precedes time, matching the readInt then readLong order in case 10.
                    data.writeLong(time);
                    if (this.mRemote.transact(Stub.TRANSACTION_onOrderStatusChanged, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().onOrderStatusChanged(order, status, time);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onOrderCanceled() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatStatusCallback");
                    // No payload beyond the token; case 9 reads nothing else.
                    if (this.mRemote.transact(Stub.TRANSACTION_onOrderCanceled, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().onOrderCanceled();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onTariffUpdated(String name, double value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatStatusCallback");
                    data.writeString(name);
                    // The double follows the name, matching the nested case 12.
                    data.writeDouble(value);
                    if (this.mRemote.transact(Stub.TRANSACTION_onTariffUpdated, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().onTariffUpdated(name, value);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onAmountUpdated(String name, double amount, int count) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatStatusCallback");
                    data.writeString(name);
                    // The name, amount and count order here is the order the nested case 13 reads
                    // them.
                    data.writeDouble(amount);
                    data.writeInt(count);
                    // Literal code 13 matches the literal case in the nested switch of onTransact.
                    if (this.mRemote.transact(13, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().onAmountUpdated(name, amount, count);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onPaymentRecorded(String name, double amount, String details) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatStatusCallback");
                    data.writeString(name);
                    data.writeDouble(amount);
                    data.writeString(details);
                    // Code 14 is one of the two codes onTransact checks before entering its
                    // switch.
                    if (this.mRemote.transact(Stub.TRANSACTION_onPaymentRecorded, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().onPaymentRecorded(name, amount, details);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            // Registers this object under the descriptor so that queryLocalInterface in
            // asInterface can return it directly within the same process.
            attachInterface(this, "su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatStatusCallback");
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Returns the fallback stored in Proxy.sDefaultImpl, which stays null until some code
         * assigns that public field.
         */
        public static StatusCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}
