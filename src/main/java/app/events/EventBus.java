/*
 * Delivers bundles to ResultReceiver subscribers keyed by a channel built from an event name and
 * code, and keeps the last sticky bundle per channel. subscribe and unsubscribe edit the receiver
 * maps under the object's lock. post copies the receivers under that lock and sends outside it. A
 * later subscriber to a channel that has a sticky bundle gets it at once.
 */
package app.events;

import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Шина событий сервиса. Канал события - имя и код ("SkatServiceState", 4); подписчик - ResultReceiver
 * (экраны подписываются через event.EventManager и binder, сервисные классы - напрямую).
 * A sticky event is kept per channel and handed to every later subscriber at once.
 */
public class EventBus {
    private final Map<String, Map<Long, ResultReceiver>> subscribers = new HashMap<>();
    private final Map<String, Bundle> stickyEvents = new HashMap<>();
    private long lastId = 0;

    private static String channel(String name, int code) {
        // Key example: ("SkatServiceState", 4) gives "SkatServiceState:4".
        return name + ":" + code;
    }

    /** @return id of the subscription, for {@link #unsubscribe} */
    public synchronized long subscribe(String name, int code, ResultReceiver receiver) {
        String key = channel(name, code);
        Map<Long, ResultReceiver> receivers = subscribers.get(key);
        if (receivers == null) {
            // Insertion order makes posts reach receivers in the order they subscribed.
            receivers = new LinkedHashMap<>();
            subscribers.put(key, receivers);
        }
        // Ids come from one counter for all channels, starting at 1, so an id is unique across
        // channels.
        long id = ++lastId;
        receivers.put(id, receiver);
        // The sticky bundle is sent while the lock is held, before the id is returned.
        if (stickyEvents.containsKey(key)) receiver.send(code, stickyEvents.get(key));
        return id;
    }

    public synchronized void unsubscribe(String name, int code, long id) {
        Map<Long, ResultReceiver> receivers = subscribers.get(channel(name, code));
        // An unknown id or channel is ignored; an emptied channel map stays in place.
        if (receivers != null) receivers.remove(id);
    }

    public void post(String name, int code, Bundle data) {
        post(name, code, data, false);
    }

    public void post(String name, int code, Bundle data, boolean sticky) {
        // Sending after the lock is released lets a receiver subscribe or unsubscribe during
        // delivery without changing this loop. A post without sticky leaves any stored sticky
        // bundle in place.
        List<ResultReceiver> receivers = new ArrayList<>();
        synchronized (this) {
            String key = channel(name, code);
            if (sticky) stickyEvents.put(key, data);
            Map<Long, ResultReceiver> current = subscribers.get(key);
            if (current != null) receivers.addAll(current.values());
        }
        for (ResultReceiver receiver : receivers) {
            receiver.send(code, data);
        }
    }

    /**
     * broadcast, send and publish all forward to post.
     */
    public void broadcast(String name, int code, Bundle data, boolean sticky) { post(name, code, data, sticky); }

    public void send(String name, int code, Bundle data, boolean sticky) { post(name, code, data, sticky); }

    public void publish(String name, int code, Bundle data) { post(name, code, data); }
}
