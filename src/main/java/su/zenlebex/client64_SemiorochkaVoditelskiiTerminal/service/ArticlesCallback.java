/*
 * Defines the Binder contract through which a remote side hands article data back, either as a
 * whole list through onArticles or one at a time through onArticle. ArticlesCallbackStub is the
 * receiving end: a subclass implements both methods, and onTransact unpacks each incoming Parcel
 * and calls them. ArticlesCallbackProxy is the sending end: it packs the arguments, calls transact
 * on the wrapped IBinder, then rethrows any exception the receiver reported. Both ends must agree
 * on DESCRIPTOR, the transaction codes and the order in which values are written, or calls fail
 * the interface check or read the wrong data.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Article;

public interface ArticlesCallback extends IInterface {
    void onArticles(List<Article> articles) throws RemoteException;
    void onArticle(Article article) throws RemoteException;


    abstract class ArticlesCallbackStub extends Binder implements ArticlesCallback {
        /**
         * The proxy writes this token first into every outgoing Parcel, and enforceInterface in
         * the stub checks it, so both sides need the identical string; INTERFACE_TRANSACTION
         * replies with it.
         */
        private static final String DESCRIPTOR = "su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatArticlesCallback";
        /**
         * Codes start at FIRST_CALL_TRANSACTION so they stay clear of the codes Binder reserves
         * for itself; sender and receiver must map the same numbers to the same methods.
         */
        static final int TRANSACTION_onArticles = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onArticle = (IBinder.FIRST_CALL_TRANSACTION + 1);
        public ArticlesCallbackStub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, so
            // callers in the same process get the object itself instead of a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ArticlesCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A non-null result means the binder lives in this process, so calls go straight to
            // the implementation with no marshalling; otherwise a proxy wraps the remote binder.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ArticlesCallback))) {
                return ((ArticlesCallback) iin);
            }
            return new ArticlesCallbackProxy(obj);
        }

        public static ArticlesCallback getDefaultImpl() {
            return ArticlesCallbackProxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_onArticles: {
                    // Throws SecurityException when the caller's token differs from DESCRIPTOR,
                    // before any argument is read.
                    data.enforceInterface(descriptor);
                    java.util.List<su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Article> articles;
                    // Reads the list in the layout writeTypedList produced on the proxy side; a
                    // null list written there comes back as null.
                    articles = data.createTypedArrayList(su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Article.CREATOR);
                    this.onArticles(articles);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onArticle: {
                    data.enforceInterface(descriptor);
                    su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Article article;
                    // The leading int is a presence flag: 0 delivers a null article, any other
                    // value means an Article body follows.
                    if ((0 != data.readInt())) {
                        article = su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Article.CREATOR.createFromParcel(data);
                    } else {
                        article = null;
                    }
                    this.onArticle(article);
                    // Marks the reply as successful so the proxy's readException returns normally.
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Codes not listed above go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class ArticlesCallbackProxy implements ArticlesCallback {
            private IBinder remote;

            ArticlesCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onArticles(java.util.List<su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Article> articles) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeTypedList(articles);
                    // Flags 0 makes this a two-way call that blocks until the receiver's
                    // onTransact has finished.
                    boolean _status = remote.transact(ArticlesCallbackStub.TRANSACTION_onArticles, _data, _reply, 0);
                    // A false result means the receiver did not handle the code; the call is then
                    // handed to the default implementation if one is set, and the reply is not
                    // read.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onArticles(articles);
                        return;
                    }
                    // Rethrows an exception the receiver wrote into the reply, or returns if it
                    // wrote writeNoException.
                    _reply.readException();
                } finally {
                    // Both Parcels go back to the pool on every exit, including the early return
                    // and any exception.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onArticle(Article article) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the 1 or 0 presence flag the stub reads before deciding whether to
                    // build an Article.
                    if ((article != null)) {
                        _data.writeInt(1);
                        article.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = remote.transact(ArticlesCallbackStub.TRANSACTION_onArticle, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onArticle(article);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Shared by every proxy of this interface; while it is null the fallback above is
             * skipped.
             */
            public static ArticlesCallback sDefaultImpl;
        }
    }
}
