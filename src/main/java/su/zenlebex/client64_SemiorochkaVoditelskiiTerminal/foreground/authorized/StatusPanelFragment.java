/*
 * Hosts the driver's main shell around the navigation host: four child status panels, a drawer of
 * navigation buttons, a banner shown while GPS is off, and several confirmation dialogs. Service
 * events arrive by two routes. One is an AIDL StatusCallback stub whose calls are reposted to the
 * main thread before they touch panels or navigation. The other is a set of eventBus handlers
 * registered on resume for the "SkatServiceState" channel. onServiceConnected registers the stub
 * and marks the app as foregrounded, and onPause undoes both, so stub callbacks are expected only
 * while the fragment is resumed and connected. Drawer buttons go through open* methods that skip
 * navigation when the target screen is already current.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.fragment.NavHostFragment;

import com.google.common.base.Joiner;
import com.squareup.picasso.Picasso;

import app.support.AppLog;
import app.support.NavOptionsFactory;
import app.support.PhotoCapture;
import app.support.StringUtils;

import app.sound2.CurrencyUtils;

import imaging.ImageTransformation;

import report.ErrorReportDialog;

import app.ui.ActiveOrderFragment;
import app.ui.BottomStatusFragment;
import app.ui.InAppNotificationsFragment;
import app.ui.TopStatusPanelFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.joda.time.DateTime;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.MainActivity;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.assignedOrders.AssignedOrdersFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.mainMenu.messages.GlobalChatChannelFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.mainMenu.messages.GlobalChatWriteFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.mainMenu.preferences.PreferencesFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.mainMenuAdvanced.photo_report.PhotoReportFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.User;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.StatusCallback;

import ui.profile.ProfileSelectFragment;

/**
 * service, preferences, eventBus, activity, navController, closeDrawer, exitApp, runOnActivity,
 * isServiceConnected and dismissActivityDialogs are not declared here, so they come from
 * BaseFragment or its ancestors.
 */
public class StatusPanelFragment extends BaseFragment {
    /**
     * Built by createServiceListener in onCreateView. The instance registered in
     * onServiceConnected is the one onPause unregisters, so replacing it between those calls would
     * leave the old one registered.
     */
    StatusCallback.Stub serviceListener;
    View rootView;

    /**
     * Filled by setupStatusPanels, either from the child FragmentManager or freshly created; stub
     * handlers write to these directly.
     */
    TopStatusPanelFragment topStatusPanel;
    BottomStatusFragment bottomStatusPanel;
    ActiveOrderFragment activeOrdersPanel;
    InAppNotificationsFragment inAppNotificationsPanel;

    /**
     * Built on the first show request and then reused; later requests only re-show it when hidden.
     */
    AlertDialog startQuanetroDialog;

    private User currentUser;

    /**
     * Bound to the main looper in onCreateView; every stub callback posts through it because AIDL
     * stub methods run on binder threads, not the UI thread.
     */
    Handler mainHandler;

    private NavigationHelper navigationHelper;
    /**
     * Keeps session confirmation dialogs from stacking: it is set after a dialog shows and cleared
     * by that dialog's dismiss listener and by both of its buttons.
     */
    private boolean sessionDialogShown = false;
    /**
     * Registered in onResume for location provider changes, and only when GPS is required; each
     * broadcast re-evaluates the GPS banner.
     */
    private final BroadcastReceiver gpsStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkGpsState();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if the host activity is not a MainActivity.
        navigationHelper = new NavigationHelper((MainActivity) getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_status_panel, container, false);

        // Main-looper handler, so runnables posted from binder callbacks can safely update views.
        mainHandler = new Handler(requireContext().getMainLooper());

        setupStatusPanels();

        createServiceListener();

        String appVersion;
        // Reads this package's versionName. On failure, or when the name is empty, the label
        // becomes INVISIBLE, so it keeps its layout space instead of collapsing as GONE would.
        try {
            appVersion = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appVersion = null;
        }

        TextView appVersionText = rootView.findViewById(R.id.appVersionText);
        if (StringUtils.isEmpty(appVersion)) {
            appVersionText.setVisibility(View.INVISIBLE);
        } else {
            appVersionText.setText(appVersion);
        }

