/*
 * Shows an exit confirmation dialog whose exit button counts down for ten ticks before enableExit
 * unlocks it, unless an earlier exit already stored "exit_no_dialog_timer", in which case no
 * countdown runs. An ExitCountdown calls tick each period; tick relabels the button and decrements
 * timeoutSeconds, and at zero unlocks exit and stops the timer. onPause stops the countdown,
 * onResume restarts it, and the remaining seconds survive recreation through the saved state.
 * Pressing exit records the user's choices in preferences and hands over to the hosting
 * BaseActivity.
 */
package app.exitdialog;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Objects;

import app.quanetro.task.PeriodicTask;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseActivity;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseDialogFragment;

public class ExitDialogFragment extends BaseDialogFragment {
    SharedPreferences prefs;
    private View rootView;
    private ExitCountdown timer;
    /**
     * Remaining countdown value; tick shows it and then decrements it, and 0 means the exit button
     * is unlocked.
     */
    private int timeoutSeconds;
    boolean noDialogTimer = false;

    public ExitDialogFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = App.getDefaultPreferences();
        noDialogTimer = prefs.getBoolean("exit_no_dialog_timer", false);
        // With the timer flag set, the countdown starts at 0 and no ExitCountdown is created, so
        // the first tick unlocks exit at once.
        timeoutSeconds = noDialogTimer ? 0 : 10;

        timer = noDialogTimer ? null : new ExitCountdown(this);

        if (savedInstanceState == null) {
            return;
        }

        // A recreated dialog resumes from the saved count instead of restarting at 10.
        timeoutSeconds = savedInstanceState.getInt("timeout", 10);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_exit_dialog, container, false);

        Button exitButton = rootView.findViewById(R.id.exitButton);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });

        Button cancelButton = rootView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final TextView busyHint = rootView.findViewById(R.id.busyHint);
        // The busy hint shows only when "changestatus_enable" is the string "1"; a missing value
        // falls back to "0" and hides it.
        if (Objects.equals(prefs.getString("changestatus_enable", "0"), "1")) {
            busyHint.setVisibility(View.VISIBLE);
        } else {
            busyHint.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onPause() {
        if (timer != null) {
            timer.stop();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The timer restarts only while seconds remain; the direct tick refreshes the label, or
        // unlocks exit at once when the count is already 0.
        if (timer != null && timeoutSeconds > 0) timer.start(true);
        tick();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt("timeout", timeoutSeconds);
        super.onSaveInstanceState(outState);
    }

    public static class ExitCountdown extends PeriodicTask {
        /**
         * Held weakly so a running countdown does not keep a destroyed fragment reachable; onTick
         * stops the task once the reference is cleared.
         */
        private WeakReference<ExitDialogFragment> fragmentRef;

        public ExitCountdown(ExitDialogFragment fragment) {
            super(1000);
            fragmentRef = new WeakReference<>(fragment);
            // The countdown starts on construction, before the view exists; tick returns early
            // while rootView is null, so those early ticks use up no seconds.
            start(true);
        }

        @Override
        public void onTick() {
            ExitDialogFragment fragment = fragmentRef.get();
            if (fragment == null) {
                stop();
                return;
            }

            fragment.tick();
        }
    }

    public void exit() {
        CheckBox checkBox = rootView.findViewById(R.id.noAskAnymoreCheckBox);
        if (checkBox == null) {
            return;
        }

        // Preferences are written only when something changes: "exit_no_dialog" when the box is
        // ticked, and "exit_no_dialog_timer" on the first exit, so later dialogs skip the
        // countdown.
        if (!noDialogTimer || checkBox.isChecked()) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (checkBox.isChecked()) {
                prefsEdit.putBoolean("exit_no_dialog", true);
            }
            if (!noDialogTimer) {
                prefsEdit.putBoolean("exit_no_dialog_timer", true);
            }
            prefsEdit.apply();
        }

        if (checkBox.isChecked()) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("exit_no_dialog", true);
            editor.apply();
        }


        FragmentActivity activity = getActivity();
        if (activity == null) {
            dismiss();
            return;
        }

        // The cast requires the host activity to be a BaseActivity; any other host throws
        // ClassCastException here.
        BaseActivity baseActivity = (BaseActivity) activity;
        baseActivity.exit();
    }

    public void enableExit() {
        Button exitButton = rootView.findViewById(R.id.exitButton);
        if (exitButton == null) {
            return;
        }

        CheckBox checkBox = rootView.findViewById(R.id.noAskAnymoreCheckBox);
        if (checkBox == null) {
            return;
        }

        checkBox.setEnabled(true);
        exitButton.setEnabled(true);
        exitButton.setText(requireContext().getString(R.string.exit));
    }

    public void tick() {
        if (rootView == null) {
            return;
        }

        Button exitButton = rootView.findViewById(R.id.exitButton);

        if (exitButton == null) {
            return;
        }

        // Once the count reaches 0 the button is unlocked and the timer stopped, so no later tick
        // changes the label again.
        if (timeoutSeconds == 0) {
            enableExit();

            if (timer != null) timer.stop();
            return;
        }

        // With 3 seconds left the label reads "(3) " followed by the exit string and the count
        // drops to 2; starting from 10, labels 10 down to 1 appear before exit unlocks.
        String text = String.format(Locale.ENGLISH, "(%d) %s", timeoutSeconds, requireContext().getString(R.string.exit));

        exitButton.setText(text);

        timeoutSeconds--;
    }


    public static ExitDialogFragment newInstance() {
        ExitDialogFragment fragment = new ExitDialogFragment();
        return fragment;
    }
}
