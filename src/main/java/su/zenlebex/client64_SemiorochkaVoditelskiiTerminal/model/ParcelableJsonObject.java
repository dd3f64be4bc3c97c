/*
 * Base type for models that travel as JSON. Subclasses supply toJson and fromJson, and parcelling
 * writes the toJson output as a single string. The static helpers recursively turn JSONObject and
 * JSONArray trees into plain Java maps and lists.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Базовый класс для классов, реализующих структуры в json формате
 */
public abstract class ParcelableJsonObject implements Parcelable
{
    @Override
    public int describeContents()
    {
        return 0;
    }

    public abstract JSONObject toJson();

    public abstract void fromJson(JSONObject json);

    /**
     * Alias of fromJson: values are merged into the current object, not reset first.
     */
    public void populate(JSONObject json)
    {
        fromJson(json);
    }

    /**
     * A malformed string is printed as a stack trace and leaves the object unchanged.
     */
    public void loadJson(String data)
    {
        try
        {
            fromJson(new JSONObject(data));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The whole object goes into the parcel as one JSON string, so anything toJson leaves out
        // does not survive the parcel.
        dest.writeString(toJson().toString());
    }

    /**
     * JSONObject.NULL becomes Java null, nested objects and arrays are converted recursively, and
     * scalars are returned as they are.
     */
    private static Object unwrapJson(Object json) throws JSONException{
        if (json == JSONObject.NULL) {
            return null;
        }

        if (json instanceof JSONObject){
            return toMap((JSONObject) json);
        } else if(json instanceof JSONArray){
            return toList((JSONArray) json);
        }
        return json;
    }

    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(unwrapJson(array.get(i)));
        }
        return list;
    }

    public static Map<String, Object> toMap(JSONObject json) throws JSONException {
        // Uses a HashMap, so the key order of the source JSON is not kept.
        Map<String, Object> map = new HashMap<>();
        Iterator keys = json.keys();
        while(keys.hasNext()) {
            String key = keys.next().toString();
            Object obj = unwrapJson(json.get(key));
            map.put(key, obj);
        }
        return map;
    }
}
