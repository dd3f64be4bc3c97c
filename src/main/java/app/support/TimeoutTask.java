package app.support;

import app.quanetro.task.PeriodicTask;

/**
 * Отсчёт времени: раз в секунду вызывает listener, пока не остановлен
 */
public class TimeoutTask extends PeriodicTask {

    public interface TimeoutListener {
        void onTimeout();
    }

    private final TimeoutListener listener;

    public TimeoutTask(TimeoutListener listener) {
        super(false, 1000);
        this.listener = listener;
    }

    @Override
    public void onTick() {
        listener.onTimeout();
    }
}
