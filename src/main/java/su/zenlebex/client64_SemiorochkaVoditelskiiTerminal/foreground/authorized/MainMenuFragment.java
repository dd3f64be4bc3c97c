/*
 * Main menu screen. Its grid uses MainMenuGridAdapter, whose state and counters are updated from
 * "SkatServiceState" events re-subscribed on every resume. Taps route by item key: status toggling
 * through the service, navigation, or order handling. Several active orders open the assigned
 * list, a single one opens that order, and otherwise a rate chooser is shown whose choice starts a
 * direct order. Back press is consumed with a hint toast, and exit goes through showExitDialog. A
 * one-time showcase highlights the drawer's messaging button once both the view and the service
 * exist.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import app.support.AppLog;
import app.support.NavOptionsFactory;

import app.exitdialog.ExitDialogFragment;
import app.support.BackPressHandler;

import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;

import app.support.PreferenceFlags;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.event.EventReceiver;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Rate;

public class MainMenuFragment extends BaseFragment implements BackPressHandler,
        AdapterView.OnItemClickListener, RateChooseDialogFragment.OnRateChosenListener {

    View rootView;
    MainMenuGridAdapter menuAdapter;
    Toast exitToast;

    /**
     * Static so other fragments can reuse it. When "exit_no_dialog" is true the app exits at once;
     * otherwise an ExitDialogFragment is added under tag "exit" to the given fragment's child
     * manager.
     */
    public static void showExitDialog(BaseFragment fragment) {
        if (fragment.preferences.getBoolean("exit_no_dialog", false))
            fragment.exitApp();
        else {
            FragmentTransaction transaction = fragment.getChildFragmentManager().beginTransaction();
            transaction.add(ExitDialogFragment.newInstance(), "exit");
            transaction.commit();
        }
    }

    protected void showGlobalMessagingHint() {
        // Needs both the view and the service. It is called from onCreateView and from
        // onServiceConnected, so whichever happens second shows the hint.
        if (rootView == null || service == null) return;

        final FancyShowCaseView showcase = new FancyShowCaseView.Builder(requireActivity()).title(getString(R.string.showcase_messaging)).enableAutoTextPosition().
                focusOn(requireActivity().findViewById(R.id.navigationMenuMessagingButton)).
                focusShape(FocusShape.ROUNDED_RECTANGLE).showOnce("globalMessaging").closeOnTouch(true).build();
        // showOnce records the "globalMessaging" id, so after the first display this check skips
        // the drawer and the showcase entirely.
        if (!showcase.isShownBefore()) {
            openDrawer();
            Runnable showShowcase = new Runnable() {
                @Override
                public void run() {
                    showcase.show();
                }
            };
            // The drawer is opened first, and the showcase is posted on the main looper 1000 ms
            // later, giving the drawer a second to open before its button is highlighted.
            Handler handler = new Handler(requireContext().getMainLooper());
            handler.postDelayed(showShowcase, 1000);
        }
    }

    public void openOrderForRate(Rate rate) {
        // startDirectOrder reports whether the rate can be used; a RemoteException leaves the
        // result false, so it shows the blocked toast.
        if (!isServiceConnected()) return;
        boolean isRateAvailable = false;
        try {
            isRateAvailable = service.startDirectOrder(rate.getRateId());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (!isRateAvailable)
            Toast.makeText(getContext(), R.string.skat_service_blocked, Toast.LENGTH_LONG).show();
        else {
            Order current = null;
            try {
                current = service.getCurrentOrder();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // If the order was accepted but the service returns no current order, nothing happens.
            if (current != null) {
                Bundle args = new Bundle();
                args.putInt("orderId", current.getId());
                navigateWithOptions(R.id.orderFragment, args, NavOptionsFactory.create());
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes back. The single toast created in onCreate is reused instead of
        // creating one per press.
        exitToast.setText(R.string.exit_using_button);
        exitToast.show();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        exitToast = Toast.makeText(getContext(), "", Toast.LENGTH_SHORT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main_menu, container, false);
        menuAdapter = new MainMenuGridAdapter(requireContext());

        GridView grid = rootView.findViewById(R.id.mainMenuGrid);
        grid.setOnItemClickListener(this);
        grid.setAdapter(menuAdapter);
        showGlobalMessagingHint();
        return rootView;
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MenuAdapter.MenuItem item = (MenuAdapter.MenuItem) menuAdapter.getItem(position);
        AppLog.logDebug("MainMenuFragment", "Menu item selected: " + item.key);
        try {
            switch (item.key) {
                case "changestatus":
                    if (isServiceConnected())
                        service.setBusy(!menuAdapter.free);
                    break;
                case "messages":
                    navigateTo(R.id.action_mainMenuFragment_to_globalChatChannelFragment);
                    break;
                case "rentanex":
                    if (isServiceConnected()) {
                        // Three or more active orders, for example, open the assigned list at page
                        // 0. Exactly one with a current order opens that order. Zero, or one with
                        // a null current order, falls through to the block check.
                        int count = service.getActiveOrderCount();
                        if (count > 1) {
                            Bundle args = new Bundle();
                            args.putInt("page", 0);
                            navigateWithOptions(R.id.assignedOrdersFragment, args, NavOptionsFactory.create());
                            break;
                        }
                        if (count == 1) {
                            Order order = service.getCurrentOrder();
                            if (order != null) {
                                Bundle args = new Bundle();
                                args.putInt("orderId", order.getId());
                                navigateWithOptions(R.id.orderFragment, args, NavOptionsFactory.create());
                                break;
                            }
                        }
                        // The "rentanex_block" flag stops new orders with a toast. Otherwise the
                        // rate chooser gets the service, and the chosen rate returns through
                        // onRateChosen.
                        if (PreferenceFlags.isEnabled(App.getAppPreferences(parent.getContext()), "rentanex_block"))
                            Toast.makeText(parent.getContext(), R.string.only_order_quanetro_allowed, Toast.LENGTH_SHORT).show();
                        else {
                            if (isServiceConnected())
                                RateChooseDialogFragment.showRateChooser(this, service);
                        }
                    }
                    break;
                case "reservorders":
                    navigateTo(R.id.action_mainMenuFragment_to_preOrdersFragment);
                    break;
                case "ads":
                    navigateTo(R.id.action_mainMenuFragment_to_articlesListFragment);
                    break;
                case "cabinet":
                // Both keys lead to the same destination.
                case "statistic":
                    navigateTo(R.id.action_mainMenuFragment_to_cabinetFragment);
                    break;
                case "advanced":
                    navigateTo(R.id.action_mainMenuFragment_to_advancedMenuFragment);
                    break;
                case "settings":
                    // Clears "sid" with a synchronous commit, which is why the lint warning is
                    // suppressed, before opening preferences.
                    preferences.edit().putString("sid", "").commit();
                    navigateTo(R.id.action_mainMenuFragment_to_preferencesFragment);
                    break;
                case "exit":
                    confirmExit();
                    break;
                case "regions":
                    navigateTo(R.id.action_mainMenuFragment_to_districtsFragment);
                    break;
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    @Override
    public void onResume() {
        super.onResume();
        // BaseFragment.onResume has already restored the service. BaseFragment.onPause removes all
        // subscriptions, so they are registered again on every resume, and runOnActivity defers
        // this until the activity reports a connection. Each result code has its own listener that
        // updates one piece of adapter state.
        runOnActivity(new Runnable() {
            @Override
            public void run() {
                eventBus.subscribe("SkatServiceState", 1, new EventReceiver.ResultListener() {
                    @Override
                    public void onEventResult(int resultCode, Bundle resultData) {
                        boolean disconnect = resultData.getBoolean("isBusy");
                        menuAdapter.setFree(disconnect);
                    }
                });
                eventBus.subscribe("SkatServiceState", 2, new EventReceiver.ResultListener() {
                    @Override
                    public void onEventResult(int code, Bundle data) {
                        int adsCount = data.getInt("adsCount");
                        menuAdapter.setAdsCount(adsCount);
                    }
                });
                eventBus.subscribe("SkatServiceState", 4, new EventReceiver.ResultListener() {
                    @Override
                    public void onEventResult(int code, Bundle data) {
                        // The class loader must be set before getParcelable, or the Order cannot
                        // be unmarshalled. A missing order marks the item inactive.
                        data.setClassLoader(Order.class.getClassLoader());
                        Order activeOrder = data.getParcelable("activeOrder");
                        menuAdapter.setRentanexActive(activeOrder != null);
                    }
                });
                eventBus.subscribe("SkatServiceState", 6, new EventReceiver.ResultListener() {
                    @Override
                    public void onEventResult(int code, Bundle data) {
                        int preordersCount = data.getInt("preOrdersCount");
                        menuAdapter.setReservationCount(preordersCount);
                    }
                });
                eventBus.subscribe("SkatServiceState", 8, new EventReceiver.ResultListener() {
                    @Override
                    public void onEventResult(int code, Bundle data) {
                        // The service may already be null after onPause; the resulting exception
                        // is ignored.
                        try {
                            service.stopWaiting();
                        } catch (Exception ignored) {}
                    }
                });
            }
        });
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        showGlobalMessagingHint();
    }

    public void confirmExit() {
        showExitDialog(this);
    }

    @Override
    public void onRateChosen(Rate rate) {
        openOrderForRate(rate);
    }
}
