package app.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Рассылка смены режима энергосбережения слушателям (сервису).
 */
public class OrderCheckEvents {

    public interface OrderCheckListener {
        void onPowerSaveChanged();
    }

    private static final Map<Context, BroadcastReceiver> receivers = new HashMap<>();

    public static void register(Context context, final OrderCheckListener listener) {
        unregister(context);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listener.onPowerSaveChanged();
            }
        };
        synchronized (receivers) {
            receivers.put(context, receiver);
        }
        context.registerReceiver(receiver, new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
    }

    public static void unregister(Context context) {
        BroadcastReceiver receiver;
        synchronized (receivers) {
            receiver = receivers.remove(context);
        }
        if (receiver == null) return;
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    public static boolean isPowerSaving(Context context) {
        if (Build.VERSION.SDK_INT < 21) return false;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isPowerSaveMode();
    }
}
