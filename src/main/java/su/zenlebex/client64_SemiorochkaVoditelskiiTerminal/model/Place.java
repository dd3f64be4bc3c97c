/*
 * Holds an address and its coordinates and markups in a PlaceRecord. It builds a readable address
 * line from localized string resources and converts the record to and from JSON. When reading JSON
 * it accepts both a split markup format and an older single-markup format with a percent flag.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model;

import android.content.Context;
import android.graphics.PointF;
import android.os.Parcelable;

import app.support.ModelCreatorFactory;
import app.support.StringUtils;

import java.math.BigDecimal;
import java.util.Locale;

import org.json.JSONObject;

import storage.records.PlaceRecord;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;

/**
 * Адрес объекта: место, улица, дом
 */
@SuppressWarnings({"unused", "RedundantSuppression"})
public class Place extends ParcelableJsonObject {
    // Backing record; every accessor reads or writes it directly.
    public PlaceRecord data;

    public static final Parcelable.Creator<Place> CREATOR = new ModelCreatorFactory<Place>().create(Place.class);

    public Place() {
        data = new PlaceRecord();
    }

    public Place(PlaceRecord source) {
        data = source;
    }

    /**
     * Форматирует адрес
     *
     * @return Отформатированный адрес
     */
    public String formatAddress(Context ctx) {
        // Builds "city, street, house, floor, apartment, entrance (region)" from the non-empty
        // parts. Each part's label comes from a string resource formatted with Locale.US.
        if (data == null) {
            return "";
        }
        String address = data.street == null ? "" : data.street;
        if (!StringUtils.isNullOrEmpty(this.data.cityName)) {
            // Example: city "C", street "S" give "C, S". A missing street with a city present
            // gives "C, " (trailing separator).
            address = String.format("%s, %s", this.data.cityName, address);
        }
        // House, floor, apartment, entrance and region are added only when city or street produced
        // some text; otherwise the result is the empty string.
        if (!address.isEmpty()) {
            if (!StringUtils.isNullOrEmpty(this.data.house)) {
                address = String.format("%s, %s", address, String.format(Locale.US, ctx.getString(R.string.house), data.house));
            }
            if (!StringUtils.isNullOrEmpty(this.data.floor)) {
                address = String.format("%s, %s", address, String.format(Locale.US, ctx.getString(R.string.floor), data.floor));
            }
            if (!StringUtils.isNullOrEmpty(this.data.apartment)) {
                address = String.format("%s, %s", address, String.format(Locale.US, ctx.getString(R.string.apartment), data.apartment));
            }
            if (!StringUtils.isNullOrEmpty(this.data.entrance)) {
                address = String.format("%s, %s", address, String.format(Locale.US, ctx.getString(R.string.place_entrance), data.entrance));
            }

            if (!StringUtils.isNullOrEmpty(this.data.regionName)) {
                address = String.format("%s (%s)", address, data.regionName);
            }
        }
        return address;
    }

    // Squared planar distance in degrees, with the point's x taken as longitude and y as latitude.
    // It is only good for comparing distances, and it returns 0 when this place lacks either
    // coordinate.
    public double distanceSquared(PointF b) {
        if (getLongitude() == null || getLatitude() == null)
            return 0;
        double x = (b.x - getLongitude());
        double y = (b.y - getLatitude());
        return x * x + y * y;
    }

    public void setApartment(String value) {
        data.apartment = value;
    }

    public void setCityName(String value) {
        data.cityName = value;
    }

    public void setEntrance(String value) {
        // Name, street, house and entrance are trimmed when non-empty; null and empty values are
        // stored as given.
        data.entrance = (!StringUtils.isNullOrEmpty(value)) ? value.trim() : value;
    }

    public void setFloor(String value) {
        data.floor = value;
    }

    public void setHouse(String value) {
        data.house = (!StringUtils.isNullOrEmpty(value)) ? value.trim() : value;
    }

    public void setLatitude(Double value) {
        data.latitude = value;
    }

    public void setLongitude(Double value) {
        data.longitude = value;
    }

    public void setMarkupFixed(BigDecimal value) {
        data.markupFixed = value;
    }

    public void setName(String value) {
        data.name = (!StringUtils.isNullOrEmpty(value)) ? value.trim() : value;
    }

    public void setMarkupPercent(BigDecimal value) {
        data.markupPercent = value;
    }

    public void setRegionName(String value) {
        data.regionName = value;
    }

    public void setStreet(String value) {
        data.street = (!StringUtils.isNullOrEmpty(value)) ? value.trim() : value;
    }

    public String getHouse() {
        return data.house;
    }

    public Double getLatitude() {
        return data.latitude;
    }

    public Double getLongitude() {
        return data.longitude;
    }

    public BigDecimal getMarkupFixed() {
        return data.markupFixed;
    }

