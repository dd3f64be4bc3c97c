/*
 * Turns a list of orders into rows of a ListView. updateOrders sorts the incoming orders with
 * OrderComparator and stores them. getView then inflates or reuses a row, caches its child views
 * in a ViewHolder kept in the row's tag, and fills it through bindOrderData, applyPriorityColors
 * and applyTextSizes in that order. The constructor reads the icon map from an asset and works out
 * font sizes once, from the theme and the user's text size preference, so a later change to those
 * settings reaches only adapters created afterwards. Priority colors and the theme preference, by
 * contrast, are read again on every bind.
 */
package app.orders;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.support.AppSettings;
import app.support.ColorUtils;
import app.support.StringUtils;
import app.support.ThemeUtils;

import app.sound2.CurrencyUtils;
import app.status.StatusCodes;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.GlobalExtra;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.OrderExtra;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ParcelableJsonObject;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Place;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.PriorityLevel;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.ui.widgets.OrderItemLayout;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.ui.widgets.icons.Icon;

/**
 * Адаптер списка заказов
 */
class OrderListAdapter extends BaseAdapter {
    /**
     * The adapter's own list of rows in sorted order. updateOrders replaces it as a whole, and
     * getCount and getItem read it by position.
     */
    private ArrayList<Order> orders = new ArrayList<>();
    Context context;
    private OrderComparator comparator;
    /**
     * Driver position used for the distance column; while it is null, no distance is shown.
     */
    private Location location = null;

    final AppSettings settings = CurrencyUtils.getCurrency(App.getAppContext());

    private boolean showDiscount = false;

    /**
     * Holds the child views of one row, so findViewById runs only when the row is first inflated,
     * not each time the row is reused.
     */
    static class ViewHolder {
        TextView statusView;
        TextView sourceView;
        TextView routeView;
        TextView nameView;
        TextView counterPartyNameView;
        LinearLayout counterPartyLayout;
        TextView serviceView;
        LinearLayout extrasLayout;
        TextView amountView;
        TextView distanceView;
        TextView timeView;
        TextView commentView;
        OrderItemLayout itemLayout;
    }

    /**
     * Maps an icon name to the text an Icon view draws. loadFontIcons fills it, and it stays empty
     * if the asset cannot be read or parsed.
     */
    private Map<String, String> icons;
    private final float baseFontSize;
    private final float largeFontRatio;
    private final float increasedFontRatio;
    /**
     * Base text size picked by the user's setting. The ratios above scale it for the larger
     * fields, so those fields keep the theme's proportions.
     */
    private final float textSize;

    /**
     * Конструктор
     *
     * @param context контекст
     */
    public OrderListAdapter(Context context) {
        // context must be assigned before loadFontIcons runs, because that method opens the asset
        // through it.
        this.context = context;
        comparator = new OrderComparator();

        // показать скидку?
        showDiscount =
                Objects.equals(App.getDefaultPreferences().getString("show_discount", "0"), "1");

        // иконки
        loadFontIcons();

        // размер шрифтов
        baseFontSize = ThemeUtils.getThemeDimensionFloat(context, R.attr.baseFontSize, true);
        final float increasedFontSize = ThemeUtils.getThemeDimensionFloat(context, R.attr.increasedFontSize, true);
        final float largeFontSize = ThemeUtils.getThemeDimensionFloat(context, R.attr.largeFontSize, true);
        largeFontRatio = largeFontSize / baseFontSize;
        // baseFontSize is set above, before readBaseFontSize runs, because that method returns it
        // for the normal setting and for a missing or unknown one.
        increasedFontRatio = increasedFontSize / baseFontSize;
        // настройки из приложения
        textSize = readBaseFontSize(context);
    }


