/*
 * Queues outgoing lines and writes them, newline-terminated, to the connection's writer on a
 * daemon thread. A second daemon thread sends $PING when nothing has been written for the ping
 * interval, and reports a lost connection when the server stays silent too long. The reader calls
 * onPong for each incoming line. Both threads stop when done is set or when initThreads replaces
 * them. Threads run only once, so initThreads must be called again before start after a stop;
 * startKeepAlive is a separate call.
 */
package app.skat.connection;

import app.support.AppLog;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

//* очередь исходящих строк и поток записи в сокет; проверка связи ($PING)
class PacketWriter {

    //* интервал $PING, если сервер не прислал ping_timeout, с
    private static final int DEFAULT_PING_SECONDS = 60;

    private final SkatConnection connection;
    private final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

    private Thread writerThread;
    private Thread keepAliveThread;
    private volatile boolean done = false;
    /**
     * Millisecond times shared between threads: lastWrite by the writer and keep-alive threads,
     * lastReceived by the reader.
     */
    private volatile long lastWrite;
    private volatile long lastReceived;

    PacketWriter(SkatConnection connection) {
        this.connection = connection;
        initThreads();
    }

    void initThreads() {
        writerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                writePackets(Thread.currentThread());
            }
        }, "skat-writer");
        writerThread.setDaemon(true);

        keepAliveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                keepAlive(Thread.currentThread());
            }
        }, "skat-keepalive");
        keepAliveThread.setDaemon(true);
    }

    void start() {
        // Packets left in the queue are dropped, and both clocks start now so the keep-alive check
        // does not fire at once.
        queue.clear();
        done = false;
        lastWrite = lastReceived = System.currentTimeMillis();
        writerThread.start();
    }

    void startKeepAlive() {
        keepAliveThread.start();
    }

    //* с сервера что-то пришло
    void onPong() {
        lastReceived = System.currentTimeMillis();
    }

    //* готовая строка пакета ("$GPS;..."); без связи (done) пакет не отправляется
    void enqueue(String packet) {
        if (!done) {
            // The queue is unbounded, so add never blocks.
            queue.add(packet);
        }
    }

    //* "$" + команда + ";" + аргументы; ";" внутри аргумента передается как \u003B
    void sendCommand(String command, String[] args) {
        StringBuilder packet = new StringBuilder("$").append(command);
        for (String arg : args) {
            packet.append(';');
            if (arg != null) {
                packet.append(arg.replace(";", "\\u003B").replace('\r', ' ').replace('\n', ' '));
            }
        }
        enqueue(packet.toString());
    }

    void stop() {
        done = true;
        // Interrupting wakes the writer from take and the keep-alive thread from sleep.
        writerThread.interrupt();
        keepAliveThread.interrupt();
    }

    void reset() {
        queue.clear();
    }

    private void writePackets(Thread self) {
        BufferedWriter out = connection.writer;
        try {
            while (!done && self == writerThread) {
                // take blocks until a packet arrives; an interrupt ends the loop through
                // InterruptedException.
                String packet = queue.take();
                out.write(packet);
                out.write("\n");
                out.flush();
                lastWrite = System.currentTimeMillis();
                AppLog.logDebug("skat", "-> " + packet);
            }
        } catch (InterruptedException ignored) {
        } catch (IOException e) {
            if (!done && self == writerThread) {
                connection.connectionLost(e);
            }
        }
    }

    //* $PING после ping_timeout секунд без записи; если сервер прислал ping_timeout,
    //* то молчание сервера дольше 2 * ping_timeout + 10 с считается обрывом связи
    private void keepAlive(Thread self) {
        try {
            while (!done && self == keepAliveThread) {
                Thread.sleep(1000);
                int timeout = connection.settings.getPingTimeout();
                long now = System.currentTimeMillis();
                if (now - lastWrite >= (timeout > 0 ? timeout : DEFAULT_PING_SECONDS) * 1000L) {
                    // Setting lastWrite before queuing stops the next checks from queuing more
                    // pings while this one waits. Example: timeout 30 pings after 30 s without
                    // writes and reports a loss after more than 70 s without data. Timeout 0 pings
                    // every 60 s and never reports a loss here.
                    lastWrite = now;
                    enqueue("$PING");
                }
                if (timeout > 0 && now - lastReceived > (2L * timeout + 10) * 1000L) {
                    connection.connectionLost(new IOException("no data from server for " + (now - lastReceived) / 1000 + " s"));
                    // The keep-alive thread ends after reporting the loss.
                    return;
                }
            }
        } catch (InterruptedException ignored) {
        }
    }
}
