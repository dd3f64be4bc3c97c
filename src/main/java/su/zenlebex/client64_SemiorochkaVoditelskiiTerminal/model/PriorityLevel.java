/*
 * Describes a named priority level with a numeric value and background and foreground colour
 * strings, reusing a LocationRecord for storage, and maps them to the lowercase JSON keys "name",
 * "value", "bgcolor" and "fgcolor".
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model;

import android.os.Parcelable;

import app.support.ModelCreatorFactory;
import app.support.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import storage.records.LocationRecord;

public class PriorityLevel extends ParcelableJsonObject {

    /**
     * Storage mapping: the background colour lives in address, the foreground colour in city and
     * the value in latitude.
     */
    public LocationRecord data;

    public PriorityLevel() {
        data = new LocationRecord();
    }

    public PriorityLevel(LocationRecord aData){
        data = aData;
    }

    public static final Parcelable.Creator<PriorityLevel> CREATOR = new ModelCreatorFactory<PriorityLevel>().create(PriorityLevel.class);

    public String getBgColor () {
        return this.data.address;
    }

    public void setBgColor (String value){
        this.data.address = value;
    }

    public String getFgColor () {
        return this.data.city;
    }

    public void setFgColor (String value){
        this.data.city = value;
    }

    public String getName () {
        return this.data.name;
    }

    public void setName (String value){
        this.data.name = value;
    }

    public double getValue () {
        return this.data.latitude;
    }

    public void setValue (double value){
        this.data.latitude = value;
    }

    /**
     * Empty means no record id and no name; the value and colours are not checked.
     */
    public boolean isEmpty () {
        return data.id == null && StringUtils.isNullOrEmpty(data.name);
    }

    /**
     * The colour keys are written in lowercase ("bgcolor", "fgcolor"), and fromJson reads them
     * back under the same spelling.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", getName());
            json.put("value", getValue());
            json.put("bgcolor", getBgColor());
            json.put("fgcolor", getFgColor());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Missing or null keys keep the current values. A wrongly typed value stops reading at that
     * key, and the earlier keys stay applied.
     */
    @Override
    public void fromJson(JSONObject json) {
        try {
            if (json.has("name") && !json.isNull("name"))
                setName(json.getString("name"));
            if (json.has("value") && !json.isNull("value"))
                setValue(json.getDouble("value"));
            if (json.has("bgcolor") && !json.isNull("bgcolor"))
                setBgColor(json.getString("bgcolor"));
            if (json.has("fgcolor") && !json.isNull("fgcolor"))
                setFgColor(json.getString("fgcolor"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