    /**
     * Сравнитель для сортировки заказов
     */
    public static class OrderComparator implements Comparator<Order> {
        /**
         * Maps a status to a sort rank, where a lower rank comes first: null gives 0, status 4
         * gives 1, statuses matching isSpecialStatus give 2, isThreeElevenOrSeven gives 3,
         * isAtLeast90 gives 5, and any other status gives 4. The checks run in this order, so a
         * status that matches several predicates takes the first rank, and 4 is ranked before any
         * helper is asked.
         */
        private int priorityRank(Integer status) {
            if (status == null) {
                return 0;
            }
            if (status == 4) {
                return 1;
            }

            if (StatusCodes.isSpecialStatus(status)) {
                return 2;
            } else if (StatusCodes.isThreeElevenOrSeven(status)) {
                return 3;
            } else if (StatusCodes.isAtLeast90(status)) {
                return 5;
            }
            return 4;
        }

        /**
         * When both orders are reserved and both have a reservation time, the earlier reservation
         * comes first. Times are rounded to whole seconds, so 10:00:00.000 against 10:00:00.400
         * gives round(-0.4) = 0 and the two compare equal. A reserved order always comes before an
         * unreserved one. In every other case, including two reserved orders where a reservation
         * time is missing, the lower priority rank comes first. On equal ranks the earlier
         * confirmation time wins, or, if either confirmation time is null, the lower id.
         */
        @Override
        public int compare(Order lhs, Order rhs) {
            // оба предзаказа
            if (lhs.isReserved() && lhs.isReserved() == rhs.isReserved()
                    && lhs.getReservation() != null && rhs.getReservation() != null) {
                return sign((int) Math.round((lhs.getReservation().getTime() - rhs.getReservation().getTime()) / 1000.0));
            } else if (lhs.isReserved() != rhs.isReserved()) {
                // предзаказы выше текущих
                return lhs.isReserved() ? -1 : +1;
            }

            // одинаковый тип заказов
            int lp = priorityRank(lhs.getStatus());
            int rp = priorityRank(rhs.getStatus());

            if (lp != rp) {
                return sign(lp - rp);
            } else {
                // то же приоритет, старые заказы выше
                return sign((lhs.getConfirmed() != null && rhs.getConfirmed() != null) ?
                        (int) Math.round((lhs.getConfirmed().getTime() - rhs.getConfirmed().getTime()) / 1000.0) :
                        (lhs.getId() - rhs.getId()));
            }
        }

