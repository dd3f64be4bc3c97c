/*
 * Holds a fixed, read-only map from sound preference keys to bundled raw sound resources, built
 * once when the class loads.
 */
package app.resources;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;

/**
 * Звуки по умолчанию: ключ настройки звука (значение "default") -> звуковой ресурс
 */
public class DefaultSounds {

    private static final Map<String, Integer> defaultSounds;

    static {
        // Fifteen entries. Keys are exact preference key strings, some plain and some
        // colon-separated, so lookups must match them exactly.
        Map<String, Integer> map = new HashMap<>();
        map.put("orderSound", R.raw.notify_order);
        map.put("foSound", R.raw.notify_fo);
        map.put("roSound", R.raw.notify_ro);
        map.put("newRoSound", R.raw.notify_new_ro);
        map.put("disconnectSound", R.raw.notify_disconnect);
        map.put("sound:alert", R.raw.notify_alert);
        map.put("sound:extras:checkout", R.raw.notify_extras_checkout);
        map.put("sound:channel:chat:order", R.raw.notify_chat_order);
        map.put("sound:quanetro:paused", R.raw.notify_quanetro_paused);
        map.put("sound:quanetro:start_ask", R.raw.notify_quanetro_start_ask);
        map.put("sound:order:confirmed", R.raw.notify_order_confirmed);
        map.put("sound:order:canceled", R.raw.notify_order_canceled);
        map.put("sound:order:next", R.raw.notify_order_next);
        map.put("sound:order:changed", R.raw.notify_order_changed);
        map.put("sound:preorder:confirm", R.raw.notify_preorder_confirm);
        // The wrapper makes the shared map read-only; put on it throws
        // UnsupportedOperationException.
        defaultSounds = Collections.unmodifiableMap(map);
    }

    public static Map<String, Integer> getDefaultSounds() {
        // Every caller gets the same instance.
        return defaultSounds;
    }
}
