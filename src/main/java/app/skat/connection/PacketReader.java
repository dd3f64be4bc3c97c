/*
 * Reads lines from the connection's reader on a daemon thread and marks each one as server
 * activity for the writer. Non-empty lines are parsed into SkatCommand objects and handed to a
 * single-thread executor that passes them on in arrival order. A closed stream or read error is
 * reported as a lost connection unless stop was called or the thread has been replaced. A Java
 * thread runs only once, so initThreads must create new ones before each start after a stop.
 */
package app.skat.connection;

import app.support.AppLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.SkatCommand;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.connection.SkatException;

//* поток чтения строк сервера: "$NAME;p1;p2" и ответы "$;<id>;<NAME>;<errorClass>;<data>"
class PacketReader {

    private final SkatConnection connection;

    private Thread readerThread;
    //* команды передаются получателям по порядку в отдельном потоке
    private ExecutorService dispatcher;
    private volatile boolean done = false;

    PacketReader(SkatConnection connection) {
        this.connection = connection;
        initThreads();
    }

    void initThreads() {
        readerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                readPackets(Thread.currentThread());
            }
        }, "skat-reader");
        readerThread.setDaemon(true);
        // A single worker keeps commands in arrival order and keeps slow receivers from blocking
        // the reading loop.
        dispatcher = Executors.newSingleThreadExecutor();
    }

    void start() throws SkatException {
        if (connection.reader == null) {
            // start requires the socket reader to be set. It also rearms the connection's lost
            // flag before reading begins.
            throw new SkatException("Reader is not ready");
        }
        done = false;
        connection.connectionStarted();
        readerThread.start();
    }

    //* сессия (вновь) установлена
    void notifyConnected() {
        connection.notifyReconnected();
    }

    void stop() {
        done = true;
        // Interrupting does not end a blocking readLine; the done flag makes the thread quit when
        // the next line arrives or the stream closes.
        readerThread.interrupt();
        dispatcher.shutdown();
    }

    void reset() {
    }

    private void readPackets(Thread self) {
        BufferedReader in = connection.reader;
        try {
            String line;
            while ((line = in.readLine()) != null) {
                // After initThreads replaces readerThread, the old thread no longer matches and
                // returns without dispatching or reporting.
                if (done || self != readerThread) {
                    return;
                }
                PacketWriter writer = connection.packetWriter;
                // Every line, even an empty one, counts as data from the server for the keep-alive
                // check.
                if (writer != null) {
                    writer.onPong();
                }
                if (line.isEmpty()) {
                    continue;
                }
                AppLog.logDebug("skat", "<- " + line);
                final SkatCommand cmd = parse(line);
                dispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        connection.dispatchCommand(cmd);
                    }
                });
            }
            if (!done && self == readerThread) {
                connection.connectionLost(new IOException("Connection closed by server"));
            }
        } catch (IOException e) {
            if (!done && self == readerThread) {
                connection.connectionLost(e);
            }
        } catch (RejectedExecutionException e) {
            //* соединение закрыто (stop), пока строка читалась
        }
    }

    static SkatCommand parse(String line) {
        String text = line.startsWith("$") ? line.substring(1) : line;
        if (text.startsWith(";")) {
            //* ответ на запрос: данные могут содержать ";"
            String[] parts = Arrays.copyOf(text.split(";", 5), 5);
            for (int i = 1; i < parts.length; i++) {
                if (parts[i] == null) parts[i] = "";
            }
            return new SkatCommand(Arrays.copyOfRange(parts, 1, 5));
        }
        // Limit -1 keeps trailing empty arguments, e.g. "$ORDER;5;" gives name ORDER and arguments
        // "5" and "".
        String[] parts = text.split(";", -1);
        return new SkatCommand(parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }
}
