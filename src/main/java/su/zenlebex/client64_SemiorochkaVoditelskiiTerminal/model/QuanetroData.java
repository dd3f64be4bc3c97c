/*
 * Holds one taximeter state snapshot in the TaximeterStateData record kept in the inherited item
 * field, and moves it to and from JSON. The snapshot covers pause and motion flags, speed, price,
 * distance, four time counters and three texts. Both constructors create that record first, so the
 * getters and setters can read and write its fields directly. toJson writes fourteen keys from the
 * record, and fromJson copies back only the keys that are present with non-null values, leaving
 * the other fields unchanged. CREATOR, built by ModelCreatorFactory, is the Parcelable.Creator
 * that rebuilds instances from a Parcel.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model;

import android.os.Parcelable;

import app.support.ModelCreatorFactory;

import org.json.JSONException;
import org.json.JSONObject;

import storage.records.TaximeterStateData;

public class QuanetroData extends Model<TaximeterStateData> {
    public static final Parcelable.Creator<QuanetroData> CREATOR =
            new ModelCreatorFactory<QuanetroData>().create(QuanetroData.class);

    public QuanetroData() {
        this.item = new TaximeterStateData();
    }

    /**
     * Arguments are positional: id, the three flags, speed, price, distance, the four int times in
     * standTime, stopTime, waitTime, allTime order, then the two cost texts and description. Two
     * int times passed in the wrong order still compile and are stored under each other's names.
     */
    public QuanetroData(int id, boolean isPaused, boolean isMoving, boolean isStandTimeActive, float speed, long price, float distance, int standTime, int stopTime, int waitTime, int allTime, String distanceCost, String standCost, String description) {
        this.item = new TaximeterStateData();
        this.item.id = id;
        this.item.paused = isPaused;
        this.item.moving = isMoving;
        this.item.standTimeActive = isStandTimeActive;
        this.item.speed = speed;
        this.item.price = price;
        this.item.distance = distance;
        this.item.standTime = standTime;
        this.item.stopTime = stopTime;
        this.item.waitTime = waitTime;
        this.item.allTime = allTime;
        this.item.distanceCost = distanceCost;
        this.item.standCost = standCost;
        this.item.description = description;
    }

    public int getAllTime() {

        return item.allTime;
    }

    public String getDescription() {

        return item.description;
    }

    public float getDistance() {

        return item.distance;
    }

    public String getDistanceCost() {

        return item.distanceCost;
    }

    public long getPrice() {

        return item.price;
    }

    public float getSpeed() {

        return item.speed;
    }

    public String getStandCost() {

        return item.standCost;
    }

    public int getStandTime() {

        return item.standTime;
    }

    public int getStopTime() {

        return item.stopTime;
    }

    public int getWaitTime() {

        return item.waitTime;
    }

    public boolean isPaused() {

        return item.paused;
    }

    public boolean isStandTimeActive() {

        return item.standTimeActive;
    }

    public void setAllTime(int allTime) {

        this.item.allTime = allTime;
    }

    public void setDescription(String description) {

        this.item.description = description;
    }

    public void setDistance(float distance) {

        this.item.distance = distance;
    }

    public void setDistanceCost(String distanceCost) {

        this.item.distanceCost = distanceCost;
    }

    public void setId(Integer id) {
        this.item.id = id;
    }

    public void setMoving(boolean moving) {
        this.item.moving = moving;
    }

    public void setPaused(boolean paused) {

        this.item.paused = paused;
    }

    public void setPrice(long price) {

        this.item.price = price;
    }

    public void setSpeed(float speed) {

        this.item.speed = speed;
    }

    public void setStandCost(String standCost) {

        this.item.standCost = standCost;
    }

    public void setStandTime(int standTime) {

        this.item.standTime = standTime;
    }

    public void setStandTimeActive(boolean standTimeActive) {

        this.item.standTimeActive = standTimeActive;
    }

    public void setStopTime(int stopTime) {

        this.item.stopTime = stopTime;
    }

    public void setWaitTime(int waitTime) {

        this.item.waitTime = waitTime;
    }

    @Override
    public JSONObject toJson() {
        // JSONObject.put with a null value removes the key, so a null distanceCost, standCost or
        // description is simply absent from the result.
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", this.item.id);
            obj.put("isPaused", this.item.paused);
            obj.put("isMoving", this.item.moving);
            obj.put("isStandTimeActive", this.item.standTimeActive);
            // put(String, double) throws JSONException for NaN or infinite values. A NaN speed
            // therefore ends the try block, and the result holds only id and the three flags
            // because the later puts never run.
            obj.put("speed", this.item.speed);
            obj.put("price", this.item.price);
            obj.put("distance", this.item.distance);
            obj.put("standTime", this.item.standTime);
            obj.put("stopTime", this.item.stopTime);
            obj.put("waitTime", this.item.waitTime);
            obj.put("allTime", this.item.allTime);
            obj.put("distanceCost", this.item.distanceCost);
            obj.put("standCost", this.item.standCost);
            obj.put("description", this.item.description);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public void fromJson(JSONObject json) {
        try {
            // Every key is optional, so partial updates work: {"price":150} changes price and
            // leaves every other field as it was.
            if (json.has("id") && !json.isNull("id"))
                this.setId(json.getInt("id"));
            if (json.has("isPaused") && !json.isNull("isPaused"))
                this.setPaused(json.getBoolean("isPaused"));
            if (json.has("isMoving") && !json.isNull("isMoving"))
                this.setMoving(json.getBoolean("isMoving"));
            if (json.has("isStandTimeActive") && !json.isNull("isStandTimeActive"))
                this.setStandTimeActive(json.getBoolean("isStandTimeActive"));
            if (json.has("speed") && !json.isNull("speed"))
                this.setSpeed((float) json.getDouble("speed"));
            if (json.has("price") && !json.isNull("price"))
                this.setPrice(json.getLong("price"));
            if (json.has("distance") && !json.isNull("distance"))
                this.setDistance((float) json.getDouble("distance"));
            if (json.has("standTime") && !json.isNull("standTime"))
                this.setStandTime(json.getInt("standTime"));
            if (json.has("stopTime") && !json.isNull("stopTime"))
                this.setStopTime(json.getInt("stopTime"));
            if (json.has("waitTime") && !json.isNull("waitTime"))
                this.setWaitTime(json.getInt("waitTime"));
            if (json.has("allTime") && !json.isNull("allTime"))
                this.setAllTime(json.getInt("allTime"));
            if (json.has("distanceCost") && !json.isNull("distanceCost"))
                this.setDistanceCost(json.getString("distanceCost"));
            if (json.has("standCost") && !json.isNull("standCost"))
                this.setStandCost(json.getString("standCost"));
            if (json.has("description") && !json.isNull("description"))
                this.setDescription(json.getString("description"));
        } catch (JSONException e) {
            // A value of the wrong type, such as a non-numeric standTime, throws and stops the
            // read. Fields before that key keep their new values, and fields after it keep their
            // old ones.
            e.printStackTrace();
        }
    }
}
