package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.server.DispatchServer;

/**
 * Test support: runs the stand-in dispatch server (stubs/standin/server) in its own process on a free port of
 * 127.0.0.1, types operator lines into it and waits for what it logs (every line it reads and writes).
 */
public class StandIn implements Closeable {
    public final int port;
    private final String data;
    private Process process;
    private PrintWriter operator;
    private final List<String> log = new ArrayList<>();

    public StandIn() throws Exception {
        this("stubs/standin/server/data.txt");
    }

    /** Runs the stand-in on a data file of the test's own. */
    public StandIn(String data) throws Exception {
        this.data = data;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        start();
    }

    public void start() throws Exception {
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), DispatchServer.class.getName(),
                String.valueOf(port), data).redirectErrorStream(true).start();
        operator = new PrintWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8), true);
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // The first output line is only the start signal and is not logged. Null means the process
        // ended before printing anything.
        if (out.readLine() == null) {
            throw new IllegalStateException("the stand-in server did not start");
        }
        // This is a daemon thread, so it never keeps the JVM alive, and it ends when the process
        // output closes. The log is never cleared, so lines from before a restart still match
        // awaitLog.
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    synchronized (log) {
                        log.add(line);
                        log.notifyAll();
                    }
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Types an operator line (see DispatchServer.HELP). */
    public void operator(String line) {
        operator.println(line);
    }

    /** Waits up to 10 s for a log line containing the text; returns it. */
    public String awaitLog(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        synchronized (log) {
            // The seen index carries over between waits, so old lines are not rescanned. The first
            // matching line is returned, even one logged before the call.
            for (int seen = 0; ; ) {
                for (; seen < log.size(); seen++) {
                    if (log.get(seen).contains(text)) {
                        return log.get(seen);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("the stand-in never logged \"" + text + "\"");
                }
                // wait releases the lock, so the reader can add lines, and its notifyAll wakes
                // this loop on each new line.
                log.wait(left);
            }
        }
    }

    public void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    /** Ends the server and lets the app take the closed connection in this test, not in the next one's set-up. */
    @Override
    public void close() {
        try {
            stop();
            // The 100 ms pause gives the app's threads time to see the closed connection before
            // the main looper is drained.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
