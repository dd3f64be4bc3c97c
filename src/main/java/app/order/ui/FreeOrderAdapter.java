/*
 * Feeds a list view with free orders: setOrders copies the given list into the adapter, optionally
 * sorting it by distance, and each getView call inflates or recycles a row whose child views are
 * cached in a ViewHolder kept as the row's tag. Every row is then filled from its order, colored
 * from the theme or from the order's own colors, and sized from a text-size preference scaled by
 * theme font ratios. Display preferences and font sizes are read once, and only the constructor
 * assigns them.
 */
package app.order.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.support.AppSettings;
import app.support.ColorUtils;
import app.support.StringUtils;
import app.support.ThemeUtils;
import app.sound2.CurrencyUtils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.FreeOrder;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.GlobalExtra;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ParcelableJsonObject;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.ui.widgets.icons.Icon;

public class FreeOrderAdapter extends BaseAdapter {
    /**
     * Theme font sizes, read once in the constructor; rows are sized through their ratios to
     * baseFontSize, and baseFontSize is also the default text size.
     */
    private final float baseFontSize;
    private final float increasedFontSize;
    private final float largeFontSize;
    private final float largeFontRatio;
    private final float increasedFontRatio;
    Context context;
    private ArrayList<FreeOrder> orders;
    /**
     * Icon name to glyph text, filled by loadIcons; empty when the asset could not be read or
     * parsed.
     */
    private Map<String, String> icons;
    private DistanceComparator comparator;

    /**
     * Both flags come from preferences in the constructor and default to on; any stored value
     * other than "1" turns them off.
     */
    private boolean sortByDistance = false;
    private boolean showDistance = false;
    /**
     * Chosen by computeTextSize and assigned only in the constructor.
     */
    private float textSize;
    private AppSettings fontHelper;

    public FreeOrderAdapter(Context context) {
        this.context = context;

        this.orders = new ArrayList<>();
        this.comparator = new DistanceComparator();
        this.fontHelper = CurrencyUtils.getCurrency(context);
        SharedPreferences preferences = App.getDefaultPreferences();
        this.showDistance = Objects.equals(preferences.getString("new_fo_showdist", "1"), "1");
        this.sortByDistance = Objects.equals(preferences.getString("new_fo_distsort", "1"), "1");
        // Loaded here so the icon map exists before any row is filled.
        loadIcons();

        this.baseFontSize = ThemeUtils.getThemeDimensionFloat(context, R.attr.baseFontSize, true);
        this.increasedFontSize = ThemeUtils.getThemeDimensionFloat(context, R.attr.increasedFontSize, true);
        this.largeFontSize = ThemeUtils.getThemeDimensionFloat(context, R.attr.largeFontSize, true);

        this.largeFontRatio = largeFontSize / baseFontSize;
        this.increasedFontRatio = increasedFontSize / baseFontSize;

        // Must come after the font-size reads, because the normal and default cases of
        // computeTextSize return baseFontSize.
        this.textSize = computeTextSize();
    }

    /**
     * Looks each child up once per inflated row; createOrderView keeps the result in the row's tag
     * so recycled rows skip these lookups.
     */
    private ViewHolder findViews(View view) {
        ViewHolder holder = new ViewHolder();
        holder.src = (TextView) view.findViewById(R.id.freeOrderItemSrc);
        holder.dst = (TextView) view.findViewById(R.id.freeOrderItemDst);
        holder.counterpartyIcon = (Icon) view.findViewById(R.id.freeOrderItemCounterPartyIcon);
        holder.abandonedIcon = (Icon) view.findViewById(R.id.freeOrderItemAbandonedIcon);
        holder.name = (TextView) view.findViewById(R.id.freeOrderItemName);
        holder.service = (TextView) view.findViewById(R.id.freeOrderItemService);
        holder.extras = (ViewGroup) view.findViewById(R.id.freeOrderItemExtras);
        holder.amount = (TextView) view.findViewById(R.id.freeOrderItemAmount);
        holder.distance = (TextView) view.findViewById(R.id.freeOrderItemDistance);
        holder.regtime = (TextView) view.findViewById(R.id.freeOrderItemRegtime);
        holder.comment = (TextView) view.findViewById(R.id.freeOrderItemComment);
        return holder;
    }

