/*
 * Opens the order the service reports as current by passing its id to orderFragment, or pops
 * itself when there is none. It runs on each resume behind a loading layout. A RemoteException
 * from the service is only printed, and the screen stays where it is.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.orders.actions;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.support.NavOptionsFactory;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;

public class ShowActiveOrderActionFragment extends BaseFragment { // Показать заказ в работе

    private void showActiveOrderSafely() {
        try {
            showActiveOrder();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void showActiveOrder() throws RemoteException {
        Order currentOrder = service.getCurrentOrder();
        // With no current order there is nothing to show, so the fragment leaves without
        // navigating.
        if (currentOrder == null) {
            navController.popBackStack();
            return;
        }

        Bundle extras = new Bundle();
        // The id travels under the "orderId" argument key.
        extras.putInt("orderId", currentOrder.getId());
        navigateWithOptions(R.id.orderFragment, extras, NavOptionsFactory.fromController(navController));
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
        runOnActivity(this::showActiveOrderSafely);
    }
}
