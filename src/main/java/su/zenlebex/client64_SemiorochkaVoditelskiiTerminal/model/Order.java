/*
 * Wraps a TripSummary record as an order model, mapping each getter and setter onto one of the
 * record's fields and converting to and from a JSON shape with a top-level id and localId plus an
 * "attributes" object. Price logic gathers markups and discounts from several sources: modifier
 * lists, operator markup, rate load markup, per-place markups on origin, destination and
 * waypoints, and extras. computeMarkup and computeDiscount turn these into amounts, which
 * applyMarkup and applyDiscount add to or subtract from a price. A Boolean reserved flag is set by
 * the reservation setters and by fromJson; parseRateCode reads markup, discount and, for reserved
 * orders, a total fare from a coded rate id. Getters for sub-objects build a new wrapper around
 * the record's sub-record on each call.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model;

import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import app.status.StatusCodes;
import app.support.AppLog;
import app.support.ModelCreatorFactory;
import app.support.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pricing.FixedBonusRule;
import pricing.FixedDiscountFallback;
import pricing.FixedDiscountRule;
import pricing.NamedFixedDiscount;
import pricing.NamedPercentDiscount;
import pricing.PercentBonusRule;
import pricing.PercentDiscountFallback;
import pricing.PercentDiscountRule;

import storage.records.AmountRecord;
import storage.records.PlaceRecord;
import storage.records.PriceRecord;
import storage.records.RateItem;
import storage.records.TripSummary;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;

/**
 * Order model over TripSummary; every accessor reads or writes this.item, so item must be set
 * before any other call.
 */
public class Order extends Model<TripSummary> {
    /**
     * Lets Android rebuild an Order from a Parcel, using the creator that ModelCreatorFactory
     * builds for this class.
     */
    public static final Parcelable.Creator<Order> CREATOR = new ModelCreatorFactory<Order>().create(Order.class);

    /**
     * Starts from an empty TripSummary, so every record field keeps the default that TripSummary
     * gives it.
     */
    public Order() {
        super();
        this.item = new TripSummary();
    }

    /**
     * The record is created first because loadJson, from the base class, fills fields through
     * setters that write into item.
     */
    public Order(String jsonData) {
        super();
        this.item = new TripSummary();
        loadJson(jsonData);
    }

    /**
     * Same as the string constructor but takes parsed JSON; see fromJson for the keys read and the
     * order they are applied in.
     */
    public Order(JSONObject data) {
        super();
        this.item = new TripSummary();
        fromJson(data);
    }

    /**
     * Keeps the given record reference, so the caller and this order share one TripSummary, and
     * later setters change the caller's object too. A null record is accepted and makes isDetached
     * return true.
     */
    public Order(TripSummary order) {
        super();
        this.item = order;
    }

    /**
     * Picks a short form for today's dates and a day-and-month form for other dates. Example: a
     * date today at 14:05 gives "14:05", and one on 3 March at 09:30 gives "03.03 09:30".
     * DateUtils.isToday compares against the device's local day. A null date gives an empty
     * string.
     */
    protected String formatDate(Date date) {
        if (date == null) {
            return "";
        }

        SimpleDateFormat formatter = DateUtils.isToday(date.getTime()) ?
                new SimpleDateFormat("HH:mm", Locale.GERMAN)
        :
                new SimpleDateFormat("dd.MM HH:mm", Locale.GERMAN);

        return formatter.format(date);
    }

