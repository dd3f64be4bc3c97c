/*
 * Turns one pipe-delimited record string into a free order: it splits the price field into base
 * amount, discount and margins, computes a total, fills optional fields by position and attaches
 * the supplied extras the record names. The same fields round-trip through toJson and fromJson.
 * updateDistance fills dist from a given location once lat and lon are set. calculateTotal reads
 * amount, discount, margin and marginPercent from the fields, so parse sets all four before it
 * calls it; fromJson reads total as stored and does not recompute it.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model;

import android.graphics.Color;
import android.location.Location;
import android.os.Parcelable;
import android.util.SparseIntArray;

import app.support.AppLog;
import app.support.ModelCreatorFactory;
import app.support.StringUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FreeOrder extends ParcelableJsonObject{

    //region Mapped properties
    public Integer id;
    public Integer regionId;
    public String amount;
    public String margin;
    public String marginPercent;
    public String discount;
    public String src;
    public String dst;
    public String comment;
    public String name;
    /**
     * A lat and lon of exactly 0,0 counts as "no coordinates": updateDistance then leaves dist
     * unchanged.
     */
    public float lat = 0;
    public float lon = 0;
    /**
     * Holds the result of Location.distanceTo, which is in meters.
     */
    public float dist = 0;
    public String regtime;
    public String service;
    /**
     * Stays null when the record has no color or one that Color.parseColor rejects.
     */
    public Integer foregroundColor = null;
    public Integer backgroundColor = null;
    public Double fee;
    public String counterparty;
    public boolean abandoned;
    /**
     * parse adds each listed extra once, whatever its count; fromJson appends to this list without
     * clearing it.
     */
    public ArrayList<GlobalExtra> extras = new ArrayList<>();
    /**
     * Null until calculateTotal runs with a non-empty amount, or until fromJson reads a stored
     * total.
     */
    public BigDecimal total;
    //endregion

    public FreeOrder(String parsedRegion, boolean isAppSupportsServiceExtra, List<GlobalExtra> globalExtras) {
        // With the flag false nothing is parsed: id, amount, src and the other reference fields
        // stay null and total stays null.
        if (!isAppSupportsServiceExtra)
            return;
        parse(parsedRegion,  globalExtras);
    }

    /**
     * Expects a non-empty string whose first character is a sign; that character is dropped in
     * both branches and only decides the sign of the result. For a percent, the last character is
     * dropped as the '%', so "-10%" with price 200 gives percentStr "10" and then -20. new
     * BigDecimal(double) takes the exact binary value of percentage / 100, so the product can
     * carry many fractional digits. A plain value such as "+50" becomes 50.
     */
    private BigDecimal parseAdjustment(BigDecimal price, String notParsedPrice) {
        boolean isNegative = notParsedPrice.charAt(0) == '-';
        BigDecimal newVal;
        if (notParsedPrice.contains("%")) {
            String percentStr = notParsedPrice.substring(1, (notParsedPrice.length()) - 1);
            Double percentage = Double.valueOf(percentStr);
            newVal = price
                    .multiply(new BigDecimal(percentage / 100));
        }
        else
        {
            newVal = new BigDecimal(notParsedPrice.substring(1));
        }
        return isNegative ? newVal.negate() : newVal;
    }

    public void parse(String parsedRegion, List<GlobalExtra> globalExtras) {
        // The regex escape makes this split on the literal '|' character.
        String[] split = parsedRegion.split("\\|");
        for (int i=0; i < split.length; i++){
            split[i] = split[i].replace("\\u007C", "|");
            split[i] = split[i].replace("\\u003B", ";");
        }
        AppLog.logDebug("FreeOrder", "Создаем свободный заказ по строке "+parsedRegion+" кол-во параметров: "+split.length+" " + Arrays.toString(split));
        // Fields 0, 1 and 3 are required: a non-integer id or region throws NumberFormatException,
        // and fewer than four fields throws ArrayIndexOutOfBoundsException, both out of parse and
        // the constructor.
        this.id = Integer.parseInt(split[0]);
        this.regionId = Integer.parseInt(split[1]);
        String notParsedAmount = split[2];
        // The price field has the form base[-discount][+margin[+percent]]. For "500-20+50+10%",
        // the split on '+' gives marginPercent "10%", margin "50" and the remainder "500-20". The
        // split on '-' then gives amount "500" and discount "20".
        if (notParsedAmount.contains("+")) {
            String[] split1 = notParsedAmount.split("\\+");
            // A third part is always taken as the percent margin.
            if (split1.length > 2)
                this.marginPercent = split1[2];
            // If the second part holds '%', it is the percent margin and replaces any third part;
            // so "100+5%" sets marginPercent "5%" and leaves margin null.
            if (split1[1].contains("%")) {
                this.marginPercent = split1[1];
            }
            else {
                this.margin = split1[1];
            }
            notParsedAmount = split1[0];
        }
        // Everything after the first '-' is the discount. A field such as "-100" therefore leaves
        // an empty base and discount "100".
        if (notParsedAmount.contains("-")) {
            String[] split2 = notParsedAmount.split("-");
            notParsedAmount = split2[0];
            this.discount = split2[1];
        }
        this.amount = notParsedAmount;
        // With an empty base, amount is set back to the raw price field and total is left
        // untouched. With "500-20+50+10%", calculateTotal gives 500 - 20 + 50 + about 50, roughly
        // 580.
        if (!StringUtils.isEmpty(notParsedAmount))
            calculateTotal();
        else
            this.amount = split[2];
        this.src = split[3];
        // Optional text fields default to "" when the record is short.
        this.dst = split.length > 4 ? split[4] : "";
        this.comment = split.length > 5 ? split[5] : "";
        this.name = split.length > 6 ? split[6] : "";
        // lat and lon are parsed together, and any failure is swallowed. With exactly eight
        // fields, lat is set and the missing lon throws, so lon stays 0.
        if (split.length > 7) {
            try {
                this.lat = Float.parseFloat(split[7]);
                this.lon = Float.parseFloat(split[8]);
            } catch (Exception ex) {
                AppLog.logDebug("FreeOrder", "FreeOrderModel empty lat lon");
            }
        }
        this.regtime = split.length > 9 ? split[9] : "";
        this.service = split.length > 10 ? split[10] : "";
        // An empty or missing fee gives null, but a non-numeric one throws NumberFormatException
        // out of parse.
        this.fee = split.length > 11 && !StringUtils.isEmpty(split[11]) ? Double.parseDouble(split[11]) : null;
        this.foregroundColor = null;
        // Color.parseColor takes forms such as "#RRGGBB". An invalid value is ignored and leaves
        // the color null.
        if (split.length > 12 && !StringUtils.isEmpty(split[12])) {
            try {
                this.foregroundColor = Color.parseColor(split[12]);
            } catch (Exception ex) {
            }
        }
        this.backgroundColor = null;
        if (split.length > 13 && !StringUtils.isEmpty(split[13])) {
            try {
                this.backgroundColor = Color.parseColor(split[13]);
            } catch (Exception ex) {
            }
        }

        // Field 14 lists comma-separated "id x count" pairs such as "3x2,7x1". Empty entries, as
        // from a trailing comma, are skipped.
        if (split.length > 14) {
            try {
                List<String> replacedExtraStrings = new ArrayList<>();
                SparseIntArray replacedExtras = new SparseIntArray();
                String[] replacedExtraArray = split[14].split(",");
                for (String replacedExtra : replacedExtraArray) {
                    if (replacedExtra.isEmpty())
                        continue;

                    String[] split3 = replacedExtra.split("x");
                    replacedExtras.append(Integer.parseInt(split3[0]), Integer.parseInt(split3[1]));
                }
                // Extras are taken in the order of globalExtras, not the order of the record.
                // SparseIntArray.get returns 0 for an id that is not listed, so unlisted extras
                // are skipped.
                for (GlobalExtra globalExtra : globalExtras) {
                    // getItemId returns Object, so it is cast to Integer and unboxed. Any
                    // exception in this block is caught below and leaves extras partly filled and
                    // comment unchanged.
                    int replacedExtra = replacedExtras.get((Integer)globalExtra.getItemId());
                    if (replacedExtra > 0)
                        this.extras.add(globalExtra);

                    // For global extras 3 "A" and 7 "B" and the pairs "3x2,7x1", the label list
                    // becomes "A x2" and then "B".
                    if (replacedExtra == 1) {
                        replacedExtraStrings.add(globalExtra.getShortName());
                    } else if (replacedExtra > 1) {
                        replacedExtraStrings.add(String.format(Locale.ENGLISH, "%s x%d", globalExtra.getShortName(), replacedExtra));
                    }
                }
                // The labels are appended to the record's comment after a separating space.
                String extraString = String.format(" %s", StringUtils.join(replacedExtraStrings, ", "));
                this.comment += extraString;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (split.length > 15)
            this.counterparty = split[15];
        // Only the exact text "True" sets abandoned; any other non-empty value sets false, and an
        // empty or missing field keeps the default false.
        if (split.length > 16 && !StringUtils.isEmpty(split[16]))
            this.abandoned = split[16].equals("True");
    }

    public void updateDistance(Location freeOrderLocation){
        // Skips when the location is null or no coordinates are known; dist then keeps its
        // previous value.
        if (freeOrderLocation != null && (this.lat != 0 || this.lon != 0)) {
            // The provider name of this temporary Location is not used; only its coordinates feed
            // distanceTo.
            Location lastLoc = new Location("");
            lastLoc.setLatitude((double) this.lat);
            lastLoc.setLongitude((double) this.lon);
            this.setDist(freeOrderLocation.distanceTo(lastLoc));
        }
    }

    /**
     * org.json's put removes the key when the value is null, so null fields are left out and
     * fromJson then skips them. The keys region_id and isAbandoned differ from the field names,
     * and fromJson reads the same keys back.
     */
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("id", this.id);
            json.put("region_id", this.regionId);
            json.put("margin", this.margin);
            json.put("marginPercent", this.marginPercent);
            json.put("discount", this.discount);
            json.put("amount", this.amount);
            json.put("src", this.src);
            json.put("dst", this.dst);
            json.put("comment", this.comment);
            json.put("name", this.name);
            json.put("lat", this.lat);
            json.put("lon", this.lon);
            json.put("dist", this.dist);
            json.put("regtime", this.regtime);
            json.put("service", this.service);
            json.put("fee", this.fee);
            // Written as plain text so fromJson can rebuild the exact BigDecimal with no exponent
            // and no double rounding.
            json.put("total", this.total != null ? this.total.toPlainString() : null);
            json.put("backgroundColor", this.backgroundColor);
            json.put("foregroundColor", this.foregroundColor);
            json.put("counterparty", this.counterparty);
            json.put("isAbandoned", this.abandoned);
            json.put("extras", this.extras);

            // Replaces the "extras" entry written above with an array holding each extra's own
            // toJson object.
            if (extras != null) {
                JSONArray array = new JSONArray();
                for (GlobalExtra extra : extras) {
                    array.put(extra.toJson());
                }
                json.put("extras", array);
            }


        } catch (JSONException e) {
            // On a JSONException the partly built object is still returned.
            e.printStackTrace();
        }

        return json;
    }

    /**
     * A key is applied only when it is present and not null, so absent keys leave the current
     * values. A value of the wrong type throws JSONException, which ends the read at that key and
     * keeps the fields set before it.
     */
    @Override
    public void fromJson(JSONObject json) {
        try {
            if (json.has("id") && !json.isNull("id")) {
                setId(json.getInt("id"));
            }
            if (json.has("region_id") && !json.isNull("region_id")) {
                setRegionId(json.getInt("region_id"));
            }
            if (json.has("margin") && !json.isNull("margin")) {
                setMargin(json.getString("margin"));
            }
            if (json.has("marginPercent") && !json.isNull("marginPercent")) {
                setMarginPercent(json.getString("marginPercent"));
            }
            if (json.has("discount") && !json.isNull("discount")) {
                setDiscount(json.getString("discount"));
            }
            if (json.has("amount") && !json.isNull("amount")) {
                setAmount(json.getString("amount"));
            }
            if (json.has("src") && !json.isNull("src")) {
                setSrc(json.getString("src"));
            }
            if (json.has("dst") && !json.isNull("dst")) {
                setDst(json.getString("dst"));
            }
            if (json.has("comment") && !json.isNull("comment")) {
                setComment(json.getString("comment"));
            }
            if (json.has("name") && !json.isNull("name")) {
                setName(json.getString("name"));
            }
            if (json.has("lat") && !json.isNull("lat")) {
                setLat((float)json.getDouble("lat"));
            }
            if (json.has("lon") && !json.isNull("lon")) {
                setLon((float)json.getDouble("lon"));
            }
            if (json.has("dist") && !json.isNull("dist")) {
                setDist((float)json.getDouble("dist"));
            }
            if (json.has("regtime") && !json.isNull("regtime")) {
                setRegtime(json.getString("regtime"));
            }
            if (json.has("service") && !json.isNull("service")) {
                setService(json.getString("service"));
            }
            if (json.has("fee") && !json.isNull("fee")) {
                this.fee = json.getDouble("fee");
            }
            if (json.has("total") && !json.isNull("total")) {
                // The stored total is taken as is. calculateTotal is not rerun, so total can
                // differ from amount, discount and margins if those were edited.
                this.total = new BigDecimal(json.getString("total"));
            }
            if (json.has("backgroundColor") && !json.isNull("backgroundColor")) {
                setBackgroundColor(json.getInt("backgroundColor"));
            }
            if (json.has("foregroundColor") && !json.isNull("foregroundColor")) {
                setForegroundColor(json.getInt("foregroundColor"));
            }
            if (json.has("counterparty") && !json.isNull("counterparty")) {
                setCounterparty(json.getString("counterparty"));
            }
            if (json.has("isAbandoned") && !json.isNull("isAbandoned")) {
                setAbandoned(json.getBoolean("isAbandoned"));
            }

            // Entries are added to the existing list, so calling fromJson twice on one object
            // duplicates the extras.
            if (json.has("extras") && !json.isNull("extras")) {
                JSONArray jsonArray = json.getJSONArray("extras");
                for (int i = 0; i < jsonArray.length(); i++)
                    extras.add(new GlobalExtra(jsonArray.getJSONObject(i)));
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each adjustment is measured against the base amount, not the running total, so percent
     * margins ignore the discount. A non-numeric amount makes new BigDecimal throw
     * NumberFormatException.
     */
    public void calculateTotal() {
        String zeroDecimalFormatPattern = "0.#";
        DecimalFormat decimalFormat = new DecimalFormat(zeroDecimalFormatPattern);
        if (!StringUtils.isEmpty(amount)) {
            BigDecimal amount = new BigDecimal(this.amount);
            total = amount;
            if (!StringUtils.isEmpty(discount)) {
                // A '-' is put in front so parseAdjustment subtracts the discount. "20" becomes
                // -20, and "10%" becomes minus 10% of the base.
                total = total.add(parseAdjustment(amount, String.format("-%s", discount)));
            }

            if (!StringUtils.isEmpty(margin)) {
                total = total.add(parseAdjustment(amount, String.format("+%s", margin)));
            }

            if (!StringUtils.isEmpty(marginPercent)) {
                total = total.add(parseAdjustment(amount, String.format("+%s", marginPercent)));
            }
        } else {
            // An empty amount clears any earlier total.
            total = null;
        }
    }

    //region C-Tor
    public FreeOrder() {
    }

    public FreeOrder(String json) {
        // Fills the fields through the inherited loadJson.
        loadJson(json);
    }
    //endregion

    //region Setters

    public void setAbandoned(boolean abandoned) {
        this.abandoned = abandoned;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setBackgroundColor(Integer backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCounterparty(String counterparty) {
        this.counterparty = counterparty;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public void setDist(float dist) {
        this.dist = dist;
    }

    public void setDst(String dst) {
        this.dst = dst;
    }

    public void setForegroundColor(Integer foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setLat(float lat) {
        this.lat = lat;
    }

    public void setLon(float lon) {
        this.lon = lon;
    }

    public void setMargin(String margin) {
        this.margin = margin;
    }

    public void setMarginPercent(String marginPercent) {
        this.marginPercent = marginPercent;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRegionId(Integer regionId) {
        this.regionId = regionId;
    }

    public void setRegtime(String regtime) {
        this.regtime = regtime;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setSrc(String src) {
        this.src = src;
    }
    //endregion

    //region Getters
    public String getAmount() {
        return amount;
    }

    public Integer getBackgroundColor() {
        return backgroundColor;
    }

    public String getComment() {
        return comment;
    }

    public String getCounterparty() {
        return counterparty;
    }

    public float getDist() {
        return dist;
    }

    public String getDst() {
        return dst;
    }

    public Integer getForegroundColor() {
        return foregroundColor;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRegtime() {
        return regtime;
    }

    public String getService() {
        return service;
    }

    public String getSrc() {
        return src;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public boolean isAbandoned() {
        return abandoned;
    }
    //endregion

    public static final Parcelable.Creator<FreeOrder> CREATOR = new ModelCreatorFactory<FreeOrder>().create(FreeOrder.class);
}
