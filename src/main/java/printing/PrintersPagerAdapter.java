/*
 * Provides two printer tabs, Bluetooth and network, each built by PrinterPageFragment.newInstance
 * with the same order id and print data. TYPES and TITLES are parallel arrays read by the same
 * position. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach the resumed
 * state.
 */
package printing;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;

/**
 * Вкладки принтеров ESC/POS для печати чека заказа: Bluetooth и сетевой принтер
 */
public class PrintersPagerAdapter extends FragmentPagerAdapter {
    private static final int[] TYPES = {PrinterPageFragment.TYPE_BLUETOOTH, PrinterPageFragment.TYPE_NETWORK};
    /**
     * This array must keep the same length and order as TYPES. getCount is taken from TYPES, so a
     * shorter array here would fail in getPageTitle.
     */
    private static final int[] TITLES = {R.string.printer_bluetooth, R.string.printer_network};

    private final Context context;
    private final Integer orderId;
    private final String data;

    public PrintersPagerAdapter(Context context, FragmentManager fragmentManager, Integer orderId, String data) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
        this.orderId = orderId;
        this.data = data;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when the manager holds no fragment for the position
        // yet, so each tab gets a new instance.
        return PrinterPageFragment.newInstance(TYPES[position], orderId, data);
    }

    @Override
    public int getCount() {
        return TYPES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(TITLES[position]);
    }
}
