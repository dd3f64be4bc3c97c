/*
 * Manages event subscriptions made through the remote service. Each subscription wraps a listener
 * in an EventReceiver that delivers on the main thread, registers it with the service under a name
 * and code, and stores the id the service returns. setService must be called before subscribing,
 * because registration is skipped while no service is set. The stored ids are later used to
 * unsubscribe receivers.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.event;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService2;

/** Класс менеджера событий */
public class EventManager {

    SkatService2 service;
    /**
     * Maps each registered receiver to the id the service gave it; that id is needed to
     * unsubscribe it later.
     */
    HashMap<EventReceiver, Long> receivers = new HashMap<EventReceiver, Long>();
    Context context;

    /** Конструктор класса
     * @param context Контекст приложения */
    public EventManager(Context context) {
        this.context = context;
    }

    /**
     * Does nothing without a service; on RemoteException the stack trace is printed and the
     * receiver is not stored.
     */
    private void registerWithService(EventReceiver receiver) {
        if (service == null) return;
        try {
            long id = service.subscribeEvent(receiver.getName(), receiver.getCode(), receiver);
            receivers.put(receiver, id);
        } catch (RemoteException e) { e.printStackTrace(); }
    }

    private void unregisterWithService(String name, int code, long id) {
        if (service == null) return;
        try { service.unsubscribeEvent(name, code, id);
        } catch (RemoteException e) { e.printStackTrace(); }
    }

    public void subscribe(String name, int code, EventReceiver.ResultListener listener) {
        // The main-looper Handler makes every listener callback run on the UI thread.
        EventReceiver receiver = new EventReceiver(new Handler(Looper.getMainLooper()));
        receiver.setName(name);
        receiver.setCode(code);
        receiver.setListener(listener);
        registerWithService(receiver);
    }

    public void register(String name, int code, EventReceiver.ResultListener listener) { subscribe(name, code, listener); }

    /**
     * Unsubscribes every stored receiver from the service by name, code and id, but leaves the
     * entries in the map.
     */
    public void resubscribeAll() {
        if (service == null) return;
        for (Map.Entry<EventReceiver, Long> entry : receivers.entrySet())
            unregisterWithService(entry.getKey().getName(), entry.getKey().getCode(), entry.getValue());
    }

    public void unsubscribeAll() {
        if (service == null) return;
        resubscribeAll();
        // Clearing only after unsubscribing keeps the ids available for the calls above; with no
        // service set, nothing is cleared.
        receivers.clear();
    }

    public void setService(SkatService2 service) {
        this.service = service;
    }
}