    /**
     * Theme colors are looked up on every call. An order's own foreground color replaces both the
     * note and the base color, and its own background replaces the theme's button background; the
     * background is always set, so a recycled row never keeps the previous order's color.
     */
    public void applyColors(ViewHolder holder, View view, FreeOrder freeOrder) {
        int noteColor = ThemeUtils.getThemeColor(context, R.attr.noteFontColor);
        int baseColor = ThemeUtils.getThemeColor(context, R.attr.baseFontColor);
        int background = ThemeUtils.getThemeColor(context, R.attr.defaultButtonBackground);

        // Проверяем, задан ли цвет в объекте Order
        if (freeOrder.getForegroundColor() != null) {
            noteColor = freeOrder.getForegroundColor();
            baseColor = noteColor;
        }

        // Фоновый цвет
        if (freeOrder.getBackgroundColor() != null) {
            view.setBackgroundColor(freeOrder.getBackgroundColor());
        } else {
            view.setBackgroundColor(background);
        }

        // The source line is offset from the base color by 0.2: lightened when the theme
        // preference is dark or missing, darkened for any other theme.
        String theme = App.getDefaultPreferences().getString("theme", "dark");
        if (theme == null || theme.equals("dark")) {
            holder.src.setTextColor(ColorUtils.lighten(baseColor, 0.2));
        } else {
            holder.src.setTextColor(ColorUtils.darken(baseColor, 0.2));
        }
        holder.dst.setTextColor(baseColor);
        holder.name.setTextColor(baseColor);
        holder.service.setTextColor(baseColor);
        holder.regtime.setTextColor(baseColor);
        holder.distance.setTextColor(baseColor);
        // Without an order color the counterparty icon uses the icon_states color list, which can
        // vary with view state; with one it gets that plain color.
        if (freeOrder.getForegroundColor() != null) {
            holder.counterpartyIcon.setTextColor(baseColor);
        } else {
            holder.counterpartyIcon.setTextColor(ContextCompat.getColorStateList(context, R.color.icon_states));
        }
        holder.comment.setTextColor(noteColor);
        holder.amount.setTextColor(noteColor);
    }

    /**
     * Sets text and visibility of every view from the order, so a recycled row shows nothing of
     * its previous order. Empty fields hide their views, except the source line, which falls back
     * to a fixed resource string.
     */
    public void fillOrder(ViewHolder holder, FreeOrder order) {
        holder.src.setText(!StringUtils.isEmpty(order.getSrc()) ? order.getSrc() : context.getResources().getString(R.string.point_has_coordinates_only));
        holder.dst.setText(order.getDst());
        holder.dst.setVisibility(StringUtils.isEmpty(order.getDst()) ? View.GONE : View.VISIBLE);

        holder.name.setText(order.getName());
        // Stays visible when only the counterparty is set, because the counterparty block below
        // rewrites this text.
        holder.name.setVisibility(StringUtils.isEmpty(order.getName()) && StringUtils.isEmpty(order.getCounterparty()) ? View.GONE : View.VISIBLE);

        holder.service.setText(order.getService());
        holder.service.setVisibility(StringUtils.isEmpty(order.getService()) ? View.GONE : View.VISIBLE);

        holder.distance.setText(String.valueOf(order.getDist()));
        // Shown only when the distance is nonzero and the preference allows it; the value is
        // divided by 1000 and printed with two decimals, so 2500 becomes 2.50km. Locale.US keeps a
        // decimal point whatever the device locale.
        if (order.getDist() != 0 && showDistance) {
            holder.distance.setVisibility(View.VISIBLE);
            holder.distance.setText(String.format(Locale.US, "%.2fkm", order.getDist() / 1000));
        } else {
            holder.distance.setVisibility(View.GONE);
        }

        holder.regtime.setText(order.getRegtime());
        holder.regtime.setVisibility(StringUtils.isEmpty(order.getRegtime()) ? View.GONE : View.VISIBLE);

        holder.comment.setText(order.getComment().trim());
        // Checks the trimmed text already in the view, so a comment of only spaces is hidden.
        holder.comment.setVisibility(StringUtils.isBlank(holder.comment.getText()) ? View.GONE : View.VISIBLE);

        BigDecimal total = order.getTotal();
        String amount;
        // A total, when present, is formatted by CurrencyUtils and wins over the raw amount
        // string; the view is hidden when the resulting text is empty.
        if (total != null) {
            amount = String.format("%s", CurrencyUtils.formatDecimal(context, total, true));
        } else {
            amount = order.getAmount();
        }

        holder.amount.setText(amount);
        if (StringUtils.isEmpty(amount)) {
            holder.amount.setVisibility(View.GONE);
        } else {
            holder.amount.setVisibility(View.VISIBLE);
        }

        // Cleared first because a recycled row still holds the icons of the order it showed
        // before.
        holder.extras.removeAllViews();
        if (!order.extras.isEmpty()) {
            GlobalExtra extra;
            String icon;

            for (GlobalExtra globalExtra : order.extras) {
                extra = globalExtra;
                // Extras without an icon name, or whose name is not in the icon map, are skipped.
                if (extra.getIconName() == null) continue;

                icon = icons.get(extra.getIconName());
                if (StringUtils.isEmpty(icon)) continue;
                Icon iconView = new Icon(context);
                iconView.setText(icon);
                // Color.parseColor throws IllegalArgumentException for a color string it cannot
                // parse.
                iconView.setTextColor(Color.parseColor(extra.getIconColor()));
                iconView.setPadding(0, 0, iconView.dpToPx(7), 0);
                iconView.setTextSize(ThemeUtils.getThemeDimensionFloat(context, R.attr.increasedFontSize, true));
                holder.extras.addView(iconView);
            }
        }

        // With a counterparty the name line becomes the counterparty alone, or counterparty and
        // name in brackets when a name exists: counterparty X and name Y give "X (Y)".
        if (!StringUtils.isEmpty(order.getCounterparty())) {
            holder.counterpartyIcon.setVisibility(View.VISIBLE);
            if (StringUtils.isEmpty(order.getName())) {
                holder.name.setText(order.getCounterparty());
            } else {
                holder.name.setText(String.format("%s (%s)", order.getCounterparty(), order.name));
            }
        } else {
            holder.counterpartyIcon.setVisibility(View.GONE);
        }

        holder.abandonedIcon.setVisibility(order.isAbandoned() ? View.VISIBLE : View.GONE);
    }

