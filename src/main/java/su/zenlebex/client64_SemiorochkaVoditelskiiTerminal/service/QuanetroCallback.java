/*
 * Defines a four-method callback contract that is carried between processes over Android Binder.
 * The calling side holds a Proxy that writes each call's arguments into a Parcel and sends it
 * under a numeric transaction code. The receiving side extends Stub: its onTransact checks the
 * descriptor, reads the arguments back and calls the matching abstract method, which a concrete
 * subclass implements. Both sides must agree on the descriptor string and the codes, and must
 * write and read fields in the same order.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Rate;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.QuanetroData;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.rentanex.RentanexResult;

public interface QuanetroCallback extends IInterface {
    void onOrderSelected(Order order) throws RemoteException;

    void onRateApplied(int index, Rate rate) throws RemoteException;

    void onQuanetroDataUpdated(int index, QuanetroData quanetroData) throws RemoteException;

    void onTripFinished(Order order, RentanexResult rentanexResult) throws RemoteException;

    /**
     * Base class for the receiving side. A concrete subclass supplies the four methods, and Binder
     * routes each incoming transaction to them through onTransact.
     */
    public static abstract class Stub extends Binder implements QuanetroCallback {
        /**
         * The codes do not follow declaration order, for example onOrderSelected travels as 3 and
         * onTripFinished as 4. Each code must match between the Proxy call and the onTransact
         * case, so changing one means editing both.
         */
        static final int TRANSACTION_onOrderSelected = 3;
        static final int TRANSACTION_onRateApplied = 1;
        static final int TRANSACTION_onQuanetroDataUpdated = 2;
        static final int TRANSACTION_onTripFinished = 4;

        /**
         * Returns null for a null binder. If the binder belongs to this process, it returns the
         * local Stub itself, so calls skip Parcel marshalling. Otherwise it wraps the remote
         * binder in a new Proxy.
         */
        public static QuanetroCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatQuanetroCallback");
            if (localInterface != null && (localInterface instanceof QuanetroCallback)) {
                return (QuanetroCallback) localInterface;
            }
            return new Proxy(binder);
        }

        /**
         * Handles the descriptor query first, then code 4, then codes 1 to 3 in the switch. Any
         * other code is left to Binder's default handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != IBinder.INTERFACE_TRANSACTION) {
                if (code != TRANSACTION_onTripFinished) {
                    switch (code) {
                        case TRANSACTION_onRateApplied /* 1 */:
                            // enforceInterface checks the descriptor token that the Proxy wrote
                            // first and throws SecurityException if the token differs.
                            data.enforceInterface("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatQuanetroCallback");
                            // Java evaluates arguments left to right, so the index is read before
                            // the presence marker and the Rate, matching the Proxy's write order.
                            // A marker of 0 gives a null Rate and no Rate body is read.
                            onRateApplied(data.readInt(), data.readInt() != 0 ? Rate.CREATOR.createFromParcel(data) : null);
                            // Writes an empty success header, so the caller's readException finds
                            // no exception.
                            reply.writeNoException();
                            return true;
                        case TRANSACTION_onQuanetroDataUpdated /* 2 */:
                            data.enforceInterface("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatQuanetroCallback");
                            onQuanetroDataUpdated(data.readInt(), data.readInt() != 0 ? QuanetroData.CREATOR.createFromParcel(data) : null);
                            reply.writeNoException();
                            return true;
                        case TRANSACTION_onOrderSelected /* 3 */:
                            data.enforceInterface("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatQuanetroCallback");
                            onOrderSelected(data.readInt() != 0 ? Order.CREATOR.createFromParcel(data) : null);
                            reply.writeNoException();
                            return true;
                        default:
                            return super.onTransact(code, data, reply, flags);
                    }
                } else {
                    data.enforceInterface("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatQuanetroCallback");
                    // Each optional object carries its own presence marker. Order's marker and
                    // body are consumed before RentanexResult's, in the order the Proxy wrote
                    // them.
                    onTripFinished(data.readInt() != 0 ? Order.CREATOR.createFromParcel(data) : null, data.readInt() != 0 ? RentanexResult.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                }
            } else {
                // Answers the interface-descriptor query so a peer can learn which contract this
                // binder implements; no token check is done here.
                reply.writeString("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatQuanetroCallback");
                return true;
            }
        }

        private static class Proxy implements QuanetroCallback {
            // Used instead of the remote side when a transaction is not handled there
            public static QuanetroCallback sDefaultImpl;
            /**
             * Binder of the remote Stub; every call below is transacted through it.
             */
            private IBinder mRemote;

            Proxy(IBinder binder) {
                this.mRemote = binder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void onRateApplied(int index, Rate rate) throws RemoteException {
                // Both Parcels come from a pool and are returned in the finally block, even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatQuanetroCallback");
                    data.writeInt(index);
                    if (rate != null) {
                        // Writes 1 as the presence marker before the Rate body. The constant is
                        // used only because its value is 1, and the receiver treats any non-zero
                        // int as present.
                        data.writeInt(Stub.TRANSACTION_onRateApplied);
                        rate.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 makes a blocking call that waits for the reply. readException
                    // rethrows an exception written by the remote side. The fallback runs only
                    // when transact returns false and a fallback is set, and in that case the
                    // reply is never read.
                    if (this.mRemote.transact(Stub.TRANSACTION_onRateApplied, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().onRateApplied(index, rate);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onQuanetroDataUpdated(int index, QuanetroData quanetroData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatQuanetroCallback");
                    data.writeInt(index);
                    if (quanetroData != null) {
                        // Again the value 1 marks a non-null QuanetroData, written after the index
                        // so that the receiver reads index, marker and body in that order.
                        data.writeInt(Stub.TRANSACTION_onRateApplied);
                        quanetroData.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (this.mRemote.transact(Stub.TRANSACTION_onQuanetroDataUpdated, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().onQuanetroDataUpdated(index, quanetroData);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onOrderSelected(Order order) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatQuanetroCallback");
                    if (order != null) {
                        data.writeInt(Stub.TRANSACTION_onRateApplied);
                        order.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (this.mRemote.transact(Stub.TRANSACTION_onOrderSelected, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().onOrderSelected(order);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onTripFinished(Order order, RentanexResult rentanexResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatQuanetroCallback");
                    if (order != null) {
                        // Each object gets its own marker, Order first and then RentanexResult.
                        // For example, a null Order with a non-null result writes 0, then 1, then
                        // the result body.
                        data.writeInt(Stub.TRANSACTION_onRateApplied);
                        order.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (rentanexResult != null) {
                        data.writeInt(Stub.TRANSACTION_onRateApplied);
                        rentanexResult.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (this.mRemote.transact(Stub.TRANSACTION_onTripFinished, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().onTripFinished(order, rentanexResult);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            // Registers this object under the descriptor so that asInterface in the same process
            // finds it through queryLocalInterface.
            attachInterface(this, "su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatQuanetroCallback");
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Returns the fallback held in Proxy.sDefaultImpl, which is null until some code assigns
         * that public field.
         */
        public static QuanetroCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}
