/*
 * Wraps a SimpleRecord holding a service id and name, and converts it to and from JSON. The record
 * constructor keeps the given record object itself rather than a copy, so setters on this Service
 * change that shared record.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model;

import android.os.Parcelable;

import app.support.ModelCreatorFactory;
import app.support.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import storage.records.SimpleRecord;

public class Service extends ParcelableJsonObject {

    public static final Parcelable.Creator<Service> CREATOR
            = new ModelCreatorFactory<Service>().create(Service.class);

    public SimpleRecord serviceData;

    public Service() {
        serviceData = new SimpleRecord();
    }

    public Service(JSONObject json) {
        this();
        // The default constructor runs first so fromJson has a record to fill; keys missing from
        // the JSON leave that new record's defaults.
        fromJson(json);
    }

    public Service(SimpleRecord record) {
        serviceData = record;
    }

    public String getName() {
        return serviceData.name;
    }

    public void setId(Integer id) {
        serviceData.id = id;
    }

    public void setName(String name) {
        serviceData.name = name;
    }

    @Override
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            // id is always passed to put, and a null id drops the key. The name key appears only
            // when the name is neither null nor reported empty by StringUtils.
            obj.put("id", serviceData.id);
            if (serviceData.name != null)
                if (!StringUtils.isEmpty(serviceData.name))
                    obj.put("name", serviceData.name);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public void fromJson(JSONObject json) {
        try {

            // Each key is applied only when present and non-null; an id that is not a number
            // throws and skips reading the name.
            if (json.has("id") && !json.isNull("id")) {
                this.setId(json.getInt("id"));
            }
            if (json.has("name") && !json.isNull("name"))
                this.setName(json.getString("name"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