    /**
     * Maps the foTextSize preference to a size: micro 10, small 14, big 20, large 26, and
     * baseFontSize for normal, a null value or any unknown string.
     */
    public float computeTextSize() {
        String foTextSize = App.getDefaultPreferences().getString("foTextSize", "normal");
        if (foTextSize == null) return baseFontSize;

        switch (foTextSize) {
            case "micro":
                return 10;
            case "small":
                return 14;
            case "normal":
            default:
                return baseFontSize;
            case "big":
                return 20;
            case "large":
                return 26;
        }
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public Object getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not follow an order across setOrders calls.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        FreeOrder order = (FreeOrder) getItem(position);
        return createOrderView(order, view, parent);
    }

    /**
     * Inflates a row when there is none to recycle and caches its ViewHolder in the tag; a
     * recycled row reuses that tag. A null tag skips filling and returns the view as it is.
     * Filling, coloring and sizing each reset their views fully, which lets rows be recycled
     * without leftovers.
     */
    public View createOrderView(FreeOrder order, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            // This string is the value of Context.LAYOUT_INFLATER_SERVICE.
            view = ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.item_free_order, parent, false);
            holder = findViews(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if (holder != null) {
            fillOrder(holder, order);
            applyColors(holder, view, order);
            applyTextSizes(holder);
        }

        return view;
    }

    /**
     * Reads fonts/fontawesome.json from assets into one buffer sized by available() and parses it
     * into the name-to-glyph map. On an IO or JSON error the stack trace is printed and the map
     * stays empty, so extras show no icons.
     */
    public void loadIcons() {
        icons = new HashMap<>();
        try {
            AssetManager assets = context.getAssets();
            InputStream open = assets.open("fonts/fontawesome.json");
            byte[] buffer = new byte[open.available()];
            int read = open.read(buffer);
            open.close();

            if (read > -1) {
                JSONObject jObject = new JSONObject(new String(buffer, StandardCharsets.UTF_8));
                icons = (Map<String, String>) (Map) ParcelableJsonObject.toMap(jObject);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the contents with a copy of the given list, so later changes to the caller's list
     * do not show until the next call; null leaves the adapter empty. Sorting happens on the copy
     * before the list view is notified.
     */
    public void setOrders(List<FreeOrder> orders) {
        this.orders.clear();
        if (orders == null) {
            notifyDataSetChanged();
            return;
        }
        this.orders.addAll(orders);
        if (sortByDistance) {
            Collections.sort(this.orders, this.comparator);
        }
        notifyDataSetChanged();
    }

    /**
     * The source line uses the large ratio, destination and amount the increased ratio, and the
     * other text views the chosen size unchanged; icons keep their own sizes.
     */
    public void applyTextSizes(ViewHolder holder) {
        holder.src.setTextSize(textSize * largeFontRatio);
        holder.dst.setTextSize(textSize * increasedFontRatio);
        holder.distance.setTextSize(textSize);
        holder.comment.setTextSize(textSize);
        holder.name.setTextSize(textSize);
        holder.service.setTextSize(textSize);
        holder.amount.setTextSize(textSize * increasedFontRatio);
        holder.regtime.setTextSize(textSize);
    }

    static class ViewHolder {
        TextView src;
        TextView dst;
        Icon counterpartyIcon;
        Icon abandonedIcon;
        TextView name;
        TextView service;
        ViewGroup extras;
        TextView amount;
        TextView distance;
        TextView regtime;
        TextView comment;
    }

    /**
     * Sorts ascending by distance rounded to an int. A distance of zero is replaced by 999999999
     * so such orders go last: distances 1200, 0 and 300 sort as 300, 1200, 0.
     */
    public static class DistanceComparator implements Comparator<FreeOrder> {

        @Override
        public int compare(FreeOrder lhs, FreeOrder rhs) {
            int ldist = Math.round(lhs.dist);
            if (ldist == 0) ldist = 999999999;
            int rdist = Math.round(rhs.dist);
            if (rdist == 0) rdist = 999999999;
            return ldist - rdist;
        }
    }
}