    // The rate id may carry a markup after '+' and a discount after '-', each optionally in percent
    public void parseRateCode(String id) {
        // Markup and discount are always overwritten: an id with no '+' stores a zero markup, and
        // one with no '-' stores a single zero fixed discount in place of any earlier discounts.
        // Because the '+' split runs first and keeps only the part before '+', a discount must
        // come before the markup. Example: "R500-5+10%" gives markup 10 in percent, discount 5
        // fixed and id "R500".
        BigDecimal markup = BigDecimal.ZERO;
        BigDecimal discount = BigDecimal.ZERO;
        boolean isPercent = false;

        if (id.contains("+")) {
            String idAndMarkup[] = id.split("\\+");
            id = idAndMarkup[0];

            // split never yields null elements; the part after '+' must parse as a BigDecimal once
            // a trailing '%' is stripped, or new BigDecimal throws before the try block below.
            if (idAndMarkup[1] != null) {
                if (idAndMarkup[1].endsWith("%")) {
                    idAndMarkup[1] = idAndMarkup[1].substring(0, idAndMarkup[1].length() - 1);
                    isPercent = true;
                }

                markup = new BigDecimal(idAndMarkup[1]);
            }
        }

        setMarkup(markup);
        setMarkupInPercent(isPercent);
        // Copied here because isPercent is reset and reused for the discount part below.
        boolean markupInPercent = isPercent;

        isPercent = false;

        if (id.contains("-")) {
            String idAndDiscount[] = id.split("-");
            id = idAndDiscount[0];

            if (idAndDiscount[1] != null) {
                if (idAndDiscount[1].endsWith("%")) {
                    idAndDiscount[1] = idAndDiscount[1].substring(0, idAndDiscount[1].length() - 1);
                    isPercent = true;
                }

                discount = new BigDecimal(idAndDiscount[1]);
            }
        }

        // The discount list always ends up with exactly one entry named "discount", holding the
        // value as a percent or as a fixed amount.
        if (isPercent) {
            setDiscounts(NamedPercentDiscount.create(new PriceModifier("discount", BigDecimal.ZERO, discount)));
        } else {
            setDiscounts(NamedFixedDiscount.create(new PriceModifier("discount", discount, BigDecimal.ZERO)));
        }

        // A total fare is computed only when the order is already reserved, so callers must set
        // the reserved flag before calling. substring(1) drops the first character of the
        // remaining id. Percent parts are rounded to two places HALF_UP. Trace for "R500-5+10%":
        // fare 500, plus 500×10/100 = 50.00, minus 5, giving 545.00. If the rest is not a number,
        // the NumberFormatException is swallowed and the total fare stays as it was.
        try {
            if (isReserved()) {
                BigDecimal fare = new BigDecimal(id.substring(1));
                setTotalFare(
                        fare
                                .add(markupInPercent ? fare.multiply(markup).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP) : markup)
                                .subtract(isPercent ? fare.multiply(discount).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP) : discount));
            }
        } catch (java.lang.NumberFormatException ignore) {}
    }

    /**
     * A null or empty string leaves the current stops untouched; any other input replaces them
     * with a new list.
     */
    public void parseWaypoints(String jsonData) {
        if (jsonData == null || jsonData.isEmpty()) {
            return;
        }

        this.item.stops = new ArrayList<>();

        // Points are appended one by one, so a JSONException partway through keeps the points read
        // so far and drops the rest.
        try {
            JSONArray array = new JSONArray(jsonData);
            for (int i = 0; i < array.length(); i++) {
                AppLog.logDebug("skat", "Читаем точку " + i);
                JSONObject pointJson = array.getJSONObject(i);
                Place place = new Place();
                place.fromJson(pointJson);
                this.item.stops.add(place.data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The reserved flag follows the date: a non-null date marks the order reserved, and null
     * clears both the date and the flag.
     */
    public void setReservationDate(Date date) {
        this.item.createdAt = date;
        this.item.cancelled = date != null;
    }

    /**
     * The flag is a Boolean stored in the record's cancelled field; null counts as not reserved.
     */
    public boolean isReserved() {
        return this.item.cancelled != null && this.item.cancelled;
    }

    public Integer getQueueId() {
        return this.item.groupId;
    }

    /**
     * Builds the text in three passes, and each later pass overrides the earlier ones. The first
     * switch maps base codes to a text, the second gives the reserved text for 50 to 55, and any
     * code that StatusCodes.isHighExceptHundred accepts gets the canceled text last. Codes matched
     * by none of the passes give an empty string, as does a null context or status.
     */
    public String getStatusText(Context context) {
        if (context == null || getStatus() == null) {
            return "";
        }

        String text = "";

        switch (getStatus()) {
            case 2:
            case 10:
            case 60:
                text = context.getString(R.string.order_status_confirmed); // Подтвержден
                break;
            case 3:
            case 7:
            case 11:
                text = context.getString(R.string.order_status_waiting_client);
                break;
            case 4:
                text = context.getString(R.string.order_status_in_process);
                break;
            case 87:
                text = context.getString(R.string.order_status_waiting_payment);
                break;
            case 89:
                text = context.getString(R.string.order_status_waiting_close);
                break;
            case 100:
                text = context.getString(R.string.order_status_completed);
                break;
        }

        switch (getStatus()) {
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
                text = context.getString(R.string.order_status_reserved);
                break;
        }

        if (StatusCodes.isHighExceptHundred(getStatus())) {
            text = context.getString(R.string.order_status_canceled);
        }

        return text;
    }

    /**
     * Joins the reservation line ("reserv_on" text, a space, then formatDate of the reservation)
     * and the from-address, separated by a newline when both exist. Example: a reserved order
     * today at 18:30 with an origin gives two lines. With neither part the id is returned, or the
     * literal "null" when the id is missing. context must be non-null whenever either part is
     * present.
     */
    public String describe(Context context) {
        StringBuilder statusLine = new StringBuilder();


        if (isReserved()) {
            statusLine
                    .append(context.getString(R.string.reserv_on))
                    .append(" ")
                    .append(getReservationText());
        }

        if (hasFromPlace()) {
            if (statusLine.length() > 0) {
                statusLine.append("\n");
            }

            statusLine.append(getFromPlace().formatAddress(context));
        }

        return statusLine.length() > 0 ? statusLine.toString() : (this.getId() != null ? this.getId().toString() : "null");
    }

    /**
     * For a reserved order with a positive total fare, only that total is shown. Otherwise the
     * text is built as rate fare, "+percent%", "+fixed markup", and, when showDiscount is set,
     * "-fixed" and "-percent%". Zero or negative parts are left out. Example: fare 300, markup 10%
     * and 50, fixed discount 20 gives "300+10%+50-20". BigDecimal.toString keeps scale, so a fare
     * of 300.00 shows as "300.00".
     */
    public String getPriceText(boolean showDiscount) {
        BigDecimal totalPrice = getTotalFare();
        if (isReserved() && totalPrice != null && totalPrice.compareTo(BigDecimal.ZERO) > 0) {
            return totalPrice.toString();
        }

        BigDecimal rate = BigDecimal.ZERO;

        Rate rateInfo = getRate();

        if (rateInfo != null) {
            rate = rateInfo.getFare();
        }

        String text = "";

        if (rate != null && rate.compareTo(BigDecimal.ZERO) > 0) {
            text += rate.toString();
        }

        if (getMarkupPercent() != null && getMarkupPercent().compareTo(BigDecimal.ZERO) > 0) {
            text += String.format(Locale.US, "+%s", getMarkupPercent()) + "%";
        }

        if (getMarkupFixed() != null && getMarkupFixed().compareTo(BigDecimal.ZERO) > 0) {
            text += String.format(Locale.US, "+%s", getMarkupFixed());
        }

        if (showDiscount) {
            if (getDiscountFixed() != null && getDiscountFixed().compareTo(BigDecimal.ZERO) > 0) {
                text += String.format(Locale.US, "-%s", getDiscountFixed());
            }

            if (getDiscountPercent() != null && getDiscountPercent().compareTo(BigDecimal.ZERO) > 0) {
                // "%%" in the format writes a literal percent sign after the value.
                text += String.format(Locale.US, "-%s%%", getDiscountPercent());
            }
        }

        return text;
    }

    /**
     * Gives null for a zero discount; otherwise two decimals with a dot separator. Example: rate
     * 1000, fixed 50 and 5% gives 50 + 50.00 = "100.00".
     */
    public String formatDiscount(BigDecimal rate) {
        BigDecimal discount = computeDiscount(rate);

        if (discount == null || discount.signum() == 0) {
            return null;
        }

        return String.format(Locale.ENGLISH, "%.2f", discount);
    }

    /**
     * Same rule as formatDiscount: null for zero, otherwise two decimals. Example: rate 200, fixed
     * 20 and 10% gives 20 + 20.00 = "40.00".
     */
    public String formatMarkup(BigDecimal rate) {
        BigDecimal markup = computeMarkup(rate);

        if (markup == null || markup.signum() == 0) {
            return null;
        }

        return String.format(Locale.ENGLISH, "%.2f", markup);
    }

    /**
     * Never returns null: a comment that StringUtils.isEmpty rejects comes back as "", which
     * toJson writes as the note.
     */
    public String getNote() {
        if (StringUtils.isEmpty(this.item.comment)) {
            return "";
        }

        return this.item.comment;
    }

    public String getRegisteredText() {
        return formatDate(getRegistered());
    }

    public String getReservationText() {
        return formatDate(getReservation());
    }

    /**
     * Only a positive id counts as present; null, zero or negative ids give false.
     */
    public boolean hasId() {
        return this.item.id != null && this.item.id > 0;
    }

    @Override
    public JSONObject toJson() {
        // If a JSONException is thrown, "attributes" is missing from the result, because it is
        // added to json only at the end.
        JSONObject json = new JSONObject();
        try {
            json.put("id", getId());
            json.put("localId", getLocalId());

            JSONObject attributes = new JSONObject();
            // Optional Boolean flags are written only when their record field is non-null, so an
            // unset flag stays absent and fromJson leaves it unset when the JSON is read back.
            if (this.item.closed != null) {
                attributes.put("disableTariffChange", isDisableTariffChange());
            }
            if (this.item.reviewed != null) {
                attributes.put("disableExtrasChange", isDisableExtrasChange());
            }
            attributes.put("queue_id", getQueueId());
            attributes.put("region_id", getRegionId());
            if (this.item.checked != null) {
                attributes.put("has_chat", hasChat());
            }
            if (this.item.paid != null) {
                attributes.put("isActive", isActive());
            }
            if (this.item.archived != null) {
                attributes.put("isAssigned", isAssigned());
            }
            if (this.item.urgent != null) {
                attributes.put("isDirect", isDirect());
            }
            if (this.item.prepaid != null) {
                attributes.put("isSynchronized", isSynchronized());
            }
            // Both values are written together only for a nonzero operator markup; fromJson reads
            // them back from these same keys.
            if (hasOperatorMarkup()) {
                attributes.put("operatorMarkup", getOperatorMarkup());
                attributes.put("isOperatorMarkupInPercent", isOperatorMarkupInPercent());
            }
            if (getTotalFare() != null) {
                attributes.put("totalFare", getTotalFare());
            }
            if (hasFromPlace()) {
                attributes.put("from", getFromPlace().toJson());
            }
            if (hasToPlace()) {
                attributes.put("to", getToPlace().toJson());
            }
            attributes.put("note", getNote());
            attributes.put("queue_id", getQueueId());
            attributes.put("status", getStatus());
            if (hasRate()) {
                attributes.put("tariff", getRate().toJson());
            }
            if (hasPriority()) {
                attributes.put("priority", getPriority().toJson());
            }
            if (isNoncashPayment()) {
                attributes.put("noncashPayment", isNoncashPayment());
            }
            if (hasClient()) {
                attributes.put("client", getClient().toJson());
            }
            if (hasService()) {
                attributes.put("service", getService().toJson());
            }

            Rate rate = getRate();
            // The fare is written only when it is positive, since fromJson builds a Rate from
            // "fare" whenever the key is present.
            if (rate != null && rate.hasFare() && rate.getFare().signum() > 0) {
                attributes.put("fare", rate.getFare());
            }

            List<OrderExtra> extras = getExtras();
            if (extras != null) {
                JSONArray extrasJson = new JSONArray();
                for (OrderExtra extra : extras) {
                    extrasJson.put(extra.toJson());
                }
                attributes.put("extras", extrasJson);
            }

            // An empty stops list is written as [], while null stops leave the key out; fromJson
            // then keeps whatever stops it already has.
            List<Place> waypoints = getWaypoints();
            JSONArray waypointsJson = new JSONArray();
            if (waypoints != null) {
                for (Place place : waypoints) {
                    waypointsJson.put(place.toJson());
                }
                attributes.put("waypoints", waypointsJson);
            }

            // Modifiers are keyed by name, so JSONObject.put keeps only the last of several
            // modifiers that share a name.
            if (hasMarkups()) {
                JSONObject markupsJson = new JSONObject();
                for (PriceModifier modifier : getMarkups()) {
                    markupsJson.put(modifier.getName(), modifier.toJson());
                }
                attributes.put("markup", markupsJson);
            }

            if (hasDiscounts()) {
                JSONObject discountsJson = new JSONObject();
                for (PriceModifier modifier : getDiscounts()) {
                    discountsJson.put(modifier.getName(), modifier.toJson());
                }
                attributes.put("discount", discountsJson);
            }

            // Every date goes through StringUtils.formatDate, the counterpart of the
            // StringUtils.parseDate calls used by the string setters that fromJson calls.
            JSONObject time = new JSONObject();
            time.put("registered", StringUtils.formatDate(getRegistered()));
            time.put("arrived", StringUtils.formatDate(getArrived()));
            time.put("confirmed", StringUtils.formatDate(getConfirmed()));
            time.put("bindMinutes", getBindMinutes());
            time.put("deliveryReported", StringUtils.formatDate(getDeliveryReported()));
            time.put("delivered", StringUtils.formatDate(getDelivered()));
            time.put("reservation", StringUtils.formatDate(getReservation()));
            attributes.put("time", time);

            json.put("attributes", attributes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void fromJson(JSONObject data) {
        try {
            // A non-null "orderId" takes precedence over "id".
            if (data.has("orderId") && !data.isNull("orderId")) {
                setId(data.getInt("orderId"));
            } else if (data.has("id")) {
                setId(data.getInt("id"));
            }
            if (data.has("localId") && !data.isNull("localId")) {
                setLocalId(data.getInt("localId"));
            }

            // "attributes" is required: if it is missing, getJSONObject throws and nothing after
            // the ids is read. Any later JSONException also ends parsing at that point, leaving
            // the fields already set.
            JSONObject attributes = data.getJSONObject("attributes");
            if (attributes.has("isActive") && !attributes.isNull("isActive")) {
                setActive(attributes.getBoolean("isActive"));
            }
            if (attributes.has("isAssigned") && !attributes.isNull("isAssigned")) {
                setAssigned(attributes.getBoolean("isAssigned"));
            }
            if (attributes.has("isDirect") && !attributes.isNull("isDirect")) {
                setDirect(attributes.getBoolean("isDirect"));
            }
            if (attributes.has("isSynchronized") && !attributes.isNull("isSynchronized")) {
                setSynchronized(attributes.getBoolean("isSynchronized"));
            }
            if (attributes.has("has_chat") && !attributes.isNull("has_chat")) {
                setHasChat(attributes.getBoolean("has_chat"));
            }
            // queue_id is read twice with the same result; the second read is harmless.
            if (attributes.has("queue_id") && !attributes.isNull("queue_id")) {
                setQueueId(attributes.getInt("queue_id"));
            }
            if (attributes.has("region_id") && !attributes.isNull("region_id")) {
                setRegionId(attributes.getInt("region_id"));
            }
            if (attributes.has("disableTariffChange") && !attributes.isNull("disableTariffChange")) {
                setDisableTariffChange(attributes.getBoolean("disableTariffChange"));
            }
            if (attributes.has("disableExtrasChange") && !attributes.isNull("disableExtrasChange")) {
                setDisableExtrasChange(attributes.getBoolean("disableExtrasChange"));
            }
            if (attributes.has("queue_id") && !attributes.isNull("queue_id")) {
                setQueueId(attributes.getInt("queue_id"));
            }
            if (attributes.has("client_priority") && !attributes.isNull("client_priority")) {
                setClientPriority(attributes.getDouble("client_priority"));
            }
            if (attributes.has("note") && !attributes.isNull("note")) {
                setNote(attributes.getString("note"));
            }
            if (attributes.has("status") && !attributes.isNull("status")) {
                setStatus(attributes.getInt("status"));
            }
            // A top-level fare creates a new Rate holding only that fare. A "rate" or "tariff"
            // object below is then loaded into it instead of replacing it.
            if (attributes.has("fare") && !attributes.isNull("fare")) {
                Rate rate = new Rate();
                rate.setFare(new BigDecimal(attributes.getString("fare")));
                setRate(rate);
            }
            if (attributes.has("totalFare") && !attributes.isNull("totalFare")) {
                setTotalFare(new BigDecimal(attributes.getString("totalFare")));
            }
            if (attributes.has("noncashPayment") && !attributes.isNull("noncashPayment")) {
                setNoncashPayment(attributes.getBoolean("noncashPayment"));
            }

            // "from" may be an object, parsed as a place, or a plain value, stored as the street
            // when getJSONObject fails. A missing or null key clears the origin.
            if (attributes.has("from") && !attributes.isNull("from")) {
                Place place = new Place();
                try {
                    place.fromJson(attributes.getJSONObject("from"));
                } catch (JSONException e) {
                    place.setStreet(attributes.getString("from"));
                }
                setFromPlace(place);
            } else {
                setFromPlace(null);
            }

            if (attributes.has("to") && !attributes.isNull("to")) {
                Place place = new Place();
                try {
                    place.fromJson(attributes.getJSONObject("to"));
                } catch (JSONException e) {
                    place.setStreet(attributes.getString("to"));
                }
                setToPlace(place);
            } else {
                setToPlace(null);
            }

            if (attributes.has("client") && !attributes.isNull("client")) {
                Client client = new Client();
                client.fromJson(attributes.getJSONObject("client"));
                setClient(client);
            }

            // The level's value is always copied into client priority, but the level itself is
            // stored only when it is not empty.
            if (attributes.has("priority") && !attributes.isNull("priority")) {
                PriorityLevel level = new PriorityLevel();
                level.fromJson(attributes.getJSONObject("priority"));
                if (!level.isEmpty()) {
                    setPriority(level);
                }
                setClientPriority(level.getValue());
            }

            if (attributes.has("service") && !attributes.isNull("service")) {
                setService(new Service(attributes.getJSONObject("service")));
            }
            // These keys are read without an isNull check; the tariff object below may override
            // both.
            if (attributes.has("operatorMarkup")) {
                setOperatorMarkup(new BigDecimal(attributes.getString("operatorMarkup")));
            }
            if (attributes.has("isOperatorMarkupInPercent")) {
                setOperatorMarkupInPercent(attributes.getBoolean("isOperatorMarkupInPercent"));
            }

            // "rate" is preferred over "tariff"; only one of them is used.
            JSONObject rateJson;
            if (attributes.has("rate") && !attributes.isNull("rate")) {
                rateJson = attributes.getJSONObject("rate");
            } else if (attributes.has("tariff") && !attributes.isNull("tariff")) {
                rateJson = attributes.getJSONObject("tariff");
            } else {
                rateJson = null;
            }

            if (rateJson != null) {
                if (getRate() == null) {
                    setRate(new Rate());
                }
                // The reserved flag is set from the time block before parseRateCode runs, because
                // parseRateCode computes the total fare only for reserved orders. Ids without '_',
                // '+' or '-' are not parsed.
                if (rateJson.has("id")) {
                    String rateId = rateJson.getString("id");
                    if (rateId.contains("_") || rateId.contains("+") || rateId.contains("-")) {
                        JSONObject timeJson = attributes.optJSONObject("time");
                        if (timeJson != null && (timeJson.has("reservation") || timeJson.has("reservationLocal"))) {
                            setReserved(true);
                        }
                        parseRateCode(rateId);
                    }
                }
                getRate().fromJson(rateJson);
                if (rateJson.has("markup")) {
                    setMarkup(new BigDecimal(rateJson.getString("markup")));
                }
                if (rateJson.has("isMarkupInPercent")) {
                    setMarkupInPercent(rateJson.getBoolean("isMarkupInPercent"));
                }
                // Discount sources are applied in order, and each later one replaces the list: the
                // rate-id code, then the tariff's discount (plus bonus), then the attributes-level
                // "discount" further down. isDiscountInPercent must be present whenever "discount"
                // is, or getBoolean throws and parsing stops.
                if (rateJson.has("discount")) {
                    if (rateJson.getBoolean("isDiscountInPercent")) {
                        setDiscounts(PercentDiscountRule.create(new PriceModifier("discount", BigDecimal.ZERO,
                                new BigDecimal(rateJson.getString("discount")))));
                    } else {
                        setDiscounts(FixedDiscountRule.create(new PriceModifier("discount",
                                new BigDecimal(rateJson.getString("discount")), BigDecimal.ZERO)));
                    }
                }
                if (rateJson.has("bonus")) {
                    // the bonus is taken beside the tariff's discount read just above
                    List<PriceModifier> discounts = rateJson.has("discount") ? getDiscounts() : new ArrayList<>();
                    if (rateJson.getBoolean("isBonusInPercent")) {
                        discounts.addAll(PercentBonusRule.create(new PriceModifier("bonus", BigDecimal.ZERO,
                                new BigDecimal(rateJson.getString("bonus")))));
                    } else {
                        discounts.addAll(FixedBonusRule.create(new PriceModifier("bonus",
                                new BigDecimal(rateJson.getString("bonus")), BigDecimal.ZERO)));
                    }
                    // setDiscounts replaces the record's list with the combined
                    // discount-plus-bonus list.
                    setDiscounts(discounts);
                }
                if (rateJson.has("operatorMarkup")) {
                    setOperatorMarkup(new BigDecimal(rateJson.getString("operatorMarkup")));
                }
                if (rateJson.has("isOperatorMarkupInPercent")) {
                    setOperatorMarkupInPercent(rateJson.getBoolean("isOperatorMarkupInPercent"));
                }
            }

            // An object is parsed as a named modifier list. If it is not an object, the value is
            // read as a single number, made a percent or a fixed discount by isDiscountInPercent.
            // If that flag is missing, getBoolean throws, and the remaining sections (time,
            // extras, waypoints, markup) are skipped.
            if (attributes.has("discount") && !attributes.isNull("discount")) {
                try {
                    setDiscounts(PriceModifier.parseList(attributes.getJSONObject("discount")));
                } catch (JSONException e) {
                    if (attributes.getBoolean("isDiscountInPercent")) {
                        setDiscounts(PercentDiscountFallback.create(new PriceModifier("discount", BigDecimal.ZERO,
                                new BigDecimal(attributes.getString("discount")))));
                    } else {
                        setDiscounts(FixedDiscountFallback.create(new PriceModifier("discount",
                                new BigDecimal(attributes.getString("discount")), BigDecimal.ZERO)));
                    }
                }
            }

            if (attributes.has("time") && !attributes.isNull("time")) {
                JSONObject time = attributes.getJSONObject("time");
                if (time.has("confirmed")) {
                    setConfirmed(time.getString("confirmed"));
                }
                if (time.has("bindMinutes")) {
                    setBindMinutes(time.getInt("bindMinutes"));
                }
                if (time.has("registered")) {
                    setRegistered(time.getString("registered"));
                }
                if (time.has("arrived")) {
                    setArrived(time.getString("arrived"));
                }
                if (time.has("deliveryReported")) {
                    setDeliveryReported(time.getString("deliveryReported"));
                }
                if (time.has("delivered")) {
                    setDelivered(time.getString("delivered"));
                }
                // When both keys are present, "reservationLocal" wins because it is applied
                // second; either one marks the order reserved.
                if (time.has("reservation")) {
                    setReservation(time.getString("reservation"));
                    setReserved(true);
                }
                if (time.has("reservationLocal")) {
                    setReservation(time.getString("reservationLocal"));
                    setReserved(true);
                }
            }

            // Extras are cleared first, so JSON without "extras" leaves the order with none.
            setExtras(null);
            if (attributes.has("extras") && !attributes.isNull("extras")) {
                JSONArray extrasJson = attributes.getJSONArray("extras");
                for (int i = 0; i < extrasJson.length(); i++) {
                    addExtra(new OrderExtra(extrasJson.getJSONObject(i)));
                }
            }

            if (attributes.has("waypoints") && !attributes.isNull("waypoints")) {
                // The array is converted back to a string because parseWaypoints takes JSON text.
                parseWaypoints(attributes.getJSONArray("waypoints").toString());
            }

            if (attributes.has("markup") && !attributes.isNull("markup")) {
                setMarkups(PriceModifier.parseList(attributes.getJSONObject("markup")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Equality rests on the id alone; getId() is dereferenced, so this order's id must be non-null
     * when equals is called.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Order) {
            return getId().equals(((Order) obj).getId());
        }

        return false;
    }

    public boolean hasRate() {
        return this.item.priceDetails != null;
    }

    /**
     * Each call returns a new Rate wrapper around priceDetails, or null when there is none.
     */
    public Rate getRate() {
        if (!hasRate()) {
            return null;
        }

        return new Rate(this.item.priceDetails);
    }

    /**
     * The total fare is kept in the record's discount field; setTotalFare writes the same field.
     */
    public BigDecimal getTotalFare() {
        return this.item.discount;
    }

    public boolean hasFromPlace() {
        return this.item.origin != null;
    }

    public Place getFromPlace() {
        if (!hasFromPlace()) {
            return null;
        }

        return new Place(this.item.origin);
    }

    public boolean hasToPlace() {
        return this.item.destination != null;
    }

    public Place getToPlace() {
        if (!hasToPlace()) {
            return null;
        }

        return new Place(this.item.destination);
    }

    /**
     * value must be non-null; the stops are replaced by a new list of each place's data.
     */
    public void setWaypoints(List<Place> value) {
        ArrayList<PlaceRecord> waypoints = new ArrayList<>();
        for (Place point : value) {
            waypoints.add(point.data);
        }
        this.item.stops = waypoints;
    }

    /**
     * Unlike getWaypoints, an empty stops list counts as no waypoints here.
     */
    public boolean hasWaypoints() {
        return this.item.stops != null && this.item.stops.size() > 0;
    }

    /**
     * null when stops were never set, and an empty list when they are empty; callers treat these
     * two cases differently.
     */
    public List<Place> getWaypoints() {
        if (this.item.stops == null) {
            return null;
        }

        List<Place> waypoints = new ArrayList<>();
        for (PlaceRecord point : this.item.stops) {
            waypoints.add(new Place(point));
        }

        return waypoints;
    }

    /**
     * Sums the amount field of every surcharge record; surcharges must be non-null. Example:
     * records (amount 50, total 0) and (amount 0, total 5) give 50.
     */
    public BigDecimal getDiscountFixed() {
        BigDecimal discount = BigDecimal.ZERO;

        for (AmountRecord modifier : this.item.surcharges) {
            discount = discount.add(modifier.amount);
        }

        return discount;
    }

    /**
     * Sums the total field of every surcharge record as a percentage; with the example above it
     * gives 5. surcharges must be non-null.
     */
    public BigDecimal getDiscountPercent() {
        BigDecimal discount = BigDecimal.ZERO;

        for (AmountRecord modifier : this.item.surcharges) {
            discount = discount.add(modifier.total);
        }

        return discount;
    }

    /**
     * Returns the markup that parseRateCode and fromJson store; computeMarkup does not use it, but
     * hasMarkup does.
     */
    public BigDecimal getMarkup() {
        return this.item.totalCost;
    }

    public void setMarkup(BigDecimal value) {
        this.item.totalCost = value;
    }

    /**
     * Never returns null; a record with no extras gives an empty list.
     */
    public List<PriceModifier> getMarkups() {
        List<PriceModifier> list = new ArrayList<>();

        if (this.item.extras != null) {
            for (AmountRecord record : this.item.extras) {
                list.add(new PriceModifier(record));
            }
        }

        return list;
    }

    public boolean hasMarkups() {
        return this.item.extras != null && this.item.extras.size() > 0;
    }

    public boolean hasDiscounts() {
        return this.item.surcharges != null && this.item.surcharges.size() > 0;
    }

    /**
     * Only positive sums count, so a negative fixed or percent total counts as no discount.
     */
    public boolean hasDiscount() {
        BigDecimal discountFixed = getDiscountFixed();
        if (discountFixed != null && discountFixed.compareTo(BigDecimal.ZERO) > 0) {
            return true;
        }

        BigDecimal discountPercent = getDiscountPercent();
        if (discountPercent != null && discountPercent.compareTo(BigDecimal.ZERO) > 0) {
            return true;
        }

        return false;
    }

    /**
     * Looks at the same sources as the markup sums, plus the stored markup from getMarkup, and
     * returns at the first positive one. totalCost and baseCost must be non-null, since signum is
     * called on both. For each extra, a non-null total price decides the result alone; otherwise
     * the rate price, price × count, or percent may each make it true.
     */
    public boolean hasMarkup() {
        if (getMarkup().signum() > 0) {
            return true;
        }

        if (hasOperatorMarkup()) {
            return true;
        }

        if (hasRate() && getRate().hasLoadMarkup()) {
            return true;
        }

        if (hasFromPlace()) {
            Place place = getFromPlace();
            if (place.hasMarkupFixed()) {
                return true;
            }
        }

        if (hasToPlace()) {
            Place place = getToPlace();
            if (place.hasMarkupFixed()) {
                return true;
            }
        }

        if (hasWaypoints()) {
            for (Place place : getWaypoints()) {
                if (place.hasMarkupFixed()) {
                    return true;
                }
            }
        }

        if (hasExtras()) {
            for (OrderExtra extra : getExtras()) {
                if (extra.getCount() > 0) {
                    if (extra.getTotalPrice() != null) {
                        if (extra.getTotalPrice().compareTo(BigDecimal.ZERO) > 0) {
                            return true;
                        }
                    } else {
                        if (extra.getRatePrice() != null && extra.getRatePrice().compareTo(BigDecimal.ZERO) > 0) {
                            return true;
                        }

                        if (extra.getPrice().multiply(new BigDecimal(extra.getCount())).compareTo(BigDecimal.ZERO) > 0) {
                            return true;
                        }

                        if (extra.getPricePercent().compareTo(BigDecimal.ZERO) > 0) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Replaces the surcharge list with each modifier's record; value must be non-null.
     */
    public void setDiscounts(List<PriceModifier> value) {
        ArrayList<AmountRecord> modifiers = new ArrayList<>();

        for (PriceModifier price : value) {
            modifiers.add(price.item);
        }

        this.item.surcharges = modifiers;
    }

    /**
     * True only when the wrapped record is null, which the TripSummary constructor allows.
     */
    public boolean isDetached() {
        return this.item == null;
    }

    public List<PriceModifier> getDiscounts() {
        List<PriceModifier> list = new ArrayList<>();

        if (this.item.surcharges != null) {
            for (AmountRecord record : this.item.surcharges) {
                list.add(new PriceModifier(record));
            }
        }


        return list;
    }

    /**
     * Replaces the record's markups list; once it is non-empty, getMarkupFixed and
     * getMarkupPercent ignore operator and place markups.
     */
    public void setMarkups(List<PriceModifier> value) {
        ArrayList<AmountRecord> modifiers = new ArrayList<>();

        for (PriceModifier markup : value) {
            modifiers.add(markup.item);
        }

        this.item.extras = modifiers;
    }

    /**
     * Example: price 1000 with a fixed markup of 50 and 10% gives 50 + 100.00 = 150.00, so the
     * result is 1150.00. A zero markup returns the price at once and skips the minimum-fare floor.
     * A sum that is not positive is ignored and the input price is kept.
     */
    public BigDecimal applyMarkup(BigDecimal price) {
        BigDecimal markup = computeMarkup(price);

        if (markup.signum() == 0) {
            return price;
        }

        AppLog.logVerbose("skatService", "markup input price " + price);

        BigDecimal markedUp = price.add(markup);
        if (markedUp.signum() > 0) {
            price = markedUp;
        }

        // When the rate shows a minimum fare, the result is raised to it. Example: 80 marked up to
        // 90 with a minimum fare of 100 gives 100.
        if (getRate() != null && getRate().isShowMinFare() && price.compareTo(getRate().getMinFare()) < 0) {
            price = getRate().getMinFare();
        }

        AppLog.logVerbose("skatService", "Сумма с наценкой: " + price);

        return price;
    }

    /**
     * Each extra shows its short name, with " xN" added when its count is above one. Example: a
     * name A with count 3 and a name B with count 1 give "A x3, B".
     */
    public String getExtrasText() {
        List<String> extras = new ArrayList<>();

        if (hasExtras()) {
            for (OrderExtra extra : getExtras()) {
                String text = extra.getShortName();
                if (extra.getCount() > 1) {
                    text += " x" + extra.getCount();
                }

                extras.add(text);
            }
        }

        return extras.size() > 0 ? StringUtils.join(extras, ", ") : "";
    }

    /**
     * Extras live in the record's rates list.
     */
    public boolean hasExtras() {
        return this.item.rates != null && !this.item.rates.isEmpty();
    }

    public List<OrderExtra> getExtras() {
        if (this.item.rates == null) {
            return null;
        }

        List<OrderExtra> list = new ArrayList<>();

        for (RateItem rate : this.item.rates) {
            list.add(new OrderExtra(rate));
        }

        return list;
    }

    /**
     * Clears the existing list in place, so rates must be non-null; a null value leaves the list
     * empty.
     */
    public void setExtras(List<OrderExtra> value) {
        this.item.rates.clear();

        if (value != null) {
            for (OrderExtra extra : value) {
                this.item.rates.add(extra.data);
            }
        }
    }

    /**
     * Example: price 1000 with a fixed discount of 50 and 5% gives 50 + 50.00 = 100.00, so the
     * result is 900.00. The result never drops below zero, and a zero discount returns the price
     * unchanged.
     */
    public BigDecimal applyDiscount(BigDecimal price) {
        AppLog.logVerbose("skatService", "input price " + price);

        BigDecimal totalDiscount = computeDiscount(price);

        if (totalDiscount.signum() == 0) {
            return price;
        }

        price = price.subtract(totalDiscount);
        price = price.max(BigDecimal.ZERO);

        AppLog.logVerbose("skatService", "Сумма со скидкой: " + price);

        return price;
    }


    public boolean hasAdjustments() {
        return hasDiscount() || hasMarkup();
    }

    public boolean hasPriority() {
        return this.item.location != null;
    }

    public PriorityLevel getPriority() {
        if (!hasPriority()) {
            return null;
        }

        return new PriorityLevel(this.item.location);
    }

    public Client getClient() {
        if (!hasClient()) {
            return null;
        }

        return new Client(this.item.driver);
    }

    public boolean hasClient() {
        return this.item.driver != null;
    }

    /**
     * Returns null without a client, and an empty string when none of the parts apply. The phone
     * appears both as a tel link target and as its visible text, and parts are separated by <br/>.
     */
    public String describeContactHtml(Context context) {
        if (!hasClient()) {
            return null;
        }

        List<String> contactList = new ArrayList<>();

        if (!StringUtils.isEmpty(getClient().getName())) {
            contactList.add(getClient().getName());
        }

        if (!StringUtils.isEmpty(getClient().getPhone())) {
            contactList.add(String.format("<a href=\"tel://%s\">%s</a>", getClient().getPhone(), getClient().getPhone()));
        }

        if (getClient().isCounterparty()) {
            contactList.add(context.getString(R.string.counterparty));
        }

        if (isNoncashPayment()) {
            contactList.add(context.getString(R.string.noncash));
        }

        return TextUtils.join("<br/>", contactList);
    }

    /**
     * Plain-text variant that omits the name and phone, listing only the counterparty and noncash
     * labels on separate lines.
     */
    public String describeContact(Context context) {
        if (!hasClient()) {
            return null;
        }

        List<String> contactList = new ArrayList<>();

        if (getClient().isCounterparty()) {
            contactList.add(context.getString(R.string.counterparty));
        }

        if (isNoncashPayment()) {
            contactList.add(context.getString(R.string.noncash));
        }

        return TextUtils.join("\n", contactList);
    }

    /**
     * The fixed part does not depend on the price; only the percent part scales with toPrice.
     */
    public BigDecimal computeMarkup(BigDecimal toPrice) {
        BigDecimal fixed = getMarkupFixed();

        BigDecimal percent = computeMarkupPercent(toPrice);

        return fixed.add(percent);
    }

    public BigDecimal computeDiscount(BigDecimal price) {
        BigDecimal fixed = getDiscountFixed();

        // The percent part is rounded to two decimals HALF_UP. Example: 999 at 5% gives 49.95.
        BigDecimal percent = price
                .multiply(getDiscountPercent())
                .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);

        return fixed.add(percent);
    }

    public BigDecimal computeMarkupPercent(BigDecimal price) {
        // Keeps two more decimals than the price has, rounding HALF_UP. Example: 99.9 at 10% gives
        // 9.990.
        return price.multiply(getMarkupPercent()).divide(BigDecimal.valueOf(100), price.scale() + 2, RoundingMode.HALF_UP);
    }

    public BigDecimal getOperatorMarkup() {
        return this.item.baseCost;
    }

    /**
     * Builds a Service even when item.client is null; toJson checks hasService first.
     */
    public Service getService() {
        return new Service(this.item.client);
    }

    public boolean isOperatorMarkupInPercent() {
        return this.item.fixedPrice;
    }

    public boolean isNoncashPayment() {
        return this.item.confirmed != null && this.item.confirmed;
    }

    /**
     * When a markups list exists, it alone supplies the modifier part. Otherwise the fixed
     * operator markup and each place's fixed markup are summed. Extras are always added: a
     * non-null total price is added as is; otherwise the rate price, if set, is added along with
     * price × count. Example: an extra with count 2, price 30 and rate price 10 adds 70.
     */
    public BigDecimal getMarkupFixed() {
        BigDecimal fixed = BigDecimal.ZERO;

        if (hasMarkups()) {
            for (PriceModifier modifier : getMarkups()) {
                fixed = fixed.add(modifier.getAmount());
            }
        } else {
            if (hasOperatorMarkup() && !isOperatorMarkupInPercent()) {
                fixed = fixed.add(getOperatorMarkup());
            }

            if (hasFromPlace()) {
                Place place = getFromPlace();
                if (place.hasMarkupFixed()) {
                    fixed = fixed.add(place.getMarkupFixed());
                }
            }

            if (hasToPlace()) {
                Place place = getToPlace();
                if (place.hasMarkupFixed()) {
                    fixed = fixed.add(place.getMarkupFixed());
                }
            }

            if (hasWaypoints()) {
                for (Place place : getWaypoints()) {
                    if (place.hasMarkupFixed()) {
                        fixed = fixed.add(place.getMarkupFixed());
                    }
                }
            }
        }

        if (hasExtras()) {
            for (OrderExtra extra : getExtras()) {
                if (extra.getCount() > 0) {
                    if (extra.getTotalPrice() != null) {
                        fixed = fixed.add(extra.getTotalPrice());
                    } else {
                        if (extra.getRatePrice() != null) {
                            fixed = fixed.add(extra.getRatePrice());
                        }

                        fixed = fixed.add(extra.getPrice().multiply(new BigDecimal(extra.getCount())));
                    }
                }
            }
        }

        return fixed;
    }

    public BigDecimal getMarkupPercent() {
        BigDecimal percent = BigDecimal.ZERO;

        if (hasMarkups()) {
            for (PriceModifier modifier : getMarkups()) {
                percent = percent.add(modifier.getPercent());
            }
        } else {
            if (hasOperatorMarkup() && isOperatorMarkupInPercent()) {
                percent = percent.add(getOperatorMarkup());
            }

            if (hasRate() && getRate().hasLoadMarkup()) {
                // Load markup is scaled by 100 before it joins the percent sum. Example: 0.15 adds
                // 15.
                percent = percent.add(getRate().getLoadMarkup().multiply(new BigDecimal(100)));
            }

            if (hasFromPlace()) {
                Place place = getFromPlace();
                if (place.hasMarkupPercent()) {
                    percent = percent.add(place.getMarkupPercent());
                }
            }

            if (hasToPlace()) {
                Place place = getToPlace();
                if (place.hasMarkupPercent()) {
                    percent = percent.add(place.getMarkupPercent());
                }
            }

            if (hasWaypoints()) {
                for (Place place : getWaypoints()) {
                    if (place.hasMarkupPercent()) {
                        percent = percent.add(place.getMarkupPercent());
                    }
                }
            }
        }

        if (hasExtras()) {
            for (OrderExtra extra : getExtras()) {
                // Only extras with a positive count and no total price add percent × count.
                // Example: count 2 at 5% adds 10.
                if (extra.getCount() > 0 && extra.getTotalPrice() == null) {
                    percent = percent.add(extra.getPricePercent().multiply(new BigDecimal(extra.getCount())));
                }
            }
        }

        return percent;
    }

    public Integer getRegionId() {
        return this.item.vehicleId;
    }

    public Integer getStatus() {
        return this.item.priority;
    }

    public boolean isActive() {
        return this.item.paid != null && this.item.paid;
    }

    public boolean isDirect() {
        return this.item.urgent != null && this.item.urgent;
    }

    public boolean isAssigned() {
        return this.item.archived != null && this.item.archived;
    }

    public boolean isDisableTariffChange() {
        return this.item.closed != null && this.item.closed;
    }

    public boolean isDisableExtrasChange() {
        return this.item.reviewed != null && this.item.reviewed;
    }

    public boolean hasChat() {
        return this.item.checked != null && this.item.checked;
    }

    public boolean isSynchronized() {
        return this.item.prepaid != null && this.item.prepaid;
    }

    /**
     * baseCost must be non-null. Any nonzero value counts, negatives included.
     */
    public boolean hasOperatorMarkup() {
        return this.item.baseCost.signum() != 0;
    }

    public boolean hasService() {
        return this.item.client != null;
    }

    public boolean isLocked() {
        return this.item.returned != null && this.item.returned;
    }

    /**
     * Uses the application context because toString has no Context parameter.
     */
    @Override
    public String toString() {
        return describe(App.getAppContext());
    }

    public Integer getId() {
        return this.item.id;
    }

    public Integer getLocalId() {
        return this.item.clientId;
    }

    public void setActive(Boolean active) {
        this.item.paid = active;
    }

    public void setAssigned(boolean assigned) {
        this.item.archived = assigned;
    }

    public void setHasChat(boolean hasChat) {
        this.item.checked = hasChat;
    }

    public void setSynchronized(Boolean sync) {
        this.item.prepaid = sync;
    }

    public void setDisableExtrasChange(boolean disableChange) {
        this.item.reviewed = disableChange;
    }

    public void setDisableTariffChange(boolean disableChange) {
        this.item.closed = disableChange;
    }

    public void setLocked(Boolean locked) {
        this.item.returned = locked;
    }

    public void setNoncashPayment(boolean value) {
        this.item.confirmed = value;
    }

    public void setOperatorMarkupInPercent(boolean value) {
        this.item.fixedPrice = value;
    }

    public void setMarkupInPercent(boolean value) {
        this.item.hasRoundTrip = value;
    }

    public void setDirect(Boolean direct) {
        this.item.urgent = direct;
    }

    public void setService(Service value) {
        this.item.client = value.serviceData;
    }

    public void setStatus(Integer status) {
        this.item.priority = status;
    }

    /**
     * Replaces priceDetails with a fresh record holding only the id, so any fare or other rate
     * data already set is lost.
     */
    public void setRateId(Integer id) {
        this.item.priceDetails = new PriceRecord();
        this.item.priceDetails.id = id;
    }

    /**
     * Touches only the flag, unlike setReservationDate and setReservation, which also write the
     * date.
     */
    public void setReserved(boolean reserved) {
        this.item.cancelled = reserved;
    }

    public void setRegionId(Integer value) {
        this.item.vehicleId = value;
    }

    public void setQueueId(Integer id) {
        this.item.groupId = id;
    }

    public void setClientPriority(Double priority) {
        this.item.distance = priority;
    }

    public void setNote(String value) {
        this.item.comment = value;
    }

    /**
     * The Date setters write the same fields as the string setters further down; for example, both
     * this method and setDelivered write scheduledAt.
     */
    public void setDeliveredDate(Date value) {
        this.item.scheduledAt = value;
    }

    public void setDeliveryReportedDate(Date value) {
        this.item.deadline = value;
    }

    public void setConfirmedDate(Date value) {
        this.item.finishedAt = value;
    }

    public void setRegisteredDate(Date value) {
        this.item.startedAt = value;
    }

    public void setLocalId(Integer id) {
        this.item.clientId = id;
    }

    public void setDriverId(Integer id) {
        this.item.driverId = id;
    }

    /**
     * Stored in the record's discount field, which getTotalFare reads.
     */
    public void setTotalFare(BigDecimal discount) {
        this.item.discount = discount;
    }

    public void setRegistered(String value) {
        this.item.startedAt = StringUtils.parseDate(value);
    }

    /**
     * Marks the order reserved even when parsing gives a null date, unlike setReservationDate.
     */
    public void setReservation(String value) {
        this.item.createdAt = StringUtils.parseDate(value);
        this.item.cancelled = Boolean.TRUE;
    }

    /**
     * A value containing a space is read as "dd.MM HH:mm" in the current year; any other value is
     * read as a time today. The fields are then kept but labelled UTC, and the default zone's
     * offset is subtracted, so the instant matches the typed wall-clock time on the device.
     * Example: on a UTC+3 device, "14:30" becomes 14:30 UTC, minus 3 hours, which is 11:30 UTC or
     * 14:30 local.
     */
    public void setReservationTime(String value) {
        DateTime dt;
        if (value.contains(" ")) {
            dt = DateTime.parse(value,
                            DateTimeFormat.forPattern("dd.MM HH:mm").withDefaultYear(DateTime.now().getYear()))
                    .withZoneRetainFields(DateTimeZone.UTC);
        } else {
            dt = LocalTime.parse(value,
                            DateTimeFormat.forPattern("HH:m"))
                    .toDateTimeToday()
                    .withZoneRetainFields(DateTimeZone.UTC);
        }

        Date date = dt.toDate();
        date.setTime(date.getTime() - TimeZone.getDefault().getOffset(date.getTime()));

        setReservationDate(date);
    }

    public void setArrived(String value) {
        this.item.updatedAt = StringUtils.parseDate(value);
    }

    public void setConfirmed(String value) {
        this.item.finishedAt = StringUtils.parseDate(value);
    }

    public void setDeliveryReported(String value) {
        this.item.deadline = StringUtils.parseDate(value);
    }

    public void setDelivered(String value) {
        this.item.scheduledAt = StringUtils.parseDate(value);
    }

    /**
     * Bind minutes are kept in the record's version field, which getBindMinutes reads.
     */
    public void setBindMinutes(Integer value) {
        this.item.version = value;
    }

    /**
     * value must be non-null.
     */
    public void setPriority(PriorityLevel value) {
        this.item.location = value.data;
    }

    public void setOperatorMarkup(BigDecimal baseCost) {
        this.item.baseCost = baseCost;
    }

    public void setRate(Rate rateRecord) {
        this.item.priceDetails = rateRecord == null ? null : rateRecord.rateData;
    }

    public void setId(Integer id) {
        this.item.id = id;
    }

    /**
     * value must be non-null; the client record is stored in the record's driver field.
     */
    public void setClient(Client value) {
        this.item.driver = value.item;
    }

    public void setDistance(int value) {
        this.item.routeId = value;
    }

    public void setStandCount(int value) {
        this.item.sortOrder = value;
    }

    /**
     * Accepts null, which clears the origin, as fromJson does when "from" is absent.
     */
    public void setFromPlace(Place value) {
        this.item.origin = (value != null ? value.data : null);
    }

    public void setToPlace(Place point) {
        this.item.destination = point == null ? null : point.data;
    }

    /**
     * rates must be non-null; duplicates are not checked.
     */
    public void addExtra(OrderExtra orderExtra) {
        this.item.rates.add(orderExtra.data);
    }

    public void clearExtras() {
        this.item.rates.clear();
    }

    public Date getRegistered() {
        return this.item.startedAt;
    }

    public Date getArrived() {
        return this.item.updatedAt;
    }

    public Date getConfirmed() {
        return this.item.finishedAt;
    }

    public Integer getBindMinutes() {
        return this.item.version;
    }

    public Date getDelivered() {
        return this.item.scheduledAt;
    }

    public Date getReservation() {
        return this.item.createdAt;
    }

    public Date getDeliveryReported() {
        return this.item.deadline;
    }
}
