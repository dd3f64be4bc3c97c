/*
 * Holds what a server connection shares with this package's reader and writer threads: the
 * settings, the socket reader and writer, and listener lists for server commands and connection
 * events. A lost connection is reported at most once per socket. connectionStarted rearms the
 * flag, connectionLost closes the streams and tells the event listeners, and close marks the
 * connection as finished so that later losses are ignored.
 */
package app.skat.connection;

import android.os.RemoteException;

import app.support.AppLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.SkatCommand;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatCommandReceiver;

//* база соединения: настройки, потоки сокета, слушатели команд и событий
public abstract class BaseConnection {

    /**
     * Static, so one list is shared by every connection. The copy-on-write list allows changes
     * while it is being iterated.
     */
    private static final Collection<ConnectionListener> connections = new CopyOnWriteArrayList<>();

    protected final ConnectionSettings settings;

    /**
     * Package-private so the reader and writer threads of this package can use them directly.
     */
    BufferedReader reader;
    BufferedWriter writer;

    /**
     * Copy-on-write lists let listeners be added or removed from any thread, even while an event
     * is being delivered, because each loop iterates over a snapshot.
     */
    private final Collection<SkatCommandReceiver> commandListeners = new CopyOnWriteArrayList<>();
    private final Collection<ConnectionEventListener> eventListeners = new CopyOnWriteArrayList<>();

    private volatile boolean closed = false;
    //* обрыв текущего сокета уже передан слушателям
    private final AtomicBoolean lost = new AtomicBoolean(false);

    protected BaseConnection(ConnectionSettings settings) {
        this.settings = settings;
    }

    public static Collection<ConnectionListener> getConnections() {
        return connections;
    }

    public abstract boolean isActive();

    public abstract void disconnect();

    //* закрыть сокет и потоки, оставив reader и writer для переподключения
    protected abstract void closeStreams();

    public boolean isClosed() {
        return closed;
    }

    //* окончательное закрытие соединения
    public void close() {
        // The flag is set before disconnect, so a read or write failure caused by the disconnect
        // is ignored by connectionLost.
        closed = true;
        disconnect();
        for (ConnectionEventListener listener : eventListeners) {
            listener.onDisconnected();
        }
    }

    public void addCommandListener(SkatCommandReceiver receiver) {
        commandListeners.add(receiver);
    }

    public void removeCommandListener(SkatCommandReceiver receiver) {
        commandListeners.remove(receiver);
    }

    public void addEventListener(ConnectionEventListener listener) {
        eventListeners.add(listener);
    }

    public void removeEventListener(ConnectionEventListener listener) {
        eventListeners.remove(listener);
    }

    protected Collection<ConnectionEventListener> getEventListeners() {
        return eventListeners;
    }

    //* передать команду сервера всем получателям
    void dispatchCommand(SkatCommand cmd) {
        for (SkatCommandReceiver receiver : commandListeners) {
            try {
                // A receiver that fails is logged, and the rest still receive the command.
                receiver.receive(cmd);
            } catch (RemoteException e) {
                AppLog.logThrowable("skat", e);
            }
        }
    }

    //* новый сокет запущен
    void connectionStarted() {
        lost.set(false);
    }

    //* связь оборвалась (ошибка чтения или записи): закрыть сокет и сообщить слушателям один раз;
    //* writer остается, и запросы без связи заканчиваются своим таймаутом
    void connectionLost(Exception e) {
        // compareAndSet lets only the first of several threads that hit an error report it; the
        // others return at once.
        if (closed || !lost.compareAndSet(false, true)) {
            return;
        }
        AppLog.logWarning("skat", "connection lost: " + e);
        synchronized (this) {
            closeStreams();
        }
        for (ConnectionEventListener listener : eventListeners) {
            listener.onError(e);
        }
    }

    void notifyReconnected() {
        for (ConnectionEventListener listener : eventListeners) {
            listener.onReconnected();
        }
    }
}
