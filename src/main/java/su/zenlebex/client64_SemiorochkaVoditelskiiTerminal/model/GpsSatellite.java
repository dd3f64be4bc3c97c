/*
 * Stores a GPS satellite's id, used-in-fix flag and signal-to-noise ratio in a MeasurementRecord's
 * id, valid and value fields, and converts them to and from JSON with the keys id, usedInFix and
 * signalToNoiseRatio.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model;

import android.os.Parcelable;

import app.support.ModelCreatorFactory;

import org.json.JSONException;
import org.json.JSONObject;

import storage.records.MeasurementRecord;

public class GpsSatellite extends Model<MeasurementRecord> {
    //region C-Tor
    public GpsSatellite() {
        // Creates an empty record so the setters can write into it.
        this.item = new MeasurementRecord();
    }
    //endregion

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", item.getId());
            json.put("usedInFix", item.valid);
            json.put("signalToNoiseRatio", item.value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public void fromJson(JSONObject json) {
        try {
            // Only keys that are present and not null are applied; a value of the wrong type ends
            // the read at that key.
            if (json.has("id") && !json.isNull("id")) {
                setId(json.getInt("id"));
            }
            if (json.has("usedInFix") && !json.isNull("usedInFix")) {
                setUsedInFix(json.getBoolean("usedInFix"));
            }
            if (json.has("signalToNoiseRatio") && !json.isNull("signalToNoiseRatio")) {
                // JSON numbers come back as double and are narrowed to float here.
                setSignalToNoiseRatio((float)json.getDouble("signalToNoiseRatio"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Integer getId() {
        return this.item.id;
    }

    public float getSignalToNoiseRatio() {
        return this.item.value;
    }

    public boolean isUsedInFix() {
        return this.item.valid;
    }

    public void setId(int id) {
        this.item.id = id;
    }

    public void setSignalToNoiseRatio(float signalToNoiseRatio) {
        this.item.value = signalToNoiseRatio;
    }

    public void setUsedInFix(boolean usedInFix) {
        this.item.valid = usedInFix;
    }

    /**
     * Android Parcelable needs this static CREATOR field; ModelCreatorFactory builds it for
     * GpsSatellite.
     */
    public static final Parcelable.Creator<GpsSatellite> CREATOR = new ModelCreatorFactory<GpsSatellite>().create(GpsSatellite.class);
}
