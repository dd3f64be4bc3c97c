/*
 * Wraps a RateFilter record as an order extra and keeps each extra attribute in a RateFilter field
 * whose name does not match it. The id goes in pageIndex, the short name in fromDate, the price in
 * minAmount, the percent in maxAmount, the rate id in minId and the queue id in maxId, with the
 * rest mapped the same way. The accessors, toJson and fromJson each repeat this mapping, so moving
 * an attribute to another field needs all three changed. fromJson reads snake_case keys first and
 * falls back to camelCase ones. toDisplayString, toOrderExtra and matchesDriver read the same
 * stored values.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model;

import android.content.Context;
import android.os.Parcelable;

import app.support.ModelCreatorFactory;
import app.support.StringUtils;

import java.math.BigDecimal;

import org.json.JSONObject;

import storage.records.RateFilter;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;

public class GlobalExtra extends Model<RateFilter> {

    /**
     * Joins the non-zero price, the non-zero percent with a '%' sign, and the rate, with " + "
     * between them. For price 50, percent 10 and no rate or rate id, it gives "50 + 10%". When
     * nothing applies, it gives "0".
     */
    public String toDisplayString(Context context) {
        String result = "";

        // signum() skips zero in any scale, such as "0.00", as well as null.
        if (getPrice() != null && getPrice().signum() != 0) {
            result = getPrice().toString();
        }

        if (getPricePercent() != null && getPricePercent().signum() != 0) {
            String value = String.format("%s%%", getPricePercent().toString());
            result = StringUtils.isEmpty(result) ? value : (result + " + " + value);
        }

        // A stored Rate object takes priority over the rate id. In the else branch item.rate is
        // null, so the text comes from the R.string.rate resource.
        if (this.item.rate != null) {
            result = StringUtils.isEmpty(result)
                    ? this.item.rate.toDisplayString(context)
                    : (result + " + " + this.item.rate.toDisplayString(context));
        }
        else if (getRateId() != null && getRateId() != 0) {
            String value = getRate() != null
                    ? getRate().toString()
                    : context.getString(R.string.rate);

            result = StringUtils.isEmpty(result)
                    ? value
                    : (result + " + " + value);
        }

        return StringUtils.isEmpty(result) ? "0" : result;
    }

    //region C-Tor
    public GlobalExtra() {
        // Creates an empty record so the setters can write into it straight away.
        this.item = new RateFilter();
    }

    public GlobalExtra(JSONObject json) {
        this.item = new RateFilter();
        fromJson(json);
    }

    public GlobalExtra(RateFilter rateFilter) {
        // Keeps the given record itself, so later setter calls change that same RateFilter.
        this.item = rateFilter;
    }
    //endregion

    @Override
    public JSONObject toJson() {
        // Writes only rate_id; the nested rate object that fromJson can read is not written back.
        // Null fields are left out because put removes a key whose value is null.
        JSONObject json = new JSONObject();
        try {
            json.put("id", item.pageIndex);
            json.put("name", item.query);
            json.put("short_name", item.fromDate);
            json.put("price", item.minAmount);
            json.put("price_percent", item.maxAmount);
            json.put("rate_id", item.minId);
            json.put("queue_id", item.maxId);
            json.put("default", item.onlyActive);
            json.put("access", item.mode);
            json.put("allow_multiple", item.sortDescending);
            json.put("max_value", item.limit);
            json.put("icon_name", item.toDate);
            json.put("icon_color", item.driverName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public void fromJson(JSONObject json) {
        // Any exception, such as a price that BigDecimal cannot parse, ends the read at that key.
        // Fields set before it are kept and later ones stay unchanged.
        try {
            if (json.has("id") && !json.isNull("id")) {
                setId(json.getInt("id"));
            }
            if (json.has("name") && !json.isNull("name")) {
                setName(json.getString("name"));
            }
            if (json.has("short_name") && !json.isNull("short_name")) {
                setShortName(json.getString("short_name"));
            }
            else if (json.has("shortName")) {
                setShortName(json.getString("shortName"));
            }
            if (json.has("price") && !json.isNull("price")) {
                // The price is read as text so BigDecimal keeps its exact decimal digits and does
                // not pass through a double.
                setPrice(new BigDecimal(json.getString("price")));
            }
            if (json.has("price_percent") && !json.isNull("price_percent")) {
                setPricePercent(new BigDecimal(json.getString("price_percent")));
            }
            else if (json.has("pricePercent")) {
                setPricePercent(new BigDecimal(json.getString("pricePercent")));
            }
            if (json.has("rate_id") && !json.isNull("rate_id")) {
                setRateId( json.getInt("rate_id"));
            }
            else if (json.has("rateId")) {
                setRateId( json.getInt("rateId"));
            }
            // A nested "rate" object becomes a Rate, which toDisplayString prefers over rate_id.
            if (json.has("rate") && !json.isNull("rate")) {
                Rate rate = new Rate();
                rate.fromJson(json.getJSONObject("rate"));
                setRate(rate);
            }
            if (json.has("queue_id") && !json.isNull("queue_id")) {
                setQueueId( json.getInt("queue_id"));
            }
            else if (json.has("queueId")) {
                setQueueId( json.getInt("queueId"));
            }
            if (json.has("default") && !json.isNull("default")) {
                setDefault(json.getBoolean("default"));
            }
            if (json.has("access") && !json.isNull("access")) {
                setAccess(json.getString("access"));
            }
            if (json.has("allow_multiple") && !json.isNull("allow_multiple")) {
                setAllowMultiple(json.getBoolean("allow_multiple"));
            }
            else if (json.has("allowMultiple")) {
                setAllowMultiple(json.getBoolean("allowMultiple"));
            }
            if (json.has("max_value") && !json.isNull("max_value")) {
                setMaxValue(json.getInt("max_value"));
            }
            else if (json.has("maxValue")) {
                setMaxValue(json.getInt("maxValue"));
            }
            if (json.has("icon_name") && !json.isNull("icon_name")) {
                setIconName(json.getString("icon_name"));
            }
            else if (json.has("iconName")) {
                setIconName(json.getString("iconName"));
            }
            if (json.has("icon_color") && !json.isNull("icon_color")) {
                setIconColor(json.getString("icon_color"));
            }
            else if (json.has("iconColor")) {
                setIconColor(json.getString("iconColor"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public OrderExtra toOrderExtra() {
        // The new order extra starts with a count of 1. It copies price, percent and rate id,
        // copies the rate only when one is set, and points back to this global extra.
        OrderExtra orderExtra = new OrderExtra();
        orderExtra.setExtraId((Integer) getItemId());
        orderExtra.setCount(1);
        orderExtra.setPrice(getPrice());
        orderExtra.setPricePercent(getPricePercent());
        orderExtra.setRateId(getRateId());
        if (getRate() != null)
            orderExtra.setRate(getRate());
        orderExtra.setGlobalExtra(this);
        return orderExtra;
    }

    //region Setters
    public void setAccess(String access) {
        this.item.mode = access;
    }

    public void setAllowMultiple(boolean allowMultiple) {
        this.item.sortDescending = allowMultiple;
    }

    public void setDefault(boolean aDefault) {
        this.item.onlyActive = aDefault;
    }

    public String setIconColor(String iconColor) {
        this.item.driverName = iconColor;
        return iconColor;
    }

    public void setIconName(String iconName) {
        this.item.toDate = iconName;
    }

    public void setId(int id) {
        this.item.pageIndex = id;
    }

    /**
     * Returns the record's id as an Object, the same value as getItemId.
     */
    public Object getId() {
        return getItemId();
    }

    public void setMaxValue(Integer maxValue) {
        this.item.limit = maxValue;
    }

    public void setName(String name) {
        this.item.query = name;
    }

    public void setPrice(BigDecimal price) {
        this.item.minAmount = price;
    }

    public void setPricePercent(BigDecimal pricePercent) {
        this.item.maxAmount = pricePercent;
    }

    public void setQueueId(Integer queueId) {
        this.item.maxId = queueId;
    }

    public void setRate(Rate rate) {
        this.item.rate = rate;
    }

    public void setRateId(Integer rateId) {
        this.item.minId = rateId;
    }

    public void setShortName(String shortName) {
        this.item.fromDate = shortName;
    }
    //endregion

    //region Getters
    public String getAccess() {
        return this.item.mode;
    }

    public boolean isAllowMultiple() {
        return this.item.sortDescending;
    }

    public boolean isDefault() {
        return this.item.onlyActive;
    }

    public String getIconColor() {
        // A null or empty stored color falls back to white, "#ffffff".
        if (this.item.driverName == null || this.item.driverName.isEmpty())
            return "#ffffff";
        else
            return this.item.driverName;
    }

    public String getIconName() {
        return this.item.toDate;
    }

    public String getName() {
        return this.item.query;
    }

    public BigDecimal getPrice() {
        return this.item.minAmount;
    }

    public BigDecimal getPricePercent() {
        return this.item.maxAmount;
    }

    public Integer getQueueId() {
        return this.item.maxId;
    }

    @Override
    public String toString() {
        // Uses the application context, so a label can be built where no Context is passed in.
        return toDisplayString(App.getAppContext());
    }

    public Rate getRate() {
        return this.item.rate;
    }

    public Integer getRateId() {
        return this.item.minId;
    }

    public String getShortName() {
        return this.item.fromDate;
    }
    //endregion

    public boolean matchesDriver(Integer driverQueue) {
        // an extra without a queue only matches when no driver queue is compared
        boolean queueMatch;
        // An extra with a queue id matches only an equal driverQueue, never a null one. An extra
        // without a queue id matches every driverQueue, null included.
        if (getQueueId() != null && driverQueue != null) {
            queueMatch = getQueueId().equals(driverQueue);
        } else {
            queueMatch = getQueueId() == null;
        }
        // access must contain "all" or "driver" anywhere in its text, so "driver,client" passes. A
        // null or empty access never matches.
        return !StringUtils.isEmpty(getAccess()) && (getAccess().contains("all") || getAccess().contains("driver")) && queueMatch;
    }

    /**
     * Android Parcelable needs this static CREATOR field; ModelCreatorFactory builds it for
     * GlobalExtra.
     */
    public static final Parcelable.Creator<GlobalExtra> CREATOR = new ModelCreatorFactory<GlobalExtra>().create(GlobalExtra.class);
}
