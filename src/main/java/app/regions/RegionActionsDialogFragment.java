/*
 * A dialog of actions for one region: register, open its free orders, open its cars, and
 * unregister. newInstance packs the region into fragment arguments, and onCreate unpacks them into
 * fields along with the auto-registration flag. onCreateView sets the title, hides the register
 * button while auto-registration is activated, and routes every button to onClick. onClick reads
 * the auto-registration preferences again on each tap. Those settings can block registering or
 * unregistering; the two list buttons navigate with the region id, and unregister asks for
 * confirmation before sending "$UNREG".
 */
package app.regions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.support.PreferenceFlags;
import app.support.AppLog;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseDialogFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Region;

/**
 * The fields are filled from the arguments in onCreate; without arguments they keep their
 * defaults, so regionId is 0 and regionName is null.
 */
public class RegionActionsDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    int regionId;
    String regionName;
    int carsCount, freeOrdersCount;
    boolean registered;
    boolean autoRegActivated;

    /**
     * The keys written here must match the keys read in onCreate. region must be non-null, and its
     * id is unboxed by putInt.
     */
    public static RegionActionsDialogFragment newInstance(Region region, boolean registered) {
        RegionActionsDialogFragment f = new RegionActionsDialogFragment();
        Bundle args = new Bundle();
        args.putInt("id", region.id);
        args.putString("name", region.name);
        args.putInt("cars", region.cars);
        args.putInt("freeOrders", region.freeOrders);
        args.putBoolean("isRegistered", registered);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed before any action runs; if dismissal throws
        // IllegalStateException, the tap is dropped and no action runs.
        try {
            dismiss();
        } catch (IllegalStateException e) {
            return;
        }

        // проверяем настройки авторегистрации
        SharedPreferences st = App.getDefaultPreferences();
        // These values are read on every tap, not cached, so setting changes made after the dialog
        // opened still apply here.
        boolean autoregRequired = PreferenceFlags.isEnabled(st, "autoreg_required");
        boolean autoregEnable = PreferenceFlags.isEnabled(st, "autoreg_enable");
        boolean autoregActivated = st.getBoolean("autoreg_activated", false);


        Bundle args;
        int id = v.getId();
        if (id == R.id.regionActionsRegister) {
            { // Запрос регистрации при включенной авторегистрации игнорируется
                // Example: required=false, enable=true, activated=true shows the toast and
                // returns; enable=true, activated=false goes on to register.
                if (autoregRequired
                        || (autoregEnable && autoregActivated) // если сама активировала авторегистрацию
                        ) {
                    AppLog.logDebug("RegionActionsDialogFragment", "Игнорируем кнопку регистрации на районе, т.к. включена авторегистрация");
                    Toast.makeText(requireContext(), R.string.auto_register_enabled, Toast.LENGTH_SHORT).show();
                    return;
                }
                // When ensureServiceAvailable returns false, nothing is sent and the user gets no
                // message from this method.
                if (!ensureServiceAvailable())
                    return;
                // A RemoteException is only printed, and the user sees no feedback.
                try {
                    service.registerInRegion(regionId);
                } catch (RemoteException e){
                    e.printStackTrace();
                }
            }
        } else if (id == R.id.regionActionsOrdersList) {
            // The destination reads the region under the key "regionId". An
            // IllegalArgumentException from navigate is swallowed, so the tap just does nothing.
            args = new Bundle();
            args.putInt("regionId", regionId);
            try {
                navController.navigate(R.id.action_districtsFragment_to_freeOrdersFragment, args);
            } catch (IllegalArgumentException ignored) {
            }
        } else if (id == R.id.regionActionsCarsList) {
            args = new Bundle();
            args.putInt("regionId", regionId);
            try {
                navController.navigate(R.id.action_districtsFragment_to_districtCarsFragment, args);
            } catch (IllegalArgumentException ignored) {
            }
        } else if (id == R.id.regionActionsUnregister) {
            { // Запрос снятия регистрации при включенной принудительной авторегистрации игнорируется
                // Only forced auto-registration blocks unregistering; self-activated
                // auto-registration is allowed through and is switched off on confirmation.
                if (autoregRequired) {
                    AppLog.logDebug("RegionActionsDialogFragment", "Игнорируем кнопку снятия регистрации на районе, т.к. включена принудительная авторегистрация");
                    Toast.makeText(requireContext(), R.string.auto_register_enabled, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!ensureServiceAvailable())
                    return;
                // The negative button has no listener and only closes the confirmation.
                new AlertDialog.Builder(requireContext())
                        .setTitle(R.string.confirmation)
                        .setMessage(R.string.unreg_confirm)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // autoregEnable, autoregActivated and st are captured as they were
                                // when the action button was tapped, not when "yes" is pressed.
                                if (autoregEnable && autoregActivated) { // если сама активировала авторегистрацию
                                    AppLog.logDebug("RegionActionsDialogFragment", "Снимаем автоматическую регистрацию (пользователь нажал 'Сняться с регистрации')");
                                    // Clearing the flag keeps the register button visible the next
                                    // time this dialog is created, because onCreate reads the same
                                    // key.
                                    st.edit().putBoolean("autoreg_activated", false).apply();
                                }
                                // The service is checked again because time passes between opening
                                // the confirmation and pressing "yes".
                                if (!ensureServiceAvailable())
                                    return;
                                try {
                                    // The unregister command carries no region id, unlike
                                    // registerInRegion.
                                    service.sendRaw("$UNREG");
                                } catch (RemoteException e){
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .show();

            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is read once, at creation; it controls only the register button's visibility,
        // while onClick reads its own copy.
        SharedPreferences st = App.getAppPreferences(requireContext());
        autoRegActivated = st.getBoolean("autoreg_activated", false);

        // With no arguments the method returns early, leaving the region fields at their defaults.
        Bundle args = getArguments();
        if (args == null)
                return;

        regionId = args.getInt("id");
        regionName = args.getString("name");
        carsCount = args.getInt("cars");
        freeOrdersCount = args.getInt("freeOrders");
        registered = args.getBoolean("isRegistered");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_region_actions_dialog, container, false);
        TextView titleView = (TextView)view.findViewById(R.id.regionActionsTitle);
        titleView.setText(regionName);

        Button regionActionRegister = (Button)view.findViewById(R.id.regionActionsRegister);
        regionActionRegister.setOnClickListener(this);
        // в режиме авторегистрации (когда активирована) не показываем кнопку регистрации на районе
        regionActionRegister.setVisibility(autoRegActivated ? View.GONE : View.VISIBLE);

        ((Button)view.findViewById(R.id.regionActionsOrdersList)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.regionActionsCarsList)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.regionActionsUnregister)).setOnClickListener(this);

        return view;
    }
}
