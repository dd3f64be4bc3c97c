package app.support;

import android.app.AlertDialog;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;

/**
 * Открывает фотоотчёт: сразу или после вопроса, когда его требует сервер.
 */
public class PhotoCapture {

    // opens the photo report screen on the navigation host of the fragment
    public static void start(Fragment fragment, String message) {
        Bundle args = new Bundle();
        if (message != null) args.putString("message", message);
        try {
            NavHostFragment.findNavController(fragment).navigate(R.id.photoReportFragment, args, NavOptionsFactory.create());
        } catch (IllegalArgumentException | IllegalStateException e) {
            AppLog.logWarning("PhotoCapture", e.toString());
        }
    }

    // the server asks for a photo report: tell the driver why and offer to start it
    public static void show(final Fragment fragment, final String text) {
        if (fragment == null || fragment.getContext() == null) return;
        String message = fragment.getString(R.string.photo_report_required);
        if (!StringUtils.isEmpty(text)) message = message + "\n" + text;
        new AlertDialog.Builder(fragment.requireContext())
                .setTitle(R.string.photo_report)
                .setMessage(message)
                .setPositiveButton(R.string.photo_report_start, (dialog, which) -> start(fragment, text))
                .setNegativeButton(R.string.photo_report_later, null)
                .show();
    }
}