        /**
         * Clamps a difference to -1, 0 or 1, so a gap of 3600 seconds and a gap of 1 second order
         * the same way.
         */
        private int sign(int diff) {
            if (diff == 0) {
                return diff;
            } else if (diff > 0) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    /**
     * Создание и получение холдера для списка
     *
     * @param view       вью
     * @return holder
     */
    private ViewHolder createViewHolder(View view) {
        // Runs once per inflated row, and getView stores the result in that row's tag. Every id
        // must exist in the inflated layout, since findViewById returns null for an id it does not
        // find.
        ViewHolder holder = new ViewHolder();
        holder.itemLayout = view.findViewById(R.id.orderItemLayout);
        holder.statusView = view.findViewById(R.id.orderItemStatus);
        holder.sourceView = view.findViewById(R.id.orderItemSrc);
        holder.routeView = view.findViewById(R.id.orderItemRoute);
        holder.nameView = view.findViewById(R.id.orderItemName);
        holder.counterPartyLayout = view.findViewById(R.id.orderItemCounterPartyLayout);
        holder.counterPartyNameView = view.findViewById(R.id.orderItemCounterPartyName);
        holder.serviceView = view.findViewById(R.id.orderItemService);
        holder.extrasLayout = view.findViewById(R.id.orderItemExtras);
        holder.amountView = view.findViewById(R.id.orderItemAmount);
        holder.distanceView = view.findViewById(R.id.orderItemDistance);
        holder.timeView = view.findViewById(R.id.orderItemTime);
        holder.commentView = view.findViewById(R.id.orderItemComment);

        return holder;
    }

    /**
     * Colors one row by its priority level. Every color is set on each call, because a reused row
     * would otherwise keep the previous order's colors. A priority foreground color replaces both
     * the main and the note colors, and a priority background color replaces the theme's button
     * background. Color.parseColor throws IllegalArgumentException on a string it cannot parse, so
     * priority colors must be in a form it accepts, such as #RRGGBB.
     */
    public void applyPriorityColors(ViewHolder holder, View view, Order order) {
        holder.itemLayout.setActive(order.isActive());

        PriorityLevel priority = order.getPriority();

        int themeColor = ThemeUtils.getThemeColor(context, R.attr.noteFontColor);

        // цвет шрифта
        int noteFontColor = themeColor;
        int mainFontColor = ThemeUtils.getThemeColor(context, R.attr.baseFontColor);

        if (priority != null && priority.getFgColor() != null) {
            noteFontColor = mainFontColor = Color.parseColor(priority.getFgColor());
        }

        // цвет приоритета
        int priorityBgColor = ThemeUtils.getThemeColor(context, R.attr.defaultButtonBackground);

        if (priority != null && priority.getBgColor() != null) {
            priorityBgColor = Color.parseColor(priority.getBgColor());
        }
        view.setBackgroundColor(priorityBgColor);

        // Read again on each bind. A missing theme or "dark" lightens the address color by 0.2
        // from the main color, and any other theme darkens it by 0.2, so the address always
        // differs in shade from the main text.
        String theme = App.getDefaultPreferences().getString("theme", "dark");
        int srcFontColor;
        // цвет адреса
        if (theme == null || theme.equals("dark")) {
            srcFontColor = ColorUtils.lighten(mainFontColor, 0.2);
        } else {
            srcFontColor = ColorUtils.darken(mainFontColor, 0.2);
        }
        holder.sourceView.setTextColor(srcFontColor);

        // осталось просто установить цвета
        holder.routeView.setTextColor(mainFontColor);
        holder.nameView.setTextColor(mainFontColor);
        holder.serviceView.setTextColor(mainFontColor);
        holder.amountView.setTextColor(mainFontColor);
        holder.timeView.setTextColor(mainFontColor);
        holder.distanceView.setTextColor(mainFontColor);
        holder.commentView.setTextColor(noteFontColor);
    }

    /**
     * Отображение значений заказа в холдере
     * @param holder холдер
     * @param order заказ
     */
    public void bindOrderData(ViewHolder holder, Order order) {
        // статус
        holder.statusView.setText(order.getStatusText(context));
        // Each field gets both its text and its visibility on every bind, because a reused row
        // still carries the previous order's values. A field with empty text is hidden rather than
        // left as a blank line.
        holder.statusView.setVisibility(!StringUtils.isEmpty(holder.statusView.getText()) ? View.VISIBLE : View.GONE);

        // ADDR (источник)
        holder.sourceView.setText(
                order.getFromPlace() != null
                ? order.getFromPlace().formatAddress(context)
                : context.getResources().getString(R.string.point_has_coordinates_only)
        );
        holder.sourceView.setVisibility(
                order.getFromPlace() != null ? View.VISIBLE : View.GONE
        );

        // The route lists the waypoints first and then the destination, one address per line, and
        // blank addresses are dropped. For example, two waypoints (one of them blank) plus a
        // destination give a two-line route, and a route with no addresses hides the view.
        List<String> points = new ArrayList<>();

        // WPS пути
        if (order.hasWaypoints()) {
            for (Place place : order.getWaypoints()) {
                String address = place.formatAddress(context);
                if (!StringUtils.isBlank(address)) {
                    points.add(address);
                }
            }
        }

        // DEST (назначение)
        if (order.getToPlace() != null) {
            String address = order.getToPlace().formatAddress(context);
            if (!StringUtils.isBlank(address)) {
                points.add(address);
            }
        }
        holder.routeView.setText(StringUtils.join(points, "\n"));
        holder.routeView.setVisibility(
                !StringUtils.isEmpty(holder.routeView.getText()) ? View.VISIBLE : View.GONE
        );

        holder.nameView.setText(order.hasClient() ? order.getClient().getName() : "");
        holder.nameView.setVisibility(order.hasClient() ? View.VISIBLE : View.GONE);

        holder.counterPartyLayout.setVisibility((order.hasClient() && order.getClient().hasCounterpartyName()) ? View.VISIBLE : View.GONE);
        if (order.hasClient() && order.getClient().hasCounterpartyName()) {
            holder.counterPartyNameView.setText(order.getClient().getCounterpartyName());
            holder.counterPartyLayout.setVisibility(View.VISIBLE);
        } else {
            holder.counterPartyLayout.setVisibility(View.GONE);
        }
        holder.serviceView.setText(order.hasService() ? order.getService().getName() : "");
        holder.serviceView.setVisibility(StringUtils.isEmpty(holder.serviceView.getText()) ? View.GONE : View.VISIBLE);

        holder.extrasLayout.setVisibility(order.hasExtras() ? View.VISIBLE : View.GONE);
        // Icons are rebuilt on every bind; removeAllViews clears the icons a reused row added for
        // its previous order.
        holder.extrasLayout.removeAllViews();

        // ДОПОЛНИТЕЛЬНЫЕ ОПЦИИ
        if (order.hasExtras()) {
            for (OrderExtra orderExtra : order.getExtras()) {
                GlobalExtra globalExtra = orderExtra.getGlobalExtra();
                if (globalExtra == null) {
                    continue;
                }

                // An extra with no global definition, or whose icon name maps to blank text, adds
                // no icon.
                String iconText = icons.get(globalExtra.getIconName());
                if (StringUtils.isBlank(iconText)) {
                    continue;
                }

                Icon icon = new Icon(context);
                icon.setText(iconText);
                // The icon color comes straight from the extra and goes through Color.parseColor,
                // so it follows the same parsing rule as the priority colors. The 7 dp right
                // padding spaces out neighboring icons, and the icon size follows the theme's
                // increased size, not the user's text size setting.
                icon.setTextColor(Color.parseColor(globalExtra.getIconColor()));
                icon.setPadding(0, 0, icon.dpToPx(7), 0);
                icon.setTextSize(
                        ThemeUtils.getThemeDimensionFloat(context, R.attr.increasedFontSize, true));

                holder.extrasLayout.addView(icon);
            }
        }

        // ЦЕНА
        String totalFare = order.getTotalFare().toString();

        holder.amountView.setText(CurrencyUtils.formatWithCurrency(context, totalFare));
        // The amount is hidden only when the fare's string form is exactly "0".
        holder.amountView.setVisibility(totalFare.equals("0") ? View.GONE : View.VISIBLE);

        // рисуем расстояние от водителя
        if (order.isReserved() &&
                location != null &&
                order.hasFromPlace()
                && (order.getFromPlace().getLatitude() != 0 && order.getFromPlace().getLongitude() != 0)) {
            // Distance is shown only for a reserved order, with a known driver location and a
            // pickup whose latitude and longitude are both non-zero; a 0 on either axis counts as
            // having no coordinates. Location.distanceTo returns meters, and the value is written
            // as a raw float such as 1234.5.
            Location orderLocation = new Location("gps");
            orderLocation.setLongitude(order.getFromPlace().getLongitude());
            orderLocation.setLatitude(order.getFromPlace().getLatitude());

            float distance = location.distanceTo(orderLocation);
            holder.distanceView.setText(String.valueOf(distance));
            holder.distanceView.setVisibility(View.VISIBLE);

        } else {
            holder.distanceView.setVisibility(View.GONE);
        }

        // рисуем время заказа
        if (order.isReserved()) {
            // Reserved orders show their reservation time and other orders their registration
            // time. A missing time leaves the text empty, which hides the view below.
            holder.timeView.setText(
                    (order.getReservation() != null ? order.getReservationText() : ""));
        } else {
            holder.timeView.setText(
                    (order.getRegistered() != null ? order.getRegisteredText() : ""));
        }
        holder.timeView.setVisibility(StringUtils.isEmpty(holder.timeView.getText()) ? View.GONE : View.VISIBLE);

        // рисуем комментарий
        holder.commentView.setText(order.getNote().trim());
        // The note is trimmed before it is set, so a note made only of whitespace hides the view.
        holder.commentView.setVisibility(StringUtils.isEmpty(holder.commentView.getText()) ? View.GONE : View.VISIBLE);
    }

    /**
     * Получение размера базового шрифта
     *
     * @param context контекст
     * @return размер
     */
    public float readBaseFontSize(Context context) {
        // Maps the foTextSize preference to a size: micro 10, small 14, big 20, large 26. Normal,
        // a missing value or any unknown word gives the theme's baseFontSize.
        // TextView.setTextSize(float) reads these values as scaled pixels.
        String foTextSize = App.getAppPreferences(context).getString("foTextSize", "normal");
        if (foTextSize == null) {
            return baseFontSize;
        }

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

    /**
     * Загрузка кодов иконок FontAwesome
     */
    public void loadFontIcons() {
        // Starts from an empty map, so a failed read or parse leaves an empty map rather than
        // none; the error is only printed.
        icons = new HashMap<>();
        try {
            InputStream inputStream = context.getAssets().open("fonts/fontawesome.json");
            // The buffer is sized by available() and filled with a single read. The bytes are
            // decoded as UTF-8, and the top-level JSON object becomes a map from name to icon
            // text.
            byte[] buffer = new byte[inputStream.available()];
            int readBytes = inputStream.read(buffer);

            inputStream.close();
            if (readBytes > -1) {
                icons = (Map<String, String>) (Map) ParcelableJsonObject
                        .toMap(new JSONObject(new String(buffer, StandardCharsets.UTF_8)));
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Update order list
     *
     * @param orders new orders to display
     */
    public void updateOrders(List<Order> orders) {
        // The list is cleared before the new orders are added, so old and new orders never mix,
        // and null input leaves the list empty. Collections.sort sorts the caller's list in place,
        // so the caller's list changes order too. notifyDataSetChanged then makes the ListView
        // redraw.
        this.orders.clear();
        if (orders != null) {
            Collections.sort(orders, comparator);
            this.orders.addAll(orders);
        }
        notifyDataSetChanged();
    }

    /**
     * Настройка размеров шрифтов
     * @param holder ViewHolder
     */
    public void applyTextSizes(ViewHolder holder) {
        // основные размеры шрифтов
        holder.sourceView.setTextSize(textSize * largeFontRatio);
        // The address uses the large ratio, and the route and amount use the increased ratio;
        // every other field uses textSize unchanged, so all fields scale together when the setting
        // changes.
        holder.routeView.setTextSize(textSize * increasedFontRatio);

        holder.statusView.setTextSize(textSize);
        holder.distanceView.setTextSize(textSize);
        holder.commentView.setTextSize(textSize);
        holder.serviceView.setTextSize(textSize);
        holder.amountView.setTextSize(textSize * increasedFontRatio);
        holder.nameView.setTextSize(textSize);
        holder.counterPartyNameView.setTextSize(textSize);
        holder.timeView.setTextSize(textSize);
        holder.commentView.setTextSize(textSize);
    }

    /**
     * Получение отображения для элемента списка
     * @param position позиция
     * @param convertView view для переиспользования
     * @param parent родительский view
     * @return отображение
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView means a new row. It is inflated without being attached to parent,
        // because the ListView attaches it, and its holder is stored as the tag so later reuse
        // skips the lookups.
        Order order = (Order) this.getItem(position);
        ViewHolder holder;

        // создаем View для новых элементов списка
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.item_order, parent, false);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Data, colors and sizes are applied on every call; a reused view that has no holder in
        // its tag is returned without being filled.
        if (holder != null) {
            bindOrderData(holder, order);
            applyPriorityColors(holder, convertView, order);
            applyTextSizes(holder);
        }

        return convertView;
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
        // The position doubles as the id, so an id is not tied to an order and shifts whenever
        // updateOrders reorders the list.
        return position;
    }
}
