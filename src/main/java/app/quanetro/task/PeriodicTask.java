/*
 * Runs onTick repeatedly through a Handler on a chosen Looper, the main looper by default. The
 * first run records a start time and ticks once; later runs count whole one-second intervals since
 * that time, tick for them and reschedule so the next run lands near the next interval boundary.
 * stop sets a flag checked before ticking and before reposting.
 */
package app.quanetro.task;

import android.os.Handler;
import android.os.Looper;

/**
 * Выполняет некоторый код периодически.
 */
public abstract class PeriodicTask implements Runnable {

    /**
     * The tick grid is one second, independent of delayMillis, which only sets how soon run is
     * posted again.
     */
    private final long intervalNanos = 1000 * 1000 * 1000; // 1 second
    private final Handler handler;
    private long startTime;
    private long delayMillis;
    private boolean started = false;
    private boolean cancelled = false;
    private boolean catchUp;

    public PeriodicTask(long delayMillis) {
        this(true, delayMillis, Looper.getMainLooper());
    }

    public PeriodicTask(boolean catchUp, long delayMillis) {
        this(catchUp, delayMillis, Looper.getMainLooper());
    }

    /**
     * Create task that runs code periodically.
     *
     * @param catchUp     true, if code runs once for every elapsed interval
     * @param delayMillis delay between code executions
     * @param looper      which thread do need to execute code
     */
    public PeriodicTask(boolean catchUp, long delayMillis, Looper looper) {
        this.delayMillis = delayMillis;
        this.catchUp = catchUp;
        this.handler = new Handler(looper);
    }

    /**
     * While the task is started this only clears cancelled; otherwise it drops pending posts and
     * either runs now or posts after delayMillis.
     */
    public void start(boolean immediate) {
        cancelled = false;
        if (!started) {
            handler.removeCallbacks(this);
            if (immediate) {
                this.run();
            } else {
                handler.postDelayed(this, this.delayMillis);
            }
        }
    }

    public void stop() {
        cancelled = true;
        this.started = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        long nextDelayMillis = this.delayMillis;

        if (cancelled) return;

        if (!started) {
            startTime = System.nanoTime();
            started = true;
            try {
                onTick();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {

            long nowTime = System.nanoTime();
            // Number of whole intervals elapsed
            long iterations = (nowTime - startTime) / intervalNanos;

            // startTime moves forward by the whole intervals counted and the remainder comes off
            // the delay: with delay 1000 and 2.3 seconds elapsed, iterations is 2, startTime
            // advances 2 seconds and the next run is posted in 700 ms.
            nextDelayMillis -= (nowTime - (startTime += iterations * intervalNanos)) / 1000000;

            // catchUp ticks once per elapsed interval, otherwise at most once; a run with no whole
            // interval elapsed does not tick.
            if (this.catchUp) {
                while (iterations > 0) {
                    iterations--;
                    try {
                        onTick();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            } else {
                if (iterations > 0) {
                    iterations--;
                    try {
                        onTick();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        if (!cancelled) {
            handler.postDelayed(this, nextDelayMillis);
        }
    }

    public abstract void onTick();
}
