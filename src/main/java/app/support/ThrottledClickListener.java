package app.support;

import android.os.SystemClock;
import android.view.View;

/**
 * Обработчик нажатий, пропускающий повторные нажатия в течение заданного интервала
 */
public abstract class ThrottledClickListener implements View.OnClickListener {
    private final long intervalMs;
    private long lastClickTime = 0;

    public ThrottledClickListener(long intervalMs) {
        this.intervalMs = intervalMs;
    }

    /**
     * Обработка нажатия, прошедшего интервал
     *
     * @return true, если нажатие принято (следующее будет пропущено до конца интервала)
     */
    public abstract boolean isClickAllowed(View view);

    @Override
    public void onClick(View view) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < intervalMs) {
            return;
        }
        if (isClickAllowed(view)) {
            lastClickTime = now;
        }
    }
}