    public String getName () {
        return data.name;
    }

    public BigDecimal getMarkupPercent() {
        return data.markupPercent;
    }

    public String getStreet() {
        return data.street;
    }

    // A coordinate of exactly 0 counts as missing, just like null.
    public boolean hasCoordinates() {
        return (getLongitude() != null && getLatitude() != null && getLongitude() != 0 && getLatitude() != 0);
    }

    public boolean hasMarkupFixed(){
        return (data != null && data.markupFixed != null && data.markupFixed.signum() > 0);
    }

    public boolean hasMarkupPercent(){
        return (data != null && data.markupPercent != null && data.markupPercent.signum() > 0);
    }

    // Uses the application context, so it depends on App having been initialised.
    public String toString() {
        return formatAddress(App.getAppContext());
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("latitude", data.latitude);
            json.put("longitude", data.longitude);
            json.put("street", data.street);
            // Optional string fields are written only when non-empty, which keeps empty keys out
            // of the JSON.
            if (this.data.cityName != null && !this.data.cityName.isEmpty())
                json.put("cityName", this.data.cityName);
            if (this.data.regionName != null && !this.data.regionName.isEmpty())
                json.put("regionName", this.data.regionName);
            if (this.data.house != null && !this.data.house.isEmpty())
                json.put("house", this.data.house);
            if (this.data.entrance != null && !this.data.entrance.isEmpty()) {
                json.put("entrance", this.data.entrance);
            }
            if (this.data.apartment != null && !this.data.apartment.isEmpty())
                json.put("apartment", this.data.apartment);
            if (this.data.floor != null && !this.data.floor.isEmpty())
                json.put("floor", this.data.floor);
            if (this.data.name != null && !this.data.name.isEmpty())
                json.put("name", this.data.name);
            // A positive fixed markup is written under both "markup" and "markupFixed". Zero or
            // negative markups are not written at all.
            if (this.data.markupFixed != null && this.data.markupFixed.signum() > 0) {
                json.put("markup", data.markupFixed);
                json.put("markupFixed", data.markupFixed);
            }
            if (this.data.markupPercent != null && this.data.markupPercent.signum() > 0) {
                json.put("markupPercent", data.markupPercent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void fromJson(JSONObject json) {
        try {
            if (json.has("name") && !json.isNull("name"))
                setName(json.getString("name"));
            if (json.has("cityName") && !json.isNull("cityName"))
                setCityName(json.getString("cityName"));
            if (json.has("regionName") && !json.isNull("regionName"))
                setRegionName(json.getString("regionName"));
            if (json.has("street") && !json.isNull("street"))
                setStreet(json.getString("street"));
            if (json.has("house") && !json.isNull("house"))
                setHouse(json.getString("house"));
            // "porch" is read as the entrance only when "entrance" is absent or null.
            if (json.has("entrance") && !json.isNull("entrance"))
                setEntrance(json.getString("entrance"));
            else if (json.has("porch") && !json.isNull("porch"))
                setEntrance(json.getString("porch"));
            if (json.has("apartment") && !json.isNull("apartment"))
                setApartment(json.getString("apartment"));
            if (json.has("floor") && !json.isNull("floor"))
                setFloor(json.getString("floor"));
            if (json.has("latitude") && !json.isNull("latitude"))
                setLatitude(json.getDouble("latitude"));
            if (json.has("longitude") && !json.isNull("longitude"))
                setLongitude(json.getDouble("longitude"));
            // If "markupPercent" is present, the split keys are used. Otherwise "markup" is read
            // as a percent or a fixed value depending on "isMarkupInPercent", which defaults to
            // fixed. Example: output with only a fixed markup has no "markupPercent", so it is
            // read back through "markup" as fixed.
            if (json.has("markupPercent")) {
                if (json.has("markupPercent") && !json.isNull("markupPercent"))
                    setMarkupPercent(new BigDecimal(json.getString("markupPercent")));
                if (json.has("markupFixed") && !json.isNull("markupFixed"))
                    setMarkupFixed(new BigDecimal(json.getString("markupFixed")));
            } else if (json.has("markup") && !json.isNull("markup")) {
                boolean isMarkupInPercent = false;
                if (json.has("isMarkupInPercent") && !json.isNull("isMarkupInPercent"))
                    isMarkupInPercent = json.getBoolean("isMarkupInPercent");
                if (isMarkupInPercent) {
                    setMarkupPercent(new BigDecimal(json.getString("markup")));
                } else {
                    setMarkupFixed(new BigDecimal(json.getString("markup")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Longitude comes first in the parameter order, matching the x/y use in distanceSquared.
    public Place(Double longitude, Double latitude) {
        data = new PlaceRecord();
        data.longitude = longitude;
        data.latitude = latitude;
    }
}
