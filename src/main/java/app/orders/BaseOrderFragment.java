package app.orders;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.support.AppLog;
import app.support.PreferenceFlags;

import orderdialog.OrderBillingDialogFragment;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;

/**
 * Базовый фрагмент экранов состояния заказа (подтверждён, ожидание, в пути, оплата, завершён)
 */
public abstract class BaseOrderFragment extends BaseFragment {

    protected Order order;
    protected View rootView;
    protected boolean confirmActions;

    public abstract int getLayoutId();

    /**
     * Builds the screen through reflection, so every subclass needs a public no-argument
     * constructor. Any reflection failure is logged and null is returned, which callers must
     * handle.
     */
    public static BaseOrderFragment create(Class<? extends BaseOrderFragment> fragmentClass, Order order) {
        try {
            BaseOrderFragment fragment = fragmentClass.newInstance();
            Bundle args = new Bundle();
            args.putParcelable("order", order);
            fragment.setArguments(args);
            // The field is set as well as the arguments so the order is there before onCreate.
            // After recreation only the arguments and saved state carry it.
            fragment.order = order;
            return fragment;
        } catch (ReflectiveOperationException e) {
            AppLog.logThrowable("BaseOrderFragment", e);
            return null;
        }
    }

    public void setOrder(Order order) {
        this.order = order;
        // This can run before onCreateView, while rootView is still null, so an overriding
        // updateViews must allow for that.
        updateViews();
    }

    public void updateViews() {
    }

    protected boolean isServiceReady() { return isServiceConnected(); }

    protected boolean isServiceBound() { return isServiceConnected(); }

    protected void registerListener() {
    }

    protected void unregisterListener() {
    }

    // Нажатие на цену: детализация счёта таксометра
    public void onPriceClick() {
        if (!isServiceConnected()) return;
        try {
            OrderBillingDialogFragment.newInstance(service.getTaximeterJson())
                    .show(getChildFragmentManager(), "OrderBillingDialogFragment");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void rejectOrder() {
        if (!isServiceConnected() || order == null) return;
        try {
            service.rejectOrder(order.getId());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // An order set by create or setOrder is kept. On recreation the field starts null, and the
        // arguments are read first, then saved state.
        if (order == null && args != null) {
            order = args.getParcelable("order");
        }
        if (order == null && savedInstanceState != null) {
            order = savedInstanceState.getParcelable("order");
        }
        // Read once per creation, so a changed cfrmStartStop applies only to screens created after
        // the change.
        confirmActions = PreferenceFlags.isEnabled(preferences, "cfrmStartStop");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // First fill once the view exists; later refreshes come through setOrder.
        updateViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current order, including one replaced through setOrder after creation.
        outState.putParcelable("order", order);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Listeners follow the service connection: they are registered on connect and removed on
        // disconnect.
        registerListener();
    }

    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();
        unregisterListener();
    }
}