        ((Button) rootView.findViewById(R.id.navigationMenuButton)).setOnClickListener(this::onNavigationMenuClicked);
        ((Button) rootView.findViewById(R.id.navigationMenuAssignedOrdersButton)).setOnClickListener(this::onAssignedOrdersClicked);
        ((Button) rootView.findViewById(R.id.navigationMenuMessagingButton)).setOnClickListener(this::onMessagingClicked);
        ((Button) rootView.findViewById(R.id.navigationMenuSettingsButton)).setOnClickListener(this::onSettingsClicked);
        ((Button) rootView.findViewById(R.id.exitButton)).setOnClickListener(this::onExitButtonClicked);
        ((Button) rootView.findViewById(R.id.gpsEnableButton)).setOnClickListener(this::onGpsEnableClicked);
        ((Button) rootView.findViewById(R.id.navigationMenuErrorReportButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Attached through the child fragment manager, so the error report dialog lives
                // and dies with this fragment.
                ErrorReportDialog.show(StatusPanelFragment.this.getChildFragmentManager());
            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, which is the case whenever onResume returned early because "allow_no_gps" is
        // "1".
        try {
            requireContext().unregisterReceiver(gpsStateReceiver);
        } catch (IllegalArgumentException e) {
            // ignore
        }
        // Reverses onServiceConnected. service is null when no connection was made, so the
        // resulting NullPointerException is caught alongside RemoteException.
        try {
            service.setAppInForeground(false);
            service.unregisterStatusCallback(serviceListener);
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // eventBus registration and the navigation sync run through runOnActivity rather than
        // directly.
        runOnActivity(this::registerServiceListeners);

        dismissActivityDialogs();

        // When "allow_no_gps" is "1", neither the GPS banner nor the provider receiver is touched
        // for this resume.
        if (Objects.equals(preferences.getString("allow_no_gps", "0"), "1")) {
            return;
        }

        // Checked once here because the receiver only reports later provider changes.
        checkGpsState();

        try {
            // Any IllegalArgumentException from registration is ignored, leaving the banner as
            // just set.
            requireContext().registerReceiver(gpsStateReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        } catch (IllegalArgumentException e) {
            // ignore
        }
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        // Nothing to register when the connection produced no service binder.
        if (service == null) {
            return;
        }
        try {
            // Foreground flag, callback registration and the assigned-orders request are all
            // undone or left to the service on pause; only the first two are reversed in onPause.
            service.setAppInForeground(true);
            service.registerStatusCallback(serviceListener);
            service.requestAssignedOrders();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * A handled deep link takes priority. Otherwise a pending order is shown, but only once both
     * the service and the view exist.
     */
    private void syncNavigationHost() {
        if (navigationHelper.handleDeepLink(getNavController())) {
            return;
        }
        if (service == null || rootView == null) {
            return;
        }
        navigationHelper.showPendingOrder(service, getNavController());
    }

    /**
     * Dismisses without discarding the instance, so showStartQuanetroDialog can show it again.
     */
    private void dismissStartQuanetroDialog() {
        if (startQuanetroDialog != null) {
            startQuanetroDialog.dismiss();
        }
    }
    @SuppressLint("ApplySharedPref")
    private void showStartQuanetroDialog() {
        // builder.show() both creates and displays on the first call; later calls avoid building a
        // second dialog.
        if (startQuanetroDialog == null) {
            startQuanetroDialog = new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.confirmation)
                    .setMessage(Joiner.on('\n').join(
                            getString(R.string.start_quanetro_notification),
                            getString(R.string.start_quanetro_confirm)
                    ))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, this::onStartQuanetroConfirmed)
                    .setNegativeButton(android.R.string.no, this::onStartQuanetroDeclined)
                    .setNeutralButton(R.string.do_not_ask, this::onStartQuanetroNeverAsk)
                    .show();
        } else if (!startQuanetroDialog.isShowing()) {
            startQuanetroDialog.show();
        }
    }

    /**
     * Starts the trip for the service's current order and does nothing when there is none. A
     * RemoteException is also shown to the driver as a toast. When the service is disconnected the
     * method returns before its own dismiss call.
     */
    private void onStartQuanetroConfirmed(DialogInterface dialog, int which) {
        if (!isServiceConnected()) {
            return;
        }
        try {
            final Order order = service.getCurrentOrder();
            if (order != null)
                service.startTrip(order.getId());
        } catch (RemoteException e1) {
            e1.printStackTrace();
            Toast.makeText(requireContext(), e1.toString(), Toast.LENGTH_SHORT).show();
        }
        dialog.dismiss();
    }
    /**
     * Declining asks the service to suspend the not-started notification instead of starting the
     * trip.
     */
    private void onStartQuanetroDeclined(DialogInterface dialog, int which) {
        if (!isServiceConnected()) {
            return;
        }
        try {
            service.suspendNotStartedNotification();
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
        dialog.dismiss();
    }

    @SuppressLint("ApplySharedPref")
    private void onStartQuanetroNeverAsk(DialogInterface dialog, int which) {
        // Uses commit(), which is synchronous and the reason for the ApplySharedPref suppression.
        // The write comes before the connection check, so "do not ask" is stored even when the
        // service is disconnected.
        preferences.edit().putBoolean("cfrmNotStartedQuanetro", false).commit();
        if (!isServiceConnected()) {
            return;
        }
        try {
            service.suspendNotStartedNotification();
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
        dialog.dismiss();
    }

    private void onShowRejectMessage(int event, Bundle what) {
        // Reacts only when the bundle's "ask" flag is true; a missing key reads as false.
        if (!what.getBoolean("ask")) {
            return;
        }

        if (!(activity instanceof MainActivity)) {
            return;
        }

        // Returns early while the photo report screen is current, so the capture prompt is not
        // opened on top of it.
        if (((MainActivity) activity).getCurrentFragment() instanceof PhotoReportFragment) return;

        String text = what.getString("rejectMessage");
        try {
            // An IllegalStateException from showing the capture prompt is swallowed, and the
            // reject message is dropped.
            PhotoCapture.show(getChildFragmentManager().getPrimaryNavigationFragment(), text);
        } catch (IllegalStateException e) {
        }
    }
    /**
     * Handlers are keyed by channel and numeric event id: 1 busy state, 3 profile, 11 ask dialog,
     * 9 user, 13 reject message. The navigation host is then synced before the service is asked to
     * refresh.
     */
    private void registerServiceListeners() {
        eventBus.register("SkatServiceState", 1, this::onBusyStateChanged);
        eventBus.register("SkatServiceState", 3, this::onProfileChanged);
        eventBus.register("SkatServiceState", 11, this::onShowAskDialogChanged);
        eventBus.register("SkatServiceState", 9, this::onUserChanged);
        eventBus.register("SkatServiceState", 13, this::onShowRejectMessage);

        syncNavigationHost();

        if (service == null) {
            return;
        }
        try {
            // refreshData runs before clearCache, and both run only when a service is present.
            service.refreshData();
            service.clearCache();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void onBusyStateChanged(int event, Bundle what) {
        // The top panel receives the driver busy flag and the system busy flag separately; missing
        // keys read as false.
        topStatusPanel.updateBusyIcons(what.getBoolean("isBusy"), what.getBoolean("isSystemBusy"));
    }

    private void onProfileButtonClicked(View view) {
        onProfileClicked();
    }
    private void onProfileChanged(int event, Bundle what) {
        updateProfileButton(
                what.getString("profileName"),
                what.getBoolean("profileChangeEnabled", false)
        );
    }
    /**
     * Hidden only when there is no name and switching is disabled. For example, name null with
     * enabled true still shows an empty but clickable button.
     */
    public void updateProfileButton(String profileName, boolean enabled) {
        Button button = rootView.findViewById(R.id.navigationMenuProfileButton);
        if (button != null) {
            button.setText(profileName);
            button.setEnabled(enabled);
            button.setVisibility(profileName == null && !enabled ? View.GONE : View.VISIBLE);
            // The listener is reassigned on every update; it opens the profile picker through
            // onProfileClicked.
            button.setOnClickListener(this::onProfileButtonClicked);
        }
    }

    private void onShowAskDialogChanged(int event, Bundle what) {
        // A missing "showAskDialog" key defaults to false, so the dialog is dismissed. An
        // IllegalStateException, for example from requireContext after detach, is ignored.
        final boolean show = what.getBoolean("showAskDialog", false);
        try {
            if (show) showStartQuanetroDialog();
            else dismissStartQuanetroDialog();
        } catch (IllegalStateException e) {
        }
    }

    private void onUserChanged(int event, Bundle what) {
        // The Bundle needs User's class loader before getParcelable can unmarshal the User object.
        what.setClassLoader(User.class.getClassLoader());
        User user = what.getParcelable("user");

        // A null user is ignored, so the panel keeps showing the previous user.
        if (user == null) return;

        try {
            updateUserPanel(user);
        } catch (IllegalStateException e) {
        }
    }
    /**
     * Stores the user, pushes its balance to the top panel, then fills the drawer header views
     * that exist in the layout. requireContext inside can throw IllegalStateException after
     * detach, which callers catch.
     */
    public void updateUserPanel(User user) throws IllegalStateException {
        currentUser = user;
        if (topStatusPanel != null) {
            // Balance falls back to 0 when the user or its balance is null.
            topStatusPanel.setBalance(user != null && user.getBalance() != null ? currentUser.getBalance() : 0);
        }
        // Only the balance is updated before the view is created.
        if (null == rootView) return;

        TextView navigationUserCodeText = rootView.findViewById(R.id.navigationUserCodeText);
        if (currentUser != null && navigationUserCodeText != null) {
            navigationUserCodeText.setText(currentUser.getCode());
        }

        LinearLayout navigationUserLayout = rootView.findViewById(R.id.navigationUserLayout);

        TextView navigationUserNameText = rootView.findViewById(R.id.navigationUserNameText);
        if (navigationUserNameText != null) {
            navigationUserNameText.setText(currentUser != null ? currentUser.getName() : null);
            // The whole user block collapses when the name text is blank, for example when the
            // user has no name.
            navigationUserLayout.setVisibility(StringUtils.isBlank(navigationUserNameText.getText()) ? View.GONE : View.VISIBLE);
        }

        ImageView navigationUserPhoto = rootView.findViewById(R.id.navigationUserImage);
        if (navigationUserPhoto != null) {
            // Picasso loads the photo asynchronously through ImageTransformation and shows the
            // launcher icon until it arrives.
            if (currentUser.hasPhoto()) {
                Picasso.get()
                        .load(currentUser.getPhoto())
                        .transform(new ImageTransformation())
                        .placeholder(R.mipmap.ic_launcher)
                        .into(navigationUserPhoto);
            }
            navigationUserPhoto.setVisibility(currentUser.hasPhoto() ? View.VISIBLE : View.GONE);
        }

        TextView navigationUserPriorityText = rootView.findViewById(R.id.navigationUserPriorityText);
        if (navigationUserPriorityText != null) {
            // Formatted with CurrencyUtils.formatAmount; the text is empty when there is no
            // priority value.
            navigationUserPriorityText.setText(currentUser != null && currentUser.getPriority() != null ? CurrencyUtils.formatAmount(requireContext(), currentUser.getPriority(), false) : "");
        }
        // Priority is shown only when the "showpriority" preference is exactly "1" and the user
        // has a priority.
        final boolean isShowPriority = Objects.equals(preferences.getString("showpriority", "0"), "1");

        LinearLayout navigationUserPriorityLayout = rootView.findViewById(R.id.navigationUserPriorityLayout);
        if (navigationUserPriorityLayout != null) {
            navigationUserPriorityLayout.setVisibility(isShowPriority && (currentUser != null && currentUser.getPriority() != null) ? View.VISIBLE : View.GONE);
        }

        TextView navigationUserBonusText = rootView.findViewById(R.id.navigationUserBonusText);
        if (navigationUserBonusText != null) {
            navigationUserBonusText.setText(currentUser != null && currentUser.getBonusBalance() != null ? CurrencyUtils.formatAmount(requireContext(), currentUser.getBonusBalance(), false) : "");
        }

        LinearLayout navigationUserBonusLayout = rootView.findViewById(R.id.navigationUserBonusLayout);
        if (navigationUserBonusLayout != null) {
            // Unlike priority, the bonus row depends only on the bonus value being non-null, not
            // on any preference.
            navigationUserBonusLayout.setVisibility(currentUser != null && currentUser.getBonusBalance() != null ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reuses child fragments already present in the containers, such as ones restored after
     * recreation, so panels are not added twice. All additions share one transaction.
     */
    protected void setupStatusPanels() {
        final FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();

        topStatusPanel = (TopStatusPanelFragment) childFragmentManager.findFragmentById(R.id.topStatusPanel);
        if (topStatusPanel == null) {
            topStatusPanel = TopStatusPanelFragment.newInstance();
            fragmentTransaction.add(
                    R.id.topStatusPanel,
                    topStatusPanel
            );

            // The balance is seeded only on a newly created top panel, and only when a user is
            // already known.
            if (currentUser != null) {
                topStatusPanel.setBalance(currentUser.getBalance() != null ? currentUser.getBalance() : 0.0);
            }
        }

        bottomStatusPanel = (BottomStatusFragment) childFragmentManager.findFragmentById(R.id.bottomStatusPanel);
        if (bottomStatusPanel == null) {
            bottomStatusPanel = BottomStatusFragment.newInstance();
            fragmentTransaction.add(
                    R.id.bottomStatusPanel,
                    bottomStatusPanel
            );
        }

        activeOrdersPanel = (ActiveOrderFragment) childFragmentManager.findFragmentById(R.id.activeOrders);
        if (activeOrdersPanel == null) {
            activeOrdersPanel = ActiveOrderFragment.newInstance();
            fragmentTransaction.add(
                    R.id.activeOrders,
                    activeOrdersPanel
            );
        }

        inAppNotificationsPanel = (InAppNotificationsFragment) childFragmentManager.findFragmentById(R.id.inAppNotifications);
        if (inAppNotificationsPanel == null) {
            inAppNotificationsPanel = InAppNotificationsFragment.newInstance();
            fragmentTransaction.add(
                    R.id.inAppNotifications,
                    inAppNotificationsPanel
            );
        }

        // commit() is asynchronous, so newly added panels may not be attached when this method
        // returns, although the fields already point at them.
        fragmentTransaction.commit();
    }

    public void createServiceListener() {
        // Each override only posts to mainHandler; the work runs later on the UI thread, after the
        // binder call has returned.
        serviceListener = new StatusCallback.Stub() {
            @Override
            public void onOrderStatusChanged(Order order, int status, long endtime) {
                mainHandler.post(() -> showOrderAsk(status, order, endtime));
            }

            @Override
            public void onOrderAccepted(Order order, long endTime) {
                mainHandler.post(() -> updateInAppNotification(order, endTime));
            }

            @Override
            public void onOrderCanceled() {
                // The order-canceled callback opens the permissions screen.
                mainHandler.post(this::openPermissions);
            }

            @Override
            public void onStateChanged(int state) {
                mainHandler.post(() -> updateConnectionState(state));
            }

            @Override
            public void onTariffUpdated(String tariffName, double minPrice) {
                mainHandler.post(() -> showStartSessionPrompt(tariffName, minPrice));
            }

            @Override
            public void onAmountUpdated(String tariffName, double minPrice, int timeSec) {
                mainHandler.post(() -> showSessionWithDuration(tariffName, minPrice, timeSec));
            }

            // Same pattern as showStartSessionPrompt: skip when disconnected, clear the service
            // cache while ignoring failure, then show the prompt.
            private void showSessionWithDuration(String tariffName, double minPrice, int timeSec) {
                if (!isServiceConnected()) {
                    return;
                }
                try {
                    service.clearCache();
                } catch(RemoteException e){
                    // ignore
                }
                showSessionAskWithDuration(tariffName, minPrice, timeSec);
            }

            private void showStartSessionPrompt(String tariffName, double minPrice) {
                if (!isServiceConnected()) {
                    return;
                }
                try {
                    service.clearCache();
                } catch(RemoteException e){
                    // ignore
                }
                showStartSessionConfirm(tariffName, minPrice);
            }

            @Override
            public void onPaymentRecorded(String tariffName, double minPrice, String billingDate) {
                mainHandler.post(() -> showSessionWithBilling(tariffName, minPrice, billingDate));
            }

            @Override
            public void onValueChanged(int prepaidTime) {
                mainHandler.post(() -> updatePrepaidTime(prepaidTime));
            }

            @Override
            public void onWaitingChanged(int waiting) {
                mainHandler.post(() -> updatePreOrdersCount(waiting));
            }

            @Override
            public void onNotification(int count, int inDispatcherQueue, boolean cancel, String nextOrderAddress) {
                mainHandler.post(() -> updateBottomPanel(count, inDispatcherQueue, nextOrderAddress));
            }

            @Override
            public void onStarted() {
                // onStarted posts a no-op.
                mainHandler.post(() -> doNothing());
            }

            @Override
            public void onFlagChanged(boolean hasCurrent, int satellitesUsedInFix, int satellitesCount) {
                mainHandler.post(() -> updateGpsStatus(hasCurrent, satellitesUsedInFix, satellitesCount));
            }

            @Override
            public void onStopped() {
                // onStopped opens the login dialog.
                mainHandler.post(this::openLoginFromService);
            }

            @Override
            public void onMessage(String message, int profileId) {
                mainHandler.post(() -> showProfileProposal(message, profileId));
            }

            private void openLoginFromService() {
                showLoginDialog();
            }

            private void showProfileProposal(String message, int profileId) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireContext());
                // The dialog cannot be cancelled by back or outside touch. Yes switches to the
                // proposed profile; No cancels.
                builder.setMessage(String.format(StatusPanelFragment.this.getString(R.string.profile_proposal), message))
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes, (dialog, id) -> acceptProfileProposal(profileId, dialog, id))
                        .setNegativeButton(R.string.no, (dialog, id) -> cancelDialog(dialog, id));
                builder.create().show();
            }

            private void acceptProfileProposal(int profileId, DialogInterface dialog, int id) {
                if (!isServiceConnected()) {
                    return;
                }
                try {
                    // Switches the active profile on the service; a RemoteException is only
                    // logged.
                    service.setActiveProfile(profileId);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            private static void cancelDialog(DialogInterface dialog, int id) {
                dialog.cancel();
            }

            private void showOrderAsk(int status, Order order, long endtime) {
                Bundle bundle = new Bundle();
                // Arguments for the order ask screen: status as "mode", the order, and the
                // deadline as "timeoutTimestamp".
                bundle.putInt("mode", status);
                bundle.putParcelable("order", order);
                bundle.putLong("timeoutTimestamp", endtime);

                try {
                    NavDestination navbse = getNavController()
                            .getCurrentDestination();
                    // No navigation happens when the ask screen is already current, so a second
                    // event's bundle is discarded rather than stacking another copy. A null
                    // destination still navigates.
                    if (navbse == null || navbse.getId() != R.id.orderAskFragment) {
                        getNavController()
                                .navigate(R.id.orderAskFragment, bundle, NavOptionsFactory.create());
                    }
                } catch (IllegalStateException e) {
                }
            }

            private void openPermissions() {
                // Uses the navController field, not getNavController.
                navController.navigate(R.id.permissionsFragment, null, NavOptionsFactory.create());
            }

            private void showSessionWithBilling(String tariffName, double price, String date) {
                if (!isServiceConnected()) {
                    return;
                }
                try {
                    service.clearCache();
                } catch(RemoteException e) {
                    // ignore
                }
                // Joda parses the string in ISO-8601 form, and it is converted to java.util.Date
                // for the billing message.
                DateTime dt = new DateTime(date);
                showSessionAskWithBilling(tariffName, price, dt.toDate());
            }

            // Forwards the waiting count to the top panel as the pre-orders count.
            private void updatePreOrdersCount(int value) {
                topStatusPanel.setPreOrdersCount(value);
            }

            private void updatePrepaidTime(int value) {
                topStatusPanel.setPrepaidTimestamp(value);
            }

            // Both counts and the next order address are forwarded unchanged; the callback's
            // cancel flag is not passed on.
            private void updateBottomPanel(int count, int inDispatcherQueue, String nextOrderAddress) {
                bottomStatusPanel.updateCounts(count, inDispatcherQueue, nextOrderAddress);
            }

            private static void doNothing() {}

            private void updateGpsStatus(boolean hasCurrent, int satellitesUsedInFix, int satellitesCount) {
                topStatusPanel.setGpsStatus(hasCurrent, satellitesUsedInFix, satellitesCount);
            }

            private void updateConnectionState(int value) {
                topStatusPanel.setConnectionState(value);
            }

            private void updateInAppNotification(Order order, long endTime) {
                inAppNotificationsPanel.setNextOrder(order, endTime);
            }
        };
    }

    protected NavController getNavController() {
        // Returns null when the child fragment manager has no primary navigation fragment.
        final Fragment fragment = getChildFragmentManager().getPrimaryNavigationFragment();
        if (null == fragment) return null;

        return NavHostFragment.findNavController(fragment);
    }

    public void openAssignedOrders() {
        closeDrawer();
        if (!(activity instanceof MainActivity)) {
            return;
        }
        final Fragment fragment = ((MainActivity) activity).getCurrentFragment();
        if (fragment instanceof AssignedOrdersFragment) return;

        Bundle args = new Bundle();
        // The assigned orders screen always opens on page 0.
        args.putInt("page", 0);
        getNavController().navigate(R.id.assignedOrdersFragment, args, NavOptionsFactory.create());
    }

    public void openMainMenu() {
        closeDrawer();
        if (!(activity instanceof MainActivity)) {
            return;
        }
        final Fragment fragment = ((MainActivity) activity).getCurrentFragment();
        if (fragment instanceof MainMenuFragment) return;
        getNavController().navigate(R.id.mainMenuFragment, null, NavOptionsFactory.create());
    }

    public void showLoginDialog() {
        // A plain Dialog stretched to full screen, offering login, exit and settings.
        final Dialog login = new Dialog(requireContext());

        login.setContentView(R.layout.dialog_login);
        login.setTitle(R.string.auth);

        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        // Throws NullPointerException at once if the dialog has no window, rather than at the
        // copyFrom call.
        Objects.requireNonNull(login.getWindow());
        params.copyFrom(login.getWindow().getAttributes());

        // Current attributes are copied first so only the size changes; FILL_PARENT has the same
        // value as MATCH_PARENT.
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        params.height = WindowManager.LayoutParams.FILL_PARENT;
        login.getWindow().setAttributes(params);

        ((Button) login.findViewById(R.id.loginOkButton)).setOnClickListener(v -> sendLogin(login, v));
        ((Button) login.findViewById(R.id.loginExitButton)).setOnClickListener(this::onExitClicked);
        ((Button) login.findViewById(R.id.loginSettingsButton)).setOnClickListener(v -> openLoginSettings(login, v));

        login.show();
    }

    private void onExitClicked(View view) {
        exitApp();
    }
    private void sendLogin(Dialog dialog, View v) {
        // When disconnected the method returns before dismissing, so the dialog stays open with
        // the typed values.
        if (!isServiceConnected())
            return;

        final EditText loginEdit = dialog.findViewById(R.id.loginEdit);
        final EditText passwordEdit = dialog.findViewById(R.id.passwordEdit);

        try {
            service.login(
                    loginEdit.getText().toString(),
                    passwordEdit.getText().toString()
            );
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        dialog.dismiss();
    }
    private void openLoginSettings(Dialog dialog, View v) {
        // Writes an empty "sid" synchronously with commit() before opening preferences.
        App.getAppPreferences(requireContext()).edit().putString("sid", "").commit();
        navController.navigate(R.id.preferencesFragment);
        dialog.dismiss();
    }

    public void showConfirmDialog(String question) {
        // A second request while a dialog is up is dropped, not queued.
        if (sessionDialogShown) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setMessage(question)
                .setCancelable(true)
                .setPositiveButton(R.string.yes, (dialogInterface, i) -> onSessionConfirmed(dialogInterface, i))
                .setNegativeButton(R.string.no, (dialogInterface, i) -> onSessionDeclined(dialogInterface, i));
        AlertDialog alertDialog = builder.create();
        // The dialog is cancelable, so back or an outside touch dismiss it too; this listener
        // resets the flag on every dismissal path.
        alertDialog.setOnDismissListener(dialogInterface -> sessionDialogShown = false);
        alertDialog.show();
        sessionDialogShown = true;
    }

    private void onSessionConfirmed(DialogInterface dialogInterface, int i) {
        if (!isServiceConnected())
            return;

        sessionDialogShown = false;
        try {
            // The confirmation is sent to the service as the raw command "$SESSION_INIT".
            service.sendRaw("$SESSION_INIT");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void onSessionDeclined(DialogInterface dialogInterface, int i) {
        sessionDialogShown = false;
    }

    public void showStartSessionConfirm(String tariffName, Double minPrice) {
        String question = StringUtils.getString(R.string.start_session_confirm);
        if (!StringUtils.isEmpty(tariffName)) {
            // Locale.ENGLISH keeps a '.' decimal separator in the formatted price whatever the
            // device locale.
            question = String.format(Locale.ENGLISH, StringUtils.getString(R.string.start_session_confirm_with_data), tariffName, minPrice);
        }
        showConfirmDialog(question);
    }

    public void showSessionAskWithDuration(String tariffName, Double minPrice, int distance) {
        String question = StringUtils.getString(R.string.session_ask) + "\n" +
                String.format(Locale.ENGLISH, StringUtils.getString(R.string.session_name), tariffName);
        // With a zero price only the ask text and tariff name are shown.
        if (minPrice != 0) {
            // The value is split as minutes into days, hours and minutes. For example, 1505 gives
            // 1505/1440 = 1 day, (1505 % 1440)/60 = 1 hour and 1505 % 60 = 5 minutes, displayed as
            // "1:01:05".
            int days = distance / (60 * 24);
            int hours = (distance % (60 * 24)) / 60;
            int min = distance % 60;
            String timeDisplay = String.format(Locale.ENGLISH,"%d:%02d:%02d", days, hours, min);
            question += "\n" + String.format(Locale.ENGLISH, StringUtils.getString(R.string.session_duration), timeDisplay);
            question += "\n" + String.format(Locale.ENGLISH, StringUtils.getString(R.string.session_price), minPrice);
        }
        showConfirmDialog(question);
    }

    public void showSessionAskWithBilling(String tariffName, Double minPrice, Date time) {
        String question = StringUtils.getString(R.string.session_ask) + "\n" +
                String.format(Locale.ENGLISH, StringUtils.getString(R.string.session_name), tariffName);
        if (minPrice != 0) {
            // The billing date is added only when the price is non-zero, through the
            // session_billing_date format string.
            question += "\n" + String.format(Locale.ENGLISH, StringUtils.getString(R.string.session_billing_date), time);
            question += "\n" + String.format(Locale.ENGLISH, StringUtils.getString(R.string.session_price), minPrice);
        }
        showConfirmDialog(question);
    }

    private void onGpsEnableClicked(View view) {
        openLocationSettings();
    }

    public void openLocationSettings() {
        // This action string is the one Settings.ACTION_LOCATION_SOURCE_SETTINGS holds, and it
        // opens the system location settings.
        startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
    }

    public void checkGpsState() {
        AppLog.debug("StatusPanelFragment", "Checking GPS access");

        if (null == rootView) return;

        final LocationManager manager = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts; network location being on does not hide the banner.
        final boolean gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        final LinearLayout gpsDisabledLayout = this.rootView.findViewById(R.id.gpsDisabled);
        if (gpsDisabledLayout != null) {
            gpsDisabledLayout.setVisibility(gpsEnabled ? View.GONE : View.VISIBLE);
        }
    }

    private void onNavigationMenuClicked(View v) {
        openMainMenu();
    }
    private void onMessagingClicked(View v) {
        openGlobalChat();
    }
    public void openGlobalChat() {
        closeDrawer();
        if (!(activity instanceof MainActivity)) {
            return;
        }

        final Fragment fragment = ((MainActivity) activity).getCurrentFragment();
        // Either chat screen counts as already open.
        if (fragment instanceof GlobalChatChannelFragment || fragment instanceof GlobalChatWriteFragment) return;

        getNavController().navigate(R.id.globalChatChannelFragment, null, NavOptionsFactory.create());
    }
    private void onSettingsClicked(View v) {
        openPreferences();
    }
    public void openPreferences() {
        closeDrawer();
        if (!(activity instanceof MainActivity)) {
            return;
        }

        final Fragment fragment = ((MainActivity) activity).getCurrentFragment();
        if (fragment instanceof PreferencesFragment) return;

        getNavController().navigate(R.id.preferencesFragment, null, NavOptionsFactory.create());
    }
    private void onAssignedOrdersClicked(View v) {
        openAssignedOrders();
    }
    private void onExitButtonClicked(View v) {
        // The exit button does not navigate; it shows MainMenuFragment's exit dialog with this
        // fragment.
        openMainMenuAdvanced();
    }

    public void onProfileClicked() {
        closeDrawer();

        showRegionPicker();
    }

    public void openMainMenuAdvanced() {
        MainMenuFragment.showExitDialog(this);
    }
    public void showRegionPicker() {
        if (!isServiceConnected()) {
            return;
        }
        try {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // Copies the service's profiles into an ArrayList for the picker and adds it by the
            // tag "region" without a container view.
            transaction.add(ProfileSelectFragment.newInstance(new ArrayList<>(service.getProfiles())), "region");
            transaction.commit();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
