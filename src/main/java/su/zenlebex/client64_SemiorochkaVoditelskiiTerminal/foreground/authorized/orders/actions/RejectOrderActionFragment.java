/*
 * Rejects or skips the order being asked about and then leaves the screen. The mode and order come
 * from the orderAskFragment back-stack entry or, when that entry is absent, from the service's
 * next pending order. The work starts on each resume while only a loading layout is shown.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.orders.actions;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.navigation.NavBackStackEntry;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.PendingOrder;

public class RejectOrderActionFragment extends BaseFragment {

    private void rejectOrderSafely() { // отклонение входящего заказа
        try {
            rejectOrder(); // отклонение заказа
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void rejectOrder() throws RemoteException { // отклонение заказа
        Order orderObj;
        int mode;

        // A missing orderAskFragment entry makes getBackStackEntry throw IllegalArgumentException,
        // so the pending order is used instead.
        try {
            NavBackStackEntry entry = navController.getBackStackEntry(R.id.orderAskFragment);
            mode = entry.getArguments().getInt("mode");
            orderObj = entry.getArguments().getParcelable("order");
        }
        catch (IllegalArgumentException e) {
            PendingOrder pendingOrder = service.getNextPendingOrder();
            mode = pendingOrder.getMode();
            orderObj = pendingOrder.getOrder();
        }

        if (orderObj != null) {
            // Modes 1 and 2 reject by id and mode 4 skips; any other mode sends nothing, yet the
            // screen is still popped.
            switch (mode) {
                case 1:
                case 2:
                    service.rejectOrder(orderObj.getId());
                    break;
                case 4:
                    service.skipOrder(orderObj.getId());
                    break;
            }
        }

        // A RemoteException from the service skips this pop, because the exception propagates to
        // rejectOrderSafely.
        navController.popBackStack();
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_loading, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        runOnActivity(this::rejectOrderSafely);
    }
}
