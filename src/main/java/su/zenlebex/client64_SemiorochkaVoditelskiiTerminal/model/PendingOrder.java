/*
 * Holds an order together with an integer mode and a timeout timestamp in an OrderWrapper record,
 * and maps them to the JSON keys "order", "mode" and "timeoutTimestamp".
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model;

import android.os.Parcelable;

import app.support.ModelCreatorFactory;

import org.json.JSONObject;

import storage.records.OrderWrapper;

public class PendingOrder extends Model<OrderWrapper> {

    public final static Parcelable.Creator<PendingOrder> CREATOR = new ModelCreatorFactory<PendingOrder>().create(PendingOrder.class);

    public PendingOrder() {
        item = new OrderWrapper();
    }

    /**
     * The mode is stored in the wrapper's flags and the timeout in its timestamp, so the getters
     * and JSON keys read those fields back.
     */
    public PendingOrder(Order order, int mode, long timeout) {
        item = new OrderWrapper();
        item.order = order;
        item.flags = mode;
        item.timestamp = timeout;
    }

    public int getMode() {
        return item.flags;
    }

    public Order getOrder() {
        return item.order;
    }

    public long getTimeoutTimestamp() {
        return item.timestamp;
    }

    public void setMode(int value) {
        item.flags = value;
    }

    public void setOrder(Order value) {
        item.order = value;
    }

    public void setTimeoutTimestamp(long value) {
        item.timestamp = value;
    }

    /**
     * The order is written first and its JSON is built by the Order itself, so an order must be
     * set for the mode and timestamp to appear in the output.
     */
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("order", item.order.toJson());
            json.put("mode", item.flags);
            json.put("timeoutTimestamp", item.timestamp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Each key that is missing or null leaves the current value as it was; a present order is
     * rebuilt as a new Order instance.
     */
    @Override
    public void fromJson(JSONObject json) {
        try
        {
            if (json.has("order") && !json.isNull("order"))
                setOrder(new Order(json.getJSONObject("order")));
            if (json.has("mode") && !json.isNull("mode"))
                setMode(json.getInt("mode"));
            if (json.has("timeoutTimestamp") && !json.isNull("timeoutTimestamp"))
                setTimeoutTimestamp(json.getLong("timeoutTimestamp"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
