/*
 * Presents a list of extra services for one order as rows that can be switched on or off, or
 * counted up and down, and collects the driver's choices as OrderExtra entries. The order's active
 * extras seed selectedExtras. rebuildVisibleExtras then derives visibleExtras from allExtras: it
 * keeps extras that match the order's queue or are already selected, adds rows for order extras
 * whose extra id is 0, and sorts selected rows first. getView binds each row and installs click or
 * check listeners that add, replace or remove entries in selectedExtras. A caller reads the result
 * through getSelectedExtras. Rebuilding reads the order, so the order must be non-null whenever
 * setExtras runs.
 */
package app.extras;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.sound2.SoundPlayer;
import app.support.AppLog;
import app.support.StringUtils;
import app.support.ThemeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.GlobalExtra;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.OrderExtra;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ParcelableJsonObject;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.ui.widgets.icons.Icon;

public class ExtrasAdapter extends BaseAdapter {

    /**
     * Caches the child views of one inflated item_extras row so that recycled rows are rebound
     * without repeated findViewById lookups; the row root must be a LinearLayout or the cast
     * throws.
     */
    public static class ViewHolder {
        LinearLayout rootLayout;
        Icon icon;
        TextView nameView;
        TextView priceView;
        ToggleButton stateToggle;
        TextView countView;
        Button increaseButton;
        Button decreaseButton;

        public ViewHolder(View view) {
            rootLayout = (LinearLayout) view;
            icon = (Icon) view.findViewById(R.id.icon);
            nameView = (TextView) view.findViewById(R.id.name);
            priceView = (TextView) view.findViewById(R.id.price);
            stateToggle = (ToggleButton) view.findViewById(R.id.stateButton);
            countView = (TextView) view.findViewById(R.id.countTextView);
            increaseButton = (Button) view.findViewById(R.id.countIncreaseButton);
            decreaseButton = (Button) view.findViewById(R.id.countDecreaseButton);
        }
    }

    private Context context;
    private LayoutInflater inflater;
    private Order order;
    /**
     * Full catalogue given through setExtras. It starts empty, so a rebuild before setExtras
     * yields only the rows synthesized from the order.
     */
    private List<GlobalExtra> allExtras = new ArrayList<>();
    /**
     * Rows actually shown, in display order; positions in getView, getItem and getItemId index
     * this list.
     */
    private List<GlobalExtra> visibleExtras = new ArrayList<>();
    /**
     * Current choices; the row handlers replace or remove entries by OrderExtra equality, and the
     * list held here is what getSelectedExtras returns.
     */
    private List<OrderExtra> selectedExtras = new ArrayList<>();
    private SoundPlayer soundPlayer;

    /**
     * Maps an icon name to glyph text loaded from a JSON asset; it stays an empty map if loading
     * fails, so lookups then return null.
     */
    private Map<String, String> iconNames;
    private SharedPreferences preferences;

