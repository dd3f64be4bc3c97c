/*
 * Fixed lookup from a notification channel name to the settings key that holds that channel's
 * sound.
 */
package support;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SoundKeys {
    // Канал уведомлений -> ключ настройки звука (SoundPlayer.resolveSoundUri)
    public static final Map<String, String> soundKeys;

    static {
        Map<String, String> map = new HashMap<>();
        map.put("INCOMING_ORDERS", "orderSound");
        map.put("IMPORTANT.CHAT_ORDER", "sound:channel:chat:order");
        map.put("IMPORTANT.PRE_ORDER", "sound:preorder:confirm");
        map.put("ALERT", "sound:alert");
        // The map is wrapped as unmodifiable, so a put at runtime throws
        // UnsupportedOperationException.
        soundKeys = Collections.unmodifiableMap(map);
    }
}
