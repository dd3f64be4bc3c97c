/*
 * Defines the Binder contract for chat updates: a status string for a channel, a changed
 * ChatChannel, or a changed ChatMessage. ChatCallbackStub receives: onTransact checks the
 * interface token, rebuilds the arguments from the Parcel, calls the subclass's method and writes
 * a success marker into the reply. ChatCallbackProxy sends: it writes the token and arguments,
 * calls transact on the remote binder and rethrows any reported exception, handing the call to
 * sDefaultImpl when the receiver does not handle the code. Proxy and stub must write and read the
 * same fields in the same order under the same codes.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatChannel;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatMessage;

public interface ChatCallback extends IInterface {
    void onStatusChanged(String channelId, String status) throws RemoteException;
    void onChannelChanged(ChatChannel channel) throws RemoteException;
    void onMessageChanged(ChatMessage message) throws RemoteException;


    abstract class ChatCallbackStub extends Binder implements ChatCallback {
        /**
         * The proxy writes this token first, and the stub's enforceInterface rejects any Parcel
         * carrying a different one, so both ends must share it exactly.
         */
        private static final String DESCRIPTOR = "su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatChatCallback";
        /**
         * The numbering runs channel, message, status rather than following the interface's
         * declaration order; only the mapping matters, and both ends use these same constants.
         */
        static final int TRANSACTION_onChannelChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onMessageChanged = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onStatusChanged = (IBinder.FIRST_CALL_TRANSACTION + 2);

        public ChatCallbackStub() {
            // Lets queryLocalInterface on this binder return this object, which asInterface relies
            // on for calls within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onChannelChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    // Starts as null so a 0 presence flag from the proxy delivers null to
                    // onChannelChanged.
                    ChatChannel _arg0 = null;
                    if (data.readInt() != 0) {
                        _arg0 = ChatChannel.CREATOR.createFromParcel(data);
                    }
                    this.onChannelChanged(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onMessageChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    ChatMessage _arg0 = null;
                    if (data.readInt() != 0) {
                        _arg0 = ChatMessage.CREATOR.createFromParcel(data);
                    }
                    this.onMessageChanged(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onStatusChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    // The two strings are read in the order the proxy wrote them, channelId then
                    // status; changing the order on one side only swaps the arguments.
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    this.onStatusChanged(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled by the switch go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        public static ChatCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Returns the stub itself when the binder is local, so no Parcel is built; otherwise
            // every call goes through a proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ChatCallback))) {
                return ((ChatCallback) iin);
            }
            return new ChatCallbackProxy(obj);
        }

        public static ChatCallback getDefaultImpl() {
            return ChatCallbackProxy.sDefaultImpl;
        }

        private static class ChatCallbackProxy implements ChatCallback {
            private IBinder remote;

            ChatCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onStatusChanged(String channelId, String status) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(channelId);
                    _data.writeString(status);
                    // Flags 0 makes this a blocking two-way call that waits for the receiver's
                    // reply.
                    boolean _status = remote.transact(ChatCallbackStub.TRANSACTION_onStatusChanged, _data, _reply, 0);
                    // A false result means the receiver did not handle the code; the call then
                    // runs on the default implementation if one is set, and the reply is not read.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onStatusChanged(channelId, status);
                        return;
                    }
                    // Throws the exception the receiver wrote into the reply, if any.
                    _reply.readException();
                } finally {
                    // Recycled in finally so the pooled Parcels are returned even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onChannelChanged(ChatChannel channel) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes 1 and then the channel body, or only 0 for null, matching the flag
                    // check in onTransact.
                    if ((channel != null)) {
                        _data.writeInt(1);
                        channel.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = remote.transact(ChatCallbackStub.TRANSACTION_onChannelChanged, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onChannelChanged(channel);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onMessageChanged(ChatMessage message) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same presence flag scheme as onChannelChanged: 1 followed by the message, or
                    // 0 alone.
                    if ((message != null)) {
                        _data.writeInt(1);
                        message.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = remote.transact(ChatCallbackStub.TRANSACTION_onMessageChanged, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onMessageChanged(message);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Static and shared by all proxies; while it is null the fallback in each method is
             * skipped.
             */
            public static ChatCallback sDefaultImpl;
        }
    }
}
