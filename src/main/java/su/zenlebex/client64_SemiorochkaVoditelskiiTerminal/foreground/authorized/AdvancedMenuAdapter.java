/*
 * Builds the advanced menu list. Payment, photo report and promised payment appear only when their
 * string preference equals "1". Sync and about are always present, and GPS status is shown unless
 * GpsStatusUtils reports it hidden.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Objects;

import app.location.GpsStatusUtils;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;

public class AdvancedMenuAdapter extends MenuAdapter {
    public AdvancedMenuAdapter(Context c) {
        super(c);
    }

    @Override
    protected void loadItems() {
        // Called from the MenuAdapter constructor, before this class's constructor body. Each call
        // rebuilds the list from scratch in a fixed order.
        items = new ArrayList<>();
        SharedPreferences preferences = App.getDefaultPreferences();
        // Flags are compared as strings: a missing key counts as "0", and any value other than
        // exactly "1", such as "true", leaves the item out.
        if (Objects.equals(preferences.getString("cardpay_enable", "0"), "1"))
            items.add(new MenuItem("pay", context.getString(R.string.add_payment), R.drawable.card));
        if (Objects.equals(preferences.getString("photo_enable", "0"), "1"))
            items.add(new MenuItem("photo", context.getString(R.string.photoreport), R.drawable.camera));
        if (Objects.equals(preferences.getString("promised_payments_active", "0"), "1"))
            items.add(new MenuItem("promised_payment", context.getString(R.string.promised_payment), R.drawable.wxbanker));
        items.add(new MenuItem("sync", context.getString(R.string.sync), R.drawable.sync));
        if (!GpsStatusUtils.isGpsStatusHidden(context))
            items.add(new MenuItem("gps", context.getString(R.string.gps_status), R.drawable.gps));
        items.add(new MenuItem("about", context.getString(R.string.about), R.drawable.about));
        notifyDataSetChanged();
    }
}
