package ui.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseDialogFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Profile;

/**
 * Choice of the work profile (city); the chosen one is sent to the server through the service.
 */
public class ProfileSelectFragment extends BaseDialogFragment {
    private static final String ARG_PROFILES = "profiles";

    public static ProfileSelectFragment newInstance(ArrayList<Profile> profiles) {
        ProfileSelectFragment fragment = new ProfileSelectFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_PROFILES, profiles);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // Profile entries are custom Parcelables, so the bundle needs their class loader to
        // rebuild them from the argument list.
        args.setClassLoader(Profile.class.getClassLoader());
        final ArrayList<Profile> profiles = args.getParcelableArrayList(ARG_PROFILES);
        // A missing argument list gives a dialog with no items instead of a NullPointerException.
        final ArrayList<Profile> items = profiles != null ? profiles : new ArrayList<Profile>();

        CharSequence[] labels = new CharSequence[items.size()];
        for (int i = 0; i < items.size(); i++) {
            labels[i] = items.get(i).formatLabel(requireContext());
        }

        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.profile_select)
                .setItems(labels, (dialog, which) -> selectProfile(items.get(which)))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private void selectProfile(Profile profile) {
        // Nothing is sent without a bound service or for a profile with no id. A RemoteException
        // is only printed, and the pick is not retried.
        if (!ensureServiceAvailable() || profile.getId() == null) return;
        try {
            service.setActiveProfile(profile.getId());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void applyDialogLayout() {
    }
}
