/*
 * Base dialog fragment that takes a SkatService2 reference from its parent fragment or hosting
 * activity when attached. On creation it then looks up the navigation controller and calls the
 * onServiceReady hook if a service was found. Dialogs are shown without a title bar and, on each
 * resume, stretched to full width with height fitting their content.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import java.util.Objects;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService2;

public abstract class BaseDialogFragment extends DialogFragment {
    protected NavController navController;
    public SkatService2 service;

    /**
     * Shows a short toast and returns false when no service is set. If the fragment is detached,
     * requireContext throws and the toast is skipped.
     */
    public boolean ensureServiceAvailable() {
        if (service == null) {
            try {
                Toast.makeText(requireContext(), R.string.skat_service_not_run, Toast.LENGTH_SHORT).show();
            } catch (IllegalStateException ignored) {
            }
            return false;
        }

        return true;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Fragment parentFragment = getParentFragment();

        // Any other parent, including none, leaves service unset here, so onCreate skips
        // onServiceReady.
        if (parentFragment instanceof BaseFragment) {
            service = ((BaseFragment)parentFragment).service;
        } else if (parentFragment instanceof NavHostFragment) {
            service = ((BaseActivity)parentFragment.requireActivity()).service;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navController = NavHostFragment.findNavController(this);
        if (service != null) onServiceReady();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // Requesting the window feature must happen before the dialog's content is set.
        Objects.requireNonNull(d.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        return d;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on every resume, when the dialog and its window already exist.
        applyDialogLayout();
    }

    protected void onServiceReady() {
    }

    protected void applyDialogLayout() {
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
