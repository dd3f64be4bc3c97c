/*
 * Walks the runtime permissions the app requires and asks for the first one that is missing, with
 * an explanation layout for it. requestNextPermission runs on every start: it inflates the layout
 * for the first ungranted permission into permissionsContent and remembers that permission in
 * currentPermission, or pops the screen when all are granted. OK requests currentPermission
 * through the launcher. A grant pops the screen; a denial shows a toast and finishes the activity,
 * as Cancel does. hasAllPermissions lets other code check the same list without this screen.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.not_authorized;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;

public class PermissionsFragment extends BaseFragment {
    /**
     * Built once when the class loads; background location is added only on API 29 and above,
     * where it is a separate permission.
     */
    private static final List<String> REQUIRED_PERMISSIONS = new ArrayList<String>() {
        {
            add(Manifest.permission.ACCESS_FINE_LOCATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            add(Manifest.permission.READ_EXTERNAL_STORAGE);
            add(Manifest.permission.READ_PHONE_STATE);
        }
    };

    /**
     * Uses the application context, so it can be called without a fragment; it returns false at
     * the first missing permission and true only when every one is granted.
     */
    public static boolean hasAllPermissions() {
        for (String permission : REQUIRED_PERMISSIONS) {
            boolean granted = ContextCompat.checkSelfPermission(App.getAppContext(), permission) == PackageManager.PERMISSION_GRANTED;
            if (!granted)
                return false;
        }

        return true;
    }


    private View rootView;
    private ActivityResultLauncher<String> permissionLauncher;
    private String currentPermission;

    public void requestNextPermission() {
        boolean granted;
        for (String permission : REQUIRED_PERMISSIONS) {
            granted = ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED;
            // The list order decides which permission is asked first: fine location, then
            // background location, storage, phone state.
            if (!granted) {
                showPermissionLayout(permission);
                return;
            }
        }

        navController.popBackStack();
    }

    public void showPermissionLayout(String permission) {
        int id = 0;
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_BACKGROUND_LOCATION:
                id = R.layout.fragment_permissions_dialog_location;
                break;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                id = R.layout.fragment_permissions_dialog_disk;
                break;
            case Manifest.permission.READ_PHONE_STATE:
                id = R.layout.fragment_permissions_dialog_calls;
                break;
        }

        // A permission with no matching layout leaves the content and currentPermission unchanged.
        if (id == 0)
            return;

        FrameLayout permissionsContent = rootView.findViewById(R.id.permissionsContent);
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // Passing true attaches the inflated layout as a child of permissionsContent.
        layoutInflater.inflate(id, permissionsContent, true);
        currentPermission = permission;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before the saved-state check so the launcher exists on every creation, which
        // the activity-result API requires before the fragment starts.
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean granted) {
                        if (!granted) {
                            Toast.makeText(requireContext(), getString(R.string.insufficient_permissions), Toast.LENGTH_SHORT).show();
                            requireActivity().finish();
                        } else {
                            navController.popBackStack();
                        }
                    }
                }
        );

        if (savedInstanceState == null)
            return;

        // Restores which permission was being asked, so onCreateView can show its layout again.
        currentPermission = savedInstanceState.getString("currentPermission", null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_permissions, container, false);

        Button okButton = rootView.findViewById(R.id.okButton);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                permissionLauncher.launch(currentPermission);
            }
        });

        Button cancelButton = rootView.findViewById(R.id.cancelButton);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requireActivity().finish();
            }
        });

        // After recreation, shows the layout again for the permission that was pending.
        if (currentPermission != null)
            showPermissionLayout(currentPermission);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("currentPermission", currentPermission);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        requestNextPermission();
    }
}
