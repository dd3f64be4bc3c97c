package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import app.support.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;

/**
 * Адаптер главного экрана таксометра: кнопочная сетка, которая заполняется
 * пунктами в зависимости от настроек
 *  - Post: setRentanexActive - смена иконки таксометра в меню
 */
public class MainMenuGridAdapter extends MenuAdapter {
    private Integer adsCount = 0;
    private Integer reservationCount = 0;
    public boolean free = false;

    // SharedPreferences хранит слушателей по слабой ссылке, поэтому держим ссылку здесь
    private SharedPreferences.OnSharedPreferenceChangeListener settingsListener;

    private static final List<String> toggleSettingKeys = Arrays.asList(
        "changestatus_enable",
        "cabinet_enabled"
    );

    /**
     * Each adapter instance registers its own preference listener in the constructor.
     */
    public MainMenuGridAdapter(Context context) {
        super(context);
        registerSettingsListener();
    }

    private void registerSettingsListener() {
        settingsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                AppLog.logDebug("MainMenuGridAdapter", "Изменена настройка " + key);
                if (toggleSettingKeys.contains(key)) {
                    loadItems();
                }
            }
        };
        App.getAppPreferences(context).registerOnSharedPreferenceChangeListener(settingsListener);
    }

    /**
     * в зависимости от настроек заполняем
     * кнопочную сетку на главном экране
     */
    @Override
    protected void loadItems() {
        // A fresh list is built on every call, so an icon set earlier by setRentanexActive is lost
        // and "rentanex" reverts to its default icon until setRentanexActive is called again.
        items = new ArrayList<>();

        SharedPreferences prefs = App.getDefaultPreferences();
        // Preferences are stored as strings; only exactly "1" enables the item, and a missing key
        // counts as "0".
        if (Objects.equals(prefs.getString("changestatus_enable", "0"), "1")) {
            items.add(new MenuItem("changestatus", context.getString(R.string.status_busy), R.drawable.status_busy));
        }

        // The order of these adds is the grid order. getView picks items by key, not position, so
        // reordering does not move the badges.
        items.add(new MenuItem("regions", context.getString(R.string.regions), R.drawable.regions));
        items.add(new MenuItem("rentanex", context.getString(R.string.rentanex), R.drawable.rentanex));
        items.add(new MenuItem("reservorders", context.getString(R.string.reservorders), R.drawable.calendar));
        items.add(new MenuItem("messages", context.getString(R.string.messages), R.drawable.messages));
        items.add(new MenuItem("ads", context.getString(R.string.open_ads), R.drawable.ads_quad));

        //кабинет водителя если настройка включена, иначе статистика
        if (Objects.equals(prefs.getString("cabinet_enabled", "0"), "1"))
            items.add(new MenuItem("cabinet", context.getString(R.string.cabinet), R.drawable.cabinet));
        else
            items.add(new MenuItem("statistic", context.getString(R.string.statistic), R.drawable.chronometer));

        // The total is 9 items, or 10 when "changestatus_enable" is "1", because exactly one of
        // cabinet or statistic is always added.
        items.add(new MenuItem("advanced", context.getString(R.string.advanced), R.drawable.info));
        items.add(new MenuItem("settings", context.getString(R.string.settings), R.drawable.settings));
        items.add(new MenuItem("exit", context.getString(R.string.exit), R.drawable.exit));

        notifyDataSetChanged();
    }

    /**
     * Must not be null: getView unboxes it for the adsCount > 0 check.
     */
    public void setAdsCount(Integer adsCount) {
        AppLog.logDebug("MainMenuGridAdapter", "Изменилось количество непрочитанных объявлений: " + adsCount);
        this.adsCount = adsCount;
        notifyDataSetChanged();
    }

    public void setFree(boolean free) {
        this.free = free;
        notifyDataSetChanged();
    }

    public void setReservationCount(int reservationCount) {
        this.reservationCount = reservationCount;
        notifyDataSetChanged();
    }

    /**
     * показываем значки со счётчиками непрочитанных объявлений и
     * предварительных заказов, а также текущий статус водителя
     * @param position - позиция пункта меню сетки
     * @param convertView - view элемента меню
     * @param parent - контейнер view-кнопок меню
     * @return view пункта меню главного экрана
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = super.getView(position, convertView, parent);
        MenuAdapter.MenuItem item = (MenuAdapter.MenuItem) getItem(position);

        // Without a holder, the view is returned exactly as the base adapter built it, with no
        // badge or status changes.
        MenuAdapter.ViewHolder holder = (MenuAdapter.ViewHolder) convertView.getTag();

        if (holder != null)
            switch (item.key) {
                case "ads" :

                    // Only a positive count touches the badge; for zero or less, countView is left
                    // as super.getView produced it.
                    if (adsCount > 0)
                    {
                        AppLog.logDebug("MainMenuGridAdapter", "Показываем значок с кол-во объявлений" );
                        // Locale.ENGLISH keeps the digits ASCII whatever the device locale.
                        holder.countView.setText(String.format(Locale.ENGLISH, "%d", this.adsCount));
                        holder.countView.setVisibility(View.VISIBLE);
                    }

                break;

                case "reservorders" :
                    if (reservationCount > 0)
                    {
                        AppLog.logDebug("MainMenuGridAdapter", "Показываем значок с кол-во предварительных" );
                        holder.countView.setText(String.format(Locale.ENGLISH, "%d", this.reservationCount));
                        holder.countView.setVisibility(View.VISIBLE);
                    }

                break;

                case "changestatus" :
                    // The title and icon set in loadItems are overwritten on every bind, so the
                    // `free` flag decides what the status button shows.
                    if (free)
                    {
                        holder.titleView.setText(context.getString(R.string.status_free));
                        holder.iconView.setImageResource(R.drawable.status_free);
                    }
                    else
                    {
                        holder.titleView.setText(context.getString(R.string.status_busy));
                        holder.iconView.setImageResource(R.drawable.status_busy);
                    }
                break;
            }
        return convertView;
    }

    /**
     * меняем иконку таксометра в меню в зависимости от того, активен ли он
     *@param active активен ли таксометр
     */
    public void setRentanexActive(boolean active) {
        // Only the first "rentanex" item changes. The icon lives on the item object, so the next
        // loadItems discards it.
        for (MenuAdapter.MenuItem item : items) {
            if (item.key.equals("rentanex")) {
                item.iconRes = active ? R.drawable.rentanex_active : R.drawable.rentanex;
                break;
            }
        }

        // Уведомляем адаптер о том, что данные изменились
        notifyDataSetChanged();
    }
}
