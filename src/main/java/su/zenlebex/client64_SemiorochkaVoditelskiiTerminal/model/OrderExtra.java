/*
 * Wraps one order option (an extra) around a RateItem record, exposing its fields under option
 * names and converting it to and from JSON. calculatePrice combines the fixed price, a percentage
 * of a given base price and a per-option rate price, and on the way it refreshes the stored rate
 * price from a map of tax counters. toString and renderInvoice turn the same values into display
 * text, and equality depends only on the extra id.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model;

import android.os.Parcelable;
import android.util.SparseArray;

import app.support.AppLog;
import app.support.ModelCreatorFactory;
import app.support.StringUtils;
import app.support.UserData;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONException;
import org.json.JSONObject;

import storage.records.RateItem;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.rentanex.counters.ExtraTaxCounter;

@SuppressWarnings({"unused", "RedundantSuppression"})
public class OrderExtra extends ParcelableJsonObject {
    // Backing record for every value. The accessors use different field names: count is kept in
    // sortOrder, rate id in count, percent in total, rate price in minValue, total price in
    // maxValue, short name in unit and name in label.
    public RateItem data;

    public static final Parcelable.Creator<OrderExtra> CREATOR = new ModelCreatorFactory<OrderExtra>().create(OrderExtra.class);

    public OrderExtra() {
        data = new RateItem();
    }

    public OrderExtra(RateItem data) {
        this.data = data;
    }

    public void setCount(int count) {
        this.data.sortOrder = count;
    }

    public int getCount() {
        return data.sortOrder;
    }

    public boolean isEnabled() {
        return data.enabled;
    }

    public boolean isActive() {
        return isEnabled();
    }

    public int getExtraId() {
        return data.id;
    }

    public GlobalExtra getGlobalExtra() {
        return data.extra;
    }

    public String getName() {
        return data.label;
    }

    public BigDecimal getPrice() {
        return data.amount;
    }

    public BigDecimal getPricePercent() {
        return data.total;
    }

    public Rate getRate() {
        return data.rate;
    }

    public Integer getRateId() {
        return data.count;
    }

    public BigDecimal getRatePrice() {
        return data.minValue;
    }

    public String getShortName() {
        return data.unit;
    }

    public BigDecimal getTotalPrice() {
        return data.maxValue;
    }

    public void setEnabled(boolean value) {
        data.enabled = value;
    }

    public void setExtraId(int value) {
        data.id = value;
    }

    // A null argument is ignored and leaves everything as it was. Otherwise the global extra's
    // name and short name overwrite the local label and unit, so a later setName or setShortName
    // is needed to differ from it.
    public void setGlobalExtra(GlobalExtra value) {
        if (value == null) {
            return;
        }
        data.extra = value;
        data.unit = value.getShortName();
        data.label = value.getName();
    }

    public void setName(String value) {
        data.label = value;
    }

    public void setPrice(BigDecimal value) {
        data.amount = value;
    }

    public void setPricePercent(BigDecimal value) {
        data.total = value;
    }

    public void setRate(Rate value) {
        data.rate = value;
    }

    public void setRateId(Integer value) {
        data.count = value;
    }

    public void setRatePrice(BigDecimal value) {
        data.minValue = value;
    }

    public void setShortName(String value) {
        data.unit = value;
    }

    public void setTotalPrice(BigDecimal value) {
        data.maxValue = value;
    }

    // JSONObject.put with a null value leaves the key out, so a missing rate or global extra
    // produces no key at all rather than an explicit null.
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("enabled", data.enabled);
            json.put("extraId", data.id);
            json.put("count", data.sortOrder);
            json.put("price", data.amount);
            json.put("pricePercent", data.total);
            json.put("rateId", data.count);
            json.put("rate", data.rate != null ? data.rate.toJson() : null);
            json.put("ratePrice", data.minValue);
            json.put("totalPrice", data.maxValue);
            json.put("shortName", data.unit);
            json.put("name", data.label);
            json.put("globalExtra", data.extra != null ? data.extra.toJson() : null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    // Keys that are absent (and, for most fields, keys that are null) leave the current values
    // untouched. Everything runs in one try block, so the first parse failure stops the remaining
    // keys from being read while the earlier ones stay applied.
    @Override
    public void fromJson(JSONObject json) {
        try {
            if (json.has("enabled"))
                setEnabled(json.getBoolean("enabled"));
            if (json.has("extraId"))
                setExtraId(json.getInt("extraId"));
            if (json.has("count"))
                setCount(json.getInt("count"));
            if (json.has("price"))
                setPrice(new BigDecimal(json.getString("price")));
            if (json.has("pricePercent") && !json.isNull("pricePercent"))
                setPricePercent(new BigDecimal(json.getString("pricePercent")));
            if (json.has("rateId") && !json.isNull("rateId")) {
                setRateId(json.getInt("rateId"));
            }
            if (json.has("rate") && !json.isNull("rate")) {
                Rate rate = new Rate();
                rate.fromJson(json.getJSONObject("rate"));
                setRate(rate);
            }
            if (json.has("ratePrice") && !json.isNull("ratePrice"))
                setRatePrice(new BigDecimal(json.getString("ratePrice")));
            if (json.has("totalPrice") && !json.isNull("totalPrice"))
                setTotalPrice(new BigDecimal(json.getString("totalPrice")));
            if (json.has("shortName") && !json.isNull("shortName"))
                setShortName(json.getString("shortName"));
            if (json.has("name") && !json.isNull("name"))
                setName(json.getString("name"));
            // The global extra is applied last, and setGlobalExtra copies its names over any
            // "name" and "shortName" read above.
            if (json.has("globalExtra") && !json.isNull("globalExtra")) {
                GlobalExtra globalExtra = new GlobalExtra();
                globalExtra.fromJson(json.getJSONObject("globalExtra"));
                setGlobalExtra(globalExtra);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The record is created before fromJson runs because every setter writes into data.
    public OrderExtra(JSONObject json) {
        data = new RateItem();
        fromJson(json);
    }

    // Two options are equal when their extra ids match, whatever their prices or counts are.
    @Override
    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    public boolean equals(Object obj) {
        return obj instanceof OrderExtra && this.getExtraId() == ((OrderExtra) obj).getExtraId();
    }

    // Result = price × count, plus percent × count × base / 100 rounded to 2 places (HALF_UP),
    // plus the rate price. Example: price 50, count 2, percent 10, base 100 gives 100 + 20.00 =
    // 120.00, then the rate price is added. The option's own price must be set.
    public BigDecimal calculatePrice(BigDecimal price, SparseArray<ExtraTaxCounter> values) {
        BigDecimal orderPrice = getPrice().multiply(new BigDecimal(getCount()));
        BigDecimal count = new BigDecimal(getCount());

        if (getPricePercent() != null) {
            orderPrice = orderPrice.add(getPricePercent().multiply(count).multiply(price)
                    .divide(new BigDecimal(100), 2, RoundingMode.HALF_UP));
        }
        // Looks up the tax counter under this option's extra id. When one is found, its total
        // replaces the stored rate price, and that change persists on the object after the call.
        for (int i = 0; i < values.size(); i++) {
            int extraId = values.keyAt(i);
            if (extraId == this.getExtraId()) {
                ExtraTaxCounter extra = values.get(extraId);
                this.setRatePrice(extra.getTotalAmount());
                break;
            }
        }

        // A null rate price adds nothing, so options without a counter or a stored rate price cost
        // only their fixed and percentage parts.
        if (getRatePrice() != null)
            orderPrice = orderPrice.add(getRatePrice());
        return orderPrice;
    }

    /**
     * Форматирует опцию заказа для отображения в инвойсе
     *
     * @return Форматированная строка
     */
    public String renderInvoice(boolean forPrint) {

        // Picks the print layout or the on-screen layout. The template is filled from the same map
        // that toJson produces, and the method returns null when building that data fails.
        String templateName = forPrint ? "assets/templates/invoice/print/extra" : "assets/templates/invoice/extra";
        String result = null;
        try {
            result = StringUtils.renderTemplate(templateName, UserData.fromJson(toJson()));
        } catch (JSONException e) {
            AppLog.logError("OrderExtra", "Ошибка формирования json " + e.getStackTrace().toString());
        }
        return result;
    }

    /**
     * Форматирует опцию заказа для отображения стоимости
     *
     * @return Форматированная строка
     */
    public String toString() {
        // A nonzero total price is returned alone. Otherwise the nonzero parts are joined with " +
        // ", and "0" is returned when none is set. Example: price 50, percent 10, rate price 3.456
        // give "50 + 10% + 3.46".
        String res = "";
        if (getTotalPrice() != null && getTotalPrice().signum() != 0) {
            String add = String.format("%s", getTotalPrice().toString());
            if (!StringUtils.isNullOrEmpty(add)) {
                return add;
            }
        }
        if (getPrice() != null && getPrice().signum() != 0) {
            res = getPrice().toString();
        }
        if (getPricePercent() != null && getPricePercent().signum() != 0) {
            String add = String.format("%s%%", getPricePercent().toString());
            if (StringUtils.isNullOrEmpty(res)) {
                res = add;
            } else {
                res = res + " + " + add;
            }
        }
        // Only the rate price is rounded to 2 places for display; price and percent keep their
        // stored scale.
        if (getRatePrice() != null && getRatePrice().signum() != 0) {
            String add = String.format("%s", getRatePrice().setScale(2, RoundingMode.HALF_UP).toString());
            if (StringUtils.isNullOrEmpty(res)) {
                res = add;
            } else {
                res = res + " + " + add;
            }
        }
        if (StringUtils.isNullOrEmpty(res)) {
            res = "0";
        }
        return res;
    }
}
