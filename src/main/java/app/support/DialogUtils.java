package app.support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;

/**
 * Диалоги, показываемые при запуске приложения.
 */
public class DialogUtils {
    private static final String TAG_BATTERY = "startup_battery_optimization";
    private static final String PREF_BATTERY_DO_NOT_ASK = "battery_optimization_do_not_ask";

    // asks to exclude the app from battery optimization, which stops the service in the background
    public static class BatteryOptimizationDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.battery_optimization_title)
                    .setMessage(R.string.battery_optimization_message)
                    .setPositiveButton(R.string.battery_optimization_open, (dialog, which) -> {
                        try {
                            startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                        } catch (ActivityNotFoundException e) {
                            AppLog.logWarning("DialogUtils", e.toString());
                        }
                    })
                    .setNegativeButton(R.string.battery_optimization_do_not_ask, (dialog, which) ->
                            App.getAppPreferences(requireContext()).edit().putBoolean(PREF_BATTERY_DO_NOT_ASK, true).apply())
                    .create();
        }
    }

    private static boolean isOptimizingBattery(Context context) {
        if (Build.VERSION.SDK_INT < 23) return false;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && !powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static void showStartupDialogs(Context context, FragmentManager fragmentManager) {
        if (context == null || fragmentManager.isStateSaved()) return;
        if (App.getAppPreferences(context).getBoolean(PREF_BATTERY_DO_NOT_ASK, false)) return;
        if (!isOptimizingBattery(context)) return;
        if (fragmentManager.findFragmentByTag(TAG_BATTERY) != null) return;
        new BatteryOptimizationDialog().show(fragmentManager, TAG_BATTERY);
    }
}
