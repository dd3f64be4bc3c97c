package app.support;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Отложенный запуск: обертка ждет заданное время и выполняет задачу,
 * если за это время ее не запустили снова (несколько запусков подряд дают один).
 */
public class DelayedRunnable {

    public static Runnable createDelayedRunnable(final Runnable runnable, final int delayMs) {
        final AtomicLong lastRun = new AtomicLong();
        return new Runnable() {
            @Override
            public void run() {
                long current = lastRun.incrementAndGet();
                try {
                    Thread.sleep(delayMs);
                } catch (InterruptedException e) {
                    return;
                }
                if (lastRun.get() == current) {
                    runnable.run();
                }
            }
        };
    }
}