    /**
     * Reads the whole asset into memory and parses it as one JSON object; read or parse errors are
     * printed and leave the empty map in place.
     */
    public void loadIconNames() {
        iconNames = new HashMap<>();
        try {
            InputStream inputStream = context.getAssets().open("fonts/fontawesome.json");
            // The buffer is sized from available() and filled by a single read call, so the whole
            // asset is expected to arrive in one read.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            int read = inputStream.read(buffer);
            inputStream.close();
            // A result of -1 means end of stream before any byte; any other count goes on to
            // parsing.
            if (read > -1) {
                iconNames = (Map<String, String>) (Map) ParcelableJsonObject.toMap(new JSONObject(new String(buffer, StandardCharsets.UTF_8)));
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Context must be non-null. The order may be null, in which case no selection is seeded and
     * nothing is rebuilt. Icon names are loaded before any row can be bound.
     */
    public ExtrasAdapter(Context context, Order order) {
        this.context = context;
        this.soundPlayer = new SoundPlayer(context.getApplicationContext());
        this.inflater = LayoutInflater.from(context);
        this.order = order;
        this.preferences = App.getDefaultPreferences();
        loadIconNames();

        // Only active order extras start selected. Visible rows are built here only when the order
        // has extras, and at this point allExtras is still empty.
        if (order != null && order.hasExtras()) {
            if (order.hasExtras()) {
                for (OrderExtra extra : order.getExtras()) {
                    if (extra.isActive()) {
                        selectedExtras.add(extra);
                    }
                }
            }
            rebuildVisibleExtras();
        }
    }

    /**
     * Linear scan of selectedExtras that compares each entry's data.id with the extra's id,
     * unboxed from Integer; a non-Integer id makes the cast throw.
     */
    private boolean isSelected(GlobalExtra extra) {
        for (OrderExtra selectedExtra : selectedExtras) {
            if (selectedExtra.data.id == ((Integer) extra.getId()).intValue()) return true;
        }
        return false;
    }

    /**
     * Precondition: order is non-null. An extra from allExtras is kept when it matches the order's
     * queue id or is already selected, so a chosen extra stays listed even if it no longer
     * matches.
     */
    private void rebuildVisibleExtras() {
        visibleExtras.clear();
        for (GlobalExtra extra : allExtras) {
            if (extra.matchesDriver(order.getQueueId()) || isSelected(extra)) {
                visibleExtras.add(extra);
            }
        }
        if (order.hasExtras()) {
            for (OrderExtra orderExtra : order.getExtras()) {
                // An order extra with extra id 0 has no catalogue entry, so a placeholder
                // GlobalExtra with id 0 and the order extra's name and prices is shown instead,
                // with an empty icon name.
                if (orderExtra.getExtraId() == 0) {
                    GlobalExtra extra = new GlobalExtra();
                    extra.setId(orderExtra.getExtraId());
                    extra.setName(orderExtra.getName());
                    extra.setPrice(orderExtra.getPrice());
                    extra.setPricePercent(orderExtra.getPricePercent());
                    extra.setIconName("");
                    visibleExtras.add(extra);
                }
            }
        }
        // Selected rows come before unselected ones, and ties are ordered by case-sensitive
        // String.compareTo on the name. For example, a selected "Wagon" precedes an unselected
        // "Animal", and among unselected rows "Zebra" precedes "animal" because uppercase letters
        // sort first.
        Collections.sort(visibleExtras, new Comparator<GlobalExtra>() {
            @Override
            public int compare(GlobalExtra extra1, GlobalExtra extra2) {
                boolean selected1 = isSelected(extra1);
                boolean selected2 = isSelected(extra2);
                if (selected1 != selected2) return selected1 ? -1 : 1;
                return extra1.getName().compareTo(extra2.getName());
            }
        });
    }

    /**
     * Replaces all three lists with the parcelable lists stored under keys of the form
     * "ExtrasAdapter_" plus the list name. Nothing is rebuilt or redrawn here, and a missing key
     * leaves the field null.
     */
    public void restoreState(Bundle savedInstanceState) {
        AppLog.debug("ExtrasAdapter", "onRestoreInstanceState");
        selectedExtras = savedInstanceState.getParcelableArrayList("ExtrasAdapter" + "_" + "selectedExtras");
        allExtras = savedInstanceState.getParcelableArrayList("ExtrasAdapter" + "_" + "extras");
        visibleExtras = savedInstanceState.getParcelableArrayList("ExtrasAdapter" + "_" + "visibleExtras");
    }

    /**
     * Binds one visible extra to a row, reusing a recycled view's ViewHolder when one is passed
     * in.
     */
    @Override
    public View getView(final int position,
                        View view,
                        ViewGroup parent) {
        ViewHolder viewHolder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_extras, parent, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        final GlobalExtra extra = (GlobalExtra) getItem(position);
        // All three conditions must hold: the order does not lock extras, the no_extras_change
        // preference is not "1" (it defaults to "0"), and the extra matches the order's queue id.
        final boolean extraAvailable = !order.isDisableExtrasChange() && !preferences.getString("no_extras_change", "0").equals("1") && extra.matchesDriver(order.getQueueId()); // Дополнительная услуга доступна для изменения к данному заказу
        final OrderExtra orderExtra;

        // Takes the first selected entry whose extra id equals this extra's id; null means the row
        // is unselected.
        OrderExtra selected = null;
        for (OrderExtra selectedExtra : selectedExtras) {
            if (selectedExtra.getExtraId() == ((Integer) extra.getId()).intValue()) {
                selected = selectedExtra;
                break;
            }
        }
        orderExtra = selected;

        viewHolder.nameView.setText(extra.getName());
        // A selected row shows its OrderExtra's toString; otherwise the row shows the extra's
        // display string, built with the context.
        viewHolder.priceView.setText(orderExtra != null ? orderExtra.toString() : extra.toDisplayString(context));
        viewHolder.icon.setText(iconNames.get(extra.getIconName()));
        // Color.parseColor throws IllegalArgumentException for a color string it cannot parse, so
        // every shown extra needs a valid icon color.
        viewHolder.icon.setTextColor(Color.parseColor(extra.getIconColor()));

        if (orderExtra != null && orderExtra.isActive()) {
            viewHolder.rootLayout.setBackgroundColor(ThemeUtils.getThemeColor(context, R.attr.inputBackground));
        } else { // Запись не выбрана
            viewHolder.rootLayout.setBackgroundColor(ThemeUtils.getThemeColor(context, R.attr.backColor));
        }

        // Extras that allow multiples get the counter controls and lose the toggle; other extras
        // get the toggle and lose the counter. Both branches set all four visibilities because the
        // row may be recycled from the other kind.
        if (extra.isAllowMultiple()) {
            viewHolder.countView.setVisibility(View.VISIBLE);
            viewHolder.increaseButton.setVisibility(View.VISIBLE);
            viewHolder.decreaseButton.setVisibility(View.VISIBLE);
            viewHolder.stateToggle.setVisibility(View.GONE);
            // Inactive or missing selections show "0". The buttons later read this text back as
            // the current quantity.
            viewHolder.countView.setText(orderExtra != null && orderExtra.isActive() ? String.valueOf(orderExtra.getCount()) : "0");

            TextView countText = viewHolder.countView;
            viewHolder.increaseButton.setActivated(orderExtra != null && orderExtra.isActive());
            viewHolder.decreaseButton.setActivated(orderExtra != null && orderExtra.isActive());

            // Кнопка увеличения
            viewHolder.increaseButton.setOnClickListener(null);
            // A disabled button ignores clicks, so the listener below runs only for available
            // extras.
            viewHolder.increaseButton.setEnabled(extraAvailable);
            // The listener is replaced on every bind so that the captured position and count view
            // belong to the row as it is bound now.
            viewHolder.increaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GlobalExtra extra = (GlobalExtra) getItem(position);
                    OrderExtra orderExtra = extra.toOrderExtra();
                    orderExtra.setGlobalExtra(extra);
                    orderExtra.setExtraId((Integer) extra.getId());

                    // The current count comes from the row's text, not from selectedExtras, and
                    // empty text counts as 0. For example, "2" becomes 3, the text is set to "3",
                    // and one entry with count 3 ends up at the end of the list.
                    int count = StringUtils.isEmpty(String.valueOf(countText.getText())) ? 0 : Integer.parseInt(String.valueOf(countText.getText()));
                    count++; // Увеличиваем количество

                    orderExtra.setCount(count);
                    countText.setText(String.valueOf(count));
                    soundPlayer.playSound("sound:extras:checkout");

                    orderExtra.setName(extra.getName());

                    if (selectedExtras.contains(orderExtra)) { // удаляем перед вставкой, чтобы в списке была последняя запись, а не первая вставленная
                        selectedExtras.remove(orderExtra);
                    }
                    selectedExtras.add(orderExtra);
                }
            });

            // Кнопка уменьшения
            viewHolder.decreaseButton.setOnClickListener(null);
            viewHolder.decreaseButton.setEnabled(extraAvailable);
            // Mirrors the increase handler but subtracts one from the shown count and clamps the
            // result at zero; no sound is played.
            viewHolder.decreaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GlobalExtra extra = (GlobalExtra) getItem(position);
                    OrderExtra orderExtra = extra.toOrderExtra();

                    // Example: text "1" gives 0, so the old entry is removed and nothing is added
                    // back; text "0" gives -1, which is then clamped to 0.
                    int count = StringUtils.isEmpty(String.valueOf(countText.getText())) ? 0 : Integer.valueOf(String.valueOf(countText.getText())) - 1;
                    if (count < 0) count = 0; // Если количество ушло в минус, ставим ноль

                    orderExtra.setCount(count);
                    countText.setText(String.valueOf(count));

                    if (selectedExtras.contains(orderExtra)) {
                        selectedExtras.remove(orderExtra);
                    }
                    if (count > 0) { // Если количество не ноль, добавляем запись. Иначе запись удаляется вообще (если количество нулевое)
                        selectedExtras.add(orderExtra);
                    }
                }
            });

        } else {
            viewHolder.stateToggle.setVisibility(View.VISIBLE);
            viewHolder.countView.setVisibility(View.GONE);
            viewHolder.increaseButton.setVisibility(View.GONE);
            viewHolder.decreaseButton.setVisibility(View.GONE);

            viewHolder.stateToggle.setOnCheckedChangeListener(null);
            // The old listener was detached first, so setting the checked state of a recycled row
            // does not fire it and alter selectedExtras.
            viewHolder.stateToggle.setChecked(orderExtra != null && orderExtra.isActive());
            viewHolder.stateToggle.setEnabled(extraAvailable);
            // Checking removes any equal entry and then appends a fresh one from toOrderExtra;
            // unchecking removes one equal entry. The sound plays only on checking.
            viewHolder.stateToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    GlobalExtra extra = (GlobalExtra) getItem(position);
                    OrderExtra orderExtra = extra.toOrderExtra();
                    if (isChecked) {
                        soundPlayer.playSound("sound:extras:checkout");
                        if (selectedExtras.contains(orderExtra)) { // удаляем перед вставкой, чтобы в списке была последняя запись, а не первая вставленная
                            selectedExtras.remove(orderExtra);
                        }
                        selectedExtras.add(orderExtra);
                    } else {
                        selectedExtras.remove(orderExtra);
                    }
                }
            });
        }

        return view;
    }

    /**
     * Keeps the caller's list itself and rebuilds at once, so the order must already be non-null.
     */
    public void setExtras(List<GlobalExtra> extras) {
        allExtras = extras;
        rebuildVisibleExtras();
    }

    /**
     * Discards the current selection and reseeds it from the order's active extras. A null order
     * leaves the selection empty and the visible list unchanged.
     */
    public void setOrder(Order order) {
        this.order = order;
        // Добавляем выбранные записи
        selectedExtras.clear();
        if (order != null && order.hasExtras()) {
            for (OrderExtra extra : order.getExtras()) {
                if (extra.isActive()) {
                    selectedExtras.add(extra);
                }
            }
        }
        if (order != null) {
            rebuildVisibleExtras();
        }
    }

    /**
     * Returns the live list rather than a copy, so later row clicks keep changing what the caller
     * holds.
     */
    public List<OrderExtra> getSelectedExtras() {
        return selectedExtras;
    }

    public int getCount() {
        return visibleExtras.size();
    }

    public Object getItem(int position) {
        return visibleExtras.get(position);
    }

    /**
     * The id is unboxed from Integer and widened to long; placeholder rows all report 0.
     */
    public long getItemId(int position) {
        return ((Integer) visibleExtras.get(position).getId()).intValue();
    }

    public boolean isEmpty() {
        return getCount() == 0;
    }
}
