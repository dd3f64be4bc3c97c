/*
 * Navigation helper bound to MainActivity. It opens a pending deep-link intent held by the
 * activity, and shows the service's next pending order on the order ask screen.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import app.support.NavOptionsFactory;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.MainActivity;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.PendingOrder;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService2;

import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

class NavigationHelper {

    MainActivity activity;

    public NavigationHelper(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns true only when it navigated. A pending intent without data is still reported
     * complete through finishAction but returns false.
     */
    public boolean handleDeepLink(NavController controller) {
        Intent intent = activity.getPendingIntent();
        if (intent == null) return false;
        activity.finishAction("http://schema.org/CompletedActionStatus");
        Uri uri = intent.getData();
        if (uri != null) {
            controller.navigate(uri, NavOptionsFactory.create());
            return true;
        } else
            return false;
    }

    /**
     * A RemoteException is treated like having no pending order.
     */
    public void showPendingOrder(SkatService2 service, NavController navController) {
        PendingOrder pending = null;
        try {
            pending = service.getNextPendingOrder();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if (pending == null) return;

        Bundle args = new Bundle();
        args.putInt("mode", pending.getMode());
        args.putParcelable("order", pending.getOrder());
        long remainingTime = pending.getTimeoutTimestamp();
        args.putLong("timeoutTimestamp", remainingTime);
        try {
            // Navigation is skipped when the order ask screen is already current, so it is not
            // stacked twice. An IllegalStateException from the controller is ignored.
            NavDestination current = navController.getCurrentDestination();
            if (current == null || current.getId() != R.id.orderAskFragment)
                navController.navigate(R.id.orderAskFragment, args, NavOptionsFactory.create());
        } catch (IllegalStateException ignored) {}
    }
}
