/*
 * A ResultReceiver that carries an event name, a code and a listener, and forwards each result it
 * receives to that listener.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.event;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class EventReceiver extends ResultReceiver {

    public interface ResultListener {
        void onEventResult(int resultCode, Bundle resultData);
    }

    private String name;
    private int code;
    private ResultListener listener;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EventReceiver)) return false;
        EventReceiver other = (EventReceiver) o;
        // The name must be set on this receiver before comparing, or this line throws
        // NullPointerException.
        if (!name.equals(other.name)) return false;
        if (code != other.code) return false;
        // The listener is compared by identity, so two distinct but equivalent listener objects
        // make the receivers unequal.
        return getListener() == other.getListener();
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // A result that arrives before setListener is called, or while the listener is null, is
        // dropped.
        if (listener != null) listener.onEventResult(resultCode, resultData);
    }

    public EventReceiver(Handler handler) {
        super(handler);
    }

    public ResultListener getListener() {
        return listener;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public void setName(String name) {
        this.name = name;
    }
}
