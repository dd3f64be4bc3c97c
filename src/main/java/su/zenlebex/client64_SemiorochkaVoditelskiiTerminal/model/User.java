/*
 * Holds a user's profile by reusing the fields of a DetailRecord under other names: city in zone,
 * service in type, queue in group, priority in latitude, bonus balance in longitude, balance in
 * radius, rating in label and photo in address. The public key constants name the JSON fields, and
 * both toJson and fromJson read them, so they stay in step with the getters and setters. fromJson
 * checks only that a key exists, and it applies the keys in a fixed order, stopping at the first
 * one it cannot read.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model;

import android.os.Parcelable;

import app.support.ModelCreatorFactory;
import app.support.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import storage.records.DetailRecord;

public class User extends Model<DetailRecord> {

    public static final Parcelable.Creator<User> CREATOR
            = new ModelCreatorFactory<User>().create(User.class);

    public User() {
        this.item = new DetailRecord();
    }

    /**
     * Sets id to null so toJson leaves the id key out until setId is called; cityId, serviceId and
     * queueId go to zoneId, typeId and groupId.
     */
    public User(String code, Integer cityId, Integer serviceId, Integer queueId) {
        this.item = new DetailRecord();
        item.id = null;
        item.code = code;
        item.zoneId = cityId;
        item.typeId = serviceId;
        item.groupId = queueId;
    }


    public User(String json) {
        this.item = new DetailRecord();
        // The text is handed to loadJson on a fresh record, so fields the text does not supply
        // keep the record's defaults.
        loadJson(json);
    }

    public Integer getCityId() {
        return item.zoneId;
    }

    public Integer getId() {
        return item.id;
    }

    public String getRating() {
        return item.label;
    }

    public String getCode() {
        return item.code;
    }

    public Double getBalance() {
        // Balance lives in the record's radius slot and priority in latitude; both are boxed
        // Doubles and may be null.
        return item.radius;
    }

    public String getName() {
        return item.name;
    }

    public String getPhoto() {
        return item.address;
    }

    public Double getPriority() {
        return item.latitude;
    }

    public Integer getQueueId() {
        return item.groupId;
    }

    public Integer getServiceId() {
        return item.typeId;
    }

    public boolean hasPhoto() {
        // True only when StringUtils.isEmpty reports the photo text as non-empty.
        return !StringUtils.isEmpty(item.address);
    }

    public void setCityId(Integer cityId) {
        item.zoneId = cityId;
    }

    public void setBalance(Double balance) {
        item.radius = balance;
    }

    public void setCityName(String cityName) {
        item.zoneName = cityName;
    }

    public void setCode(String code) {
        this.item.code = code;
    }

    public void setId(Integer id) {
        item.id = id;
    }

    public void setName(String name) {
        this.item.name = name;
    }

    public void setPhoto(String value) {
        item.address = value;
    }

    public void setPriority(Double priority) {
        item.latitude = priority;
    }

    public void setQueueId(Integer queueId) {
        item.groupId = queueId;
    }

    public void setQueueName(String queueName) {
        item.groupName = queueName;
    }

    public void setRating(String rating) {
        item.label = rating;
    }

    public Double getBonusBalance() {
        return item.longitude;
    }

    public void setBonusBalance(Double bonusBalance) {
        item.longitude = bonusBalance;
    }

    public void setServiceId(Integer serviceId) {
        item.typeId = serviceId;
    }

    public void setServiceName(String serviceName) {
        item.typeName = serviceName;
    }

    /**
     * These keys are public, static and not final, so reassigning one changes the name that both
     * toJson and fromJson use from then on.
     */
    public static String keyBalance = "balance";
    public static String keyBonusBalance = "bonusBalance";
    public static String keyCityId = "cityId";
    public static String keyCityName = "cityName";
    public static String keyCode = "code";
    public static String keyId = "id";
    public static String keyName = "name";
    public static String keyPhoto = "photo";
    public static String keyPriority = "priority";
    public static String keyQueueId = "queueId";
    public static String keyQueueName = "queueName";
    public static String keyRating = "rating";
    public static String keyServiceId = "serviceId";
    public static String keyServiceName = "serviceName";

    @Override
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            // Null fields make put remove their keys, so a User built with only a code and ids has
            // no id, name or balance keys.
            obj.put(keyId, item.id);
            obj.put(keyCode, item.code);
            obj.put(keyName, item.name);
            obj.put(keyCityId, item.zoneId);
            obj.put(keyCityName, item.zoneName);
            obj.put(keyServiceId, item.typeId);
            obj.put(keyServiceName, item.typeName);
            obj.put(keyQueueId, item.groupId);
            obj.put(keyQueueName, item.groupName);
            obj.put(keyPriority, item.latitude);
            obj.put(keyRating, item.label);
            obj.put(keyBonusBalance, item.longitude);
            obj.put(keyBalance, item.radius);
            obj.put(keyPhoto, item.address);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public void fromJson(JSONObject json) {
        try {

            // Only presence is checked, so a key holding JSON null makes getInt or getDouble throw
            // and ends the read. For {"id":5,"name":"A","cityId":null,"rating":"4"}, id and name
            // are set, cityId throws, and rating is never applied.
            if (json.has(keyId))
                setId(json.getInt(keyId));
            if (json.has(keyCode))
                setCode(json.getString(keyCode));
            if (json.has(keyName))
                setName(json.getString(keyName));
            if (json.has(keyCityId))
                setCityId(json.getInt(keyCityId));
            if (json.has(keyCityName))
                setCityName(json.getString(keyCityName));
            if (json.has(keyServiceId))
                setServiceId(json.getInt(keyServiceId));
            if (json.has(keyServiceName))
                setServiceName(json.getString(keyServiceName));
            if (json.has(keyQueueId))
                setQueueId(json.getInt(keyQueueId));
            if (json.has(keyQueueName))
                setQueueName(json.getString(keyQueueName));
            // Priority and both balances are read as double and boxed into Double when stored.
            if (json.has(keyPriority))
                setPriority(json.getDouble(keyPriority));
            if (json.has(keyRating))
                setRating(json.getString(keyRating));
            if (json.has(keyBonusBalance))
                setBonusBalance(json.getDouble(keyBonusBalance));
            if (json.has(keyBalance))
                setBalance(json.getDouble(keyBalance));
            if (json.has(keyPhoto))
                setPhoto(json.getString(keyPhoto));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
